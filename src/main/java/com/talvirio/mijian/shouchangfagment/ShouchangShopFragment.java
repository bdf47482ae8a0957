/*
 * Shows the user's saved stores as a paged, pull-to-refresh list, where a row can open its store
 * or be removed from the saved list. Each request runs on a worker thread: ShopThread loads page
 * one, an inline thread in onLoadMore fetches the next page, and deleteThread removes one entry.
 * Each thread builds a JSON body, posts it to the app URL and passes the raw reply string to the
 * scHd handler under a numeric message code. The handler parses the reply and updates goodList,
 * the adapter, the paging counters and the empty view. initView must run before initListener and
 * initData, because it creates the views and both lists they use.
 */
package com.talvirio.mijian.shouchangfagment;

import android.annotation.SuppressLint;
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
import com.talvirio.mijian.ShoppingGoodsActivity;
import com.talvirio.mijian.SplashActivity;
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

public class ShouchangShopFragment extends BaseFragment{
	
	XListView listView;
	ImageDownloader mDownloader;
	LinearLayout ll_empty;
	TextView tv_chongshi;
	
	ShopAdapter adapter;
	
	/**
	 * Rows behind ShopAdapter: replaced on a page-one reply, appended to on load more, and reduced
	 * by one row on a successful removal.
	 */
	private List<Object> goodList; 
	/**
	 * Holds only the page parsed by the latest load-more reply, before it is appended to goodList.
	 */
	private List<Object> ziList; 
	
	JudgeSex judgesex;
	String gender="";// 用户性别
	String userid="";// 用户Id
	/**
	 * Set from the reply's page_total and compared with page to decide whether load more stays
	 * enabled.
	 */
	private int maxPage = 0; // 总页数
    /**
     * Raised before a load-more request and lowered again on its failure paths, but never below 1;
     * reset to 1 by refresh and by page-one replies.
     */
    private int page = 1; // 页码
    /**
     * Holds the created value of the first row of the last successful page-one reply; it is sent
     * as timestamp with each load-more request.
     */
    String maxtime="";
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent, so the root's layout params come from the fragment container
		// rather than the layout file.
		View view=inflater.inflate(R.layout.layout_shouchang_shop, null);
		
		listView=(XListView) view.findViewById(R.id.listView);
		ll_empty=(LinearLayout) view.findViewById(R.id.ll_empty);
		tv_chongshi=(TextView) view.findViewById(R.id.tv_chongshi);
		
		judgesex=new JudgeSex(getActivity());
		
		// The lists are created here rather than at their declarations, so the adapter and handler
		// depend on initView having run first.
		goodList= new ArrayList<Object>();
 		ziList= new ArrayList<Object>();
		
		return view;
	}
 	
	@Override
	public void initListener() {
		
		listView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
 				// Acts only while XListView's getProgressState returns true; otherwise the pull is
 				// ignored here.
 				if(listView.getProgressState()){
 					 
 		            // The outer thread only checks connectivity; with a network it resets page and
 		            // starts ShopThread, whose reply arrives as code 0, and without one it sends
 		            // code 11, which shows a toast and stops the refresh animation.
 		            new Thread(new Runnable() {
 		                public void run() {
 		                	if(getNetConnection()){ 
 		                		try {
 		                			page = 1;
 		            				new ShopThread().start(); 
 								} catch (Exception e) {
 									e.printStackTrace();
 								}
 		                		
 		                	}else {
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
    	                		try{  
    	                    		// Raised before the request, so from page 1 this asks for page
    	                    		// 2; codes 2 and 13 lower it back to 1 if the reply is bad.
    	                    		page =page + 1;  
    	                        		
    	                			gender = judgesex.getGender();
         	                		userid = judgesex.judgeUserId();
    	                        	JSONObject json = new JSONObject();
    	        	                json.put("userid", userid);
    	        	                json.put("gender", gender);
    	        	                json.put("page", page+"");
    	        	                json.put("page_size", "10");
    	        	                json.put("timestamp", maxtime);
    	        	                json.put("type", "2");
    	                             // The method name and body are handed to HasSdk before the
    	                             // post, in the same order as in ShopThread and deleteThread.
    	                             HasSdk.setPublicfragment("fav_category_list", json, getActivity());
    	        	                
    	        	                // Blocking POST on this worker thread; the raw reply goes to
    	        	                // the handler as code 2, and any exception (including a JSON
    	        	                // error) is sent as code 13.
    	        	                String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
    	        			        
    	        	                Message msg = Message.obtain();
    	        			        msg.what = 2;
    	        			        msg.obj = jsonData;
    	        			        scHd.sendMessage(msg);
                                	  																				
                        		}catch(Exception e){
                        			e.printStackTrace(); 
                        			scHd.sendEmptyMessage(13);    
                        		}
    	                		
    	                	}else {
    	                		scHd.sendEmptyMessage(12);   
    						}
    	                	 
    	                }
    	            }).start();
				
				}
				
			}
		});
		
		

		// A tap on the retry text is handled by the tv_chongshi case in processClick.
		tv_chongshi.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unused")
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) { 
				// Positions 0 and goodList.size()+1 are ignored and the rest map to index
				// position-1; with 3 rows, positions 1–3 open rows 0–2 and position 4 does
				// nothing.
				if(position==(goodList.size()+1)||position<=0){
					
				}else{
					 
						ShouchangInfo mGoodsInfo = (ShouchangInfo) goodList
								.get(position-1);
						// Only rows with status "1" open; rows with any other status, which
						// getView marks with iv_xiajia, do nothing when tapped.
						if (mGoodsInfo.getStatus().equals("1")) {
							// Static fields on SplashActivity are set before the next activity
							// starts, so they describe the store last opened from here.
							SplashActivity.source = "store";
							SplashActivity.source_id = mGoodsInfo.getIndex_id();
							
							ShareInfo mInfo = new ShareInfo();
							mInfo.setTitle(mGoodsInfo.getShare_title());
							mInfo.setDesc(mGoodsInfo.getShare_desc());
							mInfo.setLink(mGoodsInfo.getShare_url());
							mInfo.setImg(mGoodsInfo.getShare_image());
							SplashActivity.dInfo = mInfo;
							
							Intent it = new Intent(getActivity(),
									ShoppingGoodsActivity.class);
							it.putExtra("store_id", mGoodsInfo.getIndex_id());
							it.putExtra("shoptitle", mGoodsInfo.getStore_name());
							it.putExtra("store_content", mGoodsInfo.getIndex_description());
							it.putExtra("store_fanli", mGoodsInfo.getRebate_ratio());
							it.putExtra("isfav", mGoodsInfo.getIf_fav());
							startActivity(it);
							getActivity().overridePendingTransition(R.anim.to_right,
									R.anim.to_left);
						}
				}
				
			}
		});
		
	}

	@Override
	public void initData() {
		// With a network, a progress dialog is shown and later closed by the handler for code 0 or
		// code 1; without one, an empty adapter is attached and load more is turned off.
		if(getNetConnection()){ 
			
			CustomProgressDialog.createDialog(getActivity(),
						R.string.mjload); 
			new ShopThread().start();  
				 
		} else {
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new ShopAdapter(getActivity());  
			listView.setAdapter(adapter);  
			listView.setPullLoadEnable(false); 
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ShouchangShopFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShouchangShopFragment");
	}

	@Override
	public void processClick(View v) {
		switch (v.getId()) {
		case R.id.tv_chongshi:
			
			// Sets MainActivity.gofirst to 2 before starting MainActivity, so the value is in
			// place when that activity reads it.
			Intent it = new Intent(getActivity(),MainActivity.class);
			//点击跳转页面用
			 MainActivity.gofirst=2;
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.to_right,
					R.anim.to_left);
			
			break;
		}
	}
	
	/**
	 * Built with no Looper argument, so it runs on the thread that creates the fragment. Codes: 0
	 * page-one reply, 1 page-one exception, 2 load-more reply, 11 refresh without network, 12 load
	 * more without network, 13 load-more exception, 14 removal reply, 15 removal exception.
	 */
	private Handler scHd = new Handler() {
		@SuppressLint("HandlerLeak") @Override
		public void handleMessage(Message msg) {
			// A reply that comes after the fragment has left its activity has nothing to show it on.
			if (getActivity() == null) {
				return;
			}
			if (msg.what == 0) { 
				JSONObject j ;
				try{
					 
					j = new JSONObject((String) msg.obj); 
					String error_code = j.getString("error_code");
					System.out.println("(String) msg.obj="+(String) msg.obj);
					if (error_code.equals("0000")) {
						// If page_total is not numeric, parseInt throws and the catch below shows
						// the empty view.
						maxPage = Integer.parseInt(j.getString("page_total"));
	                    page =  1;
                        
						String goods = j.getString("index");
						
						// Cleared first, so if parsing below throws, the list is left empty
						// instead of holding stale rows.
						goodList.clear();
						if(goods.equals("[]")||goods==null){
							
						}else{
							 
		               		 	try {
		            				// This swaps in a new list object; the adapter reads the
		            				// goodList field on each call, so it sees the new list.
		            				goodList = ParseJsonCommon.parseJsonData(goods, ShouchangInfo.class);
		            		 	} catch (Exception e) {
		            				e.printStackTrace();
		            		 	} 
						
						}
						// A fresh adapter is attached on every page-one reply, which also returns
						// the list to its top.
						adapter = new ShopAdapter(getActivity());  
						 
						if(goodList.size()>0){
							ShouchangInfo mInfo =(ShouchangInfo) goodList.get(0);
							maxtime =mInfo.getCreated();
							
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						
						listView.setAdapter(adapter); 
						// Load more stays off unless the server reports at least two pages.
						if(maxPage>1){
							listView.setPullLoadEnable(true); 
						}else {
							listView.setPullLoadEnable(false);
						}
						 
						listView.stopRefresh(); 
						listView.setRefreshTime(new Date().toLocaleString());
					}else{
					 
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
					 
						page = 1;  
						Toast.makeText(getActivity(), j.getString("error_msg"),
								Toast.LENGTH_SHORT).show();  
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
				}
				finally {
					  
					CustomProgressDialog.stopProgressDialog();  
				}


			}
 

			if (msg.what == 1) {   

				listView.stopRefresh(); 
				page = 1; 

				CustomProgressDialog.stopProgressDialog();
 
			}
			
			if (msg.what == 2) {
				JSONObject j;
				try{
					j = new JSONObject((String) msg.obj);
				 
					String error_code = j.getString("error_code"); 
					// page_total is read before error_code is checked, so a missing or bad value
					// sends even an error reply to the catch.
					maxPage = Integer.parseInt(j.getString("page_total"));
 
					if (error_code.equals("0000")) {
					 
						// With maxPage 3, receiving page 2 keeps load more on and receiving page 3
						// turns it off.
						if (page >= maxPage) { 
							listView.setPullLoadEnable(false); 
						}
 						else { 
							listView.setPullLoadEnable(true); 
						} 
						
						String goods = j.getString("index");  
						ziList.clear();
						
						try {
							  // If parsing throws, ziList stays empty from the clear above and
							  // nothing is appended.
							  ziList =  ParseJsonCommon.parseJsonData(goods, ShouchangInfo.class);
					  	        
	        		 	} catch (Exception e) {
	        		 		e.printStackTrace();
	        		 	}
						 
						
						goodList.addAll(ziList);
						// Relies on the adapter created by initData or a code-0 reply; load more
						// is only enabled after code 0 has set one.
						adapter.notifyDataSetChanged();
						  
						listView.stopRefresh();
						listView.stopLoadMore();
						 
					} else{
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();   
						
						if (page > 1) { 
							page = page - 1; 
						} 

						listView.stopRefresh();
						listView.stopLoadMore();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
                
					if (page > 1) { 
						page = page - 1; 
					} 

					listView.stopRefresh();
					listView.stopLoadMore();
				}
				 
			}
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
			if (msg.what == 14) { 
				JSONObject j;
				try { 
					j = new JSONObject((String) msg.obj); 
					String error_code = j.getString("error_code");
 
					if (error_code.equals("0000")) {

						if (j.getString("status").equals("1")) {
							CustomProgressDialog.stopProgressDialog();
							
						 Toast.makeText(getActivity(), "取消收藏成功", Toast.LENGTH_SHORT).show();   
							// Removes the row at the index recorded when its heart icon was
							// tapped.
							goodList.remove(deleshopposition);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(getActivity(), "取消收藏失败",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), "取消收藏失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e){
					
					e.printStackTrace();

					Toast.makeText(getActivity(), "取消收藏失败",
							Toast.LENGTH_SHORT).show();
				}
				finally {

					// Closes the dialog opened by the heart tap, whatever the reply or exception
					// was.
					CustomProgressDialog.stopProgressDialog();
				} 
			}
			if (msg.what == 15) { 
	 
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "取消收藏失败",
						Toast.LENGTH_SHORT).show();
			}
 
		}
	};
 
	
	// 内部类
	class ClickHodler {
		/**
		 * The holder is kept as the row's tag, but getView looks up its views again on every call.
		 */
		ImageView iv_goodsimage, iv_xiajia,iv_scheart;
		TextView tv_fenxiang_goumai, tv_goodstitle;
	}
 

	public class ShopAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public ShopAdapter(Context context) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 如果缓存convertView为空，则需要创建View
			View view;
			final ClickHodler hodler;
			// One downloader is created on first use and shared by all rows.
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();

			}
			// A recycled row is reused only if it carries a holder tag; otherwise a new row is
			// inflated.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				hodler = (ClickHodler) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.layout_fenxiang_shop_item,
						null);
				hodler = new ClickHodler();
				view.setTag(hodler);
			}
			hodler.iv_goodsimage = (ImageView) view.findViewById(R.id.iv_goodsimage);
			hodler.iv_xiajia = (ImageView) view.findViewById(R.id.iv_xiajia);
			hodler.tv_goodstitle = (TextView) view.findViewById(R.id.tv_goodstitle); 
			hodler.tv_fenxiang_goumai = (TextView) view.findViewById(R.id.tv_fenxiang_goumai); 
			hodler.iv_scheart=(ImageView) view.findViewById(R.id.iv_scheart);
			
			
			ShouchangInfo mInfo = new ShouchangInfo();

			mInfo = (ShouchangInfo) goodList.get(position);

			hodler.tv_fenxiang_goumai.setText("返现比例:"+mInfo.getRebate_ratio()+"%  (预估)"); 
			 

			hodler.tv_goodstitle.setText(mInfo.getStore_name()); 
			if(mInfo.getStatus().equals("1")){
				hodler.iv_xiajia.setVisibility(View.GONE);
			}else {
				hodler.iv_xiajia.setVisibility(View.VISIBLE);
			}
			
			// The URL tag ties the image view to its request: the callback finds the view by that
			// tag, so a recycled row now showing another URL is not overwritten. The tag is
			// cleared once the bitmap is set.
			hodler.iv_goodsimage.setTag(mInfo.getIndex_image());
			// The placeholder is shown until the download callback replaces it.
			hodler.iv_goodsimage.setImageResource(R.drawable.mjditu);
			mDownloader.imageDownload(mInfo.getIndex_image(),
					hodler.iv_goodsimage, "/yiqi/mj", getActivity(),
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
			
			hodler.iv_scheart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 

					// Without a network the tap does nothing and no dialog is shown.
					if(getNetConnection()){ 
						CustomProgressDialog.createDialog(getActivity(),
									R.string.mjload); 
						
						ShouchangInfo deleInfo = new ShouchangInfo();

						deleInfo = (ShouchangInfo) goodList.get(position);
						// A shared field, so if two removals are in flight, both replies use the
						// position of the last tap.
						deleshopposition = position;
						
						new deleteThread(deleInfo.getIndex_type(),deleInfo.getIndex_id()).start();    
					}
					
				}
			});

			return view;
		}
	}
	private int deleshopposition = -1;	
	/**
	 * Always asks for page 1 with an empty timestamp. A reply is sent as code 0 and an exception
	 * as code 1, so the handler closes the progress dialog either way.
	 */
	private class ShopThread extends Thread {
		@Override
        public void run() {
    		super.run();
    		try{  
    			gender = judgesex.getGender();
        		userid = judgesex.judgeUserId();
        		
    			JSONObject json = new JSONObject();
                json.put("userid", userid);
                json.put("gender", gender);
                json.put("type", "2");
                json.put("page", "1");
                json.put("page_size", "10");
                json.put("timestamp","");
                HasSdk.setPublicfragment("fav_category_list", json, getActivity());
                
                String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
		        
                Message msg = Message.obtain();
		        // 定义msg.what传0代表获得正常数据
                msg.what = 0;
		        msg.obj = jsonData;
		        scHd.sendMessage(msg);
								  																				
    		}catch(Exception e){
    			e.printStackTrace(); 
    			scHd.sendEmptyMessage(1); 
    		}
            
    	}
	}
	
	/**
	 * Sends set_fav with type "0" and the row's index_type and index_id; the reply is sent as code
	 * 14 and an exception as code 15.
	 */
	public class deleteThread extends Thread { 
		String index_type;
		String index_id;
		
		deleteThread(String index_type,String index_id){
			this.index_type =index_type;
			this.index_id = index_id;
		}
		
		@Override
		public void run() {
			super.run();
			try {  
				// Reads the current gender and user id on each run, updating the same fields the
				// list requests use.
				gender = judgesex.getGender();
         		userid = judgesex.judgeUserId();
         		
     			JSONObject json = new JSONObject();
                json.put("userid", userid);
                json.put("gender", gender);
                json.put("type", "0");
                json.put("index_type", index_type);

                json.put("index_id", index_id);
                
                HasSdk.setPublicfragment("set_fav", json, getActivity());
                
                String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
		        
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
	
	
	
}
