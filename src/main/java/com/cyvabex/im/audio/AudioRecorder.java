/*
 * Drives one MediaRecorder at a time from start to stop or cancel, and keeps the recording flag,
 * output path and timing that the getters report. A start sets up the microphone, encoder and
 * output file, and marks recording only once the recorder has started. Stop and cancel both go
 * through finish, which captures the length, releases the recorder and reports whether a usable
 * file came out. Each outcome is reported to the optional listener.
 */
package com.cyvabex.im.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.cyvabex.im.audio.listener.AudioRecordListener;
import com.cyvabex.im.library.log.FriendiumLog;

import java.io.File;

/**
 * Records the microphone into an Ogg Opus file (the .opus files the chat sends and plays).
 */
public class AudioRecorder {

    private static final String TAG = "[AudioRecorder]";

    private final Context context;
    private MediaRecorder mediaRecorder;
    private AudioRecordListener listener;
    private String filePath;
    private long startTime;
    private long duration;
    private boolean recording;

    public AudioRecorder(Context context) {
        this.context = context;
    }

    public void setListener(AudioRecordListener listener) {
        this.listener = listener;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Milliseconds recorded so far, or the length of the last recording once stopped.
     */
    public long getElapsedTime() {
        // Example: a recording started at elapsedRealtime 10000 and read at 13500 gives 3500.
        // After a stop, this returns the value finish stored.
        return recording ? SystemClock.elapsedRealtime() - startTime : duration;
    }

    public long getDuration() {
        return getElapsedTime();
    }

    public void start(String path) {
        startRecording(path);
    }

    public void stop() {
        stopRecording();
    }

    public void startRecording(String path) {
        // A second start while recording is ignored, so the running recorder and its path are not
        // replaced.
        if (recording) {
            return;
        }
        filePath = path;
        duration = 0;
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioChannels(1);
            recorder.setAudioEncodingBitRate(24000);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            FriendiumLog.error(TAG + " [startRecording] failed:" + e.getMessage());
            // On any setup failure, the recorder is released, the partial file is removed and the
            // listener is told with code -1. Recording stays false, so a later stop or cancel does
            // nothing.
            recorder.release();
            new File(path).delete();
            if (listener != null) {
                listener.onRecordError(path, -1, e.getMessage());
            }
            return;
        }
        mediaRecorder = recorder;
        startTime = SystemClock.elapsedRealtime();
        recording = true;
        if (listener != null) {
            listener.onRecordStart(path);
        }
    }

    public void stopRecording() {
        // Only a running recording can be stopped. A success reports onRecordStop and then
        // onRecordFinish; a failed stop reports code -2.
        if (!recording) {
            return;
        }
        boolean ok = finish();
        if (listener != null) {
            if (ok) {
                listener.onRecordStop(filePath);
                listener.onRecordFinish(filePath);
            } else {
                listener.onRecordError(filePath, -2, "recording too short or failed");
            }
        }
    }

    public void cancelRecording() {
        if (!recording) {
            return;
        }
        finish();
        // The file is deleted whether or not finish succeeded, so a cancel leaves no audio behind.
        new File(filePath).delete();
        if (listener != null) {
            listener.onRecordCancel(filePath);
        }
    }

    /**
     * Stops and releases the recorder; false when no valid file came out.
     */
    private boolean finish() {
        // The length is taken before stop so it counts the recorded span. Recording is cleared
        // first, so getElapsedTime returns this stored value from here on.
        duration = SystemClock.elapsedRealtime() - startTime;
        recording = false;
        boolean ok = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured
            FriendiumLog.error(TAG + " [stop] failed:" + e.getMessage());
            ok = false;
        } finally {
            // Release runs even when stop throws, so the recorder is freed in both cases.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        return ok;
    }
}
