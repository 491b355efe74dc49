/*
 * Value object for a sticker with an id, timestamp, name and boxed sort order, made either with
 * the four-argument constructor or empty and filled through setters. compareTo casts its argument
 * and delegates to compareSortOrder, so sorting a list of these puts the largest sortOrder first.
 */
package com.cyvabex.im.sticker.data;

public class SortableSticker implements Comparable {
    private long id;    //主id
    private long timestamp;
    private String name; //sticker name
    private Long sortOrder; //排序数值

    @Override
    public int compareTo(Object o) {
        return compareSortOrder((SortableSticker) o);
    }

    public SortableSticker(){}

    public SortableSticker(long id, long timestamp, String name, long sortOrder){
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.sortOrder = sortOrder;
    }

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

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Orders by descending sortOrder, e.g. 5 against 3 returns -1 and 3 against 5 returns 1. Both
     * objects need a non-null sortOrder, because the values are unboxed; an instance made with the
     * empty constructor and no setSortOrder call has none.
     */
    public int compareSortOrder(SortableSticker c) {
        if (this.getSortOrder() > c.getSortOrder()) {
            return -1;
        } else if (this.getSortOrder().longValue() == c.getSortOrder().longValue()) {
            return 0;
        } else {
            return 1;
        }
    }
}
