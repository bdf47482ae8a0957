/*
 * Hosts three tab fragments in one container and switches between them with a bottom row of three
 * image buttons, whose selected icons follow the static type. onCreate builds the fragments, uses
 * the jine and if_view extras to show or hide an overlay, and adds the first tab. Every switch
 * goes through radioTypeChange, which adds a fragment on its first visit and then shows it and
 * hides the previous one in a single transaction. A static SharedPreferences holds userid, mobile
 * and the gofragment2 flag, which onResume consumes to jump to the second tab.
 */
package com.talvirio.mijian;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	
	/**
	 * Created only when null, so every instance shares it. savePreferences, getPreference and
	 * isLogin dereference it, so they rely on an onCreate having run first.
	 */
	public  static SharedPreferences sharedPreferences;
	FragmentManager manager ;  
	/**
	 * These are the instances getInstance returns for indexes 0, 1 and 2.
	 */
	Fragment f1,f2,f3;
	private final int countFragment = 3;
	ImageView button1 , button2 , button3;	
	/**
	 * Holds one slot per tab, filled with null in onCreate. A non-null slot means that fragment
	 * has already been added to R.id.fragment_container.
	 */
	List<Fragment> contetFragmentList = new ArrayList<Fragment>();
	/**
	 * Holds the index of the tab now shown. It stays -1 until the first switch, and while it is -1
	 * showFragment and hidFragment do nothing.
	 */
	private  int lastFragment = -1;
	/**
	 * Holds the 1-based selected tab (1 to 3), which the click paths use to reset only the
	 * previously selected icon. Because it is static, it outlives an instance.
	 */
	public static int type = 1;	
	public static int gofirst = 1;    //2 表示在 onResume 时切回第一个页面，处理后重置为 1
	public RelativeLayout rl_bigimageview;
	public TextView tv_content;
	/**
	 * The overlay appears only when if_view is "1" and jine parses to more than 0. For example,
	 * "1" with "12.5" shows it, and "1" with "0" hides it.
	 */
	String jine = "0";
	String if_view = "0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		if(sharedPreferences==null){
			sharedPreferences = getSharedPreferences("mijian", Context.MODE_PRIVATE);	
		}
		manager=getSupportFragmentManager();
		@SuppressWarnings("unused")
		FragmentTransaction ft=manager.beginTransaction();
		f1=Fragment1_new.newInstance();
		f2=Fragment2.newInstance();
		f3=Fragment3.newInstance();
		
		button1 = (ImageView) findViewById(R.id.button1);
		button2 = (ImageView) findViewById(R.id.button2);
		button3 = (ImageView) findViewById(R.id.button3);
		
		rl_bigimageview = (RelativeLayout) findViewById(R.id.rl_bigimageview);
		tv_content = (TextView) findViewById(R.id.tv_content);
		
		
		
		Intent intent = getIntent();
		jine = intent.getStringExtra("jine");
		if_view = intent.getStringExtra("if_view");
		
		if (if_view.equals("1") && Double.parseDouble(jine)>0) {
			rl_bigimageview.setVisibility(View.VISIBLE);
			tv_content.setText("上周您已赚了"+jine+"元哦！");
		}else {
			rl_bigimageview.setVisibility(View.GONE);
		}
		
		// Tapping the overlay is the only shown way to dismiss it once visible.
		rl_bigimageview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rl_bigimageview.setVisibility(View.GONE);
				
			}
		});
		
		button1.setOnClickListener(new ButtonClickListener());
		button2.setOnClickListener(new ButtonClickListener());
		button3.setOnClickListener(new ButtonClickListener());
		System.out.println("token=================="+PushManager.getInstance().getClientid(MainActivity.this));
		
		// ArrayList.set needs an existing element at the index, so each slot is pre-filled with
		// null before replaceFrame calls get and set.
		for(int i= 0; i < countFragment; i++) {
			contetFragmentList.add(i, null);
		}
		
		// lastFragment is still -1 here, so only the add runs, with no show or hide. Tab 1 is the
		// one shown with its icon selected, whatever an earlier instance left in the static type.
		type = 1;
		radioTypeChange(0);
	}
	
	/**
	 * Out-of-range indexes fall back to tab 0, so 5 or -1 both become 0. Tapping the tab already
	 * shown builds no transaction. lastFragment is updated only after replaceFrame, because
	 * replaceFrame reads it as the tab to hide.
	 */
	private void radioTypeChange(int _typeIndex) {
		if( (_typeIndex >= countFragment) || (_typeIndex < 0) ) {
			_typeIndex = 0;
		}
		
		if(_typeIndex != lastFragment) {
			replaceFrame(_typeIndex);
			
			lastFragment = _typeIndex;
		}
	}
	
	
	/**
	 * Adds the fragment if its slot is empty, then shows the new tab, hides lastFragment and
	 * commits. For example, going from tab 0 to tab 2 for the first time adds f3, shows it and
	 * hides f1. commitAllowingStateLoss does not throw when the activity state has already been
	 * saved, such as when this runs from an onResume path.
	 */
	private void replaceFrame(int _index) {
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		
		if(contetFragmentList.get(_index) == null) {
			contetFragmentList.set(_index, getInstance(_index));
			fTransaction.add(R.id.fragment_container, contetFragmentList.get(_index));
		}
		showFragment(_index, fTransaction);
		
		hidFragment(lastFragment, fTransaction);
		
		fTransaction.commitAllowingStateLoss();
	}
	
	
	/**
	 * The same guard as hidFragment. It skips the very first switch, where the fresh add alone
	 * makes the fragment visible.
	 */
	private void showFragment(int _index, FragmentTransaction _fTransaction) {
		if( (lastFragment != -1) && (_index < countFragment) && (_index >= 0) ){
			_fTransaction.show( contetFragmentList.get(_index) );
		}
		
	}
	
	private void hidFragment(int _index, FragmentTransaction _fTransaction) {
		if( (lastFragment != -1) && (_index < countFragment) && (_index >= 0) ) {
			_fTransaction.hide( contetFragmentList.get(_index) );
		}
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	public boolean savePreferences(String key, String value){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * A missing key yields the default "", so callers can compare the result directly with equals.
	 */
	public String getPreference(String key){
		return sharedPreferences.getString(key, "");
	}

	/**
	 * 判断是否登录
	 */
	
	public boolean isLogin(){
		
		String uid=getPreference("userid");
		String mobile=getPreference("mobile");
		
		// The user counts as logged in only when userid and mobile are both non-empty and mobile
		// is not "0".
		if(uid==null || uid.length()<=0||mobile.equals("0")||mobile==null||mobile.length()<=0||mobile.equals("0")){
			return false;
		}
		
		return true;
	}

	/**
	 * Maps 0, 1 and 2 to the prebuilt fragments. Any other index yields null, so radioTypeChange
	 * clamps the index before this is reached.
	 */
	private Fragment getInstance(int _index) {
		Fragment fragmentTemp = null;
		
		switch(_index) {
			case 0:
				fragmentTemp = f1;
				break;
			case 1:
				fragmentTemp = f2;
				break;
			case 2:
				fragmentTemp = f3;
				break;
		}
		
		return fragmentTemp;
	}
    
    /**
     * Each case selects its own icon, resets only the icon of the previous type, records the new
     * type and then switches tabs.
     */
    class ButtonClickListener implements View.OnClickListener{
      
    	FragmentTransaction transaction;
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button1:
				button1.setImageDrawable(getResources().getDrawable(R.drawable.jiukuaijiu_sel));
   				if(type == 2){
   					button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_nor));
   				}else if(type == 3){
   					button3.setImageDrawable(getResources().getDrawable(R.drawable.my_nor));
   				}
   				
   				type = 1;
   				
   				radioTypeChange(0);
   				
				break;

			case R.id.button2:
				// 判断是不是登录状态 
				 if(isLogin()){
					 
					 button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_sel));
		   				if(type ==1){
		   					button1.setImageDrawable(getResources().getDrawable(R.drawable.jiukuaijiu_nor));
		   				}else if(type == 3){
		   					button3.setImageDrawable(getResources().getDrawable(R.drawable.my_nor));
		   				}
		   				type = 2;
		   				radioTypeChange(1);
				 }else{
					 // The tab is not selected when the user is not logged in. type and the icons
					 // stay unchanged, so the current tab remains shown while the login screen
					 // opens.
					 Intent it = new Intent(MainActivity.this,LoginActivity.class);	
					 SplashActivity.pageIndex=2;
					 startActivity(it);
					 overridePendingTransition(R.anim.to_right,R.anim.to_left);
				 }
				
			    	
			
				break;

			case R.id.button3:
				
				button3.setImageDrawable(getResources().getDrawable(R.drawable.my_sel));
   				if(type == 2){
   					button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_nor));
   				}else if(type ==1){
   					button1.setImageDrawable(getResources().getDrawable(R.drawable.jiukuaijiu_nor));
   				}
   				type = 3;
   			    radioTypeChange(2);
				break;
				
			}
		}
    	
    }
    
    /**
     * Adding 0.5 before truncation rounds positive values to the nearest pixel. For example, 10.3
     * dip at density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
     */
    public static int dip2px(Context context,float dipValue){
		
		final float scale=context.getResources().getDisplayMetrics().density;
		return (int) (dipValue*scale+0.5f);
	}
    
    
    
    @Override
	public void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	
    	 // The receiver listens for this action string only, and it reacts by changing button2's
    	 // icon.
    	 IntentFilter intentFilter = new IntentFilter();
		       intentFilter.addAction("有新的消息出现!");
		       registerReceiver(broadcastReceiver, intentFilter);
		
		 // PhoneActivity stores "2" under this key after a successful bind when it was opened with
		 // page 2. Writing "1" back makes the jump happen once.
		 if(getPreference("gofragment2").equals("2")){
			 button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_sel));
			 if(type ==1){
	   					button1.setImageDrawable(getResources().getDrawable(R.drawable.jiukuaijiu_nor));
				 } else if(type == 3){
		 					button3.setImageDrawable(getResources().getDrawable(R.drawable.my_nor));
		 		}
			 	type = 2;
			 	radioTypeChange(1);
			 	savePreferences("gofragment2","1");
		 }
		 // Runs after the gofragment2 check, so if both are set, tab 1 ends up selected.
		 if(gofirst==2){
			 button1.setImageDrawable(getResources().getDrawable(R.drawable.jiukuaijiu_sel));
	   				if(type == 2){
	   					button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_nor));
	   				}else if(type == 3){
	   					button3.setImageDrawable(getResources().getDrawable(R.drawable.my_nor));
	   				}	   				
	   				type = 1;
	   			    radioTypeChange(0);
	   			    gofirst=1;
		 }
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	 @Override
	 protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(broadcastReceiver);
	 }
	 
	 /**
	  * Marks button2 with the buy_nor_more drawable. A later tap on button2 or the gofragment2
	  * path in onResume replaces it with buy_sel.
	  */
	 private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		  @Override
		  public void onReceive(Context context, Intent intent) {
			 button2.setImageDrawable(getResources().getDrawable(R.drawable.buy_nor_more));
		  }

	  };
    
	  /**
	   * Confirming finishes this activity and then ends the whole app process. Choosing the
	   * negative button only closes the dialog.
	   */
	  public void showExitDialog() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	        builder.setTitle("温馨提示");
	        builder.setMessage("是否退出蜜饯客户端?");
	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	 
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                MainActivity.this.finish();
	                android.os.Process.killProcess(android.os.Process.myPid());
	            }
	        });
	        builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	 
	        builder.show();
	    }
	    
	  @Override
      public boolean onKeyDown(int keyCode, KeyEvent event)
      {
          // Only the first back event opens the dialog. Key repeats from a held back key go to the
          // default handling.
          if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
          {
              showExitDialog();
              return true;
          }
          return super.onKeyDown(keyCode, event);
      }
   
}
