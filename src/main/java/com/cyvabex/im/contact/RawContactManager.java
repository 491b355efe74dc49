/*
 * Mirrors the logged-in user's friends into the Android contacts provider as raw contacts owned by
 * an app account of type "com.cyvabex.im". A sync request goes to a main-looper Handler, which
 * either waits 2000 ms while a sync runs or starts a background task that ensures the account
 * exists (initAccount), loads friends from UserCacheManager and writes them in batches of 50
 * (addRawContacts). The syncing flag, mRawAccount and the static syncedUserNames map are shared
 * between these steps and decide which friends are skipped, replaced or inserted. addRawContact
 * writes one contact keyed by region code and mobile, and deleteAllRawContacts removes every
 * account of the type. Failures are logged and surface as IOException or as an EventBus
 * IndexEvent.
 */
package com.cyvabex.im.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Used as a process-wide singleton; the Handler built during construction needs the application
 * context from AppEnv, so getInstance must not run before that context is set.
 */
public class RawContactManager {

    /**
     * Holds the one shared instance once getInstance has run.
     */
    static private  RawContactManager instance = null;
    /**
     * Maps a friend's uuid to the display name written in the last batch that applied; it is kept
     * in memory only, so after a restart addRawContacts falls back to the provider query and the
     * preference flag.
     */
    private static HashMap<Long, String> syncedUserNames = new HashMap<Long, String>();

    /**
     * The Handler what value for sync requests; 2000 ms is how long a request waits before it
     * checks again while a sync is still running.
     */
    private static final int MSG_SYNC = 6605;
    private static final int DELAY_SYNC = 2000;
    /**
     * True from onPreExecute to onPostExecute of the sync task; both callbacks run on the main
     * thread, where the Handler also reads the flag.
     */
    private boolean syncing = false;

    // 该Account必须存在，Raw Contact才能添加成功
    private Account mRawAccount;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static RawContactManager getInstance() {
        if (instance == null) {
            synchronized (RawContactManager.class) {
                instance = new RawContactManager();
            }
        }
        return instance;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /**
     * Removing any pending MSG_SYNC first collapses a burst of requests into one message, which
     * the Handler then handles on the main looper.
     */
    public void requestSync() {
        syncHandler.removeMessages(MSG_SYNC);
        syncHandler.sendEmptyMessage(MSG_SYNC);
    }

    /**
     * Called only from the Handler; the early return means a second task never starts while one is
     * running.
     */
    private void runSyncAsync() {
        if (this.syncing) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Object>() {

            @Override
            protected void onPreExecute() {
                RawContactManager.this.syncing = true;
            }

            @Override
            protected Object doInBackground(Object[] params) {
                syncContacts();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                RawContactManager.this.syncing = false;
            }
        });
    }

    /**
     * Runs on a background thread. newAccount from initAccount is passed on so a freshly created
     * account forces every friend to be rewritten. An empty or null friend list logs and returns
     * without touching the provider. An IOException from either step becomes an EventBus
     * IndexEvent with code 16 instead of propagating.
     */
    private void syncContacts () {
        try {
            boolean newAccount = initAccount();
            List<UserCache> userList = UserCacheManager.getFriends();
            if (userList == null || userList.isEmpty()) {
                FriendiumLog.error("RawContactManager, init,  no friends!");
                return;
            }
            addRawContacts(userList, newAccount);
        } catch (IOException exception) {
            EventBus.getDefault().post(new EventParams.IndexEvent(16));
        }
    }

    /**
     * Returns false and leaves mRawAccount as it was when nobody is logged in. Otherwise it keeps
     * the one account of the type whose name equals the encoded login name, removes every other
     * account of that type, and adds the account when none matches. Only in that case does it
     * return true. Any exception is logged and rethrown as a bare IOException.
     */
    private boolean initAccount() throws IOException {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            FriendiumLog.error("RawContactManager, initAccount,  no account!");
            return false;
        }
        boolean newAccount = false;
        AccountManager accountManager = AccountManager.get(AppEnv.getAppContext());
        try {
            Account[] accounts = accountManager.getAccountsByType("com.cyvabex.im");
            FriendiumLog.debug("RawContactManager, initAccount,  accounts[]  size = " + accounts.length);

            boolean friendiumAccount = false;
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                FriendiumLog.debug("RawContactManager, initAccount,  account  name = " + account.name);
                // removeAccount with no callback and no handler only starts the removal; the loop
                // does not wait for it to finish.
                if (!TextUtils.equals(account.name, AccountManager3.getInstance().getEncodedName())) {
                    accountManager.removeAccount(account, null, null);
                } else {
                    friendiumAccount = true;
                    mRawAccount = account;
                }
            }
            if (!friendiumAccount) {
                newAccount = true;
                mRawAccount = new Account(AccountManager3.getInstance().getEncodedName(), "com.cyvabex.im");
                // Adds the account with an empty password and no user data, then turns on
                // automatic sync for the contacts authority.
                accountManager.addAccountExplicitly(mRawAccount, "", null);
                ContentResolver.setSyncAutomatically(mRawAccount, ContactsContract.AUTHORITY, true);
                FriendiumLog.warn("RawContactManager, initAccount,  addAccountExplicitly  name = " + AccountManager3.getInstance().getEncodedName());
            }
        } catch (Exception exception) {
            FriendiumLog.error("RawContactManager, initAccount Exception = " + exception.getMessage());
            throw new IOException();
        }
        return newAccount;
    }

    /**
     * Deletes this account's raw contacts whose SYNC1 equals region code, a space and the mobile,
     * for example "+1" and "5550100" match "+1 5550100", the key addRawContact writes. With
     * CALLER_IS_SYNCADAPTER set, the provider removes the rows outright instead of flagging them
     * deleted. mRawAccount must be non-null, which addRawContact checks before calling. Errors are
     * logged and swallowed.
     */
    private void deleteRawContact(String regionCode, String mobile) {
        try{
            ContentResolver resolver = AppEnv.getAppContext().getContentResolver();
            Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, mRawAccount.name)
                    .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, mRawAccount.type)
                    .build();
            resolver.delete(rawContactUri, ContactsContract.RawContacts.SYNC1 + " = ?", new String[] { regionCode + " " + mobile });

        } catch (Exception exception){
            FriendiumLog.error("RawContactManager, deleteRawContact delete Exception = " + exception.getMessage());
        }
    }

    /**
     * Runs on the serial executor and removes every account of the app type; removing an account
     * makes the contacts provider drop the raw contacts that account owns. A failure posts an
     * IndexEvent with code 14.
     */
    public void deleteAllRawContacts() {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    AccountManager accountManager = AccountManager.get(AppEnv.getAppContext());
                    Account[] accounts = accountManager.getAccountsByType("com.cyvabex.im");
                    for (int i = 0; i < accounts.length; i++) {
                        accountManager.removeAccount(accounts[i], null, null);
                    }
                } catch (Exception exception) {
                    FriendiumLog.error("RawContactManager, deleteRawContact deleteAll Exception = " + exception.getMessage());
                    EventBus.getDefault().post(new EventParams.IndexEvent(14));
                }
            }
        };
        AsyncExecutor.submitTaskSerial(task);
    }

    /**
     * Returns silently when nobody is logged in, throws IOException when PermissionHelper check 7
     * fails, and initializes mRawAccount if it has not been set yet. The list is then written in
     * chunks. Each chunk applies its deletes, then its inserts, and only then marks its users as
     * synced. A failing chunk throws IOException and stops the loop, so later chunks are not
     * written.
     */
    public void addRawContacts(final List<UserCache> userList, final boolean newAccount) throws IOException {
        FriendiumLog.debug("RawContactManager, addRawContact start = " + System.currentTimeMillis());
        if (!AccountManager3.getInstance().isLoggedIn()) {
            FriendiumLog.error("RawContactManager, addRawContact no Account!");
            return;
        }
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            FriendiumLog.error("RawContactManager, addRawContact no Permisson!");
            throw new IOException();
        }
        if (mRawAccount == null) {
            initAccount();
        }
        if (mRawAccount == null) {
            FriendiumLog.error("RawContactManager, addRawContact mRawAccount = null!");
            return;
        }

        ContentResolver resolver = AppEnv.getAppContext().getContentResolver();
        final int batchCount = 50;
        // Ceiling division: 120 friends give (120 + 49) / 50 = 3 chunks, covering indices 0–49,
        // 50–99 and 100–119.
        int loopCount = (userList.size() + batchCount - 1) / batchCount;
        for (int i = 0; i < loopCount; i++) {
            // subList is a view of userList, so the list must not change in size while the chunk
            // is processed.
            List<UserCache> dataList = userList.subList(i * batchCount, Math.min(userList.size(), (i + 1) * batchCount));
            ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
            ArrayList<ContentProviderOperation> deleteOperations = new ArrayList<>();
            ArrayList<UserCache> queuedUsers = new ArrayList<>();

            for (UserCache user : dataList) {
                // Index of this user's raw-contact insert within the chunk's operation list. Each
                // written user adds six operations, so the indices run 0, 6, 12 and so on, and the
                // data rows below use it as their back reference to the new raw contact id.
                final int rawId = contentProviderOperations.size();

                // Non-empty only when a raw contact with SYNC2 equal to this uuid exists and is
                // already joined to a contact. The query and the preference read run before the
                // uuid check below.
                String contactId = RawContactManager.queryRawId(user.getUuid());
                boolean isWrited = PreferenceUtils.getUserBoolean("key_user_raw_contact_write_" + user.getUuid(), false);
                FriendiumLog.debug("RawContactManager, addRawContact   user = " + user.getDisplayName() + " , rawId = " + contactId + "  , isWrited = " + isWrited);

                // Users with a uuid of 900000 or less are never written.
                if (user.getUuid() <= 900000) {
                    continue;
                }
                // A user written in an earlier sync whose raw contact is no longer found is not
                // added again, unless the account was just created.
                if (TextUtils.isEmpty(contactId) && isWrited && !newAccount) {
                   continue;
                }
                if (!TextUtils.isEmpty(contactId)) {
                    // Unchanged name since the last successful write in this process and an
                    // existing account: nothing is queued. Otherwise the old rows are deleted,
                    // matched by account type and uuid, and the contact is inserted anew.
                    if (syncedUserNames.containsKey(user.getUuid()) && TextUtils.equals(user.getDisplayName(), syncedUserNames.get(user.getUuid())) && !newAccount) {
                        continue;
                    }
                    // 把旧数据删掉
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(syncUri(ContactsContract.RawContacts.CONTENT_URI));
                    builder.withSelection(ContactsContract.RawContacts.ACCOUNT_TYPE + " =? and " + ContactsContract.RawContacts.SYNC2 + " =? ", new String[] { mRawAccount.type, user.getUuid() + "" });
                    deleteOperations.add(builder.build());
                }

                // SYNC2 holds the uuid, the key that queryRawId and the delete selection look up;
                // SYNC1 holds the alias. Allowing yields lets the provider commit between
                // operations, so a chunk is not one atomic transaction.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.RawContacts.CONTENT_URI));
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mRawAccount.name);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mRawAccount.type);
                builder.withValue(ContactsContract.RawContacts.SYNC1, AppUtils.getUserAlias(user));
                builder.withValue(ContactsContract.RawContacts.SYNC2, user.getUuid());
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // 添加名字
                builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
                // Resolves to the id produced by the operation at index rawId, tying the name row
                // to the raw contact inserted just before it.
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                String nickName = user.getFirstName();
                String nickCode = user.getLastName();
                // The remark names are used only when both first and last name are empty.
                if (TextUtils.isEmpty(nickName) && TextUtils.isEmpty(nickCode)) {
                    nickName = user.getFirstRemark();
                    nickCode = user.getLastRemark();
                }
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nickName);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, nickCode);
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // 添加电话号码
                builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // The phone number stored is the user's alias, not getPhoneNumber; Data.SYNC1
                // carries the uuid.
                builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, AppUtils.getUserAlias(user));
                builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                builder.withValue(ContactsContract.Data.SYNC1, user.getUuid());
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // friend_chat_mime
                builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                // The chat, audio-call and video rows differ only in mime type and in the label in
                // DATA2, which is a string resource followed by the alias in parentheses. All
                // three carry the uuid in DATA1, the phone number in DATA3 and the ext value in
                // DATA4.
                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.cyvabex.im.android.chat");
                builder.withValue(ContactsContract.Data.DATA1, user.getUuid());
                builder.withValue(ContactsContract.Data.DATA2, AppEnv.getAppContext().getResources().getString(R.string.friendium_chat_title) + "(" + AppUtils.getUserAlias(user) + ")");
                builder.withValue(ContactsContract.Data.DATA3, user.getPhoneNumber());
                builder.withValue(ContactsContract.Data.DATA4, user.getExt());
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // friend_call_mime
                builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.cyvabex.im.android.call");
                builder.withValue(ContactsContract.Data.DATA1, user.getUuid());
                builder.withValue(ContactsContract.Data.DATA2, AppEnv.getAppContext().getResources().getString(R.string.audio_call) + "(" + AppUtils.getUserAlias(user) + ")");
                builder.withValue(ContactsContract.Data.DATA3, user.getPhoneNumber());
                builder.withValue(ContactsContract.Data.DATA4, user.getExt());
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // friend_video_mime
                builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
                builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.cyvabex.im.android.video");
                builder.withValue(ContactsContract.Data.DATA1, user.getUuid());
                builder.withValue(ContactsContract.Data.DATA2, AppEnv.getAppContext().getResources().getString(R.string.video_call) + "(" + AppUtils.getUserAlias(user) + ")");
                builder.withValue(ContactsContract.Data.DATA3, user.getPhoneNumber());
                builder.withValue(ContactsContract.Data.DATA4, user.getExt());
                builder.withYieldAllowed(true);
                contentProviderOperations.add(builder.build());

                // Both marks are set only after applyBatch has stored the batch.
                queuedUsers.add(user);
            }

            try {
                // Deletes go in their own batch ahead of the inserts, so old rows with the same
                // uuid are gone before the new ones appear. If the insert batch then fails, the
                // deletes stay applied and the chunk's users are not marked.
                resolver.applyBatch(ContactsContract.AUTHORITY, deleteOperations);
                resolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
                // Marks each written user in the preferences and in syncedUserNames, which is what
                // the skip checks above read on the next sync.
                for (UserCache user : queuedUsers) {
                    PreferenceUtils.setUserBoolean("key_user_raw_contact_write_" + user.getUuid(), true);
                    syncedUserNames.put(user.getUuid(), user.getDisplayName());
                }
            } catch (Exception exception) {
                FriendiumLog.error("RawContactManager, addRawContact  Exception = " + exception.getMessage());
                throw new IOException();
            }
        }
    }

    /**
     * Writes one contact keyed by region code plus mobile and returns the new raw contact id as a
     * string. It returns "" when nobody is logged in, when no account could be set, or when the
     * result has no uri. It throws IOException with no message when permission is missing, with
     * "14" when account setup fails and with "7" when the batch fails. With existed true, earlier
     * rows with the same key are deleted first.
     */
    public String addRawContact (String regionCode, String mobile, String nickName, String nickCode, boolean existed) throws IOException {
        FriendiumLog.debug("RawContactManager, addRawContact region = " + regionCode + ",   number = " + mobile + "  , first = " + nickName + " ,  last = " + nickCode);
        if (!AccountManager3.getInstance().isLoggedIn()) {
            FriendiumLog.error("RawContactManager, addRawContact no Account!");
            return "";
        }
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 7)) {
            FriendiumLog.error("RawContactManager, addRawContact no Permisson!");
            throw new IOException();
        }
        if (mRawAccount == null) {
            try {
                initAccount();
            } catch (IOException exception) {
                throw new IOException("14");
            }
        }
        if (mRawAccount == null) {
            FriendiumLog.error("RawContactManager, addRawContact mRawAccount = null!");
            return "";
        }

        ContentResolver contentResolver = AppEnv.getAppContext().getContentResolver();
        if (existed) {
            deleteRawContact(regionCode, mobile);
        }
        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<>();
        // Index 0 is the raw-contact insert. The Settings row at index 1 takes no back reference,
        // while the name and phone rows point back to index 0.
        final int rawId = 0;
        String mobileSync = regionCode + " " + mobile;
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.RawContacts.CONTENT_URI));
        // Suspended aggregation keeps the provider from joining this raw contact with others
        // automatically.
        builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_SUSPENDED);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mRawAccount.name);
        builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mRawAccount.type);
        builder.withValue(ContactsContract.RawContacts.SYNC1, mobileSync);
        contentProviderOperations.add(builder.build());

        // A Settings row for the account with UNGROUPED_VISIBLE set to 1 makes its ungrouped
        // contacts visible.
        builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Settings.CONTENT_URI));
        builder.withValue(ContactsContract.Settings.ACCOUNT_NAME, mRawAccount.name);
        builder.withValue(ContactsContract.Settings.ACCOUNT_TYPE, mRawAccount.type);
        builder.withValue(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        contentProviderOperations.add(builder.build());

        // 添加名字
        builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nickName);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, nickCode);
        contentProviderOperations.add(builder.build());

        // 添加电话号码
        builder = ContentProviderOperation.newInsert(syncUri(ContactsContract.Data.CONTENT_URI));
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileSync);
        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // Phone rows written here carry "friend_sync" in Data.SYNC2, while rows from
        // addRawContacts carry the uuid in Data.SYNC1.
        builder.withValue(ContactsContract.Data.SYNC2, "friend_sync");
        contentProviderOperations.add(builder.build());

        try {
            ContentProviderResult[] countentProviderResult = contentResolver.applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
            // The first result belongs to the raw-contact insert; a uri ending in
            // "/raw_contacts/42" yields "42".
            if (countentProviderResult != null && countentProviderResult.length > 0 && countentProviderResult[0].uri != null) {
                String contactId = countentProviderResult[0].uri.getLastPathSegment();
                FriendiumLog.warn("RawContactManager, addRawContact  rawId = " + contactId);
                return contactId;
            } else {
                return "";
            }
        } catch (Exception exception) {
            FriendiumLog.error("RawContactManager, addRawContact  Exception = " + exception.getMessage());
            throw new IOException("7");
        }
    }

    /**
     * Finds raw contacts of the app account type whose SYNC2 equals uin, sorted by primary sort
     * key, and reads the first row. The _ID is returned directly if reading CONTACT_ID throws. Any
     * other failure or an empty result yields "".
     */
    private static String queryRawId(long uin) {
        String contactId = "";
        String selection = null;
        String[] selectionArgs = null;
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;

        final String[] projection = new String[] { ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID };
        selection = ContactsContract.RawContacts.ACCOUNT_TYPE + " =? and " + ContactsContract.RawContacts.SYNC2 + " =? ";
        selectionArgs = new String[]{"com.cyvabex.im", String.valueOf(uin)};

        try {
            Cursor cursor = AppEnv.getAppContext().getContentResolver().query(uri, projection, selection, selectionArgs, ContactsContract.RawContacts.SORT_KEY_PRIMARY);
            if (cursor != null && cursor.moveToFirst()) {
                String rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                String contactsId;
                try {
                    contactsId = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                } catch (Exception e) {
                    return rawId;
                }
                // only counts as present once the raw contact is aggregated into a contact
                if (!TextUtils.isEmpty(contactsId)) {
                    contactId = rawId;
                }
                FriendiumLog.debug("haveRawContact  rawId = " + contactId + "  , contactId = " + contactsId);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {

        }
        return contactId;
    }

    /**
     * Returns the uri unchanged, so batch operations in this class go to the plain provider URIs
     * without the sync-adapter parameter that deleteRawContact adds.
     */
    private static Uri syncUri(Uri uri) {
        return uri;
    }

    /**
     * Runs on the main looper, so syncing is read on the same thread that sets and clears it.
     */
    private Handler syncHandler = new Handler(AppEnv.getAppContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SYNC) {
                // While a sync runs, the request is moved 2000 ms later and checked again, so a
                // request made during a sync still leads to one more run after it ends.
                if (RawContactManager.this.syncing) {
                    syncHandler.removeMessages(MSG_SYNC);
                    syncHandler.sendEmptyMessageDelayed(MSG_SYNC, DELAY_SYNC);
                } else {
                    runSyncAsync();
                }
            }
            super.handleMessage(msg);
        }
    };
}
