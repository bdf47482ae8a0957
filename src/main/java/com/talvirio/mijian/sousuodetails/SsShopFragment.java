/*
 * Shows the shop results (request type "2") for the search keyword in SousuoDetailsActivity.ssName
 * as a paged list, and lets a signed-in user share a row to social platforms through ShareSDK.
 * Worker threads build a JSON request, post it with HttpConBase and pass the raw reply string to
 * the scHd handler. scHd parses the reply on the main thread and updates goodList, page, maxPage
 * and maxtime. MyAdapter reads goodList directly, so the handler and the adapter share that list.
 * Sharing runs from a row's "荐" click to show(), then shareWeb(), then authorize() or a share. The
 * share data travels through the static SplashActivity.source, source_id and dInfo fields.
 */
package com.talvirio.mijian.sousuodetails;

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

import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.LoginActivity;
import com.talvirio.mijian.R;
import com.talvirio.mijian.ShoppingGoodsActivity;
import com.talvirio.mijian.SplashActivity;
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

public class SsShopFragment extends BaseFragment implements PlatformActionListener
{
	XListView listView;
	LinearLayout ll_empty;
	/**
	 * goodList holds every row on screen in reply order. A first page replaces it and each later
	 * page appends to it. ziList holds only the most recent later page.
	 */
	private List<Object> goodList, ziList;
	JudgeSex judgesex;
	/**
	 * Both are read again from judgesex just before each request, on the worker thread that sends
	 * it.
	 */
	String gender = "", userid = "";
	MyAdapter adapter;
	ImageDownloader mDownloader;
	/**
	 * maxPage is page_total from the latest reply. page is the last page requested: it is reset to
	 * 1 by a first-page reply and raised by one for each load more.
	 */
	private int maxPage = 0, page = 1;// 总页数
	/**
	 * Progress dialog for sharing, shown by showLoding() and dismissed by the ShareSDK callbacks.
	 */
	ProgressDialog pd;
	/**
	 * The created value of the first row of the last successful first page. It is sent as the
	 * timestamp of every load-more request, while first-page requests send an empty timestamp.
	 */
	String maxtime = "";
	
	/**
	 * Runs on the main thread and handles results posted by the worker threads. 0 is a first-page
	 * reply and 1 a first-page failure. 2 is a later-page reply and 13 a later-page failure. 11
	 * and 12 mean no network for refresh and for load more, and 102 no network for the rebate
	 * request sent after sharing.
	 */
	private Handler scHd = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A reply that comes after the fragment has left its activity (the user left the screen,
			// or the pager dropped this page) has nothing left to show it on.
			if (getActivity() == null)
			{
				return;
			}
			if (msg.what == 0)
			{
				SearchDetailsInfo mGoodsInfo;
				try
				{
					String str = (String) msg.obj;
					// A reply that is not JSON, or that lacks error_code or page_total, throws
					// into the catch below and shows the empty view.
					JSONObject j = new JSONObject(str);
					String error_code = j.getString("error_code");
					System.out.println("(String) msg.objshop=" + (String) msg.obj);
					if (error_code.equals("0000"))
					{
						// page is reset because shopsThread always asks for page "1", so this
						// reply always holds the first page.
						maxPage = Integer.parseInt(j.getString("page_total"));
						page = 1;

						String goods = j.getString("index");
						// The list is cleared before parsing. If index is "[]" or parsing throws,
						// it stays empty and the empty view is shown instead of the list.
						goodList.clear();
						if (!goods.equals("[]") && goods != null)
						{
							try
							{
								// parseJsonData returns a new list that replaces the field.
								// MyAdapter reads the field on each call, so it sees the new list.
								goodList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}

						adapter = new MyAdapter(getActivity());
						if (goodList.size() > 0)
						{
							// The first row's created time becomes the timestamp for later pages
							// until the next refresh.
							mGoodsInfo = (SearchDetailsInfo) goodList.get(0);
							maxtime = mGoodsInfo.getCreated();
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						}
						else
						{
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						listView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
						listView.setAdapter(adapter);
						// Load more is enabled only when the server reports more than one page,
						// e.g. page_total "3" enables it and "1" disables it.
						if (maxPage > 1)
						{
							listView.setPullLoadEnable(true);
						}
						else
						{
							listView.setPullLoadEnable(false);
						}
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
					else
					{
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						page = 1;
						// On a non-"0000" code the server's own error_msg is shown.
						Toast.makeText(getActivity(), j.getString("error_msg"), Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					page = 1;
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());
				}
				finally
				{
					// The loading dialog started by initData is stopped on every path through the
					// first-page branch.
					CustomProgressDialog.stopProgressDialog();
				}
			}
			if (msg.what == 1)
			{
				// The list keeps whatever rows it already showed; only the refresh header and the
				// dialog stop.
				listView.stopRefresh();
				CustomProgressDialog.stopProgressDialog();
			}
			if (msg.what == 2)
			{
				try
				{
					String str = (String) msg.obj;
					JSONObject j = new JSONObject(str);
					String error_code = j.getString("error_code");
					// maxPage is updated before the code is checked, so an error reply that
					// carries page_total still changes it.
					maxPage = Integer.parseInt(j.getString("page_total"));
					if (error_code.equals("0000"))
					{
						// page was already raised by onLoadMore before this reply, so for example
						// page 3 with maxPage 3 turns load more off.
						if (page >= maxPage)
						{
							listView.setPullLoadEnable(false);
						}
						else
						{
							listView.setPullLoadEnable(true);
						}

						String goods = j.getString("index");
						ziList.clear();
						try
						{
							// If parsing throws, the catch below reports it and steps page back;
							// nothing is appended and the rows already shown are kept.
							ziList = ParseJsonCommon.parseJsonData(goods, SearchDetailsInfo.class);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							throw e;
						}
						// The new rows are appended to the list the adapter already reads, so
						// notifyDataSetChanged is enough and scrolling keeps its place.
						goodList.addAll(ziList);
						adapter.notifyDataSetChanged();
						listView.stopRefresh();
						listView.stopLoadMore();
					}
					else
					{
						CustomProgressDialog.stopProgressDialog();
						Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
						// Stepping page back means the next pull asks for the same page again. For
						// example, a failed page 3 leaves page at 2 and the next pull sends 3.
						// page never drops below 1.
						if (page > 1)
						{
							page--;
						}
						listView.stopRefresh();
						listView.stopLoadMore();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					CustomProgressDialog.stopProgressDialog();
					Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
					if (page > 1)
					{
						page--;
					}
					listView.stopRefresh();
					listView.stopLoadMore();
				}
			}
			// Posted by onRefresh when there is no connection.
			if (msg.what == 11)
			{
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			// No connection for load more. page was not raised on that path, so it is left as it
			// is.
			if (msg.what == 12)
			{
				listView.stopLoadMore();
			}
			// Posted when the load-more request throws after page++ has run, so the decrement
			// undoes that increment.
			if (msg.what == 13)
			{
				CustomProgressDialog.stopProgressDialog();
				Toast.makeText(getActivity(), "数据返回错误!", Toast.LENGTH_SHORT).show();
				if (page > 1)
				{
					page--;
				}
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			if (msg.what == 102)
			{
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Inflates the layout and creates goodList, ziList, judgesex and pd. initListener, initData
	 * and the handler all dereference these, so this must run before them.
	 */
	@Override
	public View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.layout_ss_shop, null);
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
	public void initListener()
	{
		listView.setXListViewListener(new XListView.IXListViewListener()
		{
			@Override
			public void onRefresh()
			{
				if (listView.getProgressState())
				{
					// The connection check and the request both run off the main thread, and each
					// result reaches the UI only through scHd messages.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							if (getNetConnection())
							{
								try
								{
									// A refresh reuses shopsThread. It always requests page 1 with
									// an empty timestamp, so its reply replaces the whole list
									// through message 0.
									new shopsThread().start();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								scHd.sendEmptyMessage(11);
							}
						}
					}).start();
				}
			}

			@Override
			public void onLoadMore()
			{
				if (listView.getProgressState())
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							if (getNetConnection())
							{
								try
								{
									// Raised before the request. Failures that reach message 2's
									// error paths or message 13 lower it again.
									page++;
									gender = judgesex.getGender();
									userid = judgesex.judgeUserId();
									JSONObject json = new JSONObject();
									json.put("userid", userid);
									json.put("gender", gender);
									json.put("keyword", SousuoDetailsActivity.ssName);
									json.put("type", "2");
									json.put("page", page + "");
									json.put("page_size", "10");
									json.put("timestamp", maxtime);
									HasSdk.setPublicfragment("category_list", json, getActivity());
									// If the fragment has left its activity, getResources() throws
									// here and the catch posts 13.
									String str = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
									Message msg = Message.obtain();
									msg.what = 2;
									msg.obj = str;
									scHd.sendMessage(msg);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									scHd.sendEmptyMessage(13);
								}
							}
							else
							{
								scHd.sendEmptyMessage(12);
							}
						}
					}).start();
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Rows sit one position after their list index. Position 0 and position
				// goodList.size() + 1 are not rows. With 10 rows, positions 1 to 10 map to indexes
				// 0 to 9.
				if (arg2 != goodList.size() + 1)
				{
					if (arg2 > 0)
					{
						SearchDetailsInfo mGoodsInfo = (SearchDetailsInfo) goodList.get(arg2 - 1);
						// These statics are set before the activity starts so that the next screen
						// can read the shop id and its share data. source is "store" whatever the
						// row's index_type is.
						SplashActivity.source = "store";
						SplashActivity.source_id = mGoodsInfo.getIndex_id();
						ShareInfo info = new ShareInfo();
						info.setTitle(mGoodsInfo.getShare_title());
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setLink(mGoodsInfo.getShare_url());
						info.setImg(mGoodsInfo.getShare_image());
						SplashActivity.dInfo = info;

						Intent intent = new Intent(getActivity(), ShoppingGoodsActivity.class);
						intent.putExtra("store_id", mGoodsInfo.getIndex_id());
						intent.putExtra("shoptitle", mGoodsInfo.getStore_name());
						intent.putExtra("store_content", mGoodsInfo.getIndex_description());
						intent.putExtra("store_fanli", mGoodsInfo.getRebate_ratio());
						intent.putExtra("isfav", mGoodsInfo.getIf_fav());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right, R.anim.to_left);
					}
				}
			}
		});
	}

	/**
	 * With a connection, the loading dialog started here is closed by message 0 or 1. Without one,
	 * an adapter over the still-empty goodList is bound and load more is turned off.
	 */
	@Override
	public void initData()
	{
		if (getNetConnection())
		{
			CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
			new shopsThread().start();
		}
		else
		{
			Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			adapter = new MyAdapter(getActivity());
			listView.setAdapter(adapter);
			listView.setPullLoadEnable(false);
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
		}
	}

	@Override
	public void processClick(View v)
	{

	}

	/**
	 * ShareSDK callback. shareWeb registers this fragment on the share path, so any outcome
	 * dismisses pd.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1)
	{
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME))
		{
			scHd.sendEmptyMessage(132);
		}
	}

	@Override
	public void onComplete(final Platform arg0, int arg1, HashMap<String, Object> arg2)
	{
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME))
		{
			scHd.sendEmptyMessage(131);
		}
		else
		{
			Toast.makeText(getActivity(), "分享成功!", Toast.LENGTH_SHORT).show();
		}
		// The rebate request runs only when the last "荐" click set source to "taobao", which is
		// the case for an index_type "4" row.
		if (SplashActivity.source.equals("taobao"))
		{
			new Thread(new Runnable()
			{
				@SuppressWarnings("unused")
				@Override
				public void run()
				{
					if (getNetConnection())
					{
						try
						{
							JSONObject json = new JSONObject();
							gender = judgesex.getGender();
							userid = judgesex.judgeUserId();
							HasSdk.setPublicfragment("taobao_goods_rebate_add", json, getActivity());
							json.put("userid", userid);
							json.put("gender", gender);
							json.put("goods_id", SplashActivity.source_id);
							// Maps the platform to a channel: Sina Weibo "3", QQ "1", Wechat "2",
							// WechatMoments "4", and any other platform, such as QZone, "5".
							String type = arg0.getName().equals(SinaWeibo.NAME) ? "3" : arg0.getName().equals(QQ.NAME) ? "1" : arg0.getName()
									.equals(Wechat.NAME) ? "2" : arg0.getName().equals(WechatMoments.NAME) ? "4" : "5";
							json.put("channel_type", type);
							String str = HttpConBase.getJsonByPost(getActivity().getResources().getString(R.string.appurl), json.toString(), "utf-8");
							// A reply that is not JSON throws here and posts 101 instead of 100.
							JSONObject j = new JSONObject(str);
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = str;
							scHd.sendMessage(msg);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							scHd.sendEmptyMessage(101);
						}
					}
					else
					{
						scHd.sendEmptyMessage(102);
					}
				}
			}).start();
		}
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2)
	{
		pd.dismiss();
		if (arg0.getName().equals(SinaWeibo.NAME))
		{
			scHd.sendEmptyMessage(130);
		}
	}

	/**
	 * Shows pd, then either signs in first or fills the share fields and shares. Wechat and
	 * WechatMoments skip the isValid check and always go straight to the share branch. After a
	 * successful sign-in, shareWeb runs again with the same ShareInfo and checks isValid once
	 * more.
	 */
	public void shareWeb(final String name, final ShareInfo good)
	{
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		showLoding();
		if (!plat.isValid() && !name.equals(Wechat.NAME) && !name.equals(WechatMoments.NAME))
		{
			authorize(name, new PlatformActionListener()
			{
				@Override
				public void onError(Platform arg0, int arg1, Throwable arg2)
				{
					pd.dismiss();
				}

				@Override
				public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2)
				{
					shareWeb(arg0.getName(), good);
				}

				@Override
				public void onCancel(Platform arg0, int arg1)
				{
					pd.dismiss();
				}
			});
		}
		else
		{
			String title = good.getTitle();
			String msg = good.getDesc();
			String url = good.getLink();
			String icon = good.getImg();
			// One SinaWeibo.ShareParams object serves every platform. The Share* helpers below
			// each fill only the fields their target reads.
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();

			if (name.equals(SinaWeibo.NAME))
			{
				// For Weibo, the title and description are joined by CRLF, and ShareWeibo then
				// adds another CRLF and the link.
				ShareWeibo(sp, title + "\r\n" + msg, url, icon);
			}
			else if (name.equals(QQ.NAME))
			{
				ShareQQ(sp, title, msg, url, icon);
			}
			else if (name.equals(QZone.NAME))
			{
				ShareQZone(sp, title, msg, url, icon);
			}
			else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME))
			{
				ShareWechat(sp, title, msg, url, icon);
			}
			// The fragment becomes the listener only here, so its onComplete, onError and onCancel
			// see shares but not sign-ins.
			plat.setPlatformActionListener(this);
			plat.share(sp);
		}
	}

	/**
	 * Removes any stored account for the platform before showUser(null), so the user goes through
	 * sign-in again and pl receives the outcome. Always returns true.
	 */
	public boolean authorize(String name, PlatformActionListener pl)
	{
		ShareSDK.initSDK(getActivity());
		Platform plat = ShareSDK.getPlatform(name);
		plat.getDb().removeAccount();
		plat.setPlatformActionListener(pl);
		plat.showUser(null);
		return true;
	}

	public void ShareWeibo(SinaWeibo.ShareParams sp, String msg, String url, String icon)
	{
		sp.setImageUrl(icon);
		sp.setText(msg + "\r\n" + url);
	}

	/**
	 * The webpage share type carries the title, link, image and text together.
	 */
	private void ShareWechat(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon)
	{
		sp.setShareType(Platform.SHARE_WEBPAGE);
		sp.setTitle(title);
		sp.setUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	/**
	 * QZone and QQ put the link in titleUrl rather than url.
	 */
	private void ShareQZone(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon)
	{
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	private void ShareQQ(SinaWeibo.ShareParams sp, String title, String msg, String url, String icon)
	{
		sp.setTitle(title);
		sp.setTitleUrl(url);
		sp.setImageUrl(icon);
		sp.setText(msg);
	}

	Dialog dg;

	/**
	 * type is "1" for a goods row, "2" for a store, "4" for a taobao row, and anything else is
	 * treated as an event. For "4", the QQ and Wechat friend entries are greyed out and their
	 * click handlers do nothing. Weibo, Moments, QZone and copy still work.
	 */
	public void show(String name, final String type)
	{
		dg = new Dialog(getActivity(), R.style.FullHeightDialog);
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_share, null);
		final EditText et_text = (EditText) v.findViewById(R.id.et_text);

		TextView tv_copy = (TextView) v.findViewById(R.id.tv_copy);
		tv_copy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		ImageView iv_qqhaoyou = (ImageView) v.findViewById(R.id.iv_qqhaoyou);
		TextView tv_qqhaoyou = (TextView) v.findViewById(R.id.tv_qqhaoyou);

		ImageView iv_weixinhaoyou = (ImageView) v.findViewById(R.id.iv_weixinhaoyou);
		TextView tv_weixinhaoyou = (TextView) v.findViewById(R.id.tv_weixinhaoyou);

		if (type.equals("4"))
		{
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyqq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));

			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.greyweixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.dyjtextcolor3));
		}
		else
		{
			iv_qqhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.qq));
			tv_qqhaoyou.setTextColor(getResources().getColor(R.color.font));

			iv_weixinhaoyou.setImageDrawable(getResources().getDrawable(R.drawable.weixin));
			tv_weixinhaoyou.setTextColor(getResources().getColor(R.color.font));
		}
		dg.setContentView(v);

		// The suggested text depends on type. For example, type "2" with name "X" gives the store
		// sentence ending in "X" in quotes.
		if (type.equals("1") || type.equals("4"))
			et_text.setText("我觉得这件宝贝很不错，推荐给你看看哦:\"" + name + "\"");
		else
		{
			if (type.equals("2"))
				et_text.setText("我觉得这家店铺很不错，推荐给你看看哦:\"" + name + "\"");
			else
				et_text.setText("我觉得这个活动很不错，推荐给你看看哦:\"" + name + "\"");
		}
		// Puts the cursor after the suggested text so the user can type on from its end.
		et_text.setSelection(et_text.getText().toString().length());

		tv_copy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The copied text is the trimmed input followed by the link with no separator.
				// Empty input copies the link alone.
				String content = "";
				if (et_text.getText().toString().trim().equals(""))
				{
					content = SplashActivity.dInfo.getLink();
				}
				else
				{
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}

				ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(content.trim());
				Toast.makeText(getActivity(), "内容已复制到粘贴板!", Toast.LENGTH_SHORT).show();
			}
		});

		v.findViewById(R.id.ll_qq).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!type.equals("4"))
				{
					showLoding();
					String content = "";
					if (et_text.getText().toString().trim().equals(""))
					{
						content = SplashActivity.dInfo.getLink();
					}
					else
					{
						content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
					}
					// Overwrites dInfo's desc with the user's text plus the link, so the shared
					// message replaces the row's share_desc. Each click rebuilds it from the edit
					// box.
					SplashActivity.dInfo.setDesc(content);
					shareWeb(QQ.NAME, SplashActivity.dInfo);
				}
			}
		});

		v.findViewById(R.id.ll_weibo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoding();
				String content = "";
				if (et_text.getText().toString().trim().equals(""))
				{
					content = SplashActivity.dInfo.getLink();
				}
				else
				{
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(SinaWeibo.NAME, SplashActivity.dInfo);
			}
		});

		v.findViewById(R.id.ll_weixin).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!type.equals("4"))
				{
					showLoding();
					String content = "";
					if (et_text.getText().toString().trim().equals(""))
					{
						content = SplashActivity.dInfo.getLink();
					}
					else
					{
						content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
					}
					SplashActivity.dInfo.setDesc(content);
					shareWeb(Wechat.NAME, SplashActivity.dInfo);
				}
			}
		});

		v.findViewById(R.id.ll_friend).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoding();
				String content = "";
				if (et_text.getText().toString().trim().equals(""))
				{
					content = SplashActivity.dInfo.getLink();
				}
				else
				{
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(WechatMoments.NAME, SplashActivity.dInfo);
			}
		});

		v.findViewById(R.id.ll_qqspace).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoding();
				String content = "";
				if (et_text.getText().toString().trim().equals(""))
				{
					content = SplashActivity.dInfo.getLink();
				}
				else
				{
					content = et_text.getText().toString().trim() + SplashActivity.dInfo.getLink();
				}
				SplashActivity.dInfo.setDesc(content);
				shareWeb(QZone.NAME, SplashActivity.dInfo);
			}
		});

		// The sheet is stretched to the full display width and anchored to the bottom, using the
		// mystyle window animations.
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dg.getWindow().getAttributes();
		lp.width = display.getWidth();
		dg.getWindow().setAttributes(lp);
		Window window = dg.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.mystyle);
		dg.show();
	}

	/**
	 * The share click handlers call this and then shareWeb calls it again. The isShowing check
	 * means the second call changes nothing.
	 */
	public void showLoding()
	{
		if (!pd.isShowing())
		{
			pd.setMessage("正在加载,请稍后...");
			pd.show();
		}
	}

	/**
	 * Always requests page 1 of the type "2" results for the current keyword, 10 per page with an
	 * empty timestamp. The reply arrives at scHd as message 0.
	 */
	private class shopsThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			try
			{
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("type", "2");
				json.put("keyword", SousuoDetailsActivity.ssName);
				json.put("page", "1");
				json.put("page_size", "10");
				json.put("timestamp", "");
				HasSdk.setPublicfragment("category_list", json, getActivity());
				String gglist = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl), json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = gglist;
				scHd.sendMessage(msg);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including network or JSON errors, ends the refresh through message
				// 1, which keeps the page the list holds.
				scHd.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Holds one row's views and is attached to the row as its tag.
	 */
	class GoodHodler
	{
		LinearLayout ll_goods, ll_goods_buy, ll_goods_price, ll_jian;
		ImageView goods_img;
		TextView good_title, goods_desc, tv_fanxianbili, goods_desc_buy, goods_discount_price_buy, goods_ori_price_buy, bt_jian;
	}

	/**
	 * Every method reads the goodList field at call time, so a list replaced by the handler is
	 * picked up on the next redraw.
	 */
	public class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private Context context;

		public MyAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return goodList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return goodList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Created on the first row drawn and kept on the fragment, so adapters created on
			// later refreshes share one downloader.
			if (mDownloader == null)
			{
				mDownloader = new ImageDownloader();
			}
			GoodHodler holder = null;
			// A recycled row is reused only if it already carries a holder tag.
			if (convertView != null && convertView.getTag() != null)
			{
				holder = (GoodHodler) convertView.getTag();
			}
			else
			{
				convertView = inflater.inflate(R.layout.layout_qianshopping_item, null);
				holder = new GoodHodler();
				convertView.setTag(holder);
			}

			holder.ll_goods = (LinearLayout) convertView.findViewById(R.id.ll_goods);
			holder.goods_img = (ImageView) convertView.findViewById(R.id.goods_img);
			holder.good_title = (TextView) convertView.findViewById(R.id.good_title);
			holder.goods_desc = (TextView) convertView.findViewById(R.id.goods_desc);
			holder.ll_goods_price = (LinearLayout) convertView.findViewById(R.id.ll_goods_price);
			holder.tv_fanxianbili = (TextView) convertView.findViewById(R.id.tv_fanxian_bili);
			holder.ll_goods_buy = (LinearLayout) convertView.findViewById(R.id.ll_goods_buy);
			holder.goods_desc_buy = (TextView) convertView.findViewById(R.id.goods_desc_buy);
			holder.goods_discount_price_buy = (TextView) convertView.findViewById(R.id.goods_discount_price_buy);
			holder.goods_ori_price_buy = (TextView) convertView.findViewById(R.id.goods_ori_price_buy);
			holder.goods_ori_price_buy.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 中划线
			holder.ll_jian = (LinearLayout) convertView.findViewById(R.id.ll_jian);
			holder.bt_jian = (TextView) convertView.findViewById(R.id.bt_jian);

			final SearchDetailsInfo goodsInfo = (SearchDetailsInfo) goodList.get(position);
			// The image view is tagged with its URL and given the placeholder. The download
			// callback finds the view by that URL in listView, so a recycled row that now shows a
			// different URL is not given the old bitmap. After the bitmap is set, the tag is
			// cleared to "".
			holder.goods_img.setTag(goodsInfo.getIndex_image());
			holder.goods_img.setImageResource(R.drawable.mjditu);
			holder.good_title.setText(goodsInfo.getIndex_title());

			// Type "1" shows the price block and the rebate amount. Type "2" shows the description
			// and the estimated ratio, e.g. a rebate_ratio of "5" gives "返现比例:5% (预估)".
			if (goodsInfo.getIndex_type().equals("1"))// 新商品
			{
				holder.ll_goods_buy.setVisibility(View.VISIBLE);
				holder.goods_desc.setVisibility(View.GONE);
				holder.goods_desc_buy.setText(goodsInfo.getIndex_description());
				holder.goods_discount_price_buy.setText("￥" + goodsInfo.getGoods_price());
				holder.goods_ori_price_buy.setText("￥" + goodsInfo.getGoods_marketprice());
				holder.tv_fanxianbili.setText("购买赚:￥" + goodsInfo.getRebate_money());
			}
			else if (goodsInfo.getIndex_type().equals("2"))
			{
				holder.ll_goods_buy.setVisibility(View.GONE);
				holder.goods_desc.setVisibility(View.VISIBLE);
				holder.goods_desc.setText(goodsInfo.getIndex_description());
				holder.tv_fanxianbili.setText("返现比例:" + goodsInfo.getRebate_ratio() + "% (预估)");
			}
			mDownloader.imageDownload(goodsInfo.getIndex_image(), holder.goods_img, "/yiqi/mj", getActivity(), new OnImageDownload()
			{
				@Override
				public void onDownloadSucc(Bitmap bitmap, String c_url, ImageView mimageView)
				{
					ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
					if (imageView != null)
					{
						imageView.setImageBitmap(bitmap);
						imageView.setTag("");
					}

				}
			});
			holder.bt_jian.setText("    荐    ");
			holder.ll_jian.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A user who is not logged in is sent to LoginActivity. Otherwise the row's
					// index_type picks source: "1" goods, "2" store, "3" event, "4" taobao.
					if (isLogin())
					{
						if (goodsInfo.getIndex_type().equals("1"))
						{
							SplashActivity.source = "goods";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						else if (goodsInfo.getIndex_type().equals("2"))
						{
							SplashActivity.source = "store";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						else if (goodsInfo.getIndex_type().equals("3"))
						{
							SplashActivity.source = "event";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						else if (goodsInfo.getIndex_type().equals("4"))
						{
							SplashActivity.source = "taobao";
							SplashActivity.source_id = goodsInfo.getIndex_id();
						}
						ShareInfo info = new ShareInfo();
						info.setDesc(goodsInfo.getShare_desc());
						info.setTitle(goodsInfo.getShare_title());
						info.setImg(goodsInfo.getShare_image());
						// Taobao rows share their URL unchanged. Every other row gets "&userid="
						// and the stored userid appended, e.g. userid 42 adds "&userid=42".
						if (goodsInfo.getIndex_type().equals("4"))
							info.setLink(goodsInfo.getShare_url());
						else
							info.setLink(goodsInfo.getShare_url() + "&userid=" + getPreference("userid"));

						SplashActivity.dInfo = info;
						if (getNetConnection())
						{
							// Goods rows name themselves by description and all others by title.
							// type reaches show() as "1", "4" or the row's own index_type.
							if (goodsInfo.getIndex_type().equals("1"))
								show(goodsInfo.getIndex_description(), "1");
							else if (goodsInfo.getIndex_type().equals("4"))
								show(goodsInfo.getIndex_title(), "4");
							else
								show(goodsInfo.getIndex_title(), goodsInfo.getIndex_type());
						}
						else
						{
							Toast.makeText(getActivity(), "请查看您的网络是否已连接!", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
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
	 * Page time for analytics runs from onResume to onPause under the name "SsShopFragment".
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPageEnd("SsShopFragment");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onPageStart("SsShopFragment");
	}
}
