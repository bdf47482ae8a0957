/*
 * Builds the profile tab. It shows either a logged-in header, with the nickname and avatar read
 * from shared preferences, or login and register buttons, along with the size of an image cache
 * folder on external storage. Taps on its rows go to other screens, and several of them go to the
 * login screen instead when isLogin fails. Two worker threads post to the app endpoint and return
 * raw JSON to one Handler: VersionThread uses what 0 or 1 for the update check, and NamesThread
 * uses what 2 for the new-message flag. An accepted update is downloaded on another thread and
 * checked against the installed signature before it is installed.
 */
package com.talvirio.mijian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doublefi123.diary.widget.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.talvirio.mijian.shouchangfagment.ShouchangActivity;
import com.talvirio.mijian.utils.AndroidUtils;
import com.talvirio.mijian.utils.Arith1;
import com.talvirio.mijian.utils.CustomProgressDialog;
import com.talvirio.mijian.utils.DownFile;
import com.talvirio.mijian.utils.FileSizeUtil;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.utils.HttpConBase;
import com.talvirio.mijian.utils.IsPhone;
import com.talvirio.mijian.utils.JudgeSex;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

public class Fragment3 extends Fragment implements View.OnClickListener{

	/**
	 * Static, so every instance shares it and only the first onCreateView opens it. Every
	 * preference helper below dereferences it, so none of them may run before that first
	 * onCreateView.
	 */
	public static SharedPreferences sharedPreferences;
	private LinearLayout ll_wode_login,ll_loginname,ll_unlogin,
				ll_aboutus,ll_fanxianqianbao,ll_fanxiandingdan,ll_share,ll_lianxikefu,ll_gengxin,ll_yijianfankui_youmeng,
				ll_shouchang,ll_clearcache;
	private Button bt_login,bt_zhuce;
	private CircularImage ci_image;
	private TextView tv_nicheng,tv_version,tv_rongliang;
	JudgeSex judgesex;
	/**
	 * gender and userid are written by the constructors of both thread classes on the calling
	 * thread and read later in their run methods. Starting a second thread overwrites the values
	 * that a running thread will send.
	 */
	private String gender = "";
	private String userid = "";
	/**
	 * newversion receives the server's version string in the handler, and version holds the
	 * installed version name read in onCreateView. Arith1.compare compares the two.
	 */
	private String newversion = "1.0", version = "";
	/**
	 * Download address from the last reply that offered an update. It is read later by the worker
	 * thread in downLoadApk.
	 */
	private String versionUrl = "";
	FeedbackAgent agent;
	//imageloader对象
	protected ImageLoader imageLoader = ImageLoader.getInstance();		
	private DisplayImageOptions options;//展示图片
	
	 public static Fragment3 newInstance( ) {
	        return new Fragment3();
	 }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) { 
		 // Inflated with a null parent, so the layout's root layout parameters are not resolved
		 // against the container.
		 View view=inflater.inflate(R.layout.layout_wode, null);
		 ll_wode_login=(LinearLayout)view.findViewById(R.id.ll_wode_login);
		 ll_loginname=(LinearLayout) view.findViewById(R.id.ll_loginname);
		 ci_image=(CircularImage) view.findViewById(R.id.ci_image);
		 tv_nicheng=(TextView) view.findViewById(R.id.tv_nicheng);
		 ll_unlogin=(LinearLayout) view.findViewById(R.id.ll_unlogin);
		 bt_login=(Button)view.findViewById(R.id.bt_login);
		 bt_zhuce=(Button)view.findViewById(R.id.bt_zhuce);
		 tv_version=(TextView) view.findViewById(R.id.tv_version);
		 judgesex=new JudgeSex(getActivity());
		 ll_aboutus=(LinearLayout)view.findViewById(R.id.ll_aboutus);
		 ll_lianxikefu=(LinearLayout) view.findViewById(R.id.ll_lianxikefu);
		 ll_gengxin=(LinearLayout) view.findViewById(R.id.ll_gengxin);
		 ll_fanxiandingdan=(LinearLayout) view.findViewById(R.id.ll_fanxiandingdan);
		 ll_fanxianqianbao=(LinearLayout) view.findViewById(R.id.ll_fanxianqianbao);
		 ll_share=(LinearLayout) view.findViewById(R.id.ll_share);
		 ll_share.setOnClickListener(this);
		 ll_clearcache=(LinearLayout) view.findViewById(R.id.ll_clearcache);
		 ll_shouchang=(LinearLayout) view.findViewById(R.id.ll_shouchang);
		 tv_rongliang=(TextView) view.findViewById(R.id.tv_rongliang);
		 ll_yijianfankui_youmeng=(LinearLayout) view.findViewById(R.id.ll_yijianfankui_youmeng);
		 // sync is called as soon as the view is built, before the user taps the feedback row.
		 agent = new FeedbackAgent(getActivity());
		   agent.sync();
		 version = IsPhone.getAppVersionName(getActivity());
		 ll_clearcache.setOnClickListener(this);
		 ll_gengxin.setOnClickListener(this);
		 ll_aboutus.setOnClickListener(this);
		 ll_lianxikefu.setOnClickListener(this);
		 ll_fanxianqianbao.setOnClickListener(this);
		 ll_fanxiandingdan.setOnClickListener(this);
		 ll_shouchang.setOnClickListener(this);
		 ll_yijianfankui_youmeng.setOnClickListener(this);
		 if (sharedPreferences == null) {   		
	    		sharedPreferences = getActivity().getSharedPreferences(
	    				"mijian", Context.MODE_PRIVATE);
	    }
		 
		 ///图片加载器
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getActivity()).build();
			// Re-initialises the ImageLoader singleton on each view creation. The imageLoader
			// field refers to the same singleton, and it must be initialised before changeState
			// calls displayImage.
			ImageLoader.getInstance().init(config);

			// 显示图片的配置
			options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.wode_img)
					.showImageForEmptyUri(R.drawable.wode_img)
					.showImageOnFail(R.drawable.wode_img)
					.cacheInMemory()	
					.cacheOnDisc().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
							.build();

		 // Runs only after options is built, because the logged-in branch passes options to
		 // displayImage.
		 changeState();
		 tv_rongliang.setText(FileSizeUtil.getFileOrFilesSize("/mnt/sdcard/yiqi/mj",3)+"M");
		 ll_wode_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The header does nothing when logged out; the separate login and register
					// buttons handle that state.
					if(isLogin()){
					Intent it=new Intent(getActivity(),GerenMessageActivity.class);
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
					}
				}
			});
		 bt_zhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it=new Intent(getActivity(),ZhuceActivity.class);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			}
		});
		 bt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it=new Intent(getActivity(),LoginActivity.class);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			}
		});
		 return view;
	 }
	
	  @Override
	   public void onResume() {
		   super.onResume();
		   MobclickAgent.onPageStart("Fragment3");
		   // The refresh runs only while MainActivity.type equals 3. Otherwise resuming leaves the
		   // labels unchanged and skips the message query.
		   if (MainActivity.type == 3) {
			   tv_rongliang.setText(FileSizeUtil.getFileOrFilesSize("/mnt/sdcard/yiqi/mj",3)+"M");
			   changeState();
			   //查询是否有新消息
				if (isLogin() && getNetConnection()) {
					NamesThread namesThread = new NamesThread();
					namesThread.start();
				}	
			} 
	   }
	   
	   @Override
	   public void onHiddenChanged(boolean hidden) {
	   		super.onHiddenChanged(hidden);
			if (MainActivity.type == 3) {
				tv_rongliang.setText(FileSizeUtil.getFileOrFilesSize("/mnt/sdcard/yiqi/mj",3)+"M");
			    changeState();
				//查询是否有新消息
				if (isLogin() && getNetConnection()) {
					NamesThread namesThread = new NamesThread();
					namesThread.start();
				}	
			}
	    }
	   
	   @Override
	   public void onPause() {
		 super.onPause();
		 MobclickAgent.onPageEnd("Fragment3");		 
	   }
	   
	   /**
	    * Switches between the two header layouts. When logged out it resets the avatar to the
	    * default drawable, so a previous user's picture is not left on screen.
	    */
	   private void changeState(){
		   if(isLogin()){
			   ll_loginname.setVisibility(View.VISIBLE);
			   ll_unlogin.setVisibility(View.GONE);
			   tv_nicheng.setText(getPreference("nickname"));
			   imageLoader.displayImage(getPreference("avatar"),ci_image,options);			   
		   }else{
			   ll_loginname.setVisibility(View.GONE);
			   ll_unlogin.setVisibility(View.VISIBLE); 
			   ci_image.setImageDrawable(getResources().getDrawable(R.drawable.wode_img));
		   }
		   // The version label is set in both branches.
		   tv_version.setText("V "+IsPhone.getAppVersionName(getActivity()));
	   }
    /**
	  * 判断是否已经登录的方法
	  */
	  public boolean isLogin(){
		  // Missing keys come back as "" from getPreference, so a fresh install is logged out. A
		  // mobile value of "0" also counts as logged out, even when a userid is stored.
		  String uid=getPreference("userid");
		  String mobile = getPreference("mobile");
		  if(uid!=null&&uid.length()>0&&!mobile.equals("0")&&mobile!=null&&mobile.length()>0&&!mobile.equals("0"))
			{
				return true;
			}
			return false;
	  }
		
    /**
     * commit writes synchronously and returns whether the write reached storage.
     */
    public boolean savePreferences(String key, int value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, value);
		return editor.commit();
	  }
    
	/**
	 * Defaults when the key is missing: 0 here, "" for strings and false for booleans.
	 */
	public int getPreferenceInt(String key) {	
		return  sharedPreferences.getInt(key, 0);
	}
	
	public  String getPreference(String key) {	
		return  sharedPreferences.getString(key, "");
	}
	
	public  Boolean getPreferenceBoolean(String key) {	
		return  sharedPreferences.getBoolean(key, false);
	}
	
    public boolean savePreferences(String key, String value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	  }

	@Override
	public void onClick(View v) {
		// The share, collection, wallet and order rows all follow the same rule: they open their
		// screen when logged in and the login screen otherwise.
		switch (v.getId()) {	
		case R.id.ll_share: 
			   if(isLogin())
			   {
			       Intent share =new Intent(getActivity(),ShareAppActivity.class);
			       startActivity(share);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			   else
			   {
			       Intent login=new Intent(getActivity(),LoginActivity.class);
			       startActivity(login);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			 break; 
		case R.id.ll_shouchang:
			   if(isLogin())
			   {
			       Intent shouchang =new Intent(getActivity(),ShouchangActivity.class);
			       startActivity(shouchang);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			   else
			   {
			       Intent login=new Intent(getActivity(),LoginActivity.class);
			       startActivity(login);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			 break;
		case R.id.ll_fanxianqianbao:
			   if(isLogin())
			   {
			       Intent fanxian =new Intent(getActivity(),FanxianActivity.class);
			       startActivity(fanxian);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			   else
			   {
			       Intent login=new Intent(getActivity(),LoginActivity.class);
			       startActivity(login);
			       getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			   }
			 break;
		case R.id.ll_fanxiandingdan:
			if(isLogin())
			{
			      Intent fxit=new Intent(getActivity(),FanxiangminxiActivity.class);
				  startActivity(fxit);
				  getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			}
			else
			{
			  Intent login=new Intent(getActivity(),LoginActivity.class);
		      startActivity(login);
		      getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			}
		break;
		case R.id.ll_clearcache:
			showClearCacheDialog();
			break;
		case R.id.ll_gengxin:
			// Shows the progress dialog before the request starts. The handler dismisses it for
			// both what 0 and what 1.
			if (getNetConnection()) {
				CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
				VersionThread versionThread = new VersionThread();
		   		versionThread.start();
			}else{
				Toast.makeText(getActivity(), "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_yijianfankui_youmeng:
			agent.startFeedbackActivity();
			break;
		case R.id.ll_lianxikefu:
			// Opens a custom chat URI. If no installed app handles it, startActivity throws, and
			// the catch shows a toast asking the user to install the client.
			try {
				String	url="mqqwpa://im/chat?chat_type=wpa&uin=123456789";
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "请您先下载QQ手机客户端!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ll_aboutus:
			Intent it=new Intent(getActivity(),AboutMijianActivity.class);
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.to_right,R.anim.to_left);
			break;

		default:
			break;
		}
	}
	
	/**
	 * The handler is created when the fragment is constructed, so handleMessage runs on that
	 * thread's looper, and the toasts and dialogs shown there need it to be the main thread. what
	 * 0 carries a version reply, 1 a version request failure, and 2 a message-flag reply.
	 */
	private Handler ChongmingHandler = new Handler() {
   		//重写这个方法，在其中接收处理消息
		public void handleMessage(Message msg) {
			/*如果消息的状态码是0则代表服务器返回数据，根据解析规则解析*/
			if(msg.what==0){
				try {
					JSONObject j=new JSONObject((String)msg.obj);
   	  				String error=j.getString("error_code");
   	  				// Only "0000" counts as success. Any other code shows the failure toast, and a
   	  				// missing key throws into the catch with no toast.
   	  				if(error.equals("0000")){
   	  					       newversion=j.getString("version");
   	  					// An empty version string is treated as up to date.
   	  					if(!newversion.equals("")&&newversion!=null){
   	  					// An update is offered only when the installed version is strictly lower,
   	  					// part by part, for example 1.0 against 1.1 or 1.9 against 1.10. A part
   	  					// that is not a number throws, and the catch below shows no toast.
   	  					if(Arith1.compare(version, newversion))
   	  					{
   	  						versionUrl = j.getString("url");
							// The force value decides whether the dialog gets a dismiss button.
							// Only "0" adds one.
							showUpdataDialog(newversion, j.getString("force"), j.getString("description"));
   	  					}
   	  					else
       	  				{
       	  					Toast.makeText(getActivity(), "当前为最新版本!", Toast.LENGTH_SHORT).show();
       	  				}
   	  					}
   	  					else
   	  					{
   	  						Toast.makeText(getActivity(), "当前为最新版本!", Toast.LENGTH_SHORT).show();
   	  					}
   	  				}else{
   	  					Toast.makeText(getActivity(), "版本检测失败!", Toast.LENGTH_SHORT).show();
   	  				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs after the try whether or not parsing threw, so the progress dialog closes
				// in every what 0 case.
				CustomProgressDialog.stopProgressDialog();
			}
			if(msg.what==1){
				Toast.makeText(getActivity(), "版本检测失败!", Toast.LENGTH_SHORT).show();
				CustomProgressDialog.stopProgressDialog();
			}
		if (msg.what == 2) {
			try {
				JSONObject j = new JSONObject((String) msg.obj);
				String error = j.getString("error_code");
				if (error.equals("0000")) {
					String flag = j.getString("flag");
					// A positive flag sends a broadcast whose action is the fixed string shown. A
					// zero or negative flag does nothing, and a non-numeric flag throws and is
					// only printed.
					if (Integer.parseInt(flag) > 0) {
						getActivity().sendBroadcast(new Intent("有新的消息出现!"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
   	} 
   }; 
   
   /**
    * Asks for confirmation, then deletes the cache folder and recreates it empty, and finally
    * refreshes the size label.
    */
   public void showClearCacheDialog() {
		//删除图片缓存
	     	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("温馨提示");
	        builder.setMessage("是否删除蜜饯客户端的图片缓存?");
	        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CustomProgressDialog.createDialog(getActivity(),R.string.mjload);
				File cacheDir = new File("/mnt/sdcard/yiqi/mj");
				// Renames the folder to its path with the current millisecond count appended. This
				// frees the original path to be recreated straight away while AndroidUtils.delete
				// removes the renamed copy.
				File to=new File(cacheDir.getAbsolutePath()+System.currentTimeMillis());
				cacheDir.renameTo(to);
			    AndroidUtils.delete(to);
			    try {
					File file = new File("/mnt/sdcard/yiqi/mj");
					if (!file.exists()) {
						file.mkdirs();
					}
					// An empty .nomedia file marks the recreated folder so the media scanner skips
					// it.
					File newfile = new File("/mnt/sdcard/yiqi/mj", ".nomedia");
					if (!newfile.exists()) {
						newfile.createNewFile();
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			    Toast.makeText(getActivity(), "清除成功!", Toast.LENGTH_SHORT).show();
			    tv_rongliang.setText(FileSizeUtil.getFileOrFilesSize("/mnt/sdcard/yiqi/mj",3)+"M");
			    CustomProgressDialog.stopProgressDialog();
			}
		});
	        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	        builder.show();
	}
    /**
     * The dialog cannot be cancelled by back or an outside touch. When code is anything but "0",
     * confirming, and so downloading, is the only way out.
     */
    public void showUpdataDialog(String newVersion,String code,String desc)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("发现新版本V" + newVersion);
		builder.setMessage(desc);
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk();
			}
		});
		if(code.equals("0")){
			builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
		builder.show();
	}
	private void downLoadApk() {
		// Declared final so the download thread can pass it to DownFile and dismiss it afterwards.
		final ProgressDialog pd;    //进度条对话框  
		pd = new ProgressDialog(getActivity());
		pd.setCanceledOnTouchOutside(false); 
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = DownFile.getFileFromServer(versionUrl,pd);
					sleep(2000);
					// A null file or a signature mismatch throws, so the catch block below shows
					// the failure toast and installApk is never reached.
					if (!isSignedLikeThisApp(file)) {
						throw new IOException("apk signature mismatch");
					}
					installApk(file);
					pd.dismiss(); //结束掉进度条对话框
				} catch (Exception e) {
					                 // Toast 只能在主线程中显示
					                 getActivity().runOnUiThread(new Runnable() {
					                     @Override
					                     public void run() {
					                         Toast.makeText(getActivity(), "下载失败！", Toast.LENGTH_SHORT).show();
					                     }
					                 });
								                 pd.dismiss();
					                 e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Returns true only when the archive parses and has at least one signature, declares this
	 * app's package name, and its signature array equals the installed one element by element in
	 * the same order. It returns false if the installed package cannot be found.
	 */
	private boolean isSignedLikeThisApp(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = getActivity().getPackageManager();
		String packageName = getActivity().getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	//安装apk
	private void installApk(File file) {
		// Hands the file to the system package installer through a file URI with the
		// package-archive MIME type.
		Intent intent = new Intent();
		//执行动作
		intent.setAction(Intent.ACTION_VIEW);
		//执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * Returns true only when a is strictly less than b. For example, 1.0 and 1.1 give true, while
	 * 1.1 and 1.1 give false. A null argument throws on unboxing.
	 */
	public boolean compare(Double a, Double b) {
		if (a >= b) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 判断是否有网络连接可用
	 */
	public boolean getNetConnection() {
		// Only forwards the result of isConnectInternet.
		boolean connection = isConnectInternet();
		if (connection) {
			return true;
		}
		return false;
	}
	/**
	 * 判断是否有网络连接
	 * 
	 */
	public boolean isConnectInternet() {
		ConnectivityManager conManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which is why the null check
		// returns false.
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) { // 注意，这个判断一定要的哦，要不然会出错
			return networkInfo.isAvailable();
		}
		return false;
	}

	/**
	 * The constructor runs on the thread that creates it, the main thread in onClick, and copies
	 * gender and userid there. run builds the app_version request and posts the reply with what 0.
	 * Any exception, including a failed post, sends what 1 instead, so the progress dialog is
	 * always closed.
	 */
	private class VersionThread extends Thread {
		public VersionThread() {
				gender = judgesex.getGender();
				userid = judgesex.judgeUserId();
		}
		public void run() {
			super.run();
			try {
				 JSONObject json = new JSONObject();
		 		 json.put("userid",userid);
				 json.put("gender", gender); 
				 HasSdk.setPublicfragment("app_version",json,getActivity());
				 String jsonData = HttpConBase.getJsonByPost(getResources().getString(R.string.appurl),json.toString(),"utf-8");
				 Message msg = Message.obtain();
				 msg.what=0;
				 msg.obj=jsonData;
				 ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				ChongmingHandler.sendEmptyMessage(1);
			}
		}
}
	/**
	 * Sends the stored mjmessagetime value as timestamp along with the user fields and posts the
	 * reply with what 2. Failures are only printed, so a failed check leaves the screen unchanged
	 * and shows no message.
	 */
	private class NamesThread extends Thread {
		public NamesThread() {
			gender = judgesex.getGender();
			userid = judgesex.judgeUserId();
		}

		public void run() {
			super.run();
			try {
				JSONObject json = new JSONObject();
				json.put("userid", userid);
				json.put("gender", gender);
				json.put("timestamp", getPreference("mjmessagetime"));
				HasSdk.setPublicfragment("user_message_flag", json,
						getActivity());
				String jsonData = HttpConBase.getJsonByPost(
						getResources().getString(R.string.appurl),
						json.toString(), "utf-8");
				Message msg = Message.obtain();
				msg.what = 2;
				msg.obj = jsonData;
				ChongmingHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
