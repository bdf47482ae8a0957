package com.talvirio.mijian;

import android.content.Intent;
import android.widget.EditText;

import com.talvirio.mijian.utils.HttpConBase;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test support: a fresh account on the backend stand-in, and a login through LoginActivity. */
final class Accounts {
    static final String PASSWORD = "search123";

    private Accounts() {
    }

    /** A new mobile 13905xxxxxx registered on the stand-in. */
    static String register() throws Exception {
        String mobile = String.format("13905%06d", System.nanoTime() / 1000 % 1000000);
        post(new JSONObject().put("action", "get_smscode").put("mobile", mobile).put("type", "register"));
        JSONObject reply = post(new JSONObject().put("action", "local_user_register").put("mobile", mobile)
                .put("smscode", Backend.smsCode(mobile, "register")).put("password", PASSWORD));
        if (!"1".equals(reply.optString("status"))) {
            throw new IllegalStateException(reply.toString());
        }
        return mobile;
    }

    static JSONObject post(JSONObject request) {
        try {
            return new JSONObject(HttpConBase.getJsonByPost("http://127.0.0.1:" + Backend.PORT + "/api",
                    request.toString(), "utf-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in on the login screen opened with this intent; returns it once it has finished. */
    static LoginActivity logIn(Intent opened, String mobile) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opened).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_password)).setText(PASSWORD);
        login.findViewById(R.id.bt_login).performClick();
        Backend.waitFor(login::isFinishing);
        return login;
    }
}
