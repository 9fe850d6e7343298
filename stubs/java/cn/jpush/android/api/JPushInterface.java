// Stand-in for the JPush push SDK's JPushInterface (cn.jpush.android.api). The SDK is not served by
// the package registry and needs the push service; this stand-in only keeps what it is told, logs
// each call with tag "JPush" and answers setAliasAndTags with code 0.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
	private static final String TAG = "JPush";
	public static boolean debugMode;
	public static boolean inited;
	public static boolean stopped;
	public static String alias;
	public static Set<String> tags;
	public static Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
		Log.i(TAG, "setDebugMode " + debug);
	}

	public static void init(Context context) {
		inited = true;
		Log.i(TAG, "init");
	}

	public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
		builders.put(id, builder);
		Log.i(TAG, "setPushNotificationBuilder id=" + id);
	}

	public static void resumePush(Context context) {
		stopped = false;
		Log.i(TAG, "resumePush");
	}

	public static void stopPush(Context context) {
		stopped = true;
		Log.i(TAG, "stopPush");
	}

	// null leaves the alias or the tags as they were
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = tags;
		}
		Log.i(TAG, "setAliasAndTags alias=" + alias + " tags=" + tags);
		callback.gotResult(0, alias, tags);
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause");
	}
}
