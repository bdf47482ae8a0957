/*
 * Opens the events screen through the home tab's icon, waits for its first page and its first
 * picture, loads the second page through the list footer, and follows the last row into its web
 * page, which is then built to check its favourite label.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.mijian.fragment1.QianhuodongActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The click-rebate events from the home tab, paged, each opening its page. */
public class EventsTest extends AppTest {

    @Test
    public void eventsPageAndOpen() {
        QianhuodongActivity screen = Robolectric.buildActivity(QianhuodongActivity.class,
                CategoryListsTest.fromHome(R.id.iv_huodong)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getAdapter() != null);
        // Ten rows plus the extra view before and the one after the list.
        assertEquals(10 + 2, list.getAdapter().getCount());
        // The first row's picture becomes the served event image (72 wide), not the placeholder.
        Backend.waitFor(() -> {
            ImageView picture = list.getChildAt(1).findViewById(R.id.iv_huodong_big);
            return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 72;
        });
        list.findViewById(R.id.xlistview_footer_content).performClick();
        // The second page adds two rows, 12 in all, counted as 14.
        Backend.waitFor(() -> list.getAdapter().getCount() == 12 + 2);
        assertEquals("点击赚:￥0.10", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.tv_fanxian_bili)).getText().toString());

        // Position 12 is the twelfth and last row, the second row of the second page.
        list.performItemClick(null, 12, 0);
        Intent web = nextStarted(screen);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1", web.getStringExtra("type"));
        assertEquals("4012", web.getStringExtra("id"));
        // The web page is built from the intent to check the favourite button's label it shows for
        // this item.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        assertEquals("收藏", text(page, R.id.tv_shouchang));
    }
}
