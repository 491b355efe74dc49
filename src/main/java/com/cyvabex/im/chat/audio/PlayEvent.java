package com.cyvabex.im.chat.audio;

/**
 * A state change or progress step of AudioTalkPlayer, handed to its PlayListener. position and
 * total are in milliseconds.
 */
public class PlayEvent {
    public int state;
    public long id;
    public int total;
    public int position;

    public PlayEvent(int state) {
        this.state = state;
    }

    public PlayEvent(int state, long id) {
        this.state = state;
        this.id = id;
    }

    public PlayEvent(int state, int total, int position, long id) {
        this.state = state;
        this.total = total;
        this.position = position;
        this.id = id;
    }
}
