/*
 * Shows a paged list of share-to-earn goods (request type "4") and lets the user open, share or
 * recommend each one. Background threads post a JSON request through HttpConBase and hand the
 * reply string to ChongmingHandler, which runs on the main thread. Message 0 carries page 1 and
 * message 2 carries a later page; 1, 11, 12 and 13 report failures. The handler updates goodList,
 * page, maxPage and maxtime, and MyAdapter reads goodList directly. Pull-to-refresh reloads page
 * 1, and load-more requests page+1 along with maxtime.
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
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.WebActivity;
import com.talvirio.mijian.XListView;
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

public class SharegetActivity extends BaseActivity1 implements OnClickListener{
	private LinearLayout ll_toleft;
	private RelativeLayout rl_question;
	private LinearLayout ll_empty;

	private XListView listView;
	/**
	 * Share panel; replaced with a fresh instance on each recommend tap.
	 */
	ShareLayout sc;
	MyAdapter adapter;
	/**
	 * Rows currently shown, read directly by MyAdapter. A page-1 reply replaces it and each later
	 * page is appended to it.
	 */
	private List<Object> goodList;
	/**
	 * Holds only the most recently parsed load-more page before it is appended to goodList.
	 */
	private List<Object> ziList;
	/**
	 * Created lazily by the first getView call and then shared by every row.
	 */
	ImageDownloader mDownloader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView; calling it
		// afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_sharegoods);

		ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
		rl_question = (RelativeLayout)this.findViewById(R.id.rl_question);
		ll_empty = (LinearLayout)this.findViewById(R.id.ll_empty);
		// The empty-state view stays hidden until a page-1 reply comes back with no goods.
		ll_empty.setVisibility(View.GONE);

		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();

		listView = (XListView)this.findViewById(R.id.listView);
		sc = new ShareLayout(this);
		ll_toleft.setOnClickListener(this);
		rl_question.setOnClickListener(this);

		// When online, the progress dialog stays up until the handler handles message 0 or 1. When
		// offline, an adapter over the still-empty goodList is installed so the list can render,
		// and load-more is disabled.
		if(getNetConnection()){
			CustomProgressDialog.createDialog(this, R.string.mjload);
			new NamesThread().start();
		}else{
			Toast.makeText(this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(this);
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}

		listView.setXListViewListener(new XListView.IXListViewListener(){
			@Override
			public void onRefresh() {
				// A refresh only starts when XListView reports getProgressState() as true;
				// otherwise the pull is ignored.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {						
							if(getNetConnection()){
								try {
									// NamesThread always asks for page 1 with an empty timestamp;
									// page is reset to match when that page arrives (code 0), so a
									// failed refresh keeps the page the list holds.
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();		 
								}			
							}else{
								ChongmingHandler.sendEmptyMessage(11);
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
							if(getNetConnection()){
								try {						
									// Page is advanced before the request is sent, so every
									// failure path (codes 2 with an error, 13) steps it back. The
									// offline path (12) never reaches this line, so it leaves page
									// unchanged.
									page=page+1;
									JSONObject json = new JSONObject();
									json.put("type", "4");
									json.put("page", page+"");
									json.put("page_size", "10");
									// maxtime is the created value of the first row of the last
									// successful page 1, so later pages are requested relative to
									// that snapshot.
									json.put("timestamp", maxtime);

									HasSdk.setPublic("category_list", json, SharegetActivity.this);
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(),"utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									ChongmingHandler.sendEmptyMessage(13);
								}		
							}else{
								ChongmingHandler.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {//item对应的点击事件
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) {
				//最后一行（加载更多）和头部不做处理；列表头占一行，所以在goodList中的索引为position-1
				if(position!=(goodList.size()+1)&&position>0){
					// With 10 goods, positions 1 to 10 map to indexes 0 to 9, and position 11 is
					// the load-more footer and is skipped.
					AllgoodsInfo mhInfo = (AllgoodsInfo) goodList.get(position-1);
					ShareInfo info = new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
					info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());

					// The share payload and its source are stored in SplashActivity's static
					// fields before WebActivity starts.
					SplashActivity.dInfo = info;
					SplashActivity.source = "taobao";
					SplashActivity.source_id = mhInfo.getIndex_id();

					Intent intent = new Intent(SharegetActivity.this, WebActivity.class);
					intent.putExtra("url", mhInfo.getDetails_url());
					intent.putExtra("title", mhInfo.getIndex_title());
					intent.putExtra("type", "taobao");
					intent.putExtra("iffav", mhInfo.getIf_fav());
					intent.putExtra("id", mhInfo.getIndex_id());
					savePreferences("sharetype", "4");
					startActivity(intent);
					overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}

			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_toleft:
			finish();
			// The back arrow and the back key (onKeyDown) use the same exit animation.
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);

			break;
		case R.id.rl_question:
			Intent sharehelp = new Intent(SharegetActivity.this, WebActivity.class);
			sharehelp.putExtra("url", "http://app.example/h5_new/mijian_help/share_rebate_help.html");
			sharehelp.putExtra("title", "了解分享赚");
			sharehelp.putExtra("type", "6");
			startActivity(sharehelp);
			overridePendingTransition(R.anim.to_right, R.anim.to_left);

			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SharegetActivity"); 
		MobclickAgent.onResume(this);
		// This runs each time the activity returns to the foreground, including after returning
		// from the share panel or the login screen.
		sc.pddismiss();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SharegetActivity"); 
		MobclickAgent.onPause(this);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count of 0 means a held back key finishes the activity only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();	
			overridePendingTransition(R.anim.in_from_left, R.anim.out_of_right);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*处理列表数据请求结果的handler*/
	private int maxPage = 0;
	/**
	 * The page most recently loaded into goodList. It is reset to 1 by every successful refresh.
	 */
	private int page = 1;
	String maxtime = "";
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and may touch views. Background threads talk to it only by message code.
	 */
	private Handler ChongmingHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Code 1 means NamesThread's request threw, so only the spinner and the dialog are
			// stopped, and the list keeps its old rows.
			if(msg.what==1){
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if(msg.what == 0){
				try {
					JSONObject j = new JSONObject((String)msg.obj);
					String error_code = j.getString("error_code");
					// page_total is read before error_code is checked, so a reply without it goes
					// straight to the catch block and is reported as an error.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if(error_code.equals("0000")){
						// On success the whole list is replaced, so page returns to 1 whichever
						// page was loaded before.
						page = 1;
						String goods = j.getString("index");
						goodList.clear();
						if(!goods.equals("[]")&&goods!=null){
							try {
								goodList = ParseJsonCommon.parseJsonData(goods, AllgoodsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// A new adapter is set on every successful refresh, which also replaces
						// the offline adapter created in onCreate.
						adapter = new MyAdapter(SharegetActivity.this);
						if(goodList.size()>0){
							AllgoodsInfo info = (AllgoodsInfo)goodList.get(0);
							// The newest item is assumed to come first, and its created value
							// becomes the timestamp for load-more requests.
							maxtime = info.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);

						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						//判断是当前数据是否是最后一页不是提示其可以加载更多属性
						if(maxPage>1){
							// Example: page_total 3 enables load-more, while page_total 1 or 0
							// disables it.
							listView.setPullLoadEnable(true);
						}else{
							listView.setPullLoadEnable(false);
						}

						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}else{
						listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
						Toast.makeText(SharegetActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
					Toast.makeText(SharegetActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}finally{
					CustomProgressDialog.stopProgressDialog();
				}
			}
			if(msg.what==2){
				try {
					JSONObject j = new JSONObject((String)msg.obj);
					String error_code = j.getString("error_code");
					maxPage = Integer.parseInt(j.getString("page_total"));
					if(error_code.equals("0000")){
						// Example: having just loaded page 3 of 3, page >= maxPage is true, so the
						// footer is disabled.
						if(page>=maxPage){
							listView.setPullLoadEnable(false);
						}else{
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("index");
						// If parsing throws, the catch below reports it and steps page back, and
						// nothing is appended.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods, AllgoodsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrowing sends control to the outer catch, which shows the error
							// toast and steps page back.
							throw e;
						}
						// The rows are appended to the same list the adapter reads, so
						// notifyDataSetChanged is enough and no new adapter is needed.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();

						listView.stopRefresh();
						listView.stopLoadMore();
					}else{
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(SharegetActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
						// The guard keeps page from dropping below 1. Example: a failed request
						// for page 2 returns page to 1, so the next load-more asks for page 2
						// again.
						if(page>1){
							page=page-1;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(SharegetActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
					if(page>1){
						page=page-1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();

				}
			}
			if(msg.what==11){
				Toast.makeText(SharegetActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();	
			}
			// Code 12 means load-more was attempted while offline. Page was never advanced, so
			// only the footer spinner is stopped.
			if(msg.what==12){
				listView.stopLoadMore();
			}
			// Code 13 means the load-more request itself threw before any reply arrived.
			if(msg.what==13){
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(SharegetActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
				if(page>1){
					page=page-1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		}
	};

	/**
	 * Fetches page 1 for both the first load and every refresh. It reports either message 0 with
	 * the raw reply or message 1 on any exception.
	 */
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {		
				JSONObject json = new JSONObject();
				json.put("type", "4");
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp","");

				// HasSdk.setPublic receives the request object and the activity before the object
				// is serialised, so anything it adds is sent with the request.
				HasSdk.setPublic("category_list", json, SharegetActivity.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(),"utf-8");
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

	//  ListView的适配器
	public class MyAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count is read from the outer goodList on each call, so whichever list the
			// handler last assigned is the one displayed.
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
			GoodHodler holder = null;
			View v = null;
			// A recycled row is reused only if it carries a holder tag. The child views are still
			// looked up again on every call.
			if(convertView!= null&& convertView.getTag()!=null){
				v=convertView;
				holder = (GoodHodler)convertView.getTag();
			}else{
				v = inflater.inflate(R.layout.layout_sharegoods_item, null);
				holder = new GoodHodler();
				v.setTag(holder);
			}

			holder.ll_goods = (LinearLayout) v.findViewById(R.id.ll_goods);				
			holder.goods_img = (ImageView) v.findViewById(R.id.goods_img);
			holder.good_title = (TextView)v.findViewById(R.id.good_title);
			holder.goods_desc = (TextView)v.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) v.findViewById(R.id.ll_goods_price);
			holder.goods_discount_price = (TextView) v.findViewById(R.id.goods_discount_price);
			holder.goods_ori_price = (TextView) v.findViewById(R.id.goods_ori_price);
			holder.tv_fanxianbili = (TextView) v.findViewById(R.id.tv_fanxian_bili);
			holder.ll_jian = (LinearLayout) v.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) v.findViewById(R.id.bt_jian);

			final AllgoodsInfo goodsInfo = (AllgoodsInfo)goodList.get(position);
			// The image view is tagged with its URL so the download callback can find the row that
			// still wants this image.
			holder.goods_img.setTag(goodsInfo.getIndex_image());

			// A placeholder is shown first so a recycled row never keeps the previous item's
			// picture while the download runs.
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());
			holder.goods_desc.setText(goodsInfo.getIndex_description());
			holder.goods_discount_price.setText("￥"+goodsInfo.getGoods_price());
			holder.goods_ori_price.setText("￥"+goodsInfo.getGoods_marketprice());
			// The market price is struck through to set it apart from the discount price.
			holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); 

			mDownloader.imageDownload(goodsInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", SharegetActivity.this,
					new OnImageDownload() {

						@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url,
								ImageView mimageView) {
							//通过图片地址，跟ListView查询拿到imageView。再setbitmap即可

							ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
							// Looking the view up by URL means a row recycled to another item,
							// whose tag has changed, is not given this bitmap.
							if (imageView!=null) {
								//这里设定为空，防止重复imageView设置图片
								imageView.setImageBitmap(bitmap);
								imageView.setTag("");
							}
						}
					});

			// The share-to-earn amount comes from the item's rebate money field.
			holder.tv_fanxianbili.setText("分享赚:￥"+goodsInfo.getRebate_money());
			holder.bt_jian.setText("    荐    ");
			holder.ll_jian.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					//判断网络是否连接----判断用户是否登录---若登录则显示分享布局---若没有登录则直接跳到用户登录界面
					if(getNetConnection()){
						if (isLogin()) {
							// The user must be online and logged in to see the share panel.
							// Otherwise the login screen opens or a network message is shown.
							sc = new ShareLayout(SharegetActivity.this);
							SplashActivity.source = "taobao";
							SplashActivity.source_id = goodsInfo.getIndex_id();
							ShareInfo info = new ShareInfo();
							info.setTitle(goodsInfo.getShare_title());
							info.setDesc(goodsInfo.getShare_desc());
							info.setLink(goodsInfo.getShare_url());
							info.setImg(goodsInfo.getShare_image());
							SplashActivity.dInfo = info;
							sc.show(false,goodsInfo.getIndex_title(),"4");
						}else{//若没有登录 则直接跳到用户登录界面
							Intent intent = new Intent(SharegetActivity.this, LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.to_right, R.anim.to_left);
						}
					}else{
						sendHandlerMessage("请检查您的网络是否已连接!");
					}					
				}
			});		

			return v;
		}

	}

	/**
	 * Holds a row's child views and is stored as the row's tag so getView can recognise a recycled
	 * row.
	 */
	class GoodHodler{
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
}
