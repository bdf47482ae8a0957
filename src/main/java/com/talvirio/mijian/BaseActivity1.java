/*
 * Base activity that gives subclasses shared preference storage, a loading dialog, thread-safe
 * toasts, a connectivity check and recursive file deletion. The first onCreate in the process
 * opens the static "mijian" SharedPreferences, stores the device id as SplashActivity.client_id
 * and initializes HasSdk with this activity. Later activities reuse that state, so every
 * preference helper depends on that first onCreate having run.
 */
package com.talvirio.mijian;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.widget.Toast;

import com.talvirio.mijian.utils.HasSdk;

import java.io.File;

public class BaseActivity1 extends Activity implements getValue {
	public static final int SHOW_TOAST = 0;
	public boolean isline = false;
	/**
	 * Static, so it is shared by every subclass and lasts for the whole process.
	 */
	public static SharedPreferences sharedPreferences;
	ProgressDialog pd;

	/**
	 * Created on the thread that builds the activity, so toasts queued from other threads through
	 * sendHandlerMessage are shown on that thread.
	 */
	public Handler toastHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_TOAST:
				String tip = msg.getData().getString("show_toast");
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Both userid and mobile must be non-empty, and mobile must not be "0". getPreference returns
	 * "" for a missing key, so a value that was never saved fails the length check.
	 */
	public boolean isLogin() {
		String uid = getPreference("userid");
		String mobile = getPreference("mobile");

		if (uid == null || uid.length() <= 0 || mobile.equals("0")) {
			return false;
		}

		if (mobile == null || mobile.length() <= 0 || mobile.equals("0")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the display width in pixels; the height is read but discarded.
	 */
	public int getFenbianlv1() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWenth = display.getWidth();
		display.getHeight();
		return screenWenth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first activity in the process runs this block; later ones skip it because the
		// field is already set.
		if (sharedPreferences == null) {
			sharedPreferences = getSharedPreferences("mijian", Context.MODE_PRIVATE);
			SplashActivity.client_id = getIeme();
			HasSdk.init(this, this);
		}
		pd = new ProgressDialog(this);
	}

	/**
	 * Returns the device id, or ANDROID_ID when that is null, empty or "Unknown" or when the
	 * lookup throws, such as a SecurityException without the phone-state permission.
	 */
	public String getIeme() {
		String ieme = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			ieme = telephonyManager.getDeviceId();
			String m_szAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			if (ieme == null || ieme.equals("") || ieme.equals("Unknown")) {
				ieme = m_szAndroidID;
			}

		} catch (Exception e) {
			ieme = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			e.printStackTrace();
		}

		return ieme;
	}

	/**
	 * Any dialog that is showing is dismissed first, so after the first check the dialog is never
	 * showing and the fixed loading message is always shown.
	 */
	public void showLoding() {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}

	public void showPD(String msg) {
		if (pd.isShowing()) {
			pd.dismiss();
		}
		pd.setMessage(msg);
		pd.show();
	}

	public void openDialog() {
	}

	public void closeDialog() {
	}

	/**
	 * commit() writes synchronously and returns whether the write succeeded, as do the other
	 * savePreferences overloads.
	 */
	public boolean savePreferences(String key, int value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public int getPreferenceInt(String key) {
		return sharedPreferences.getInt(key, 0);
	}

	@Override
	public String getPreference(String key) {
		return sharedPreferences.getString(key, "");
	}

	public Boolean getPreferenceBoolean(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public boolean savePreferences(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	public boolean savePreferences(String key, Boolean value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	/**
	 * Clears the stored password by saving an empty string; the key itself stays.
	 */
	public void clearPwdPreference() {
		savePreferences("loginpwd", "");
	}

	public void clearPreference() {
		// Removes every key, including userid and mobile, so isLogin returns false afterward.
		sharedPreferences.edit().clear().commit();
	}

	public void sendHandlerMessage(String str) {
		// Puts the text under "show_toast", the key handleMessage reads, and can be called from
		// any thread.
		Message messages = toastHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("show_toast", str);
		messages.setData(bundle);
		messages.what = SHOW_TOAST;
		toastHandler.sendMessage(messages);
	}

	public boolean getNetConnection() {
		return isConnectInternet();
	}

	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		// A null active network means no connection, so this returns false.
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		} else {
			return false;
		}
	}

	/**
	 * Returns at once for a missing path or a non-directory. It deletes the files at each level
	 * and recurses into subfolders, leaving the folders themselves in place.
	 */
	public void delAllFile(String path) {

		File file = new File(path);

		if (!file.exists() || !file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator, e.g. "/a/" with "b" gives "/a/b".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
