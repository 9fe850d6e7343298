/*
 * Sets up process-wide state when the app starts: it keeps itself in a static field for
 * getInstance and configures the ImageLoader singleton.
 */
package com.evdevan.utils;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：保存实例并初始化ImageLoader（磁盘缓存放在外部缓存目录，与getCacheDir()分开）。
 */
public class UILApplication extends Application {
	private static UILApplication instance;

	public static UILApplication getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// ImageLoader needs init before any other use; calling it here runs it once at app start.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(getExternalCacheDir())).build());
	}
}
