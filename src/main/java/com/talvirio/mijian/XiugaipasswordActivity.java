/*
 * Lets the user change their password through three fields: old password, new password and the new
 * password repeated. Each field has a clear button whose visibility is driven by that field's text
 * watcher. Submit runs a chain of checks, then posts an updatepwd request from a worker thread.
 * The raw response goes to the hd Handler with what 10, which parses it on the main thread, saves
 * the returned user fields to preferences and closes the screen on success. The progress dialog
 * opened on submit is closed by the handler after parsing, by the worker's catch, or right away
 * when no network is found.
 */
package com.talvirio.mijian;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.StrUtil;

import org.json.JSONObject;

public class XiugaipasswordActivity extends BaseActivity1 {
	private LinearLayout ll_toleft;
	private Button bt_zhuce;
	private EditText et_oldpassword;
	private LinearLayout ll_oldpassword_delete;
	private EditText et_password;
	private LinearLayout ll_password_delete;
	private EditText et_password_again;
	private LinearLayout ll_passwordagain_delete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forgetpassword);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		bt_zhuce = (Button) findViewById(R.id.bt_zhuce);

		// The back arrow leaves without sending anything, using the same slide-out animation as
		// the back key and a successful change.
		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			}
		});

		et_oldpassword = (EditText) findViewById(R.id.et_oldpassword);
		ll_oldpassword_delete = (LinearLayout) findViewById(R.id.ll_oldpassword_delete);
		et_password = (EditText) findViewById(R.id.et_password);
		ll_password_delete = (LinearLayout) findViewById(R.id.ll_password_delete);
		et_password_again = (EditText) findViewById(R.id.et_password_again);
		ll_passwordagain_delete = (LinearLayout) findViewById(R.id.ll_passwordagain_delete);
		bt_zhuce.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Checks run top to bottom and the first match shows its message and stops; the
				// request starts only when all of them fall through.
				if (!StrUtil.isEmpty(et_oldpassword.getText().toString().trim())) 
				{
					sendHandlerMessage("密码不能为空!");
					
				} else if (!StrUtil.isEmpty(et_password.getText().toString().trim())) 
				{
					sendHandlerMessage("新密码不能为空!");
					
				} else if (et_password.getText().toString().trim().length() < 6) {
					sendHandlerMessage("密码长度不能小于6!");
				} else if (et_password.getText().toString().trim().length() > 24) {
					sendHandlerMessage("密码长度不能大于24!");
				} else if (!StrUtil.isEmpty(et_password_again.getText()
						.toString().trim())) 
				{
					sendHandlerMessage("再次输入新密码不能为空!");
				} else if (!et_password.getText().toString().trim()
						.equals(et_password_again.getText().toString().trim())) {
					// On a mismatch both new-password fields are wiped so the pair is retyped
					// together; the old password field keeps its text.
					sendHandlerMessage("两次密码输入不一致!");
					et_password.setText("");
					et_password_again.setText("");
				} else 
				{
					CustomProgressDialog.createDialog(XiugaipasswordActivity.this,
							R.string.mjload);
					// Connectivity is checked here on the UI thread before any worker starts, so
					// an offline tap never creates a thread.
					if (getNetConnection()) 
					{
						
						new Thread(new Runnable() 
						{
							@Override
							public void run() 
							{
								JSONObject json = new JSONObject();
								try 
								{
									
									json.put("type", "updatepwd");
									json.put("ori_password", et_oldpassword.getText().toString().trim());
									// new_password is read from the repeat field, which matched
									// the trimmed new-password field when the checks above ran on
									// the tap.
									json.put("new_password", et_password_again.getText().toString().trim());
									// HasSdk.setPublic receives the JSON before toString is
									// called, so the posted body is the object as it stands after
									// that call.
									HasSdk.setPublic("user_info", json, XiugaipasswordActivity.this);
									String jsonData = HttpConBase.getJsonByPost(getResources()
											.getString(R.string.appurl),json.toString(), "utf-8");
									// Only the raw response string leaves the worker; hd parses it
									// on the main thread.
									Message msg = Message.obtain();
									msg.what = 10;
									msg.obj = jsonData;
									hd.sendMessage(msg);
								} 
								catch (Exception e) 
								{
									// Any exception from building or posting the request ends
									// here; hd receives no message, so the dialog has to be
									// stopped from this thread.
									e.printStackTrace();
									sendHandlerMessage("修改失败!");
									CustomProgressDialog.stopProgressDialog();
								}
							}
						}).start();
					} 
					else 
					{
						// The dialog opened just above is closed at once, then the offline message
						// is shown.
						CustomProgressDialog.stopProgressDialog();
						sendHandlerMessage("请检查您的网络是否已连接!");
					}
				}
			}
		});

		ll_passwordagain_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the field fires its watcher with an inserted count of 0, which hides
				// this button.
				et_password_again.setText("");
			}
		});

		et_password_again.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Visibility follows arg3, the number of characters this change inserted: typing
				// one character passes 1 and shows the button, and a deletion passes 0 and hides
				// it.
				if (arg3 > 0) {
					ll_passwordagain_delete.setVisibility(View.VISIBLE);
				} else {
					ll_passwordagain_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ll_password_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_password.setText("");
			}
		});

		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Same rule as the repeat field: the button is shown after an insert and hidden
				// after a change that inserts nothing.
				if (arg3 > 0) {
					ll_password_delete.setVisibility(View.VISIBLE);
				} else {
					ll_password_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		ll_oldpassword_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_oldpassword.setText("");
			}
		});

		et_oldpassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// Same insert-count rule again, driving the old-password clear button.
				if (arg3 > 0) {
					ll_oldpassword_delete.setVisibility(View.VISIBLE);
				} else {
					ll_oldpassword_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Handles the server response to the password change and stores the returned user data.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					// error_code "0000" means the call went through; status "0" then means the
					// server refused and its msg is shown, and any other status counts as success.
					if(j.getString("error_code").equals("0000")){
						if(j.getString("status").equals("0")){
							sendHandlerMessage(j.getString("msg"));
						}else{
							sendHandlerMessage("修改成功!");
							// Each getString throws on a missing key and jumps to the catch;
							// fields saved before that key stay written.
							String tmp = j.getString("userid");
							savePreferences("userid", tmp);
							tmp = j.getString("usertype");
							savePreferences("usertype", tmp);
							tmp = j.getString("openid");
							savePreferences("openid", tmp);
							tmp = j.getString("nickname");
							savePreferences("nickname", tmp);
							tmp = j.getString("avatar");
							savePreferences("avatar", tmp);
							tmp = j.getString("gender");
							// "1" is stored as "man" and every other gender value, such as "0", as
							// "women".
							savePreferences("choiceSex", (tmp.equals("1")) ? "man" : "women");
							tmp = j.getString("credit");
							savePreferences("credit", tmp);
							tmp = j.getString("alipay");
							savePreferences("alipay", tmp);
							tmp = j.getString("mobile");
							savePreferences("mobile", tmp);
							tmp = j.getString("email");
							savePreferences("email", tmp);
							tmp = j.getString("created");
							savePreferences("created", tmp);
							tmp = j.getString("ip");
							savePreferences("ip", tmp);
							tmp = j.getString("sn");
							savePreferences("sn", tmp);
							tmp = j.getString("balance");
							savePreferences("balance", tmp);
							finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
						}
					}else{
						sendHandlerMessage(j.getString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("修改失败!");
				}
				// Reached after success, refusal and parse failure alike, so the submit dialog
				// closes once a what-10 message is handled.
				CustomProgressDialog.stopProgressDialog();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The same page label is passed to onPageEnd in onPause, so the analytics SDK pairs start
		// and end for this screen.
		MobclickAgent.onPageStart("Xiugaizhifubao");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Xiugaizhifubao");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is consumed; repeats from a held key go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
