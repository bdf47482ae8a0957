/*
 * Shows a paged list of rebate records that it fetches from the server with JSON POST requests.
 * The first load and pull-to-refresh run NamesThread, which asks for page 1 and posts the reply to
 * ChongmingHandler as message 0. Load-more raises page on a worker thread and posts the reply as
 * message 2. The handler runs on the main thread, parses the reply, and then either replaces or
 * appends goodList, which MyAdapter draws in one of two row layouts. The handler and the worker
 * threads share page and maxPage, and a failed load-more moves page back so the same page is asked
 * for again.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.model.FanliInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.IsPhone;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

public class FanxianListActivity extends BaseActivity1 {
	private XListView listView;
	MyAdapter adapter;
	private LinearLayout ll_toleft;
	private LinearLayout ll_empty;
	ImageDownloader mDownloader;
	/**
	 * Backs the adapter. A refresh replaces it with a new parsed list, while load-more appends to
	 * it.
	 */
	private List<Object> goodList;
	/**
	 * Holds one page of load-more results until they are appended to goodList.
	 */
	private List<Object> ziList;
	/**
	 * Total page count from the server's page_total. It is updated by both the refresh and
	 * load-more replies and decides whether pull-to-load stays enabled.
	 */
	private int maxPage = 0;
	/**
	 * The last page requested. Load-more raises it before sending the request, and every failure
	 * path lowers it again but never below 1.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fanxiandingdan);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		listView = (XListView) findViewById(R.id.listView);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		ll_empty.setVisibility(View.GONE);
		ll_toleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FanxianListActivity.this.finish();
				FanxianListActivity.this.overridePendingTransition(
						R.anim.in_from_left, R.anim.out_of_right);
			}
		});
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A request starts only when listView.getProgressState() returns true; otherwise
				// the pull does nothing here.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// Resetting to 1 here means a later load-more continues from
									// page 2.
									page = 1;
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Message 11 shows the offline toast and closes the refresh
								// header.
								ChongmingHandler.sendEmptyMessage(11);
							}
						};
					}).start();
				}
			}

			@Override
			public void onLoadMore() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// Raised before the request, so from page 1 this asks for page
									// 2. If it fails, message 13 or the handler moves page back to
									// 1.
									page = page + 1;
									JSONObject json = new JSONObject();
									json.put("page", page + "");
									json.put("page_size", "10");
									// Sends the created value saved from the first record of the
									// last good refresh, whereas NamesThread always sends an empty
									// timestamp.
									json.put("timestamp",
											getPreference("fanlitime"));
									HasSdk.setPublic("rebate_list", json,
											FanxianListActivity.this);
									String jsonData = HttpConBase
											.getJsonByPost(
													getResources().getString(R.string.appurl),
													json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// Any exception, network ones included, becomes message 13,
									// which moves page back.
									ChongmingHandler.sendEmptyMessage(13);
								}
							} else {
								// page was not raised on this path, so only the load-more footer
								// needs to stop.
								ChongmingHandler.sendEmptyMessage(12);
							}
						};
					}).start();
				}
			}
		});
		// The first load shows a progress dialog. When offline, an empty adapter is attached
		// instead, load-more is turned off and the background image is shown.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(this, R.string.mjload);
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

	/**
	 * Reads the outer goodList field on each call, so it sees the list even after the handler
	 * replaces it. A new instance is made on every successful refresh.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			final GoodHodler holder;
			// Created on the first getView call and then shared by all rows.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// A recycled view is reused only if it carries a holder tag.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (GoodHodler) view.getTag();
			} else {
				view = inflater.inflate(R.layout.layout_fanxiandingdan_item,
						null);
				holder = new GoodHodler();
				view.setTag(holder);
			}
			// The views are looked up on every call, including recycled rows.
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_fukuanjine = (TextView) view
					.findViewById(R.id.tv_fukuanjine);
			holder.tv_xiaoguoyugu = (TextView) view
					.findViewById(R.id.tv_xiaoguoyugu);
			holder.tv_fanxianbilv = (TextView) view
					.findViewById(R.id.tv_fanxianbilv);
			holder.tv_jiesuanjine = (TextView) view
					.findViewById(R.id.tv_jiesuanjine);
			holder.tv_createtime = (TextView) view
					.findViewById(R.id.tv_createtime);
			holder.tv_jiesuantime = (TextView) view
					.findViewById(R.id.tv_jiesuantime);
			holder.ll_first = (LinearLayout) view.findViewById(R.id.ll_first);
			holder.ll_second = (LinearLayout) view.findViewById(R.id.ll_second);
			holder.tv_shijifanxian = (TextView) view
					.findViewById(R.id.tv_shijifanxian);
			holder.bt_yijiesuan = (Button) view.findViewById(R.id.bt_yijiesuan);
			holder.tv_good_title = (TextView) view
					.findViewById(R.id.tv_good_title);
			holder.tv_dianjinumber = (TextView) view
					.findViewById(R.id.tv_dianjinumber);
			holder.tv_fanxian = (TextView) view.findViewById(R.id.tv_fanxian);
			holder.tv_jiezhitime = (TextView) view
					.findViewById(R.id.tv_jiezhitime);

			// Type "0" shows the ll_first block and any other type shows ll_second. Both blocks
			// live in the same item layout, and only their visibility changes.
			final FanliInfo goodsInfo = (FanliInfo) goodList.get(position);
			if (goodsInfo.getType().equals("0")) {
				holder.ll_first.setVisibility(View.VISIBLE);
				holder.ll_second.setVisibility(View.GONE);
				// Tagging the ImageView with the URL lets the callback find it with
				// findViewWithTag. A recycled row gets a new tag, so a late download for its old
				// URL finds no view, and the placeholder shows until then.
				holder.iv_image.setTag(goodsInfo.getAvatar());
				holder.iv_image.setImageResource(R.drawable.ic_launcher);
				mDownloader.imageDownload(goodsInfo.getAvatar(),
						holder.iv_image, "/meiyin/baoyouhui",
						FanxianListActivity.this, new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {
								ImageView imageView = (ImageView) listView
										.findViewWithTag(c_url);
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
									// Clearing the tag stops a later download with the same URL
									// from matching this view again.
									imageView.setTag("");
								}
							}
						});
				
				holder.bt_yijiesuan
						.setText(goodsInfo.getStatus());
				// The button background is picked by comparing the status text with fixed strings.
				// Only the settled status shows the settlement time.
				if (goodsInfo.getStatus().equals("已结算")) {
					holder.bt_yijiesuan.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green));
					holder.tv_jiesuantime.setVisibility(View.VISIBLE);
				} else if (goodsInfo.getStatus().equals("已付款")) {
					holder.bt_yijiesuan.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue));
					holder.tv_jiesuantime.setVisibility(View.GONE);
				} else {
					holder.bt_yijiesuan.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray));
					holder.tv_jiesuantime.setVisibility(View.GONE);
				}

				holder.tv_title.setText(goodsInfo.getTitle());
				holder.tv_fukuanjine.setText("￥"
						+ goodsInfo.getPayment_money());
				holder.tv_xiaoguoyugu.setText("￥" + goodsInfo.getResult_money());
				holder.tv_fanxianbilv.setText(goodsInfo.getRebate_ratio() + "%");
				holder.tv_jiesuanjine.setText("￥"
						+ goodsInfo.getAccounts_money());
				holder.tv_shijifanxian
						.setText("￥" + goodsInfo.getActual_money());
				// created is in seconds and is multiplied by 1000 for milliseconds, so
				// "1500000000" becomes 1500000000000.
				holder.tv_createtime.setText("创建时间:"
						+ IsPhone.changData(Long.parseLong(goodsInfo.getCreated()) * 1000));
				// rebate_time is parsed and set even when this line is hidden.
				holder.tv_jiesuantime.setText("结算时间:"
						+ IsPhone.changData(Long.parseLong(goodsInfo.getRebate_time()) * 1000));

			} else {
				holder.ll_first.setVisibility(View.GONE);
				holder.ll_second.setVisibility(View.VISIBLE);
				holder.tv_good_title.setText(goodsInfo.getTitle());
				holder.tv_dianjinumber.setText(goodsInfo.getClick_num());
				holder.tv_fanxian.setText("￥" + goodsInfo.getActual_money());
				// close_time is converted from seconds the same way.
				holder.tv_jiezhitime.setText("统计截止:"
						+ IsPhone.changData(Long.parseLong(goodsInfo.getClose_time())* 1000));

			}

			return view;
		}

	}

	class GoodHodler {
		ImageView iv_image;
		TextView tv_title;
		TextView tv_fukuanjine;
		TextView tv_xiaoguoyugu;
		TextView tv_fanxianbilv;
		TextView tv_jiesuanjine;
		TextView tv_shijifanxian;
		TextView tv_createtime;
		TextView tv_jiesuantime;
		Button bt_yijiesuan;

		LinearLayout ll_first;
		LinearLayout ll_second;
		TextView tv_good_title;
		TextView tv_dianjinumber;
		TextView tv_fanxian;
		TextView tv_jiezhitime;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd and onPause in onPause, so the analytics page time covers only the
		// visible period.
		MobclickAgent.onPageStart("FanxianListActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FanxianListActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Built while the activity is created on the main thread, so every message is handled there.
	 * The codes are 0 for a refresh reply, 1 for a failed refresh, 2 for a load-more reply, 11 and
	 * 12 for offline refresh and load-more, and 13 for a failed load-more.
	 */
	private Handler ChongmingHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Sent when NamesThread throws. It closes the header and dialog without a toast.
			if (msg.what == 1) {
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 0) { // shuaxin
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code is checked. A missing key or a number
					// that won't parse throws, and the catch below handles it.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = j.getString("rebate");
						goodList.clear();
						// An empty JSON array means there are no records, so goodList stays
						// cleared and the empty view appears.
						if (!goods.equals("[]") && goods != null) {
							try {
								// If parsing fails, goodList stays cleared and the empty layout is
								// shown.
								goodList = ParseJsonCommon.parseJsonData(goods,FanliInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						adapter = new MyAdapter(FanxianListActivity.this);
						if(goodList.size()>0){
							FanliInfo info = (FanliInfo) goodList.get(0);
							// The newest record's created value is stored as fanlitime, and
							// load-more requests send it as their timestamp.
							savePreferences("fanlitime", info.getCreated());
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						CustomProgressDialog.stopProgressDialog();
						// Load-more is enabled only when the server reports more than one page.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						CustomProgressDialog.stopProgressDialog();
						listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
						page = 1;
						Toast.makeText(FanxianListActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
					page = 1;
					Toast.makeText(FanxianListActivity.this, "数据返回错误!",Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}
			if (msg.what == 2) { // jiazai
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						
						// For example, with page 3 and maxPage 3 the footer is turned off because
						// no further page exists.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("rebate");
						ziList.clear();
						try {
							// If parsing throws, ziList stays as the cleared list, so nothing is
							// appended.
							ziList = ParseJsonCommon
									.parseJsonData(goods,FanliInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						goodList.addAll(ziList);
						// The adapter already points at goodList, so a notify is enough here and
						// no new adapter is needed.
						adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(FanxianListActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Moves back to the page that last loaded, so the next pull asks for the
						// failed page again.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(FanxianListActivity.this, "数据返回错误!",Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			if (msg.what == 11) {
				Toast.makeText(FanxianListActivity.this, "请检查您的网络是否已连接!",Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {
				listView.stopLoadMore();
			}
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(FanxianListActivity.this, "数据返回错误!",Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	};
	/**
	 * Always asks for page 1 with an empty timestamp. It posts the reply as message 0, or posts
	 * message 1 if anything throws.
	 */
	private class NamesThread extends Thread {
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp",
						"");
				HasSdk.setPublic("rebate_list", json, FanxianListActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}
	/**
	 * Handles the back key like the ll_toleft button, with the same slide-out animation. Checking
	 * for a repeat count of 0 ignores auto-repeat events from a held key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.finish();
			this.overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
