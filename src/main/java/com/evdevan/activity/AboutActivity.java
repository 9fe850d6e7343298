/*
 * Shows a title and a body text taken from the starting Intent's titleStr and service_aboutme
 * extras, with a back arrow that finishes the screen; subclasses write those extras into the
 * Intent before this onCreate reads them.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 显示调用方传来的标题和说明文字（关于我们、现金券说明；服务条款、常见问题）
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvAboutContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		// Both extras are read once here, so later changes to the Intent do not reach the views; a
		// missing extra arrives as null.
		tvTitle.setText(getIntent().getStringExtra("titleStr"));

		tvAboutContent = (TextView) findViewById(R.id.tv_about_content);
		tvAboutContent.setText(getIntent().getStringExtra("service_aboutme"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		}
	}
}
