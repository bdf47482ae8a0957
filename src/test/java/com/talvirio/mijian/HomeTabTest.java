/*
 * Runs the main screen against the backend and checks the home tab: banners and their dots, the
 * three row groups filled from app_index_sec, the shared category list, where every tap leads,
 * pull to refresh, failing loads with their retry, and the update dialog on Wi-Fi. Expected values
 * come from the backend's own answers to the same requests, so the checks follow its data.
 * waitForRows is the usual gate before any check, and the tall screen qualifier lets every row be
 * laid out, so lookups by id find them.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.talvirio.mijian.fragment1.QianhuodongActivity;
import com.talvirio.mijian.model.Goods_class;
import com.talvirio.mijian.threespart.NewSharegetActivity;
import com.talvirio.mijian.threespart.NewgoumaiActivity;
import com.talvirio.mijian.utils.MyViewPage;

import java.net.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The home tab (Fragment1_new) filled from the backend, its taps,
 * refresh, failed loads and retry, and the update check on Wi-Fi. A tall screen lays out every row.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class HomeTabTest extends AppTest {

    /** Waits until the home tab's rows are laid out. */
    private static void waitForRows(MainActivity main) {
        // Each poll advances the main looper 20 ms so that work posted by request threads is
        // handled; tv_dianji_first exists only once the rows are laid out.
        Backend.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return main.findViewById(R.id.tv_dianji_first) != null;
        });
    }

    private static boolean loading() {
        // True only while the newest dialog exists and shows; no dialog at all counts as not
        // loading.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static int resId(View dot) {
        // Gives the resource id a dot's background drawable was created from, which tells which
        // indicator it shows.
        return shadowOf(dot.getBackground()).getCreatedFromResId();
    }

    @Test
    public void homeTabFillsFromBackend() throws Exception {
        MainActivity main = mainScreen().get();
        waitForRows(main);
        assertFalse(loading());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ViewGroup dots = (ViewGroup) main.findViewById(R.id.iv_image);
        // On the first page the shown page's dot carries page_indicator_unfocused and every other
        // dot page_indicator_focused; the checks after autoplay hold the same rule.
        assertEquals(R.drawable.page_indicator_unfocused, resId(dots.getChildAt(0)));
        assertEquals(R.drawable.page_indicator_focused, resId(dots.getChildAt(1)));
        // The pull-down header hint is outside the visible area while no refresh runs.
        assertFalse(main.findViewById(R.id.xlistview_header_hint_textview).getGlobalVisibleRect(new Rect()));
        JSONArray banners = Backend.post(new JSONObject().put("action", "app_banner")).getJSONArray("banners");
        assertEquals("2", main.getSharedPreferences("mijian", Context.MODE_PRIVATE)
                .getString("mjpanduanbanner", ""));
        MyViewPage pager = (MyViewPage) main.findViewById(R.id.vp);
        assertTrue(shown(pager));
        // One pager page and one dot per banner the backend returns.
        assertEquals(banners.length(), pager.getAdapter().getCount());
        assertEquals(banners.length(), dots.getChildCount());
        // The pager turns on its own; the wait lasts until autoplay leaves the first page.
        Backend.waitFor(() -> pager.getCurrentItem() > 0);
        assertEquals(R.drawable.page_indicator_unfocused, resId(dots.getChildAt(pager.getCurrentItem())));
        assertEquals(R.drawable.page_indicator_focused, resId(dots.getChildAt(0)));

        JSONObject index = Backend.post(new JSONObject().put("action", "app_index_sec"));
        // The share group's fourth entry fills the views named fourth, its rebate money prefixed
        // by the yuan sign; buy entry 0 and click entry 2 map the same way to first and third.
        JSONObject share = index.getJSONArray("share").getJSONObject(3);
        assertEquals(share.getString("index_title"), text(main, R.id.tv_fenxiang_title_fourth));
        assertEquals("￥" + share.getString("rebate_money"), text(main, R.id.tv_fenxiang_jine_fourth));
        JSONObject buy = index.getJSONArray("buy").getJSONObject(0);
        // This heading is fixed text, not taken from the backend.
        assertEquals("占\"便宜\"到手软", text(main, R.id.tv_zhanpianyi));
        assertEquals(buy.getString("index_description"), text(main, R.id.tv_goumai_title_first));
        assertEquals("￥" + buy.getString("rebate_money"), text(main, R.id.tv_goumai_jine_first));
        JSONObject click = index.getJSONArray("click").getJSONObject(2);
        assertEquals("点击赚:￥" + click.getString("rebate_money"), text(main, R.id.tv_dianji_third));

        JSONArray classes = Backend.post(new JSONObject().put("action", "goods_class")).getJSONArray("goods_class");
        // The home tab fills the static Fragment1_new.typeList from goods_class, one entry per
        // class in the same order.
        assertEquals(classes.length(), Fragment1_new.typeList.size());
        assertEquals(classes.getJSONObject(0).getString("gc_name"),
                ((Goods_class) Fragment1_new.typeList.get(0)).getGc_name());
    }

    @Test
    public void tapsOpenTheScreensTheCodeNames() throws Exception {
        MainActivity main = mainScreen().get();
        waitForRows(main);
        MyViewPage pager = (MyViewPage) main.findViewById(R.id.vp);
        JSONArray banners = Backend.post(new JSONObject().put("action", "app_banner")).getJSONArray("banners");
        // Banner indexes whose tap has been checked; the loop ends once every banner is in it.
        Set<Integer> tapped = new HashSet<>();
        for (int tries = 0; tapped.size() < banners.length(); tries++) {
            // Caps the tries at three per banner, so a pager that keeps turning away fails the
            // test instead of looping forever.
            assertTrue(tries < 3 * banners.length());
            int i = 0;
            // Picks the lowest banner not yet checked.
            while (tapped.contains(i)) {
                i++;
            }
            // Jumps without animation so the page is in place after the short idle.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // the autoplay may turn the page meanwhile: the page that shows is tapped
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                // The page lying where the pager has scrolled is the one on screen; its left edge
                // divided by the pager width gives its index, e.g. 720 / 360 = 2 for the third
                // banner.
                if (page.getLeft() == pager.getScrollX()) {
                    page.findViewById(R.id.iv_banner_item).performClick();
                    i = page.getLeft() / pager.getWidth();
                }
            }
            Intent started = nextStarted(main);
            // No started intent means no page lay under the scroll position, so the loop tries
            // again.
            if (started == null) {
                continue;
            }
            tapped.add(i);
            JSONObject b = banners.getJSONObject(i);
            // index_type picks the screen and extras: 0 an ad page with its url, 1 a goods page
            // with its favourite flag, 2 the store screen, 3 a goods page without the flag, and
            // anything else a taobao page.
            switch (b.getString("index_type")) {
            case "0":
                assertStarted(started, WebActivity.class, "url", b.getString("url"),
                        "title", b.getString("title"), "type", "guanggao");
                break;
            case "1":
                assertStarted(started, WebActivity.class, "url", b.getString("details_url"),
                        "title", b.getString("index_description"), "type", "1",
                        "iffav", b.getString("if_fav"), "id", b.getString("index_id"));
                break;
            case "2":
                assertStarted(started, ShoppingGoodsActivity.class, "store_id", b.getString("index_id"),
                        "shoptitle", b.getString("store_name"),
                        "store_content", b.getString("index_description"),
                        "store_fanli", b.getString("rebate_ratio"), "isfav", b.getString("if_fav"));
                break;
            case "3":
                assertStarted(started, WebActivity.class, "url", b.getString("details_url"),
                        "title", b.getString("index_title"), "type", "1", "id", b.getString("index_id"));
                break;
            default:
                assertStarted(started, WebActivity.class, "url", b.getString("details_url"),
                        "title", b.getString("index_title"), "type", "taobao", "id", b.getString("index_id"));
            }
        }

        JSONObject index = Backend.post(new JSONObject().put("action", "app_index_sec"));
        JSONObject share = index.getJSONArray("share").getJSONObject(0);
        main.findViewById(R.id.ll_fenxiang_first).performClick();
        assertStarted(nextStarted(main), WebActivity.class, "url", share.getString("details_url"),
                "title", share.getString("index_title"), "type", "taobao", "iffav", "0",
                "id", share.getString("index_id"));
        // Tapping a share row records "taobao" in the static SplashActivity.source.
        assertEquals("taobao", SplashActivity.source);
        JSONObject buy = index.getJSONArray("buy").getJSONObject(1);
        main.findViewById(R.id.ll_goumai_second).performClick();
        // Buy rows use the store name as the page title.
        assertStarted(nextStarted(main), WebActivity.class, "url", buy.getString("details_url"),
                "title", buy.getString("store_name"), "type", "1", "id", buy.getString("index_id"));
        JSONObject click = index.getJSONArray("click").getJSONObject(0);
        main.findViewById(R.id.ll_dianji_first).performClick();
        assertStarted(nextStarted(main), WebActivity.class, "url", click.getString("details_url"),
                "title", click.getString("index_title"), "type", "1", "id", click.getString("index_id"));

        // Ids and screens are paired by index: each view's tap must start the screen in the same
        // slot, and the three more buttons open the same screens as the three icons.
        int[] ids = {R.id.ll_search, R.id.iv_goods, R.id.iv_huodong, R.id.iv_shopping,
                R.id.ll_more_fenxiang, R.id.ll_more_goumai, R.id.ll_click_more};
        Class<?>[] screens = {SousuoActivity.class, NewSharegetActivity.class, QianhuodongActivity.class,
                NewgoumaiActivity.class, NewSharegetActivity.class, NewgoumaiActivity.class,
                QianhuodongActivity.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertStarted(nextStarted(main), screens[i]);
        }
    }

    private static void assertStarted(Intent started, Class<?> screen, String... extras) {
        // Extras come as key, value pairs; the key is the failure message, so a mismatch names the
        // extra.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], started.getStringExtra(extras[i]));
        }
    }

    @Test
    public void pullToRefreshReloads() {
        MainActivity main = mainScreen().get();
        waitForRows(main);
        XListView list = (XListView) main.findViewById(R.id.listView);
        // The adapter inside the header wrapper is kept to show later that the refresh replaced
        // it.
        ListAdapter before = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        long t = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 100, nine moves 50 px apart, up at y 600, 20 ms between
        // events, a 500 px pull that the next line shows is enough to start a refresh.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, 100 + i * 50, 0));
        }
        // The refresh has started by the up event; the wait lasts until the reload answers and
        // clears the state.
        assertTrue(list.getProgressState());
        Backend.waitFor(() -> !list.getProgressState());
        // A new wrapped adapter instance shows the rows were rebuilt from a fresh answer.
        assertNotSame(before, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
        assertTrue(shown(list));
    }

    @Test
    public void failedLoadShowsEmptyViewWhoseRetryReloads() throws Exception {
        // Requests fail from the start, so the first load ends in the empty view.
        Backend.failRequests("");
        MainActivity main = mainScreen().get();
        View empty = main.findViewById(R.id.ll_empty);
        Backend.waitFor(() -> shown(empty));
        assertFalse(shown(main.findViewById(R.id.listView)));
        // A failed load must not leave the dialog showing.
        assertFalse(loading());

        // Requests succeed again before the retry button is tapped, so the retry fills the rows
        // and the category list.
        Backend.networkBack();
        main.findViewById(R.id.tv_chongshi).performClick();
        waitForRows(main);
        assertTrue(shown(main.findViewById(R.id.listView)));
        assertFalse(shown(empty));
        assertFalse(loading());
        assertFalse(Fragment1_new.typeList.isEmpty());
    }

    @Test
    public void failedIndexRequestClosesLoadingAndShowsEmptyView() throws Exception {
        Backend.failRequests("Fragment1_new$NamesThread");
        MainActivity main = mainScreen().get();
        Backend.waitFor(() -> shown(main.findViewById(R.id.ll_empty)));
        // A dialog was opened during loading, and the failure closed it again instead of leaving
        // it up.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(loading());
        assertFalse(shown(main.findViewById(R.id.listView)));
    }

    @Test
    public void updateCheckOnWifiOffersTheNewVersion() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is made the active one before the main screen starts, as the
        // update check needs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mainScreen().get();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        JSONObject version = Backend.post(new JSONObject().put("action", "app_version"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title and message come from the backend's app_version answer; the negative button's text
        // is fixed.
        assertEquals("发现新版本V" + version.getString("version"), shadowOf(dialog).getTitle().toString());
        assertEquals(version.getString("description"), shadowOf(dialog).getMessage().toString());
        assertEquals("返回", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
