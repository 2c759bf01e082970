/*
 * RecyclerView holder whose item view is a FrameLayout hosting one prebuilt native banner from an
 * AdItem; bindView moves the banner from any earlier parent into this frame, and getAdView returns
 * the last bound banner.
 */
package com.inmobi.blend.ads.ui.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.inmobi.blend.ads.model.AdItem;
import com.inmobi.blend.ads.ui.BlendNativeBannerAdView;

public class AdsViewHolder extends RecyclerView.ViewHolder {
    private BlendNativeBannerAdView adView;
    private FrameLayout adFragmeLayout;

    public AdsViewHolder(View itemView) {
        super(itemView);
        adFragmeLayout = (FrameLayout) itemView;
    }

    public void bindView(AdItem mAdItem) {
        // An item without a view leaves the frame and the field as the previous binding left them.
        if (mAdItem.getAdView() == null) return;
        adView = mAdItem.getAdView();
        ViewGroup parentLayout = adFragmeLayout;
        if (parentLayout.getChildCount() > 0) {
            parentLayout.removeAllViews();
        }
        // A view can have only one parent, so addView would throw while the banner is still
        // attached elsewhere, for example to another recycled holder.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        parentLayout.addView(adView);
    }

    public BlendNativeBannerAdView getAdView() {
        return adView;
    }
}
