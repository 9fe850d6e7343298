/*
 * Lazily creates one JPushManager whose constructor sets up the JPush SDK on the application
 * instance, registers notification style 1, tags the device "android", and resumes or stops push
 * according to the "notice" setting. Tag and alias updates go through setAliasAndTags with one
 * shared callback. On code 6002 the callback posts a delayed message to the static handler. The
 * handler calls getInstance().setTags or setAlias, so retries continue until another code comes
 * back.
 */
package com.evdevan.utils;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evdevan.activity.R;

import java.util.HashSet;
import java.util.Set;

public class JPushManager {
	private final String TAG = "JPushManager";
	
	/**
	 * Set at the end of initJPush. getInstance re-runs initJPush on the existing instance while it
	 * is false.
	 */
	private static boolean isJPushInited = false;
	private static JPushManager instance = null;

	private JPushManager() {
		initJPush();
	}

	private void initJPush() {
		JPushInterface.setDebugMode(true);
		JPushInterface.init(UILApplication.getInstance());// 初始化 JPush

		BasicPushNotificationBuilder b = new BasicPushNotificationBuilder(UILApplication.getInstance());  
        b.statusBarDrawable = R.drawable.ic_error;  
        // Tapped notifications disappear and play the default sound; this style is registered as
        // builder 1.
        b.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失  
        b.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为铃声  
        JPushInterface.setPushNotificationBuilder(1, b);  
        
        /** 设置标签 */
		 Set<String> tags = new HashSet<String>();
		 tags.add("android");
		 setTags(tags);
		 
		final Context context = UILApplication.getInstance();
		// "notice" defaults to true, so push stays on until the setting is turned off.
		if (context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("notice", true)) {
			JPushInterface.resumePush(context);
		} else {
            JPushInterface.stopPush(context);
        }

		isJPushInited = true;
	}

	private boolean isAPPRunning() {
		return UILApplication.getInstance() != null;
	}

	private final TagAliasCallback tagAliasCallback = new TagAliasCallback() {

		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set Tag or Alias Succeed";
				break;

			// 6002 reschedules the same call after 30 seconds through handler_TagAlias: the tags
			// when tags were set, else the alias. Other codes are only logged.
			case 6002:
				logs = "Set Tag or Alias failed, will try after 30s. ";
				handler_TagAlias.sendMessageDelayed(tags != null
						? handler_TagAlias.obtainMessage(MSG_SET_TAGS, tags)
						: handler_TagAlias.obtainMessage(MSG_SET_ALIAS, alias),
						30000L);
				break;
			default:
				logs = ("Failed with errorCode = " + code);
			}
			Log.i("JPushManagerCallBack", logs);
		}

	};

	/**
	 * msg.what selects setAlias or setTags, and msg.obj carries the alias string or tag set from
	 * the callback.
	 */
	private static Handler handler_TagAlias = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				JPushManager.getInstance().setAlias((String) msg.obj);
				break;
			case MSG_SET_TAGS:
				JPushManager.getInstance().setTags((Set<String>) msg.obj);
				break;
			}

		};
	};

	/**
	 * 标签可以在多个用户间重复
	 * 
	 * @param tags
	 */
	public synchronized void setTags(Set<String> tags) {
		setAliasAndTags(null, tags);
	}

	/**
	 * 别名必须唯一，不能重复，否则会覆盖
	 * 
	 * @param alias
	 */
	public synchronized void setAlias(String alias) {
		setAliasAndTags(alias, null);
	}

	/**
	 * 同时设置别名和标签
	 * 
	 * @param alias
	 * @param tags
	 */
	private void setAliasAndTags(String alias, Set<String> tags) {
		try {
			// An exception from the SDK call only has its stack trace printed, and no retry is
			// scheduled for it.
			JPushInterface.setAliasAndTags(UILApplication.getInstance(), alias, tags, tagAliasCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized JPushManager getInstance() {
		if (instance == null) {
			instance = new JPushManager();
		}else if (!isJPushInited) {
			instance.initJPush();
		}
		return instance;
	}
}
