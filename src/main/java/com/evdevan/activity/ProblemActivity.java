/*
 * Reuses AboutActivity for the common questions; the title and problem_content are put into its
 * own Intent before super.onCreate, which reads them.
 */
package com.evdevan.activity;

import android.os.Bundle;

/**
 * 常见问题
 */
public class ProblemActivity extends AboutActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("titleStr", "常见问题").putExtra("service_aboutme", getString(R.string.problem_content));
		super.onCreate(savedInstanceState);
	}
}
