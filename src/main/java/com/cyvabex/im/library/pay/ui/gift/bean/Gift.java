/*
 * Describes a gift as parsed by Gson from JSON keys such as giftId, price and the per-language
 * giftName and giftMsg lists, plus client-side flags for selection and download progress.
 * getLocalizedName and getLocalizedMessage pick text from those lists by the current sticker
 * language, falling back to the entry with language id 0. Gifts sort by price through compareTo,
 * and copy returns a shallow clone whose lists are shared with the original.
 */
package com.cyvabex.im.library.pay.ui.gift.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.sticker.StickerYplayUtils;

import java.util.List;

/**
 * 礼物实体
 */
public class Gift implements Cloneable, Comparable {

    /**
     * Maps the JSON key _id, which differs from the field name.
     */
    @SerializedName("_id")
    private long rowId; // 主键id

    @SerializedName("giftId")
    private long giftId;

    @SerializedName("price")
    private long price;

    @SerializedName("coverUrl")
    private String coverUrl;

    @SerializedName("downloadUrl")
    private String downloadUrl;

    // 多语言的礼物名称
    @SerializedName("giftName")
    private List<GiftName> names;

    @SerializedName("pos")
    private int pos;

    @SerializedName("type")
    private int type;

    // 多语言的礼物精华信息
    @SerializedName("giftMsg")
    private List<GiftName> messages;

    private int rank;

    public String label;

    @SerializedName("localPath")
    public String localPath; // 本地路径

    public String filePath;

    public long updateTime;

    private int version;

    private boolean hot;

    public boolean selected;

    public boolean downloaded;

    public boolean downloading;

    public int progress;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public long getGiftId() {
        return giftId;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public List<GiftName> getNames() {
        return names;
    }

    public void setNames(List<GiftName> names) {
        this.names = names;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<GiftName> getMessages() {
        return messages;
    }

    public void setMessages(List<GiftName> messages) {
        this.messages = messages;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Scans every entry. One whose langId equals the current language's number becomes the local
     * name, and one with langId 0 becomes the default; a later duplicate overwrites an earlier
     * one. The local name wins unless it is empty. Example: entries (0, "Rose") and (2, "Rosa")
     * give "Rosa" when the language number is 2 and "Rose" for any other number. With no match and
     * no 0 entry, the result is an empty string.
     */
    public String getLocalizedName() {
        List<GiftName> giftNames = this.getNames();
        String defName = "";
        String localName = "";
        if (giftNames == null) {
            return defName;
        }
        MixchatStickerC2S.LANG lang = StickerYplayUtils.getCurrentLang();
        for (GiftName giftName : giftNames) {
            if (giftName.getLangId() == lang.getNumber()) {
                localName = giftName.getName();
            }
            if (giftName.getLangId() == 0) {
                defName = giftName.getName();
            }
        }
        if (TextUtils.isEmpty(localName)) {
            return defName;
        }
        return localName;
    }

    /**
     * Same lookup as getLocalizedName, applied to the messages list.
     */
    public String getLocalizedMessage() {
        List<GiftName> giftMessages = this.getMessages();
        String defMessage = "";
        String localMessage = "";
        if (giftMessages == null) {
            return defMessage;
        }
        MixchatStickerC2S.LANG lang = StickerYplayUtils.getCurrentLang();
        for (GiftName giftMsg : giftMessages) {
            if (giftMsg.getLangId() == lang.getNumber()) {
                localMessage = giftMsg.getName();
            }
            if (giftMsg.getLangId() == 0) {
                defMessage = giftMsg.getName();
            }
        }
        if (TextUtils.isEmpty(localMessage)) {
            return defMessage;
        }
        return localMessage;
    }

    // 多语言的名称/文案
    public static class GiftName implements Parcelable {

        @SerializedName("lang")
        int langId;

        @SerializedName("name")
        String name;

        public GiftName(int langId, String name) {
            this.langId = langId;
            this.name = name;
        }

        /**
         * Reads langId and then name, the same order writeToParcel writes them. Changing one order
         * without the other would mix up the fields.
         */
        protected GiftName(Parcel in) {
            langId = in.readInt();
            name = in.readString();
        }

        /**
         * Lets Android rebuild GiftName objects and arrays from a Parcel through the protected
         * constructor.
         */
        public static final Creator<GiftName> CREATOR = new Creator<GiftName>() {
            @Override
            public GiftName createFromParcel(Parcel in) {
                return new GiftName(in);
            }

            @Override
            public GiftName[] newArray(int size) {
                return new GiftName[size];
            }
        };

        public int getLangId() {
            return langId;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(langId);
            parcel.writeString(name);
        }
    }

    /**
     * Natural order is by price only, so sorting a list of gifts puts the cheapest first. Passing
     * an object that is not a Gift makes the cast throw ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Gift another = (Gift) o;
        return this.compareByPrice(another);
    }

    /**
     * Returns 1, 0 or -1 through explicit branches; for example, prices 50 and 30 give 1. Two
     * gifts with equal prices compare as 0 even when their ids differ.
     */
    public int compareByPrice(Gift another) {
        if (this.getPrice() > another.getPrice()) {
            return 1;
        } else if (this.getPrice() == another.getPrice()) {
            return 0;
        } else { // this.getPrice() < another.getPrice()
            return -1;
        }
    }

    /**
     * Object.clone copies fields one by one, so the clone shares the names and messages lists with
     * this gift.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Spares callers the checked exception. On failure it prints the stack trace and returns null,
     * so callers must handle a null result.
     */
    public Gift copy() {
        try {
            return (Gift) this.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
