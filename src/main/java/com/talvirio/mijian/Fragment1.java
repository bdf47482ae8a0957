/*
 * Shows a home feed: a list whose first row can be an auto-advancing banner carousel, followed by
 * goods, store, event and type "4" entries loaded ten per page from the server. Worker threads
 * post each JSON request to one endpoint and hand the reply string to the handler hd, whose what
 * code picks the next step. A banner reply (2) sets the "mjpanduanbanner" preference and then
 * starts the page 1 request (3), and load-more replies (14) append to goodList. MyAdapter and the
 * row click listener read that preference on every call to decide whether row 0 is the carousel,
 * so it must be set before the adapter is built. The fragment also checks for updates over Wi-Fi,
 * downloads a new package and checks its signature, and runs a share sheet whose results come back
 * through its own PlatformActionListener methods.
 */
package com.talvirio.mijian;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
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
import android.widget.FrameLayout;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.fragment1.QianShoppingActivity;
import com.talvirio.mijian.fragment1.QianhuodongActivity;
import com.talvirio.mijian.fragment1.SharegetActivity;
import com.talvirio.mijian.model.BannerfirstInfo;
import com.talvirio.mijian.model.GoodsInfo;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.AndroidUtils;
import com.talvirio.mijian.utils.Arith1;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.DownFile;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.IsPhone;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.MyViewPage;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;

import yanbin.imagelazyload.ImageDownloader;
import yanbin.imagelazyload.OnImageDownload;

/**
 * Registered as the listener for each direct share in shareWeb, so share results arrive in
 * onComplete, onError and onCancel at the end of the class; when authorization is needed first, a
 * separate listener handles that step and then calls shareWeb again.
 */
public class Fragment1 extends Fragment implements PlatformActionListener{
	/**
	 * Opened in onCreateView under the name "mijian"; every getPreference and savePreferences call
	 * goes through it, so none of them may run before onCreateView has assigned it.
	 */
	public SharedPreferences sharedPreferences;
	/**
	 * The installed version string; the what 0 branch of hd compares the server's version against
	 * it.
	 */
	public String version;
	/**
	 * Download address of a newer package, set by the what 0 branch of hd just before the update
	 * dialog and read later by the download thread.
	 */
	public String versionUrl="";
	/**
	 * Refreshed from judgesex before each request; these fields are shared by every request thread
	 * in this class, which write them and then put them into their JSON.
	 */
	String gender="";
	String userid="";
	private ViewPagerAdapter bannerAdapter;
	private MyViewPage mViewPager;
	MyAdapter adapter;
	/**
	 * goodList holds the feed entries as GoodsInfo, ziList holds one load-more page before it is
	 * appended, and bannerList holds the BannerfirstInfo entries; each is replaced by the parser's
	 * result rather than refilled in place.
	 */
	private List<Object> goodList,ziList,bannerList;
	private XListView listView;
	JudgeSex judgesex;
	/**
	 * maxPage is the server's page_total; page is the last page number requested, reset to 1
	 * whenever page 1 loads and stepped back by one when a load-more request fails.
	 */
	private int maxPage=0;
	private int page=1;
	/**
	 * One Timer per view; each bannerStartPlay call puts a new bannerTimerTask on it, and
	 * onDestroyView cancels it.
	 */
	private Timer bannerTimer;
	 private BannerTimerTask bannerTimerTask;
	 /**
	  * Number of banners when the carousel row was last built, which also sizes its indicator
	  * dots.
	  */
	 private int pageCount;
	 /**
	  * dg is the share sheet built by show(); pd is the progress dialog that showLoding shows and
	  * the share callbacks dismiss.
	  */
	 Dialog dg;
	 ProgressDialog pd;
	 /**
	  * Shown in place of the list when page 1 comes back with no entries.
	  */
	 LinearLayout ll_empty;
	 /**
	  * Holder of the indicator dots in the carousel row most recently built.
	  */
	 private ViewGroup group;
	/**
	 * Created by getView on first use and then reused for every row's image.
	 */
	ImageDownloader mDownloader;
	
	/**
	 * Creates an instance with no arguments; all state is set up in onCreateView.
	 */
	public static Fragment1 newInstance() {
		return new Fragment1();
	}
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frament1, null);
		version = AndroidUtils.getAppVersion(getActivity());
		judgesex=new JudgeSex(getActivity());
		
		sharedPreferences = getActivity().getSharedPreferences("mijian", getActivity().MODE_PRIVATE);
		// Reset on every view creation: "jiuyici" = "1" lets the next carousel build start
		// autoplay once, and "mjpanduanbanner" = "1" makes MyAdapter treat the list as having no
		// carousel row until a banner reply says otherwise.
		savePreferences("jiuyici", "1");
		savePreferences("mjpanduanbanner", "1");
		// Must exist before the first carousel row is built, because bannerStartPlay schedules on
		// it; a cancelled Timer rejects new tasks with IllegalStateException, so each view gets a
		// fresh one.
		bannerTimer = new Timer();
		listView = (XListView) view.findViewById(R.id.listView);
		goodList = new ArrayList<Object>();
		ziList=new ArrayList<Object>();
		bannerList=new ArrayList<Object>();
		// The share progress dialog; showLoding and the share callbacks use this one, while
		// downLoadApk makes its own.
		pd=new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		

		//检查版本更新
		if(IsPhone.isWifiActive(getActivity())){
			
			new VersionThread().start();
		}

		// Online start: banners are fetched first and the page 1 list only after hd has handled
		// the banner reply, so the carousel flag is set before any adapter exists.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try {
						// Read on the worker thread, whereas VersionThread, NamesThread and
						// MessageFlagThread read them in their constructors on the creating
						// thread.
						gender=judgesex.getGender();
						userid=judgesex.judgeUserId();
						
						JSONObject json=new JSONObject();
						json.put("userid", userid);
						json.put("gender", gender);
						// Each request in this class passes its action name and the JSON to
						// HasSdk.setPublicfragment and then posts the JSON to the same
						// R.string.appurl endpoint; the action name is what tells the requests
						// apart.
						HasSdk.setPublicfragment("app_banner", json, getActivity());
						String jsonData = HttpConBase.getJsonByPost(getResources()
								.getString(R.string.appurl), json.toString(), "utf-8");
						Message msg = Message.obtain();
						// Set again before posting, so the carousel built from this reply may
						// still start autoplay once.
						savePreferences("jiuyici", "1");
						msg.what = 2;
						msg.obj = jsonData;
						hd.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						new NamesThread().start();
					}
				
				}
			}).start();

		} else {
			// Offline start: goodList is still empty, so this adapter shows no rows, and load-more
			// is turned off.
			adapter = new MyAdapter(getActivity());
			listView.setAdapter(adapter);
			Toast.makeText(getActivity(), "您的网络连接错误，请检查更新！", Toast.LENGTH_SHORT).show();
			listView.setPullLoadEnable(false);
			// The background needs the attached activity's resources; when the fragment is not yet
			// attached, a worker waits 800 ms and posts what 60, which applies the drawable only
			// if the fragment is attached by then.
			if(isAdded()){
			listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
			}else{
			Runnable delayedBackground=new Runnable(){
				
				public void run() {
					try {
						Thread.sleep(800);
						hd.sendEmptyMessage(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			};
			new Thread(delayedBackground).start();
			}
		}
		
		// Both callbacks act only while listView.getProgressState() returns true, and they do
		// their network work off the main thread, reporting back through hd.
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				if(listView.getProgressState()){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if(getNetConnection()){
								try {
									// A refresh restarts from page 1 and repeats the banner fetch,
									// which chains to the page 1 list through what 2 exactly as on
									// startup.
									page=1;
									new BannerThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
		                }else{
		                // Offline refresh: what 11 shows a toast and stops the refresh header.
		                hd.sendEmptyMessage(11);
		                }
						}}).start();
				}
			}

			@Override
			public void onLoadMore() {
				if(listView.getProgressState()){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							if(getNetConnection()){
								try {
									// page is advanced before the request; if the request fails,
									// what 13 or the error branch of what 14 steps it back so the
									// next pull asks for the same page again.
									page=page+1;
									JSONObject json=new JSONObject();
									gender=judgesex.getGender();
									userid=judgesex.judgeUserId();
									
									// This body carries only page, page_size and timestamp;
									// page_size matches the 10 that NamesThread uses for page 1.
									json.put("page", page+"");
									json.put("page_size", "10");
									// The created value of page 1's first entry, saved by the what
									// 3 branch; getPreference gives "" if no page 1 has loaded
									// yet.
									json.put("timestamp", getPreference("fisttime"));
									HasSdk.setPublicfragment("app_index", json, getActivity());
									String jsonData = HttpConBase.getJsonByPost(getResources()
											.getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 14;
									msg.obj = jsonData;
									hd.sendMessage(msg);
									} catch (Exception e) {
										e.printStackTrace();
										hd.sendEmptyMessage(13);
									}
		                }else{
		                	// Offline load-more only stops the footer; page is unchanged because
		                	// it was not advanced.
		                	hd.sendEmptyMessage(12);
		                }
						}}).start();     
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 and the last position (size + 2 with the carousel, size + 1 without)
				// are skipped, and entries start at position 2 with the carousel or 1 without.
				// With the carousel and 3 entries, positions 2, 3 and 4 map to goodList 0, 1 and
				// 2, and position 5 does nothing.
				if(getPreference("mjpanduanbanner").equals("2")){
			    if(arg2!=goodList.size()+2&&arg2>0){
				GoodsInfo mhInfo = (GoodsInfo) goodList.get(arg2 - 2);
				// Every branch stores share data in SplashActivity.dInfo and source before
				// starting the next screen; show() and onComplete read those static fields later.
				// Type "2" leaves source_id as it was, and a type other than "1" to "4" does
				// nothing.
				if(mhInfo.getIndex_type().equals("1")){
			      ShareInfo info=new ShareInfo();
			      info.setDesc(mhInfo.getShare_desc());
			      info.setTitle(mhInfo.getShare_title());
			      info.setImg(mhInfo.getShare_image());
			      info.setLink(mhInfo.getShare_url());
			      SplashActivity.dInfo=info;
			      SplashActivity.source="goods";
			      SplashActivity.source_id=mhInfo.getIndex_id();
			    	Intent intent=new Intent(getActivity(),WebActivity.class);
			    	savePreferences("sharetype", mhInfo.getIndex_type());
			    	intent.putExtra("url", mhInfo.getDetails_url());
			    	intent.putExtra("title", mhInfo.getStore_name());
			    	intent.putExtra("type", "1");
			    	startActivity(intent);
			    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			    }else if(mhInfo.getIndex_type().equals("2")){
			    	Intent intent=new Intent(getActivity(),ShoppingGoodsActivity.class);
					ShareInfo info=new ShareInfo();
					info.setDesc(mhInfo.getShare_desc());
					info.setTitle(mhInfo.getShare_title());
					info.setImg(mhInfo.getShare_image());
					info.setLink(mhInfo.getShare_url());
					SplashActivity.dInfo=info;
					SplashActivity.source="store";
			    	intent.putExtra("store_id",mhInfo.getIndex_id());
			    	intent.putExtra("shoptitle", mhInfo.getStore_name());
			    	startActivity(intent);
			    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			    }else if(mhInfo.getIndex_type().equals("3")){
			      Intent intent=new Intent(getActivity(),WebActivity.class);
			      ShareInfo info=new ShareInfo();
			      info.setDesc(mhInfo.getShare_desc());
			      info.setTitle(mhInfo.getShare_title());
			      info.setImg(mhInfo.getShare_image());
			      info.setLink(mhInfo.getShare_url());
			      SplashActivity.dInfo=info;
			      SplashActivity.source="event";
			      SplashActivity.source_id=mhInfo.getIndex_id();
			      savePreferences("sharetype", mhInfo.getIndex_type());
			      intent.putExtra("url", mhInfo.getDetails_url());
			      intent.putExtra("title", mhInfo.getIndex_title());
			      intent.putExtra("type", "1");
			      startActivity(intent);
			      getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			     }else if(mhInfo.getIndex_type().equals("4")){
			      ShareInfo info=new ShareInfo();
			      info.setDesc(mhInfo.getShare_desc());
			      info.setTitle(mhInfo.getShare_title());
			      info.setImg(mhInfo.getShare_image());
			      info.setLink(mhInfo.getShare_url());
			      SplashActivity.dInfo=info;
			      SplashActivity.source="taobao";
			      SplashActivity.source_id=mhInfo.getIndex_id();
			      Intent intent=new Intent(getActivity(),WebActivity.class);
			      intent.putExtra("url", mhInfo.getDetails_url());
			      intent.putExtra("title", mhInfo.getIndex_title());
			      intent.putExtra("type", "taobao");
			      savePreferences("sharetype", "4");
			      startActivity(intent);
			      getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			    }
			} 
			    }else{
			    	  // Same dispatch without the carousel row, so the index is arg2 - 1; in this
			    	  // branch type "4" titles the page with the description rather than the
			    	  // title.
			    	  if(arg2!=goodList.size()+1&&arg2>0){
			  			GoodsInfo mhInfo = (GoodsInfo) goodList.get(arg2 - 1);
			  			if(mhInfo.getIndex_type().equals("1")){
			  		      ShareInfo info=new ShareInfo();
			  		      info.setDesc(mhInfo.getShare_desc());
			  		      info.setTitle(mhInfo.getShare_title());
			  		      info.setImg(mhInfo.getShare_image());
			  		      info.setLink(mhInfo.getShare_url());
			  		      SplashActivity.dInfo=info;
			  		      SplashActivity.source="goods";
			  		      SplashActivity.source_id=mhInfo.getIndex_id();
			  		    	Intent intent=new Intent(getActivity(),WebActivity.class);
			  		    	intent.putExtra("url", mhInfo.getDetails_url());
			  		    	intent.putExtra("title", mhInfo.getStore_name());
			  		    	intent.putExtra("type", "1");
			  		    	savePreferences("sharetype", mhInfo.getIndex_type());
			  		    	 startActivity(intent);
			  		    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			  		    }else if(mhInfo.getIndex_type().equals("2")){
			  		    	Intent intent=new Intent(getActivity(),ShoppingGoodsActivity.class);
			  				ShareInfo info=new ShareInfo();
			  				info.setDesc(mhInfo.getShare_desc());
			  				info.setTitle(mhInfo.getShare_title());
			  				info.setImg(mhInfo.getShare_image());
			  				info.setLink(mhInfo.getShare_url());
			  				SplashActivity.dInfo=info;
			  				SplashActivity.source="store";
			  		    	intent.putExtra("store_id",mhInfo.getIndex_id());
			  		    	intent.putExtra("shoptitle", mhInfo.getStore_name());
			  		    	startActivity(intent);
			  		    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			  		    }else if(mhInfo.getIndex_type().equals("3")){
			  		      Intent intent=new Intent(getActivity(),WebActivity.class);
			  		      ShareInfo info=new ShareInfo();
			  		      info.setDesc(mhInfo.getShare_desc());
			  		      info.setTitle(mhInfo.getShare_title());
			  		      info.setImg(mhInfo.getShare_image());
			  		      info.setLink(mhInfo.getShare_url());
			  		      SplashActivity.dInfo=info;
			  		      SplashActivity.source="event";
			  		      SplashActivity.source_id=mhInfo.getIndex_id();
			  		      intent.putExtra("url", mhInfo.getDetails_url());
			  		      intent.putExtra("title", mhInfo.getIndex_title());
			  		      intent.putExtra("type", "1");
			  		      savePreferences("sharetype", mhInfo.getIndex_type());
			  		      startActivity(intent);
			  		      getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			  		     }else if(mhInfo.getIndex_type().equals("4")){
			  		      ShareInfo info=new ShareInfo();
			  		      info.setDesc(mhInfo.getShare_desc());
			  		      info.setTitle(mhInfo.getShare_title());
			  		      info.setImg(mhInfo.getShare_image());
			  		      info.setLink(mhInfo.getShare_url());
			  		      SplashActivity.dInfo=info;
			  		      SplashActivity.source="taobao";
			  		      SplashActivity.source_id=mhInfo.getIndex_id();
			  		      Intent intent=new Intent(getActivity(),WebActivity.class);
			  		      intent.putExtra("url", mhInfo.getDetails_url());
			  		      intent.putExtra("title", mhInfo.getIndex_description());
			  		      intent.putExtra("type", "taobao");
			  		      savePreferences("sharetype", "4");
			  		      startActivity(intent);
			  		      getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
			  		    }
			  		} 
			    	  }
			}
        });
		
		return view;
	}
	/**
	 * Created as a field on the thread that builds the fragment, so its messages are handled
	 * there; worker threads send reply strings or bare codes, and each if below handles one what
	 * value.
	 */
	private Handler hd=new Handler(){

		public void handleMessage(android.os.Message msg) {
			
			// Update check reply: only error_code "0000" with a non-empty version is considered,
			// and any parse problem is swallowed so no dialog appears.
			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					if (j.getString("error_code").equals("0000")) {
						String newversion = j.getString("version");
						if (!newversion.equals("") && newversion != null) {
							// Versions are compared part by part, so "1.10" counts as newer than
							// "1.9". A part that is not a number throws and is swallowed below.
							if (Arith1.compare(version, newversion)) {
								versionUrl = j.getString("url");
								String force = j.getString("force");
								String description = j.getString("description");
								
								showUpdataDialog(newversion, force, description);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Banner reply: the carousel flag becomes "2" only when error_code is "0000", banners
			// is neither empty nor "[]", and parsing yields at least one entry; every other
			// outcome, including an exception, stores "1".
			if (msg.what == 2) {
				try {
					
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					if(j.getString("error_code").equals("0000")){
						String banners=j.getString("banners");
						if(!banners.equals("")&&banners!=null&&!banners.equals("[]")){
						bannerList.clear();
						// The parser's result replaces the list object; the old list is not
						// refilled. A ViewPagerAdapter keeps its own copy, so the shown pager sees
						// the new list only once the banner row is built again.
						bannerList=ParseJsonCommon.parseJsonData(banners,BannerfirstInfo.class);
						if(bannerList.size()>0){
							savePreferences("mjpanduanbanner","2");
						}else{
							savePreferences("mjpanduanbanner","1");
							
						}
						}else{
							savePreferences("mjpanduanbanner","1");
							
						}
					}else{
						savePreferences("mjpanduanbanner","1");
					}
					
					// The list request follows whenever the device is still online; offline it
					// falls back to the same empty, background-image state as the offline start.
					if(getNetConnection()){
		            new NamesThread().start();
					}else{
						CustomProgressDialog.stopProgressDialog();
						 adapter = new MyAdapter(getActivity());
						 listView.setAdapter(adapter);
						 Toast.makeText(getActivity(), "您的网络连接错误，请检查更新！", Toast.LENGTH_SHORT).show();
				    	 listView.setPullLoadEnable(false);
				    	 if(isAdded()){
				    	 listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
				    	 }else{
						Runnable delayedBackground=new Runnable(){
							
							public void run() {
								try {
									Thread.sleep(800);
									hd.sendEmptyMessage(60);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
						};
						new Thread(delayedBackground).start();
				    	 }
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					savePreferences("mjpanduanbanner","1");
					new NamesThread().start();
				}
			}
			// Page 1 reply: replaces goodList and builds a new MyAdapter, which also rebuilds the
			// carousel row from the current bannerList.
			if (msg.what == 3) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					if(j.getString("error_code").equals("0000")){
					  // A page_total that is not an integer throws here and takes the catch branch
					  // below, before goodList is touched.
					  maxPage=Integer.parseInt(j.getString("page_total"));
					  page=1;
					String goods=j.getString("index");
					// Cleared first, so a parse failure below leaves an empty list rather than the
					// old entries.
					goodList.clear();
					if(!goods.equals("[]")&&goods!=null){
					 try {
						goodList=ParseJsonCommon.parseJsonData(goods, GoodsInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					}
					adapter = new MyAdapter(getActivity());
					if(goodList.size()>0){
						GoodsInfo info=(GoodsInfo) goodList.get(0);
						// Saved as the timestamp that every later load-more request sends.
						savePreferences("fisttime",info.getCreated());
						 listView.setVisibility(View.VISIBLE);
				    	ll_empty.setVisibility(View.GONE);
					}else{
						 listView.setVisibility(View.GONE);
					     ll_empty.setVisibility(View.VISIBLE);
					}
					listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					listView.setAdapter(adapter);
					CustomProgressDialog.stopProgressDialog();
					// Load-more is offered only when a second page exists: page_total "3" enables
					// it, "1" disables it.
					if(maxPage>1){
					listView.setPullLoadEnable(true);
					}else{
						listView.setPullLoadEnable(false);
					}
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}else{
					// Server error: the old adapter and entries stay, the background image is set
					// and page returns to 1.
					CustomProgressDialog.stopProgressDialog();
					
					listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
					page=1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					
					listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
					page=1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}
			// NamesThread failed: only the refresh and loading indicators stop, and the current
			// list stays.
			if (msg.what == 4) {
				listView.stopRefresh();
				page=1;
				CustomProgressDialog.stopProgressDialog();
            }
			// Load-more reply: maxPage is read before error_code is checked, so an error reply
			// that carries page_total still updates it.
			if (msg.what == 14) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					String error_code=j.getString("error_code");
					maxPage=Integer.parseInt(j.getString("page_total"));
				  if(error_code.equals("0000")){
					  // Load-more stays on while pages remain: page 2 of 3 keeps it, page 3 of 3
					  // turns it off.
					  if(page>=maxPage){
						   listView.setPullLoadEnable(false);
					   }else{
						   listView.setPullLoadEnable(true);  
					   }
					  String goods=j.getString("index");
					  // Cleared first, so a parse failure appends nothing.
					  ziList.clear();
					  try {
						  ziList=ParseJsonCommon.parseJsonData(goods, GoodsInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The adapter reads goodList directly, so appending in place and notifying is
					// enough; this needs the adapter made by what 3 or by the offline start.
					goodList.addAll(ziList);
					adapter.notifyDataSetChanged();
					CustomProgressDialog.stopProgressDialog();
					listView.stopRefresh();
					listView.stopLoadMore();
				}else{
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					// Steps page back but never below 1, so the failed page is asked for again on
					// the next pull.
					if(page>1){
					page=page-1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					if(page>1){
					page=page-1;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
				
			}
			// Refresh attempted while offline.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
				
			}
			if (msg.what == 12) {
				listView.stopLoadMore();
				
			}
			// The load-more request threw on the worker thread; the recovery is the same as for a
			// failed what 14 reply.
			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
				if(page>1){
				page=page-1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
				
			}
			// Delayed offline background; skipped if the fragment is still not attached.
			if(msg.what==60){
				
					if(isAdded()){
				    listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
			       }
			}
              // Message flag reply: a numeric flag above zero sends a broadcast with this action
              // string for other components, and a non-numeric flag throws and is ignored.
              if(msg.what==122){
            	  try {
						String obj = (String) msg.obj;
						JSONObject j = new JSONObject(obj);
						
						  if(j.getString("error_code").equals("0000")){
							  String flag=j.getString("flag");
							  if(Integer.parseInt(flag)>0){
							  getActivity().sendBroadcast(new Intent("有新的消息出现!"));
                              }
						  } 
					} catch (Exception e) {
						e.printStackTrace();
					}
              }
              // Codes 130, 131 and 132 come only from the Weibo branches of onError, onComplete
              // and onCancel; other platforms show nothing on error or cancel.
              if(msg.what==130){
  				Toast.makeText(getActivity(), "分享失败", Toast.LENGTH_SHORT).show();
              }
              if(msg.what==131){
  				Toast.makeText(getActivity(), "分享成功", Toast.LENGTH_SHORT).show();
            	
              }
              if(msg.what==132){
            	Toast.makeText(getActivity(), "分享返回", Toast.LENGTH_SHORT).show();
             }
              // BannerThread failed during a refresh; the list is still reloaded.
              if(msg.what==111){
              new NamesThread().start();
              }
		};
	};
	/**
	 * Modal update prompt that back and outside taps cannot dismiss; a force value other than "0"
	 * leaves only the confirm button, so the user can only download.
	 */
	public void showUpdataDialog(String newVersion, final String force, String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("发现新版本V" + newVersion);
		builder.setMessage(description);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		if(force.equals("0")){
		builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				 dialog.cancel();
			}
		});
		}
		builder.show();
	}
	/**
	 * Downloads versionUrl on a worker thread and installs the file only if it is signed like this
	 * app; the local pd shadows the field pd, so the share dialog is left alone.
	 */
	private void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(getActivity());
        pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		// Captured before the thread starts, because getActivity() can return null once the
		// fragment is detached.
		final Context appContext = getActivity().getApplicationContext();
		
			new Thread() {
				
				@Override
				public void run() {
					try {
						// DownFile.getFileFromServer receives the progress dialog together with
						// the address.
						File file = DownFile.getFileFromServer(versionUrl,pd);
						sleep(2000);
						// Throwing sends a package that fails the signature check down the same
						// failure path as a download error.
						if (!hasAppSignature(appContext, file)) {
							throw new SecurityException();
						}
						installApk(file);
						pd.dismiss();
					} catch (Exception e) {
						// 在主线程中提示
						final Activity activity = getActivity();
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
								}
							});
						}
						pd.dismiss();
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * True only when the downloaded archive parses, has at least one signature, declares this
		 * app's package name, and its signature array equals the installed one element by element
		 * in the same order; if the installed package cannot be found the result is false.
		 */
		private boolean hasAppSignature(Context context, File file) {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				return Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/**
		 * Hands the file to whatever handles the package-archive type, normally the system
		 * installer.
		 */
		private void installApk(File file) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
		
		/**
		 * Logged in means "userid" is non-empty and "mobile" is non-empty and not "0";
		 * getPreference defaults to "", so the null checks never trigger. userid "12" with mobile
		 * "0" gives false.
		 */
		public boolean isLogin() {
			String uid = getPreference("userid");
			String mobile=getPreference("mobile");
			if (uid == null || uid.length() <= 0||mobile.equals("0")||mobile==null||mobile.length()<=0||mobile.equals("0")) {
				return false;
			} else {
				return true;
			}
		}
		/**
		 * Builds the bottom share sheet for the ShareInfo already in SplashActivity.dInfo, so
		 * callers must set it first. type picks the preset wording, and for "4" it greys out QQ
		 * and WeChat friend sharing, whose buttons then ignore taps.
		 */
		@SuppressLint("NewApi")
		public void show(final String name,final String type){

	        dg = new Dialog(getActivity(),R.style.FullHeightDialog);
	        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_share, null);
	        final EditText et_text=(EditText) v.findViewById(R.id.et_text);
	        TextView tv_copy=(TextView) v.findViewById(R.id.tv_copy);
	        tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

	        ImageView iv_qqhaoyou=(ImageView) v.findViewById(R.id.iv_qqhaoyou);
	        TextView tv_qqhaoyou=(TextView) v.findViewById(R.id.tv_qqhaoyou);
	        
	        ImageView iv_weixinhaoyou=(ImageView) v.findViewById(R.id.iv_weixinhaoyou);
	        TextView tv_weixinhaoyou=(TextView) v.findViewById(R.id.tv_weixinhaoyou);
	        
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
	        if(type.equals("1")||type.equals("4")){
	        // Types "1" and "4" get the item wording, "2" the store wording and anything else the
	        // event wording, each with name in quotes.
	        et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\""+name+"\"");
	        }else if(type.equals("2")){
	        et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\""+name+"\"");	
	        }else{
	        	 et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\""+name+"\"");	
	        }
	        // Cursor at the end so typing appends to the preset text.
	        et_text.setSelection(et_text.getText().toString().length());
	        tv_copy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Copied text is the trimmed note followed directly by the link, or the link
					// alone when the note is blank: note "hi" and link "L" give "hiL".
					String content="";
					if(et_text.getText().toString().trim().equals("")){
						
						content=SplashActivity.dInfo.getLink();
					}else{
					    content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
					}
						ClipboardManager cmb = (ClipboardManager)  
                        getActivity().getSystemService(Context.CLIPBOARD_SERVICE);  
						cmb.setText(content.trim());
						Toast.makeText(getActivity(), "内容已复制到粘贴板!",
								Toast.LENGTH_SHORT).show();
				
				}
			});
	        
	        v.findViewById(R.id.ll_qq).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Ignored for type "4"; otherwise the composed text overwrites dInfo's desc
					// before sharing, replacing the description the caller set.
					if(!type.equals("4")){
					showLoding();
					String content="";
					if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
					}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
					}
					SplashActivity.dInfo.setDesc(content);
					shareWeb(QQ.NAME, SplashActivity.dInfo);
					}
				}
			});
	        // Weibo, Moments and QZone stay active for every type and compose their text the same
	        // way.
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
					shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
				}
			});
	        v.findViewById(R.id.ll_weixin).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!type.equals("4")){
					showLoding();
					String content="";
					if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
					}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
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
					String content="";
					if(et_text.getText().toString().trim().equals("")){
					content=SplashActivity.dInfo.getLink();
					}else{
					content=et_text.getText().toString().trim()+SplashActivity.dInfo.getLink();
					}
					SplashActivity.dInfo.setDesc(content);
					shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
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
					shareWeb(QZone.NAME, SplashActivity.dInfo);
				}
			});
	        
	        WindowManager windowManager = getActivity().getWindowManager();  
            Display display = windowManager.getDefaultDisplay();  
            WindowManager.LayoutParams lp = dg.getWindow().getAttributes();  
            // Full display width; with bottom gravity this makes the sheet a bottom panel.
            lp.width = display.getWidth(); //设置宽度  
            
            dg.getWindow().setAttributes(lp);
	        Window window = dg.getWindow();  
            window.setGravity(Gravity.BOTTOM);  //此处可以设置dialog显示的位置
            window.setWindowAnimations(R.style.mystyle);  //添加动画  
			dg.show();
		}
		/**
		 * Shown only if not already showing, because a share tap and shareWeb both call this.
		 */
		public void showLoding() {
			if (!pd.isShowing()) {
			pd.setMessage("正在加载,请稍后...");
			pd.show();
			}
		}
		/**
		 * Shares directly when the platform is already authorized, and always for WeChat and
		 * Moments; otherwise it authorizes first, and a completed authorization calls this method
		 * again with the same ShareInfo.
		 */
		public void shareWeb(String name,final ShareInfo good) {
			ShareSDK.initSDK(getActivity());
			Platform plat = ShareSDK.getPlatform(name);
			showLoding();
			if (plat.isValid() || name.equals(Wechat.NAME)
					|| name.equals(WechatMoments.NAME)) {
				String title = good.getTitle();
				String msg = good.getDesc();
				String url = good.getLink();
				String icon = good.getImg();
				// One SinaWeibo.ShareParams object is used for every platform; the helper for the
				// chosen platform fills only the fields it uses.
				SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();

				if (name.equals(SinaWeibo.NAME)) {
					// Weibo gets one text: title, description and link joined by CRLF, so title
					// "A", desc "B" and link "u" give "A\r\nB\r\nu".
					ShareWeibo(sp, title + "\r\n" + msg, url, icon);
				} else if (name.equals(QQ.NAME)) {
					ShareQQ(sp, title, msg, url, icon);
				} else if (name.equals(QZone.NAME)) {
					ShareQZone(sp, title, msg, url, icon);
				} else if (name.equals(Wechat.NAME)
						|| name.equals(WechatMoments.NAME)) {
					ShareWechat(sp, title, msg, url, icon);
				}
				plat.setPlatformActionListener(this);
				plat.share(sp);
			} else {
				// Cancel or error during authorization only closes the progress dialog.
				authorize(name, new PlatformActionListener() {

					@Override
					public void onError(Platform arg0, int arg1, Throwable arg2) {
						pd.dismiss();
					}

					@Override
					public void onComplete(Platform arg0, int arg1,
							HashMap<String, Object> arg2) {
						shareWeb(arg0.getName(),good);
					}

					@Override
					public void onCancel(Platform arg0, int arg1) {
						pd.dismiss();
					}
				});
			}
		}
		/**
		 * Clears the stored account so the user signs in afresh, then requests user info through
		 * the platform, which reports to pl; the result is always true.
		 */
		public boolean authorize(String name,final PlatformActionListener pl) {
			ShareSDK.initSDK(getActivity());
			Platform plat = ShareSDK.getPlatform(name);
			plat.getDb().removeAccount();
			plat.setPlatformActionListener(pl);
			plat.showUser(null);
			return true;
		}

		/**
		 * Weibo takes only an image and text, so the link is appended to the text rather than set
		 * as a URL.
		 */
		public void ShareWeibo(SinaWeibo.ShareParams sp, String msg, String url,
				String icon) {
			sp.setImageUrl(icon);
			sp.setText(msg + "\r\n" + url);
		}

		/**
		 * Shared as a web page card with title, link, image and text.
		 */
		private void ShareWechat(SinaWeibo.ShareParams sp, String title, String msg,
				String url, String icon) {
			sp.setShareType(Platform.SHARE_WEBPAGE);
			sp.setTitle(title);
			sp.setUrl(url);
			sp.setImageUrl(icon);
			sp.setText(msg);
		}

		/**
		 * QZone and QQ link the title to url through setTitleUrl.
		 */
		private void ShareQZone(SinaWeibo.ShareParams sp, String title, String msg,
				String url, String icon) {
			sp.setTitle(title);
			sp.setTitleUrl(url);
			sp.setImageUrl(icon);
			sp.setText(msg);
		}

		private void ShareQQ(SinaWeibo.ShareParams sp, String title, String msg,
				String url, String icon) {
			sp.setTitle(title);
			sp.setTitleUrl(url);
			sp.setImageUrl(icon);
			sp.setText(msg);
		}
		/**
		 * Cancels only the task; the Timer thread stays for the next bannerStartPlay.
		 */
		public void bannerStopPlay() {
			if (bannerTimerTask != null)
				bannerTimerTask.cancel();
		}

		/**
		 * A cancelled TimerTask cannot be scheduled again, so a new one is made each time, and the
		 * old one is cancelled first so that only one advances the pager. The first advance comes
		 * after 5 s, then every 5 s. This must run between onCreateView and onDestroyView, while
		 * bannerTimer is live.
		 */
		public void bannerStartPlay() {
			if (bannerTimer != null) {
				if(bannerTimerTask!=null)
			     bannerTimerTask.cancel();
			     bannerTimerTask = new BannerTimerTask();
			     bannerTimer.schedule(bannerTimerTask, 5000, 5000);
			}
		}
		public boolean compare(Double a, Double b) {
			// 此方法是实现版本号的比较
			if (a >= b) {
				return false;
			} else {
				return true;
			}
		}
		/**
		 * Acts only while MainActivity.type is 1: autoplay restarts if a carousel row has been
		 * built, the share progress dialog is closed, and the message flag is polled for a
		 * logged-in user who is online.
		 */
		@Override
		public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Fragment1");
		
		if (MainActivity.type == 1) {

			if(getPreference("mjpanduantiaodong").equals("1")){
			  bannerStartPlay();
			}
			pd.dismiss();
			if (isLogin()) {
			   if (getNetConnection()) {
				new MessageFlagThread().start();
			   }
			} 
		}
	}
	   /**
	    * On becoming visible while MainActivity.type is 1, the list reloads from page 1 unless
	    * "gofisrthide" is "2"; that value skips one reload and is reset to "1", so the show after
	    * that reloads again.
	    */
	   @Override
	   public void onHiddenChanged(boolean hidden) {
		super. onHiddenChanged(hidden);
		
		if (!hidden&&MainActivity.type == 1) {
		
			if(getPreference("mjpanduantiaodong").equals("1")){
	    	 bannerStartPlay();
	       }
			if(!getPreference("gofisrthide").equals("2")){
        	if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
				    new NamesThread().start();
			
			}
			}else{
			savePreferences("gofisrthide", "1");
			}
			if (isLogin()) {
				if (getNetConnection()) {
				   new MessageFlagThread().start();
				} 
			}
		}
		if (hidden) {
			bannerStopPlay();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// onResume and onHiddenChanged start the autoplay again.
		bannerStopPlay();

		MobclickAgent.onPageEnd("Fragment1");
	}
	// onCreateView makes a new Timer for the new view, so the old one's thread ends here.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		bannerTimer.cancel();
	}

	/**
	 * Row views for one entry; stored as the row's tag so recycled rows are recognized, though
	 * getView looks every view up again on each bind.
	 */
	class GoodHodler {
		LinearLayout ll_goods;
		ImageView goods_img,iv_huodong_big;
		TextView good_title,bt_jian,tv_fanxianbili;
		TextView goods_desc;
		LinearLayout ll_goods_price;
		TextView goods_discount_price;
		TextView goods_ori_price;
		
		LinearLayout ll_top_chose,ll_jian;
		ImageView iv_goods,iv_shopping,iv_huodong;
	}

	/**
	 * Reads goodList and the "mjpanduanbanner" flag on every call, so counts and positions follow
	 * the current field values rather than a snapshot.
	 */
	public class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
		// With the carousel flag "2" there is one extra row at position 0: 10 entries give 11
		// rows.
		if(getPreference("mjpanduanbanner").equals("2")){
			return goodList.size()+1;
		}else{
			return goodList.size();
		}
		}

		@Override
		public Object getItem(int position) {
			// With the carousel, position 0 returns the first entry, the same as position 1; later
			// positions shift down by one.
			if(getPreference("mjpanduanbanner").equals("2")){
				if(position==0){
					return goodList.get(position);
				}else{
					return goodList.get(position-1);
				}
			}else{
				return goodList.get(position);
			}

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			// The carousel row is inflated anew each time it is requested and carries no tag, so
			// the entry path below never reuses it as a convertView.
			if(position==0&&getPreference("mjpanduanbanner").equals("2")){
				convertView=View.inflate(context, R.layout.layout_banner1, null);
				  // The field now points to this row's pager; the autoplay task and handler move
				  // whichever pager was built last.
				  mViewPager=(MyViewPage) convertView.findViewById(R.id.vp);
				 
					// Built before pageCount is read, both from the same bannerList, so the
					// pager's page count and the dot count match.
					bannerAdapter=new ViewPagerAdapter(getActivity());
					// Records that a carousel exists, which lets onResume and onHiddenChanged
					// restart autoplay.
					savePreferences("mjpanduantiaodong", "1");
					// Autoplay starts on the first build only; onCreateView sets "jiuyici" back to
					// "1" for the next view.
					if(getPreference("jiuyici").equals("1")){
					  bannerStartPlay();
					  savePreferences("jiuyici", "2");
					}
					FrameLayout layout=(FrameLayout) convertView.findViewById(R.id.fl_viewpager);
                    group=(ViewGroup) convertView.findViewById(R.id.iv_image);
                    
			        DisplayMetrics dm = new DisplayMetrics();
			        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			        LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) layout.getLayoutParams();
			        // Keeps a 720 by 280 shape at any width: a 1080 px wide screen gives 1080 /
			        // 720 * 280 = 420 px.
			        params.height= (int) (((double)dm.widthPixels/720)*280);
			        layout.setLayoutParams(params);
			        
			        
			        pageCount=bannerList.size();
			        // Dots are hidden for a single banner, which also never autoplays because
			        // BannerTimerTask needs more than one.
			        if(bannerList.size()>1){
			          group.setVisibility(View.VISIBLE);
			        }else{
			          group.setVisibility(View.GONE);  
			        }
						// One 15 by 15 dot per banner with a 10 px left margin; dot 0 starts with
						// page_indicator_unfocused and the others with page_indicator_focused.
						final ImageView imageViews[] = new ImageView[pageCount];
							for (int i = 0; i < pageCount; i++) {
								LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
								margin.setMargins(10, 0, 0, 0);
								ImageView imageView = new ImageView(context);
								imageView.setLayoutParams(new ViewGroup.LayoutParams(15,15));
								imageViews[i] = imageView;
								if (i == 0) {
									imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
								}else{
									imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
								}
								 group.addView(imageViews[i], margin);
							}
				
				mViewPager.setAdapter(bannerAdapter);
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int arg0) {
					
						// Keeps that pairing: the selected page's dot gets
						// page_indicator_unfocused and every other dot page_indicator_focused, so
						// with 3 banners and page 2 selected, dots 0 and 1 get
						// page_indicator_focused.
						for (int i = 0; i < imageViews.length; i++) {
							imageViews[arg0].setBackgroundResource(R.drawable.page_indicator_unfocused);
							if (arg0 != i) {
								imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
							}
						}
					}
					@Override
					public void onPageScrolled(int arg0, float arg1,
							int arg2) {
						
					}
					@Override
					public void onPageScrollStateChanged(int arg0) {
						
					}
				});
				
				
					return convertView;
					
			}
			GoodHodler holder;
			// A view without a tag is the carousel row, so it is replaced with a fresh entry row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.layout_first_item2, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			} else {
				holder = (GoodHodler) convertView.getTag();
			}
			holder.ll_top_chose=(LinearLayout) convertView.findViewById(R.id.ll_top_chose);
			holder.iv_goods=(ImageView) convertView.findViewById(R.id.iv_goods);
			holder.iv_shopping=(ImageView) convertView.findViewById(R.id.iv_shopping);
			holder.iv_huodong=(ImageView) convertView.findViewById(R.id.iv_huodong);
			holder.ll_goods=(LinearLayout) convertView.findViewById(R.id.ll_goods); 
			holder.goods_img=(ImageView) convertView.findViewById(R.id.goods_img);
			holder.good_title=(TextView) convertView.findViewById(R.id.good_title);
	        holder.goods_desc=(TextView) convertView.findViewById(R.id.goods_desc);
	        holder.ll_goods_price=(LinearLayout) convertView.findViewById(R.id.ll_goods_price);
			holder.goods_discount_price=(TextView) convertView.findViewById(R.id.goods_discount_price);
		    holder.goods_ori_price=(TextView) convertView.findViewById(R.id.goods_ori_price);
		    holder.iv_huodong_big=(ImageView) convertView.findViewById(R.id.iv_huodong_big);
		    holder.tv_fanxianbili=(TextView) convertView.findViewById(R.id.tv_fanxian_bili);
		    holder.ll_jian=(LinearLayout) convertView.findViewById(R.id.ll_jian);
		    holder.bt_jian=(TextView) convertView.findViewById(R.id.bt_jian);
		    // Final so the share listener below captures this row's entry; the listener is set
		    // again on every bind, so a recycled row never shares its previous entry.
		    final GoodsInfo boundInfo;
		    if(getPreference("mjpanduanbanner").equals("2")){
		    	GoodsInfo mhInfo = (GoodsInfo) goodList.get(position-1);
		    	boundInfo=mhInfo;
		      // The strip of three shortcut images shows only above the first entry row, which is
		      // position 1 with the carousel.
		      if(position==1){
			   holder.ll_top_chose.setVisibility(View.VISIBLE);
			  }else{
			   holder.ll_top_chose.setVisibility(View.GONE);
			  }
		  	// Types differ in layout: "1" and "4" show the thumbnail, price block and
		  	// struck-through market price with a money label, "2" hides prices and allows four
		  	// description lines with a ratio label, and "3" swaps the thumbnail block for a large
		  	// image.
		  	if(mhInfo.getIndex_type().equals("1")){
			    holder.ll_goods.setVisibility(View.VISIBLE);
			    holder.ll_goods_price.setVisibility(View.VISIBLE);
			    holder.iv_huodong_big.setVisibility(View.GONE);
			    // The image URL becomes the view's tag before the download; the callback finds the
			    // view by that tag in listView, so a recycled row now showing another URL is not
			    // painted, and the tag is cleared once the bitmap is set.
			    holder.goods_img.setTag(mhInfo.getIndex_image());
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
			    holder.tv_fanxianbili.setText("购买赚:￥"+mhInfo.getRebate_money());
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(2);
			    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
		    	holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
				// setFlags replaces all paint flags with strike-through plus anti-aliasing.
				holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						    imgview.setImageBitmap(bitmap);
						    imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("2")){
			    holder.ll_goods.setVisibility(View.VISIBLE);
			    holder.ll_goods_price.setVisibility(View.GONE);
			    holder.iv_huodong_big.setVisibility(View.GONE);
			    holder.goods_img.setTag(mhInfo.getIndex_image());
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(4);
			    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
		    	holder.tv_fanxianbili.setVisibility(View.VISIBLE);
		    	// Stores show the estimated rebate percentage: a rebate_ratio of 5 shows as 5 with
		    	// a percent sign and an estimate note.
		    	holder.tv_fanxianbili.setText("返现比例:"+mhInfo.getRebate_ratio()+"% (预估)");
		    	mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						imgview.setImageBitmap(bitmap);
						imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("3")){
			    holder.ll_goods.setVisibility(View.GONE);
			    holder.ll_goods_price.setVisibility(View.GONE);
			    holder.iv_huodong_big.setVisibility(View.VISIBLE);
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(2);
			    holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
		     	// For events the large image carries the URL tag and receives the bitmap.
		     	holder.iv_huodong_big.setTag(mhInfo.getIndex_image());
		      	holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
		    	holder.tv_fanxianbili.setText("点击赚:￥"+mhInfo.getRebate_money());
				mDownloader.imageDownload(mhInfo.getIndex_image(), holder.iv_huodong_big, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						 imgview.setImageBitmap(bitmap);
						 imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("4")){
				 holder.ll_goods.setVisibility(View.VISIBLE);
				    holder.ll_goods_price.setVisibility(View.VISIBLE);
				    holder.iv_huodong_big.setVisibility(View.GONE);
				    holder.goods_img.setTag(mhInfo.getIndex_image());
				    holder.goods_img.setImageResource(R.drawable.mjditu);
				    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
				    holder.tv_fanxianbili.setText("分享赚:￥"+mhInfo.getRebate_money());
				    holder.good_title.setText(mhInfo.getIndex_title());
				    holder.goods_desc.setText(mhInfo.getIndex_description());
				    holder.goods_desc.setMaxLines(2);
				    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    	holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
			    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
					holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				    mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
				    	@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
							ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
							if(imgview!=null){
							    imgview.setImageBitmap(bitmap);
							    imgview.setTag("");
							}
							}
				    	});
				}
			}else{
		    	// Same binding without the carousel row: the entry index equals position, and the
		    	// shortcut strip shows at position 0.
		    	GoodsInfo mhInfo = (GoodsInfo) goodList.get(position);
		    	boundInfo=mhInfo;
		      if(position==0){
				   holder.ll_top_chose.setVisibility(View.VISIBLE);
				}else{
				   holder.ll_top_chose.setVisibility(View.GONE);
				}
		  	if(mhInfo.getIndex_type().equals("1")){
			    holder.ll_goods.setVisibility(View.VISIBLE);
			    holder.ll_goods_price.setVisibility(View.VISIBLE);
			    holder.iv_huodong_big.setVisibility(View.GONE);
			    holder.goods_img.setTag(mhInfo.getIndex_image());
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
			    holder.tv_fanxianbili.setText("购买赚:￥"+mhInfo.getRebate_money());
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(2);
			    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
		    	holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
				holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						    imgview.setImageBitmap(bitmap);
						    imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("2")){
			    holder.ll_goods.setVisibility(View.VISIBLE);
			    holder.ll_goods_price.setVisibility(View.GONE);
			    holder.iv_huodong_big.setVisibility(View.GONE);
			    holder.goods_img.setTag(mhInfo.getIndex_image());
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(4);
			    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
		    	holder.tv_fanxianbili.setVisibility(View.VISIBLE);
		    	holder.tv_fanxianbili.setText("返现比例:"+mhInfo.getRebate_ratio()+"% (预估)");
		    	mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						imgview.setImageBitmap(bitmap);
						imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("3")){
			    holder.ll_goods.setVisibility(View.GONE);
			    holder.ll_goods_price.setVisibility(View.GONE);
			    holder.iv_huodong_big.setVisibility(View.VISIBLE);
			    holder.goods_img.setImageResource(R.drawable.mjditu);
			    holder.good_title.setText(mhInfo.getIndex_title());
			    holder.goods_desc.setText(mhInfo.getIndex_description());
			    holder.goods_desc.setMaxLines(2);
			    holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
		    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
		     	holder.iv_huodong_big.setTag(mhInfo.getIndex_image());
		      	holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
		    	holder.tv_fanxianbili.setText("点击赚:￥"+mhInfo.getRebate_money());
				mDownloader.imageDownload(mhInfo.getIndex_image(), holder.iv_huodong_big, "/yiqi/mj", getActivity(), new OnImageDownload() {
					
					@Override
					public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
						ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
						if(imgview!=null){
						 imgview.setImageBitmap(bitmap);
						 imgview.setTag("");
						}
					}
				});
			}else if(mhInfo.getIndex_type().equals("4")){
				 holder.ll_goods.setVisibility(View.VISIBLE);
				    holder.ll_goods_price.setVisibility(View.VISIBLE);
				    holder.iv_huodong_big.setVisibility(View.GONE);
				    holder.goods_img.setTag(mhInfo.getIndex_image());
				    holder.goods_img.setImageResource(R.drawable.mjditu);
				    holder.tv_fanxianbili.setVisibility(View.VISIBLE);
				    holder.tv_fanxianbili.setText("分享赚:￥"+mhInfo.getRebate_money());
				    holder.good_title.setText(mhInfo.getIndex_title());
				    holder.goods_desc.setText(mhInfo.getIndex_description());
				    holder.goods_desc.setMaxLines(2);
				    holder.iv_huodong_big.setImageResource(R.drawable.mj_banner);
			    	holder.goods_discount_price.setText("￥"+mhInfo.getGoods_price());
			    	holder.goods_ori_price.setText("￥"+mhInfo.getGoods_marketprice());
					holder.goods_ori_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
				    mDownloader.imageDownload(mhInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload() {
				    	@Override
						public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView) {
							ImageView imgview=(ImageView) listView.findViewWithTag(c_url);
							if(imgview!=null){
							    imgview.setImageBitmap(bitmap);
							    imgview.setTag("");
							}
							}
				    	});
				}
			}
		    holder.bt_jian.setText("    荐    ");
		    // The three shortcut images open their own screens whatever entry the row shows.
		    holder.iv_goods.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent fanxian = new Intent(getActivity(),SharegetActivity.class);
				    startActivity(fanxian);
				    getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
						
				}
			});
		    
		    holder.iv_shopping.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent fanxian = new Intent(getActivity(),QianShoppingActivity.class);
				    startActivity(fanxian);
				    getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
						
				}
			});
		    holder.iv_huodong.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent fanxian = new Intent(getActivity(),QianhuodongActivity.class);
				    startActivity(fanxian);
				    getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
						
				}
			});
		    
		    holder.ll_jian.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sharing needs a login, and without one the login screen opens; source and
					// source_id are set from the entry type so onComplete knows what was shared.
					if(isLogin()){
						  if(boundInfo.getIndex_type().equals("1")){
							  
							  SplashActivity.source="goods";
						      SplashActivity.source_id=boundInfo.getIndex_id();
							
						  }else if(boundInfo.getIndex_type().equals("2")){
							  
							  SplashActivity.source="store";
						      SplashActivity.source_id=boundInfo.getIndex_id();
							
						  }else if(boundInfo.getIndex_type().equals("3")){
							  
							  SplashActivity.source="event";
						      SplashActivity.source_id=boundInfo.getIndex_id();
							
						  }else if(boundInfo.getIndex_type().equals("4")){
							  
							  SplashActivity.source="taobao";
						      SplashActivity.source_id=boundInfo.getIndex_id();
						 }
							ShareInfo info=new ShareInfo();
					    	info.setDesc(boundInfo.getShare_desc());
					    	info.setTitle(boundInfo.getShare_title());
					    	info.setImg(boundInfo.getShare_image());
					    	// Except for type "4", the user id is appended starting with "&", so
					    	// it extends the share_url's query: share_url "X" and userid "12" give
					    	// "X&userid=12".
					    	if(boundInfo.getIndex_type().equals("4")){
					    	info.setLink(boundInfo.getShare_url());
					    	}else{
					    	info.setLink(boundInfo.getShare_url()+"&userid="+getPreference("userid"));
					    	}
					    	SplashActivity.dInfo=info;
					    	// Type "1" names the entry by its description, the others by their
					    	// title.
					    	if(getNetConnection()){
					    		if(boundInfo.getIndex_type().equals("1")){
							    	show(boundInfo.getIndex_description(),"1");
							    	}else if(boundInfo.getIndex_type().equals("4")){
							    		show(boundInfo.getIndex_title(),"4");
							    	}else{
							    	show(boundInfo.getIndex_title(),boundInfo.getIndex_type());
							    	}
					    	}else{
					    		Toast.makeText(getActivity(), "请查看您的网络是否已连接!", Toast.LENGTH_SHORT).show();
					    	}
		                				
					    }else {
							Intent it = new Intent(getActivity(), LoginActivity.class);
							startActivity(it);
							getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
						}
				}
			});	
			return convertView;
		}

	}

	/**
	 * Reads gender and user id in the constructor, on the creating thread; the reply goes to hd as
	 * what 0, and failures are only logged.
	 */
	private class VersionThread extends Thread {
		public VersionThread() {
			gender=judgesex.getGender();
			userid=judgesex.judgeUserId();
		}
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json=new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("app_version", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Requests banners; the reply goes to hd as what 2, and any failure, including getResources()
	 * throwing on a detached fragment, becomes what 111 so the list is still loaded.
	 */
	private class BannerThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			try {
				gender=judgesex.getGender();
				userid=judgesex.judgeUserId();
				
				JSONObject json=new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("app_banner", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				hd.sendEmptyMessage(111);
			}
		
		}

	}
	/**
	 * Always requests page 1 with 10 entries and an empty timestamp; the reply is handled as what
	 * 3 and a failure as what 4.
	 */
	private class NamesThread extends Thread {
		public NamesThread() {
			gender=judgesex.getGender();
			userid=judgesex.judgeUserId();
		}
		@Override
		public void run() {
			super.run();
			try {
				JSONObject json=new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("app_index", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 3;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				hd.sendEmptyMessage(4);
			}
		}
	}
	/**
	 * Asks whether new messages exist since the time stored under "mjmessagetime"; the reply is
	 * what 122, and failures are only logged.
	 */
	private class MessageFlagThread extends Thread {
		public MessageFlagThread() {
			gender=judgesex.getGender();
			userid=judgesex.judgeUserId();
		}

		@Override
		public void run() {
			super.run();
			try {
				JSONObject json=new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("timestamp", getPreference("mjmessagetime"));
				HasSdk.setPublicfragment("user_message_flag", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources()
						.getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 122;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	 /**
	  * Pages over a copy of bannerList taken when it is built; each page shows one banner image
	  * and, when tapped, opens the screen for that banner's index_type.
	  */
	 @SuppressWarnings("unused")
		@SuppressLint("NewApi")
	class ViewPagerAdapter extends PagerAdapter {
	    	// The banners this pager was built with; it keeps its count until a new pager replaces it.
	    	private List<Object> banners = new ArrayList<Object>(bannerList);
	    	private Context context;
	    	private LayoutInflater inflater;
	    	private FinalBitmap fb;
	        protected ImageLoader imageLoader = ImageLoader.getInstance();
			private DisplayImageOptions options;
			
			@SuppressWarnings("deprecation")
			public ViewPagerAdapter(Context context) {
	    		this.context = context;
	    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    		
	    		 // Initializes the shared ImageLoader with a default configuration each time a
	    		 // carousel is built.
	    		 ImageLoaderConfiguration config=new ImageLoaderConfiguration.Builder(context).build();  
	    		 ImageLoader.getInstance().init(config);
	    		 
	    		 // The banner placeholder stands in while loading and for empty or failed images;
	    		 // RGB_565 uses 2 bytes per pixel instead of 4.
	    		 options = new DisplayImageOptions.Builder() 
	    		 .showStubImage(R.drawable.mj_banner)
	    		 .showImageForEmptyUri(R.drawable.mj_banner)
	    		 .showImageOnFail(R.drawable.mj_banner)
	    		 .cacheInMemory()                         
	    		 .cacheOnDisc()                        
	    		 .cacheOnDisc() 
	    		 .bitmapConfig(Bitmap.Config.RGB_565)        
	    		 .build();
		}

	    	@Override
	        public int getCount() {
	            return banners.size();
	        }

	    	@Override
	        public boolean isViewFromObject(View arg0, Object arg1) {
	            // instantiateItem returns the page view itself, so identity tells whether a view
	            // belongs to a page.
	            return arg0 == arg1;
	        }

	    	/**
	    	 * Removes the view that instantiateItem added, so the container holds only the pages
	    	 * the pager keeps alive.
	    	 */
	    	@Override
	    	public void destroyItem(ViewGroup container, int position, Object object) {
	    		((ViewPager)container).removeView((View)object);
	    	}

	    	@Override
	        public Object instantiateItem(ViewGroup container, final int position) { 
			 // Each page inflates its own view, and its image is loaded with the options above.
			 View layout = inflater.inflate(R.layout.layout_banner_item,null);  
			 ImageView imageView = (ImageView)layout.findViewById(R.id.iv_banner_item);
			 BannerfirstInfo info=new BannerfirstInfo();
			 info=(BannerfirstInfo) (banners.get(position));
			 imageLoader.displayImage(info.getImage(),imageView,options);
	    	 
	    	 ((ViewPager) container).addView(layout, 0);  
	    	 imageView.setOnClickListener(new View.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(View v) {
                       BannerfirstInfo webinfo=new BannerfirstInfo();
			 		 // Looked up at tap time from this pager's copy, at the position the page was
			 		 // created for.
			 		 webinfo=(BannerfirstInfo) (banners.get(position));
			 		// Index type "0" is a plain web banner: for a logged-in user, a banner with
			 		// one fixed title gets "&userid=" and the user id appended to its url, and
			 		// that titled banner shares share_url while other web banners share url. Type
			 		// "4" and unknown types do nothing.
			 		if(webinfo.getIndex_type().equals("0")){
			 		  if(webinfo.getTitle().equals("暖心红包大派送")){
						if(isLogin()){
						
						Intent intent=new Intent(getActivity(),WebActivity.class);
						ShareInfo info=new ShareInfo();
						info.setDesc(webinfo.getTitle());
				    	info.setTitle(webinfo.getTitle());
				    	info.setImg(webinfo.getImage());
				    	info.setLink(webinfo.getShare_url());
				    	SplashActivity.dInfo=info;
				    	
				    	SplashActivity.source="banner";
				    	SplashActivity.source_id=webinfo.getId();
				    	intent.putExtra("url",webinfo.getUrl()+"&userid="+getPreference("userid"));
				    	intent.putExtra("title", webinfo.getTitle());
				    	intent.putExtra("type", "guanggao");
				    	savePreferences("sharetype", "3");
				    	 startActivity(intent);
				    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					    }else{
							Intent intent=new Intent(getActivity(),WebActivity.class);
							ShareInfo info=new ShareInfo();
							info.setDesc(webinfo.getTitle());
					    	info.setTitle(webinfo.getTitle());
					    	info.setImg(webinfo.getImage());
					    	info.setLink(webinfo.getShare_url());
					    	SplashActivity.dInfo=info;
					    	SplashActivity.source="banner";
					    	SplashActivity.source_id=webinfo.getId();
					    	intent.putExtra("url",webinfo.getUrl());
					    	intent.putExtra("title", webinfo.getTitle());
					    	intent.putExtra("type", "guanggao");
					    	savePreferences("sharetype", "3");
					    	 startActivity(intent);
					    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					       }}else{
					    	   Intent intent=new Intent(getActivity(),WebActivity.class);
					    	   ShareInfo info=new ShareInfo();
							   info.setDesc(webinfo.getTitle());
					    	   info.setTitle(webinfo.getTitle());
					    	   info.setImg(webinfo.getImage());
					    	   info.setLink(webinfo.getUrl());
					    	   SplashActivity.dInfo=info;
					    	   SplashActivity.source="banner";
					    	   SplashActivity.source_id=webinfo.getId();
					    	   intent.putExtra("url", webinfo.getUrl());
							   intent.putExtra("title", webinfo.getTitle());
							   intent.putExtra("type", "guanggao");
							   savePreferences("sharetype", "3");
							   startActivity(intent);
							getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
							}}else if(webinfo.getIndex_type().equals("1")){
			    ShareInfo info=new ShareInfo();
			    info.setDesc(webinfo.getShare_desc());
			    info.setTitle(webinfo.getShare_title());
			    info.setImg(webinfo.getShare_image());
			    info.setLink(webinfo.getShare_url());
			    SplashActivity.dInfo=info;
			    SplashActivity.source="goods";
			    SplashActivity.source_id=webinfo.getIndex_id();
			    Intent intent=new Intent(getActivity(),WebActivity.class);
				savePreferences("sharetype", webinfo.getIndex_type());
				intent.putExtra("url", webinfo.getDetails_url());
				intent.putExtra("title", webinfo.getIndex_description());
				intent.putExtra("type", "1");
		    	startActivity(intent);
		    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
		    }else if(webinfo.getIndex_type().equals("2")){
		    	Intent intent=new Intent(getActivity(),ShoppingGoodsActivity.class);
				ShareInfo info=new ShareInfo();
				info.setDesc(webinfo.getShare_desc());
				info.setTitle(webinfo.getShare_title());
				info.setImg(webinfo.getShare_image());
				info.setLink(webinfo.getShare_url());
				SplashActivity.dInfo=info;
				SplashActivity.source="store";
		    	intent.putExtra("store_id",webinfo.getIndex_id());
		    	intent.putExtra("shoptitle", webinfo.getStore_name());
		    	startActivity(intent);
		    	getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
		    }else if(webinfo.getIndex_type().equals("3")){
		      Intent intent=new Intent(getActivity(),WebActivity.class);
		      ShareInfo info=new ShareInfo();
		      info.setDesc(webinfo.getShare_desc());
		      info.setTitle(webinfo.getShare_title());
		      info.setImg(webinfo.getShare_image());
		      info.setLink(webinfo.getShare_url());
		      SplashActivity.dInfo=info;
		      SplashActivity.source="event";
		      SplashActivity.source_id=webinfo.getIndex_id();
		      savePreferences("sharetype", webinfo.getIndex_type());
		      intent.putExtra("url", webinfo.getDetails_url());
		      intent.putExtra("title", webinfo.getIndex_title());
		      intent.putExtra("type", "1");
		      startActivity(intent);
		      getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
		     }else if(webinfo.getIndex_type().equals("4")){
		    }
	    			}
	    		});
	    	 return layout;
}}


	 
		/**
		 * Runs on the Timer thread, so it only works out the next page and posts it to handler; it
		 * does nothing unless more than one banner and a pager exist. After the last page it
		 * wraps: with 3 banners, current 2 goes to 0 and current 0 to 1.
		 */
		class BannerTimerTask extends TimerTask {
			
			@Override
			public void run() {
				Message msg = new Message();
					if (bannerList.size() > 1&& mViewPager != null) {
						int currentIndex = mViewPager.getCurrentItem();
						if (currentIndex == bannerList.size() - 1) {
							msg.what = 0;
						} else {
							msg.what = currentIndex + 1;
						}
						handler.sendMessage(msg);
					}
			}
		}
		/**
		 * msg.what here is the page index to show, not a command code; the handler runs on the
		 * main thread, where the pager may be touched.
		 */
		private Handler handler = new Handler(){
			
			public void handleMessage(Message msg) {
				mViewPager.setCurrentItem(msg.what);
				super.handleMessage(msg);
			}
		};   
		
		/**
		 * commit writes synchronously and returns whether it succeeded.
		 */
		public boolean savePreferences(String key, int value) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(key, value);
			return editor.commit();
		}

		public int getPreferenceInt(String key) {
			return sharedPreferences.getInt(key, 0);

		}

		/**
		 * Missing keys read as "", so the equals checks in this class never meet null, and an
		 * unset flag matches neither "1" nor "2".
		 */
		public String getPreference(String key) {
			return sharedPreferences.getString(key, "");
		}

		public Boolean getPreferenceBoolean(String key) {
			return sharedPreferences.getBoolean(key, false);
		}

		/**
		 * Called from worker threads as well as the main thread; commit blocks until the value is
		 * written.
		 */
		public boolean savePreferences(String key, String value) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, value);
			return editor.commit();
		}
		/**
		 * A thin wrapper over isConnectInternet; both also run on worker threads and need an
		 * attached activity.
		 */
		public boolean getNetConnection() {
			if (isConnectInternet()) {
				return true;
			}

			return false;
		}

		/**
		 * True when an active network reports itself available; it says nothing about whether the
		 * server answers.
		 */
		public boolean isConnectInternet() {
			ConnectivityManager conManager = (ConnectivityManager) getActivity()
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
			return false;
		}
		
		
		/**
		 * Closes the share progress dialog; only Weibo gets a message, via what 132.
		 */
		@Override
		public void onCancel(Platform arg0, int arg1) {
			pd.dismiss();
			if (arg0.getName().equals(SinaWeibo.NAME)) {
				hd.sendEmptyMessage(132);
			}
		}

		/**
		 * Closes the progress dialog and confirms success, Weibo through what 131 and others with
		 * a direct toast. When source is "taobao", the share is then reported for a rebate on a
		 * worker thread.
		 */
		@Override
		public void onComplete(final Platform arg0, int arg1,
				HashMap<String, Object> arg2) {
			pd.dismiss();
			if (arg0.getName().equals(SinaWeibo.NAME)) {
				  hd.sendEmptyMessage(131);
			}else{
				Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
			}
			if(SplashActivity.source.equals("taobao")){
				//分享成功给服务器发送返利请求
				
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (getNetConnection()) {
							try {
								JSONObject json=new JSONObject();
								gender = judgesex.getGender();
								userid = judgesex.judgeUserId();
								// In this request setPublicfragment is called before userid,
								// gender, goods_id and channel_type are put into the JSON.
								HasSdk.setPublicfragment("taobao_goods_rebate_add", json, getActivity());
								
								json.put("userid", userid);
								json.put("gender", gender);
								json.put("goods_id", SplashActivity.source_id);
								// Channel codes: Weibo "3", QQ "1", WeChat "2", Moments "4", and
								// any other platform, such as QZone, "5".
								json.put(
										"channel_type",
										arg0.getName().equals(
												SinaWeibo.NAME) ? "3" : arg0
												.getName().equals(QQ.NAME) ? "1"
												: (arg0.getName().equals(
														Wechat.NAME) ? "2" : (arg0
														.getName().equals(
																WechatMoments.NAME) ? "4"
														: "5")));
								String jsonData = HttpConBase.getJsonByPost(
										getActivity().getResources().getString(R.string.appurl), json.toString(), "utf-8");
								// Parsed only so that a reply which is not JSON throws and takes
								// the failure path.
								new JSONObject(jsonData);
								Message m = Message.obtain();
								m.what = 100;
								m.obj = jsonData;
								hd.sendMessage(m);
							} catch (Exception e) {
								e.printStackTrace();
								hd.sendEmptyMessage(101);
							}
							} else {
								hd.sendEmptyMessage(102);
							}
						
						}
					}).start();
			}
		}

		/**
		 * Closes the progress dialog; only Weibo reports the failure, via what 130.
		 */
		@Override
		public void onError(Platform arg0, int arg1, Throwable arg2) {
			pd.dismiss();
			if (arg0.getName().equals(SinaWeibo.NAME)) {
				hd.sendEmptyMessage(130);
			}
	}
}
