/*
 * Shows search results for a keyword in three swipeable tabs held by a ViewPager, with a search
 * box in the title bar and a red line under the tabs marking the current one. initView reads the
 * keyword and starting tab from the launching Intent and wires up the search box. initData needs
 * the views and type that initView sets; it builds the three fragments, selects the starting tab
 * and places the red line. Page changes recolor the tab labels and slide the line, tab clicks
 * switch pages, and a keyboard search rebuilds the fragments and adapter. The current keyword is
 * kept in the static ssName.
 */
package com.talvirio.mijian.sousuodetails;

import adapter.MainPagerAdapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.BaseActivity2;
import com.talvirio.mijian.R;

import java.util.ArrayList;
import java.util.List;

public class SousuoDetailsActivity extends BaseActivity2 {
	
	LinearLayout ll_toleft;
	RelativeLayout rl_high;
	
	LinearLayout ll_good;
	LinearLayout ll_goodshare;
	TextView tv_good;
	TextView tv_sharegood;
	View view_red;
	
	ViewPager viewPager;
	MainPagerAdapter adapter;
	List<Fragment> fragments;
	
	LinearLayout ll_goodsju;
	TextView tv_goodsju;
	
	EditText et_title_sousuo;
	LinearLayout ll_jine_delete;
	
	int titlhigh = 0;
	
	String name = "";
	String type = "";
	/**
	 * Starts as the Intent's "type" extra and is then replaced by onPageSelected with the selected
	 * page as a 1-based string, "1" to "3".
	 */
	String positon = "";
	
	/**
	 * Static, so it holds the current search keyword at class level rather than per instance; it
	 * is updated on every accepted search.
	 */
	public static String ssName = "";

	@Override
	public void initView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_ssdetails);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		rl_high = (RelativeLayout) findViewById(R.id.rl_high);
		
		ll_good = (LinearLayout) findViewById(R.id.ll_good);
		ll_goodshare = (LinearLayout) findViewById(R.id.ll_goodshare);
		tv_good = (TextView) findViewById(R.id.tv_good);
		tv_sharegood = (TextView) findViewById(R.id.tv_sharegood); 
		view_red = findViewById(R.id.view_red);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		ll_goodsju = (LinearLayout) findViewById(R.id.ll_goodsju);
		tv_goodsju = (TextView) findViewById(R.id.tv_goodsju);
		
		et_title_sousuo = (EditText) findViewById(R.id.et_title_sousuo);
		ll_jine_delete = (LinearLayout) findViewById(R.id.ll_jine_delete);
		
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		type = intent.getStringExtra("type");		
		// positon reads the "type" extra, so it starts equal to type.
		positon = intent.getStringExtra("type");
		ssName = name;
		
		et_title_sousuo.setText(name);
		// Puts the cursor after the prefilled keyword instead of at the start.
		et_title_sousuo.setSelection(et_title_sousuo.getText().length());
		
		et_title_sousuo.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the clear button while any text remains. Deleting "a" or "b" from "ab"
				// leaves text, so it stays visible; deleting the last letter leaves none, so it
				// hides.
				if(s.length()>0){			
					ll_jine_delete.setVisibility(View.VISIBLE);
				}else{			
					ll_jine_delete.setVisibility(View.GONE);
				}
				if(count>0){					
					ll_jine_delete.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		et_title_sousuo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Some editor actions arrive with a null event, so it is checked before reading
				// its key code; a hardware Enter searches on its key down only, not again on its
				// key up. Returning false leaves the default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH  || (event != null  && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) { 
        			
					// Blank or whitespace-only input only shows a prompt toast. Otherwise the
					// keyboard is hidden and the pages are rebuilt.
					if(!et_title_sousuo.getText().toString().trim().equals("")&&et_title_sousuo.getText().toString().trim()!=null){	        			
						// 输入完毕，当键盘回车不显示输入框
	        			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	        			// ssName is set before the new fragments are created, so it already holds
	        			// the new keyword when they exist.
	        			ssName = et_title_sousuo.getText().toString().trim();	        			
	        			fragments.clear();
	        	    	fragments = new ArrayList<Fragment>();	        	    	
	        	    	SsGoodsFragment goodsFragment = new SsGoodsFragment();
	        	    	SsShopFragment shopFragment = new SsShopFragment();
	        	    	SsHuodongFragment huodongFragment = new SsHuodongFragment();	        	    	
	        	    	fragments.add(goodsFragment);
	        	    	fragments.add(shopFragment);
	        	    	fragments.add(huodongFragment);	        	    	
	        	    	// A new adapter over the new list replaces the old one, so the pager shows
	        	    	// the three new fragment instances.
	        	    	adapter = new MainPagerAdapter(getSupportFragmentManager(),fragments);
	        	    	viewPager.setAdapter(adapter);	  
	        	    	// Reopens the tab the user was on, using the same codes as the type extra:
	        	    	// "2" gives page 1, "3" gives page 2, and anything else gives page 0.
	        	    	if(positon.equals("2")){  
	        	    		viewPager.setCurrentItem(1);
						}else if(positon.equals("3")){		
							viewPager.setCurrentItem(2);
						}else{							
							viewPager.setCurrentItem(0);
						}
	        		
					}else{							
						Toast.makeText(SousuoDetailsActivity.this, "请输入您要搜索的关键词!", Toast.LENGTH_SHORT).show();
					}
        		}
				return false;
			}
		});
		
		ll_jine_delete.setOnClickListener(this);
	}

	@Override
	public void initData() {

		fragments = new ArrayList<Fragment>();
		
		SsGoodsFragment goodsFragment = new SsGoodsFragment();
		SsShopFragment shopFragment = new SsShopFragment();
		SsHuodongFragment huodongFragment = new SsHuodongFragment();
		
		fragments.add(goodsFragment);
		fragments.add(shopFragment);
		fragments.add(huodongFragment);
		
		adapter = new MainPagerAdapter(getSupportFragmentManager(),fragments);
		viewPager.setAdapter(adapter);
		
		// Maps the type extra to the starting page: "2" gives 1, "3" gives 2, and any other value
		// gives 0.
		if(type.equals("2")){  
			viewPager.setCurrentItem(1);
		}else if(type.equals("3")){		
			viewPager.setCurrentItem(2);
		}else{							
			viewPager.setCurrentItem(0);
		}
		
		// Labels and line are set here once for the starting tab; after that the page listener
		// keeps them in step.
		ChangeTextColor();			
		computeIndicateLineWidth();
	}

	@Override
	public void initListener() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@SuppressLint("NewApi") 
			public void onPageSelected(int position) {
				// Converts the 0-based page to the 1-based codes that the search handler maps back
				// to a page.
				positon = (position+1)+"";				
				ChangeTextColor();
			}
			
			@SuppressLint("NewApi") 
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
				int w = getWindowManager().getDefaultDisplay().getWidth();
				// One full page swipe spans the screen width w, while a tab is w/3 wide, so
				// dividing the swiped pixels by 3 moves the line one tab per page.
				int lineOffset = positionOffsetPixels/3;				
				
				// The line's leftMargin already includes a shift of w/3 or 2w/3 for type "2" or
				// "3", so that shift is subtracted here. The line is w/6 wide, so width*position*2
				// is one tab per page. Example: w=720 and type "2" give margin 300 and width 120;
				// on page 1 the shift is 240-240=0, which keeps the line at x=300, and on page 0
				// it is -240, which puts it at x=60.
				if(type.equals("2")){								
					ViewPropertyAnimator.animate(view_red).translationX(lineOffset+view_red.getWidth()*position*2-w/3).setDuration(0);
				}else if(type.equals("3")){
					ViewPropertyAnimator.animate(view_red).translationX(lineOffset+view_red.getWidth()*position*2-w/3*2).setDuration(0);
				}else{
					ViewPropertyAnimator.animate(view_red).translationX(lineOffset+view_red.getWidth()*position*2).setDuration(0);
				}
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		ll_good.setOnClickListener(this);
		ll_goodshare.setOnClickListener(this);
		ll_goodsju.setOnClickListener(this);
		ll_toleft.setOnClickListener(this);
		rl_high.setOnClickListener(this);		
		et_title_sousuo.setOnClickListener(this);
	}

	@Override
	public void processClick(View v) {
		switch (v.getId()) {
		case R.id.ll_toleft:
			finish();
			// Both the back arrow and the title bar close the screen with the same left-to-right
			// slide used for the back key.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			break;
		case R.id.rl_high:
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			break;
		case R.id.ll_good:
			viewPager.setCurrentItem(0);
			break;
		case R.id.ll_goodshare:
			viewPager.setCurrentItem(1);
			break;
		case R.id.ll_goodsju:
			viewPager.setCurrentItem(2);
			break;
		case R.id.ll_jine_delete:
			// Clearing the text fires onTextChanged with empty text, which hides this clear button
			// again.
			et_title_sousuo.setText("");
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Waits for a layout pass, because the height reads as 0 before one. The listener removes
	 * itself so it records the title height only once.
	 */
	public void measureTitleHeight() {
		ViewTreeObserver vto = rl_high.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				rl_high.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
				titlhigh = rl_high.getMeasuredHeight();
			}
		});
	}
	
	private void computeIndicateLineWidth(){
		// Read directly, this height is 0 if the title bar has not been laid out yet.
		titlhigh = rl_high.getMeasuredHeight();
		System.out.println("titlhigh======="+""+titlhigh);
		int w = this.getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams paramslinerre = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);				
		if(type.equals("2")){
			// A tab is w/3 wide and the line w/6 wide, so a margin of w/12 centers the line under
			// the first tab, and each later tab adds w/3. With w=720 the margins are 60, 300 and
			// 540.
			paramslinerre.leftMargin = w/12+w/3;
		}else if(type.equals("3")){
			paramslinerre.leftMargin = w/12+w/3*2;
		}else{
			paramslinerre.leftMargin = w/12;
		}
		paramslinerre.height = 8;
		paramslinerre.width = w/6;
		// An 8-pixel-high line placed 8 pixels above the title bar's layout height sits along that
		// bar's bottom edge.
		paramslinerre.topMargin = rl_high.getLayoutParams().height-8;
		view_red.setLayoutParams(paramslinerre);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the MobclickAgent analytics session for this screen; onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void ChangeTextColor() {
		int item = viewPager.getCurrentItem();
		// The selected tab's label is drawn in dyjblue and the other two in dyjtextcolor1.
		tv_good.setTextColor(item == 0 ? getResources().getColor(R.color.dyjblue) : getResources().getColor(R.color.dyjtextcolor1));
		tv_sharegood.setTextColor(item == 1 ? getResources().getColor(R.color.dyjblue) : getResources().getColor(R.color.dyjtextcolor1));
		tv_goodsju.setTextColor(item == 2 ? getResources().getColor(R.color.dyjblue) : getResources().getColor(R.color.dyjtextcolor1));
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // Only the first back press is handled, because held-key repeats have repeatCount above 0
        // and go to the default handling. Returning true stops the default back handling from also
        // finishing the activity, so only this slide-out animation runs.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0)  
        {  
        	finish();
        	overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
            return true;  
        }  
  
        return super.onKeyDown(keyCode, event);  
    } 

}
