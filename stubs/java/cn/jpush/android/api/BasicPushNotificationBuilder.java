// Stand-in for the JPush push SDK's BasicPushNotificationBuilder (cn.jpush.android.api), which the
// registry does not serve: it only holds the notification settings it is given.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
