/*
 * Sends an unread count to the home-screen launcher's app badge, using one vendor-specific channel
 * chosen from the device checks in AppUtils. updateBadgeNumber is the entry point: it clamps the
 * count and dispatches to a private sender. Each sender names the app's SplashActivity as the
 * badged component, through a content provider call or a broadcast. setXiaomiBadge is separate and
 * public, because it writes the count into a Notification the caller is about to post. Failures
 * inside the try blocks are logged and not rethrown.
 */
package com.cyvabex.im.notification;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;

import java.lang.reflect.Method;

public class BadgeUtils {

	public static void updateBadgeNumber(int number) {

		// Negative counts are clamped, so -3 is sent as 0. Senders never see a negative value.
		if (number <= 0) {
			number = 0;
		}

		// The first matching vendor check wins. A device that matches none gets no update. Xiaomi
		// is not dispatched here, so callers must use setXiaomiBadge with a notification.
		if (AppUtils.isHuawei()) {
			setHuaweiBadge(number);
		} else if (AppUtils.isSamsung()) {
			setSamsungBadge(AppEnv.getAppContext(), number);
		} else if (AppUtils.isVivo()) {
			setVivoBadge(AppEnv.getAppContext(), number);
		} else if (AppUtils.isSony()) {
			// Sony launchers get no badge update
		} else if (AppUtils.isHtc()) {
			setHtcBadge(AppEnv.getAppContext(), number);
		} else if (AppUtils.isOppo()) {
			setOppoBadge(AppEnv.getAppContext(), number);
		} else if (AppUtils.isLg()) {
			setLgBadge(AppEnv.getAppContext(), number);
		}
	}

	private static void setHuaweiBadge(int number) {
		try {
			String launcherClassName = "com.cyvabex.im.main.ui.SplashActivity";
			final Bundle localBundle = new Bundle();
			localBundle.putString("package", "com.cyvabex.im");
			localBundle.putString("class", launcherClassName);
			localBundle.putInt("badgenumber", number);
			// Huawei takes the badge through a ContentResolver.call on its launcher provider, with
			// package, class and count passed in the Bundle.
			AppEnv.getAppContext().getContentResolver()
					.call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, localBundle);
		} catch (Exception e) {
			e.printStackTrace();
			FriendiumLog.error("setHuaweiBadgeNum Exception:" + e.getMessage());
		}
	}

	public static void setXiaomiBadge(Notification notification, int number) {
		try {
			// Reflection reads the Notification's extraNotification field and invokes its
			// setMessageCount(int). If the field or method is absent, the exception lands in the
			// catch and switches to the broadcast fallback.
			Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
			Method method = miuiNotification.getClass().getDeclaredMethod("setMessageCount", Integer.TYPE);
			method.invoke(miuiNotification, number);
		} catch (Exception e) {
			e.printStackTrace();
			FriendiumLog.error("setXiaomiBadgeNum Exception:" + e.getMessage());
			Intent localIntent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
			// The component is given as "package/class" text, not as a ComponentName.
			localIntent.putExtra("android.intent.extra.update_application_component_name", "com.cyvabex.im/com.cyvabex.im.main.ui.SplashActivity");
			// The ternary yields "" or the boxed number, and String.valueOf turns that into "" for
			// 0 or "5" for 5.
			localIntent.putExtra("android.intent.extra.update_application_message_text", String.valueOf(number == 0 ? "" : number));
			try {
				AppEnv.getAppContext().sendBroadcast(localIntent);
			} catch (Exception e2) {
				FriendiumLog.error("setXiaomiBadgeNum Exception2:" + e.getMessage());
			}
		}
	}


	private static void setSamsungBadge(Context context, int number) {
		// Samsung and LG use the same action and extras: count, package name and launcher class
		// name.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", number);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", "com.cyvabex.im.main.ui.SplashActivity");
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			FriendiumLog.error("setBadgeOfSumsung Exception:" + e.getMessage());
		}
	}

	private static void setHtcBadge(Context context, int number) {
		Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
		// flattenToShortString renders the component as package/class, shortening the class to
		// ".Name" when it lies inside the package.
		ComponentName componentName = new ComponentName(context.getPackageName(), "com.cyvabex.im.main.ui.SplashActivity");
		intent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
		intent.putExtra("com.htc.launcher.extra.COUNT", number);
		context.sendBroadcast(intent);
		// HTC gets a second broadcast that carries only the package name and count, not the
		// component.
		Intent shortcutIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
		shortcutIntent.putExtra("packagename", context.getPackageName());
		shortcutIntent.putExtra("count", number);
		try {
			context.sendBroadcast(shortcutIntent);
		} catch (Exception e) {
			FriendiumLog.error("setBadgeOfHTC Exception:" + e.getMessage());
		}
	}

	private static void setVivoBadge(Context context, int number) {
		try {
			// Vivo and Oppo send the same action and extras. Here the whole intent build sits
			// inside the try.
			Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
			intent.putExtra("packageName", context.getPackageName());
			intent.putExtra("className", "com.cyvabex.im.main.ui.SplashActivity");
			intent.putExtra("notificationNum", number);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			FriendiumLog.error("setBadgeOfVIVO Exception:" + e.getMessage());
			e.printStackTrace();
		}
	}

	private static void setOppoBadge(Context context, int number) {
		Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("className", "com.cyvabex.im.main.ui.SplashActivity");
		intent.putExtra("notificationNum", number);
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			FriendiumLog.error("setBadgeOfOppo Exception:" + e.getMessage());
		}
	}

	private static void setLgBadge(Context context, int number) {
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", number);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", "com.cyvabex.im.main.ui.SplashActivity");
		try {
			context.sendBroadcast(intent);
		} catch (Exception e) {
			FriendiumLog.error("setBadgeOfLG Exception:" + e.getMessage());
		}
	}
}
