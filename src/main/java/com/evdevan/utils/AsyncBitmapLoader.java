/*
 * Loads images by URL in three tiers: a soft-reference memory map, a directory on external storage
 * keyed by the URL's last path segment, and a network download. loadBitmap returns the bitmap at
 * once when the memory or disk tier has it. Otherwise it returns null, downloads on a new thread,
 * caches the result, hands it to ImageCallBack through a Handler made on the calling thread, which
 * therefore needs a Looper, and writes it to disk as PNG. bitmapList keeps decoded bitmaps in load
 * order so the oldest can be recycled after an OutOfMemoryError; it and imageCache are guarded by
 * the loader's own lock.
 */
package com.evdevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 异步图片加载
 */
public class AsyncBitmapLoader {
	// 图片缓存
	private HashMap<String, SoftReference<Bitmap>> imageCache = null;
	// 缓存在SD中的文件路径
	private String catch_path = "/mnt/sdcard/evdevan/";
	/**
	 * Oldest first. After an OutOfMemoryError it is trimmed to 10 entries and the removed ones are
	 * recycled, which can leave recycled bitmaps in imageCache; the cache check tests isRecycled
	 * for that reason.
	 */
	private ArrayList<Bitmap> bitmapList;

	public AsyncBitmapLoader() {
		// 初始化存储图片的hashmap
		imageCache = new HashMap<String, SoftReference<Bitmap>>();
		bitmapList = new ArrayList<Bitmap>();
	}

	public interface ImageCallBack {
		public void imageLoad(ImageView imageView, Bitmap bitmap);

	}

	/**
	 * A null return means the image is pending. It arrives later through imageCallBack.imageLoad
	 * with the same imageView, or as null if the download or decode failed.
	 */
	public synchronized Bitmap loadBitmap(final ImageView imageView, final String imageURL,	final ImageCallBack imageCallBack) {
		// 首先查找缓存中是否已存在改资源
		if (imageCache.containsKey(imageURL)) {
			SoftReference<Bitmap> reference = imageCache.get(imageURL);
			Bitmap bitmap = reference.get();
			// A cleared reference, or a bitmap recycled on OutOfMemoryError, skips the disk lookup
			// and falls through to a new download.
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		} else {
			// 获取已下载的图片文件名
			String bitmapName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
			File dir = new File(catch_path);
			File[] files = dir.listFiles();
			if (files != null) {
				int i = 0;
				// 在目录中遍历文件
				for (i = 0; i < files.length; i++) {
					if (bitmapName.equals(files[i].getName())) {
						break;
					}
				}
				// 如果本地找到此图片资源则直接获取后使用
				if (i < files.length) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					opt.inSampleSize = 1;
					// 只读取图片尺寸
					BitmapFactory.decodeFile(catch_path + bitmapName, opt);
					int width = opt.outWidth;
					int height = opt.outHeight;
					float view_image_width = 150;
					float view_image_height = 150;
					// Example: a 600x400 file gives scale_h 3 and scale_w 4, so inSampleSize is 4
					// and the decode is about 150x100.
					int scale_h = (int) Math.ceil(opt.outHeight / view_image_height);
					int scale_w = (int) Math.ceil(opt.outWidth / view_image_width);
					if (scale_h > 1 || scale_w > 1) {
						if (scale_h > scale_w) {
							opt.inSampleSize = scale_h;
						} else {
							opt.inSampleSize = scale_w;
						}
					}
					opt.inJustDecodeBounds = false;
					Bitmap bitmap = null;
					try {
						bitmap = BitmapFactory.decodeFile(catch_path + bitmapName, opt);
					} catch (OutOfMemoryError e) {
						Log.v("lishide", "catch OutOfMemoryError "+bitmapList.size());
						// Frees the oldest bitmaps until 10 remain. The failed decode leaves
						// bitmap null, so a download follows.
						while (bitmapList.size() > 10) {
							Bitmap b = bitmapList.remove(0);
							if (!b.isRecycled()) {
								b.recycle();
								Log.v("lishide", "recycle bitmap list");
							}
						}
					}
					// A file that cannot be decoded is downloaded again below.
					if (bitmap != null) {
						bitmapList.add(bitmap);
						return bitmap;
					}
				}
			}
		}
		//否则在线程中下载图片
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallBack.imageLoad(imageView, (Bitmap) message.obj);
			}
		};

		new Thread() {
			public void run() {
				// 访问网络获取
				InputStream is = HttpImageUtils.getStreamFromURL(imageURL);
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} catch (OutOfMemoryError e) {
					Log.v("lishide", "catch OutOfMemoryError");
					synchronized (AsyncBitmapLoader.this) {
						while (bitmapList.size() > 10) {
							Bitmap b = bitmapList.remove(0);
							if (!b.isRecycled()) {
								b.recycle();
							}
						}
					}
					// The first stream is used up: fetch it again.
					bitmap = BitmapFactory.decodeStream(HttpImageUtils.getStreamFromURL(imageURL));
				}
				synchronized (AsyncBitmapLoader.this) {
					if (bitmap != null) {
						bitmapList.add(bitmap);
					}
					// A failed download stores a SoftReference to null. The next call for that URL
					// finds the key, gets null, skips the disk and downloads again.
					imageCache.put(imageURL, new SoftReference<Bitmap>(bitmap));
				}
				// 通知回调
				Message msg = handler.obtainMessage(0, bitmap);
				handler.sendMessage(msg);
				// 解码失败时不保存文件
				if (bitmap == null) {
					return;
				}
				// 保存文件
				File dir = new File(catch_path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Uses the same naming as the disk lookup, so later calls find the file.
				File bitmapFile = new File(
						catch_path
								+ imageURL.substring(imageURL.lastIndexOf("/") + 1));
				if (!bitmapFile.exists()) {
					try {
						bitmapFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(bitmapFile);
					// PNG is lossless, so the quality argument of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}.start();
		return null;
	}

}
