/*
 * Describes a sticker pack, with its localized names, its sticker items, its URLs, its download
 * state and its position in the user's collection. Gson fills it from JSON through the
 * SerializedName keys, and it also travels through Android Parcels. The nested AnimeName and
 * AnimeItem types use the same two mechanisms. Each Parcel constructor reads fields in exactly the
 * order its writeToParcel writes them, so adding or reordering a field means changing both sides
 * together. Packs sort by collectIndex through Comparable.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnimeInfo implements Parcelable, Comparable {

    /**
     * Parcelable requires this static CREATOR field. Android uses it to rebuild instances and
     * typed arrays when unparcelling.
     */
    public static final Creator<AnimeInfo> CREATOR = new Creator<AnimeInfo>() {
        @Override
        public AnimeInfo createFromParcel(Parcel in) {
            return new AnimeInfo(in);
        }

        @Override
        public AnimeInfo[] newArray(int size) {
            return new AnimeInfo[size];
        }
    };



    /**
     * Comparable is raw here, so the argument is cast and any non-AnimeInfo object throws
     * ClassCastException. Sorting a list of packs orders them by ascending collectIndex.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        AnimeInfo after = (AnimeInfo) o;

        return compareCollectIndex(after);
    }

    /**
     * One localized name for a pack, pairing a language code with the display text. It is read
     * from the animeName JSON array.
     */
    public static class AnimeName implements Parcelable {
        public static final Creator<AnimeName> CREATOR = new Creator<AnimeName>() {
            @Override
            public AnimeName createFromParcel(Parcel in) {
                return new AnimeName(in);
            }

            @Override
            public AnimeName[] newArray(int size) {
                return new AnimeName[size];
            }
        };

        @SerializedName("lang")
        private int lang; // 语言

        @SerializedName("name")
        private String name; // 名字

        public AnimeName() {};

        /**
         * Reads lang and then name, mirroring writeToParcel's order.
         */
        protected AnimeName(Parcel in) {
            lang = in.readInt();
            name = in.readString();
        }

        public int getLang() {
            return lang;
        }

        public void setLang(int lang) {
            this.lang = lang;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(lang);
            parcel.writeString(name);
        }
    }

    /**
     * One sticker inside a pack, with its id, static and GIF URLs, byte size, pixel dimensions,
     * type and source codes, name and status string.
     */
    public static class AnimeItem implements Parcelable {
        public static final Creator<AnimeItem> CREATOR = new Creator<AnimeItem>() {
            @Override
            public AnimeItem createFromParcel(Parcel in) {
                return new AnimeItem(in);
            }

            @Override
            public AnimeItem[] newArray(int size) {
                return new AnimeItem[size];
            }
        };

        @SerializedName("id")
        private long id; // id

        @SerializedName("url")
        private String url; // URL 地址

        @SerializedName("gifUrl")
        private String gifUrl; // GIF URL 地址

        @SerializedName("size")
        private long size; // 大小

        @SerializedName("width")
        private int width; // 宽度

        @SerializedName("height")
        private int height; // 高度

        @SerializedName("type")
        private int type; // 表情类型

        @SerializedName("src")
        private int src; // 表情来源

        @SerializedName("name")
        private String name;

        @SerializedName("status")
        private String status;

        public AnimeItem() {}

        /**
         * The ten fields are read in the same sequence writeToParcel writes them: long, two
         * strings, long, four ints and two strings. A mismatch would shift every later value.
         */
        protected AnimeItem(Parcel in) {
            id = in.readLong();
            url = in.readString();
            gifUrl = in.readString();
            size = in.readLong();
            width = in.readInt();
            height = in.readInt();
            type = in.readInt();
            src = in.readInt();
            name = in.readString();
            status = in.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(id);
            parcel.writeString(url);
            parcel.writeString(gifUrl);
            parcel.writeLong(size);
            parcel.writeInt(width);
            parcel.writeInt(height);
            parcel.writeInt(type);
            parcel.writeInt(src);
            parcel.writeString(name);
            parcel.writeString(status);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getGifUrl() {
            return gifUrl;
        }

        public void setGifUrl(String gifUrl) {
            this.gifUrl = gifUrl;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getSrc() {
            return src;
        }

        public void setSrc(int src) {
            this.src = src;
        }
    }

    @SerializedName("id")
    private long id; // 表情id

    @SerializedName("animeName")
    private List<AnimeName> names;  // 表情名字数组

    @SerializedName("animeItem")
    private List<AnimeItem> items; // 表情item数组

    @SerializedName("coverUrl")
    private String coverUrl; // 封面地址

    @SerializedName("chatIconUrl")
    private String chatIconUrl; // 封面预览地址

    @SerializedName("bannerUrl")
    private String bannerUrl;

    @SerializedName("downloadUrl")
    private String downloadUrl; // 下载地址

    @SerializedName("md5")
    private String md5; // 表情包md5

    @SerializedName("size")
    private int size; // 表情包大小

    @SerializedName("status")
    private int status; // 表情状态

    @SerializedName("onlineTime")
    private long onlineTime; // 表情上线时间

    @SerializedName("downloadTime")
    private long downloadTime; // 下载时间

    @SerializedName("downloadPath")
    private String downloadPath; // 下载路径

    @SerializedName("count")
    private int count; // 表情数量

    /**
     * The JSON key isCollect maps to the collected field. In a Parcel it is stored as a single
     * byte.
     */
    @SerializedName("isCollect")
    private boolean collected; // 是否被收藏

    @SerializedName("localStatus")
    private int localStatus;

    /**
     * collectIndex is the only key used by compareTo, and no setter exists in this class.
     */
    @SerializedName("collectIndex")
    private int collectIndex;

    @SerializedName("authorName")
    private String authorName;

    /**
     * Rebuilds a pack from a Parcel in writeToParcel's order. createTypedArrayList returns null
     * for a list that was written as null, so names and items may be null after unparcelling.
     */
    protected AnimeInfo(Parcel in) {
        id = in.readLong();
        names = in.createTypedArrayList(AnimeName.CREATOR);
        items = in.createTypedArrayList(AnimeItem.CREATOR);
        coverUrl = in.readString();
        chatIconUrl = in.readString();
        bannerUrl = in.readString();
        downloadUrl = in.readString();
        md5 = in.readString();
        size = in.readInt();
        status = in.readInt();
        onlineTime = in.readLong();
        downloadTime = in.readLong();
        downloadPath = in.readString();
        count = in.readInt();
        collected = in.readByte() != 0;
        localStatus = in.readInt();
        collectIndex = in.readInt();
        authorName = in.readString();
    }

    /**
     * Creates a pack with only its id set. The lists stay null, and the numeric and boolean fields
     * keep their zero or false defaults until setters or Gson fill them.
     */
    public AnimeInfo(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getChatIconUrl() {
        return chatIconUrl;
    }

    public void setChatIconUrl(String chatIconUrl) {
        this.chatIconUrl = chatIconUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOnlineTime(long onlineTime) {
        this.onlineTime = onlineTime;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<AnimeName> getNames() {
        return names;
    }

    public void setNames(List<AnimeName> names) {
        this.names = names;
    }

    public List<AnimeItem> getItems() {
        return items;
    }

    public void setItems(List<AnimeItem> items) {
        this.items = items;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * Uses explicit comparisons instead of subtraction, so extreme indexes cannot overflow. For
     * example, a collectIndex of 3 against 7 gives -1, and equal indexes give 0.
     */
    public int compareCollectIndex(@NonNull AnimeInfo after) {
        if (this.collectIndex > after.collectIndex) {
            return 1;
        } else if (this.collectIndex == after.collectIndex) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract for the Parcel constructor: id, both typed lists, five strings,
     * size, status, two longs, the path, count, the collected byte, localStatus, collectIndex and
     * then authorName.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeTypedList(names);
        parcel.writeTypedList(items);
        parcel.writeString(coverUrl);
        parcel.writeString(chatIconUrl);
        parcel.writeString(bannerUrl);
        parcel.writeString(downloadUrl);
        parcel.writeString(md5);
        parcel.writeInt(size);
        parcel.writeInt(status);
        parcel.writeLong(onlineTime);
        parcel.writeLong(downloadTime);
        parcel.writeString(downloadPath);
        parcel.writeInt(count);
        // Parcel has no boolean writer used here, so true becomes 1 and false becomes 0. The
        // reader treats any non-zero byte as true.
        parcel.writeByte((byte) (collected ? 1 : 0));
        parcel.writeInt(localStatus);
        parcel.writeInt(collectIndex);
        parcel.writeString(authorName);
    }
}
