/*
 * Lets the user edit their nickname. The form is prefilled from the stored preference and checked
 * on submit, then a worker thread posts an update request to the app's server URL. The worker
 * hands the raw response string to the hd Handler with what 10. The handler parses it on the main
 * thread, writes the returned user fields back into preferences and closes the screen on success.
 * The progress dialog opened on submit is closed by whichever path ends the request: the handler
 * after parsing, or the worker's own error branches.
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

public class XiugaiNickname extends BaseActivity1 {
	private LinearLayout ll_toleft;
	private EditText et_nicheng;
	private LinearLayout ll_nicheng_delete;
	private Button bt_tijiao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_xgnc);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		et_nicheng = (EditText) findViewById(R.id.et_nicheng);
		// Prefill with the stored nickname and put the cursor after its last character, so the
		// user can keep typing or backspace from the end.
		et_nicheng.setText(getPreference("nickname"));
		et_nicheng.setSelection(getPreference("nickname").length());
		ll_nicheng_delete = (LinearLayout) findViewById(R.id.ll_nicheng_delete);
		bt_tijiao = (Button) findViewById(R.id.bt_tijiao);
		bt_tijiao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in order and the first match wins, so each tap shows at most one
				// message, and a request starts only when every check falls through to the last
				// branch.
				if(!StrUtil.isEmpty(et_nicheng.getText().toString().trim())){
					sendHandlerMessage("昵称不能为空!");
				}else if(et_nicheng.getText().toString().trim().length()>20){
					sendHandlerMessage("昵称长度不能大于20!");
				}else{
					// The dialog is opened on the UI thread before the worker starts, and every
					// exit of the worker or the handler below has to stop it.
					CustomProgressDialog.createDialog(XiugaiNickname.this, R.string.mjload);
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							// Connectivity is checked inside the worker, so when offline the
							// dialog opens first and is then stopped in the else branch.
							if (getNetConnection()) {
								try {
									JSONObject json = new JSONObject();
									// The body carries the action type and the trimmed nickname;
									// HasSdk.setPublic receives the same object before toString
									// runs, so the posted body is the object as it stands after
									// that call.
									json.put("type", "update");
									json.put("nickname", et_nicheng.getText().toString().trim());
									HasSdk.setPublic("user_info", json, XiugaiNickname.this);
									String jsonData = HttpConBase.getJsonByPost(
											getResources().getString(R.string.appurl), json.toString(),"utf-8");
									// Only the raw response leaves this thread; parsing and
									// preference writes happen in hd on the main thread.
									Message msg = Message.obtain();
									msg.what = 10;
									msg.obj = jsonData;
									hd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									sendHandlerMessage("修改失败!");
									CustomProgressDialog.stopProgressDialog();
								}
							} else {
								sendHandlerMessage("请检查您的网络设置是否已连接!");
								CustomProgressDialog.stopProgressDialog();
							}
						}
					}).start();		
				}
				
				
			}
		});

		ll_nicheng_delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Emptying the field also fires the watcher below, which hides this clear button.
				et_nicheng.setText("");
			}
		});

		et_nicheng.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				// The clear button follows the field's length, so it stays while text remains.
				if (s.length() > 0) {
					ll_nicheng_delete.setVisibility(View.VISIBLE);
				} else {
					ll_nicheng_delete.setVisibility(View.GONE);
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

		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The back arrow leaves without saving and uses the same slide-out animation as
				// the back key and a successful save.
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			}
		});
	}

	/**
	 * Handles the server response to the nickname update and stores the returned user data.
	 */
	Handler hd = new Handler() {
		// Built with the no-argument constructor while the activity is constructed, so
		// handleMessage runs on the main looper, where views and finish may be touched.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					// Two levels: error_code "0000" means the call went through, then status "0"
					// means the server refused; its msg is shown and the screen stays open, while
					// any other status counts as success.
					if(j.getString("error_code").equals("0000")){
						if(j.getString("status").equals("0")){
							sendHandlerMessage(j.getString("msg"));
						}else{
							sendHandlerMessage("修改成功!");
							// Each getString throws if its key is missing, which jumps to the
							// catch below; keys saved before that point stay written.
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
							// Gender is stored as a word: "1" becomes "man", and every other
							// value, such as "0" or "2", becomes "women".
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
				// Runs after success, refusal and parse failure alike, so the dialog opened on
				// submit closes once a what-10 message arrives.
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
		// Start and end use the same page label so the analytics SDK pairs them into one visit of
		// this screen.
		MobclickAgent.onPageStart("XiugaiNickname");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("XiugaiNickname");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled here; repeats from a held key fall through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
