/*
 * Builds a plain-text ACTION_SEND intent from the stored fields and opens the system chooser with
 * it.
 */
package com.evdevan.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * 分享：通过系统的分享选择框发送文字（标题、内容、链接、图片地址）
 */
public class ShareDialog {

	private Activity activity;
	private String url, title, content, imageUrl;

	public ShareDialog(Activity activity, String url, String title, String content) {
		// Passes null for imageUrl, so the shared text has only content and url.
		this(activity, url, title, content, null, null);
	}

	public ShareDialog(Activity activity, String url, String title, String content, Bitmap image, String imageUrl) {
		this.activity = activity;
		this.url = url;
		this.title = title;
		this.content = content;
		this.imageUrl = imageUrl;
	}

	public void show() {
		// Example: content A and url B give A, a newline, then B; a non-null imageUrl adds a third
		// line.
		String text = content + "\n" + url;
		if (imageUrl != null) {
			text += "\n" + imageUrl;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick any app that accepts plain text.
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
