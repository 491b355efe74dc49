/*
 * Mutable holder for a sticker group's id, timestamp and name, filled either by the three-argument
 * constructor or by the empty constructor followed by setters; it only stores and returns these
 * fields.
 */
package com.cyvabex.im.sticker.data;

public class StickerGroup {
    private long id;    //主id
    private long timestamp;
    private String name; //sticker name

    public StickerGroup(long id, long timestamp, String name){
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
    }

    public StickerGroup(){}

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
