/*
 * Covers two share paths. ShareLayout is opened from WebActivity for a taobao item, and
 * ShareAppActivity is reached from the "my" tab. The item test sets SplashActivity's static share
 * state and the sharetype preference before WebActivity is built, because the page reads them on
 * setup. Each platform tap is checked by its toast, and the rebate credit is checked by polling
 * the backend's rebate_list.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.talvirio.mijian.model.ShareInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing an item through ShareLayout, and sharing the app. */
public class ShareTest extends AppTest {

    @Test
    public void sharingATaobaoItemCountsTowardsItsShareRebate() throws Exception {
        Accounts.logIn(new Intent(), Accounts.register());
        // as the home tab opens taobao share goods 2001 (Fragment1_new)
        String base = WebPageTest.base();
        ShareInfo info = new ShareInfo();
        info.setTitle("蕾丝拼接连衣裙");
        info.setDesc("分享");
        info.setImg(base + "/static/goods.png");
        info.setLink(base + "/static/item.html?id=2001");
        // These statics must be in place before the activity is built, because WebActivity takes
        // its share content from them.
        SplashActivity.dInfo = info;
        SplashActivity.source = "taobao";
        SplashActivity.source_id = "2001";
        Intent intent = new Intent().putExtra("url", info.getLink()).putExtra("title", "蕾丝拼接连衣裙")
                .putExtra("type", "taobao").putExtra("iffav", "0").putExtra("id", "2001");
        // sharetype "4" matches the rebate_type queried below.
        prefs().edit().putString("sharetype", "4").commit();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // For type "taobao" the title bar shows a fixed label instead of the title extra, and only
        // the top share button is visible.
        assertEquals("手机淘宝", text(web, R.id.appTitle_txt));
        assertTrue(shown(web.findViewById(R.id.ll_top_share)));
        assertFalse(shown(web.findViewById(R.id.ll_share)));

        web.findViewById(R.id.ll_top_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        String text = "我觉得这件宝贝很不错，推荐给你看看哦:\"蕾丝拼接连衣裙\"";
        assertEquals(text, ((EditText) sheet.findViewById(R.id.et_text)).getText().toString());
        ImageView qq = (ImageView) sheet.findViewById(R.id.iv_qqhaoyou);
        // The QQ friend icon is the grey drawable. Tapping ll_qq below adds no toast, which the
        // unchanged toast count shows.
        assertEquals(R.drawable.greyqq, shadowOf(qq.getDrawable()).getCreatedFromResId());
        sheet.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the share text followed by the item link on the clipboard.
        assertEquals(text + info.getLink(), clipboard.getText().toString());
        assertEquals("内容已复制到粘贴板!", toast());

        int toasts = ShadowToast.shownToastCount();
        sheet.findViewById(R.id.ll_qq).performClick();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Each of these three platforms reports success, so the single rebate row's share_num must
        // reach "3".
        for (int id : new int[]{R.id.ll_weibo, R.id.ll_friend, R.id.ll_qqspace}) {
            sheet.findViewById(id).performClick();
            idle();
            assertEquals("分享成功", toast());
        }
        // After sharing, dInfo's description holds the share text plus the link.
        assertEquals(text + info.getLink(), SplashActivity.dInfo.getDesc());
        String userid = web.getPreference("userid");
        Backend.waitFor(() -> {
            try {
                JSONArray rows = Backend.post(new JSONObject().put("action", "rebate_list").put("userid", userid)
                        .put("rebate_type", "4").put("page", "1")).getJSONArray("rebate");
                return rows.length() == 1 && rows.getJSONObject(0).getString("share_num").equals("3");
            } catch (Exception e) {
                // A failed request or a missing field becomes an immediate test failure instead of
                // a false result that would keep the wait polling.
                throw new AssertionError(e);
            }
        });

        // a share whose rebate cannot be counted says so
        Backend.failRequests("");
        // With backend requests failing, a further share cannot record its rebate and shows the
        // server-error toast.
        sheet.findViewById(R.id.ll_weibo).performClick();
        Backend.waitFor(() -> "服务器错误!".equals(toast()));
    }

    @Test
    public void sharesTheAppOnEachPlatform() throws Exception {
        Accounts.logIn(new Intent(), MessagesTest.READER);
        // A fresh ShareInfo has no link yet, so the wait below ends only once ShareAppActivity has
        // stored the fetched one.
        SplashActivity.sInfo = new ShareInfo();
        MainActivity main = mainScreen().get();
        // button3 opens the "my" tab, which holds the row that starts ShareAppActivity.
        main.findViewById(R.id.button3).performClick();
        idle();
        main.f3.getView().findViewById(R.id.ll_share).performClick();
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class, nextStarted(main)).setup().get();
        Backend.waitFor(() -> SplashActivity.sInfo.getLink() != null);
        // Fetches share_info directly to compare it with what the screen stored in sInfo.
        JSONObject served = Backend.post(new JSONObject().put("action", "share_info"));
        assertEquals(served.getString("title"), SplashActivity.sInfo.getTitle());
        assertEquals(served.getString("link"), SplashActivity.sInfo.getLink());
        int[] ids = {R.id.ll_weibo, R.id.ll_weixin, R.id.ll_qqspace, R.id.ll_friend, R.id.ll_qq};
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < ids.length; i++) {
            share.findViewById(ids[i]).performClick();
            idle();
            // Every platform here, QQ included, adds exactly one toast per tap.
            assertEquals(toasts + i + 1, ShadowToast.shownToastCount());
            assertEquals("分享成功!", toast());
        }
    }
}
