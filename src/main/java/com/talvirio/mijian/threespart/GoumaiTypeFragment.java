/*
 * Shows a paged list of goods and stores for one category keyword, fetched by POST on background
 * threads and handed to the main thread through scHd as numbered messages. initView binds the
 * views and reads the category from the arguments. initData and lazyLoad start the first-page
 * fetch only once the fragment is prepared and visible. Pull-to-refresh reloads page 1, while
 * load-more requests page+1 and appends the result to goodList, which ShopAdapter reads directly.
 * Tapping a row opens a detail screen; the recommend button fills SplashActivity's static share
 * fields and opens a share dialog whose buttons go through shareWeb to ShareSDK, with this
 * fragment receiving the share results.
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
import com.talvirio.mijian.ShoppingGoodsActivity;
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

/**
 * Implements PlatformActionListener so shareWeb can register this fragment with ShareSDK;
 * onComplete, onCancel and onError each start by dismissing the progress dialog pd.
 */
public class GoumaiTypeFragment extends BaseFragment1 implements PlatformActionListener{
	View view;
	XListView listView;
	LinearLayout ll_empty;
	TextView tv_empty;
	JudgeSex judgesex;
	/**
	 * gender and userid are read again from judgesex just before each request is built.
	 */
	String gender="";
	String userid="";
	/**
	 * page_total from the latest reply; compared with page to decide whether load-more stays
	 * enabled.
	 */
	private int maxPage = 0;
	/**
	 * The last page requested; a first-page reply resets it to 1 and load-more raises it before
	 * sending.
	 */
	private int page = 1;
	/**
	 * The created value of the first item of the latest first page, sent as timestamp with every
	 * load-more request.
	 */
	String maxtime="";
	/**
	 * Comes from the "type" argument and is sent as the request keyword; nametype comes from "arg"
	 * and is only used in the empty-list text.
	 */
	String nameid="";
	String nametype="";
	int mCurIndex=-1;
	/**
	 * goodList backs the adapter; ziList holds only the items parsed from one load-more reply
	 * before they are appended.
	 */
	private List<Object>goodList;
	private List<Object>ziList;
	ImageDownloader mDownloader;
	ProgressDialog pd;
	ShopAdapter adapter;
	Dialog dg;
	/**
	 * Set only after a successful first-page reply, so a failed first load lets a later lazyLoad
	 * try again.
	 */
	private boolean mHasLoadedOnce;
	/**
	 * Set at the end of initView, so lazyLoad does nothing before the views are bound.
	 */
	private boolean isPrepared;
	@SuppressLint("NewApi")
	@Override
	public View initView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and kept in the field, so later calls reuse the same view tree
		// and the same list.
		if(view == null){
			view = inflater.inflate(R.layout.layout_goumai_type , null);
		}
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty=(LinearLayout) view.findViewById(R.id.ll_empty);
		tv_empty=(TextView) view.findViewById(R.id.tv_empty);
		judgesex=new JudgeSex(getActivity());
		// The lists stay with the cached view: its adapter reads goodList, and lazyLoad does not
		// load again once loaded.
		if(goodList == null){
			goodList=new ArrayList<Object>();
			ziList=new ArrayList<Object>();
		}
		pd=new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		// The fragment must be created with arguments; a null bundle would throw on the next line.
		// Missing strings default to "" and a missing position to 0.
		Bundle bundle=getArguments();
		nameid=bundle.getString( "type" , "");
		nametype=bundle.getString( "arg" , "");
		mCurIndex=bundle.getInt("position");
		tv_empty.setText("抱歉,暂时没有\""+nametype+"\"相关的商品");
		// A reused view can still be attached to the container it had before; detaching it lets
		// the framework attach it again, which fails for a view that still has a parent.
		ViewGroup parent = (ViewGroup)view.getParent();            
	    if(parent != null) parent.removeView(view);
	    isPrepared = true;
		return view;
	}

	@Override
	public void initListener() {
		// Refresh and load-more both check the network and then do blocking work on new threads;
		// each outcome comes back to scHd as a message code.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if(listView.getProgressState()){
					// getNetConnection is called on this worker thread; GoodsThread then does the
					// request on yet another thread.
					new Thread(new Runnable() {
						public void run() {
							if(getNetConnection()){
								try {
										new GoodsThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								// Code 11 shows a network toast and stops the refresh header.
								scHd.sendEmptyMessage(11);
							}
						}
					}).start();
				}
			}

			@Override
			public void onLoadMore() {
				if(listView.getProgressState()){
					new Thread(new Runnable() {
						public void run() {
							if(getNetConnection()){
								try {
										// page is raised before the request so the server gets the
										// next page; handler codes 2 (error branch) and 13 lower
										// it again. Example: page 1 becomes 2, the request fails,
										// and page goes back to 1 so the next pull asks for 2
										// again.
										page = page + 1;
										gender=judgesex.getGender();
										userid=judgesex.judgeUserId();
										JSONObject json=new JSONObject();
										json.put("userid", userid);
										json.put("gender", gender);
										json.put("keyword", nameid);
										// Same type and page size as GoodsThread's first-page
										// request, plus the maxtime timestamp from that page.
										json.put("type", "6");
										json.put("page", page+"");
										json.put("page_size", "10");
										json.put("timestamp", maxtime);
										HasSdk.setPublicfragment("category_list", json, getActivity());
										// The POST blocks, which is why it runs here and not on
										// the main thread.
										String jsonData=HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(),"utf-8");
										Message msg = Message.obtain();
										msg.what = 2;
										msg.obj = jsonData;
										scHd.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									// Any failure, whether building the JSON or the POST, is
									// reported as 13, which rolls page back.
									scHd.sendEmptyMessage(13);
								}
							}else{
								// Code 12 only stops the footer; page was not raised because the
								// increment is inside the try.
								scHd.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 and goodList.size()+1 are skipped and rows are read at position-1, so
				// the list has one extra item before the data and one after. With 10 goods,
				// positions 1 to 10 map to indexes 0 to 9.
				if(position!=goodList.size()+1&&position>0){
					SearchDetailsInfo mGoodsInfo=(SearchDetailsInfo) goodList.get(position-1);
					// Type "1" opens WebActivity with the details URL and type "2" opens
					// ShoppingGoodsActivity; a tap on any other type does nothing.
					if(mGoodsInfo.getIndex_type().equals("1")){//商品
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						// The share data and the source are stored in SplashActivity's static
						// fields, not in the intent, before the next screen starts.
						SplashActivity.dInfo=info;
						SplashActivity.source="goods";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						Intent intent = new Intent(getActivity(), WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title",mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}else if(mGoodsInfo.getIndex_type().equals("2")){//店铺
						SplashActivity.source="store";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						ShareInfo info = new ShareInfo();
						info.setTitle(mGoodsInfo.getShare_title());
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setLink(mGoodsInfo.getShare_url());
						info.setImg(mGoodsInfo.getShare_image());
						SplashActivity.dInfo=info;
						Intent intent=new Intent(getActivity(),ShoppingGoodsActivity.class);
						intent.putExtra("store_id", mGoodsInfo.getIndex_id());
						intent.putExtra("shoptitle", mGoodsInfo.getStore_name());
						intent.putExtra("store_content", mGoodsInfo.getIndex_description());
						intent.putExtra("store_fanli", mGoodsInfo.getRebate_ratio());
						intent.putExtra("isfav", mGoodsInfo.getIf_fav());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				}
			}});
	}

	@Override
	public void initData() {
		if(getNetConnection()){
			lazyLoad();
		}else{
			adapter = new ShopAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
	}
	/**
	 * Handled codes: 0 first-page reply, 1 first-page failure, 2 load-more reply, 11 and 12 no
	 * network for refresh and load-more, 13 load-more failure, 999 network toast.
	 */
	private Handler scHd = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity (the user left the screen)
			// has nothing left to show it on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					// "0000" is the success code; any other code shows the server's error_msg and
					// the empty view.
					if (j.getString("error_code").equals(
							"0000")) {
						// A page_total that is not a number throws NumberFormatException, which
						// lands in the catch below and shows the empty view.
						maxPage = Integer.parseInt(j
								.getString("page_total"));
						// Reset so the next load-more requests page 2.
						page = 1;
						String goods=j.getString("index");
						goodList.clear();
						// A reply of "[]" leaves the list cleared, and the empty view is shown
						// below.
						if (!goods.equals(
								"[]")&& goods != null) {
							try {
								// The parsed list replaces goodList itself; the new adapter reads
								// the field, so it sees the new list. If parsing throws, goodList
								// stays cleared.
								goodList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// From now on lazyLoad returns early, so becoming visible again does not
						// reload.
						mHasLoadedOnce = true;
						adapter = new ShopAdapter(getActivity());
						if(goodList.size()>0){
								SearchDetailsInfo info=(SearchDetailsInfo) goodList.get(0);
								// Kept as the timestamp that load-more requests send.
								maxtime=info.getCreated();
								listView.setVisibility(View.VISIBLE);
								ll_empty.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Load-more is offered only when the server reports more than one page.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						}else{
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date()
								.toLocaleString());
					}else{
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						page=1;
						Toast.makeText(getActivity(),
								j.getString("error_msg"),
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page=1;
					Toast.makeText(getActivity(),
							"数据返回错误!",
							Toast.LENGTH_SHORT)
							.show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date()
							.toLocaleString());
				}finally{
					// Closes the loading dialog on success, server error and parse failure alike.
					CustomProgressDialog.stopProgressDialog();
				}
			}
			// GoodsThread failed before it had a reply: close the loading dialog and the refresh
			// header.
			if (msg.what == 1) {
				CustomProgressDialog.stopProgressDialog();
				listView.stopRefresh();
			}
			if (msg.what == 2) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code = j.getString("error_code");
					// page_total is parsed before error_code is checked, so an error reply without
					// page_total goes to the catch, which also rolls page back.
					maxPage = Integer.parseInt(j
							.getString("page_total"));
					if(error_code.equals("0000")){
						// With page_total 3: after page 2 arrives, load-more stays on; after page
						// 3 it is turned off.
						if (page < maxPage) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						String goods=j.getString("index");
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrown so the outer catch shows the error and rolls page back.
							throw e;
						}
						// The adapter reads the outer goodList, so appending here and calling
						// notifyDataSetChanged is enough; no new adapter is needed. If parsing
						// failed, the catch below runs and nothing is added.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					}else{
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(getActivity(),
								"数据返回错误!",
								Toast.LENGTH_SHORT)
								.show();
						// Rolls back the increment made before the request, so the next load-more
						// asks for the same page. page never goes below 1.
						if(page>1){
							page=page-1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(),
							"数据返回错误!",
							Toast.LENGTH_SHORT)
							.show();
					if(page>1){
						page=page-1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			 if(msg.what==11){
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			 }
			 if(msg.what==12){
				listView.stopLoadMore();
			 }
		    if(msg.what==13){
		    	CustomProgressDialog.stopProgressDialog();
		    	Toast.makeText(getActivity(),
						"数据返回错误!",
						Toast.LENGTH_SHORT)
						.show();
		    	if(page>1){
					page=page-1;
				}
		    	listView.stopRefresh();
				listView.stopLoadMore();
		    }
			if (msg.what == 999) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Row view holder; getView stores it as the row's tag but still looks up every view again on
	 * each call.
	 */
	class GoodHodler {
		
		LinearLayout ll_goods;
		ImageView goods_img;
		TextView good_title;
		TextView goods_desc;
		LinearLayout ll_goods_price;
		TextView tv_fanxianbili;
		LinearLayout ll_goods_buy;
		TextView goods_desc_buy;
		TextView goods_discount_price_buy;
		TextView goods_ori_price_buy;
		LinearLayout ll_jian;
        TextView bt_jian;
	}
	/**
	 * Reads the fragment's goodList field on every call, so its count and items follow that field
	 * even after it is replaced by a new list.
	 */
	public class ShopAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater; 		
		public ShopAdapter(Context context) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			GoodHodler holder=null;
			// A single downloader serves all rows and is created on the first getView.
			if(mDownloader==null){
				mDownloader=new ImageDownloader();
			}
			// A recycled row without a holder tag is inflated again, not reused.
			if (convertView == null || convertView.getTag() == null) {
				convertView = (View) inflater.inflate(
						R.layout.layout_qianshopping_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			}else{
				holder=(GoodHodler) convertView.getTag();
			}
			holder.ll_goods=(LinearLayout) convertView.findViewById(R.id.ll_goods);
			holder.goods_img=(ImageView) convertView.findViewById(R.id.goods_img);
			holder.good_title=(TextView) convertView.findViewById(R.id.good_title);
			holder.goods_desc=(TextView) convertView.findViewById(R.id.goods_desc);
			holder.ll_goods_price=(LinearLayout) convertView.findViewById(R.id.ll_goods_price);
			holder.tv_fanxianbili=(TextView) convertView.findViewById(R.id.tv_fanxian_bili);
			holder.ll_goods_buy=(LinearLayout) convertView.findViewById(R.id.ll_goods_buy);
			holder.goods_desc_buy=(TextView) convertView.findViewById(R.id.goods_desc_buy);
			holder.goods_discount_price_buy=(TextView) convertView.findViewById(R.id.goods_discount_price_buy);
			holder.goods_ori_price_buy=(TextView) convertView.findViewById(R.id.goods_ori_price_buy);
			// setFlags replaces all paint flags with strike-through and anti-alias, which crosses
			// out the original price.
			holder.goods_ori_price_buy.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
			holder.ll_jian=(LinearLayout) convertView.findViewById(R.id.ll_jian);
			holder.bt_jian=(TextView) convertView.findViewById(R.id.bt_jian);
			final SearchDetailsInfo goodsInfo=(SearchDetailsInfo) goodList.get(position);
			// The image view is tagged with its URL; the download callback looks the view up by
			// that tag. If the row is recycled for another item first, the tag no longer matches
			// and the late bitmap is not applied.
			holder.goods_img.setTag( goodsInfo.getIndex_image());
			// Placeholder shown until the download finishes.
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			// Goods (type 1) show the price block and rebate amount; stores (type 2) show the
			// description and the rebate ratio percentage.
			if(goodsInfo.getIndex_type().equals("1")){
				holder.ll_goods_buy.setVisibility(View.VISIBLE);
				holder.goods_desc.setVisibility(View.GONE);
				holder.goods_desc_buy.setText(goodsInfo.getIndex_description());
				holder.goods_discount_price_buy.setText("￥"+goodsInfo.getGoods_price());
				holder.goods_ori_price_buy.setText("￥"+goodsInfo.getGoods_marketprice());
				holder.tv_fanxianbili.setText("购买赚:￥"+goodsInfo.getRebate_money());
			}else if(goodsInfo.getIndex_type().equals("2")){
				holder.ll_goods_buy.setVisibility(View.GONE);
				holder.goods_desc.setVisibility(View.VISIBLE);
				holder.goods_desc.setText(goodsInfo.getIndex_description());
				holder.tv_fanxianbili.setText("返现比例:"+goodsInfo.getRebate_ratio()+"% (预估)");
			}
			mDownloader.imageDownload(goodsInfo.getIndex_image(),
					holder.goods_img, "/yiqi/mj",
					getActivity(), new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap,String c_url,ImageView mimageView) {
							ImageView imageView = (ImageView)listView.findViewWithTag(c_url);  
                            if(imageView != null){  
                                imageView.setImageBitmap(bitmap);  
                                // The tag is cleared so this view is not matched again for the
                                // same URL.
                                imageView.setTag("");  
                            }  
						}
					});
			holder.bt_jian.setText("    荐    ");
			// The recommend button needs a login; without one it opens LoginActivity.
			holder.ll_jian.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if(isLogin()){
						// Maps the item type to the source name: 1 goods, 2 store, 3 event, 4
						// taobao. onComplete checks for "taobao" to decide whether to record a
						// rebate.
						if(goodsInfo.getIndex_type().equals("1")){//商品
							SplashActivity.source="goods";
							SplashActivity.source_id=goodsInfo.getIndex_id();
						}else if(goodsInfo.getIndex_type().equals("2")){//店铺
							SplashActivity.source="store";
							SplashActivity.source_id=goodsInfo.getIndex_id();
						}else if(goodsInfo.getIndex_type().equals("3")){//优惠信息
							SplashActivity.source="event";
							SplashActivity.source_id=goodsInfo.getIndex_id();
						}else if(goodsInfo.getIndex_type().equals("4")){//淘宝搜索
							SplashActivity.source="taobao";
							SplashActivity.source_id=goodsInfo.getIndex_id();
						}
						ShareInfo info = new ShareInfo();
						info.setDesc(goodsInfo.getShare_desc());
						info.setTitle(goodsInfo.getShare_title());
						info.setImg(goodsInfo.getShare_image());
						// Type 4 links are shared unchanged; any other link gets "&userid=" plus
						// the stored user id added. Example: "...?id=5" becomes
						// "...?id=5&userid=42", so the share URL is expected to already contain a
						// query string.
						if(goodsInfo.getIndex_type().equals("4")){
							info.setLink(goodsInfo.getShare_url());
						}else{
							info.setLink(goodsInfo.getShare_url()+"&userid="+getPreference("userid"));
						}
						SplashActivity.dInfo=info;
						// The dialog text uses the description for goods and the title for every
						// other type; the type decides the wording and which buttons are greyed
						// out.
						if(getNetConnection()){
							if(goodsInfo.getIndex_type().equals("1")){
								show(goodsInfo.getIndex_description(),"1");
							}else if(goodsInfo.getIndex_type().equals("4")){
								show(goodsInfo.getIndex_title(),"4");
							}else{
								show(goodsInfo.getIndex_title(),goodsInfo.getIndex_type());
							}
						}else{
							Toast.makeText(getActivity(), "请查看您的网络是否已连接!", Toast.LENGTH_SHORT).show();
						}
					}else{
						Intent it = new Intent(getActivity(),
								LoginActivity.class);
						startActivity(it);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				}});
			return convertView;
		}
	}
	@Override
	public void onCancel(Platform platform, int arg1) {
		pd.dismiss();
		if (platform.getName().equals(SinaWeibo.NAME)) {
			// Only a cancel from the Weibo platform sends a message, code 132.
			scHd.sendEmptyMessage(132);
		}		
	}
	@Override
	public void onComplete(final Platform arg0, int arg1,
			HashMap<String, Object> arg2) {
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME)) {
			scHd.sendEmptyMessage(131);
		}else{
			Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
		}
		// Only a successful share of a "taobao" item also posts a rebate record; source is the
		// static value set when the recommend button was pressed.
		if(SplashActivity.source.equals("taobao")){
			new Thread(new Runnable(){

				@Override
				public void run() {
					if(getNetConnection()){
						try {
							JSONObject json=new JSONObject();
							gender=judgesex.getGender();
							userid=judgesex.judgeUserId();
							// Unlike the list requests, setPublicfragment is called here before
							// the fields are added.
							HasSdk.setPublicfragment("taobao_goods_rebate_add", json, getActivity());
							json.put("userid", userid);
							json.put("gender", gender);
							json.put("goods_id", SplashActivity.source_id);
							// Channel codes: Weibo 3, QQ 1, WeChat 2, WeChat Moments 4, and 5 for
							// any other platform, such as QZone.
							json.put("channel_type", arg0.getName().equals(SinaWeibo.NAME) ? "3" :
								arg0.getName().equals(QQ.NAME) ? "1" :
								arg0.getName().equals(Wechat.NAME) ? "2" :
								arg0.getName().equals(WechatMoments.NAME) ? "4" : "5" );
							String jsonData=HttpConBase.getJsonByPost(getActivity().getResources().getString(R.string.appurl), json.toString(),"utf-8");
						    // Parsed only to check the reply; a malformed reply throws and sends
						    // 101 instead of 100.
						    new JSONObject(jsonData);
						    Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = jsonData;
							scHd.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							scHd.sendEmptyMessage(101);
						}
					}else{
						scHd.sendEmptyMessage(102);
					}
				}}).start();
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
	 * Builds one SinaWeibo.ShareParams for every platform and fills only the fields that platform
	 * uses. A platform that is not valid, other than WeChat and Moments, is first authorized
	 * through authorize, and on success shareWeb runs again with the same ShareInfo.
	 */
	public void shareWeb(String name,final ShareInfo good) {
// 获取Share对象
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		// The share buttons have already called showLoding; the isShowing check inside it stops a
		// second show.
		showLoding();
		if (plat.isValid() || name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			if (name.equals(SinaWeibo.NAME)) {
				// Weibo gets the title and description joined by CRLF as its text; ShareWeibo then
				// adds the link on a new line.
				ShareWeibo(sp,title + "\r\n" + msg, url, icon);
			} else if(name.equals(QQ.NAME)){
				ShareQQ(sp,title, msg, url, icon);
			}else if(name.equals(QZone.NAME)) {
				ShareQZone(sp,title, msg, url, icon);
			} else if(name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
				ShareWechat(sp,title, msg, url, icon);
			}
			plat.setPlatformActionListener(this);
			plat.share(sp);
		}else{
			authorize(name, new PlatformActionListener(){				
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2) {
					pd.dismiss();
				}
				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
					shareWeb(platform.getName(),good);
				}			
				@Override
				public void onCancel(Platform arg0, int arg1) {
					pd.dismiss();
				}});
		}

	}
	/**
	 * Removes the stored account first, so showUser always starts a new login, and the given
	 * listener gets the result. Always returns true.
	 */
	public boolean authorize(String name,final PlatformActionListener listener) {
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		plat.getDb().removeAccount();
		// 设置授权监听器
		plat.setPlatformActionListener(listener);
		plat.showUser(null);
		return true;
	}
	/**
	 * Weibo has no separate title or URL field, so the link is appended to the text.
	 */
	public void ShareWeibo(SinaWeibo.ShareParams sp,String msg,String url,String icon) {
		sp.setImageUrl(icon);
		sp.setText(msg + "\r\n" + url);
	}
	/**
	 * WeChat and Moments share as a web page, so title, URL, image and text all go into the
	 * params.
	 */
	private void ShareWechat(SinaWeibo.ShareParams sp,String title,String msg,String url,String icon) {
		sp.setShareType(Platform.SHARE_WEBPAGE);
		 
		 sp.setTitle(title);
		 
		sp.setUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	/**
	 * QZone and QQ fill the same four fields: title, title URL, image and text.
	 */
	private void ShareQZone(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	private void ShareQQ(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon) {
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}
	//复制文本，分享链接
	public void show(final String name,final String type) {
		// Builds a bottom-anchored dialog as wide as the screen; dg keeps only the latest dialog.
		dg=new Dialog(getActivity(),R.style.FullHeightDialog);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_share, null);
		final EditText et_text=(EditText) v.findViewById(R.id.et_text);
		TextView tv_copy=(TextView) v.findViewById(R.id.tv_copy);
		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		ImageView iv_qqhaoyou=(ImageView) v.findViewById(R.id.iv_qqhaoyou);
		TextView tv_qqhaoyou=(TextView) v.findViewById(R.id.tv_qqhaoyou);
		ImageView iv_weixinhaoyou=(ImageView) v.findViewById(R.id.iv_weixinhaoyou);
		TextView tv_weixinhaoyou=(TextView) v.findViewById(R.id.tv_weixinhaoyou);
		// For type 4 the QQ and WeChat friend icons are greyed out, and their click handlers below
		// do nothing for that type.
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
		// The preset sentence depends on the type: one wording for goods and taobao items, one for
		// stores and one for anything else, each ending with the quoted name.
		if(type.equals("1")||type.equals("4")){
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\""+name+"\"");
		}else if(type.equals("2")){
			et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\""+name+"\"");
		}else{
			et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\""+name+"\"");
		}
		// Puts the cursor at the end of the preset text.
		et_text.setSelection(et_text.getText().toString().length());
		tv_copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Copies the edited text followed directly by the share link; if the text is
				// blank, only the link is copied.
				String content="";
				if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
				}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
				}
				ClipboardManager cmb = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		        cmb.setText(content.trim());
		        Toast.makeText(getActivity(), "内容已复制到粘贴板!", Toast.LENGTH_SHORT).show();
			}});
		v.findViewById(R.id.ll_qq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(!type.equals("4")) {
					showLoding();
					String content="";
					if(et_text.getText().toString().trim().equals("")){
						content=SplashActivity.dInfo.getLink();
					}else{
						content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
					}
					// Before sharing, the shared description is replaced by the edited text plus
					// the link, so the description set by the recommend click is not what gets
					// sent.
					SplashActivity.dInfo.setDesc(content);
					shareWeb(QQ.NAME,SplashActivity.dInfo);
				}
			}
		});
		v.findViewById(R.id.ll_weibo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				showLoding();
				String content="";
				if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
				}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(SinaWeibo.NAME,SplashActivity.dInfo);
			}
		});
		v.findViewById(R.id.ll_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!type.equals("4")) {
					showLoding();
					String content="";
					if(et_text.getText().toString().trim().equals("")){
						content=SplashActivity.dInfo.getLink();
					}else{
						content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
					}
					SplashActivity.dInfo.setDesc(content);
					shareWeb(Wechat.NAME,SplashActivity.dInfo);
				}
			}
		});
		v.findViewById(R.id.ll_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				showLoding();
				String content="";
				if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
				}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(WechatMoments.NAME,SplashActivity.dInfo);
			}
		});
		v.findViewById(R.id.ll_qqspace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				showLoding();
				String content="";
				if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
				}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(QZone.NAME,SplashActivity.dInfo);
			}
		});
		WindowManager windowManager = getActivity().getWindowManager();
	     Display display = windowManager.getDefaultDisplay();
	     WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
	     // The dialog window is made as wide as the default display.
	     lp.width = display.getWidth(); //设置宽度
	     dg.getWindow().setAttributes(lp);
	    Window window = dg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();
	}
	/**
	 * Called both by the share buttons and by shareWeb; the check keeps the same dialog from being
	 * shown twice.
	 */
	public void showLoding(){
		if(!pd.isShowing()){
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}
	@Override
	public void processClick(View v) {
		switch(v.getId()) {
		}
	}
	/**
	 * Fetches page 1 with an empty timestamp, for both the first load and pull-to-refresh. Sends 0
	 * with the reply or 1 on any exception.
	 */
	private class GoodsThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				gender=judgesex.getGender();
				userid=judgesex.judgeUserId();
				JSONObject json=new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "6");
				json.put("keyword", nameid);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("category_list", json, getActivity());
				String jsonData=HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(),"utf-8");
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
	@Override
	protected void lazyLoad() {
		if (!isPrepared || !isVisible || mHasLoadedOnce) {  
            return;  
        }  
		// The loading dialog is closed by the handler, in the finally of code 0 or by code 1.
		CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
		new GoodsThread().start();
	}
	

}
