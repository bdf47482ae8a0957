/*
 * Checks the messages tab of MainActivity (Fragment2) for a seeded reader and for a brand-new
 * account. It covers paging through the list, pinned rows, marking a message read both on screen
 * and on the backend, the empty panel, and the unread mark that the "my" tab puts on the messages
 * button. Tests reach the tab by clicking button2, then read its adapter directly, waiting on the
 * backend until the adapter exists.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.mijian.model.MessageInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The messages tab, and the new-message mark the "my" tab sets. */
public class MessagesTest extends AppTest {
    /** A seeded account that has all the seeded messages. */
    static final String READER = "13904000001";

    private static TextView title(View row) {
        return (TextView) row.findViewById(R.id.tv_title);
    }

    @Test
    public void listsPageByPageMarksReadAndOpensTheMessage() throws Exception {
        Accounts.logIn(new Intent(), READER);
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.button2).performClick();
        Fragment2 tab = (Fragment2) main.f2;
        // The first page holds 10 messages; the wait covers both creating the adapter and filling
        // it.
        Backend.waitFor(() -> tab.adapter != null && tab.adapter.getCount() == 10);
        XListView list = (XListView) tab.getView().findViewById(R.id.listView);
        View pinned = tab.adapter.getView(0, null, list);
        assertEquals("提现说明", title(pinned).getText().toString());
        // Row 0 is pinned: it shows iv_ding and colours its title with mjtztitle.
        assertTrue(shown(pinned.findViewById(R.id.iv_ding)));
        assertEquals(main.getResources().getColor(R.color.mjtztitle), title(pinned).getCurrentTextColor());
        MessageInfo newest = (MessageInfo) tab.adapter.getItem(2);
        // Loading the list stores the created time of adapter item 2 under the mjmessagetime
        // preference.
        assertEquals(newest.getCreated(), main.getPreference("mjmessagetime"));
        assertFalse(shown(tab.adapter.getView(2, null, list).findViewById(R.id.iv_ding)));

        View footer = list.findViewById(R.id.xlistview_footer_content);
        footer.performClick();
        // The footer loads the next page: 4 more messages make 14, and the footer hides because
        // nothing is left to load.
        Backend.waitFor(() -> tab.adapter.getCount() == 14);
        assertEquals("欢迎使用蜜饯", ((MessageInfo) tab.adapter.getItem(13)).getMsg_title());
        assertFalse(shown(footer));

        // List position 3 is adapter item 2, because the list's header row takes position 0.
        // Clicking it turns that row's title to the read colour mjtztime and opens the message in
        // WebActivity.
        list.performItemClick(null, 3, 0);
        assertEquals(main.getResources().getColor(R.color.mjtztime),
                title(tab.adapter.getView(2, null, list)).getCurrentTextColor());
        Intent web = nextStarted(main);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(newest.getUrl(), web.getStringExtra("url"));
        assertEquals("夏装上新", web.getStringExtra("title"));
        assertEquals("2", web.getStringExtra("type"));
        String userid = main.getPreference("userid");
        // The read is also reported to the backend, so page 1 is fetched again until row 2 has
        // is_new "0". The lambda cannot throw the checked JSON exceptions, so any failure is
        // rethrown as an AssertionError.
        Backend.waitFor(() -> {
            try {
                JSONArray rows = Backend.post(new JSONObject().put("action", "user_message_list")
                        .put("userid", userid).put("page", "1")).getJSONArray("messages");
                return rows.getJSONObject(2).getString("is_new").equals("0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void noMessagesShowsTheEmptyPanel() throws Exception {
        // A freshly registered account has no messages, so the tab shows ll_empty and hides the
        // list.
        Accounts.logIn(new Intent(), Accounts.register());
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.button2).performClick();
        Fragment2 tab = (Fragment2) main.f2;
        Backend.waitFor(() -> tab.adapter != null);
        assertTrue(shown(tab.getView().findViewById(R.id.ll_empty)));
        assertFalse(shown(tab.getView().findViewById(R.id.listView)));
    }

    @Test
    public void myTabMarksNewMessagesUntilTheyAreListed() throws Exception {
        Accounts.logIn(new Intent(), READER);
        MainActivity main = mainScreen().get();
        ImageView messages = (ImageView) main.findViewById(R.id.button2);
        main.findViewById(R.id.button3).performClick();
        // Opening the "my" tab switches button2 to buy_nor_more while the reader has unread
        // messages.
        Backend.waitFor(() -> shadowOf(messages.getDrawable()).getCreatedFromResId() == R.drawable.buy_nor_more);

        messages.performClick();
        Fragment2 tab = (Fragment2) main.f2;
        Backend.waitFor(() -> tab.adapter != null);
        main.findViewById(R.id.button3).performClick();
        // After the list has been shown, returning to the "my" tab clears the mark. The test
        // allows a second for the background check, then waits on an always-true condition, before
        // it reads the drawable.
        Thread.sleep(1000);
        Backend.waitFor(() -> true);
        assertEquals(R.drawable.buy_nor, shadowOf(messages.getDrawable()).getCreatedFromResId());
    }
}
