/*
 * Shows a tabbed purchase screen whose tabs come from the shared static category list
 * Fragment1_new.typeList, one GoumaiTypeFragment page per category, each given that category's
 * name, id and index. The horizontal tab strip and the ViewPager keep each other in step: a tab
 * change moves the pager, and a page selection clicks the matching tab button. An arrow icon
 * toggles a full-screen popup grid of all category names; opening rotates the icon from 0 to 180
 * degrees and shows a transparent overlay, and each close path shown rotates it back, hides the
 * overlay and dismisses the popup. The back key closes an open popup before it finishes the
 * activity.
 */
package com.talvirio.mijian.threespart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbeno.android.utils.Utils;
import com.jalbeno.android.view.UnionScrollHorizontalScrollView;
import com.talvirio.mijian.Fragment1_new;
import com.talvirio.mijian.R;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.model.Goods_class;
import com.talvirio.mijian.utils.JudgeSex;

import java.util.ArrayList;

public class NewgoumaiActivity extends FragmentActivity implements UnionScrollHorizontalScrollView.OnTabChangeListener, OnClickListener {

	public static String NAMEFRAGMENT = "";
	private LinearLayout ll_toleft;
	private RelativeLayout rl_question;
	/**
	 * Null until the arrow is first tapped, then replaced by a new PopupWindow on each opening;
	 * handlers test isShowing on it to decide whether to close it.
	 */
	private PopupWindow pop1;
	RelativeLayout rl_top;
	/**
	 * Overlay shown only while the popup is open; tapping it closes the popup.
	 */
	ImageView iv_transparent;
	RelativeLayout rl_rl;
	LayoutInflater inflater;
	MyAdapter adapter;
	ImageView iv;
	private ViewPager mViewPager;

	private TabFragmentPagerAdapter mAdapter;

	private UnionScrollHorizontalScrollView mHorizontalScrollView;

	/**
	 * Category names copied from typeList in onCreate; the pager and grid adapters take their
	 * counts from this list but read typeList by the same index, so the two must stay the same
	 * length.
	 */
	private ArrayList<String> tabTitles_st = new ArrayList<String>();
	JudgeSex judgesex;
	String gender = "";

	String userid = "";
    /**
     * Pixel width from Utils.getScreenSize index 0; one twelfth of it sizes rl_rl and is passed to
     * the tab strip.
     */
    int screenWidth = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_goumaiget_new);


		iv = (ImageView) findViewById(R.id.iv);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		rl_rl = (RelativeLayout) findViewById(R.id.rl_rl);
		iv_transparent = (ImageView) findViewById(R.id.iv_transparent);
		rl_question = (RelativeLayout) findViewById(R.id.rl_question);
		rl_top = (RelativeLayout) findViewById(R.id.rl_top);
		screenWidth = Utils.getScreenSize(NewgoumaiActivity.this)[0];
		judgesex = new JudgeSex(NewgoumaiActivity.this);

		inflater = LayoutInflater.from(this);
		// Runs after screenWidth is set, which it divides, and before the branch below, which
		// needs the mViewPager it assigns.
		iniController();
		// With an empty list the tab bar and pager are hidden and iniVariable is skipped, so the
		// pager never gets an adapter.
		if (Fragment1_new.typeList.size() > 0) {
			rl_top.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			tabTitles_st.clear();
			for (int i = 0; i < Fragment1_new.typeList.size(); i++) {
				Goods_class keyInfo = (Goods_class) Fragment1_new.typeList.get(i);
				tabTitles_st.add(keyInfo.getGc_name());
			}
			iniVariable();
		} else {
			rl_top.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
		}
		
		ll_toleft.setOnClickListener(this);
		rl_question.setOnClickListener(this);

		// 当pop界面消失的时候，整个界面取消一个透明颜色的渐变层
		iv_transparent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_transparent.setVisibility(View.GONE);
				// 一个180度的动画
				RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);
				pop1.dismiss();
			}
		});
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The arrow acts as a toggle: close when the popup is showing, otherwise build and
				// open a fresh one.
				if (pop1 != null && pop1.isShowing()) {
					iv_transparent.setVisibility(View.GONE);
					// 一个180度的动画
					RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);
					pop1.dismiss();
				} else {
					View view = inflater.inflate(R.layout.layout_0, null);
					GridView listView = (GridView) view.findViewById(R.id.mygridview);
					LinearLayout ll_all = (LinearLayout) view.findViewById(R.id.ll_all);
					listView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					// The page showing now is passed so its name is highlighted in the grid.
					int currentItem = mViewPager.getCurrentItem();
					adapter = new MyAdapter(NewgoumaiActivity.this, currentItem);
					listView.setAdapter(adapter);
					// 生成一个全屏大小的popwindow
					pop1 = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

					// With no focus the popup does not take key events, so the back key reaches
					// this activity's onKeyDown, which closes the popup.
					pop1.setFocusable(false);

					// Tapping the popup's root area outside a grid cell closes it the same way as
					// the overlay does.
					ll_all.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							iv_transparent.setVisibility(View.GONE);
							// 一个180度的动画
							RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							animRotate.setDuration(1000);
							animRotate.setFillAfter(true);
							iv.startAnimation(animRotate);
							pop1.dismiss();
						}
					});
					// 一个180度的动画
					RotateAnimation animRotate = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);
					// Anchored directly below the arrow; the overlay is made visible once the
					// popup is up.
					pop1.showAsDropDown(iv, 0, 0);

					iv_transparent.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void iniVariable() {

		// Tab width is one twelfth of the screen, for example 1080 px gives 90 px.
		mHorizontalScrollView.setDataResource(this, tabTitles_st, screenWidth / 12);
		System.out.println("444444screenWidth444==" + screenWidth);
		mHorizontalScrollView.setOnTabChangeListener(this);
		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
		// Starts on the first category.
		mViewPager.setCurrentItem(0);
	}

	private void iniController() {
		mHorizontalScrollView = (UnionScrollHorizontalScrollView) findViewById(R.id.horizontalScrollView);

		// /--------设置rl_rl的宽度
		LayoutParams searchParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// For example a 720 px screen gives rl_rl a width of 60 px.
		searchParams.width = screenWidth / 12;
		rl_rl.setLayoutParams(searchParams);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		if (Fragment1_new.typeList.size() > 1) {
			// Keeping size minus one pages on each side means every page, once created, stays
			// alive: with 5 categories the limit is 4. For 0 or 1 categories the limit is 1.
			mViewPager.setOffscreenPageLimit(Fragment1_new.typeList.size() - 1);
		} else {
			mViewPager.setOffscreenPageLimit(1);
		}

	}

	/**
	 * Bundle keys under which getItem stores each page's category name, id and index.
	 */
	public static final String ARGUMENTS_NAME = "arg";
	public static final String ARGUMENTS_TYPE = "type";
	public static final String ARGUMENTS_POSITION = "position";

	@Override
	public void onTabChange(int id) {
		// The tab id is used directly as the page index.
		mViewPager.setCurrentItem(id);
	}

	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			System.out.println("2222222222222222");
			if (pop1 != null)
				System.out.println("pop1=fsfs=============" + pop1.isShowing());
			if (pop1 != null && pop1.isShowing()) {
				iv_transparent.setVisibility(View.GONE);
				// 一个180度的动画
				RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);
				pop1.dismiss();
			}

			Goods_class goodsInfo = (Goods_class) Fragment1_new.typeList.get(position);
			Fragment ft = new GoumaiTypeFragment();
			Bundle args = new Bundle();
			args.putString(ARGUMENTS_NAME, goodsInfo.getGc_name());
			args.putString(ARGUMENTS_TYPE, goodsInfo.getGc_id());
			args.putInt(ARGUMENTS_POSITION, position);
			ft.setArguments(args);
			return ft;
		}

		@Override
		public int getCount() {
			return tabTitles_st.size();
		}
	}

	private class MyPagerOnPageChangeListener implements OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Clicks the tab button at the new index so the strip follows swipes; this assumes the
			// strip holds one button per title.
			mHorizontalScrollView.getTabRadioButtons().get(pos).performClick();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zero repeat count makes a held back key act only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			if (pop1 != null && pop1.isShowing()) {
				iv_transparent.setVisibility(View.GONE);
				// 一个180度的动画
				RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);
				pop1.dismiss();
			} else {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			}

			// The back key is consumed in both branches, so the default handling never runs.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_toleft:
			finish();	
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			break;
		case R.id.rl_question:
		    // Opens the help page in WebActivity, passing url, title and type as extras.
		    Intent intent = new Intent(NewgoumaiActivity.this, WebActivity.class);
			intent.putExtra("url", "http://help.example/h5_new/app_help/buy_rebate_help.html");
			intent.putExtra("title","了解购买赚");
			intent.putExtra("type","6");
			startActivity(intent);
			overridePendingTransition(R.anim.to_right,R.anim.to_left);
			break;
		}
	}

	/**
	 * Cached in each grid cell's tag so a recycled cell can be reused.
	 */
	class DetailsHolder {
		TextView iv_gridview_item;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		/**
		 * Index of the page showing when the popup opened; that cell is drawn in mjblue, the rest
		 * in dyjtextcolor1.
		 */
		private int currentItem;

		public MyAdapter(Context context, int currentItem) {
			this.currentItem = currentItem;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return tabTitles_st.size();
		}

		@Override
		public Object getItem(int position) {
			return tabTitles_st.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view;
			DetailsHolder holder;
			// A recycled cell is reused only when it carries a holder; otherwise a new one is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (DetailsHolder) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.grid_item, null);
				holder = new DetailsHolder();
				view.setTag(holder);
			}
			// The text view is looked up again on every call, reused cell or not.
			holder.iv_gridview_item = (TextView) view.findViewById(R.id.iv_gridview_item);

			// The color is set in both branches because a recycled cell keeps the color from its
			// last position.
			if (currentItem == position) {

				holder.iv_gridview_item.setTextColor(context.getResources().getColor(R.color.mjblue));
			} else {

				holder.iv_gridview_item.setTextColor(context.getResources().getColor(R.color.dyjtextcolor1));

			}

			Goods_class info = new Goods_class();
			// The label comes from typeList at the same index as the grid position.
			info = (Goods_class) Fragment1_new.typeList.get(position);
			holder.iv_gridview_item.setText(info.getGc_name());
			holder.iv_gridview_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					iv_transparent.setVisibility(View.GONE);
					// 一个180度的动画
					RotateAnimation animRotate = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);
					pop1.dismiss();
					// Moving the pager after dismissing fires onPageSelected, which clicks the
					// matching tab.
					mViewPager.setCurrentItem(position);
				}
			});

			return view;
		}
	}

	/**
	 * Returns the same result as isConnectInternet.
	 */
	public boolean getNetConnection() {
		return isConnectInternet();
	}

	public boolean isConnectInternet() {
		// True only when an active network exists and reports itself available; with no active
		// network the result is false.
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}
}
