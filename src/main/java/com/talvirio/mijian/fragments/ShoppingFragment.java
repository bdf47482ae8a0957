/*
 * Shows a paged list of rebate records of type 6, fetched from the server for the user id and
 * gender that JudgeSex returns. Worker threads build a JSON request, post it and pass the raw
 * reply to ChongmingHandler under a message code. The handler parses the reply on its own thread
 * and updates the list, the empty view, the paging state and the progress dialog. Code 0 replaces
 * the list with page 1 and code 2 appends the next page; codes 1, 11, 12 and 13 report failures.
 * The fields page, maxPage and maxtime are shared by the threads and the handler, and initData
 * must run before the listener callbacks because it assigns listView2 and judgesex.
 */
package com.talvirio.mijian.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.talvirio.mijian.utils.IsPhone;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

/**
 * 购物模块
 */
public class ShoppingFragment extends BaseFragment {

	/**
	 * Supports both pull-to-refresh and pull-to-load-more through the listener set in
	 * initListener.
	 */
	XListView listView2;
	LinearLayout ll_empty;
	MyAdapter adapter;
	/**
	 * Backing list that MyAdapter reads on every call; code 0 replaces it and code 2 appends to
	 * it.
	 */
	private List<Object> goodList;
	/**
	 * Holds one load-more page after parsing, before it is appended to goodList.
	 */
	private List<Object> ziList;
	JudgeSex judgesex;
	String gender = "";
	String userid = "";
	ImageDownloader mDownloader;
	/**
	 * Set from page_total on every code 0 and code 2 reply, whatever the error_code.
	 */
	private int maxPage = 0; // 保存最大页数
	/**
	 * Last page requested. onLoadMore raises it before sending, and failure replies lower it again
	 * but never below 1. For example, loading page 2 fails, page goes back to 1, and the next pull
	 * asks for page 2 again.
	 */
	private int page = 1;
	/**
	 * Sent as the timestamp of load-more requests; set from the first item of the latest page-1
	 * reply and left unchanged when that page is empty.
	 */
	String maxtime = "";

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; initData looks its views up through the activity.
		return inflater.inflate(R.layout.layout_buy_zhuan, null);
	}

	@Override
	public void initListener() {
		listView2.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				if (listView2.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// Refresh reuses ShoppingThread, so it always reloads page 1
									// and its reply replaces the whole list through code 0.
									new ShoppingThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Code 11 shows the network toast and stops the refresh header.
								ChongmingHandler
										.sendEmptyMessage(11);
							}
						}
					}).start();
				}
			}

			public void onLoadMore() {
				if (listView2.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// Incremented on the worker thread before the request is
									// built, so a failure must roll it back in the handler.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									json.put("rebate_type", "6");
									// Called before json.toString(), so any change it makes to
									// json is part of what is sent.
									HasSdk.setPublicfragment("rebate_list",
											json, getActivity());
									String jsonData = HttpConBase
											.getJsonByPost(
													getResources().getString(
															R.string.appurl),
													json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// Code 13 covers any exception from building or sending this
									// request; the handler lowers page again.
									ChongmingHandler
											.sendEmptyMessage(13);

								}
							} else {
								// Code 12 only stops the load-more footer; page was not raised on
								// this branch, so nothing is rolled back.
								ChongmingHandler
										.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});
	}

	@Override
	public void initData() {
		// Found through the activity, not the fragment root, so both views must be in the
		// activity's view tree when this runs.
		ll_empty = (LinearLayout) getActivity().findViewById(
				R.id.ll_empty_buy);
		listView2 = (XListView) getActivity().findViewById(
				R.id.listViewbuy);
		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		// When online, the dialog opened here is closed by the handler, either in the code 0
		// finally block or for code 1.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),
					R.string.mjload);
			new ShoppingThread().start();
		} else {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
					.show();
			// When offline, an adapter over the empty goodList is still set, load-more is turned
			// off and the gg background is shown.
			adapter = new MyAdapter(getActivity());
			listView2.setAdapter(adapter);
			listView2.setPullLoadEnable(false);
			listView2.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}
	}

	@Override
	public void processClick(View v) {

	}

	/** 去请求服务器获取数据 */
	private class ShoppingThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("rebate_type", "6");
				// This thread always requests page 1, whatever the page field holds. The code 0
				// reply resets page to 1 so the counter matches.
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("rebate_list", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				// Code 0 is sent for any reply string; parse problems are handled in the handler,
				// and only exceptions thrown here lead to code 1.
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Code 1 stops the refresh header and closes the dialog, with no toast.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 消息机制处理界面
	 * 
	 */
	private Handler ChongmingHandler = new Handler() {
		// The Handler is built without a Looper argument, so it runs on the looper of the thread
		// that created the fragment; the worker threads rely on this to hand UI work back.
		@Override
		public void handleMessage(android.os.Message msg) {
			// A reply that comes after the fragment has left its activity (the user left the screen,
			// or the pager dropped this page) has nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					// Parsed before error_code is checked, so a missing or non-numeric page_total
					// sends even a 0000 reply to the catch block.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = j.getString("rebate");
						// Cleared before parsing, so an empty rebate array or a parse failure
						// leaves the list empty and the empty view visible.
						goodList.clear();
						if (!goods.equals("[]") && goods != null) {
							try {
								goodList = ParseJsonCommon.parseJsonData(goods,
										FanlilistInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new adapter is set on every full load; later appends only need
						// notifyDataSetChanged, because the adapter reads the goodList field.
						adapter = new MyAdapter(getActivity());
						if (goodList.size() > 0) {
							FanlilistInfo info = (FanlilistInfo) goodList
									.get(0);
							maxtime = info.getCreated();
							listView2.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView2.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView2.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView2.setAdapter(adapter);
						// For example, page_total "3" turns load-more on and "1" turns it off.
						if (maxPage > 1) {
							listView2.setPullLoadEnable(true);
						} else {
							listView2.setPullLoadEnable(false);
						}
						listView2.stopRefresh();
						listView2.setRefreshTime(new Date().toLocaleString());
					} else {
						// On a non-0000 code the current rows stay as they are and only the
						// background and a toast change.
						listView2.setBackgroundDrawable(getActivity()
								.getResources().getDrawable(R.drawable.gg));
						Toast.makeText(getActivity(),
								"数据返回错误!",
								Toast.LENGTH_SHORT).show();
						listView2.stopRefresh();
						listView2.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView2.setBackgroundDrawable(getActivity()
							.getResources().getDrawable(R.drawable.gg));
					Toast.makeText(getActivity(),
							"数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView2.stopRefresh();
					listView2.setRefreshTime(new Date().toLocaleString());
				} finally {
					// Runs on every code 0 path, so the dialog from initData or a refresh is
					// always closed.
					CustomProgressDialog.stopProgressDialog();
				}
			}
			if (msg.what == 1) {
				listView2.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 2) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// For example, with page 3 and page_total 3 the footer is turned off,
						// because no further page exists.
						if (page >= maxPage) {
							listView2.setPullLoadEnable(false);
						} else {
							listView2.setPullLoadEnable(true);
						}
						String goods = j.getString("rebate");
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									FanlilistInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so that the outer catch lowers page and the same page can
							// be requested again.
							throw e;
						}
						// Appended to the list the current adapter reads, so the new rows appear
						// after notifyDataSetChanged.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView2.stopRefresh();
						listView2.stopLoadMore();
					} else {
						Toast.makeText(getActivity(),
								"数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Rolls back the increment made in onLoadMore.
						if (page > 1) {
							page = page - 1;
						}
						listView2.stopRefresh();
						listView2.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),
							"数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView2.stopRefresh();
					listView2.stopLoadMore();
				}
			}
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
						.show();
				listView2.stopRefresh();
			}
			if (msg.what == 12) {
				listView2.stopLoadMore();
			}
			// Same rollback as code 2 failures, and the dialog is also closed in case this follows
			// a refresh.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(),
						"数据返回错误!", Toast.LENGTH_SHORT)
						.show();
				if (page > 1) {
					page = page - 1;
				}
				listView2.stopRefresh();
				listView2.stopLoadMore();
			}
		}
	};

	/**
	 * 自定义适配器
	 */
	public class MyAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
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

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// One ImageDownloader, created on first use, is shared by all rows.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			View view = null;
			GoodHodler holder = null;

			// A convertView is reused only when it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (GoodHodler) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.ll_buy_item, null);
				holder = new GoodHodler();
				view.setTag(holder);
			}
			// Child views are looked up again on every call, even for a reused row.
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_shop_name = (TextView) view
					.findViewById(R.id.tv_shop_name);
			holder.tv_status = (TextView) view.findViewById(R.id.tv_status);
			holder.tv_fukuanjine = (TextView) view
					.findViewById(R.id.tv_fukuanjine);
			holder.tv_xiaoguyugu = (TextView) view
					.findViewById(R.id.tv_xiaoguoyugu);
			holder.tv_jiesuanjine = (TextView) view
					.findViewById(R.id.tv_jiesuanjine);
			holder.tv_shijifanxian = (TextView) view
					.findViewById(R.id.tv_shijifanxian);
			holder.tv_createtime = (TextView) view
					.findViewById(R.id.tv_createtime);
			holder.tv_jiesuantime = (TextView) view
					.findViewById(R.id.tv_jiesuantime);
			FanlilistInfo goodsInfo = (FanlilistInfo) goodList.get(position);

			// The URL tag lets the download callback find the row by tag. If the row has since
			// been reused for another URL, findViewWithTag misses it and the bitmap is dropped.
			holder.iv_image.setTag(goodsInfo.getAvatar());
			holder.iv_image.setImageResource(R.drawable.ic_launcher);
			mDownloader.imageDownload(goodsInfo.getAvatar(), holder.iv_image,
					"/yiqi/mj", getActivity(),
					new OnImageDownload() {
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							ImageView iv = (ImageView) listView2
									.findViewWithTag(c_url);
							if (iv != null) {
								iv.setImageBitmap(bitmap);
								// The tag is cleared after the bitmap is set, so a later callback
								// for the same URL cannot match this view again.
								iv.setTag("");
							}
						}
					});
			holder.tv_title.setText(goodsInfo.getTitle());
			holder.tv_shop_name.setText(goodsInfo.getStore_name());
			// Status "-1", "0" and "1" each set the badge text, the badge colour, the amounts and
			// whether the settlement time is shown.
			if (goodsInfo.getStatus().equals("-1")) {
				holder.tv_jiesuantime.setVisibility(View.GONE);
				holder.tv_status.setText("已失效");
				holder.tv_status.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_gray));
				holder.tv_fukuanjine.setText("￥" + goodsInfo.getPayment_money());
				holder.tv_xiaoguyugu.setText("￥" + goodsInfo.getResult_money());
				// For a record with status "-1", the settled amount and the actual cashback are
				// shown as "-".
				holder.tv_jiesuanjine.setText("-");
				holder.tv_shijifanxian.setText("-");
			} else if (goodsInfo.getStatus().equals("0")) {
				holder.tv_jiesuantime.setVisibility(View.GONE);
				holder.tv_status.setText("已付款");
				holder.tv_status.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_blue));
				holder.tv_fukuanjine.setText("￥" + goodsInfo.getPayment_money());
				holder.tv_xiaoguyugu.setText("￥" + goodsInfo.getResult_money());
				holder.tv_jiesuanjine
						.setText("￥" + goodsInfo.getAccounts_money());
				holder.tv_shijifanxian.setText("￥"
						+ goodsInfo.getActual_money());
			} else if (goodsInfo.getStatus().equals("1")) {
				holder.tv_jiesuantime.setVisibility(View.VISIBLE);
				holder.tv_status.setText("已结算");
				holder.tv_status.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_green));
				try {
					// rebate_time is read as seconds and multiplied by 1000 for IsPhone.changData;
					// for example, "1000" becomes 1000000 ms. A non-numeric value leaves the text
					// unchanged.
					holder.tv_jiesuantime.setText("结算时间:"
							+ IsPhone.changData(Long.parseLong(goodsInfo
									.getRebate_time()) * 1000L));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				holder.tv_fukuanjine.setText("￥" + goodsInfo.getPayment_money());
				holder.tv_xiaoguyugu.setText("￥" + goodsInfo.getResult_money());
				holder.tv_jiesuanjine
						.setText("￥" + goodsInfo.getAccounts_money());
				holder.tv_shijifanxian.setText("￥"
						+ goodsInfo.getActual_money());
			}
			try {
				// created uses the same seconds-to-milliseconds conversion as rebate_time.
				holder.tv_createtime.setText("创建时间:"
						+ IsPhone.changData(Long.parseLong(goodsInfo
								.getCreated()) * 1000L));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	/**
	 * Holds a row's child views so getView can reach them through the row tag.
	 */
	class GoodHodler {
		ImageView iv_image;
		TextView tv_title;
		TextView tv_shop_name;
		TextView tv_status;

		TextView tv_fukuanjine;// 付款金额
		TextView tv_xiaoguyugu;
		TextView tv_jiesuanjine;// 结算金额
		TextView tv_shijifanxian;// 实际返现
		TextView tv_createtime;// 创建时间
		TextView tv_jiesuantime;// 结算时间
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking in Umeng analytics is paired with onPageEnd in onPause, under the same
		// page name.
		MobclickAgent.onPageStart("ShoppingFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShoppingFragment");
	}
}
