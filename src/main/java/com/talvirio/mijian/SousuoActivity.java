/*
 * Runs a search screen with a text box, a list of past search terms kept through SSDao, and a
 * panel of hot keywords fetched from the server. Submitting text from the keyboard, or tapping a
 * past or hot term, opens SousuoDetailsActivity with the term as "name" plus a "type" extra. A
 * searched or tapped past term is moved in storage by deleting it and saving it again. The history
 * list is then reread with querySS and rebuilt into a new MainSexangleAdapter1. KeyThread posts
 * the server reply to hd, which swaps in the real keyword adapter and stops the loading dialog
 * that onCreate opened.
 */
package com.talvirio.mijian;

import adapter.MainSexangleAdapter;
import adapter.MainSexangleAdapter1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.custom.vg.list.CustomListView;
import com.custom.vg.list.OnItemClickListener;
import com.custom.vg.list.OnItemLongClickListener;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.dao.SSDao;
import com.talvirio.mijian.model.keyWordsInfo;
import com.talvirio.mijian.sousuodetails.SousuoDetailsActivity;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SousuoActivity extends BaseActivity1 implements View.OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	
	EditText et_title_sousuo;
	TextView tv_cancel;
	private ImageView iv_delete;
	
	ScrollView sv_sousuo;
	private CustomListView keylv;
	LinearLayout ll_jine_delete;
	LinearLayout ll_last, ll_hot_total;
	
	private CustomListView clv;
	
	private MainSexangleAdapter adapter;
	private MainSexangleAdapter1 myadapter; 
	
	/**
	 * Parsed hot keywords. The keylv click handler reads this list by tapped position, so it must
	 * match the rows the adapter on keylv shows.
	 */
	private List<Object> keywordList;
	/**
	 * Past search terms as last returned by querySS. The history click handler reads a term from
	 * this list by its position.
	 */
	private List<String> sousouHistorylist;
	
	private SSDao ssDao;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_ss);
		
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		ll_jine_delete = (LinearLayout) findViewById(R.id.ll_jine_delete);
		et_title_sousuo = (EditText) findViewById(R.id.et_title_sousuo);
		
		ll_last = (LinearLayout) findViewById(R.id.ll_last);

		sv_sousuo = (ScrollView) findViewById(R.id.sv_sousuo);
		keylv = (CustomListView) findViewById(R.id.hclv);
		
		clv = (CustomListView) findViewById(R.id.clv);
		
		ll_hot_total = (LinearLayout) findViewById(R.id.ll_hot_total);
		
		iv_delete = (ImageView) findViewById(R.id.iv_delete);
		ssDao = SSDao.getInstance(this);
		
		iv_delete.setOnClickListener(this);
		sousouHistorylist = new ArrayList<String>();
		sousouHistorylist.clear();
		// The new list made just above is replaced by the DAO's result, so querySS decides the
		// contents. The size check below only picks whether the history block is visible; both
		// branches wire clv the same way.
		sousouHistorylist = ssDao.querySS();
		if (sousouHistorylist.size() > 0) {
			ll_last.setVisibility(View.VISIBLE);
			myadapter = new MainSexangleAdapter1(SousuoActivity.this, sousouHistorylist, "11");
			clv.setDividerHeight(10);
			clv.setDividerWidth(10);
			clv.setAdapter(myadapter);
			clv.setOnItemClickListener(this);
			clv.setOnItemLongClickListener(this);
		} else {
			myadapter = new MainSexangleAdapter1(SousuoActivity.this, sousouHistorylist, "11");
			ll_last.setVisibility(View.GONE);
			clv.setDividerHeight(10);
			clv.setDividerWidth(10);
			clv.setAdapter(myadapter);
			clv.setOnItemClickListener(this);
			clv.setOnItemLongClickListener(this);
		}
		
		// Starts empty so that hd can call clear() on it before parsing a reply.
		keywordList = new ArrayList<Object>();
		
		ll_last.setOnClickListener(this);
		
			et_title_sousuo
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView arg0, int id,
								KeyEvent event) {
							// Soft-keyboard actions can arrive with a null event, so the key code
							// is read only when an event is present. A hardware Enter comes as a
							// key down and a key up; only the key down searches.
							if (id == EditorInfo.IME_ACTION_SEND
									|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
											&& event.getAction() == KeyEvent.ACTION_DOWN)) {
								// Only non-blank input searches, and the trimmed text is what gets
								// sent, counted and stored.
								if (!et_title_sousuo.getText().toString().trim()
										.equals("")
										&& et_title_sousuo.getText().toString()
												.trim() != null) {
									// The keyboard is hidden before the details screen opens.
									InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
											.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
									Intent intent = new Intent(
											SousuoActivity.this,
											SousuoDetailsActivity.class);
									intent.putExtra("name", et_title_sousuo
											.getText().toString().trim());
									intent.putExtra("type", "1");
									startActivity(intent);
			
									// 如果要储存的不存在,则添加，如果存在，则先删除再添加,为了保持顺序
									if (ssDao.countSS(
											et_title_sousuo.getText()
													.toString().trim()) < 1) {
										ssDao.saveSS(et_title_sousuo.getText()
												.toString().trim());
									} else {
										ssDao.deleteSS(et_title_sousuo
												.getText().toString().trim());
										ssDao.saveSS(et_title_sousuo.getText()
												.toString().trim());
									}
									// The history block is shown and rebuilt after every search,
									// since the term just saved may be its first entry.
									ll_last.setVisibility(View.VISIBLE);
									sousouHistorylist.clear();
									sousouHistorylist = ssDao.querySS();
									myadapter = new MainSexangleAdapter1(SousuoActivity.this, sousouHistorylist, "11");
									clv.setDividerHeight(10);
									clv.setDividerWidth(10);
									clv.setAdapter(myadapter);
									clv.setOnItemClickListener(SousuoActivity.this);
									clv.setOnItemLongClickListener(SousuoActivity.this);
			
									// These enter and exit animations apply to the transition
									// started by startActivity above.
									overridePendingTransition(
											R.anim.to_right,
											R.anim.to_left);
			
								} else {
									sendHandlerMessage("请输入您要搜索的关键词!");
								}
							}
							// Returning false leaves the event unconsumed, so the editor's default
							// handling still runs after a search.
							return false;
						}
					});
			
			et_title_sousuo.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int start,
						int before, int count) {
					// Shows the clear button while any text remains or the change inserts
					// characters. Typing a first letter gives count 1, so it is visible.
					// Deleting the only letter leaves no text and count 0, so it is hidden.
					if (arg0.length() > 0) {
						ll_jine_delete.setVisibility(View.VISIBLE);
					} else {
						ll_jine_delete.setVisibility(View.GONE);
					}
					if (count > 0) {
						ll_jine_delete.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {

				}
			});

		ll_jine_delete.setOnClickListener(this);

		tv_cancel.setOnClickListener(this);

		// With a network, twenty placeholder entries fill the hot panel under a loading dialog
		// until hd replaces them. All twenty are the same keyWordsInfo object. Without a network
		// the panel is hidden and KeyThread never starts.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(SousuoActivity.this,
					R.string.mjload);
			List<Object> placeholderList = new ArrayList<Object>();
			keyWordsInfo info = new keyWordsInfo();
			for (int i = 0; i < 20; i++) {
				info.setKeyword("44");
				info.setType("1");
				placeholderList.add(info);
			}
			MainSexangleAdapter placeholderAdapter = new MainSexangleAdapter(
					SousuoActivity.this, placeholderList, "0");
			ll_hot_total.setVisibility(View.VISIBLE);
			keylv.setDividerHeight(10);
			keylv.setDividerWidth(10);
			keylv.setAdapter(placeholderAdapter);
			new KeyThread().start();
		} else {
			sendHandlerMessage("请检查您的网络是否已连接!");
			ll_hot_total.setVisibility(View.GONE);
		}
	}
	
	public void onResume() {
		super.onResume();
		// Page start and end are paired under the same page name in onResume and onPause, so the
		// analytics SDK can time this screen.
		MobclickAgent.onPageStart("SousuoActivity");
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SousuoActivity");
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Runs the request off the main thread and posts the raw reply to hd as what 4. On an
	 * exception it posts what 4 with no reply, which hides the hot panel and stops the loading
	 * dialog.
	 */
	class KeyThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				HasSdk.setPublic("key_word", json,
						SousuoActivity.this);
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 4;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				hd.sendEmptyMessage(4);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and can update
	 * views with what KeyThread posts.
	 */
	private Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					// Only error_code "0000" replaces the placeholder adapter. Any other code
					// hides the panel and leaves the placeholders in keylv.
					if (j.getString("error_code").equals("0000")) {
						String keywords = j
								.getString("key_word");
						keywordList.clear();
						// If parsing throws, keywordList stays the cleared empty list, so the size
						// check hides the panel and the new adapter has no rows.
						try {
							keywordList = ParseJsonCommon.parseJsonData(keywords,
									keyWordsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (keywordList.size() > 0) {
							ll_hot_total.setVisibility(View.VISIBLE);
							ll_hot_total.setVisibility(View.VISIBLE);
						} else {
							ll_hot_total.setVisibility(View.GONE);
						}
						
						adapter = new MainSexangleAdapter(SousuoActivity.this,
								keywordList, "0");
						keylv.setDividerHeight(10);
						keylv.setDividerWidth(10);
						keylv.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					} else {
						ll_hot_total.setVisibility(View.GONE);
					}
					// Attached after every reply that parses, whatever its error code. A tap
					// passes the tapped entry's own type and keyword to the details screen.
					keylv.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							keyWordsInfo keyword = (keyWordsInfo) keywordList.get(arg2);
							Intent intent = new Intent(SousuoActivity.this,
									SousuoDetailsActivity.class);
							intent.putExtra("type", keyword.getType());
							intent.putExtra("name", keyword.getKeyword());
							startActivity(intent);
							overridePendingTransition(R.anim.to_right,
									R.anim.to_left);
						}
					});

					// Long presses on hot terms are consumed and do nothing.
					keylv.setOnItemLongClickListener(new OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							return true;
						}

					});
				} catch (Exception e) {
					e.printStackTrace();
					ll_hot_total.setVisibility(View.GONE);
				} finally {
					// The loading dialog from onCreate is stopped on every what-4 message, whether
					// or not the reply parsed.
					CustomProgressDialog.stopProgressDialog();
				}
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			break;
		case R.id.ll_jine_delete:
			et_title_sousuo.setText("");
			break;
		// Clears storage and, in place, the list handed to the current myadapter, then notifies
		// that adapter. The history block stays hidden until the next search.
		case R.id.iv_delete:
			ssDao.deleteAllSS();
			sousouHistorylist.clear();
			myadapter.notifyDataSetChanged();
			ll_last.setVisibility(View.GONE);
			break;
		}
	}
	
	
	/**
	 * Only the first, non-repeated back press finishes, using the reverse slide animation. Repeats
	 * go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Long presses on past terms are consumed without any action.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// A term not found in storage is only saved, and nothing opens. A stored term is moved by
		// delete and save, the list is reread, and then the details screen opens.
		if (ssDao.countSS(sousouHistorylist.get(arg2)) < 1) {
			ssDao.saveSS(sousouHistorylist.get(arg2));
		} else {
			// The intent and the DAO calls read the term by position before clear() empties the
			// list that arg2 indexes.
			Intent intent = new Intent(
					SousuoActivity.this,
					SousuoDetailsActivity.class);
			intent.putExtra("type", "1");
			intent.putExtra("name", sousouHistorylist.get(arg2));

			ssDao.deleteSS(sousouHistorylist.get(arg2));
			ssDao.saveSS(sousouHistorylist.get(arg2));
			
			sousouHistorylist.clear();
			sousouHistorylist = ssDao.querySS();
			myadapter = new MainSexangleAdapter1(SousuoActivity.this, sousouHistorylist, "11");
			clv.setDividerHeight(10);
			clv.setDividerWidth(10);
			clv.setAdapter(myadapter);
			clv.setOnItemClickListener(this);
			clv.setOnItemLongClickListener(this);
			
			startActivity(intent);
			overridePendingTransition(R.anim.to_right,
					R.anim.to_left);
		}
	}
}
