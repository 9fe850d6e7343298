/*
 * Shows app settings. Two switches are saved to the settings preferences, and the notice switch
 * also resumes or stops push delivery. A row shows the combined size of the app cache directory
 * and the image loader's disk cache. Tapping it clears those caches and a custom folder. Logging
 * out resets the stored user and the push alias and tags, then opens the login screen. The
 * password row and the logout button are hidden when no user id is stored.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evdevan.utils.DataCleanManager;
import com.evdevan.utils.GetFolderSizeManager;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.UILApplication;
import com.evdevan.view.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashSet;

public class SettingActivity extends Activity implements View.OnClickListener {
	private LinearLayout layoutClearCache, layoutSettingPwd;
	private TextView tvCache;
	private TextView tvTitle;
	private ImageView btn_title_back;
	/**
	 * userInfo holds the logged-in user's data, and settings holds the switch states.
	 */
	private SharedPreferences sharedSettings, shared;
	private SharedPreferences.Editor editorSettings, editor;
	/**
	 * Folder on external storage that clearing the cache empties too. Its size is not part of the
	 * figure shown.
	 */
	private String mSavePath = Environment.getExternalStorageDirectory() + "/evdevan/";
	private Button btnLoginExit;
	private File evdevanPath;
	private long cacheSize;
	private String cacheFormatSize;
	/**
	 * Stored user id; 0 means nobody is logged in.
	 */
	private int id;
	private Context context;
	private LinearLayout layoutPwd;
	/**
	 * Holds the most recently created instance until it is destroyed.
	 */
	public static SettingActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		this.context = this;
		instance = this;

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		id = shared.getInt("id", 0);

		sharedSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editorSettings = sharedSettings.edit();

		// 判断开关状态，是开启还是关闭
		boolean setting_sound = sharedSettings.getBoolean("sound", true);

		boolean setting_notice = sharedSettings.getBoolean("notice", true);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.titleTv);

		tvTitle.setText("设置");

		layoutPwd = (LinearLayout) findViewById(R.id.layout_pwd);

		layoutSettingPwd = (LinearLayout) findViewById(R.id.layout_setting_pwd);
		layoutSettingPwd.setOnClickListener(this);

		SwitchButton sbSound = (SwitchButton) findViewById(R.id.wiperSwitch_sound);

		// 设置开关初始化
		sbSound.setSwitchOnOrOff(setting_sound);
		// commit writes the preference synchronously before the switch handler returns.
		sbSound.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {

				editorSettings.putBoolean("sound", state);
				editorSettings.commit();

			}
		});
		SwitchButton sbNotice = (SwitchButton) findViewById(R.id.wiperSwitch_notice);

		// 设置开关初始化
		sbNotice.setSwitchOnOrOff(setting_notice);

		sbNotice.setOnChangeListener(new SwitchButton.OnChangeListener() {
			@Override
			public void onChange(SwitchButton sb, boolean state) {

				editorSettings.putBoolean("notice", state);
				editorSettings.commit();

				// The stored state and the push service are changed together, so the switch's
				// initial position read above matches delivery.
				if (state) {

					JPushInterface.resumePush(UILApplication.getInstance());

				} else {

					JPushInterface.stopPush(UILApplication.getInstance());
				}

			}
		});

		// 清理缓存
		layoutClearCache = (LinearLayout) findViewById(R.id.layout_clear_cache);
		// 监听
		layoutClearCache.setOnClickListener(this);
		// 显示缓存
		tvCache = (TextView) findViewById(R.id.tv_cache);
		// 缓存目录
		evdevanPath = context.getCacheDir();
		// The image loader keeps its own disk cache, so its size is added to the app cache size.
		File cacheDir2 = ImageLoader.getInstance().getDiskCache().getDirectory();
		// 缓存大小
		cacheSize = GetFolderSizeManager.getFolderSize(evdevanPath);
		long cache2 = GetFolderSizeManager.getFolderSize(cacheDir2);

		Log.v("lishide", "cache dir2====" + cache2);
		cacheSize = cacheSize + cache2;
		// 格式化成单位
		cacheFormatSize = GetFolderSizeManager.getFormatSize(cacheSize);
		// 显示
		tvCache.setText(cacheFormatSize);
		btnLoginExit = (Button) findViewById(R.id.btn_login_exit);
		btnLoginExit.setOnClickListener(this);

		// With no stored user, the password row and logout button are removed from the layout
		// rather than disabled.
		if (id == 0) {
			layoutPwd.setVisibility(View.GONE);
			btnLoginExit.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_clear_cache:
			// 清内部缓存
			DataCleanManager.cleanInternalCache(context);
			// 清除自定义缓存
			DataCleanManager.cleanCustomCache(mSavePath);
			// 清理图片缓存
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();

			Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show();
			// Shown as zero after clearing, without measuring the folders again.
			tvCache.setText("0KB");
			break;
		case R.id.btn_login_exit:
			Intent intent;

			// Logging out stores id 0 and an empty headpic, which onCreate reads as not logged in
			// next time.
			editor = shared.edit();
			editor.putInt("id", 0);
			editor.putString("headpic", "");

			// Clears the push alias and replaces the tags with a single placeholder tag, so pushes
			// aimed at the former user stop reaching this device.
			JPushManager.getInstance().setAlias("");
			HashSet<String> tags = new HashSet<String>();
			tags.add("nothing");
			JPushManager.getInstance().setTags(tags);

			editor.commit();
			intent = new Intent(context, LoginNewActivity.class);

			startActivity(intent);

			// Finishing after starting the login screen takes settings off the back stack.
			finish();

			break;
		case R.id.layout_setting_pwd:

			intent = new Intent(context, LoginpwdUpdateActivity.class);

			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only when it still points at this instance, so a newer
		// settings screen is left in place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
