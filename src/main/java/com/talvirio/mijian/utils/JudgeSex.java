/*
 * Reads the app's private "mijian" preferences and turns them into request values: a gender code
 * from the stored sex choice, and a user id that defaults to "0". Every lookup goes through
 * getPreference, which returns "" for absent keys.
 */
package com.talvirio.mijian.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvirio.mijian.getValue;

public class JudgeSex implements getValue {
  public SharedPreferences sharedPreferences;
  public Context context;

  public JudgeSex(Context context) {
    super();
    this.context = context;
    sharedPreferences = context.getSharedPreferences("mijian", Context.MODE_PRIVATE);
  }

  public String getGender() {
    String gender = "";
    String sex = getPreference("choiceSex");
    // "women" gives "2", "man" gives "1", and anything else, including empty, gives "0".
    if (sex.equals("women")) {
      gender = "2";
    } else if (sex.equals("man")) {
      gender = "1";
    } else {
      gender = "0";
    }
    return gender;
  }

  public String judgeUserId() {
    String userid = "0";
    // An empty or "0" stored id leaves the result "0".
    if (getPreference("userid") != null && getPreference("userid").length() > 0 && !getPreference("userid").equals("0")) {
      userid = getPreference("userid");
    }
    return userid;
  }

  @Override
  public String getPreference(String key) {
    return sharedPreferences.getString(key, "");
  }

}
