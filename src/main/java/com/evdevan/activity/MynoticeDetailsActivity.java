/*
 * Shows one notice whose title, creation date and content all come from Intent extras, with no
 * network request.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 消息详情：标题、日期、内容都由消息列表传来
 */
public class MynoticeDetailsActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvNoticeDetailsDate;
	private TextView tvNoticeDetailsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_details);

		Intent intent = getIntent();

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(intent.getStringExtra("title"));

		tvNoticeDetailsDate = (TextView) findViewById(R.id.tv_notice_details_date);
		// Keeps the first ten characters, so a yyyy-MM-dd HH:mm:ss value shows as yyyy-MM-dd; a
		// missing or shorter createdate throws during onCreate.
		tvNoticeDetailsDate.setText(intent.getStringExtra("createdate").substring(0, 10));
		tvNoticeDetailsContent = (TextView) findViewById(R.id.tv_notice_details_content);
		tvNoticeDetailsContent.setText(intent.getStringExtra("content"));
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is registered with this listener.
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		}
	}
}
