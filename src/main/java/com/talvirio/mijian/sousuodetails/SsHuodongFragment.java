/*
 * Loads keyword-matched entries of type 3 into a paged pull-to-refresh list, and lets a logged-in
 * user share any entry through ShareSDK. initData or a pull-down starts GoodsThread for page 1,
 * and a pull-up posts the next page with the saved timestamp; both threads hand the JSON reply to
 * the scHd Handler, which rebuilds or extends goodList and the list state. Tapping a row opens
 * WebActivity, while a row's recommend button fills SplashActivity's static source, source_id and
 * dInfo and then opens show(), whose buttons call shareWeb. The fields page, maxPage, maxtime and
 * goodList are written both by worker threads and by the Handler.
 */
package com.talvirio.mijian.sousuodetails;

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
import android.view.View.OnClickListener;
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
import cn.sharesdk.sina.weibo.SinaWeibo.ShareParams;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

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
 * The fragment is itself the PlatformActionListener for every share that goes straight to
 * plat.share in shareWeb, so the onCancel, onComplete and onError below handle those results.
 */
public class SsHuodongFragment extends BaseFragment implements PlatformActionListener{

	XListView listView;
	MyAdapter adapter;
	String gender = "";
	String userid = "";
	/**
	 * Rows of the list, each a SearchDetailsInfo. The Handler replaces this reference when page 1
	 * arrives and appends to it on load-more.
	 */
	private List<Object> goodList;
	/**
	 * Holds only the latest load-more page, before it is appended to goodList.
	 */
	private List<Object> ziList;
	JudgeSex judgesex;
	LinearLayout ll_empty;
	/**
	 * Created lazily by the first getView call and then reused for every row.
	 */
	ImageDownloader mDownloader;
	/**
	 * Used only for sharing: shown by showLoding and dismissed in the share and authorization
	 * callbacks. List loads use CustomProgressDialog instead.
	 */
	ProgressDialog pd;

	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_ss_huodong, null);
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		return view;
	}

	@Override
	public void initListener() {
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if (listView.getProgressState()) {
					// The connectivity check and the request run off the calling thread, and
					// results return to scHd as message codes.
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// GoodsThread always asks for page 1, so the counter is reset
									// to match the list it will rebuild.
									page = 1;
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
						@Override
						public void run() {
							if (getNetConnection()) {
								try {
									// The page is advanced before the request is sent. Codes 2 and
									// 13 step it back on failure, so a failed request for page 3
									// leaves page at 2 and the next pull asks for 3 again.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("keyword", SousuoDetailsActivity.ssName);
									json.put("type", "3");
									json.put("page", page+"");
									json.put("page_size", "10");
									// maxtime is the created value of the first row from the last
									// page-1 load; the first load sends an empty timestamp.
									json.put("timestamp", maxtime);
									HasSdk.setPublicfragment("category_list",
											json, getActivity());
									String jsonData = HttpConBase.getJsonByPost(
													getResources().getString(R.string.appurl),
													json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									scHd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// Code 13 makes the Handler roll back the page increment
									// above.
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// XListView adds a header row, so list positions are shifted by one. With 10 rows,
				// positions 1 to 10 map to goodList indexes 0 to 9, and positions 0 and 11 are
				// ignored.
				if (position == goodList.size()+1||position<=0) {
					// 点击头部或尾部不做任何反应
				} else {
					SearchDetailsInfo mhInfo = (SearchDetailsInfo) goodList.get(position-1);
					ShareInfo info = new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
				    info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());
					// The share data and source go into SplashActivity's static fields, which the
					// share dialog also reads.
					SplashActivity.dInfo = info;
					SplashActivity.source = "event";
					SplashActivity.source_id = mhInfo.getIndex_id();
					Intent intent = new Intent(getActivity(),
							WebActivity.class);
					intent.putExtra("url", mhInfo.getDetails_url());//网页的链接
					intent.putExtra("title", mhInfo.getIndex_title());//网页的标题
					intent.putExtra("type", "1");//分享的类型，1是爆料商品，2是商家，3是活动，4是淘宝商品
					savePreferences("sharetype", "3");
					intent.putExtra("iffav", mhInfo.getIf_fav());//是否已收藏
					System.out.println(" mhInfo.getIf_fav()==="+mhInfo.getIf_fav());
					intent.putExtra("id", mhInfo.getIndex_id());//商品/活动/商家/淘宝的id
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
				}
			}
		});
	}

	@Override
	public void initData() {
		// When offline, an empty adapter is still attached so the list has one, and pull-up stays
		// off until a successful page-1 load turns it on.
		if(getNetConnection()){
			CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
			new GoodsThread().start();
		}else{
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
	}


	@Override
	public void processClick(View v) {
		
	}

	/**
	 * Builds the page-1 request with an empty timestamp. It sends code 0 with the reply, or code 1
	 * if building the request, posting it or reading the reply throws.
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
				json.put("type", "3");
				json.put("keyword", SousuoDetailsActivity.ssName);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("category_list",
						json,getActivity());
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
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

	Dialog dg;

	/**
	 * Every method reads the goodList field at call time, so the adapter always reflects the list
	 * the Handler last assigned.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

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
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();//用来下载图片
			}
			View view = null;
			GoodHodler holder;
			// A recycled view is reused only if it already carries a holder tag; otherwise a new
			// row is inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (GoodHodler) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.layout_qianhuodong_item, null);
				holder = new GoodHodler();
				view.setTag(holder);
			}
			// The child views are looked up again on every call, including for reused rows.
			holder.iv_huodong_big = (ImageView) view.findViewById(R.id.iv_huodong_big);
			// Resetting to the placeholder keeps a recycled row from showing the previous entry's
			// picture while the new one downloads.
			holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			holder.tv_fanxianbili = (TextView) view.findViewById(R.id.tv_fanxian_bili);
			holder.ll_jian = (LinearLayout) view.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) view.findViewById(R.id.bt_jian);
			final SearchDetailsInfo goodsInfo = (SearchDetailsInfo) goodList
					.get(position);
			// Tagging the ImageView with the URL lets the download callback find the view that
			// still wants that image.
			holder.iv_huodong_big.setTag(goodsInfo.getIndex_image());
			mDownloader.imageDownload(
					goodsInfo.getIndex_image(), holder.iv_huodong_big,
					"/yiqi/mj", getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String imageUrl, ImageView iv) {
							// Rows are recycled, so the callback looks up whichever view now
							// carries this URL as its tag. If the row has since been bound to
							// another entry, no view matches and the bitmap is dropped.
							ImageView mImageView = (ImageView) listView
									.findViewWithTag(imageUrl);
							if (mImageView != null) {
								mImageView.setImageBitmap(bitmap);
								// Clearing the tag stops later callbacks for the same URL from
								// matching this view again.
								mImageView.setTag("");
							}
						}
					});
			holder.tv_fanxianbili.setText("点击赚:￥"
					+ goodsInfo.getRebate_money());
			holder.bt_jian.setText("    荐    ");
			holder.ll_jian.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A user who is not logged in is sent to LoginActivity instead of the share
					// dialog.
					if (isLogin()) {
						// index_type 1 to 4 maps to source goods, store, event or taobao. Any
						// other value leaves SplashActivity.source as it was.
						if (goodsInfo.getIndex_type().equals("1")) {
							SplashActivity.source = "goods";
							SplashActivity.source_id = goodsInfo
									.getIndex_id();
						} else if (goodsInfo.getIndex_type()
								.equals("2")) {
							SplashActivity.source = "store";
							SplashActivity.source_id = goodsInfo
									.getIndex_id();
						} else if (goodsInfo.getIndex_type()
								.equals("3")) {
							SplashActivity.source = "event";
							SplashActivity.source_id = goodsInfo
									.getIndex_id();
						} else if (goodsInfo.getIndex_type()
								.equals("4")) {
							SplashActivity.source = "taobao";
							SplashActivity.source_id = goodsInfo
									.getIndex_id();
						}
						ShareInfo info = new ShareInfo();
						info.setDesc(goodsInfo.getShare_desc());
						info.setTitle(goodsInfo.getShare_title());
						info.setImg(goodsInfo.getShare_image());
						// For type 4 the share URL is used as is. For other types the stored
						// userid is appended, so "…?a=b" becomes "…?a=b&userid=42".
						if(goodsInfo.getIndex_type().equals("4")){
							info.setLink(goodsInfo.getShare_url());
						}else{
							info.setLink(goodsInfo.getShare_url() + "&userid="
									+ getPreference("userid"));
						}
						SplashActivity.dInfo = info;
						if(getNetConnection()){
							if (goodsInfo.getIndex_type()
									.equals("1")) {
								// Type 1 puts the description into the dialog text, while the
								// other types use the title.
								show(goodsInfo.getIndex_description(),"1");
							} else if(goodsInfo.getIndex_type()
									.equals("4")){
								show(goodsInfo.getIndex_title(),"4");
							} else {
								show(goodsInfo.getIndex_title(),goodsInfo.getIndex_type());
							}
						}else{
							Toast.makeText(getActivity(), "请查看您的网络是否已连接!", Toast.LENGTH_SHORT).show();
						}
					} else {
						Intent it = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(it);
						getActivity().overridePendingTransition(
								R.anim.to_right, R.anim.to_left);
					}
				}

			});
			return view;
		}

	}

	class GoodHodler {
		TextView tv_fanxianbili;
		ImageView iv_huodong_big;
		TextView bt_jian;
		LinearLayout ll_jian;
	}

	/**
	 * Every reply and error code from the worker threads is handled here, on the looper of the
	 * thread that built the fragment. Each branch ends the matching refresh or load-more state on
	 * the list.
	 */
	@SuppressLint("HandlerLeak")
	private Handler scHd = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity has nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {// 列表
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					System.out.println("(String) msg.objhuodong="+(String) msg.obj);
					if (error_code.equals("0000")) {
						// page_total decides whether pull-up loading is offered.
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;
						String goods = j.getString("index");
						// The list is cleared before parsing, so if the index array fails to
						// parse, the result is an empty list shown through ll_empty.
						goodList.clear();
						if (!goods.equals("[]") && goods != null) {
							try {
								goodList = ParseJsonCommon.parseJsonData(
										goods, SearchDetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new adapter is made on every page-1 load. It is the one that code 2
						// later notifies, and pull-up is enabled only on this path.
						adapter = new MyAdapter(getActivity());
						if(goodList.size()>0){
							SearchDetailsInfo info = (SearchDetailsInfo) goodList.get(0);
							// The first row's created value is kept as maxtime for later load-more
							// requests.
							maxtime = info.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// For example, page_total 1 turns pull-up off and page_total 3 turns it
						// on.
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
					// The CustomProgressDialog started by initData is stopped on every outcome of
					// code 0.
					CustomProgressDialog.stopProgressDialog();
				}

			}

			// Sent when GoodsThread throws; page goes back to 1 to match the list that was not
			// rebuilt.
			if (msg.what == 1) {// 列表错误
				listView.stopRefresh();
				page = 1;
				CustomProgressDialog.stopProgressDialog();
			}

			if (msg.what == 2) {// 列表加载更多
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code, so a reply without it is treated like
					// a parse error and the page is rolled back.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// With maxPage 3, loading page 3 turns pull-up off; with page 2 it stays
						// on.
						if (page>=maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						
						String goods = j.getString("index");
						// If parsing throws, ziList is left as the cleared list, so nothing is
						// appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(
									goods, SearchDetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						goodList.addAll(ziList);//合并新旧数据
						adapter.notifyDataSetChanged();//更新数据
						listView.stopRefresh();
						listView.stopLoadMore();
					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(getActivity(),"数据返回错误!",Toast.LENGTH_SHORT).show();
						// The page is rolled back only above 1, so page never drops below 1.
						if(page>1){
							page = page - 1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(),"数据返回错误!",Toast.LENGTH_SHORT).show();
					if(page>1){
						page = page - 1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			if (msg.what == 11) {// 刷新无网络
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			// With no network on load-more the page was never incremented, so there is nothing to
			// roll back.
			if (msg.what == 12) {// 加载更多无网络
				listView.stopLoadMore();
			}
			if (msg.what == 13) {//加载更多错误
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(),"数据返回错误!",Toast.LENGTH_SHORT).show();
				if(page>1){
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	};

	/**
	 * Read from page_total in each successful reply.
	 */
	private int maxPage = 0;// 最大页数
	/**
	 * Starts at 1 and goes up by one for each load-more request.
	 */
	private int page = 1;// 当前页数
	/**
	 * Empty until a page-1 load returns at least one row.
	 */
	String maxtime = "";
	
	/**
	 * Builds a new bottom-anchored, screen-wide share dialog each time and stores it in dg. type
	 * chooses both the greyed-out icons and the suggested text; the button handlers read
	 * SplashActivity.dInfo, which must be set before this is called.
	 */
	public void show(String name,String type) {
		dg = new Dialog(getActivity(), R.style.FullHeightDialog);
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_share, null);
        final EditText et_text = (EditText) v.findViewById(R.id.et_text);
		TextView tv_copy = (TextView) v.findViewById(R.id.tv_copy);
		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//文字加下划线
		ImageView iv_qqhaoyou = (ImageView) v.findViewById(R.id.iv_qqhaoyou);
		TextView tv_qqhaoyou = (TextView) v.findViewById(R.id.tv_qqhaoyou);
		ImageView iv_weixinhaoyou = (ImageView) v.findViewById(R.id.iv_weixinhaoyou);
		TextView tv_weixinhaoyou = (TextView) v.findViewById(R.id.tv_weixinhaoyou);
		// For type 4, the QQ and Wechat friend entries are greyed out, and their click handlers
		// below do nothing.
		if(type.equals("4")){
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyqq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyweixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
		}else{
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.qq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.font));
			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.weixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.font));
		}
		dg.setContentView(v);
		// Types 1 and 4 get the item wording, type 2 the shop wording, and anything else the event
		// wording.
		if(type.equals("1")||type.equals("4")){
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\"" + name + "\"");
		}else if(type.equals("2")){
			et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\"" + name + "\"");
		}else{
			et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\"" + name + "\"");
		}
        // The cursor is placed at the end of the suggested text so typing continues after it.
        et_text.setSelection(et_text.getText().toString().length());
        tv_copy.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
			   String content = "";
			   // The link is appended straight after the trimmed text with no separator, so text
			   // "hi" and link "x" copy as "hix". If the text is blank, only the link is copied.
			   if(et_text.getText().toString().trim().equals("")){
				 content = SplashActivity.dInfo.getLink();  
			   }else{
				 content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
			   }
			   ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			   cmb.setText(content.trim()); 
			   Toast.makeText(getActivity(), "内容已复制到粘贴板!", Toast.LENGTH_SHORT).show();
			}
		});
		v.findViewById(R.id.ll_qq).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!type.equals("4")){
							showLoding();
							String content = "";
							if(et_text.getText().toString().trim().equals("")){
								content = SplashActivity.dInfo.getLink();  
							}else{
								content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
							}
							// This overwrites the desc of the shared dInfo, so later shares from
							// the same dialog reuse the link-bearing text built here.
							SplashActivity.dInfo.setDesc(content);
							shareWeb(QQ.NAME, SplashActivity.dInfo);
						}
					}
				});

		v.findViewById(R.id.ll_weibo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoding();
						String content = "";
						if(et_text.getText().toString().trim().equals("")){
							content = SplashActivity.dInfo.getLink();  
						}else{
							content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(content);
						// For SinaWeibo, shareWeb and ShareWeibo produce title, CRLF, this desc
						// (text plus link), CRLF, link.
						shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
					}
				});
		
		v.findViewById(R.id.ll_weixin).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!type.equals("4")){
							showLoding();
							String content = "";
							if(et_text.getText().toString().trim().equals("")){
								content = SplashActivity.dInfo.getLink();  
							}else{
								content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
							}
							SplashActivity.dInfo.setDesc(content);
							shareWeb(Wechat.NAME, SplashActivity.dInfo);
						}
					}
				});

		
		v.findViewById(R.id.ll_friend).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoding();
						String content = "";
						if(et_text.getText().toString().trim().equals("")){
							content = SplashActivity.dInfo.getLink();  
						}else{
							content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(content);
						shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
					}
				});


		v.findViewById(R.id.ll_qqspace).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoding();
						String content = "";
						if(et_text.getText().toString().trim().equals("")){
							content = SplashActivity.dInfo.getLink();  
						}else{
							content = et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
						}
						SplashActivity.dInfo.setDesc(content);
						shareWeb(QZone.NAME, SplashActivity.dInfo);
					}
				});

		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		// The dialog window is stretched to the display width and anchored to the bottom with the
		// mystyle animation.
		lp.width = display.getWidth(); // 设置宽度
		dg.getWindow().setAttributes(lp);
		Window window = dg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();

	}
	
	
	@Override
	public void onCancel(Platform platform, int action) {
		// For SinaWeibo, codes 130 to 132 are sent to scHd for error, success and cancel; other
		// platforms get no message.
		pd.dismiss();
		if(platform.getName().equals(SinaWeibo.NAME)){
			scHd.sendEmptyMessage(132);
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> data) {
		pd.dismiss();
		if(platform.getName().equals(SinaWeibo.NAME)){
			scHd.sendEmptyMessage(131);
		}else{
			Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
		}
		//分享成功统计返利
		if(SplashActivity.source.equals("taobao")){
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (getNetConnection()) {
						try {
							JSONObject json = new JSONObject();
							gender = judgesex.getGender();
							userid = judgesex.judgeUserId();
							HasSdk.setPublicfragment("taobao_goods_rebate_add",json, getActivity());
							json.put("userid", userid);
							json.put("gender", gender);
							json.put("goods_id", SplashActivity.source_id);
							// The channel codes are SinaWeibo 3, QQ 1, Wechat 2 and WechatMoments
							// 4; any other platform, such as QZone, gets 5.
							json.put("channel_type", platform.getName().equals(SinaWeibo.NAME) ? "3" : (platform.getName().equals(QQ.NAME) ? "1" : platform.getName().equals(Wechat.NAME) ? "2" : platform.getName().equals(WechatMoments.NAME) ? "4":"5"));
							String jsonData = HttpConBase.getJsonByPost(getActivity().getResources().getString(R.string.appurl), json.toString(), "utf-8");
							// The reply is parsed only as a check: a non-JSON reply throws and
							// sends code 101 instead of 100.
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
	public void onError(Platform platform, int action, Throwable t) {
		pd.dismiss();
		if(platform.getName().equals(SinaWeibo.NAME)){
			scHd.sendEmptyMessage(130);
		}
	}
	
	/**
	 * Shares good on platName, and first runs authorization if needed. All platforms use one
	 * SinaWeibo.ShareParams, filled by the platform-specific helper.
	 */
	public void shareWeb(final String platName, final ShareInfo good) {
		ShareSDK.initSDK(getActivity());
		final Platform plat = ShareSDK.getPlatform(platName);
		showLoding();
		// Wechat and WechatMoments skip the isValid check and share directly; other platforms that
		// are not valid are authorized first.
		if (plat.isValid()||platName.equals(Wechat.NAME)||platName.equals(WechatMoments.NAME)) {
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			if (platName.equals(SinaWeibo.NAME)) {
				ShareWeibo(sp, title + "\r\n" + msg, url, icon);
			} else if (platName.equals(QQ.NAME)) {
				ShareQQ(sp, title, msg, url, icon);
			} else if (platName.equals(QZone.NAME)) {
				ShareQZone(sp, title, msg, url, icon);
			} else if (platName.equals(Wechat.NAME)||platName.equals(WechatMoments.NAME)){
				ShareWechat(sp, title, msg, url, icon);
			}
			// The fragment is attached as listener just before sharing so its callbacks close pd
			// and report the result.
			plat.setPlatformActionListener(this);
			plat.share(sp);
		} else {
			authorize(platName, new PlatformActionListener() {
				@Override
				public void onError(Platform pl, int action, Throwable t) {
					pd.dismiss();
				}

				@Override
				public void onComplete(Platform pl, int action,
						HashMap<String, Object> res) {
					// After a successful login, shareWeb runs again for the same platform, which
					// is now expected to pass isValid and share.
					shareWeb(pl.getName(), good);
				}

				@Override
				public void onCancel(Platform pl, int action) {
					pd.dismiss();
				}
			});
		}
	}
	
	/**
	 * Any stored account for the platform is removed first, so the user is always asked to log in
	 * again. showUser then starts the login and the result goes to listener. It returns true
	 * whatever happens.
	 */
	public boolean authorize(String platName,PlatformActionListener listener) {
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(platName);
		plat.getDb().removeAccount();//移除授权
		plat.setPlatformActionListener(listener);
		plat.showUser(null);//执行登录，登录后在回调里面获取用户资料
		return true;
	}
	
	/**
	 * Weibo gets no separate title or URL field; the link goes at the end of the text after CRLF.
	 */
	public void ShareWeibo(ShareParams sp, String msg, String url, String icon) {
		sp.setImageUrl(icon);
		sp.setText(msg + "\r\n" + url);

	}
	
	/**
	 * Wechat shares as a webpage card with title, link, image and text.
	 */
	private void ShareWechat(ShareParams sp, String title, String msg,
			String url, String icon) {
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	
	/**
	 * QZone and QQ fill the same fields, with the link set as the title URL.
	 */
	private void ShareQZone(ShareParams sp, String title, String msg,
			String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	
	private void ShareQQ(ShareParams sp, String title, String msg,
			String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	
	/**
	 * The isShowing check lets this be called twice for one share, from the click handler and from
	 * shareWeb, without showing the dialog twice.
	 */
	public void showLoding() {
		if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}
}
