package com.cyvabex.im.audio.listener;

/**
 * Events of AudioRecorder for the file being recorded. Every method has an empty default.
 */
public interface AudioRecordListener {

    default void onRecordStart(String filePath) {
    }

    /**
     * Recording stopped by stopRecording/stop.
     */
    default void onRecordStop(String filePath) {
    }

    /**
     * Follows onRecordStop once the file is written and closed.
     */
    default void onRecordFinish(String filePath) {
    }

    /**
     * Recording cancelled; the file has been deleted.
     */
    default void onRecordCancel(String filePath) {
    }

    default void onRecordError(String filePath, int errorCode, String msg) {
    }
}
