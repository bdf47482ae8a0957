/*
 * Shows three collection pages in a ViewPager: goods, shops and events, at indexes 0, 1 and 2.
 * Each tab under a header bar has a highlighted label and a red indicator bar. initView binds the
 * views, initData builds the pager and sizes the indicator, and initListener wires swiping and tab
 * clicks. Index order is shared by processClick and ChangeTextColor. A swipe moves the indicator
 * in onPageScrolled and recolours labels in onPageSelected. The back arrow and back key both
 * finish with a slide-out animation.
 */
package com.talvirio.mijian.shouchangfagment;

import adapter.MainPagerAdapter;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.BaseActivity2;
import com.talvirio.mijian.R;

import java.util.ArrayList;
import java.util.List;

public class ShouchangActivity extends BaseActivity2 {

	List<Fragment> fragments;
	MainPagerAdapter adapter;

	LinearLayout ll_good;
	LinearLayout ll_goodshare;
	TextView tv_good;
	TextView tv_sharegood;
	View view_red;
	ViewPager viewPager;
	LinearLayout ll_goodsju;
	TextView tv_goodsju;
	RelativeLayout rl_high;
	LinearLayout ll_toleft;

	boolean hasMeasured = false;
	/**
	 * Header height in pixels. It is written by computeIndicateLineWidth and by the layout
	 * listener in measureTitleHeight.
	 */
	int titlhigh = 0;

	@Override
	public void initView() {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_shouchang);

		rl_high = (RelativeLayout) findViewById(R.id.rl_high);
		ll_good = (LinearLayout) findViewById(R.id.ll_good);
		ll_goodshare = (LinearLayout) findViewById(R.id.ll_goodshare);
		tv_good = (TextView) findViewById(R.id.tv_good);
		tv_sharegood = (TextView) findViewById(R.id.tv_sharegood);
		view_red = (View) findViewById(R.id.view_red);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		ll_goodsju = (LinearLayout) findViewById(R.id.ll_goodsju);
		tv_goodsju = (TextView) findViewById(R.id.tv_goodsju);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);

	}

	@Override
	public void initData() {
		fragments = new ArrayList<Fragment>();
		ShouchangGoodsFragment goodsFragment = new ShouchangGoodsFragment();
		ShouchangShopFragment shopFragment = new ShouchangShopFragment();
		ShouchanghuodongFragment huodongFragment = new ShouchanghuodongFragment();

		// Order sets the page index: goods 0, shops 1, events 2, matching the tab ids in
		// processClick.
		fragments.add(goodsFragment);
		fragments.add(shopFragment);
		fragments.add(huodongFragment);

		adapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);

		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

		// Colours the labels for page 0 now, because onPageSelected does not fire for the initial
		// page.
		ChangeTextColor();

		computeIndicateLineWidth();
	}

	@Override
	public void initListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ChangeTextColor();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				System.out.println("positionOffset==" + positionOffset);
				System.out
						.println("positionOffsetPixels===" + positionOffsetPixels);

				// 指示条随页面滑动而平移
				int distance = positionOffsetPixels / 3;
				ViewPropertyAnimator.animate(view_red).translationX(
						distance + position * 2 * view_red.getWidth())
						.setDuration(0);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		ll_good.setOnClickListener(this);
		ll_goodshare.setOnClickListener(this);
		ll_goodsju.setOnClickListener(this);
		ll_toleft.setOnClickListener(this);
	}

	public void measureTitleHeight() {

		final ViewTreeObserver vto = rl_high.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so the height is read once after
				// layout and not on every later layout pass.
				rl_high.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				titlhigh = rl_high.getMeasuredHeight();
			}
		});

	}

	private void computeIndicateLineWidth() {

		titlhigh = rl_high.getMeasuredHeight();
		System.out.println("titlhigh=======" + titlhigh);
		int width = getWindowManager().getDefaultDisplay().getWidth();

		RelativeLayout.LayoutParams searchParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Bar is a sixth of the screen wide and indented a twelfth, which centres it under the
		// first of three equal tabs. On a 720 px screen that gives width 120 and margin 60.
		searchParams.leftMargin = width / 12;

		searchParams.height = 8;
		searchParams.width = width / 6;
		// Puts the 8 px bar on the header's bottom edge, so rl_high's layout params need a fixed
		// pixel height for this to be right.
		searchParams.topMargin = rl_high.getLayoutParams().height - 8;
		view_red.setLayoutParams(searchParams);
	}

	@Override
	public void processClick(View view) {
		switch (view.getId()) {
		case R.id.ll_toleft:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			break;
		case R.id.ll_good:
			// Tab clicks only change the page; label colours and the indicator then follow through
			// the page change listener.
			viewPager.setCurrentItem(0);
			break;
		case R.id.ll_goodshare:
			viewPager.setCurrentItem(1);
			break;
		case R.id.ll_goodsju:
			viewPager.setCurrentItem(2);
			break;
		default:
			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with MobclickAgent.onPause below so the analytics library can time this screen.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void ChangeTextColor() {
		int index = viewPager.getCurrentItem();
		if (index == 0)
			tv_good.setTextColor(getResources().getColor(R.color.dyjblue));
		else
			tv_good.setTextColor(getResources().getColor(R.color.dyjtextcolor1));
		if (index == 1)
			tv_sharegood.setTextColor(getResources().getColor(
					R.color.dyjblue));
		else
			tv_sharegood.setTextColor(getResources().getColor(R.color.dyjtextcolor1));
		if (index == 2)
			tv_goodsju.setTextColor(getResources().getColor(R.color.dyjblue));
		else
			tv_goodsju.setTextColor(getResources().getColor(R.color.dyjtextcolor1));

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监控/拦截/屏蔽返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			finish();

			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
