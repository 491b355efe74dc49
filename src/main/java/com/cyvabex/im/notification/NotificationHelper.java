/*
 * Builds and posts Android chat notifications, keeping one NotificationData per conversation in
 * two static maps keyed by target id, one for single chats and one for groups. Online messages and
 * offline batches first pass shouldIgnore. A background AsyncTask then merges them into the cached
 * entry and loads an avatar and preview files. On completion it picks a channel and posts through
 * showForced and getNotificationBuilder. After each post the highest sequence and timestamp are
 * persisted, and shouldIgnore compares later messages against them so nothing is notified twice.
 * Other entry points re-post, trim, cancel or clear entries, post plain banner notifications, and
 * create or delete the notification channels.
 */
package com.cyvabex.im.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.offline.OfflinePushHandler;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.UnicodeDetector;
import com.cyvabex.im.voip.VoipNotificationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationHelper {
    /**
     * Cached notification state for single chats, conversation type 0, keyed by target id. Entries
     * are read and replaced inside AsyncTask background work and removed by other entry points,
     * which ConcurrentHashMap allows without outside locking. The NotificationData objects
     * themselves are changed in place, for example by removeMessages and showAll.
     */
    private static ConcurrentHashMap<Long, NotificationData> userNotifications = new ConcurrentHashMap<>();
    /**
     * Same structure for group chats, conversation type 1. removeNotification, dismissNotification
     * and removeMessages choose between the two maps by buddyType, and a type other than 0 or 1
     * touches neither map.
     */
    private static ConcurrentHashMap<Long, NotificationData> groupNotifications = new ConcurrentHashMap<>();

    /**
     * Posts with force set to false, so both the login check and the account notification switch
     * apply. showOfflineMessages, showAll, dismissNotification and removeMessages all post through
     * here.
     */
    public static void show(Context context, NotificationData data) {
        showForced(context, data, false);
    }

    /**
     * Posts one conversation notification. A logged-in account with a non-empty first name is
     * required even when force is true; force bypasses only the notification switch. Null data
     * does nothing. Building, posting and persisting all run in one try block, so a failure
     * anywhere is logged and also skips saveSeqAndTimestamp, leaving the dedupe markers where they
     * were.
     */
    public static void showForced(Context context, NotificationData data, boolean force) {
        FriendiumLog.debug("Notification  show");
        // 如果没有登陆账号不通知
        if (!AccountManager3.getInstance().isLoggedIn() ||
                TextUtils.isEmpty(AccountManager3.getInstance().getFirstName())) {
            FriendiumLog.debug("Notification  show  没有账号，不通知");
            return;
        }

        // 通知开关关闭，不通知
        if (!AccountManager3.getInstance().isNotificationOn() && !force) {
            FriendiumLog.debug("Notification  show  通知开关关闭，不通知");
            return;
        }
        if (data != null) {
            try {
                // getNotificationBuilder also creates or updates the channel named in data's title
                // through createChannel, so the channel exists before the notification is built
                // and posted.
                NotificationCompat.Builder builder = getNotificationBuilder(data);
                Notification notification = builder.build();
                // The device badge call is made only for a positive count. The builders store -1
                // when the unread map holds no positive count for the conversation, and that value
                // skips it.
                if (AppUtils.isXiaomi() && data.getBadgeCount() > 0) {
                    BadgeUtils.setXiaomiBadge(notification, data.getBadgeCount());
                }
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The tag is the conversation type and the id is the target id cast to int,
                // because buildData and buildGroupData store those values in buddyType and
                // targetId. removeNotification and dismissNotification cancel with the same tag
                // and id pair. Change one side and the other can no longer remove this
                // notification.
                manager.notify("" + data.getBuddyType(), (int) data.getTargetId(), notification);
                FriendiumLog.debug("Notification  show   , uuid = " + data.getTargetId());

                // Runs only after notify returned. From here on shouldIgnore rejects any message
                // of this conversation with a sequence at or below the highest one just posted. It
                // also rejects any message in any conversation with a timestamp at or below the
                // newest posted timestamp.
                saveSeqAndTimestamp(data);
            }catch (Throwable e){
                FriendiumLog.error("Notification ConcurrentModificationException = " +e.getMessage());
            }
        }
    }

    /**
     * 在线通知
     * */
    public static void showChatMessage(final Context context, final ChatMessage chatMessage) {
        // Entry point for a message received while online. A null message or no logged-in account
        // ends here. Vendor push is stopped before the switch check, so it stops even if the
        // message is then dropped. With the notification switch off, only a message whose
        // retryCount is 4 continues. Filtering runs on the calling thread; the merge, avatar and
        // image work runs on the default pool, and the post happens in onPostExecute.
        if (chatMessage == null) {
            return;
        }
        // 如果没有登陆账号不通知
        if (!AccountManager3.getInstance().isLoggedIn()) {
            FriendiumLog.debug("Notification  ignore   没有账号，不通知");
            return;
        }

        OfflinePushHandler.stopVendorPush(context);

        // 通知开关关闭，不通知
        if (!AccountManager3.getInstance().isNotificationOn()) {
            if (chatMessage.retryCount != 4){
                FriendiumLog.debug("Notification  ignore   通知开关关闭，不通知");
                return;
            }
        }

        // shouldIgnore reads the persisted markers now, but they advance only after a post. Two
        // copies arriving before the first post both pass, and dedupeMessages later drops the
        // second by chat id.
        if (shouldIgnore(chatMessage)) return;

        // A raw AsyncTask: doInBackground builds the NotificationData off the main thread and its
        // return value is handed to onPostExecute, which posts it on the main thread.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadNotificationData(objects);
            }
            @Override
            protected void onPostExecute(Object object) {
                showNotification((NotificationData)object);
            }

            // Looks up the cached entry in the map for the conversation type and creates it with
            // buildData when absent. For an existing entry the messages are copied into a new
            // list. The first element is dropped when there are already 5 or more, the new message
            // is appended, and the result is deduplicated and sorted before it replaces the old
            // list. Example: 5 cached plus 1 new gives 5. A list made longer by an offline merge
            // loses only one entry, so it stays longer.
            protected NotificationData loadNotificationData(Object... params) {
                NotificationData info = null;
                if (chatMessage.getConversationType() == 1) {
                    info = groupNotifications.get(chatMessage.getTargetId());
                    if (info == null) {
                        info = buildData(context, chatMessage);
                    } else {
                        List<ChatMessage> chatMessages = new ArrayList<>();
                        chatMessages.addAll(info.getMessages());
                        if (chatMessages.size() >= 5) {
                            chatMessages.remove(0);
                        }
                        chatMessages.add(chatMessage);

                        // Dedup runs after the trim, so if the new message repeats a cached chat
                        // id the list shrinks: with 5 cached, the first is dropped, the duplicate
                        // is appended and then removed, leaving 4.
                        dedupeMessages(chatMessages);
                        info.setMessages(chatMessages);
                        Integer unread = null;
                        // The badge mirrors ChatManager's unread count for this type and target. A
                        // missing or non-positive count is stored as -1, which
                        // getNotificationBuilder reads as a signal to fall back to the number of
                        // cached messages.
                        unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(chatMessage.getConversationType(), chatMessage.getTargetId()));
                        if (unread != null && unread > 0) {
                            info.setBadgeCount(unread);
                        } else {
                            info.setBadgeCount(-1);
                        }
                    }
                    // The put runs for both new and existing entries, so a freshly built entry is
                    // cached before it is posted.
                    groupNotifications.put(chatMessage.getTargetId(), info);
                } else if (chatMessage.getConversationType() == 0) {
                    info = userNotifications.get(chatMessage.getTargetId());
                    if (info == null) {
                        info = buildData(context, chatMessage);
                    } else {
                        List<ChatMessage> chatMessages = new ArrayList<>();
                        chatMessages.addAll(info.getMessages());
                        if (chatMessages.size() >= 5) {
                            chatMessages.remove(0);
                        }
                        chatMessages.add(chatMessage);

                        dedupeMessages(chatMessages);
                        info.setMessages(chatMessages);
                        Integer unread = null;
                        unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(chatMessage.getConversationType(), chatMessage.getTargetId()));
                        if (unread != null && unread > 0) {
                            info.setBadgeCount(unread);
                        } else {
                            info.setBadgeCount(-1);
                        }
                    }
                    userNotifications.put(chatMessage.getTargetId(), info);
                }

                //设置头像
                if (info.getBuddyType() == 0) {
                    // The avatar is chosen by conversation type, which is stored in buddyType.
                    // Single chats look up the user and groups look up the group, both by the
                    // target id stored in targetId.
                    UserCache userCache = UserCacheManager.getOrFetch(info.getTargetId());
                    Log.w("AvatarTest", " userCache == " + (userCache == null));
                    if (userCache != null) {
                        // Unlike the group branch, the result is stored even when it is null;
                        // getNotificationBuilder later puts the default user avatar in place of a
                        // null icon. A lookup that returns no user leaves any icon from an earlier
                        // message in place.
                        info.setLargeIcon(ContactNotificationUtils.createAvatar(userCache));
                    }
                } else {
                    GroupInfo groupInfo = GroupCacheManager.INSTANCE.resolveGroupInfo(info.getTargetId());
                    if (groupInfo != null) {
                        Bitmap icon = ContactNotificationUtils.createAvatar(groupInfo);
                        // A null group avatar keeps the previous icon, or leaves it null so
                        // getNotificationBuilder uses the default group avatar.
                        if (icon != null) {
                            info.setLargeIcon(icon);
                        }
                    }
                }

                // Preview files must exist before the post, because getNotificationBuilder
                // attaches a preview only when the file exists and is non-empty. Writing them here
                // also keeps any downloads off the main thread.
                initImages(info);
                return info;
            }

            // Called from onPostExecute on the main thread. The channel is chosen at this moment,
            // so it reflects whether the chat screen is visible now rather than when the message
            // arrived.
            protected void showNotification(NotificationData notificationData) {
                super.onPostExecute(notificationData);

                applyChannelSettings(notificationData, false);
                // force is true because the switch was already checked before the task started;
                // when the switch was off, only a retryCount of 4 got past that check.
                NotificationHelper.showForced(context, notificationData,true);
            }
        });
    }


    /**
     * 离线消息通知
     * */
    public static void showOfflineMessages(final Context context, final int buddyType, final long targetId, final List<ChatMessage> chatMessages, final long maxSeq) {
        // 如果没有登陆账号不通知
        if (!AccountManager3.getInstance().isLoggedIn()) {
            // Without an account nothing happens, not even stopping vendor push.
            return;
        }

        OfflinePushHandler.stopVendorPush(context);

        // 通知开关关闭，不通知
        if (!AccountManager3.getInstance().isNotificationOn()) {
            return;
        }
        // Keeps the messages that pass shouldIgnore and whose sequence is above maxSeq. Example:
        // maxSeq 10 with sequences 9, 11 and 12 keeps 11 and 12. If nothing survives, no task is
        // scheduled. The list is final so the background task can read it.
        final List<ChatMessage> filtered = new ArrayList<>();
        for (ChatMessage chatMessage : chatMessages) {
            if (shouldIgnore(chatMessage))
                continue;
            if (chatMessage.getSequence() > maxSeq) {
                filtered.add(chatMessage);
            }
        }

        if (filtered.isEmpty()) {
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadNotificationData(objects);
            }
            @Override
            protected void onPostExecute(Object object) {
                showNotification((NotificationData)object);
            }

            // Same merge as the online path, with two differences. New entries come from
            // buildGroupData for both conversation types. The merged list is not trimmed, so every
            // filtered message is appended before deduplication and sorting.
            protected NotificationData loadNotificationData(Object... params) {
                NotificationData info = null;
                if (buddyType == 1) {
                    info = groupNotifications.get(targetId);
                    if (info == null) {
                        info = buildGroupData(context, buddyType, targetId, filtered);
                    } else {
                        List<ChatMessage> chatMessages = new ArrayList<>();
                        chatMessages.addAll(info.getMessages());
                        chatMessages.addAll(filtered);

                        dedupeMessages(chatMessages);
                        info.setMessages(chatMessages);
                        Integer unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(buddyType, targetId));
                        if (unread != null && unread > 0) {
                            info.setBadgeCount(unread);
                        } else {
                            info.setBadgeCount(-1);
                        }
                    }
                    groupNotifications.put(targetId, info);
                } else if (buddyType == 0) {
                    info = userNotifications.get(targetId);
                    if (info == null) {
                        info = buildGroupData(context, buddyType, targetId, filtered);
                    } else {
                        List<ChatMessage> chatMessages = new ArrayList<>();
                        chatMessages.addAll(info.getMessages());
                        chatMessages.addAll(filtered);

                        dedupeMessages(chatMessages);
                        info.setMessages(chatMessages);
                        Integer unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(buddyType, targetId));
                        if (unread != null && unread > 0) {
                            info.setBadgeCount(unread);
                        } else {
                            info.setBadgeCount(-1);
                        }
                    }
                    userNotifications.put(targetId, info);
                }

                //设置头像
                if (info.getBuddyType() == 0) {
                    UserCache userCache = UserCacheManager.getOrFetch(info.getTargetId());
                    Log.w("AvatarTest", " userCache == " + (userCache == null));
                    if (userCache != null) {
                        info.setLargeIcon(ContactNotificationUtils.createAvatar(userCache));
                    }
                } else {
                    GroupInfo groupInfo = GroupCacheManager.INSTANCE.resolveGroupInfo(info.getTargetId());
                    if (groupInfo != null) {
                        Bitmap icon = ContactNotificationUtils.createAvatar(groupInfo);
                        if (icon != null) {
                            info.setLargeIcon(icon);
                        }
                    }
                }

                initImages(info);
                return info;
            }

            protected void showNotification(NotificationData notificationData) {
                super.onPostExecute(notificationData);

                applyChannelSettings(notificationData, false);
                // Uses show rather than showForced, so the login and notification switch are
                // checked again at post time. If the switch was turned off while the task ran, the
                // entry stays cached but is not posted.
                NotificationHelper.show(context, notificationData);
            }
        });
    }


    /**
     * Posts a banner for a flow message, first as text and then with an image downloaded from its
     * url. It requires a non-null message, a logged-in account with a first name, and the
     * notification switch on. Each download callback posts under the same id, so each post
     * replaces the previous one. Whichever callback runs last decides whether the image is shown;
     * onStart and onFinish post without it.
     */
    public static void showFlowNotify(final MiliaoMessageCommon.MsgFlowNotify data, final Intent intent) {
        if (data == null) {
            return;
        }
        // 如果没有登陆账号不通知
        if (!AccountManager3.getInstance().isLoggedIn() ||
                TextUtils.isEmpty(AccountManager3.getInstance().getFirstName())) {
            FriendiumLog.debug("Notification  show  没有账号，不通知");
            return;
        }

        // 通知开关关闭，不通知
        if (!AccountManager3.getInstance().isNotificationOn()) {
            FriendiumLog.debug("Notification  show  通知开关关闭，不通知");
            return;
        }

        final long now = System.currentTimeMillis();
        // The id is msgId plus the current time, truncated to int, so a repeat of the same message
        // usually gets a new id instead of replacing the earlier banner.
        final int notifId = (int) (data.getMsgId() + now);
        // The cache file name and the download key use the same msgId and time, so a repeat of the
        // same message at a later time uses a different file and key.
        final String notificationPath = StoragePaths.imageCacheDir + "notification_" + data.getMsgId() + "_" + now;
        AppEnv.getCacheManager().downloadFile(data.getMsgId() + "_" + now, data.getUrl(), notificationPath, new DownloadTask() {
            @Override
            public void onStart() {
                NotificationHelper.postNotification(notifId, data.getTitle(), data.getContent(), null, intent);
            }
            @Override
            public void onProgress(long current, long total) {}
            @Override
            public void onComplete(String path) {
                // Reads only the bounds first, then picks a sample size that brings the longer
                // side down to about 4000 pixels: ceil(longer / 4000) when the longer side exceeds
                // 4000. Example: 9000 by 3000 gives (9000 + 3999) / 4000 = 3. Square images take
                // the first branch. If the bounds cannot be read, the sizes are not positive and
                // the scale stays 1.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                opts.inJustDecodeBounds = false;
                int scale = 1;
                int MAX_SCALE = 4000;
                if (opts.outWidth >= opts.outHeight && opts.outWidth > MAX_SCALE) {
                    scale = (opts.outWidth + MAX_SCALE - 1) / MAX_SCALE;
                } else if (opts.outHeight >= opts.outWidth && opts.outHeight > MAX_SCALE) {
                    scale = (opts.outHeight + MAX_SCALE - 1) / MAX_SCALE;
                }
                opts.inSampleSize = scale > 0 ? scale : 1;
                Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
                // A null bitmap from a failed decode is passed on as is; postNotification then
                // uses the standard text layout.
                NotificationHelper.postNotification(notifId, data.getTitle(), data.getContent(), bitmap, intent);
            }
            @Override
            public void onFinish() {
                NotificationHelper.postNotification(notifId, data.getTitle(), data.getContent(), null, intent);
            }
        });
    }

    /**
     * The id is the current time in milliseconds truncated to int, so separate calls add separate
     * banners rather than replacing one.
     */
    public static void showSimple(String title, String content, Intent intent) {
        postNotification((int) System.currentTimeMillis(), title, content, null, intent);
    }

    /**
     * Posts a plain banner on channel 10006 when the chat screen is visible and on 10005
     * otherwise, the ids createChannels creates. Title and text are wrapped for the app language's
     * direction. With a usable bitmap the notification gets custom collapsed, heads-up and
     * expanded layouts; without one it uses the standard text layout. It posts with no tag, so it
     * never replaces a tagged chat notification that has the same number.
     */
    public static void postNotification(int notifId, String tickerTitle, String content, Bitmap bitmap, Intent intent) {
        boolean isRTL = LocaleUtils.isRtlLanguage(AppEnv.languageSetting);
        if (isRTL) {
            tickerTitle = BidiUtils.wrapBidi(tickerTitle, 1);
            content = BidiUtils.wrapBidi(content, 1);
        } else {
            tickerTitle = BidiUtils.wrapBidi(tickerTitle, 0);
            content = BidiUtils.wrapBidi(content, 0);
        }

        boolean isChatVisible = AppEnv.isChatVisible();

        PendingIntent pendingIntent = null;
        if (intent != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                intent.putExtra("extra_notif_key", notifId);
            }
            // All banners use request code 0 with FLAG_UPDATE_CURRENT. Intents that are equal
            // under Intent.filterEquals therefore share one PendingIntent, and the latest call
            // replaces its extras. A null intent leaves no content intent at all.
            pendingIntent = PendingIntent.getActivity(AppEnv.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppEnv.getAppContext(),
                isChatVisible ? "10006" : "10005");
        builder.setContentTitle(tickerTitle);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setTicker(content);
        builder.setChannelId(isChatVisible ? "10006" : "10005");
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setWhen(System.currentTimeMillis());
        builder.setColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue));

        if (bitmap != null && !bitmap.isRecycled()) {
            // The expanded view uses the main layout, and the collapsed and heads-up views use the
            // small one. Both show the same title, text, bitmap and app name and open the same
            // PendingIntent from their root view.
            RemoteViews mainNotification = new RemoteViews(AppEnv.getAppContext().getPackageName(),
                    R.layout.notification_main_layout);
            mainNotification.setTextViewText(R.id.main_title, tickerTitle);
            mainNotification.setTextViewText(R.id.main_content, content);
            mainNotification.setImageViewBitmap(R.id.main_img, bitmap);
            mainNotification.setImageViewResource(R.id.main_logo, R.drawable.notification_logo_blue);
            mainNotification.setTextViewText(R.id.main_friendium, AppEnv.getAppContext().getString(R.string.app_name));
            mainNotification.setOnClickPendingIntent(R.id.main_root, pendingIntent);

            RemoteViews smallNotification = new RemoteViews(AppEnv.getAppContext().getPackageName(),
                    R.layout.notification_small_layout);
            smallNotification.setTextViewText(R.id.small_title, tickerTitle);
            smallNotification.setTextViewText(R.id.small_content, content);
            smallNotification.setImageViewBitmap(R.id.small_img, bitmap);
            smallNotification.setImageViewResource(R.id.small_logo, R.drawable.notification_logo_blue);
            smallNotification.setTextViewText(R.id.small_friendium, AppEnv.getAppContext().getString(R.string.app_name));
            smallNotification.setOnClickPendingIntent(R.id.small_root, pendingIntent);

            builder.setCustomHeadsUpContentView(smallNotification);
            builder.setCustomBigContentView(mainNotification);
            builder.setContent(smallNotification);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_logo);
        } else {
            builder.setSmallIcon(R.drawable.notification_logo_png);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notifId, notification);
    }

    /**
     * 将所有的消息都进行一次通知
     */
    public static void showAll() {
        // 如果没有登陆账号不通知
        if (!AccountManager3.getInstance().isLoggedIn() ||
                TextUtils.isEmpty(AccountManager3.getInstance().getFirstName())) {
            return;
        }

        // 通知开关关闭，不通知
        if (!AccountManager3.getInstance().isNotificationOn()) {
            return;
        }

        // Re-posts every cached entry without sound. silent is set first so applyChannelSettings
        // picks channel 10006, then cleared after the post so the next real message alerts again.
        // show repeats the account checks, so the checks above only spare the loop.
        Collection<NotificationData> datas = userNotifications.values();
        for (NotificationData data : datas) {
            data.setSilent(true);
            applyChannelSettings(data, false);
            NotificationHelper.show(AppEnv.getAppContext(), data);
            data.setSilent(false);
        }

        datas = groupNotifications.values();
        for (NotificationData data : datas) {
            data.setSilent(true);
            applyChannelSettings(data, false);
            NotificationHelper.show(AppEnv.getAppContext(), data);
            data.setSilent(false);
        }
    }

    /**
     * 删除会话的通知
     */
    public static void removeNotification(int buddyType, long uin) {
        // Drops the cached entry and cancels the posted notification with the same type tag and
        // int id that showForced used. A buddyType other than 0 or 1 leaves both maps alone but
        // still cancels under that tag. The persisted sequence and timestamp are kept, so messages
        // already notified stay filtered.
        if (buddyType == 0) {
            userNotifications.remove(uin);
        } else if (buddyType == 1) {
            groupNotifications.remove(uin);
        }

        NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("" + buddyType, (int) uin);
    }

    public static void cancelNotification(int notificationId) {
        // Cancels an untagged notification, such as one posted by postNotification or showSimple.
        // Tagged conversation notifications with the same number are not affected.
        NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    public static void dismissNotification(final int buddyType, final long uin) {
        NotificationData notificationData = null;
        // Removes the cached entry, posts it once more, then cancels it 500 ms later on the app
        // Handler. With no cached entry, nothing is posted or cancelled. Because show repeats the
        // login and switch checks, the re-post can be skipped while the delayed cancel still runs.
        // The next message for this conversation starts a fresh entry through buildData.
        if (buddyType == 0) {
            notificationData = userNotifications.remove(uin);
        } else if (buddyType == 1) {
            notificationData = groupNotifications.remove(uin);
        }
        if (notificationData != null) {
            NotificationHelper.show(AppEnv.getAppContext(), notificationData);
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel("" + buddyType, (int) uin);
                }
            }, 500);
        }
    }

    /**
     * 删除所有的通知
     */
    public static void clearAll() {
        // Empties both caches and cancels every notification of the app, conversation and banner
        // alike, then stops vendor push. The persisted dedupe markers are not reset.
        userNotifications.clear();
        groupNotifications.clear();

        NotificationManager manager = (NotificationManager) AppEnv
                .getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
        OfflinePushHandler.stopVendorPush(AppEnv.getAppContext());
    }

    /**
     * 删除channel
     */
    public static void deleteChannels() {
        // Removes the two chat channels, two further channel ids and the channel group named after
        // the current account uuid. It must run before the account changes, because the group id
        // is read from AccountManager3 at this moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel("10005");
                notificationManager.deleteNotificationChannel("10006");
                notificationManager.deleteNotificationChannel("10011");
                notificationManager.deleteNotificationChannel("10010");

                notificationManager.deleteNotificationChannelGroup(""+AccountManager3.getInstance().getUuid());
            }
        }
    }

    /**
     * 创建channel组
     */
    public static void createChannels() {
        // On API 26 and later with a logged-in account, creates the account's channel group, the
        // two chat channels, and the call channels through VoipNotificationUtils. 10006 has
        // default importance and no sound; 10005 has high importance and the default notification
        // sound. Both vibrate with a 0 ms delay, 150 on, 200 off, 150 on, and flash green. The
        // platform keeps the importance and sound an id had when first created, so later changes
        // here do not reach channels that already exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AccountManager3.getInstance().isLoggedIn()) {
            String groupId = ""+AccountManager3.getInstance().getUuid();
            String name = AccountManager3.getInstance().getEncodedName();
            NotificationChannel generalChannel = new NotificationChannel(
                    "10006",
                    AppEnv.getAppContext().getString(R.string.friendium_general_notifications),
                    NotificationManager.IMPORTANCE_DEFAULT);

            generalChannel.enableLights(true);
            generalChannel.setLightColor(Color.GREEN);
            generalChannel.setSound(null, null);
            generalChannel.enableVibration(true);
            generalChannel.setVibrationPattern(new long[]{0, 150, 200, 150});
            generalChannel.setGroup(groupId);

            NotificationChannel alertChannel = new NotificationChannel(
                    "10005",
                    AppEnv.getAppContext().getString(R.string.friendium_message_notifications),
                    NotificationManager.IMPORTANCE_HIGH);
            alertChannel.enableLights(true);
            alertChannel.setLightColor(Color.GREEN);
            AudioAttributes.Builder attrs = new AudioAttributes.Builder();
            attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            alertChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs.build());
            alertChannel.enableVibration(true);
            alertChannel.setVibrationPattern(new long[]{0, 150, 200, 150});

            alertChannel.setGroup(groupId);

            NotificationManager notificationManager = (NotificationManager)
                    AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The group is created before the channels that point to it through setGroup.
                NotificationChannelGroup group = new NotificationChannelGroup(groupId, name);
                notificationManager.createNotificationChannelGroup(group);

                notificationManager.createNotificationChannel(generalChannel);
                notificationManager.createNotificationChannel(alertChannel);
            }

            VoipNotificationUtils.INSTANCE.createIncomingChannel();
            VoipNotificationUtils.INSTANCE.createMissedCallChannel();

        }
    }

    public static void dismissAllViewOnly() {
        // Removes every notification from the screen but leaves both caches, so a later showAll
        // can post the same conversations again.
        FriendiumLog.warn("notificationTest  dismissAllViewOnly!!!!!!!!");
        NotificationManager manager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancelAll();
    }

    /**
     * 删除通知
     * @param buddyType 会话类型
     * @param seqList 删除的消息的seq列表
     */
    public static void removeMessages(int buddyType, long uin, List<Long> seqList) {
        // Removes the messages with the given sequences from a conversation's cached notification.
        // Vendor push stops before the empty-list check. The cached list is edited in place
        // through its iterator. Example: cached sequences 5, 6 and 7 with seqList [6] re-posts 5
        // and 7; seqList [5, 6, 7] empties the list and removes the notification. When nothing
        // matches, nothing is re-posted.
        OfflinePushHandler.stopVendorPush(AppEnv.getAppContext());
        if (seqList == null || seqList.isEmpty()) {
            return;
        }
        boolean removed = false;
        if (buddyType == 0) {
            if (userNotifications.containsKey(uin)) {
                NotificationData notificationData = userNotifications.get(uin);
                if (notificationData != null) {
                    List<ChatMessage> chatMessages = notificationData.getMessages();
                    Iterator<ChatMessage> iterator = chatMessages.iterator();
                    while (iterator.hasNext()) {
                        ChatMessage message = iterator.next();
                        if (seqList.contains(message.getSequence())) {
                            iterator.remove();
                            removed = true;
                        }
                    }

                    if (removed) {
                        if (chatMessages.isEmpty()) {
                            removeNotification(buddyType, uin);
                        } else {
                            notificationData.setMessages(chatMessages);
                            userNotifications.put(uin, notificationData);
                            // ignoreSilent true selects channel 10006, so the shortened
                            // notification is updated without sound. The account switch still
                            // applies through show.
                            applyChannelSettings(notificationData, true);
                            NotificationHelper.show(AppEnv.getAppContext(), notificationData);
                        }
                    }
                }
            }
        } else if (buddyType == 1) {
            if (groupNotifications.containsKey(uin)) {
                NotificationData notificationData = groupNotifications.get(uin);
                if (notificationData != null) {
                    List<ChatMessage> chatMessages = notificationData.getMessages();
                    Iterator<ChatMessage> iterator = chatMessages.iterator();
                    while (iterator.hasNext()) {
                        ChatMessage message = iterator.next();
                        if (seqList.contains(message.getSequence())) {
                            iterator.remove();
                            removed = true;
                        }
                    }

                    if (removed) {
                        if (chatMessages.isEmpty()) {
                            removeNotification(buddyType, uin);
                        } else {
                            notificationData.setMessages(chatMessages);
                            groupNotifications.put(uin, notificationData);
                            applyChannelSettings(notificationData, true);
                            NotificationHelper.show(AppEnv.getAppContext(), notificationData);
                        }
                    }
                }
            }
        }
    }

    private static void applyChannelSettings(NotificationData data, boolean ignoreSilent) {
        // Stores the channel choice in data's title and content: the title holds the channel id
        // and the content holds the channel's display name. createChannel and the builder read
        // them back, and the content is also the participant of the car unread conversation; the
        // visible title comes from summary instead. The soundless channel 10006 is chosen when the
        // chat screen is visible, when ignoreSilent is true or when the entry is silent; otherwise
        // 10005 is chosen.
        if (data == null) {
            return;
        }

        if (AppEnv.isChatVisible() || ignoreSilent || data.isSilent()) {
            data.setTitle("10006");
            data.setContent(AppEnv.getAppContext().getString(R.string.friendium_general_notifications));
        } else {
            data.setTitle("10005");
            data.setContent(AppEnv.getAppContext().getString(R.string.friendium_message_notifications));
        }
    }

    private static void saveSeqAndTimestamp(NotificationData data) {
        //判断上一次的seq和时间戳
        long seq = PreferenceUtils.getUserLong("key_notification_seq_" + data.getBuddyType() + "_" + data.getTargetId(), 0L);
        long timestamp = PreferenceUtils.getUserLong("key_notification_timestamp_", 0L);
        for (ChatMessage message : data.getMessages()) {
            if (message.getSequence() > seq)
                seq = message.getSequence();

            if (message.getTimestamp() > timestamp)
                timestamp = message.getTimestamp();
        }
        // The key must match the one read in shouldIgnore. buddyType holds the conversation type and
        // targetId holds the target id, so both build "key_notification_seq_<type>_<target>". For
        // example, group 42 gives "key_notification_seq_1_42".
        PreferenceUtils.setUserLong("key_notification_seq_" + data.getBuddyType() + "_" + data.getTargetId(), seq);
        PreferenceUtils.setUserLong("key_notification_timestamp_", timestamp);
    }

    /**
     * Returns true for a message that must not raise a notification. The identity checks run
     * first, then the persisted markers, then the cached user. It drops messages sent by the
     * account itself and single chats with a positive local id other than the account's uuid. It
     * also drops sysMsgType 1, single-chat type 99 messages except from target 10000, and type 1
     * messages whose banner extra has type 3.
     */
    private static boolean shouldIgnore(ChatMessage chatMessage) {

        // 自己发给自己的消息不进行通知
        if (chatMessage.getSenderId() == AccountManager3.getInstance().getUuid()) {
            FriendiumLog.debug("Notification  ignore   自己发给自己的消息不通知");
            return true;
        }

        // 不是发给自己的单聊不通知
        if (chatMessage.getConversationType() == 0 &&
                chatMessage.getLocalId() > 0 &&
                chatMessage.getLocalId() != AccountManager3.getInstance().getUuid()) {
            FriendiumLog.debug("Notification  ignore   不是发给自己的消息不通知");
            return true;
        }

        // 系统消息不进行通知
        if (chatMessage.getSysMsgType() == 1) {
            FriendiumLog.debug("Notification  ignore   getSysMsgType == 1");
            return true;
        }

        // 非10000号的单聊系统通知不弹出
        if (chatMessage.getMessageType() == 99 &&
                chatMessage.getConversationType() == 0) {
            if (chatMessage.getTargetId() != 10000) {
                FriendiumLog.debug("Notification  ignore   非10000号的单聊系统通知不弹出");
                return true;
            }
        }

        if (chatMessage.getMessageType() == 1) {
            BannerMsg bannerMsg = (BannerMsg) chatMessage.getExtra();
            if (bannerMsg != null && bannerMsg.type == 3) {
                return true;
            }
        }

        //判断时间戳
        long oldTime = PreferenceUtils.getUserLong("key_notification_timestamp_", 0L);
        // A timestamp equal to the stored one counts as already notified. Example: with 1000
        // stored, a message at 1000 is ignored and one at 1001 passes this check.
        if (chatMessage.getTimestamp() <= oldTime) {
            FriendiumLog.debug("Notification  ignore   时间戳去重  "
                    + "oldtime = " + oldTime
                    + ",   getTimeStamp = " + chatMessage.getTimestamp());
            return true;
        }

        //判断seq
        long oldSeq = PreferenceUtils.getUserLong("key_notification_seq_" + chatMessage.getConversationType() + "_" + chatMessage.getTargetId(), 0L);
        if (chatMessage.getSequence() <= oldSeq) {
            FriendiumLog.debug("Notification  ignore   seq去重  "
                    + ", oldSeq = " + oldSeq
                    + "  , getSequence = " + chatMessage.getSequence());
            return true;
        }

        // Only single chats consult the status and the block list. The block check uses getCached
        // rather than getOrFetch, and the message passes when getCached returns null.
        if (chatMessage.getConversationType() == 0) {
            if (chatMessage.getStatus() == 2) {
                return true;
            }

            UserCache userCache = UserCacheManager.getCached(chatMessage.getTargetId());
            if (userCache != null && userCache.isBlocked()) {
                FriendiumLog.warn("Notification  ignore   黑名单的消息不弹出");
                return true;
            }
        }

        return false;
    }

    /**
     * 通知栏的预览图需要文件来获取数据
     */
    private static void initImages(NotificationData data){
        // On API 28 and later, and only when the permission check with argument 2 passes, writes a
        // preview file for each message at getImagePath. An existing file, including an empty one,
        // counts as done and is skipped. Otherwise an empty file is created first, then filled for
        // images, video covers, locations and stickers, from the Fresco cache when present or by a
        // download with a 5000 timeout. Other types keep the empty file, which
        // getNotificationBuilder ignores because it requires a non-zero length.
        if (data == null) {
            FriendiumLog.error("Notification  initImage  NotificationData = null");
            return;
        }
        //需要9.0以上的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && PermissionHelper.hasPermission(AppEnv.getAppContext(), 2)) {
            try {
                for (ChatMessage chatMessage : data.getMessages()) {
                    String localPath = getImagePath(chatMessage);
                    FriendiumLog.debug("Notification  initImage  localPath = " + localPath);
                    File f = new File(localPath);
                    if (!f.exists() || !f.isFile()) {
                        MediaFileUtils.ensureParentDir(localPath);
                        f.createNewFile();
                    } else {
                        continue;
                    }
                    if (chatMessage.getMessageType() == 2) {
                        ImageMsg imageMsg = (ImageMsg) chatMessage.getExtra();
                        // A null extra returns from the whole method, so later messages in the
                        // list get no preview on this pass.
                        if (imageMsg == null) return;
                        String url = AppUtils.addImageSuffix(imageMsg.url, 0);
                        File cacheFile = FrescoUtils.getCachedFile(url);
                        if (cacheFile != null && cacheFile.exists()) {
                            FriendiumLog.debug("Notification  initImage  FrescoCache localPath = " + cacheFile.getAbsolutePath());
                            Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                            BitmapUtils.saveBitmapToPath(bitmap, localPath);
                        } else {
                            FriendiumLog.debug("Notification  initImage  downloadFile result = "
                                    + DownloadUtils.downloadFile(url, f, 5000));
                        }
                    } else if (chatMessage.getMessageType() == 5) {
                        VideoMsg videoMsg = (VideoMsg) chatMessage.getExtra();
                        if (videoMsg == null) return;
                        String url = AppUtils.addImageSuffix(videoMsg.coverUrl, 0);
                        File cacheFile = FrescoUtils.getCachedFile(url);
                        Bitmap image;
                        if (cacheFile != null && cacheFile.exists()) {
                            image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                        } else {
                            DownloadUtils.downloadFile(url, f, 5000);
                            image = BitmapFactory.decodeFile(f.getAbsolutePath());
                        }
                        // The cover, from the cache or from the downloaded file, goes through
                        // BitmapUtils.getVideoCover and is saved over the path, replacing the raw
                        // download.
                        image = BitmapUtils.getVideoCover(image);
                        BitmapUtils.saveBitmapToPath(image, localPath);
                    }  else if (chatMessage.getMessageType() == 7) {
                        ExtLocationMsg extLocationMsg = (ExtLocationMsg) chatMessage.getExtra();
                        if (extLocationMsg == null) return;
                        String url = ChatMessageUtils.getStaticMapUrl(extLocationMsg);
                        File cacheFile = FrescoUtils.getCachedFile(url);
                        if (cacheFile != null && cacheFile.exists()) {
                            Bitmap image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                            BitmapUtils.saveBitmapToPath(image, localPath);
                        } else {
                            DownloadUtils.downloadFile(url, f, 5000);
                        }
                    } else if (chatMessage.getMessageType() == 61) {
                        ExtStickeyMsg extStickeyMsg = (ExtStickeyMsg) chatMessage.getExtra();
                        if (extStickeyMsg == null) return;
                        String url = extStickeyMsg.thumbnailUrl;
                        File cacheFile = FrescoUtils.getCachedFile(url);
                        if (cacheFile != null && cacheFile.exists()) {
                            Bitmap image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                            BitmapUtils.saveBitmapToPath(image, localPath);
                        } else {
                            DownloadUtils.downloadFile(url, f, 5000);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception ends the loop, leaving the files for the remaining messages
                // unwritten until a later call.
                FriendiumLog.error("showNotification  initImage  Exception = " + e.getMessage());
            }
        }
    }

    /**
     * Creates a new entry from a single message, filling the channel fields, summary, content
     * intent, message list and badge. The caller adds the icon afterwards, and initImages writes
     * the preview files. The summary falls back from the display name or group name to a generic
     * string. The PendingIntent uses the target id as its request code, so each conversation keeps
     * its own intent, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private static NotificationData buildData(Context context, ChatMessage latestMessage) {
        NotificationData data = new NotificationData();
        // Cancel, reply, read and dismiss intents all read the target id back as the uin.
        data.setTargetId(latestMessage.getTargetId());

        // buddyType carries the conversation type, 0 for a single chat and 1 for a group. The avatar
        // branch and the notify tag rely on it.
        data.setBuddyType(latestMessage.getConversationType());
        applyChannelSettings(data, false);

        if (latestMessage.getConversationType() == 0) {
            UserCache userCache = UserCacheManager.getOrFetch(latestMessage.getTargetId());
            if (userCache != null) {
                data.setSummary(AppUtils.getDisplayName(userCache));
            } else {
                data.setSummary(context.getString(R.string.friendium_chat_title));
            }

        } else if (latestMessage.getConversationType() == 1) {
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.resolveGroupInfo(latestMessage.getTargetId());
            if (groupInfo != null) {
                data.setSummary(groupInfo.getGroupName());
            } else if (!TextUtils.isEmpty(latestMessage.getGroupName())) {
                data.setSummary(latestMessage.getGroupName());
            } else {
                data.setSummary(context.getString(R.string.group_chat));
            }
        }

        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", latestMessage.getConversationType());
        intent.putExtra("extra_target", latestMessage.getTargetId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) latestMessage.getTargetId(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        data.setContentIntent(pendingIntent);

        List<ChatMessage> chatMessages = new ArrayList<>();
        chatMessages.add(latestMessage);
        data.setMessages(chatMessages);
        Integer unread = null;
        unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(latestMessage.getConversationType(), latestMessage.getTargetId()));
        if (unread != null && unread > 0) {
            data.setBadgeCount(unread);
        } else {
            data.setBadgeCount(-1);
        }
        return data;
    }

    private static NotificationData buildGroupData(Context context, int buddyType, long targetId, List<ChatMessage> chatMessages) {
        // Creates a new entry from a batch, for both single and group chats. It differs from
        // buildData in three ways: it skips the user lookup when the account uuid is 0, uses
        // getDisplayGroupName for groups, and takes the fallback group name from the first
        // message, so callers must pass a non-empty list. The list is copied, so later edits to
        // the entry do not touch the caller's list.
        NotificationData data = new NotificationData();
        data.setTargetId(targetId);

        data.setBuddyType(buddyType);
        applyChannelSettings(data, false);

        if (buddyType == 0) {
            if (AccountManager3.getInstance().getUuid() != 0) {
                UserCache userCache = UserCacheManager.getOrFetch(targetId);
                if (userCache != null) {
                    data.setSummary(AppUtils.getDisplayName(userCache));
                } else {
                    data.setSummary(context.getString(R.string.friendium_chat_title));
                }
            } else {
                data.setSummary(context.getString(R.string.friendium_chat_title));
            }
        } else if (buddyType == 1) {
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.resolveGroupInfo(targetId);
            if (groupInfo != null) {
                data.setSummary(groupInfo.getDisplayGroupName());
            } else if (!TextUtils.isEmpty(chatMessages.get(0).getGroupName())) {
                data.setSummary(chatMessages.get(0).getGroupName());
            } else {
                data.setSummary(context.getString(R.string.group_chat));
            }
        }

        Intent intent = new Intent(context, MessageChatActivity.class);
        intent.putExtra("extra_buddy_type", buddyType);
        intent.putExtra("extra_target", targetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) targetId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        data.setContentIntent(pendingIntent);

        List<ChatMessage> tmpChatMessages = new ArrayList<>();
        tmpChatMessages.addAll(chatMessages);
        data.setMessages(tmpChatMessages);
        Integer unread = null;
        unread = ChatManager.getInstance().unreadCounts.get(new BuddyPair(buddyType, targetId));
        if (unread != null && unread > 0) {
            data.setBadgeCount(unread);
        } else {
            data.setBadgeCount(-1);
        }
        return data;
    }

    private static String createChannel(NotificationData data) {
        // Creates or updates the channel whose id is in data's title and whose name is in its
        // content, inside the account's channel group, and returns that id for the builder. Below
        // API 26 nothing is created and the id is simply returned. The channel is rebuilt on every
        // post. For an existing channel the platform updates only the name, the description and a
        // group not yet set, so importance, sound and vibration stay as first created.
        String channelId = data.getTitle();
        String channelDesc = data.getContent();

        NotificationManager notificationManager = (NotificationManager)
                AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isGeneralChannel = TextUtils.equals(channelId, "10006");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                // Set up a notification channel.
                String groupId = "" + AccountManager3.getInstance().getUuid();
                String name = AccountManager3.getInstance().getEncodedName();

                NotificationChannelGroup group = new NotificationChannelGroup(groupId, name);
                notificationManager.createNotificationChannelGroup(group);

                // IMPORTANCE_DEFAULT goes to 10006 and IMPORTANCE_HIGH to any other id, matching
                // what createChannels uses for the two chat ids.
                NotificationChannel channel = new NotificationChannel(channelId, channelDesc,
                        isGeneralChannel ? NotificationManager.IMPORTANCE_DEFAULT
                                : NotificationManager.IMPORTANCE_HIGH);

                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                AudioAttributes.Builder attrs = new AudioAttributes.Builder();
                attrs.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                attrs.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                if (isGeneralChannel) {
                    channel.setSound(null, null);
                } else {
                    channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs.build());
                }
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 150, 200, 150});

                channel.setGroup(groupId);

                // 这个属性会在打开设置的时候显示
                if (data.getBadgeCount() > 0) {
                    if (UnicodeDetector.isUnicode() && LocaleUtils.isBurmese()) {
                        channel.setDescription(AppEnv.getAppContext().getResources().getQuantityString(R.plurals.unicode_new_message_plurals, data.getBadgeCount(), data.getBadgeCount()));
                    } else {
                        channel.setDescription(AppEnv.getAppContext().getResources().getQuantityString(R.plurals.new_message_plurals, data.getBadgeCount(), data.getBadgeCount()));
                    }
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    /**
     * Produces the preview line for one message. With detail previews off, every message reads as
     * one generic string, and a locked text message gets the secret-message string. Otherwise each
     * type gets its own text, mostly an emoji prefix plus a localized label or the message's own
     * body or name, and the default branch covers unknown types. In groups the sender's display
     * name is prepended. Text that reaches the end is wrapped in the layout's direction; a null
     * extra returns an empty string early.
     */
    private static String getMessageText(ChatMessage chatMessage) {
        if (chatMessage == null) return "";
        if (!AccountManager3.getInstance().isNotiDetailOn()) {
            return BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.action_button_send_msg);
        }
        // Only type 1 is checked for the lock; a locked message of another type still gets its
        // normal preview text.
        if (chatMessage.getMsgLockType() > 0 && chatMessage.getMessageType() == 1) {
            return AppEnv.getAppContext().getResources().getString(R.string.you_received_secret_msg);
        }

        String content = null;
        switch (chatMessage.getMessageType()) {
            case 1:
                // Text bodies are ellipsized to a width of 120, the same limit used for types 99
                // and 11.
                content = StringUtils.ellipsizeByWidth(chatMessage.getBody(), 120);
                break;
            case 2 : {
                ImageMsg imageMsg = (ImageMsg) chatMessage.getExtra();
                if (imageMsg == null) return "";

                // GIF is detected only by a mime type ending in gif or GIF; any other casing falls
                // through to the photo label.
                if (!TextUtils.isEmpty(imageMsg.mimeType) &&
                        (imageMsg.mimeType.endsWith("gif") || imageMsg.mimeType.endsWith("GIF"))) {
                    content = "\uD83D\uDC7E  GIF";
                } else {
                    content = "\uD83D\uDCF7  " + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_photo);
                }
                break;
            }

            case 3:
            case 23: {
                AudioMsg audioMsg = (AudioMsg) chatMessage.getExtra();
                if (audioMsg == null) return "";

                content = "\uD83C\uDFA4  " + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_audio)
                        + "(" + AppUtils.formatDuration(audioMsg.duration, true) + ")";
                break;
            }

            case 5:
                content = "\uD83C\uDFA5  " + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_video);
                break;

            case 7: {
                content = chatMessage.getBody();
                content = "\uD83D\uDCCD  " + (TextUtils.isEmpty(content) ? BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_location) : content);
                break;
            }
            case 9: {
                ExtContactCard extContactCard = (ExtContactCard) chatMessage.getExtra();
                if (extContactCard == null) return "";

                // Contact cards prefer the first and last name joined, then the card's name, then
                // a generic contact-card label.
                content = AppUtils.joinNames(extContactCard.firstName, extContactCard.lastName);
                if (TextUtils.isEmpty(content)) {
                    content = extContactCard.name;
                }
                content = "\uD83D\uDC64  " + (TextUtils.isEmpty(content) ? BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_contact_card) : content);
                break;
            }
            case 10: {
                ResourceMsg resourceMsg = (ResourceMsg) chatMessage.getExtra();
                if (resourceMsg == null) return "";

                content = resourceMsg.fileName;
                content = "\uD83D\uDCC4  " + (TextUtils.isEmpty(content) ? BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_other) : content);
                break;
            }
            case 6: {
                ExtUserCardMsg extContactCard = (ExtUserCardMsg) chatMessage.getExtra();
                if (extContactCard == null) return "";

                // Same fallback chain as type 9, read from a user card extra.
                content = AppUtils.joinNames(extContactCard.firstName, extContactCard.lastName);
                if (TextUtils.isEmpty(content)) {
                    content = extContactCard.name;
                }
                content = "\uD83D\uDC64  " + (TextUtils.isEmpty(content) ? BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_contact_card) : content);
                break;
            }

            // System notices of type 99 and type 11 show their body ellipsized, with no prefix.
            case 99:
            case 11: {
                String text = chatMessage.getBody();
                int MAX_LENGTH = 120;
                text = StringUtils.ellipsizeByWidth(text, MAX_LENGTH);
                content = text;
                break;
            }
            case 61: {
                content = "\uD83D\uDC96 " + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_smily);
                break;
            }

            // Type 24 shows its body after a person emoji, with no fallback label when the body is
            // empty.
            case 24: {
                content =  "\uD83D\uDC64  " + chatMessage.getBody();
                break;
            }

            default: {
                content ="\uD83E\uDD14  " + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.msg_unknown);
                break;
            }
        }

        if (chatMessage.getConversationType() == 1) {
            // When getOrLoad finds the user, the cached display name replaces the sender name
            // carried by the message. With a right-to-left layout the name and text go on separate
            // lines, each wrapped; otherwise the result is "<name>: <text>". An empty name leaves
            // the text without a prefix.
            String name = chatMessage.getSenderName();
            UserCache userCache = UserCacheManager.getOrLoad(chatMessage.getSenderId());
            if (userCache != null) {
                name = AppUtils.getDisplayName(userCache);
            }

            if (!TextUtils.isEmpty(name)) {
                if (BidiUtils.isRtlLayout(AppEnv.getAppContext())) {
                    content = BidiUtils.wrapBidi(name, 1) + "\n" +
                            BidiUtils.wrapBidi(content, 1);
                } else {
                    content = name + ": " + content;
                }
            }
        }

        if (BidiUtils.isRtlLayout(AppEnv.getAppContext())) {
            return BidiUtils.wrapBidi(content, 1);
        } else {
            return BidiUtils.wrapBidi(content, 0);
        }

    }

    private static String getImagePath(ChatMessage chatMessage) {
        // One file per chat id. initImages writes it and getNotificationBuilder reads it, so both
        // must go through this method. The .jpg suffix is used for every type, including stickers
        // and audio.
        return StoragePaths.notificationDir + "/" +   chatMessage.getChatId() + ".jpg";
    }

    /**
     * Turns one entry into a MessagingStyle notification with delete, reply and read actions and a
     * car unread-conversation extension. The channel comes from createChannel and the title from
     * summary. Each cached message becomes one style message with an optional preview file. Every
     * broadcast uses the target id truncated to int as its request code, but each goes to a
     * different receiver class, so the delete, reply and read intents do not share a
     * PendingIntent.
     */
    public static NotificationCompat.Builder getNotificationBuilder(NotificationData data) {
        int code = (int) data.getTargetId();
        Intent intent = new Intent(AppEnv.getAppContext(), NotificationDismissReceiver.class);
        intent.putExtra("dismiss_uin", data.getTargetId());
        intent.putExtra("dismiss_type", data.getBuddyType());
        PendingIntent deleteIntent = PendingIntent.getBroadcast(AppEnv.getAppContext(), code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //聊天内容提醒
        String messageSummary = data.getSummary();
        // A positive badge wins; otherwise the number of cached messages is shown. Example: a
        // badge of -1 with 3 messages gives the plural text for 3, and a badge of 12 with 5
        // messages gives 12.
        int count = data.getBadgeCount() > 0 ? data.getBadgeCount() : data.getMessages().size();
        String newMessages;
        if (UnicodeDetector.isUnicode() && LocaleUtils.isBurmese()) {
            newMessages = AppEnv.getAppContext().getResources().getQuantityString(R.plurals.unicode_new_message_plurals, count, count);
        } else {
            newMessages = AppEnv.getAppContext().getResources().getQuantityString(R.plurals.new_message_plurals, count, count);
        }
        // 新消息 n 条

        boolean isRTL = LocaleUtils.isRtlLanguage(AppEnv.languageSetting);
        if (isRTL) {
            messageSummary = BidiUtils.wrapBidi(messageSummary, 1);
            newMessages = BidiUtils.wrapBidi(newMessages, 1);
        } else {
            messageSummary = BidiUtils.wrapBidi(messageSummary, 0);
            newMessages = BidiUtils.wrapBidi(newMessages, 0);
        }

        // 初始化builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppEnv.getAppContext(), data.getTitle());
        builder.setContentTitle(messageSummary);
        builder.setContentIntent(data.getContentIntent());
        builder.setDeleteIntent(deleteIntent);          //通知被删除的时候触发
        builder.setAutoCancel(true);
        builder.setTicker(newMessages);                 //第一次提示的标语
        builder.setChannelId(createChannel(data));
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue));

        // Subtext and the number are set only for a positive unread count.
        if (data.getBadgeCount() > 0) {
            builder.setSubText(newMessages);
            builder.setNumber(data.getBadgeCount());
        }

        //通知栏icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_logo);
        } else {
            builder.setSmallIcon(R.drawable.notification_logo_png);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        //设置聊天对象的头像
        if (data.getLargeIcon() == null) {
            if (data.getBuddyType() == 1) {
                data.setLargeIcon(BitmapFactory.decodeResource(
                        AppEnv.getAppContext().getResources(), R.drawable.all_avatar_group_default));
            } else {
                data.setLargeIcon(BitmapFactory.decodeResource(
                        AppEnv.getAppContext().getResources(), R.drawable.all_avatar_user_default));
            }
        }
        // Only the Person name and the conversation title below see this space; the content title
        // was already set from the unpadded summary.
        if (TextUtils.isEmpty(messageSummary)) {
            messageSummary = " ";
        }

        // 9.0以下的版本设置大图标
        boolean isLeftProtection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        if (!isLeftProtection)
            builder.setLargeIcon(data.getLargeIcon());

        Person person = new Person.Builder()
                .setName(isLeftProtection ? messageSummary : "\u202A")
                .setIcon(IconCompat.createWithBitmap(data.getLargeIcon()))
                .build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(person);
        if (!isLeftProtection) {
            messagingStyle.setConversationTitle(messageSummary);
        }
        messagingStyle.setGroupConversation(true);
        // when ends as the newest message timestamp and becomes the notification time; with no
        // messages it stays 0. Each style message, however, is stamped with the current time, not
        // its own timestamp.
        long when = 0;
        for (ChatMessage chat : data.getMessages()){
            if (chat == null) {
                FriendiumLog.debug("Notification  getNotificationBuilder  chatMessage == null");
                continue;
            }

            if (chat.getTimestamp() >= when) {
                when = chat.getTimestamp();
            }

            String messageContent = getMessageText(chat);
            Person tempPerson = new Person.Builder()
                    .setName(isLeftProtection ? messageSummary : "\u202A")
                    .setIcon(IconCompat.createWithBitmap(data.getLargeIcon()))
                    .build();
            NotificationCompat.MessagingStyle.Message messagingMsg = new NotificationCompat.MessagingStyle.Message(messageContent, System.currentTimeMillis(), tempPerson);
            FriendiumLog.debug("Notification  getNotificationBuilder  notificationContent == " + messageContent);

            // 加密消息不附带预览数据
            if (chat.getMsgLockType() <= 0 || chat.getMessageType() != 1) {
                if (chat.getMessageType() == 2) {
                    String localPath = getImagePath(chat);
                    File f = new File(localPath);
                    if (f.exists() && f.length() > 0) {
                        // The file is shared through the app's FileProvider authority. The image's
                        // own mime type is used when present, otherwise image/jpg.
                        Uri uri = FileProvider.getUriForFile(AppEnv.getAppContext(), "com.cyvabex.im.selfupdate.fileprovider", f);
                        ImageMsg imageMsg = (ImageMsg) chat.getExtra();
                        String imgType = imageMsg != null ? imageMsg.mimeType : null;
                        if (!TextUtils.isEmpty(imgType)) {
                            messagingMsg.setData(imgType, uri);
                        } else {
                            messagingMsg.setData("image/jpg", uri);
                        }
                    }
                } else if (chat.getMessageType() == 5) {
                    String localPath = getImagePath(chat);
                    File f = new File(localPath);
                    if (f.exists() && f.length() > 0) {
                        Uri uri = FileProvider.getUriForFile(AppEnv.getAppContext(), "com.cyvabex.im.selfupdate.fileprovider", f);
                        messagingMsg.setData("image/jpg", uri);
                    }
                } else if (chat.getMessageType() == 3
                        || chat.getMessageType() == 23) {
                    String localPath = getImagePath(chat);
                    File f = new File(localPath);
                    if (f.exists() && f.length() > 0) {
                        Uri uri = FileProvider.getUriForFile(AppEnv.getAppContext(), "com.cyvabex.im.selfupdate.fileprovider", f);
                        AudioMsg audioMsg = (AudioMsg) chat.getExtra();
                        String type = audioMsg != null ? audioMsg.mimeType : null;
                        if (!TextUtils.isEmpty(type)) {
                            messagingMsg.setData(type, uri);
                        } else {
                            messagingMsg.setData("audio/x-speex", uri);
                        }
                    }
                } else if (chat.getMessageType() == 7) {
                    String localPath = getImagePath(chat);
                    File f = new File(localPath);
                    FriendiumLog.debug("Notification  getNotificationBuilder  LOCATION_VALUE  , file == " + f.exists());
                    if (f.exists() && f.length() > 0) {
                        FriendiumLog.debug("Notification  getNotificationBuilder  LOCATION_VALUE  , file.Size == " + f.length());
                        Uri uri = FileProvider.getUriForFile(AppEnv.getAppContext(), "com.cyvabex.im.selfupdate.fileprovider", f);
                        messagingMsg.setData("image/jpg", uri);
                    }
                } else if (chat.getMessageType() == 61) {
                    String localPath = getImagePath(chat);
                    File f = new File(localPath);
                    if (f.exists() && f.length() > 0) {
                        Uri uri = FileProvider.getUriForFile(AppEnv.getAppContext(), "com.cyvabex.im.selfupdate.fileprovider", f);
                        messagingMsg.setData("image/png", uri);
                    }
                }
            }

            messagingStyle.addMessage(messagingMsg);
        }

        builder.setContentText(newMessages);
        builder.setStyle(messagingStyle);
        builder.setWhen(when);

        // Sound set on the builder matters below API 26; from 26 on, the channel chosen in
        // applyChannelSettings decides. No sound is requested while the chat screen is visible.
        if (!AppEnv.isChatVisible()) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
        } else {
            builder.setSound(null);
        }

        builder.setVibrate(new long[]{0, 150, 200, 150});
        builder.setLights(Color.GREEN, 1000, 1000);

        // The car conversation's participant is data's content, which applyChannelSettings set to
        // the channel's display name.
        NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(data.getContent());
        //需要7.0以上的才能设置直接回复
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 回复通知
            Intent replyIntent = new Intent(AppEnv.getAppContext(), NotificationReplyReceiver.class);
            // The reply broadcast carries the target id and type, and RemoteInput returns the
            // typed text under the key reply_text_input.
            replyIntent.putExtra("reply_uin", data.getTargetId());
            replyIntent.putExtra("reply_buddy_type", data.getBuddyType());
            PendingIntent replyPendingIntent = PendingIntent.getBroadcast(AppEnv.getAppContext(), code, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput remoteInput = new RemoteInput.Builder("reply_text_input").setLabel(AppEnv.getAppContext().getString(R.string.msg_reply)).build();

            String replyText;
            if (UnicodeDetector.isUnicode() && LocaleUtils.isBurmese()) {
                replyText = AppEnv.getAppContext().getString(R.string.unicode_msg_reply);
            } else {
                replyText = AppEnv.getAppContext().getString(R.string.msg_reply);
            }
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(0, replyText, replyPendingIntent).setAllowGeneratedReplies(true).addRemoteInput(remoteInput).build();

            builder.addAction(replyAction);
            // getBroadcast with the same request code and an equal intent returns the same
            // PendingIntent, so the car reply action and the notification's reply action are one
            // intent.
            unreadConvBuilder.setReplyAction(PendingIntent.getBroadcast(AppEnv.getAppContext(), code, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT), remoteInput);
        }

        // 已读通知
        Intent readIntent = new Intent(AppEnv.getAppContext(), NotificationReadReceiver.class);
        // The read action is added on every API level and reuses the reply extra keys reply_uin
        // and reply_buddy_type.
        readIntent.putExtra("reply_uin", data.getTargetId());
        readIntent.putExtra("reply_buddy_type", data.getBuddyType());
        PendingIntent readPendingIntent = PendingIntent.getBroadcast(AppEnv.getAppContext(), code, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String readText;
        if (UnicodeDetector.isUnicode() && LocaleUtils.isBurmese()) {
            readText = AppEnv.getAppContext().getString(R.string.unicode_read);
        } else {
            readText = AppEnv.getAppContext().getString(R.string.read);
        }
        NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(0, readText, readPendingIntent).build();
        builder.addAction(readAction);
        unreadConvBuilder.setReadPendingIntent(PendingIntent.getBroadcast(AppEnv.getAppContext(), code, readIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.extend(new NotificationCompat.CarExtender().setUnreadConversation(unreadConvBuilder.build()));
        return builder;
    }

    /**
     * Keeps the first message for each chat id, removes later ones, then sorts the list by
     * ChatMessage's natural order. Null entries are skipped by the dedup loop and stay in the
     * list. Example: chat ids 7, 8, 7 become 7, 8 before sorting. The list is edited in place, so
     * callers pass their own copy.
     */
    private static void dedupeMessages(List<ChatMessage> chatMessages) {
        List<Long> ids = new ArrayList<>();
        Iterator<ChatMessage> iterator = chatMessages.iterator();
        while (iterator.hasNext()) {
            ChatMessage message = iterator.next();
            if (message == null) {
                continue;
            }

            if (ids.contains(message.getChatId())) {
                iterator.remove();
            } else {
                ids.add(message.getChatId());
            }
        }
        Collections.sort(chatMessages);
    }

    /**
     * Cancels the untagged notification with the fixed id 11223344; conversation notifications are
     * tagged and are not affected.
     */
    public static void cancelFirstNotification() {
        NotificationManager notificationManager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            notificationManager.cancel(11223344);
        }
    }

    /**
     * Cancels the untagged notification with the fixed id 11223345; tagged conversation
     * notifications with that number stay.
     */
    public static void cancelSecondNotification() {
        NotificationManager notificationManager = (NotificationManager) AppEnv.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            notificationManager.cancel(11223345);
        }
    }

}
