/*
 * A dialog without a title bar built from dialog_fontsize, with its three size buttons exposed as
 * public fields.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;

import com.evdevan.activity.R;

/**
 * 字号选择对话框（小、中、大），按钮的监听由调用者设置
 */
public class MyDialogFontSize extends Dialog {

	public Button btnFontSizeS, btnFontSizeM, btnFontSizeL;

	public MyDialogFontSize(Context context) {
		super(context);
		// Requested before setContentView, because window features cannot be changed after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_fontsize);
		btnFontSizeS = (Button) findViewById(R.id.btn_size_s);
		btnFontSizeM = (Button) findViewById(R.id.btn_size_m);
		btnFontSizeL = (Button) findViewById(R.id.btn_size_l);
	}
}
