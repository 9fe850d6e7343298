/*
 * Deletes everything inside a directory tree but keeps the directory itself, either the app's
 * internal cache or any given path.
 */
package com.evdevan.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存。
 */
public class DataCleanManager {

	// 清除本应用内部缓存(/data/data/包名/cache)
	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	// 清除自定义路径下的文件
	public static void cleanCustomCache(String filePath) {
		deleteFilesByDirectory(new File(filePath));
	}

	/**
	 * Works depth-first, removing a folder's contents before the folder, because File.delete fails
	 * on a folder that is not empty; a missing path or a plain file does nothing.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				deleteFilesByDirectory(item);
				item.delete();
			}
		}
	}
}
