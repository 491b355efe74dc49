/*
 * Video attachment that adds a play time and a cover image, with the cover's URL, checksum and
 * local path, to the shared media fields, and writes everything with Gson.
 */
package com.cyvabex.im.chat.extra;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class VideoMsg extends MediaMsg {

    @SerializedName("cover_url")
    public String coverUrl;

    @SerializedName("cover_md5")
    public String coverMd5;

    @SerializedName("cover_local_path")
    public String coverLocalPath;

    @SerializedName("play_time")
    public int playTime;

    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
