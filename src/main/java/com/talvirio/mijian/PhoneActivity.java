/*
 * Binds a phone number to the account in two steps: request an SMS code, then submit the number
 * with the code. Each step builds a JSON body, passes it to HasSdk.setPublic with an action name
 * and posts it to the app URL on a background thread. The reply goes to ChongmingHandler1 on the
 * main thread as what 0 for the code request or 3 for the bind. A successful code request starts a
 * Timer countdown that posts 9 each second and 10 at the end to relabel the code button.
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

public class PhoneActivity extends BaseActivity1 {
	private EditText et_phone,et_password;
	private LinearLayout ll_phone_delete,ll_password_delete , ll_toleft;
	private Button bt_send,get_yanzheng;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Holds the seconds left in the countdown. Each tick reads it and then decrements it. Starting
	 * from 60, ticks post 9 for the values 60 down to 1, and the 61st tick, about 60 s later,
	 * posts 10.
	 */
	int count = 0;
	int page = 0;//页面值
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bdphone);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		ll_phone_delete = (LinearLayout) findViewById(R.id.ll_phone_delete);
		ll_password_delete = (LinearLayout) findViewById(R.id.ll_password_delete);
		get_yanzheng=(Button)findViewById(R.id.get_yanzheng);
		bt_send = (Button) findViewById(R.id.bt_send);
		ll_toleft = (LinearLayout)findViewById(R.id.ll_toleft);
		ll_phone_delete.setVisibility(View.GONE);
		ll_password_delete.setVisibility(View.GONE);
		
		Intent intent = getIntent();
		// Defaults to 0 when the yema extra is absent. After a bind, only the value 2 changes what
		// happens.
		page = intent.getIntExtra("yema", page);//得到对应页面值
		
		ll_toleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears userid when no mobile has been saved, so leaving without binding does not
				// keep the stored userid.
				if(getPreference("mobile").equals("")||getPreference("mobile")==null)
				{
					savePreferences("userid", "");
				}
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
				
			}
		});
		
		
		ll_phone_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_phone.setText("");
			}
		});
		
		ll_password_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_password.setText("");
			}
		});
		
		et_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()>0){
					ll_phone_delete.setVisibility(View.VISIBLE);
				}else{
					ll_phone_delete.setVisibility(View.GONE);}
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
				if(s.length()>0){
					ll_password_delete.setVisibility(View.VISIBLE);
				}else{ll_password_delete.setVisibility(View.GONE);}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		get_yanzheng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(et_phone.getText().toString().trim().equals("")||et_phone.getText().toString().trim()==null){
					sendHandlerMessage("请输入手机号码!");
					return;
				}
				// A request starts only while the button shows its initial label. During the
				// countdown the label reads "重新发送Ns", so taps are ignored until what 10 restores
				// it.
				if(get_yanzheng.getText().toString().trim().equals("获取验证码")){

					// The dialog stays up until the handler's what 0 branch or one of the error
					// paths below stops it.
					CustomProgressDialog.createDialog(PhoneActivity.this,R.string.mjload);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Unlike bt_send, this path checks the network inside the worker
							// thread.
							if(getNetConnection())
							{try {
								JSONObject json = new JSONObject();
								json.put("mobile",et_phone.getText().toString().trim());
								json.put("type","bind");
								HasSdk.setPublic("get_smscode", json, PhoneActivity.this);
								String jsonData=HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
								Message msg =Message.obtain();
								msg.what=0;
								msg.obj=jsonData;
								// what 0 routes the reply to the code-request branch of the
								// handler.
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
			}
		});
		
		bt_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!StrUtil.isEmpty(et_phone.getText().toString().trim())){
					sendHandlerMessage("手机号不能为空!");
					return;
				}
				if(!StrUtil.isEmpty(et_password.getText().toString().trim())){
					sendHandlerMessage("验证码不能为空!");
					return;
				}
				// Here the network check runs on the UI thread before the worker starts.
				CustomProgressDialog.createDialog(PhoneActivity.this,R.string.mjload);
				if(getNetConnection()) 
				{
					new Thread(new Runnable() {
						@Override
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("mobile", et_phone.getText().toString().trim());
								json.put("smscode", et_password.getText().toString().trim());
								HasSdk.setPublic("user_mobile_bind", json, PhoneActivity.this);
								String jsonData=HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
								Message msg =Message.obtain();
								msg.what=3;
								msg.obj=jsonData;
								// what 3 routes the reply to the bind branch.
								ChongmingHandler1.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
								sendHandlerMessage("数据错误!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();
				}
				else
				{CustomProgressDialog.stopProgressDialog();
					sendHandlerMessage("请检查您的网络是否已连接!"); 
					return;}
				
			}
		});
	}
	
	/**
	 * Handles what 0 (code reply), 3 (bind reply), 9 (countdown tick) and 10 (countdown end), and
	 * ignores every other value. It is created on the main thread, so it may touch views.
	 */
	private Handler ChongmingHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				try{
					JSONObject j=new JSONObject((String) msg.obj);
					// error_code must be "0000" before status is read; any other code shows
					// error_msg. A missing key or non-JSON reply throws and shows the server-error
					// text instead.
					if(j.getString("error_code").equals("0000")){
					    if(j.getString("status").equals("1")){
					    	sendHandlerMessage("发送成功!");	
					    	// count must be set before startCount, because the first tick runs
					    	// immediately.
					    	count = 60;
					    	startCount();
					    }
					    else{
					    	sendHandlerMessage(j.getString("msg"));
					    }
					}else{
						
						sendHandlerMessage(j.getString("error_msg"));
						
					}
				}catch(Exception e){
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				// This sits outside the try, so the dialog closes whether the reply succeeded or
				// failed.
				CustomProgressDialog.stopProgressDialog();
			}
			
			if (msg.what==3) {
				try{
					JSONObject j=new JSONObject((String) msg.obj);
					if(j.getString("error_code").equals("0000")){
						// status "0" shows the server's msg and keeps the screen open. Any other
						// status is treated as a successful bind.
						if(j.getString("status").equals("0")){
							Toast.makeText(PhoneActivity.this,j.getString("msg"), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(PhoneActivity.this,"绑定手机成功，请尽快修改初始密码。", Toast.LENGTH_SHORT).show();
					    	savePreferences("mobile",et_phone.getText().toString().trim());//绑定成功关闭
					    	// Page 2 restarts MainActivity with gofragment2 set to "2", which its
					    	// onResume uses to select the second tab once.
					    	switch (page) {
							case 2:
								Intent it = new Intent(PhoneActivity.this,MainActivity.class);	
								savePreferences("gofragment2","2");
								startActivity(it);
								overridePendingTransition(R.anim.to_right,R.anim.to_left);
								break;

							default:
								break;
							}
					    	// Runs for every page value, so the screen always closes after a
					    	// successful bind.
					    	finish();
					    	overridePendingTransition(R.anim.to_right, R.anim.to_left);
						}
					}else{
						sendHandlerMessage(j.getString("error_msg"));
					}
					CustomProgressDialog.stopProgressDialog();
				}catch(Exception e){
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
					CustomProgressDialog.stopProgressDialog();
				}
			
			}
			
			if (msg.what == 9) {
	    			get_yanzheng.setText("重新发送"+count+"s");
	    	} 
			
			if(msg.what == 10) {
				get_yanzheng.setText("获取验证码");
	    		// Cancelling the timer stops further ticks and ends its thread. A new countdown
	    		// creates a fresh Timer and task.
	    		timer.cancel();
	    	}
		}
	};
	
	/**
	 * Creates a new Timer on each call. The task runs on the timer's thread, so it only posts
	 * messages and leaves view changes to the handler. The delay of 0 makes the first tick
	 * immediate, with later ticks every 1000 ms.
	 */
	public void startCount() {
		timer = new Timer();
    	timerTask = new TimerTask() {
	    	
    		@Override
    		public void run() {
    			if(count>0){ChongmingHandler1.sendEmptyMessage(9);}else{
    	    		ChongmingHandler1.sendEmptyMessage(10);
    	    	}
    			count--;
    		}
    	};
    
    	timer.schedule(timerTask, 0, 1000);
	}
	

	@Override
	public void onResume() {
	    super.onResume();
	    // Pairs with onPageEnd and onPause in onPause, which bracket this screen's analytics
	    // session.
	    MobclickAgent.onPageStart("PhoneActivity");
	    MobclickAgent.onResume(this);
	}
	  
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // A countdown still running stops here with its timer thread.
	    count = 0;
	    // timer stays null until the first successful code request.
	    if (timer != null) {
	    	timer.cancel();
	    }
	 }
	  
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PhoneActivity");
		MobclickAgent.onPause(this);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
            
        	// The same rule as the back arrow: userid is cleared when no mobile has been saved,
        	// then the screen closes with the same animation.
        	if(getPreference("mobile").equals("")||getPreference("mobile")==null)
			{
				savePreferences("userid", "");
			}
    		finish();
    		overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
             
             return true;
        }
        return super.onKeyDown(keyCode, event);
     }
}
