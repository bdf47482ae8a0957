/*
 * Signs a user in either by phone number and password or through QQ, WeChat or Sina Weibo
 * authorization, then saves the returned profile to preferences and picks the next screen. Both
 * paths end in the handler hd. The phone path posts the server reply as message 6 from a worker
 * thread. The third-party path goes through onComplete, then message 3, then a worker thread that
 * posts to the same app URL, then message 6. The preference "fuwuqilogin" is set to "2" by the
 * phone path and "1" by the third-party path, and message 6 reads it before saving "display_psn".
 */
package com.talvirio.mijian;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.StrUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity1 implements OnClickListener,PlatformActionListener {
	private LinearLayout ll_toleft,ll_qq,ll_weixin,ll_weibo,ll_zhuce,ll_forgetpassword;
	private EditText et_phone, et_password;
	private Button bt_login;
	private LinearLayout ll_phone_delete, ll_password_delete;
	/**
	 * Entry code read once in onCreate. It is forwarded as the "yema" extra to registration and
	 * phone binding, and after a successful login 2 leads to MainActivity and 5 sets
	 * "shouchanglogin".
	 */
	private int page =0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_login);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		ll_zhuce = (LinearLayout) findViewById(R.id.ll_zhuce);
		ll_forgetpassword=(LinearLayout) findViewById(R.id.ll_forgetpassword);
		ll_zhuce.setOnClickListener(this);
		ll_forgetpassword.setOnClickListener(this);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		ll_phone_delete = (LinearLayout) findViewById(R.id.ll_phone_delete);
		ll_password_delete = (LinearLayout) findViewById(R.id.ll_password_delete);
		bt_login = (Button) findViewById(R.id.bt_login);
		sc = new ShareLayout(LoginActivity.this);
		ll_password_delete.setVisibility(View.GONE);
		ll_phone_delete.setVisibility(View.GONE);
		bt_login.setOnClickListener(this);
		ll_qq=(LinearLayout) findViewById(R.id.ll_qq);
		ll_weixin=(LinearLayout) findViewById(R.id.ll_weixin);
		ll_weibo=(LinearLayout) findViewById(R.id.ll_weibo);
		
		ll_qq.setOnClickListener(this);
		ll_weixin.setOnClickListener(this);
		ll_weibo.setOnClickListener(this);
		
		// The shared index is reset to 0 right after it is read, so a later opening of this screen
		// gets 0 unless pageIndex is set again first.
		page=SplashActivity.pageIndex;
		SplashActivity.pageIndex=0;
		
		ll_password_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_password.setText("");
			}
		});
		ll_phone_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		});
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button follows the field's length, so it stays while text remains.
				if (s.length() > 0) {
					ll_phone_delete.setVisibility(View.VISIBLE);
				} else {
					ll_phone_delete.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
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
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The top-left view and the hardware back key below both finish this screen with the same
		// left-to-right slide.
		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// Only the first back event is handled here; auto-repeated back events (repeat count above
		// 0) and all other keys go to the base class.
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
		
		// Paired with onPageEnd and onPause in onPause, so the analytics SDK counts the time this
		// page is in front.
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_qq:
			// isline marks an authorization in progress; while it is true a tap does not start a
			// second authorize call, and onCancel, onComplete and onError each set it back to
			// false.
			if (!isline) {
				isline=true;
				sc.authorize(QQ.NAME,this);
			}
			showLoding();
			break;
		case R.id.ll_weixin:
			if (!isline) {
				isline=true;
				sc.authorize(Wechat.NAME,this);
			}
			showLoding();
			break;
		case R.id.ll_weibo:
			if (!isline) {
				isline=true;
				sc.authorize(SinaWeibo.NAME,this);
			}
			showLoding();
			break;
		case R.id.bt_login:
			// Each check shows its own message and stops, so at most one of the two field messages
			// appears per tap.
			if (!StrUtil.isEmpty(et_phone.getText().toString().trim())) {
				sendHandlerMessage("手机号不能为空!");
			} else if (!StrUtil.isEmpty(et_password.getText().toString().trim())) {
				sendHandlerMessage("密码不能为空!");
			}else {
				//登陆
				CustomProgressDialog.createDialog(LoginActivity.this, R.string.mjload);
				// The post blocks on the network, so it runs on a new thread, and its result
				// reaches the UI only through hd.
				if (this.getNetConnection()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("mobile", et_phone	.getText().toString().trim());
								json.put("password", et_password.getText().toString().trim());
								HasSdk.setPublic("local_user_login", json,LoginActivity.this);
								String jsonData = HttpConBase.getJsonByPost(
										getResources()	.getString(R.string.appurl), json.toString(),
										"utf-8");
								Message msg = Message.obtain();
								msg.what = 6;
								msg.obj=jsonData;
								// Marks this as a phone login before message 6 is handled, so that
								// handler skips saving "display_psn".
								savePreferences("fuwuqilogin", "2");
								hd.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								sendHandlerMessage("数据错误!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();
				}else {
					CustomProgressDialog.stopProgressDialog();
					sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
			break;
		case R.id.ll_zhuce:
			Intent it = new Intent(LoginActivity.this, ZhuceActivity.class);
			it.putExtra("yema", page);
			// This screen finishes before registration opens, so leaving registration does not
			// come back here; password recovery below keeps this screen on the stack.
			finish();
			startActivity(it);
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
			break;
		case R.id.ll_forgetpassword://找回密码
			Intent forget = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
			startActivity(forget);
			overridePendingTransition(R.anim.to_right, R.anim.to_left);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Built in onCreate and used to start platform authorization, with this activity as the
	 * listener.
	 */
	ShareLayout sc;
	@Override
	public void onCancel(Platform arg0, int arg1) {
		isline=false;
		pd.dismiss();
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		isline=false;
		String ID=arg0.getDb().getUserId();
		// The fallback name is used when the user name is empty.
		String NAME=!StrUtil.isEmpty(arg0.getDb().getUserName())?"我是谁？":arg0.getDb().getUserName();
		String token=arg0.getDb().getToken();
		String av=arg0.getDb().getUserIcon();
		JSONObject json = new JSONObject();
		try {
			// Sina Weibo maps to "mj_weibo", QQ to "mj_qq", WeChat to "mj_weixin", and any other
			// platform to "qzone".
			json.put("usertype", arg0.getName().equals(SinaWeibo.NAME)?"mj_weibo":arg0.getName().equals(QQ.NAME)? "mj_qq":arg0.getName().equals(Wechat.NAME)?"mj_weixin":"qzone");
			json.put("openid", ID);
			json.put("nickname", NAME);
			json.put("opentoken", token);
			json.put("avatar", av);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = Message.obtain();
		msg.what = 3;
		msg.obj=json;
		hd.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		pd.dismiss();
		isline=false;
		// Message 7 shows the authorization failure text.
		hd.sendEmptyMessage(7);
	}
	/**
	 * Built with the activity on the main thread, so it runs on that thread and can touch views.
	 * Message codes: 3 third-party data ready, 4 no network, 5 request failed, 6 server reply, 7
	 * authorization error.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 3:
				if (isline) {
					showLoding();
				}
				// A refused phone login leaves "2" behind; this login is a third-party one.
				savePreferences("fuwuqilogin", "1");
				final JSONObject json=(JSONObject) msg.obj;
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The network is checked on the worker thread; without it message 4 is
							// sent, and a failed post sends 5.
							if (getNetConnection()) {
								try {
									HasSdk.setPublic("user_login", json,LoginActivity.this);
									String jsonData = HttpConBase.getJsonByPost(
											getResources().getString(R.string.appurl), json.toString(),
											"utf-8");
									Message msg = Message.obtain();
									msg.what = 6;
									msg.obj=jsonData;
									hd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									hd.sendEmptyMessage(5);
								}
						} else {
							hd.sendEmptyMessage(4);
						}
						}
					}).start();
				break;
			case 4:
				pd.dismiss();
				sendHandlerMessage("您的网络不给力，请检查网络!");
				break;
			case 5:
				pd.dismiss();
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(LoginActivity.this, "服务器错误!", Toast.LENGTH_SHORT).show();
				break;
			case 6://登陆结果
				pd.dismiss();
				CustomProgressDialog.stopProgressDialog();
				try{
					// A missing key or a reply that is not JSON throws JSONException and shows
					// "服务器错误!"; any preferences written before the failing key stay written.
					JSONObject j = new JSONObject((String) msg.obj);
					// "0000" means the request was handled; a status of "0" then means the server
					// refused the login and its "msg" is shown, while any other status is a
					// success.
					if (j.getString("error_code").equals("0000")) {
						if (j.getString("status").equals("0")) {
							sendHandlerMessage(j.getString("msg"));
						} else {
							String tmp =j.getString("userid");
							savePreferences("userid",tmp);
							tmp =j.getString("usertype");
							savePreferences("usertype",tmp);
							tmp =j.getString("openid");
							savePreferences("openid",tmp);
							tmp =j.getString("nickname");
							savePreferences("nickname",tmp);
							tmp =j.getString("avatar");
							savePreferences("avatar",tmp);
							tmp =j.getString("gender");
							// Gender "1" is stored as "man"; every other value, including an empty
							// one, is stored as "women".
							savePreferences("choiceSex",tmp.equals("1")?"man":"women");
							tmp =j.getString("credit");
							savePreferences("credit",tmp);
							tmp =j.getString("alipay");
							savePreferences("alipay",tmp);
							tmp =j.getString("mobile");
							savePreferences("mobile",tmp);
							tmp =j.getString("email");
							savePreferences("email",tmp);
							tmp =j.getString("created");
							savePreferences("created",tmp);
							tmp =j.getString("ip");
							savePreferences("ip",tmp);
							tmp =j.getString("sn");
							savePreferences("sn",tmp);
							tmp =j.getString("balance");
							savePreferences("balance",tmp);
							if (!getPreference("fuwuqilogin").equals("2")) {//只有在第三方登陆的时候，写入服务器用户名
								tmp =j.getString("display_psn");
								savePreferences("display_psn",tmp);
							}
							// Set after the check above, so the flag reads "1" after every
							// successful login.
							savePreferences("fuwuqilogin", "1");
							tmp =j.getString("sn");
							savePreferences("sn",tmp);
							// A profile without a mobile number goes to phone binding with the
							// same page code; otherwise the success text is shown and page picks
							// the follow-up.
							if ((getPreference("mobile")==null||getPreference("mobile").equals(""))) {	
								Intent intent = new Intent(LoginActivity.this, PhoneActivity.class);
								intent.putExtra("yema",page);
								startActivity(intent);
								overridePendingTransition(R.anim.to_right, R.anim.to_left);
							}else{
								sendHandlerMessage("登录成功!");
								// Page 2 opens MainActivity with "gofragment2" set to "2", page 5
								// only records "shouchanglogin" as "2", and any other value just
								// closes this screen.
								switch (page) {
								case 2:
									Intent it = new Intent(LoginActivity.this, MainActivity.class);
									savePreferences("gofragment2","2");
									startActivity(it);
									overridePendingTransition(R.anim.to_right, R.anim.to_left);
									break;
								case 5:
									savePreferences("shouchanglogin", "2");
									break;
								default:
									break;
								}
							}
							// Both branches finish this screen after starting the next one.
							finish();
							overridePendingTransition(R.anim.to_right, R.anim.to_left);
						}
					} else {
						// A non-"0000" error code shows the server's "error_msg".
						sendHandlerMessage(j.getString("error_msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				break;
			case 7:
				sendHandlerMessage("授权失败，请重试!");
				break;
			default:
				break;
			}
		}
	};
}
