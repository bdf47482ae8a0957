/*
 * Shows an "about" screen: an image sized to half the screen height and three tappable rows with
 * underlined text. One row opens a dialog; the other two open WebActivity with url, title and type
 * extras and a slide transition. The back key and the left arrow both finish the screen with the
 * reverse slide. onResume and onPause report page start and end to MobclickAgent under the same
 * page name, so each visit is recorded as one paired session.
 */
package com.talvirio.mijian;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class AboutMijianActivity extends BaseActivity1 implements View.OnClickListener{
	/**
	 * Kept as a field so the dialog's own click listener can dismiss it; each
	 * showGongzonghaoDialog call replaces it.
	 */
	Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before setContentView; Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_aboutmijian);
		
		ll_toleft = (LinearLayout) findViewById(R.id.to_left);
		iv_picture=(ImageView) findViewById(R.id.iv_picture);
		
		ll_gongzonghao = (LinearLayout) findViewById(R.id.ll_gongzonghao);
		tv_weishangcheng = (TextView) findViewById(R.id.tv_weishangcheng);
		ll_guanwang = (LinearLayout) findViewById(R.id.ll_guanwang);
		tv_guanwang = (TextView) findViewById(R.id.tv_guanwang);
		ll_baoyouhui = (LinearLayout) findViewById(R.id.ll_baoyouhui);
		tv_baoyouhui = (TextView) findViewById(R.id.tv_baoyouhui);
		
		// Underlines the three link-style texts.
		tv_guanwang.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		tv_baoyouhui.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		tv_weishangcheng.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		ll_gongzonghao.setOnClickListener(this);
		ll_guanwang.setOnClickListener(this);
		ll_baoyouhui.setOnClickListener(this);
		
		// Measures the display in pixels, e.g. 1920 gives the picture a height of 960.
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		searchParams.height = screenHeight/2;
		iv_picture.setLayoutParams(searchParams);
		
		ll_toleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Only the first back press is handled here and consumed by returning true; auto-repeat
		// events and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private LinearLayout ll_toleft;
	LinearLayout ll_gongzonghao;
	LinearLayout ll_guanwang;
	LinearLayout ll_baoyouhui;
	
	TextView tv_weishangcheng;
	TextView tv_guanwang;
	TextView tv_baoyouhui;
	ImageView iv_picture;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("AboutMijianActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AboutMijianActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		// Only the three rows registered in onCreate use this listener, and clicks from any other
		// id fall through with no action.
		switch (view.getId()){
		case R.id.ll_gongzonghao:
			showGongzonghaoDialog();
			break;
		case R.id.ll_guanwang:
			intent = new Intent(this, WebActivity.class);
			// WebActivity reads the url, title and type extras; both web rows pass the same type
			// value.
			intent.putExtra("url", "http://www.app-site.example");
			intent.putExtra("title", "蜜饯官网");
			intent.putExtra("type", "6");
			startActivity(intent);
			overridePendingTransition(R.anim.to_right,R.anim.to_left);
			break;
		case R.id.ll_baoyouhui:
			intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", "http://www.partner-shop.example/?q=app/invite");
			intent.putExtra("title", "包邮汇");
			intent.putExtra("type", "6");
			startActivity(intent);
			overridePendingTransition(R.anim.to_right,R.anim.to_left);
			break;
		}
	}
	
	/**
	 * Builds a new cancelable dialog on each call; tapping the image area inside it dismisses it.
	 */
	private void showGongzonghaoDialog() {
		dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setCancelable(true);
		View view = View.inflate(this, R.layout.layout_dialog4, null);
		dialog.setContentView(view);
		LinearLayout ll_image = (LinearLayout) view.findViewById(R.id.ll_image);
		ll_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
