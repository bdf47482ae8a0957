/*
 * Drives a password-reset screen: the user requests an SMS code for a phone number, then submits
 * that code with a new password typed twice. Each network call runs on a new thread and posts its
 * JSON reply to ChongmingHandler1, which dispatches on msg.what: 0 for the code request, 3 for the
 * reset, and 9 and 10 for countdown ticks. A sent code sets count to 60 and starts a Timer, and
 * the button's own label acts as the state that blocks new requests until the countdown ends. A
 * successful reset copies the returned profile into preferences and closes the screen.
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

public class ForgetPasswordActivity extends BaseActivity1 {
	private LinearLayout ll_toLeft;
	private EditText et_phone, et_yanzheng, et_password,et_passwordagain;
	private LinearLayout ll_phone_delete, ll_yanzheng_delete, ll_password_delete,ll_passwordagain_delete;
	private Button bt_huoqu, bt_zhuce;

	/**
	 * Seconds left in the resend countdown. The Timer thread writes it, and the handler reads it
	 * when drawing the button label.
	 */
	int count = 0;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Created without a Looper argument while the activity is being built, so it binds to the main
	 * thread's looper and its handleMessage may touch views.
	 */
	private Handler ChongmingHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json;
			if (msg.what == 0) {
				try {
					json = new JSONObject((String) msg.obj);
					// error_code "0000" marks a request the server handled. Only then does status
					// "1" mean the code was sent; any other status shows the server's msg.
					if (json.getString("error_code").equals("0000")) {
						if (json.getString("status").equals("1")) {
							sendHandlerMessage("发送成功!");
							count = 60;
							startCount();
						} else {
							sendHandlerMessage(json.getString("msg"));
						}
					} else {
						sendHandlerMessage(json.getString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				// Reached after both success and failure, so the progress dialog closes for every
				// message 0.
				CustomProgressDialog.stopProgressDialog();
			}
			if(msg.what == 3){
				if(msg.what==3){
					// The dialog closes before parsing starts, so it is gone even if parsing
					// fails.
					CustomProgressDialog.stopProgressDialog();
					try {
						json = new JSONObject((String) msg.obj);
						if(json.getString("error_code").equals("0000")){
							// Status "0" means the server refused the reset and its msg is shown.
							// Any other status is treated as success.
							if(json.getString("status").equals("0")){
								Toast.makeText(ForgetPasswordActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(ForgetPasswordActivity.this, "重置密码成功!", Toast.LENGTH_SHORT).show();
								// Each getString throws if its key is absent. A reply missing any
								// field therefore lands in the catch below, with the earlier
								// fields already saved and the screen left open.
								String	tmp = json.getString("userid");
								savePreferences("userid", tmp);
								tmp = json.getString("usertype");
								savePreferences("usertype", tmp);
								tmp = json.getString("openid");
								savePreferences("openid", tmp);

								tmp = json.getString("nickname");
								savePreferences("nickname", tmp);
								tmp = json.getString("avatar");
								savePreferences("avatar", tmp);
								tmp = json.getString("gender");
								// Only gender "1" maps to "man"; every other value, including an
								// empty one, is saved as "women".
								if(tmp.equals("1")){
									savePreferences("choiceSex", "man");
								}else{
									savePreferences("choiceSex", "women");
								}

								tmp = json.getString("credit");
								savePreferences("credit", tmp);
								tmp = json.getString("alipay");
								savePreferences("alipay", tmp);
								tmp = json.getString("mobile");
								savePreferences("mobile", tmp);
								tmp = json.getString("email");
								savePreferences("email", tmp);
								tmp = json.getString("created");
								savePreferences("created", tmp);
								tmp = json.getString("ip");
								savePreferences("ip", tmp);
								tmp = json.getString("sn");
								savePreferences("sn", tmp);
								tmp = json.getString("balance");
								savePreferences("balance", tmp);
								ForgetPasswordActivity.this.finish();
								ForgetPasswordActivity.this.overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);
							}
						}else{
							String error_msg = json.getString("error_msg");
							Toast.makeText(ForgetPasswordActivity.this, error_msg, Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
						e.printStackTrace();
						sendHandlerMessage("数据解析错误");
					}
				}
			}
			if (msg.what == 9) {
				// Shows count as it reads when the message is handled, by which time the timer
				// thread may already have decremented it.
				bt_huoqu.setText("重新发送" + count + "s");
			}
			if (msg.what == 10) {
				// Restoring this exact label is what lets bt_huoqu send a new request, since its
				// click handler compares the label against it.
				bt_huoqu.setText("获取验证码");
				// Cancelling the timer stops further ticks and ends its thread, so message 10
				// arrives once per countdown.
				timer.cancel();
			}
		}

	};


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

		// All four clear buttons start hidden, and the text watchers below show each one once its
		// field has text.
		ll_passwordagain_delete.setVisibility(View.GONE);//二次密码删除
		ll_phone_delete.setVisibility(View.GONE);//手机号码删除
		ll_yanzheng_delete.setVisibility(View.GONE);//验证码删除
		ll_password_delete.setVisibility(View.GONE);//密码删除

		bt_zhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!StrUtil.isEmpty(et_phone.getText().toString().trim())) {
					sendHandlerMessage("手机号不能为空!");
				} else if(!StrUtil.isEmpty(et_yanzheng.getText().toString().trim())){
					sendHandlerMessage("验证码不能为空!");
				} else if(!StrUtil.isEmpty(et_password.getText().toString().trim())){
					sendHandlerMessage("新密码不能为空!");
				} else if(et_password.getText().toString().trim().length()<6){
					sendHandlerMessage("新密码长度不能小于6!");
				} else if(et_password.getText().toString().trim().length()>24){
					sendHandlerMessage("新密码长度不能大于24!");
				}
				else if(!StrUtil.isEmpty(et_passwordagain.getText().toString().trim())){
					sendHandlerMessage("确认新密码不能为空!");
				}else if(!et_password.getText().toString().trim().equals(et_passwordagain.getText().toString().trim())){
					sendHandlerMessage("两次密码输入不一致!");
					//还原密码和验证密码
					et_password.setText("");
					// Both password fields are cleared on a mismatch, so the user retypes them
					// together.
					et_passwordagain.setText("");

				}
				else {
					CustomProgressDialog.createDialog(ForgetPasswordActivity.this, R.string.mjload);
					// The connection is checked on the main thread before the worker starts. With
					// no connection the dialog closes at once and no request is made.
					if (getNetConnection()) {

						new Thread(new Runnable() {
							@Override
							public void run() {
								JSONObject json = new JSONObject();
								try {
									json.put("mobile", et_phone.getText().toString().trim());
									json.put("smscode", et_yanzheng.getText().toString().trim());
									json.put("password", et_password.getText().toString().trim());
									json.put("nickname", "");
									// The reply is posted as message 3 whatever its body holds,
									// and the handler's parser reports a body that is not valid
									// JSON.
									HasSdk.setPublic("user_findpwd", json, ForgetPasswordActivity.this);
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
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
			}
		});
		bt_huoqu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_phone.getText().toString().trim().equals("")
						|| et_phone.getText().toString().trim() == null) {
					sendHandlerMessage("请输入手机号码!");
				} else {
					// While the countdown runs, the label shows a seconds count, so a tap then
					// does nothing.
					if (bt_huoqu.getText().toString().trim().equals("获取验证码")) {
						CustomProgressDialog.createDialog(ForgetPasswordActivity.this, R.string.mjload);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Unlike the reset path, this connection check runs on the worker
								// thread, after the dialog is already shown.
								if (getNetConnection()) {
									try {
										JSONObject json = new JSONObject();
										json.put("mobile", et_phone.getText().toString().trim());
										json.put("type", "findpwd");
										//公共参数
										HasSdk.setPublic("get_smscode", json, ForgetPasswordActivity.this);
										String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
										Message msg = Message.obtain();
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

			}
		});
		//二次密码删除
		ll_passwordagain_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_passwordagain.setText("");
			}
		});

		//手机号码删除
		ll_phone_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		});

		//验证码删除
		ll_yanzheng_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_yanzheng.setText("");
			}
		});
		//密码删除
		ll_password_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_password.setText("");
			}
		});
		//输入框后的点击删除按钮
		//手机号码
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The clear button follows the field's length, so it stays while text remains.
				if(s.length()>0){
					ll_phone_delete.setVisibility(View.VISIBLE);
				}
				else if (s.length()==0) {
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

		//验证码
		et_yanzheng.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Same rule as the phone field: the clear button is visible exactly while the
				// field is non-empty.
				if(s.length()>0){
					ll_yanzheng_delete.setVisibility(View.VISIBLE);
				}
				else if (s.length()==0) {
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

		//二次密码输入
		et_passwordagain.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(s.length()>0){
					ll_passwordagain_delete.setVisibility(View.VISIBLE);
				}
				else if (s.length()==0) {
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

		//密码
		et_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(s.length()>0){
					ll_password_delete.setVisibility(View.VISIBLE);
				}
				else if (s.length()==0) {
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

		ll_toLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same exit as the back key: finish, then the slide-out transition.
				ForgetPasswordActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// Only the first event of a held back key closes the screen; repeats go to the default
			// handling.
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// The page name here must match the one passed to onPageEnd in onPause so the analytics
		// calls pair up.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this); // 友盟统计
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);// 友盟统计
	}

	//获得验证码倒计时
	public void startCount() {
		// Each call makes a fresh Timer and replaces the field, so message 10 and onDestroy can
		// cancel only the newest one.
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
		// A zero delay fires the first tick at once, then one every 1000 ms. With count at 60, the
		// ticks send message 9 for 60 down to 1 over the first 59 seconds, then message 10 at 60
		// seconds when count reaches 0.
		timer.schedule(timerTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops here with its timer thread.
		count = 0;
		if (timer != null) {
			timer.cancel();
		}
	}


}
