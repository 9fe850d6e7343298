/*
 * A dialog without a title bar that shows the given heading and exposes its camera, photo and
 * cancel buttons as public fields.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evdevan.activity.R;

/**
 * 拍照/从相册选择/取消 对话框，按钮的监听由调用者设置
 */
public class MyDialogBt extends Dialog {

	public Button registerCamera, registerPhoto, negativeCancel;

	public MyDialogBt(Context context, String title) {
		super(context);
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.toast_view_btn);
		((TextView) findViewById(R.id.dialog_bt_title)).setText(title);
		registerCamera = (Button) findViewById(R.id.register_camera_bt);
		registerPhoto = (Button) findViewById(R.id.register_photo_bt);
		negativeCancel = (Button) findViewById(R.id.register_cancel_bt);
	}
}
