/*
 * Wraps Android SharedPreferences in static getters and setters over four named stores: app-wide
 * values, per-user values, meet feature state and VOIP call state. Each call looks its store up
 * from the application context in AppEnv, so this class holds no cached copy. The generic main and
 * user setters write with apply, which updates memory at once and writes to disk in the
 * background. The meet, call-setting and VOIP setters use commit, which returns only after the
 * disk write. Wallpaper colors and finger passwords are Gson JSON maps kept in single user
 * strings, each read, changed and written back whole.
 */
package com.cyvabex.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bean.MeetBean;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * global sp utility
 */
public class PreferenceUtils {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 全局属性(app)
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String SP_MAIN = "pre_cyvabex_main";

    /**
     * Synchronized on the class, so every accessor marked synchronized, in main or user, shares
     * one lock. apply makes the value visible in memory at once and schedules the disk write for
     * later.
     */
    public static synchronized void setMainBoolean(String key, boolean value) {
        // Android hands back the same SharedPreferences instance for a given name within a
        // process, so repeat lookups reuse loaded data rather than rereading the file.
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Passing null as value removes the key, because SharedPreferences.Editor treats putString
     * with null like remove.
     */
    public static synchronized void setMainString(String key, String value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static synchronized void setMainInt(String key, int value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static synchronized void setMainLong(String key, long value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static synchronized void setMainFloat(String key, float value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    /**
     * Returns defaultValue when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException instead.
     */
    public static synchronized boolean getMainBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static synchronized String getMainString(String key, String defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static synchronized int getMainInt(String key, int defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static synchronized long getMainLong(String key, long defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    /**
     * Per-user file; clearUserPrefs wipes all of it, including the call flags, wallpaper colors
     * and finger passwords whose keys are declared further down.
     */
    private final static String SP_USER = "pre_cyvabex_user";

    /**
     * Reads the same SP_MAIN long as getMainLong and getMainLongValue2, so a key written by any of
     * the main long setters reads back through all three.
     */
    public static synchronized long getMainLongValue(String key, long defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    public static synchronized long getMainLongValue2(String key, long defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    /**
     * Performs the same write as setMainLong and setMainLongValueAlt: a long put into SP_MAIN with
     * apply.
     */
    public static synchronized void setMainLongValue(String key, long value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static synchronized void setMainLongValueAlt(String key, long value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MAIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Meet
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String SP_MEET                      = "sp_meet";
    /**
     * Keys inside SP_MEET; KEY_MEET_PUBLISH_FAILED holds a MeetBean as JSON, the others a boolean
     * or an int.
     */
    private final static String KEY_MEET_EVER_ENTERED        = "key_meet_ever_enter";
    private final static String KEY_MEET_EVER_PUBLISH_SUCC   = "key_meet_ever_publish_succ";
    private final static String KEY_MEET_PUBLISH_FAILED      = "key_meet_publish_failed";
    private final static String KEY_MEET_MSG_UNREAD_COUNT    = "key_meet_msg_unread_count";

    /**
     * Defaults to false, so a fresh or cleared store reads as never entered.
     */
    public static boolean isMeetEverEntered() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_MEET_EVER_ENTERED, false);
    }

    public static void setMeetEverEntered(boolean entered) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_MEET_EVER_ENTERED, entered);

        // commit finishes the disk write before returning, unlike the apply used by the generic
        // setters above.
        editor.commit();
    }

    public static boolean isMeetEverPublishSucceeded() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_MEET_EVER_PUBLISH_SUCC, false);
    }

    /**
     * Unlike the other meet accessors this one is synchronized, so it takes the class lock shared
     * with the main and user accessors.
     */
    public static synchronized void setMeetEverPublishSucceeded(boolean succ) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_MEET_EVER_PUBLISH_SUCC, succ);

        editor.commit();
    }

    public static MeetBean getMeetPublishFailed() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        // An empty string means no failed publish is stored; both this default and
        // clearMeetPublishFailed produce it.
        String publishFailedJson = sp.getString(KEY_MEET_PUBLISH_FAILED, "");
        if(TextUtils.isEmpty(publishFailedJson))
            return null;

        // Non-empty text is parsed by GsonUtils back into a MeetBean, the reverse of
        // setMeetPublishFailed.
        return GsonUtils.fromJson(publishFailedJson, MeetBean.class);
    }

    public static void setMeetPublishFailed(MeetBean meetBean) {
        // A null bean leaves this empty string, which has the same effect as
        // clearMeetPublishFailed.
        String publishFailedJson = "";
        if(null != meetBean)
            publishFailedJson = GsonUtils.toJson(meetBean);//MeetBean => Json

        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_MEET_PUBLISH_FAILED, publishFailedJson);

        editor.commit();
    }

    /**
     * Stores an empty string instead of removing the key; getMeetPublishFailed turns that into
     * null.
     */
    public static void clearMeetPublishFailed() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_MEET_PUBLISH_FAILED, "");

        editor.commit();
    }

    public static void setMeetUnreadCount(int count) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_MEET_MSG_UNREAD_COUNT, count);
        editor.commit();
    }

    public static int getMeetUnreadCount() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_MEET, Context.MODE_PRIVATE);
        // Defaults to 0 when no count was ever saved or the store was cleared.
        return sp.getInt(KEY_MEET_MSG_UNREAD_COUNT, 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 用户属性
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static void clearUserPrefs() {
        // Removes every key in SP_USER in one commit; the call vibrate and ringtone flags then
        // read back as their true defaults.
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static synchronized void setUserBoolean(String key, boolean value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A null value removes the key, as with setMainString.
     */
    public static synchronized void setUserString(String key, String value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static synchronized void setUserInt(String key, int value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static synchronized void setUserLong(String key, long value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Same write as setUserLong but with commit, so it returns only after the value is on disk.
     */
    public static synchronized void setUserLongCommit(String key, long value) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static synchronized boolean getUserBoolean(String key, boolean defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static synchronized String getUserString(String key, String defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static synchronized int getUserInt(String key, int defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    public static synchronized long getUserLong(String key, long defaultValue) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        return sp.getLong(key, defaultValue);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 属性项
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isCallVibrateEnabled() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        // Defaults to true, so vibration stays enabled until false is saved.
        return sp.getBoolean(KEY_USER_CALL_VIBRATE, true);
    }

    public static void setCallVibrateEnabled(boolean enabled) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USER_CALL_VIBRATE, enabled);
        editor.commit();
    }

    public static boolean isCallRingtoneEnabled() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        // Defaults to true, like the vibrate flag, when nothing has been saved.
        return sp.getBoolean(KEY_USER_CALL_RINGTONE, true);
    }

    public static void setCallRingtoneEnabled(boolean enabled) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USER_CALL_RINGTONE, enabled);
        editor.commit();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String KEY_USER_CALL_VIBRATE = "key_user_call_vibrate";
    /**
     * These user keys sit in SP_USER and are used both above and below this point.
     */
    private static final String KEY_USER_CALL_RINGTONE = "key_user_call_ringtone";
    /**
     * Holds the JSON map from BuddyPair to color that getWallpaperColor reads.
     */
    private static final String KEY_USER_WALLPAPER_COLOR_NEW = "key_user_wallpaper_color_new";
    /**
     * Holds the JSON map from user id to finger password string that setFingerPassword maintains
     * and getFingerPassword reads.
     */
    private static final String KEY_USER_FINGER_PASSWORD = "key_user_finger_pwd";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // VOIP 属性
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final static String SP_VOIP = "sp_voip";
    /**
     * Keys inside SP_VOIP; room id is a string, the miss count an int, the push time a long, the
     * rest booleans.
     */
    private final static String KEY_VOIP_CAN_NOTIFY_TIPS = "voip_can_notify_tips";
    private final static String KEY_VOIP_IS_AUDIO_ONLY = "voip_is_audio_only";
    private final static String KEY_VOIP_ROOMID = "voip_roomid";
    private final static String KEY_IS_VOIPING = "voip_is_voiping";
    private final static String KEY_EVER_VOIP_NOTIFY_TIPS = "voip_ever_notify_tips";
    private final static String KEY_VOIP_MISS_CALL_COUNT = "voip_miss_call_count";
    private final static String KEY_VOIP_IS_P2P = "voip_is_p2p";
    private final static String KEY_VOIP_LAST_PUSH_TIME = "voip_last_push_time";

    /**
     * Wipes all of SP_VOIP, so call state, both tip flags, the missed call count and the last push
     * time return to their defaults.
     */
    public static void clearVoipPrefs() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * All four fields go through one editor and one commit, so they are stored as a single update.
     */
    public static void saveVoipState(String roomId, boolean isVoiping, boolean isAudioOnly, boolean isP2p) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(KEY_IS_VOIPING, isVoiping);
        editor.putString(KEY_VOIP_ROOMID, roomId);
        editor.putBoolean(KEY_VOIP_IS_AUDIO_ONLY, isAudioOnly);
        editor.putBoolean(KEY_VOIP_IS_P2P, isP2p);

        editor.commit();
    }

    public static boolean isVoiping() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        // Defaults to false, so no saved state reads as not in a call.
        return sp.getBoolean(KEY_IS_VOIPING, false);
    }

    public static String getVoipRoomId() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no room id was saved.
        return sp.getString(KEY_VOIP_ROOMID, "");
    }

    public static boolean isAudioOnly() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_VOIP_IS_AUDIO_ONLY, false);
    }

    /**
     * Writes KEY_EVER_VOIP_NOTIFY_TIPS, a separate flag from the one setCanNotifyTips writes,
     * though both log the same message prefix.
     */
    public static void setNotifyTipsEverShown(boolean showEnable) {
        FriendiumLog.verbose("[SharePreferenceUtils][saveCanNotifyTipsShow] showEnable:" + showEnable);
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(KEY_EVER_VOIP_NOTIFY_TIPS, showEnable);
        editor.commit();
    }

    public static boolean isNotifyTipsEverShown() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_EVER_VOIP_NOTIFY_TIPS,  false);
    }

    public static void setCanNotifyTips(boolean showEnable) {
        FriendiumLog.verbose("[SharePreferenceUtils][saveCanNotifyTipsShow] showEnable:" + showEnable);
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(KEY_VOIP_CAN_NOTIFY_TIPS, showEnable);
        editor.commit();
    }

    /**
     * Defaults to false, independent of isNotifyTipsEverShown.
     */
    public static boolean canNotifyTips() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_VOIP_CAN_NOTIFY_TIPS,  false);
    }

    public static void setMissCallCount(int missCount) {
        FriendiumLog.verbose("[SharePreferenceUtils][saveMissCallCnt] missCount:" + missCount);
        // Negative counts are clamped to zero before storing: -3 is saved as 0, while 5 is saved
        // as 5; the log line above shows the raw value.
        missCount = missCount < 0 ? 0 : missCount;

        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_VOIP_MISS_CALL_COUNT, missCount);
        editor.commit();
    }

    public static int getMissCallCount() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        int missCall = sp.getInt(KEY_VOIP_MISS_CALL_COUNT, 0);

        // Each read is logged along with its result.
        FriendiumLog.verbose("[SharePreferenceUtils]getMissCallCnt:" + missCall);
        return missCall;
    }

    public static void setLastPushTime(long pushTime) {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putLong(KEY_VOIP_LAST_PUSH_TIME,  pushTime);
        editor.commit();
    }

    public static long getLastPushTime() {
        SharedPreferences sp = AppEnv.getAppContext().getSharedPreferences(SP_VOIP, Context.MODE_PRIVATE);
        // Defaults to 0 when no push time has been saved.
        return sp.getLong(KEY_VOIP_LAST_PUSH_TIME,  0);
    }

    /**
     * 获取壁纸颜色
     */
    public static int getWallpaperColor(int buddyType, long buddyUUID) {
       /*
        * 如果在KEY_USER_WALLPAPER_COLOR_NEW 中找到对应buddy的颜色，则显示其颜色，若找不到则显示默认颜色，
        * 若显示默认颜色，则默认颜色出于KEY_USER_WALLPAPER_COLOR_NEW的key为-1:-1中
        */
        String json = PreferenceUtils.getUserString(KEY_USER_WALLPAPER_COLOR_NEW, "");

        // An empty store skips parsing and goes straight to the Integer.MAX_VALUE result.
        if (!TextUtils.isEmpty(json)) {
            //放入GsonBuilder
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            // The anonymous TypeToken subclass keeps the generic Map<BuddyPair, Integer> type at
            // runtime; with complex map key serialization enabled, Gson reads BuddyPair keys
            // written as key-value pair arrays.
            Type type = new TypeToken<Map<BuddyPair, Integer>>() {
            }.getType();//获取type

            try {
                Map<BuddyPair, Integer> map = gson.fromJson(json, type);
                if (map != null) {
                    // containsKey and get rely on BuddyPair's equals and hashCode to match a newly
                    // built pair against the parsed keys.
                    BuddyPair buddyPair = new BuddyPair(buddyType, buddyUUID);
                    // A present key whose value is null does not fall back to the default entry;
                    // it falls through to Integer.MAX_VALUE.
                    if (map.containsKey(buddyPair)) {
                        Integer color = map.get(buddyPair);
                        if (color != null) {
                            return color;
                        }
                    } else {
                        // The pair (-1, -1) holds the default color: a map holding only (-1,-1) ->
                        // X returns X for buddy (1, 42).
                        BuddyPair buddyPairDefault = new BuddyPair(-1, -1L);
                        if (map.containsKey(buddyPairDefault)) {
                            Integer color = map.get(buddyPairDefault);
                            if (color != null) {
                                return color;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Malformed JSON is printed and then handled like an empty store.
                e.printStackTrace();
            }
        }
        // Integer.MAX_VALUE is the no-color result, so callers must test for it before using the
        // value as a color.
        return Integer.MAX_VALUE;
    }

    public static String getFingerPassword(long uid) {
        String json = PreferenceUtils.getUserString(KEY_USER_FINGER_PASSWORD, "");
        // Only whether the JSON is empty is logged, never its contents.
        FriendiumLog.warn("getUserFingerPassword  json empty = " + TextUtils.isEmpty(json));

        if (!TextUtils.isEmpty(json)) {
            //放入GsonBuilder
            Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
            // The TypeToken keeps the Map<Long, String> type so Gson builds Long keys that match
            // the uid lookup below.
            Type type = new TypeToken<Map<Long, String>>() {
            }.getType();//获取type

            try {
                Map<Long, String> map = gson.fromJson(json, type);
                if (map != null) {
                    // Returns Java null, not the string below, when the parsed map has no entry
                    // for uid.
                    return map.get(uid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The four-letter string "null" comes back when the store is empty, parses to null, or
        // fails to parse.
        return "null";
    }

    /**
     * Hands the value to AppEnv.setUserKey first, then merges uid into the stored map: a new
     * one-entry map when nothing is stored, otherwise the parsed map with uid's entry added or
     * replaced.
     */
    public static void setFingerPassword(long uid, String finfer) {
        AppEnv.setUserKey(finfer);
        String json = PreferenceUtils.getUserString(KEY_USER_FINGER_PASSWORD, "");
        try {
            if (TextUtils.isEmpty(json)) {
                Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
                Map<Long, String> map = new HashMap<>();
                map.put(uid, finfer);
                json = gson.toJson(map);
            } else {
                Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
                Map<Long, String> map = gson.fromJson(json, new TypeToken<Map<Long, String>>() {
                }.getType());
                // If parsing throws or yields null, this line is skipped, json keeps its old text,
                // and that old text is written back, so the new value reaches AppEnv but not the
                // store.
                map.put(uid, finfer);
                json = gson.toJson(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FriendiumLog.warn("setUserFingerPassword  json empty = " + TextUtils.isEmpty(json));
        // Saved through setUserString, which uses apply, so this write finishes on disk in the
        // background, unlike the committing feature setters.
        PreferenceUtils.setUserString(KEY_USER_FINGER_PASSWORD, json);
    }
}
