/*
 * Keeps at most one loading dialog open in a static field. createDialog closes any dialog still
 * open before it builds and shows a new one, and stopProgressDialog closes the current dialog from
 * any thread by posting to the main looper when needed. Both go through dismissCurrent, which is
 * the only code that clears the field.
 */
package com.talvirio.mijian.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.mijian.R;

/**
 * The one loading dialog of the app: a turning image over a message.
 */
public class CustomProgressDialog extends Dialog {
	/**
	 * Holds the dialog that is open or was last created, and through it that dialog's Context,
	 * until dismissCurrent sets the field to null.
	 */
	private static CustomProgressDialog customProgressDialog;

	private CustomProgressDialog(Context context) {
		// The constructor is private, so every dialog is made through createDialog and tracked in
		// the static field.
		super(context, R.style.FullHeightDialog);
	}

	/**
	 * Shows the loading dialog with the text stringRes on the UI thread. A dialog that is
	 * still open is closed first, so the last one created is the one stopProgressDialog closes.
	 */
	public static CustomProgressDialog createDialog(Context context, int stringRes) {
		// createDialog calls show, so it must run on the UI thread. Closing the previous dialog
		// first keeps the field pointing at the one dialog on screen.
		dismissCurrent();
		customProgressDialog = new CustomProgressDialog(context);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		customProgressDialog.setCanceledOnTouchOutside(false);
		TextView tvMsg = (TextView) customProgressDialog.findViewById(R.id.id_tv_loadingmsg);
		tvMsg.setText(stringRes);
		customProgressDialog.show();
		ImageView imageView = (ImageView) customProgressDialog.findViewById(R.id.loadingImageView);
		imageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.custom_progressbar));
		return customProgressDialog;
	}

	/**
	 * Closes the open dialog, if any. Safe from any thread: off the UI thread it is posted to
	 * the main looper.
	 */
	public static void stopProgressDialog() {
		// Off the UI thread the field is read and changed only inside the posted Runnable, so each
		// access happens on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissCurrent();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					dismissCurrent();
				}
			});
		}
	}

	/**
	 * dismissCurrent clears the field even when the dialog is no longer showing, so a later call
	 * does nothing.
	 */
	private static void dismissCurrent() {
		if (customProgressDialog != null) {
			if (customProgressDialog.isShowing()) {
				customProgressDialog.dismiss();
			}
			customProgressDialog = null;
		}
	}
}
