/*
 * Shows search results for the keyword in SousuoDetailsActivity.ssName as a pull-to-refresh list
 * of goods that can also load further pages, and lets the user open an item in WebActivity or
 * recommend it through a share dialog. Worker threads POST JSON to the app URL and pass the reply
 * string to scHd under a message code: 0 for a first page, 2 for a later page, 1, 11, 12 and 13
 * for failures. scHd then rebuilds or extends goodList and the adapter. The fields page, maxPage
 * and maxtime are shared by those threads and the handler: onLoadMore raises page before sending,
 * and the handler lowers it again on failure. Item clicks and the share flow pass their data
 * through the static SplashActivity.dInfo, source and source_id, which onComplete reads after a
 * share finishes.
 */
package com.talvirio.mijian.sousuodetails;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.LoginActivity;
import com.talvirio.mijian.R;
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.fragments.BaseFragment;
import com.talvirio.mijian.model.SearchDetailsInfo;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

/**
 * The fragment is its own ShareSDK PlatformActionListener, so the results of every share started
 * by shareWeb arrive in onComplete, onError and onCancel below.
 */
public class SsGoodsFragment extends BaseFragment implements
		PlatformActionListener {

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it, so
	 * every list and view change below runs on that thread; worker threads only post codes and
	 * reply strings.
	 */
	private Handler scHd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity (the user left the screen,
			// or the pager dropped this page) has nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			// Code 0 is a first-page reply from GoodsThread, and it replaces the whole list rather
			// than appending to it.
			if (msg.what == 0) {
				JSONObject j;
				try {
					String str = (String) msg.obj;
					
					j = new JSONObject(str);
					String error_code = j.getString("error_code");
					if (error_code.equals("0000")) {
						// page_total becomes maxPage, and page goes back to 1 because this is a
						// fresh first page; for example "3" gives maxPage 3, so loading more is
						// enabled further down.
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;

						String indexJson = j.getString("index");
						// The list is cleared before parsing, so an "[]" index or a parse failure
						// leaves it empty and the empty view is shown.
						goodList.clear();

						if (indexJson.equals("[]") || indexJson == null) {

						} else {
							try {
								// The parser returns a new list, which replaces the cleared one in
								// the field.
								goodList = ParseJsonCommon.parseJsonData(indexJson,
										SearchDetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// A new adapter is made for each first page; it reads the goodList field
						// on every call, so it sees the replaced list.
						adapter = new ShopAdapter(getActivity());

						if (goodList.size() > 0) {
							SearchDetailsInfo myInfo = (SearchDetailsInfo) goodList
									.get(0);
							// The created value of the first item is kept as maxtime, and every
							// later load-more request sends it as timestamp.
							maxtime = myInfo.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}

						listView.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Loading more is offered only when the server reports more than one page;
						// a page_total of 1 switches it off.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}

						listView
								.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						page = 1;
						Toast.makeText(getActivity(),
								j.getString("error_msg"), Toast.LENGTH_SHORT).show();
						listView
						.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page = 1;

					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView
							.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}finally{
					// The finally block closes the dialog opened by initData on every path through
					// code 0.
					CustomProgressDialog.stopProgressDialog();
				}
			}

			// Code 1 means GoodsThread threw before it got a reply; the current list stays as it
			// is.
			if (msg.what == 1) {
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}

			// Code 2 is a load-more reply; onLoadMore has already raised page to the number
			// requested.
			if (msg.what == 2) {
				JSONObject j;
				try {
					String str = (String) msg.obj;
					j = new JSONObject(str);
					String error_code = j.getString("error_code");
					// maxPage is read before error_code is checked, so an error reply that still
					// carries page_total updates it too.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {

						// Once the last page is in, for example page 3 of maxPage 3, pulling for
						// more is switched off.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String indexJson = j.getString("index");
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(indexJson,
									SearchDetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so the outer catch lowers page and shows the error, instead
							// of appending nothing as if the page had succeeded.
							throw e;
						}

						// The page is appended to goodList, and the adapter made for code 0 is
						// told to redraw rather than being replaced.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView
								.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						// Undoes the increment from onLoadMore so the next pull asks for the same
						// page again; page never drops below 1. Example: a failed request for page
						// 3 sets page to 2, and the next pull asks for 3 again.
						if (page > 1) {
							page = page - 1;
						}
						listView
								.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView
							.stopRefresh();
					listView.stopLoadMore();
				}
			}

			// Code 11: a refresh was started without a network connection.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView
						.stopRefresh();
			}

			// Code 12: a load-more started without a connection; page was not raised on that path,
			// so nothing is rolled back.
			if (msg.what == 12) {
				listView.stopLoadMore();
			}

			// Code 13: the load-more request threw, and page is rolled back as for a failed code
			// 2.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!",
						Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView
						.stopRefresh();
				listView.stopLoadMore();
			}

		}
	};
	XListView listView;
	/**
	 * Shown instead of the list when there are no results or the request failed.
	 */
	LinearLayout ll_empty;
	/**
	 * Holds SearchDetailsInfo items stored as Object; the adapter and the item click listener both
	 * index into it.
	 */
	private List<Object> goodList;
	/**
	 * Holds one parsed load-more page before it is appended to goodList.
	 */
	private List<Object> ziList;
	JudgeSex judgesex;

	ShopAdapter adapter;
	/**
	 * Created on the first getView call and then shared by every row.
	 */
	ImageDownloader mDownloader;
	/**
	 * Refreshed from judgesex just before each request.
	 */
	String gender = "";
	String userid = "";
	/**
	 * Stays 0 until the first reply gives page_total.
	 */
	private int maxPage = 0;
	/**
	 * The last page number requested; raised by onLoadMore, reset by code 0 and lowered on
	 * load-more failure.
	 */
	private int page = 1;
	String maxtime = "";

	/**
	 * Besides finding the views, this creates the two lists and the ProgressDialog that the
	 * handler, the listeners and showLoding use later.
	 */
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_ss_goods, null);
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);

		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		pd = new ProgressDialog(getActivity());
		// The dialog cannot be closed by touching outside it, so it stays up until a share
		// callback or showLoding's caller dismisses it.
		pd.setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void initListener() {
		// Both pull callbacks do work only when getProgressState returns true.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					/* 开始下拉加载数据 */
					new Thread(new Runnable() {
						public void run() {
							if (getNetConnection()) {
								try {
									new GoodsThread().start();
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
						public void run() {
							if (getNetConnection()) {
								try {
									// page is raised on this worker thread before the request goes
									// out; the handler lowers it again if the request fails.
									page++;
									
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("keyword", SousuoDetailsActivity.ssName);
									json.put("type", "1");
									json.put("page", page
											+ "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									HasSdk.setPublicfragment("category_list",
											json, getActivity());

									// A blocking POST of the JSON as UTF-8 on this worker thread;
									// the reply string is handed over as code 2.
									String str = HttpConBase.getJsonByPost(
											getResources().getString(
													R.string.appurl), json
													.toString(), "utf-8");
									
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = str;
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

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header, size + 1 the footer
				if (position == (goodList.size() + 1)) {

				} else {
					// Row numbers are shifted by one because of the header row, so row 1 reads
					// goodList item 0.
					if (position > 0) {
						final SearchDetailsInfo mhInfo = (SearchDetailsInfo) goodList.get(position - 1);
						
						
						// index_type "1" opens a goods page with sharetype "1"; any other type
						// opens with source "taobao" and sharetype "4".
						if (mhInfo.getIndex_type().equals("1")) {
							ShareInfo info = new ShareInfo();
							info.setDesc(mhInfo.getShare_desc());
							info.setTitle(mhInfo.getShare_title());
							info.setImg(mhInfo.getShare_image());
							info.setLink(mhInfo.getShare_url());
							// The static SplashActivity fields carry the share data and source to
							// the screen that is opened next.
							SplashActivity.dInfo = info;
							SplashActivity.source = "goods";
							SplashActivity.source_id = mhInfo.getIndex_id();
							Intent mIntent = new Intent(getActivity(),
									WebActivity.class);
							mIntent.putExtra("url", mhInfo.getDetails_url());
							mIntent.putExtra("title", mhInfo.getStore_name());
							mIntent.putExtra("type", "1");
							savePreferences("sharetype", "1");
							mIntent.putExtra("iffav", mhInfo.getIf_fav());
							mIntent.putExtra("id", mhInfo.getIndex_id());
							startActivity(mIntent);
							getActivity()
									.overridePendingTransition(R.anim.to_right,
											R.anim.to_left);
						} else {
							ShareInfo info = new ShareInfo();
							info.setDesc(mhInfo.getShare_desc());
							info.setTitle(mhInfo.getShare_title());
							info.setImg(mhInfo.getShare_image());
							info.setLink(mhInfo.getShare_url());
							SplashActivity.dInfo = info;
							SplashActivity.source = "taobao";
							SplashActivity.source_id = mhInfo.getIndex_id();
							Intent mIntent = new Intent(getActivity(),
									WebActivity.class);
							mIntent.putExtra("url", mhInfo.getDetails_url());
							mIntent.putExtra("title", mhInfo.getIndex_title());
							mIntent.putExtra("type", "taobao");
							mIntent.putExtra("iffav", mhInfo.getIf_fav());
							mIntent.putExtra("id", mhInfo.getIndex_id());
							savePreferences("sharetype", "4");
							startActivity(mIntent);
							getActivity()
									.overridePendingTransition(R.anim.to_right,
											R.anim.to_left);
						}

					}
					
				}

			}
		});
	}

	/**
	 * Only logs whether the page is visible; no loading depends on it.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			System.out.println("1111111111111可见");
		} else {
			System.out.println("2222222222222222不可见");
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		System.out.println("hidden==========="+hidden);
	}

	/**
	 * With a connection this shows the loading dialog and starts the first-page request. Without
	 * one it binds an empty adapter, turns off loading more and sets a background drawable on the
	 * list.
	 */
	@Override
	public void initData() {
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),
					R.string.mjload);
			listView.setVisibility(View.VISIBLE);
			ll_empty.setVisibility(View.GONE);
			new GoodsThread().start();
		} else {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
					Toast.LENGTH_SHORT).show();
			adapter = new ShopAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gg));
		}
	}

	@Override
	public void processClick(View v) {

	}

	/**
	 * Always asks for page 1 with an empty timestamp, so both the first load and every
	 * pull-to-refresh reset the list through code 0.
	 */
	private class GoodsThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "1");
				json.put("keyword", SousuoDetailsActivity.ssName);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");

				HasSdk.setPublicfragment("category_list", json, getActivity());
				String str = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = str;
				scHd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including one while building the request, sends code 1, which only
				// stops the refresh and the dialog.
				scHd.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Reads the outer goodList field directly, so a replaced or extended list shows up at the next
	 * redraw.
	 */
	public class ShopAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ShopAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return goodList.size();
		}

		@Override
		public Object getItem(int moziPosition) {
			return goodList.get(moziPosition);
		}

		@Override
		public long getItemId(int moziPosition) {
			return moziPosition;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int moziPosition, View moziView, ViewGroup parent) {
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder = null;
			// Rows with no tag are inflated fresh; recycled rows reuse their holder, but the child
			// views are looked up again on every call.
			if (moziView == null || moziView.getTag() == null) {
				moziView = inflater.inflate(R.layout.layout_sharegoods_item,
						null);
				holder = new GoodHodler();
				moziView.setTag(holder);
			} else {
				holder = (GoodHodler) moziView.getTag();
			}
			holder.ll_goods = (LinearLayout) moziView
					.findViewById(R.id.ll_goods);
			holder.goods_img = (ImageView) moziView.findViewById(R.id.goods_img);
			holder.good_title = (TextView) moziView.findViewById(R.id.good_title);
			holder.goods_desc = (TextView) moziView.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) moziView
					.findViewById(R.id.ll_goods_price);
			holder.goods_discount_price = (TextView) moziView
					.findViewById(R.id.goods_discount_price);
			holder.goods_ori_price = (TextView) moziView
					.findViewById(R.id.goods_ori_price);
			holder.tv_fanxianbili = (TextView) moziView
					.findViewById(R.id.tv_fanxian_bili);
			holder.ll_jian = (LinearLayout) moziView.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) moziView.findViewById(R.id.bt_jian);

			final SearchDetailsInfo goodsInfo = (SearchDetailsInfo) goodList
					.get(moziPosition);

			// The image view is tagged with its URL and given the placeholder first, so a recycled
			// row does not keep showing the previous item's picture.
			holder.goods_img.setTag(goodsInfo.getIndex_image());
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			holder.goods_desc.setText(goodsInfo.getIndex_description());
			holder.goods_discount_price
					.setText("￥" + goodsInfo.getGoods_price());
			holder.goods_ori_price.setText("￥"
					+ goodsInfo.getGoods_marketprice());
			holder.goods_ori_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 原价加入中划线
			mDownloader.imageDownload(goodsInfo.getIndex_image(),
					holder.goods_img, "/yiqi/mj", getActivity(),
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							// The view is found by its URL tag rather than through the view passed
							// in, because the row may have been recycled for another item; if no
							// view matches, the bitmap is dropped. Clearing the tag afterwards
							// stops a later callback for the same URL from matching this view.
							ImageView iv = (ImageView) listView
									.findViewWithTag(c_url);
							if (iv != null) {
								iv.setImageBitmap(bitmap);
								iv.setTag("");
							}
						}
					});

			// Type "1" is labelled as earning by buying and every other type as earning by
			// sharing; both show rebate_money.
			if (goodsInfo.getIndex_type().equals("1")) {
				holder.tv_fanxianbili.setText("购买赚:￥"
						+ goodsInfo.getRebate_money());
			} else {
				holder.tv_fanxianbili.setText("分享赚:￥"
						+ goodsInfo.getRebate_money());
			}
			holder.bt_jian.setText("    荐    ");

			holder.ll_jian.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recommending needs a login; otherwise LoginActivity is opened.
					if (isLogin()) {
						// Maps index_type to source: 1 goods, 2 store, 3 event, 4 "taobao"; any
						// other type leaves the source from the previous share in place.
						if (goodsInfo.getIndex_type().equals("1")) {
							SplashActivity.source ="goods" ;
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}else if (goodsInfo.getIndex_type().equals("2")) {
							SplashActivity.source ="store" ;
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}else if (goodsInfo.getIndex_type().equals("3")) {
							SplashActivity.source ="event" ;
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}else if (goodsInfo.getIndex_type().equals("4")) {
							SplashActivity.source ="taobao" ;
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						
						ShareInfo info = new ShareInfo();
						info.setDesc(goodsInfo.getShare_desc());
						info.setTitle(goodsInfo.getShare_title());
						info.setImg(goodsInfo.getShare_image());
						// Type "4" links are shared as they are; other links get the stored userid
						// appended, so "x?id=5" becomes "x?id=5&userid=42" for user 42.
						if (goodsInfo.getIndex_type().equals("4")) {
							info.setLink(goodsInfo.getShare_url());
						}else {
							info.setLink(goodsInfo.getShare_url() + "&userid="
									+ getPreference("userid"));
						}
						SplashActivity.dInfo = info;
						
						if (getNetConnection()) {
							// Type "1" shows the description in the dialog text, and every other
							// type shows the title.
							if (goodsInfo.getIndex_type().equals("1")) {
								show(goodsInfo.getIndex_description(),"1");
							}else if (goodsInfo.getIndex_type().equals("4")) {
								show(goodsInfo.getIndex_title(),"4");
							}else {
								show(goodsInfo.getIndex_title(),goodsInfo.getIndex_type());
							}
						} else {
							Toast.makeText(getActivity(), "请查看您的网络是否已连接!",
									Toast.LENGTH_SHORT).show();
						}
					}else {
						Intent it = new Intent(getActivity(),LoginActivity.class);
						startActivity(it);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}

				}
			});
			return moziView;
		}

	}

	class GoodHodler {
		LinearLayout ll_goods;
		ImageView goods_img;
		TextView good_title;
		TextView goods_desc;
		LinearLayout ll_goods_price;
		TextView goods_discount_price;
		TextView goods_ori_price;
		TextView tv_fanxianbili;
		LinearLayout ll_jian;
		TextView bt_jian;

	}
	
	Dialog dg;
	ProgressDialog pd;

	/**
	 * Builds the bottom share dialog. type picks the intro sentence and, for "4", greys out QQ
	 * friends and WeChat friends, whose click handlers then do nothing. Each share button
	 * overwrites SplashActivity.dInfo's description with the edited text plus the link before
	 * calling shareWeb.
	 */
	public void show(final String name,final String type) {
		dg = new Dialog(getActivity(), R.style.FullHeightDialog);
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_share, null);

		final EditText et_text = (EditText) v.findViewById(R.id.et_text);
		TextView tv_copy = (TextView) v.findViewById(R.id.tv_copy);

		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		ImageView iv_qqhaoyou = (ImageView) v.findViewById(R.id.iv_qqhaoyou);
		TextView tv_qqhaoyou = (TextView) v.findViewById(R.id.tv_qqhaoyou);
		ImageView iv_weixinhaoyou = (ImageView) v
				.findViewById(R.id.iv_weixinhaoyou);
		TextView tv_weixinhaoyou = (TextView) v.findViewById(R.id.tv_weixinhaoyou);
		
		if (type.equals("4")) {
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyqq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyweixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
		}else {
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.qq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.font));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.weixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.font));
		}
			

		dg.setContentView(v);
		// "1" and "4" use the sentence about an item, "2" the one about a shop, and any other type
		// the one about an event.
		if (type.equals("1") || type.equals("4")) {
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\"" + name + "\"");
		}else if (type.equals("2")) {
			et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\"" + name + "\"");
		} else {
			et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\"" + name + "\"");
		}
		
		// Puts the cursor after the prefilled text.
		et_text.setSelection(et_text.getText().toString().length());

		tv_copy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The copied text is the trimmed edit text followed directly by the link, with no
				// space between them; if the box is empty, only the link is copied.
				String content = "";
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}

				ClipboardManager cmb = (ClipboardManager) getActivity()
						.getSystemService(Activity.CLIPBOARD_SERVICE);
				cmb.setText(content.trim());
				Toast.makeText(getActivity(), "内容已复制到粘贴板!",
						Toast.LENGTH_SHORT).show();
			}
		});

		v.findViewById(R.id.ll_qq).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!type.equals("4")) {
					showLoding();
					String content = "";
					if (et_text.getText().toString().trim().equals("")) {
						content = SplashActivity.dInfo.getLink();
					} else {
						content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
					}
					// The description is replaced with the edit text plus the link, so shareWeb
					// sends that combined text as the message.
					SplashActivity.dInfo.setDesc(content);
					shareWeb(QQ.NAME, SplashActivity.dInfo);
				}
			}
		});

		v.findViewById(R.id.ll_weibo).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLoding();
				String content = "";
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
			}
		});

		v.findViewById(R.id.ll_weixin).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!type.equals("4")) {
							showLoding();
							String content = "";
							if (et_text.getText().toString().trim().equals("")) {
								content = SplashActivity.dInfo.getLink();
							} else {
								content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
							}
							SplashActivity.dInfo.setDesc(content);
							shareWeb(Wechat.NAME,SplashActivity.dInfo);
						}
					}
				});

		v.findViewById(R.id.ll_friend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoding();
						String content = "";
						if (et_text.getText().toString().trim().equals("")) {
							content = SplashActivity.dInfo.getLink();
						} else {
							content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(content);
						shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
					}
				});

		v.findViewById(R.id.ll_qqspace).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoding();
						String content = "";
						if (et_text.getText().toString().trim().equals("")) {
							content = SplashActivity.dInfo.getLink();
						} else {
							content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(content);
						shareWeb(QZone.NAME, SplashActivity.dInfo);
					}
				});

		// The dialog is stretched to the display width and anchored to the bottom of the screen.
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		lp.width = display.getWidth();
		dg.getWindow().setAttributes(lp);
		Window window = dg.getWindow();
		// 设置显示动画
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();

	}

	/**
	 * The isShowing check matters because a share tap calls showLoding first and shareWeb calls it
	 * again.
	 */
	public void showLoding() {
		if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// Called by ShareSDK when a share is cancelled; the loading dialog is closed for every
		// platform.
		pd.dismiss();
		
		if (platform.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(132);
		}

	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		pd.dismiss();
		// A Weibo result is passed to the handler as code 131; every other platform gets a toast
		// here.
		if (platform.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(131);
		} else {
			Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
		}

		// Only a share whose source is "taobao" is reported back to the server, with the goods id
		// taken from SplashActivity.source_id.
		if (SplashActivity.source.equals("taobao")) {
			new Thread(new Runnable() {
	            public void run() {
					if (getNetConnection()) {
						try {
							JSONObject json = new JSONObject();
							gender = judgesex.getGender();
							userid = judgesex.judgeUserId();
							// setPublicfragment receives the JSON object before any fields are put
							// into it.
							HasSdk.setPublicfragment("taobao_goods_rebate_add", json,
									getActivity());
							json.put("userid", userid);
							json.put("gender", gender);
							json.put("goods_id", SplashActivity.source_id);
							// Channel codes: Weibo 3, QQ 1, WeChat friends 2, WeChat Moments 4,
							// and any other platform, such as QZone, 5.
							json.put("channel_type", platform.getName().equals(SinaWeibo.NAME) ? "3" : platform.getName().equals(QQ.NAME) ? "1" : platform.getName().equals(Wechat.NAME) ? "2" : platform.getName().equals(WechatMoments.NAME) ? "4" : "5");
							
							String str = HttpConBase.getJsonByPost(getActivity().getResources()
									.getString(R.string.appurl), json.toString(), "utf-8");
							// fails into the catch block when the reply is not JSON
							new JSONObject(str);
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = str;
							scHd.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							scHd.sendEmptyMessage(101);
						}
					} else {
						scHd.sendEmptyMessage(102);
					}
				}
			}).start();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// On a failed share the dialog is closed, and a Weibo failure is also posted as code 130.
		pd.dismiss();
		if (platform.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(130);
		}

	}
	
	/** 分享的方法 */
	public void shareWeb(final String name,final ShareInfo good) {
		// If the platform has no valid authorization (WeChat and Moments skip this check), it
		// first authorizes and then calls shareWeb again from the authorization's onComplete.
		// Otherwise it fills the share parameters for that platform and shares with this fragment
		// as the listener.
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		showLoding();
		if (!plat.isValid() && !name.equals(Wechat.NAME) && !name.equals(WechatMoments.NAME)) {
			authorize(name, new PlatformActionListener() {

				@Override
				public void onError(Platform platform, int action, Throwable t) {
					pd.dismiss();

				}

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> res) {
					shareWeb(platform.getName(),good);
				}

				@Override
				public void onCancel(Platform platform, int action) {
					pd.dismiss();
				}
			});
		} else {
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			// One SinaWeibo.ShareParams object serves every platform; each helper below fills only
			// the fields its platform uses.
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();

			if (name.equals(SinaWeibo.NAME)) {
				// Weibo gets title, CRLF, description as its text, and ShareWeibo then adds
				// another CRLF and the URL.
				ShareWeibo(sp, title + "\r\n" + msg, url, icon);
			} else if (name.equals(QQ.NAME)) {
				ShareQQ(sp, title, msg, url, icon);
			} else if (name.equals(QZone.NAME)) {
				ShareQZone(sp, title, msg, url, icon);
			} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
				ShareWechat(sp, title, msg, url, icon);
			}

			plat.setPlatformActionListener(this);
			plat.share(sp);
		}

	}

	/** 授权的方法 */
	public boolean authorize(String name, PlatformActionListener plis) {
		// Removing the stored account forces a fresh login; showUser(null) starts the
		// authorization that reports to plis. The method returns true in every case.
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		plat.getDb().removeAccount();
		plat.setPlatformActionListener(plis);
		plat.showUser(null);
		return true;
	}

	/**
	 * Weibo gets only text and an image; the URL travels inside the text.
	 */
	public void ShareWeibo(SinaWeibo.ShareParams sp, String name, String url,
			String img) {
		sp.setImageUrl(img);
		sp.setText(name + "\r\n" + url);
	}

	private void ShareWechat(SinaWeibo.ShareParams sp, String title, String msg,
			String url, String img) {
		// WeChat and Moments share as a web page with title, URL, image and text.
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(img);
		sp.setText(msg);
	}

	private void ShareQZone(SinaWeibo.ShareParams sp, String title, String msg,
			String url, String iconurl) {
		// QZone makes the title a link to the URL and adds image and text.
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(iconurl);
		sp.setText(msg);
	}

	private void ShareQQ(SinaWeibo.ShareParams sp, String title, String msg,
			String url, String iconurl) {
		// QQ is given the same fields as QZone.
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(iconurl);
		sp.setText(msg);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts Umeng page timing for this fragment; onPause ends it under the same name.
		MobclickAgent.onPageStart("SsGoodsFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SsGoodsFragment");
	}

}
