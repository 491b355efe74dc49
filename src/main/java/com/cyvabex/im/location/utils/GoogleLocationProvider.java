/*
 * Gets a single location fix from Android's LocationManager. start registers a listener on each
 * enabled provider and posts a timeout. The first fix that arrives marks the request as resolved,
 * removes all listeners, cancels the timeout and calls callback.onLocation. If the timeout runs
 * first, it reports onFailure and removes the listeners. stop cancels everything and sets stopped,
 * so a fix that arrives later is dropped without a callback.
 */
package com.cyvabex.im.location.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.cyvabex.im.library.log.FriendiumLog;

import java.util.ArrayList;
import java.util.List;

/**
 *  Google  定位接口
 */

public class GoogleLocationProvider implements LocationProvider {

    protected Handler handler;
    protected Runnable timeoutTask;
    /**
     * Default of 10 seconds. setTimeout replaces it, and the new value applies from the next
     * start.
     */
    protected int timeout = 10 * 1000;
    protected Location location;
    /**
     * The listeners and the timeout share these flags. Both are reset on each start.
     */
    protected boolean resolved;
    protected boolean stopped;

    private Context context;
    private LocationCallback callback;
    private LocationManager locationManager;
    private List<GoogleLocationListener> listeners = new ArrayList<>();


    public GoogleLocationProvider(Context context) {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // The no-argument Handler binds to the Looper of the calling thread. The constructor must
        // therefore run on a thread with a Looper, and the timeout task will run on that thread.
        handler = new Handler();
    }

    @Override
    public void start(LocationCallback callback, boolean retry) {
        stopped = false;
        resolved = false;
        this.callback = callback;
        removeListeners();

        // getProviders(true) returns only enabled providers. When the list is empty, failure is
        // reported at once and no timeout is posted.
        List<String> providers = locationManager.getProviders(true);
        if (providers.isEmpty()) {
            this.callback.onFailure(this);
            return;
        }

        for (String provider : providers) {
            if (locationManager.isProviderEnabled(provider)) {
                GoogleLocationListener listener = new GoogleLocationListener();
                // Asks for updates at most every 100 ms and after 0.5 m of movement. Only the
                // first fix is used.
                locationManager.requestLocationUpdates(provider, 100, 0.5f, listener);
                listeners.add(listener);
            }
        }

        // The task is created once and then reused. This lets removeCallbacks in stop and in the
        // listener cancel the same instance that was posted.
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    FriendiumLog.error("get location timeout using google!");
                    GoogleLocationProvider.this.callback.onFailure(GoogleLocationProvider.this);
                    removeListeners();
                }
            };
        }
        handler.postDelayed(timeoutTask, timeout);
    }

    protected void removeListeners() {
        for (GoogleLocationListener listener : listeners) {
            locationManager.removeUpdates(listener);
        }
    }

    class GoogleLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // A fix from a second provider that arrives after the first one is ignored.
            if (resolved) {
                return;
            }
            resolved = true;
            removeListeners();
            // Cancelling the timeout here keeps a failure from being reported after a success.
            handler.removeCallbacks(timeoutTask);
            // After stop, the cleanup above still runs, but no callback is made.
            if (stopped) {
                return;
            }
            if (location == null) {
                callback.onFailure(GoogleLocationProvider.this);
            } else {
                GoogleLocationProvider.this.location = location;
                callback.onLocation(location, GoogleLocationProvider.this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    @Override
    public void stop() {
        removeListeners();
        handler.removeCallbacks(timeoutTask);
        this.stopped = true;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String getName() {
        return "google location helper";
    }
}
