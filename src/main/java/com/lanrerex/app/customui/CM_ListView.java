/*
 * ListView whose layout pass can be switched off: while suppression is on, onLayout skips the
 * superclass, so children keep their current positions.
 */
package com.lanrerex.app.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

@Deprecated
public class CM_ListView extends ListView
{
	/**
	 * False by default, so layout runs normally until a caller enables suppression.
	 */
	boolean suppressLayout = false;

	public CM_ListView(Context context, AttributeSet att)
	{
		super(context, att);
	}

	public void setSuppressLayout(boolean enable)
	{
		suppressLayout = enable;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (!suppressLayout)
		{
			super.onLayout(changed, l, t, r, b);
		}
	}
}
