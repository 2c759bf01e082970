/*
 * LinearLayoutManager that lays out children as usual, but catches IndexOutOfBoundsException and
 * InflateException thrown during layout and logs them instead of letting them propagate.
 */
package com.lanrerex.app.decorators;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SM_LinearLayoutManager extends LinearLayoutManager
{
	public SM_LinearLayoutManager(Context context)
	{
		super(context);
	}

	public SM_LinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		// A caught exception ends this layout pass after logging under this class's tag; any other
		// exception still propagates.
		try
		{
			super.onLayoutChildren(recycler, state);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.e("SM_LinearLayoutManager", "Android exception: " + e);
		}
		catch (InflateException e)
		{
			Log.e("SM_LinearLayoutManager", "Android exception: " + e);
		}
	}
}
