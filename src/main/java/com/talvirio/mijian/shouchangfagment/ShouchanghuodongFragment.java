/*
 * Shows the user's favourited items as a paged pull-to-refresh list, opens an item in a web page,
 * and removes items from favourites. Worker threads build a JSON request, pass it through
 * HasSdk.setPublicfragment, post it to the app URL and send the raw reply to the scHd handler
 * under a message code. scHd parses the reply on its own thread and updates goodList, the adapter
 * and the list state. goodList, page, maxPage, maxtime and delehdposition are shared between those
 * threads and the handler. initView must run before initListener and initData, which use the
 * views, lists and JudgeSex that it creates.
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
import java.util.List;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

public class ShouchanghuodongFragment extends BaseFragment {
	XListView listView;
	LinearLayout ll_empty;
	TextView tv_chongshi;
	JudgeSex judgesex;
	/**
	 * Both are refreshed from JudgeSex just before each request is built, so a later request picks
	 * up a changed gender or user id.
	 */
	String gender = "";
	String userid = "";
	private List<Object> goodList;
	private List<Object> ziList ;
	GoodsAdapter adapter;
	ImageDownloader mDownloader;
	/**
	 * Taken from page_total in each server reply; it decides whether pulling up to load more stays
	 * enabled.
	 */
	private int maxPage = 0;
	/**
	 * One-based number of the last page requested. Load-more raises it before sending, and
	 * failures lower it again without going below 1.
	 */
	private int page = 1;
	/**
	 * Set to the created value of the first row of a successful first-page load, and sent as
	 * timestamp with every load-more request.
	 */
	String maxtime = "";
	/**
	 * Index in goodList of the row whose heart was tapped last; the delete reply removes this
	 * index. It stays -1 until a heart is tapped.
	 */
	private int delehdposition = -1;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_shouchang_huodong, null);
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		tv_chongshi = (TextView) view.findViewById(R.id.tv_chongshi);
		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		return view;
	}

	@Override
	public void initListener() {
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// Only page is reset here; hdThread itself always asks for
									// page 1 with an empty timestamp, and its reply replaces the
									// whole list.
									page = 1;
									hdThread hd = new hdThread();
									hd.start();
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
									// Raised before sending. If the reply fails, codes 2 and 13
									// lower it again, so the next pull asks for the same page.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									json.put("type", "3");
									HasSdk.setPublicfragment(
											"fav_category_list", json,
											getActivity());
									String jsonData = HttpConBase
											.getJsonByPost(
													getResources().getString(
															R.string.appurl),
													json.toString(), "utf-8");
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
		// List positions are offset by one for a header row: with 10 items, positions 1 to 10 map
		// to goodList indices 0 to 9. Position 0 and position 11 (the row after the last item)
		// open nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == goodList.size() + 1) {// 加载添加了一个布局

				} else {
					if (position > 0) {
						ShouchangInfo mhInfo = (ShouchangInfo) goodList
								.get(position - 1);
						// Only items whose status is "1" open; a tap on any other item does
						// nothing.
						if (mhInfo.getStatus().equals("1")) {
							ShareInfo info = new ShareInfo();
							info.setDesc(mhInfo.getShare_desc());
							info.setTitle(mhInfo.getShare_title());
							info.setImg(mhInfo.getShare_image());
							info.setLink(mhInfo.getShare_url());
							// The share data and source are handed over through static fields of
							// SplashActivity rather than through the intent. They are set before
							// startActivity.
							SplashActivity.dInfo = info;
							SplashActivity.source = "event";
							SplashActivity.source_id = mhInfo.getIndex_id();
							Intent intent = new Intent(getActivity(),
									WebActivity.class);
							intent.putExtra("url", mhInfo.getDetails_url());
							intent.putExtra("title", mhInfo.getIndex_title());
							intent.putExtra("type", "1");
							savePreferences("sharetype", "3");
							intent.putExtra("iffav", mhInfo.getIf_fav());
							System.out.println(" mhInfo.getIf_fav()==="
									+ mhInfo.getIf_fav());
							intent.putExtra("id", mhInfo.getIndex_id());
							startActivity(intent);
							getActivity().overridePendingTransition(
									R.anim.to_right, R.anim.to_left);
						}

					}
				}
			}
		});
	}

	@Override
	public void initData() {
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),
					R.string.mjload);
			hdThread hd = new hdThread();
			hd.start();
		} else {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT)
					.show();
			// With no network, an empty adapter is still attached and load-more is turned off, so
			// the list shows the gg background instead of rows.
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
		MobclickAgent.onPageStart("ShouchanghuodongFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShouchanghuodongFragment");
	}

	@Override
	public void processClick(View v) {
		switch (v.getId()) {
		case R.id.tv_chongshi:
			Intent it = new Intent(getActivity(), MainActivity.class);
			// The static gofirst is set before the activity starts; the value 2 is passed this way
			// rather than through the intent.
			MainActivity.gofirst = 2;
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.to_right,
					R.anim.to_left);
			break;
		default:
			break;
		}
	}

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment. Worker threads post here so that views are only touched on that thread.
	 */
	private Handler scHd = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// A reply that comes after the fragment has left its activity has nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			// Code 0 is the reply to hdThread. Only an error_code of "0000" fills the list. Any
			// other code, and any parse error, shows the empty layout and resets page to 1. The
			// finally block closes the progress dialog in every case.
			if (msg.what == 0) {// 第一次加载数据
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					System.out.println("(String) msg.obj=" + (String) msg.obj);
					if (error_code.equals("0000")) {
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;
						String goods = j.getString("index");
						goodList.clear();
						// If parsing throws, goodList stays the cleared list, so the empty layout
						// is shown below.
						if (!goods.equals("[]") && goods != null) {
							try {
								goodList = ParseJsonCommon
										.parseJsonData(goods,
												ShouchangInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The adapter reads the outer goodList field on every call, so it sees the
						// list that parseJsonData has just assigned.
						adapter = new GoodsAdapter(getActivity());
						if(goodList.size()>0){
							ShouchangInfo info=(ShouchangInfo)goodList.get(0);
							maxtime=info.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
					
						listView.setBackgroundColor(getActivity()
								.getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Example: a page_total of "3" enables pull-to-load-more; "1" disables it.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new java.util.Date()
								.toLocaleString());
					} else {
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						page = 1;
						String error_msg = j.getString("error_msg");
						Toast.makeText(getActivity(), error_msg,
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new java.util.Date()
								.toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page = 1;
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new java.util.Date()
							.toLocaleString());
				} finally {
					CustomProgressDialog.stopProgressDialog();
				}
			}

			// Code 1 comes from hdThread when building or sending the request throws. It only ends
			// the refresh state and closes the dialog.
			if (msg.what == 1) {
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();
			}

			// Code 2 is a load-more reply. New rows are appended to goodList rather than replacing
			// it.
			if (msg.what == 2) {// 加载更多
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code is checked. If it is missing or not a
					// number, the catch below runs and lowers page.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// Example: with page_total 3, a reply for page 2 keeps load-more on, and a
						// reply for page 3 turns it off.
						if (page >= maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("index");
						// If parsing throws, ziList stays the cleared empty list, so nothing is
						// appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon
									.parseJsonData(goods, ShouchangInfo.class);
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

			// Codes 11 and 12 are sent when refresh or load-more finds no network connection.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}

			if (msg.what == 12) {
				listView.stopLoadMore();
			}

			// Code 13 is sent when building or sending a load-more request throws; page is lowered
			// the same way as for a failed reply.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!",
						Toast.LENGTH_SHORT).show();
				if (page > 1)
					page--;
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			// Code 14 carries the reply to deleteThread. The row at delehdposition is removed only
			// when error_code is "0000" and status is "1". Every other outcome shows a failure
			// toast and leaves the list unchanged.
			if (msg.what == 14) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String rscode = j.getString("error_code");
					if (rscode.equals("0000")) {
						String status = j.getString("status");
						if (status.equals("1")) {
							CustomProgressDialog.stopProgressDialog();
							Toast.makeText(getActivity(),
									"取消收藏成功", Toast.LENGTH_SHORT).show();
							goodList.remove(delehdposition);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getActivity(),
									"取消收藏失败", Toast.LENGTH_SHORT).show();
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
			// Code 15 is sent when deleteThread throws before it gets a reply.
			if (msg.what == 15) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "取消收藏失败",
						Toast.LENGTH_SHORT).show();
			}

		};
	};

	/**
	 * Holds the views of one row and is stored as the row view's tag so that a recycled view can
	 * reuse it.
	 */
	class ClickHodler {
		ImageView iv_huodong_big, iv_jiesu,iv_scheart;
		TextView tv_fanxian_bili;
	}

	/**
	 * Posts a set_fav request with type "0" for one item and reports back to scHd with code 14
	 * (the reply) or 15 (an exception).
	 */
	public class deleteThread extends Thread {
		String index_type;
		String index_id;
		deleteThread(String index_type,String index_id) {
			this.index_type = index_type;
			this.index_id=index_id;
		}

		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "0");
				json.put("index_type", index_type);
				json.put("index_id", index_id);
				HasSdk.setPublicfragment("set_fav", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 14;
				msg.obj = jsonData;
				scHd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				scHd.sendEmptyMessage(15);
			}
		}
	}

	public class GoodsAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public GoodsAdapter(Context context) {
			super();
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
			// A single downloader is created on first use and shared by all rows.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			View view = null;
			ClickHodler holder = null;
			// A recycled view without a holder tag is not reused; a fresh row is inflated in its
			// place.
			if (convertView != null) {
				view = convertView;
				if (convertView.getTag() != null) {
					holder = (ClickHodler) convertView.getTag();
				} else {
					view = inflater.inflate(
							R.layout.layout_fengxiang_huodong_item, null);
					holder = new ClickHodler();
					view.setTag(holder);
				}
			} else {
				view = inflater.inflate(
						R.layout.layout_fengxiang_huodong_item, null);
				holder = new ClickHodler();
				view.setTag(holder);
			}
			// The child views are looked up again on every bind, even when the holder is reused.
			holder.iv_huodong_big = (ImageView) view
					.findViewById(R.id.iv_huodong_big);
			holder.iv_jiesu = (ImageView) view.findViewById(R.id.iv_jiesu);
			holder.tv_fanxian_bili = (TextView) view
					.findViewById(R.id.tv_fanxian_bili);
			holder.iv_scheart = (ImageView) view
					.findViewById(R.id.iv_scheart);

			ShouchangInfo mhInfo = new ShouchangInfo();
			mhInfo = (ShouchangInfo) goodList.get(position);
			holder.tv_fanxian_bili
					.setText("每点击返现:￥" + mhInfo.getRebate_money());

			if (mhInfo.getStatus().equals("1")) {
				holder.iv_jiesu.setVisibility(View.GONE);
			} else {
				holder.iv_jiesu.setVisibility(View.VISIBLE);
			}
			// The image view is tagged with its URL, and the placeholder is shown until the
			// download finishes. The callback finds the view by that URL tag, so if the row has
			// since been rebound to another URL, no view matches and the bitmap is dropped. The
			// tag is cleared after the bitmap is set.
			holder.iv_huodong_big.setTag(mhInfo.getIndex_image());
			holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			mDownloader.imageDownload(mhInfo.getIndex_image(),
					holder.iv_huodong_big, "/yiqi/mj", getActivity(),
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {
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
					// With no network the tap does nothing and no message is shown.
					if (getNetConnection()) {
						CustomProgressDialog.createDialog(getActivity(),
								R.string.mjload);
						ShouchangInfo info = new ShouchangInfo();
						info = (ShouchangInfo) goodList.get(position);
						// The position is saved in the shared field so that the code 14 handler
						// knows which row to remove once the server confirms.
						delehdposition = position;
						deleteThread dThread = new deleteThread(
								info.getIndex_type(), info.getIndex_id());
						dThread.start();
					}
				}
			});
			return view;
		}
	}

	/**
	 * Fetches page 1 of the favourites list with an empty timestamp and posts the reply to scHd as
	 * code 0, or code 1 if an exception is thrown.
	 */
	private class hdThread extends Thread {
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "3");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("fav_category_list", json,
						getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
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
}
