/*
 * Lets the user share the app's promotional content to Sina Weibo, QQ, QZone, WeChat and WeChat
 * Moments through ShareSDK. When the activity is created and the network is up, a background
 * thread posts a "share_info" request. A handler on the main thread then copies the reply's title,
 * description, image and link into the shared SplashActivity.sInfo. Each share button passes that
 * object to shareWeb, which fills platform-specific ShareParams and shares, or first authorizes
 * the platform and retries. The share callbacks close the progress dialog pd and report the
 * outcome through sendHandlerMessage.
 */
package com.talvirio.mijian;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareAppActivity extends BaseActivity1 implements PlatformActionListener, View.OnClickListener {

	private LinearLayout ll_toleft, ll_weibo, ll_weixin, ll_qqspace, ll_friend, ll_qq;
	//网络获取共享信息
	private Handler ChongmingHandler = new Handler() {
		// what 1 means the request thread threw, and what 0 carries the raw reply string. Both
		// cases close the loading dialog. sInfo is only overwritten when error_code equals "0000",
		// so on any other code or on malformed JSON it keeps its previous values.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 0) {
				CustomProgressDialog.stopProgressDialog();
				String title, desc, img, link;
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {
						title = j.getString("title");
						desc = j.getString("desc");
						img = j.getString("img");
						link = j.getString("link");
						SplashActivity.sInfo.setTitle(title);
						SplashActivity.sInfo.setDesc(desc);
						SplashActivity.sInfo.setImg(img);
						SplashActivity.sInfo.setLink(link);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fenxiangapp);

		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		ll_weibo = (LinearLayout) findViewById(R.id.ll_weibo);
		ll_weixin = (LinearLayout) findViewById(R.id.ll_weixin);
		ll_qqspace = (LinearLayout) findViewById(R.id.ll_qqspace);
		ll_friend = (LinearLayout) findViewById(R.id.ll_friend);
		ll_qq = (LinearLayout) findViewById(R.id.ll_qq);
		ll_weibo.setOnClickListener(this);
		ll_weixin.setOnClickListener(this);
		ll_qqspace.setOnClickListener(this);
		ll_friend.setOnClickListener(this);
		ll_qq.setOnClickListener(this);

		// The fetch only starts when a connection exists; otherwise no dialog appears and sInfo
		// keeps whatever it already held.
		if (this.getNetConnection()) {
			CustomProgressDialog.createDialog(ShareAppActivity.this, R.string.mjload);
			new NamesThread().start();
		}

		ll_toleft.setOnClickListener(new View.OnClickListener() {// 返回事件监听

					@Override
					public void onClick(View v) {
						ShareAppActivity.this.finish();
						ShareAppActivity.this.overridePendingTransition(R.anim.in_from_left,
								R.anim.out_of_right);
					}
				});

	}

	@Override
	public void onResume() {
		super.onResume();
		//友盟统计时长-----------------------    
		MobclickAgent.onPageStart("ShareAppActivity");
		MobclickAgent.onResume(this);
		//友盟统计时长------------------------
		pd.dismiss();
	}

	//授权
	public boolean authorize(String name, PlatformActionListener pl) {
		// removeAccount clears stored credentials, so showUser triggers a fresh login whose result
		// goes to pl. The method returns true whatever the outcome.
		ShareSDK.initSDK(this);

		Platform plat = ShareSDK.getPlatform(name);

		plat.getDb().removeAccount();
		plat.setPlatformActionListener(pl);

		plat.showUser(null);

		return true;
	}

	//分享内容
	@SuppressWarnings("deprecation")
	public void shareWeb(final String name, final ShareInfo good) {

		ShareSDK.initSDK(this);
		Platform plat = ShareSDK.getPlatform(name);
		// onClick has already called showLoding; the retry after authorization calls it again.
		this.showLoding();
		// WeChat and Moments skip the isValid check and share directly. Any other platform that is
		// not yet valid goes to the authorize branch.
		if (plat.isValid() || name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			Platform.ShareParams sp = new Platform.ShareParams();

			if (name.equals(SinaWeibo.NAME)) { //新浪微博分享
				ShareWeibo(sp, title + "\r\n" + msg, url, icon);
			} else if (name.equals(QQ.NAME)) { //QQ好友分享
				ShareQQ(sp, title, msg, url, icon);
			} else if (name.equals(QZone.NAME)) {//QQ空间分享
				ShareQZone(sp, title, msg, url, icon);
			} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {//微信分享
				ShareWechat(sp, title, msg, url, icon);
			}

			// Results of this share arrive at this activity's onComplete, onError and onCancel.
			plat.setPlatformActionListener(this);
			plat.share(sp);
		} else {
			//先授权再分享
			authorize(name, new PlatformActionListener() {
				public void onError(Platform platform, int action, Throwable t) {
					pd.dismiss();
				}

				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					shareWeb(platform.getName(), good);
				}

				public void onCancel(Platform platform, int action) {
					pd.dismiss();
				}
			});
		}

	}

	public void ShareWeibo(Platform.ShareParams sp, String msg, String url, String icon) {//新浪微博分享
		sp.setImageUrl(icon);
		sp.setText(msg + "\r\n" + url);
	}

	//短信分享
	private void ShareShortMessage(Platform.ShareParams sp, String string) {
		sp.setText(string);
	}

	//微信分享
	private void ShareWechat(Platform.ShareParams sp, String title, String msg, String url, String icon) {
		// SHARE_WEBPAGE makes WeChat send a link card built from the title, text, image and URL.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	//QQ空间分享
	private void ShareQZone(Platform.ShareParams sp, String title, String msg, String url, String icon) {
		
		sp.setTitle(title);
		// QQ and QZone receive the link as the title URL rather than through setUrl.
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	//qq好友分享
	private void ShareQQ(Platform.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	@Override
	public void onPause() {
		super.onPause();
		//友盟统计时长-----------------------   
		MobclickAgent.onPageEnd("ShareAppActivity");
		MobclickAgent.onPause(this);
		//友盟统计时长------------------------
	}

	
	//实体键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isClosed = false;
		// Only the first back press closes the screen; repeat events from a held key fall through
		// to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			this.finish();
			ShareAppActivity.this.overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			isClosed = true;

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return isClosed;
	} 
	
	/**
	 * These three callbacks are reached only through shareWeb's direct-share branch, where this
	 * activity is set as listener. Each one closes the dialog and shows its result message.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		pd.dismiss();
		sendHandlerMessage("分享返回!");
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		pd.dismiss();
		sendHandlerMessage("分享成功!");
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		pd.dismiss();
		sendHandlerMessage("分享错误!");
	}

	@Override
	public void onClick(View v) {
		// Every case checks connectivity before sharing and differs only in the platform name;
		// ll_friend maps to WeChat Moments, ll_weixin to WeChat.
		switch (v.getId()) {
		case R.id.ll_qq:
			if (this.getNetConnection()) {
				this.showLoding();
				shareWeb(QQ.NAME, SplashActivity.sInfo);
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
			break;
		case R.id.ll_weixin:
			if (this.getNetConnection()) {
				this.showLoding();
				shareWeb(Wechat.NAME, SplashActivity.sInfo);
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
			break;
		case R.id.ll_weibo:
			if (this.getNetConnection()) {
				this.showLoding();
				shareWeb(SinaWeibo.NAME, SplashActivity.sInfo);
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
			break;
		case R.id.ll_qqspace:
			if (this.getNetConnection()) {
				this.showLoding();
				shareWeb(QZone.NAME, SplashActivity.sInfo);
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
			break;
		case R.id.ll_friend:
			if (this.getNetConnection()) {
				this.showLoding();
				shareWeb(WechatMoments.NAME, SplashActivity.sInfo);
			} else {
				sendHandlerMessage("请检查您的网络是否已连接!");
			}
			break;
		default:
			break;
		}
	}

	//网络获取共享信息
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			String url, para_str;
			try {
				para_str = "";
				JSONObject json = new JSONObject();
				//调接口
				HasSdk.setPublic("share_info", json, ShareAppActivity.this);
				para_str = json.toString();
				url = getResources().getString(R.string.appurl);
				String jsonData = HttpConBase.getJsonByPost(url, para_str, "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				// Posting through the handler moves the reply to the main thread, where the dialog
				// and sInfo are touched.
				ChongmingHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a network failure, sends what 1 so the loading dialog
				// still closes.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}
}
