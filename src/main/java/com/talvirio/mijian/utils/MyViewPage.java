/*
 * A ViewPager subclass that adds nothing beyond the two constructors it needs to be created from
 * code or from a layout.
 */
package com.talvirio.mijian.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the home banner.
 */
public class MyViewPage extends ViewPager {

	public MyViewPage(Context context) {
		super(context);
	}

	public MyViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
