/*
 * Shows one store's goods in a pull-to-refresh list. Row 0 is a banner with the store's name,
 * cashback text and description, and each later row holds two goods; there are also buttons to
 * share the store and to add or remove it as a favorite. Network work runs off the UI thread in
 * NamesThread (first page), an anonymous load-more thread (next page) and DeletescThread (favorite
 * toggle). Each posts the server's JSON string to ChongmingHandler under a numeric what code, and
 * the handler updates goodList, page, maxPage, fillerState and the views on the main thread.
 * MyAdapter reads goodList and fillerState, so the handler pads goodList to an even length before
 * it sets or notifies the adapter. Share and goods clicks pass data to other screens through
 * static fields of SplashActivity.
 */
package com.talvirio.mijian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.model.ShoppingdetailsInfo;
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

/************************************************************************************************
 * function: goods list page of a store.
 * json:
 * {
 "store_id" : "12345678",
 "page" : "1",
 "page_size" : "10",
 "timestamp" : "2014-10-02 18:00:00"
 }
 *
 ***********************************************************************************************/
public class ShoppingGoodsActivity extends BaseActivity1 {


    /**
     * Built anew on each successful first-page result, and once with an empty list when onCreate
     * finds no network; load-more results only call notifyDataSetChanged on whichever instance is
     * current.
     */
    MyAdapter adapter;
    /**
     * Holds ShoppingdetailsInfo objects and is replaced by the parsed first page on each
     * successful refresh. Appends from later pages keep it at an even length by duplicating the
     * first item when needed.
     */
    private List<Object> goodList;//商品集合

    /**
     * Holds one load-more page; it is parsed into a new list and then appended to goodList.
     */
    private List<Object> ziList;

    private XListView listView;//商品列表控件
    private LinearLayout ll_empty;//为空时显示的控件
    private LinearLayout ll_toleft;
    LinearLayout ll_toRight;
    private TextView tv_title;


    /**
     * Created on the first getView call; mDownloader fetches the left cell's image and
     * mDownloader1 the right cell's.
     */
    ImageDownloader mDownloader;
    ImageDownloader mDownloader1;

    /**
     * Hidden in onCreate and shown only once a first page with at least one good arrives.
     */
    RelativeLayout rl_all;
    LinearLayout ll_shouchang,ll_bottom_share;
    TextView tv_shouchang;
    ImageView iv_shouchang;

    /**
     * Created in onCreate so that onResume, which runs after it, always has an object to call
     * pddismiss on; each share click replaces it with a new ShareLayout.
     */
    ShareLayout sc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_shopping_goods_list1);
        ll_toleft = (LinearLayout) findViewById(R.id.ll_toleft);
        ll_shouchang = (LinearLayout) findViewById(R.id.ll_shouchang);
        tv_shouchang  = (TextView) findViewById(R.id.tv_shouchang);
        iv_shouchang = (ImageView) findViewById(R.id.iv_shouchang);
        ll_bottom_share = (LinearLayout) findViewById(R.id.ll_bottom_share);
        goodList = new ArrayList<Object>();
        ziList = new ArrayList<Object>();
        Intent intent = getIntent();
        // The store id sent with every list and favorite request; the other extras only feed the
        // title bar, the banner row and the favorite button.
        store_id = intent.getStringExtra("store_id");
        title = intent.getStringExtra("shoptitle");
        isfav = intent.getStringExtra("isfav");
        store_content = intent.getStringExtra("store_content");
        store_fanli = intent.getStringExtra("store_fanli");
        // Wraps the raw cashback figure for the banner row, e.g. an extra of "5" becomes
        // "返现比例:5%(预估)".
        store_fanli = "返现比例:"+store_fanli+"%(预估)";
        // Callers pass isfav; only the value "1" shows the favorited heart and label, and any
        // other value shows the unfavorited state.
        if (isfav.equals("1")){
            tv_shouchang.setText("已收藏");
            iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
        }else {
            tv_shouchang.setText("收藏");
            iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
        }
        rl_all = (RelativeLayout) findViewById(R.id.rl_all);
        // A ShareLayout is created up front because onResume calls sc.pddismiss() on every resume.
        sc = new ShareLayout(ShoppingGoodsActivity.this);
        ll_empty = (LinearLayout) findViewById(R.id.ll_empty);
        // Both the empty view and the banner container stay hidden until the first-page handler
        // decides which one to show.
        ll_empty.setVisibility(View.GONE);
        rl_all.setVisibility(View.GONE);
        listView = (XListView) findViewById(R.id.listView);
        ll_toRight = (LinearLayout) findViewById(R.id.ll_toright);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(title);


        // The store's share data is copied out of SplashActivity now because tapping a good or its
        // 荐 button overwrites SplashActivity.dInfo and source_id. These copies let the share
        // button restore the store's data afterward.
        source_id = SplashActivity.source_id;
        shoptitle = SplashActivity.dInfo.getTitle();
        shopdesc = SplashActivity.dInfo.getDesc();
        shopurl = SplashActivity.dInfo.getLink();
        shopimage = SplashActivity.dInfo.getImg();

        // Checks the network before the login state; without a login it opens LoginActivity
        // instead of sharing.
        ll_bottom_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getNetConnection()){
                    if (isLogin()){
                        SplashActivity.source = "store";
                        SplashActivity.source_id = source_id;
                        ShareInfo info = new ShareInfo();
                        info.setTitle(shoptitle);
                        info.setDesc(shopdesc);
                        // The user id from preferences is appended to the stored link each time,
                        // so the saved shopurl itself never accumulates the suffix.
                        info.setLink(shopurl + "&userid=" + getPreference("userid"));
                        info.setImg(shopimage);
                        SplashActivity.dInfo = info;
                        sc = new ShareLayout(ShoppingGoodsActivity.this);
                        // shopname is filled from store_name by the first-page handler, so it
                        // stays empty until that response has been handled.
                        sc.show(false,shopname,"2");
                    }else {
                        Intent intent  = new Intent(ShoppingGoodsActivity.this,LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.to_right,R.anim.to_left);
                    }
                }else {
                    sendHandlerMessage("请检查您的网络是否已连接!");
                }

            }
        });


        // Closes the page with the same slide-out animation as the back key in onKeyDown.
        ll_toleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);

            }
        });
        // Unlike the share button, this checks login before the network, so an offline user who is
        // not logged in is still sent to LoginActivity.
        ll_shouchang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLogin()){

                    if (getNetConnection()){
                        // Sends the opposite of the current state: type "0" removes a favorited
                        // store and type "1" adds one; isfav changes only when the handler sees a
                        // successful reply.
                        if( isfav.equals("1")){
                            new DeletescThread("0").start();
                        }else {
                            new DeletescThread("1").start();
                        }

                    }else {
                        sendHandlerMessage("请检查您的网络是否已连接!");
                    }


                }else {

                    Intent intent = new Intent(ShoppingGoodsActivity.this,LoginActivity.class);
                    // Sets the shared SplashActivity.pageIndex to 5 before opening the login
                    // screen.
                    SplashActivity.pageIndex = 5;
                    startActivity(intent);

                    overridePendingTransition(R.anim.to_right,R.anim.to_left);
                }
            }
        });
        // The progress dialog shown here is closed by the handler on codes 0, 1, 2 and 13.
        if (getNetConnection()) {
            CustomProgressDialog.createDialog(this, R.string.mjload);
            new NamesThread().start();
        } else {
            Toast.makeText(ShoppingGoodsActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();
            // With no network, an adapter over the empty goodList still gives one banner row, and
            // load-more is turned off because there is no page to continue from.
            adapter = new MyAdapter(ShoppingGoodsActivity.this);
            listView.setAdapter(adapter);

            listView.setPullLoadEnable(false);
            listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
        }

        // Refresh and load-more both hand work to background threads because getNetConnection and
        // the HTTP post must not block the UI thread.
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Starts work only when the list's getProgressState returns true; otherwise the
                // gesture does nothing here.
                if (listView.getProgressState()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The network check runs on the new thread, and a successful check
                            // starts NamesThread, so each refresh uses two threads.
                            if (getNetConnection()) {
                                try {
                                    // A refresh asks for page 1; page and the list are reset
                                    // when code 0 arrives, so a failed refresh keeps both.
                                    new NamesThread().start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {

                                // Code 11 shows the no-network toast and stops the refresh header
                                // on the main thread.
                                ChongmingHandler.sendEmptyMessage(11);

                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onLoadMore() {

                // Same getProgressState guard as refresh, so load-more requests start only when
                // the list reports true.
                if (listView.getProgressState()) {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {


                            if (getNetConnection()) {
                                try {
                                    // page is raised before the request so the handler can compare
                                    // it with page_total. Each failure path (codes 13 and 2 with
                                    // an error or a parse failure) lowers it again, e.g. page 2
                                    // becomes 3 for the request and returns to 2 if it fails.
                                    page = page + 1;
                                    JSONObject json = new JSONObject();
                                    json.put("store_id", store_id);
                                    json.put("page", page + "");
                                    json.put("page_size", "10");

                                    // Later pages carry the creation time of the first good from
                                    // the last successful first page, which the code-0 handler
                                    // saves under spgdetails; the first page sends an empty
                                    // timestamp.
                                    json.put("timestamp", getPreference("spgdetails"));
                                    // Passes the request name store_info and the JSON body to
                                    // HasSdk.setPublic before posting, the same call NamesThread
                                    // makes for page 1.
                                    HasSdk.setPublic("store_info", json, ShoppingGoodsActivity.this);
                                    String url = getResources().getString(R.string.appurl);
                                    // A blocking POST; any exception from building or sending the
                                    // request lands in the catch and is reported as code 13.
                                    String jsonData = HttpConBase.getJsonByPost(url, json.toString(), "utf-8");
                                    //为消息对象添加信息，.obj为消息内容，可以为任意类型的参数
                                    Message msg = Message.obtain();
                                    msg.what = 2;
                                    msg.obj = jsonData;
                                    ChongmingHandler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // Code 13 closes the dialog, shows the data-error toast, steps
                                    // page back and stops both list animations.
                                    ChongmingHandler.sendEmptyMessage(13);

                                }
                            } else {
                                // Code 12 only stops the load-more footer, with no toast.
                                ChongmingHandler.sendEmptyMessage(12);
                            }
                        }
                    }).start();


                }
            }

        });

    }

    /**
     * Runs on first start and on each return from another screen, such as LoginActivity or the
     * share dialog.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ShoppingGoodsActivity"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
        // Closes any share dialog still open when the user comes back to this page.
        sc.pddismiss();
        // A saved value of "2" triggers one automatic favorite toggle and is reset to "1" first,
        // so later resumes do not repeat it.
        if (getPreference("shouchanglogin").equals("2")){
            savePreferences("shouchanglogin", "1");
            if (getNetConnection()){
                if( isfav.equals("1")){
                    new DeletescThread("0").start();
                }else {
                    new DeletescThread("1").start();
                }

            }else {
                sendHandlerMessage("请检查您的网络是否已连接!");
            }
        }
    }

    /**
     * Ends the analytics page and session timing started in onResume.
     */
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ShoppingGoodsActivity");
        MobclickAgent.onPause(this);
    }


    /**
     * 接收handele发回来的消息，进行主UI的操作
     */
    private Handler ChongmingHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {


            // Code 1 comes from NamesThread's catch: it stops the refresh header and the dialog
            // without touching goodList or the adapter.
            if (msg.what == 1) {
                listView.stopRefresh();
                // A failed first-page request leaves page at the pages already listed.
                CustomProgressDialog.stopProgressDialog();
            }
            if (msg.what == 0) {
                try {
                    // The org.json getString calls throw when a key is missing, so a reply without
                    // page_total, store_banner_image, store_image or store_name ends in the catch
                    // below, even if error_code is set.
                    JSONObject j = new JSONObject((String) msg.obj);
                    String error_code = j.getString("error_code");
                    maxPage = Integer.parseInt(j.getString("page_total"));

                    // An empty banner URL shows the banner row with its placeholder image.
                    imageurl = j.getString("store_banner_image");
                    imagesmallurl = j.getString("store_image");
                    shopname = j.getString("store_name");

                    if (error_code.equals("0000")) {
                        // A successful first page resets the paging cursor, so the next load-more
                        // requests page 2.
                        page = 1;
                        String goods = j.getString("goods");
                        {
                            goodList.clear();
                            // goodList was just cleared, so an empty goods array leaves it empty
                            // and leads to the empty-view branch below; a parse failure is logged
                            // and likewise leaves it empty.
                            if (!goods.equals("[]") && goods != null) {

                                try {
                                    goodList = ParseJsonCommon.parseJsonData(goods, ShoppingdetailsInfo.class);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            adapter = new MyAdapter(ShoppingGoodsActivity.this);

                            // Example: 7 goods are padded to 8 with a copy of item 0, fillerState
                            // becomes 1, getCount returns 5 and the right cell of row 4 is hidden.
                            if( goodList.size()>0) {
                                ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(0);
                                // The first good's creation time is stored as the timestamp that
                                // onLoadMore sends with later pages.
                                savePreferences("spgdetails",info.getCreated());//timestamp
                                rl_all.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.VISIBLE);
                                ll_empty.setVisibility(View.GONE);
                                // An odd count is padded by appending the first item again, so
                                // every row has a pair and goodList.get((position-1)*2+1) stays in
                                // range. fillerState = 1 records that the last right-hand cell is this
                                // filler and must be hidden; fillerState = 2 means there is no filler.
                                if (goodList.size() % 2 == 1) {
                                    goodList.add(info);

                                    fillerState =1;
                                }else {
                                    fillerState =2;
                                }
                            }else {
                                rl_all.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                ll_empty.setVisibility(View.VISIBLE);
                            }

                            // A successful reply replaces the gg background that the error and
                            // offline paths put on the list.
                            listView.setBackgroundColor(getResources().getColor(R.color.white));
                            // 为listView设置Adapter
                            listView.setAdapter(adapter);

                            CustomProgressDialog.stopProgressDialog();
                            // Load-more is enabled only when the server reports more than one
                            // page; the code-2 handler updates this after each later page.
                            if (maxPage > 1) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            listView.stopRefresh();

                            // The refresh header shows the local time of this reply as its last
                            // update time.
                            listView.setRefreshTime(new Date().toLocaleString());
                        }

                    }else {

                        // A non-success error_code leaves goodList, the adapter and page as they
                        // were and only closes the dialog and the refresh header.
                        CustomProgressDialog.stopProgressDialog();
                        listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
                        Toast.makeText(ShoppingGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
                        listView.stopRefresh();
                        listView.setRefreshTime(new Date().toLocaleString());

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomProgressDialog.stopProgressDialog();
                    listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gg));
                    Toast.makeText(ShoppingGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
                    listView.stopRefresh();
                    listView.setRefreshTime(new Date().toLocaleString());
                }


            }
            // Code 2 is a load-more reply, handled against the existing adapter rather than a new
            // one.
            if (msg.what == 2) {
                try {
                    JSONObject j = new JSONObject((String) msg.obj);
                    String error_code = j.getString("error_code");
                    // page_total is read again on each page, so a change on the server also
                    // changes when load-more turns off.
                    maxPage = Integer.parseInt(j.getString("page_total"));
                    if (error_code.equals("0000")) {
                        // The list stops offering more once the page just requested reaches
                        // page_total, e.g. page 3 of 3.
                        if (page >= maxPage) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        String goods = j.getString("goods");
                        // ziList is cleared but then replaced by the parsed list, so nothing from
                        // the previous page remains.
                        ziList.clear();
                        {

                            try {
                                // A parse failure goes to the catch below, which reports it and
                                // steps page back.
                                ziList = ParseJsonCommon.parseJsonData(goods, ShoppingdetailsInfo.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }
                            // The filler copy that closed the last page goes before the new goods.
                            if (fillerState == 1 && goodList.size() > 0) {
                                goodList.remove(goodList.size() - 1);
                            }
                            // Example: the first page had 7 goods padded to 8 with fillerState 1;
                            // the filler is removed to give 7, 4 new goods make 11, and a copy of
                            // item 0 makes 12 again with fillerState 1.
                            goodList.addAll(ziList);

                            if( goodList.size()>0) {
                                ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(0);

                                if (goodList.size() % 2 == 1) {
                                    goodList.add(info);

                                    fillerState =1;
                                }else {
                                    fillerState =2;
                                }
                            }

                            // The existing adapter rereads goodList and fillerState, so the new
                            // rows appear without resetting the scroll position.
                            adapter.notifyDataSetChanged();
                            CustomProgressDialog.stopProgressDialog();
                            listView.stopRefresh();
                            listView.stopLoadMore();
                        }

                    }  else {
                        CustomProgressDialog.stopProgressDialog();
                        Toast.makeText(ShoppingGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
                        // page never goes below 1, so a failed request for page 2 returns to page
                        // 1.
                        if (page > 1) {
                            page = page - 1;
                        }

                        listView.stopRefresh();
                        listView.stopLoadMore();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomProgressDialog.stopProgressDialog();

                    Toast.makeText(ShoppingGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
                    if (page > 1) {
                        page = page - 1;
                    }

                    listView.stopRefresh();
                    listView.stopLoadMore();


                }


            }
            // Code 11 comes from a refresh attempted without a network.
            if (msg.what == 11) {

                Toast.makeText(ShoppingGoodsActivity.this, "请检查您的网络是否已连接!", Toast.LENGTH_SHORT).show();

                listView.stopRefresh();
            }
            // Code 12 comes from a load-more attempted without a network.
            if (msg.what == 12) {
                listView.stopLoadMore();
            }
            // Code 13 comes from an exception while building or sending a load-more request.
            if (msg.what == 13) {
                CustomProgressDialog.stopProgressDialog();
                Toast.makeText(ShoppingGoodsActivity.this, "数据返回错误!", Toast.LENGTH_SHORT).show();
                if (page > 1) {
                    page = page - 1;
                }

                listView.stopRefresh();
                listView.stopLoadMore();
            }

            // Code 14 is the reply to an add-favorite request (type "1"); isfav and the heart
            // change only when error_code is "0000" and status is "1".
            if (msg.what == 14) {
                try {
                    JSONObject j = new JSONObject((String) msg.obj);
                    String error_msg = "";
                    String error_code = j.getString("error_code");
                    String scstatus = j.getString("status");
                    if (error_code.equals("0000")) {
                        // The dialog is closed only on success, and none of the favorite paths
                        // opens one.
                        if (scstatus.equals("1")) {
                            CustomProgressDialog.stopProgressDialog();
                            Toast.makeText(ShoppingGoodsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                            isfav = "1";
                            iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_2));
                            tv_shouchang.setText("已收藏");
                        } else {
                            Toast.makeText(ShoppingGoodsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On a server error its own error_msg is shown; a missing error_msg key
                        // throws and falls to the generic failure toast.
                        error_msg = j.getString("error_msg");
                        Toast.makeText(ShoppingGoodsActivity.this,error_msg, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShoppingGoodsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                }


            }
            // Code 15 means the add-favorite request itself threw, so no reply was parsed.
            if (msg.what == 15) {


                Toast.makeText(ShoppingGoodsActivity.this,
                        "收藏失败",
                        Toast.LENGTH_SHORT).show();
            }
            // Code 16 is the reply to a remove-favorite request (type "0"); on success isfav
            // becomes "0" and the button returns to the unfavorited look.
            if (msg.what == 16) {
                try {
                    JSONObject j = new JSONObject((String) msg.obj);
                    String error_msg = "";
                    String error_code = j.getString("error_code");
                    String scstatus = j.getString("status");
                    if (error_code.equals("0000")) {
                        if (scstatus.equals("1")) {
                            CustomProgressDialog.stopProgressDialog();
                            isfav = "0";
                            iv_shouchang.setImageDrawable(getResources().getDrawable(R.drawable.heart_1));
                            tv_shouchang.setText("收藏");
                            Toast.makeText(ShoppingGoodsActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShoppingGoodsActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        error_msg = j.getString("error_msg");
                        Toast.makeText(ShoppingGoodsActivity.this,error_msg, Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShoppingGoodsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                }


            }
            // Code 17 means the remove-favorite request itself threw.
            if (msg.what == 17) {


                Toast.makeText(ShoppingGoodsActivity.this,
                        "取消收藏失败",
                        Toast.LENGTH_SHORT).show();
            }

        }

    };
    /**
     * Sends a set_fav request for this store; type "1" adds the favorite and "0" removes it, and
     * the type also picks the reply code (14/16) or failure code (15/17).
     */
    public class DeletescThread extends Thread{
        String type ="";
        DeletescThread(String ty){
            type = ty;
        }
        public void run() {
            super.run();
            try {
                JSONObject json = new JSONObject();
                // index_type "2" with index_id set to store_id makes the request about this store.
                json.put("index_type","2");
                json.put("index_id", store_id);
                json.put("type",type);
                HasSdk.setPublic("set_fav",json,ShoppingGoodsActivity.this);
                String url = getResources().getString(R.string.appurl);
                String jsonData = HttpConBase.getJsonByPost(url, json.toString(), "utf-8");
                //为消息对象添加信息，.obj为消息内容，可以为任意类型的参数
                Message msg = Message.obtain();
                // Any type other than "1" is handled as a removal.
                if (type.equals("1")){
                    msg.what = 14;
                }else {
                    msg.what = 16;
                }

                msg.obj = jsonData;
                ChongmingHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();

                if (type.equals("1")){
                    ChongmingHandler.sendEmptyMessage(15);
                }else {
                    ChongmingHandler.sendEmptyMessage(17);
                }


            }
        }
    }
    /**
     * Requests page 1 with an empty timestamp and posts the raw reply as code 0, or code 1 if
     * anything throws; both onCreate and refresh use it.
     */
    private class NamesThread extends Thread {
        public void run() {
            super.run();
            try {
                JSONObject json = new JSONObject();
                json.put("store_id", store_id);
                json.put("page", "1");
                json.put("page_size", "10");
                // The first page sends an empty timestamp, while load-more sends the saved
                // spgdetails value.
                json.put("timestamp", "");
                HasSdk.setPublic("store_info", json, ShoppingGoodsActivity.this);
                String url = getResources().getString(R.string.appurl);
                String jsonData = HttpConBase.getJsonByPost(url, json.toString(), "utf-8");
                //为消息对象添加信息，.obj为消息内容，可以为任意类型的参数
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = jsonData;
                ChongmingHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Code 1 leaves the current list and page in place.
                ChongmingHandler.sendEmptyMessage(1);
            }
        }

    }

    /**
     * The shared Universal Image Loader instance, used for the banner row's two images; goods
     * cells use the ImageDownloader pair instead.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Set in the MyAdapter constructor; options shows mj_banner for the banner image and options1
     * shows mjditu for the small store image.
     */
    private DisplayImageOptions options;
    private DisplayImageOptions options1;
    /**
     * Taken from the intent in onCreate.
     */
    String store_id = "";
    /**
     * Filled from store_banner_image by the first-page handler.
     */
    String imageurl = "";
    /**
     * page is the last page in the list; maxPage comes from the server's page_total.
     */
    private int maxPage = 0;
    private int page = 1;
    
    /**
     * Starts at 0 before any goods arrive; with 0, getView leaves the right cell's visibility as
     * the inflated or recycled view already has it.
     */
    int fillerState = 0;
    /**
     * Filled from store_name in the first-page reply and shown in the banner row and the store
     * share dialog.
     */
    String shopname = "";
    String title = "";
    String source_id = "";
    String shoptitle = "";
    String shopdesc = "";
    String shopurl = "";
    String shopimage = "";
    String imagesmallurl = "";
    String store_content = "";
    String store_fanli = "";
    /**
     * "1" means the store is a favorite; it starts from the intent extra and is updated by the
     * favorite replies.
     */
    String isfav = "0";

    /**
     * Views of one goods row: fields without a suffix belong to the left cell and fields ending in
     * 1 belong to the right cell.
     */
    class GoodHodler {
        ImageView iv_gridview_item;
        TextView tv_title;
        TextView goods_discount_price;
        TextView bt_jian;
        LinearLayout ll_jian,ll_first;

        ImageView iv_gridview_item1;
        TextView tv_title1;
        TextView goods_discount_price1;
        TextView bt_jian1;
        LinearLayout ll_jian1,ll_second;
    }

    /**
     * Maps list row 0 to the store banner and each row n ≥ 1 to the goods pair goodList[2(n-1)]
     * and goodList[2(n-1)+1].
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater inflater;


        private Context context;

        /**
         * The constructor reinitializes the shared ImageLoader and replaces the activity's options
         * and options1 each time an adapter is built.
         */
        public MyAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);



            // 创建一个默认的ImageLoader配置参数
            ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(
                    context).build();

            // 通过刚才创建的ImageLoaderConfiguration配置信息来初始化ImageLoader
            ImageLoader.getInstance().init(configuration);

            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory;
            // the banner placeholder shows while loading, for an empty URI and on failure.
            options = new DisplayImageOptions.Builder()
                    // 设置图片下载期间显示的图片
                    .showStubImage(R.drawable.mj_banner)
                    // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageForEmptyUri(R.drawable.mj_banner)
                            // 设置图片加载或解码过程中发生错误显示的图片
                    .showImageOnFail(R.drawable.mj_banner)
                            // 设置下载的图片是否缓存在内存中
                    .cacheInMemory()
                            // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc()
                            // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc()
                            // 设置图片的解码类型
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // The small store image uses mjditu, the same placeholder the goods cells start with.
            options1 = new DisplayImageOptions.Builder()
                    // 设置图片下载期间显示的图片
                    .showStubImage(R.drawable.mjditu)
                    // 设置图片Uri为空或是错误的时候显示的图片
                    .showImageForEmptyUri(R.drawable.mjditu)
                            // 设置图片加载或解码过程中发生错误显示的图片
                    .showImageOnFail(R.drawable.mjditu)
                            // 设置下载的图片是否缓存在内存中
                    .cacheInMemory()
                            // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc()
                            // 设置下载的图片是否缓存在SD卡中
                    .cacheOnDisc()
                            // 设置图片的解码类型
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }


        @Override
        public int getCount() {
            // Row count: every row after the banner holds two goods, and one extra row is reserved
            // for the banner, which getView always puts at row 0 (an empty banner URL shows the
            // placeholder image). Example: 7 goods are padded to 8, giving 4 rows, plus 1 banner
            // row for 5.
            if (imageurl.equals("") || imageurl == null ){
                return goodList.size()%2 == 0 ? goodList.size()/2 +1:goodList.size()/2 +2;
            }else {
                return goodList.size()%2 == 0 ? goodList.size()/2 +1:goodList.size()/2 +2;
            }

        }

        @Override
        public Object getItem(int position) {
            return goodList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Row 0 builds the banner and returns its view directly; every other row binds two goods,
         * sets their tags and click listeners, and starts both image downloads.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GoodHodler holder = null;
            // Both downloaders are created lazily on first use and kept for the activity's
            // lifetime.
            if(mDownloader == null){
                mDownloader = new ImageDownloader();
            }
            if(mDownloader1 == null){
                mDownloader1 = new ImageDownloader();
            }
            if (position == 0){
                // The banner is inflated fresh on every call and gets no tag, so the recycling
                // check below never reuses it as a goods row.
                convertView = View.inflate(context,R.layout.layout_banner_item1,null);
                ImageView iv_banner_item =(ImageView) convertView.findViewById(R.id.iv_banner_item) ;
                ImageView iv_small =(ImageView) convertView.findViewById(R.id.iv_small) ;
                TextView tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
                TextView tv_store_fanli = (TextView) convertView.findViewById(R.id.tv_store_fanli);
                TextView tv_store_content = (TextView) convertView.findViewById(R.id.tv_store_content);
                tv_store_name.setText(shopname);
                tv_store_fanli.setText(store_fanli);
                tv_store_content.setText(store_content);
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_banner_item.getLayoutParams();
                // Keeps the banner at a 720:280 aspect ratio, e.g. a 1080-pixel-wide screen gives
                // 1080/720*280 = 420 pixels of height.
                params.height =  (int) (dm.widthPixels/720.0*280.0); //按屏幕宽度等比设置横幅高度
                iv_banner_item.setLayoutParams(params);
                imageLoader.displayImage(imageurl, iv_banner_item, options);
                imageLoader.displayImage(imagesmallurl, iv_small, options1);
            }else{
                // A recycled view is reused only when it carries a GoodHodler tag, which the
                // banner view never has.
                if (convertView != null && convertView.getTag()!=null){
                    holder = (GoodHodler) convertView.getTag();
                }else {

                    convertView = inflater.inflate(R.layout.layout_gridview_item, null);
                    holder = new GoodHodler();
                    convertView.setTag(holder);
                }
                // Each view is looked up again on every call, so the holder always refers to the
                // current convertView's children.
                holder.iv_gridview_item = (ImageView) convertView.findViewById(R.id.iv_gridview_item);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.goods_discount_price = (TextView) convertView.findViewById(R.id.goods_discount_price);
                holder.bt_jian = (TextView) convertView.findViewById(R.id.bt_jian);
                holder.iv_gridview_item1 = (ImageView) convertView.findViewById(R.id.iv_gridview_item1);
                holder.tv_title1 = (TextView) convertView.findViewById(R.id.tv_title1);
                holder.goods_discount_price1 = (TextView) convertView.findViewById(R.id.goods_discount_price1);
                holder.bt_jian1 = (TextView) convertView.findViewById(R.id.bt_jian1);
                holder.ll_first = (LinearLayout) convertView.findViewById(R.id.ll_first);
                holder.ll_second = (LinearLayout) convertView.findViewById(R.id.ll_second);
                holder.ll_jian = (LinearLayout) convertView.findViewById(R.id.ll_jian);
                holder.ll_jian1 = (LinearLayout) convertView.findViewById(R.id.ll_jian1);
                holder.bt_jian.setText("    荐    ");
                holder.bt_jian1.setText("    荐    ");
                // Each cell is tagged with its goodList index as a string, e.g. row 3 holds items
                // 4 and 5; the click listeners parse these tags back into indexes.
                holder.ll_first.setTag(""+((position-1)*2));
                holder.ll_second.setTag(""+((position-1)*2+1));
                holder.bt_jian.setTag(""+((position-1)*2));
                holder.bt_jian1.setTag(""+((position-1)*2+1));
                // In range because goodList has even length whenever it is not empty, and getCount
                // yields one goods row per pair.
                ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get((position-1)*2);
                ShoppingdetailsInfo info1 = (ShoppingdetailsInfo) goodList.get((position-1)*2+1);
                holder.tv_title.setText(info.getIndex_description());
                holder.goods_discount_price.setText("￥" + info.getRebate_money());

                holder.tv_title1.setText(info1.getIndex_description());
                holder.goods_discount_price1.setText("￥" + info1.getRebate_money());
                // The image URL becomes the ImageView's tag so the download callback can find the
                // view with findViewWithTag.
                holder.iv_gridview_item1.setTag(info1.getIndex_image());
                holder.iv_gridview_item.setTag(info.getIndex_image());
                // Both cells first show the mjditu placeholder, so a recycled row never shows the
                // previous good's picture while the new one loads.
                holder.iv_gridview_item.setImageResource(R.drawable.mjditu);
                holder.iv_gridview_item1.setImageResource(R.drawable.mjditu);
                if (fillerState == 1 ){
                    // With padding, goodList.size()/2 is the last row, e.g. 8 items give rows 1 to
                    // 4 and row 4's right cell, the duplicate of item 0, is hidden.
                    if ( position ==goodList.size()/2 ){
                        holder.ll_second.setVisibility(View.INVISIBLE);
                    }else {
                        holder.ll_second.setVisibility(View.VISIBLE);
                    }
                }else if (fillerState == 2){
                    holder.ll_second.setVisibility(View.VISIBLE);
                }


                // Images are cached under the /yiqi/mj path passed here, and the bitmap is
                // delivered through the callback below.
                mDownloader.imageDownload(info.getIndex_image(),holder.iv_gridview_item,"/yiqi/mj",
                        ShoppingGoodsActivity.this, new OnImageDownload() {
                            @Override
                            public void onDownloadSucc(Bitmap bmp, String c_url, ImageView mimageView) {

                                // The view is looked up by URL instead of using the holder's view,
                                // so a row recycled for another good no longer matches and gets no
                                // stale bitmap; clearing the tag afterwards stops later lookups of
                                // that URL from matching this view.
                                ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
                                if (imageView != null) {
                                    imageView.setImageBitmap(bmp);
                                    imageView.setTag("");

                                }

                            }
                        }
                );

                mDownloader1.imageDownload(info1.getIndex_image(),holder.iv_gridview_item1,"/yiqi/mj",
                        ShoppingGoodsActivity.this, new OnImageDownload() {
                            @Override
                            public void onDownloadSucc(Bitmap bmp, String c_url, ImageView mimageView) {

                                ImageView imageView = (ImageView) listView.findViewWithTag(c_url);
                                if (imageView != null) {
                                    imageView.setImageBitmap(bmp);
                                    imageView.setTag("");

                                }

                            }
                        }
                );
                //图片和标题单击事件
                holder.ll_first.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index comes from the clicked cell's tag, so it always refers to the
                        // good shown in that cell.
                        ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(Integer.parseInt((String) view.getTag()));
                        ShareInfo shareInfo = new ShareInfo();
                        shareInfo.setDesc(info.getShare_desc());
                        shareInfo.setTitle(info.getShare_title());
                        shareInfo.setImg(info.getShare_image());
                        shareInfo.setLink(info.getShare_url());
                        // Puts this good's share data into SplashActivity so the opened
                        // WebActivity can share it; the store's own share data survives in the
                        // fields copied in onCreate.
                        SplashActivity.dInfo = shareInfo;
                        SplashActivity.source = "goods";
                        SplashActivity.source_id = info.getIndex_id();
                        Intent intent = new Intent(ShoppingGoodsActivity.this,WebActivity.class);
                        intent.putExtra("url",info.getDetails_url());
                        intent.putExtra("title",title);
                        intent.putExtra("type","1");
                        // Sets the sharetype preference to "1" before WebActivity opens.
                        savePreferences("sharetype","1");
                        intent.putExtra("iffav",info.getIf_fav());
                        intent.putExtra("id",info.getIndex_id());
                        ShoppingGoodsActivity.this.startActivity(intent);
                        ShoppingGoodsActivity.this.overridePendingTransition(R.anim.to_right, R.anim.to_left);

                    }
                });
                // Same as the left cell's handler but reads the index from the right cell's tag.
                holder.ll_second.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(Integer.parseInt((String) view.getTag()));
                        ShareInfo shareInfo = new ShareInfo();
                        shareInfo.setDesc(info.getShare_desc());
                        shareInfo.setTitle(info.getShare_title());
                        shareInfo.setImg(info.getShare_image());
                        shareInfo.setLink(info.getShare_url());
                        SplashActivity.dInfo = shareInfo;
                        SplashActivity.source = "goods";
                        SplashActivity.source_id = info.getIndex_id();

                        Intent intent = new Intent(ShoppingGoodsActivity.this,WebActivity.class);
                        intent.putExtra("url",info.getDetails_url());
                        intent.putExtra("title",title);
                        intent.putExtra("type","1");
                        intent.putExtra("iffav",info.getIf_fav());
                        savePreferences("sharetype","1");
                        intent.putExtra("id",info.getIndex_id());
                        ShoppingGoodsActivity.this.startActivity(intent);
                        ShoppingGoodsActivity.this.overridePendingTransition(R.anim.to_right, R.anim.to_left);
                    }
                });

                //荐
                holder.bt_jian.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shares a single good: network is checked first, then login, and the
                        // good's share link gets the user id appended, as the store share does.
                        ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(Integer.parseInt((String) v.getTag()));
                        if (getNetConnection()){
                            if (isLogin()){
                                sc = new ShareLayout(ShoppingGoodsActivity.this);
                                SplashActivity.source = "goods";
                                SplashActivity.source_id = info.getIndex_id();
                                ShareInfo shareInfo = new ShareInfo();
                                shareInfo.setTitle(info.getShare_title());
                                shareInfo.setDesc(info.getShare_desc());
                                // The suffix is added to a new ShareInfo, so the good's own
                                // share_url is not modified.
                                shareInfo.setLink(info.getShare_url()+"&userid="+getPreference("userid"));
                                shareInfo.setImg(info.getShare_image());
                                SplashActivity.dInfo = shareInfo;
                                sc.show(false,info.getIndex_description(),"1");
                            }else {
                                Intent intent  = new Intent(ShoppingGoodsActivity.this,LoginActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.to_right,R.anim.to_left);
                            }
                        }else {
                            sendHandlerMessage("请检查您的网络是否已连接!");
                        }
                    }
                });
                // The right cell's 荐 button, using the index in bt_jian1's tag.
                holder.bt_jian1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShoppingdetailsInfo info = (ShoppingdetailsInfo) goodList.get(Integer.parseInt((String) v.getTag()));
                        if (getNetConnection()){
                            if (isLogin()){
                                sc = new ShareLayout(ShoppingGoodsActivity.this);
                                SplashActivity.source = "goods";
                                SplashActivity.source_id = info.getIndex_id();
                                ShareInfo shareInfo = new ShareInfo();
                                shareInfo.setTitle(info.getShare_title());
                                shareInfo.setDesc(info.getShare_desc());
                                shareInfo.setLink(info.getShare_url()+"&userid="+getPreference("userid"));
                                shareInfo.setImg(info.getShare_image());
                                SplashActivity.dInfo = shareInfo;
                                sc.show(false,info.getIndex_description(),"1");
                            }else {
                                Intent intent  = new Intent(ShoppingGoodsActivity.this,LoginActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.to_right,R.anim.to_left);
                            }
                        }else {
                            sendHandlerMessage("请检查您的网络是否已连接!");
                        }
                    }
                });

            }

            return convertView;
        }

    }

    /**
     * Back without key repeat closes the page with the slide-out animation and consumes the event;
     * held-down repeats and other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // A held back key (repeat count above 0) does not call finish a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.in_from_left,R.anim.out_of_right);


        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
