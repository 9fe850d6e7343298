/*
 * Opens a web page inside the app. onCreate takes the bar title from the "titleStr" extra and the
 * address from the "url" extra, enables JavaScript and loads the page. The back button uses the
 * activity's own onClick.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 在应用内打开网页（新闻、消息的链接）
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Intent intent = getIntent();

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(intent.getStringExtra("titleStr"));

		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(intent.getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so only its id needs a case.
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		}
	}
}
