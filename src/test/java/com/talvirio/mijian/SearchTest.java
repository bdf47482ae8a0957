/*
 * Exercises SousuoActivity, with its hot keywords and search history, and SousuoDetailsActivity,
 * with three result tabs in a ViewPager, against the backend. The helpers build on each other.
 * home waits for the main screen. search types a keyword, fires the editor action and returns the
 * intent it started. tab creates a pager page and waits for its list. row and titles read cells
 * through the adapter. Result lists carry one extra row at each end, so data sits at positions 1
 * to count-2.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.mijian.sousuodetails.SousuoDetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The search screen from the home tab, and its three result tabs. */
public class SearchTest extends AppTest {

    /**
     * The search entry exists only after the home tab's layout is in place, so the wait lasts
     * until findViewById stops returning null.
     */
    static MainActivity home() {
        MainActivity main = mainScreen().get();
        Backend.waitFor(() -> main.findViewById(R.id.ll_search) != null);
        return main;
    }

    /**
     * Collects the adapter_text of each child of a keyword group in layout order.
     */
    static List<String> chips(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), R.id.adapter_text));
        }
        return texts;
    }

    /** Types the keyword in the screen's search box and sends it with the keyboard's action. */
    static Intent search(Activity screen, String keyword, int action) {
        EditText box = screen.findViewById(R.id.et_title_sousuo);
        box.setText(keyword);
        box.requestFocus();
        shadowOf(screen).setCurrentFocus(box); // Robolectric keeps the focused view apart
        box.onEditorAction(action);
        // The wait runs with an always-true condition before the started intent is read. When
        // nothing starts, as for a blank keyword, nextStarted gives null.
        Backend.waitFor(() -> true);
        return nextStarted(screen);
    }

    /** The list of a result tab, once its reply is in. */
    static ListView tab(Activity d, int position) {
        ViewPager pager = d.findViewById(R.id.viewPager);
        // instantiateItem returns the fragment for the position, creating it if the adapter has
        // not yet done so.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        // The wait ends when the list is hidden, which means an empty result, or when it holds
        // more than its two edge rows, which means at least one data row.
        Backend.waitFor(() -> page.findViewById(R.id.listView).getVisibility() != View.VISIBLE
                || ((ListView) page.findViewById(R.id.listView)).getCount() > 2);
        return page.findViewById(R.id.listView);
    }

    /** The row the list's adapter shows at this position. */
    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row, so rows off screen can be read
        // too.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Skips position 0 and the last position, the edge rows. With a count of 4 it reads rows 1
        // and 2.
        for (int i = 1; i < list.getCount() - 1; i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    static List<String> titles(ListView list) {
        return titles(list, R.id.good_title);
    }

    @Test
    public void hotKeywordsHistoryAndBlankKeyword() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.ll_search).performClick();
        Intent opened = nextStarted(main);
        assertEquals(SousuoActivity.class.getName(), opened.getComponent().getClassName());
        SousuoActivity ss = Robolectric.buildActivity(SousuoActivity.class, opened).setup().get();

        ViewGroup hot = ss.findViewById(R.id.hclv);
        // Hot keywords arrive asynchronously. Waiting for one known keyword ensures the chip list
        // is filled before its order is checked.
        Backend.waitFor(() -> chips(hot).contains("旗舰店"));
        assertEquals("连衣裙", chips(hot).get(0));
        hot.getChildAt(chips(hot).indexOf("旗舰店")).performClick();
        Intent tab = nextStarted(ss);
        assertEquals("旗舰店", tab.getStringExtra("name"));
        // A hot keyword opens its results with type "2". Keywords typed below use type "1".
        assertEquals("2", tab.getStringExtra("type"));

        ViewGroup history = ss.findViewById(R.id.clv);
        // Two spaces count as blank: nothing starts and a toast asks for a keyword.
        assertEquals(null, search(ss, "  ", EditorInfo.IME_ACTION_SEND));
        assertEquals("请输入您要搜索的关键词!", toast());
        for (String keyword : new String[]{"连衣裙", "耳机", "连衣裙"}) {
            Intent details = search(ss, keyword, EditorInfo.IME_ACTION_SEND);
            assertEquals(SousuoDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(keyword, details.getStringExtra("name"));
            assertEquals("1", details.getStringExtra("type"));
            Thread.sleep(5);
        }
        assertTrue(shown(ss.findViewById(R.id.ll_last)));
        // Repeating a keyword leaves a single history chip, so three searches give two chips, with
        // the repeated keyword first.
        assertEquals(Arrays.asList("连衣裙", "耳机"), chips(history));

        ss.findViewById(R.id.iv_delete).performClick();
        assertFalse(shown(ss.findViewById(R.id.ll_last)));
        assertEquals(0, history.getChildCount());
        // Rebuilding the screen from the same intent shows that clearing the history lasted beyond
        // this instance.
        SousuoActivity again = Robolectric.buildActivity(SousuoActivity.class, opened).setup().get();
        assertFalse(shown(again.findViewById(R.id.ll_last)));
    }

    @Test
    public void resultTabsNewSearchRowsAndShare() throws Exception {
        // A logged-in user is needed so the share at the end is credited to a user id.
        Accounts.logIn(new Intent(), Accounts.register());
        SousuoActivity ss = Robolectric.buildActivity(SousuoActivity.class).setup().get();
        ViewGroup hot = ss.findViewById(R.id.hclv);
        Backend.waitFor(() -> chips(hot).contains("旗舰店"));
        hot.getChildAt(chips(hot).indexOf("旗舰店")).performClick();
        SousuoDetailsActivity d = Robolectric.buildActivity(SousuoDetailsActivity.class, nextStarted(ss)).setup().get();
        ViewPager pager = d.findViewById(R.id.viewPager);
        // Opened from a hot keyword of type "2", the pager starts on tab 1, the shops tab.
        assertEquals(1, pager.getCurrentItem());
        ListView shops = tab(d, 1);
        assertEquals(Arrays.asList("蜜语女装旗舰店", "潮男志服饰旗舰店"), titles(shops));
        assertEquals(2, tab(d, 2).getCount() - 2);
        // Row 1 is the first data row, the first shop.
        shops.performItemClick(row(shops, 1), 1, 1);
        Intent store = nextStarted(d);
        assertEquals(ShoppingGoodsActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("3001", store.getStringExtra("store_id"));
        assertEquals("蜜语女装旗舰店", store.getStringExtra("shoptitle"));
        assertEquals("8", store.getStringExtra("store_fanli"));
        assertEquals("0", store.getStringExtra("isfav"));

        // A new search from the details screen reloads every tab with the new keyword and stays on
        // tab 1.
        search(d, "零食", EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("吃货零食铺"), titles(tab(d, 1)));
        assertEquals(2, tab(d, 2).getCount() - 2);
        ListView goods = tab(d, 0);
        assertEquals(Arrays.asList("网红零食大礼包", "每日坚果礼盒"), titles(goods));

        goods.performItemClick(row(goods, 2), 2, 2);
        Intent web = nextStarted(d);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1", web.getStringExtra("type"));
        assertEquals("吃货零食铺", web.getStringExtra("title"));
        assertEquals("1015", web.getStringExtra("id"));
        assertEquals("0", web.getStringExtra("iffav"));

        // ll_jian on the first goods row opens the share dialog, filled with that goods title.
        row(goods, 1).findViewById(R.id.ll_jian).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("我觉得这件宝贝很不错，推荐给你看看哦:\"网红零食大礼包\"",
                ((TextView) share.findViewById(R.id.et_text)).getText().toString());
        share.findViewById(R.id.ll_friend).performClick();
        assertEquals("分享成功!", toast());
        JSONObject shares = new JSONObject().put("action", "rebate_list").put("rebate_type", "4")
                .put("userid", ss.getPreference("userid"));
        // Crediting the share is asynchronous. The wait polls rebate_list of type 4 until this
        // user has exactly one entry.
        Backend.waitFor(() -> Backend.post(shares).optJSONArray("rebate").length() == 1);
    }

    @Test
    public void failedHotKeywordsCloseTheLoadingDialog() throws Exception {
        // With the hot keyword request made to fail, the loading dialog must still close and the
        // hot section stay hidden.
        Backend.failRequests("KeyThread");
        SousuoActivity ss = Robolectric.buildActivity(SousuoActivity.class).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        Backend.waitFor(() -> !loading.isShowing());
        assertFalse(shown(ss.findViewById(R.id.ll_hot_total)));
    }

    @Test
    public void refreshAnsweredAfterANewSearchIsIgnored() {
        Intent search = new Intent().putExtra("name", "连衣裙").putExtra("type", "1");
        SousuoDetailsActivity d = Robolectric.buildActivity(SousuoDetailsActivity.class, search).setup().get();
        ListView goods = tab(d, 0);
        // pullDown starts a refresh of the first search's goods tab, and the new search is sent
        // before that reply arrives.
        pullDown(goods);
        search(d, "零食", EditorInfo.IME_ACTION_SEARCH); // drops the tabs of the first search
        // A full second lets the late refresh reply land. The goods tab must then still show the
        // new search's results.
        long settled = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(Arrays.asList("网红零食大礼包", "每日坚果礼盒"), titles(tab(d, 0)));
    }
}
