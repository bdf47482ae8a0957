/*
 * Shows the user's list of favourite goods, ten per page, with pull-to-refresh, load-more, opening
 * an item in a web page, and removing an item from favourites. Each network request runs on its
 * own thread, builds a JSON body, posts it to the app URL and sends the raw reply to the scHd
 * handler with a message code. The handler runs on the main thread, parses the reply and updates
 * the shared goodList, page counters and list view. initView must run before initListener and
 * initData, since both use the views and lists it creates.
 */
package com.talvirio.mijian.shouchangfagment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.MainActivity;
import com.talvirio.mijian.R;
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.fragments.BaseFragment;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.model.ShouchangInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

public class ShouchangGoodsFragment extends BaseFragment {

	XListView listView;
	LinearLayout ll_empty;
	TextView tv_chongshi;
	GoodsAdapter adapter;
	String gender = "";
	String userid = "";
	/**
	 * Total page count reported by the server; it decides whether load-more stays enabled.
	 */
	private int maxPage = 0;
	/**
	 * The page most recently requested. Load-more raises it before sending, and the handler lowers
	 * it again when that request fails.
	 */
	private int page = 1;
	/**
	 * The created value of the first item on the first page; load-more requests send it as
	 * timestamp.
	 */
	String maxtime = "";
	/**
	 * Index in goodList of the item whose removal is in progress, read by the handler when the
	 * reply arrives.
	 */
	private int deleposition = -1;
	/**
	 * Items shown by GoodsAdapter. The first-page reply replaces it, and load-more replies append
	 * to it.
	 */
	private List<Object> goodList;
	/**
	 * Holds one load-more page before it is appended to goodList.
	 */
	private List<Object> ziList;
	JudgeSex judgesex;
	/**
	 * Created on first use in GoodsAdapter.getView and then shared by every row.
	 */
	ImageDownloader mDownloader;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_shouchang_goods, null);
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		tv_chongshi = (TextView) view.findViewById(R.id.tv_chongshi);
		judgesex = new JudgeSex(getActivity());
		// Both lists start empty here, so getCount returns 0 until the first reply arrives.
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		return view;
	}

	@Override
	public void initListener() {
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A new request is started only when getProgressState returns true.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// Refresh always starts again from the first page, and
									// ClickThread sends page 1 no matter what this field holds.
									page = 1;
									new ClickThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								scHd.sendEmptyMessage(11);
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
									// page is raised before the request is sent. If the request
									// fails, message 13 or 2 brings it back down, so a later
									// load-more asks for the same page again.
									page++;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page + "");
									json.put("page_size", "10");
									// Sends the timestamp saved from the first page, so later
									// pages are asked for relative to the same first item.
									json.put("timestamp", maxtime);
									json.put("type", "1");
									HasSdk.setPublicfragment("fav_category_list", json, getActivity());
									String jsonData = HttpConBase
											.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									scHd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									scHd.sendEmptyMessage(13);
								}
							} else {
								scHd.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});
		tv_chongshi.setOnClickListener(this);
	  // 每条item的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Row positions are shifted by one against goodList: position 0 and position
				// goodList.size()+1 are not items. For example, with 10 items, a tap on position 3
				// opens goodList.get(2), while taps on 0 and 11 do nothing.
				if (arg2 == goodList.size() + 1) {
				} else {
			     if (arg2 > 0) {
					ShouchangInfo mhInfo = (ShouchangInfo) goodList
							.get(arg2 - 1);
					// Only items whose status is "1" open; the row for any other status shows the
					// iv_xiajia image and does nothing on tap.
					if (mhInfo.getStatus().equals("1")) {
						// Index type "1" opens as "goods" with the store name as title. Any other
						// type opens as "taobao" with the index title. The two cases also store
						// different sharetype values, "1" and "4".
						if (mhInfo.getIndex_type().equals("1")) {
							ShareInfo info = new ShareInfo();
							info.setDesc(mhInfo.getShare_desc());
							info.setTitle(mhInfo.getShare_title());
							info.setImg(mhInfo.getShare_image());
							info.setLink(mhInfo.getShare_url());
							// The share data and source are passed to WebActivity through static
							// fields on SplashActivity, not through the intent.
							SplashActivity.dInfo = info;
							SplashActivity.source = "goods";
							SplashActivity.source_id = mhInfo.getIndex_id();
							Intent intent = new Intent(getActivity(),
									WebActivity.class);
							intent.putExtra("url", mhInfo.getDetails_url());
							intent.putExtra("title", mhInfo.getStore_name());
							intent.putExtra("type", "1");
							savePreferences("sharetype", "1");
							intent.putExtra("iffav", mhInfo.getIf_fav());
							intent.putExtra("id", mhInfo.getIndex_id());
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.to_right, R.anim.to_left);
						} else {
							ShareInfo info = new ShareInfo();
							info.setDesc(mhInfo.getShare_desc());
							info.setTitle(mhInfo.getShare_title());
							info.setImg(mhInfo.getShare_image());
							info.setLink(mhInfo.getShare_url());
							SplashActivity.dInfo = info;
							SplashActivity.source = "taobao";
						    SplashActivity.source_id = mhInfo.getIndex_id();
							Intent intent = new Intent(getActivity(),
									WebActivity.class);
							intent.putExtra("url", mhInfo.getDetails_url());
							intent.putExtra("title", mhInfo.getIndex_title());
							intent.putExtra("type", "taobao");
							intent.putExtra("iffav", mhInfo.getIf_fav());
							intent.putExtra("id", mhInfo.getIndex_id());
							savePreferences("sharetype", "4");
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.to_right, R.anim.to_left);
						}
					}

			     }
				}
			}
			});
	}

	@Override
	public void initData() {
		// Without a network, an empty adapter is attached and load-more is turned off, so the list
		// shows only the drawable background.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
			new ClickThread().start();
		} else {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
					.show();
			adapter = new GoodsAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ShouchangGoodsFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShouchangGoodsFragment");
	}

	// 转至首頁-去逛逛
	@Override
	public void processClick(View v) {
		switch (v.getId()) {
		case R.id.tv_chongshi:
			Intent it = new Intent(getActivity(), MainActivity.class);
			// Sets the static flag on MainActivity before it starts, so it opens with its value
			// set to 2.
			MainActivity.gofirst = 2;
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.to_right,
					R.anim.to_left);
			break;
		}
	}

	/**
	 * Keeps a row's views. getView attaches it to each new row view and finds the views again on
	 * every call.
	 */
	class ClickHodler {
		ImageView iv_goodsimage, iv_scheart, iv_xiajia;
		TextView tv_goodstitle, tv_fenxiang_goumai;
	}

	// 下拉刷新初始化请求
	private class ClickThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Always asks for page 1 with an empty timestamp. The reply goes to the handler as
				// message 0, and any exception sends message 1.
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "1");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("fav_category_list", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				scHd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				scHd.sendEmptyMessage(1);
			}
		}
	}

	public class GoodsAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public GoodsAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Counts only goodList, not the shifted positions used by the item click listener.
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
			if(mDownloader==null){
				mDownloader = new ImageDownloader();
			}
			final ClickHodler holder;
			// A recycled view without a tag is inflated again, so every row in use carries a
			// ClickHodler.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(
						R.layout.layout_fenxiang_goods_item, null);
				holder = new ClickHodler();
				convertView.setTag(holder);
			} else {
				holder = (ClickHodler) convertView.getTag();
			}
			holder.iv_goodsimage = (ImageView) convertView
					.findViewById(R.id.iv_goodsimage);
			holder.iv_xiajia = (ImageView) convertView
					.findViewById(R.id.iv_xiajia);
			holder.tv_goodstitle = (TextView) convertView
					.findViewById(R.id.tv_goodstitle);
			holder.tv_fenxiang_goumai = (TextView) convertView
					.findViewById(R.id.tv_fenxiang_goumai);
			holder.iv_scheart = (ImageView) convertView
					.findViewById(R.id.iv_scheart);
			ShouchangInfo info = new ShouchangInfo();
			info = (ShouchangInfo) goodList.get(position);
			// Type "4" shows the share rebate with the index title, and type "1" shows the
			// purchase rebate with the store name. Any other type keeps whatever text the recycled
			// row had.
			if (info.getIndex_type().equals("4")) {
				holder.tv_fenxiang_goumai
						.setText("分享赚:￥" + info.getRebate_money());
				holder.tv_goodstitle.setText(info.getIndex_title());
			}
			if (info.getIndex_type().equals("1")) {
				holder.tv_fenxiang_goumai
						.setText("购买赚:￥" + info.getRebate_money());
				holder.tv_goodstitle.setText(info.getStore_name());
			}
			if (info.getStatus().equals("1")) {
				holder.iv_xiajia.setVisibility(View.GONE);
			} else {
				holder.iv_xiajia.setVisibility(View.VISIBLE);
			}
			// The image view is tagged with its URL so the download callback can find the matching
			// view. A recycled row gets a new tag, so a late bitmap for its old URL finds no view
			// and is dropped.
			holder.iv_goodsimage.setTag(info.getIndex_image());
			holder.iv_goodsimage.setImageResource(R.drawable.mjditu);
			mDownloader.imageDownload(info.getIndex_image(), holder.iv_goodsimage,
					"/yiqi/mj", getActivity(), new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							// Clearing the tag after setting the bitmap stops a later callback for
							// the same URL from finding this view again.
							ImageView imageView = (ImageView) listView
									.findViewWithTag(c_url);
							if (imageView != null) {
								imageView.setImageBitmap(bitmap);
								imageView.setTag("");
							}
						}
					});
			holder.iv_scheart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (getNetConnection()) {
						CustomProgressDialog.createDialog(getActivity(),
								R.string.mjload);
						ShouchangInfo dinfo = new ShouchangInfo();
						dinfo = (ShouchangInfo) goodList.get(position);
						// Only one removal position is kept. The handler removes this index when
						// the success reply arrives.
						deleposition = position;
						new deleteThread(dinfo.getIndex_type(), dinfo
								.getIndex_id()).start();
					}
				}
			});
			return convertView;
		}
	}

	private Handler scHd = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// A reply that comes after the fragment has left its activity has nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					System.out.println("(String) msg.obj=" + (String) msg.obj);
					if (error_code.equals("0000")) {
						// page_total is parsed as an int. A missing or non-numeric value throws
						// into the catch below, which shows the empty view.
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;
						String goods = j.getString("index");
						// The list is cleared first, so a reply with an empty index array leaves
						// no items and shows ll_empty.
						goodList.clear();
						if (!goods.equals("[]") && goods != null) {

							try {
								goodList = ParseJsonCommon.parseJsonData(goods,
										ShouchangInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						// A new adapter is made and set on every first-page reply, and load-more
						// later calls notifyDataSetChanged on it.
						adapter = new GoodsAdapter(getActivity());
						if (goodList.size() > 0) {
							ShouchangInfo info = new ShouchangInfo();
							info = (ShouchangInfo) goodList.get(0);
							// Saves the created value of the first item, which load-more sends as
							// its timestamp.
							maxtime = info.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Load-more is enabled only when there is more than one page. For example,
						// page_total "1" turns it off and "3" turns it on.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						page = 1;
						Toast.makeText(getActivity(),
								j.getString("error_msg"), Toast.LENGTH_SHORT)
								.show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page = 1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT)
							.show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				} finally {
					CustomProgressDialog.stopProgressDialog();
				}
			}
			if (msg.what == 1) {
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 2) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code is checked, so a failed reply without
					// it throws into the catch and lowers page.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// For example, with maxPage 3, loading page 2 keeps load-more on and
						// loading page 3 turns it off.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("index");
						// If parsing throws, ziList stays cleared and an empty page is appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,
									ShouchangInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Undoes the increment from onLoadMore, but never takes page below 1.
						if (page > 1)
							page--;
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1)
						page--;
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			// Code 11 means refresh had no network, 12 means load-more had no network, and 13
			// means the load-more request threw.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {
				listView.stopLoadMore();
			}
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT)
						.show();
				if (page > 1)
					page--;
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			// Handles the removal reply. The item is removed only when error_code is "0000" and
			// status is "1", and any other reply leaves the list unchanged.
			if (msg.what == 14) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					if (error_code.equals("0000")) {
						if (j.getString("status").equals("1")) {
							CustomProgressDialog.stopProgressDialog();
							Toast.makeText(getActivity(), "取消收藏成功",
									Toast.LENGTH_SHORT).show();
							// Removes by the index saved when the heart was tapped. A refresh or
							// load-more in between can change what sits at that index.
							goodList.remove(deleposition);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getActivity(), "取消收藏失败",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "取消收藏失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "取消收藏失败",
							Toast.LENGTH_SHORT).show();
				} finally {
					CustomProgressDialog.stopProgressDialog();
				}

			}
			if (msg.what == 15) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "取消收藏失败", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	/**
	 * Sends a set_fav request for one item. The reply goes to the handler as message 14, and any
	 * exception sends message 15.
	 */
	public class deleteThread extends Thread {
		String index_type;
		String index_id;

		deleteThread(String index_type, String index_id) {
			this.index_type = index_type;
			this.index_id = index_id;
		}

		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				// This request uses type "0" together with the item's index_type and index_id; the
				// handler treats a status of "1" in the reply as a successful removal.
				json.put("type", "0");
				json.put("index_type", index_type);
				json.put("index_id", index_id);
				HasSdk.setPublicfragment("set_fav", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 14;
				msg.obj = jsonData;
				scHd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				scHd.sendEmptyMessage(15);
			}
		};
	}

}
