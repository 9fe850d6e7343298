/*
 * Sums the byte lengths of all files under a path, and formats a byte count as KB, MB or GB with
 * at most one decimal.
 */
package com.evdevan.utils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 计算文件夹大小并格式化。
 */
public class GetFolderSizeManager {

	/**
	 * A null or missing path counts as 0, and a plain file counts as its own length.
	 */
	public static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		for (File f : file.listFiles()) {
			size += getFolderSize(f);
		}
		return size;
	}

	// 例如 0KB、12.5KB、3.2MB、1.1GB
	public static String getFormatSize(long size) {
		// Example: 1,300,000 bytes is about 1269.5 KB, so the value goes on to MB and prints
		// 1.2MB.
		double kiloByte = size / 1024.0;
		if (kiloByte < 1024) {
			return format(kiloByte) + "KB";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1024) {
			return format(megaByte) + "MB";
		}
		return format(megaByte / 1024) + "GB";
	}

	private static String format(double value) {
		// stripTrailingZeros drops a trailing .0, so 2048 bytes prints 2KB.
		return new BigDecimal(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
