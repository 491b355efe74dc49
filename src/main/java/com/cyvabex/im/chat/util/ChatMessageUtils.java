/*
 * Static helpers for chat messages. They parse Gson JSON into message, extra and digest objects,
 * and they derive preview text, sender names and digest fields from a message and its extra. They
 * also resolve a picked content Uri into a file path and MIME type before sending. Integer message
 * type codes tie the parts together: parseExtra picks the extra class for each type, and
 * buildMessageDigest and getMessagePreview cast getExtra() back to that class for the same type.
 * File resolution runs through resolveFilePathInfo, which may hand off to queryFilePathInfo or
 * copyUriToLocalFile, and it ends in getMimeType when the provider gives no MIME type. Sender
 * names come from UserCacheManager first and GroupCacheManager member entries second.
 */
package com.cyvabex.im.chat.util;

import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.ClickThrottle;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.camera.FDCameraActivity;
import com.cyvabex.im.base.BaseFragment;
import android.text.format.DateFormat;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Annotation;
import android.text.Editable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.libraries.places.api.Places;
import com.google.gson.Gson;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.extra.AtMsg;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.chat.extra.BannerMsg;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtLocationMsg;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.ResourceMsg;
import com.cyvabex.im.chat.extra.UserInfo;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.location.activity.PlacePickerActivity;
import com.cyvabex.im.location.utils.MapUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 消息工具类，解析消息和生成消息
 */
public class ChatMessageUtils {
    public static List<ChatMessage> messageList;
    /**
     * Extension-to-MIME overrides that getMimeTypeFromExtension consults before the platform
     * MimeTypeMap; keys are extensions without the dot and are matched case-sensitively.
     */
    private static final Map<String,String> extensionMimeTypes = new HashMap<String, String>();

    /**
     * True for either the ASCII "@" or the fullwidth "＠" character, so input from CJK keyboards
     * also counts as a mention trigger; a null key gives false.
     */
    public static final boolean  isAtSymbol(String key) {
        return "@".equals(key) || "＠".equals(key) || false;
    }

    /**
     * Acts only when the text starts with a space or newline, and then strips trailing whitespace
     * while keeping the leading whitespace. Text that starts with any other character comes back
     * unchanged, trailing whitespace included.
     */
    public static String trimLeadingWhitespace(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        if (text.startsWith(" ") || text.startsWith("\n")) {
            // The "1" prefix shields the leading whitespace from trim(), so trim() removes only
            // the tail, and substring(1) then drops the prefix. Example: "  hi \n" becomes "1  hi
            // \n", then "1  hi", then "  hi".
            String temp = "1" + text;
            temp = temp.trim();
            temp = temp.substring(1, temp.length());
            return temp;
        } else {
            return text;
        }
    }

    /**
     * Writes each mention annotation's value into the text in place of the span it covers, so the
     * plain text carries the mention payload; null or empty input is left alone.
     */
    public static final void replaceAnnotationSpans(Editable editable) {
        if (editable != null && editable.length() > 0) {
            // The span array is taken once, up front. Start and end are read per annotation inside
            // the loop, so each later span's offsets reflect the replacements already made.
            Annotation[] annotations = editable.getSpans(0, editable.length(), Annotation.class);
            for (int i = 0; i < annotations.length; i++) {
                Annotation annotation = annotations[i];

                int start = editable.getSpanStart(annotation);
                int end = editable.getSpanEnd(annotation);
                String info = annotation.getValue();

                // Only values that are non-empty and do not start with "@" are skipped; an empty
                // or null value goes on to the replace.
                if (isNotMention(info)) {
                    // 跳过非mention类型
                    continue;
                }

                editable.replace(start, end, info);
            }
        }
    }

    /**
     * A null or empty value counts as a mention (returns false), so callers treat it like an "@"
     * value.
     */
    public static final boolean isNotMention(String annotValue) {
        if (!TextUtils.isEmpty(annotValue) && !annotValue.startsWith("@")) {
            return true;
        }
        return false;
    }

    /**
     * Maps a phrase to an effect code from 0 to 6, checked in a fixed order where the first match
     * wins; 0 means no match or empty input. The token is trimmed and lower-cased first, so "I
     * Love You " matches as 3. Smile, miss, love and rainbow need the whole token to match, while
     * birthday and nowruz match anywhere inside it, so "Happy birthday, Sam!" gives 5.
     */
    public static int getEmojiType(String token) {
        int type = 0;

        if (TextUtils.isEmpty(token)) {
            return type;
        }

        token = token.trim().toLowerCase();
        if (isSmileEmoji(token)) {
            type = 1;
        } else if (isMissEmoji(token)) {
            type = 2;
        } else if (isLoveEmoji(token)) {
            type = 3;
        } else if (isRainbowEmoji(token)) {
            type = 4;
        } else if (isBirthdayEmoji(token)) {
            type = 5;
        } else if (isNowruzEmoji(token)) {
            type = 6;
        }
        return type;
    }

    private static boolean isSmileEmoji(String token) {
        if ("smile".equals(token) ||
            "微笑".equals(token)) {
            return true;
        }
        return false;
    }

    private static boolean isLoveEmoji(String token) {
        if ("i love you".equals(token) ||
            "我爱你".equals(token) ||
            "我喜欢你".equals(token)) {
            return true;
        }

        return false;
    }

    private static boolean isMissEmoji(String token) {
        if ("i miss you".equals(token) ||
            token.equals("我想你")) {
            return true;
        }

        return false;
    }

    private static boolean isRainbowEmoji(String token) {
        if ("rainbow".equals(token) || "彩虹".equals(token)) {
            return true;
        }

        return false;
    }

    private static boolean isBirthdayEmoji(String token) {
        // A substring test, unlike the exact checks above, so longer sentences that contain the
        // phrase still match.
        if (token.contains("happy birthday") || token.contains("生日快乐")) {
            return true;
        }

        return false;
    }

    private static boolean isNowruzEmoji(String token) {
        if (token.contains("nowruz") || token.contains("نوروز")) {
            return true;
        }

        return false;
    }

    /**
     * Returns true as soon as any non-null entry of StoragePaths.pendingPaths occurs as a
     * substring of word; a null or empty list gives false. Any exception while iterating,
     * including one from a null word, is caught and the result is false.
     */
    public static boolean containsBannedWord(String word) {
        try {
            if (StoragePaths.pendingPaths != null && StoragePaths.pendingPaths.size() > 0) {
                Iterator<String> iterator = StoragePaths.pendingPaths.iterator();
                while (iterator.hasNext()) {
                    String w = iterator.next();
                    if (w != null && word.contains(w)) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the camera for FRAGMENT's request 1002 once the storage checks pass; rapid repeated
     * opens are throttled. The photo is named after the day (yyyyMMdd); getUniqueFilePath keeps a
     * second photo on the same day from reusing the name. Returns the photo's path, or null when the
     * camera did not open.
     */
    public static String openCamera(BaseFragment fragment) {
        // A throttled call returns null without showing any toast.
        if (!ClickThrottle.shouldAllowAction()) {
            return null;
        }
        // Unmounted or read-only storage is checked before low space, so only one toast shows, and
        // the method then falls through to return null.
        if (StorageUtils.isStorageUnmounted() || StorageUtils.isStorageReadOnly()) {
            ToastUtils.showShortText(fragment.getString(R.string.SDcard_tip_when_send_photo));
        } else if (StorageUtils.isStorageLow()) {
            ToastUtils.showShortText(fragment.getString(R.string.SDcard_tip_is_full_when_take_photo));
        } else {
            // Only the date goes into the name, so the uniqueness of the path rests on
            // AppUtils.getUniqueFilePath.
            String fileName = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString() + ".jpg";
            String path = AppUtils.getUniqueFilePath(MediaFileUtils.getAppDirectory(), fileName);
            FDCameraActivity.launch(fragment, path, 1002);
            // Needs the fragment to be attached, since getActivity() supplies the activity for the
            // transition.
            fragment.getActivity().overridePendingTransition(R.anim.activity_bottom_in, R.anim.activity_exit_up);
            return path;
        }
        return null;
    }

    /**
     * Initializes the Places SDK at most once per process before returning the picker intent; the
     * caller still has to start the intent.
     */
    public static Intent buildPlacePickerIntent(Activity activity) {
        if (!Places.isInitialized()) {
            Places.initialize(activity,"YOUR_PLACES_API_KEY");
        }
        return new Intent(activity, PlacePickerActivity.class);
    }

    /**
     * Both providers get zoom 16 and a 630 by 300 image, but the Google form writes the center as
     * latitude,longitude. The region is chosen by MapUtils.isChinaRegion at call time, so the same
     * message can yield different URLs.
     */
    public static String getStaticMapUrl(ExtLocationMsg msg) {
        StringBuilder sb = new StringBuilder();

        if (!MapUtils.isChinaRegion()) {
            sb.append("https://maps.googleapis.com/maps/api/staticmap?zoom=16&size=630x300&maptype=roadmap&key=")
                    .append("YOUR_MAPS_API_KEY");
            sb.append("&center=").append(msg.latitude).append(",").append(msg.longitude);
        } else {
            //百度地图经度在前，维度在后
            sb.append("https://api.map.baidu.com/staticimage?zoom=16&width=630&height=300");
            sb.append("&center=").append(msg.longitude).append(",").append(msg.latitude);
        }
        FriendiumLog.warn("getStaticMapUrl  url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Returns null for empty input, or when Gson throws on malformed JSON; a new Gson is built on
     * each call.
     */
    public static ChatMessage parseChatMessage(String json) {
        if (TextUtils.isEmpty(json)) return null;
        ChatMessage message = null;
        try {
            Gson gson = new Gson();
            message = gson.fromJson(json, ChatMessage.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Chooses the extra's class from the message type so that later code can cast getExtra() back
     * to it. 2 gives ImageMsg, 3 and 23 AudioMsg, 5 VideoMsg, 6 ExtUserCardMsg, 7 ExtLocationMsg,
     * 9 ExtContactCard, 10 ResourceMsg, 11 AtMsg, 24 UserInfo, 61 ExtStickeyMsg and 1 BannerMsg.
     * Empty or malformed JSON yields null.
     */
    public static ExtMessage parseExtra(String json, int type) {
        if (TextUtils.isEmpty(json)) return null;
        ExtMessage ext = null;
        try {
            Gson gson = new Gson();
            switch (type) {
                case 2:
                    ext = gson.fromJson(json, ImageMsg.class);
                    break;
                case 3:
                case 23:
                    ext = gson.fromJson(json, AudioMsg.class);
                    break;
                case 5:
                    ext = gson.fromJson(json, VideoMsg.class);
                    // A zero duration is filled from playTime, so {"duration":0,"playTime":12}
                    // ends up with duration 12; a non-zero duration is kept.
                    if (ext != null && ((VideoMsg) ext).duration == 0) {
                        ((VideoMsg) ext).duration = ((VideoMsg) ext).playTime;
                    }
                    break;
                case 6:
                    ext = gson.fromJson(json, ExtUserCardMsg.class);
                    break;
                case 7:
                    ext = gson.fromJson(json, ExtLocationMsg.class);
                    break;
                case 10:
                    ext = gson.fromJson(json, ResourceMsg.class);
                    break;
                case 11:
                    ext = gson.fromJson(json, AtMsg.class);
                    break;
                case 9:
                    ext = gson.fromJson(json, ExtContactCard.class);
                    break;
                case 61:
                    ext = gson.fromJson(json, ExtStickeyMsg.class);
                    break;
                case 24:
                    ext = gson.fromJson(json, UserInfo.class);
                    break;
                case 1:
                    ext = gson.fromJson(json, BannerMsg.class);
                    break;
                default:
                    // 未知类型，按通用extra解析
                    ext = gson.fromJson(json, ExtMessage.class);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ext;
    }

    /**
     * Reads back a digest in the form buildMessageDigest produces; returns null on empty or
     * malformed JSON.
     */
    public static MessageDto parseMessageDigest(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MessageDto digest = null;
        try {
            Gson gson = new Gson();
            digest = gson.fromJson(json, MessageDto.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * 构建消息摘要，只包含预览所需要的内容
     */
    public static MessageDto buildMessageDigest(ChatMessage message) {
        // Copies type, sequence and sender id. The name fields and data fields are filled below
        // and stay null when nothing matches.
        MessageDto digest = new MessageDto();
        digest.msgType = message.getMessageType();
        digest.sequence = message.getSequence();
        digest.sender = message.getSenderId();

        // 添加发送者的名和姓
        if (message.getConversationType() == 0) {
            // For conversation type 0 only the user cache is consulted, so an uncached sender
            // leaves both names null.
            UserCache userCache = UserCacheManager.getCached(message.getSenderId());
            if (userCache != null) {
                digest.firstName = userCache.getFirstName();
                digest.lastName = userCache.getLastName();
            }
        } else {
            UserCache userCache = UserCacheManager.getCached(message.getSenderId());
            if (userCache != null) {
                digest.firstName = userCache.getFirstName();
                digest.lastName = userCache.getLastName();
            } else {
                // For other conversation types, a missing user entry falls back to the member
                // entry for this target and sender, with the nickname in firstName and the alias
                // in lastName.
                GroupMember member = GroupCacheManager.INSTANCE.getCachedMember(message.getTargetId(), message.getSenderId());
                if (member != null) {
                    digest.firstName = member.getNickName();
                    digest.lastName = member.getAlias();
                }
            }
        }

        MessageDto.MessageData data = new MessageDto.MessageData();
        // Each case casts getExtra() to the class that parseExtra picks for that type, so a
        // mismatched extra throws ClassCastException. Types 1, 11 and 99 need a non-null body, and
        // unlisted types leave data empty.
        switch (message.getMessageType()) {
            case 1:
                data.text = message.getBody().trim();
                break;
            case 11:
            case 99:
                data.text = message.getBody().trim();
                break;
            case 2:
                ImageMsg imgExt = (ImageMsg) message.getExtra();
                if (imgExt != null) {
                    data.imageUrl = imgExt.url;
                }
                break;
            case 5:
                VideoMsg videoMsg = (VideoMsg) message.getExtra();
                if (videoMsg != null) {
                    // Applies the same playTime fallback as parseExtra, but on the extra object
                    // itself, so the message also keeps the filled duration.
                    if (videoMsg.duration == 0) {
                        videoMsg.duration = videoMsg.playTime;
                    }
                    data.imageUrl = videoMsg.coverUrl;
                    data.fileName = videoMsg.fileName;
                    data.duration = videoMsg.duration;
                }
                break;
            case 3:
            case 23:
                // Audio digests carry a localized label plus the duration rather than any part of
                // the clip.
                data.text = AppEnv.getAppContext().getResources().getString(R.string.file_type_audio);
                AudioMsg audioMsg = (AudioMsg) message.getExtra();
                if (audioMsg != null) {
                    data.duration = audioMsg.duration;
                }
                break;
            case 10:
                ResourceMsg fileMsg = (ResourceMsg) message.getExtra();
                if (fileMsg != null) {
                    data.fileName = fileMsg.fileName;
                }
                break;
            case 6:
                data.text = AppEnv.getAppContext().getResources().getString(R.string.file_type_user_card);
                break;
            case 9:
                data.text = AppEnv.getAppContext().getResources().getString(R.string.file_type_contact_card);
                break;
            case 61:
                ExtStickeyMsg stickeyMsg = (ExtStickeyMsg) message.getExtra();
                if (stickeyMsg != null) {
                    data.imageUrl = stickeyMsg.thumbnailUrl;
                }
                break;
            case 7:
                // 位置消息
                ExtLocationMsg locationMsg = (ExtLocationMsg) message.getExtra();
                if (locationMsg != null) {
                    // The body, not the extra, supplies the description; the extra only has to be
                    // non-null.
                    data.locationDesc = message.getBody();
                }
                break;
            default:
                break;
        }

        digest.data = data;

        return digest;
    }

    /**
     * Builds the one-line list preview. Checks run in this order: null message, lock type, types
     * 15 and 16, type -1, then the text for each type. A null message gives "".
     */
    public static String getMessagePreview(ChatMessage message) {
        String text = "";
        if (message == null) return text;

        // Lock types 1 and 2 hide the content, and the text depends only on whether the sender is
        // the logged-in account. Types above 2 show the unknown string, while 0 and negatives fall
        // through to the normal previews.
        if (message.getMsgLockType() > 0 &&
                message.getMsgLockType() <= 2) {
            if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                text = AppEnv.getAppContext().getResources().getString(R.string.sent_a_secret_msg);
            } else {
                text = AppEnv.getAppContext().getResources().getString(R.string.you_received_secret_msg);
            }
            return text;
        } else if (message.getMsgLockType() > 2) {
            text = AppEnv.getAppContext().getResources().getString(R.string.msg_unknown);
            return text;
        }

        // Types 15 and 16 get an empty preview.
        if (message.getMessageType() == 15 ||
                message.getMessageType() == 16) {
            return text;
        }

        if (message.getMessageType() == -1) {
            text = AppEnv.getAppContext().getResources().getString(R.string.msg_unknown);
            return text;
        }

        if (message.getMessageType() == 1 ||
                message.getMessageType() == 11 ||
                message.getMessageType() == 99) {
            // Long text is cut to its first 100 chars, so a 150-char body returns chars 0 to 99.
            // Shorter bodies are returned whole, and a null body becomes "".
            if (!TextUtils.isEmpty(message.getBody()) && message.getBody().length() > 100) {
                return message.getBody().substring(0, 100);
            }
            text = message.getBody();
            if (text == null) text = "";
        } else if (message.getMessageType() == 2) {
            // text is still "" at this point, so image messages always show the localized photo
            // label.
            if (TextUtils.isEmpty(text)) {
                text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_photo);
            }
        } else if (message.getMessageType() == 5) {
            text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_video);
        } else if (message.getMessageType() == 3 ||
                   message.getMessageType() == 23) {
            text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_audio);
            ExtMessage ext = message.getExtra();
            if (ext != null && ext instanceof AudioMsg) {
                AudioMsg audioMsg = (AudioMsg) ext;
                // The audio label is followed by "(" plus AppUtils.formatDuration's rendering of
                // the duration plus ")"; without an AudioMsg extra only the label shows.
                text += "("+ AppUtils.formatDuration(audioMsg.duration,true)+")";
            }
        } else if (message.getMessageType() == 10) {
            ExtMessage ext = message.getExtra();
            if (ext != null && ext instanceof ResourceMsg) {
                ResourceMsg fileMsg = (ResourceMsg) ext;
                text = fileMsg.fileName;
            }
            if (TextUtils.isEmpty(text)) {
                text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_other);
            }
        } else if (message.getMessageType() == 9) {
            ExtMessage ext = message.getExtra();
            if (ext != null && ext instanceof ExtContactCard) {
                ExtContactCard card = (ExtContactCard) ext;
                // Falls back from the joined first and last names to the first phone number, then
                // to the generic card label.
                text = AppUtils.joinNames(card.firstName, card.lastName);
                if (TextUtils.isEmpty(text)) {
                    text = StringUtils.emptyIfNull(card.getFirstPhone());
                }
            }
            if (TextUtils.isEmpty(text)) {
                text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_user_card);
            }
        } else if (message.getMessageType() == 6) {
            ExtMessage ext = message.getExtra();
            if (ext != null && ext instanceof ExtUserCardMsg) {
                ExtUserCardMsg userCard = (ExtUserCardMsg) ext;
                // User cards follow the same chain, with the card's name field in place of the
                // phone number.
                text = AppUtils.joinNames(userCard.firstName, userCard.lastName);
                if (TextUtils.isEmpty(text)) {
                    text = StringUtils.emptyIfNull(userCard.name);
                }
            }
            if (TextUtils.isEmpty(text)) {
                text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_user_card);
            }
        } else if (message.getMessageType() == 7) {
            // 位置消息
            text = message.getBody();
            if (TextUtils.isEmpty(text)) {
                text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_location);
            }
        } else if (message.getMessageType() == 61) {
            text = BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.file_type_smily);
        } else if (message.getMessageType() == 24) {
            // A request the current account sent shows a fixed label; a received one shows its
            // body, or "" if the body is null.
            if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                text = AppEnv.getAppContext().getResources().getString(R.string.add_contact_request_was_sent);
            } else {
                text = StringUtils.emptyIfNull(message.getBody());
            }
        } else {
            // 不认识的消息类型，消息列表显示[]
            text = "[" + BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.msg_unknown) + "]";
        }

        return text;
    }

    /**
     * 获取发送者
     */
    public static String getSenderName(ChatConversation conversation, ChatMessage message) {
        // Name shown before a conversation's last message; "" for conversation type 0 and for any
        // type other than 1.
        String senderName = "";

        if (conversation.getConversationType() == 0) {
            return senderName;
        }

        if (conversation.getConversationType() == 1) {

            // Conversation send state 99 and message status 103 both suppress the name.
            if (conversation.getSendState() == 99) {
                return senderName;
            }

            // Falls back to the conversation's own message when none is passed in; if that is also
            // null the result is "".
            if (message == null) {
                message = conversation.getMessage();
            }

            if (message!= null && message.getStatus() == 103) {
                return senderName;
            }

            if (message != null) {
                // The account's own messages get the "you" text. Others use the cached user's
                // display name, then the cached group member's sort key, then the name carried on
                // the message. Example: a sender found in neither cache, with senderName "guest",
                // gives "guest".
                if (message.getSenderId() == AccountManager3.getInstance().getUuid()) {
                    // 自己是you
                    senderName = AppUtils.getYouText();
                } else {
                    UserCache userCache = UserCacheManager.getCached(message.getSenderId());
                    if (userCache != null) {
                        senderName = nullToEmpty(AppUtils.getDisplayName(userCache));
                    } else {
                        GroupMember member = GroupCacheManager.INSTANCE.getCachedMember(
                                message.getTargetId(), message.getSenderId());
                        if (member != null) {
                            senderName = nullToEmpty(StringUtils.emptyIfNull(member.getSortKey()));
                        } else if (!TextUtils.isEmpty(message.getSenderName())) {
                            senderName = nullToEmpty(message.getSenderName());
                        }
                    }
                }
            }
        }

        return senderName;
    }



    //// 文件发送

    public static boolean isExternalStorageUri(Uri uri) {
        // These authority checks pick out the storage-access document providers; each needs a
        // non-null uri.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocumentUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocumentUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String[] getFilePathInfo(Context context, int currentMediaType, Uri selectedImageUri) {
        // Passes absPath as false, so when the provider query finds no row, the content is copied
        // into a local file instead of using the uri's raw path.
        return resolveFilePathInfo(context, currentMediaType, selectedImageUri, false);
    }

    /**
     * Returns {path, mimeType} for a picked uri, or null. A uri with a scheme whose path already
     * lies under external storage is returned directly. Document uris from the three known
     * providers are resolved per provider, and every other uri is queried directly. The MIME type
     * comes from the provider when it gives one, otherwise from getMimeType with type.
     */
    public static String[] resolveFilePathInfo(Context context, int type, Uri uri, boolean absPath) {
        String[] result = null;

        // Uri路径已在外部存储下时直接使用
        if (!TextUtils.isEmpty(uri.getScheme())) {
            String sp = uri.getPath();
            // The external-storage check is a substring test, so it also matches when the storage
            // path appears anywhere inside a longer path.
            if (sp != null && sp.contains(Environment.getExternalStorageDirectory().getPath())) {
                return new String[]{sp, getMimeType(type, sp)};
            }
        }

        String[] proj = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            if(isExternalStorageUri(uri)) {
                // ExternalStorageProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                // The document id has the form "<volume>:<relative path>". Example:
                // "primary:Download/a.pdf" becomes the external storage directory plus
                // "/Download/a.pdf", with MIME "file/pdf", because type 10 is passed here whatever
                // the caller gave. Other volumes fall through to the direct query with a null
                // projection.
                final String[] split = docId.split(":");
                final String itype = split[0];
                if ("primary".equalsIgnoreCase(itype)) {
                    String fpath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    return new String[]{fpath, getMimeType(10, fpath)};
                }
            } else if(isDownloadsDocumentUri(uri)) {
                // DownloadsProvider
                String id = DocumentsContract.getDocumentId(uri);
                // A non-numeric id makes Long.valueOf throw, and the method returns null; an empty
                // id falls through to the direct query.
                if (!TextUtils.isEmpty(id)) {
                    try {
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                        return queryFilePathInfo(context, contentUri, null, null, uri, type);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            } else if(isMediaDocumentUri(uri)) {
                // MediaProvider
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String itype = split[0];

                Uri contentUri = null;
                // The id prefix replaces the caller's type: image gives 2, video 5 and audio 10,
                // and the MIME fallback then uses that type. Example: "video:42" queries the video
                // table for _id 42.
                if ("image".equals(itype)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    type = 2;
                } else if ("video".equals(itype)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    type = 5;
                } else if ("audio".equals(itype)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    type = 10;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] { split[1] };

                return queryFilePathInfo(context, contentUri, selection, selectionArgs, uri, type);
            }
        } else {
            // 不同的文件类型使用不相应的proj来获取媒体信息
            if (type == 2) {
                // Only non-document uris get a projection chosen by type. Document uris that reach
                // the query below use a null projection, so columns 0 and 1 are whatever the
                // provider lists first.
                proj = new String[]{MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE};
            } else if (type == 3 || type == 23) {
                proj = new String[]{MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.MIME_TYPE};
            } else if (type == 5) {
                proj = new String[]{MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.MIME_TYPE};
            } else if (type == 10) {
                proj = new String[]{MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.MIME_TYPE};
            } else {
                proj = new String[]{MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE};
            }
        }

        if (uri == null) {
            return null;
        }

        Cursor cursor = context.getContentResolver().query(uri, proj, null,
                null, null);

        try {
            // A row with at least one column is read as the path in column 0 and the MIME type in
            // column 1.
            if (cursor != null && cursor.moveToFirst()
                    && cursor.getColumnCount() >= 1) {
                // 获取手机对应的路径
                String path = cursor.getString(0);
                String mimeType = null;
                if (cursor.getColumnCount() >= 2) {
                    mimeType = cursor.getString(1);
                }
                if (path == null && proj != null) {
                    int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                    path = cursor.getString(column_index);
                }
                result = new String[] {path, TextUtils.isEmpty(mimeType) ? getMimeType(type, path) : mimeType};
            } else {
                // 查询不到时，使用Uri路径或复制到本地
                String path;
                // With no row, absPath trusts uri.getPath(); otherwise the content is copied, and
                // a null copy path makes the result null.
                if (absPath) {
                    path = uri.getPath();
                } else {
                    path = copyUriToLocalFile(uri);
                }
                if (!TextUtils.isEmpty(path)) {
                    result = new String[]{path, getMimeType(type, path)};
                } else {
                    result = null;
                }
            }
        } catch (Exception e) {
            // result is assigned only after its MIME expression completes, so any exception here
            // leaves the method returning null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Makes two attempts, closing each cursor afterwards. The first queries filePathUri with the
     * given selection and all columns, reading "_data" and the MIME column by name. If that finds
     * no row, or fails before finding one, imageUrl is queried with the projection chosen from
     * type. Returns {path, mimeType} or null.
     */
    public static String[] queryFilePathInfo(Context context, Uri filePathUri, String selection, String[] selectionArgs, Uri imageUrl, int type) {
        Cursor cursor = null;
        String[] proj = null;
        if (type == 2) {
            proj = new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE};
        } else if (type == 3 || type == 23) {
            proj = new String[]{MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.MIME_TYPE};
        } else if (type == 5) {
            proj = new String[]{MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.MIME_TYPE};
        } else if (type == 10) {
            proj = new String[]{MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.MIME_TYPE};
        } else {
            proj = new String[]{MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE};
        }

        boolean queryFound = false;
        try {
            // This first query uses a null projection (all columns), so the "_data" path and the
            // MIME type are both looked up by name.
            cursor = context.getContentResolver().query(filePathUri, null,
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // queryFound is set before "_data" is read, so if that read throws, the second
                // query is skipped and the method returns null.
                queryFound = true;
                String filePath = cursor
                        .getString(cursor.getColumnIndexOrThrow("_data"));

                // 获取mimeType
                String mimeType = null;
                int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                if (mimeIndex >= 0) {
                    mimeType = cursor.getString(mimeIndex);
                }

                return new String[]{filePath, TextUtils.isEmpty(mimeType) ? getMimeType(type, filePath) : mimeType};

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The second attempt queries the original picked uri rather than the provider table.
        if (!queryFound) {
            try {
                // there nothing read from this file path
                cursor = context.getContentResolver().query(imageUrl, proj,
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // 获取手机对应的路径
                    String path = cursor.getString(0);
                    if (path == null) {
                        int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                        path = cursor.getString(column_index);
                    }

                    String mimeType = null;
                    if (cursor.getColumnCount() >= 2) {
                        mimeType = cursor.getString(1);
                    }
                    return new String[] {path, TextUtils.isEmpty(mimeType) ? getMimeType(type, path) : mimeType};
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

         return null;
    }

    /**
     * Copies the uri's content to a new file at "friendium/images/share_" under external storage,
     * followed by the current time in milliseconds and the uri path's suffix, and returns that
     * path. The suffix keeps its dot, so ".../photo.jpg" yields "share_<millis>.jpg". A path
     * without a dot, a failed open or a failed save all end in null.
     */
    public static String copyUriToLocalFile(Uri imageUri) {
        try {
            String uriPath = imageUri.getPath();
            String suffix = uriPath.substring(uriPath.lastIndexOf("."));
            InputStream in = AppEnv.getAppContext().getContentResolver().openInputStream(imageUri);
            String strSavePath = Environment.getExternalStorageDirectory() + "/friendium/images/share_" +
                    System.currentTimeMillis() + suffix;
            IOUtils.saveStream(in, strSavePath);
            return strSavePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text after the last dot of the file name, such as "pdf" for "report.final.pdf".
     * It returns "" when the message is null or the name is empty or has no dot; the mimeType
     * field is only logged.
     */
    public static String getFileExtension(ResourceMsg msg) {
        if (msg == null) return "";
        String type = "";
        String fileName = msg.fileName;
        FriendiumLog.debug("openFile  getFileType,   fileName = " + fileName + " " +
                "  mimeType = " + msg.mimeType);
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
            type = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        return type;
    }

    /**
     * Builds "<group>/<extension>" from the type, taking the extension after the last '.' or,
     * failing that, after the last '+'. No separator gives an empty extension, so "voice" with
     * type 3 gives "audio/". The extension keeps its case, so "clip.MP4" with type 5 gives
     * "video/MP4".
     */
    public static String getMimeType(int type, String path) {
        String mimeType = "";
        int index = -1;
        if (!TextUtils.isEmpty(path)) {
            index = path.lastIndexOf('.');
            if (index < 0) {
                index = path.lastIndexOf("+");
            }
        }

        String extension = (index < 0 ? "" : path.substring(index + 1));
        switch (type) {
            case 1:
                mimeType = "text/" + extension;
                break;
            case 2:
                // Images prefer the extension from MediaFileUtils.getImageExtension and fall back
                // to the name's extension when that is empty.
                String minmeExt = MediaFileUtils.getImageExtension(path);
                mimeType = "image/" + (TextUtils.isEmpty(minmeExt) ? extension : minmeExt);
                break;
            case 3:
            case 15:
            case 23:
                mimeType = "audio/" + extension;
                break;
            case 5:
            case 16:
                mimeType = "video/" + extension;
                break;
            case 10:
                String fileExt = MediaFileUtils.getImageExtension(path);
                if (!TextUtils.isEmpty(fileExt) && fileExt.contains(".")) {
                    int pos = fileExt.indexOf(".");
                    if (pos >= 0) {
                        fileExt = fileExt.substring(pos);
                    }
                }
                // Type 10 uses the name's extension, giving values such as "file/pdf", which
                // getTypeFromMime maps back to 10.
                mimeType = "file/" + extension;
                break;
            default:
                // Any other type goes through getMimeTypeFromExtension, which can return "" or
                // null.
                mimeType = getMimeTypeFromExtension(path);
                break;
        }
        return mimeType;
    }

    /**
     * 根据mimeType获取消息类型，speex音频单独区分
     */
    public static int getTypeFromMime(String mimeType) {
        // Checks are case-sensitive prefix tests, apart from the exact speex match, so "Video/mp4"
        // gives 0. Round trips through getMimeType are not always exact: type 3 with "a.amr" gives
        // "audio/amr", which maps to 23.
        if (TextUtils.isEmpty(mimeType)) return 0;
        if (mimeType.startsWith("video/")) {
            return 5;
        } else if (mimeType.equalsIgnoreCase("audio/x-speex")) {
            return 3;
        } else if (mimeType.startsWith("audio/")) {
            return 23;
        } else if (mimeType.startsWith("image/gif")) {
            return 2;
        } else if (mimeType.startsWith("image/")) {
            return 2;
        } else if (mimeType.startsWith("text/")) {
            return 1;
        } else if (mimeType.startsWith("file/")) {
            return 10;
        }
        return 0;
    }

    /**
     * Looks up the text after the last dot in extensionMimeTypes first, then in MimeTypeMap, which
     * can return null for an unknown extension. A name without a dot gives "", and the name must
     * not be null.
     */
    public static String getMimeTypeFromExtension(String fileName) {
        int ex = fileName.lastIndexOf('.');
        if (ex < 0) return "";
        String extension = fileName.substring(ex + 1);
        String mimeType = extensionMimeTypes.get(extension);
        if(mimeType == null)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    /**
     * Returns a two-element array whose second entry is 0. Empty names and codes outside the
     * switch get the generic file icon. FileUtils2 codes map as follows: 0 to the apk icon, 1
     * video, 2 image, 3 txt, 4 mp3, 5 zip and -1 the generic icon.
     */
    public static int[] getFileIconResources(String fileName) {
        int[] ids = null;

        if (!TextUtils.isEmpty(fileName)) {
            switch (FileUtils2.getFileType(fileName)) {
                case 0:
                    ids = new int[] {R.drawable.file_icon_apk_vc, 0};
                    break;
                case -1:
                    ids = new int[] {R.drawable.file_icon_common_file_vc, 0};
                    break;
                case 2:
                    ids = new int[] {R.drawable.file_icon_image_vc, 0};
                    break;
                case 4:
                    ids = new int[] {R.drawable.file_icon_mp3_vc, 0};
                    break;
                case 3:
                    ids = new int[] {R.drawable.file_icon_txt_vc, 0};
                    break;
                case 1:
                    ids = new int[] {R.drawable.file_icon_video_vc, 0};
                    break;
                case 5:
                    ids = new int[] {R.drawable.file_icon_zip_vc, 0};
                    break;
                default:
                    ids = new int[] {R.drawable.file_icon_common_file_vc, 0};
                    break;
            }
        }
        if (ids == null) {
            ids = new int[] {R.drawable.file_icon_common_file_vc, 0};
        }
        return ids;
    }



    /**
     * 将ChatMessage 转换成 DiscoverInfo，目前只支持图片和视频
     */
    public static DiscoverInfo buildDiscoverInfo(ChatMessage chatMessage) {
        // A result is built only for conversation type 1 messages with a non-zero sequence and an
        // ImageMsg or VideoMsg extra; anything else returns null.
        DiscoverInfo discoverInfo = null;
        if (chatMessage != null
                && chatMessage.getConversationType() == 1
                && chatMessage.getSequence() != 0) {
            ExtMessage extMessage = chatMessage.getExtra();
            if (extMessage instanceof ImageMsg) {
                ImageMsg imageExtra = (ImageMsg) extMessage;
                discoverInfo = new DiscoverInfo();
                discoverInfo.groupId = chatMessage.getTargetId();
                // Images use msgType 1, with the image url in msgUrl.
                discoverInfo.msgType = 1;
                discoverInfo.userId = chatMessage.getSenderId();
                discoverInfo.timestamp = chatMessage.getTimestamp();

                discoverInfo.msgUrl = imageExtra.url;
                discoverInfo.fileName = imageExtra.fileName;
                // The size is narrowed to int by the cast.
                discoverInfo.fileSize = (int) imageExtra.size;
                discoverInfo.width = imageExtra.width;
                discoverInfo.height = imageExtra.height;
                discoverInfo.fileMd5 = imageExtra.md5;
                discoverInfo.mimeType = imageExtra.mimeType;
            } else if (extMessage instanceof VideoMsg) {
                VideoMsg videoMsg = (VideoMsg)extMessage;
                discoverInfo = new DiscoverInfo();
                discoverInfo.groupId = chatMessage.getTargetId();
                // Videos use msgType 2. The video goes in videoUrl and the cover takes msgUrl, so
                // msgUrl holds an image in both branches.
                discoverInfo.msgType = 2;
                discoverInfo.userId = chatMessage.getSenderId();
                discoverInfo.timestamp = chatMessage.getTimestamp();

                discoverInfo.videoUrl = videoMsg.url;
                discoverInfo.fileName = videoMsg.fileName;
                discoverInfo.fileSize = (int) videoMsg.size;
                discoverInfo.width = videoMsg.width;
                discoverInfo.height = videoMsg.height;
                discoverInfo.fileMd5 = videoMsg.md5;

                discoverInfo.msgUrl = videoMsg.coverUrl;
                discoverInfo.coverMd5 = videoMsg.coverMd5;

                discoverInfo.duration = videoMsg.duration;
            }

            if (discoverInfo != null) {
                // Group fields are filled only when the group is cached. groupIcon reads
                // introduction, the field in which createGroupIfAbsent stores the avatar.
                GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(discoverInfo.groupId);
                if (groupInfo != null) {
                    discoverInfo.groupMems = groupInfo.getMemberCount();
                    discoverInfo.groupIcon = groupInfo.getIntroduction();
                    discoverInfo.groupName = groupInfo.getGroupName();
                }
            }
        }

        return discoverInfo;
    }



    /**
     * Seeds the group cache with a minimal entry when none exists. The avatar goes into
     * introduction, which buildDiscoverInfo reads back as groupIcon.
     */
    public static void createGroupIfAbsent(long groupId, String name, String avatar, boolean create) {
        GroupInfo info = GroupCacheManager.INSTANCE.getCachedGroupInfo(groupId) ;
        // An existing cached entry is left untouched; name, avatar and role are not updated. Role
        // 2 (memberLimit) is set only when create is true. The new entry always gets status 0.
        if (info == null) {
            info = new GroupInfo();
            info.setGroupId(groupId);
            info.setIntroduction(StringUtils.emptyIfNull(avatar));
            info.setGroupName(StringUtils.emptyIfNull(name));
            if (create) {
                info.setMemberLimit(2);
            }
            info.setStatus(0);
            GroupCacheManager.INSTANCE.putGroupInfo(info);
        }
    }

    /**
     * Whole-string match of one or more ASCII digits: "007" is true, while "-1", "1.5" and "" are
     * false. A null str throws, and the pattern is compiled on every call.
     */
    public static boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]{1,}");
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()){
            return true;
        }
        return false;
    }

    /**
     * 返回NULL 的字符串，改成空字符串
     */
    public static String nullToEmpty(String string) {
        return (string == null) ? "" : string;
    }

}
