/*
 * Shows the user's withdrawal records as a paged pull-to-refresh list. The initial load and every
 * pull-to-refresh run NamesThread, which always requests page 1 and posts message 0. Load-more
 * threads request the next page with the timestamp saved from the first page and post message 2.
 * ChongmingHandler, running on the UI thread, replaces the list on 0, appends on 2, and handles
 * the failure codes 1, 11, 12 and 13, rolling page back after a failed load-more. MyAdapter reads
 * goodList on each call and renders each record's account, status, date and amount.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.XListView.IXListViewListener;
import com.talvirio.mijian.model.TixianInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TixianjiluActivity extends BaseActivity1 {
	private LinearLayout ll_toleft;
	/**
	 * Rows currently shown; the adapter reads this field on each call, so reassigning it in the
	 * handler is seen by later calls.
	 */
	private List<Object> goodList;
	/**
	 * One load-more page, parsed before being appended to goodList.
	 */
	private List<Object> ziList;
	MyAdapter adapter;
	private XListView listView;
	private LinearLayout ll_empty;
	/**
	 * page_total from the most recent reply; it decides whether load-more stays enabled.
	 */
	private int maxPage = 0;
	/**
	 * 1-based number of the last page loaded; it is incremented before a load-more request and
	 * decremented again if that request fails.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_tixianliebiao);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		listView = (XListView) findViewById(R.id.listView);

		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		ll_empty.setVisibility(View.GONE);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();

		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TixianjiluActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});

		// Both callbacks do nothing unless listView.getProgressState() returns true; otherwise the
		// connection check and the request run on a new thread.
		listView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// Resetting to 1 keeps later load-more requests counting from
									// the first page, since NamesThread always fetches page "1".
									page = 1;
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								ChongmingHandler.sendEmptyMessage(11);
							}
						}
					}).start();
				}
			}

			@Override
			public void onLoadMore() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// The page is incremented only when connected, so the
									// no-network message 12 needs no rollback; for example, if
									// page 2 fails with message 13, page drops back to 1 and the
									// next load-more asks for page 2 again.
									page = page + 1;
									JSONObject json = new JSONObject();
									json.put("page", page + "");
									json.put("page_size", "10");
									// Sends the created value of the newest record, saved when the
									// first page was handled.
									json.put("timestamp",
											getPreference("tixiantime"));
									HasSdk.setPublic("user_exchange_list",
											json, TixianjiluActivity.this);
									String jsonData = HttpConBase
											.getJsonByPost(
													TixianjiluActivity.this
															.getResources()
															.getString(
																	R.string.appurl),
													json.toString(), "utf-8");
									Message msg = Message.obtain();
									// Message 2 tells the handler to append rather than replace.
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);

								} catch (Exception e) {
									e.printStackTrace();
									ChongmingHandler.sendEmptyMessage(13);
								}
							} else {
								ChongmingHandler.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});

		// Without a connection an empty adapter is installed and load-more is disabled, so the
		// list shows no rows instead of waiting for a reply.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(TixianjiluActivity.this,
					R.string.mjload);
			new NamesThread().start();
		} else {
			Toast.makeText(this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(this);
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("TixianjiluActivity"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("TixianjiluActivity");
		MobclickAgent.onPause(this);
	}

	private class NamesThread extends Thread {
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("page", "1");
				json.put("page_size", "10");
				// The first page is requested with an empty timestamp.
				json.put("timestamp", "");
				HasSdk.setPublic("user_exchange_list", json,
						TixianjiluActivity.this);
				String jsonData = HttpConBase
						.getJsonByPost(TixianjiluActivity.this.getResources()
								.getString(R.string.appurl), json.toString(),
								"utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Message 1 only stops the refresh, resets page and closes the dialog; the list
				// keeps its rows.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * The if blocks are independent and each message matches at most one of them; unknown codes
	 * are ignored.
	 */
	private Handler ChongmingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();

			}
			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// page_total is parsed before error_code is checked, so a reply without it
					// goes to the catch block whatever its error_code.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = j.getString("exchanges");
						goodList.clear();
						// "[]" skips parsing and leaves goodList empty after the clear; a parse
						// failure also leaves it empty.
						if (!goods.equals("[]") && null != goods) {
							try {
								goodList = ParseJsonCommon.parseJsonData(goods,
										TixianInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Each first-page reply installs a new adapter, which later load-more
						// replies refresh through notifyDataSetChanged.
						adapter = new MyAdapter(TixianjiluActivity.this);
						if (goodList.size() > 0) {
							// The first record's created value becomes "tixiantime", the timestamp
							// sent with every later load-more request.
							TixianInfo info = (TixianInfo) goodList.get(0);
							savePreferences("tixiantime", info.getCreated());
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getResources().getColor(
								R.color.white));
						listView.setAdapter(adapter);
						CustomProgressDialog.stopProgressDialog();
						// With page_total 3, load-more is enabled; with 1 or 0, it stays off.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());

					} else {
						CustomProgressDialog.stopProgressDialog();
						listView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gg));
						page = 1;
						Toast.makeText(TixianjiluActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}

				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gg));
					page = 1;
					Toast.makeText(TixianjiluActivity.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}
			if (msg.what == 2) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");

					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// page has already been incremented, so with page_total 3, loading page 3
						// turns load-more off.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("exchanges");
						// If parsing throws, ziList stays empty and nothing is appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									TixianInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						goodList.addAll(ziList);

						adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(TixianjiluActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Undoes the increment made before the request, never going below 1.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(TixianjiluActivity.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			// Code 11 is a refresh without a network, code 12 is a load-more without a network,
			// and code 13 is a load-more request that threw.
			if (msg.what == 11) {
				Toast.makeText(TixianjiluActivity.this, "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {
				listView.stopLoadMore();
			}
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(TixianjiluActivity.this, "数据返回错误!",
						Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	};

	/**
	 * Formats epoch milliseconds as a date in the context's locale date format, so the time of day
	 * is not shown.
	 */
	public static String changeData(long times,Context context) {
		Time time = new Time();
		time.setToNow();
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long today_time = time.toMillis(false);
		return DateFormat.getDateFormat(context)
				.format(times).toString();
	}

	/**
	 * Holds one row's views; it is stored as the row's tag so that recycled rows can reuse it.
	 */
	class GoodHodler {
		Button bt_state;
		TextView tv_zhifubao;
		TextView tv_time;
		TextView tv_content;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return goodList.size();
		}

		public Object getItem(int position) {
			return goodList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			GoodHodler holder = null;
			// A recycled row is reused only if it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (GoodHodler) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.layout_tixianjilu_item, null);
				holder = new GoodHodler();
				view.setTag(holder);
			}
			holder.bt_state = (Button) view.findViewById(R.id.bt_state);
			holder.tv_zhifubao = (TextView) view.findViewById(R.id.tv_zhifubao);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			TixianInfo goodsInfo = (TixianInfo) goodList.get(position);
			holder.tv_zhifubao.setText(goodsInfo.getAlipay());
			holder.bt_state.setText(goodsInfo.getStatus());
			// The button colour is chosen from three literal status texts; any other status leaves
			// the background as it was in the layout or the recycled row.
			if (goodsInfo.getStatus().equals("已打款")) {
				holder.bt_state.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_green));
			} else if (goodsInfo.getStatus().equals("已申请")) {
				holder.bt_state.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_blue));
			} else if (goodsInfo.getStatus().equals("失败")) {
				holder.bt_state.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_gray));
			}
			// created holds seconds as a decimal string and is multiplied by 1000 into
			// milliseconds; for example "1500000000" becomes 1500000000000.
			holder.tv_time.setText(TixianjiluActivity.changeData(Long.parseLong(goodsInfo.getCreated())*1000,context));
			// The amount is shown with a fullwidth yen sign prefixed to the server's money text.
			holder.tv_content.setText("￥" + goodsInfo.getMoney());
			return view;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As in the submit screen, only the first back-key event finishes the screen and repeats
		// fall through.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			TixianjiluActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
