/*
 * Opens FanxianActivity from the "my" tab for fixed accounts. It checks balances, withdrawal
 * through TixianActivity, and paged records in TixianjiluActivity. The accounts differ in their
 * backend data: 13903000001 has balances and many records, 13903000002 is drained by a withdrawal,
 * and 13903000003 has nothing. open asserts that the started intent targets the expected class
 * before building it. row shifts positions past the list's leading row, so position 0 is the first
 * record.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The rebate wallet, a withdrawal and the withdrawal records. */
public class WalletTest extends AppTest {

    /** Opens the "my" tab of the main screen and taps one of its rows; returns the intent it starts. */
    static Intent fromMyTab(int row) {
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.button3).performClick();
        // The row exists only once the tab's fragment is laid out, so the tap waits for it.
        Backend.waitFor(() -> main.findViewById(row) != null);
        main.findViewById(row).performClick();
        return nextStarted(main);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static View row(ListAdapter adapter, int position) {
        // Adding one skips the leading row. The null convertView makes the adapter inflate a fresh
        // row.
        return adapter.getView(position + 1, null, null);
    }

    /** Taps the view and returns the toast the tap shows at once. */
    static String toastOf(View view) {
        view.performClick();
        // Runs the main looper's pending work, so only a toast shown directly by the tap is seen.
        idle();
        return toast();
    }

    @Test
    public void walletShowsBalancesAndFrozenHelp() throws Exception {
        Accounts.loggedIn("13903000001");
        FanxianActivity wallet = open(FanxianActivity.class, fromMyTab(R.id.ll_fanxianqianbao)).get();
        Backend.waitFor(() -> text(wallet, R.id.tv_keyong).length() > 0);
        assertEquals("￥144.3", text(wallet, R.id.tv_keyong));
        assertEquals("￥47.54", text(wallet, R.id.tv_dongjie));
        assertEquals("￥301.84", text(wallet, R.id.tv_leiji));

        wallet.findViewById(R.id.ll_what).performClick();
        Intent help = nextStarted(wallet);
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("什么是冻结金额", help.getStringExtra("title"));
        assertTrue(help.getStringExtra("url").endsWith("/static/help.html?page=frozen"));

        Accounts.loggedIn("13903000003");
        FanxianActivity empty = open(FanxianActivity.class, fromMyTab(R.id.ll_fanxianqianbao)).get();
        Backend.waitFor(() -> text(empty, R.id.tv_keyong).length() > 0);
        assertEquals("￥0.0", text(empty, R.id.tv_keyong));
        // With a zero balance the withdraw button only toasts, and no screen is started.
        assertEquals("您暂时没有余额可提现!", toastOf(empty.findViewById(R.id.bt_tixian)));
        assertEquals(null, nextStarted(empty));
    }

    @Test
    public void withdrawalLowersTheBalance() throws Exception {
        String userid = Accounts.loggedIn("13903000002");
        ActivityController<FanxianActivity> walletCtl = open(FanxianActivity.class, fromMyTab(R.id.ll_fanxianqianbao));
        FanxianActivity wallet = walletCtl.get();
        Backend.waitFor(() -> text(wallet, R.id.tv_keyong).length() > 0);
        // substring(1) drops the currency sign, so "￥144.3" becomes 144.3.
        double before = Double.parseDouble(text(wallet, R.id.tv_keyong).substring(1));
        wallet.findViewById(R.id.bt_tixian).performClick();
        Intent intent = nextStarted(wallet);
        String jine = intent.getStringExtra("jine");
        // The withdraw screen receives the whole available balance as the jine extra.
        assertEquals(before, Double.parseDouble(jine), 0.001);
        TixianActivity tixian = open(TixianActivity.class, intent).get();
        assertEquals("您的可用余额为" + jine + "元", text(tixian, R.id.tv_max));
        EditText amount = tixian.findViewById(R.id.et_jine);
        View apply = tixian.findViewById(R.id.bt_tixian);

        // Empty, zero, and one more than the balance are each refused with their own toast right
        // on the tap.
        for (String[] refused : new String[][]{{"", "请输入要提取的金额!"}, {"0", "请输入大于0元的金额!"},
                {String.valueOf(before + 1), "您的余额不足"}}) {
            amount.setText(refused[0]);
            assertEquals(refused[1], toastOf(apply));
        }

        // Elsewhere a cent is withdrawn meanwhile: the whole balance shown is now more than there is.
        Backend.post(new JSONObject().put("action", "user_exchange").put("userid", userid).put("money", "0.01"));
        // The old full balance is now one cent above the server's balance, so the server refuses
        // it and the screen stays open.
        amount.setText(jine);
        apply.performClick();
        Backend.waitFor(() -> "余额不足!".equals(toast()));
        assertFalse(tixian.isFinishing());

        amount.setText("1");
        apply.performClick();
        Backend.waitFor(() -> "您已申请成功!".equals(toast()) && tixian.isFinishing());
        // Pausing and resuming makes the wallet reload its balances.
        walletCtl.pause().resume();
        // The balance falls by the cent withdrawn elsewhere plus the 1 withdrawn here, rounded to
        // cents: a 150.0 balance gives "￥148.99". Dividing by 100.0 drops trailing zeros, as in
        // "￥144.3".
        String after = "￥" + Math.round((before - 1.01) * 100) / 100.0;
        Backend.waitFor(() -> after.equals(text(wallet, R.id.tv_keyong)));
    }

    @Test
    public void withdrawalRecordsPageNewestFirst() throws Exception {
        Accounts.loggedIn("13903000001");
        FanxianActivity wallet = open(FanxianActivity.class, fromMyTab(R.id.ll_fanxianqianbao)).get();
        wallet.findViewById(R.id.bt_tixianjilu).performClick();
        TixianjiluActivity records = open(TixianjiluActivity.class, nextStarted(wallet)).get();
        XListView list = records.findViewById(R.id.listView);
        // The first page holds ten records plus the two edge rows.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + 2);
        View first = row(list.getAdapter(), 0);
        assertEquals("saver@example.com", text(first, R.id.tv_zhifubao));
        assertEquals("￥10.00", text(first, R.id.tv_content));
        assertEquals("已申请", text(first, R.id.bt_state));
        assertEquals("失败", text(row(list.getAdapter(), 1), R.id.bt_state));
        assertEquals("已打款", text(row(list.getAdapter(), 2), R.id.bt_state));
        // Each time is parsed with the device's short date format. Each row must be strictly later
        // than the one below it, so records run newest first.
        java.text.DateFormat dates = DateFormat.getDateFormat(records);
        for (int i = 1; i < 10; i++) {
            Date newer = dates.parse(text(row(list.getAdapter(), i - 1), R.id.tv_time));
            assertTrue(newer.after(dates.parse(text(row(list.getAdapter(), i), R.id.tv_time))));
        }

        // The footer loads the next page, two more records, for twelve in all.
        list.findViewById(R.id.xlistview_footer_content).performClick();
        Backend.waitFor(() -> list.getAdapter().getCount() == 12 + 2);
        assertEquals("已打款", text(row(list.getAdapter(), 11), R.id.bt_state));
        // Pulling down reloads only the first page of ten.
        pullDown(list);
        Backend.waitFor(() -> list.getAdapter().getCount() == 10 + 2);

        Accounts.loggedIn("13903000003");
        FanxianActivity none = open(FanxianActivity.class, fromMyTab(R.id.ll_fanxianqianbao)).get();
        none.findViewById(R.id.bt_tixianjilu).performClick();
        TixianjiluActivity empty = open(TixianjiluActivity.class, nextStarted(none)).get();
        // For an account with no records the empty panel shows and the list stays hidden.
        Backend.waitFor(() -> shown(empty.findViewById(R.id.ll_empty)));
        assertFalse(shown(empty.findViewById(R.id.listView)));
    }
}
