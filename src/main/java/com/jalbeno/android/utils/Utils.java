/*
 * Reads the default display's metrics through the activity's window manager and returns the width
 * and height in pixels.
 */
package com.jalbeno.android.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen helpers for the tab strip.
 */
public class Utils {

	/**
	 * The screen size in pixels: [0] width, [1] height.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels, dm.heightPixels };
	}
}
