/*
 * Button that replaces the red background drawable with its alternate variant while VnoteManager
 * reports the carrier active; every other resource passes through unchanged.
 */
package com.lanrerex.app.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.lanrerex.app.vnotes.VnoteManager;
import com.albebex.vvm.R;

@Deprecated
public class CM_Button extends Button
{
	public CM_Button(Context context, AttributeSet att)
	{
		super(context, att);
	}

	@Override
	public void setBackgroundResource(int resId)
	{
		int newResId = resId;

		// Only this exact resource is swapped, and the carrier check is read at the moment of each
		// call.
		if (resId == R.drawable.btn_red && VnoteManager.isCarrierActive())
		{
			newResId = R.drawable.btn_red_htc;
		}

		super.setBackgroundResource(newResId);
	}

	public CM_Button(Context context, AttributeSet att, int defStyle)
	{
		super(context, att, defStyle);
	}
}
