/*
 * Extends a gift with frames, each holding a start count plus an image path and a background
 * animation path, read from a JSON file's configList. loadConfig fills two parallel lists,
 * startCounts and items, whose indexes match. findItemByCount then maps a gift count to the frame
 * at the highest index whose start count that count reaches.
 */
package com.cyvabex.im.library.pay.ui.gift.bean;

import android.text.TextUtils;

import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小礼物实体
 */
public class GiftBean extends Gift {

    private final String logTag = "【SmallGift】";

    /**
     * Kept index-aligned with items, because an entry is added to both lists only after a config
     * entry parses fully.
     */
    private List<Integer> startCounts = new ArrayList<>();
    private List<GiftFrame> items = new ArrayList<>();

    /**
     * 在数字配置列表中寻找起始数量不大于 count 的最后一项配置；
     * 配置不足两项或命中第一项时返回 null
     *
     * @param count 礼物数量
     * @return 匹配的配置
     */
    public GiftFrame findItemByCount(int count) {
        if (startCounts.size() < 2) {
            return null;
        }
        if (items.size() < 2) {
            return null;
        }
        int index = -1;
        // Searches from the end and stops at the first start count not above count. Example with
        // startCounts 1, 10, 99: count 50 stops at index 1 and returns items[1]. Count 5 reaches
        // index 0 and count 0 leaves index at -1, and both give null.
        for (int i = startCounts.size() - 1; i >= 0; i--) {
            if (count >= startCounts.get(i)) { // 大于等于
                index = i;
                break;
            }
        }
        if (index <= 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * The frames come from the config file at configPath.
     */
    public void setConfigPath(String configPath) {
        loadConfig(configPath);
    }

    /**
     * Each call appends to the existing lists without clearing them. Read or parse failures are
     * printed and leave the lists unchanged, and an empty file leaves them unchanged too.
     */
    public void loadConfig(String jsonConfigPath) {
        JSONObject json = null;
        try {
            FriendiumLog.debug(logTag + "jsonConfigPath:" + jsonConfigPath);
            String content = FileUtil.readFileToString(jsonConfigPath);
            if (!TextUtils.isEmpty(content)) {
                json = new JSONObject(content);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (null != json) {
            // Image and animation names are resolved against the config file's directory; for
            // example, dir/config.json with giftImage x.png gives dir/x.png.
            File dir = new File(jsonConfigPath).getParentFile();
            final JSONArray configList = json.optJSONArray("configList");
            if (null != configList) {
                for (int i = 0; i < configList.length(); i++) {
                    try {
                        // A missing key throws before either add, so a bad entry is skipped and
                        // the two lists stay aligned.
                        JSONObject config = configList.getJSONObject(i);
                        int startCount = config.getInt("startCount");
                        String giftImagePath = dir.getAbsolutePath() + "/" + config.getString("giftImage");
                        String bgAnimationPath = dir.getAbsolutePath() + "/" + config.getString("giftBgAnimation");
                        GiftFrame item = new GiftFrame();
                        item.startCount = startCount;
                        item.imagePath = giftImagePath;
                        item.bgAnimationPath = bgAnimationPath;
                        // Only the first parsed frame's image path becomes localPath, and only if
                        // no localPath was set before.
                        if (localPath == null) {
                            this.localPath = giftImagePath;
                        }
                        startCounts.add(startCount);
                        items.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static class GiftFrame {

        public int startCount;
        public String imagePath; // 静态图路径
        public String bgAnimationPath; // 动画路径

        /**
         * Returns the path only when it is non-empty and the file exists at the moment of the
         * call; otherwise returns null.
         */
        public String getValidImagePath() {
            if (!TextUtils.isEmpty(imagePath)) {
                File image = new File(imagePath);
                if (image.exists()) {
                    return imagePath;
                }
            }
            return null;
        }
    }
}
