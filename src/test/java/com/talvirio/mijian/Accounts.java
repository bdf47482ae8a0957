/*
 * Test helpers that create and log in accounts on the local test server. register asks for an SMS
 * code, reads it from the server log and registers with it. logIn drives the real login screen.
 * loggedIn logs in through the API and saves the same preferences the login screen saves, so a
 * test can start already logged in.
 */
package com.talvirio.mijian;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test support: accounts on the backend stand-in, logged in through LoginActivity or as it leaves them. */
final class Accounts {
    /** The password of the accounts registered here and of the seeded ones. */
    static final String PASSWORD = "123456";

    private Accounts() {
    }

    /** A new mobile 13905xxxxxx registered on the stand-in. */
    static String register() throws Exception {
        // The last six digits come from microseconds mod 1000000, so each run gets a fresh number.
        // For example, 42123456789 ns gives 42123456 µs, the digits 123456, and the mobile
        // 13905123456.
        String mobile = String.format("13905%06d", System.nanoTime() / 1000 % 1000000);
        // The code must be requested first, so that smsCode can find a log line for this mobile
        // and purpose.
        Backend.post(new JSONObject().put("action", "get_smscode").put("mobile", mobile).put("type", "register"));
        JSONObject reply = Backend.post(new JSONObject().put("action", "local_user_register").put("mobile", mobile)
                .put("smscode", Backend.smsCode(mobile, "register")).put("password", PASSWORD));
        // Any status other than "1" fails the test here, before the mobile number is used.
        assertEquals("1", reply.getString("status"));
        return mobile;
    }

    /** Logs in on the login screen opened with this intent; returns it once it has finished. */
    static LoginActivity logIn(Intent opened, String mobile) {
        // setup takes the activity through create, start and resume, so its views exist before
        // typing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        AppTest.type(login, R.id.et_phone, mobile);
        AppTest.type(login, R.id.et_password, PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        // The login reply arrives on a worker thread, so the main looper is run until the screen
        // finishes.
        Backend.waitFor(login::isFinishing);
        return login;
    }

    /** Logs the account in as the login screen leaves it: its userid and mobile saved; returns the userid. */
    static String loggedIn(String mobile) throws Exception {
        String userid = Backend.post(new JSONObject().put("action", "local_user_login").put("mobile", mobile)
                .put("password", PASSWORD)).getString("userid");
        // commit writes synchronously, so an activity built right after this call reads the
        // userid.
        AppTest.prefs().edit().putString("userid", userid).putString("mobile", mobile).commit();
        return userid;
    }
}
