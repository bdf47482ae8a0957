/*
 * Logs in a new account, marks three items as favourites through the backend, then opens the
 * favourites screen from the my tab and walks its three tabs. The goods tab loses one item to the
 * heart button, which the backend confirms; the stores tab opens a store marked as favourite; the
 * empty events tab's button returns to the main screen, which the test resumes to check that the
 * home tab is shown again.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.talvirio.mijian.shouchangfagment.ShouchangActivity;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The favourites from the "my" tab: listed, removed with the heart, the empty list's button. */
public class FavouritesTest extends AppTest {

    /**
     * Asks the backend to add the item of the given index type to the user's favourites and fails
     * unless it answers status "1".
     */
    static void favourite(String userid, String id, String indexType) throws Exception {
        assertEquals("1", Backend.post(new JSONObject().put("action", "set_fav").put("userid", userid)
                .put("index_id", id).put("index_type", indexType).put("type", "1")).getString("status"));
    }

    @Test
    public void listedRemovedAndEmptyGoesHome() throws Exception {
        Accounts.logIn(new Intent(), Accounts.register());
        ActivityController<MainActivity> home = mainScreen();
        MainActivity main = home.get();
        String userid = main.getPreference("userid");
        favourite(userid, "1001", "1");
        // Items of index types 1 and 4 both land on the goods tab, type 2 on the stores tab.
        favourite(userid, "2001", "4");
        favourite(userid, "3002", "2");
        main.findViewById(R.id.button3).performClick();
        Backend.waitFor(() -> main.findViewById(R.id.ll_shouchang) != null);
        main.findViewById(R.id.ll_shouchang).performClick();
        Intent opened = nextStarted(main);
        assertEquals(ShouchangActivity.class.getName(), opened.getComponent().getClassName());
        // Pausing the main screen while the favourites screen is on top lets the later resume run
        // as it would on return.
        home.pause();
        ShouchangActivity fav = Robolectric.buildActivity(ShouchangActivity.class, opened).setup().get();

        ListView goods = SearchTest.tab(fav, 0);
        // The rows' order is not fixed, so titles are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("蜜语女装旗舰店", "仙女雪纺连衣裙")),
                new HashSet<>(SearchTest.titles(goods, R.id.tv_goodstitle)));
        // The index in the title list plus one for the leading extra view gives the row's
        // position.
        int taobao = SearchTest.titles(goods, R.id.tv_goodstitle).indexOf("仙女雪纺连衣裙") + 1;
        SearchTest.row(goods, taobao).findViewById(R.id.iv_scheart).performClick();
        // One row left plus the two extra views.
        Backend.waitFor(() -> goods.getCount() == 1 + 2);
        assertEquals("取消收藏成功", toast());
        assertEquals(Arrays.asList("蜜语女装旗舰店"), SearchTest.titles(goods, R.id.tv_goodstitle));
        // The removal reached the backend too: the user's type 1 favourites now number one.
        assertEquals(1, Backend.post(new JSONObject().put("action", "fav_category_list").put("userid", userid)
                .put("type", "1")).getJSONArray("index").length());

        fav.findViewById(R.id.ll_goodshare).performClick();
        ListView stores = SearchTest.tab(fav, 1);
        assertEquals(Arrays.asList("潮男志服饰旗舰店"), SearchTest.titles(stores, R.id.tv_goodstitle));
        // The row view goes along with position 1 here, the first store row.
        stores.performItemClick(SearchTest.row(stores, 1), 1, 1);
        Intent store = nextStarted(fav);
        assertEquals("3002", store.getStringExtra("store_id"));
        // A store opened from favourites is marked as favourite.
        assertEquals("1", store.getStringExtra("isfav"));

        fav.findViewById(R.id.ll_goodsju).performClick();
        Backend.waitFor(() -> true);
        View events = (View) SearchTest.tab(fav, 2).getParent();
        assertTrue(shown(events.findViewById(R.id.ll_empty)));
        events.findViewById(R.id.tv_chongshi).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(fav).getComponent().getClassName());
        home.resume();
        // The retry button leaves MainActivity.type at 1, and on resume the main screen shows the
        // home tab with its search bar.
        assertEquals(1, MainActivity.type);
        Backend.waitFor(() -> main.findViewById(R.id.ll_search) != null && main.findViewById(R.id.ll_search).isShown());
    }
}
