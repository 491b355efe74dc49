/*
 * Plain holder for sync progress: the last sequence and time seen, a version number and a
 * completion flag, all set together by the constructor.
 */
package com.cyvabex.im.chat.bean;

public class SyncState {
    public long lastSequence;
    public long lastTime;
    public long version;
    public boolean completed;

    public SyncState(long lastSequence, long lastTime, long version, boolean completed) {
        this.lastSequence = lastSequence;
        this.lastTime = lastTime;
        this.version = version;
        this.completed = completed;
    }
}
