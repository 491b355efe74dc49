package com.cyvabex.im.audio;

import android.media.MediaMetadataRetriever;

import com.cyvabex.im.library.log.FriendiumLog;

/**
 * Reads the length of an audio file.
 */
public class OpusTool {

    private long totalDuration;

    /**
     * Opens the file and reads its length; a file that can't be read counts as 0 ms long.
     */
    public void openFile(String path) {
        totalDuration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (value != null) {
                totalDuration = Long.parseLong(value);
            }
        } catch (Exception e) {
            FriendiumLog.error("[OpusTool] openFile failed, path:" + path + " " + e.getMessage());
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Length of the file last opened, in milliseconds.
     */
    public long getTotalDuration() {
        return totalDuration;
    }
}
