package com.cyvabex.im.audio.listener;

/**
 * Events of OpusPlayer for one file. Every method has an empty default, so a listener overrides
 * only what it needs; the one-argument onError hands on to the three-argument one.
 */
public interface AudioPlayerListener {

    default void onPrepared(String file) {
    }

    default void onStart(String file) {
    }

    default void onPause(String file) {
    }

    default void onResume(String file) {
    }

    default void onStop(String file) {
    }

    default void onProgress(String file, long position, long duration) {
    }

    default void onStateChanged(String file, int state, int bytesCount) {
    }

    default void onComplete(String file) {
    }

    default void onError(String file) {
        onError(file, 0, 0);
    }

    default void onError(String file, int what, int extra) {
    }
}
