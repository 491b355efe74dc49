package com.cyvabex.im;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's part: a phone's microphone and encoder. A take goes into the file the app named with
 * setOutputFile when it stops: as many bytes as the bit rates the app set give for its time (a second
 * at 24 kbit/s is 3,000 bytes), starting with a line that holds its length, which {@link Retriever}
 * reads back as a phone reads the length of a recording.
 */
@Implements(MediaRecorder.class)
public class HostRecorder extends ShadowMediaRecorder {
    private static final String LENGTH = "host recording, ms: ";

    private long started;

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.elapsedRealtime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long ms = SystemClock.elapsedRealtime() - started;
        byte[] head = (LENGTH + ms + "\n").getBytes(StandardCharsets.US_ASCII);
        long size = ms * (getAudioEncodingBitRate() + getVideoEncodingBitRate()) / 8000;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(Arrays.copyOf(head, (int) Math.max(size, head.length)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The length of a recording made here, as MediaMetadataRetriever reads it from the file. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(path);
            try (BufferedReader in = new BufferedReader(new FileReader(path, StandardCharsets.US_ASCII))) {
                String line = in.readLine();
                if (line != null && line.startsWith(LENGTH)) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, line.substring(LENGTH.length()));
                }
            } catch (IOException e) {
                // no file to read: no length
            }
        }
    }
}
