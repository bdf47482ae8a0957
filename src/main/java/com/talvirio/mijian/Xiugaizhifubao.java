/*
 * Lets the user change the linked Alipay account. It fills the field from the stored "alipay"
 * preference, requests an SMS code for the typed phone number, and then posts the new account
 * together with that code. Network calls run on plain threads and pass their raw JSON replies to
 * ChongmingHandler1 as message codes, and the parsing and widget updates happen there. A
 * successful code request starts a one-second Timer that counts the shared count field down and
 * relabels the code button. A successful update stores the returned profile fields in preferences
 * and closes the screen.
 */
package com.talvirio.mijian;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.IsPhone;
import com.talvirio.mijian.utils.StrUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Xiugaizhifubao extends BaseActivity1 implements OnClickListener
{

	private LinearLayout ll_toleft;
	private EditText et_phone;
	private LinearLayout ll_phone_delete;
	private EditText et_yanzheng;
	private LinearLayout ll_yanzheng_delete;
	private Button bt_getyanzheng;
	private EditText et_zhifubao;
	private LinearLayout ll_zhifubaodelete;
	private Button bt_tijiao;
	/**
	 * Seconds left before another code can be requested. It is set to 60 by a successful SMS
	 * reply, decremented by the timer task on the Timer's thread, read by the handler for the
	 * label, and zeroed in onDestroy.
	 */
	int count=0;
	/**
	 * A new Timer is created by each startCount call and cancelled when message 10 is handled or
	 * the activity is destroyed.
	 */
	private Timer timer;
	private TimerTask timerTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_bdzhifubao);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		et_phone = (EditText) findViewById(R.id.et_phone);
		ll_phone_delete = (LinearLayout) findViewById(R.id.ll_phone_delete);
		et_yanzheng = (EditText) findViewById(R.id.et_yanzheng);
		ll_yanzheng_delete = (LinearLayout) findViewById(R.id.ll_yanzheng_delete);
		bt_getyanzheng = (Button) findViewById(R.id.bt_getyanzheng);
		et_zhifubao = (EditText) findViewById(R.id.et_zhifubao);
		et_zhifubao.setText(getPreference("alipay"));
		ll_zhifubaodelete = (LinearLayout) findViewById(R.id.ll_zhifubao_delete);
		bt_tijiao = (Button) findViewById(R.id.bt_tijiao);
		bt_tijiao.setOnClickListener(this);
		// The phone and code fields start empty, so their clear buttons start hidden.
		ll_phone_delete.setVisibility(View.GONE);
		ll_yanzheng_delete.setVisibility(View.GONE);
		if (et_zhifubao.getText().toString().trim().length()>0) {
			ll_zhifubaodelete.setVisibility(View.VISIBLE);
		}else {
			ll_zhifubaodelete.setVisibility(View.GONE);
		} 
		bt_getyanzheng.setOnClickListener(this);
		// Each field's watcher shows its clear button only while the field holds text. The clear
		// buttons set the text to "", which fires the watcher again and hides the button.
		et_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>0) {
					ll_phone_delete.setVisibility(View.VISIBLE);
				}else {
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
				if (s.length()>0) {
					ll_yanzheng_delete.setVisibility(View.VISIBLE);
				}else {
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
		et_zhifubao.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length()>0) {
					ll_zhifubaodelete.setVisibility(View.VISIBLE);
				}else {
					ll_zhifubaodelete.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		ll_phone_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_phone.setText("");
				
			}
		});
		ll_zhifubaodelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_zhifubao.setText("");
				
			}
		});
		ll_yanzheng_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				et_yanzheng.setText("");
				
			}
		});
		// The back arrow leaves the screen the same way as the back key, with the same slide
		// animation.
		ll_toleft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false;
	    // Only the first back press (repeat count 0) is handled here. Held-key repeats and all
	    // other keys go to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	    {
	    	finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
	        result = true;
	    }
	    else
	    {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	// 0: SMS code reply, 3: update reply, 9/10: countdown tick / countdown end
	@SuppressLint("HandlerLeak")
	private Handler ChongmingHandler1 = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// A reply counts as sent only when error_code is "0000" and status is "1", and only
			// then does the 60-second countdown start. Any other status shows the server's msg,
			// another error_code shows error_msg, and a reply that fails to parse shows a fixed
			// text. The progress dialog is stopped after every branch.
			if (msg.what == 0) 
			{
				try 
				{
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) 
					{
						if (j.getString("status").equals("1")) 
						{
							sendHandlerMessage("发送成功!");
							count = 60;
						   startCount();
						}else {
							sendHandlerMessage(j.getString("msg"));
						}
					}else 
					{
						sendHandlerMessage(j.getString("error_msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHandlerMessage("服务器错误!");
				}
				CustomProgressDialog.stopProgressDialog();
			}
			// Reply to the update request. The dialog is stopped first, so it closes whether the
			// update succeeded or failed.
			if (msg.what == 3) 
			{
				if (msg.what == 3) 
				{
				CustomProgressDialog.stopProgressDialog();
				try
				{
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) 
					{
						if (j.getString("status").equals("0")) 
						{
							Toast.makeText(Xiugaizhifubao.this, j.getString("msg"), Toast.LENGTH_SHORT).show();
						}else 
						{
							Toast.makeText(Xiugaizhifubao.this, "修改成功!",Toast.LENGTH_SHORT).show();
							String tmp;
							// getString throws when a key is missing. The catch then runs, the
							// keys saved before that point stay saved, and the screen stays open.
							tmp = j.getString("userid");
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
							// A gender of "1" is stored as "man" and any other value, such as "0"
							// or "2", as "women", under the key choiceSex.
							if (tmp.equals("1")) 
							{
								tmp = "man";
							}else {
								tmp = "women";
							}
							savePreferences("choiceSex",tmp);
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
							// Preferences are written before finish, so the next screen already
							// reads the new alipay and balance.
							finish();
							overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
							finish();
						}
					}else 
					{
						String error_msg = j.getString("error_msg");
						sendHandlerMessage(error_msg);
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
					sendHandlerMessage("数据解析错误");
				}
			}
		}	
			// Message 9 shows the remaining seconds. The label reads count when the message is
			// handled, so it may already be one lower than at send time. Message 10 restores the
			// idle label and stops the timer.
			if (msg.what == 9) {
				bt_getyanzheng.setText("重新发送" + count +"s");
			}
			if (msg.what == 10) {
				bt_getyanzheng.setText("获取验证码" );
				timer.cancel();
			}
		};
	}; 
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) {
		case R.id.bt_getyanzheng:
			if (et_phone.getText().toString().trim().equals("") || et_phone.getText().toString().trim()==null) {
				sendHandlerMessage("请输入手机号码!");	
			}else {
				// A request is sent only while the button shows its idle label. During a countdown
				// the label differs, so taps do nothing until message 10 restores it.
				if (bt_getyanzheng.getText().toString().trim().equals("获取验证码")) {
					CustomProgressDialog.createDialog(Xiugaizhifubao.this, R.string.mjload);
					// The network call runs off the main thread. Its reply comes back as message
					// 0, and a failure stops the dialog from this thread.
					new Thread(new Runnable() 
					{						
						public void run() 
						{
							if (getNetConnection()) 
							{
								try
								{
									JSONObject json = new JSONObject();
									json.put("mobile",et_phone.getText().toString().trim());
									json.put("type","bind_alipay");
									// The request body is passed to HasSdk.setPublic with the
									// action get_smscode and the type bind_alipay before it is
									// posted.
									HasSdk.setPublic("get_smscode", json, Xiugaizhifubao.this);
									// The JSON is posted as a UTF-8 string to the URL held in the
									// appurl string resource.
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 0;
									msg.obj = jsonData;
									ChongmingHandler1.sendMessage(msg);
								} catch (Exception e) 
								{
									e.printStackTrace();
									CustomProgressDialog.stopProgressDialog();
									sendHandlerMessage("数据错误!");
								}
							}
							else
							{
								CustomProgressDialog.stopProgressDialog();
								sendHandlerMessage("请检查您的网络是否已连接！");
							}
						}
					}).start();
				}
			}
			
			break;

		case R.id.bt_tijiao:
			// The checks run in order, and the first one that fires shows its message and ends the
			// click. The update is sent only when none fire, and the last check runs the Alipay
			// value through IsPhone.isEmail.
			if (!StrUtil.isEmpty(et_phone.getText().toString().trim())) {
				sendHandlerMessage("手机号不能为空!");	
			}else 
				if (!StrUtil.isEmpty( et_yanzheng.getText().toString().trim())) {
				sendHandlerMessage("验证码不能为空!");	
				}else 
					if (!StrUtil.isEmpty(et_zhifubao.getText().toString().trim())) {
					sendHandlerMessage("支付宝不能为空!");	
					}else 
						if (!IsPhone.isEmail(et_zhifubao.getText().toString().trim())) {
				sendHandlerMessage("支付宝格式错误!");	
				}else {
					CustomProgressDialog.createDialog(Xiugaizhifubao.this, R.string.mjload);
					new Thread(new Runnable() 
					{	
						public void run() 
						{
							if (getNetConnection())
							{
								try
								{
									// The update body carries only the new alipay value and the
									// SMS code. The phone number is not sent again, and the action
									// user_info is added by HasSdk.setPublic.
									JSONObject json = new JSONObject();
									json.put("type", "update");
									json.put("alipay",et_zhifubao.getText().toString().trim());
									json.put("smscode",et_yanzheng.getText().toString().trim());
									HasSdk.setPublic("user_info", json, Xiugaizhifubao.this);
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 3;
									msg.obj = jsonData;
									// The reply goes to the handler as message 3. On an exception
									// the dialog is closed from this thread and no message 3 is
									// sent.
									ChongmingHandler1.sendMessage(msg);
								} catch (Exception e) 
								{
									e.printStackTrace();
									sendHandlerMessage("修改失败!");
									CustomProgressDialog.stopProgressDialog();
								}
							}
							else
							{
								sendHandlerMessage("请检查您的网络设置是否已连接!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();
			
		}
			break;
		default:
			break;
		}
	}
	/**
	 * Schedules a task with no delay and a 1000 ms period. With count at 60, the first 60 ticks
	 * send message 9. The tick that finds count at 0 sends message 10, about a minute later, and
	 * the timer is cancelled when that message is handled.
	 */
	public void startCount()
	{
	        timer = new Timer();
	        timerTask = new TimerTask() 
	        {
	            @Override
	            public void run()
	            {
	                if(count>0)
	                {
	                   ChongmingHandler1.sendEmptyMessage(9);
	                }
	                else
	                {
	                   ChongmingHandler1.sendEmptyMessage(10);
	                }
	                // The decrement runs after the message is posted. The handler can therefore
	                // display a value already reduced by this tick.
	                count--;
	            }
	        };
	        timer.schedule(timerTask,0 ,1000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops here with its timer thread.
		count = 0;
		// The timer is null if no code was ever requested on this screen.
		if (timer != null) {
			timer.cancel();
		}
	}
}
