/*
 * Shows the installed version and two entries: one opens AboutActivity with the about text this
 * screen received, the other opens AgreementActivity, which supplies its own title and text.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 关于我们：版本号，关于我们和服务条款两个入口
 */
public class AboutUsActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvVersion;
	private LinearLayout layoutAbout, layoutAgreement;
	private String service_aboutme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		// Kept only to be passed on unchanged when the about entry is tapped; it is never shown on
		// this screen.
		service_aboutme = getIntent().getStringExtra("service_aboutme");

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("关于我们");

		tvVersion = (TextView) findViewById(R.id.tv_about_us_version);
		// The version line is the version_name string followed by this package's versionName; if
		// the package manager cannot find the package, a fixed fallback string is shown instead.
		try {
			tvVersion.setText(getString(R.string.version_name)
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			tvVersion.setText(R.string.can_not_find_version_name);
		}

		layoutAbout = (LinearLayout) findViewById(R.id.layout_about_us_about);
		layoutAbout.setOnClickListener(this);
		layoutAgreement = (LinearLayout) findViewById(R.id.layout_about_us_agreement);
		layoutAgreement.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_about_us_about:
			intent = new Intent(this, AboutActivity.class);
			intent.putExtra("service_aboutme", service_aboutme);
			intent.putExtra("titleStr", "关于我们");
			startActivity(intent);
			break;
		// No extras are added because AgreementActivity writes titleStr and service_aboutme itself
		// before AboutActivity reads them.
		case R.id.layout_about_us_agreement:
			intent = new Intent(this, AgreementActivity.class);
			startActivity(intent);
			break;
		}
	}
}
