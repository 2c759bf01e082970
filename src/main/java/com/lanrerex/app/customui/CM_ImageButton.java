/*
 * ImageButton that replaces the media player background with its alternate drawable while
 * VnoteManager reports the carrier active, and keeps the view's padding across the change.
 */
package com.lanrerex.app.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

@Deprecated
public class CM_ImageButton extends ImageButton
{
	public CM_ImageButton(Context context, AttributeSet att)
	{
		super(context, att);
	}

	@Override
	public void setBackgroundResource(int resId)
	{
		int newResId = resId;

		if (resId == R.drawable.btn_media_player && VnoteManager.isCarrierActive())
		{
			newResId = R.drawable.btn_media_player_htc;
		}
		
		// Keep the current padding across the background change
		int padTop = getPaddingTop();
		int padBot = getPaddingBottom();
		int padLeft = getPaddingLeft();
		int padRight = getPaddingRight();
		
		// Setting a background can replace the padding with the drawable's own insets, so the
		// values saved above are put back right after.
		super.setBackgroundResource(newResId);
		
		setPadding(padLeft, padTop, padRight, padBot);
	}

	public CM_ImageButton(Context context, AttributeSet att, int defStyle)
	{
		super(context, att, defStyle);
	}
}
