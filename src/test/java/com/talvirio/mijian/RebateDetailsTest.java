/*
 * Tests the rebate-detail screen, whose share, click and buy tabs sit in a pager, and the single
 * rebate list FanxianListActivity, for a seeded account that has rebates. It reuses WalletTest's
 * helpers to open a screen from a "my" tab row and to read adapter rows. Every list count includes
 * two extra rows, so 2 + 2 means two data rows. Pages are changed both by touch swipes and by tab
 * clicks; settle advances the clock and draws a frame, so the pager finishes scrolling before the
 * tab colours and the red indicator are checked.
 */
package com.talvirio.mijian;

import static com.talvirio.mijian.WalletTest.fromMyTab;
import static com.talvirio.mijian.WalletTest.open;
import static com.talvirio.mijian.WalletTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The three rebate-detail tabs and the single rebate list. */
public class RebateDetailsTest extends AppTest {

    /** Lets a second go by, then draws a frame: a pager scrolls on as it is drawn. */
    static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the decor's size so the whole view tree is drawn, and drawing is when
        // the pager's scroll moves on.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    static int colour(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void tabsShowShareClickAndOrderRebates() throws Exception {
        Accounts.loggedIn("13903000001");
        FanxiangminxiActivity details = open(FanxiangminxiActivity.class, fromMyTab(R.id.ll_fanxiandingdan)).get();
        ListView share = details.findViewById(R.id.listView);
        ListView click = details.findViewById(R.id.listViewclick);
        Backend.waitFor(() -> share.getAdapter() != null && click.getAdapter() != null);
        // Two share rows plus the list's header and footer.
        assertEquals(2 + 2, share.getAdapter().getCount());
        assertEquals("分享次数: 3次", text(row(share.getAdapter(), 0), R.id.tv_good_title));
        assertEquals("￥6.90", text(row(share.getAdapter(), 0), R.id.tv_fanxian));
        assertEquals("夏日清凉节", text(row(click.getAdapter(), 0), R.id.tv_good_title));
        assertEquals("点击数:12次", text(row(click.getAdapter(), 0), R.id.tv_time));
        assertEquals("￥1.20", text(row(click.getAdapter(), 0), R.id.tv_fanxian));

        int blue = details.getResources().getColor(R.color.dyjblue);
        View red = details.findViewById(R.id.view_red);
        View pager = details.findViewById(R.id.viewPager);
        assertEquals(blue, colour(details, R.id.tv_share));
        long t = SystemClock.uptimeMillis();
        // x goes from 300 to 250 to 150 at y 200, a leftward drag, with each event 20 ms after the
        // one before.
        int[][] swipe = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 150}};
        for (int[] e : swipe) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], e[1], 200, 0));
        }
        idle();
        // Part-way through the drag, the red indicator already follows the pager.
        assertTrue(red.getTranslationX() > 0);
        // Lifting at x 40, 260 px left of the starting point, completes the swipe onto the click
        // tab.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 200, 0));
        settle(details);
        assertEquals(blue, colour(details, R.id.tv_click));
        // The indicator moves two of its own widths per tab: the click tab (index 1) is at 2 ×
        // width and the buy tab (index 2) at 4 × width.
        assertEquals(red.getWidth() * 2, red.getTranslationX(), 0.5);

        details.findViewById(R.id.ll_buy).performClick();
        settle(details);
        assertEquals(blue, colour(details, R.id.tv_buy));
        // Selecting buy takes the blue colour away from the click tab.
        assertFalse(blue == colour(details, R.id.tv_click));
        assertEquals(red.getWidth() * 4, red.getTranslationX(), 0.5);
        ListView buy = details.findViewById(R.id.listViewbuy);
        // Ten orders plus the two extra rows.
        Backend.waitFor(() -> buy.getAdapter() != null && buy.getAdapter().getCount() == 10 + 2);
        View paid = row(buy.getAdapter(), 0);
        assertEquals("真皮通勤托特包", text(paid, R.id.tv_title));
        assertEquals("已付款", text(paid, R.id.tv_status));
        assertEquals("￥23.92", text(paid, R.id.tv_shijifanxian));
        // A paid order has no settlement time, so that line is hidden; the settled order below
        // shows it as a date.
        assertFalse(shown(paid.findViewById(R.id.tv_jiesuantime)));
        View lapsed = row(buy.getAdapter(), 1);
        assertEquals("已失效", text(lapsed, R.id.tv_status));
        // A lapsed order shows "-" instead of an amount.
        assertEquals("-", text(lapsed, R.id.tv_shijifanxian));
        View settled = row(buy.getAdapter(), 3);
        assertEquals("已结算", text(settled, R.id.tv_status));
        assertTrue(text(settled, R.id.tv_jiesuantime).matches("结算时间:\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(shown(settled.findViewById(R.id.tv_jiesuantime)));

        buy.findViewById(R.id.xlistview_footer_content).performClick();
        // The footer loads the next page, two more orders, so the count becomes 12 + 2.
        Backend.waitFor(() -> buy.getAdapter().getCount() == 12 + 2);
        assertEquals("保温咖啡杯", text(row(buy.getAdapter(), 11), R.id.tv_title));
    }

    @Test
    public void refreshesAnsweredAfterTheDetailsCloseAreDropped() throws Exception {
        Accounts.loggedIn("13903000001");
        ActivityController<FanxiangminxiActivity> screen =
                open(FanxiangminxiActivity.class, fromMyTab(R.id.ll_fanxiandingdan));
        ListView share = screen.get().findViewById(R.id.listView);
        ListView click = screen.get().findViewById(R.id.listViewclick);
        Backend.waitFor(() -> share.getAdapter() != null && click.getAdapter() != null);
        // Starts pull-down refreshes on both lists, then destroys the screen before they answer.
        pullDown(share);
        pullDown(click);
        screen.pause().stop().destroy();
        // A second of real time lets the responses come back, and idle runs what they post to the
        // main thread; the test passes if handling those late answers throws nothing.
        Thread.sleep(1000);
        idle();
    }

    @Test
    public void singleRebateListRunsWhenStarted() throws Exception {
        Accounts.loggedIn("13903000001");
        // Starts FanxianListActivity directly instead of through a "my" tab row.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FanxianListActivity.class);
        FanxianListActivity rebates = open(FanxianListActivity.class, start).get();
        ListView list = rebates.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getAdapter() != null);
        assertEquals(10 + 2, list.getAdapter().getCount());
        View order = row(list.getAdapter(), 0);
        assertEquals("真皮通勤托特包", text(order, R.id.tv_title));
        // This list shows the order status on bt_yijiesuan and the rebate rate as a percentage.
        assertEquals("已付款", text(order, R.id.bt_yijiesuan));
        assertEquals("8%", text(order, R.id.tv_fanxianbilv));
        View clicks = row(list.getAdapter(), 3);
        // Row 3 is a click rebate: it shows ll_second and carries the click count.
        assertTrue(shown(clicks.findViewById(R.id.ll_second)));
        assertEquals("夏日清凉节", text(clicks, R.id.tv_good_title));
        assertEquals("12", text(clicks, R.id.tv_dianjinumber));

        list.findViewById(R.id.xlistview_footer_content).performClick();
        // The next page brings 6 more rows, so the count becomes 16 + 2.
        Backend.waitFor(() -> list.getAdapter().getCount() == 16 + 2);
    }
}
