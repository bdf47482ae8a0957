/*
 * Shows a splash screen for 2000 ms while it prepares first-run state and starts background
 * requests, then opens MainActivity. onCreate stores device brand, model, OS release and screen
 * size in preferences only when absent. It also broadcasts a home-screen shortcut once and starts
 * the push and analytics SDKs. Two threads post server replies to ChongmingHandler: share text
 * goes into the static sInfo, and, only for a logged-in user, a balance and its visibility flag go
 * into jine and if_view. The delayed task reads those two fields when it fires and passes them to
 * MainActivity as extras.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.IsPhone;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity1 implements getValue {

	/**
	 * Set from IsPhone.getIeme each time onCreate runs.
	 */
	public static String client_id;
	public static String source = "", source_id = "";
	public static int pageIndex = 0;

	private String pinpai, xinhao, xitonghao;
	/**
	 * Static and readable from any class. sInfo is filled by the share-info reply, while dInfo is
	 * only created in onCreate.
	 */
	public static ShareInfo sInfo, dInfo;
	/**
	 * Both start as "0" and are the values MainActivity receives unless a successful balance reply
	 * is handled first.
	 */
	String if_view = "0", jine = "0";
	private Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		
		client_id = IsPhone.getIeme(this);
		pinpai = Build.BRAND;
		xinhao = Build.MODEL;
		xitonghao = Build.VERSION.RELEASE;

		MobclickAgent.updateOnlineConfig(this);
		PushManager.getInstance().initialize(this.getApplicationContext());

		sInfo = new ShareInfo();
		dInfo = new ShareInfo();

		try {
			// Creates an empty .nomedia file under yiqi/mj in external storage; Android's media
			// scanner skips a folder holding that file. Parent folders are made first, and an
			// IOException is only logged.
			File newfile = new File(
					new StringBuilder(Environment.getExternalStorageDirectory()
							.getAbsolutePath()).append("/yiqi/mj").toString(),
					".nomedia");
			if (!newfile.exists()) {
				newfile.getParentFile().mkdirs();
				newfile.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// getPreference returns "" for a missing key, so each value is written on first launch
		// only and kept afterwards. "pinpai" joins brand and model with no separator.
		if (getPreference("pinpai").equals("")
				|| getPreference("pinpai") == null) {
			savePreferences("pinpai", pinpai + xinhao);
		}
		if (getPreference("xitonghao").equals("")
				|| getPreference("xitonghao") == null) {
			savePreferences("xitonghao", xitonghao);
		}
		if (getPreference("fenbianlv").equals("")
				|| getPreference("fenbianlv") == null) {
			savePreferences("fenbianlv", getFenbianlv());
		}
		// The "2" marker limits the shortcut broadcast to one time. Clearing preferences sends it
		// again.
		if (!getPreference("kuaijie25").equals("2")) {
			createDeskShortCut();
			savePreferences("kuaijie25", "2");
		}
		if (getPreference("token25").equals("")
				|| getPreference("token25") == null) {
			savePreferences("token25",
					PushManager.getInstance().getClientid(this));
		}

		HasSdk.init(SplashActivity.this, this);

		// Without a network neither request runs, yet the delayed task below still opens
		// MainActivity.
		if (getNetConnection()) {
			new NamesThread().start();
			if (isLogin()) {
				new jineThread().start();
			}
		}
		
		// jine and if_view are read when this fires, so only a balance reply handled within 2000
		// ms reaches MainActivity; otherwise both stay "0". Leaving the splash before then
		// (onDestroy) removes the task, so MainActivity does not open.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(SplashActivity.this,
						MainActivity.class);
				intent.putExtra("jine", jine);
				intent.putExtra("if_view", if_view);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.to_right, R.anim.to_left);
			}
		}, 2000);

	}

	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Returns the default display's width and height as "width*height", e.g. "1080*1920" for a
	 * 1080 by 1920 display.
	 */
	public String getFenbianlv() {
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int width = mDisplay.getWidth();
		int height = mDisplay.getHeight();
		return width + "*" + height;
	}

	/**
	 * Tests in this order: Wi-Fi connected or connecting gives "WIFI"; an active mobile network on
	 * UMTS while not roaming gives "3G"; an available mobile network gives "2G"; anything else
	 * gives "4G".
	 */
	public static String hasNetConnection(Context context) {
		String retStr = null;
		ConnectivityManager oConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo iNetworkInfo = oConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo gNetworkInfo = oConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		TelephonyManager mTelephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int netType = 0;
		int netSubtype = 0;
		NetworkInfo info = oConnectivityManager.getActiveNetworkInfo();
		if (info != null) {
			netType = info.getType();
			netSubtype = info.getSubtype();
		}
		if (iNetworkInfo != null && iNetworkInfo.isConnectedOrConnecting()) {
			retStr = "WIFI";
		} else if (netType == ConnectivityManager.TYPE_MOBILE
				&& netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
				&& (mTelephony != null && !mTelephony.isNetworkRoaming())) {
			retStr = "3G";
		} else if (gNetworkInfo != null && gNetworkInfo.isAvailable()) {
			retStr = "2G";
		} else {
			retStr = "4G";
		}
		return retStr;
	}

	/**
	 * Sends the launcher's install-shortcut broadcast for an icon named after the app. "duplicate"
	 * false asks the launcher not to add a second copy, and the icon starts SplashActivity as a
	 * launcher entry.
	 */
	public void createDeskShortCut() {
		Log.i("coder", "------createShortCut--------");
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutIntent.putExtra("duplicate", false);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), R.drawable.ic_launcher);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent launchIntent = new Intent(getApplicationContext(),
				SplashActivity.class);
		launchIntent.setAction(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		sendBroadcast(shortcutIntent);
	}

	/**
	 * Scans every network the manager reports and returns true at the first one named "WIFI" that
	 * is connected. A null manager or a null array gives false.
	 */
	public static boolean isWifiActive(Context icontext) {
		Context context = icontext.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getTypeName() != null
							&& info[i].getTypeName().equals("WIFI")
							&& info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only when s1 is strictly less than s2: (1.0, 2.0) gives true and (2.0, 2.0) gives
	 * false. A null argument throws on unboxing.
	 */
	public boolean compare(Double s1, Double s2) {

		if (s1 >= s2) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first, non-repeated back press is consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * commit writes synchronously and returns whether it succeeded; callers in this class ignore
	 * that result.
	 */
	public boolean savePreferences(String KeyName, String Value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KeyName, Value);

		return editor.commit();
	}

	/**
	 * Missing keys read as "", which the first-launch checks in onCreate rely on.
	 */
	public String getPreference(String KeyName) {
		return sharedPreferences.getString(KeyName, "");
	}

	/**
	 * Posts the share-info reply as what 0. On an exception it posts what 1, which the handler
	 * ignores, so sInfo is left as created.
	 */
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				HasSdk.setPublic("share_info",json,SplashActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Posts the balance reply as what 2, or what 3 on an exception, which resets if_view to "0".
	 */
	private class jineThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				HasSdk.setPublic("rebate_purse_lw",json,SplashActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				ChongmingHandler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so its writes to jine and if_view happen on
	 * the same thread as the delayed task that reads them.
	 */
	private Handler ChongmingHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					// Any other error code leaves sInfo as created in onCreate.
					if (j.getString("error_code").equals("0000")) {
						String title = j.getString("title");
						String desc = j.getString("desc");
						String img = j.getString("img");
						String link = j.getString("link");
						sInfo.setTitle(title);
						sInfo.setDesc(desc);
						sInfo.setImg(img);
						sInfo.setLink(link);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (msg.what == 2) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {
						// Only a "0000" reply sets both fields; cumulative_return becomes the jine
						// extra.
						jine = j.getString("cumulative_return");
						if_view = j.getString("if_view");
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (msg.what == 3) {
				if_view = "0";
			}
		}
	};
}
