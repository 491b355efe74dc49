/*
 * Parcelable record of a sticker status entry, holding ids, a status code, a timestamp, text, a
 * count, a preview URL, an md5 value and a save path. The Parcel constructor and writeToParcel
 * keep the same field order.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.os.Parcel;
import android.os.Parcelable;

public class AnimeStatus implements Parcelable {

    /**
     * Reads ints and strings in the exact sequence writeToParcel writes them: id, maxSubId,
     * status, timestamp, text, count, url, md5 and then path.
     */
    protected AnimeStatus(Parcel in) {
        id = in.readInt();
        maxSubId = in.readInt();
        status = in.readInt();
        timestamp = in.readLong();
        text = in.readString();
        count = in.readInt();
        url = in.readString();
        md5 = in.readString();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(maxSubId);
        parcel.writeInt(status);
        parcel.writeLong(timestamp);
        parcel.writeString(text);
        parcel.writeInt(count);
        parcel.writeString(url);
        parcel.writeString(md5);
        parcel.writeString(path);
    }

    public static final Creator<AnimeStatus> CREATOR = new Creator<AnimeStatus>() {
        @Override
        public AnimeStatus createFromParcel(Parcel in) {
            return new AnimeStatus(in);
        }

        @Override
        public AnimeStatus[] newArray(int size) {
            return new AnimeStatus[size];
        }
    };

    // id
    private int id;
    // 最大子表情的id
    private int maxSubId;
    // 状态
    private int status;
    // 时间戳
    private long timestamp;
    // 文案
    private String text;
    // 数量
    private int count;
    // 预览图链接
    private String url;
    private String md5;
    // 保存路径
    private String path;

    public AnimeStatus() {}

    /**
     * Prints only the four numeric identity fields, each with a leading space. For example, id 3,
     * maxSubId 10, status 1 and timestamp 0 give " id=3 max_subid=10 status=1 timestamp=0".
     */
    @Override
    public String toString() {
        String str = "";
        str += (" id=" + id);
        str += (" max_subid=" + maxSubId);
        str += (" status=" + status);
        str += (" timestamp=" + timestamp);
        return str;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
