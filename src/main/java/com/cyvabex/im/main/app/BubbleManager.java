/*
 * Manages chat bubble skins: metadata sits in bubbleCache, loaded from the local ThemeItem table
 * and refreshed by a server sync, and each bubble image is a .9.png in the bubble cache directory.
 * initBubbleList runs as a background task and calls syncBubbleInfo, which posts to the server and
 * passes the reply to parseSyncResponse. That method stores new items and the two download hosts,
 * then requests the zip packs that cover the missing images. setBubbleBackground fetches single
 * images through downloadBubble. Both paths end in downloadFile, which writes asynchronously and
 * posts a KeywordEvent with the file name once a download completes.
 */
package com.cyvabex.im.main.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;

import com.mi.milink.sdk.util.FileUtils;
import com.mi.milink.sdk.util.NetworkUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.library.event.EventParams.KeywordEvent;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.ninepatch.NinePatchHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天气泡管理类
 */
public class BubbleManager {
    /**
     * Bubble metadata keyed by theme id, filled by initBubbleList and by each sync. It is
     * concurrent because background tasks write it while other threads may read it.
     */
    public static ConcurrentHashMap<Integer, ThemeItem> bubbleCache = new ConcurrentHashMap<>();
    /**
     * Decoded nine-patches keyed by bubble id behind soft references, so the garbage collector may
     * clear them under memory pressure; the file is then decoded again.
     */
    public static ConcurrentHashMap<Integer, SoftReference<NinePatchDrawable>> drawableCache = new ConcurrentHashMap<>(100);

    /**
     * File names with a request in flight. A name is added before the request and removed on
     * failure or after the response, so the same file is not fetched twice at once.
     */
    public static Set<String> downloadingFiles = Collections.synchronizedSet(new HashSet<String>());

    public static boolean zipSynced;
    public static boolean listInitialized;
    /**
     * Highest theme id seen locally or from the server; initBubbleList sends it as the client id
     * of the sync.
     */
    public static int maxId;

    public static String domain;
    public static String zipDomain;
    public static int densityDpi; //手机dpi

    public static boolean loading = false;

    public static void saveDomain(String server) {
        PreferenceUtils.setMainString("bubble_domain", server);
    }

    /**
     * Cached after the first read: the host stored by the last sync if there is one, otherwise a
     * built-in default. saveDomain alone only writes the preference, while parseSyncResponse
     * updates both the preference and the cached value.
     */
    public static String getDomain() {
        if (domain == null) {
            domain = PreferenceUtils.getMainString("bubble_domain", "");
            if (TextUtils.isEmpty(domain)) {
                domain = "http://cdn-sticker.example/bubble";
            }
        }
        return domain;
    }

    public static void saveZipDomain(String server) {
        PreferenceUtils.setMainString("bubble_domain_zip", server);
    }

    /**
     * Unlike getDomain there is no default, so downloadZip does nothing until a sync has stored a
     * zip host.
     */
    public static String getZipDomain() {
        if (zipDomain == null) {
            zipDomain = PreferenceUtils.getMainString("bubble_domain_zip", "");
        }
        return zipDomain;
    }

    /**
     * 初始化缓存
     */
    public static void initBubbleList() {
        // Runs off the caller's thread because it reads the database and syncBubbleInfo blocks on
        // a network post.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                FriendiumLog.warn("---initBubbleList getAllCount=" + DaoManager.getInstance().getSession().getThemeItemDao().count());
                List<ThemeItem> list = DaoManager.getInstance().getSession().getThemeItemDao().loadAll();
                List<Integer> notExistIds = new ArrayList<>();
                // Each stored item goes into the cache, raises maxId and, when its .9.png is
                // absent, joins the ids to download. An empty table clears the cache instead.
                if (list != null && !list.isEmpty()) {
                    for (ThemeItem item : list) {
                        if (item.getThemeId() > maxId) {
                            maxId = item.getThemeId();
                        }
                        bubbleCache.put(item.themeId, item);
                        if (!new File(StoragePaths.bubbleCacheDir + item.themeId + ".9.png")
                                .exists()) {
                            notExistIds.add(item.themeId);
                        }
                    }
                } else {
                    bubbleCache.clear();
                }
                FriendiumLog.warn("--- 本地已有maxId=" + maxId);
                syncBubbleInfo(maxId, 0, notExistIds);
                // Set only after the sync call returns, whether or not the sync succeeded.
                listInitialized = true;
            }
        });
    }


    /**
     * 同步服务器上气泡信息
     */
    public static void syncBubbleInfo(int minClientId, int bubbleId, List<Integer> notExistIds) {
        JSONObject params = new JSONObject();
        // Zero or ids above 1700 fall back to 1116: 0 or 1800 sends 1116, while 1500 sends 1500.
        // parseSyncResponse still receives the unadjusted minClientId.
        int clientId = minClientId != 0 && minClientId <= 1700 ? minClientId : 1116;
        try {
            params.put("uid", AccountManager3.getInstance().getUuid());
            params.put("client_id", clientId);
            params.put("device_type", 0);
            params.put("bubble_id", bubbleId);
            String url = "http://bubble-sync.example/SyncBubbleInfo";
            // This is a synchronous post, so callers must be off the main thread. Any exception is
            // printed and the response is not parsed.
            String result = NetworkUtils.postHttp(url, params.toString());
            parseSyncResponse(result, notExistIds, minClientId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBubbles(final List<ThemeItem> items) {
        DaoManager.getInstance().getSession().getThemeItemDao().insertOrReplaceInTx(items);
    }

    /**
     * The maxId parameter shadows the static field and reaches it only when the reply carries
     * items. Packs for notExistIds are requested even when the body is empty, the code is nonzero
     * or parsing stops part way, because that step sits outside the try.
     */
    public static void parseSyncResponse(String jsonStr, List<Integer> notExistIds, int maxId) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.has("code") && json.getInt("code") == 0) {
                    zipSynced = true;
                    if (json.has("data")) {
                        List<ThemeItem> items = new ArrayList<>();
                        json = json.getJSONObject("data");
                        // getString throws when a key is absent, which abandons the whole item
                        // list. Non-empty hosts replace both the cached value and the stored
                        // preference.
                        String domainTemp = json.getString("domain");
                        String zipTemp = json.getString("zip_domain");
                        if (!TextUtils.isEmpty(domainTemp)) {
                            domain = domainTemp;
                            saveDomain(domain);
                        }
                        if (!TextUtils.isEmpty(zipTemp)) {
                            zipDomain = zipTemp;
                            saveZipDomain(zipDomain);
                        }
                        JSONArray array = json.getJSONArray("bubble");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                ThemeItem themeItem = new ThemeItem();
                                themeItem.themeId = item.getInt("id");
                                themeItem.bubbleTitle = item.getString("name");
                                themeItem.status = item.getInt("is_offline");
                                themeItem.topTs = item.getLong("top_ts");
                                items.add(themeItem);
                            }
                        }
                        if (!items.isEmpty()) {
                            for (ThemeItem item : items) {
                                bubbleCache.put(item.themeId, item);
                                if (!new File(StoragePaths.bubbleCacheDir + item.themeId + ".9.png").exists()) {
                                    notExistIds.add(item.themeId);
                                }
                                if (item.themeId > maxId) {
                                    maxId = item.themeId;
                                }
                            }
                            BubbleManager.maxId = maxId;//新拿到的maxid
                            saveBubbles(items);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!notExistIds.isEmpty()) {
            //排序
            Collections.sort(notExistIds);
            FriendiumLog.warn("----notExistIds=" + notExistIds);
            //拉取缺失的zip包
            LinkedHashSet<String> zipNameSet = new LinkedHashSet<>();
            // Packs hold 30 ids counted from 1101: pack k covers 1100+30k-29 to 1100+30k.
            // myZipIndex is the pack holding maxId, max/30 rounded up; with maxId 1175, max is 75
            // and myZipIndex is 3.
            int max = maxId - 1100;
            int myZipIndex = max % 30 == 0 ? (max / 30 + 0) : (max / 30 + 1);//可能出现的最后一包编号index
            for (int id : notExistIds) {
                if (id == 0 || id < 1000) continue;
                id -= 1100;
                int nextZipNamePrefix = id / 30;//下一个zip包名头
                // zipCur is this id's pack, its offset divided by 30 and rounded up: 1160 has
                // offset 60 and falls in pack 2, while 1161 falls in pack 3.
                int zipCur = (id % 30 == 0 ? (nextZipNamePrefix + 0) : (nextZipNamePrefix + 1));//和最后一包的index做比较
                nextZipNamePrefix = zipCur * 30;

                int min = nextZipNamePrefix - 29;
                // The last pack stops at maxId instead of its 30-id boundary: with maxId 1175, id
                // 1170 gives 1161_1175.zip, while id 1105 gives 1101_1130.zip.
                if (zipCur == myZipIndex) {//是最后一包了
                    nextZipNamePrefix = Math.min(nextZipNamePrefix, max);
                }

                int tail = nextZipNamePrefix + 1100;
                int temp = min + 1100;
                String zipName = temp + "_" + tail + ".zip";
                // The set drops repeats, so several missing ids in one pack request it only once.
                // Packs come in ascending order because the list was sorted.
                zipNameSet.add(zipName);
            }
            if (zipNameSet.size() > 0) {
                for (String zipName : zipNameSet) {
                    downloadZip(zipName, StoragePaths.bubbleCacheDir);
                    try {
                        Thread.sleep(200);//拉zip包隔两百毫秒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void downloadZip(String zipName, String saveDir) {
        String zipDomain = getZipDomain();
        if (TextUtils.isEmpty(zipDomain)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if (!zipDomain.startsWith("http")) {
            builder.append("http://");
        }
        builder.append(zipDomain);
        if (!zipDomain.endsWith("/")) {
            builder.append("/");
        }
        builder.append(zipName);
        downloadFile(builder.toString(), saveDir, zipName, true, false);
    }


    /**
     * Builds the URL the same way as downloadZip but from getDomain, for a single .9.png kept
     * as-is with the minimum-size check on.
     */
    public static void downloadBubble(String bubbleName, String saveDir) {
        String domain = getDomain();
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if (!domain.startsWith("http")) {
            builder.append("http://");

        }
        builder.append(domain);
        if (!domain.endsWith("/")) {
            builder.append("/");
        }
        builder.append(bubbleName);
        downloadFile(builder.toString(), saveDir, bubbleName, false, true);
    }


    /**
     * 下载资源包
     *
     * @param url      下载地址
     * @param fileName 保存的文件名, 包括后缀(不需要路径)
     * @param dirPath  保存目录
     */
    public static void downloadFile(final String url, final String dirPath,
                                     final String fileName, final boolean unzip, final boolean checkCorrect) {
        // A name already in flight is ignored, and so is any call without the permission checked
        // below; both return with no callback and no event.
        if (downloadingFiles.contains(fileName)) {
            return;
        }
        if (!PermissionHelper.hasPermission(AppEnv.getAppContext(), 2)) {
            FriendiumLog.warn("---downloadFile 没有文件权限");
            return;
        }
        downloadingFiles.add(fileName);
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                FriendiumLog.warn("---downloadBubbleZip url=" + url + " 下载失败");
                downloadingFiles.remove(fileName);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                String savePath = createDirectory(dirPath);
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // With checkCorrect, a body reporting fewer than 200 bytes is refused before
                    // any file is written, and an unknown length of -1 also falls under this rule.
                    if (checkCorrect && total < 200) {
                        FriendiumLog.warn("---downloadBubbleZip 。9图异常" + fileName + ",length=" + total);
                        return;
                    }
                    File bubbleFile = new File(savePath, fileName);
                    if (!bubbleFile.exists()) bubbleFile.createNewFile();
                    fos = new FileOutputStream(bubbleFile);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                    }
                    fos.flush();
                    // A download counts as complete only when the byte count equals the reported
                    // length. An unknown length never matches, so nothing is unpacked or announced
                    // and the written file is left as it is.
                    if (sum == total) {
                        FriendiumLog.warn("---downloadBubbleZip 下载完成fileName=" + fileName);
                        try {
                            Thread.sleep(300);//等一会文件写完整了
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A pack is extracted into the same directory and the zip itself is then
                        // deleted, so only the extracted files remain.
                        if (unzip && fileName.endsWith(".zip")) {
                            FileUtils.unzip(bubbleFile, new File(savePath));
                            try {
                                Thread.sleep(100);//解压完刪除
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            //删除zip包
                            bubbleFile.delete();
                        }
                        // Subscribers receive the saved file name, either a single .9.png or a
                        // pack name, and can tell from it what became available.
                        KeywordEvent keywordEvent = new KeywordEvent(fileName);
                        EventBus.getDefault().post(keywordEvent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Removing the name in finally lets a later call retry after any outcome,
                    // including the early size refusal.
                    downloadingFiles.remove(fileName);
                }

            }
        });

    }

    /**
     * 创建目录
     */
    private static String createDirectory(String path) throws IOException {
        // mkdirs returns false when the directory already exists, and createNewFile then does
        // nothing for that existing path; the absolute path is returned either way.
        File file = new File(path);
        if (!(file.mkdirs())) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }

    /**
     * 设置聊天气泡背景
     */
    public static boolean setBubbleBackground(View bg, boolean left, int bubbleId) {
        return setBubbleBackground(bg, left, bubbleId, false);
    }

    /**
     * 设置聊天气泡
     *
     * @param bg     聊天气泡背景
     * @param left   是否是左边的气泡
     * @param bubbleId 气泡的id
     * @return 是否设置成功
     */
    public static boolean setBubbleBackground(final View bg, final boolean left, int bubbleId, boolean loadFailed) {
        // A live cached entry is applied as a fresh drawable from its constant state, so each view
        // gets its own instance sharing the decoded bitmap. A cleared soft reference falls through
        // to the file.
        SoftReference<NinePatchDrawable> ref = drawableCache.get(bubbleId);
        if (ref != null && ref.get() != null) {
            NinePatchDrawable cached = ref.get();
            Drawable.ConstantState constantState = cached.getConstantState();
            if (constantState != null) {
                //每次取一份copy
                NinePatchDrawable copy = (NinePatchDrawable) constantState.newDrawable();
                if (copy != null) {
                    bg.setBackground(copy);
                    return true;
                }
            }
        }

        final File f = new File(StoragePaths.bubbleCacheDir + bubbleId + ".9.png");
        // When the file is missing, a placeholder is shown: img_load_failed when loadFailed is
        // set, otherwise the left or right default. A background download then starts, and the
        // KeywordEvent tells callers when the file arrives.
        if (!f.exists()) {
            if (loadFailed) {
                bg.setBackgroundResource(R.drawable.img_load_failed);
            } else {
                if (left) {
                    bg.setBackgroundResource(R.drawable.chat_bg_left);
                } else {
                    bg.setBackgroundResource(R.drawable.chat_bg_right);
                }
            }
            final int finalBubbleId = bubbleId;
            AsyncExecutor.submitTask(new Runnable() {
                @Override
                public void run() {
                    downloadBubble(finalBubbleId + ".9.png", StoragePaths.bubbleCacheDir);
                }
            });
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null) {
                //设置dpi
                if (densityDpi == 0) {
                    int dpi = AppEnv.getAppContext().getResources().getDisplayMetrics().densityDpi;
                    FriendiumLog.warn("---DisplayMetrics density=" + dpi);
                    densityDpi = dpi > 480 ? 480 : dpi;//dpi最大取480
                }
                bitmap.setDensity(densityDpi);
                NinePatchDrawable ninePatchDrawable = NinePatchHelper.createNinePatchDrawable(AppEnv.getAppContext().getResources(), bitmap, null, bubbleId);
                if (ninePatchDrawable != null) {
                    // The first decode caches the drawable and applies that instance itself; later
                    // calls get copies.
                    ref = new SoftReference<>(ninePatchDrawable);
                    drawableCache.put(bubbleId, ref);
                    bg.setBackground(ninePatchDrawable);
                    return true;
                }
            } else {//文件异常，气泡没加载出来要删除
                // A file that does not decode is deleted so the next call downloads it again; the
                // placeholder below is then shown and false returned.
                if (bubbleId > 0) {
                    File temp = new File(StoragePaths.bubbleCacheDir + bubbleId + ".9.png");
                    if (temp.exists()) {
                        temp.delete();
                    }
                }
            }
            if (loadFailed) {
                bg.setBackgroundResource(R.drawable.img_load_failed);
            } else {
                if (left) {
                    bg.setBackgroundResource(R.drawable.chat_bg_left);
                } else {
                    bg.setBackgroundResource(R.drawable.chat_bg_right);
                }
            }

        }
        return false;
    }
}
