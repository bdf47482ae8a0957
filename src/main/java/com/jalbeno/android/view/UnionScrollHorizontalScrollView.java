/*
 * Builds a horizontally scrolling row of text-only radio-button tabs with a sliding indicator and
 * a bottom line under them. setDataResource sizes each tab at (screen width − ImageViewsize) / 6,
 * records every tab's left offset in scrollRanges, inflates the tab layout and adds it as this
 * view's child, and defers the indicator and line widths to the first global layout pass. On each
 * check change, TabClickListener recolors the tabs, slides the indicator from
 * mCurrentCheckedRadioLeft to the new tab's offset, reports the index to the OnTabChangeListener
 * and scrolls so the new tab stays in view.
 */
package com.jalbeno.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalbeno.android.utils.Utils;
import com.talvirio.mijian.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class UnionScrollHorizontalScrollView extends HorizontalScrollView {
	/**
	 * Tabs in display order; a tab's index is also its view id and its index into scrollRanges.
	 */
	private ArrayList<RadioButton> tabRadioButtons;
	private View indictorView;
	private ArrayList<String> tabContents;
	/**
	 * Left offset of each tab (index × tab width), index-aligned with tabRadioButtons.
	 */
	private ArrayList<Integer> scrollRanges;
	/**
	 * Start x of the next indicator slide; fill-after keeps the indicator drawn at its last end
	 * offset while its layout position stays at 0.
	 */
	private float mCurrentCheckedRadioLeft;
	private OnTabChangeListener mOnTabChangeListener;

	/**
	 * Set on the first global layout callback so the widths are applied once; later layout passes
	 * do nothing.
	 */
	private boolean isMesure = false;

	public UnionScrollHorizontalScrollView(Context context) {
		super(context);
		initData();
	}

	public UnionScrollHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData();
	}

	public UnionScrollHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initData();
	}

	public ArrayList<RadioButton> getTabRadioButtons() {
		return tabRadioButtons;
	}

	private void initData() {
		tabContents = new ArrayList<String>();
		scrollRanges = new ArrayList<Integer>();
		tabRadioButtons = new ArrayList<RadioButton>();

	}

	/**
	 * Returns without adding anything for null or empty data. With a 1080 px screen and
	 * ImageViewsize 120, each tab is (1080 − 120) / 6 = 160 px wide.
	 */
	public void setDataResource(final Activity context, ArrayList<String> data,
			final int ImageViewsize) {

		if (data == null || data.size() == 0) {
			return;
		}
		System.out.println("ImageViewsize========" + ImageViewsize);
		final int screenWidth = Utils.getScreenSize(context)[0];
		tabContents.addAll(data);

		// Offsets come out as 0, 160, 320, … for a 160 px tab width.
		initScroolRange(tabContents.size(), (screenWidth - ImageViewsize) / 6);

		View contentLayout = LayoutInflater.from(context).inflate(
				R.layout.tab_content, null);
		RadioGroup mRadioGroup = (RadioGroup) contentLayout
				.findViewById(R.id.radioGroup);
		indictorView = contentLayout.findViewById(R.id.indictorView);
		final View line = contentLayout.findViewById(R.id.bottomLine);
		mRadioGroup.setOnCheckedChangeListener(new TabClickListener());

		for (int i = 0; i < tabContents.size(); i++) {
			RadioButton tabRadioButton = createTabRadioButton(context,
					(screenWidth - ImageViewsize) / 6, i);
			// The first tab starts checked in the highlight color; every other tab gets the normal
			// text color.
			if (i == 0) {
				tabRadioButton.setChecked(true);
				tabRadioButton.setTextColor(getResources().getColor(
						R.color.mjblue));
			} else {
				tabRadioButton.setTextColor(getResources().getColor(
						R.color.dyjtextcolor1));
			}
			tabRadioButton.setText(data.get(i));
			mRadioGroup.addView(tabRadioButton);
			tabRadioButtons.add(tabRadioButton);
		}
		// Tab 0 is the checked one, so this is scrollRanges[0], which is 0.
		mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();

		System.out.println("line==========" + line.getVisibility());

		System.out.println("line==========" + indictorView.getVisibility());
		addView(contentLayout);
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!isMesure) {
							isMesure = true;
							// The indicator is exactly one tab wide.
							indictorView.getLayoutParams().width = (screenWidth - ImageViewsize) / 6;
							System.out.println("scrollRanges===="
									+ scrollRanges.size());
							// With fewer than six tabs the line spans the screen; otherwise it
							// spans all tabs, e.g. 8 tabs of 160 px give 1120 + 160 = 1280.
							if (scrollRanges.size() < 6) {
								line.getLayoutParams().width = screenWidth;
							} else {
								line.getLayoutParams().width = scrollRanges
										.get(scrollRanges.size() - 1)
										+ (screenWidth - ImageViewsize) / 6;
							}
							// The layout params were changed in place, so both views must be laid
							// out again.
							indictorView.requestLayout();
							line.requestLayout();
						}
					}
				});
	}

	/**
	 * Fills scrollRanges with i × scrollRangeUnit for each tab index i.
	 */
	private void initScroolRange(int rangesCount, int scrollRangeUnit) {
		for (int i = 0; i < rangesCount; i++) {
			scrollRanges.add(i * scrollRangeUnit);
		}
	}

	/**
	 * Returns the offset of the first checked tab, or 0.0 when no tab is checked or there are no
	 * tabs yet.
	 */
	private float getCurrentCheckedRadioLeft() {
		float currentChekcedRadioLeft = 0.0f;
		for (int i = 0; i < tabRadioButtons.size(); i++) {
			RadioButton mRadioButton = tabRadioButtons.get(i);
			if (mRadioButton.isChecked()) {
				currentChekcedRadioLeft = scrollRanges.get(i);
				break;
			}
		}
		return currentChekcedRadioLeft;
	}

	/**
	 * The tab index becomes the view id, which onCheckedChanged matches against checkedId. The
	 * transparent button drawable hides the radio mark, so only the text shows.
	 */
	private RadioButton createTabRadioButton(Context context, int width, int id) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		RadioButton tabRadioButton = new RadioButton(context);
		tabRadioButton.setLayoutParams(params);
		tabRadioButton.setGravity(Gravity.CENTER);
		tabRadioButton.setId(id);
		tabRadioButton.setButtonDrawable(android.R.color.transparent);
		return tabRadioButton;
	}

	/**
	 * Runs on each check change in the group; only the tab whose id equals checkedId is animated
	 * to and reported.
	 */
	private class TabClickListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			AnimationSet animationSet = new AnimationSet(true);
			for (int i = 0; i < tabRadioButtons.size(); i++) {
				if (tabRadioButtons.get(i).getId() == checkedId) {
					TranslateAnimation translateAnimation = new TranslateAnimation(
							mCurrentCheckedRadioLeft, scrollRanges.get(i), 0f,
							0f);
					animationSet.addAnimation(translateAnimation);
					animationSet.setFillBefore(false);
					animationSet.setFillAfter(true);
					animationSet.setDuration(100);
					indictorView.startAnimation(animationSet);

					tabRadioButtons.get(i).setTextColor(
							getResources().getColor(R.color.mjblue));

					if (null != mOnTabChangeListener) {
						mOnTabChangeListener.onTabChange(i);
					}
				} else {
					tabRadioButtons.get(i).setTextColor(
							getResources().getColor(R.color.dyjtextcolor1));
				}
			}
			// Recomputed from the buttons' checked state after the loop, so the next slide starts
			// where this one ends.
			mCurrentCheckedRadioLeft = getCurrentCheckedRadioLeft();
			// keep one tab's width visible to the left of the checked tab
			if (scrollRanges.size() > 1) {
				// For example, tab 3 at 160 px scrolls to 480 − 160 = 320.
				smoothScrollTo((int) mCurrentCheckedRadioLeft
						- scrollRanges.get(1), 0);
			}
		}
	}

	/**
	 * Holds a single listener and replaces any earlier one; null is allowed because the callback
	 * is null-checked.
	 */
	public void setOnTabChangeListener(OnTabChangeListener changeListener) {
		this.mOnTabChangeListener = changeListener;
	}

	/**
	 * Receives the zero-based index of the newly checked tab.
	 */
	public interface OnTabChangeListener {
		public void onTabChange(int position);
	}

}
