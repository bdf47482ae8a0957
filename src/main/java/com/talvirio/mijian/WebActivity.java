/*
 * Shows a web page in a WebView whose header, share and favorite controls are chosen by the "type"
 * intent extra, and lets a logged-in user share the page or toggle it as a favorite. onCreate
 * reads the extras and sets visibility, then initSetting configures the WebView before initData
 * syncs the page cookie and loads pageUrl. A favorite toggle runs a DeletescThread that posts to
 * the app server and hands the reply to ChongmingHandler. The handler then updates iffav and the
 * heart icons on the main thread. onResume repeats the toggle once when the "shouchanglogin"
 * preference is "2".
 */
package com.talvirio.mijian;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;

import org.json.JSONObject;

public class WebActivity extends BaseActivity1 {

	private WebView mWebView;

	private CookieManager cookieManager;

	/**
	 * Address loaded by initData and by the retry button; taken from the "url" extra.
	 */
	private String pageUrl = "";
	
	private Button bt_shuaxin;
	private LinearLayout ll_error;
	
	private LinearLayout ll_toleft, ll_share;
	private ProgressBar progressBar1;
	String title = "";
	private TextView tv_share;
	private TextView appTitle_txt;

	/**
	 * Read from the "sharetype" preference in onCreate; sent as index_type in favorite requests
	 * and passed to ShareLayout.show.
	 */
	String sharetype = "";
	LinearLayout ll_close,ll_top_share;
	/**
	 * Favorite state as "1" (favorited) or anything else (not); it picks whether the next toggle
	 * removes or adds, and is changed only by a successful server reply in ChongmingHandler.
	 */
	String iffav = "0";
	
	/**
	 * Sent as index_id in favorite requests.
	 */
	String id = "";
	
	ImageView iv_shouchang, iv_shouchang_top;
	LinearLayout ll_shouchang;
	TextView tv_shouchang;
	LinearLayout ll_bottom_share;
	
	/**
	 * Chooses the header layout: "1"/"3" use the bottom share bar with the text-and-heart
	 * favorite, "taobao"/"4" use the top share button and top heart, "guanggao" shows only the top
	 * share button, and anything else hides all of them.
	 */
	private String type;
	
	ShareLayout sc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_web);
		
		Intent intent = getIntent();
		ll_share = (LinearLayout) findViewById(R.id.ll_share);
		tv_share = (TextView) findViewById(R.id.tv_share);
		ll_close = (LinearLayout) findViewById(R.id.ll_close);
		
		ll_top_share=(LinearLayout) findViewById(R.id.ll_top_share);
		ll_shouchang=(LinearLayout) findViewById(R.id.ll_shouchang);
		iv_shouchang=(ImageView) findViewById(R.id.iv_shouchang);
		tv_shouchang = (TextView) findViewById(R.id.tv_shouchang);
		ll_bottom_share = (LinearLayout) findViewById(R.id.ll_bottom_share);
		iv_shouchang_top = (ImageView) findViewById(R.id.iv_shouchang_top);
		sc=new ShareLayout(WebActivity.this);
		
		pageUrl = intent.getStringExtra("url");
		id = intent.getStringExtra("id");
		title = intent.getStringExtra("title");
		type = intent.getStringExtra("type");
		
		appTitle_txt = (TextView) findViewById(R.id.appTitle_txt);
		
		// The "type" extra must be supplied, since equals is called on it directly; a missing
		// extra ends onCreate with a NullPointerException.
		if (type.equals("1")||type.equals("3")) {
			ll_share.setVisibility(View.VISIBLE);
			ll_top_share.setVisibility(View.GONE);
			iv_shouchang_top.setVisibility(View.GONE);
			ll_close.setVisibility(View.VISIBLE);
			
			// For these types the "iffav" extra must also be present, for the same reason.
			iffav = intent.getStringExtra("iffav");
			if (iffav.equals("1")) {
				tv_shouchang.setText("已收藏");
				
				iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
			}else {
				tv_shouchang.setText("收藏");
				iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
			}
			appTitle_txt.setText(title);
		} else if(type.equals("taobao")||type.equals("4")){
			ll_share.setVisibility(View.GONE);
			ll_top_share.setVisibility(View.VISIBLE);
			iv_shouchang_top.setVisibility(View.VISIBLE);
			ll_close.setVisibility(View.VISIBLE);
			iffav = intent.getStringExtra("iffav");
			if (iffav.equals("1")) {
				iv_shouchang_top.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
			} else {
				iv_shouchang_top.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
			}
			appTitle_txt.setText("手机淘宝");
		}else if (type.equals("guanggao")) {
			ll_share.setVisibility(View.GONE);
			ll_top_share.setVisibility(View.VISIBLE);
			iv_shouchang_top.setVisibility(View.GONE);
			ll_close.setVisibility(View.GONE);
			appTitle_txt.setText(title);
		}else {
			iv_shouchang_top.setVisibility(View.GONE);
			ll_share.setVisibility(View.GONE);
			ll_top_share.setVisibility(View.GONE);
			ll_close.setVisibility(View.GONE);
			appTitle_txt.setText(title);
		}
	
		// The stored value is consumed here and reset to "0", so a later read gets "0" unless the
		// preference is written again in between.
		sharetype = getPreference("sharetype");
		savePreferences("sharetype", "0");
		
		bt_shuaxin = (Button) findViewById(R.id.bt_shuaxin);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		mWebView = (WebView) findViewById(R.id.webviewContent);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		ll_error = (LinearLayout) findViewById(R.id.ll_error);
		// initSetting runs first so the WebViewClient, download listener and JavaScript settings
		// are in place before initData calls loadUrl.
		initSetting();
		initData();
		
		ll_top_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//分享之前检查login
				if (getNetConnection()) {
					if (isLogin()) {
						// For type "1" the user id is appended once to the shared link held in
						// SplashActivity.dInfo. The "&" assumes that link already has a query
						// string.
						String url = SplashActivity.dInfo.getLink();
						if (type.equals("1") && !url.endsWith("&userid="+getPreference("userid"))) {
							SplashActivity.dInfo.setLink(url+"&userid="+getPreference("userid"));
						}
						sc=new ShareLayout(WebActivity.this);
						sc.show(false,title,sharetype);
					} else {
						Intent intent = new Intent(WebActivity.this,
								LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				} else {
					sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
		});
		
		ll_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//分享之前检查login
				if (getNetConnection()) {
					if (isLogin()) {
						String url = SplashActivity.dInfo.getLink();
						// Same user-id and share logic as the top share button; keep the two
						// listeners in step when changing either.
						if (type.equals("1") && !url.endsWith("&userid="+getPreference("userid"))) {
							SplashActivity.dInfo.setLink(url+"&userid="+getPreference("userid"));
						}
						sc=new ShareLayout(WebActivity.this);
						sc.show(false,title,sharetype);
					} else {
						Intent intent = new Intent(WebActivity.this,
								LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				} else {
					sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
		});
		
		// The header back arrow walks the WebView history first and closes the screen only when
		// there is none, unlike the hardware back key in onKeyDown.
		ll_toleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
					overridePendingTransition(R.anim.in_from_left,
							R.anim.out_of_right);
				}
			}
		});

		ll_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});
		// Retry rechecks the network and repeats initData's visibility rules, but reloads pageUrl
		// without touching cookies.
		bt_shuaxin
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View arg0) {
						if (!getNetConnection()) {
							ll_error.setVisibility(View.VISIBLE);
							mWebView.setVisibility(View.GONE);
							ll_share.setVisibility(View.GONE);
						} else {
							if (type.equals("1")||type.equals("3")) {
								ll_share.setVisibility(View.VISIBLE);
							}else {
								ll_share.setVisibility(View.GONE);
							}
							ll_error.setVisibility(View.GONE);
							mWebView.setVisibility(View.VISIBLE);
							mWebView.loadUrl(pageUrl);
						}
					}
				});
		
		
		//商品，文章收藏
		iv_shouchang_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					if(getNetConnection()){
						// iffav "1" sends a remove request ("0"); otherwise an add request ("1").
						// iffav is not changed until the reply arrives, so two quick taps send the
						// same request twice.
						if (iffav.equals("1")) {
							new DeletescThread("0").start();	
						}else {
							new DeletescThread("1").start();	
						}			
					}else {
						sendHandlerMessage("请检查您的网络是否已连接!");
					}
	
					
				}else {
					Intent toLogin = new Intent(WebActivity.this,LoginActivity.class);
					SplashActivity.pageIndex = 5;
					startActivity(toLogin);
					overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
				
			}
		});
		
		
		ll_shouchang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					if(getNetConnection()){
						if (iffav.equals("1")) {
							new DeletescThread("0").start();	
						}else {
							new DeletescThread("1").start();	
						}			
					}else {
						sendHandlerMessage("请检查您的网络是否已连接!");
					}
	
					
				}else {
					Intent toLogin = new Intent(WebActivity.this,LoginActivity.class);
					SplashActivity.pageIndex = 5;
					startActivity(toLogin);
					overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
				
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("WebActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
		
		// Resetting the preference to "1" before starting the thread makes the toggle run once
		// rather than on every resume.
		if (getPreference("shouchanglogin").equals("2")) {
			savePreferences("shouchanglogin", "1");
			if (getNetConnection()) {
				if (iffav.equals("1")) {
					new DeletescThread("0").start();
				} else {
					new DeletescThread("1").start();
				}
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("WebActivity");
		MobclickAgent.onPause(this);
	}
	@SuppressLint("SetJavaScriptEnabled")
	public void initSetting() {
		// JavaScript, script-opened windows and DOM storage are enabled; password and form data
		// saving are off, and zoom is allowed without the built-in controls.
		WebSettings mWebSetting = null;
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		BrowserClient mBorwserClient = new BrowserClient();
		mWebView.setWebViewClient(mBorwserClient);

		mWebView.setDownloadListener(new BrowserDownloadListener());

		mWebSetting = mWebView.getSettings();
		mWebSetting.setSavePassword(false);
		mWebSetting.setSaveFormData(false);
		mWebSetting.setSupportZoom(true);
		mWebSetting.setJavaScriptEnabled(true);
		mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		mWebSetting.setBuiltInZoomControls(false);
		mWebSetting.setUseWideViewPort(false);
		mWebSetting.setDomStorageEnabled(true);
		
	}

	
	public void initData() {
		
		
		// createInstance must come before CookieSyncManager.getInstance(), which throws
		// IllegalStateException otherwise. The cookie for pageUrl is read, written back and then
		// synced.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		String cookieValue = cookieManager.getCookie(pageUrl);
		
		cookieManager.setCookie(pageUrl, cookieValue);
		CookieSyncManager.getInstance().sync();
		
		
		// With a connection the page loads and the bottom share bar follows the type; without one
		// only the error panel shows.
		if (getNetConnection()) {
			ll_error.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(pageUrl);
			if (type.equals("1")||type.equals("3")) {
				ll_share.setVisibility(View.VISIBLE);
			} else {
				ll_share.setVisibility(View.GONE);
			}
		} else {
			ll_error.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.GONE);
			ll_share.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// A repeat count of 0 means only the first event of a held key closes the screen; it
		// finishes even when the WebView has history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			
			result = true;

		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Drives the progress bar and header title from page load events.
	 */
	private class BrowserClient extends WebViewClient {
		@SuppressWarnings("unused")
		private static final String TAG = "BrowserClient";

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The title is reset on every page start, so following a link inside the page cannot
			// leave an earlier special title in place.
			progressBar1.setVisibility(View.VISIBLE);
	
			// Only this exact URL string gets the fixed help title; any other address gets the
			// type's usual title.
			if (url.equals("http://static.app.example/static/app/help/rebate.html")) {
				appTitle_txt.setText("返现说明");
			}else {
				if (type.equals("taobao")||type.equals("4")) {
					appTitle_txt.setText("手机淘宝");
				} else {
					appTitle_txt.setText(title);
				}
			}
			super.onPageStarted(view, url, favicon);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// INVISIBLE rather than GONE keeps the bar's layout space, so the page does not shift
			// when loading ends.
			progressBar1.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
		}	
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// Load errors are left to the default handling; ll_error is shown only by the network
			// checks in initData and the retry button.
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	private class BrowserDownloadListener implements DownloadListener {

		@SuppressLint("NewApi")
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Downloads are handed to whatever app handles the URI. If none does, the page stays
			// and the user is told.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				sendHandlerMessage("没有可以打开此下载的应用!");
				return;
			}

			// The slide animation is applied only after an activity was actually started; the
			// catch returns before it.
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
		}

	}
	/**
	 * Runs on the main thread and turns DeletescThread results into UI changes: 14 and 16 carry
	 * the server's JSON reply for add and remove, 15 and 17 report that the request itself threw.
	 */
	private Handler ChongmingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 14:
				try {
					// Success needs error_code "0000" and status "1"; for example
					// {"error_code":"0000","status":"1"} sets iffav to "1" and fills the heart. A
					// missing key or bad JSON lands in the catch and shows the add-failure toast.
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					String scstatus = j.getString("status");
					if (error_code.equals("0000")) {
						if (scstatus.equals("1")) {
							CustomProgressDialog.stopProgressDialog();
							Toast.makeText(WebActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
							iffav = "1";
							// Types "1" and "3" use the bottom heart and label; other types update
							// the top heart only.
							if (type.equals("1")||type.equals("3")) {
								iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
								tv_shouchang.setText("已收藏");
							}else {
								iv_shouchang_top.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
							}
							
						} else {
							Toast.makeText(WebActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(WebActivity.this, j.getString("error_msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WebActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 15:
				Toast.makeText(WebActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
				break;
			case 16:
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					String scstatus = j.getString("status");
					if (error_code.equals("0000")) {
						if (scstatus.equals("1")) {
							CustomProgressDialog.stopProgressDialog();
							// Mirrors case 14: iffav goes back to "0" and the empty heart returns,
							// so the next tap sends an add request.
							iffav = "0";
							if (type.equals("1")||type.equals("3")) {
								iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
								tv_shouchang.setText("收藏");
							}else {
								iv_shouchang_top.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
							}
							
							Toast.makeText(WebActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(WebActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(WebActivity.this, j.getString("error_msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The catch uses the add-failure text even for a remove reply.
					Toast.makeText(WebActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 17:
				Toast.makeText(WebActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	/**
	 * 收藏，取消收藏Thread
	 */
	public class DeletescThread extends Thread {
		/**
		 * Request kind, "1" to add and anything else to remove; inside run this field hides the
		 * activity's own type field.
		 */
		String type;
		DeletescThread(String type){
			this.type = type;
		}
		public void run() {
			super.run();
			try {

				JSONObject json = new JSONObject();
				// The body carries the page's share type, its id and the request kind, and goes to
				// HasSdk.setPublic with "set_fav" before it is posted.
				json.put("index_type", sharetype);
				json.put("index_id", id);
				json.put("type",type);
				HasSdk.setPublic("set_fav",json,WebActivity.this);
				// Blocking POST to the address in the appurl string resource; this runs off the
				// main thread, so the reply is handed to the handler rather than touching views
				// here.
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				// The message code follows the request kind: 14 for add replies, 16 for remove
				// replies, with the raw reply text in obj.
				if (type.equals("1")) {
					msg.what = 14;
				}else {
					msg.what = 16;
				}
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				if (type.equals("1")) {
					ChongmingHandler.sendEmptyMessage(15);
				}else {
					ChongmingHandler.sendEmptyMessage(17);
				}
			}
		}
	}
}
