/*
 * Wraps one drawable and forwards drawing, sizing, state, tint and hotspot calls to it, while
 * acting as its callback. The wrapped drawable's invalidation and scheduling requests are sent on
 * through this wrapper's own callback, so whatever hosts the wrapper receives them. Every
 * forwarding method dereferences the wrapped field, so a drawable must be set before any of them
 * runs.
 */
package app.drawable2;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

// Forwards all drawing and state calls to the wrapped drawable
public class DrawableWrapper extends Drawable implements Drawable.Callback {

	/**
	 * Set only through setWrappedDrawable, which keeps this wrapper installed as its callback.
	 */
	private Drawable wrapped;

	public DrawableWrapper(Drawable wrappedDrawable) {

		setWrappedDrawable(wrappedDrawable);
	}

	/**
	 * Detaches the old drawable first, so its later invalidations stop reaching this wrapper; null
	 * clears the slot without attaching anything.
	 */
	public void setWrappedDrawable(Drawable wrappedDrawable) {

		if(wrapped != null) {

			wrapped.setCallback(null);
		}

		wrapped = wrappedDrawable;

		if(wrapped != null) {

			wrapped.setCallback(this);
		}
	}

	@Override
	public void draw(Canvas canvas) {

		wrapped.draw(canvas);
	}

	@Override
	public int getChangingConfigurations() {

		return wrapped.getChangingConfigurations();
	}

	@Override
	public Drawable getCurrent() {

		// Returns the wrapped drawable's current drawable, so for a container the active child
		// comes back rather than this wrapper.
		return wrapped.getCurrent();
	}

	@Override
	public int getIntrinsicHeight() {

		return wrapped.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {

		return wrapped.getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {

		return wrapped.getMinimumHeight();
	}

	@Override
	public int getMinimumWidth() {

		return wrapped.getMinimumWidth();
	}

	@Override
	public int getOpacity() {

		return wrapped.getOpacity();
	}

	@Override
	public boolean getPadding(Rect padding) {

		return wrapped.getPadding(padding);
	}

	@Override
	public int[] getState() {

		return wrapped.getState();
	}

	@Override
	public Region getTransparentRegion() {

		return wrapped.getTransparentRegion();
	}

	@Override
	public void invalidateDrawable(Drawable who) {

		// Ignores who and invalidates the wrapper itself, which passes the request on to whatever
		// callback is set on the wrapper.
		invalidateSelf();
	}

	@Override
	public boolean isAutoMirrored() {

		return DrawableCompat.isAutoMirrored(wrapped);
	}

	@Override
	public boolean isStateful() {

		return wrapped.isStateful();
	}

	@Override
	public void jumpToCurrentState() {

		wrapped.jumpToCurrentState();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {

		// Keeps the wrapped drawable drawing in exactly the wrapper's bounds; Drawable.setBounds
		// calls this only when the rectangle actually changes.
		wrapped.setBounds(bounds);
	}

	@Override
	protected boolean onLevelChange(int level) {

		// The wrapped drawable's answer tells setLevel whether the level change altered the
		// drawing and needs a redraw.
		return wrapped.setLevel(level);
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {

		// Posts the runnable under the wrapper, so the host schedules it against this drawable.
		scheduleSelf(what, when);
	}

	@Override
	public void setAlpha(int alpha) {

		wrapped.setAlpha(alpha);
	}

	@Override
	public void setAutoMirrored(boolean mirrored) {

		DrawableCompat.setAutoMirrored(wrapped, mirrored);
	}

	@Override
	public void setChangingConfigurations(int configs) {

		wrapped.setChangingConfigurations(configs);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

		wrapped.setColorFilter(cf);
	}

	@Override
	public void setDither(boolean dither) {

		wrapped.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {

		wrapped.setFilterBitmap(filter);
	}

	@Override
	public void setHotspot(float x, float y) {

		DrawableCompat.setHotspot(wrapped, x, y);
	}

	@Override
	public void setHotspotBounds(int left, int top, int right, int bottom) {

		DrawableCompat.setHotspotBounds(wrapped, left, top, right, bottom);
	}

	@Override
	public boolean setState(int[] stateSet) {

		return wrapped.setState(stateSet);
	}

	@Override
	public void setTint(int tintColor) {

		DrawableCompat.setTint(wrapped, tintColor);
	}

	@Override
	public void setTintList(ColorStateList tint) {

		DrawableCompat.setTintList(wrapped, tint);
	}

	@Override
	public void setTintMode(PorterDuff.Mode tintMode) {

		DrawableCompat.setTintMode(wrapped, tintMode);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {

		return super.setVisible(visible, restart) || wrapped.setVisible(visible, restart);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {

		// Mirrors scheduleDrawable, so the runnable is removed under the same drawable it was
		// posted for.
		unscheduleSelf(what);
	}
}
