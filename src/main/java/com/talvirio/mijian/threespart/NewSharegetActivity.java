/*
 * Shows one swipeable page per goods category from Fragment1_new.typeList, with a horizontal tab
 * strip above the pager and a dropdown grid of all category names for jumping straight to one.
 * onCreate copies the category names into tabTitles_st, then wires the tab strip and a fragment
 * pager adapter over those titles. Both adapters and the grid read the same static list by
 * position, so its order sets the page order. Tab clicks move the pager through onTabChange, and
 * page swipes click the matching tab. The popup pop1 is shared state: each path that closes it
 * hides the overlay iv_transparent and rotates the arrow iv back, and the back key closes it
 * before leaving the screen.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class NewSharegetActivity extends FragmentActivity implements
UnionScrollHorizontalScrollView.OnTabChangeListener, OnClickListener {

	private TabFragmentPagerAdapter mAdapter;
	private UnionScrollHorizontalScrollView mHorizontalScrollView;
	private ViewPager mViewPager;
	/**
	 * Category names in typeList order; its size is the page count for both the pager and the
	 * dropdown grid.
	 */
	private ArrayList<String> tabTitles_st = new ArrayList<String>(); 
	String gender = "";
	String userid = "";
	/**
	 * Bundle keys under which getItem hands each page its category name, category id and page
	 * index.
	 */
	public static final String ARGUMENTS_NAME = "arg";// 类型名称
	public static final String ARGUMENTS_TYPE = "type";//类型
	public static final String ARGUMENTS_POSITION="position";
	/**
	 * Dropdown of category names; null until the arrow is first tapped, and rebuilt on every
	 * opening.
	 */
	private PopupWindow pop1;
	ImageView iv,iv_transparent;
	RelativeLayout rl_rl;
	MyAdapter adapter;
	LayoutInflater inflater;
	public static String NAMEFRAGMENT = "";
	JudgeSex judgesex;
	RelativeLayout rl_top;
	private RelativeLayout rl_question;
	private LinearLayout ll_toleft;
	/**
	 * Screen width in pixels; a twelfth of it sizes the tab cells and rl_rl.
	 */
	int screenWidth=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_shareget_new);
		iv = (ImageView) findViewById(R.id.iv);
		ll_toleft=(LinearLayout) findViewById(R.id.ll_toleft);
		rl_rl=(RelativeLayout) findViewById(R.id.rl_rl);
		iv_transparent=(ImageView) findViewById(R.id.iv_transparent);
		rl_question=(RelativeLayout) findViewById(R.id.rl_question);
		rl_top=(RelativeLayout) findViewById(R.id.rl_top);
		// Must be read before iniController, which uses screenWidth for rl_rl's width.
		screenWidth = Utils.getScreenSize(NewSharegetActivity.this)[0];
		judgesex = new JudgeSex(NewSharegetActivity.this);
		inflater = LayoutInflater.from(NewSharegetActivity.this);
		// Runs before the branch below because it assigns mViewPager, which both branches use.
		iniController();
		// With no categories the tab strip and pager are hidden and iniVariable never runs, so no
		// adapter is attached.
		if (Fragment1_new.typeList.size() > 0) {
			rl_top.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);
			tabTitles_st.clear();
			for (int i = 0; i < Fragment1_new.typeList.size(); i++) {
				Goods_class keyInfo = (Goods_class) Fragment1_new.typeList.get(i);
				tabTitles_st.add(keyInfo.getGc_name());
			}
			iniVariable();
		}else{
			rl_top.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
		}
ll_toleft.setOnClickListener(this);
rl_question.setOnClickListener(this);
		// Transparent overlay shown while the dropdown is open; tapping it closes the dropdown and
		// turns the arrow from 180 back to 0 degrees.
		iv_transparent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				iv_transparent.setVisibility(View.GONE);
				RotateAnimation animRotate = new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				// Keeps the arrow at its final angle after the one-second animation instead of
				// snapping back.
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);
				pop1.dismiss();
			}
		});
		// Toggles the dropdown: closes it if showing, otherwise builds a fresh grid and opens it
		// under the arrow.
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (null != pop1 && pop1.isShowing()) {
					iv_transparent.setVisibility(View.GONE);
					RotateAnimation animRotate = new RotateAnimation(180f, 0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);
					pop1.dismiss();
				} else {
					View view = inflater.inflate(R.layout.layout_0, null);
					GridView listView = (GridView) view
							.findViewById(R.id.mygridview);
					LinearLayout ll_all=(LinearLayout) view.findViewById(R.id.ll_all);
					listView.setBackgroundDrawable(new ColorDrawable(
							Color.WHITE));
					int currentItem=mViewPager.getCurrentItem();
					// The current page index is captured here so the adapter can highlight that
					// category in the grid.
					adapter = new MyAdapter(NewSharegetActivity.this,currentItem);
					listView.setAdapter(adapter);
					pop1 = new PopupWindow(view, LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT, true);
					// Not focusable, so key presses still reach onKeyDown, which closes the popup
					// on back.
					pop1.setFocusable(false);
					// ll_all is the popup's root layout; tapping it outside the grid cells closes
					// the dropdown the same way as the overlay.
					ll_all.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							iv_transparent.setVisibility(View.GONE);
							RotateAnimation animRotate = new RotateAnimation(180f, 0f,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							animRotate.setDuration(1000);
							animRotate.setFillAfter(true);
							iv.startAnimation(animRotate);	
							pop1.dismiss();
						}
					});
					// Opening turns the arrow from 0 to 180 degrees; every closing path runs the
					// reverse, 180 to 0.
					RotateAnimation animRotate = new RotateAnimation(0f, 180f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);
					pop1.showAsDropDown(iv, 0, 0);
					iv_transparent.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void iniVariable() {
		// Each tab is a twelfth of the screen wide; on a 1080-pixel screen that is 90 pixels.
		mHorizontalScrollView.setDataResource(NewSharegetActivity.this,
				tabTitles_st, screenWidth/12);
		System.out.println("444444screenWidth444=="+screenWidth);
		mHorizontalScrollView.setOnTabChangeListener(this);

		mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
		mViewPager.setCurrentItem(0);
	}

	private void iniController() {
		mHorizontalScrollView = (UnionScrollHorizontalScrollView) this
				.findViewById(R.id.horizontalScrollView);
		LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		searchParams.width=screenWidth/12;
		rl_rl.setLayoutParams(searchParams);
		mViewPager = (ViewPager) this.findViewById(R.id.pager);
		// Keeps every created page alive: with 5 categories the limit is 4, so all 5 fragments
		// stay; with 0 or 1 category the limit is 1.
		if (Fragment1_new.typeList.size() > 1) {
			mViewPager.setOffscreenPageLimit(Fragment1_new.typeList.size() - 1);
		} else {
			mViewPager.setOffscreenPageLimit(1);
		}
	}

	/**
	 * 数据适配器
	 *
	 */
	public class TabFragmentPagerAdapter extends FragmentPagerAdapter {
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * 根据选项卡的下标来确定显示的内容
		 */
		@Override
		public Fragment getItem(int position) {
			// Creating a page also closes an open dropdown, with the same arrow and overlay reset
			// as the other closing paths.
			if(pop1!=null){
				System.out.println("pop1=fsfs============="+pop1.isShowing());
				}
			if (null != pop1 && pop1.isShowing()) {
				iv_transparent.setVisibility(View.GONE);
				RotateAnimation animRotate = new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);	
				pop1.dismiss();
			}
			// The page's category comes from typeList at the same index, so position must stay
			// below its size; getCount uses tabTitles_st, which onCreate filled from that list.
			Goods_class goodsInfo=(Goods_class) Fragment1_new.typeList.get(position);
			Fragment ft = new ShareTypeFragment();

			Bundle args = new Bundle();
			args.putString(ARGUMENTS_NAME, goodsInfo.getGc_name());
		    args.putString(ARGUMENTS_TYPE,goodsInfo.getGc_id());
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
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			// Clicking the tab button at the selected page's index keeps the tab strip in step
			// with swipes.
			mHorizontalScrollView.getTabRadioButtons().get(
					position).performClick();
		}
	}

	@Override
	public void onTabChange(int index) {
		mViewPager.setCurrentItem(index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// A repeat count of 0 means only the first event of a held key is handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Back closes an open dropdown first; only when no dropdown is showing does it leave
			// the screen, sliding out to the right.
			if (null != pop1 && pop1.isShowing()) {
				iv_transparent.setVisibility(View.GONE);
				RotateAnimation animRotate = new RotateAnimation(180f, 0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(1000);
				animRotate.setFillAfter(true);
				iv.startAnimation(animRotate);	
				pop1.dismiss();
			} else {
				NewSharegetActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
			// Back is consumed in both cases; every other key goes to the default handling.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Grid adapter for the dropdown: one cell per category name. The page that was current when
	 * the popup opened is drawn in the highlight colour.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private int currentItem;

		public MyAdapter(Context context,int currentItem) {
			this.currentItem=currentItem;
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
			DetailsHolder holder;
			// Inflates a new cell when there is no view to reuse or the view carries no holder
			// tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.grid_item, null);
				holder = new DetailsHolder();
				convertView.setTag(holder);
			} else {
				holder = (DetailsHolder) convertView.getTag();
			}
			holder.iv_gridview_item = (TextView) convertView
					.findViewById(R.id.iv_gridview_item);
			// Example: opened on page 2, only cell 2 gets mjblue and all others get dyjtextcolor1.
			if(currentItem==position){
				holder.iv_gridview_item.setTextColor(context.getResources().getColor(R.color.mjblue));
			}else{
				holder.iv_gridview_item.setTextColor(context.getResources().getColor(R.color.dyjtextcolor1));
			}
			
			Goods_class info = new Goods_class();
			info = (Goods_class) Fragment1_new.typeList
					.get(position);
			holder.iv_gridview_item.setText(info.getGc_name());
			// Picking a cell closes the dropdown, resets the arrow and overlay, then shows that
			// category's page; position is final so the listener can keep it.
			holder.iv_gridview_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					iv_transparent.setVisibility(View.GONE);
					RotateAnimation animRotate = new RotateAnimation(180f, 0f,
							Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animRotate.setDuration(1000);
					animRotate.setFillAfter(true);
					iv.startAnimation(animRotate);	
					pop1.dismiss();
					mViewPager.setCurrentItem(position);
				}
			});

			return convertView;
		}
	}

	class DetailsHolder {
		TextView iv_gridview_item;
	}

	@Override
	public void onClick(View view) {
		// ll_toleft leaves the screen with the same slide as back; rl_question opens WebActivity
		// on a help page.
		switch (view.getId()) {
		case R.id.ll_toleft:
			NewSharegetActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			break;
         case R.id.rl_question:
        	 Intent intent = new Intent(NewSharegetActivity.this,
 		            WebActivity.class);
	            // Extras passed to WebActivity: the page address, its title text and a type code.
	            intent.putExtra("url", "http://help.example/h5_new/mijian_help/share_rebate_help.html");
	            intent.putExtra("title", "了解分享赚");
	            intent.putExtra("type", "6");
	            startActivity(intent);
	            overridePendingTransition(R.anim.to_right,
				R.anim.to_left);
        	 break;
		default:
			break;
		}
	}

	/**
	 * 判断是否有网络
	 */
	public boolean getNetConnection() {
		// Returns the same result as isConnectInternet.
		if (isConnectInternet()) {
			return true;
		} else {
			return false;
		}

	}

	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives null and so false; otherwise the result is that network's
		// availability flag.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}
		return false;
	}

}
