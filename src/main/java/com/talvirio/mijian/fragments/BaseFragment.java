/*
 * Template base for the app's fragments: subclasses supply the view, the data loading, the
 * listener wiring and the click handling, and the lifecycle hooks call them in that order. It also
 * gives every subclass shared helpers for date text, network state, login state and string
 * preferences. All of these go through getActivity(), so they may only be called while the
 * fragment is attached.
 */
package com.talvirio.mijian.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * onCreateView returns initView; initData then initListener run in onActivityCreated, once the
 * view is in the activity, so subclasses may find their views through getActivity(). Every click
 * is forwarded to processClick. Preferences live in the "mijian" file.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return initView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initData always runs before initListener, so any listener wiring happens after the data
		// step.
		initData();
		initListener();
	}

	@Override
	public void onClick(View v) {
		// Subclasses register this fragment as the listener on their views and tell the views
		// apart by id in processClick.
		processClick(v);
	}

	public abstract View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState);

	public abstract void initData();

	public abstract void initListener();

	public abstract void processClick(View v);

	/**
	 * The date of time (milliseconds) in the device's date format.
	 */
	public static String changeData(long time, Context context) {
		// Only the date is kept, in the device's short date style; the time of day is dropped.
		return DateFormat.getDateFormat(context).format(time);
	}

	/**
	 * True only when there is an active network and it reports isAvailable.
	 */
	public boolean getNetConnection() {
		ConnectivityManager conManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when no network is up, which counts as offline.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		} else {
			return false;
		}
	}

	/**
	 * Logged in needs a non-empty userid and a mobile that is non-empty and not "0".
	 */
	public boolean isLogin() {
		String uid = getPreference("userid");
		String mobile = getPreference("mobile");
		// Both reads default to "", so a fresh install counts as logged out, and so does a stored
		// mobile of "0".
		return uid.length() > 0 && mobile.length() > 0 && !mobile.equals("0");
	}

	/**
	 * Missing keys read as "".
	 */
	public String getPreference(String key) {
		return getSharedPreferences().getString(key, "");
	}

	public boolean savePreferences(String key, String value) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString(key, value);
		// commit writes at once and returns whether the value was stored, and the caller gets that
		// result.
		return editor.commit();
	}

	private SharedPreferences getSharedPreferences() {
		// One private file name shared by every fragment, so they all see the same keys. It needs
		// an attached activity, because a null getActivity() makes this throw.
		return getActivity().getSharedPreferences("mijian", Context.MODE_PRIVATE);
	}
}
