/*
 * onCreate binds the rows, sets up the image loader and its display options, and routes every
 * row's click to onClick, which either closes the screen or starts an edit screen with a slide
 * animation. onResume, not onCreate, fills in the nickname, mobile, Alipay account and avatar from
 * getPreference. onResume and onPause open and close the Umeng page session in matching pairs. The
 * back key is handled like the left arrow, so both close the screen with the same reverse slide.
 */
package com.talvirio.mijian;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

/**
 * Personal-information screen, opened from Fragment3 for a logged-in user. It shows the saved
 * avatar, nickname, mobile and Alipay account, and opens the screens that change them.
 */
public class GerenMessageActivity extends BaseActivity1 implements OnClickListener {
	/**
	 * ll_toleft closes the screen; the other three rows open the nickname, Alipay and password
	 * edit screens.
	 */
	private LinearLayout ll_toleft, ll_xiugainickname, ll_zhifubao, ll_xiugaipassword;
	private ImageView iv_xiugaiimage;
	private TextView tv_nicheng, tv_phone, tv_zhifubao;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gerenxinxi);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		iv_xiugaiimage = (ImageView) findViewById(R.id.iv_xiugaiimage);
		ll_xiugainickname = (LinearLayout) findViewById(R.id.ll_xiugainickname);
		tv_nicheng = (TextView) findViewById(R.id.tv_nicheng);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		ll_zhifubao = (LinearLayout) findViewById(R.id.ll_zhifubao);
		tv_zhifubao = (TextView) findViewById(R.id.tv_zhifubao);
		ll_xiugaipassword = (LinearLayout) findViewById(R.id.ll_xiugaipassword);

		// Same loader set-up as Fragment3, which shows the same avatar.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).build());
		// A missing, empty or failing avatar URL shows the wode_img placeholder; images are cached
		// in memory and on disc and decoded as RGB_565, which takes two bytes a pixel instead of
		// four.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.wode_img)
				.showImageForEmptyUri(R.drawable.wode_img)
				.showImageOnFail(R.drawable.wode_img)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The activity is the single listener for all four rows, and onClick tells them apart by
		// view id.
		ll_toleft.setOnClickListener(this);
		ll_xiugainickname.setOnClickListener(this);
		ll_zhifubao.setOnClickListener(this);
		ll_xiugaipassword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_toleft:
			finish();
			// Called straight after finish so this transition replaces the default one; the edit
			// screens open with to_right and to_left instead.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			break;
		case R.id.ll_xiugainickname:
			startActivity(new Intent(GerenMessageActivity.this, XiugaiNickname.class));
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
			break;
		case R.id.ll_zhifubao:
			startActivity(new Intent(GerenMessageActivity.this, Xiugaizhifubao.class));
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
			break;
		case R.id.ll_xiugaipassword:
			startActivity(new Intent(GerenMessageActivity.this, XiugaipasswordActivity.class));
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every return, so values changed on the edit screens show at once.
		tv_nicheng.setText(getPreference("nickname"));
		tv_phone.setText(getPreference("mobile"));
		tv_zhifubao.setText(getPreference("alipay"));
		// An empty stored avatar URL shows the placeholder set by showImageForEmptyUri in
		// onCreate.
		ImageLoader.getInstance().displayImage(getPreference("avatar"), iv_xiugaiimage, options);
		// Page start and resume here pair with page end and pause in onPause, so each visit opens
		// and closes one page session.
		MobclickAgent.onPageStart("GerenMessageActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GerenMessageActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a back press is taken; repeats from a held key fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		}
		// Every other key keeps the framework's default behaviour.
		return super.onKeyDown(keyCode, event);
	}
}
