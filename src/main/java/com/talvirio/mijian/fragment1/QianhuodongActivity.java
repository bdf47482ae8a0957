/*
 * Shows a paged list of event items fetched from the server, with pull-to-refresh, load-more, a
 * web detail page on tap and a share panel for each item. Worker threads build a JSON request,
 * post it to the app URL and pass the raw reply to ChongmingHandler with a `what` code: 0 or 1 for
 * page 1, 2 or 13 for later pages, and 11 or 12 when there is no network. The handler runs on the
 * main thread and owns all changes to goodList, page, maxPage and the list's refresh and load-more
 * state. The adapter is built only when a page-1 reply arrives, so load-more replies can call
 * notifyDataSetChanged on it only after that.
 */
package com.talvirio.mijian.fragment1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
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
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.model.SearchDetailsInfo;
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

/**
 * Each page holds up to 10 items of type 5, and the first item's created time is sent back as a
 * timestamp on load-more requests.
 */
public class QianhuodongActivity extends BaseActivity1 {

	private LinearLayout ll_toleft;//返回上层
	private XListView listView;//listView
	private LinearLayout ll_empty;//无数据显示
	private RelativeLayout rl_question;//点击赚问号

	/**
	 * Items shown by MyAdapter, in list order; page-1 replies replace this list and load-more
	 * replies append to it.
	 */
	private List<Object> goodList;
	/**
	 * Holds the items parsed from the latest load-more reply before they are appended to goodList.
	 */
	private List<Object> ziList;
	/**
	 * The page_total from the latest reply; load-more stays enabled while page is below it.
	 */
	private int maxPage = 0;
	/**
	 * The last page requested, starting at 1; it is raised before each load-more request and
	 * lowered again if that request fails, but never below 1.
	 */
	private int page = 1;
	MyAdapter adapter;//适配器
	ImageDownloader mDownloader;//图片加载器
	/**
	 * Recreated on each recommend tap; onResume dismisses whichever instance is current.
	 */
	ShareLayout sc;// 分享弹出层

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_qianhuodong);
		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		listView = (XListView) findViewById(R.id.listView);
		ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
		rl_question = (RelativeLayout) findViewById(R.id.rl_question);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		sc = new ShareLayout(this);
		ll_empty.setVisibility(View.GONE);

		rl_question.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(QianhuodongActivity.this, WebActivity.class);
				intent.putExtra("url", "http://app.example/h5_new/mijian_help/click_rebate_help.html");
				intent.putExtra("title", "了解点击赚");
				intent.putExtra("type", "6");
				startActivity(intent);
				overridePendingTransition(R.anim.to_right, R.anim.to_left);
			}
		});

		ll_toleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				QianhuodongActivity.this.finish();
				overridePendingTransition(R.anim.in_from_left,
						R.anim.out_of_right);
			}
		});
		// Without a network no request is made, and the list is given an empty adapter so it still
		// shows its background and cannot load more.
		if (getNetConnection()) { // 网络正常
			// 加载动画
			CustomProgressDialog.createDialog(QianhuodongActivity.this,
					R.string.mjload);
			// 启动线程请求数据
			new NamesThread().start();
		} else {
			Toast.makeText(QianhuodongActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
					.show();
			adapter = new MyAdapter(QianhuodongActivity.this);
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}

		// Refresh and load-more run only while getProgressState() is true, and each does its
		// network work off the main thread.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) { // 网络正常
								try {
									// page goes back to 1 when page 1 arrives (code 0), so a failed
									// refresh keeps the page the list holds.
									// 启动线程请求数据
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								ChongmingHandler
										.sendEmptyMessage(11);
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
							if (getNetConnection()) { // 网络正常
								try {
									// The page is raised before the request; codes 2 and 13 lower
									// it again on failure, and code 12 is sent before any raise,
									// so the page is left unchanged offline.
									page++;
									JSONObject json = new JSONObject();
									json.put("type", "5");
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("keyword", "");
									// Page-1 requests send an empty timestamp; later pages send
									// the created time stored from the first item of the last
									// page-1 reply.
									json.put("timestamp", getPreference("huodonglisttime"));
									HasSdk.setPublic("category_list", json,
											QianhuodongActivity.this);
									String jsonData = HttpConBase
											.getJsonByPost(getResources()
													.getString(
															R.string.appurl),
													json.toString(), "utf-8");
									// 构造message对象
									Message msg = Message.obtain();
									// Code 2 marks a load-more reply, which the handler appends to
									// goodList instead of replacing it.
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// The request or JSON building threw, so code 13 undoes the
									// page++ above.
									ChongmingHandler
											.sendEmptyMessage(13);
								}
							} else {
								// Code 12 only stops the load-more spinner, because page was not
								// raised on this path.
								ChongmingHandler
										.sendEmptyMessage(12);
							}

						}
					}).start();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are shifted by one: position 0 is skipped and position
				// goodList.size()+1 is ignored, so with 10 items positions 1 to 10 map to goodList
				// 0 to 9.
				if (arg2 == goodList.size() + 1) {

				} else if (arg2 > 0) { // 返利分享
					SearchDetailsInfo mhInfo = (SearchDetailsInfo) goodList.get(arg2 - 1);
					ShareInfo info = new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
					info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());
					// The share data, source and source id are stored in static fields on
					// SplashActivity before WebActivity opens, so they are set for the item that
					// was tapped.
					SplashActivity.dInfo = info;// 保存分享的数据

					SplashActivity.source = "event";
					SplashActivity.source_id = mhInfo.getIndex_id();
					Intent intent = new Intent(QianhuodongActivity.this, WebActivity.class);
					intent.putExtra("url", mhInfo.getDetails_url());
					intent.putExtra("title", mhInfo.getIndex_title());
					intent.putExtra("type", "1");
					savePreferences("sharetype", "3");
					intent.putExtra("iffav", mhInfo.getIf_fav());
					System.out.println(" mhInfo.getIf_fav()==="
							+ mhInfo.getIf_fav());
					intent.putExtra("id", mhInfo.getIndex_id());
					startActivity(intent);
					overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
			}
		});
	}

	/**
	 * 启动线程请求网络数据
	 * 
	 */
	private class NamesThread extends Thread {

		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("type", "5");
				// Always asks for page 1 with an empty timestamp; this thread serves both the
				// first load and pull-to-refresh.
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("keyword", "");
				json.put("timestamp", "");
				HasSdk.setPublic("category_list", json, QianhuodongActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				// 构造message对象
				Message msg = Message.obtain();
				// Code 0 tells the handler to replace the whole list and reset paging.
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Code 1 only stops the refresh and the progress dialog; the list and page are
				// kept.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 处理回调数据
	 */
	private Handler ChongmingHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Each message code is checked on its own, and every branch that ends a request stops
			// its matching refresh or load-more indicator.
			if (msg.what == 1) {
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 0) {
				// 获取到数据，处理数据。
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code is checked, so a reply without it goes
					// to the catch below and shows the error toast.
					maxPage = Integer.parseInt(j.getString("page_total"));
					System.out.println("(String) msg.obj===="
							+ (String) msg.obj);
					if (error_code.equals("0000")) {
						// A good page-1 reply resets paging, so the next load-more asks for page
						// 2.
						page = 1;
						String goods = j.getString("index");
						goodList.clear();
						if (!goods.equals("[]") && goods != null) {
							try {
								// A "[]" index leaves goodList empty, which shows ll_empty instead
								// of the list.
								goodList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
						}
						adapter = new MyAdapter(QianhuodongActivity.this);
						if (goodList.size() > 0) {
							SearchDetailsInfo info=(SearchDetailsInfo) goodList.get(0);
							// The newest item's created time is saved here and sent as the
							// timestamp on later load-more requests.
							savePreferences("huodonglisttime", info.getCreated());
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
						// Load-more is enabled only when more than one page exists; for example,
						// page_total 1 turns it off.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						// On an error code the list and page are left as they were, and the
						// background image is shown behind them.
						CustomProgressDialog.stopProgressDialog();
						listView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.gg));
						Toast.makeText(QianhuodongActivity.this, "数据返回错误!", Toast.LENGTH_SHORT)
								.show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.gg));
					Toast.makeText(QianhuodongActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}

			if (msg.what == 2) {
				// 获取到数据，处理数据。
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// For example, with page_total 3, loading page 2 leaves load-more on, and
						// loading page 3 turns it off because 3 >= 3.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("index");

						// Any parse error is rethrown to the outer catch, which lowers page so the
						// same page is asked for again on the next load-more.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						// Appends to the list the adapter reads from, so the existing adapter only
						// needs notifying.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(QianhuodongActivity.this, "数据返回错误!", Toast.LENGTH_SHORT)
								.show();
						// Undoes the page++ from onLoadMore; for example, a failed request for
						// page 2 sets page back to 1, and the next load-more asks for page 2
						// again.
						if (page > 1) {
							page--;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(QianhuodongActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page--;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			// Code 11 comes from a refresh attempted offline.
			if (msg.what == 11) {
				Toast.makeText(QianhuodongActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
						.show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {

				listView.stopLoadMore();
			}
			// Code 13 is a load-more request that threw before a reply arrived; it is handled like
			// a failed load-more reply.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(QianhuodongActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page--;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}

	};
	
	/**
	 * Caches the four views of one list row, stored as the row's tag.
	 */
	class GoodHodler {
		ImageView iv_huodong_big;
		TextView tv_fanxianbili;
		LinearLayout ll_jian;
		TextView bt_jian;
	
	}

	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater; // 视图容器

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
		public View getView(int position, View convertView, ViewGroup parent) {
			// The downloader is created on the first getView and then shared by all rows.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder = null;
			// A recycled row without a holder tag is inflated again, so the cast below only runs
			// on rows this adapter built.
			if (convertView == null || convertView.getTag() == null) {
				holder = new GoodHodler();
				convertView = inflater
						.inflate(R.layout.layout_qianhuodong_item, null);
				convertView.setTag(holder);
			} else {
				holder = (GoodHodler) convertView.getTag();
			}
			holder.iv_huodong_big = (ImageView) convertView.findViewById(R.id.iv_huodong_big);
			// The placeholder is set first so a recycled row does not show the previous item's
			// image while the new one downloads.
			holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			holder.tv_fanxianbili = (TextView) convertView.findViewById(R.id.tv_fanxian_bili);
			holder.ll_jian = (LinearLayout) convertView.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) convertView.findViewById(R.id.bt_jian);
			final SearchDetailsInfo goodsInfo = (SearchDetailsInfo) goodList.get(position);
			// The row's ImageView is tagged with its image URL so the download callback can find
			// the view that still shows this URL.
			holder.iv_huodong_big.setTag(goodsInfo.getIndex_image());
			mDownloader.imageDownload(goodsInfo.getIndex_image(), holder.iv_huodong_big, "/yiqi/mj",
					QianhuodongActivity.this, new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {

							// Looks the view up by URL instead of using the view the download
							// started with; if the row was recycled to another URL, no view
							// matches and the bitmap is dropped.
							ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								// Clears the tag after the bitmap is set, so this view no longer
								// matches this URL.
								imageView.setTag("");
							}
						}
					});
			holder.tv_fanxianbili.setText("点击赚:￥" + goodsInfo.getRebate_money());
			holder.bt_jian.setText("    荐    ");

			// Recommending needs a network and a logged-in user; without login it opens
			// LoginActivity instead of the share panel.
			holder.ll_jian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (getNetConnection()) {
						if (isLogin()) {
							sc = new ShareLayout(QianhuodongActivity.this);
							SplashActivity.source = "event";
							SplashActivity.source_id = goodsInfo.getIndex_id();
							ShareInfo info = new ShareInfo();
							info.setTitle(goodsInfo.getShare_title());
							info.setDesc(goodsInfo.getShare_desc());
							// The share link gets the stored user id appended as a userid query
							// parameter, so shares can be traced to the user.
							info.setLink(goodsInfo.getShare_url() + "&userid="
									+ getPreference("userid"));
							info.setImg(goodsInfo.getShare_image());
							SplashActivity.dInfo = info;// 保存分享的数据
							sc.show(false, goodsInfo.getIndex_title(), "3");
						} else {
							Intent intent = new Intent(QianhuodongActivity.this, LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.to_right,
									R.anim.to_left);
						}
					} else {
						sendHandlerMessage("请检查您的网络是否已连接!");
					}
				}
			});

			return convertView;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("QianhuodongActivity");
		MobclickAgent.onResume(this);
		// Closes any share panel still open when the user returns to this screen; sc is set in
		// onCreate, so it is never null here.
		sc.pddismiss();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QianhuodongActivity");
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled; it finishes with the same slide-out animation as
		// the ll_toleft button and consumes the event, while repeats and other keys go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			QianhuodongActivity.this.finish();
			overridePendingTransition(R.anim.in_from_left,
					R.anim.out_of_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
