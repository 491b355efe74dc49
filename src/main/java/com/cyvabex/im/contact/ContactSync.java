/*
 * Watches the device's raw contacts and passes the ids of changed ones to SyncContactManager.
 * registerObserver first records the versions of dirty, non-deleted raw contacts in rawVersions,
 * then registers a content observer. Each change notification is debounced by a one-second delayed
 * task that calls syncChanges. syncChanges rescans on a background pool, compares versions against
 * rawVersions, deletes contacts for changed or vanished ids through ContactManager, and then hands
 * the changed ids on from the main thread. Notifications that arrive while SyncContactManager or
 * RawContactManager is syncing are dropped.
 */
package com.cyvabex.im.contact;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSync {

    /**
     * Maps raw contact id to its VERSION string. loadVersions fills it and the background scan in
     * syncChanges reads and updates it. Only rows whose SYNC2 does not parse to a positive number
     * are recorded.
     */
    private static Map<String, String> rawVersions = new HashMap<>();

    /**
     * Projection used by both queries; SYNC2 is read as a number and, when positive, takes the row
     * out of version tracking.
     */
    private static String[] rawContactColumns = {ContactsContract.RawContacts._ID,
            ContactsContract.RawContacts.VERSION,
            ContactsContract.RawContacts.SYNC2};

    /**
     * Its callbacks run on the app handler from AppEnv.
     */
    private static ContentObserver observer = new ContentObserver(AppEnv.getHandler()) {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            FriendiumLog.warn("ContactObserver , onChange "
                    + " isSyncing = " + SyncContactManager.getInstance().isSyncing()
                    + " , Raw isSyncing = " + RawContactManager.getInstance().isSyncing());
            // Changes seen while either manager is syncing are dropped entirely, not queued for
            // later.
            if (!SyncContactManager.getInstance().isSyncing()
                    && !RawContactManager.getInstance().isSyncing()) {
                // Removing before posting debounces: a burst of notifications within one second
                // leads to one syncChanges call, one second after the last notification.
                AppEnv.getHandler().removeCallbacks(delayedSyncTask);
                AppEnv.getHandler().postDelayed(delayedSyncTask, 1000);
            }
        }
    };

    private static final Runnable delayedSyncTask = new Runnable() {
        @Override
        public void run() {
            syncChanges();
        }
    };


    /**
     * Without the permission that loadVersions and syncChanges also check, nothing is loaded or
     * registered. loadVersions runs before registration so the first scan has versions to compare
     * against.
     */
    public static void registerObserver() {
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            return;
        }
        try {
            loadVersions();
            // Sony and Samsung devices watch the raw contacts URI and all other devices watch the
            // data URI. In each case changes to descendant URIs notify too.
            if (AppUtils.isSony()) {
                AppEnv.getAppContext().getContentResolver().
                        registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
            } else if (AppUtils.isSamsung()) {
                AppEnv.getAppContext().getContentResolver().
                        registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
            } else {
                AppEnv.getAppContext().getContentResolver().
                        registerContentObserver(ContactsContract.Data.CONTENT_URI, true, observer);
            }
        } catch (Exception e) {
            // A failure while loading or registering is only printed, and the observer may then be
            // left unregistered.
            e.printStackTrace();
        }

    }

    public static void unregisterObserver() {
        try {
            if (observer != null) {
                // Any exception from the resolver is printed and swallowed.
                AppEnv.getAppContext().getContentResolver().unregisterContentObserver(observer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Remembers the version of every dirty, non-deleted raw contact that has no uin in sync2
    private static void loadVersions() {
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            return;
        }
        Cursor c = AppEnv.getAppContext().getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                rawContactColumns,
                ContactsContract.RawContacts.DELETED + "==0 and 1=="
                        + ContactsContract.RawContacts.DIRTY,
                null, null);
        if (c != null && c.moveToFirst()) {
            do {
                String rawId = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
                String version = c.getString(c.getColumnIndex(ContactsContract.RawContacts.VERSION));
                String sync2 = c.getString(c.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                // -1 marks a missing uin, so a row with empty or unparsable SYNC2 is recorded like
                // one without SYNC2.
                long uin = -1;
                if (!TextUtils.isEmpty(sync2)) {
                    try {
                        uin = Long.valueOf(sync2);
                    } catch (Exception e) {
                        FriendiumLog.error("ContactObserver , initVersion Exception = " + e.getMessage());
                    }
                }
                // Only a positive uin excludes the row; zero or negative values are recorded.
                if (uin > 0) {
                    FriendiumLog.debug("ContactObserver , initVersion uin = " + uin);
                } else {
                    rawVersions.put(rawId, version);
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
    }

    /**
     * Returns at once without the permission. Otherwise the query runs in doInBackground on the
     * default pool and applyChanges runs in onPostExecute on the main thread, as AsyncTask does.
     */
    public static void syncChanges() {
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        return collectChangedIds(objects);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The cast holds because doInBackground returns the list built by
                        // collectChangedIds.
                        applyChanges((List<String>) result);
                    }

                    // Returns raw contact ids that are new or whose version changed since the last scan
                    protected List<String> collectChangedIds(Object... args) {
                        List<String> changeIds = new ArrayList<>();
                        Cursor c = AppEnv.getAppContext().getContentResolver().query(
                                ContactsContract.RawContacts.CONTENT_URI,
                                rawContactColumns,
                                ContactsContract.RawContacts.DELETED + "==0 and 1=="
                                        + ContactsContract.RawContacts.DIRTY,
                                null, null);
                        // Holds the id of every returned row, including rows with a positive uin,
                        // so the removal pass below only acts on ids that are no longer dirty or
                        // have been deleted.
                        List<String> rawIds = new ArrayList<>();
                        if (c != null && c.moveToFirst()) {
                            do {
                                String rawId = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
                                String version = c.getString(c.getColumnIndex(ContactsContract.RawContacts.VERSION));
                                String sync2 = c.getString(c.getColumnIndex(ContactsContract.RawContacts.SYNC2));
                                rawIds.add(rawId);
                                long uin = -1;
                                if (!TextUtils.isEmpty(sync2)) {
                                    try {
                                        uin = Long.valueOf(sync2);
                                    } catch (Exception e) {
                                        FriendiumLog.error("ContactObserver , handleChange Exception = " + e.getMessage());
                                    }
                                }
                                // Example: with rawVersions {"12":"3"}, the rows (12, version 4)
                                // and (15, version 1), both with empty SYNC2, give changeIds [12,
                                // 15]. The entry for 12 becomes 4 and its contacts are deleted by
                                // raw id. 15 is reported but not stored, so it is reported again
                                // on each later scan while it stays dirty.
                                if (uin <= 0) {
                                    if (rawVersions.containsKey(rawId)) {
                                        if (!TextUtils.equals(version, rawVersions.get(rawId))) {
                                            changeIds.add(rawId);
                                            // The stored version is updated here so the same edit
                                            // is reported only once.
                                            rawVersions.put(rawId, version);
                                            ContactManager.deleteContactsByRawId(rawId);
                                        }
                                    } else {
                                        changeIds.add(rawId);
                                    }
                                }
                            } while (c.moveToNext());
                        }
                        if (c != null) c.close();

                        List<String> removeIds = new ArrayList<>();
                        Set<String> keys = rawVersions.keySet();
                        // A tracked id missing from this scan's rows has its contacts deleted. Its
                        // map entry stays, so each later scan deletes them again.
                        for (String key : keys) {
                            if (!rawIds.contains(key)) {
                                removeIds.add(key);
                                ContactManager.deleteContactsByRawId(key);
                            }
                        }
                        return changeIds;
                    }

                    protected void applyChanges(List<String> changeIds) {
                        // A null or empty list makes no call to SyncContactManager.
                        if (changeIds != null && !changeIds.isEmpty()) {
                            SyncContactManager.getInstance().onContactsChanged(changeIds);
                        }
                    }
                });
    }
}
