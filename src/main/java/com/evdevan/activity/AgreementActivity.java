/*
 * Reuses AboutActivity for the terms of service; the title and agreement_content are put into its
 * own Intent before super.onCreate, which reads them.
 */
package com.evdevan.activity;

import android.os.Bundle;

/**
 * 服务条款
 */
public class AgreementActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("titleStr", "服务条款").putExtra("service_aboutme", getString(R.string.agreement_content));
		super.onCreate(savedInstanceState);
	}
}
