/*
 * Shows a paged list of goods for one category keyword, fetched by HTTP POST on worker threads and
 * handed as Messages to the scHd handler, which rebuilds or extends goodList for ShopAdapter to
 * draw. Pull-to-refresh asks for page 1 again, and load-more asks for page + 1 with the maxtime
 * taken from page 1. Tapping a row opens WebActivity, and the recommend button opens a bottom
 * share dialog whose platform buttons call shareWeb. shareWeb authorizes through ShareSDK when
 * needed, and its results come back to the PlatformActionListener methods. The static
 * SplashActivity fields dInfo, source and source_id are written before a share or detail screen
 * and read later by onComplete and the dialog's buttons. lazyLoad fetches only after initView has
 * run, while the fragment is visible, and until one page-1 reply has been handled.
 */
package com.talvirio.mijian.threespart;

import android.annotation.SuppressLint;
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

import com.talvirio.mijian.LoginActivity;
import com.talvirio.mijian.R;
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.fragments.BaseFragment1;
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

public class ShareTypeFragment extends BaseFragment1 implements PlatformActionListener {
	View view;
	XListView listView;
	LinearLayout ll_empty;
	TextView tv_empty;
	/**
	 * Both are read again from judgesex on every request thread just before the body is built, so
	 * they hold the values last sent.
	 */
	String gender = "";
	String userid = "";
	ShopAdapter adapter;
	JudgeSex judgesex;
	ImageDownloader mDownloader;
	/**
	 * goodList holds the rows the adapter draws; ziList holds only the page most recently parsed
	 * by load-more before it is appended.
	 */
	private List<Object> goodList;
	private List<Object> ziList;
	/**
	 * maxPage comes from the server's page_total; page is the 1-based number of the last page
	 * requested, stepped back when a load-more fails.
	 */
	private int maxPage = 0;
	private int page = 1;
	/**
	 * Set from the created value of the first item of page 1 and sent as timestamp with every
	 * later page, while page 1 itself is always asked for with an empty timestamp.
	 */
	String maxtime = "";
	/**
	 * nameid, from the "type" argument, is posted as keyword; nametype, from "arg", is used only
	 * in the empty-list text.
	 */
	String nameid = "";
	String nametype = "";
	/**
	 * isPrepared is set at the end of initView; mHasLoadedOnce is set once a successful page-1
	 * reply has been handled, and after that lazyLoad returns early.
	 */
	private boolean isPrepared;
	private boolean mHasLoadedOnce;
	int mCurIndex = -1;

	@SuppressLint("NewApi")
	public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			// The view is inflated once and kept, so a later call reuses the same view along with
			// its list and adapter.
			view = inflater.inflate(R.layout.layout_share_type, null);
		}
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		judgesex = new JudgeSex(getActivity());
		tv_empty = (TextView) view.findViewById(R.id.tv_empty);
		// The lists stay with the cached view: its adapter reads goodList, and lazyLoad does not
		// load again once loaded.
		if (goodList == null) {
			goodList = new ArrayList<Object>();
			ziList = new ArrayList<Object>();
		}
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		Bundle bundle = getArguments();
		// The fragment must be given arguments, because getArguments() is used without a null
		// check.
		nameid = bundle.getString("type", "");
		mCurIndex = bundle.getInt("position");
		nametype = bundle.getString("arg", "");
		tv_empty.setText("抱歉,暂时没有\"" + nametype + "\"相关的商品");
		// A cached view may still be attached to the container it was given before, and a View can
		// have only one parent, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		// Set last, so lazyLoad sees that every view field it needs has been assigned.
		isPrepared = true;
		return view;
	}

	public void initListener() {
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					// getNetConnection runs on this short-lived thread, and GoodsThread then makes
					// the request on a second thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// The handler sets page to 1 when page 1 arrives, so a failed
									// refresh keeps the page the list holds.
									new GoodsThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// Message 11 shows a no-network toast and stops the refresh
								// header; page and the list are left as they are.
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
									// page goes up before the request is made. If the reply fails,
									// message 13 or the error branch of message 2 steps it back.
									// Example: with page 2 shown, it becomes 3, and after a
									// failure it returns to 2.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("keyword", nameid);
									json.put("type", "4");
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									// The body is passed with its action name before it is posted,
									// and the same call is made in GoodsThread and in onComplete.
									HasSdk.setPublicfragment("category_list", json, getActivity());
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									scHd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									scHd.sendEmptyMessage(13);
								}
							} else {
								// Without a network the increment above never runs, so message 12
								// only stops the footer.
								scHd.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header, goodList.size() + 1 the footer
				if (position == goodList.size() + 1 || position <= 0) {
				} else {
					// Adapter positions are shifted by the header, so list position 1 is goodList
					// index 0.
					SearchDetailsInfo mhInfo = (SearchDetailsInfo) goodList.get(position - 1);
					ShareInfo info = new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
					info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());
					// These static fields are set before startActivity so that the next screen can
					// read the share data and the source of this item.
					SplashActivity.dInfo = info;
					SplashActivity.source = "taobao";
					SplashActivity.source_id = mhInfo.getIndex_id();
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("url", mhInfo.getDetails_url());
					intent.putExtra("title", mhInfo.getIndex_title());
					intent.putExtra("type", "taobao");
					intent.putExtra("iffav", mhInfo.getIf_fav());
					intent.putExtra("id", mhInfo.getIndex_id());
					savePreferences("sharetype", "4");
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
			}
		});
	}

	/**
	 * With a network, the first fetch waits for lazyLoad. Without one, an adapter over the empty
	 * goodList is installed, load-more is turned off and the gg background is shown.
	 */
	public void initData() {
		if (getNetConnection()) {
			lazyLoad();
		} else {
			adapter = new ShopAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
	}

	/**
	 * Always asks for page 1 with an empty timestamp. The raw reply goes to the handler as message
	 * 0, and any exception from the network or the JSON goes as message 1, which stops only the
	 * refresh header and the progress dialog.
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
				json.put("type", "4");
				json.put("keyword", nameid);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("category_list", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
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

	/**
	 * A Handler built with no Looper binds to the thread that creates the fragment, and
	 * handleMessage runs on that thread, which is why it is the one place where the views and
	 * lists are changed after a request.
	 */
	private Handler scHd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity has nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			// Message 0 is a page-1 reply. It replaces the list, resets page to 1, and decides
			// between the list and the empty view.
			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					if (error_code.equals("0000")) {
						// A page_total that is not an integer throws NumberFormatException, which
						// lands in the outer catch and shows the empty view.
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;
						String goods = j.getString("index");
						// The list is cleared before parsing, so an empty "[]" reply or a parse
						// failure leaves zero rows and the empty view is shown.
						goodList.clear();
						if (!goods.equals("[]") && goods != null) {
							try {
								// This assigns a new list object to the field. The adapter reads
								// the field on every call, so it still sees the current list.
								goodList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						mHasLoadedOnce = true;
						// A new adapter is installed for each page-1 reply, and the next load-more
						// notifies this one.
						adapter = new ShopAdapter(getActivity());
						if (goodList.size() > 0) {
							SearchDetailsInfo info = (SearchDetailsInfo) goodList.get(0);
							maxtime = info.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Example: page_total 3 turns load-more on, while 1 or 0 turns it off.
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
						Toast.makeText(getActivity(), j.getString("error_msg"), Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page = 1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				} finally {
					// The loading dialog opened by lazyLoad is closed whichever branch above ran.
					CustomProgressDialog.stopProgressDialog();
				}
			}
			if (msg.what == 1) {
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			// Message 2 is a load-more reply. page_total is read before error_code is checked, so
			// maxPage is updated even when the server reports an error.
			if (msg.what == 2) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// Example: with page 3 of maxPage 3, load-more is turned off; with page 2
						// of 3, it stays on.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("index");
						// If parsing fails, the catch below reports it and steps page back, and
						// nothing is appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
						// The step back never goes below page 1.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			// Messages 11 to 13 come from the refresh and load-more threads when there is no
			// network or a request fails.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			if (msg.what == 12) {
				listView.stopLoadMore();
			}
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			// Messages 130 to 132 are sent only by the listener callbacks below, and only for Sina
			// Weibo.
			if (msg.what == 130) {
				Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 131) {
				Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 132) {
				Toast.makeText(getActivity(), "分享返回", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Reads the outer goodList on every call, so replacing or appending to that list followed by
	 * notifyDataSetChanged is enough to update the rows. The list's header and footer are not
	 * counted.
	 */
	public class ShopAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		

		public ShopAdapter(Context context) {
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			// One downloader is created the first time a row is drawn and shared by every row
			// after that.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder = null;
			// A recycled row keeps its holder in its tag, and a newly inflated row gets a new
			// holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (GoodHodler) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.layout_sharegoods_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			}
			holder.ll_goods = (LinearLayout) convertView.findViewById(R.id.ll_goods);
			holder.goods_img = (ImageView) convertView.findViewById(R.id.goods_img);
			holder.good_title = (TextView) convertView.findViewById(R.id.good_title);
			holder.goods_desc = (TextView) convertView.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) convertView.findViewById(R.id.ll_goods_price);
			holder.goods_discount_price = (TextView) convertView.findViewById(R.id.goods_discount_price);
			holder.goods_ori_price = (TextView) convertView.findViewById(R.id.goods_ori_price);
			holder.tv_fanxianbili = (TextView) convertView.findViewById(R.id.tv_fanxian_bili);
			holder.ll_jian = (LinearLayout) convertView.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) convertView.findViewById(R.id.bt_jian);
			final SearchDetailsInfo goodsInfo = (SearchDetailsInfo) goodList.get(position);
			// The ImageView is tagged with its image URL so that the download callback can find
			// the view through listView.findViewWithTag. If the row has been recycled to another
			// URL in the meantime, the lookup misses it and the bitmap is not placed there.
			holder.goods_img.setTag(goodsInfo.getIndex_image());
			// The placeholder is set first, so a recycled row never shows the previous item's
			// image while the download runs.
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			holder.goods_desc.setText(goodsInfo.getIndex_description());
			holder.goods_discount_price.setText("￥" + goodsInfo.getGoods_price());
			holder.goods_ori_price.setText("￥" + goodsInfo.getGoods_marketprice());
			// setFlags replaces every paint flag with strike-through and anti-alias, which crosses
			// out the original price.
			holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
					| Paint.ANTI_ALIAS_FLAG);
			mDownloader.imageDownload(goodsInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
				@Override
				public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
					ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						// The tag is cleared after the bitmap is set, so a later callback for the
						// same URL cannot find this view again.
						imageView.setTag("");
					}
				}
			});
			holder.tv_fanxianbili.setText("分享赚:￥" + goodsInfo.getRebate_money());
			holder.bt_jian.setText("    荐    ");
			holder.ll_jian.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLogin()) {
						// index_type 1 to 4 map to goods, store, event and taobao. Any other value
						// leaves source as it was from an earlier tap, while source_id is left
						// unchanged as well.
						if (goodsInfo.getIndex_type().equals("1")) {
							SplashActivity.source = "goods";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						} else if (goodsInfo.getIndex_type().equals("2")) {
							SplashActivity.source = "store";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						} else if (goodsInfo.getIndex_type().equals("3")) {
							SplashActivity.source = "event";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						} else if (goodsInfo.getIndex_type().equals("4")) {
							SplashActivity.source = "taobao";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						ShareInfo info = new ShareInfo();
						info.setDesc(goodsInfo.getShare_desc());
						info.setTitle(goodsInfo.getShare_title());
						info.setImg(goodsInfo.getShare_image());
						if (goodsInfo.getIndex_type().equals("4")) {
							info.setLink(goodsInfo.getShare_url());
						} else {
							// Only non-taobao links get the user id appended. Example: a share_url
							// ending in "?id=7" becomes "?id=7&userid=" followed by the stored
							// userid.
							info.setLink(goodsInfo.getShare_url() + "&userid=" + getPreference("userid"));
						}
						SplashActivity.dInfo = info;
						if (getNetConnection()) {
							// Type 1 puts the description into the dialog text, and every other
							// type puts the title.
							if (goodsInfo.getIndex_type().equals("1")) {
								show(goodsInfo.getIndex_description(), "1");
							} else if (goodsInfo.getIndex_type().equals("4")) {
								show(goodsInfo.getIndex_title(), "4");
							} else {
								show(goodsInfo.getIndex_title(), goodsInfo.getIndex_type());
							}
						} else {
							Toast.makeText(getActivity(), "请查看您的网络是否已连接!", Toast.LENGTH_SHORT).show();
						}
					} else {
						// The user must log in before sharing, and after login they have to tap
						// the button again.
						Intent it = new Intent(getActivity(), LoginActivity.class);
						startActivity(it);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				}
			});
			return convertView;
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

	/**
	 * pd is the plain progress dialog shown while a share runs. It is dismissed by each listener
	 * callback, and dg holds the share dialog that was built last.
	 */
	ProgressDialog pd;
	Dialog dg;

	/**
	 * Each of the three callbacks dismisses pd. Only Sina Weibo results are reported through the
	 * handler, and cancelling on other platforms shows nothing.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(132);
		}
	}

	@Override
	public void onComplete(final Platform plat, int action, HashMap<String, Object> res) {
		pd.dismiss();
		if (plat.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(131);
		} else {
			Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
		}
		// After a share of a taobao item, the share is reported to the server on a worker thread.
		// channel_type is 3 for Sina Weibo, 1 for QQ, 2 for Wechat, 4 for WechatMoments, and 5 for
		// any other platform, such as QZone.
		if (SplashActivity.source.equals("taobao")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (getNetConnection()) {
						try {
							JSONObject json = new JSONObject();
							gender = judgesex.getGender();
							userid = judgesex.judgeUserId();
							HasSdk.setPublicfragment("taobao_goods_rebate_add", json, getActivity());
							json.put("userid", userid);
							json.put("gender", gender);
							json.put("goods_id", SplashActivity.source_id);
							json.put("channel_type", plat.getName().equals(SinaWeibo.NAME) ? "3" : plat.getName().equals(QQ.NAME) ? "1" : plat.getName().equals(Wechat.NAME) ? "2" : plat.getName().equals(WechatMoments.NAME) ? "4" : "5");
							String jsonData = HttpConBase.getJsonByPost(getActivity().getResources().getString(R.string.appurl), json.toString(), "utf-8");
							// The reply is parsed only to check that it is JSON. A parse failure
							// goes to the catch and is sent as message 101.
							new JSONObject(jsonData);
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = jsonData;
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
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(130);
		}
	}

	/**
	 * Wechat and WechatMoments share even without a valid authorization. Any other platform that
	 * is not valid is first authorized, and on completion shareWeb is called again with that
	 * platform's name, this time taking the share branch.
	 */
	public void shareWeb(String name, final ShareInfo good) {
		ShareSDK.initSDK(getActivity());
		final Platform plat = ShareSDK.getPlatform(name);
		showLoding();
		if (plat.isValid() || name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			// A single SinaWeibo.ShareParams object is used for every platform, and each helper
			// fills only the fields that its platform reads.
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			if (name.equals(SinaWeibo.NAME)) {
				ShareWeibo(sp, title + "\r\n" + msg, url, icon);
			} else if (name.equals(QQ.NAME)) {
				ShareQQ(sp, title, msg, url, icon);
			} else if (name.equals(QZone.NAME)) {
				ShareQZone(sp, title, msg, url, icon);
			} else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
				ShareWechat(sp, title, msg, url, icon);
			}
			// The fragment itself becomes the listener, so the share result arrives at onComplete,
			// onError or onCancel.
			plat.setPlatformActionListener(this);
			plat.share(sp);
		} else {
			authorize(name, new PlatformActionListener() {
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					pd.dismiss();
				}

				@Override
				public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
					shareWeb(plat.getName(), good);
				}

				@Override
				public void onCancel(Platform arg0, int arg1) {
					pd.dismiss();
				}
			});
		}
	}

	/**
	 * 授权
	 */
	public boolean authorize(String name, PlatformActionListener listener) {
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		plat.getDb().removeAccount();
		plat.setPlatformActionListener(listener); // 设置分享事件回调
		plat.showUser(null);
		return true;
	}

	/**
	 * Weibo gets one text block. Since shareWeb passes title + "\r\n" + desc, the final text is
	 * title, desc and link, each on its own line.
	 */
	public void ShareWeibo(SinaWeibo.ShareParams sp, String msg, String url, String icon) {
		sp.setImageUrl(icon);
		sp.setText(msg + "\r\n" + url);
	}

	/**
	 * Wechat is shared as a web page, so the link goes into url and the text is only the
	 * description.
	 */
	private void ShareWechat(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	/**
	 * QQ and QZone are filled the same way, with the title linking to the share URL.
	 */
	private void ShareQZone(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	private void ShareQQ(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url); // 标题的超链接
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	/**
	 * Builds a bottom share dialog as wide as the screen. Every button takes the edited text and
	 * the link from SplashActivity.dInfo, which must have been set before this is called.
	 */
	public void show(final String name, final String type) {
		dg = new Dialog(getActivity(), R.style.FullHeightDialog);
		final View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_share, null);
		final EditText et_text = (EditText) v.findViewById(R.id.et_text);
		TextView tv_copy = (TextView) v.findViewById(R.id.tv_copy);
		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ImageView iv_qqhaoyou = (ImageView) v.findViewById(R.id.iv_qqhaoyou);
		TextView tv_qqhaoyou = (TextView) v.findViewById(R.id.tv_qqhaoyou);
		ImageView iv_weixinhaoyou = (ImageView) v.findViewById(R.id.iv_weixinhaoyou);
		TextView tv_weixinhaoyou = (TextView) v.findViewById(R.id.tv_weixinhaoyou);
		// For type 4, the QQ and Weixin icons are greyed out, and their click handlers below also
		// do nothing for type 4.
		if (type.equals("4")) {
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyqq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyweixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
		} else {
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.qq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.font));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.weixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.font));
		}
		dg.setContentView(v);
		// Type 1 or 4 gets the goods text, type 2 the shop text, and any other type the event
		// text.
		if (type.equals("1") || type.equals("4")) {
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\"" + name + "\"");
		} else if (type.equals("2")) {
			et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\"" + name + "\"");
		} else {
			et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\"" + name + "\"");
		}
		// The cursor is placed at the end so that the user appends to the suggested text.
		et_text.setSelection(et_text.getText().toString().length());
		tv_copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content;
				// If the text is blank only the link is copied; otherwise the trimmed text is
				// copied with the link right after it, with nothing between them.
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(content.trim());
				Toast.makeText(getActivity(), "内容已复制到粘贴板!", Toast.LENGTH_SHORT).show();
			}
		});
		v.findViewById(R.id.ll_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!type.equals("4")) {
					// shareWeb calls showLoding again, but showLoding does nothing while pd is
					// already showing.
					showLoding();
					String content;
					if (et_text.getText().toString().trim().equals("")) {
						content = SplashActivity.dInfo.getLink();
					} else {
						content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
					}
					// The shared dInfo's description is overwritten with the composed text, so the
					// platform receives the edited text together with the link.
					SplashActivity.dInfo.setDesc(content);
					shareWeb(QQ.NAME, SplashActivity.dInfo);
				}
			}
		});
		v.findViewById(R.id.ll_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoding();
				String content;
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
			}
		});
		v.findViewById(R.id.ll_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!type.equals("4")) {
					showLoding();
					String content;
					if (et_text.getText().toString().trim().equals("")) {
						content = SplashActivity.dInfo.getLink();
					} else {
						content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
					}
					SplashActivity.dInfo.setDesc(content);
					shareWeb(Wechat.NAME, SplashActivity.dInfo);
				}
			}
		});
		v.findViewById(R.id.ll_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoding();
				String content;
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
			}
		});
		v.findViewById(R.id.ll_qqspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoding();
				String content;
				if (et_text.getText().toString().trim().equals("")) {
					content = SplashActivity.dInfo.getLink();
				} else {
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(QZone.NAME, SplashActivity.dInfo);
			}
		});
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		// The dialog window is stretched to the display's full width and sits at the bottom, which
		// together with the style makes it a bottom sheet.
		lp.width = display.getWidth(); // 设置宽度
		dg.getWindow().setAttributes(lp);
		Window window = dg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();
	}

	/**
	 * Reuses the single pd and shows it only when it is not already on screen, so calling it twice
	 * in a row is harmless.
	 */
	public void showLoding() {
		if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}

	@Override
	public void processClick(View v) {
	}

	/**
	 * Each of the three guards is needed: the views must exist, the page must be visible (a flag
	 * from the base class), and no page 1 may have been handled yet. The dialog opened here is
	 * closed by message 0 or message 1.
	 */
	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible || mHasLoadedOnce) {
			return;
		}
		CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
		new GoodsThread().start();
	}
}
