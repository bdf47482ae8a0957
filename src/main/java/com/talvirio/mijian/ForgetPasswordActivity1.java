/*
 * Resets a forgotten password by phone number: one button asks the server to text a verification
 * code, and another validates the form and posts the mobile number, code and new password. Both
 * requests run on background threads that post the raw JSON reply to ChongmingHandler1, using what
 * 0 for the code request and 3 for the reset, and the handler parses it on the main thread. A
 * successful code request sets count to 60 and starts a Timer whose ticks post 9 and then 10 to
 * the same handler to drive the button's countdown. A successful reset stores the returned profile
 * fields in preferences and closes the screen.
 */
package com.talvirio.mijian;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.StrUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 忘记密码
 */
public class ForgetPasswordActivity1 extends BaseActivity1 {

	private LinearLayout ll_toLeft;
	private EditText et_phone;
	private EditText et_yanzheng;
	private EditText et_password;
	private EditText et_passwordagain;
	/**
	 * Each of the four delete layouts clears one input field and is visible only while that field
	 * holds text.
	 */
	private LinearLayout ll_passwordagain_delete;
	private LinearLayout ll_phone_delete;
	private LinearLayout ll_yanzheng_delete;
	private LinearLayout ll_password_delete;
	private Button bt_zhuce;
	private Button bt_huoqu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_xgpassword);

		ll_toLeft = (LinearLayout) findViewById(R.id.ll_toleft);

		et_phone = (EditText) findViewById(R.id.et_phone);
		et_yanzheng = (EditText) findViewById(R.id.et_yanzheng);
		et_password = (EditText) findViewById(R.id.et_password);
		ll_passwordagain_delete = (LinearLayout) findViewById(R.id.ll_passwordagain_delete);
		et_passwordagain = (EditText) findViewById(R.id.et_password_again);
		ll_phone_delete = (LinearLayout) findViewById(R.id.ll_phone_delete);
		ll_yanzheng_delete = (LinearLayout) findViewById(R.id.ll_yanzheng_delete);
		bt_huoqu = (Button) findViewById(R.id.bt_huoqu);
		ll_password_delete = (LinearLayout) findViewById(R.id.ll_password_delete);
		bt_zhuce = (Button) findViewById(R.id.bt_zhuce);

		// All clear buttons start hidden; the TextWatchers below show each one once its field has
		// text.
		ll_passwordagain_delete.setVisibility(View.GONE);
		ll_phone_delete.setVisibility(View.GONE);
		ll_yanzheng_delete.setVisibility(View.GONE);
		ll_password_delete.setVisibility(View.GONE);

		// 重置密码提交
		bt_zhuce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first failure, which is reported
				// through sendHandlerMessage followed by return.
				if (!StrUtil.isEmpty(et_phone.getText().toString().trim())) {
					sendHandlerMessage("手机号不能为空!");
					return;
				}

				if (!StrUtil.isEmpty(et_yanzheng.getText().toString().trim())) {
					sendHandlerMessage("验证码不能为空!");
					return;
				}

				if (!StrUtil.isEmpty(et_password.getText().toString().trim())) {
					sendHandlerMessage("新密码不能为空!");
					return;
				}
				// Length is measured after trim, so "  abc123  " counts as 6 and passes, while 5
				// or 25 characters are rejected.
				if (et_password.getText().toString().trim().length() < 6) {
					sendHandlerMessage("新密码长度不能小于6!");
					return;
				}

				if (et_password.getText().toString().trim().length() > 24) {
					sendHandlerMessage("新密码长度不能大于24!");
					return;
				}

				if (!StrUtil.isEmpty(et_passwordagain.getText().toString().trim())) {
					sendHandlerMessage("确认新密码不能为空!");
					return;
				}

				// On a mismatch both password fields are cleared, so the user must type the new
				// password twice again.
				if (!et_password.getText().toString().trim().equals(et_passwordagain.getText().toString().trim())) {
					sendHandlerMessage("两次密码输入不一致!");
					et_password.setText("");
					et_passwordagain.setText("");
					return;
				}

				// The dialog opens before the network check, so both branches must stop it; on the
				// request path it is stopped in case 3 of the handler or in the catch.
				CustomProgressDialog.createDialog(ForgetPasswordActivity1.this, R.string.mjload);
				if (getNetConnection()) {
					// Network I/O runs off the main thread because Android forbids it there; the
					// reply is passed back through the handler.
					new Thread(new Runnable() {

						@Override
						public void run() {

							JSONObject json = new JSONObject();
							try {
								json.put("mobile", et_phone.getText().toString().trim());
								json.put("smscode", et_yanzheng.getText().toString().trim());
								json.put("password", et_password.getText().toString().trim());
								json.put("nickname", "");
								// The API name and the JSON are passed to HasSdk.setPublic before
								// the JSON is serialized and posted to the appurl string resource.
								HasSdk.setPublic("user_findpwd", json, ForgetPasswordActivity1.this);
								String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
										json.toString(), "utf-8");
								Message msg = Message.obtain();
								// what 3 routes the reply to the reset branch of
								// ChongmingHandler1.
								msg.what = 3;
								msg.obj = jsonData;
								ChongmingHandler1.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								sendHandlerMessage("数据错误!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();

				} else {
					CustomProgressDialog.stopProgressDialog();
					sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
		});

		// 获取验证码
		bt_huoqu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (et_phone.getText().toString().trim().equals("") || et_phone == null) {
					sendHandlerMessage("请输入手机号码!");
					return;
				}

				// The button text doubles as state: a code can be requested only while it reads
				// 获取验证码; during the countdown it reads 重新发送Ns, so clicks do nothing.
				if (bt_huoqu.getText().toString().trim().equals("获取验证码")) {

					CustomProgressDialog.createDialog(ForgetPasswordActivity1.this, R.string.mjload);

					new Thread(new Runnable() {

						@Override
						public void run() {
							// Unlike the reset path, the connectivity check here runs on the
							// background thread.
							if (getNetConnection()) {

								try {

									JSONObject json = new JSONObject();
									json.put("mobile", et_phone.getText().toString().trim());
									json.put("type", "findpwd");
									HasSdk.setPublic("get_smscode_new", json, ForgetPasswordActivity1.this);
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
											json.toString(), "utf-8");
									Message msg = Message.obtain();
									// what 0 routes the reply to the code-request branch of the
									// handler.
									msg.what = 0;
									msg.obj = jsonData;
									ChongmingHandler1.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									CustomProgressDialog.stopProgressDialog();
									sendHandlerMessage("数据错误!");
								}
							} else {
								CustomProgressDialog.stopProgressDialog();
								sendHandlerMessage("请检查您的网络是否已连接！");
							}
						}
					}).start();
				}
			}
		});

		// Setting the text to empty also fires the field's TextWatcher, which hides this clear
		// button again.
		ll_passwordagain_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				et_passwordagain.setText("");
			}
		});

		ll_phone_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_phone.setText("");
			}
		});

		ll_yanzheng_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_yanzheng.setText("");
			}
		});

		ll_password_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				et_password.setText("");
			}
		});

		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Visibility follows the text length on every change, including programmatic
				// setText calls.
				if (s.length() > 0) {
					ll_phone_delete.setVisibility(View.VISIBLE);
				} else {
					ll_phone_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_yanzheng.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					ll_yanzheng_delete.setVisibility(View.VISIBLE);
				} else {
					ll_yanzheng_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_passwordagain.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					ll_passwordagain_delete.setVisibility(View.VISIBLE);
				} else {
					ll_passwordagain_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					ll_password_delete.setVisibility(View.VISIBLE);
				} else {
					ll_password_delete.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The back arrow closes the screen with the same slide animation as the back key and a
		// successful reset.
		ll_toLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);

			}
		});

	}

	/**
	 * Created while the activity is constructed on the main thread, so it runs there; it handles 0
	 * (code reply), 3 (reset reply), 9 (countdown tick) and 10 (countdown end).
	 */
	private Handler ChongmingHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject j;
			String Result;

			// 获取验证码
			if (msg.what == 0) {
				try {
					Result = (String) msg.obj;
					j = new JSONObject(Result);
					// A reply is accepted in two levels: error_code 0000 means the call was
					// processed and status then decides success; otherwise error_msg is shown.
					if (j.getString("error_code").equals("0000")) {
						if (j.getString("status").equals("1")) {
							sendHandlerMessage("发送成功!");
							// count is set before startCount so the countdown begins from 60.
							count = 60;
							startCount();
						} else {
							sendHandlerMessage(j.getString("msg"));
						}
					} else {
						sendHandlerMessage(j.getString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				// Reached after success, server error and parse failure alike, so case 0 always
				// closes the dialog.
				CustomProgressDialog.stopProgressDialog();
			}

			if (msg.what == 3) {

				if (msg.what == 3) {
					// Here the dialog is closed before parsing, so it is gone whatever the
					// outcome.
					CustomProgressDialog.stopProgressDialog();
					try {
						Result = (String) msg.obj;
						j = new JSONObject(Result);
						if (j.getString("error_code").equals("0000")) {
							if (j.getString("status").equals("0")) {
								Toast.makeText(ForgetPasswordActivity1.this, j.getString("msg"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ForgetPasswordActivity1.this, "重置密码成功!", Toast.LENGTH_SHORT).show();

								// getString throws on a missing key, jumping to the catch; fields
								// saved before that key stay saved and the screen stays open.
								String userid = j.getString("userid");
								savePreferences("userid", userid);
								String usertype = j.getString("usertype");
								savePreferences("usertype", usertype);

								String openid = j.getString("openid");
								savePreferences("openid", openid);
								String nickname = j.getString("nickname");
								savePreferences("nickname", nickname);
								String avatar = j.getString("avatar");
								savePreferences("avatar", avatar);
								String gender = j.getString("gender");
								// Only gender "1" maps to man; any other value, such as "0" or
								// "2", is stored as women.
								savePreferences("choiceSex", gender.equals("1") ? "man" : "women");
								String credit = j.getString("credit");
								savePreferences("credit", credit);
								String alipay = j.getString("alipay");
								savePreferences("alipay", alipay);
								String mobile = j.getString("mobile");
								savePreferences("mobile", mobile);
								String email = j.getString("email");
								savePreferences("email", email);
								String created = j.getString("created");
								savePreferences("created", created);
								String ip = j.getString("ip");
								savePreferences("ip", ip);
								String sn = j.getString("sn");
								savePreferences("sn", sn);
								String balance = j.getString("balance");
								savePreferences("balance", balance);

								finish();
								overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
							}
						} else {
							String error_msg = j.getString("error_msg");
							Toast.makeText(ForgetPasswordActivity1.this, error_msg, Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();
						sendHandlerMessage("数据解析错误");
					}

				}
			}

			if (msg.what == 9) {
				// count is read when this message is handled, by which time the timer thread may
				// already have decremented it.
				bt_huoqu.setText("重新发送" + count + "s");
			}

			if (msg.what == 10) {
				// Restoring this exact text lets the code button send a request again; cancelling
				// stops further ticks.
				bt_huoqu.setText("获取验证码");
				timer.cancel();
			}

		}
	};

	/**
	 * Shared between the timer thread, which decrements it, and the main thread, which reads and
	 * resets it.
	 */
	int count = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		// Only the first event of a press closes the screen; repeats from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired across onResume and onPause under the same page name.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);
	}

	// 定时器
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * 开始计数
	 */
	public void startCount() {
		// Each tick posts 9 while count is above zero and 10 once it reaches zero. With count 60,
		// the ticks at 60 down to 1 post 9, and the tick at 0 posts 10, which resets the button
		// about 60 seconds after the code was sent.
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if (count > 0) {
					ChongmingHandler1.sendEmptyMessage(9);
				} else {
					ChongmingHandler1.sendEmptyMessage(10);
				}
				count--;
			}
		};
		// No initial delay, so the first tick fires at once, then one per second.
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops here with its timer thread.
		count = 0;
		// timer stays null if no code request ever succeeded.
		if (timer != null) {
			timer.cancel();
		}
	}

}
