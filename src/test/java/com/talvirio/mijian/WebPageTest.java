/*
 * Builds WebActivity the way its callers do. It checks the title and buttons, back navigation, the
 * client id in requests, downloads, the offline panel, and favourite and share after login.
 * goodsPage prepares the state the page reads on setup, namely SplashActivity's static share info
 * and source and the sharetype preference, so it must run before the activity is built. page
 * returns Robolectric's shadow of the page's WebView, which records loads, history and callbacks
 * without rendering.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvirio.mijian.model.ShareInfo;
import com.talvirio.mijian.utils.HasSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web page as its callers open it. */
public class WebPageTest extends AppTest {

    /** The page of buy goods 1001 as a store's goods cell opens it (ShoppingGoodsActivity). */
    static String base() {
        // The API address string resource with "/api" removed gives the host of the static pages.
        // ShareTest uses it as well.
        return RuntimeEnvironment.getApplication().getString(R.string.appurl).replace("/api", "");
    }

    static Intent goodsPage() {
        String base = base();
        ShareInfo info = new ShareInfo();
        info.setTitle("碎花雪纺连衣裙");
        info.setDesc("商品");
        info.setImg(base + "/static/goods.png");
        info.setLink(base + "/static/item.html?id=1001");
        SplashActivity.dInfo = info;
        SplashActivity.source = "goods";
        SplashActivity.source_id = "1001";
        // Preferences are committed synchronously, so the activity sees sharetype "1" as soon as
        // it is built.
        prefs().edit().putString("sharetype", "1").commit();
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", info.getLink()).putExtra("title", "蜜语女装旗舰店")
                .putExtra("type", "1").putExtra("iffav", "0").putExtra("id", "1001");
    }

    private static ShadowWebView page(WebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webviewContent));
    }

    @Test
    public void messagePageGoesBackThroughItsHistory() {
        String url = base() + "/static/help.html?msg=6003";
        Intent intent = new Intent().putExtra("url", url)
                .putExtra("title", "夏装上新").putExtra("type", "2");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        ShadowWebView page = page(web);
        assertEquals(url, page.getLastLoadedUrl());
        // Runs the page's load callbacks, so the screen applies the title given in the intent.
        page.performSuccessfulPageLoadClientCallbacks();
        idle();
        assertEquals("夏装上新", text(web, R.id.appTitle_txt));
        // For type "2" none of the share, close or favourite controls are shown.
        for (int id : new int[]{R.id.ll_share, R.id.ll_top_share, R.id.ll_close, R.id.iv_shouchang_top}) {
            assertFalse(shown(web.findViewById(id)));
        }
        page.pushEntryToHistory(url);
        page.pushEntryToHistory(base() + "/static/item.html?id=1001");
        // With two history entries, the first back tap calls goBack and keeps the page. The second
        // tap finishes the activity.
        web.findViewById(R.id.ll_toleft).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.ll_toleft).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void requestsCarryTheAndroidIdWhereTheDeviceIdIsBarred() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Denying the phone-state permission makes requests fall back to ANDROID_ID, which must
        // appear as client_id in the request HasSdk.setPublic fills.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        String androidId = "3f2a9c71e0b4d5a6";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, goodsPage()).setup().get();
        JSONObject request = new JSONObject();
        HasSdk.setPublic("set_fav", request, web);
        assertEquals(androidId, request.getString("client_id"));
    }

    @Test
    public void aDownloadNoAppOpensLeavesThePage() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, goodsPage()).setup().get();
        // checkActivities(true) makes starting an unresolvable intent fail. The package download
        // therefore has no handler, and the page toasts and stays open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page(web).getDownloadListener().onDownloadStart(base() + "/static/mijian.apk", "", "",
                "application/vnd.android.package-archive", 1024);
        idle();
        assertFalse(web.isFinishing());
        assertEquals("没有可以打开此下载的应用!", toast());
    }

    @Test
    public void offlinePageShowsTheErrorPanelUntilRefreshed() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the page starts offline: error panel shown and no URL loaded.
        network.setActiveNetworkInfo(null);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, goodsPage()).setup().get();
        assertTrue(shown(web.findViewById(R.id.ll_error)));
        assertFalse(shown(web.findViewById(R.id.webviewContent)));
        assertFalse(shown(web.findViewById(R.id.ll_share)));
        assertNull(page(web).getLastLoadedUrl());

        network.setActiveNetworkInfo(online);
        // Refreshing once the network is back hides the panel, shows the share bar, and loads the
        // share link.
        web.findViewById(R.id.bt_shuaxin).performClick();
        assertFalse(shown(web.findViewById(R.id.ll_error)));
        assertTrue(shown(web.findViewById(R.id.webviewContent)));
        assertTrue(shown(web.findViewById(R.id.ll_share)));
        assertEquals(SplashActivity.dInfo.getLink(), page(web).getLastLoadedUrl());
    }

    @Test
    public void favouriteWaitsForTheLoginThenShareOpensTheSheet() throws Exception {
        String mobile = Accounts.register();
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, goodsPage()).setup();
        WebActivity web = controller.get();
        assertTrue(shown(web.findViewById(R.id.ll_share)));
        assertTrue(shown(web.findViewById(R.id.ll_close)));
        assertEquals("收藏", text(web, R.id.tv_shouchang));
        web.findViewById(R.id.ll_shouchang).performClick();
        Intent toLogin = nextStarted(web);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // Sending the user to login records pageIndex 5.
        assertEquals(5, SplashActivity.pageIndex);
        Accounts.logIn(toLogin, mobile);

        // Resuming after the login completes the favourite that was waiting for it.
        controller.pause().resume();
        Backend.waitFor(() -> "收藏成功".equals(toast()));
        assertEquals("已收藏", text(web, R.id.tv_shouchang));
        ImageView heart = (ImageView) web.findViewById(R.id.iv_shouchang);
        assertEquals(R.drawable.heart_2, shadowOf(heart.getDrawable()).getCreatedFromResId());
        JSONArray favs = Backend.post(new JSONObject().put("action", "fav_category_list")
                .put("userid", web.getPreference("userid")).put("type", "1").put("page", "1")).getJSONArray("index");
        assertEquals(1, favs.length());
        assertEquals("1001", favs.getJSONObject(0).getString("index_id"));
        // A further resume does not favourite the item again, and shouchanglogin then reads "1".
        controller.pause().resume();
        assertEquals("1", web.getPreference("shouchanglogin"));

        web.findViewById(R.id.ll_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("我觉得这件宝贝很不错，推荐给你看看哦:\"蜜语女装旗舰店\"",
                ((EditText) sheet.findViewById(R.id.et_text)).getText().toString());
        // The share link gains the user id as a query parameter.
        assertTrue(SplashActivity.dInfo.getLink().endsWith("?id=1001&userid=" + web.getPreference("userid")));
        int toasts = ShadowToast.shownToastCount();
        for (int id : new int[]{R.id.ll_qq, R.id.ll_weixin}) {
            sheet.findViewById(id).performClick();
            idle();
            // Both QQ and weixin report success here, one toast each.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals("分享成功", toast());
        }
    }
}
