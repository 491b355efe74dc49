/*
 * Keys a message by ID for equality and hashing, while sorting keys by time with the newest first.
 */
package com.cyvabex.im.chat.bean;

import androidx.annotation.NonNull;

public class MessageKey implements Comparable {
    public long id;
    public long time;

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByTime((MessageKey) o);
    }

    public MessageKey(long id, long time) {
        this.id = id;
        this.time = time;
    }

    /**
     * 只按id判断是否相同
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof MessageKey) {
            // Only id is compared, so keys with different times still count as equal; hashCode
            // folds the same id to stay consistent with this.
            return ((MessageKey) o).id == this.id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    // 按时间倒序排序
    public int compareByTime(@NonNull MessageKey msg) {
        // Descending order: a time of 200 against 100 gives -1, so the later key sorts first.
        if (this.time > msg.time) {
            return -1;
        }
        if (this.time < msg.time) {
            return 1;
        }
        return 0;
    }
}
