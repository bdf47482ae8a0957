/*
 * Drives account creation through ZhuceActivity against the backend. register is the shared helper
 * that other tests call to create a logged-in account. The test walks the same form through each
 * refusal before it succeeds. Both of them ask for a code, read the code the backend issued for
 * the mobile under the "register" purpose, and treat a finishing activity as the sign that
 * registration completed. The steps must run in order: mobile, code request, code, then both
 * password fields.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Registering from the login screen. */
public class RegisterTest extends AppTest {

    /** A mobile of this helper's range (13902xxxxxx) not used before in this run. */
    static String freshMobile() {
        // %06d zero-pads a random number below 1,000,000 to six digits, so 4217 gives
        // "13902004217". The mobile is therefore always 11 characters, and only chance keeps two
        // calls apart.
        return String.format("13902%06d", new Random().nextInt(1000000));
    }

    /** Registers the mobile through the register screen, which leaves its user logged in. */
    static void register(String mobile, String password) throws Exception {
        ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class).setup().get();
        type(zhuce, R.id.et_phone, mobile);
        zhuce.findViewById(R.id.bt_huoqu).performClick();
        // The code request is asynchronous. Waiting for its success toast ensures the backend
        // holds a code before smsCode reads it.
        Backend.waitFor(() -> "发送成功!".equals(toast()));
        type(zhuce, R.id.et_yanzheng, Backend.smsCode(mobile, "register"));
        type(zhuce, R.id.et_password, password);
        type(zhuce, R.id.et_password_again, password);
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        // Without this wait the caller would carry on before the login state is saved.
        Backend.waitFor(zhuce::isFinishing);
    }

    @Test
    public void registersAndReturnsToTheAskedPage() throws Exception {
        LoginActivity login = LoginTest.loginFromMessagesTab();
        login.findViewById(R.id.ll_zhuce).performClick();
        Intent open = nextStarted(login);
        // The activity is built from the intent the login screen started, so the extras that say
        // where to return afterwards reach ZhuceActivity.
        ZhuceActivity zhuce = Robolectric.buildActivity(ZhuceActivity.class, open).setup().get();
        // An empty form is refused on the spot, so idle() is enough here instead of a backend
        // wait.
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        idle();
        assertEquals("手机号不能为空!", toast());

        String mobile = freshMobile();
        type(zhuce, R.id.et_phone, mobile);
        zhuce.findViewById(R.id.bt_huoqu).performClick();
        Backend.waitFor(() -> "发送成功!".equals(toast()));
        assertTrue(text(zhuce, R.id.bt_huoqu).startsWith("重新发送"));
        type(zhuce, R.id.et_yanzheng, Backend.smsCode(mobile, "register"));
        // Five characters is one below the minimum length of 6.
        type(zhuce, R.id.et_password, "12345");
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        idle();
        assertEquals("密码长度不能小于6!", toast());
        // Twenty-five characters is one above the maximum of 24.
        type(zhuce, R.id.et_password, "1234567890123456789012345");
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        idle();
        assertEquals("密码长度不能大于24!", toast());
        type(zhuce, R.id.et_password, "secret1");
        type(zhuce, R.id.et_password_again, "secret2");
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        idle();
        assertEquals("两次密码输入不一致!", toast());
        // A mismatch clears the password field, so it must be typed again before the final
        // attempt.
        assertEquals("", text(zhuce, R.id.et_password));

        type(zhuce, R.id.et_password, "secret1");
        type(zhuce, R.id.et_password_again, "secret1");
        zhuce.findViewById(R.id.bt_zhuce).performClick();
        Backend.waitFor(zhuce::isFinishing);
        assertEquals("注册成功!", toast());
        assertTrue(zhuce.isLogin());
        assertEquals(mobile, zhuce.getPreference("mobile"));
        // On success the screen starts MainActivity and stores "2" under gofragment2, the tab
        // loginFromMessagesTab began from.
        assertEquals(MainActivity.class.getName(), nextStarted(zhuce).getComponent().getClassName());
        assertEquals("2", zhuce.getPreference("gofragment2"));
    }
}
