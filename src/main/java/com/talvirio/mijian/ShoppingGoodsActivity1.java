/*
 * Shows one store's goods in a two-part screen: a banner image sized to the screen width above a
 * pull-to-refresh grid of items. onCreate binds the views and builds two image option sets. If the
 * network is up, it starts NamesThread, which posts a store_info request for page 1 and hands the
 * raw JSON string to ChongmingHandler as message 0; any exception there sends message 1 instead.
 * The handler runs on the main thread, parses the response into goodList, rebuilds MyAdapter and
 * sets load-more from page_total. MyAdapter reads the goodList field directly, so every change to
 * that list must be followed by setAdapter or notifyDataSetChanged on the main thread.
 */
package com.talvirio.mijian;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miloisbadboy.view.MyGridView;
import com.miloisbadboy.view.PullToRefreshView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.model.ShoppingdetailsInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 商品列表
 * 
 */
public class ShoppingGoodsActivity1 extends BaseActivity1 implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	private LinearLayout ll_first ;
	private LinearLayout ll_empty ;
     private ImageView iv_picture;

	MyAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * Read by MyAdapter on every call. It is replaced or changed only inside ChongmingHandler, so
	 * it stays on the main thread; NamesThread never touches it.
	 */
	private List<Object> goodList;
	private List<Object> ziList;

	String store_id="";
	/**
	 * Set from the response's page_total on every successful parse. Message 0 and message 2
	 * compare it with page to decide whether pulling up may load more.
	 */
	private int maxPage = 0;// 最大页码

	/**
	 * Current page, reset to 1 on every first-page result and on failure. Failed later pages step
	 * it back by one, but never below 1.
	 */
	private int page = 1;
    private LinearLayout ll_toleft;
	private MyGridView gridView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private DisplayImageOptions options1;
	/**
	 * Created in a field initializer on the main thread, so it is bound to the main looper and
	 * every branch below may touch views. Message codes: 0 is a first-page response, 1 is a
	 * request failure, 2 is a later page, 11 is no network, 12 ends the footer spinner only, and
	 * 13 is a load error.
	 */
	private Handler ChongmingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Sent by NamesThread when building or posting the request throws. The progress dialog
			// and header spinner are closed so the screen does not stay blocked.
			if (msg.what == 1) {
				mPullToRefreshView
						.onHeaderRefreshComplete(new Date().toLocaleString());
				page = 1;
				CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
			}
			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					// page_total and store_banner_image are read before error_code is checked. A
					// missing key or a non-numeric total throws here and goes to the catch branch,
					// which shows the error toast even for a response whose code would have been
					// "0000".
					maxPage=  Integer.parseInt(j.getString("page_total"));
					String pictureurl=j.getString("store_banner_image");
					
					imageLoader.displayImage(pictureurl, iv_picture, options);

				
					
					if (error_code.equals("0000")) {
						page = 1;
						
						String goods=j.getString("goods");
						
						goodList.clear();
						// An empty JSON array skips parsing, leaving the list just cleared, so the
						// empty view is shown below. A parse exception is only printed, with the
						// same result.
						if(!goods.equals("[]")&&goods!=null){
							try {
								// Assigns a new list object to the field. That is enough for the
								// adapter, because MyAdapter reads goodList through the outer
								// instance rather than holding its own copy.
								goodList = ParseJsonCommon.parseJsonData(goods,
										ShoppingdetailsInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
							}}
						adapter = new MyAdapter(ShoppingGoodsActivity1.this);
						 if(goodList.size()>0){
							 ShoppingdetailsInfo info=(ShoppingdetailsInfo) goodList.get(0);
							 // The first item's created value is passed to savePreferences under
							 // the key spdetailstime. This happens only when at least one item
							 // came back.
							 savePreferences("spdetailstime", info.getCreated());
							  ll_first.setVisibility(View.VISIBLE);
						        ll_empty.setVisibility(View.GONE);
						 }else{
							   ll_first.setVisibility(View.GONE);
						        ll_empty.setVisibility(View.VISIBLE);
						 }
						
						 ll_first.setBackgroundColor(getResources().getColor(R.color.white));
						gridView.setAdapter(adapter);
						
						CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
						// Load-more is only offered when there is more than one page. For example,
						// page_total "3" enables the footer pull, while "1" or "0" disables it.
						if (maxPage > 1) {
							mPullToRefreshView
									.setEnablePullLoadMoreDataStatus(true);
						} else {
							mPullToRefreshView
									.setEnablePullLoadMoreDataStatus(false);
						}

						mPullToRefreshView
								.onHeaderRefreshComplete(new Date()
										.toLocaleString());
					} else {
						CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
						
						   ll_first.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
						page = 1;
						Toast.makeText(ShoppingGoodsActivity1.this, "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						mPullToRefreshView
								.onHeaderRefreshComplete(new Date().toLocaleString());
					}
				} catch (Exception e) {
					e.printStackTrace();

					CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
					
					   ll_first.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
					page = 1;
					Toast.makeText(ShoppingGoodsActivity1.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					mPullToRefreshView
							.onHeaderRefreshComplete(new Date().toLocaleString());
				}
			}
			if (msg.what == 2) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					String error_code = j.getString("error_code");
					
					maxPage=  Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000")) {
						// Load-more stays enabled only while page is below the total. For example,
						// with page 2 and page_total 3 it stays on; with page 3 and page_total 3
						// it turns off.
						if (page >= maxPage) {
							mPullToRefreshView
									.setEnablePullLoadMoreDataStatus(false);
						} else {
							mPullToRefreshView
							.setEnablePullLoadMoreDataStatus(true);
						}
						
						String goods=j.getString("goods");
						
						// If parsing throws, ziList remains this cleared list, so addAll below
						// adds nothing and the grid keeps its current items.
						ziList.clear();
						try {
							ziList = ParseJsonCommon.parseJsonData(goods,ShoppingdetailsInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						goodList.addAll(ziList);
						// The adapter was created either by message 0 or by the offline branch of
						// onCreate. Because it reads goodList, the appended items show after this
						// notify. An exception here is caught below and handled as a load error.
						adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
						mPullToRefreshView.onFooterRefreshComplete();
					} else {
						CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
						Toast.makeText(ShoppingGoodsActivity1.this,
								"数据返回错误!", Toast.LENGTH_SHORT).show();
						// Rolls back the page number that was advanced for this request, so the
						// next pull asks for the same page again.
						if (page > 1) {
							page--;
						}
						mPullToRefreshView.onFooterRefreshComplete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
					Toast.makeText(ShoppingGoodsActivity1.this, "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					if (page > 1) {
						page--;
					}
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
			
			// Ends only the header spinner; the progress dialog and page are left as they are.
			if (msg.what == 11) {
				 
				Toast.makeText(ShoppingGoodsActivity1.this, "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				mPullToRefreshView
						.onHeaderRefreshComplete(new Date().toLocaleString());
			}
			if (msg.what == 12) {
				mPullToRefreshView.onFooterRefreshComplete();
			}
			// Ends both spinners because either pull could have been in progress. It rolls back
			// page the same way a failed later page does.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog(); // 关闭滚动条
				Toast.makeText(ShoppingGoodsActivity1.this, "数据返回错误!",
						Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page--;
				}
				mPullToRefreshView.onFooterRefreshComplete();
				mPullToRefreshView.onHeaderRefreshComplete(new Date()
						.toLocaleString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_shopping_goods_list);
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	 ll_toleft=(LinearLayout) findViewById(R.id.ll_toleft);
	 ll_first=(LinearLayout) findViewById(R.id.ll_first);
	 ll_empty=(LinearLayout) findViewById(R.id.ll_empty);
	 iv_picture=(ImageView) findViewById(R.id.iv_picture);
	 gridView=(MyGridView) findViewById(R.id.gridview);
	 ll_empty.setVisibility(View.GONE);
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		 // The store identifier from the Intent is sent unchanged as store_id in every request
		 // NamesThread builds.
		 store_id=getIntent().getStringExtra("store_id");
		
		
		/* 图片加载的三个必要参数 */
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).build();
		ImageLoader.getInstance().init(config);
		// options is used for the banner with the mj_banner placeholder; options1 is used for grid
		// items with the mjditu placeholder, shown while loading, on an empty URI and on failure.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.mj_banner)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.mj_banner)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.mj_banner)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory() // 设置下载的图片是否缓存在内存中
				.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc() // 保存到本地
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		options1 = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.mjditu)
		// 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.mjditu)
		// 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.mjditu)
		// 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory() // 设置下载的图片是否缓存在内存中
		.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
		.cacheOnDisc() // 保存到本地
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		//图片按比例
		DisplayMetrics dm = new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams pictureParams = (LinearLayout.LayoutParams) iv_picture.getLayoutParams();
		// Keeps a 720:280 aspect ratio for the banner. For example, on a screen 1080 px wide the
		// height is 1080/720.0*280 = 420 px.
		pictureParams.height=((int) (dm.widthPixels/720.0*280));
		iv_picture.setLayoutParams(pictureParams);
		 
		
		ll_toleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left,
			    		  R.anim.out_of_right);
			}
		});
		
		// Offline, an empty adapter is still set so the grid has an adapter, load-more is
		// disabled, and the fallback gg background is shown instead of waiting for data.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(ShoppingGoodsActivity1.this,R.string.mjload);
			new NamesThread().start();
		} else {
			Toast.makeText(ShoppingGoodsActivity1.this, "请检查您的网络是否已连接!",
					Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(ShoppingGoodsActivity1.this);
			gridView.setAdapter(adapter);
			mPullToRefreshView.setEnablePullLoadMoreDataStatus(false);
			ll_first.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPageStart here and onPageEnd in onPause use the same page name, so the two calls form
		// a matching pair for the analytics session.
		MobclickAgent.onPageStart("ShoppingGoodsActivity"); // 统计页面
		MobclickAgent.onResume(ShoppingGoodsActivity1.this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShoppingGoodsActivity");
		MobclickAgent.onPause(ShoppingGoodsActivity1.this);
	}

	/**
	 * 系统事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is handled, so holding Back does not call finish repeatedly. It
		// uses the same slide-out animation as the ll_toleft button.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.in_from_left,
					  R.anim.out_of_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 刷新数据
	 */
	private class NamesThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Runs off the main thread, so it must not touch views; it reports only through
				// ChongmingHandler. The request always asks for page 1 with 10 items and an empty
				// timestamp. It is passed through HasSdk.setPublic with the name store_info before
				// it is posted.
				JSONObject json = new JSONObject();
				
				json.put("store_id", store_id);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublic("store_info",json, ShoppingGoodsActivity1.this);
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				
			Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				// The response string is passed as-is. All parsing and every decision about the
				// error code is left to message 0 on the main thread.
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 3000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 3000);
	}

	/**
	 * 创建数据适配器
	 * 
	 * 
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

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
			// Item ids are just positions, so they change whenever goodList is replaced or grows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			DetailsHolder holder = null;
			// A convertView without a tag is treated as unusable and a fresh item layout is
			// inflated instead, so the cast to DetailsHolder below only runs on views this adapter
			// created.
			if (convertView == null || convertView.getTag() == null) {
				view = inflater.inflate(R.layout.layout_gridview_item, null);
				holder = new DetailsHolder();
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (DetailsHolder) view.getTag();
			}

			holder.iv_gridview_item = (ImageView) view
					.findViewById(R.id.iv_gridview_item);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.goods_discount_price = (TextView) view
					.findViewById(R.id.goods_discount_price);
			holder.bt_jian=(TextView) view.findViewById(R.id.bt_jian);
			 DisplayMetrics dm = new DisplayMetrics();
			  ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			LinearLayout.LayoutParams pictureParams = (LinearLayout.LayoutParams) holder.iv_gridview_item.getLayoutParams();
			// Keeps item images at a 400:185 ratio of the full screen width. For example, a width
			// of 1080 px gives 1080/400.0*185 = 499.5, which is truncated to 499 px.
			pictureParams.height=((int) (dm.widthPixels/400.0*185));
		     holder.iv_gridview_item.setLayoutParams(pictureParams);
			ShoppingdetailsInfo goods = (ShoppingdetailsInfo) goodList
					.get(position);
			  holder.tv_title.setText(goods.getIndex_title());
			  holder.goods_discount_price.setText("￥"+goods.getGoods_price());
		
			  holder.iv_gridview_item.setImageResource(R.drawable.mjditu);
	            // The image URL is stored as the view's tag before loading starts. The completion
	            // callback finds the target by that tag, so a recycled view that now shows another
	            // item gets no stale bitmap.
	            holder.iv_gridview_item.setTag(goods.getIndex_image());
	            holder.bt_jian.setText("    荐    ");
				imageLoader.displayImage(goods.getIndex_image(),
						holder.iv_gridview_item, options1,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								// findViewWithTag matches by equals and returns the first match in
								// the grid. Resetting the tag to "" afterwards stops a later load
								// of the same URL from finding this view again.
								ImageView imageView =(ImageView)gridView.findViewWithTag(imageUri);
					            if(imageView!=null){
					             imageView.setImageBitmap(loadedImage);
					             imageView.setTag("");
					            }
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
				
			return view;
		}
	}

	/**
	 * 组件绑定
	 * 
	 * 
	 */
	class DetailsHolder {
		ImageView iv_gridview_item;
		TextView tv_title;
		TextView goods_discount_price;
		TextView bt_jian;
		
	}

	int i = 1;
}
