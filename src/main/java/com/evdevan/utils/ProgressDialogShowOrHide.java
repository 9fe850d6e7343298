/*
 * Keeps at most one loading dialog in a static field. Showing a dialog first dismisses the current
 * one, and hiding dismisses it and clears the field.
 */
package com.evdevan.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evdevan.activity.R;

/**
 * 显示/隐藏自定义的加载对话框（不可取消），同一时间只显示一个。
 */
public class ProgressDialogShowOrHide {
	/**
	 * Shared by every caller, including callers that reach the static methods through an instance.
	 */
	private static Dialog dialog;

	public static void showCustomProgrssDialog(String msg, Context context) {
		hideCustomProgressDialog();
		dialog = new Dialog(context, R.style.SF_dialogCustom);
		dialog.setContentView(R.layout.sf_view_custom_progress_dialog);
		dialog.setCancelable(false);
		TextView tv = (TextView) dialog.findViewById(R.id.sf_tv_progress_dialog_loading);
		// An empty msg shows the loading_msg string instead.
		tv.setText("".equals(msg) ? context.getString(R.string.loading_msg) : msg);
		dialog.show();
	}

	public static void hideCustomProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
