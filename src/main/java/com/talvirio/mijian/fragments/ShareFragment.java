/*
 * Shows a paged list of rebate records of type 4 for the current user, fetched from the app server
 * as JSON. Worker threads build each request from the user id and gender, post it, and hand the
 * reply string to ChongmingHandler under a message code. The handler parses the reply and updates
 * the list, the empty view and the load-more footer. initData and pull-to-refresh both fetch page
 * 1, and load-more fetches the next page, sending the created time of the first record as its
 * timestamp. The fields page, maxPage and maxtime are shared: load-more threads advance page, and
 * the handler resets it or steps it back.
 */
package com.talvirio.mijian.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.R;
import com.talvirio.mijian.XListView;
import com.talvirio.mijian.model.FanlilistInfo;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.JudgeSex;
import com.talvirio.mijian.utils.ParseJsonCommon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ShareFragment extends BaseFragment {
	XListView listView;
	ShareAdapter adapter;
	LinearLayout ll_empty1;
	JudgeSex judgesex;

	String gender = "" ;
	String userid ="" ;	
	private List<Object> goodList;//获取到的jsonarray数据
	private List<Object> ziList;
	/**
	 * Set from page_total on every reply that gets that far; load-more stays enabled while page is
	 * below it.
	 */
	private int maxPage = 0 ;//最大的页数，给初值0
	private int page = 1 ; //最小页数，给初值1
	TextView tv_share_empty;
	/**
	 * The created value of the first record of the last successful page-1 reply; it stays empty
	 * until such a reply arrives.
	 */
	String maxtime = "";
	
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_share_zhuan, null);
	}

	@Override
	public void initListener() {
		
		//刷新加载	
		listView.setXListViewListener(new XListView.IXListViewListener(){
			@Override
			public void onRefresh() {
				//下拉刷新
				if(listView.getProgressState()){
					// The network is checked off the main thread. With a connection, the page-1
					// fetch runs on a further thread and answers with code 0 or 1; without one,
					// code 11 shows a toast and ends the refresh.
					new Thread(new Runnable() {
						@Override
						public void run() {
					
							if(getNetConnection()){
								try {
									// page goes back to 1 when the page SharesThread asks for
									// arrives (code 0), so a failed refresh keeps the page listed.
									 new SharesThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							else ChongmingHandler.sendEmptyMessage(11);
						}
					}).start();
				}
			}
			
			@Override
			public void onLoadMore() {
				//加载更多
				if(listView.getProgressState()){
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(getNetConnection()){
								try {	
									// page is advanced before the request so the request asks for
									// the next page. Every later failure (code 13, a non-0000
									// reply, or a parse error under code 2) steps it back, e.g. 1
									// → 2 → back to 1. Without a connection it is never advanced,
									// and code 12 only closes the footer.
									page = page+1;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json  = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("page", page+"");
									json.put("page_size", "10");
									// Ties later pages to the list as it stood at the last page-1
									// load.
									json.put("timestamp", maxtime);
									json.put("rebate_type","4");
									HasSdk.setPublicfragment("rebate_list", json, getActivity());
									String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = jsonData;
									ChongmingHandler.sendMessage(msg);
								} catch (Exception e) {
									e.printStackTrace();
									ChongmingHandler.sendEmptyMessage(13);
								}
							}else ChongmingHandler.sendEmptyMessage(12);
						}
					}).start();
				}
				
			}
		});
		
	}
	
	
	//初始化列表的数据
	@Override
	public void initData() {
		listView = (XListView) getActivity().findViewById(R.id.listView);
		tv_share_empty = (TextView) getActivity().findViewById(R.id.tv_share_empty);
		ll_empty1 = (LinearLayout)getActivity().findViewById(R.id.ll_empty);
		judgesex = new JudgeSex(getActivity());
		goodList = new ArrayList<Object>();
		ziList = new ArrayList<Object>();
		if(getNetConnection()){
			// The handler closes this dialog on codes 0, 1 and 13.
			CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
			new SharesThread().start();
			
		}else{//没有网络，进行提示，界面显示默认图片
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!",Toast.LENGTH_SHORT).show();
			// The adapter over the still empty goodList gives an empty list, with load-more turned
			// off and the gg drawable as background.
			adapter = new ShareAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
	        
	}	
	/**
	 * Reads the outer goodList field on each call instead of holding its own list, so a list
	 * swapped in by a page-1 reply, or grown by a later page, shows through.
	 */
	public class ShareAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		ShareHodler holder;
		private Context context;
		public ShareAdapter(Context context){
			this.context=context;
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
			// Rows without a tag are inflated anew; the three views are looked up again on every
			// call, reused rows included.
			if(convertView == null || convertView.getTag() == null){
				convertView = inflater.inflate(R.layout.layout_shareclick_item, null);
				holder = new ShareHodler();
				convertView.setTag(holder);
			}else{
				holder = (ShareHodler) convertView.getTag();
			}
			holder.tv_fanxian = (TextView) convertView.findViewById(R.id.tv_fanxian);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_good_title = (TextView) convertView.findViewById(R.id.tv_good_title);
			FanlilistInfo info = (FanlilistInfo) goodList.get(position);
			holder.tv_good_title.setText("分享次数: "+info.getShare_num()+"次");
			holder.tv_fanxian.setText("￥"+info.getActual_money());
			try {
				// created holds seconds as a string and is scaled to milliseconds, e.g.
				// "1500000000" becomes 1500000000000. If it is not a number, the exception is
				// caught and the time view keeps whatever text it had.
				holder.tv_time.setText(ShareFragment.changeData(Long.parseLong((info.getCreated()))*1000,context));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	class ShareHodler {
		TextView tv_good_title;
		TextView tv_fanxian;
		TextView tv_time;
	}
	
	//分享赚的数据
	private class SharesThread extends Thread{		
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json  = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("rebate_type","4");
				// Always page 1 with an empty timestamp, so both refresh and first load replace
				// the list; page itself is reset only when the handler gets a 0000 reply.
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
					
				HasSdk.setPublicfragment("rebate_list", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, a failed post included, becomes code 1, which stops the refresh
				// and the dialog without a message.
				ChongmingHandler.sendEmptyMessage(1);
			}
		}		
	}
	
	//解析数据
	private Handler ChongmingHandler = new Handler(){
	// Worker threads only send messages here; every view change happens in this method. Codes: 0
	// page-1 reply, 1 page-1 failure, 2 next-page reply, 11 refresh without network, 12 load-more
	// without network, 13 load-more failure.
	@Override
	public void handleMessage(android.os.Message msg) {
		// A reply that comes after the fragment has left its activity (the user left the screen,
		// or the pager dropped this page) has nothing left to show it on.
		if(getActivity() == null){
			return;
		}
		if(msg.what == 0){
			try {
				String whatdata = (String) msg.obj;
				JSONObject j = new JSONObject(whatdata);
				String error_code = j.getString("error_code");
				// page_total is read before error_code is checked, so a reply lacking it goes to
				// the catch below even when its code is 0000.
				maxPage = Integer.parseInt(j.getString("page_total"));
				if(error_code.equals("0000")){
					page = 1;
					String goods = j.getString("rebate");
					goodList.clear();
					// An empty array "[]" or a failed parse leaves goodList cleared; otherwise the
					// parsed list replaces it.
					if(!goods.equals("[]") && goods != null){
						try {
							goodList = ParseJsonCommon.parseJsonData(goods, FanlilistInfo.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					adapter = new ShareAdapter(getActivity());
					
					if(goodList.size()>0){
						FanlilistInfo info = (FanlilistInfo) goodList.get(0);
						// The first record's time becomes the timestamp for following load-more
						// requests.
						maxtime = info.getCreated();
						listView.setVisibility(View.VISIBLE);
						ll_empty1.setVisibility(View.GONE);
					}else{
						listView.setVisibility(View.GONE);
						ll_empty1.setVisibility(View.VISIBLE);
					}
										
					listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
					listView.setAdapter(adapter);
					// A page_total of 0 or 1 turns load-more off; 3, for example, turns it on.
					if(maxPage > 1){
						listView.setPullLoadEnable(true);
					}else{
						listView.setPullLoadEnable(false);
					}
					//刷新显示刷新时间
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
					
				}else{
					// The server's error_msg is shown, and the list contents and page stay as they
					// were.
					listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
					Toast.makeText(getActivity(), j.getString("error_msg"),Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
			} catch (Exception e) {
				e.printStackTrace();
				listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gg));
				Toast.makeText(getActivity(), "数据返回错误!",Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
				listView.setRefreshTime(new Date().toLocaleString());
			}finally{
				// Runs for every code-0 outcome, so the first-load dialog always closes.
				CustomProgressDialog.stopProgressDialog();
			}
		}
		if(msg.what == 1){
			//刷新界面停止刷新
			listView.stopRefresh();
			CustomProgressDialog.stopProgressDialog();
		}
		if(msg.what == 2){//加载更多界面
			try {
				String whatdata = (String) msg.obj;
				JSONObject j = new JSONObject(whatdata);
				String error_code = j.getString("error_code");
				maxPage = Integer.parseInt(j.getString("page_total"));
				if(error_code.equals("0000")){
					//界面还有数据，那么继续加载更多
					if(page >= maxPage){ //界面没有数据
						listView.setPullLoadEnable(false);
					}
					else listView.setPullLoadEnable(true);
				
					String goods = j.getString("rebate");
					ziList.clear();
					try {
						// If parsing throws, the catch below reports it and steps page back, and
						// nothing is appended.
						ziList = ParseJsonCommon.parseJsonData(goods, FanlilistInfo.class);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					//追加新一页数据
					goodList.addAll(ziList);
					//刷新适配器
					adapter.notifyDataSetChanged();
					listView.stopRefresh();
					listView.stopLoadMore();
				}else{
					//提示
					Toast.makeText(getActivity(), "数据返回错误!",Toast.LENGTH_SHORT).show();
					// The guard keeps page at 1 or above.
					if(page > 1)page = page - 1;
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "数据返回错误!",Toast.LENGTH_SHORT).show();
				if(page > 1)page = page - 1;
				listView.stopRefresh();
				listView.stopLoadMore();
			}
		
		}
		if(msg.what == 11){
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!",Toast.LENGTH_SHORT).show();
			listView.stopRefresh();
		}if(msg.what == 12){
			// page was not advanced on this path, so only the footer closes.
			listView.stopLoadMore();
		}
		if(msg.what == 13){
			CustomProgressDialog.stopProgressDialog();
			Toast.makeText(getActivity(), "数据返回错误!",Toast.LENGTH_SHORT).show();
			// Code 13 always follows an advance of page, since the increment is the first step of
			// the load-more try block.
			if(page > 1)page = page - 1;
			listView.stopRefresh();
			listView.stopLoadMore();
		}
	}
};



	
	@Override
	public void processClick(View v) {
		
	}
	
	
	/**友盟统计页面调用*/
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd use the same name, so the analytics library can pair them
		// around each visible span of this screen.
		MobclickAgent.onPageStart("ShareFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ShareFragment");
	}
}
