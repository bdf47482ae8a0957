/*
 * Shows a paged list of user messages fetched by HTTP POST, and opens a tapped message in
 * WebActivity. Worker threads build the JSON requests and post each reply to ChongmingHandler as a
 * Message code: NamesThread loads page 1, an inline thread loads later pages, and MessageThread
 * marks a message read. The handler parses each reply and updates the list, the empty view and the
 * pull controls. The threads and the handler share goodList, page, maxPage, gender, userid and the
 * "mjmessagetime" preference, which page-1 replies set and later-page requests send as timestamp.
 * onCreateView must run first, because it creates the views, preferences and JudgeSex that every
 * other path uses.
 */
package com.talvirio.mijian;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.Time;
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
import com.talvirio.mijian.model.MessageInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class Fragment2 extends Fragment {
	private XListView listView;
	MyAdapter adapter;
	 private LinearLayout ll_empty;
	/**
	 * Rows shown by MyAdapter; a page-1 reply replaces this list and later pages are appended to
	 * it.
	 */
	private List<Object> goodList;
	/**
	 * Holds only the most recently parsed later page until it is appended to goodList.
	 */
	private List<Object> ziList;
	JudgeSex judgesex;
	String gender="";
	String userid="";
	/**
	 * page_total from the last reply; it stays 0 until a reply has been parsed.
	 */
	private int maxPage = 0;
	/**
	 * Last page requested; load-more raises it before sending, and failures lower it again unless
	 * it is already 1.
	 */
	private int page = 1;

	//一个静态的方法来实例化fragment
	public static Fragment2 newInstance() {
		return new Fragment2();
	}



	public Fragment2() {
		
	}
	
	/**
	 * 保存消息数据的最新访问时间
	 */
	public  SharedPreferences sharedPreferences;
	/**
	 * max_time from the last reply, also stored under "mjmessagetime" so the next load-more can
	 * send it as timestamp.
	 */
	private String max_time="";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_xiaoxiliebiao, null);
		judgesex=new JudgeSex(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("mijian", Context.MODE_PRIVATE);
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty=(LinearLayout) view.findViewById(R.id.ll_empty);


		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		// When online, a progress dialog shows until the handler stops it; when offline, an empty
		// adapter is set and pull-to-load is turned off so the footer cannot start a request.
		if (getNetConnection()) {
			CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
			new NamesThread().start();
		} else {

			Toast.makeText(getActivity(), "请检查您的网络是否已连接!",Toast.LENGTH_SHORT).show();
			adapter=new MyAdapter(getActivity());

			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
			}

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Refresh only starts work when getProgressState returns true; otherwise the
				// gesture does nothing here.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Connectivity is checked on the worker thread; when offline, code 11
							// lets the handler stop the refresh spinner.
							if (getNetConnection()) {

								try {
									// A refresh always reloads the first page, so the page counter
									// restarts at 1.
									page = 1;
									new NamesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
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


							if (getNetConnection()) {
								try {

									// The page is raised before the request, so a failure must
									// lower it again; codes 13 and 2 do that in the handler.
									page = page + 1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page + "");
									json.put("page_size", "10");
									// Sends the max_time saved by an earlier reply; before any
									// reply this is the preference default, an empty string.
									json.put("timestamp",getPreference("mjmessagetime"));
									HasSdk.setPublicfragment("user_message_list", json,
										getActivity());


									// This is a blocking POST of the JSON body to appurl. Any
									// exception here, including a network failure, posts code 13
									// instead of 2.
									String jsonData = HttpConBase.getJsonByPost(
											getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									ChongmingHandler.sendEmptyMessage(13);

								}

							} else {
								// Code 12 only stops the footer's loading state; page has not been
								// raised on this path.
								ChongmingHandler.sendEmptyMessage(12);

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
				// Positions 0 and goodList.size()+1 are not message rows, so they are ignored; for
				// example, position 1 maps to goodList index 0.
				if (position != goodList.size() + 1&&position>0) {
					MessageInfo messageInfo = new MessageInfo();
					messageInfo=(MessageInfo) goodList.get(position - 1);
					// The row is marked read locally first, so it is re-coloured at once even when
					// no read request can be sent.
					messageInfo.setIs_new("0");
					goodList.set(position-1,messageInfo);
					adapter.notifyDataSetChanged();
					if (getNetConnection()) {
						// The read report is sent only when online, but the WebActivity below
						// opens either way.
						new MessageThread(messageInfo.getId()).start();
					}
					Intent inte=new Intent(getActivity(),WebActivity.class);
					inte.putExtra("url",messageInfo.getUrl());
					inte.putExtra("title",messageInfo.getMsg_title());
					inte.putExtra("type","2");
					startActivity(inte);
					getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
				}
			}
		});
		return view;
	}


	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart("Fragment2");

	}
	
	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("Fragment2");

	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The hidden flag is not checked, so page 1 reloads on both hide and show whenever
		// MainActivity.type is 2.
		if(MainActivity.type==2)
		{
			if (getNetConnection()) {

				CustomProgressDialog.createDialog(getActivity(),R.string.mjload);

				page = 1;
				new NamesThread().start();
			}

		}


	}
	

	  /**
	   * Formats epoch milliseconds with the context's short date format; the returned text depends
	   * only on time and that format.
	   */
	  public static String changeData(long  time,Context context) {  
		  Time ts = new Time();
		  ts.setToNow();
		  ts.hour = 0; 
		  ts.minute = 0;
		  ts.second = 0; 
		  ts.toMillis(false);
		  java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
		  return  dateFormat.format(time);
	  }



	// 保存单个int数值，到sharedPreferences
	public boolean savePreferences(String key, int value){
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putInt(key,value);
		return editor.commit();
	}
	public int getPreferenceInt(String key){
		return sharedPreferences.getInt(key, 0);
	}

	// 保存单个String数值，到sharedPreferences
	public boolean savePreferences(String key, String value){
		SharedPreferences.Editor editor =sharedPreferences.edit();
		editor.putString(key,value);
		return editor.commit();
	}
	public String getPreference(String key){
		return sharedPreferences.getString(key, "");
	}
	public Boolean getPreferenceBoolean(String key){

		return sharedPreferences.getBoolean(key, false);
	}

	private class NamesThread extends Thread {
		/**
		 * This runs on the constructing thread and copies gender and userid into the fragment
		 * fields that run() later sends.
		 */
		public NamesThread(){
			gender=judgesex.getGender();
			userid=judgesex.judgeUserId();
		}
		public void run() {
			super.run();
			try {

				JSONObject json = new JSONObject();
				json.put("userid",userid);
				json.put("gender",gender);
				// Always asks for page 1 with an empty timestamp, so the server returns the newest
				// messages and a fresh max_time.
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp","");
				HasSdk.setPublicfragment("user_message_list", json,
						getActivity());

				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl), json.toString(), "utf-8");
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

	/**
	 * The message_view reply is posted as code 12, which the handler treats like an offline
	 * load-more and only stops the footer; the reply body is never read. Exceptions are only
	 * printed.
	 */
	private class MessageThread extends Thread {
		String messageid;

		public MessageThread(String messageid) {
			gender=judgesex.getGender();
			userid=judgesex.judgeUserId();
			this.messageid=messageid;
		}

		public void run() {
			super.run();
			try {

				JSONObject json = new JSONObject();
				json.put("userid",userid);
				json.put("gender",gender);
				json.put("message_id",messageid);
				HasSdk.setPublicfragment("message_view", json,
						getActivity());
				String jsonData = HttpConBase.getJsonByPost(
							getResources().getString(R.string.appurl), json.toString(), "utf-8");
					Message msg = Message.obtain();
					msg.what = 12;
					msg.obj = jsonData;
					ChongmingHandler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so the
	 * view updates below run there and not on the worker threads.
	 */
	private Handler ChongmingHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1 means the page-1 request threw, so the spinner and dialog are stopped and the
			// list is left as it was.
			if (msg.what == 1) {
				page=1;
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}

			if (msg.what == 0) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);
					if (j.getString("error_code").equals("0000")) {
						max_time=j.getString("max_time");
						savePreferences("mjmessagetime", max_time);
						// A missing or non-numeric page_total throws here and lands in the catch
						// below, which shows the error toast.
						maxPage=Integer.parseInt(j.getString("page_total"));
						page=1;

						String goods = j.getString("messages");
						goodList.clear();
						if (goods.equals("[]") || goods == null) {
						} else {
							// 进行初始化
							try {
								// Assigns a new list instance; MyAdapter reads the goodList field
								// on each call, so it sees this list.
								goodList = ParseJsonCommon.parseJsonData(goods,
										MessageInfo.class);
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							}
						}
							// A fresh adapter is built for each page-1 reply and attached at
							// setAdapter below, which resets the list to its top.
							adapter = new MyAdapter(getActivity());

						if(goodList.size()>0)
						{
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}else{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);

						}

						//判断当前页面是否已经加载进来
						if(isAdded()){
							listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						}else{
							//睡眠0.8秒钟后再判断
							Runnable run = new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(800);
										ChongmingHandler.sendEmptyMessage(62);//此睡眠线程用于将背景置白显示
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							};
							new Thread(run).start();

						}

						listView.setAdapter(adapter);


						CustomProgressDialog.stopProgressDialog();
						// For example, page_total 1 hides the load-more footer, while page_total 3
						// enables it.
						if (maxPage > 1) {
							listView.setPullLoadEnable(true);
						} else {
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					} else {
						CustomProgressDialog.stopProgressDialog();
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);

						if(isAdded()){
							listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						}else{
							//睡眠0.8秒钟后再判断
							Runnable run = new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(800);
										ChongmingHandler.sendEmptyMessage(62);//此睡眠线程用于将背景置白显示
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							};
							new Thread(run).start();

						}

						page=1;
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());

					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();

					if(isAdded()){
						listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
					}else{
						//睡眠0.8秒钟后再判断
						Runnable run = new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(800);
									ChongmingHandler.sendEmptyMessage(60);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						new Thread(run).start();

					}
					page=1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT)
							.show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			}

			if (msg.what == 2) {
				try {
					String obj = (String) msg.obj;
					JSONObject j = new JSONObject(obj);

					String error_code = j.getString("error_code");
					// maxPage and the saved timestamp are updated before error_code is checked, so
					// a failed reply that carries these fields still overwrites them.
					maxPage=Integer.parseInt(j.getString("page_total"));
					max_time=j.getString("max_time");
					savePreferences("mjmessagetime", max_time);
					if (error_code.equals("0000")) {
						// For example, with maxPage 3, once page 3 has been received page >= 3
						// turns further loading off.
						if (page >=maxPage) {
							listView.setPullLoadEnable(false);
						} else {
							listView.setPullLoadEnable(true);
						}
						String goods = j.getString("messages");
						ziList.clear();
							// 进行初始化
						try {
							// If parsing fails, the error path below steps the page back.
							ziList = ParseJsonCommon.parseJsonData(goods, MessageInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						}
							// Appends to the existing list and notifies the current adapter, so
							// the scroll position is kept.
							goodList.addAll(ziList);
							adapter.notifyDataSetChanged();
						CustomProgressDialog.stopProgressDialog();
						listView.stopRefresh();
						listView.stopLoadMore();

					} else {
						CustomProgressDialog.stopProgressDialog();
						Toast
								.makeText(getActivity(), "数据返回错误!",
										Toast.LENGTH_SHORT).show();
						// For example, a failed page-2 request returns page to 1, so the next
						// load-more asks for page 2 again.
						if (page > 1) {
							page = page - 1;
						}
						listView.stopRefresh();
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
					listView.stopRefresh();
					listView.stopLoadMore();

				}


			}
			if (msg.what == 11) {
				Toast.makeText(getActivity(),"请检查您的网络是否已连接!",Toast.LENGTH_SHORT).show();
				listView.stopRefresh();

			}
			// Code 12 is shared by offline load-more and the MessageThread reply; both only stop
			// the footer.
			if (msg.what == 12) {
				listView.stopLoadMore();
			}

			if (msg.what == 13) {
				CustomProgressDialog.stopProgressDialog();
				Toast
						.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
				if (page > 1) {
					page = page - 1;
				}
				listView.stopRefresh();
				listView.stopLoadMore();

			}
			// Codes 60 and 62 come from the delayed retries above and restore the background only
			// if the fragment is now attached.
			if (msg.what == 60) {
				if(isAdded()){
					listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
				}
			}



			if (msg.what == 62) {
				if(isAdded()){
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					}
			}

		}
	};

	/**
	 * Every method reads the goodList field at call time, so a replaced list is picked up after
	 * setAdapter or notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context) {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			GoodHodler holder;
			// Only a recycled view carrying a holder tag is reused; the views are still looked up
			// again on every call.
			if (convertView != null && convertView.getTag() != null) {
				view = convertView;
				holder = (GoodHodler) convertView.getTag();
			} else {
				view = inflater.inflate(R.layout.layout_xiaoxiliebiao_item,
						null);
				holder = new GoodHodler();
				view.setTag(holder);
			}

			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.iv_ding = (ImageView) view.findViewById(R.id.iv_ding);

			MessageInfo goodsInfo = (MessageInfo) goodList.get(position);
			// Only is_new "1" gets the unread colours; any other value gets the uniform mjtztime
			// colour.
			if(goodsInfo.getIs_new().equals("1"))
			{
				//新
				holder.tv_title.setTextColor(getResources().getColor(R.color.mjtztitle));
				holder.tv_content.setTextColor(getResources().getColor(R.color.mjtzcontent));
				holder.tv_time.setTextColor(getResources().getColor(R.color.mjtztime));
			}else{
				//旧
				holder.tv_title.setTextColor(getResources().getColor(R.color.mjtztime));
				holder.tv_content.setTextColor(getResources().getColor(R.color.mjtztime));
				holder.tv_time.setTextColor(getResources().getColor(R.color.mjtztime));
			}
			
			
			holder.tv_title.setText(goodsInfo.getMsg_title());
			// created holds seconds, so it is multiplied by 1000 for milliseconds; for example,
			// "120" becomes 120000.
			holder.tv_time.setText(changeData(Long.parseLong(goodsInfo.getCreated())*1000, context));
			holder.tv_content.setText(goodsInfo.getMsg_content());
			// Only if_top "1" shows the iv_ding image; any other value hides it, so a recycled row
			// does not keep the icon.
			if(goodsInfo.getIf_top().equals("1"))
			{
				holder.iv_ding.setVisibility(View.VISIBLE);
			}else{
				holder.iv_ding.setVisibility(View.GONE);

			}

			
			
			return view;
		}

	}

	class GoodHodler {
		TextView tv_title;
		TextView tv_content;
		TextView tv_time;
		ImageView iv_ding;

	}
	
	
	public boolean getNetConnection(){
		return isConnectInternet();
	}
	
	//检查网络
	public  boolean isConnectInternet()
	{
		// getActivity must be non-null here. A null NetworkInfo means there is no active network,
		// which counts as offline.
		ConnectivityManager conManager=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=conManager.getActiveNetworkInfo();
		if(networkInfo!=null)  // 注意，这个判断一定要的哦，要不然会出错
		{
			return networkInfo.isAvailable();
		}
		return false;
	}



	

}
