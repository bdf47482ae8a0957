/*
 * Drives the two category screens started from the home tab's icons, each a pager of category
 * pages, and checks that a page loads its list only once it is shown. fromHome starts the screen
 * as a real tap would, page finds a page's fragment view by the pager adapter's tag, and row reads
 * one list row; tab and grid are the two ways a page is brought up. Every list adapter holds one
 * extra view before the rows and one after, so row n sits at adapter position n + 1 and ten rows
 * count as twelve.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbeno.android.view.UnionScrollHorizontalScrollView;
import com.talvirio.mijian.threespart.NewSharegetActivity;
import com.talvirio.mijian.threespart.NewgoumaiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The buy-rebate and share-rebate category screens. */
public class CategoryListsTest extends AppTest {

    /** Starts the app's main screen as SplashActivity does and taps a home-tab icon. */
    static Intent fromHome(int icon) {
        MainActivity main = mainScreen().get();
        // The icon exists only once the home tab is laid out, and the tap is held back until the
        // shared category list is filled as well.
        Backend.waitFor(() -> Fragment1_new.typeList.size() > 0 && main.findViewById(icon) != null);
        main.findViewById(icon).performClick();
        // The returned intent is the one the tap asked to start; the caller builds the screen from
        // it.
        return nextStarted(main);
    }

    /** The view of a category page. */
    static View page(FragmentActivity screen, int position) {
        // The tag is the one a FragmentPagerAdapter gives each page fragment, "android:switcher:"
        // plus the pager id and the position, so only pages the pager has already created are
        // found.
        return screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    /** Waits for a page's list and gives the text of a view in its row of that item. */
    static String row(View page, int item, int id) {
        ListView list = (ListView) page.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getAdapter() != null);
        // Position item + 1 skips the leading extra view; the row is built fresh from the adapter,
        // not taken from the laid-out list.
        return text(list.getAdapter().getView(item + 1, null, list), id);
    }

    /** Switches pages through the tab strip, then through the category popup grid. */
    static void tab(FragmentActivity screen, int position) {
        ((UnionScrollHorizontalScrollView) screen.findViewById(R.id.horizontalScrollView))
                .getTabRadioButtons().get(position).performClick();
    }

    /**
     * Opens the popup with the iv button, takes the newest popup window and clicks the image of
     * the item built straight from its grid adapter, so the popup need not be laid out.
     */
    static void grid(FragmentActivity screen, int position) {
        screen.findViewById(R.id.iv).performClick();
        GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.mygridview);
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_gridview_item).performClick();
    }

    /**
     * Page 0 loads at once, page 1 has no adapter until its tab is tapped, and page 4, chosen in
     * the grid, shows the empty view with the category name instead of a list.
     */
    @Test
    public void buyCategoriesLoadEachPageWhenShown() {
        NewgoumaiActivity screen = Robolectric.buildActivity(NewgoumaiActivity.class, fromHome(R.id.iv_shopping))
                .setup().get();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals("碎花雪纺连衣裙", row(page(screen, 0), 0, R.id.good_title));
        assertEquals(10 + 2, ((ListView) page(screen, 0).findViewById(R.id.listView)).getAdapter().getCount());
        // A null adapter shows the neighbouring page has not loaded yet, although the pager has
        // already created it.
        assertNull(((ListView) page(screen, 1).findViewById(R.id.listView)).getAdapter());

        tab(screen, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("男士纯棉短袖T恤", row(page(screen, 1), 0, R.id.good_title));
        // The first and second rows of the same page carry different rebate labels.
        assertTrue(row(page(screen, 1), 0, R.id.tv_fanxian_bili).startsWith("购买赚:￥"));
        assertEquals("潮男志服饰旗舰店", row(page(screen, 1), 1, R.id.good_title));
        assertTrue(row(page(screen, 1), 1, R.id.tv_fanxian_bili).startsWith("返现比例:"));

        grid(screen, 4);
        assertEquals(4, pager.getCurrentItem());
        View empty = page(screen, 4).findViewById(R.id.ll_empty);
        // The empty view shows only after the page's request has answered, hence the wait.
        Backend.waitFor(() -> shown(empty));
        assertFalse(shown(page(screen, 4).findViewById(R.id.listView)));
        assertEquals("抱歉,暂时没有\"家居\"相关的商品", ((TextView) empty.findViewById(R.id.tv_empty)).getText().toString());
    }

    /**
     * Same flow on the share screen, where page 3 stays unloaded until the grid picks it and a row
     * tap opens a web page of type "taobao".
     */
    @Test
    public void shareCategoriesLoadEachPageWhenShown() {
        NewSharegetActivity screen = Robolectric.buildActivity(NewSharegetActivity.class, fromHome(R.id.iv_goods))
                .setup().get();
        assertEquals("仙女雪纺连衣裙", row(page(screen, 0), 0, R.id.good_title));
        assertTrue(row(page(screen, 0), 0, R.id.tv_fanxian_bili).startsWith("分享赚:￥"));
        assertNull(((ListView) page(screen, 3).findViewById(R.id.listView)).getAdapter());
        tab(screen, 1);
        assertEquals("冰丝速干T恤", row(page(screen, 1), 0, R.id.good_title));
        grid(screen, 3);
        assertEquals("网红零食大礼包", row(page(screen, 3), 0, R.id.good_title));

        ((ListView) page(screen, 3).findViewById(R.id.listView)).performItemClick(null, 1, 0);
        // The tap was at position 1, the first row after the leading extra view; the intent it
        // started is read here.
        Intent web = nextStarted(screen);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("taobao", web.getStringExtra("type"));
        assertEquals("2014", web.getStringExtra("id"));
        assertEquals("0", web.getStringExtra("iffav"));
    }
}
