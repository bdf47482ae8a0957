/*
 * Walks a freshly registered user from the "my" tab into GerenMessageActivity and through its
 * three edit screens: nickname, password and alipay account. Each edit screen must refuse bad
 * input before it accepts good input. The personal screen is paused while the edits run and
 * resumed afterwards, so its redisplay has to pick up the saved nickname and alipay account. The
 * new password is then proven by logging in with it.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The personal information screen and its three edits. */
public class PersonalInfoTest extends AppTest {

    /** Opens the edit screen behind the given row of the personal screen. */
    static <T extends Activity> T edit(Activity geren, int row, Class<T> screen) {
        geren.findViewById(row).performClick();
        Intent open = nextStarted(geren);
        // Fails at once if the row opens a different screen from the one the caller expects.
        assertEquals(screen.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(screen, open).setup().get();
    }

    @Test
    public void personalInformationShowsItsEdits() throws Exception {
        String mobile = RegisterTest.freshMobile();
        RegisterTest.register(mobile, "secret1");
        MainActivity main = mainScreen().get();
        main.findViewById(R.id.button3).performClick();
        // Idling completes the switch to the "my" tab before ll_wode_login is clicked.
        idle();
        main.findViewById(R.id.ll_wode_login).performClick();
        ActivityController<GerenMessageActivity> personal =
                Robolectric.buildActivity(GerenMessageActivity.class, nextStarted(main)).setup();
        GerenMessageActivity geren = personal.get();
        assertEquals(mobile, text(geren, R.id.tv_phone));
        // Pausing here and resuming at the end acts like leaving for the edit screens and coming
        // back, which is when the screen has to show the new values.
        personal.pause();

        XiugaiNickname nickname = edit(geren, R.id.ll_xiugainickname, XiugaiNickname.class);
        type(nickname, R.id.et_nicheng, "");
        nickname.findViewById(R.id.bt_tijiao).performClick();
        idle();
        // An empty nickname is refused before any backend call, so one idle is enough.
        assertEquals("昵称不能为空!", toast());
        type(nickname, R.id.et_nicheng, "小蜜");
        nickname.findViewById(R.id.bt_tijiao).performClick();
        Backend.waitFor(nickname::isFinishing);
        assertEquals("修改成功!", toast());

        XiugaipasswordActivity password = edit(geren, R.id.ll_xiugaipassword, XiugaipasswordActivity.class);
        type(password, R.id.et_oldpassword, "not-mine");
        type(password, R.id.et_password, "secret2");
        type(password, R.id.et_password_again, "secret2");
        password.findViewById(R.id.bt_zhuce).performClick();
        // The backend refuses the wrong old password, so the test waits for the toast.
        Backend.waitFor(() -> "原密码错误!".equals(toast()));
        type(password, R.id.et_oldpassword, "secret1");
        password.findViewById(R.id.bt_zhuce).performClick();
        Backend.waitFor(password::isFinishing);
        assertEquals("修改成功!", toast());

        Xiugaizhifubao alipay = edit(geren, R.id.ll_zhifubao, Xiugaizhifubao.class);
        type(alipay, R.id.et_phone, mobile);
        alipay.findViewById(R.id.bt_getyanzheng).performClick();
        Backend.waitFor(() -> "发送成功!".equals(toast()));
        // The code comes from Backend.smsCode for the "bind_alipay" purpose, so it can only be
        // typed after the send toast.
        type(alipay, R.id.et_yanzheng, Backend.smsCode(mobile, "bind_alipay"));
        type(alipay, R.id.et_zhifubao, mobile);
        alipay.findViewById(R.id.bt_tijiao).performClick();
        idle();
        // An alipay account equal to the mobile number is rejected as a bad format; the e-mail
        // address typed next is accepted.
        assertEquals("支付宝格式错误!", toast());
        type(alipay, R.id.et_zhifubao, "xiaomi@example.com");
        alipay.findViewById(R.id.bt_tijiao).performClick();
        Backend.waitFor(alipay::isFinishing);
        assertEquals("修改成功!", toast());

        personal.resume();
        // The resume above redisplays the screen, which now shows the nickname and alipay account
        // saved by the edits.
        assertEquals("小蜜", text(geren, R.id.tv_nicheng));
        assertEquals("xiaomi@example.com", text(geren, R.id.tv_zhifubao));
        // Logging in with secret2 proves the password change reached the backend.
        PasswordResetTest.login(mobile, "secret2", "登录成功!");
    }
}
