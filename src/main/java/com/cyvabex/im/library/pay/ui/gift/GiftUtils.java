/*
 * Helpers for gift models. They pick a display name for the current language, build the on-disk
 * paths of a gift's downloaded files, check whether those files exist, and copy a Gift field by
 * field into a static, animated or plain gift object. Type 0 needs only giftConfig.json. Any other
 * type uses android_animation.json and also needs the webp file. Path building and download checks
 * both go through getGiftDir, so changing the directory layout there changes both.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.text.TextUtils;

import com.cyvabex.im.library.pay.ui.gift.bean.AnimatedGift;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.pay.ui.gift.bean.GiftBean;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;
import java.util.List;

public class GiftUtils {

    public static String getGiftName(Gift gift) {
        if (gift == null) {
            return "";
        }

        String name = "";
        String defaultName = "";

        List<Gift.GiftName> nameStrings = gift.getNames();
        // No names list gives an empty name rather than the default.
        if (nameStrings == null) {
            return "";
        }


        // Entries are matched against the numeric value of the current language.
        MixchatStickerC2S.LANG currentLang = StickerYplayUtils.getCurrentLang();

        for (Gift.GiftName hash : nameStrings) {
            // Each matching entry overwrites the previous one, so the last match in the list wins.
            if (hash.getLangId() == currentLang.getNumber()) {
                name = hash.getName();
            }
            // 语言为0的名称作为默认名称
            if (hash.getLangId() == 0) {
                defaultName = hash.getName();
            }
        }

        // An empty current-language name also falls back; if there is no language-0 entry either,
        // the result is "".
        return TextUtils.isEmpty(name) ? defaultName : name;
    }

    public static String getGiftDir(long giftId) {
        // The trailing slash lets callers append further path parts directly.
        return StoragePaths.giftDir + giftId + "/";
    }

    public static String getConfigPath(long giftId, int giftType) {
        // The gift id appears twice in the path. Example: id 42, type 0 gives giftDir +
        // "42/42/giftConfig.json"; any other type ends in "42/42/android_animation.json".
        if (giftType == 0) {
            return getGiftDir(giftId) + giftId + "/" + "giftConfig.json";
        }
        return getGiftDir(giftId) + giftId + "/" + "android_animation.json";
    }

    public static String getAnimationPath(long giftId) {
        return getGiftDir(giftId) + giftId + "/" + "animated_webp.webp";
    }

    public static boolean isDownloaded(long giftId, int giftType) {
        String configPath = getConfigPath(giftId, giftType);
        String animatedPath = getAnimationPath(giftId);

        File fileConfig = new File(configPath);
        File fileAnimation = new File(animatedPath);
        // Static gifts count as downloaded with the config file alone; other types also need
        // animated_webp.webp.
        if (giftType == 0) {
            return fileConfig.exists();
        }
        return fileConfig.exists() && fileAnimation.exists();
    }

    public static AnimatedGift toAnimatedGift(Gift gift) {
        // Only type 1 converts; null or any other type yields null.
        if (gift != null && gift.getType() == 1) {
            AnimatedGift animatedGift = new AnimatedGift();

            animatedGift.setPos(gift.getPos());
            animatedGift.setCoverUrl(gift.getCoverUrl());
            animatedGift.setDownloadUrl(gift.getDownloadUrl());
            animatedGift.setGiftId(gift.getGiftId());
            animatedGift.setNames(gift.getNames());
            animatedGift.setVersion(gift.getVersion());
            animatedGift.setPrice(gift.getPrice());
            animatedGift.setType(gift.getType());
            animatedGift.setHot(gift.isHot());
            // The state flags and progress are public fields, so they are copied directly instead
            // of through setters.
            animatedGift.selected = gift.selected;
            animatedGift.downloaded = gift.downloaded;
            animatedGift.downloading = gift.downloading;
            animatedGift.setUpdateTime(gift.getUpdateTime());
            animatedGift.progress = gift.progress;

            // The config path is derived from id and type here rather than copied from the source
            // gift.
            String configPath = getConfigPath(gift.getGiftId(), gift.getType());
            animatedGift.setConfigPath(configPath);
            return animatedGift;
        }
        else {
            return null;
        }
    }

    public static GiftBean toStaticGift(Gift gift) {
        // Only type 0 converts; null or any other type yields null.
        if (gift != null && gift.getType() == 0) {
            GiftBean giftBean = new GiftBean();

            giftBean.setPos(gift.getPos());
            giftBean.setCoverUrl(gift.getCoverUrl());
            giftBean.setDownloadUrl(gift.getDownloadUrl());
            giftBean.setGiftId(gift.getGiftId());
            giftBean.setNames(gift.getNames());
            giftBean.setVersion(gift.getVersion());
            giftBean.setPrice(gift.getPrice());
            giftBean.setType(gift.getType());
            giftBean.setHot(gift.isHot());
            giftBean.selected = gift.selected;
            giftBean.downloaded = gift.downloaded;
            giftBean.downloading = gift.downloading;
            giftBean.setUpdateTime(gift.getUpdateTime());
            giftBean.progress = gift.progress;

            String configPath = getConfigPath(gift.getGiftId(), gift.getType());
            giftBean.setConfigPath(configPath);
            return giftBean;
        }
        else {
            return null;
        }
    }

    /**
     * Copies the same fields as the two converters but sets no config path.
     */
    public static Gift copyGift(Gift gift) {
        if (gift == null) {
            return null;
        }

        Gift giftBean = new Gift();

        giftBean.setPos(gift.getPos());
        giftBean.setCoverUrl(gift.getCoverUrl());
        giftBean.setDownloadUrl(gift.getDownloadUrl());
        giftBean.setGiftId(gift.getGiftId());
        giftBean.setNames(gift.getNames());
        giftBean.setVersion(gift.getVersion());
        giftBean.setPrice(gift.getPrice());
        giftBean.setType(gift.getType());
        giftBean.setHot(gift.isHot());
        giftBean.selected = gift.selected;
        giftBean.downloaded = gift.downloaded;
        giftBean.downloading = gift.downloading;
        giftBean.setUpdateTime(gift.getUpdateTime());
        giftBean.progress = gift.progress;

        return giftBean;
    }
}
