/*
 * Follows a shop result from SousuoDetailsActivity into ShoppingGoodsActivity. It checks the goods
 * list, paging via the footer, the favourite toggle that first sends to login, and the store
 * share. favouriteStores asks the backend directly, so the favourite state is confirmed on the
 * server and not only on screen. Cells are read through SearchTest.row, which inflates rows that
 * are off screen.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.mijian.sousuodetails.SousuoDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A store page opened from the search results: goods, paging, favourite, share. */
public class StorePageTest extends AppTest {

    static String cell(ListView list, int row, int id) {
        return text(SearchTest.row(list, row), id);
    }

    static JSONArray favouriteStores(String userid) throws Exception {
        return Backend.post(new JSONObject().put("action", "fav_category_list").put("userid", userid)
                .put("type", "2")).getJSONArray("index");
    }

    @Test
    public void storeGoodsPagingFavouriteAndShare() throws Exception {
        String mobile = Accounts.register();
        Intent search = new Intent().putExtra("name", "旗舰店").putExtra("type", "2");
        SousuoDetailsActivity d = Robolectric.buildActivity(SousuoDetailsActivity.class, search).setup().get();
        ListView shops = SearchTest.tab(d, 1);
        shops.performItemClick(SearchTest.row(shops, 1), 1, 1);
        ActivityController<ShoppingGoodsActivity> page = Robolectric.buildActivity(ShoppingGoodsActivity.class,
                nextStarted(d)).setup();
        ShoppingGoodsActivity store = page.get();
        assertEquals("蜜语女装旗舰店", text(store, R.id.tv_title));
        assertEquals("收藏", text(store, R.id.tv_shouchang));

        ListView list = store.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getCount() > 2);
        // The count is the store header at row 1, five goods rows holding two goods each (tv_title
        // and tv_title1), and the two edge rows: 1 + 5 + 2 = 8.
        assertEquals(1 + 5 + 2, list.getCount());
        assertEquals("蜜语女装旗舰店", cell(list, 1, R.id.tv_store_name));
        assertEquals("返现比例:8%(预估)", cell(list, 1, R.id.tv_store_fanli));
        assertEquals("夏季碎花雪纺连衣裙 收腰显瘦", cell(list, 2, R.id.tv_title));
        assertEquals("复古法式方领泡泡袖连衣裙", cell(list, 2, R.id.tv_title1));
        // Tapping the footer in the last row loads the next page, which adds one goods row.
        SearchTest.row(list, list.getCount() - 1).findViewById(R.id.xlistview_footer_content).performClick();
        Backend.waitFor(() -> list.getCount() == 1 + 6 + 2);
        assertEquals("蓝白条纹衬衫式连衣裙", cell(list, 7, R.id.tv_title1));

        // ll_second is the second goods cell of row 7, and its page is opened with id 1012.
        SearchTest.row(list, 7).findViewById(R.id.ll_second).performClick();
        Intent web = nextStarted(store);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("1012", web.getStringExtra("id"));
        assertEquals("蜜语女装旗舰店", web.getStringExtra("title"));
        assertEquals("1", web.getStringExtra("type"));
        assertEquals("0", web.getStringExtra("iffav"));

        // Without a login, favourite starts LoginActivity instead of calling the backend.
        store.findViewById(R.id.ll_shouchang).performClick();
        Intent login = nextStarted(store);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Pausing before the login and resuming after lets the store's resume see the new session
        // and finish the pending favourite.
        page.pause();
        Accounts.logIn(login, mobile);
        page.resume();
        Backend.waitFor(() -> "已收藏".equals(text(store, R.id.tv_shouchang)));
        assertEquals("收藏成功", toast());
        // A second pause and resume, followed by a second of waiting, shows that resuming again
        // leaves exactly one favourite rather than toggling it.
        page.pause().resume();
        long settled = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > settled);
        String userid = store.getPreference("userid");
        assertEquals("已收藏", text(store, R.id.tv_shouchang));
        assertEquals(1, favouriteStores(userid).length());
        assertEquals("3001", favouriteStores(userid).getJSONObject(0).getString("index_id"));

        // When logged in, a second tap removes the favourite directly, with no trip to the login
        // screen.
        store.findViewById(R.id.ll_shouchang).performClick();
        Backend.waitFor(() -> "收藏".equals(text(store, R.id.tv_shouchang)));
        assertEquals("取消收藏成功", toast());
        assertEquals(0, favouriteStores(userid).length());

        store.findViewById(R.id.ll_bottom_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("我觉得这家店铺很不错，推荐给你看看哦:\"蜜语女装旗舰店\"",
                ((TextView) share.findViewById(R.id.et_text)).getText().toString());
        // The shared link carries the store id followed by the user id.
        assertTrue(SplashActivity.dInfo.getLink().endsWith("id=3001&userid=" + userid));
        share.findViewById(R.id.ll_qq).performClick();
        Backend.waitFor(() -> "分享成功".equals(toast()));
    }

    @Test
    public void storeWithoutBannerShowsAllItsGoods() {
        Intent search = new Intent().putExtra("name", "零食").putExtra("type", "2");
        SousuoDetailsActivity d = Robolectric.buildActivity(SousuoDetailsActivity.class, search).setup().get();
        ListView shops = SearchTest.tab(d, 1);
        shops.performItemClick(SearchTest.row(shops, 1), 1, 1);
        ShoppingGoodsActivity store = Robolectric.buildActivity(ShoppingGoodsActivity.class, nextStarted(d)).setup().get();
        ListView list = store.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getCount() > 2);
        // With a single goods, the list is the header, one goods row at position 2, and the two
        // edge rows.
        assertEquals(1 + 1 + 2, list.getCount());
        assertEquals("混合坚果30袋装 零食礼盒", cell(list, 2, R.id.tv_title));
    }
}
