package com.lanrerex.app.customui.splashscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.albebex.vvm.R;

/**
 * Splash screen layout holding the page indicator container
 */
public class SM_SplashScreen extends RelativeLayout {

	Context         context;
	LinearLayout    indicatorContainer;

	public SM_SplashScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	public SM_SplashScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	/**
	 * Inflates splash_screen into this view.
	 */
	private void setupView(Context context) {
		this.context = context;
		LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		infl.inflate(R.layout.splash_screen, this);

		indicatorContainer = (LinearLayout)findViewById(R.id.viewpageindicator);
		// Drops any indicator children declared in the layout, so the container always starts
		// empty.
		indicatorContainer.removeAllViews();
	}
}
