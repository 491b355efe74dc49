/*
 * Runs every configured location provider in parallel through one shared ProviderCallback and
 * reports one result to a LocationResultListener. The constructor installs only a
 * GoogleLocationProvider. start checks the network, resets the failure count and starts each
 * provider. The first location stops all providers, stores the coordinates in AppEnv and in
 * preferences, and passes them on. The listener's onFailure runs only after every provider has
 * failed.
 */
package com.cyvabex.im.location.utils;

import android.app.Activity;
import android.location.Location;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PreferenceUtils;

import java.lang.ref.WeakReference;

/**
 * 查找位置辅助类
 */

public class LocationFinder {

    private LocationProvider foundBy;
    /**
     * Reset in start and compared with providers.length, so one failure per provider is needed
     * before failure is reported.
     */
    private int failedCount = 0;
    protected boolean retry;
    protected int timeout = 10000;
    LocationResultListener callback;
    private LocationProvider[] providers;
    private Activity activity;
    private WeakReference<Activity> activityRef;

    private boolean finishOnFail;

    public LocationFinder(Activity activity, boolean finishOnFail) {
        this(activity, finishOnFail, false);
    }

    public LocationFinder(Activity activity, boolean finishOnFail, boolean checkLocate) {
        activityRef = new WeakReference<>(activity);
        this.activity = activityRef.get();
        providers = new LocationProvider[1];
        this.finishOnFail = finishOnFail;
        // The provider gets the application context rather than the activity.
        providers[0] = new GoogleLocationProvider(AppEnv.getAppContext());
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    /**
     * Forwards the value to every provider.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
        for (LocationProvider provider : providers) {
            provider.setTimeout(timeout);
        }
    }

    protected void refreshActivity() {
        this.activity = activityRef.get();
        if (activity != null && activity.isFinishing()) {
        }
    }

    public void start(LocationResultListener callback, boolean retry) {
        // Without a network, no provider is started and failure is reported at once to the
        // callback passed in. this.callback is not updated in that case.
        if (NetworkStateUtil.isNetworkAvailable()) {

            this.callback = callback;

            ProviderCallback locationCallback = new ProviderCallback();
            failedCount = 0;
            for (LocationProvider provider : providers) {
                provider.start(locationCallback, retry);
            }
        } else {
            if (finishOnFail) {
                refreshActivity();
            }
            FriendiumLog.error("no network while locating");
            callback.onFailure();
        }
    }

    public interface LocationResultListener {

        void onFailure();

        void onSuccess(double latitude, double longitude, String type);
    }

    private class ProviderCallback implements LocationProvider.LocationCallback {

        @Override
        public void onLocation(Location location, LocationProvider provider) {
            foundBy = provider;

            FriendiumLog.info(provider.getName() + "成功返回位置信息: latitude=" + location.getLatitude() + ", longitude="
                    + location.getLongitude());
            for (LocationProvider provider1 : providers) {
                provider1.stop();
            }


            AppEnv.latitude = location.getLatitude();
            AppEnv.longitude = location.getLongitude();
            // The values are narrowed to float, which keeps about seven significant digits. For
            // example, 116.397128 is stored as roughly 116.39713.
            PreferenceUtils.setMainFloat("key_lagigude", (float) location.getLatitude());
            PreferenceUtils.setMainFloat("key_longitude", (float) location.getLongitude());

            // Only a BaiduLocationProvider yields "b". With the providers built in the
            // constructor, the source is always "g".
            AppEnv.locationSource = foundBy instanceof BaiduLocationProvider ? "b" : "g";

            if (callback != null) {
                try {
                    // With source "g" the listener receives the coordinates. Any exception thrown
                    // by the listener is caught here and printed, so it does not propagate back
                    // into the provider's listener.
                    if (AppEnv.locationSource != "b" || location == null) {
                        callback.onSuccess(location.getLatitude(), location.getLongitude(), AppEnv.locationSource);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onFailure(LocationProvider provider) {
            failedCount++;
            // With one provider, the first failure makes the count 1, which reaches
            // providers.length and reports failure. With two providers, only the second failure
            // would.
            if (failedCount >= providers.length) {
                FriendiumLog.error("tried all locating methods, none works!");
                if (retry) {

                }
                callback.onFailure();
            }
        }
    }
}
