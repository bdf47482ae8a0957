/*
 * Shows a paged list of click-earning rebate rows (rebate_type "5") fetched by JSON POST, with
 * pull-to-refresh and load-more. Worker threads build the request, post the raw reply string to
 * ClickHandler under a message code, and the handler parses it on its looper thread. The handler
 * updates goodList, page, maxPage and maxtime, and ClickAdapter reads goodList directly. listView1
 * and judgesex are assigned in initData, so initListener and both request paths rely on initData
 * having run first.
 */
package com.talvirio.mijian.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.R;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.model.FanlilistInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * @ClassName: ClickFragment.java
 * @Description: 点击赚
 */

public class ClickFragment extends BaseFragment {
	/**
	 * Found in initData; its refresh and load-more gestures drive both request paths.
	 */
	XListView listView1;
	ClickAdapter adapter;
	/**
	 * Backing list that ClickAdapter reads directly: a refresh replaces it and load-more appends
	 * to it.
	 */
	private List<Object> goodList;
	// 集合
	private List<Object> ziList;
	String gender = "";
	String userid = "";
	/**
	 * Set from page_total on every reply and compared with page to choose whether load-more stays
	 * enabled.
	 */
	private int maxPage = 0;
	private int page = 1;
	/**
	 * Set to getCreated() of the first row of a refreshed list and sent as timestamp with every
	 * later page request.
	 */
	String maxtime = "";
	LinearLayout ll_empty2;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_click_zhuan, null);
	}

	@Override
	public void initListener() {
		listView1.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (listView1.getProgressState()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Code 11 only shows the offline toast and stops the refresh header.
							if (!getNetConnection()) {
								ClickHandler.sendEmptyMessage(11);
							} else {
								try {
									// ClickThread always asks for page 1 with an empty timestamp;
									// page is reset when that page arrives (code 0), so a failed
									// refresh keeps the page the list holds.
									new ClickThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					}).start();
				}

			}

			@Override
			public void onLoadMore() {
				if (listView1.getProgressState()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (!getNetConnection()) {
								ClickHandler.sendEmptyMessage(12);
							} else {
								try {
									// page is advanced before the request and stepped back on
									// failure (codes 2 and 13); for example, page 2 asks for 3,
									// and if that fails page returns to 2.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									json.put("rebate_type", "5");// 点击赚
									HasSdk.setPublicfragment("rebate_list",
											json, getActivity());
									String jsonData = HttpConBase
											.getJsonByPost(
													getResources().getString(
															R.string.appurl),
													json.toString(), "utf-8");
									// Code 2 marks a load-more reply, so the handler appends
									// instead of replacing.
									Message msgs = Message.obtain();
									msgs.what = 2;
									msgs.obj = jsonData;
									ClickHandler.sendMessage(msgs);
								} catch (Exception e) {
									e.printStackTrace();
									// Code 13 covers a failed build or post; the handler hides the
									// dialog and steps page back.
									ClickHandler.sendEmptyMessage(13);
								}
							}
						}
					}).start();
				}
			}
		});
	}

	@Override
	public void processClick(View v) {

	}

	@Override
	public void initData() {
		ll_empty2 = (LinearLayout) getActivity().findViewById(
				R.id.ll_empty_click_2);
		listView1 = (XListView) getActivity().findViewById(R.id.listViewclick);
		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		// Offline start: binds an adapter over the empty goodList, disables load-more and shows
		// the gg background, with no request made.
		if (!getNetConnection()) {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
					Toast.LENGTH_SHORT).show();
			adapter = new ClickAdapter(getActivity());
			listView1.setAdapter(adapter);
			listView1.setPullLoadEnable(false);
			listView1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		} else {
			// This dialog is dismissed in the handler's finally for code 0, or on code 1 if
			// ClickThread throws.
			CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
			new ClickThread().start();
		}
	}

	JudgeSex judgesex;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler ClickHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply that comes after the fragment has left its activity (the user left the screen,
			// or the pager dropped this page) has nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			// Code 0 is a first-page reply. page_total is parsed before error_code is checked, so
			// a reply without it lands in the catch.
			if (msg.what == 0) {
				try {
					String info = (String) msg.obj;
					JSONObject object = new JSONObject(info);
					String error_code = object.getString("error_code");
					maxPage = Integer.parseInt(object.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String ja = object.getString("rebate");// JSONArray
						goodList.clear();
						// An empty "[]" array, or a parse failure, leaves goodList cleared, which
						// shows the ll_empty2 view.
						if (!ja.equals("[]") && ja != null) {
							try {
								goodList = ParseJsonCommon.parseJsonData(ja,
										FanlilistInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new adapter is bound on each refresh; load-more keeps this one and
						// only calls notifyDataSetChanged.
						adapter = new ClickAdapter(getActivity());
						if (goodList.size() > 0) {
							FanlilistInfo fanList = (FanlilistInfo) goodList
									.get(0);
							maxtime = fanList.getCreated();
							listView1.setVisibility(View.VISIBLE);
							ll_empty2.setVisibility(View.GONE);
						} else {
							listView1.setVisibility(View.GONE);
							ll_empty2.setVisibility(View.VISIBLE);
						}
						listView1.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView1.setAdapter(adapter);
						// Load-more is enabled only when more than one page exists; for example,
						// page_total "1" disables it.
						if (maxPage > 1) {
							listView1.setPullLoadEnable(true);
						} else {
							listView1.setPullLoadEnable(false);
						}
						listView1.stopRefresh();
						listView1.setRefreshTime(new Date().toLocaleString());
					} else {
						listView1.setBackgroundDrawable(getActivity()
								.getResources().getDrawable(R.drawable.gg));
						Toast.makeText(getActivity(),
								object.getString("error_msg"),
								Toast.LENGTH_SHORT).show();
						listView1.stopRefresh();
						listView1.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView1.setBackgroundDrawable(getActivity()
							.getResources().getDrawable(R.drawable.gg));
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView1.stopRefresh();
					listView1.setRefreshTime(new Date().toLocaleString());
				} finally {
					CustomProgressDialog.stopProgressDialog();
				}
			}

			// Code 1 means ClickThread threw before sending a reply, so only the refresh header
			// and dialog are cleared.
			if (msg.what == 1) {
				listView1.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 2) {
				try {
					String info = (String) msg.obj;
					JSONObject object = new JSONObject(info);
					String error_code = object.getString("error_code");
					maxPage = Integer.parseInt(object.getString("page_total"));
					if (error_code.equals("0000")) {
						// page is already advanced here; for example, page 3 with page_total 3
						// disables load-more.
						if (page >= maxPage) {
							listView1.setPullLoadEnable(false);
						} else {
							listView1.setPullLoadEnable(true);
						}
						String ja = object.getString("rebate");// JSONArray
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(ja,
									FanlilistInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so the outer catch shows the error toast and steps page
							// back.
							throw e;
						}
						// Appends, so rows from earlier pages stay in place; a failed parse above
						// goes to the catch below and adds nothing.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView1.stopRefresh();
						listView1.stopLoadMore();
					} else {
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Keeps page at 1 or above.
						if (page > 1) {
							page = page - 1;
						}
						listView1.stopRefresh();
						listView1.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView1.stopRefresh();
					listView1.stopLoadMore();
				}
			}

			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView1.stopRefresh();
			}

			// Offline load-more never advanced page, so only the footer needs stopping.
			if (msg.what == 12) {
				listView1.stopLoadMore();
			}

			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!",
						Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView1.stopRefresh();
				listView1.stopLoadMore();
			}
		};
	};

	/**
	 * Always requests page 1 with an empty timestamp and replies as code 0, or code 1 if building
	 * or posting throws.
	 */
	private class ClickThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("rebate_type", "5");// 点击赚
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("rebate_list", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msgs = Message.obtain();
				msgs.what = 0;
				msgs.obj = jsonData;
				ClickHandler.sendMessage(msgs);
			} catch (Exception e) {
				e.printStackTrace();
				ClickHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Row count and rows follow goodList as it stands when the list asks, so it must be notified
	 * after goodList changes.
	 */
	public class ClickAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ClickAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return goodList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClickHodler clickhodler = null;
			// A recycled view is reused only if it carries a holder tag; the three TextViews are
			// looked up again on each call either way.
			if (convertView == null || convertView.getTag() == null) {
				clickhodler = new ClickHodler();
				convertView = inflater.inflate(
						R.layout.layout_shareclick_item1, null);
				convertView.setTag(clickhodler);
			} else {
				clickhodler = (ClickHodler) convertView.getTag();
			}
			clickhodler.tv_fanxian = (TextView) convertView
					.findViewById(R.id.tv_fanxian);
			clickhodler.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			clickhodler.tv_good_title = (TextView) convertView
					.findViewById(R.id.tv_good_title);
			// Entries are cast to FanlilistInfo, which both parse paths produce.
			FanlilistInfo info = (FanlilistInfo) goodList.get(position);
			try {
				clickhodler.tv_good_title.setText(info.getTitle());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Shows the amount after a yuan sign and the click count as "点击数:N次".
			clickhodler.tv_fanxian.setText("￥" + info.getActual_money());
			clickhodler.tv_time.setText("点击数:" + info.getClick_num() + "次");
			return convertView;
		}
	}

	class ClickHodler {
		TextView tv_fanxian;
		TextView tv_time;
		TextView tv_good_title;
	}

	/**
	 * onPageStart here pairs with onPageEnd in onPause, so each visible stretch is counted as one
	 * page view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ClickFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ClickFragment"); // 统计页面
	}
}
