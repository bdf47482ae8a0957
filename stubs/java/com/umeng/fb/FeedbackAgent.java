// Stand-in for the Umeng feedback agent: there is no feedback service, so the feedback screen is a
// plain dialog that keeps what the user sends on the device and lists it on the next opening;
// sync has no service to fetch replies from and does nothing.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackAgent {
	private final Context context;
	private final SharedPreferences store;

	public FeedbackAgent(Context context) {
		this.context = context;
		this.store = context.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	public void sync() {
	}

	/** Shows the feedback sent so far, a text field and a send button. */
	public void startFeedbackActivity() {
		final JSONArray sent = sent();
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < sent.length(); i++) {
			list.append(i == 0 ? "" : "\n").append(sent.optString(i));
		}
		// The dialog needs an Activity context to show, whereas Umeng's version opens its own
		// feedback activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Context themed = builder.getContext();
		TextView before = new TextView(themed);
		before.setId(android.R.id.text1);
		before.setText(list.length() == 0 ? "还没有发送过反馈" : list);
		final EditText input = new EditText(themed);
		input.setId(android.R.id.edit);
		input.setHint("请输入您的意见");
		LinearLayout form = new LinearLayout(themed);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(before);
		form.addView(input);
		builder.setTitle("意见反馈").setView(form)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() > 0) {
							store.edit().putString("sent", sent.put(text).toString()).commit();
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	private JSONArray sent() {
		try {
			return new JSONArray(store.getString("sent", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
}
