/*
 * Registers a new account by phone number: the user first requests an SMS code, then submits the
 * phone number, the code and a password typed twice. Both requests run on worker threads. Each
 * thread posts the raw response to ChongmingHandler1, which parses it on the main thread under
 * message code 0 for the code request and code 3 for registration. A successful code request
 * starts a one-second Timer whose ticks post codes 9 and 10 to rewrite the code button, and that
 * button text blocks a second request until the countdown ends. A successful registration stores
 * the returned user fields through savePreferences and, depending on the page value passed in as
 * "yema", opens MainActivity or sets a flag before closing.
 */
package com.talvirio.mijian;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.StrUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ZhuceActivity extends BaseActivity1 {

	//标题栏左侧布局
	private LinearLayout ll_toLeft;
	//手机号输入框
	private EditText et_phone;
	//验证码输入框
	private EditText et_yanzheng;
	//密码输入框
	private EditText et_password;
	//确认密码输入框
	private EditText et_passwordagain;
	//手机号清空按钮
	private LinearLayout ll_phone_delete;
	//验证码清空按钮
	private LinearLayout ll_yanzheng_delete;
	//确认密码清空按钮
	private LinearLayout ll_passwordagain_delete;
	//密码清空按钮
	private LinearLayout ll_password_delete;
	//获取验证码按钮
	private Button bt_huoqu;
	//注册按钮
	private Button bt_zhuce;
	/**
	 * Seconds left on the resend countdown; the handler sets it to 60 and the timer thread
	 * decrements it on each tick.
	 */
	int count=0;
	/**
	 * Caller's page code from the "yema" extra, 0 if absent; after registration, 2 opens
	 * MainActivity and 5 sets the "shouchanglogin" flag.
	 */
	int page=0;
	 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置布局
		setContentView(R.layout.layout_zhuce);
		//初始化控件
		ll_toLeft=(LinearLayout) findViewById(R.id.ll_toLeft);
		et_phone=(EditText) findViewById(R.id.et_phone);
		et_yanzheng=(EditText) findViewById(R.id.et_yanzheng);
		et_password=(EditText) findViewById(R.id.et_password);
		ll_passwordagain_delete=(LinearLayout) findViewById(R.id.ll_passwordagain_delete);
		et_passwordagain=(EditText) findViewById(R.id.et_password_again);
		ll_phone_delete=(LinearLayout) findViewById(R.id.ll_phone_delete);
		ll_yanzheng_delete=(LinearLayout) findViewById(R.id.ll_yanzheng_delete);
		bt_huoqu=(Button) findViewById(R.id.bt_huoqu);
		ll_password_delete=(LinearLayout) findViewById(R.id.ll_password_delete);
		bt_zhuce=(Button) findViewById(R.id.bt_zhuce);
		//获取Intent
		Intent intent=getIntent();
		page=intent.getIntExtra("yema", page);
	    // Built once here and reused by show(), which calls isShowing on it without a null check.
	    dg=new Dialog(this,R.style.FullHeightDialog);
		//首先隐藏手机号、验证码、密码、确认密码清空按钮
		ll_passwordagain_delete.setVisibility(View.GONE);
		ll_phone_delete.setVisibility(View.GONE);
		ll_yanzheng_delete.setVisibility(View.GONE);
		ll_password_delete.setVisibility(View.GONE);
		bt_zhuce.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in this order and stop at the first failure; each of these
				// emptiness checks shows its message when StrUtil.isEmpty returns false for the
				// trimmed text.
				if(!StrUtil.isEmpty(et_phone.getText().toString().trim())){
					sendHandlerMessage("手机号不能为空!");
					return;
				}
				if(!StrUtil.isEmpty(et_yanzheng.getText().toString().trim())){
					sendHandlerMessage("验证码不能为空!");
					return;
				}
				if(!StrUtil.isEmpty(et_password.getText().toString().trim())){
					sendHandlerMessage("密码不能为空!");
					return;
				}
				// Length is measured after trim, so 6 to 24 characters pass: "abc12" (5) is
				// rejected, while a 24-character password is accepted.
				if(et_password.getText().toString().trim().length()<6){
					sendHandlerMessage("密码长度不能小于6!");
					return;
				}
				if(et_password.getText().toString().trim().length()>24){
					sendHandlerMessage("密码长度不能大于24!");
					return;
				}
				if(!StrUtil.isEmpty(et_passwordagain.getText().toString().trim())){
					sendHandlerMessage("再次输入密码不能为空!");
					return;
				}
				// On a mismatch both password fields are cleared, so the user has to retype both.
				if(!et_password.getText().toString().trim().equals(et_passwordagain.getText().toString().trim())){
					sendHandlerMessage("两次密码输入不一致!");
					et_password.setText("");
					et_passwordagain.setText("");
					return;
				}
				// The progress dialog opens before the network check, so the offline branch below
				// has to stop it again.
				CustomProgressDialog.createDialog(ZhuceActivity.this, R.string.mjload);
				if(getNetConnection()){
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject json=new JSONObject();
							try {
								// The field values are read again inside the worker thread, at the
								// moment it runs.
								json.put("mobile", et_phone.getText().toString().trim());
								json.put("smscode", et_yanzheng.getText().toString().trim());
								json.put("password", et_password.getText().toString().trim());
								json.put("nickname", "");
								// HasSdk.setPublic receives the action name and this json before
								// it is serialized, so the posted body is json as it stands after
								// that call.
								HasSdk.setPublic("local_user_register", json, ZhuceActivity.this);
								String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(),"utf-8");
								Message msg = Message.obtain();
								// Code 3 routes the raw response to the registration branch of
								// ChongmingHandler1.
								msg.what = 3;
								msg.obj = jsonData;
								ChongmingHandler1.sendMessage(msg);
							} catch (Exception e1) {
								e1.printStackTrace();
								sendHandlerMessage("数据错误!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();
				}else{
					//停止进度条
		        	CustomProgressDialog.stopProgressDialog();
		        	sendHandlerMessage("请检查您的网络是否已连接!");
				}
			}
		});
		//获取验证码
		bt_huoqu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty trimmed phone number stops the request here, before any dialog is
				// opened.
				if(et_phone.getText().toString().trim().equals("")||et_phone.getText().toString().trim()==null){
					sendHandlerMessage("请输入手机号码!");
					return;
				}
				// The button text doubles as state: while the countdown shows "重新发送Ns", a click
				// returns here, so no second code request is sent until code 10 restores the
				// label.
				if(bt_huoqu.getText().toString().trim().equals("获取验证码")){
					CustomProgressDialog.createDialog(ZhuceActivity.this, R.string.mjload);
				}else{
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Unlike registration, the network check for this request runs on the
						// worker thread.
						if(getNetConnection()){
							try {
								JSONObject json=new JSONObject();
								json.put("mobile", et_phone.getText().toString().trim());
								json.put("type", "register");
								HasSdk.setPublic("get_smscode", json, ZhuceActivity.this);
								String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(),"utf-8");
								Message msg = Message.obtain();
								// Code 0 routes the raw response to the SMS-code branch of
								// ChongmingHandler1.
								msg.what = 0;
								msg.obj = jsonData;
								ChongmingHandler1.sendMessage(msg);
								
							} catch (Exception e) {
								e.printStackTrace();
								CustomProgressDialog.stopProgressDialog();
								sendHandlerMessage("数据错误!");
							} 
						}else{
							CustomProgressDialog.stopProgressDialog();
							sendHandlerMessage("请检查您的网络是否已连接！");
						}
					}
				}).start();
			}
		});
		//确认密码清空按钮
		ll_passwordagain_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_passwordagain.setText("");
			}
		});
		//手机号清空按钮
		ll_phone_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		});
		//验证码清空按钮
		ll_yanzheng_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_yanzheng.setText("");
			}
		});
		//密码清空按钮
		ll_password_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_password.setText("");
			}
		});
		//监听手机号
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear button follows the field's length, so it stays while text remains.
				if(s.length()>0){
					ll_phone_delete.setVisibility(View.VISIBLE);
				}else{
					ll_phone_delete.setVisibility(View.GONE);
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
		//监听验证码
		et_yanzheng.addTextChangedListener(new TextWatcher() {
					
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					if(s.length()>0){
					ll_yanzheng_delete.setVisibility(View.VISIBLE);
				}else{
					ll_yanzheng_delete.setVisibility(View.GONE);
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
		//监听确认密码
				et_passwordagain.addTextChangedListener(new TextWatcher() {
							
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							if(s.length()>0){
							ll_passwordagain_delete.setVisibility(View.VISIBLE);
						}else{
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
		//监听密码
		et_password.addTextChangedListener(new TextWatcher() {
					
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					if(s.length()>0){
					ll_password_delete.setVisibility(View.VISIBLE);
				}else{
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
		//返回按钮
		ll_toLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
            	// Closes with the same slide animation as the hardware back key in onKeyDown.
            	overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			}
		});
	}
	
	 //处理网络请求结果与倒计时显示
		private Handler ChongmingHandler1 = new Handler() {
			// The field initializer creates this handler on the main thread, so these branches run
			// there and may touch views; worker threads and the timer only post messages. Codes: 0
			// is the SMS-code response, 3 the registration response, 9 a countdown tick, 10 the
			// countdown end.
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
	                try {
	                	JSONObject j=new JSONObject((String) msg.obj);
		                // Success needs error_code "0000" and status "1"; "0000" with any other
		                // status shows the server's msg in the dialog, and any other error_code
		                // shows error_msg.
		                if(j.getString("error_code").equals("0000")){
		                	if(j.getString("status").equals("1")){
			                	sendHandlerMessage("发送成功!");
			                	// count must be set before startCount, because the first tick
			                	// fires immediately and reads it.
			                	count=60;
			                	startCount();
		                	}else{
		                		show(j.getString("msg"));
		                	}
		                }else{
		                	sendHandlerMessage(j.getString("error_msg"));
		                }
					} catch (Exception e) {
						// A reply that is not JSON or lacks a key lands here, and the progress
						// dialog below is still stopped.
						e.printStackTrace();
						sendHandlerMessage("服务器错误!");
					}
	                //停止进度条
		        	CustomProgressDialog.stopProgressDialog();
				}
				if (msg.what == 3) {
					if (msg.what == 3) {
						// The dialog is stopped before parsing, so every outcome below leaves it
						// closed.
						CustomProgressDialog.stopProgressDialog();
						JSONObject j;
						String error_msg="";
						try {
							j = new JSONObject((String) msg.obj);
							if(j.getString("error_code").equals("0000")){
								// Status "0" with error_code "0000" means the server refused the
								// registration; its msg is shown and the screen stays open.
								if(j.getString("status").equals("0")){
									Toast.makeText(ZhuceActivity.this, j.getString("msg"), Toast.LENGTH_SHORT).show();
								}else{
									//注册成功
									Toast.makeText(ZhuceActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
									//将用户信息保存 
									String tmp = j.getString("userid");
									// Each getString throws if its key is missing, which jumps to
									// the catch below; fields already saved stay saved and the
									// screen does not close.
									savePreferences("userid", ""+tmp);
									//用户类型
									tmp = j.getString("usertype");
									savePreferences("usertype", ""+tmp);
									//openid
									tmp = j.getString("openid");
									savePreferences("openid", ""+tmp);
									//用户名
									tmp = j.getString("nickname");
									savePreferences("nickname", ""+tmp);
									//头像
									tmp = j.getString("avatar");
									savePreferences("avatar", ""+tmp);
									//性别
									tmp = j.getString("gender");

									// Only "1" maps to "man"; any other gender value, including
									// "0" or "", is stored as "women".
									if(tmp.equals("1")){
										tmp="man";
									}else{
										tmp="women";
									}
									savePreferences("choiceSex", ""+tmp);
									//积分
									tmp = j.getString("credit");
									savePreferences("credit", ""+tmp);
									//支付宝
									tmp = j.getString("alipay");
									savePreferences("alipay", ""+tmp);
									//手机
									tmp = j.getString("mobile");
									savePreferences("mobile", ""+tmp);
									//邮箱
									tmp = j.getString("email");
									savePreferences("email", ""+tmp);
									//注册时间
									tmp = j.getString("created");
									savePreferences("created", ""+tmp);
									//ip
									tmp = j.getString("ip");
									savePreferences("ip", ""+tmp);
									//sn
									tmp = j.getString("sn");
									savePreferences("sn", ""+tmp);
									tmp = j.getString("balance");
									savePreferences("balance", ""+tmp);
									// Page 2 opens MainActivity and sets "gofragment2"; page 5
									// only sets "shouchanglogin"; any other value, including the
									// default 0, just closes this screen.
									switch (page) {
									case 2:
										Intent it=new Intent(ZhuceActivity.this,MainActivity.class);
										savePreferences("gofragment2", "2");//跳转到Fragment2
										startActivity(it);
										overridePendingTransition(R.anim.to_right, R.anim.to_left);
										break;
									case 5:
										savePreferences("shouchanglogin", "2");//跳转到收藏
									    break;
									default:
										break;
									}
									finish();
									overridePendingTransition(R.anim.to_right, R.anim.to_left);
								}
							}else{
								error_msg=j.getString("error_msg");
								//提示错误信息
								Toast.makeText(ZhuceActivity.this, error_msg, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							sendHandlerMessage("数据解析错误");
						}
						
					}
				}
				//修改显示
				if(msg.what==9){
					// count is read when the message is handled, so the label can already reflect
					// the decrement the timer made after posting, e.g. "重新发送59s" for the first
					// tick from 60.
					bt_huoqu.setText("重新发送"+count+"s");
				}
				if(msg.what==10){
					// Restoring this exact text lets the check in the bt_huoqu listener pass
					// again.
					bt_huoqu.setText("获取验证码");
					// startCount sets timer before any code 10 can be posted.
					timer.cancel();
				}
			}
		};
		
		Dialog dg;
		/**
		 * If the dialog is already showing, the new content is dropped rather than replacing the
		 * old text.
		 */
		public void show(String content){
			if(!dg.isShowing()){
				View v=LayoutInflater.from(ZhuceActivity.this).inflate(R.layout.sharefinish, null);
				// The layout is inflated anew on each call and sized 300x180 dp, converted to
				// pixels with MainActivity.dip2px.
				dg.setContentView(v, new ViewGroup.LayoutParams(MainActivity.dip2px(ZhuceActivity.this,300),MainActivity.dip2px(ZhuceActivity.this, 180)));
				TextView body=(TextView) v.findViewById(R.id.body);
				TextView tv_yes=(TextView) v.findViewById(R.id.tv_yes);
				body.setText(content);
				
				tv_yes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dg.dismiss();
					}
				});
				dg.show();
			}
		}
		private Timer timer;
		private TimerTask timerTask;
		/**
		 * Ticks every 1000 ms, starting at once. With count 60, the ticks at 60 down to 1 post
		 * code 9, which is 60 ticks. The tick at 0 posts code 10 about 60 s after the start, and
		 * each tick then decrements count.
		 */
		public void startCount(){
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if(count>0){
						ChongmingHandler1.sendEmptyMessage(9);
					}else{
						ChongmingHandler1.sendEmptyMessage(10);
					}
					count--;
				}
			};
			timer.schedule(timerTask, 0, 1000);//每一秒执行一次
		}
		@Override
		public void onResume() {
		    super.onResume();
		    // The page name must match the one passed to onPageEnd in onPause for the page
		    // statistics to pair up.
		    MobclickAgent.onPageStart("ZhuceActivity"); //统计页面
		    MobclickAgent.onResume(this);          //统计时长
		}
		@Override
		public void onPause() {
		    super.onPause();
		    MobclickAgent.onPageEnd("ZhuceActivity"); 
		    MobclickAgent.onPause(this);
		}
		@Override
	    protected void onDestroy()
	    {
	        super.onDestroy();
	        // A countdown still running stops here with its timer thread.
	        count=0;//重置
	        if(timer!=null){
	        	timer.cancel();
	        }
	    }
	     public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only the first back-key event is handled here: it closes with the title-bar back
	        // animation and returns true to skip default handling. Repeats from a held key fall
	        // through to the superclass.
	        if ((keyCode == KeyEvent.KEYCODE_BACK)
	                && event.getRepeatCount() == 0) {
	        	finish();
            	overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	
}
