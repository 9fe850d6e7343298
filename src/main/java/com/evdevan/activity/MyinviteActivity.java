/*
 * Displays the user's invite code from the userInfo preferences, copies it to the clipboard on
 * request, and hands it with the invite_url extra to ShareDialog. Both values are read once in
 * onCreate and reused by every click.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.view.ShareDialog;

/**
 * 我的邀请：显示邀请码，可复制，可连同邀请链接分享
 */
public class MyinviteActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private TextView tvInviteCode;
	private Button btnCopy;
	private LinearLayout layoutInviteShare;
	private SharedPreferences shared;
	private String myinvite_code;
	private String invite_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinvite);

		invite_url = getIntent().getStringExtra("invite_url");
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Defaults to an empty string when no code is stored, so the view, the clipboard and the
		// share text then all carry an empty code.
		myinvite_code = shared.getString("myinvite_code", "");

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的邀请");

		tvInviteCode = (TextView) findViewById(R.id.tv_invite_code);
		tvInviteCode.setText(myinvite_code);
		btnCopy = (Button) findViewById(R.id.btn_copy);
		btnCopy.setOnClickListener(this);
		layoutInviteShare = (LinearLayout) findViewById(R.id.layout_invite_share);
		layoutInviteShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_copy:
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// myinvite_code is only the clip's label; the copied text is the code alone, without
			// the invite link.
			cm.setPrimaryClip(ClipData.newPlainText("myinvite_code", myinvite_code));
			Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
			break;
		case R.id.layout_invite_share:
			// The share text is a fixed prefix followed by the code; invite_url is null if the
			// caller did not pass it.
			new ShareDialog(this, invite_url, "我的邀请", "注册时填写我的邀请码：" + myinvite_code).show();
			break;
		}
	}
}
