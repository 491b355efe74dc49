/*
 * Shared fields for media attachments: the MIME type, URL, size, dimensions, checksum, file names
 * and duration.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.annotations.SerializedName;

/**
 * 附属信息基础校
 */
public class MediaMsg extends ExtMessage {

    @SerializedName("mimeType")
    public String mimeType;
    @SerializedName("url")
    public String url;
    @SerializedName("width")
    public int width;           //宽度
    @SerializedName("height")
    public int height;
    @SerializedName("size")
    public long size;
    @SerializedName("is_original")
    public boolean isOriginal;    //是否原图
    @SerializedName("md5")
    public String md5;
    @SerializedName("file_name")
    public String fileName;       //原文件名称
    @SerializedName("localPath")
    public String localPath;      //本地文件路径
    @SerializedName("duration")
    public int duration;          //播放时长

    /**
     * transient keeps cacheTime out of the JSON that Gson writes.
     */
    public transient long cacheTime;


    @Override
    public String toJson() {
        return "{}";
    }


}
