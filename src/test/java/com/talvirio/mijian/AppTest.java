/*
 * Base class of the app's Robolectric tests, on a paused main looper. Before each test it starts
 * the local test server and resets every static that outlives a test in the shared JVM. After each
 * test it restores the network. Its helpers read views, toasts and started intents, run the looper
 * and simulate a pull-to-refresh gesture.
 */
package com.talvirio.mijian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talvirio.mijian.dao.SSDao;
import com.talvirio.mijian.utils.HasSdk;
import com.talvirio.mijian.db.DBOpenHelper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests: the backend stand-in runs, and the app's process-wide statics start
 * fresh for each test, as they do when the app's process starts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * JUnit runs every test in one JVM, so without this reset a test would see the logged-in
     * preferences, tab state and database helper left by the test before it.
     */
    @Before
    public void freshProcess() throws Exception {
        Backend.start();
        // The cached preferences are dropped so that each screen reads them again from the current
        // test's store.
        BaseActivity1.sharedPreferences = null;
        MainActivity.sharedPreferences = null;
        Fragment3.sharedPreferences = null;
        // 1 is the value these fields are reset to before each test.
        MainActivity.type = 1;
        MainActivity.gofirst = 1;
        // The cached device and request values are cleared, so they are computed again for each
        // test.
        HasSdk.client_id = HasSdk.token = HasSdk.app_version = HasSdk.brand = HasSdk.os = HasSdk.screen = null;
        SplashActivity.pageIndex = 0;
        SplashActivity.source = "";
        SplashActivity.source_id = "";
        // The singleton DAO and its helper are cleared, so each test opens the database again
        // instead of reusing an instance from an earlier test.
        SSDao.instance = null;
        // DBOpenHelper's instance field is private, so it is cleared by reflection.
        Field helper = DBOpenHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // WebActivity writes back the cookie it reads for its page: Android takes a null there,
        // Robolectric's cookie manager throws, so the host's page server has set one.
        CookieManager.getInstance().setCookie("http://127.0.0.1:" + Backend.PORT + "/", "host=local");
    }

    /**
     * This undoes any failRequests made during the test. Without it, later tests would still see
     * failing requests.
     */
    @After
    public void networkBack() {
        Backend.networkBack();
    }

    /** The text of the last toast shown, or null. */
    protected static String toast() {
        // The latest toast of the test is returned, so a test should check it right after the
        // action that shows it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view with this id inside the given one (a row, a cell, a page). */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        // In PAUSED mode, posted work runs only when the looper is idled, as here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list down past its header and lets go: a refresh. */
    protected static void pullDown(View list) {
        // All events share time t. The pointer moves from y 10 to 600 at x 50, far enough past the
        // header to trigger a refresh when it is released.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
    }

    /** The app's preferences. */
    protected static SharedPreferences prefs() {
        // The name must match the one the app uses, or the tests would read and write a different
        // store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("mijian", Context.MODE_PRIVATE);
    }

    /** MainActivity as SplashActivity starts it, with no rebate of last week to show. */
    protected static ActivityController<MainActivity> mainScreen() {
        // A jine of "0" and if_view of "0" are the extras that mean there is no rebate to show, so
        // no extra dialog covers the main screen.
        Intent start = new Intent().putExtra("jine", "0").putExtra("if_view", "0");
        return Robolectric.buildActivity(MainActivity.class, start).setup();
    }

    protected static boolean shown(View view) {
        // Both INVISIBLE and GONE count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
