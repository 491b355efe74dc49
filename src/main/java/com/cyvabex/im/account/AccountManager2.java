/*
 * Coordinates work around the current account that AccountManager3 holds: refreshing its profile
 * from the server, running start-up tasks after login, logging out, clearing cached files and
 * keeping a short list of recently used accounts. A sync request goes through a main-looper
 * Handler message. The handler defers while the syncing flag is set; otherwise it starts a
 * background task that tries the fetch up to three times and then notifies registered listeners on
 * the main thread. Logout runs the local teardown in the background and then returns the user to
 * the splash screen. The account history is one JSON list in a main preference: every read drops
 * expired entries, and every add or update re-sorts by login time and keeps at most four.
 */
package com.cyvabex.im.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mi.milink.sdk.client.ipc.MiLinkClientIpc;
import com.cyvabex.im.R;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.RawContactManager;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.log.VoipLog;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.live.LiveBusinessManager;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.NavMenuStyler;
import com.cyvabex.im.main.ui.SplashActivity;
import com.cyvabex.im.meet.event.MeetEvent;
import com.cyvabex.im.milink.MiLinkClientAdapter;
import com.cyvabex.im.notification.ContactNotificationUtils;
import com.cyvabex.im.notification.NotificationHelper;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;
import com.cyvabex.im.account.dao.DaoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AccountManager2 {

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static AccountManager2 instance;
    
    /**
     * Written only in the sync task's onPreExecute and onPostExecute, which run on the main
     * thread, the same thread as the handler that reads it.
     */
    private boolean syncing = false;
    /**
     * Raised when a logout task starts and lowered only after the splash screen has been started,
     * so isLoggingOut stays true through the teardown.
     */
    private boolean loggingOut = false;

    /**
     * Called in insertion order by notifyListeners after every sync run.
     */
    private List<SyncListener> listeners = new ArrayList<>();

    // 1002: account sync message; while a sync runs it is postponed by 2 seconds
    private Handler handler = new Handler(AppEnv.getAppContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // With scheduleSync, this keeps at most one 1002 message pending, since each post
            // first removes any earlier one.
            if (msg.what == 1002) {
                if (syncing) {
                    // Example: a scheduleSync during a sync replaces the queued message with an
                    // immediate one, and this branch turns it back into a 2 s delay. The check
                    // repeats every 2 s until syncing clears, giving one new run however many
                    // requests came in.
                    handler.removeMessages(1002);
                    handler.sendEmptyMessageDelayed(1002, 2000L);
                } else {
                    runSyncTask();
                }
            }
            super.handleMessage(msg);
        }
    };

    public static AccountManager2 getInstance() {
        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }

    /**
     * Drops a pending request before posting, so several calls in a row lead to one sync run.
     */
    public void scheduleSync() {
        handler.removeMessages(1002);
        handler.sendEmptyMessage(1002);
    }

    private void runSyncTask() {

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Set before the background work starts, so a 1002 handled while the task is in
                // flight is deferred rather than starting a second task.
                syncing = true;

                FriendiumLog.warn("start time:" + System.currentTimeMillis());
            }

            @Override
            protected Void doInBackground(Void... voids) {

                // Makes up to three attempts with a 1 s sleep after each failure, stopping at the
                // first success. E.g. two failures then a success sleep about 2 s; three failures
                // sleep about 3 s.
                for (int i = 0; i < 3; i++) {
                    FriendiumLog.error("mm syncContactsAsync tryTime: " + i);
                    if (fetchAndSaveAccountInfo()) {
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
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Runs after every sync task, whether or not any attempt succeeded, so a listener
                // cannot treat the call as proof of fresh data.
                notifyListeners();

                syncing = false;

                FriendiumLog.warn("end time:" + System.currentTimeMillis());

            }
        }, new Void[0]);
    }

    /**
     * Returns true only when the server answered and the merged account was written and reloaded
     * without an exception. A signed-out state, a null response or any exception gives false,
     * which lets the caller retry.
     */
    private boolean fetchAndSaveAccountInfo() {
        if (!AccountManager3.getInstance().isLoggedIn()) {
            return false;
        }

        try {
            MixchatUser.GetUserInfoRsp rsp = UserInfoHelper.getUserInfo(AccountManager3.getInstance().getUuid(), AccountManager3.getInstance().getUuid());
            if (rsp != null) {
                UserBuddy userBuddy = UserInfoHelper.toUserBuddy(rsp.getUserInfo());
                // Server profile fields overwrite the stored account object, while its flags, tag
                // and credentials keep their local values.
                AccountInfo accountInfo = AccountManager3.getInstance().getAccount();
                accountInfo.setNickname(userBuddy.getUserName());
                accountInfo.setAvatar(userBuddy.getAvatar());
                accountInfo.setFirstName(userBuddy.getFirstName());
                accountInfo.setLastName(userBuddy.getLastName());
                accountInfo.setDeviceId(userBuddy.getBio());
                accountInfo.setRegion(userBuddy.getRegion());
                accountInfo.setNumber(userBuddy.getPhoneNumber());
                accountInfo.setHidden(accountInfo.isHidden());
                accountInfo.setLoggedIn(accountInfo.isLoggedIn());
                accountInfo.setMuted(accountInfo.isMuted());
                accountInfo.setTag(accountInfo.getTag());

                VoipLog.log("[initAccountInfo] controller:" + rsp.getController());

                accountInfo.setLoginTime(rsp.getController());

                accountInfo.setTokenExpireTime(userBuddy.getContractId());

                // Any exception from here down to the event post is caught below, so the attempt
                // counts as failed and the loop retries.
                DaoManager.getInstance().getSession().getAccountDao().insertOrReplace(accountInfo);

                // 重新缓存数据
                AccountManager3.getInstance().loadAccount(false);

                // 触发更新
                EventBus.getDefault().post(new MeetEvent());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice. A screen that adds itself
     * removes itself with removeSyncListener when it is destroyed.
     */
    public void addSyncListener(SyncListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeSyncListener(SyncListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterates the live list, so a listener must not add or remove listeners inside
     * onSyncFinished, or the ArrayList iterator throws ConcurrentModificationException.
     */
    private void notifyListeners() {
        if (listeners != null && !listeners.isEmpty()) {
            for (SyncListener listener : listeners) {
                listener.onSyncFinished();
            }
        }
    }

    /**
     * Runs on the caller's thread; logout calls it from a background task. It ends the live group
     * and the account first, then the link session and push tokens. It then wipes images,
     * preferences, contacts, caches, chat state, theme, user key and wallet, so the next account
     * starts from nothing.
     */
    public void logoutLocally() {
        FriendiumLog.warn("--- onPostExecute  logout 11");

        LiveBusinessManager.INSTANCE.exitGroup();

        AccountManager3.getInstance().clearAccount();

        MiLinkClientIpc.logoff();
        OfflinePushHandler.clearPushTokens(AppEnv.getAppContext());

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearMemoryCaches();
        imagePipeline.clearDiskCaches();
        imagePipeline.clearCaches();

        ContactNotificationUtils.clearAll();

        PreferenceUtils.clearUserPrefs();
        PreferenceUtils.clearVoipPrefs();
        AnimeInfoRepository.getInstance().clearRecent();
        VoipUtils.releaseVoip();

        RawContactManager.getInstance().deleteAllRawContacts();

        UserCacheManager.clearAll();
        GroupCacheManager.INSTANCE.clear();
        // ChatManager's in-memory collections are emptied directly; otherwise they would carry
        // counts and conversations over to the next sign-in.
        ChatManager.getInstance().unreadCounts.clear();
        ChatManager.getInstance().lastUnreadCounts.clear();
        ChatManager.getInstance().pinnedPairs.clear();
        ChatManager.getInstance().conversations.clear();
        ChatManager.getInstance().ignoredIds.clear();

        ThemeUtils.resetTheme();
        NavMenuStyler.themeMode = -1;

        AppEnv.setUserKey(null);

        WalletManager.getInstance().reset();
    }

    /**
     * Deletes each cache directory on the serial pool inside its own try block, so one failure
     * does not stop the others. The success toast is shown even when a deletion threw.
     */
    public void clearCache(Activity activity, final LoadingDialog dialog) {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                // 清录音缓存
                String recordingPath = StoragePaths.audioDir;
                File recordingdirs = new File(recordingPath);
                if (recordingdirs.exists() && recordingdirs.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(recordingdirs, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 清录屏视频缓存
                String videoCache = StoragePaths.videoCacheDir;
                File videoCachefiles = new File(videoCache);
                if (videoCachefiles.exists() && videoCachefiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(videoCachefiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 清截屏缓存
                String imageCache = StoragePaths.imageCacheDir;
                File imageCachefiles = new File(imageCache);
                if (imageCachefiles.exists() && imageCachefiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(imageCachefiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // image files
                String imagFiles = StoragePaths.imagesDir;
                File imagefiles = new File(imagFiles);
                if (imagefiles.exists() && imagefiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(imagefiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // files
                String files = StoragePaths.fileDir;
                File filesFiles = new File(files);
                if (filesFiles.exists() && filesFiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(filesFiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * 清地图缓存
                 */
                String maps = StoragePaths.mapsDir;
                File mapfiles = new File(maps);
                if (mapfiles.exists() && mapfiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(mapfiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /**
                 * 清除通知storagePaths
                 */
                String notification = StoragePaths.notificationDir;
                File notificationfiles = new File(notification);
                if (notificationfiles.exists() && notificationfiles.isDirectory()) {
                    try {
                        IOUtils.deleteFiles(notificationfiles, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                File cacheDir = AppEnv.getAppContext().getCacheDir();
                if(cacheDir != null && cacheDir.exists()){
                    try {
                        IOUtils.deleteFiles(cacheDir, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // getExternalCacheDir can return null when shared storage is unavailable, so both
                // app cache directories are checked before use.
                File externalCacheDir = AppEnv.getAppContext().getExternalCacheDir();
                if(externalCacheDir != null && externalCacheDir.exists()){
                    try {
                        IOUtils.deleteFiles(externalCacheDir, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 直播语音缓存
                String audioDir = StoragePaths.meetAudioDir;
                File audioFile = new File(audioDir);
                // Only existence is checked here, unlike the directories above, which also require
                // isDirectory.
                if (audioFile.exists()) {
                    try {
                        IOUtils.deleteFiles(audioFile, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                imagePipeline.clearCaches();

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // The dialog is dismissed only while its activity is still alive, since dismissing
                // a dialog whose window is gone can throw. The toast does not depend on the
                // activity.
                if (activity != null && !activity.isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                ToastUtils.showShortToast(R.string.clear_succeeded);
            }
        });
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }
    
    /**
     * Runs only for a logged-in account with a non-empty first name. The work goes to the serial
     * pool in a fixed order: refresh the token if it has expired, start the link client, then
     * record the account in history.
     */
    public void runOnLoginTasks() {
        if (AccountManager3.getInstance().isLoggedIn() && !TextUtils.isEmpty(AccountManager3.getInstance().getFirstName())) {

            AsyncExecutor.submitTaskSerial(new Runnable() {
                @Override
                public void run() {
                    // An expireTime of 0 is treated as unset and skips the refresh. E.g.
                    // expireTime 1000 with the clock at 2000 refreshes, while 3000 does not.
                    if (AccountManager3.getInstance().getExpireTime() > 0 && AccountManager3.getInstance().getExpireTime() <= System.currentTimeMillis()) {
                        AccountLogin.updateServiceToken(AccountManager3.getInstance().getUuid(), AccountManager3.getInstance().getServiceToken());
                    }
                    // The token and key are read after the refresh call, so whatever that call
                    // stored is what the link client gets.
                    MiLinkClientAdapter.getInstance().init("" + AccountManager3.getInstance().getUuid(),
                                                           AccountManager3.getInstance().getServiceToken(),
                                                           AccountManager3.getInstance().getSecurityKey(), false);

                    // Adding to history stamps the current time, which moves this account to the
                    // front of the recent list.
                    AccountManager2.this.addHistoryAccount(AccountManager3.getInstance().getAccount());
                }
            });
        }
    }

    // 登出
    public void logout(Activity activity, LoadingDialog loadingDialog, boolean switching) {

        // Teardown, notification cleanup and the reload event run in the background. Dismissing
        // the dialog, finishing the activity and starting the splash screen run on the main thread
        // afterwards.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                loggingOut = true;
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                logoutLocally();

                NotificationHelper.clearAll();
                NotificationHelper.deleteChannels();

                EventBus.getDefault().post(new EventParams.ReloadEvent());

                return true;
            }

            @Override
            protected void onPostExecute(Boolean ret) {
                // Requires a non-null activity, unlike clearCache, which checks for one.
                if(!activity.isFinishing()){
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                if (ret) {
                    activity.finish();
                    Intent i = new Intent(AppEnv.getAppContext(), SplashActivity.class);
                    // The splash screen is started from the application context rather than an
                    // activity, which needs FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppEnv.getAppContext().startActivity(i);

                    loggingOut = false;
                } else {
                    ToastUtils.showShortText(AppEnv.getAppContext().getResources().getString(R.string.failed_to_log_out));
                }

            }
        });
    }

    /**
     * Returns null when nothing is stored; otherwise it returns the parsed list minus entries
     * whose expireTime is before now, so an entry with expireTime 0 is always dropped. The filter
     * is not written back. Expired entries stay in the preference until an add, or a remove or
     * update that rewrites the list, saves it again.
     */
    public List<AccountHistory> getHistoryAccounts() {
        String jsonStr = PreferenceUtils.getMainString("key_account_history", "");
        FriendiumLog.warn("HistoryAccount  getHistoryAccounts");

        if(TextUtils.isEmpty(jsonStr)){
            return null;
        }

        Gson gson = new Gson();

        TypeToken<List<AccountHistory>> typeToken = new TypeToken<List<AccountHistory>>() {};
        List<AccountHistory> accountList = gson.fromJson(jsonStr, typeToken.getType());

        // 过滤掉过期的
        if (accountList != null) {
            Iterator<AccountHistory> iterator = accountList.iterator();
            while (iterator.hasNext()) {
                AccountHistory accountHistory = iterator.next();
                if (accountHistory.expireTime < System.currentTimeMillis()) {
                    iterator.remove();
                }
            }
        }

        return accountList;
    }

    public AccountHistory getHistoryAccount(String region, String number) {
        FriendiumLog.warn("HistoryAccount  getHistoryAccount  region = " + region + " , number = " + number);
        // Only the argument is normalized; stored numbers are compared as saved. The region must
        // match exactly, with null equal only to null.
        number = CountryCodes.normalizeNumber(number);

        AccountHistory accountHistory = null;

        List<AccountHistory> accountList = getHistoryAccounts();
        if (accountList != null && !accountList.isEmpty()) {
            // Returns the first match in stored order, or null when there is no match or no
            // history.
            for (AccountHistory history : accountList) {
                if (TextUtils.equals(history.region, region) && TextUtils.equals(history.number, number)) {
                    accountHistory = history;
                    break;
                }
            }
        }
        return accountHistory;
    }

    /**
     * Keyed by uin, so a repeat login replaces the old record instead of adding another. The new
     * record's loginTime is now, so it sorts first and survives the cut to four. Example: four
     * saved accounts plus a new uin make five, and the one with the oldest loginTime is dropped.
     */
    public void addHistoryAccount(AccountInfo accountInfo) {

        if (accountInfo == null) {
            return;
        }

        List<AccountHistory> accountList = getHistoryAccounts();
        if (accountList == null) {
            accountList = new ArrayList<>();
        }

        // 转换为map格式，使排序乱序的时候也不会有重复账号
        Map<Long, AccountHistory> map = new HashMap<>();
        for (AccountHistory accountHistory : accountList) {
            map.put(accountHistory.uin, accountHistory);
        }

        AccountHistory newAccountHistory = new AccountHistory();
        newAccountHistory.uin = accountInfo.getUin();
        newAccountHistory.firstName = accountInfo.getFirstName();
        newAccountHistory.lastName = accountInfo.getLastName();
        newAccountHistory.avatar = accountInfo.getAvatar();
        newAccountHistory.region = accountInfo.getRegion();
        newAccountHistory.number = accountInfo.getNumber();
        newAccountHistory.serviceToken = accountInfo.getServiceToken();
        newAccountHistory.securityKey = accountInfo.getSecurityKey();
        newAccountHistory.expireTime = accountInfo.getExpireTime();
        newAccountHistory.loginTime = System.currentTimeMillis();

        map.put(newAccountHistory.uin, newAccountHistory);

        // 转换成list格式， 保存的时候转成list
        List<AccountHistory> list = new ArrayList<>(map.values());

        // 排严，最晚登录在最前面
        Collections.sort(list);

        // 只保存4个
        if (list.size() > 4) {
            list = list.subList(0, 4);
        }

        Gson gson = new Gson();
        String jsonStr = gson.toJson(list);
        FriendiumLog.warn("HistoryAccount addHistoryAccount  count = " + list.size());

        PreferenceUtils.setMainString("key_account_history", jsonStr);
    }

    /**
     * Matches on uin alone and rewrites the remaining list without re-sorting or trimming. With no
     * stored history, or only expired entries, nothing is written.
     */
    public void removeHistoryAccount(AccountHistory accountHistory) {

        if (accountHistory == null) {
            return;
        }

        List<AccountHistory> accountList = getHistoryAccounts();
        if (accountList == null || accountList.isEmpty()) {
            return;
        }

        Iterator<AccountHistory> iterator = accountList.iterator();
        while (iterator.hasNext()) {
            AccountHistory history = iterator.next();
            if (history.uin == accountHistory.uin) {
                iterator.remove();
            }
        }

        Gson gson = new Gson();
        String jsonStr = gson.toJson(accountList);
        FriendiumLog.warn("HistoryAccount removeHistoryAccount  count = " + accountList.size());

        PreferenceUtils.setMainString("key_account_history", jsonStr);

    }

    /**
     * Refreshes the profile and credential fields of an existing record without touching its
     * loginTime, so its place in the order stays the same. An account with no unexpired record is
     * not added, and nothing is written.
     */
    public void updateHistoryAccount(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return;
        }

        List<AccountHistory> accountList = getHistoryAccounts();
        if (accountList == null) {
            accountList = new ArrayList<>();
        }

        // 转换为map格式，使排序乱序的时候也不会有重复账号
        Map<Long, AccountHistory> map = new HashMap<>();
        AccountHistory newAccountHistory = null;
        for (AccountHistory accountHistory : accountList) {
            map.put(accountHistory.uin, accountHistory);

            if (accountHistory.uin == accountInfo.getUin()) {
                newAccountHistory = accountHistory;
            }
        }

        if (newAccountHistory == null) {
            return;
        }

        newAccountHistory.uin = accountInfo.getUin();
        newAccountHistory.firstName = accountInfo.getFirstName();
        newAccountHistory.lastName = accountInfo.getLastName();
        newAccountHistory.avatar = accountInfo.getAvatar();
        newAccountHistory.region = accountInfo.getRegion();
        newAccountHistory.number = accountInfo.getNumber();
        newAccountHistory.serviceToken = accountInfo.getServiceToken();
        newAccountHistory.securityKey = accountInfo.getSecurityKey();
        newAccountHistory.expireTime = accountInfo.getExpireTime();

        map.put(newAccountHistory.uin, newAccountHistory);

        // 转换成list格式， 保存的时候转成list
        List<AccountHistory> list = new ArrayList<>(map.values());

        // 排严，最晚登录在最前面
        Collections.sort(list);

        // 只保存4个
        if (list.size() > 4) {
            list = list.subList(0, 4);
        }

        Gson gson = new Gson();
        String jsonStr = gson.toJson(list);
        FriendiumLog.warn("HistoryAccount addHistoryAccount  count = " + list.size());

        PreferenceUtils.setMainString("key_account_history", jsonStr);

    }

    /**
     * Called on the main thread once per sync task, after its attempts end, whether or not they
     * succeeded.
     */
    public interface SyncListener {
        void onSyncFinished();
    }

}
