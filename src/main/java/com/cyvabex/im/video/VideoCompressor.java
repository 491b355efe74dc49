/*
 * Copies the encoded samples of the first video track, and of the first audio track if there is
 * one, from src into a new MP4 at dest, reporting progress by presentation time. MediaExtractor
 * reads the selected tracks interleaved, a per-source-track index map sends each sample to its
 * muxer track, and MediaMuxer writes the container. The finally block releases the extractor and
 * any muxer that was created.
 */
package com.cyvabex.im.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.cyvabex.im.library.log.FriendiumLog;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Rewrites a video into a fresh MP4 with only its first video and audio track (subtitle, data and
 * extra tracks and metadata are dropped); no re-encoding is done.
 */
public class VideoCompressor {

    public interface Listener {
        void onProgress(float progress);
    }

    /**
     * The written file's path, or null when the source can't be read or written (the caller then
     * keeps the original).
     */
    public static String compress(Context context, String src, String dest, Listener listener) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dest, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // map[i] holds the muxer track for source track i, or -1 for a skipped track; only
            // selected tracks yield samples, so -1 is never used as an index.
            int[] map = new int[extractor.getTrackCount()];
            boolean video = false, audio = false;
            // Starts at 1 so the progress division never divides by zero when no track reports a
            // duration.
            long durationUs = 1;
            for (int i = 0; i < map.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                map[i] = -1;
                // Takes the first track of each kind. With tracks video, video, audio, the second
                // video track fails this test because video is already true.
                if ((!video && mime.startsWith("video/")) || (!audio && mime.startsWith("audio/"))) {
                    video |= mime.startsWith("video/");
                    audio |= mime.startsWith("audio/");
                    extractor.selectTrack(i);
                    map[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                    }
                }
            }
            // An audio-only source returns null before any sample is written.
            if (!video) {
                return null;
            }
            muxer.start();
            // The 1 MiB buffer must hold the largest single sample. A bigger sample makes
            // readSampleData throw, and the catch deletes dest.
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) {
                    break;
                }
                info.offset = 0;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = extractor.getSampleFlags();
                muxer.writeSampleData(map[extractor.getSampleTrackIndex()], buffer, info);
                if (listener != null) {
                    // Progress is the sample time over the longest track duration, capped at 1: a
                    // sample at 4,500,000 µs in a 9,000,000 µs track reports 0.5.
                    listener.onProgress(Math.min(1f, info.presentationTimeUs / (float) durationUs));
                }
                extractor.advance();
            }
            muxer.stop();
            return dest;
        } catch (Exception e) {
            FriendiumLog.error("[VideoCompressor] compress failed: " + e.getMessage());
            // Removes the partly written output, so a failed run leaves no half-written MP4 at
            // dest.
            new File(dest).delete();
            return null;
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                    // a muxer that never started throws on release
                }
            }
        }
    }
}
