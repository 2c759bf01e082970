/*
 * Builds interstitial, rewarded and banner loaders for ad requests and hands each load to l_2.a as
 * a Runnable. Every loader gets the query info that queryInfos returns for the request's c() key.
 * The same cache is given to the AdLoaderHolder stored in a. Interstitial and rewarded loaders are
 * put into b under that key only after their load callback reports success; banner loads pass no
 * callback and are not recorded.
 */
package app.valdatia;

import adloader.AdLoaderHolder;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.i_2;
import com.unity3d.scar.adapter.common.k_2;
import com.unity3d.scar.adapter.common.l_2;
import com.unity3d.scar.adapter.common.m_2;

import ads.AdLoadCallback;
import ads.AdRequest;

import query.QueryCache;

import loaders.BannerLoader;
import loaders.InterstitialLoader;
import loaders.RewardedLoader;

/**
 * The Unity Scar Adapter.
 */
public class ValdaTiaAdapter extends k_2 implements f_2 {

    /**
     * The same instance is passed to the AdLoaderHolder in the constructor, so the holder and the
     * loaders built here share one cache.
     */
    private QueryCache<QueryInfo> queryInfos = new QueryCache<>();

    /**
     * Create a new Unity Scar adapter.
     */
    public ValdaTiaAdapter(d_2<m_2> callback) {
        super(callback);
        a = new AdLoaderHolder(queryInfos);
    }

    @Override
    public void c(Context context, final AdRequest request, i_2 adLoadCallback) {
        final InterstitialLoader loader = new InterstitialLoader(context, queryInfos.a(request.c()), request, d, adLoadCallback);
        l_2.a(new Runnable() {
            @Override
            public void run() {
                loader.b(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // Only this loaded callback records the loader, so a request whose load
                        // never reports success gets no entry in b.
                        ValdaTiaAdapter.this.b.put(request.c(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void e(Context context, final AdRequest request, h_2 adLoadCallback) {
        final RewardedLoader loader =  new RewardedLoader(context, queryInfos.a(request.c()), request, d, adLoadCallback);
        l_2.a(new Runnable() {
            @Override
            public void run() {
                loader.b(new AdLoadCallback() {
                    @Override
                    public void onAdLoaded() {
                        // Mirrors the interstitial path: the rewarded loader is stored under the
                        // request's c() key only once it reports loaded.
                        ValdaTiaAdapter.this.b.put(request.c(), loader);
                    }
                });
            }
        });
    }

    @Override
    public void f(Context context, RelativeLayout adContainer, final AdRequest request, int width, int height, g_2 adLoadCallback) {
        final BannerLoader loader =  new BannerLoader(context, queryInfos.a(request.c()), adContainer, request, width, height, d, adLoadCallback);
        l_2.a(new Runnable() {
            @Override
            public void run() {
                // Passing null means no callback records the banner loader, unlike the other two
                // ad types.
                loader.b(null);
            }
        });
    }
}
