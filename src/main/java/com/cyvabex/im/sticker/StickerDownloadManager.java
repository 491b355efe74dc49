/*
 * Runs two background download queues for sticker content: whole anime packages and single emoji
 * items. The sync methods put every entry not yet on disk into a ConcurrentHashMap, add up the
 * expected sizes, set a syncing flag and start one download. Each callback from the cache manager
 * then drops or advances the current entry and calls downloadNextAnime or downloadNextEmoji, so
 * files are fetched one at a time until the map is empty and the listener gets onComplete(null).
 * The reset methods cancel the running task and clear this shared state. The static helpers fetch
 * lists from the server or download one package outside the queue.
 */
package com.cyvabex.im.sticker;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class StickerDownloadManager {
    /**
     * Created lazily by getInstance; the static sync helpers reach the queues through it.
     */
    private static StickerDownloadManager instance;

    /**
     * Anime packages still to fetch, keyed by their store-root download path. That same path
     * becomes currentAnimeKey while the package downloads, and a callback removes the entry when
     * its download ends.
     */
    private ConcurrentHashMap<String, AnimeInfo> downloadingAnimeInfos = new ConcurrentHashMap<>();
    /**
     * Emoji items still to fetch, keyed by the getItemGifPath result, which is also each
     * Animemoji's local path; an item stays here through both of its downloads.
     */
    private ConcurrentHashMap<String, Animemoji> pendingAnimemojis = new ConcurrentHashMap<>();

    /**
     * Last completed byte count reported for each anime path. Finished entries keep their final
     * count, so summing the map gives the bytes fetched in the whole sync, not just in the current
     * file.
     */
    private ConcurrentHashMap<String, Long> animeDownloadedSizes = new ConcurrentHashMap<>();
    /**
     * Same per-file byte counts for emoji; each item can add two entries, one under its getGifPath
     * file and one under its local path.
     */
    private ConcurrentHashMap<String, Long> emojiDownloadedSizes = new ConcurrentHashMap<>();

    /**
     * Set only once a queue has work. While it is true, a new sync call just replaces the
     * listener; once it is false, the download-next methods do nothing.
     */
    private boolean isAnimeSyncing = false;
    private boolean isEmojiSyncing = false;

    /**
     * Sum of getSize over the queued entries, passed to the listener as the total next to the
     * summed progress.
     */
    private long totalAnimeSize = 0L;
    private long totalEmojiSize = 0L;

    private long downloadedAnimeSize = 0L;
    private long downloadedEmojiSize = 0L;

    /**
     * Download path of the anime package in flight; the shared anime callbacks use it to find
     * their entry in downloadingAnimeInfos.
     */
    private String currentAnimeKey = null;
    /**
     * Emoji item in flight. Its package path, "PNG" or "GIF", tells the callbacks and
     * resetEmojiState which of its two downloads is running.
     */
    private Animemoji currentAnimemoji = null;

    private StickerDownloadListener animeListener = null;
    private StickerDownloadListener emojiListener = null;


    /**
     * One callback serves every queued anime download, so it reads currentAnimeKey to know which
     * package an event belongs to.
     */
    private DownloadTask animeDownloadCallback = new DownloadTask() {
        @Override
        public void onProgress(long completed, long total) {
            if (!TextUtils.isEmpty(currentAnimeKey)) {
                animeDownloadedSizes.put(currentAnimeKey, completed);
                AnimeInfo animeInfo = downloadingAnimeInfos.get(currentAnimeKey);
                if (animeInfo != null) {
                    // Percent of the current file, e.g. 512 of 2048 bytes gives 25, stored for the
                    // package id.
                    int progress = (int)(completed * 100 / total);
                    AnimeUtils.setProgress(animeInfo.getId(), progress);
                }
            }

            // Recomputed from the map on each progress call: with package A finished at 300 bytes
            // and B at 50, the listener gets 350 against totalAnimeSize.
            if (!animeDownloadedSizes.isEmpty()) {
                downloadedAnimeSize = 0L;
                for (String key : animeDownloadedSizes.keySet()) {
                    downloadedAnimeSize += animeDownloadedSizes.get(key);
                }
            }
            if (animeListener != null) {
                animeListener.onProgress(downloadedAnimeSize, totalAnimeSize);
            }

            // Each progress update also broadcasts status 1 to receivers of the anime filter
            // action.
            sendDownloadStatus(1);
        }

        @Override
        public void onStart() {
            if (!TextUtils.isEmpty(currentAnimeKey)) {
                AnimeInfo animeInfo = downloadingAnimeInfos.remove(currentAnimeKey);
                if (animeInfo != null) {
                    AnimeUtils.setCount(animeInfo.getId(), 0);
                }
            }
            sendDownloadStatus(1);
            downloadNextAnime();
            FriendiumLog.warn("StickerDownloadManager    onCanceled");
        }


        @Override
        public void onComplete(String path) {
            if (!TextUtils.isEmpty(currentAnimeKey)) {
                AnimeInfo animeInfo = downloadingAnimeInfos.get(currentAnimeKey);
                if (animeInfo != null) {
                    // The downloaded file is imported before the entry is removed; then the
                    // package count goes back to 0 and the download record is uploaded
                    // asynchronously.
                    AnimeUtils.importFile(animeInfo.getId(), animeInfo.getDownloadPath());
                    downloadingAnimeInfos.remove(currentAnimeKey);
                    AnimeUtils.setCount(animeInfo.getId(), 0);
                    StickerYplayUtils.uploadDownloadRecordAsync(animeInfo.getId());
                }
            }

            // The listener is told even when the entry is already gone, e.g. after
            // resetAnimeState; downloadNextAnime then returns early because the syncing flag is
            // off.
            if (animeListener != null) {
                animeListener.onItemCompleted(path);
            }

            // Status 2 marks a finished package; the other anime callbacks here broadcast 1.
            sendDownloadStatus(2);
            downloadNextAnime();
            FriendiumLog.warn("StickerDownloadManager    onCompleted path:"+path);
        }


        @Override
        public void onFinish() {
            // A failed package is dropped from this sync rather than retried, and the queue moves
            // on.
            if (!TextUtils.isEmpty(currentAnimeKey)) {
                AnimeInfo animeInfo = downloadingAnimeInfos.remove(currentAnimeKey);
                if (animeInfo != null) {
                    AnimeUtils.setCount(animeInfo.getId(), 0);
                }
            }
            sendDownloadStatus(1);
            downloadNextAnime();
            FriendiumLog.warn("StickerDownloadManager    onFailed");
        }

    };


    /**
     * One callback serves every emoji download. Each item passes through it twice: first for the
     * file at getGifPath, then for the file at its local path.
     */
    private DownloadTask emojiDownloadCallback = new DownloadTask() {
        @Override
        public void onProgress(long completed, long total) {
            if (currentAnimemoji != null) {
                // Package path "GIF" means the second download, to the local path, is running;
                // otherwise the bytes are recorded under the getGifPath file.
                if ("GIF".equals(currentAnimemoji.getPackagePath())) {
                    emojiDownloadedSizes.put(currentAnimemoji.getLocalPath(), completed);
                } else {
                    emojiDownloadedSizes.put(currentAnimemoji.getGifPath(), completed);
                }
            }

            if (!emojiDownloadedSizes.isEmpty()) {
                downloadedEmojiSize = 0L;
                for (String key : emojiDownloadedSizes.keySet()) {
                    downloadedEmojiSize += emojiDownloadedSizes.get(key);
                }
            }

            if (emojiListener != null) {
                emojiListener.onProgress(downloadedEmojiSize, totalEmojiSize);
            }

        }


        @Override
        public void onStart() {
            if (currentAnimemoji != null) {
                pendingAnimemojis.remove(currentAnimemoji.getLocalPath());
            }
            downloadNextEmoji(null);

            FriendiumLog.warn("StickerDownloadManager    onCanceled");
        }


        @Override
        public void onComplete(String path) {
            if (currentAnimemoji != null) {
                String emojiLocalPath = currentAnimemoji.getLocalPath();

                // A path equal to getGifPath means the item's first file finished. The same item
                // is passed back to start its second download, and it stays in pendingAnimemojis
                // until that one ends.
                if (path.equals(currentAnimemoji.getGifPath())) {
                    downloadNextEmoji(currentAnimemoji);
                } else {
                    // Any other path ends the item: it leaves the queue, and the listener hears of
                    // it only when the path matches its local path.
                    pendingAnimemojis.remove(emojiLocalPath);
                    if (path.equals(emojiLocalPath) && emojiListener != null) {
                        emojiListener.onItemCompleted(path);
                    }

                    downloadNextEmoji(null);
                }
            }
            FriendiumLog.warn("StickerDownloadManager    onCompleted path:"+path);
        }


        @Override
        public void onFinish() {
            if (currentAnimemoji != null) {
                // A failed download of either file drops the whole item and moves to the next
                // pending one.
                pendingAnimemojis.remove(currentAnimemoji.getLocalPath());
            }
            downloadNextEmoji(null);

        }
    };

    /**
     * The method is synchronized and creates the single instance on its first call.
     */
    public static synchronized StickerDownloadManager getInstance() {
        if (instance == null) {
            synchronized (StickerDownloadManager.class) {
                if (instance == null) {
                    instance = new StickerDownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * The tag is looked up before the map is cleared, because the entry holds the package id. Only
     * the task in flight is cancelled, and with the flag off its later callbacks cannot start
     * another download.
     */
    public void resetAnimeState() {
        if (!TextUtils.isEmpty(currentAnimeKey)) {
            AnimeInfo animeInfo = downloadingAnimeInfos.get(currentAnimeKey);
            if (animeInfo != null) {
                String animeKey = AnimeUtils.getDownloadTag(animeInfo.getId());
                AppEnv.getCacheManager().cancelTask(animeKey);
            }
        }

        isAnimeSyncing = false;
        currentAnimeKey = null;
        animeDownloadedSizes.clear();
        downloadingAnimeInfos.clear();
        totalAnimeSize = 0L;
        animeListener = null;
    }

    /**
     * Cancels the running emoji download by the tag type that matches its package path ("GIF"
     * gives type 0, anything else type 1, the same types downloadNextEmoji uses), then clears the
     * queue, sizes and listener.
     */
    public void resetEmojiState() {
        if (currentAnimemoji != null) {
            if ("GIF".equals(currentAnimemoji.getPackagePath())) {
                String animeKey = AnimeUtils.getDownloadTagForType(currentAnimemoji.getId(), 0);
                AppEnv.getCacheManager().cancelTask(animeKey);
            } else {
                String animeKey = AnimeUtils.getDownloadTagForType(currentAnimemoji.getId(), 1);
                AppEnv.getCacheManager().cancelTask(animeKey);
            }
        }

        isEmojiSyncing = false;
        pendingAnimemojis.clear();
        currentAnimemoji = null;
        emojiDownloadedSizes.clear();
        totalEmojiSize = 0L;
        emojiListener = null;
    }

    /**
     * Returns without starting anything when no infos are stored or all of them are COMPLETE; in
     * those cases the listener is not stored and gets no callback.
     */
    public void syncAnimeStickers(StickerDownloadListener listener) {
        if (isAnimeSyncing) {
            if (listener != null) {
                animeListener = listener;
            }
            return;
        }

        AnimeInfoRepository animeInfoRepository = AnimeInfoRepository.getInstance();
        List<AnimeInfo> animeInfoList = animeInfoRepository.loadInfos();
        if (animeInfoList == null || animeInfoList.isEmpty()) {
            return;
        }

        // Earlier sync state is wiped only after the stored list is known to be non-empty.
        downloadingAnimeInfos.clear();
        animeDownloadedSizes.clear();
        totalAnimeSize = 0L;
        downloadedAnimeSize = 0L;
        currentAnimeKey = null;

        for (AnimeInfo item: animeInfoList) {
            // Each package not in COMPLETE state is queued with its store root as download path.
            // That path is the map key, so infos with the same store root end up as one entry.
            if (AnimemojiManager.getPackageState(AppEnv.getAppContext(), item.getId()) != AnimemojiManager.PackageState.COMPLETE){
                String downloadPath = AnimeUtils.getStoreRoot(item.getId());
                item.setDownloadPath(downloadPath);
                downloadingAnimeInfos.put(downloadPath, item);
                totalAnimeSize += item.getSize();
            }
        }

        if (downloadingAnimeInfos.isEmpty()) {
            return;
        }
        isAnimeSyncing = true;
        animeListener = listener;
        downloadNextAnime();
    }


    /**
     * On the default pool, refreshes the stored collection list from the server; a non-null list
     * is saved even when it is empty. Then onPostExecute, on the main thread, starts an emoji sync
     * with no listener.
     */
    public void fetchStickerLists() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                List<AnimeInfo.AnimeItem> replyItemList = StickerYplayUtils.getCollectionList();
                if (replyItemList != null) {
                    AnimeItemRepository animeItemRepository = AnimeItemRepository.getInstance();
                    animeItemRepository.saveItems(replyItemList, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                syncEmojiStickers(null);
            }
        });
    }


    /**
     * Works like syncAnimeStickers but for collection items: it queues each item not yet
     * downloaded and fetches two files per item.
     */
    public void syncEmojiStickers(StickerDownloadListener listener) {
        if (isEmojiSyncing) {
            FriendiumLog.warn("StickerDownloadManager   return1");
            if (listener != null) {
                emojiListener = listener;
            }
            return;
        }

        AnimeItemRepository animeItemRepository = AnimeItemRepository.getInstance();
        List<AnimeInfo.AnimeItem> animeInfoList = animeItemRepository.loadItems();
        if (animeInfoList == null || animeInfoList.isEmpty()) {
            FriendiumLog.warn("StickerDownloadManager   return2");
            return;
        }

        pendingAnimemojis.clear();
        emojiDownloadedSizes.clear();
        totalEmojiSize = 0L;
        downloadedEmojiSize = 0L;
        currentAnimemoji = null;

        for (AnimeInfo.AnimeItem item: animeInfoList) {
            if (!AnimemojiManager.isItemDownloaded(0L, item)) {
                // The getItemGifPath result becomes both the map key and the local path, and the
                // getItemPngPath result is stored as the Animemoji's gif path; downloadNextEmoji
                // fills that gif path first.
                String itemKey = AnimeUtils.getItemGifPath(0L, item);
                String gifPath = AnimeUtils.getItemPngPath(0L, item);
                Animemoji animemoji = AnimeUtils.buildAnimemoji(0L, item);
                animemoji.setLocalPath(itemKey);
                animemoji.setGifPath(gifPath);
                pendingAnimemojis.put(itemKey, animemoji);
                totalEmojiSize += item.getSize();
            }
        }

        if (pendingAnimemojis.isEmpty()) {
            FriendiumLog.warn("StickerDownloadManager   return3");
            return;
        }
        isEmojiSyncing = true;
        emojiListener = listener;
        downloadNextEmoji(null);
    }


    /**
     * Starts whichever key the ConcurrentHashMap iteration yields first, so queue order is
     * unspecified. The entry stays in the map until a callback removes it, and that removal is
     * what moves the loop forward.
     */
    private void downloadNextAnime() {
        if (!isAnimeSyncing) {
            return;
        }

        // An empty queue ends the sync and tells the listener with onComplete(null).
        if (downloadingAnimeInfos.isEmpty()) {
            isAnimeSyncing = false;
            if (animeListener != null) {
                animeListener.onComplete(null);
            }
            return;
        }

        AnimeInfo animeInfo = null;
        for (String key: downloadingAnimeInfos.keySet()) {
            animeInfo = downloadingAnimeInfos.get(key);
            break;
        }

        String key = AnimeUtils.getDownloadTag(animeInfo.getId());
        currentAnimeKey = animeInfo.getDownloadPath();
        // Count 1 is set for the package before the download is requested; the callbacks set it
        // back to 0.
        AnimeUtils.setCount(animeInfo.getId(), 1);
        AppEnv.getCacheManager().downloadFile(key, animeInfo.getDownloadUrl(), animeInfo.getDownloadPath(), animeDownloadCallback, true, true, true);
        FriendiumLog.warn("StickerDownloadManager    doStartDownloadInfo path:" + currentAnimeKey);
    }


    /**
     * With null, the next pending item's PNG is downloaded first; with the current item, its GIF follows.
     */
    private void downloadNextEmoji(Animemoji animemoji) {
        if (!isEmojiSyncing) {
            FriendiumLog.warn("StickerDownloadManager   return4");
            return;
        }

        if (pendingAnimemojis.isEmpty()) {
            isEmojiSyncing = false;
            if (emojiListener != null) {
                emojiListener.onComplete(null);
            }
            FriendiumLog.warn("StickerDownloadManager   return5");
            return;
        }

        Animemoji firstAnimemoji = animemoji;
        boolean firstDownload = false;
        // Null takes the first key from the map iteration; a non-null argument is the item whose
        // first file just finished.
        if (animemoji == null) {
            firstDownload = true;
            for (String key : pendingAnimemojis.keySet()) {
                firstAnimemoji = pendingAnimemojis.get(key);
                break;
            }
        }

        String emojiKey = AnimeUtils.getDownloadTagForType(firstAnimemoji.getId(), 0);
        String gifKey = AnimeUtils.getDownloadTagForType(firstAnimemoji.getId(), 1);

        String emojiLocalPath = firstAnimemoji.getLocalPath();
        String emojiGifPath = firstAnimemoji.getGifPath();

        File emojiLocalFile = new File(emojiLocalPath);
        File gifFile = new File(emojiGifPath);
        currentAnimemoji = firstAnimemoji;

        // Second download: any old local file is deleted, the package path switches to "GIF", and
        // getUrl is fetched to the local path under tag type 0.
        if (!firstDownload) {
            if (emojiLocalFile.isFile() && emojiLocalFile.exists()) {
                emojiLocalFile.delete();
            }
            currentAnimemoji.setPackagePath("GIF");
            AppEnv.getCacheManager().downloadFile(emojiKey, firstAnimemoji.getUrl(), emojiLocalPath, emojiDownloadCallback, true, true, true);
        } else {
            if (gifFile.isFile() && gifFile.exists()) {
                gifFile.delete();
            }
            currentAnimemoji.setPackagePath("PNG");
            AppEnv.getCacheManager().downloadFile(gifKey, firstAnimemoji.getThumbPath(), emojiGifPath, emojiDownloadCallback, true, true, true);
        }
    }


    /**
     * Broadcasts the status as the int extra "status" on the anime receiver action, through the
     * app context.
     */
    private void sendDownloadStatus(int status) {
        Intent tIntent = new Intent("com.cyvabex.im.anime.RECEIVER_FILTER");
        tIntent.putExtra("status", status);
        AppEnv.getAppContext().sendBroadcast(tIntent);
    }

    /**
     * Adds a per-file notice to DownloadTask. The queues report summed progress through
     * onProgress, each finished file through onItemCompleted, and the drained queue through
     * onComplete(null).
     */
    public static abstract class StickerDownloadListener extends DownloadTask {

        protected abstract void onItemCompleted(String path);
    }

    /**
     * Runs syncStickerData on the default pool, retrying up to 5 times with a 1 second sleep after
     * each false result. An interrupt during the sleep is printed and the loop goes on.
     */
    public static void syncAllStickers() {
        AsyncTask<Void, Object, Void> syncAsync = new AsyncTask<Void, Object, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (int tryTime = 0; tryTime < 5; tryTime++) {
                    FriendiumLog.error("syncContactsYplay syncContactsAsync tryTime: " + tryTime);
                    boolean isSuccess = syncStickerData();
                    if (isSuccess) {
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        };
        AsyncExecutor.executeOnDefaultPool(syncAsync, new Void[0]);
    }

    /**
     * Fetches the collection list and the getMyGroupList list, stores whichever is non-empty, and
     * starts both download queues only on Wi-Fi; both exits return true.
     */
    private static boolean syncStickerData() {

        FriendiumLog.debug("syncSticker     start");
        List<AnimeInfo.AnimeItem> replyItemList = StickerYplayUtils.getCollectionList();

        List<AnimeInfo> myGroupList = StickerYplayUtils.getMyGroupList();
        if (replyItemList != null && !replyItemList.isEmpty()) {
            AnimeItemRepository animeItemRepository = AnimeItemRepository.getInstance();
            animeItemRepository.saveItems(replyItemList, true);
        }
        if (myGroupList != null && !myGroupList.isEmpty()) {
            AnimeInfoRepository animeInfoRepository = AnimeInfoRepository.getInstance();
            animeInfoRepository.saveInfos(myGroupList, true);
        }

        // Without Wi-Fi the lists are saved, but nothing is downloaded.
        if (!HostResolver.isWifiConnected()) {
            return true;
        }

        //sync anime sticker
        StickerDownloadManager.getInstance().syncAnimeStickers(null);

        //download emoji
        StickerDownloadManager.getInstance().syncEmojiStickers(null);

        return true;
    }

    /**
     * Downloads one package outside the queue with its own callback and forwards each event to
     * callback; it does not touch the sync state fields.
     */
    public static void downloadAnime(AnimeInfo animeInfo, DownloadTask callback) {
        if (animeInfo == null) {
            // A null info is reported as a failure through onFinish.
            if (callback != null) {
                callback.onFinish();
            }
            return;
        }

        // A package already in DOWNLOADING state is skipped without calling callback at all.
        if (AnimemojiManager.getPackageState(AppEnv.getAppContext(), animeInfo.getId()) == AnimemojiManager.PackageState.DOWNLOADING) {
            return;
        }

        String animeKey = AnimeUtils.getDownloadTag(animeInfo.getId());
        // Before the request the package is unflagged, given its store-root path and set to count
        // 1.
        AnimeUtils.setFlagged(animeInfo.getId(), false);
        String downloadPath = AnimeUtils.getStoreRoot(animeInfo.getId());
        animeInfo.setDownloadPath(downloadPath);
        AnimeUtils.setCount(animeInfo.getId(), 1);

        AppEnv.getCacheManager().downloadFile(animeKey, animeInfo.getDownloadUrl(), animeInfo.getDownloadPath(), new DownloadTask() {
            @Override
            public void onProgress(long completed, long total) {
                int progress = (int)(completed * 100 / total);
                AnimeUtils.setProgress(animeInfo.getId(), progress);

                if (callback != null) {
                    callback.onProgress(completed, total);
                }
            }

            @Override
            public void onStart() {
                ToastUtils.showShortToast(R.string.download_file_failed);
                AnimeUtils.setCount(animeInfo.getId(), 0);

                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onComplete(String path) {
                // Import and upload run on AsyncExecutor, off the callback thread. The outcome is
                // posted back through AppEnv's handler, so callback runs there.
                AsyncExecutor.submitTask(new Runnable() {

                    @Override
                    public void run() {
                        boolean isSuccess = false;
                        int result = AnimeUtils.importFile(animeInfo.getId(), animeInfo.getDownloadPath());
                        // Success needs a positive import result and an accepted download record.
                        // Only then is the group list refreshed, falling back to saving this info
                        // alone when the server list is null, and an AnimeSelectEvent of type 3 is
                        // posted on the default EventBus.
                        if (result > 0) {
                            isSuccess = StickerYplayUtils.uploadDownloadRecord(animeInfo.getId());
                            if (isSuccess) {

                                List<AnimeInfo> myGroupList = StickerYplayUtils.getMyGroupList();
                                if (myGroupList != null) {
                                    AnimeInfoRepository animeInfoRepository = AnimeInfoRepository.getInstance();
                                    animeInfoRepository.saveInfos(myGroupList, true);
                                } else {
                                    AnimeInfoRepository animeInfoRepository = AnimeInfoRepository.getInstance();
                                    animeInfoRepository.saveInfo(animeInfo);
                                }

                                EventParams.AnimeSelectEvent selectEvent = new EventParams.AnimeSelectEvent(3, (int)animeInfo.getId());
                                selectEvent.animeInfo = animeInfo;
                                EventBus.getDefault().post(selectEvent);

                            }
                        }

                        if (isSuccess) {

                            // Count 2 marks a package that was both imported and recorded; any
                            // failure resets the count to 0 and reports onFinish.
                            AnimeUtils.setCount(animeInfo.getId(), 2);
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onComplete(animeInfo.getDownloadPath());
                                    }
                                }
                            });
                        } else {
                            AnimeUtils.setCount(animeInfo.getId(), 0);
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFinish();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFinish() {

                // A failed download shows the failure toast, resets the count to 0 and forwards
                // onFinish.
                ToastUtils.showShortToast(R.string.download_file_failed);
                AnimeUtils.setCount(animeInfo.getId(), 0);

                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, true, true, true);
    }
}
