/*
 * Static helpers for sticker packages. It keeps per-package download progress, counts and flags in
 * memory, and builds on-disk paths for package images and each sticker's png or gif. It also
 * unzips an imported package, converts between AnimeInfo.AnimeItem and Animemoji, and offers small
 * display and resource helpers. Every path is formed as getAnimeDir(id) + id + "/" + file name; a
 * sticker with no id gets a file name derived from its URL instead. The progress and count
 * accessors are synchronized on the class, while the flag accessors and isRecentCall are not.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AnimeUtils
{
    /**
     * The star also matches the empty string, which is why parseAnimeId checks for emptiness
     * separately.
     */
    private static Pattern numberPattern = Pattern.compile("[0-9]*");

    /**
     * Progress per package id; an id that was never set reads as 0 in getProgress.
     */
    private static Map<Long, Integer> progressById = new HashMap<Long, Integer>();
    private static Map<Long, Integer> countById = new HashMap<>();
    /**
     * A missing entry reads as false in isFlagged; clearFlags empties the whole map rather than
     * resetting one id.
     */
    private static Map<Long, Boolean> flagById = new HashMap<>();

    public static boolean isFlagged(long animeId){
        Boolean isFlagged = flagById.get(animeId);
        return isFlagged == null ? false : isFlagged;
    }

    public static void setFlagged(long animeId, boolean flagged){
        flagById.put(animeId, flagged);
    }

    public static void clearFlags(){
        flagById.clear();
    }

    public static synchronized void setProgress(long animeId, int progress)
    {
        progressById.put(animeId, progress);
    }

    /**
     * The parameter is boxed, but the lookup still finds entries that setCount stored under an
     * autoboxed long; a null id finds nothing and returns 0.
     */
    public static synchronized int getCount(Long animeId)
    {
        Integer count = countById.get(animeId);
        return count == null ? 0 : count;
    }

    public static synchronized void setCount(long animeId, int count)
    {
        countById.put(animeId, count);
    }

    public static synchronized int getProgress(long animeId)
    {
        Integer progress = progressById.get(animeId);
        return progress == null ? 0 : progress;
    }

    public static String getStoreRoot(long animeId)
    {
        return AnimemojiManager.getPackageZipPath(animeId);
    }

    public static String getAnimeDir(long animeId)
    {
        return AnimemojiManager.getPackageDir(animeId);
    }

    /**
     * No separator is added between the directory string and the id, so for id 12 the result is
     * getAnimeDir(12) + "12/banner.png".
     */
    public static String getBannerPath(long animeId)
    {
        return getAnimeDir(animeId) + animeId + "/" + "banner.png";
    }

    public static String getCoverPath(long animeId)
    {
        return getAnimeDir(animeId) + animeId + "/" + "cover.png";
    }

    public static String getChatIconPath(long animeId)
    {
        return getAnimeDir(animeId) + animeId + "/" + "chatIcon.png";
    }

    /**
     * A nonzero stickerId names the file directly, e.g. 12005 gives ".../12005.png". Otherwise the
     * thumbnail URL with "_small" removed is hashed. The name is minus the absolute hash, so it is
     * zero or negative and cannot clash with a positive id. This holds even for Integer.MIN_VALUE,
     * whose absolute value overflows back to itself.
     */
    public static String getStickerPngPath(long animeId, ExtStickeyMsg item)
    {
        if(item.stickerId != 0)
        {
            return getAnimeDir(animeId) + animeId + "/" + item.stickerId + ".png";
        }
        else
        {
            String url = item.thumbnailUrl;
            if(url.contains("_small")) url = url.replace("_small", "");
            int hash = - Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(url));
            return getAnimeDir(animeId) + animeId + "/" + hash + ".png";
        }
    }

    /**
     * Same scheme as getStickerPngPath, but the fallback hashes the item's gif URL with "_small"
     * removed.
     */
    public static String getItemPngPath(long animeId, AnimeInfo.AnimeItem item)
    {
        if(item.getId() != 0)
        {
            return getAnimeDir(animeId) + animeId + "/" + item.getId() + ".png";
        }
        else{
            String url = item.getGifUrl();
            if(url.contains("_small")) url = url.replace("_small", "");
            int hash = - Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(url));
            return getAnimeDir(animeId) + animeId + "/" + hash + ".png";
        }


    }

    /**
     * The gif counterpart of getStickerPngPath: the fallback strips "_original" from the sticker
     * URL before hashing, so a URL with and without that suffix maps to the same file.
     */
    public static String getStickerGifPath(long animeId, ExtStickeyMsg item)
    {
        if(item.stickerId != 0)
        {
            return getAnimeDir(animeId) + animeId + "/" + item.stickerId + ".gif";
        }
        else{
            String url = item.stickerUrl;
            if(url.contains("_original")) url = url.replace("_original", "");
            int hash = - Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(url));
            return getAnimeDir(animeId) + animeId + "/" + hash + ".gif";
        }
    }

    public static String getItemGifPath(long animeId, AnimeInfo.AnimeItem item)
    {
        if(item.getId() != 0)
        {
            return getAnimeDir(animeId) + animeId + "/" + item.getId() + ".gif";
        }
        else{
            String url = item.getGifUrl();
            if(url.contains("_original")) url = url.replace("_original", "");
            int hash = - Math.abs(com.facebook.common.util.HashCodeUtil.hashCode(url));
            return getAnimeDir(animeId) + animeId + "/" + hash + ".gif";
        }
    }

    /**
     * Only a strictly positive id names the file here. Otherwise the last URL segment is used
     * instead of a hash, e.g. ".../abc_original" becomes "abc" and the path ends in "12/abc.gif"
     * for package 12.
     */
    public static String getAnimemojiGifPath(long animeId, Animemoji item)
    {
        if(item.getId() > 0)
        {
            return getAnimeDir(animeId) + animeId + "/" + item.getId() + ".gif";
        }
        else{
            String url = item.getUrl();
            if(url.contains("_original")) url = url.replace("_original", "");
            if(TextUtils.isEmpty(url) == false) if(url.contains("/")) url = url.substring(url.lastIndexOf("/") + 1);
            return getAnimeDir(animeId) + animeId + "/" + url + ".gif";
        }
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale, so the tag for package 42 is
     * always "download_anime_42".
     */
    public static String getDownloadTag(long animeId)
    {
        return String.format(Locale.US, "download_anime_%d", animeId);
    }

    public static String getDownloadTagForType(long animeId, int type)
    {
        return String.format(Locale.US, "download_anime_%d_type_%d", animeId, type);
    }

    public static int toInt(AnimeInfo animeInfo)
    {
        return animeInfo.isCollected() ? 1 : 0;
    }

    /**
     * Takes the text before the first dot and accepts it only if it is all digits. "123.zip" gives
     * 123, while "cover.png" and ".hidden" (empty before the dot) give -1. A digit string beyond
     * int range throws NumberFormatException.
     */
    public static int parseAnimeId(String animeIdString)
    {
        animeIdString = animeIdString.split("\\.")[0];
        if(TextUtils.isEmpty(animeIdString) == false && numberPattern.matcher(animeIdString).matches() == true)
            return Integer.parseInt(animeIdString);
        return -1;
    }

    /**
     * Unzips the package into the shared package directory and then returns the largest numeric
     * entry name found there, not only names from this zip. It returns -1 if no name parses or the
     * path is empty or not a file, and 0 if the directory cannot be listed. Once the file exists,
     * the zip is deleted whether or not unzipping succeeded.
     */
    public static int importFile(long animeId, String filePath)
    {
        int id = -1;
        if(TextUtils.isEmpty(filePath) == false)
        {
            File file = new File(filePath);
            if(file.isFile() == true && file.exists() == true)
            {
                String animeDir = getAnimeDir(animeId);
                if (IOUtils.unzipFile(filePath, animeDir) == true)
                {
                    // File.list returns null when the path is not a directory or cannot be read.
                    if(new File(animeDir).list() == null)
                    {
                        return 0;
                    }
                    for (String name : new File(animeDir).list())
                    {
                        id = Math.max(id, parseAnimeId(name));
                    }
                }
                file.delete();
            }
        }
        return id;
    }

    /**
     * Adding 0.5 before truncating rounds to nearest, e.g. 10 dp at density 2.75 gives 27.5 + 0.5
     * = 28 px.
     */
    public static int dpToPx(float dp)
    {
        return (int)(dp * getDisplayMetrics(AppEnv.getAppContext()).density + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics(Context context){
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    public static String getStringRes(int resId){
        return AppEnv.getAppContext().getResources().getString(resId).toString();
    }

    private static long lastCheckTime = 0;
    /**
     * Returns true when called within 600 ms of the previous call. The timestamp is updated on
     * every call, so a steady stream of calls keeps returning true.
     */
    public static boolean isRecentCall(){
        long now = System.currentTimeMillis();
        boolean res = now - lastCheckTime <= 600;
        lastCheckTime = now;
        return res;
    }

    /**
     * The package id is the item id divided by 1000, e.g. 12005 belongs to package 12;
     * non-positive ids map to package 0.
     */
    public static Animemoji toAnimemoji(AnimeInfo.AnimeItem item){
        long animeId = item.getId() > 0 ? item.getId() / 1000 : 0;
        return buildAnimemoji(animeId, item);
    }

    /**
     * If the gif already exists on disk, the result points at the local file and carries gif and
     * png paths. Otherwise it is built from the remote gif and full URLs. The png path uses the id
     * divided by 1000, not the animeId argument.
     */
    public static Animemoji buildAnimemoji(long animeId, AnimeInfo.AnimeItem animeItem){
        Animemoji result;
        if(animeItem == null){
            return null;
        }
        String path = getItemGifPath(animeId, animeItem);
        File file = new File(path);
        String shortcut = animeItem.getId() + "";
        if(file.isFile() && file.exists()){
            result = new Animemoji(shortcut, file.getAbsolutePath());
            result.setId(animeItem.getId());
            result.setPid(animeId);
            result.setGifPath(path);
            result.setUrl(animeItem.getUrl());
            result.setThumbPath(animeItem.getGifUrl());
            result.setPngPath(getItemPngPath(animeItem.getId()/1000, animeItem));
            result.setType(animeItem.getType());
            result.setWidth(animeItem.getWidth());
            result.setHeight(animeItem.getHeight());
            result.setStatus(animeItem.getStatus());
        }
        else{
            result = new Animemoji(shortcut, animeItem.getGifUrl(), animeItem.getUrl());
            result.setId(animeItem.getId());
            result.setPid(animeId);
            result.setType(animeItem.getType());
            result.setWidth(animeItem.getWidth());
            result.setHeight(animeItem.getHeight());
            result.setStatus(animeItem.getStatus());
        }
        return result;
    }

    /**
     * Reverses buildAnimemoji's field mapping: thumbPath goes back into gifUrl. Local gif and png
     * paths are not carried over.
     */
    public static AnimeInfo.AnimeItem toAnimeItem(Animemoji animemoji){
        if (animemoji == null) {
            return null;
        }
        AnimeInfo.AnimeItem animeItem = new AnimeInfo.AnimeItem();
        animeItem.setId(animemoji.getId());
        animeItem.setGifUrl(animemoji.getThumbPath());
        animeItem.setUrl(animemoji.getUrl());
        animeItem.setType(animemoji.getType());
        animeItem.setWidth(animemoji.getWidth());
        animeItem.setHeight(animemoji.getHeight());
        animeItem.setStatus(animemoji.getStatus());

        return animeItem;
    }

    /**
     * Counts underscore-separated entries, e.g. "a_b_c" gives 3. Trailing empty pieces are dropped
     * by split, so "a_b_" gives 2.
     */
    public static int getRecentEmojiCount(){
        String recentEmoji = PreferenceUtils.getUserString("key_user_emoji_recent", "");
        if(TextUtils.isEmpty(recentEmoji)){
            return 0;
        }
        String[] emojis = recentEmoji.split("_");
        return emojis.length;
    }

    private static String updateTimeKey = "anime_update_time_stamp";
}
