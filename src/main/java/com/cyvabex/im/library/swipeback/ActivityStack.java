/*
 * Keeps live activities in creation order, in a static list behind a lazily created singleton.
 * Lifecycle callbacks append each created activity and remove each destroyed one.
 * getPreviousActivity reads the entry just below the newest. The list is set to null once it
 * empties and is recreated by the next addActivity.
 */
package com.cyvabex.im.library.swipeback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    /**
     * The list is static so that getPreviousActivity can read it without an instance. The private
     * constructor assigns it.
     */
    private static List<Activity> activities;
    private static ActivityStack instance;
    private static final Object lock = new Object();

    private ActivityStack() {
        activities = new LinkedList<>();
    }

    public static ActivityStack getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ActivityStack();
            }
            return instance;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
        if (activities.size() == 0 ) {
            activities = null;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    public void addActivity(Activity activity) {
        if (activities==null)
            activities = new LinkedList<>();
        activities.add(activity);
    }

    public static Activity getPreviousActivity() {
        // Creates the singleton on first use; its constructor allocates the list before size is
        // read.
        ActivityStack.getInstance();
        int count = activities.size();
        // Returns the second-to-last activity in creation order: with [A, B, C] this is B. With
        // fewer than two entries it returns null.
        return count < 2 ? null : activities.get(count - 2);
    }
}
