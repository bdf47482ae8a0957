/*
 * Collects a withdrawal amount, checks it against the available balance passed in by the launching
 * intent, and submits it to the server. A click on the submit button validates the entry on the UI
 * thread, then a worker thread builds a JSON body with "money", passes it to HasSdk.setPublic
 * under "user_exchange", posts it, and hands the raw reply to the handler hd as message 10. The
 * handler reads error_code and status, shows the matching message, and on acceptance stores a
 * preference and closes the screen. The back arrow, the back key and a successful submission all
 * close with the same slide animation pair.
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.StrUtil;

import org.json.JSONObject;

public class TixianActivity extends BaseActivity1 implements OnClickListener {
	private LinearLayout ll_toleft;
	private Button bt_tixian;
	private EditText et_jine;
	private LinearLayout ll_jine_delete;
	private TextView tv_max;
	/**
	 * Balance text taken from the intent extra "jine"; it is shown as-is and parsed with
	 * Double.parseDouble in onClick, so it must be a numeric string.
	 */
	String jine = "";
	/**
	 * Created when the activity is constructed, so handleMessage runs on the UI thread; only
	 * message 10, the submission reply, is handled.
	 */
	Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = "";
					error_code = j.getString("error_code");
					// The dialog is dismissed before any branch, so every parsed reply closes it;
					// the catch block closes it for replies that fail to parse.
					CustomProgressDialog.stopProgressDialog();
					// "0000" means the call itself succeeded; status then picks the outcome: "0"
					// shows the server's msg, "1" is acceptance, "2" is insufficient balance, and
					// any other status shows nothing.
					if (error_code.equals("0000")) {
						String status = j.getString("status");
						if (status.equals("0")) {
							sendHandlerMessage(j.getString("msg"));
						} else if (status.equals("1")) {
							sendHandlerMessage("您已申请成功!");
							// Stores "2" under the preference key "tixian" before finishing.
							savePreferences("tixian", "2");
							TixianActivity.this.finish();
							overridePendingTransition(R.anim.in_from_left,
									R.anim.out_of_right);
						} else if (status.equals("2")) {
							sendHandlerMessage("余额不足!");
						}
					} else {
						sendHandlerMessage(j.getString("error_msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("提现失败!");
					CustomProgressDialog.stopProgressDialog();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_tixian);

		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TixianActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});

		bt_tixian = (Button) findViewById(R.id.bt_tixian);
		bt_tixian.setOnClickListener(this);
		et_jine = (EditText) findViewById(R.id.et_jine);
		ll_jine_delete = (LinearLayout) findViewById(R.id.ll_jine_delete);
		tv_max = (TextView) findViewById(R.id.tv_max);

		// The caller must supply this extra; the same string feeds both the label and the balance
		// comparison.
		jine = this.getIntent().getStringExtra("jine");

		tv_max.setText("您的可用余额为" + jine + "元");

		// The field starts empty, so the clear key starts hidden and the text watcher below shows
		// it once text is entered.
		ll_jine_delete.setVisibility(View.GONE);
		ll_jine_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_jine.setText("");
			}
		});

		et_jine.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear key follows the field's length, so it stays while text remains.
				if (s.length() > 0) {
					/* 显示清空键。 */
					ll_jine_delete.setVisibility(View.VISIBLE);
				} else {
					/* 隐藏清空键。 */
					ll_jine_delete.setVisibility(View.GONE);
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

	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause so Umeng pairs the two
		// calls.
		MobclickAgent.onPageStart("TixianActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TixianActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.bt_tixian:
			if (!StrUtil.isEmpty(et_jine.getText().toString().trim())) {
				sendHandlerMessage("请输入要提取的金额!");
			} else if (Double.parseDouble(et_jine.getText().toString().trim()) > Double
					.parseDouble(jine)) {
				sendHandlerMessage("您的余额不足");
			} else if (Double.parseDouble(et_jine.getText().toString().trim()) <= 0) {
				sendHandlerMessage("请输入大于0元的金额!");
			} else {
				// When the base class reports no connection, only a message is shown and no
				// request is made.
				if (getNetConnection()) {
					CustomProgressDialog.createDialog(TixianActivity.this,
							R.string.mjload);
					// The request runs on a new thread and its reply reaches the UI thread through
					// hd.
					new Thread(new Runnable() {
						public void run() {
							try {
								JSONObject json = new JSONObject();
								// The amount is read from the field again at send time and sent as
								// a trimmed string, not as the parsed double.
								json.put("money", et_jine.getText().toString()
										.trim());
								// setPublic receives the json object before it is serialised, so
								// anything it puts into json is part of the posted body.
								HasSdk.setPublic("user_exchange", json,
										TixianActivity.this);
								String jsonData = HttpConBase.getJsonByPost(
										TixianActivity.this.getResources()
												.getString(R.string.appurl),
										json.toString(), "utf-8");
								Message msg = Message.obtain();
								msg.what = 10;
								msg.obj = jsonData;
								// what = 10 matches the only case handled by hd.
								hd.sendMessage(msg);

							} catch (Exception e) {
								e.printStackTrace();
								sendHandlerMessage("提现失败!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();
				} else {
					sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event finishes the screen; auto-repeat events fall through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			TixianActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
