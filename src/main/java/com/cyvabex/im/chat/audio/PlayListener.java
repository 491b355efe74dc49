/*
 * Receives every PlayEvent that AudioTalkPlayer emits during playback.
 */
package com.cyvabex.im.chat.audio;

public interface PlayListener {
    void onPlayEvent(PlayEvent event);
}
