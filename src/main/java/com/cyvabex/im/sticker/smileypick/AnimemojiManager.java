/*
 * Works out how much of each sticker package is present on external storage, adds up the bytes
 * still to download, and deletes local package files. getPackageState is the core check: it
 * consults the download counter and loads package metadata, from the default item repository for
 * pid 0 or from the info repository otherwise. It then tests the package's cover, banner and chat
 * icon files and every item's gif and png. The pending-size helpers apply that check per package,
 * or the per-item test per default item, and the removal helpers delete files before dropping
 * repository records.
 */
package com.cyvabex.im.sticker.smileypick;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;

import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo.AnimeItem;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AnimemojiManager {
    /**
     * Package archives and unpacked folders sit under this root, keyed by package id.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/friendium/icon/amimemoji/";
    public static final String ZIP_PATH_FORMAT = ROOT_DIR + "%d.zip";
    public static final String DIR_PATH_FORMAT = ROOT_DIR + "%d/";

    private static HashMap<String, Animemoji> animemojiByName = new HashMap<>();
    private static LongSparseArray<Pair<Object, List<Animemoji>>> packageCache = new LongSparseArray<>();

    public enum SDCardState {
        AVAILABLE,
        UNAVAILABLE,
        FULL;
    }

    public enum PackageState {
        COMPLETE,
        INCOMPLETE,
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOAD_FAILED,
        NOT_COLLECT,
    }

    /**
     * Locale.US keeps the id in ASCII digits; for pid 42 the result is the root directory followed
     * by 42/.
     */
    public static String getPackageDir(long pid) {
        return String.format(Locale.US, DIR_PATH_FORMAT, pid);
    }

    /**
     * Same pattern with a .zip suffix, for example pid 42 gives 42.zip under the root.
     */
    public static String getPackageZipPath(long pid) {
        return String.format(Locale.US, ZIP_PATH_FORMAT, pid);
    }

    /**
     * 获取包状态
     */
    public static PackageState getPackageState(Context context, long pid) {
        // Checked first, so a package that is mid-download reports DOWNLOADING even if its files
        // already look complete.
        if (isDownloading(context, pid)) {
            return PackageState.DOWNLOADING;
        }
        AnimeInfo info = null;
        // Pid 0 stands for the default group, assembled on the fly from the collected items. A
        // null or empty item list leaves info null and yields NOT_COLLECT.
        if (pid == 0L) {
            List<AnimeItem> items = AnimeItemRepository.getInstance().loadItems();
            if (items != null && !items.isEmpty()) {
                info = new AnimeInfo(0L);
                info.setItems(items);
                info.setCount(items.size());
            }
        } else {
            info = AnimeInfoRepository.getInstance().getGroupInfo(pid);
        }
        if (info == null) {
            return PackageState.NOT_COLLECT;
        }
        if (!isInfoComplete(info)) {
            return PackageState.INCOMPLETE;
        }
        List<AnimeItem> items = info.getItems();
        if (items == null) {
            return PackageState.INCOMPLETE;
        }
        PackageState result = PackageState.COMPLETE;
        // Every item must have both its gif and its png on disk; a single missing file turns the
        // result into INCOMPLETE.
        for (AnimeItem item : items) {
            if (!isItemDownloaded(info.getId(), item)) {
                result = PackageState.INCOMPLETE;
            }
        }
        return result;
    }

    public static boolean isItemDownloaded(long groupId, AnimeItem item) {
        String gifFilePath = AnimeUtils.getItemGifPath(groupId, item);
        String pngFilePath = AnimeUtils.getItemPngPath(groupId, item);
        File gifFile = new File(gifFilePath);
        File pngFile = new File(pngFilePath);
        // Each path must be an existing regular file; a directory with that name does not count.
        return gifFile.isFile() && gifFile.exists()
                && pngFile.isFile() && pngFile.exists();
    }

    private static boolean isInfoComplete(AnimeInfo info) {
        if (info == null) {
            return false;
        }
        String coverPath = AnimeUtils.getCoverPath(info.getId());
        String bannerPath = AnimeUtils.getBannerPath(info.getId());
        String chatPath = AnimeUtils.getChatIconPath(info.getId());
        File coverFile = new File(coverPath);
        File bannerFile = new File(bannerPath);
        File chatFile = new File(chatPath);
        return coverFile.isFile() && coverFile.exists()
                && bannerFile.isFile() && bannerFile.exists()
                && chatFile.isFile() && chatFile.exists();
    }

    public static boolean isDownloading(Context context, long pid) {
        // Treated as downloading only when AnimeUtils reports a count of exactly 1 for this pid.
        return AnimeUtils.getCount(pid) == 1;
    }

    public static long getCollectedPendingSize() {
        List<AnimeInfo> group = AnimeInfoRepository.getInstance().loadInfos();
        return getPendingSize(group);
    }

    /**
     * Adds the full declared size of every package that is not COMPLETE, including DOWNLOADING
     * ones, rather than just the missing items. For example, sizes 100 and 50 with the first one
     * complete give 50.
     */
    public static long getPendingSize(List<AnimeInfo> group) {
        long pendingSize = 0;
        if (group == null || group.isEmpty()) {
            return 0;
        }
        for (AnimeInfo info : group) {
            PackageState state = getPackageState(AppEnv.getAppContext(), info.getId());
            if (state != PackageState.COMPLETE) {
                pendingSize += info.getSize();
            }
        }
        return pendingSize;
    }

    /**
     * Per-item counterpart for the default group: each item lacking its gif or png adds its own
     * size.
     */
    public static long getDefaultPendingSize() {
        List<AnimeItem> group = AnimeItemRepository.getInstance().loadItems();
        if (group == null || group.isEmpty()) {
            return 0;
        }
        long pendingSize = 0;
        for (AnimeItem item : group) {
            boolean downloaded = isItemDownloaded(0L, item);
            if (!downloaded) {
                pendingSize += item.getSize();
            }
        }
        return pendingSize;
    }

    /**
     * 删除本地的表情动图
     */
    public static boolean removeAnimes(List<AnimeInfo> info) {
        if (info == null || info.isEmpty()) {
            return false;
        }
        List<Long> groupIds = new ArrayList<>();
        for (AnimeInfo i : info) {
            groupIds.add(i.getId());
        }
        boolean removeSuccess = StickerYplayUtils.removeMyGroups(groupIds);
        if (removeSuccess) {
            for (AnimeInfo i : info) {
                String dirPath = AnimeUtils.getAnimeDir(i.getId());
                Log.w("removeMyAnime", "delete:" + dirPath);
                File dir = new File(dirPath);
                if (dir.isDirectory() && dir.exists()) {
                    IOUtils.deleteRecursively(dir);
                }
                // After the folder is gone, the stored group record is deleted and the cached
                // banner, cover and chat icon images are evicted so stale pictures are not shown.
                AnimeInfoRepository.getInstance().deleteGroupInfo(i.getId());
                AppUtils.evictImageCache(i.getBannerUrl());
                AppUtils.evictImageCache(i.getCoverUrl());
                AppUtils.evictImageCache(i.getChatIconUrl());
            }
        }
        return removeSuccess;
    }

    /**
     * Deletion runs as a serial background task, so the method returns before the files and
     * collected records are gone; callers must not assume they are removed on return.
     */
    public static void removeDefaultItems(final List<AnimeItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        AsyncExecutor.submitTaskSerial(new Runnable() {
            @Override
            public void run() {
                List<Long> ids = new ArrayList<>();
                for (AnimeItem item: items) {
                    ids.add(item.getId());
                }
                for (AnimeItem item : items) {
                    String gifFilePath = AnimeUtils.getItemGifPath(0L, item);
                    String pngFilePath = AnimeUtils.getItemPngPath(0L, item);
                    File gifFile = new File(gifFilePath);
                    File pngFile = new File(pngFilePath);
                    if (gifFile.isFile() && gifFile.exists()) {
                        IOUtils.deleteRecursively(gifFile);
                    }
                    if (pngFile.isFile() && pngFile.exists()) {
                        IOUtils.deleteRecursively(pngFile);
                    }
                    // Each item's collected record is dropped even when its files were already
                    // absent.
                    AnimeItemRepository.getInstance().removeCollected(item.getId());
                }
            }
        });
    }
}
