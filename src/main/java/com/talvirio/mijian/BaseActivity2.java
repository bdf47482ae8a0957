/*
 * Template activity that calls initView, initData and initListener in that order during onCreate,
 * so views set up in initView exist for the later two. Clicks from any view that uses this
 * activity as its listener go to processClick. It also exposes the same active-network check as
 * BaseActivity1.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class BaseActivity2 extends FragmentActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initData();
		initListener();
	}

	@Override
	public void onClick(View v) {
		processClick(v);
	}

	public abstract void initView();

	public abstract void initData();

	public abstract void initListener();

	public abstract void processClick(View v);

	
	public boolean getNetConnection() {
		return isConnectInternet();
	}

	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			return networkInfo.isAvailable();
		} else {
			return false;
		}
	}
}
