package com.cyvabex.im.sticker.data;

/**
 * One pack of the sticker store, kept in the account database (StickerStoreDao): the pack id is
 * stored as timestamp (column GROUP_ID) and the pack, as JSON, as name.
 */
public class StickerStore {
    private long id;    //主id
    private long timestamp;
    private String name;

    public StickerStore(){}

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
