package com.cyvabex.im.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.cyvabex.im.R;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Round avatars for the large icon of chat notifications. They are held in FrescoUtils' memory
 * cache under the conversation's BuddyPair, together with the URL each was made from; a changed
 * avatar or remark drops the URL so the next notification makes the avatar again.
 */
public class ContactNotificationUtils {

    private static final int USER = 0;
    private static final int GROUP = 1;

    /** The avatar URL each cached bitmap was made from, by conversation. */
    private static final ConcurrentHashMap<BuddyPair, String> avatarUrls = new ConcurrentHashMap<>();

    /** Runs off the main thread: may download the avatar. */
    public static Bitmap createAvatar(UserCache userCache) {
        if (userCache == null) {
            return null;
        }
        Bitmap source = null;
        if (userCache.getId() == 10000) {
            source = FrescoUtils.decodeRawBitmap(AppEnv.getAppContext(), R.drawable.robot_feedback_avatar);
        }
        return createAvatar(new BuddyPair(USER, userCache.getUuid()), userCache.getAvatar(), source,
                R.drawable.all_avatar_user_default);
    }

    /** Runs off the main thread: may download the avatar. */
    public static Bitmap createAvatar(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return null;
        }
        // As in FrescoUtils.loadGroupAvatar: groups of a type other than 0 keep their avatar URL in
        // the introduction; type 0 groups show the default group avatar here.
        String url = groupInfo.getGroupType() != 0 ? groupInfo.getIntroduction() : null;
        return createAvatar(new BuddyPair(GROUP, groupInfo.getGroupId()), url, null,
                R.drawable.all_avatar_group_default);
    }

    private static Bitmap createAvatar(BuddyPair pair, String url, Bitmap source, int defaultRes) {
        String key = url == null ? "" : url;
        Bitmap cached = FrescoUtils.getCachedBitmap(pair);
        if (cached != null && key.equals(avatarUrls.get(pair))) {
            return cached;
        }
        if (source == null && !TextUtils.isEmpty(url)) {
            source = loadBitmap(pair, url);
        }
        if (source == null) {
            source = defaultRes == R.drawable.all_avatar_group_default
                    ? FrescoUtils.getGroupDefaultAvatar()
                    : FrescoUtils.decodeRawBitmap(AppEnv.getAppContext(), defaultRes);
        }
        if (source == null) {
            return null;
        }
        Bitmap avatar = BitmapUtils.circleCrop(source, DisplayUtils.dpToPxDefault(48), 0);
        FrescoUtils.putCachedBitmap(pair, avatar);
        avatarUrls.put(pair, key);
        return avatar;
    }

    /** The image from Fresco's memory or disk cache, else downloaded into the app's cache folder. */
    private static Bitmap loadBitmap(BuddyPair pair, String url) {
        Bitmap bitmap = FrescoUtils.getCachedBitmap(url);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            File file = FrescoUtils.getCachedFile(url);
            if (file == null || !file.exists()) {
                File dir = new File(AppEnv.getAppContext().getCacheDir(), "notification_avatar");
                dir.mkdirs();
                file = new File(dir, pair.getBuddyType() + "_" + pair.getUuid());
                if (!DownloadUtils.downloadFile(url, file, 5000)) {
                    return null;
                }
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            FriendiumLog.error("ContactNotificationUtils loadBitmap " + e.getMessage());
            return null;
        }
    }

    /** Drops every held avatar (log-out). */
    public static void clearAll() {
        avatarUrls.clear();
        FrescoUtils.clearMemoryCache();
    }

    /** The user's name or relation changed: the held avatar is made again next time. */
    public static void clearNotification(long uin, String tag) {
        avatarUrls.remove(new BuddyPair(USER, uin));
    }

    /** The user's avatar is now the given URL. */
    public static void updateNotification(long uin, String avatar) {
        BuddyPair pair = new BuddyPair(USER, uin);
        if (!TextUtils.equals(avatarUrls.get(pair), avatar)) {
            avatarUrls.remove(pair);
        }
    }

    public static void updateRemark(long uin, String remark) {
        avatarUrls.remove(new BuddyPair(USER, uin));
    }

    public static void notifyAvatarChanged(long uin, String oldAvatar) {
        BuddyPair pair = new BuddyPair(USER, uin);
        if (TextUtils.equals(avatarUrls.get(pair), oldAvatar == null ? "" : oldAvatar)) {
            avatarUrls.remove(pair);
        }
    }
}
