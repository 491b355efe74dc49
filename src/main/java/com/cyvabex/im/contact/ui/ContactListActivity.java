/*
 * Shows the user's friends and the phone contacts not yet registered in one list, with a button to
 * add friends and a progress bar while contacts sync. Each onResume, and each sync end reported by
 * SyncContactManager, starts two background loads: friends from UserCacheManager and contacts from
 * ContactManager. Each load hands its result to the adapter on the UI thread. When both loads have
 * finished and either a sync has ended or contacts already existed, showSyncProgress drives
 * progressHandler to 100, which hides the bar and shows the add button. The sync listener is added
 * in initListeners and removed in onDestroy.
 */
package com.cyvabex.im.contact.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.views.ProgressWidthNumber;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.ui.search.SearchBuddy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers this screen with ARouter under this path so it can be opened by path as well as by
 * class.
 */
@Route(path = "/cyvabex_frienduim/navigation_contact")
public class ContactListActivity extends BaseActivity
        implements View.OnClickListener, SyncContactManager.SyncListener {

    private FTitleBar titleBar;
    private RecyclerView contactListView;
    private FloatingActionButton addButton;
    private ContactListAdapter contactAdapter;
    private ProgressWidthNumber progressView;

    private Dialog loadingDialog;

    /**
     * Each is set once its load has delivered a result and stays true afterwards, so later reloads
     * pass the gate at once. contactsLoaded stays false while the contacts permission check fails,
     * so the friends load alone never triggers showSyncProgress.
     */
    private boolean friendsLoaded = false;
    private boolean contactsLoaded = false;

    /**
     * Number of stored contacts when listeners were set up; non-zero means contacts existed before
     * any sync reported here.
     */
    private int syncCount = 0;

    /**
     * Set by onSyncEnd; lets the final progress run even when syncCount was 0.
     */
    private boolean syncEnded = false;

    /**
     * Created on the main thread without a Looper argument, so it handles messages there. It
     * animates the bar through what=1 messages whose arg1 is the value to show.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                int progress = msg.arg1;
                progressView.setProgress(progress);
                if (progress < 100) {
                    // Progress pauses between 94 and 96 until the sync finishes
                    if (progress < 94 || progress >= 96) {
                        Message message = new Message();
                        message.what = 1;
                        // Steps from the bar's current value, one step per 500 ms. Starting at 1,
                        // the bar reaches 94 after 93 steps, about 46 s, then stops rescheduling
                        // until showSyncProgress posts 96. From 96 it reaches 100 in four more
                        // steps, about 2 s.
                        message.arg1 = progressView.getProgress() + 1;
                        progressHandler.sendMessageDelayed(message, 500);
                    }
                }else {
                    // At 100 the chain ends: the bar is hidden and the add button shown, whether
                    // or not the bar had been made visible.
                    progressView.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }
            }

        }
    };

    /**
     * True until the first friends load delivers its result; only then can a null friends list in
     * onPreExecute start the progress bar.
     */
    private boolean firstLoad = true;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_contact_list);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.activity_contact_title);
        titleBar.setTitle(R.string.left_contacts);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();
        contactListView = findViewById(R.id.activity_contact_list);
        addButton = findViewById(R.id.activity_contact_add);
        progressView = findViewById(R.id.progress_num);
        progressView.setUnderText(R.string.sync_threads_too_many_contacts);

        titleBar.setBackBtnListener(this);
        addButton.setOnClickListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        contactListView.setLayoutManager(layoutManager);
        contactAdapter = new ContactListAdapter(this);
        contactListView.setAdapter(contactAdapter);
    }

    @Override
    protected void initListeners() {
        // Counted before registering, so the value reflects contacts already present before any
        // sync end reaches this screen.
        syncCount = ContactManager.countContacts();
        SyncContactManager.getInstance().addListener(this);
    }

    @Override
    public void onClick(View v) {
        // The title bar's back button was given this listener in initData, alongside the add
        // button.
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.activity_contact_add:
                startActivity(new Intent(this, ActivityAddFriend.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both loads run again on every resume, so the lists pick up friends added or permissions
        // granted while the screen was away.
        loadFriends();
        loadContacts();
        updateButtonVisibility();

        if (PermissionHelper.hasPermission(this, 16)) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        titleBar.onPause();
        super.onDestroy();

        // Unregisters so SyncContactManager stops calling onSyncEnd on a destroyed activity.
        SyncContactManager.getInstance().removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs for every request code; the adapter re-checks permissions itself.
        contactAdapter.refreshPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FriendiumLog.debug("ContactListActivity, onActivityResult");
        SearchBuddy searchBuddy = null;
        // Expects a SearchBuddy parcelable under result_search_data; any other result, or none,
        // leaves searchBuddy null.
        if (data != null && data.hasExtra("result_search_data")) {
            searchBuddy = data.getParcelableExtra("result_search_data");
            if (searchBuddy != null) {
                FriendiumLog.debug("ContactListActivity, onActivityResult  userCache == " + (searchBuddy.userCache == null ? "null" : searchBuddy.userCache.getUuid()));
                FriendiumLog.debug("ContactListActivity, onActivityResult  groupInfo == " + (searchBuddy.groupInfo == null ? "null" : searchBuddy.groupInfo.getGroupId()));
            }
        }

        // When both a user and a group are set, the user wins and startChat gets 0. With a group alone, startChat gets 1.
        // A missing or empty result starts nothing.
        if (searchBuddy != null && searchBuddy.userCache != null) {
            MessageChatActivity.startChat(this, 0, searchBuddy.userCache.getUuid());
        } else if (searchBuddy != null && searchBuddy.groupInfo != null) {
            MessageChatActivity.startChat(this, 1, searchBuddy.groupInfo.getGroupId());
        }
    }

    /**
     * onPreExecute runs on the UI thread and may start the progress bar. doInBackground reads the
     * contact caches off that thread. onPostExecute hands them to the adapter and may finish the
     * progress.
     */
    private void loadFriends() {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, List<UserCache>>() {

            @Override
            protected List<UserCache> doInBackground(Void... voids) {
                return UserCacheManager.getContactCaches();
            }

            @Override
            protected void onPostExecute(List<UserCache> userCaches) {
                FriendiumLog.warn("ContactListActivity, loadAllFriend onPostExecute:" + (userCaches == null ? "null" : userCaches.size()));
                if (isFinishing()) {
                    return;
                }

                // A null or empty result leaves the adapter's previous friends in place rather
                // than clearing them.
                if (userCaches != null && !userCaches.isEmpty()) {
                    contactAdapter.setFriends(userCaches);
                }

                friendsLoaded = true;

                // Both flags must be set, so whichever load finishes second calls
                // showSyncProgress. Example: with syncCount 12 and contacts already loaded,
                // friends finishing now calls it. With syncCount 0 and no sync ended, neither load
                // does.
                if (contactsLoaded && (syncEnded || syncCount != 0)) {
                    showSyncProgress();
                }

                firstLoad = false;
            }

            @Override
            protected void onPreExecute() {
                // Reads the friends list here on the UI thread, separately from the contact caches
                // fetched in doInBackground.
                List<UserCache> userCaches = UserCacheManager.getFriends();
                FriendiumLog.warn("---loadAllFriend = " + (userCaches == null ? 0 : userCaches.size()));

                // && binds tighter than ||. The bar may start on the first load when there is no
                // friends list at all. It may also start whenever the list is empty or holds a
                // single entry whose uuid equals the current account's.
                if (firstLoad && userCaches == null || userCaches != null && (userCaches.isEmpty() || (userCaches.size() == 1 && userCaches.get(0).getUuid() == AccountManager3.getInstance().getUuid()))) {
                    int count = ContactManager.countContacts();
                    boolean synced = PreferenceUtils.getUserBoolean("key_user_synced_contact", false);
                    // The bar starts at 1 after 500 ms, replacing the add button, only when no
                    // contacts are stored, the network is up and the synced-contact flag is unset.
                    if (count == 0) {
                        if (NetworkStateUtil.isNetworkAvailable() && !synced) {
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = 1;
                            progressHandler.sendMessageDelayed(message, 500);

                            progressView.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.GONE);
                        }
                    }
                }

                if (userCaches == null || userCaches.isEmpty()) {

                } else {
                    if (isFinishing()) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * Without the permission checked with code 7 the whole load is skipped, which also leaves
     * contactsLoaded false.
     */
    private void loadContacts() {
        if (!PermissionHelper.hasPermission(this, 7)) {
            return;
        }

        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, List<ContactBuddy>>() {

            @Override
            protected List<ContactBuddy> doInBackground(Void... voids) {
                List<ContactBuddy> contacts = ContactManager.loadAllContacts();
                Map<String, ContactBuddy> unregisteredMap = new HashMap<>();
                if (contacts != null && !contacts.isEmpty()) {
                    for (ContactBuddy contact : contacts) {
                        // Keeps entries with no uuid, one per phone, and the first one seen
                        // wins. The order of the returned list follows the HashMap, not the source
                        // list.
                        if (contact.getUuid() <= 0 && !unregisteredMap.containsKey(contact.getLastName())) {
                            unregisteredMap.put(contact.getLastName(), contact);
                        }
                    }
                }
                // Returns an empty list, never null, when nothing is stored or every contact has a
                // positive uuid.
                return new ArrayList<>(unregisteredMap.values());
            }

            @Override
            protected void onPostExecute(List<ContactBuddy> unregisteredContacts) {
                FriendiumLog.warn("ContactListActivity, loadAllContact:" + (unregisteredContacts == null ? "null" : unregisteredContacts.size()));
                if (isFinishing()) {
                    return;
                }

                // As with friends, an empty result keeps whatever unregistered contacts the
                // adapter already had.
                if (unregisteredContacts != null && !unregisteredContacts.isEmpty()) {
                    contactAdapter.setUnregisteredContacts(unregisteredContacts);
                }

                contactsLoaded = true;

                if (friendsLoaded && (syncEnded || syncCount > 0)) {
                    showSyncProgress();
                }
            }
        });
    }

    /**
     * Jumps the bar to 96, past the pause, after 300 ms; the handler then counts to 100 and
     * reveals the add button. Calling it while the bar is not showing still ends with the add
     * button visible.
     */
    public void showSyncProgress() {
        Message message = new Message();
        message.what = 1;
        message.arg1 = 96;
        progressHandler.sendMessageDelayed(message, 300);
    }

    @Override
    public void onSyncEnd() {
        FriendiumLog.debug("ContactListActivity, onSyncEnd");
        // Set before reloading so that the reloads' gates see the ended sync.
        syncEnded = true;
        loadFriends();
        loadContacts();
    }

    @Override
    public void onSyncStart() {

    }

    /**
     * Passes the add button and the root layout to applyViewBackground; runs on each resume.
     */
    private void updateButtonVisibility() {
        applyViewBackground(addButton);
        applyViewBackground(findViewById(R.id.activity_contact_root));
    }
}
