/*
 * Launches through SplashActivity and follows it into MainActivity, then walks the main screen's
 * three tabs. The splash saves device details to the prefs, asks the backend for its share info
 * and, after a delay, starts the main screen with last week's rebate, which the main screen shows
 * in an overlay. loggedIn writes the prefs a login leaves, and pass advances the main looper in
 * step with the real clock so request threads can answer during the delay. The tab test also
 * covers the messages tab, which asks for login until the prefs hold a user, and the exit question
 * on back.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch through SplashActivity, and MainActivity's tabs. */
public class LaunchTest extends AppTest {

    /** The seeded account, as a login leaves it in the prefs. */
    private static void loggedIn() {
        // The userid and mobile are those of the backend's seeded account.
        prefs().edit().putString("userid", "10001").putString("mobile", "13800000000").commit();
    }

    /** Lets time pass on the main looper at the pace of the clock, so replies arrive meanwhile. */
    private static void pass(long ms) throws InterruptedException {
        // Sleeping 50 ms of real time before each 50 ms of looper time lets background replies
        // post their work before the looper reaches it.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void launchSavesDeviceAsksBackendAndOpensMainWithLastWeeksRebate() throws Exception {
        // A token already saved must survive the splash's own writes.
        prefs().edit().putString("token25", "kept-token").commit();
        loggedIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Device brand joined with model, the Android release, and the screen size as two numbers
        // joined by "*".
        assertEquals(Build.BRAND + Build.MODEL, prefs().getString("pinpai", ""));
        assertEquals(Build.VERSION.RELEASE, prefs().getString("xitonghao", ""));
        assertTrue(prefs().getString("fenbianlv", "").matches("\\d+\\*\\d+"));
        assertEquals("kept-token", prefs().getString("token25", ""));

        Backend.waitFor(() -> SplashActivity.sInfo.getTitle() != null);
        // After 1950 ms more nothing has been started; the next 50 ms crosses the splash's delay
        // and MainActivity is started.
        pass(1950);
        assertNull(nextStarted(splash));
        assertEquals("蜜饯 - 购物拿返现", SplashActivity.sInfo.getTitle());
        assertEquals("用蜜饯购物，买得越多返得越多。", SplashActivity.sInfo.getDesc());
        assertTrue(SplashActivity.sInfo.getImg().endsWith("/static/banner.png"));
        assertTrue(SplashActivity.sInfo.getLink().endsWith("/static/help.html?page=app"));
        pass(50);
        Intent intent = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The intent carries if_view "1" and the amount in jine as a number above zero, which
        // MainActivity shows in its overlay.
        assertEquals("1", intent.getStringExtra("if_view"));
        String jine = intent.getStringExtra("jine");
        assertTrue(Double.parseDouble(jine) > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View overlay = main.findViewById(R.id.rl_bigimageview);
        assertTrue(shown(overlay));
        assertEquals("上周您已赚了" + jine + "元哦！", text(main, R.id.tv_content));
        // A tap on the overlay hides it.
        overlay.performClick();
        assertFalse(shown(overlay));
    }

    @Test
    public void backOnTheSplashOpensNoMainScreenLater() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Back during the splash finishes it at once.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        controller.pause().stop().destroy();
        // 2500 ms is past the delay the launch test waits through, so a start still pending would
        // show here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(nextStarted(splash));
    }

    @Test
    public void tabsSwitchFragmentsAndIconsMessagesNeedLoginBackAsks() {
        MainActivity main = mainScreen().get();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home instanceof Fragment1_new);

        // Without a userid in the prefs the messages tab opens the login screen instead, setting
        // SplashActivity.pageIndex to 2 and MainActivity.type to 1.
        main.findViewById(R.id.button2).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(2, SplashActivity.pageIndex);
        assertEquals(1, MainActivity.type);

        main.findViewById(R.id.button3).performClick();
        // Fragment transactions run on the main looper, so it is idled before the container is
        // read.
        idle();
        Fragment my = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(my instanceof Fragment3);
        assertTrue(my.isVisible());
        // Tabs are hidden and shown, not replaced, so the home fragment instance stays.
        assertTrue(home.isHidden());
        assertIcons(main, R.drawable.jiukuaijiu_nor, R.drawable.buy_nor, R.drawable.my_sel);

        // With a userid saved, the same tap now shows the messages fragment.
        loggedIn();
        main.findViewById(R.id.button2).performClick();
        idle();
        Fragment messages = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(messages instanceof Fragment2);
        assertTrue(messages.isVisible());
        assertTrue(my.isHidden());
        assertIcons(main, R.drawable.jiukuaijiu_nor, R.drawable.buy_sel, R.drawable.my_nor);

        main.findViewById(R.id.button1).performClick();
        idle();
        assertTrue(home.isVisible());
        assertTrue(messages.isHidden());
        assertIcons(main, R.drawable.jiukuaijiu_sel, R.drawable.buy_nor, R.drawable.my_nor);

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出蜜饯客户端?", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the question and keeps the main screen open.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
    }

    private static void assertIcons(MainActivity main, int... icons) {
        // Icons are given in the order of button1, button2 and button3; each button's drawable
        // must come from that resource.
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        for (int i = 0; i < buttons.length; i++) {
            ImageView button = (ImageView) main.findViewById(buttons[i]);
            assertEquals(icons[i], shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }
}
