/*
 * Reports client metrics in two ways. Login-flow events go to Firebase Analytics, and file upload
 * and download timing records are posted as JSON over HTTP. The Firebase instance lives in a
 * static field, set by init or lazily on the first logEvent. Download events build up in a shared
 * static list and are sent only when a batch fills.
 */
package com.cyvabex.im.notification.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mi.milink.sdk.util.NetworkUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class AnalyticsUtils {

    private static FirebaseAnalytics firebaseAnalytics;
    private static CopyOnWriteArrayList<DownloadEvent> downloadEvents = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(String key, String result, long start) {

        if (firebaseAnalytics == null) {
            // Lazy fallback for when init was never called, using the application context from
            // AppEnv.
            firebaseAnalytics = FirebaseAnalytics.getInstance(AppEnv.getAppContext());
        }

        FriendiumLog.debug("【AnalyticsUtils】event   key = " + key + " , result = " + result);

        // An empty key or result skips the event entirely and only logs a debug line.
        if (firebaseAnalytics != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(result)) {

            if (TextUtils.equals(key, "android_loginregister_get_verification_code")) {

            }  else if (TextUtils.equals(key, "android_loginregister_check_verification_code")) {

            }

            long end = System.currentTimeMillis();

            Bundle params = new Bundle();
            params.putString("event_ID", key + "_" + result);
            params.putString("key", key);
            params.putString("value", result);
            params.putString("time", end + "");
            // Duration is measured from the caller's start timestamp. For example, start 1000 and
            // end 1350 gives "350". Every key is logged under the single Firebase event name
            // "login".
            params.putString("duration", (end - start) + "");
            firebaseAnalytics.logEvent("login", params);
        } else {
            FriendiumLog.debug("【AnalyticsUtils】event  mFirebaseAnalytics = null ");
        }
    }

    public static void uploadEvent(UploadEvent event) {
        FriendiumLog.warn("【AnalyticsUtils】uploadEvent  , json = " + event.toJson());
        // The post is asynchronous, so this returns before the upload completes.
        NetworkUtils.postHttpAsync("http://stats.example/upload", event.toJson());
    }

    // Collects download events and posts them in batches of 20
    public static synchronized void addDownloadEvent(DownloadEvent event) {
        downloadEvents.add(event);
        // The 20th event triggers serialization of all 20 into one JSONArray, an async post and a
        // clear. Events below the threshold stay only in memory. Because the method is
        // synchronized, events cannot be added between the post and the clear.
        if (downloadEvents.size() >= 20) {
            JSONArray array = new JSONArray();
            for (DownloadEvent e : downloadEvents) {
                array.put(e.toJson());
            }
            String json = array.toString();
            FriendiumLog.warn("【AnalyticsUtils】downloadEvent  , json = " + json);
            NetworkUtils.postHttpAsync("http://stats.example/download", json);
            downloadEvents.clear();
        }
    }

}
