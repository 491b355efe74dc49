/*
 * A MediaPlayer that records the most recently constructed instance in a static field, so
 * pausePlayer can pause it from anywhere without holding a reference.
 */
package com.cyvabex.im.camera.gallery;

import android.media.MediaPlayer;

public class PausableMediaPlayer extends MediaPlayer {
    private static PausableMediaPlayer player;

    public PausableMediaPlayer() {
        super();
        // Each new player replaces the previous one as the target of pausePlayer.
        player = this;
    }

    public static void pausePlayer() {
        // isPlaying and pause can throw in some player states, so any exception is caught and
        // printed.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
