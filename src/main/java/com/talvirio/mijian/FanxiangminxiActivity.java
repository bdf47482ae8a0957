/*
 * Hosts three swipeable pages (share, click and shopping fragments) in a ViewPager, with three tab
 * labels and a red indicator line beneath them. initView must run before initData and
 * initListener, because both use the views it looks up. Swiping slides the indicator in step with
 * the pager, and selecting a page recolors the labels. Tapping a label jumps the pager to the
 * matching page. The back key and the ll_toleft button both close the screen with the same
 * slide-out animation.
 */
package com.talvirio.mijian;

import adapter.MainPagerAdapter;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.fragments.ClickFragment;
import com.talvirio.mijian.fragments.ShareFragment;
import com.talvirio.mijian.fragments.ShoppingFragment;

import java.util.ArrayList;
import java.util.List;

public class FanxiangminxiActivity extends BaseActivity2 {
	int titlhigh = 0;
	private LinearLayout ll_toleft;
	RelativeLayout rl_high;
	View view_red;
	//底部3个导航
	ViewPager viewPager;
	LinearLayout ll_share, ll_click, ll_buy;
	TextView tv_share, tv_click, tv_buy;
	List<Fragment> fragments;
	MainPagerAdapter adapter;

	@Override
	public void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_fanxianmingxi);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		rl_high = (RelativeLayout) findViewById(R.id.rl_high);
		view_red = findViewById(R.id.view_red);
		//底部3个滑动的导航
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		ll_share = (LinearLayout)findViewById(R.id.ll_share);
		tv_share = (TextView)findViewById(R.id.tv_share);
		ll_click = (LinearLayout)findViewById(R.id.ll_click);
		tv_click = (TextView)findViewById(R.id.tv_click);
		ll_buy = (LinearLayout)findViewById(R.id.ll_buy);
		tv_buy = (TextView)findViewById(R.id.tv_buy);

	}

	@Override
	public void initData() {
		//底部3个标签
		fragments = new ArrayList<Fragment>();
		ShareFragment share_Fragment = new ShareFragment();
		ClickFragment click_Fragment = new ClickFragment();
		ShoppingFragment shopping_Fragment = new ShoppingFragment();
		// The add order fixes the page indexes 0, 1 and 2 that processClick and ChangeTextColor
		// use for share, click and buy.
		fragments.add(share_Fragment);
		fragments.add(click_Fragment);
		fragments.add(shopping_Fragment);

		adapter = new MainPagerAdapter(getSupportFragmentManager(),
				fragments);
		// The adapter is set before the labels are colored, so getCurrentItem reads 0 and the
		// first label starts highlighted.
		viewPager.setAdapter(adapter);
		// 设置文本颜色
		ChangeTextColor();
		//设置标注线的宽度
		computeIndicateLineWidth();
	}

	@Override
	public void initListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				//设置文本颜色
				ChangeTextColor();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				//获得距离
				int distance = positionOffsetPixels / 3;
				// The indicator is one sixth of the screen wide, so doubling its width moves it
				// one tab (a third of the screen) per page. Dividing the pixel offset by 3 scales
				// a full-page swipe down to one tab. On a 1080-pixel screen, page 1 gives 180*1*2
				// = 360, and halfway out of page 0 (offset 540) gives 180. A zero duration makes
				// the line track the finger with no lag.
				ViewPropertyAnimator.animate(view_red)
						.translationX(view_red.getWidth() * position * 2 + distance)
						.setDuration(0);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
		// 点击事件
		ll_toleft.setOnClickListener(this);
		//底部3个滑动的导航
		ll_share.setOnClickListener(this);
		ll_buy.setOnClickListener(this);
		ll_click.setOnClickListener(this);

	}

	@Override
	public void processClick(View v) {
		// 点击事件
		switch (v.getId()) {
			case R.id.ll_toleft:
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
				break;
			//底部3个滑动的导航
			case R.id.ll_share:
				viewPager.setCurrentItem(0);
				break;
			case R.id.ll_click:
				viewPager.setCurrentItem(1);
				break;
			case R.id.ll_buy:
				viewPager.setCurrentItem(2);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name here must match the one passed to onPageEnd in onPause so the analytics
		// calls pair up.
		MobclickAgent.onPageStart("FanxiangminxiActivity");
		MobclickAgent.onResume(this); // 友盟统计
	}

	private void computeIndicateLineWidth() {
		titlhigh = rl_high.getMeasuredHeight();
		//设置游标的宽度
		int screenW = getWindowManager().getDefaultDisplay().getWidth();

		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Each tab is a third of the screen, so a line W/6 wide with a W/12 left margin is centred
		// in the first tab. With W = 1080, the margin is 90 and the width 180, which puts the
		// centre at 180, the middle of 0..360.
		lineParams.leftMargin = (int) (screenW / 12.0f);
		lineParams.height = 8;
		lineParams.width = (int) (screenW / 6.0f);
		// The top margin is the declared height of rl_high minus the 8-pixel line height, which
		// sits the line on that layout's bottom edge.
		lineParams.topMargin = rl_high.getLayoutParams().height - 8;

		view_red.setLayoutParams(lineParams);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FanxiangminxiActivity");
		MobclickAgent.onPause(this);// 友盟统计
	}

	// 设置字体颜色
	protected void ChangeTextColor() {

		int currentIndex = viewPager.getCurrentItem();

		tv_share.setTextColor(currentIndex == 0 ? this.getResources().getColor(R.color.dyjblue)
				: this.getResources().getColor(R.color.dyjtextcolor1));

		tv_click.setTextColor(currentIndex == 1 ? this.getResources().getColor(R.color.dyjblue)
				: this.getResources().getColor(R.color.dyjtextcolor1));

		tv_buy.setTextColor(currentIndex == 2 ? this.getResources().getColor(R.color.dyjblue)
				: this.getResources().getColor(R.color.dyjtextcolor1));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key closes the screen; repeats fall through to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
