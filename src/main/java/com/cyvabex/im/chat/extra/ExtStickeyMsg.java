/*
 * Sticker message that describes one sticker: its ids, remote thumbnail and full image URLs, local
 * copies, size, dimensions and flags. Gson writes it to JSON, and it also implements Parcelable,
 * where the Parcel constructor and writeToParcel match each other field for field.
 */
package com.cyvabex.im.chat.extra;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

//贴纸消息
public class ExtStickeyMsg extends ExtMessage implements Parcelable {
    @SerializedName("stickerId")
    public long stickerId;

    // 缩略图
    @SerializedName("thumbnailUrl")
    public String thumbnailUrl;
    @SerializedName("stickerUrl")
    public String stickerUrl;
    @SerializedName("size")
    public int size;

    /**
     * The local paths are also written to JSON, next to the URLs, because they carry
     * SerializedName keys too.
     */
    @SerializedName("iconLocalPath")
    public String iconLocalPath;
    @SerializedName("bigLocalPath")
    public String bigLocalPath;

    @SerializedName("checkNotGif")
    public int checkNotGif;

    @SerializedName("type")
    public int type;

    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;

    @SerializedName("src")
    public int src;
    @SerializedName("name")
    public String name;
    /**
     * packageId is a long in both JSON and the Parcel, and it is the last value written.
     */
    @SerializedName("packageId")
    public long packageId;

    public ExtStickeyMsg() {
    }

    /**
     * Thirteen values are read in the same order writeToParcel writes them. A new field must go into
     * both methods at the same position.
     */
    protected ExtStickeyMsg(Parcel in) {
        stickerId = in.readLong();
        thumbnailUrl = in.readString();
        stickerUrl = in.readString();
        size = in.readInt();
        iconLocalPath = in.readString();
        bigLocalPath = in.readString();
        checkNotGif = in.readInt();
        type = in.readInt();
        width = in.readInt();
        height = in.readInt();
        src = in.readInt();
        name = in.readString();
        packageId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each value must also match its reader's type: reading an int where a long was written
        // misaligns every later value, not just that one.
        parcel.writeLong(stickerId);
        parcel.writeString(thumbnailUrl);
        parcel.writeString(stickerUrl);
        parcel.writeInt(size);
        parcel.writeString(iconLocalPath);
        parcel.writeString(bigLocalPath);
        parcel.writeInt(checkNotGif);
        parcel.writeInt(type);
        parcel.writeInt(width);
        parcel.writeInt(height);
        parcel.writeInt(src);
        parcel.writeString(name);
        parcel.writeLong(packageId);
    }

    /**
     * Android uses CREATOR to rebuild single stickers and sticker arrays from a Parcel.
     */
    public static final Creator<ExtStickeyMsg> CREATOR = new Creator<ExtStickeyMsg>() {
        @Override
        public ExtStickeyMsg createFromParcel(Parcel in) {
            return new ExtStickeyMsg(in);
        }

        @Override
        public ExtStickeyMsg[] newArray(int size) {
            return new ExtStickeyMsg[size];
        }
    };

    /**
     * 0 means the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * JSON output uses the SerializedName keys, so renaming a Java field does not change the JSON
     * keys.
     */
    @Override
    public String toJson() {
        return new Gson().toJson(this);
    }
}
