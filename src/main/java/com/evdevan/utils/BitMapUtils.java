/*
 * Decodes an image file at reduced resolution. A bounds-only pass reads the file's size, and then
 * a power-of-two sample size is chosen that keeps both sides at or above the requested size.
 */
package com.evdevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按需要的尺寸压缩读取图片。
 */
public class BitMapUtils {

	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// 取宽高都不小于要求尺寸的最大的2的幂
		int inSampleSize = 1;
		// Example: a 4000x3000 file requested at 1000x700 stops at 4, which gives 1000x750; 8
		// would give 500x375.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
