/*
 * Shows a share sheet at the bottom of the screen and sends share content through ShareSDK to Sina
 * Weibo, QQ, QZone, WeChat and WeChat Moments. The show method builds the sheet. Each tile writes
 * the edited text plus SplashActivity.dInfo's link into dInfo's description, then calls shareLeft
 * or shareWeb. shareWeb shares a given ShareInfo directly, while shareLeft shares invite content
 * kept in static fields, fetching it first on a background thread while title is null. Both
 * methods authorize a platform that is not valid and retry afterwards; the two WeChat targets skip
 * that check. Results come back through the PlatformActionListener callbacks, which post to hd to
 * show toasts and, for a taobao source, send a rebate request.
 */
package com.talvirio.mijian;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.sina.weibo.SinaWeibo.ShareParams;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareLayout implements PlatformActionListener{
	/**
	 * The activity supplies resources, system services and the window manager, and is the parent
	 * of both dialogs.
	 */
	Activity context;
	getValue get;
	/**
	 * One dialog is reused across show calls, and show rebuilds its content each time.
	 */
	Dialog dg;
	/**
	 * Loading indicator opened by showLoding before every share attempt; the share, error and
	 * cancel paths close it.
	 */
	ProgressDialog pd;
	public static ImageView img;
	boolean isshow = false;
	/**
	 * Set to true by the dialog's dismiss listener; nothing in this class sets it back to false.
	 */
	public boolean isdissmis = false;

	/**
	 * The Dialog and ProgressDialog are built here, so the object must be constructed with a live
	 * Activity.
	 */
	public ShareLayout(Activity context, getValue getValue) {
		super();
		this.context = context;
		this.get = getValue;
		dg = new Dialog(context, R.style.FullHeightDialog);
		dg.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				isdissmis = true;
			}
		});
		pd = new ProgressDialog(context);
		pd.setCanceledOnTouchOutside(false);
	}

	/**
	 * The activity itself must implement getValue, or the cast throws ClassCastException.
	 */
	public ShareLayout(Activity context) {
		this(context, (getValue) context);
	}

	/**
	 * Clears any stored account first, so the user is always asked to authorize again; the result
	 * arrives asynchronously through the given listener, and the method itself always returns
	 * true.
	 */
	public boolean authorize(String platname,
			PlatformActionListener platformActionListener) {
		// 初始化ShareSDK
		ShareSDK.initSDK(context);
		// 获取对应平台对象
		Platform platform = ShareSDK.getPlatform(platname);
		// 移除授权状态和本地缓存，下次授权会重新授权
		platform.getDb().removeAccount();
		// 授权回调监听，监听oncomplete，onerror，oncancel 三种状态
		platform.setPlatformActionListener(platformActionListener);
		// 请求用户信息，触发授权
		platform.showUser(null);
		return true;
	}

	/**
	 * The isShowing guard keeps repeated taps from stacking a second show call on the same dialog.
	 */
	public void showLoding() {
		if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}

	/**
	 * Weibo gets one text field, so the link is appended after a line break; in shareLeft the text
	 * is title + "\r\n" + desc, so title "A", desc "B", url "u" gives "A\r\nB\r\nu".
	 */
	public void ShareWeibo(SinaWeibo.ShareParams sp, String text, String url,
			String path) {
		sp.setImageUrl(path);
		sp.setText(text + "\r\n" + url);
	}
	boolean isline = false;
		
	/**
	 * Shares the invite content held in the static title, desc, url and imgurl fields, not the
	 * description that the tile handlers write into SplashActivity.dInfo.
	 */
	public void shareLeft(final String platname) {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(platname);
		showLoding();
		// A null title means the invite content has not been fetched yet. That fetch runs off the
		// UI thread, and its result re-enters shareLeft through message 7 on hd.
		if (title == null) {
			isline = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (getNetConnection()) {
						try {
							JSONObject json = new JSONObject();
							// The request is tagged "invite_info" and posted as JSON to the appurl
							// resource.
							HasSdk.setPublic("invite_info", json, context);
							String jsonData = HttpConBase.getJsonByPost(context
									.getResources().getString(R.string.appurl),
									json.toString(), "utf-8");
							JSONObject je = new JSONObject(jsonData);
							// Each key is copied only when it is present, so a missing key keeps
							// the field's previous static value.
							if (je.has("title")) {
								title = je.getString("title");
							}
							if (je.has("desc")) {
								desc = je.getString("desc");
							}
							if (je.has("img")) {
								imgurl = je.getString("img");
							}
							if (je.has("link")) {
								url = je.getString("link");
							}
							isline = false;
							Message msg = Message.obtain();
							msg.what = 7;
							// The platform name rides in msg.obj so the handler can resume the
							// same share.
							msg.obj = platname;
							if (hd != null) {
								hd.sendMessage(msg);
							}
						} catch (Exception e) {
							isline = false;
							e.printStackTrace();
							if (hd != null) {
								hd.sendEmptyMessage(5);
							}
						}
					} else {
						isline = false;
						if (hd != null) {
							hd.sendEmptyMessage(4);
						}
					}
				}
			}).start();
		} else {

			// WeChat and Moments skip the isValid check; every other platform must already hold a
			// valid authorization before it can share.
			if (platform.isValid() || platname.equals(Wechat.NAME)
					|| platname.equals(WechatMoments.NAME)) {
				ShareParams sp = new ShareParams();
				if (platname.equals(SinaWeibo.NAME)) {
					ShareWeibo(sp, title + "\r\n" + desc, url, imgurl);
				} else if (platname.equals(QQ.NAME)) {
					ShareQQ(sp, title, desc, url, imgurl);
				} else if (platname.equals(QZone.NAME)) {
					ShareQZone(sp, title, desc, url, imgurl);
				} else if (platname.equals(Wechat.NAME)
						|| platname.equals(WechatMoments.NAME)) {
					ShareWechat(sp, title, desc, url, imgurl);
				}
				// This object receives the share result in onComplete, onError or onCancel.
				platform.setPlatformActionListener(this);
				platform.share(sp);
			} else {
				// After authorization succeeds, shareLeft runs again for the same platform and now
				// passes the isValid check. An error or cancel only closes the loading dialog.
				authorize(platname, new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int i, Throwable t) {
						pd.dismiss();
					}

					@Override
					public void onComplete(Platform platform, int i,
							HashMap<String, Object> stringObjectHashMap) {
						shareLeft(platform.getName());
					}

					@Override
					public void onCancel(Platform platform, int i) {
						pd.dismiss();
					}
				});
			}
		}
	}

	
	private void ShareShortMessage(SinaWeibo.ShareParams sp,
			String shareinfo) {
		sp.setText(shareinfo);
	}

	
	/**
	 * The WeChat targets share as a web page, so title, link, thumbnail and text are all set.
	 */
	private void ShareWechat(SinaWeibo.ShareParams sp, String title,
			String desc, String url, String imgurl) {
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(imgurl);
		sp.setText(desc);
	}

	/**
	 * QZone and QQ link the link through the title rather than placing it in the text.
	 */
	private void ShareQZone(SinaWeibo.ShareParams sp, String title,
			String desc, String url, String imgurl) {
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(imgurl);
		sp.setText(desc);
	}

	
	/**
	 * These fields are static, so the invite content fetched once is shared by every ShareLayout
	 * instance for the life of the process.
	 */
	private static String title = null;
	private static String desc = null;
	private static String url = null;
	private static String imgurl = null;

	
	private void ShareQQ(SinaWeibo.ShareParams sp, String title, String desc,
			String url, String imgurl) {
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(imgurl);
		sp.setText(desc);
	}

	/**
	 * The flow matches shareLeft's share branch, but the content comes from the given ShareInfo;
	 * the local variables hide the static invite fields.
	 */
	public void shareWeb(final String platname, final ShareInfo good) {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(platname);
		showLoding();
		if (platform.isValid() || platname.equals(Wechat.NAME)
				|| platname.equals(WechatMoments.NAME)) {
			String title = good.getTitle();
			String desc = good.getDesc();
			String url = good.getLink();
			String imgurl = good.getImg();
			ShareParams sp = new ShareParams();
			if (platname.equals(SinaWeibo.NAME)) {
				ShareWeibo(sp, title + "\r\n" + desc, url, imgurl);
			} else if (platname.equals(QQ.NAME)) {
				ShareQQ(sp, title, desc, url, imgurl);
			} else if (platname.equals(QZone.NAME)) {
				ShareQZone(sp, title, desc, url, imgurl);
			} else if (platname.equals(Wechat.NAME)
					|| platname.equals(WechatMoments.NAME)) {
				ShareWechat(sp, title, desc, url, imgurl);
			}
			platform.setPlatformActionListener(this);
			platform.share(sp);

		} else {
			authorize(platname, new PlatformActionListener() {
				@Override
				public void onError(Platform platform, int i, Throwable t) {
					pd.dismiss();
				}

				@Override
				public void onComplete(Platform platform, int i,
						HashMap<String, Object> stringObjectHashMap) {
					// Retries with the same ShareInfo once authorization completes.
					shareWeb(platform.getName(), good);
				}

				@Override
				public void onCancel(Platform platform, int i) {
					pd.dismiss();
				}
			});
		}
	}
	
	/**
	 * isLeft chooses shareLeft or shareWeb for the tiles. The name is quoted into the prefilled
	 * message. The type picks the message wording and whether the QQ and WeChat friend tiles are
	 * enabled.
	 */
	public void show(final boolean isLeft, final String name, final String type) {
		// Calling again while the sheet is open does nothing, so listeners are never attached
		// twice to a visible sheet.
		if (dg.isShowing()) {
			return;
		}
		View v = LayoutInflater.from(context).inflate(R.layout.layout_share,
				null);
		dg.setContentView(v);
	
		final EditText et_text = (EditText) v.findViewById(R.id.et_text);
	final TextView tv_copy=(TextView) v.findViewById(R.id.tv_copy);
		final ImageView iv_qqhaoyou = (ImageView) v
				.findViewById(R.id.iv_qqhaoyou);
		final TextView tv_qqhaoyou = (TextView) v
				.findViewById(R.id.tv_qqhaoyou);
		final ImageView iv_weixinhaoyou = (ImageView) v
				.findViewById(R.id.iv_weixinhaoyou);
		final TextView tv_weixinhaoyou = (TextView) v
				.findViewById(R.id.tv_weixinhaoyou);
		// Type "4" greys out the QQ and WeChat friend tiles; their click handlers below also
		// ignore taps for this type.
		if (type.equals("4")) {
			iv_qqhaoyou.setImageDrawable(context.getResources().getDrawable(
					R.drawable.greyqq));
			tv_qqhaoyou.setTextColor(context.getResources().getColor(
					R.color.dyjtextcolor3));
			iv_weixinhaoyou.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.greyweixin));
			tv_weixinhaoyou.setTextColor(context.getResources().getColor(
					R.color.dyjtextcolor3));
		} else {
			iv_qqhaoyou.setImageDrawable(context.getResources().getDrawable(
					R.drawable.qq));
			tv_qqhaoyou.setTextColor(context.getResources()
					.getColor(R.color.font));
			iv_weixinhaoyou.setImageDrawable(context.getResources().getDrawable(
					R.drawable.weixin));
			tv_weixinhaoyou.setTextColor(context.getResources().getColor(
					R.color.font));
		}
		// "1" and "4" use the item wording, "2" uses the shop wording, and any other type uses the
		// event wording.
		if (type.equals("1") || type.equals("4")) {
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\"" + name + "\"");
		} else {
			if (type.equals("2")) {
				et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\"" + name + "\"");
			} else {
				et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\"" + name + "\"");
			}
		}
		// Puts the cursor at the end of the prefilled text so the user can keep typing.
		et_text.setSelection(et_text.getText().toString().length());
		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
		tv_copy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text="";
				// An empty or whitespace-only message copies the link alone. Otherwise the trimmed
				// message is joined to the link with no separator, so "abc " with link "L" gives
				// "abcL".
				if (et_text.getText().toString().trim().equals("")) {
					text = SplashActivity.dInfo.getLink();
				} else {
					text = et_text.getText().toString().trim()
							+ SplashActivity.dInfo.getLink();
				}
			// Uses the older android.text ClipboardManager, which only takes plain text via
			// setText.
			android.text.ClipboardManager cmb = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(text.trim());
				Toast.makeText(context, "内容已复制到粘贴板!", Toast.LENGTH_SHORT).show();	
			}
		});
		v.findViewById(R.id.ll_qq).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With type "4" this tile does nothing, matching its greyed icon.
				if (!type.equals("4")) {
					String text = "";
					if (et_text.getText().toString().trim().equals("")) {
						text = SplashActivity.dInfo.getLink();
					} else {
						text = et_text.getText().toString().trim()
								+ SplashActivity.dInfo.getLink();
					}
					// The joined text replaces dInfo's description, so shareWeb sends it as the
					// share text.
					SplashActivity.dInfo.setDesc(text);
					if (isLeft) {
						shareLeft(QQ.NAME);
					} else {
						shareWeb(QQ.NAME, SplashActivity.dInfo);
					}
				}
			}
		});
		v.findViewById(R.id.ll_weibo).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = "";
						if (et_text.getText().toString().trim().equals("")) {
							text = SplashActivity.dInfo.getLink();
						} else {
							text = et_text.getText().toString().trim()
									+ SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(text);

						if (isLeft) {
							shareLeft(SinaWeibo.NAME);
						} else {
							shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
						}
					}
				});
		v.findViewById(R.id.ll_weixin).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!type.equals("4")) {
							String text = "";
							if (et_text.getText().toString().trim().equals("")) {
								text = SplashActivity.dInfo.getLink();
							} else {
								text = et_text.getText().toString().trim()
										+ SplashActivity.dInfo.getLink();
							}
							SplashActivity.dInfo.setDesc(text);
							if (isLeft) {
								shareLeft(Wechat.NAME);
							} else {
								shareWeb(Wechat.NAME, SplashActivity.dInfo);
							}
						}
					}
				});
		// 微信朋友圈
		v.findViewById(R.id.ll_friend).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = "";
						if (et_text.getText().toString().trim().equals("")) {
							text = SplashActivity.dInfo.getLink();
						} else {
							text = et_text.getText().toString().trim()
									+ SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(text);
						if (isLeft) {
							shareLeft(WechatMoments.NAME);
						} else {
							shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
						}
					}
				});

		v.findViewById(R.id.ll_qqspace).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String text = "";
						if (et_text.getText().toString().trim().equals("")) {
							text = SplashActivity.dInfo.getLink();
						} else {
							text = et_text.getText().toString().trim()
									+ SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(text);

						if (isLeft) {
							shareLeft(QZone.NAME);
						} else {
							shareWeb(QZone.NAME, SplashActivity.dInfo);
						}
					}
				});
		// Stretches the dialog to the full display width and anchors it at the bottom, with the
		// mystyle window animation.
		WindowManager windowManager = context.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		lp.width = display.getWidth();
		dg.getWindow().setAttributes(lp);
		Window window = dg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();
	}

	public void dismiss() {
		dg.dismiss();
	}

	/**
	 * Null and isShowing checks make this safe to call when no loading dialog is open.
	 */
	public void pddismiss() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * this object. Background threads and SDK callbacks post here so that toasts and the re-entry
	 * into shareLeft run on that thread.
	 */
	private Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Codes 130, 131 and 132 come from onError, onComplete and onCancel.
			case 130:
				Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
				break;
			case 131:
				Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
				break;
			// Holds the raw reply of the rebate request sent from onComplete; a parse failure is
			// only printed.
			case 0:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					json.getString("error_code").equals("0000");
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case 132:
				Toast.makeText(context, "分享返回", Toast.LENGTH_SHORT).show();
				break;
			// The invite content has arrived: shareLeft now takes the share branch. A reply
			// without a title would make it fetch again, so it counts as a failed fetch.
			case 7:
				if (title != null) {
					shareLeft((String) msg.obj);
				} else {
					pd.dismiss();
					Toast.makeText(context, "服务器错误!", Toast.LENGTH_SHORT).show();
				}
				break;
			// Code 5 means the request or its JSON parsing threw.
			case 5:
				pd.dismiss();
				Toast.makeText(context, "服务器错误!", Toast.LENGTH_SHORT).show();
				break;
			// Code 4 means no active network was found before a request.
			case 4:
				pd.dismiss();
				Toast.makeText(context, "您的网络不给力，请检查网络!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	
	@Override
	public void onCancel(Platform arg0, int arg1) {
		pd.dismiss();
		hd.sendEmptyMessage(132);
	}
	public boolean getNetConnection() {
		return isConnectInternet();
	}

	
	/**
	 * With no active network, getActiveNetworkInfo gives null and the result is false; otherwise
	 * it reflects whether that network is available.
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		}

		
		return false;
	}

	
	@Override
	public void onComplete(final Platform platform, int arg1,
			HashMap<String, Object> arg2) {
		pd.dismiss();
		hd.sendEmptyMessage(131);
		if (SplashActivity.source.equals("taobao")) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (getNetConnection()) {
						try {
							JSONObject json = new JSONObject();
							HasSdk.setPublic("taobao_goods_rebate_add", json,
									context);
							// Channel type codes: Weibo is "3", QQ "1", WeChat "2", Moments "4",
							// and any other platform, such as QZone, is "5".
							json.put("goods_id", SplashActivity.source_id);
							json.put(
									"channel_type",
									platform.getName().equals(
													SinaWeibo.NAME) ? "3"
											: platform.getName().equals(
													QQ.NAME) ? "1" : platform
													.getName().equals(
															Wechat.NAME) ? "2"
													: platform.getName()
															.equals(WechatMoments.NAME) ? "4"
															: "5");
							String jsonData = HttpConBase.getJsonByPost(context
									.getResources().getString(R.string.appurl),
									json.toString(), "utf-8");
							Message msg = Message.obtain();
							msg.what = 0;
							msg.obj = jsonData;
							isline = false;
							hd.sendMessage(msg);
						} catch (Exception e) {
							isline = false;
							e.printStackTrace();
							hd.sendEmptyMessage(5);
						}
					} else {
						isline = false;
						hd.sendEmptyMessage(4);
					}
				}
			}).start();
		}
	}

	
	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		isline = false;
		pd.dismiss();
		hd.sendEmptyMessage(130);
	}
}
