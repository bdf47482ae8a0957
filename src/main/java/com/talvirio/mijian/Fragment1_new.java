/*
 * Builds a fragment screen: a pull-to-refresh list whose first row is an auto-playing banner pager
 * with shortcut buttons, followed by grids of share, buy and click items fetched from the server.
 * Network work runs on background threads that post raw JSON replies to the hd handler. The banner
 * reply starts the index-section request, and that reply builds a fresh MyAdapter, so banners are
 * parsed before the rows that read them. Steps pass state through fields (the item lists, the
 * newest pager view) and through keys in the "mijian" SharedPreferences, which getView reads to
 * decide whether to show and start the banner. A Timer posts page changes to a second handler for
 * autoplay. A version check, started when IsPhone.isWifiActive is true, can lead to downloading,
 * signature-checking and installing an update.
 */
package com.talvirio.mijian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.fragment1.QianhuodongActivity;
import com.talvirio.mijian.model.BannerfirstInfo_new;
import com.talvirio.mijian.model.First_Sharegoods_Info;
import com.talvirio.mijian.model.First_buyGoods_info;
import com.talvirio.mijian.model.First_click_info;
import com.talvirio.mijian.model.Goods_class;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.threespart.NewSharegetActivity;
import com.talvirio.mijian.threespart.NewgoumaiActivity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;

/**
 * A support-library Fragment that is also the click listener for the retry text. onCreateView
 * starts the requests, the hd handler turns replies into lists and a new adapter, and lifecycle
 * callbacks start and stop banner autoplay.
 */
public class Fragment1_new extends Fragment implements OnClickListener {
	private MyAdapter adapter;
	JudgeSex judgesex;
	public SharedPreferences sharedPreferences;
	LinearLayout ll_empty;
	TextView tv_chongshi;
	private XListView listView;
	/**
	 * Public and static, so the category list outlives this instance and is shared with other
	 * classes. Case 222 replaces it, and onResume, onHiddenChanged and the retry click request it
	 * again while it is empty.
	 */
	public static List<Object> typeList;
	/**
	 * Parsed banner items. Case 2 swaps in the parser's list, and getView row 0, the dot count and
	 * BannerTimerTask all read whatever list the field holds at that moment.
	 */
	private List<Object> bannerList;
	/**
	 * Items for rows 1, 2 and 3 of MyAdapter, replaced together by case 3 before a new adapter is
	 * set. The row click listeners read these fields when tapped, not when bound.
	 */
	private List<Object> shareList;
	private List<Object> buyList;
	private List<Object> clickList;
	// banner
	private MyViewPage mViewPager;
	/**
	 * Rebuilt each time getView binds row 0, so it belongs to the most recent banner row.
	 */
	private ViewPagerAdapter bannerAdapter;
	/**
	 * Current app version from AndroidUtils.getAppVersion. Case 0 passes it to Arith1.compare as
	 * the first argument, with the server's version as the second.
	 */
	public String version;
	/**
	 * Both loaders come from ImageLoader.getInstance(). imageLoader draws the share and buy grids
	 * with options, and imageLoader1 draws the click row with options1.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected ImageLoader imageLoader1 = ImageLoader.getInstance();
	/**
	 * Set by the MyAdapter constructor, so they stay unset until case 3 creates the first adapter.
	 */
	private DisplayImageOptions options;
	private DisplayImageOptions options1;
	/**
	 * One Timer per view, made in onCreateView and cancelled in onDestroyView. BannerTimerTask
	 * instances come and go through bannerStartPlay and bannerStopPlay while it lives.
	 */
	private Timer bannerTimer;
	private BannerTimerTask bannerTimerTask;
	private int pageCount; // 记录pager容器的应该有多少个点
	private ViewGroup group; // 包裹点点的ViewGroup
	private FrameLayout layout; // 该布局拿来控制ViewPager的高度
	/**
	 * Written by the request threads just before each request. TypeThread and BannerThread set
	 * them on their own background thread; NamesThread and VersionThread set them in their
	 * constructors, on the thread that creates them.
	 */
	String gender = "";
	String userid = "";
	public static Fragment1_new newInstance() {
		return new Fragment1_new();
	}

	/**
	 * Resets the banner flags, starts the version check, and starts the first requests when a
	 * network is present, then wires pull-to-refresh. With no network, the empty view with its
	 * retry text is shown instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frament1_new, null);
		version = AndroidUtils.getAppVersion(getActivity());
		judgesex = new JudgeSex(getActivity());
		sharedPreferences = getActivity().getSharedPreferences("mijian",
				Context.MODE_PRIVATE);
		// jiuyici "1" lets the first bind of row 0 start autoplay once. mjpanduanbanner "1" keeps
		// the banner hidden until a banner reply stores "2", so a value persisted by an earlier
		// run cannot show a pager before banners arrive.
		savePreferences("jiuyici", "1");
		savePreferences("mjpanduanbanner", "1");
		// A fresh Timer is needed because onDestroyView cancels the previous one, and a cancelled
		// Timer accepts no new tasks.
		bannerTimer = new Timer();
		listView = (XListView) view.findViewById(R.id.listView);
		ll_empty = (LinearLayout) view.findViewById(R.id.ll_empty);
		tv_chongshi = (TextView) view.findViewById(R.id.tv_chongshi);
		// Only pull-to-refresh is used; onLoadMore below is empty.
		listView.setPullLoadEnable(false);
		bannerList = new ArrayList<Object>();
		shareList = new ArrayList<Object>();
		buyList = new ArrayList<Object>();
		clickList = new ArrayList<Object>();
		// Replacing the static field drops categories loaded by an earlier view; TypeThread below
		// loads them again when a network is present.
		typeList = new ArrayList<Object>();
		typeList.clear();
		// 获取版本信息
		if (IsPhone.isWifiActive(getActivity())) {
			// The reply arrives as code 0 and may open the update dialog.
			new VersionThread().start();
		}
		// 请求数据
		if (getNetConnection()) {
			// The progress dialog stays up through both requests of the banner chain. Only case
			// 3's finally block, the no-network path in case 2, and failure codes 111 and 4 close
			// it. TypeThread runs alongside and never touches the dialog.
			CustomProgressDialog.createDialog(getActivity(), R.string.mjload);
			new BannerThread().start();
			new TypeThread().start();
		} else {
			// Without a network no request starts; the list is hidden and the empty view with the
			// retry text takes its place.
			listView.setVisibility(View.GONE);
			ll_empty.setVisibility(View.VISIBLE);
		}
		tv_chongshi.setOnClickListener(this);
		// Refresh reruns the banner request, whose reply triggers the index-section request and a
		// rebuilt adapter. Categories are not reloaded here.
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// When getProgressState returns false, the pull starts no request.
				if (listView.getProgressState()) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The network check runs on a worker thread. Without a network, code
							// 11 shows a toast and stops the refresh animation. Otherwise
							// BannerThread starts, and stopRefresh is called later by case 3 or by
							// code 111.
							if (getNetConnection()) {
								try {
									new BannerThread().start();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// 下拉加载时的无数据状态
								hd.sendEmptyMessage(11);
							}
						}
					}).start();
				}
			}

			// Left empty because load-more is disabled in onCreateView.
			@Override
			public void onLoadMore() {

			}

		});

		return view;
	}

	// 点点viewpager
	class ViewPagerAdapter extends PagerAdapter {
		// The banners this pager was built with. A refresh replaces bannerList before case 3 builds
		// a new pager and dots, and this one must keep its count until then.
		private List<Object> banners = new ArrayList<Object>(bannerList);
		/**
		 * Draws banner images with options2, whose stub, empty-URI and failure images are all
		 * mj_banner.
		 */
		protected ImageLoader imageLoader2 = ImageLoader.getInstance();
		private Context context;
		private DisplayImageOptions options2;
		private FinalBitmap fb;
		private LayoutInflater inflater;

		/**
		 * Each construction builds a default ImageLoaderConfiguration and passes it to init on the
		 * shared loader before any banner image is requested.
		 */
		public ViewPagerAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context).build();
			ImageLoader.getInstance().init(config);
			// RGB_565 stores two bytes per pixel instead of four and drops alpha. A 720x280 banner
			// takes 403,200 bytes instead of 806,400.
			options2 = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.mj_banner).showImageForEmptyUri(R.drawable.mj_banner)
					.showImageOnFail(R.drawable.mj_banner).cacheInMemory()
					.cacheOnDisc().cacheOnDisc()
					.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
					.build();

		}

		/**
		 * Sized from the copy taken at construction, so later changes to bannerList do not change
		 * what this pager reports.
		 */
		@Override
		public int getCount() {
			return banners.size();
		}

		/**
		 * instantiateItem returns the inflated page view itself as the key, so an identity
		 * comparison is enough.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Removes the page view added by instantiateItem when the pager drops that page.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Inflates one banner page, starts loading its image, adds it to the pager and attaches
		 * the click handler. The returned view is also the key checked by isViewFromObject.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View layout = inflater.inflate(R.layout.layout_banner_item, null);
			final ImageView imageView = (ImageView) layout
					.findViewById(R.id.iv_banner_item);
			BannerfirstInfo_new info = new BannerfirstInfo_new();
			// position indexes the adapter's own copy, so it stays within getCount.
			info = (BannerfirstInfo_new) banners.get(position);
			imageLoader2.displayImage(info.getImage(), imageView,
					options2);
			((ViewPager) container).addView(layout, 0); // 0添加在数组最开始的位置
			// Each click opens a screen chosen by the banner's index_type. Before starting it, the
			// click stores share data in SplashActivity's static dInfo and source fields, and also
			// source_id for every type except "2".
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BannerfirstInfo_new webinfo = new BannerfirstInfo_new();
					// Reads the pager's own banners by position, so a click opens the banner
					// shown.
					webinfo = (BannerfirstInfo_new) banners.get(position);
					// "0" opens the banner's url in WebActivity with type "guanggao" and sharetype
					// "3". "1" opens details_url with the label "goods", "2" opens
					// ShoppingGoodsActivity with the label "store", "3" opens details_url with the
					// label "event", and "4" does nothing. Any other value takes the fallback web
					// page.
					if (webinfo.getIndex_type().equals("0")) {
						// One banner title, compared exactly, gets login-dependent handling; every
						// other title takes the plain branch below.
						if(webinfo.getTitle().equals("暖心红包大派送")){
							// Both branches set the same share data, taking the link from
							// share_url. The logged-in branch also appends the stored userid to
							// the page url.
							if (isLogin()) {
								Intent intent = new Intent(getActivity(),
										WebActivity.class);
								ShareInfo info = new ShareInfo();
								info.setDesc(webinfo.getTitle());
								info.setTitle(webinfo.getTitle());
								info.setImg(webinfo.getImage());
								info.setLink(webinfo.getShare_url());
								SplashActivity.dInfo = info;
								SplashActivity.source = "banner";
								SplashActivity.source_id = webinfo.getId();
								// The suffix begins with "&", so this url must already carry a
								// query string. For example, a url ending "?id=5" becomes
								// "?id=5&userid=" followed by the stored id.
								intent.putExtra("url", webinfo.getUrl() + "&userid="
										+ getPreference("userid"));
								intent.putExtra("title", webinfo.getTitle());	
								intent.putExtra("type", "guanggao");
								savePreferences("sharetype", "3");
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
							} else {
								Intent intent = new Intent(getActivity(),
										WebActivity.class);
								ShareInfo info = new ShareInfo();
								info.setDesc(webinfo.getTitle());
								info.setTitle(webinfo.getTitle());
								info.setImg(webinfo.getImage());
								info.setLink(webinfo.getShare_url());
								SplashActivity.dInfo = info;
								SplashActivity.source = "banner";
								SplashActivity.source_id = webinfo.getId();
								intent.putExtra("url", webinfo.getUrl());
								intent.putExtra("title", webinfo.getTitle());	
								intent.putExtra("type", "guanggao");
								savePreferences("sharetype", "3");
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
							}
						}else{
							// Unlike the special title, the share link here is the banner's url
							// rather than share_url, and no userid is appended.
							Intent intent = new Intent(getActivity(),
									WebActivity.class);
							ShareInfo info = new ShareInfo();
							info.setDesc(webinfo.getTitle());
							info.setTitle(webinfo.getTitle());
							info.setImg(webinfo.getImage());
							info.setLink(webinfo.getUrl());
							SplashActivity.dInfo = info;
							SplashActivity.source = "banner";
							SplashActivity.source_id = webinfo.getId();
							intent.putExtra("url", webinfo.getUrl());
							intent.putExtra("title", webinfo.getTitle());	
							intent.putExtra("type", "guanggao");
							savePreferences("sharetype", "3");
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
						}
						

					} else if (webinfo.getIndex_type().equals("1")) {
						// Share fields come from the banner's share_* values. index_id is sent as
						// "id" and stored as source_id, and sharetype stores the index type
						// itself, "1".
						ShareInfo info = new ShareInfo();
							info.setDesc(webinfo.getShare_desc());
							info.setTitle(webinfo.getShare_title());
							info.setImg(webinfo.getShare_image());
							info.setLink(webinfo.getShare_url());
							SplashActivity.dInfo = info;
							SplashActivity.source = "goods";
							SplashActivity.source_id=webinfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						savePreferences("sharetype", webinfo.getIndex_type());
						intent.putExtra("url", webinfo.getDetails_url());
						intent.putExtra("title", webinfo.getIndex_description());
						intent.putExtra("type", "1");
						intent.putExtra("iffav", webinfo.getIf_fav());
						intent.putExtra("id", webinfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					} else if (webinfo.getIndex_type().equals("2")) {
						// Opens ShoppingGoodsActivity with store_id, shoptitle, store_content,
						// store_fanli and isfav as extras. source_id is not written on this path.
						Intent intent = new Intent(getActivity(),
								ShoppingGoodsActivity.class);
						ShareInfo info = new ShareInfo();
							info.setDesc(webinfo.getShare_desc());
							info.setTitle(webinfo.getShare_title());
							info.setImg(webinfo.getShare_image());
							info.setLink(webinfo.getShare_url());
							SplashActivity.dInfo = info;
							SplashActivity.source = "store";
						intent.putExtra("store_id", webinfo.getIndex_id());
						intent.putExtra("shoptitle", webinfo.getStore_name());
						intent.putExtra("store_content",
								webinfo.getIndex_description());
						intent.putExtra("store_fanli", webinfo.getRebate_ratio());
						intent.putExtra("isfav", webinfo.getIf_fav());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					} else if (webinfo.getIndex_type().equals("3")) {
						// Same extras as type "1", except the title comes from index_title and the
						// source label is "event"; sharetype stores "3".
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						ShareInfo info = new ShareInfo();
						info.setDesc(webinfo.getShare_desc());
						info.setTitle(webinfo.getShare_title());
						info.setImg(webinfo.getShare_image());
						info.setLink(webinfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "event";
						SplashActivity.source_id=webinfo.getIndex_id();
						savePreferences("sharetype", webinfo.getIndex_type());
						intent.putExtra("url", webinfo.getDetails_url());
						intent.putExtra("title", webinfo.getIndex_title());
						intent.putExtra("type", "1");
						intent.putExtra("iffav", webinfo.getIf_fav());
						intent.putExtra("id", webinfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					} else if (webinfo.getIndex_type().equals("4")) {
					} else {
						// Reached for index_type values other than "0" to "4". It uses the same
						// type extra and sharetype "4" as the row 1 cell clicks in MyAdapter.
						ShareInfo info = new ShareInfo();
							info.setDesc(webinfo.getShare_desc());
							info.setTitle(webinfo.getShare_title());
							info.setImg(webinfo.getShare_image());
							info.setLink(webinfo.getShare_url());
							SplashActivity.dInfo = info;
							SplashActivity.source = "taobao";
							SplashActivity.source_id=webinfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", webinfo.getDetails_url());
						intent.putExtra("title", webinfo.getIndex_title());
						intent.putExtra("type", "taobao");
						intent.putExtra("iffav", webinfo.getIf_fav());
						intent.putExtra("id", webinfo.getIndex_id());
						savePreferences("sharetype", "4");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				}
			});
			return layout;
		}
	}

	/**
	 * A fixed-shape list. Row 0 is the banner and shortcut header, rows 1 and 2 are four-cell
	 * grids from shareList and buyList, and row 3 exists only when clickList has items and shows
	 * up to three click cells.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;

		/**
		 * Also fills the fragment's options and options1 fields, which getView needs, so getView
		 * must not run before an adapter has been constructed. Case 3 sets each new adapter right
		 * after building it.
		 */
		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context).build();
			ImageLoader.getInstance().init(config);
			// Grid thumbnails show mjditu while loading, for empty URLs and on failure.
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.mjditu)
					.showImageForEmptyUri(R.drawable.mjditu)
					.showImageOnFail(R.drawable.mjditu).cacheInMemory()
					.cacheOnDisc().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			// Click-row images use mj_banner for the same three states.
			options1 = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.mj_banner)
					.showImageForEmptyUri(R.drawable.mj_banner)
					.showImageOnFail(R.drawable.mj_banner).cacheInMemory()
					.cacheOnDisc().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		/**
		 * The row count depends only on clickList: with 3 click items there are 4 rows, and with
		 * none there are 3, so row 3 is never requested without click data.
		 */
		@Override
		public int getCount() {
			if(clickList.size()>0){
				return 4;
			}else{
				return 3;
			}
			
		}

		/**
		 * Rows are built straight from the item fields, so no per-row item is exposed.
		 */
		@Override
		public Object getItem(int position) {
			return "";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh view on every call and ignores convertView. Each bind rebuilds the
		 * listeners and, for row 0, the pager, its adapter and its dots. The fragment's
		 * mViewPager, group and layout fields then point at the newest row 0 view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (position == 0) {
				v = View.inflate(context, R.layout.layout_banner2, null);
				layout = (FrameLayout) v.findViewById(R.id.fl_viewpager);
				group = (ViewGroup) v.findViewById(R.id.iv_image);
				mViewPager = (MyViewPage) v.findViewById(R.id.vp);
				LinearLayout ll_search = (LinearLayout) v
						.findViewById(R.id.ll_search);
				ImageView iv_goods = (ImageView) v.findViewById(R.id.iv_goods);
				ImageView iv_huodong = (ImageView) v
						.findViewById(R.id.iv_huodong);
				ImageView iv_shopping = (ImageView) v
						.findViewById(R.id.iv_shopping);
				// mjpanduanbanner is "2" only after a banner reply parsed at least one item.
				// Otherwise the whole banner frame is hidden, while the search box and shortcuts
				// still work.
				if (getPreference("mjpanduanbanner").equals("2")) {
					layout.setVisibility(View.VISIBLE);
					// Marks that a banner has been shown, so onResume and onHiddenChanged restart
					// autoplay from then on. Nothing in this class sets it back.
					savePreferences("mjpanduantiaodong", "1");
					// The new adapter copies bannerList now, so its page count matches pageCount
					// computed a few lines below.
					bannerAdapter = new ViewPagerAdapter(getActivity());
					// onCreateView resets jiuyici to "1", so only the first bind of row 0 per view
					// starts the timer here. Later rebinds rely on the task already scheduled, or
					// on onResume and onHiddenChanged.
					if (getPreference("jiuyici").equals("1")) {
						bannerStartPlay();
						savePreferences("jiuyici", "2");
					}
					DisplayMetrics dm = new DisplayMetrics();
					((Activity) context).getWindowManager()
							.getDefaultDisplay().getMetrics(dm);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
							.getLayoutParams();
					// Keeps a 720:280 aspect ratio. On a 1080-pixel-wide screen the height is 1080
					// / 720.0 * 280 = 420 pixels; on a 720-pixel screen it is exactly 280.
					params.height = (int) ((dm.widthPixels / 720.0) * 280);
					layout.setLayoutParams(params);
					pageCount = bannerList.size();
					// A single banner gets no page indicator: the dot container is hidden for one
					// item and shown for two or more.
					if (bannerList.size() > 1) {
						group.setVisibility(View.VISIBLE);
					} else {
						group.setVisibility(View.GONE);
					}
					// One dot per banner, added with a 10-pixel left margin. The dots go into the
					// group of this freshly inflated row, so a rebind cannot stack extra dots.
					final ImageView[] imageViews = new ImageView[pageCount];
					for (int i = 0; i < pageCount; i++) {
						LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						dotParams.setMargins(10, 0, 0, 0);
						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
						imageViews[i] = imageView;
						// Dot 0 starts with page_indicator_unfocused and the rest with
						// page_indicator_focused, the same assignment onPageSelected makes for
						// position 0.
						if (i == 0) {
							imageViews[i]
									.setBackgroundResource(R.drawable.page_indicator_unfocused);
						} else {
							imageViews[i]
									.setBackgroundResource(R.drawable.page_indicator_focused);
						}
						group.addView(imageViews[i], dotParams);
					}
					mViewPager.setAdapter(bannerAdapter);
					mViewPager
							.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
								// The selected position's dot gets page_indicator_unfocused and
								// every other dot gets page_indicator_focused. For example,
								// selecting page 2 of 3 marks dot 2 one way and dots 0 and 1 the
								// other.
								@Override
								public void onPageSelected(int position) {
									for (int i = 0; i < imageViews.length; i++) {
										imageViews[position]
												.setBackgroundResource(R.drawable.page_indicator_unfocused);
										if (position != i) {
											imageViews[i]
													.setBackgroundResource(R.drawable.page_indicator_focused);
										}
									}
								}

								@Override
								public void onPageScrolled(int arg0,
										float arg1, int arg2) {

								}

								@Override
								public void onPageScrollStateChanged(int arg0) {

								}
							});
				} else {
					// GONE rather than INVISIBLE, so the empty frame takes no space in the row.
					layout.setVisibility(View.GONE);
				}
				// The search box and the three shortcut images each open a fixed activity with the
				// same slide transition.
				ll_search.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SousuoActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				iv_goods.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewSharegetActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				// iv_huodong and the more link of row 3 both open QianhuodongActivity.
				iv_huodong.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent fanxian = new Intent(getActivity(),
								QianhuodongActivity.class);
						startActivity(fanxian);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				iv_shopping.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewgoumaiActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});

			}

			// Row 1 fills up to four cells from the first four shareList items. Cells beyond the
			// list size are hidden, and items past the fourth are not shown here.
			if (position == 1) {
				v = View.inflate(context, R.layout.layout_new_first_item1, null);
				LinearLayout ll_more_fenxiang = (LinearLayout) v
						.findViewById(R.id.ll_more_fenxiang);
				LinearLayout ll_fenxiang_first = (LinearLayout) v
						.findViewById(R.id.ll_fenxiang_first);
				ImageView iv_fenxiang_first = (ImageView) v
						.findViewById(R.id.iv_fenxiang_first);
				TextView tv_fenxiang_title_first = (TextView) v
						.findViewById(R.id.tv_fenxiang_title_first);
				TextView tv_fenxiang_jine_first = (TextView) v.findViewById(R.id.tv_fenxiang_jine_first);
				LinearLayout ll_fenxiang_second = (LinearLayout) v
						.findViewById(R.id.ll_fenxiang_second);
				ImageView iv_fenxiang_second = (ImageView) v
						.findViewById(R.id.iv_fenxiang_second);
				TextView tv_fenxiang_title_second = (TextView) v
						.findViewById(R.id.tv_fenxiang_title_second);
				TextView tv_fenxiang_jine_second = (TextView) v.findViewById(R.id.tv_fenxiang_jine_second);
				LinearLayout ll_fenxiang_third_fourth = (LinearLayout) v
						.findViewById(R.id.ll_fenxiang_third_fourth);
				LinearLayout ll_fenxiang_third = (LinearLayout) v
						.findViewById(R.id.ll_fenxiang_third);
				ImageView iv_fenxiang_third = (ImageView) v
						.findViewById(R.id.iv_fenxiang_third);
				TextView tv_fenxiang_title_third = (TextView) v
						.findViewById(R.id.tv_fenxiang_title_third);
				TextView tv_fenxiang_jine_third = (TextView) v.findViewById(R.id.tv_fenxiang_jine_third);
				LinearLayout ll_fenxiang_fourth = (LinearLayout) v
						.findViewById(R.id.ll_fenxiang_fourth);
				ImageView iv_fenxiang_fourth = (ImageView) v
						.findViewById(R.id.iv_fenxiang_fourth);
				TextView tv_fenxiang_title_fourth = (TextView) v
						.findViewById(R.id.tv_fenxiang_title_fourth);
				TextView tv_fenxiang_jine_fourth = (TextView) v.findViewById(R.id.tv_fenxiang_jine_fourth);
				// Every cell starts with the mjditu placeholder, and a cell with no item keeps it.
				iv_fenxiang_first.setImageResource(R.drawable.mjditu);
				iv_fenxiang_second.setImageResource(R.drawable.mjditu);
				iv_fenxiang_third.setImageResource(R.drawable.mjditu);
				iv_fenxiang_fourth.setImageResource(R.drawable.mjditu);
				// Visibility by item count. 0 or 1 items show only the first cell, with the second
				// INVISIBLE so it keeps its space. 2 items show the top pair. 3 items show both
				// rows, with the fourth INVISIBLE. 4 or more show all four. The second row is GONE
				// below 3 items.
				if (shareList.size() <= 1 ) {
					ll_fenxiang_third_fourth.setVisibility(View.GONE);
					ll_fenxiang_first.setVisibility(View.VISIBLE);
					ll_fenxiang_fourth.setVisibility(View.GONE);
					ll_fenxiang_third.setVisibility(View.GONE);
					ll_fenxiang_second.setVisibility(View.INVISIBLE);
				} else if(shareList.size() <= 2 ){
					ll_fenxiang_third_fourth.setVisibility(View.GONE);
					ll_fenxiang_first.setVisibility(View.VISIBLE);
					ll_fenxiang_fourth.setVisibility(View.GONE);
					ll_fenxiang_third.setVisibility(View.GONE);
					ll_fenxiang_second.setVisibility(View.VISIBLE);
				}
				else if(shareList.size() <= 3 ){
					ll_fenxiang_third_fourth.setVisibility(View.VISIBLE);
					ll_fenxiang_first.setVisibility(View.VISIBLE);
					ll_fenxiang_fourth.setVisibility(View.INVISIBLE);
					ll_fenxiang_third.setVisibility(View.VISIBLE);
					ll_fenxiang_second.setVisibility(View.VISIBLE);
				}
				else {
					ll_fenxiang_third_fourth.setVisibility(View.VISIBLE);
					ll_fenxiang_first.setVisibility(View.VISIBLE);
					ll_fenxiang_fourth.setVisibility(View.VISIBLE);
					ll_fenxiang_third.setVisibility(View.VISIBLE);
					ll_fenxiang_second.setVisibility(View.VISIBLE);
				}
				// Each cell is filled only when the list reaches its index, so a list of 2 fills
				// the first two cells and leaves the other two untouched.
				if (shareList.size() >= 1) {
					First_Sharegoods_Info goodsInfo = new First_Sharegoods_Info();
					goodsInfo = (First_Sharegoods_Info) shareList.get(0);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_fenxiang_first, options);
					tv_fenxiang_title_first.setText(goodsInfo.getIndex_title());
					// The amount is prefixed with a full-width yen sign and printed exactly as
					// getRebate_money returns it.
					tv_fenxiang_jine_first.setText("￥"+goodsInfo.getRebate_money());
				}
				if (shareList.size() >= 2) {
					First_Sharegoods_Info goodsInfo = new First_Sharegoods_Info();
					goodsInfo = (First_Sharegoods_Info) shareList.get(1);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_fenxiang_second, options);
					tv_fenxiang_title_second.setText(goodsInfo.getIndex_title());
					tv_fenxiang_jine_second.setText("￥"+goodsInfo.getRebate_money());
				}
				if (shareList.size() >= 3) {
					First_Sharegoods_Info goodsInfo = new First_Sharegoods_Info();
					goodsInfo = (First_Sharegoods_Info) shareList.get(2);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_fenxiang_third, options);
					tv_fenxiang_title_third.setText(goodsInfo.getIndex_title());
					tv_fenxiang_jine_third.setText("￥"+goodsInfo.getRebate_money());
				}
				if (shareList.size() >= 4) {
					First_Sharegoods_Info goodsInfo = new First_Sharegoods_Info();
					goodsInfo = (First_Sharegoods_Info) shareList.get(3);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_fenxiang_fourth, options);
					tv_fenxiang_title_fourth.setText(goodsInfo.getIndex_title());
					tv_fenxiang_jine_fourth.setText("￥"+goodsInfo.getRebate_money());
				}
				// Each cell's listener reads shareList at a fixed index when clicked. It builds
				// share data from that item's share_* fields and opens its details_url in
				// WebActivity with sharetype "4". Because the read happens at click time, it uses
				// whatever list the field holds then.
				ll_fenxiang_first.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_Sharegoods_Info mhInfo = new First_Sharegoods_Info();
						mhInfo = (First_Sharegoods_Info) shareList.get(0);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "taobao";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "taobao");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						savePreferences("sharetype", "4");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				// Identical to the first cell's listener except for the index; the four listeners
				// differ only in reading index 0 to 3.
				ll_fenxiang_second.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_Sharegoods_Info mhInfo = new First_Sharegoods_Info();
						mhInfo = (First_Sharegoods_Info) shareList.get(1);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "taobao";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "taobao");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						savePreferences("sharetype", "4");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_fenxiang_third.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_Sharegoods_Info mhInfo = new First_Sharegoods_Info();
						mhInfo = (First_Sharegoods_Info) shareList.get(2);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "taobao";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "taobao");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						savePreferences("sharetype", "4");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_fenxiang_fourth.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_Sharegoods_Info mhInfo = new First_Sharegoods_Info();
						mhInfo = (First_Sharegoods_Info) shareList.get(3);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "taobao";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "taobao");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						savePreferences("sharetype", "4");
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				// The header link opens NewSharegetActivity, the same screen as the iv_goods
				// shortcut in row 0.
				ll_more_fenxiang.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewSharegetActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
			}
			// Row 2 repeats row 1's visibility and fill rules for buyList. Its cells show
			// index_description as the title, and clicks open WebActivity with type "1", sharetype
			// "1" and the store name as the page title.
			if (position == 2) {
				v = View.inflate(context, R.layout.layout_new_first_item2, null);
				TextView tv_zhanpianyi = (TextView) v.findViewById(R.id.tv_zhanpianyi);
				LinearLayout ll_more_goumai = (LinearLayout) v
						.findViewById(R.id.ll_more_goumai);
				LinearLayout ll_goumai_first = (LinearLayout) v
						.findViewById(R.id.ll_goumai_first);
				ImageView iv_goumai_first = (ImageView) v
						.findViewById(R.id.iv_goumai_first);
				TextView tv_goumai_title_first = (TextView) v
						.findViewById(R.id.tv_goumai_title_first);
				TextView tv_goumai_jine_first = (TextView) v.findViewById(R.id.tv_goumai_jine_first);
				LinearLayout ll_goumai_second = (LinearLayout) v
						.findViewById(R.id.ll_goumai_second);
				ImageView iv_goumai_second = (ImageView) v
						.findViewById(R.id.iv_goumai_second);
				TextView tv_goumai_title_second = (TextView) v
						.findViewById(R.id.tv_goumai_title_second);
				TextView tv_goumai_jine_second = (TextView) v.findViewById(R.id.tv_goumai_jine_second);
				LinearLayout ll_goumai_third_fourth = (LinearLayout) v
						.findViewById(R.id.ll_goumai_third_fourth);
				LinearLayout ll_goumai_third = (LinearLayout) v
						.findViewById(R.id.ll_goumai_third);
				ImageView iv_goumai_third = (ImageView) v
						.findViewById(R.id.iv_goumai_third);
				TextView tv_goumai_title_third = (TextView) v
						.findViewById(R.id.tv_goumai_title_third);
				TextView tv_goumai_jine_third = (TextView) v.findViewById(R.id.tv_goumai_jine_third);
				LinearLayout ll_goumai_fourth = (LinearLayout) v
						.findViewById(R.id.ll_goumai_fourth);
				ImageView iv_goumai_fourth = (ImageView) v
						.findViewById(R.id.iv_goumai_fourth);
				TextView tv_goumai_title_fourth = (TextView) v
						.findViewById(R.id.tv_goumai_title_fourth);
				TextView tv_goumai_jine_fourth = (TextView) v.findViewById(R.id.tv_goumai_jine_fourth);
				iv_goumai_first.setImageResource(R.drawable.mjditu);
				iv_goumai_second.setImageResource(R.drawable.mjditu);
				iv_goumai_third.setImageResource(R.drawable.mjditu);
				iv_goumai_fourth.setImageResource(R.drawable.mjditu);
				// The header text is set in code rather than taken from the layout.
				tv_zhanpianyi.setText("占\"便宜\"到手软");
				if (buyList.size() <= 1 ) {
					ll_goumai_third_fourth.setVisibility(View.GONE);
					ll_goumai_first.setVisibility(View.VISIBLE);
					ll_goumai_fourth.setVisibility(View.GONE);
					ll_goumai_third.setVisibility(View.GONE);
					ll_goumai_second.setVisibility(View.INVISIBLE);
				} else if(buyList.size() <= 2 ){
					ll_goumai_third_fourth.setVisibility(View.GONE);
					ll_goumai_first.setVisibility(View.VISIBLE);
					ll_goumai_fourth.setVisibility(View.GONE);
					ll_goumai_third.setVisibility(View.GONE);
					ll_goumai_second.setVisibility(View.VISIBLE);
				}
				else if(buyList.size() <= 3 ){
					ll_goumai_third_fourth.setVisibility(View.VISIBLE);
					ll_goumai_first.setVisibility(View.VISIBLE);
					ll_goumai_fourth.setVisibility(View.INVISIBLE);
					ll_goumai_third.setVisibility(View.VISIBLE);
					ll_goumai_second.setVisibility(View.VISIBLE);
				}
				else {
					ll_goumai_third_fourth.setVisibility(View.VISIBLE);
					ll_goumai_first.setVisibility(View.VISIBLE);
					ll_goumai_fourth.setVisibility(View.VISIBLE);
					ll_goumai_third.setVisibility(View.VISIBLE);
					ll_goumai_second.setVisibility(View.VISIBLE);
				}
				if (buyList.size() >= 1) {
					First_buyGoods_info goodsInfo = new First_buyGoods_info();
					goodsInfo = (First_buyGoods_info) buyList.get(0);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_goumai_first, options);
					tv_goumai_title_first.setText(goodsInfo
							.getIndex_description());
					tv_goumai_jine_first.setText("￥"+goodsInfo.getRebate_money());
				}
				if (buyList.size() >= 2) {
					First_buyGoods_info goodsInfo = new First_buyGoods_info();
					goodsInfo = (First_buyGoods_info) buyList.get(1);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_goumai_second, options);
					tv_goumai_title_second.setText(goodsInfo
							.getIndex_description());
					tv_goumai_jine_second.setText("￥"+goodsInfo.getRebate_money());
				}
				if (buyList.size() >= 3) {
					First_buyGoods_info goodsInfo = new First_buyGoods_info();
					goodsInfo = (First_buyGoods_info) buyList.get(2);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_goumai_third, options);
					tv_goumai_title_third.setText(goodsInfo
							.getIndex_description());
					tv_goumai_jine_third.setText("￥"+goodsInfo.getRebate_money());
				}
				if (buyList.size() >= 4) {
					First_buyGoods_info goodsInfo = new First_buyGoods_info();
					goodsInfo = (First_buyGoods_info) buyList.get(3);
					imageLoader.displayImage(goodsInfo.getIndex_image(),
							iv_goumai_fourth, options);
					tv_goumai_title_fourth.setText(goodsInfo
							.getIndex_description());
					tv_goumai_jine_fourth.setText("￥"+goodsInfo.getRebate_money());
				}
				// Buy-cell clicks label the source "goods" and pass store_name as the page title,
				// where the share cells use index_title.
				ll_goumai_first.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_buyGoods_info mGoodsInfo = new First_buyGoods_info();
						mGoodsInfo = (First_buyGoods_info) buyList.get(0);
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "goods";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title", mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_goumai_second.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_buyGoods_info mGoodsInfo = new First_buyGoods_info();
						mGoodsInfo = (First_buyGoods_info) buyList.get(1);
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "goods";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title", mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_goumai_third.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_buyGoods_info mGoodsInfo = new First_buyGoods_info();
						mGoodsInfo = (First_buyGoods_info) buyList.get(2);
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "goods";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title", mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_goumai_fourth.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_buyGoods_info mGoodsInfo = new First_buyGoods_info();
						mGoodsInfo = (First_buyGoods_info) buyList.get(3);
						ShareInfo info = new ShareInfo();
						info.setDesc(mGoodsInfo.getShare_desc());
						info.setTitle(mGoodsInfo.getShare_title());
						info.setImg(mGoodsInfo.getShare_image());
						info.setLink(mGoodsInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "goods";
						SplashActivity.source_id=mGoodsInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mGoodsInfo.getDetails_url());
						intent.putExtra("title", mGoodsInfo.getStore_name());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "1");
						intent.putExtra("iffav", mGoodsInfo.getIf_fav());
						intent.putExtra("id", mGoodsInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_more_goumai.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								NewgoumaiActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
			}

			// Row 3 exists only when clickList is nonempty, matching getCount. It shows up to
			// three cells, with mj_banner as the placeholder image.
			if (clickList.size()>0&&position==3) {
				v = View.inflate(context, R.layout.layout_new_first_item3, null);
				LinearLayout ll_click_more = (LinearLayout) v
						.findViewById(R.id.ll_click_more);
				LinearLayout ll_dianji_first = (LinearLayout) v
						.findViewById(R.id.ll_dianji_first);
				ImageView iv_dianji_first = (ImageView) v
						.findViewById(R.id.iv_dianji_first);
				TextView tv_dianji_first = (TextView) v
						.findViewById(R.id.tv_dianji_first);
				LinearLayout ll_dianji_second = (LinearLayout) v
						.findViewById(R.id.ll_dianji_second);
				ImageView iv_dianji_second = (ImageView) v
						.findViewById(R.id.iv_dianji_second);
				TextView tv_dianji_second = (TextView) v
						.findViewById(R.id.tv_dianji_second);
				LinearLayout ll_dianji_third = (LinearLayout) v
						.findViewById(R.id.ll_dianji_third);
				ImageView iv_dianji_third = (ImageView) v
						.findViewById(R.id.iv_dianji_third);
				TextView tv_dianji_third = (TextView) v
						.findViewById(R.id.tv_dianji_third);
				iv_dianji_first.setImageResource(R.drawable.mj_banner);
				iv_dianji_second.setImageResource(R.drawable.mj_banner);
				iv_dianji_third.setImageResource(R.drawable.mj_banner);
				// 1 item shows only the first cell, 2 items show two, and 3 or more show all
				// three. This block never hides the first cell.
				if (clickList.size() <= 1) {
					ll_dianji_second.setVisibility(View.GONE);
					ll_dianji_third.setVisibility(View.GONE);
				} else if (clickList.size() <= 2) {
					ll_dianji_second.setVisibility(View.VISIBLE);
					ll_dianji_third.setVisibility(View.GONE);
				} else {
					ll_dianji_second.setVisibility(View.VISIBLE);
					ll_dianji_third.setVisibility(View.VISIBLE);
				}
				if (clickList.size() >= 1) {
					First_click_info goodsInfo = new First_click_info();
					goodsInfo = (First_click_info) clickList.get(0);
					imageLoader1.displayImage(goodsInfo.getIndex_image(),
							iv_dianji_first, options1);
					// The caption is a fixed prefix, then a full-width yen sign, then the rebate
					// amount.
					tv_dianji_first.setText("点击赚:"+"￥"+goodsInfo.getRebate_money());
				}
				if (clickList.size() >= 2) {
					First_click_info goodsInfo = new First_click_info();
					goodsInfo = (First_click_info) clickList.get(1);
					imageLoader1.displayImage(goodsInfo.getIndex_image(),
							iv_dianji_second, options1);
					tv_dianji_second.setText("点击赚:"+"￥"+goodsInfo.getRebate_money());
				}
				if (clickList.size() >= 3) {
					First_click_info goodsInfo = new First_click_info();
					goodsInfo = (First_click_info) clickList.get(2);
					imageLoader1.displayImage(goodsInfo.getIndex_image(),
							iv_dianji_third, options1);
					tv_dianji_third.setText("点击赚:"+"￥"+goodsInfo.getRebate_money());
				} 
				// The more link opens QianhuodongActivity, the same screen as the iv_huodong
				// shortcut.
				ll_click_more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent fanxian = new Intent(getActivity(),
								QianhuodongActivity.class);
						startActivity(fanxian);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				// Click cells open WebActivity with type "1", label the source "event" and set
				// sharetype "3", the same values the type "3" banner uses.
				ll_dianji_first.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_click_info mhInfo = new First_click_info();
						mhInfo = (First_click_info) clickList.get(0);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "event";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "3");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_dianji_second.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_click_info mhInfo = new First_click_info();
						mhInfo = (First_click_info) clickList.get(1);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "event";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "3");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
				ll_dianji_third.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						First_click_info mhInfo = new First_click_info();
						mhInfo = (First_click_info) clickList.get(2);
						ShareInfo info = new ShareInfo();
						info.setDesc(mhInfo.getShare_desc());
						info.setTitle(mhInfo.getShare_title());
						info.setImg(mhInfo.getShare_image());
						info.setLink(mhInfo.getShare_url());
						SplashActivity.dInfo = info;
						SplashActivity.source = "event";
						SplashActivity.source_id=mhInfo.getIndex_id();
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("url", mhInfo.getDetails_url());
						intent.putExtra("title", mhInfo.getIndex_title());
						intent.putExtra("type", "1");
						savePreferences("sharetype", "3");
						intent.putExtra("iffav", mhInfo.getIf_fav());
						intent.putExtra("id", mhInfo.getIndex_id());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				});
			}
			return v;
		}

	}

	// banner
	class BannerTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread every 5 seconds. It only computes the next page and hands
		 * it to handler, because the pager must be changed on the thread that owns its views.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			// Nothing happens with 0 or 1 banners, or before row 0 has created a pager.
			if (bannerList.size() > 1) {
				if (mViewPager != null) {
					int currentIndex = mViewPager.getCurrentItem();
					// Wraps from the last page to the first: with 3 banners, page 2 goes to 0 and
					// page 1 goes to 2. The bound comes from bannerList at this moment, not from
					// the pager's adapter.
					if (currentIndex == (bannerList.size() - 1)) {
						msg.what = 0;
					} else {
						msg.what = currentIndex + 1;
					}
					handler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Cancels only the current task; the Timer thread keeps running for a later bannerStartPlay.
	 */
	public void bannerStopPlay() {
		if (bannerTimerTask != null) {
			bannerTimerTask.cancel();
		}
	}

	/**
	 * A TimerTask can be scheduled only once, so each call cancels the old task and schedules a
	 * new one. The first page change comes 5 seconds after the call and then every 5 seconds, and
	 * two calls in a row leave a single task running.
	 */
	public void bannerStartPlay() {
		if (bannerTimer != null) {
			if (bannerTimerTask != null) {
				bannerTimerTask.cancel();
			}
			bannerTimerTask = new BannerTimerTask();
			bannerTimer.schedule(bannerTimerTask, 5000, 5000);
		}
	}

	/**
	 * Logged in means the stored userid and mobile are both non-empty and mobile is not "0". Unset
	 * keys read back as empty and count as logged out.
	 */
	public boolean isLogin() {
		String uid = getPreference("userid");
		String mobile = getPreference("mobile");
		if (uid == null || uid.length() <= 0 || mobile.equals("0")
				|| mobile == null || mobile.length() <= 0
				|| mobile.equals("0")) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * commit writes synchronously and returns whether the write succeeded; both savePreferences
	 * overloads work this way on the "mijian" file.
	 */
	public boolean savePreferences(String key, int value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	/**
	 * Each getter returns its default for a missing key: 0 here, "" for strings and false for
	 * booleans.
	 */
	public int getPreferenceInt(String key) {
		return sharedPreferences.getInt(key, 0);
	}
	public String getPreference(String key) {
		return sharedPreferences.getString(key, "");
	}

	public Boolean getPreferenceBoolean(String key) {
		return sharedPreferences.getBoolean(key, false);
	}

	public boolean savePreferences(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. BannerTimerTask posts page
	 * numbers here so that setCurrentItem runs on that thread, against the newest mViewPager.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the target page index, not a message type.
			mViewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		};
	};

	/**
	 * Dispatches on msg.what: 0 is the version reply, 2 the banner reply, 3 the index-section
	 * reply, 11 no network during pull-to-refresh, 111 a failed banner request, 4 a failed
	 * index-section request, and 222 the category reply. Only requests whose errors are handled
	 * send codes for them.
	 */
	private Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Version reply. It acts only on error_code "0000" and a non-empty version. versionUrl
			// is stored before the dialog opens so that downLoadApk can read it when the user
			// confirms.
			if (msg.what == 0) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {
						String newversion = j.getString("version");
						if (!(newversion.equals("")) && newversion != null) {
							// The versions are compared part by part, so "1.10" is newer than
							// "1.9". The dialog appears only when Arith1.compare returns true for
							// (current, new).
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
			// Banner reply. Every outcome records mjpanduanbanner ("2" only for a non-empty parsed
			// list) and then starts NamesThread, even when parsing throws. Only a lost connection
			// ends the chain here.
			if (msg.what == 2) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {
						// An empty string or the literal "[]" counts as no banners and skips the
						// parser.
						String banners = j.getString("banners");
						if ((!banners.equals("")) && banners != null
								&& (!banners.equals("[]"))) {
							// The field is replaced by the parser's new list, not filled in place.
							// The timer reads the field each time; the banner adapter keeps its own
							// copy until case 3 builds the new pager.
							bannerList.clear();
							bannerList = ParseJsonCommon.parseJsonData(banners,
									BannerfirstInfo_new.class);
							if (bannerList.size() > 0) {
								savePreferences("mjpanduanbanner", "2");
							} else {
								savePreferences("mjpanduanbanner", "1");
							}
						} else {
							savePreferences("mjpanduanbanner", "1");
						}
					} else {
						savePreferences("mjpanduanbanner", "1");
					}
					// Connectivity is checked again because it may have dropped before the reply
					// arrived. In that case the dialog closes and the empty view shows instead of
					// the second request starting.
					if (getNetConnection()) {
						new NamesThread().start();
					} else {
						CustomProgressDialog.stopProgressDialog();
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// On a parse error the banner stays hidden and the index-section request still
					// runs, so the grids can load without banners.
					e.printStackTrace();
					savePreferences("mjpanduanbanner", "1");
					new NamesThread().start();
				}
			}
			// Index-section reply. The three lists are replaced together and a new MyAdapter is
			// set, which rebuilds every row, including the banner pager, from the current
			// bannerList.
			if (msg.what == 3) {
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {
						String sharegoods = j.getString("share");
						String buygoods = j.getString("buy");
						String clickgoods = j.getString("click");
						shareList.clear();
						buyList.clear();
						clickList.clear();
						shareList = ParseJsonCommon.parseJsonData(sharegoods,
								First_Sharegoods_Info.class);
						buyList = ParseJsonCommon.parseJsonData(buygoods,
								First_buyGoods_info.class);
						clickList = ParseJsonCommon.parseJsonData(clickgoods,
								First_click_info.class);
						// The list is shown only when both share and buy items exist; click items
						// alone do not count. The adapter is set even when the empty view is
						// shown.
						if (buyList.size() > 0 && shareList.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							ll_empty.setVisibility(View.GONE);
						} else {
							listView.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
						}
						// Setting a new adapter also refreshes options and options1 through its
						// constructor before the list asks for views.
						adapter = new MyAdapter(getActivity());
						listView.setAdapter(adapter);
						// The success, error and exception paths all stop the refresh animation
						// and stamp the refresh time, so a pull does not keep spinning after this
						// reply.
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());// 设置刷新时间
					} else {
						listView.setVisibility(View.GONE);
						ll_empty.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), "数据返回错误!",
								Toast.LENGTH_SHORT).show();
						listView.stopRefresh();
						listView.setRefreshTime(new Date().toLocaleString());// 设置刷新时间
					}
				} catch (Exception e) {
					e.printStackTrace();
					listView.setVisibility(View.GONE);
					ll_empty.setVisibility(View.VISIBLE);
					Toast.makeText(getActivity(), "数据返回错误!",
							Toast.LENGTH_SHORT).show();
					listView.stopRefresh();
					listView.setRefreshTime(new Date().toLocaleString());// 设置刷新时间
				} finally {
					// Runs for every case 3 outcome and closes the dialog opened in onCreateView
					// or by the retry click.
					CustomProgressDialog.stopProgressDialog();
				}
			}

			// Sent by the refresh worker when no network is found; the list keeps its current
			// content.
			if (msg.what == 11) {
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!",
						Toast.LENGTH_SHORT).show();
				listView.stopRefresh();
			}
			// A failed banner request (111) or index-section request (4) hides the list and shows
			// the empty view, whose retry text restarts the chain.
			if (msg.what == 111 || msg.what == 4) {
				listView.stopRefresh();
				listView.setVisibility(View.GONE);
				ll_empty.setVisibility(View.VISIBLE);
				CustomProgressDialog.stopProgressDialog();
			}
			// Category reply. It replaces the static typeList only on error_code "0000". Other
			// outcomes leave the list unchanged, so an empty list causes another request on the
			// next resume or show.
			if (msg.what == 222) {	
				try {
					JSONObject j = new JSONObject((String) msg.obj);
					if (j.getString("error_code").equals("0000")) {	
						String goods_class = j.getString("goods_class");
						typeList.clear();
						typeList = ParseJsonCommon.parseJsonData(goods_class,
								Goods_class.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	// 检测是否有网络链接
	public boolean getNetConnection() {
		// Requires the fragment to be attached, since isConnectInternet reads the activity's
		// ConnectivityManager.
		return isConnectInternet();
	}

	/**
	 * Reports whether the active network is available; having no active network gives false.
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) { // 注意，这个判断一定要的哦，要不会出错
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * Filled by case 0 from the reply's url field and read by downLoadApk on its worker thread.
	 */
	public String versionUrl = "";

	// 提示版本升级dialog
	@SuppressWarnings("deprecation")
	public void showUpdataDialog(String newVersion, String force, String description) {
		// Builds the update dialog: the title carries the new version, the body the server's
		// description, and the confirm button starts the download.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A non-cancelable dialog ignores back presses and outside touches, so when force is not
		// "0", confirming is the only way out.
		builder.setCancelable(false);
		builder.setTitle("发现新版本V" + newVersion);
		builder.setMessage(description);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		// Only force "0" adds the back button; any other value, including an unexpected one, makes
		// the update mandatory.
		if (force.equals("0")) {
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
	 * Starts page tracking with MobclickAgent. When MainActivity.type is 1, it restarts autoplay
	 * if a banner has been shown and reloads categories if none are loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Fragment1_new");
		if (MainActivity.type == 1) {
			if (getPreference("mjpanduantiaodong").equals("1")) {
				bannerStartPlay();
			}
			if (typeList.size() <= 0) {
				if (getNetConnection()) {
					new TypeThread().start();
				}
			}
		}
	}

	/**
	 * A fragment switched with show and hide gets no onResume or onPause for the switch. This
	 * callback repeats onResume's restart when the fragment is shown and stops autoplay when it is
	 * hidden.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (MainActivity.type == 1) {
				if (getPreference("mjpanduantiaodong").equals("1")) {
					bannerStartPlay();
				}
				if (typeList.size() <= 0) {
					if (getNetConnection()) {
						new TypeThread().start();
					}
				}
			}
		} else {
			bannerStopPlay();
		}
	}

	// Autoplay stops while the tab is not seen; onResume and onHiddenChanged start it again.
	@Override
	public void onPause() {
		super.onPause();
		bannerStopPlay();
	}

	// onCreateView makes a new Timer for the new view, so the old one's thread ends here.
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		bannerTimer.cancel();
	}

	/* 下载apk */
	private void downLoadApk() {
		// Shows a horizontal progress dialog, then downloads, checks the signature and starts the
		// install on a new thread. Any failure, including a signature mismatch, ends in the
		// failure toast.
		final ProgressDialog pd; // 进度条对话框
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// DownFile receives the url stored by case 0 together with the progress
					// dialog.
					File file = DownFile.getFileFromServer(versionUrl, pd);
					// Unless the file's signers match this app's, the file is deleted and the
					// install is refused; the thrown exception leads to the failure toast.
					if (!isSignedLikeThisApp(file)) {
						file.delete();
						throw new Exception("apk signature mismatch");
					}
					// Waits 2 seconds after a passed check before starting the installer.
					sleep(2000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					// Toast needs the UI thread
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "下载失败！", Toast.LENGTH_SHORT)
									.show();
						}
					});
					pd.dismiss();
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns true only when the archive parses, names this app's package and has exactly the same
	 * signer set as the installed app. A null file or any missing data gives false.
	 */
	private boolean isSignedLikeThisApp(File file) throws Exception {
		if (file == null) {
			return false;
		}
		PackageManager pm = getActivity().getPackageManager();
		String pkg = getActivity().getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !pkg.equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(pkg,
				PackageManager.GET_SIGNATURES);
		if (installed.signatures == null) {
			return false;
		}
		// Compares as sets, so order is ignored but every signer must appear on both sides.
		// Archive {A} against installed {A, B} fails, while {B, A} against {A, B} passes.
		return new HashSet<Signature>(Arrays.asList(archive.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
	}

	/**
	 * Hands the file to an activity that handles ACTION_VIEW for the APK MIME type. This class
	 * does not wait for or read any result.
	 */
	private void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * The retry text restarts the banner chain and, if categories are missing, their request too.
	 * Without a network it keeps the empty view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_chongshi:
			if (getNetConnection()) {
				CustomProgressDialog
						.createDialog(getActivity(), R.string.mjload);
				new BannerThread().start();
				if (typeList.size() <= 0) {
					if (getNetConnection()) {
						new TypeThread().start();
					}
				}
			} else {
				listView.setVisibility(View.GONE);
				ll_empty.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
	}
	/**分类*/
	private class TypeThread extends Thread {
		/**
		 * Category request. The body carries userid and gender, and HasSdk.setPublicfragment is
		 * called with "goods_class" and that JSON before posting to appurl. The reply goes to hd
		 * as 222.
		 */
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("goods_class", json, getActivity());
				// Failures here are only printed and no code reaches hd, so typeList stays as it
				// was.
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 222;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**** 首页下面段数据获取 ****/
	private class NamesThread extends Thread {

		/**
		 * Reads gender and userid on the creating thread, the handler's, so the request uses the
		 * values current when the banner reply was handled.
		 */
		public NamesThread() {
			gender = judgesex.getGender();
			userid = judgesex.judgeUserId();
		}

		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("app_index_sec", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				// Code 3 hands the raw reply to hd, which parses share, buy and click from it.
				msg.what = 3;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a network error, sends 4, which closes the dialog and
				// shows the empty view.
				hd.sendEmptyMessage(4);
			}
		}
	}

	/**** Banner数据获取 ****/
	private class BannerThread extends Thread {
		/**
		 * Banner request, started on first load, on pull-to-refresh and on retry. Its reply, code
		 * 2, is what starts NamesThread.
		 */
		@Override
		public void run() {
			super.run();
			try {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("app_banner", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// Code 111 closes the dialog and shows the empty view; NamesThread is not started
				// on this path.
				hd.sendEmptyMessage(111);
			}
		}
	}

	/**** 版本获取 ****/
	private class VersionThread extends Thread {
		/**
		 * Like NamesThread, reads gender and userid when constructed, here on the thread running
		 * onCreateView.
		 */
		public VersionThread() {
			gender = judgesex.getGender();
			userid = judgesex.judgeUserId();
		}

		@Override
		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				HasSdk.setPublicfragment("app_version", json, getActivity());
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				// Errors are only printed, so a failed check shows nothing to the user.
				msg.what = 0;
				msg.obj = jsonData;
				hd.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
