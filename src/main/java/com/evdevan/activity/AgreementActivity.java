package com.evdevan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 服务条款
 */
public class AgreementActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvAgreementContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("服务条款");

		tvAgreementContent = (TextView) findViewById(R.id.tv_agreement_content);
		tvAgreementContent.setText(R.string.agreement_content);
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
