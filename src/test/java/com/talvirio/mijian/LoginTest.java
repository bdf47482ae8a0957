/*
 * Drives the login screen against the test backend through Robolectric. It covers the phone and
 * password checks, where a successful login sends the user next, and third-party sign-in, which
 * must be followed by binding a phone on PhoneActivity. Each screen is built from the intent the
 * previous screen started, read back with nextStarted, so the tests follow the same hand-offs the
 * app makes.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Phone login, third-party sign-in, binding a phone. */
public class LoginTest extends AppTest {

    /** The login screen as the messages tab of a logged-out user opens it. */
    static LoginActivity loginFromMessagesTab() {
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.button2).performClick();
        // A logged-out tap on button2 starts LoginActivity; building the screen from that very
        // intent keeps whatever extras the messages tab attached.
        return Robolectric.buildActivity(LoginActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void phoneLoginReturnsWhereItWasAsked() {
        LoginActivity login = loginFromMessagesTab();
        login.findViewById(R.id.bt_login).performClick();
        // An empty field is refused with a toast before any backend call, so idling the main
        // looper once is enough before reading the toast.
        idle();
        assertEquals("手机号不能为空!", toast());
        type(login, R.id.et_phone, "13800000000");
        login.findViewById(R.id.bt_login).performClick();
        idle();
        assertEquals("密码不能为空!", toast());
        type(login, R.id.et_password, "wrong-password");
        login.findViewById(R.id.bt_login).performClick();
        // A wrong password does reach the backend, so the test waits for the answer instead of
        // idling once.
        Backend.waitFor(() -> "手机号或密码错误!".equals(toast()));
        assertFalse(login.isLogin());

        type(login, R.id.et_password, "123456");
        login.findViewById(R.id.bt_login).performClick();
        Backend.waitFor(login::isFinishing);
        idle();
        assertEquals("登录成功!", toast());
        assertTrue(login.isLogin());
        assertEquals("10001", login.getPreference("userid"));
        // Opened from the messages tab, a successful login starts MainActivity and leaves
        // gofragment2 at "2", so the main screen comes back on that tab.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("2", login.getPreference("gofragment2"));

        // With pageIndex 5 and no starting intent, login records shouchanglogin "2" and starts
        // nothing; it only finishes back to the page that asked.
        SplashActivity.pageIndex = 5; // as the favourite buttons of the goods and web pages set it
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again, R.id.et_phone, "13800000000");
        type(again, R.id.et_password, "123456");
        again.findViewById(R.id.bt_login).performClick();
        Backend.waitFor(again::isFinishing);
        assertEquals("2", again.getPreference("shouchanglogin"));
        assertNull(nextStarted(again));
    }

    @Test
    public void thirdPartySignInGoesOnToBindAPhone() throws Exception {
        LoginActivity login = loginFromMessagesTab();
        login.findViewById(R.id.ll_qq).performClick();
        Backend.waitFor(login::isFinishing);
        Intent bind = nextStarted(login);
        assertEquals(PhoneActivity.class.getName(), bind.getComponent().getClassName());
        // yema 2 tells the bind screen which flow brought it there.
        assertEquals(2, bind.getIntExtra("yema", 0));
        // Third-party sign-in already stores a userid and a usertype before any phone is bound.
        assertFalse(login.getPreference("userid").isEmpty());
        assertEquals("mj_qq", login.getPreference("usertype"));

        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, bind).setup().get();
        // Backing out of binding finishes the screen and resets the stored userid to an empty
        // string, undoing the half-done sign-in.
        phone.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(phone.isFinishing());
        assertEquals("", phone.getPreference("userid"));

        login = loginFromMessagesTab();
        login.findViewById(R.id.ll_weixin).performClick();
        Backend.waitFor(login::isFinishing);
        phone = Robolectric.buildActivity(PhoneActivity.class, nextStarted(login)).setup().get();
        // Submitting with no phone gives the empty-phone toast before any code has been sent.
        phone.findViewById(R.id.bt_send).performClick();
        idle();
        assertEquals("手机号不能为空!", toast());
        String mobile = RegisterTest.freshMobile();
        type(phone, R.id.et_phone, mobile);
        phone.findViewById(R.id.get_yanzheng).performClick();
        Backend.waitFor(() -> "发送成功!".equals(toast()));
        // Backend.smsCode returns the code issued to this mobile for the "bind" purpose, so the
        // test types the real code.
        type(phone, R.id.et_password, Backend.smsCode(mobile, "bind"));
        phone.findViewById(R.id.bt_send).performClick();
        Backend.waitFor(phone::isFinishing);
        assertEquals("绑定手机成功，请尽快修改初始密码。", toast());
        assertTrue(phone.isLogin());
        assertEquals(mobile, phone.getPreference("mobile"));
        // Like phone login, a completed binding returns to MainActivity on the messages tab.
        assertEquals(MainActivity.class.getName(), nextStarted(phone).getComponent().getClassName());
        assertEquals("2", phone.getPreference("gofragment2"));
    }
}
