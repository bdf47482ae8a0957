/*
 * Exercises the "my" tab (MainActivity.f3) and the screens behind it. It covers which rows need a
 * login, cache clearing, contacting support through a chat client, feedback, the version check
 * with its download and install, and the about page. myTab opens the tab on a fresh main screen;
 * row finds a view inside the tab; started clicks a row and reports which activity, if any, it
 * launched. The app's own package info is edited in place through ShadowPackageManager, which sets
 * the installed version name and signature that the update check compares.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.mijian.shouchangfagment.ShouchangActivity;
import com.talvirio.mijian.utils.AndroidUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The "my" tab, the update check, the about page. */
public class MyTabTest extends AppTest {

    /**
     * f3 has no view until button3 has been clicked, so row may only be used after this wait.
     */
    private static ActivityController<MainActivity> myTab() {
        ActivityController<MainActivity> main = mainScreen();
        main.get().findViewById(R.id.button3).performClick();
        Backend.waitFor(() -> main.get().f3.getView() != null);
        return main;
    }

    private static View row(MainActivity main, int id) {
        return main.f3.getView().findViewById(id);
    }

    /**
     * Returns null when the click started nothing, which tells apart rows that do nothing for a
     * logged-out user.
     */
    private static String started(MainActivity main, int id) {
        row(main, id).performClick();
        Intent next = nextStarted(main);
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rowsFollowTheLogin() {
        ActivityController<MainActivity> controller = myTab();
        MainActivity main = controller.get();
        assertTrue(shown(row(main, R.id.ll_unlogin)));
        assertFalse(shown(row(main, R.id.ll_loginname)));
        assertEquals("V 1.0", ((TextView) row(main, R.id.tv_version)).getText().toString());
        assertEquals(ZhuceActivity.class.getName(), started(main, R.id.bt_zhuce));
        // While logged out, each of these rows sends the user to LoginActivity instead of its own
        // screen.
        for (int id : new int[]{R.id.ll_share, R.id.ll_shouchang, R.id.ll_fanxianqianbao, R.id.ll_fanxiandingdan}) {
            assertEquals(LoginActivity.class.getName(), started(main, id));
        }
        // ll_wode_login starts nothing until the user is logged in.
        assertNull(started(main, R.id.ll_wode_login));

        row(main, R.id.bt_login).performClick();
        // Logs the READER account in through the intent that the login button started.
        Accounts.logIn(nextStarted(main), MessagesTest.READER);
        // Pausing and resuming makes the tab read the login state again, as it does when the user
        // returns from the login screen.
        controller.pause().resume();
        Backend.waitFor(() -> shown(row(main, R.id.ll_loginname)));
        assertFalse(shown(row(main, R.id.ll_unlogin)));
        assertEquals("消息用户", ((TextView) row(main, R.id.tv_nicheng)).getText().toString());
        ImageView avatar = (ImageView) row(main, R.id.ci_image);
        // The avatar starts as the wode_img placeholder and is replaced once the user's image
        // loads.
        Backend.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.wode_img);
        assertEquals(GerenMessageActivity.class.getName(), started(main, R.id.ll_wode_login));
        assertEquals(ShareAppActivity.class.getName(), started(main, R.id.ll_share));
        assertEquals(ShouchangActivity.class.getName(), started(main, R.id.ll_shouchang));
        assertEquals(FanxianActivity.class.getName(), started(main, R.id.ll_fanxianqianbao));
        assertEquals(FanxiangminxiActivity.class.getName(), started(main, R.id.ll_fanxiandingdan));
    }

    @Test
    public void clearsTheCacheContactsBySupportQqAndKeepsFeedback() throws Exception {
        File cache = new File("/mnt/sdcard/yiqi/mj");
        AndroidUtils.delete(cache);
        cache.mkdirs();
        try (RandomAccessFile image = new RandomAccessFile(new File(cache, "a.jpg"), "rw")) {
            // setLength makes a 1572864-byte file without writing any data; 1572864 / 1048576 =
            // 1.5, which the tab shows as "1.5M".
            image.setLength(1572864);
        }
        MainActivity main = myTab().get();
        TextView size = (TextView) row(main, R.id.tv_rongliang);
        assertEquals("1.5M", size.getText().toString());
        row(main, R.id.ll_clearcache).performClick();
        // Confirming the dialog clears the cache directory.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("清除成功!", toast());
        // After clearing, only .nomedia is in the directory, and the size reads "0.0M".
        assertArrayEquals(new String[]{".nomedia"}, cache.list());
        assertEquals("0.0M", size.getText().toString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // nothing resolves. The first click therefore ends in the app's install-the-client toast.
        shadowOf(main.getApplication()).checkActivities(true);
        row(main, R.id.ll_lianxikefu).performClick();
        assertEquals("请您先下载QQ手机客户端!", toast());
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
        ResolveInfo qq = new ResolveInfo();
        qq.activityInfo = new ActivityInfo();
        qq.activityInfo.packageName = "com.tencent.mobileqq";
        qq.activityInfo.name = "com.tencent.mobileqq.WpaActivity";
        // Registering a resolver for this exact chat URI lets the second click start the intent
        // instead.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(chat, qq);
        row(main, R.id.ll_lianxikefu).performClick();
        assertEquals(chat.getData(), nextStarted(main).getData());
        row(main, R.id.ll_yijianfankui_youmeng).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // text1 shows a placeholder while nothing has been sent, and the last sent feedback
        // afterwards.
        assertEquals("还没有发送过反馈", ((TextView) form.findViewById(android.R.id.text1)).getText().toString());
        ((EditText) form.findViewById(android.R.id.edit)).setText("返现到账慢");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        row(main, R.id.ll_yijianfankui_youmeng).performClick();
        assertEquals("返现到账慢", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void updatesOnlyToANewerVersionSignedLikeThisAppForcedWhenTooOld() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo own = packages.getInternalMutablePackageInfo("com.talvirio.mijian");
        // Version 1.1 is the same as the version the server offers, so the check reports the app
        // as current.
        own.versionName = "1.1";
        MainActivity current = myTab().get();
        row(current, R.id.ll_gengxin).performClick();
        Backend.waitFor(() -> "当前为最新版本!".equals(toast()));

        own.versionName = "1.0";
        // Gives the installed app and the archive at the download path the same signature, which
        // is the case where a newer version gets offered.
        own.signatures = new Signature[]{new Signature("3082010a")};
        File apk = new File(Environment.getExternalStorageDirectory(), "mijian_update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.talvirio.mijian";
        archive.signatures = new Signature[]{new Signature("3082010a")};
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        MainActivity main = myTab().get();
        row(main, R.id.ll_gengxin).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本V1.1", shadowOf(offer).getTitle().toString());
        // Version 1.0 is older but not forced, so the dialog keeps a negative button for
        // declining.
        assertTrue(shown(offer.getButton(DialogInterface.BUTTON_NEGATIVE)));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A one-slot array lets the lambda store the intent it finds, because captured locals must
        // be effectively final.
        Intent[] install = new Intent[1];
        Backend.waitFor(() -> (install[0] = nextStarted(main)) != null);
        // The download is saved as mijian_update.apk on external storage and handed to the
        // installer by file URI, with the package-archive MIME type.
        assertEquals(Uri.fromFile(apk), install[0].getData());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        byte[] served = Files.readAllBytes(Paths.get("stubs/server/static/mijian.apk"));
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The progress dialog ends at the byte count of the served file.
        assertEquals(served.length, progress.getProgress());

        // Version 0.9 is old enough to force the update; SplashActivity is created before the
        // check runs again.
        own.versionName = "0.9";
        Robolectric.buildActivity(SplashActivity.class).create();
        row(myTab().get(), R.id.ll_gengxin).performClick();
        // offer is the earlier dialog, so waiting for a different latest dialog means waiting for
        // the new offer.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        // A forced update shows no negative button, so it cannot be declined.
        assertFalse(shown(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE)));
    }

    @Test
    public void versionsAreComparedPartByPart() {
        PackageInfo own = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.talvirio.mijian");
        // Comparing 1.1.0 with 1.1 part by part: 1 = 1 and 1 = 1, and the extra 0 does not make
        // the server's version newer, so nothing is offered.
        own.versionName = "1.1.0";
        row(myTab().get(), R.id.ll_gengxin).performClick();
        Backend.waitFor(() -> "当前为最新版本!".equals(toast()));

        // Comparing 1.0.9 with 1.1: the second part (0 < 1) decides, whatever the third part is,
        // so 1.1 is offered.
        own.versionName = "1.0.9";
        row(myTab().get(), R.id.ll_gengxin).performClick();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本V1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aboutPageShowsTheAccountDialogAndTheLinks() {
        MainActivity main = myTab().get();
        row(main, R.id.ll_aboutus).performClick();
        AboutMijianActivity about = Robolectric.buildActivity(AboutMijianActivity.class, nextStarted(main))
                .setup().get();
        int height = about.getWindowManager().getDefaultDisplay().getHeight();
        // The picture is sized to half the display height; for example, an 800-pixel display gives
        // 400.
        assertEquals(height / 2, about.findViewById(R.id.iv_picture).getLayoutParams().height);
        about.findViewById(R.id.ll_gongzonghao).performClick();
        Dialog account = ShadowDialog.getLatestDialog();
        assertTrue(account.isShowing());
        // Clicking the image inside the account dialog dismisses the dialog.
        account.findViewById(R.id.ll_image).performClick();
        assertFalse(account.isShowing());

        about.findViewById(R.id.ll_guanwang).performClick();
        Intent site = nextStarted(about);
        assertEquals(WebActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://www.app-site.example", site.getStringExtra("url"));
        assertEquals("蜜饯官网", site.getStringExtra("title"));
        // Both links open in WebActivity with type "6".
        assertEquals("6", site.getStringExtra("type"));
        about.findViewById(R.id.ll_baoyouhui).performClick();
        Intent partner = nextStarted(about);
        assertEquals("http://www.partner-shop.example/?q=app/invite", partner.getStringExtra("url"));
        assertEquals("包邮汇", partner.getStringExtra("title"));
        assertEquals("6", partner.getStringExtra("type"));
    }
}
