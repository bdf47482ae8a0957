/*
 * Shows a wallet screen with three balances. On creation, and on resume when the "tixian"
 * preference is "2", a background thread posts a request built by HasSdk.setPublic with
 * "rebate_purse" to the appurl resource. It hands the reply string to the handler as what 0, or
 * what 1 on an exception. The handler parses the JSON, stores the balances and frozen_url in
 * fields, shows them, and stops the progress dialog. onClick reads only those fields, so before
 * any reply it sees the defaults "0" and "".
 */
package com.talvirio.mijian;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.Arith1;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;

import org.json.JSONObject;

public class FanxianActivity extends BaseActivity1 implements View.OnClickListener{
	private LinearLayout ll_toleft;
	TextView tv_keyong,tv_dongjie,tv_what,tv_leiji;
	Button bt_tixian,bt_tixianjilu;
	LinearLayout ll_what;
	String available_balance = "0";
	String frozen_balance = "0";
	String cumulative_return = "0";
	String frozen_url = "";

	/**
	 * The handler is built during activity construction on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler ChongmingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				sendHandlerMessage("服务器错误!");
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					// Only "0000" counts as success; any other code shows the server's error_msg
					// and leaves the fields unchanged.
					if (j.getString("error_code").equals("0000")) {
						// Parsed before it is stored, so onClick never meets a balance it cannot parse.
						Double.parseDouble(j.getString("available_balance"));
						available_balance = j.getString("available_balance");
						// A missing key throws partway through, so the fields set before it keep
						// their new values while the labels are not refreshed.
						frozen_balance = j.getString("frozen_balance");
						cumulative_return = j.getString("cumulative_return");
						frozen_url = j.getString("frozen_url");
						tv_keyong.setText("￥"+Arith1.round(Double.parseDouble(available_balance)));
						tv_dongjie.setText("￥"+Arith1.round(Double.parseDouble(frozen_balance)));
						tv_leiji.setText("￥"+Arith1.round(Double.parseDouble(cumulative_return)));
					} else {
						sendHandlerMessage(j.getString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				CustomProgressDialog.stopProgressDialog();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.layout_fanxianqianbao);
		ll_toleft= (LinearLayout) findViewById(R.id.ll_toleft);
		tv_keyong= (TextView) findViewById(R.id.tv_keyong);
		bt_tixian= (Button) findViewById(R.id.bt_tixian);
		bt_tixianjilu=(Button) findViewById(R.id.bt_tixianjilu);
		tv_dongjie=(TextView) findViewById(R.id.tv_dongjie);
		ll_what= (LinearLayout) findViewById(R.id.ll_what);
		tv_leiji= (TextView) findViewById(R.id.tv_leiji);
		tv_what= (TextView) findViewById(R.id.tv_what);
		tv_what.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ll_what.setOnClickListener(this);
		bt_tixian.setOnClickListener(this);
		bt_tixianjilu.setOnClickListener(this);
		
		ll_toleft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
			}
		});
		// Without a connection no request is sent, so the withdraw button reports no balance and
		// ll_what reports no content.
		if(getNetConnection()){
			CustomProgressDialog.createDialog(this,R.string.mjload);
			new NamesThread().start();
		}else{
			sendHandlerMessage("请检查您的网络是否已连接!");
		}
	}
	@Override
	public void onResume(){
	    super.onResume();
	    MobclickAgent.onPageStart("FanxianActivity"); 
	    MobclickAgent.onResume(this);
	    // Resetting to "1" first makes each "2" trigger a single reload.
	    if(getPreference("tixian").equals("2")){
	    	savePreferences("tixian","1");
		    if(getNetConnection()){
				CustomProgressDialog.createDialog(this,R.string.mjload);
				new NamesThread().start();
			}
	    }
	}
	public void onPause(){
	    super.onPause();
	    MobclickAgent.onPageEnd("FanxianActivity");
	    MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Only the first back press is handled, using the same slide-out animation as ll_toleft;
		// repeated key events fall through to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)){
			finish();
			overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_tixianjilu:
			Intent tixian =new Intent(FanxianActivity.this,TixianjiluActivity.class);
			startActivity(tixian);
			overridePendingTransition(R.anim.to_right,R.anim.to_left);
			break;
		case R.id.bt_tixian:
				// With the default "0", or any value at or below zero, a message is shown. A
				// positive value such as "12.5" is passed on as "jine" as the same string,
				// unrounded.
				if(Double.parseDouble(available_balance)<=0){
					sendHandlerMessage("您暂时没有余额可提现!");
				}else{
					Intent tx =new Intent(FanxianActivity.this,TixianActivity.class);
					tx.putExtra("jine", available_balance);
					startActivity(tx);
					overridePendingTransition(R.anim.to_right,R.anim.to_left);
				}
			
			break;
		case R.id.ll_what:
			// frozen_url starts as "", so tapping before a successful reply shows the message
			// instead of opening WebActivity.
			if(frozen_url.equals("")||frozen_url==null){
				sendHandlerMessage("暂时没有此项内容!");
				}else{
					Intent intent=new Intent(FanxianActivity.this,WebActivity.class);
					intent.putExtra("url", frozen_url);
					intent.putExtra("title", "什么是冻结金额");
					intent.putExtra("type", "2");
					startActivity(intent);
					overridePendingTransition(R.anim.to_right,R.anim.to_left);
				}
				
			break;
		default:
			break;
		}

	}
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				// setPublic fills the empty JSON object before it is serialized as the POST body.
				HasSdk.setPublic("rebate_purse", json,FanxianActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure here, including a network error, becomes message 1, which shows the
				// error text and stops the dialog.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}
}
