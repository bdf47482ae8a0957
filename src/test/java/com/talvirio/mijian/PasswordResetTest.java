/*
 * Resets a forgotten password by SMS code from both ForgetPasswordActivity and
 * ForgetPasswordActivity1, then proves the change by logging in: the old password must fail and
 * the new one must succeed. reset fills and submits either screen and waits for it to finish;
 * login builds a screen with no starting intent and waits for the toast it is told to expect.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Resetting a forgotten password by SMS, on both reset screens. */
public class PasswordResetTest extends AppTest {

    /** Fills a reset screen (both share layout_xgpassword) and submits it. */
    static void reset(Activity screen, String mobile, String password) throws Exception {
        type(screen, R.id.et_phone, mobile);
        screen.findViewById(R.id.bt_huoqu).performClick();
        Backend.waitFor(() -> "发送成功!".equals(toast()));
        // The code comes from Backend.smsCode for the "findpwd" purpose, so it can only be typed
        // after the send toast has appeared.
        type(screen, R.id.et_yanzheng, Backend.smsCode(mobile, "findpwd"));
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_password_again, password);
        screen.findViewById(R.id.bt_zhuce).performClick();
        Backend.waitFor(screen::isFinishing);
        assertEquals("重置密码成功!", toast());
    }

    static void login(String mobile, String password, String expectedToast) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_phone, mobile);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.bt_login).performClick();
        // Waits rather than idles, because every attempt here goes to the backend.
        Backend.waitFor(() -> expectedToast.equals(toast()));
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        String mobile = RegisterTest.freshMobile();
        RegisterTest.register(mobile, "oldpass1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_forgetpassword).performClick();
        ForgetPasswordActivity forget =
                Robolectric.buildActivity(ForgetPasswordActivity.class, nextStarted(login)).setup().get();
        // Submitting before any field is filled gives the empty-phone toast.
        forget.findViewById(R.id.bt_zhuce).performClick();
        idle();
        assertEquals("手机号不能为空!", toast());
        reset(forget, mobile, "newpass2");
        // A successful reset also stores the mobile number in preferences.
        assertEquals(mobile, forget.getPreference("mobile"));

        login(mobile, "oldpass1", "手机号或密码错误!");
        login(mobile, "newpass2", "登录成功!");

        reset(Robolectric.buildActivity(ForgetPasswordActivity1.class).setup().get(), mobile, "newpass3");
        login(mobile, "newpass3", "登录成功!");
        // The screen reads the same preferences, so it sees the login made by the helper.
        assertTrue(forget.isLogin());
    }
}
