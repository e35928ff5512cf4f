/*
 * Resolves the accent color from the current theme for the preference widgets, with a fixed
 * fallback color.
 */
package com.evrevia.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import com.evrevia.facebooklite.R;

final class ThemeColors {

	static final int DEFAULT_COLOR = Color.parseColor("#3b5999");

	static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) static int getAccentColor(Context context) {
		int[] attrs = new int[]{ 
				isLollipopOrLater() ? android.R.attr.colorAccent : R.color.colorAccent, 
						R.attr.colorAccent   
		};
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
		// The app attribute wins; if it is unset the first entry is tried, and if that is unset
		// too DEFAULT_COLOR is returned.
		int color = ta.getColor(1, ta.getColor(0, DEFAULT_COLOR)); // attribute 1 is R.attr.colorAccent
		// Returns the TypedArray to the framework's pool; it must not be read afterwards.
		ta.recycle();
		return color;
	}
}
