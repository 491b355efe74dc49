/*
 * Runs contact uploads one at a time per kind. requestSync and onContactsChanged post messages to
 * a main-looper Handler. The handler starts a full sync or a sync of changed phone numbers only
 * when no sync of that kind is running, and otherwise re-posts the message after 2000 ms. Each
 * sync calls ContactManager.syncContacts up to three times on the default pool, with the
 * ContactSync observer unregistered for the run and registered again afterwards. SyncListeners are
 * told at start and end on the main thread, and full and change syncs use separate flags, so one
 * of each can run at the same time.
 */
package com.cyvabex.im.contact;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncContactManager {

    private static SyncContactManager sInstance;//单例模式

    /**
     * Written only in the tasks' onPreExecute and onPostExecute and read by the handler, all on
     * the main thread.
     */
    private boolean syncing = false;//上传通讯录的锁定标志
    /**
     * Separate flag for change syncs, so a change sync is not held back by a running full sync.
     */
    private boolean changeSyncing = false;//上传通讯录的锁定标志
    private List<SyncListener> listeners = new ArrayList<>();//监听列表
    /**
     * Holds only the newest batch from onContactsChanged. The handler swaps it for a fresh empty
     * list, under the instance lock, when it starts a change sync.
     */
    private List<String> pendingPhones = new ArrayList<>();

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still get
     * the same object.
     */
    public synchronized static SyncContactManager getInstance() {
        if (sInstance == null) {
            sInstance = new SyncContactManager();
        }
        return sInstance;
    }

    /**
     * Removing any queued message first collapses repeated requests; three calls before the looper
     * runs start a single full sync.
     */
    public synchronized void requestSync() {
        handler.removeMessages(REQUEST_FULL_SYNC);
        handler.sendEmptyMessage(REQUEST_FULL_SYNC);
    }

    /**
     * Null or empty lists are ignored. A new batch replaces any batch the handler has not taken
     * yet rather than merging with it: [A] then [B] before the handler runs uploads only [B].
     */
    public synchronized void onContactsChanged(List<String> phones) {
        if (phones == null || phones.isEmpty()) {
            return;
        }

        if (pendingPhones == null) {
            pendingPhones = new ArrayList<>();
        }

        pendingPhones.clear();
        pendingPhones.addAll(phones);

        handler.removeMessages(REQUEST_CHANGE_SYNC);
        handler.sendEmptyMessage(REQUEST_CHANGE_SYNC);
    }

    private static final int REQUEST_FULL_SYNC = 1001;
    private static final int REQUEST_CHANGE_SYNC = 1002;

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread; AppEnv must already hold
     * an app context when the instance is created.
     */
    private Handler handler = new Handler(AppEnv.getAppContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_FULL_SYNC: {
                    // a sync is still running: retry later
                    if (syncing) {
                        handler.removeMessages(REQUEST_FULL_SYNC);
                        handler.sendEmptyMessageDelayed(REQUEST_FULL_SYNC, 2000);
                    } else {
                        startFullSync();
                    }
                }
                break;
                case REQUEST_CHANGE_SYNC: {
                    // Same 2000 ms back-off for change syncs; meanwhile pendingPhones keeps only
                    // the newest batch.
                    if (changeSyncing) {
                        handler.removeMessages(REQUEST_CHANGE_SYNC);
                        handler.sendEmptyMessageDelayed(REQUEST_CHANGE_SYNC, 2000);
                    } else {
                        List<String> phones = null;
                        // Taking the list under the same lock that onContactsChanged holds gives
                        // the task its own list, so a batch that arrives during the upload lands
                        // in the fresh list.
                        synchronized (SyncContactManager.this) {
                            if (pendingPhones != null && !pendingPhones.isEmpty()) {
                                phones = pendingPhones;
                                pendingPhones = new ArrayList<>();
                            }
                        }
                        if (phones != null) {
                            startChangeSync(phones);
                        }
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * True while either kind of sync is running.
     */
    public synchronized boolean isSyncing() {
        return syncing || changeSyncing;
    }

    /**
     * Passes null with the true flag to syncContacts, and a true return stops the retries.
     * key_user_synced_contact is set to true when the task ends even if all three attempts failed.
     */
    private void startFullSync() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                syncing = true;
                ContactSync.unregisterObserver();
                for (SyncListener listener : listeners) {
                    listener.onSyncStart();
                }
                FriendiumLog.debug("SyncContactManager,  start time:" + System.currentTimeMillis());
            }

            @Override
            protected Void doInBackground(Void... params) {
                int tryTime = 3;
                // A one-second pause follows each failed attempt, including the third, so a run
                // that fails every time waits about three seconds in total.
                for (int i = 0; i < tryTime; i++) {
                    FriendiumLog.error("SyncContactManager,  tryTime: " + i);

                    if (ContactManager.syncContacts(null, true)) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void rspData) {
                super.onPostExecute(rspData);

                syncing = false;

                PreferenceUtils.setUserBoolean("key_user_synced_contact", true);

                // Between onPreExecute and this line, contact changes are not observed through
                // ContactSync.
                ContactSync.registerObserver();

                for (SyncListener listener : listeners) {
                    listener.onSyncEnd();
                }

                FriendiumLog.debug("SyncContactManager,  end time:" + System.currentTimeMillis());
            }
        }, new Void[0]);
    }

    /**
     * Uploads only the given phone numbers, with the same three attempts and one-second pauses as
     * a full sync, and does not touch key_user_synced_contact.
     */
    private void startChangeSync(List<String> phones) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                changeSyncing = true;
                ContactSync.unregisterObserver();
                for (SyncListener listener : listeners) {
                    listener.onSyncStart();
                }
                FriendiumLog.debug("SyncContactManager,  handleChange start time:" + System.currentTimeMillis());
            }

            @Override
            protected Void doInBackground(Void... params) {
                int tryTime = 3;
                for (int i = 0; i < tryTime; i++) {
                    FriendiumLog.error("SyncContactManager,  handleChange tryTime: " + i);
                    if (ContactManager.syncContacts(phones, false)) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void rspData) {
                changeSyncing = false;
                // Clears the phone list that was handed to this task.
                phones.clear();
                ContactSync.registerObserver();
                for (SyncListener listener : listeners) {
                    listener.onSyncEnd();
                }
                FriendiumLog.debug("SyncContactManager,  handleChange end time:" + System.currentTimeMillis());
            }
        }, new Void[0]);
    }

    public interface SyncListener {
        void onSyncStart();

        void onSyncEnd();
    }

    /**
     * Listeners are iterated on the main thread in the tasks' callbacks. Duplicates are kept, so a
     * listener added twice is called twice per event.
     */
    public void addListener(SyncListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first matching entry; a listener added twice stays registered once.
     */
    public void removeListener(SyncListener listener) {
        listeners.remove(listener);
    }
}
