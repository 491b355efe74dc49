/*
 * Static helpers for the messaging app: picking display names, pinyin sort keys and search keys
 * for users, contacts and group members; formatting phone numbers, durations and image URLs;
 * validating group link names; detecting phone makers from Build fields; decoding, downsampling
 * and rotating image files; and switching text views to the Zawgyi typeface. The name helpers
 * share one priority: the remark fields (skipped when the uuid is the signed-in account's), then
 * first and last name, then a user name. joinNames and getPinyinJoined apply the same ordering
 * rule, so sort keys follow the shown name. The tap guards keep their timing in static fields, and
 * three of them share one timestamp. decodeSampledBitmap calls calculateInSampleSize,
 * computeSampleRatio and rotationFromOrientation in that order.
 */
package com.cyvabex.im.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.mi.milink.sdk.base.Global;
import com.mi.milink.sdk.util.CommonUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.e.BitmapLoader;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.library.pinyin.PinyinUtils;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiConfig;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Key from the last isSameKeyRecently call that changed it; it starts at 0.
     */
    private static long lastKey;
    /**
     * Time in ms of the last action accepted by isRepeatedAction, isRepeatedWithin or a key change
     * in isSameKeyRecently. All three share this one value, so a call to any of them affects the
     * others.
     */
    private static long lastActionTime;
    /**
     * Time in ms of the most recent isRapidClick call, updated on every call.
     */
    private static long lastTapTime;
    /**
     * Fetched on the first vibrate call and reused afterwards.
     */
    private static Vibrator vibrator;

    /**
     * Duration is in milliseconds. The service is looked up from the app context only once.
     */
    public static void vibrate(long millis) {
        if (vibrator == null) {
            vibrator = (Vibrator) AppEnv.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(millis);
    }

    /**
     * Appends a size marker by level: 0 adds _small, 2 adds _original and 4 adds _blur, each only
     * if the URL does not already contain it anywhere. Levels 1, 3 and any other value return the
     * URL as is, and an empty or null URL gives "". Example: "img/a" at level 0 gives
     * "img/a_small", while "img/a_small" stays unchanged.
     */
    public static String addImageSuffix(String url, int level) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
            switch (level) {
                case 0:
                    // 缩略图
                    if (!url.contains("_small")) {
                        sb.append("_small");
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // 原图
                    if (!url.contains("_original")) {
                        sb.append("_original");
                    }
                    break;
                case 3:
                    // 不支持
                    break;
                case 4:
                    // 模糊化图
                    if (!url.contains("_blur")) {
                        sb.append("_blur");
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Alias of addImageSuffix with the same levels.
     */
    public static String toImageUrl(String url, int level) {
        return addImageSuffix(url, level);
    }

    /**
     * 是否能处理隐式intent
     */
    public static boolean canHandleIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities declaring CATEGORY_DEFAULT, which is
        // what startActivity resolves against, so true means a launch should find a target.
        PackageManager pm = AppEnv.getAppContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static String getDeviceId() {
        // Stays "" if reading ANDROID_ID throws, because the exception is swallowed.
        String deviceId = "";
        try {
            deviceId = Settings.Secure.getString(Global.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        } catch (Exception ex) {

        }

        // Empty, null, the text "null" or "0" count as no ID. The fallback is the MD5 of SERIAL,
        // MANUFACTURER, MODEL, BRAND and DEVICE joined with underscores, so the same build fields
        // give the same value on every call.
        if (TextUtils.isEmpty(deviceId) || "null".equalsIgnoreCase(deviceId) || TextUtils.equals
                (deviceId,
                        "0")) {
            StringBuilder sb = new StringBuilder();
            sb.append(Build.SERIAL);
            sb.append("_");
            sb.append(Build.MANUFACTURER);
            sb.append("_");
            sb.append(Build.MODEL);
            sb.append("_");
            sb.append(Build.BRAND);
            sb.append("_");
            sb.append(Build.DEVICE);
            deviceId = CommonUtils.getMd5Str(sb.toString());
        }
        return deviceId;
    }

    /**
     * Returns "" rather than null, both for a null buddy and when no name field is set.
     */
    public static String getDisplayName(UserCache buddy) {
        String displayName = "";
        if (buddy == null) {
            return displayName;
        }

        // 有联系人名字且不是自己时显示联系人名字，否则依次使用用户名字、用户名
        if ((!TextUtils.isEmpty(buddy.getFirstRemark()) || !TextUtils.isEmpty(buddy.getLastRemark()))
                && buddy.getUuid() != AccountManager3.getInstance().getUuid()) {
            displayName = joinNames(buddy.getFirstRemark(), buddy.getLastRemark());
        } else {
            if (!TextUtils.isEmpty(buddy.getFirstName()) || !TextUtils.isEmpty(buddy.getLastName())) {
                displayName = joinNames(buddy.getFirstName(), buddy.getLastName());
            } else if (!TextUtils.isEmpty(buddy.getUserName())) {
                displayName = buddy.getUserName();
            }
        }
        return displayName;
    }

    /**
     * Unlike the other getDisplayName overloads, this returns null for a null buddy. Otherwise it
     * returns the formatted region and phone number.
     */
    public static String getDisplayName(UserBuddy buddy) {
        if (buddy == null) {
            return null;
        }
        return formatPhoneNumber(buddy.getRegion(), buddy.getPhoneNumber());
    }


    /**
     * Prefers the stored original phone text and otherwise builds one with formatPhoneNumber. Null
     * input gives null.
     */
    public static String getUserAlias(UserCache u) {
        if (u == null) {
            return null;
        }

        if (!TextUtils.isEmpty(u.getOriginalPhone())) {
            return u.getOriginalPhone();
        }

        return formatPhoneNumber(u.getRegion(), u.getPhoneNumber());
    }

    /**
     * An empty number gives "", and an empty country code returns the number unformatted.
     * Otherwise the ISO code from CountryCodes ("" if none resolves) goes to the formatter, and a
     * "+" is prefixed unless the trimmed code already starts with one. Example: ("1", "5550100")
     * gives "+1 " plus the formatter's output, and ("+1", ...) gives the same prefix without a
     * doubled plus.
     */
    public static String formatPhoneNumber(String countryCode, String number) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }

        if (TextUtils.isEmpty(countryCode)) {
            return number;
        }

        String iso = "";

        CountryInfo country = CountryCodes.resolveCountry(countryCode, number);
        if (country != null) {
            iso = country.iso;
        }

        String formattedNumber = "";
        if (countryCode.trim().startsWith("+")) {
            formattedNumber = countryCode + " " + PhoneNumberFormatter.formatContactNumber(countryCode, number, iso);
        } else {
            formattedNumber = "+" + countryCode + " " + PhoneNumberFormatter.formatContactNumber(countryCode, number, iso);
        }
        return formattedNumber;
    }

    /**
     * Joins the avatar and region fields through joinNames. When both are empty, the result is "".
     */
    public static String getDisplayName(ContactBuddy buddy) {
        String displayName = "";
        if (buddy == null) {
            return displayName;
        }

        if (TextUtils.isEmpty(buddy.getAvatar()) && TextUtils.isEmpty(buddy.getRegion())) {
            return displayName;
        }

        displayName = AppUtils.joinNames(buddy.getAvatar(), buddy.getRegion());
        return displayName;
    }

    /**
     * 获取用于展示的通讯录好友name
     * 规则：
     * 展示 我自己设置的名字
     * 如果没有 那么 展示 手机名字，
     * 如果手机名字也空着  那么 就空着吧
     */
    public static String getDisplayName(ContactCache cc) {
        String displayName = "";
        if (cc == null) {
            return displayName;
        }

        // Same priority as the UserCache version, but there is no user-name fallback here. With no
        // names at all, the result is "". A friend's contact names (its remark) are held in
        // sortPhone and sortRemark (ContactCacheManager.refresh/updateRemark), its own in avatar
        // and region.
        if ((!TextUtils.isEmpty(cc.getSortPhone()) || !TextUtils.isEmpty(cc.getSortRemark()))
                && cc.getUuid() != AccountManager3.getInstance().getUuid()) {
            displayName = AppUtils.joinNames(cc.getSortPhone(), cc.getSortRemark());
        } else if (TextUtils.isEmpty(cc.getAvatar()) && TextUtils.isEmpty(cc.getRegion())) {
            displayName = "";
        } else {
            displayName = AppUtils.joinNames(cc.getAvatar(), cc.getRegion());
        }
        return displayName;
    }

    /**
     * Both null or empty gives "". Otherwise joinNames decides, and it also returns "" when both
     * names are only spaces.
     */
    public static String joinNamesOrEmpty(String pName, String mName) {
        if (TextUtils.isEmpty(pName) && TextUtils.isEmpty(mName)) {
            return "";
        } else {
            return AppUtils.joinNames(pName, mName);
        }
    }

    /**
     * 用于获取字母
     */
    public static String getSortKey(UserCache u) {
        // Follows the priority of getDisplayName(UserCache), so list order matches the shown name:
        // the remark fields unless the uuid is the signed-in account's, then first and last name,
        // then the user name, else "".
        if (u == null) {
            return "";
        }

        if ((!TextUtils.isEmpty(u.getFirstRemark()) || !TextUtils.isEmpty(u.getLastRemark()))
                && u.getUuid() != AccountManager3.getInstance().getUuid()) {
            return getPinyinJoined(u.getFirstRemark(), u.getLastRemark());
        } else if (TextUtils.isEmpty(u.getFirstName()) && TextUtils.isEmpty(u.getLastName())) {
            // Here the user name alone goes through toPinyin rather than getPinyinJoined.
            return !TextUtils.isEmpty(u.getUserName()) ? PinyinUtils.toPinyin(u.getUserName()) : "";
        } else {
            return getPinyinJoined(u.getFirstName(), u.getLastName());
        }
    }

    /**
     * 返回群成员用于排序的名字
     */
    public static String getMemberDisplayName(GroupMember member) {

        if (member == null) {
            return "";
        }
        // A cached user is sorted by the same key as user lists. Without one, the member's
        // nickname and alias stand in.
        UserCache cache = UserCacheManager.getCached(member.getUserId().longValue());
        if (cache != null) {
            return getSortKey(cache);
        } else {
            if (TextUtils.isEmpty(member.getNickName()) && TextUtils.isEmpty(member.getAlias())) {
                return "";
            } else {
                return getPinyinJoined(member.getNickName(), member.getAlias());
            }
        }
    }

    /**
     * 设置首字母查询
     * 没有名字时使用手机号，都没有时返回 #
     */
    public static String getInitialLetter(ContactBuddy cb) {
        // Starts as "#", the bucket for entries with nothing to sort by.
        String nameInitial = "#";
        if (cb == null) {
            return nameInitial;
        }

        // With no avatar or region values, the lastName value is used after every "+" is removed,
        // e.g. "+15550100" becomes "15550100". A value made only of plus signs, or no value at
        // all, falls back to "#".
        if (TextUtils.isEmpty(cb.getAvatar()) && TextUtils.isEmpty(cb.getRegion())) {
            if (!TextUtils.isEmpty(cb.getLastName())) {
                String phoneNumber = cb.getLastName().replace("+", "");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    return PinyinUtils.toPinyin(phoneNumber);
                } else {
                    return nameInitial;
                }
            }

            return nameInitial;

        } else {
            return getPinyinJoined(cb.getAvatar(), cb.getRegion());
        }
    }

    /**
     * 设置首字母查询
     * 优先使用联系人名字（自己除外），其次用户名字，再次手机号，都没有时返回 #
     */
    public static String getInitialLetter(ContactCache cc) {
        String nameInitial = "#";
        if (cc == null) {
            return nameInitial;
        }

        // These fields win for anyone but the signed-in account. For the account itself with
        // avatar or region set, the final else joins the same two fields, so only the all-empty
        // case switches to sortPhone.
        if ((!TextUtils.isEmpty(cc.getAvatar()) || !TextUtils.isEmpty(cc.getRegion()))
                && cc.getUuid() != AccountManager3.getInstance().getUuid()) {
            return getPinyinJoined(cc.getAvatar(), cc.getRegion());
        } else if (TextUtils.isEmpty(cc.getAvatar()) && TextUtils.isEmpty(cc.getRegion())) {
            if (!TextUtils.isEmpty(cc.getSortPhone())) {
                String phoneNumber = cc.getSortPhone().replace("+", "");
                if (!TextUtils.isEmpty(phoneNumber)) {
                    return PinyinUtils.toPinyin(phoneNumber);
                } else {
                    return nameInitial;
                }
            }

            return nameInitial;

        } else {
            return getPinyinJoined(cc.getAvatar(), cc.getRegion());
        }
    }

    /**
     * Comma-separated keys: first, last and both concatenated orders, then the same four for the
     * remark fields. Null fields appear as the text "null" through string concatenation, and a
     * null u throws.
     */
    public static String getSearchKey(UserCache u) {
        return u.getFirstName() + "," + u.getLastName() + "," + u.getFirstName() + u.getLastName() + "," + u.getLastName() + u.getFirstName() + "," + u.getFirstRemark() + "," + u.getLastRemark() + "," + u.getFirstRemark() + u.getLastRemark() + "," + u.getLastRemark() + u.getFirstRemark();
    }

    /**
     * Example: ("Ann", "Lee") gives "Ann,Lee,AnnLee,LeeAnn", so a substring search hits either
     * name, or both typed in either order without a space.
     */
    public static String buildSearchKey(String pName, String mName) {
        return pName + "," + mName + "," + pName + mName + "," + mName + pName;
    }

    /**
     * A name counts as missing when it is null, empty or only spaces. If one is missing, the other
     * is returned untrimmed.
     */
    public static String joinNames(String pName, String mName) {

        if ((TextUtils.isEmpty(pName) || TextUtils.isEmpty(pName.trim()))
                && (TextUtils.isEmpty(mName) || TextUtils.isEmpty(mName.trim()))) {
            return "";
        }

        if (TextUtils.isEmpty(pName) || TextUtils.isEmpty(pName.trim())) {
            return mName;
        }

        if (TextUtils.isEmpty(mName) || TextUtils.isEmpty(mName.trim())) {
            return pName;
        }

        // Spaces are removed before the test, so "王 小" still counts as all Chinese. The range
        // covers common CJK ideographs only, so a name that mixes in Latin letters fails.
        boolean isP1Chinese = Pattern.matches("^[\u4e00-\u9fa5]+$", pName.replace(" ", ""));
        boolean isM1Chinese = Pattern.matches("^[\u4e00-\u9fa5]+$", mName.replace(" ", ""));

        // 两个都是中文
        if (isP1Chinese && isM1Chinese) {
            // Chinese order puts the second argument first with no space, e.g. ("明", "李") gives
            // "李明". Any other pair is space-joined, e.g. ("John", "Smith") gives "John Smith".
            return mName + pName;
        } else {
            return pName + " " + mName;
        }
    }

    /**
     * 拼接两个名字的排序字符串
     */
    public static String getPinyinJoined(String a, String b) {

        // Uses the same blank tests and Chinese-order rule as joinNames, so the sort key follows
        // the order of the shown name. The only difference is that each part goes through
        // PinyinUtils.toSortKey.
        if ((TextUtils.isEmpty(a) || TextUtils.isEmpty(a.trim()))
                && (TextUtils.isEmpty(b) || TextUtils.isEmpty(b.trim()))) {
            return "";
        }

        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(a.trim())) {
            return PinyinUtils.toSortKey(b);
        }

        if (TextUtils.isEmpty(b) || TextUtils.isEmpty(b.trim())) {
            return PinyinUtils.toSortKey(a);
        }

        boolean isPnameChinese = Pattern.matches("^[\u4e00-\u9fa5]+$", a.replace(" ", ""));
        boolean isMnameChinese = Pattern.matches(
                "^[\u4e00-\u9fa5]+$", b.replace(" ", ""));

        if (isPnameChinese && isMnameChinese) {
            // When both are Chinese, b's key comes first, matching mName + pName in joinNames.
            return PinyinUtils.toSortKey(b) + PinyinUtils.toSortKey(a);
        } else {
            return PinyinUtils.toSortKey(a) + PinyinUtils.toSortKey(b);
        }
    }

    /*
     * 判断一个字符串是否是一个URL;
     */
    public static boolean isUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            // The URL constructor requires a protocol known to the runtime, such as http or file.
            // A string without a scheme, like "abc.def", fails, and host and path are not checked
            // further.
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
        }

        return false;
    }

    public static void evictImageCache(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Removes the URL from Fresco's memory cache, then from the disk cache (once by
        // ImageRequest, once by Uri), then through evictFromCache, which clears both. Null or
        // empty URLs are ignored.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.evictFromMemoryCache(Uri.parse(url));
        imagePipeline.evictFromDiskCache(ImageRequest.fromUri(url));
        imagePipeline.evictFromDiskCache(Uri.parse(url));
        imagePipeline.evictFromCache(Uri.parse(url));
    }

    public static void copyToClipboard(CharSequence text, boolean withEmoji) {
        // Empty or null text leaves the clipboard unchanged.
        if (!TextUtils.isEmpty(text)) {
            ClipboardManager c = (ClipboardManager) AppEnv.getAppContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            if (withEmoji) {
                // With withEmoji set, the text goes through EmojiUtils.replaceEmojis before it is
                // copied.
                text = EmojiUtils.replaceEmojis(text, null, EmojiConfig.emojiSize, false);
            }
            c.setText(text);
        }
    }

    /**
     * @param linkName
     * @return 如果返回true，linkName有效；如果返回false则表示该linkName无效，不允许用户输入
     * 空字符串视为有效，否则链接的名称需符合要求：
     * 1. 可用字符为A-Z、a-z、0-9；
     * 2. 长度为5-32字节；
     * 3. 开头不能为数字
     */
    public static boolean isValidLinkName(String linkName) {
        // Empty counts as valid here, unlike getLinkErrorMessage, which reports it as an error.
        if (TextUtils.isEmpty(linkName)) {
            return true;
        }

        // Length is counted in chars before the patterns run. Since only ASCII letters and digits
        // pass, chars and bytes agree. Example: "ab12" fails on length, "1abcd" fails the
        // leading-digit test and "abc12" passes.
        if (linkName.length() < 5 || linkName.length() > 32) {
            return false;
        }
        Pattern p = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher matcher = p.matcher(linkName);

        // 是否首字母为数字
        Pattern p0 = Pattern.compile("[0-9]+.*");
        Matcher matcher1 = p0.matcher(linkName);

        return matcher.matches() && !matcher1.matches();
    }

    /**
     * 判断群链接是否正确、合法，如果合法返回空字符串，不合法返回对应的提示信息.
     * 1. 不能为空；
     * 2. 可用字符为A-Z、a-z、0-9；
     * 3. 长度为5-32字节；
     * 4. 开头不能为数字
     */
    public static String getLinkErrorMessage(String linkName) {
        // Returns "" when the name is valid. Checks run in a fixed order and only the first
        // failure is reported: leading digit, then a non-alphanumeric char, then under 5, then
        // over 32. Example: "1a" gets the leading-digit message although it is also too short.
        String error = "";
        if (TextUtils.isEmpty(linkName)) {
            error = AppEnv.getAppContext().getString(R.string.muc_link_least);
        } else {
            // 验证字符是否为A-Z,a-z或0-9,
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
            Matcher matcher = pattern.matcher(linkName);
            Pattern pattern1 = Pattern.compile("[0-9]+.*");
            Matcher matcher1 = pattern1.matcher(linkName);

            if (matcher1.matches()) {
                error = AppEnv.getAppContext().getString(R.string.please_input_valid_link_num);
            } else if (!matcher.matches()) {
                error = AppEnv.getAppContext().getString(R.string.please_input_valid_link_only);
            } else if (linkName.length() < 5) {
                error = AppEnv.getAppContext().getString(R.string.muc_link_least);
            } else if (linkName.length() > 32) {
                error = AppEnv.getAppContext().getString(R.string.muc_link_most);
            }
        }
        return error;
    }

    public static void sendInviteSms(Context context, String number) {
        // An empty number does nothing. The intent is started only when some app can take it;
        // otherwise the call ends with no feedback.
        if (number.length() > 0) {
            String message = AppEnv.getAppContext().getString(R.string.invite_other_message_yplay);
            Uri uri = Uri.fromParts("sms", number, null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            if (canHandleIntent(intent)) {
                context.startActivity(intent);
            }
        }
    }

    public static void sendInviteSms(Context context, String number, String msg) {
        if (number.length() > 0) {
            // A null or empty msg falls back to the standard invite text from resources.
            String message = TextUtils.isEmpty(msg) ? AppEnv.getAppContext().getString(R.string.invite_other_message_yplay) : msg;
            Uri uri = Uri.fromParts("sms", number, null);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", message);
            if (canHandleIntent(intent)) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * 是否是小米手机
     */
    public static boolean isXiaomi() {
        // Any one of the model, manufacturer or brand tests is enough. Model tests are
        // case-sensitive, while manufacturer and brand ignore case, and most maker checks below
        // follow this pattern.
        return Build.MODEL.contains("mione")
                || Build.MODEL.contains("Xiaomi")
                || Build.MODEL.startsWith("MI")
                || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                || Build.BRAND.equalsIgnoreCase("Xiaomi");
    }

    /**
     * 是否是小米海外版
     */
    public static boolean isXiaomiOversea() {
        if (!isXiaomi()) {
            return false;
        }
        // Any non-empty value of ro.product.mod_device counts as the overseas build, and the value
        // is logged on every call.
        String device = getSystemProperty(AppEnv.getAppContext(), "ro.product.mod_device");
        FriendiumLog.warn("isXMOversea  device = " + device);
        return !TextUtils.isEmpty(device);
    }

    /**
     * 是否是Vivo手机
     */
    public static boolean isVivo() {
        return Build.MODEL.contains("VIVO")
                || Build.MODEL.contains("Vivo")
                || Build.MANUFACTURER.equalsIgnoreCase("VIVO")
                || Build.BRAND.equalsIgnoreCase("VIVO");
    }

    /**
     * 是否是OPPO手机
     */
    public static boolean isOppo() {
        return Build.MODEL.contains("OPPO")
                || Build.MODEL.contains("Oppo")
                || Build.MANUFACTURER.equalsIgnoreCase("OPPO")
                || Build.BRAND.equalsIgnoreCase("OPPO");
    }

    /**
     * 是否是华为手机
     */
    public static boolean isHuawei() {
        return Build.MODEL.contains("HUAWEI")
                || Build.MODEL.contains("Huawei")
                || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")
                || Build.BRAND.equalsIgnoreCase("HUAWEI");
    }

    /**
     * 是否是三星手机
     */
    public static boolean isSamsung() {
        return Build.MODEL.contains("SAMSUNG")
                || Build.MODEL.contains("Samsung")
                || Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")
                || Build.BRAND.equalsIgnoreCase("SAMSUNG");
    }

    /**
     * 是否是魅族手机
     */
    public static boolean isMeizu() {
        return Build.MODEL.contains("MEIZU")
                || Build.MODEL.contains("Meizu")
                || Build.MANUFACTURER.equalsIgnoreCase("MEIZU")
                || Build.BRAND.equalsIgnoreCase("MEIZU");
    }

    /**
     * 是否是诺基亚手机
     */
    public static boolean isNokia() {
        return Build.MODEL.contains("NOKIA")
                || Build.MODEL.contains("Nokia")
                || Build.MANUFACTURER.equalsIgnoreCase("NOKIA")
                || Build.BRAND.equalsIgnoreCase("NOKIA");
    }

    /**
     * 是否是索尼手机
     */
    public static boolean isSony() {
        return Build.MODEL.contains("SONY")
                || Build.MODEL.contains("Sony")
                || Build.MANUFACTURER.equalsIgnoreCase("SONY")
                || Build.BRAND.equalsIgnoreCase("SONY");
    }

    /**
     * 是否是Lg手机
     */
    public static boolean isLg() {
        return Build.MODEL.contains("LG")
                || Build.MODEL.contains("Lg")
                || Build.MANUFACTURER.equalsIgnoreCase("LG")
                || Build.BRAND.equalsIgnoreCase("LG");
    }

    /**
     * 是否是HTC手机
     */
    public static boolean isHtc() {
        return Build.MODEL.contains("HTC")
                || Build.MODEL.contains("Htc")
                || Build.MANUFACTURER.equalsIgnoreCase("HTC")
                || Build.BRAND.equalsIgnoreCase("HTC");
    }

    /**
     * 是否是一加手机
     */
    public static boolean isOnePlus() {
        return Build.MODEL.contains("ONEPLUS")
                || Build.MODEL.contains("OnePlus")
                || Build.MANUFACTURER.equalsIgnoreCase("ONEPLUS")
                || Build.BRAND.equalsIgnoreCase("ONEPLUS");
    }

    /**
     * 是否是中兴手机
     */
    public static boolean isZte() {
        // Only the model is tested, and the test is case-sensitive.
        return Build.MODEL.contains("ZTE");
    }

    /**
     * 是否是摩托罗拉手机
     */
    public static boolean isMoto() {
        String[] motoModels = {"MB525", "ME525", "ME525+", "ME722", "ME811", "MotoA953",
                "HS-U8", "HS-E910", "S8600", "EG900", "HS-EG900"};
        String[] motoBrands = {"moto"};

        // Three tests in order: an exact model from the list, any model starting with "HS-", or a
        // brand exactly equal to "moto", case-sensitive.
        for (String model : motoModels) {
            if (model.equals(Build.MODEL)) {
                return true;
            }
        }

        if (Build.MODEL.startsWith("HS-")) {
            return true;
        }

        for (String brand : motoBrands) {
            if (brand.equals(Build.BRAND)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取文件在指定目录下的绝对路径，如果文件已存在，则在文件名后添加递增的数字作为后缀，直到该文件名在该目录下唯一
     *
     * @param dir      文件所在的目录
     * @param fileName 文件名
     * @return 唯一的文件绝对路径
     */
    public static String getUniqueFilePath(File dir, String fileName) {
        // Returns the plain name if it is free. Otherwise the text after the last dot is kept as
        // the extension and _1, _2 and so on are tried in order, e.g. "a.jpg" becomes "a_1.jpg",
        // then "a_2.jpg". A name with no dot past its first char gets a trailing dot, e.g. "notes"
        // gives "notes_1.".
        File testFile = new File(dir, fileName);
        if (!testFile.exists()) {
            return testFile.getAbsolutePath();
        }

        String suffix = "";
        int index = fileName.lastIndexOf('.');
        if (index > 0) {
            String oldRoot = fileName.substring(0, index);
            suffix = fileName.substring(index + 1);
            fileName = oldRoot;
        }

        // The loop has no bound and ends only when a free name is found. The file itself is not
        // created here.
        for (int newIndex = 1; ; newIndex++) {
            String newFileName = String.format("%s_%d.%s", fileName, newIndex, suffix);
            testFile = new File(dir, newFileName);
            if (!testFile.exists()) {
                return testFile.getAbsolutePath();
            }
        }
    }

    /**
     * 获取指定文件夹下的指定文件名，如果打开的文件不存在则会新建文件。
     */
    public static File getOrCreateFile(File dir, String filename) {
        // If creation fails, the stack trace is printed and the File is returned anyway, so the
        // path may not exist.
        File file = new File(dir, filename);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) throws IOException, OutOfMemoryError {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Passing -1 as the width and reqWidth*reqHeight as the pixel budget makes the sample
            // size depend only on total area. Example: a 4000x3000 file with 1920x1080 requested
            // gives a ratio of 3, which rounds to 4, so the decode is 1000x750.
            options.inSampleSize = calculateInSampleSize(options, -1, reqWidth * reqHeight);
            FriendiumLog.debug("decodeFile2 sampleSize="+options.inSampleSize);
            // Must be reset, or the second decode would again return only bounds and no bitmap.
            options.inJustDecodeBounds = false;
            Bitmap origin =  BitmapLoader.loadBitmap(path, options) ;
            // A null decode ends here without EXIF handling.
            if (origin == null) {
                return null;
            }
            int degree = 0;
            try {
                // EXIF read errors are printed and leave the angle at 0, so the image is returned
                // unrotated.
                ExifInterface interface_ = new ExifInterface(path);
                int orientation = interface_.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degree = (int) rotationFromOrientation(orientation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bitmap = BitmapUtils.rotateBitmap(origin, degree);
            // rotateBitmap can hand back the same object, so the source is recycled only when a
            // new bitmap was made.
            if (bitmap != origin) {
                origin.recycle();
            }

            return bitmap;

        } catch (OutOfMemoryError e) {
            // Out-of-memory is logged and rethrown, leaving recovery to the caller.
            FriendiumLog.error("decode file out of memory");
            throw e;
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqMaxPixel) {

        // Rounds the raw ratio up. Values of at most 8 go to the next power of two (3 to 4, 5 to
        // 8), and larger ones to the next multiple of 8 (10 to 16, 17 to 24).
        int initialSize = computeSampleRatio(options, reqWidth, reqMaxPixel);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeSampleRatio(BitmapFactory.Options options, int reqWidth, int reqMaxPixel) {
        int roundedSize;
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest ratio that keeps w*h/ratio² within reqMaxPixel, and -1 means
        // no pixel limit. For 4000x3000 and 2,073,600 pixels, sqrt(5.79) is about 2.41, giving 3.
        int lowerBound = (reqMaxPixel == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / (double) reqMaxPixel));
        // upperBound is the largest ratio that keeps both sides at least reqWidth. -1 means no
        // width target and caps the ratio at 128.
        int upperBound = (reqWidth == -1) ? 128 :
                (int) Math.min(Math.floor(w / (double) reqWidth), Math.floor(h / (double) reqWidth));

        // When the bounds conflict, the pixel limit wins. With only a pixel limit the lower bound
        // is used, with a width target the upper bound, and with neither the ratio is 1. Example:
        // 4000x3000 with reqWidth 1000 and no pixel limit gives min(4, 3) = 3.
        if (upperBound < lowerBound) {
            roundedSize = lowerBound;
        } else if ((reqMaxPixel == -1) && (reqWidth == -1)) {
            roundedSize = 1;
        } else if (reqWidth == -1) {
            roundedSize = lowerBound;
        } else {
            roundedSize = upperBound;
        }
        return roundedSize;
    }

    public static float rotationFromOrientation(int orientation) {
        // Only the three plain rotations map to an angle. Flipped, transposed, normal and unknown
        // values give 0.
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return 0;
    }

    /**
     * 判断指定包名的应用是否已经安装
     */
    public static boolean hasInstalledPackage(Context ctx, String packageName) {
        boolean installed = false;
        try {
            // Exact package-name lookup; NameNotFoundException means the package is not installed.
            ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // Same query as canHandleIntent(Intent), but through the caller's Context.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public static boolean isPackageInstalled(Context context, String targetPackage) {
        // Scans every installed package and compares names ignoring case, unlike the exact lookup
        // in hasInstalledPackage.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packageName = packageInfos.get(i).packageName;
                if (targetPackage.equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static String formatDuration(long duration, boolean isMillisecond) {
        // When isMillisecond is false, the value is divided by 1000, and from then on it is
        // formatted as seconds. Under an hour gives m:ss, otherwise h:mm:ss. Example: 125 gives
        // "2:05" and 3725 gives "1:02:05". Locale.US keeps Western digits whatever the device
        // language.
        if (!isMillisecond) {
            duration = duration / 1000;
        }
        StringBuilder sb = new StringBuilder();

        if (duration < 3600L) {
            sb.append(String.format(Locale.US, "%1$d:%2$02d",
                    (duration / 60), (duration % 60)));
        } else {
            sb.append(String.format(Locale.US, "%1$d:%2$02d:%3$02d",
                    (duration / 3600), (duration % 3600 / 60), (duration % 60)));
        }

        return sb.toString();
    }

    /**
     * 将消息交给回调处理
     */
    public static void dispatchMessage(final MessageCallback callback, final Message msg) {
        // A null callback is ignored. The message is delivered at once on the calling thread, not
        // posted to a Handler.
        if (callback == null) {
            return;
        }
        callback.callBack(msg);
    }

    /**
     * 回调
     *
     * @param callback
     * @param what
     */
    public static void dispatchWhat(MessageCallback callback, int what) {
        dispatchWhat(callback, what, null);
    }

    public static void dispatchWhat(final MessageCallback callback, final int what, final Object data) {
        if (callback == null) {
            return;
        }

        // Built with new Message() rather than taken from the pool, then handed straight to the
        // callback.
        final Message msg = new Message();
        msg.what = what;
        msg.obj = data;
        callback.callBack(msg);
    }

    /**
     * 传入毫秒数，格式化为时长字符串
     */
    public static String formatVideoTime(long ms) {
        // time and minutes feed only the debug log and are computed before negative input is
        // clamped.
        long time = ms / 1000;
        long minutes = time / 60;
        FriendiumLog.debug("getFormatVideo  time = " + ms + ",   秒：" + time
                + " ,  分 = " + minutes + " , 时 = " + (minutes / 60));
        // Negative input is treated as 0, giving "00:00".
        if (ms < 0) {
            ms = 0;
        }
        long second, minute, hour;
        // Example: 3725000 ms gives hour 1, minute 2, second 5, and so "1:02:05"; 65000 ms gives
        // "01:05". Unlike formatDuration, minutes are zero-padded when there is no hour part.
        hour = ms / (1000 * 60 * 60);
        minute = (ms % 3600000) / (60 * 1000);
        second = (ms % 60000) / (1000);
        String strHour = "" + hour;
        String strMinute = minute < 10 ? ("0" + minute) : ("" + minute);
        String strSecond = second < 10 ? ("0" + second) : ("" + second);

        if (hour > 0) {
            return strHour + ":" + strMinute + ":" + strSecond;
        }
        return strMinute + ":" + strSecond;
    }

    public static String getYouText() {
        return AppEnv.getAppContext().getResources().getString(R.string.you);
    }

    public static String getYouLowerCaseText() {
        return AppEnv.getAppContext().getResources().getString(R.string.you_lower_case);
    }

    /*
     * 短点击判断
     */
    public static boolean isRapidClick() {
        // lastTapTime is updated on every call, so each tap is measured against the one before:
        // taps at 0, 250 and 500 ms make the last two rapid. The first call compares with 0 and so
        // is not rapid.
        long time = System.currentTimeMillis();
        long timeD = time - lastTapTime;
        boolean rapid = timeD <= 300;
        lastTapTime = time;
        return rapid;
    }

    /*
     * 重复点击
     */
    public static boolean isRepeatedAction() {
        // A gap of 1 to 599 ms counts as a repeat and leaves lastActionTime unchanged, so a burst
        // is measured from the last accepted action: actions at 0, 400 and 700 ms give false,
        // true, false. A gap of 0, or a negative one if the clock moved back, is accepted.
        long time = System.currentTimeMillis();
        long timeD = time - lastActionTime;
        if (0 < timeD && timeD < 600) {
            return true;
        }
        lastActionTime = time;
        return false;
    }

    public static boolean isRepeatedWithin(long within) {
        // Same rule with a caller-chosen window, sharing lastActionTime with isRepeatedAction.
        long time = System.currentTimeMillis();
        long timeD = time - lastActionTime;
        if (0 < timeD && timeD < within) {
            return true;
        }
        lastActionTime = time;
        return false;
    }

    /**
     * 根据key防止重复点击
     */
    public static boolean isSameKeyRecently(int key) {
        // A repeated key uses the 600 ms rule. A different key is not a repeat and restarts the
        // timer. Because lastKey starts at 0, key 0 on the first call goes through
        // isRepeatedAction.
        if (lastKey == key) {
            return isRepeatedAction();
        } else {
            lastKey = key;
            lastActionTime = System.currentTimeMillis();
            return false;
        }
    }

    /**
     * 使用正则匹配法
     *
     * @param str 传入的字符串
     * @return 第一个5位连续数字
     */
    public static String extractPostalCode(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }

        Pattern p;
        Matcher m;
        String r = "";
        // Takes the first five consecutive digits anywhere, even inside a longer run: "abc1234567"
        // gives "12345".
        p = Pattern.compile("[0-9]{5}");
        m = p.matcher(str);

        if (m.find()) {
            r = m.group(0);
        }
        return r;
    }


    /**
     * 用于获取某一系统属性值，其中key为属性的字符串，例如 ro.product.mod_device
     */
    public static String getSystemProperty(Context context, String key) throws IllegalArgumentException {
        String property = "";
        try {
            ClassLoader classLoader = context.getClassLoader();
            // android.os.SystemProperties is not in the public SDK, so it is loaded by name and
            // get(String) is called by reflection. As that method is static, the receiver passed
            // to invoke is ignored.
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");

            // 参数类型
            Class<?>[] paramTypes = {String.class};
            Method get = systemProperties.getMethod("get", paramTypes);

            // 参数
            Object[] params = {new String(key)};
            property = (String) get.invoke(systemProperties, params);

        } catch (IllegalArgumentException iae) {
            // IllegalArgumentException is rethrown to the caller. Any other failure, such as the
            // class or method not being found, leaves the result as "".
            throw iae;
        } catch (Exception exc) {
        }
        return property;
    }

    /**
     * 应用字体的方法
     */
    public static void applyFontToView(@NonNull View root) {
        // The null check stays despite @NonNull, because the annotation does not stop a null at
        // run time.
        if (root == null) {
            return;
        }
        if (root instanceof TextView) {
            // Keeps the current bold or italic style, so only the family changes.
            int style = Typeface.NORMAL;
            if (((TextView) root).getTypeface() != null) {
                style = ((TextView) root).getTypeface().getStyle();
            }
            // With myanmarMode at 1 or above, a FontTextView gets applyFont(). Any other TextView,
            // including subclasses such as buttons and edit fields, gets the Zawgyi typeface.
            // Otherwise the default family is restored.
            if (FriendiumApplication.myanmarMode >= 1) {
                if (root instanceof FontTextView) {
                    ((FontTextView) root).applyFont();
                } else {
                    ((TextView) root).setTypeface(FriendiumApplication.getZawgyiTypeface(), style);
                }
            } else {
                ((TextView) root).setTypeface(null, style);
            }
        } else if (root instanceof ViewGroup) {
            // Containers are walked depth-first. Views that are neither TextView nor ViewGroup are
            // left as they are.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                applyFontToView(((ViewGroup) root).getChildAt(i));
        }
    }

    /**
     * 应用字体的方法
     */
    public static void applyFontToDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        // Dialogs also require LocaleUtils.isBurmese(), which applyFontToView does not check
        // on its own.
        if (FriendiumApplication.myanmarMode >= 1 && LocaleUtils.isBurmese()) {
            try {
                // The decor view is the root of the whole dialog window, so every text view in it
                // is reached. Any exception is printed and the dialog keeps its current fonts.
                Window window = dialog.getWindow();
                if (window != null) {
                    View view = window.getDecorView();
                    if (view != null)
                        applyFontToView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
