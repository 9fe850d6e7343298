/*
 * Holds app-wide constants and small static helpers: server URLs built from one base URL, platform
 * app IDs, and shared Universal Image Loader display options. The helpers convert dp to pixels and
 * build display text for role, user name and elapsed time. Another checks for a connected network.
 * All fields are set when the class loads.
 */
package com.evdevan.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.evdevan.activity.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConstUtils {
	/**
	 * The base URL can be overridden by the "evdevan.baseurl" system property, read at class load.
	 * The derived URLs below are concatenated once at that moment, so assigning BASEURL later
	 * leaves them unchanged.
	 */
	public static String BASEURL = System.getProperty("evdevan.baseurl", "http://203.0.113.10/api/");
	public static String BASEURL2 = BASEURL + "v2/";
	/**
	 * Unlike the others, this is a fixed string not built from BASEURL, so the system property
	 * does not move it.
	 */
	public static String BASEURL_DOWNLOAD = "http://203.0.113.10/download/";
	public static String IMGURL = BASEURL + "img/";
	public static String upLoadServerUri = BASEURL + "up_file.php";
	public static String TASK_ATTACH_URL = BASEURL + "taskattach/";
	public static String upLoadServerUri_attach = BASEURL + "up_file_taskattach.php";
	public static String COMMUNICATION_ATTACH_URL = BASEURL + "communicationattach/";
	public static String upLoadServerUri_communication = BASEURL + "up_file_communicationattach.php";
//======================腾讯联系SDK=====================================
	public static String Tencent_APP_ID = "YOUR_TENCENT_APP_ID";
//======================腾讯联系SDK=====================================
	//APP微信开发平台ID
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";   //微信开发平台应用ID
	// 图片缓存
	public static WebImageCache mCache = new WebImageCache();
	
	// 图片缓存技术ImageLoader
		public static DisplayImageOptions options,options2,options3,optionsThumb;
		static{
			// The four option sets differ only in placeholder drawables. options and options2 are
			// built the same way, options3 shows default_image_adpic while loading, and all cache
			// in memory and on disk.
			options = new DisplayImageOptions.Builder() 
				    .showImageOnLoading(R.drawable.default_image)      // 设置图片在下载期间显示的图片
				    .showImageForEmptyUri(R.drawable.ic_error)  // 设置图片Uri为空或是错误的时候显示的图片
				    .showImageOnFail(R.drawable.ic_error)       // 设置图片加载/解码过程中错误时候显示的图片
				    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				    .cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中
				    .build();   
			
			options2 = new DisplayImageOptions.Builder() 
				    .showImageOnLoading(R.drawable.default_image)      // 设置图片在下载期间显示的图片
				    .showImageForEmptyUri(R.drawable.ic_error)  // 设置图片Uri为空或是错误的时候显示的图片
				    .showImageOnFail(R.drawable.ic_error)       // 设置图片加载/解码过程中错误时候显示的图片
				    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				    .cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中
				    .build();  
			
			options3 = new DisplayImageOptions.Builder() 
				    .showImageOnLoading(R.drawable.default_image_adpic)      // 设置图片在下载期间显示的图片
				    .showImageForEmptyUri(R.drawable.ic_error)  // 设置图片Uri为空或是错误的时候显示的图片
				    .showImageOnFail(R.drawable.ic_error)       // 设置图片加载/解码过程中错误时候显示的图片
				    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				    .cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中
				    .build();  
			
			// 头像
			optionsThumb = new DisplayImageOptions.Builder() 
				    .showImageOnLoading(R.drawable.icon_head)      // 设置图片在下载期间显示的图片
				    .showImageForEmptyUri(R.drawable.icon_head)  // 设置图片Uri为空或是错误的时候显示的图片
				    .showImageOnFail(R.drawable.icon_head)       // 设置图片加载/解码过程中错误时候显示的图片
				    .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
				    .cacheOnDisk(true)                          // 设置下载的图片是否缓存在SD卡中
				    .build();  
		}
	
	public static int dp2px(Context context, int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// plus 0.5 gives 5px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * 身份：1 老师，2 学生
	 */
	public static String getOwnerType(String ownertype) {
		// Any value other than "1" or "2", null included, yields an empty string.
		if ("1".equals(ownertype)) {
			return "老师";
		} else if ("2".equals(ownertype)) {
			return "学生";
		}
		return "";
	}
	
	/**
	 * 没有用户名时显示手机号
	 */
	public static String getUserName(String username, String mobile) {
		// TextUtils.isEmpty treats null and "" alike, so either falls back to mobile.
		return TextUtils.isEmpty(username) ? mobile : username;
	}
	
	/**
	 * 把"yyyy-MM-dd HH:mm:ss"转换为：刚刚、N分钟前、N小时前，一天以上显示日期
	 */
	public static String getConvertedDateTime(String dateTime) {
		try {
			// Parsed in the device's default time zone, with minutes from integer division.
			// Example: 150 minutes gives 150 / 60 = "2小时前", and 1440 or more shows the date only.
			// A future time gives negative minutes and reads "刚刚"; unparseable text is returned
			// unchanged.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
			long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 60 * 24) {
				return minutes / 60 + "小时前";
			}
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (ParseException e) {
			return dateTime;
		}
	}
	/**
	 * 网络是否可用
	 * @param activity
	 * @return
	 */
	public static boolean isNetworkAvailable(Activity activity)
	 {
		 Context context = activity.getApplicationContext();
		 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (connectivityManager == null)
		 {
			 return false;
		 }
		 else
		 {
			 // True as soon as any reported network is CONNECTED. A missing manager or an empty
			 // list gives false.
			 NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
			 if(networkInfo == null || networkInfo.length <=0)
			 {
				 return false;
			 }	 
			 for(int i=0; i<networkInfo.length;i++)
			 {
				 if(networkInfo[i].getState() == NetworkInfo.State.CONNECTED)
				 {
					 return true;
				 }
			 } 
		 }
		 return false;
	 }
}
