/*
 * Starts the older list screens with no extras, as their callers do, and follows one row tap into
 * the page it opens. rows waits for the first page, checks its size and first title and hands back
 * the list; tap clicks a row and then builds the started activity so that its setup runs too. The
 * store grid test compares the grid against the backend's own answer to the same store_info
 * request.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.mijian.fragment1.QianShoppingActivity;
import com.talvirio.mijian.fragment1.SharegetActivity;

import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** The earlier list screens, started as their callers start them, show rows that open their pages. */
public class EarlierScreensTest extends AppTest {

    /** Starts the screen with no extras and waits for its first page of rows. */
    private static ListView rows(Activity screen, int count, String firstTitle) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getAdapter() != null);
        // The adapter wraps the rows with one extra view before and one after, so count rows make
        // count + 2 positions and position 1 is the first row.
        assertEquals(count + 2, list.getAdapter().getCount());
        assertEquals(firstTitle, text(list.getAdapter().getView(1, null, list), R.id.good_title));
        return list;
    }

    /** Taps the row and starts the page it opens, as the system would. */
    private static Intent tap(Activity screen, ListView list, int position) {
        list.performItemClick(null, position, 0);
        Intent next = nextStarted(screen);
        // Only WebActivity is told apart; any other started screen is built as
        // ShoppingGoodsActivity, which is what the buy list's store rows open.
        if (next.getComponent().getClassName().equals(WebActivity.class.getName())) {
            // Building and setting up the page makes it read the intent extras, so a page that
            // cannot handle them fails the test here.
            Robolectric.buildActivity(WebActivity.class, next).setup();
        } else {
            Robolectric.buildActivity(ShoppingGoodsActivity.class, next).setup();
        }
        return next;
    }

    /**
     * The second row of the share list opens the taobao page of its item.
     */
    @Test
    public void shareListOpensTaobaoPage() {
        SharegetActivity screen = Robolectric.buildActivity(SharegetActivity.class).setup().get();
        Intent web = tap(screen, rows(screen, 10, "仙女雪纺连衣裙"), 2);
        assertEquals("taobao", web.getStringExtra("type"));
        assertEquals("2002", web.getStringExtra("id"));
        assertEquals("0", web.getStringExtra("iffav"));
    }

    @Test
    public void buyListOpensGoodsAndStorePages() {
        QianShoppingActivity screen = Robolectric.buildActivity(QianShoppingActivity.class).setup().get();
        ListView list = rows(screen, 10, "碎花雪纺连衣裙");
        Intent web = tap(screen, list, 1);
        assertEquals("1001", web.getStringExtra("id"));
        assertEquals("0", web.getStringExtra("iffav"));

        // The footer tap asks for the next page; 10 rows plus 9 more gives 19 rows, 21 adapter
        // positions.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        Backend.waitFor(() -> list.getAdapter().getCount() == 19 + 2);
        // Position 16 is the sixteenth row, on the second page, a store row that opens the store
        // screen rather than a web page.
        Intent store = tap(screen, list, 16);
        assertEquals(ShoppingGoodsActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("3001", store.getStringExtra("store_id"));
        assertEquals("0", store.getStringExtra("isfav"));
        assertEquals("8", store.getStringExtra("store_fanli"));
    }

    @Test
    public void goodsListOpensGoodsPage() {
        QianGoodsActivity screen = Robolectric.buildActivity(QianGoodsActivity.class).setup().get();
        Intent web = tap(screen, rows(screen, 10, "碎花雪纺连衣裙"), 2);
        assertEquals("1", web.getStringExtra("type"));
        assertEquals("2001", web.getStringExtra("id"));
        assertEquals("0", web.getStringExtra("iffav"));
    }

    @Test
    public void storeGridShowsTheStoresGoods() throws Exception {
        // store_id is the only extra; the screen asks for that store's goods itself.
        Intent start = new Intent().putExtra("store_id", "3001");
        ShoppingGoodsActivity1 screen = Robolectric.buildActivity(ShoppingGoodsActivity1.class, start).setup().get();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        Backend.waitFor(() -> grid.getAdapter() != null);
        // The expected title comes from the same store_info request for page 1 of size 10, so the
        // check follows the backend's data rather than fixed text.
        JSONObject first = Backend.post(new JSONObject().put("action", "store_info").put("store_id", "3001")
                .put("page", "1").put("page_size", "10")).getJSONArray("goods").getJSONObject(0);
        // The grid adapter, unlike the lists, has no extra views: ten goods count as ten.
        assertEquals(10, grid.getAdapter().getCount());
        assertEquals(first.getString("index_title"), ((TextView) grid.getAdapter().getView(0, null, grid)
                .findViewById(R.id.tv_title)).getText().toString());
    }
}
