package com.talvirio.mijian.utils;

import android.content.Context;

import com.talvirio.mijian.R;
import com.talvirio.mijian.SplashActivity;
import com.talvirio.mijian.getValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the request fields shared by every call. init must run before any setPublic method. Until
 * then the static fields are null, and org.json leaves out a key whose value is null, so those
 * keys are simply missing from the request.
 */
public class HasSdk {

    public static String client_id, token, app_version, brand,
            os, screen,gender;

    /**
     * Values are read from values once and kept in static fields, so a token or device setting
     * saved later is not sent until init runs again. The os field becomes "android" followed by
     * the stored "xitonghao" value.
     */
    public static void init(Context context,getValue values) {
        client_id = SplashActivity.client_id;
        token = values.getPreference("token25");

        brand = values.getPreference("pinpai");
        os = "android" + values.getPreference("xitonghao");
        screen=values.getPreference("fenbianlv");
        app_version = AndroidUtils.getAppVersion(context);

    }

    /**
     * Writes the common fields plus userid and gender into myjsonobject. mContext must implement
     * getValue or the cast below throws ClassCastException. getPreference must also return
     * non-null for "choiceSex", since equals is called on its result.
     */
    public static void setPublic(String action,
                                 org.json.JSONObject myjsonobject, Context mContext)
            throws JSONException {

        myjsonobject.put("client_id", client_id);
        // The device is always sent as "2", whatever the hardware.
        myjsonobject.put("device", "2");
        myjsonobject.put("channel", mContext.getResources().getString(R.string.channel));
        myjsonobject.put("app_version", app_version);
        myjsonobject.put("api_version",
                mContext.getResources().getString(R.string.api_version));
        myjsonobject.put("token", token);
        myjsonobject.put("network", SplashActivity.hasNetConnection(mContext));
        myjsonobject.put("brand", brand);
        myjsonobject.put("os", os);
        // The action is the only per-request field. Every other value here comes from init,
        // resources or stored preferences.
        myjsonobject.put("action", action);
        myjsonobject.put("screen", screen);
        getValue values = (getValue)mContext;
        myjsonobject.put("userid",values.getPreference("userid"));
        String sex = values.getPreference("choiceSex");
        // Maps "women" to "2", "man" to "1", and anything else, including an empty value, to "0".
        // This is the same rule as JudgeSex.getGender. The result is kept in a static field, so
        // the last call's value is visible to every caller.
        if(sex.equals("women")){
            gender = "2";
        }else if(sex.equals("man")){
            gender = "1";
        }else{
            gender = "0";
        }
        myjsonobject.put("gender", gender);


    }

    /**
     * Same fields as setPublic but without gender. The cast still requires mContext to implement
     * getValue.
     */
    public static void setPublic1(String action,
                                  org.json.JSONObject myjsonobject, Context mContext)
            throws JSONException {

        myjsonobject.put("client_id", client_id);
        myjsonobject.put("device", "2");
        myjsonobject.put("channel", mContext.getResources().getString(R.string.channel));
        myjsonobject.put("app_version", app_version);
        myjsonobject.put("api_version",
                mContext.getResources().getString(R.string.api_version));
        myjsonobject.put("token", token);
        myjsonobject.put("network", SplashActivity.hasNetConnection(mContext));
        myjsonobject.put("brand", brand);
        myjsonobject.put("os", os);
        myjsonobject.put("action", action);
        myjsonobject.put("screen", screen);
        myjsonobject.put("userid",((getValue)mContext).getPreference("userid"));

    }

    /**
     * Common fields only, with no userid, no gender and no cast, so any Context can be passed
     * here.
     */
    public static void setPublicfragment(String action, JSONObject params, Context mContext) throws JSONException {
        params.put("client_id", client_id);
        params.put("device", "2");
        params.put("channel",mContext.getResources().getString(R.string.channel));
        params.put("app_version", app_version);
        params.put("api_version", mContext.getResources().getString(R.string.api_version));
        params.put("token", token);
        params.put("network", SplashActivity.hasNetConnection(mContext));
        params.put("brand", brand);
        params.put("os", os);
        params.put("action",  action);
        params.put("screen", screen);


    }

    /**
     * Returns the JSONObject itself rather than a string. If both keys are equal, the second value
     * wins. A null value leaves its key out.
     */
    public static JSONObject changeNotArrayDateToJson22(String strContent1,
                                                        String strData1, String strContent2, String strData2) {

        JSONObject jsonbase = new JSONObject();
        try {
            jsonbase.put(strContent1, strData1);
            jsonbase.put(strContent2, strData2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbase;
    }
    /**
     * 将JSONObject::Data中不是数组的数据转成JSON格式字符
     * @param strContent1  标题1
     * @param strContent2 标题2
     * @param strContent3 标题3
     * @param strContent4 标题4
     * @param strContent5 标题5
     * @param strContent6 标题6
     * @param strContent7 标题7
     * @param strContent8 标题8
     * @param strContent9 标题9
     * @param strContent10 标题10
     * @param strContent11 标题11
     * @param strContent12 标题12
     * @param strContent13 标题13
     * @param strContent14 标题14
     * @param strData1 内容1
     * @param strData2 内容2
     * @param strData3 内容3
     * @param strData4 内容4
     * @param strData5 内容5
     * @param strData6 内容6
     * @param strData7 内容7
     * @param strData8 内容8
     * @param strData9 内容9
     * @param strData10 内容10
     * @param strData11 内容11
     * @param strData12 内容12
     * @param strData13 内容13
     * @param strData14 内容14
     * @return JSON格式字符
     */
    public static String changeNotArrayDateToJson14(String strContent1,
                                                    String strData1, String strContent2, String strData2,
                                                    String strContent3, String strData3, String strContent4,
                                                    String strData4, String strContent5, String strData5,
                                                    String strContent6, String strData6, String strContent7,
                                                    String strData7, String strContent8, String strData8,
                                                    String strContent9, String strData9, String strContent10,
                                                    String strData10, String strContent11, String strData11,
                                                    String strContent12, String strData12, String strContent13,
                                                    String strData13, String strContent14, String strData14) {
        // Pairs are added in argument order, so a repeated key keeps the last value, and a null
        // value removes its key. A JSONException stops the filling, and the object built so far is
        // still returned as a string.
        JSONObject jsonbase = new JSONObject();
        try {
            jsonbase.put(strContent1, strData1);
            jsonbase.put(strContent2, strData2);
            jsonbase.put(strContent3, strData3);
            jsonbase.put(strContent4, strData4);
            jsonbase.put(strContent5, strData5);
            jsonbase.put(strContent6, strData6);
            jsonbase.put(strContent7, strData7);
            jsonbase.put(strContent8, strData8);
            jsonbase.put(strContent9, strData9);
            jsonbase.put(strContent10, strData10);
            jsonbase.put(strContent11, strData11);
            jsonbase.put(strContent12, strData12);
            jsonbase.put(strContent13, strData13);
            jsonbase.put(strContent14, strData14);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbase.toString();
    }

    /**
     * 将JSONObject::Data中不是数组的数据转成JSON格式字符
     * @param strContent1  标题1
     * @param strContent2 标题2
     * @param strContent3 标题3
     * @param strContent4 标题4
     * @param strContent5 标题5
     * @param strContent6 标题6
     * @param strContent7 标题7
     * @param strContent8 标题8
     * @param strContent9 标题9
     * @param strContent10 标题10
     * @param strContent11 标题11
     * @param strContent12 标题12
     * @param strContent13 标题13
     * @param strData1 内容1
     * @param strData2 内容2
     * @param strData3 内容3
     * @param strData4 内容4
     * @param strData5 内容5
     * @param strData6 内容6
     * @param strData7 内容7
     * @param strData8 内容8
     * @param strData9 内容9
     * @param strData10 内容10
     * @param strData11 内容11
     * @param strData12 内容12
     * @param strData13 内容13

     * @return JSON格式字符
     */
    public static String changeNotArrayDateToJson12(String strContent1,
                                                    String strData1, String strContent2, String strData2,
                                                    String strContent3, String strData3, String strContent4,
                                                    String strData4, String strContent5, String strData5,
                                                    String strContent6, String strData6, String strContent7,
                                                    String strData7, String strContent8, String strData8,
                                                    String strContent9, String strData9, String strContent10,
                                                    String strData10, String strContent11, String strData11,
                                                    String strContent12, String strData12, String strContent13,
                                                    String strData13) {
        // The name ends in 12, but the method takes 13 key-value pairs, so callers must pass all
        // 26 arguments. Ordering, duplicate, null and failure rules match
        // changeNotArrayDateToJson14.
        JSONObject jsonbase = new JSONObject();
        try {
            jsonbase.put(strContent1, strData1);
            jsonbase.put(strContent2, strData2);
            jsonbase.put(strContent3, strData3);
            jsonbase.put(strContent4, strData4);
            jsonbase.put(strContent5, strData5);
            jsonbase.put(strContent6, strData6);
            jsonbase.put(strContent7, strData7);
            jsonbase.put(strContent8, strData8);
            jsonbase.put(strContent9, strData9);
            jsonbase.put(strContent10, strData10);
            jsonbase.put(strContent11, strData11);
            jsonbase.put(strContent12, strData12);
            jsonbase.put(strContent13, strData13);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbase.toString();
    }
    /**
     * 将JSONObject::Data中不是数组的数据转成JSON格式字符
     * @param strContent1  标题1
     * @param strContent2 标题2
     * @param strContent3 标题3
     * @param strContent4 标题4
     * @param strContent5 标题5
     * @param strContent6 标题6
     * @param strContent7 标题7
     * @param strContent8 标题8
     * @param strContent9 标题9
     * @param strContent10 标题10
     * @param strContent11 标题11
     * @param strContent12 标题12
     * @param strContent13 标题13
     * @param strContent14 标题14
     * @param strContent15 标题15
     * @param strContent16 标题16
     * @param strContent17 标题17
     * @param strData1 内容1
     * @param strData2 内容2
     * @param strData3 内容3
     * @param strData4 内容4
     * @param strData5 内容5
     * @param strData6 内容6
     * @param strData7 内容7
     * @param strData8 内容8
     * @param strData9 内容9
     * @param strData10 内容10
     * @param strData11 内容11
     * @param strData12 内容12
     * @param strData13 内容13
     * @param strData14 内容14
     * @param strData15 内容15
     * @param strData16 内容16
     * @param strData17 内容17
     * @return JSON格式字符
     */
    public static String changeNotArrayDateToJson16(String strContent1,
                                                    String strData1, String strContent2, String strData2,
                                                    String strContent3, String strData3, String strContent4,
                                                    String strData4, String strContent5, String strData5,
                                                    String strContent6, String strData6, String strContent7,
                                                    String strData7, String strContent8, String strData8,
                                                    String strContent9, String strData9, String strContent10,
                                                    String strData10, String strContent11, String strData11,
                                                    String strContent12, String strData12, String strContent13,
                                                    String strData13, String strContent14, String strData14, String strContent15,
                                                    String strData15, String strContent16, String strData16, String strContent17,
                                                    String strData17) {
        // The name ends in 16, but the method takes 17 key-value pairs, 34 arguments in all. Later
        // pairs overwrite earlier ones with the same key.
        JSONObject jsonbase = new JSONObject();
        try {
            jsonbase.put(strContent1, strData1);
            jsonbase.put(strContent2, strData2);
            jsonbase.put(strContent3, strData3);
            jsonbase.put(strContent4, strData4);
            jsonbase.put(strContent5, strData5);
            jsonbase.put(strContent6, strData6);
            jsonbase.put(strContent7, strData7);
            jsonbase.put(strContent8, strData8);
            jsonbase.put(strContent9, strData9);
            jsonbase.put(strContent10, strData10);
            jsonbase.put(strContent11, strData11);
            jsonbase.put(strContent12, strData12);
            jsonbase.put(strContent13, strData13);
            jsonbase.put(strContent14, strData14);
            jsonbase.put(strContent15, strData15);
            jsonbase.put(strContent16, strData16);
            jsonbase.put(strContent17, strData17);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbase.toString();
    }
    /**
     * 将JSONObject::Data中不是数组的数据转成JSON格式字符
     * @param strContent1  标题1
     * @param strContent2 标题2
     * @param strContent3 标题3
     * @param strContent4 标题4
     * @param strContent5 标题5
     * @param strContent6 标题6
     * @param strContent7 标题7
     * @param strContent8 标题8
     * @param strContent9 标题9
     * @param strContent10 标题10
     * @param strContent11 标题11
     * @param strContent12 标题12
     * @param strContent13 标题13
     * @param strContent14 标题14
     * @param strContent15 标题15
     * @param strContent16 标题16
     * @param strContent17 标题17
     * @param strContent18 标题18
     * @param strContent19 标题19
     * @param strData1 内容1
     * @param strData2 内容2
     * @param strData3 内容3
     * @param strData4 内容4
     * @param strData5 内容5
     * @param strData6 内容6
     * @param strData7 内容7
     * @param strData8 内容8
     * @param strData9 内容9
     * @param strData10 内容10
     * @param strData11 内容11
     * @param strData12 内容12
     * @param strData13 内容13
     * @param strData14 内容14
     * @param strData15 内容15
     * @param strData16 内容16
     * @param strData17 内容17
     * @param strData18 内容18
     * @param strData19 内容19
     * @return JSON格式字符
     */
    public static String changeNotArrayDateToJson17(String strContent1,
                                                    String strData1, String strContent2, String strData2,
                                                    String strContent3, String strData3, String strContent4,
                                                    String strData4, String strContent5, String strData5,
                                                    String strContent6, String strData6, String strContent7,
                                                    String strData7, String strContent8, String strData8,
                                                    String strContent9, String strData9, String strContent10,
                                                    String strData10, String strContent11, String strData11,
                                                    String strContent12, String strData12, String strContent13,
                                                    String strData13, String strContent14, String strData14, String strContent15,
                                                    String strData15, String strContent16, String strData16, String strContent17,
                                                    String strData17, String strContent18, String strData18, String strContent19,
                                                    String strData19) {
        // The name ends in 17, but the method takes 19 key-value pairs, 38 arguments in all. Later
        // pairs overwrite earlier ones with the same key.
        JSONObject jsonbase = new JSONObject();
        try {
            jsonbase.put(strContent1, strData1);
            jsonbase.put(strContent2, strData2);
            jsonbase.put(strContent3, strData3);
            jsonbase.put(strContent4, strData4);
            jsonbase.put(strContent5, strData5);
            jsonbase.put(strContent6, strData6);
            jsonbase.put(strContent7, strData7);
            jsonbase.put(strContent8, strData8);
            jsonbase.put(strContent9, strData9);
            jsonbase.put(strContent10, strData10);
            jsonbase.put(strContent11, strData11);
            jsonbase.put(strContent12, strData12);
            jsonbase.put(strContent13, strData13);
            jsonbase.put(strContent14, strData14);
            jsonbase.put(strContent15, strData15);
            jsonbase.put(strContent16, strData16);
            jsonbase.put(strContent17, strData17);

            jsonbase.put(strContent18, strData18);
            jsonbase.put(strContent19, strData19);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonbase.toString();
    }
}
