/*
 * Shows a titled page whose only content is the target_id string extra from the starting Intent;
 * the back arrow finishes it through an inline listener.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * TA的主页
 */
public class HisHomePageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_his_home_page);

		ImageView btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("TA的主页");
		TextView tvTargetId = (TextView) findViewById(R.id.tv_his_home_page_target_id);
		// getStringExtra returns null when the caller omits target_id.
		tvTargetId.setText(getIntent().getStringExtra("target_id"));
	}
}
