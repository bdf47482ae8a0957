/*
 * Shows a paged list of goods fetched from the server, with pull-to-refresh, load-more, a tap that
 * opens a web detail page and a recommend button that opens a share panel. Worker threads build a
 * JSON request (type 1, page, page_size 10), pass it to HasSdk.setPublic, POST it, and hand the
 * reply string to ChongmingHandler with a message code: 0 for page one, 2 for a further page, and
 * 1, 11, 12 or 13 for failures. The handler parses error_code and page_total, replaces or appends
 * goodList, and MyAdapter draws rows from goodList. The threads and the handler share page and
 * maxPage.
 */
package com.talvirio.mijian;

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
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.XListView.IXListViewListener;
import com.talvirio.mijian.model.GoodsdetalsInfo;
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

public class QianGoodsActivity extends BaseActivity1 {

	private LinearLayout ll_toleft, ll_empty;
	private XListView listView;

	/**
	 * goodList holds every row shown and backs the adapter; ziList holds one parsed page before it
	 * is appended to goodList.
	 */
	private List<Object> goodList, ziList;
	/**
	 * Set only on the offline path of onCreate or after a successful page-one reply (code 0); the
	 * code 2 branch calls notifyDataSetChanged on it.
	 */
	MyAdapter adapter;
	ImageDownloader mDownloader;
	ShareLayout sc;

	/**
	 * page is the last page requested, starting at 1; maxPage is the page_total from the latest
	 * reply.
	 */
	private int maxPage = 0, page = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_qiangoods);

		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		listView = (XListView) findViewById(R.id.listView);

		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		ll_empty.setVisibility(View.GONE);
		sc = new ShareLayout(QianGoodsActivity.this);

		ll_toleft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				QianGoodsActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});

		// With a connection, a progress dialog stays up until the handler stops it and page one is
		// fetched; offline, an empty adapter is set, load-more is turned off and a placeholder
		// background is shown.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(this, R.string.mjload);
			new NamesThread().start();
		} else {
			Toast.makeText(this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(QianGoodsActivity.this);
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}

		listView.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				// Both callbacks act only when getProgressState returns true, and they run the
				// connectivity check on a new thread.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// Resetting page to 1 makes the next load-more ask for page 2.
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

			public void onLoadMore() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									// page is raised before the request; codes 2 and 13 lower it
									// again on failure, so after a failed page 3 the next
									// load-more asks for page 3 again. Offline (code 12), page is
									// never raised.
									page++;
									JSONObject json = new JSONObject();
									json.put("type", "1");
									json.put("page", page + "");
									json.put("page_size", "10");
									// goodslisttime holds the created value of the first row from
									// the last page-one reply; page one itself sends an empty
									// timestamp.
									json.put("timestamp",
											getPreference("goodslisttime"));

									HasSdk.setPublic("category_list", json,
											QianGoodsActivity.this);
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

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the list header and size + 1 the footer
				if (arg2 == goodList.size() + 1) {
					return;
				} else if (arg2 <= 0) {
					return;
				} else {
					// List position 1 is the first row, so position n maps to goodList index n -
					// 1.
					GoodsdetalsInfo mhInfo = (GoodsdetalsInfo) goodList
							.get(arg2 - 1);

					ShareInfo info = new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
					info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());
					// The share data and source are handed over through static fields of
					// SplashActivity, not through the intent.
					SplashActivity.dInfo = info;
					SplashActivity.source = "goods";
					SplashActivity.source_id = mhInfo.getIndex_id();

					Intent intent = new Intent(QianGoodsActivity.this,
							WebActivity.class);
					intent.putExtra("url", mhInfo.getDetails_url());
					intent.putExtra("title", mhInfo.getIndex_description());
					intent.putExtra("type", "1");
					intent.putExtra("iffav", mhInfo.getIf_fav());
					intent.putExtra("id", mhInfo.getIndex_id());
					savePreferences("sharetype", "1");
					startActivity(intent);
					overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
			}
		});
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("QianGoodsActivity");
		MobclickAgent.onResume(this);
		// The ShareLayout held in sc is dismissed whenever the screen comes back to the front.
		sc.pddismiss();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QianGoodsActivity");
		MobclickAgent.onPause(this);
	}

	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Reads the goodList field on each call, so the handler's reassignment of goodList is
		 * picked up without a new adapter.
		 */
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
			View itemView = null;
			GoodHodler holder;
			// One downloader is created on the first bind and shared by every row.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// A recycled view is reused only if it carries a holder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				itemView = convertView;
				holder = (GoodHodler) convertView.getTag();
			} else {
				itemView = inflater.inflate(R.layout.layout_qiangoods_item,
						null);
				holder = new GoodHodler();
				itemView.setTag(holder);
			}

			// The child views are looked up again on every bind, recycled rows included.
			holder.ll_goods = (LinearLayout) itemView
					.findViewById(R.id.ll_goods);
			holder.goods_img = (ImageView) itemView
					.findViewById(R.id.goods_img);
			holder.good_title = (TextView) itemView
					.findViewById(R.id.good_title);
			holder.goods_desc = (TextView) itemView
					.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) itemView
					.findViewById(R.id.ll_goods_price);
			holder.goods_discount_price = (TextView) itemView
					.findViewById(R.id.goods_discount_price);
			holder.goods_ori_price = (TextView) itemView
					.findViewById(R.id.goods_ori_price);
			holder.tv_fanxianbili = (TextView) itemView
					.findViewById(R.id.tv_fanxian_bili);
			holder.tv_fanxianjine = (TextView) itemView
					.findViewById(R.id.tv_fanxianjine);
			holder.ll_jian = (LinearLayout) itemView.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) itemView.findViewById(R.id.bt_jian);

			final GoodsdetalsInfo goodsInfo = (GoodsdetalsInfo) goodList
					.get(position);

			// The image view is tagged with its URL and given the placeholder first. The callback
			// finds the view by that tag, so a recycled row retagged with another URL does not get
			// this bitmap. It then clears the tag so later callbacks for the same URL do not match
			// it.
			holder.goods_img.setTag(goodsInfo.getIndex_image());
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			holder.goods_desc.setText(goodsInfo.getIndex_description());
			holder.goods_discount_price.setText("￥" + goodsInfo.getGoods_price());
			holder.goods_ori_price.setText("￥"+goodsInfo.getGoods_marketprice());
			// setFlags replaces all paint flags with strike-through plus anti-aliasing, which
			// crosses out the original price.
			holder.goods_ori_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			mDownloader.imageDownload(goodsInfo.getIndex_image(),
					holder.goods_img, "/yiqi/mj", QianGoodsActivity.this,
					new OnImageDownload() {
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {
							ImageView imagev = (ImageView) listView
									.findViewWithTag(c_url);
							if (imagev != null) {
								imagev.setImageBitmap(bitmap);
								imagev.setTag("");
							}
						}
					});

			holder.tv_fanxianbili.setText("返现比例:"+goodsInfo.getRebate_ratio()+"%");
			holder.tv_fanxianjine.setText("返现金额: ￥"+goodsInfo.getRebate_money());
			holder.bt_jian.setText("    荐    ");
			
			// A new listener is set on every bind so that it captures this row's goodsInfo.
			holder.ll_jian.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getNetConnection()) {
						if (isLogin()) {
							// sc is replaced by a fresh ShareLayout. The share link gets the
							// stored userid appended as a query parameter before the panel is
							// shown.
							sc = new ShareLayout(QianGoodsActivity.this);
							SplashActivity.source = "goods";
							SplashActivity.source_id = goodsInfo.getIndex_id();
							ShareInfo info = new ShareInfo();
							info.setTitle(goodsInfo.getShare_title());
							info.setDesc(goodsInfo.getShare_desc());
							info.setLink(goodsInfo.getShare_url() + "&userid="+ getPreference("userid"));
							info.setImg(goodsInfo.getShare_image());
							SplashActivity.dInfo = info;
							sc.show(false, goodsInfo.getIndex_title(), "1");
						} else {
							// A user who is not logged in is sent to LoginActivity and no share
							// panel opens.
							Intent intent = new Intent(QianGoodsActivity.this,
									LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.to_right,
									R.anim.to_left);
						}
					} else {
						sendHandlerMessage("请检查您的网络是否已连接!");
					}
				}
			});
			return itemView;
		}
	}

	class GoodHodler {
		LinearLayout ll_goods, ll_goods_price, ll_jian;
		ImageView goods_img;
		TextView good_title, goods_desc, goods_discount_price, goods_ori_price,
				tv_fanxianbili, tv_fanxianjine, bt_jian;
	}

	/**
	 * Always asks for page 1 with an empty timestamp. It posts the reply as code 0, or code 1 if
	 * building the request or the POST throws.
	 */
	private class NamesThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("type", "1");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");

				HasSdk.setPublic("category_list", json, QianGoodsActivity.this);
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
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
	 * The Handler is created with the activity, so handleMessage runs on the main thread, where
	 * touching the views is allowed.
	 */
	private Handler ChongmingHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1: the page-one request failed; the refresh header and dialog are stopped and
			// page goes back to 1.
			if (msg.what == 1) {
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();
			}

			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// 获取总页数
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						page = 1;
						String goods = j.getString("index");
						goodList.clear();
						// An empty JSON array leaves goodList empty. If parsing throws, goodList
						// also stays cleared and the empty view is shown.
						if (goods.equals("[]") || goods == null) {
						} else {
							try {
								goodList = ParseJsonCommon.parseJsonData(goods,
										GoodsdetalsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new adapter is set on each successful page-one reply, which also puts
						// the list back at the top.
						adapter = new MyAdapter(QianGoodsActivity.this);
						if (goodList.size() > 0) {
							GoodsdetalsInfo info = (GoodsdetalsInfo) goodList
									.get(0);
							// The first row's created value is stored as goodslisttime for the
							// load-more requests.
							savePreferences("goodslisttime", info.getCreated());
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

						// Load-more is offered only if the server reports more than one page.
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
						Toast.makeText(QianGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT)
								.show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gg));
					page = 1;
					Toast.makeText(QianGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT)
							.show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}

			if (msg.what == 2) {
				JSONObject j;
				try {
					j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// 获取总页数
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// The footer is turned off once the page just asked for is the last; for
						// example, with page_total 3 and page 3 it is disabled.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}

						String goods = j.getString("index");
						// ziList is reassigned by the parser; if parsing throws, it stays cleared
						// and nothing is appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									GoodsdetalsInfo.class);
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
						Toast.makeText(QianGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT)
								.show();
						// On an error reply, page steps back so the same page is asked for next
						// time, but never below 1.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(QianGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}

			// Codes 11 and 12 mean no connection during refresh and during load-more. Only refresh
			// shows a toast; in the load-more case page was never raised, so it is left alone.
			if (msg.what == 11) {
				Toast.makeText(QianGoodsActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}

			if (msg.what == 12) {
				listView.stopLoadMore();
			}

			// Code 13: the load-more request threw, so it is handled like an error reply,
			// including stepping page back.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(QianGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	};

	/**
	 * 按键相应
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, closes the screen with the slide-out
		// animation and consumes the event; held repeats and other keys go to the superclass.
		boolean onkey = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			QianGoodsActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			onkey = true;
		} else {
			onkey = super.onKeyDown(keyCode, event);
		}
		return onkey;
	}
}
