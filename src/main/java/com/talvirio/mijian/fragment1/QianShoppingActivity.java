/*
 * Shows a paged list of goods and stores fetched from the app server, with pull-to-refresh and
 * pull-to-load-more. Worker threads build and post the request JSON and pass the raw response to
 * ChongmingHandler under a message code. The handler parses it on the main thread, then replaces
 * or extends goodList and sets the list's loading states. MyAdapter draws goodList rows by
 * index_type. Tapping a row opens a web page or a store screen, and a row's recommend button opens
 * a share panel. Share data for the next screen goes through static fields on SplashActivity.
 */
package com.talvirio.mijian.fragment1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.BaseActivity1;
import com.talvirio.mijian.LoginActivity;
import com.talvirio.mijian.R;
import com.talvirio.mijian.ShareLayout;
import com.talvirio.mijian.ShoppingGoodsActivity;
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.XListView.IXListViewListener;
import com.talvirio.mijian.model.AllgoodsInfo;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

public class QianShoppingActivity extends BaseActivity1 {
	/**
	 * Created on the first getView call and then shared by every row.
	 */
	ImageDownloader mDownloader;
	private LinearLayout ll_toleft;
	private XListView listView;
	private LinearLayout ll_empty;
	private RelativeLayout rl_question;
	/**
	 * page is advanced on the worker thread in onLoadMore and corrected on the main thread in the
	 * handler. maxPage is overwritten from page_total on every parsed response.
	 */
	private int maxPage = 0, page = 1;
	/**
	 * Holds one parsed later page before it is appended to goodList.
	 */
	private List<Object> ziList;
	/**
	 * Backs MyAdapter directly. It is assigned in onCreate and otherwise changed only inside the
	 * handler, so the adapter reads it on the main thread.
	 */
	private List<Object> goodList;
	MyAdapter adapter;
	ShareLayout sc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_qianshopping);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		listView = (XListView) findViewById(R.id.listView);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		rl_question = (RelativeLayout) findViewById(R.id.rl_question);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		ll_empty.setVisibility(View.GONE);
		// Created here so onResume can always call pddismiss on it, even before any share panel
		// has been shown.
		sc = new ShareLayout(QianShoppingActivity.this);
		rl_question.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QianShoppingActivity.this,
						WebActivity.class);
				intent.putExtra("url",
						"http://help.example/h5_new/mijian_help/buy_rebate_help.html");
				intent.putExtra("title", "了解购买赚");
				intent.putExtra("type", "6");
				startActivity(intent);
				overridePendingTransition(R.anim.to_right, R.anim.to_left);
			}
		});
		ll_toleft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);

			}
		});

		// The progress dialog is only created on this path. Every handler branch that ends a
		// request stops it.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(QianShoppingActivity.this,
					R.string.mjload);
			new NamesThread().start();
		} else {
			Toast.makeText(QianShoppingActivity.this, "请检查您的网络是否已连接!",
					Toast.LENGTH_SHORT).show();
			// Without a network the list gets an adapter over the still-empty goodList and the
			// fallback background, with load-more turned off.
			adapter = new MyAdapter(QianShoppingActivity.this);
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Rows are offset by one: position 0 and position size+1 are ignored, and the rest
				// map to goodList index position-1. For example, with 10 items, positions 1 to 10
				// map to indices 0 to 9 and position 11 does nothing.
				if (position != (goodList.size() + 1) && position > 0) {
					AllgoodsInfo mGoodsInfo = (AllgoodsInfo) goodList
							.get(position - 1);
					// Only index_type "1" (goods, opened in WebActivity) and "2" (store, opened in
					// ShoppingGoodsActivity) react. Any other type ignores the tap.
					if (mGoodsInfo.getIndex_type().equals("1")) {
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						// The share data travels through static SplashActivity fields rather than
						// the intent, so they must be set before startActivity.
						SplashActivity.dInfo = info;
						SplashActivity.source = "goods";
						SplashActivity.source_id = mGoodsInfo.getIndex_id();
						Intent intent = new Intent(QianShoppingActivity.this,
								WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title", mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						savePreferences("sharetype", "1");
						startActivity(intent);
						overridePendingTransition(R.anim.to_right,
								R.anim.to_left);
					} else if (mGoodsInfo.getIndex_type().equals("2")) {
						SplashActivity.source = "store";
						SplashActivity.source_id = mGoodsInfo.getIndex_id();
						ShareInfo info = new ShareInfo();
						info.setTitle(mGoodsInfo.getShare_title());
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setLink(mGoodsInfo.getShare_url());
						info.setImg(mGoodsInfo.getShare_image());
						// 把店铺的信息还是一样，存储到dInfo里
						SplashActivity.dInfo = info;
						Intent intent = new Intent(QianShoppingActivity.this,
								ShoppingGoodsActivity.class);
						intent.putExtra("store_id", mGoodsInfo.getIndex_id());
						intent.putExtra("shoptitle", mGoodsInfo.getStore_name());
						intent.putExtra("store_content", mGoodsInfo.getIndex_description());
						intent.putExtra("store_fanli", mGoodsInfo.getRebate_ratio());
						intent.putExtra("isfav", mGoodsInfo.getIf_fav());
						startActivity(intent);
						overridePendingTransition(R.anim.to_right,
								R.anim.to_left);
					}
				}
			}
		});
		listView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				// A pull only starts a request when getProgressState returns true. Otherwise
				// nothing is sent.
				if (!listView.getProgressState()) {
				} else {
					// The network check runs on this helper thread, which then starts a
					// NamesThread for the real request.
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// page goes back to 1 when page 1 arrives (message 0), so a
									// failed refresh keeps the page the list holds.
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Message 11 shows the no-network toast and only stops the refresh
								// header.
								ChongmingHandler.sendEmptyMessage(11);
							}

						}
					}).start();
				}
			}

			@Override
			public void onLoadMore() {
				if (!listView.getProgressState()) {
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {

							if (getNetConnection()) {
								try {
									// page moves forward before the request is sent. The failure
									// messages 2 and 13 step it back, so a retry asks for the same
									// page again.
									page = page + 1;
									JSONObject json = new JSONObject();

									json.put("type", "6");
									json.put("page", page + "");
									json.put("page_size", "10");
									// Later pages send the created value of the first item from
									// the last successful first page, saved under
									// shoppinglisttime. The first page sends an empty timestamp.
									json.put("timestamp",
											getPreference("shoppinglisttime"));
									HasSdk.setPublic("category_list", json,
											QianShoppingActivity.this);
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
									// Any exception, whether from building the JSON or from the
									// HTTP post, ends up here as message 13.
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

	}

	/**
	 * Always fetches page 1 and is used for both the initial load and pull-to-refresh. It reports
	 * success as message 0 and any exception as message 1.
	 */
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();

				json.put("type", "6");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublic("category_list", json,
						QianShoppingActivity.this);
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Message 1 only stops the refresh header and the dialog, so page and the list
				// stay as they were.
				ChongmingHandler.sendEmptyMessage(1);
			}

		}
	}

	// 0: first page loaded, 2: next page loaded, 1/11/12/13: failures
	private Handler ChongmingHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 0) {
				JSONObject j;
				try {
					j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");

					// page_total is parsed before error_code is checked. A missing or non-numeric
					// value throws into the catch below and is reported as a data error, even when
					// error_code is 0000.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						String goods;
						page = 1;
						goods = j.getString("index");
						goodList.clear();
						// An "[]" string skips parsing and leaves the cleared list. A parse
						// exception is swallowed, which also leaves goodList empty, so the empty
						// view is shown.
						if (!goods.equals("[]") && goods != null) {
							try {
								goodList = ParseJsonCommon.parseJsonData(goods,
										AllgoodsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A fresh adapter is built on each first-page load. Because it reads the
						// goodList field on every call, it sees the list that was just assigned.
						adapter = new MyAdapter(QianShoppingActivity.this);
						if (goodList.size() > 0) {
							AllgoodsInfo info = (AllgoodsInfo) goodList.get(0);
							// The created value of item 0 becomes the timestamp that later
							// load-more requests send.
							savePreferences("shoppinglisttime",
									info.getCreated());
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
						// Load-more is enabled only when more pages exist. For example, page_total
						// "3" enables it and "1" disables it. The adapter set here is what message
						// 2 later notifies, and message 2 can only come after load-more is
						// enabled.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else
							listView.setPullLoadEnable(false);
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						CustomProgressDialog.stopProgressDialog();
						listView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gg));
						Toast.makeText(QianShoppingActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();

						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());

					}

				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gg));
					Toast.makeText(QianShoppingActivity.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();

					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());

				}
			}
			if (msg.what == 2) {
				JSONObject j;
				try {
					j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");

					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// Example: with maxPage 3, loading page 2 keeps load-more enabled, and
						// loading page 3 turns it off because 3 >= 3.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else
							listView.setPullLoadEnable(true);
						String goods = j.getString("index");
						// If parsing fails, the catch below reports it and steps page back; nothing
						// is appended and the visible list is unchanged.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									AllgoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}

						// The new page is appended after the existing rows, so earlier rows keep
						// their positions.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(QianShoppingActivity.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// page never drops below 1, so a failure on the first page cannot send
						// page 0 next time.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(QianShoppingActivity.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			if (msg.what == 11) {
				Toast.makeText(QianShoppingActivity.this, "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {
				// Only the footer's loading state ends here.
				listView.stopLoadMore();
			}
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(QianShoppingActivity.this, "数据返回错误!",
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
	 * getCount and getItem read the activity's goodList at call time, not a list copied in the
	 * constructor.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		@SuppressWarnings("unused")
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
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
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder;
			// A recycled view without a holder tag is inflated again. The lookups below run on
			// every call, so the holder always refers to the current view's children.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(
						R.layout.layout_qianshopping_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			} else {
				holder = (GoodHodler) convertView.getTag();
			}
			holder.ll_goods = (LinearLayout) convertView
					.findViewById(R.id.ll_goods);
			holder.goods_img = (ImageView) convertView
					.findViewById(R.id.goods_img);
			holder.good_title = (TextView) convertView
					.findViewById(R.id.good_title);
			holder.goods_desc = (TextView) convertView
					.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) convertView
					.findViewById(R.id.ll_goods_price);
			holder.tv_fanxianbili = (TextView) convertView
					.findViewById(R.id.tv_fanxian_bili);
			holder.ll_goods_buy = (LinearLayout) convertView
					.findViewById(R.id.ll_goods_buy);
			holder.goods_desc_buy = (TextView) convertView
					.findViewById(R.id.goods_desc_buy);
			holder.goods_discount_price_buy = (TextView) convertView
					.findViewById(R.id.goods_discount_price_buy);
			holder.goods_ori_price_buy = (TextView) convertView
					.findViewById(R.id.goods_ori_price_buy);
			// Draws the market price with a strike-through line next to the discounted price.
			holder.goods_ori_price_buy.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			holder.ll_jian = (LinearLayout) convertView
					.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) convertView.findViewById(R.id.bt_jian);
			final AllgoodsInfo goodsInfo;

			goodsInfo = (AllgoodsInfo) goodList.get(position);
			// The image URL is stored as the view's tag so the download callback can find the row
			// that still wants this image.
			holder.goods_img.setTag(goodsInfo.getIndex_image());
			// The placeholder is shown first so a recycled row does not display the previous row's
			// picture while loading.
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			// Type 1 rows show the buy panel with the price, the market price and the rebate
			// money. Type 2 rows hide that panel and show the description and the rebate ratio as
			// a percentage.
			if (goodsInfo.getIndex_type().equals("1")) {
				holder.ll_goods_buy.setVisibility(View.VISIBLE);
				holder.goods_desc.setVisibility(View.GONE);
				holder.goods_desc_buy.setText(goodsInfo.getIndex_description());
				holder.goods_discount_price_buy.setText("￥"
						+ goodsInfo.getGoods_price());
				holder.goods_ori_price_buy.setText("￥"
						+ goodsInfo.getGoods_marketprice());
				holder.tv_fanxianbili.setText("购买赚:￥"
						+ goodsInfo.getRebate_money());
			} else if (goodsInfo.getIndex_type().equals("2")) {
				holder.ll_goods_buy.setVisibility(View.GONE);
				holder.goods_desc.setVisibility(View.VISIBLE);
				holder.goods_desc.setText(goodsInfo.getIndex_description());
				holder.tv_fanxianbili.setText("返现比例:"
						+ goodsInfo.getRebate_ratio() + "% (预估)");
			}
			// 加载图片
			mDownloader.imageDownload(goodsInfo.getIndex_image(),
					holder.goods_img, "/yiqi/mj",
					QianShoppingActivity.this, new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							// The callback looks the ImageView up by URL tag instead of using the
							// view passed in. A row recycled for another item carries a different
							// tag, so it is not given this bitmap.
							ImageView imageView = (ImageView) listView
									.findViewWithTag(c_url);
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								// Clearing the tag stops a later callback for the same URL from
								// matching this view again.
								imageView.setTag("");
							}

						}
					});
			holder.bt_jian.setText("    荐    ");
			holder.ll_jian.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The recommend button first checks the network, then the login. Users who are
					// not logged in are sent to LoginActivity instead of seeing the share panel.
					if (getNetConnection()) {
						if (isLogin()) {
							if (goodsInfo.getIndex_type().equals("1")) {
								// Each click replaces sc with a new panel, so onResume dismisses
								// the one opened most recently.
								sc = new ShareLayout(
										QianShoppingActivity.this);
								SplashActivity.source = "goods";
								SplashActivity.source_id = goodsInfo
										.getIndex_id();
								ShareInfo info = new ShareInfo();
								info.setTitle(goodsInfo.getShare_title());
								info.setDesc(goodsInfo.getShare_desc());
								// The share link gets "&userid=" plus the stored userid appended,
								// so the URL from the server is expected to already contain a
								// query string.
								info.setLink(goodsInfo.getShare_url()
										+ "&userid=" + getPreference("userid"));
								info.setImg(goodsInfo.getShare_image());
								SplashActivity.dInfo = info;
								sc.show(false, goodsInfo.getIndex_title(), "1");
							} else if (goodsInfo.getIndex_type().equals("2")) {
								sc = new ShareLayout(
										QianShoppingActivity.this);
								SplashActivity.source = "store";
								SplashActivity.source_id = goodsInfo
										.getIndex_id();
								ShareInfo info = new ShareInfo();
								info.setTitle(goodsInfo.getShare_title());
								info.setDesc(goodsInfo.getShare_desc());
								info.setLink(goodsInfo.getShare_url()
										+ "&userid=" + getPreference("userid"));
								info.setImg(goodsInfo.getShare_image());
								SplashActivity.dInfo = info;
								sc.show(false, goodsInfo.getIndex_title(), "2");
							}
						} else {
							Intent intent = new Intent(
									QianShoppingActivity.this,
									LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.to_right,
									R.anim.to_left);
						}
					} else {
						// sendHandlerMessage is inherited from BaseActivity1.
						sendHandlerMessage("请检查您的网络是否已连接!");
					}

				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views. It is rebuilt or refreshed on every getView call.
	 */
	class GoodHodler {
		LinearLayout ll_goods, ll_goods_price, ll_jian, ll_goods_buy;
		ImageView goods_img;
		TextView good_title, goods_desc, tv_fanxianbili, goods_ori_price_buy,
				goods_desc_buy, goods_discount_price_buy, bt_jian;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event is handled, closing the screen with the same animation as the
		// back button in the layout. Repeated events from a held key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen as a page to MobclickAgent. onPause ends it with onPageEnd and
		// onPause.
		MobclickAgent.onPageStart("QianShoppingActivity");
		MobclickAgent.onResume(this);
		// Closes any share panel still showing when the user returns to this screen.
		sc.pddismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QianShoppingActivity");
		MobclickAgent.onPause(this);
	}
}
