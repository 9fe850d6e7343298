/*
 * Shows a short toast with a custom layout. The toast is kept in a static field so that cancel can
 * dismiss the last one built.
 */
package com.evdevan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.R;

/**
 * 自定义布局的Toast
 */
public class ToastView {

	private static Toast toast;

	public ToastView(Context context, String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		((TextView) view.findViewById(R.id.toast_text)).setText(text);
		// Each new ToastView replaces the static toast, so setGravity, show and cancel always act
		// on the most recently built one, even when called on an older instance.
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		toast.show();
	}

	public static void cancel() {
		if (toast != null) {
			toast.cancel();
		}
	}
}
