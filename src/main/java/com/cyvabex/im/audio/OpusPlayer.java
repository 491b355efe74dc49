/*
 * Wraps a single MediaPlayer whose life is tracked by three flags: prepared, started and paused.
 * play releases any earlier player and builds a new one for the file and stream. startFrom loads
 * it synchronously, hooks up completion and error handling, seeks if asked and starts it. A
 * main-thread Runnable then reports progress every 200 ms while playing. Every end of playback,
 * whether by stop, completion, error or a failed load, goes through release, which stops progress
 * and resets the flags.
 */
package com.cyvabex.im.audio;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvabex.im.audio.listener.AudioPlayerListener;
import com.cyvabex.im.library.log.FriendiumLog;

/**
 * Plays one audio file at a time (Ogg Opus voice messages) on a chosen audio stream and reports
 * start, pause, resume, progress, stop, completion and errors to its listener.
 */
public class OpusPlayer {

    private static final String TAG = "[OpusPlayer]";
    private static final int PROGRESS_INTERVAL_MS = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private AudioPlayerListener listener;
    private String currentFile;
    /**
     * currentFile and currentId are not cleared by release, so isCurrentFile still matches the
     * last file after it ended. isPreparedFile does not, because it also needs prepared.
     */
    private long currentId = -1;
    private int streamType = AudioManager.STREAM_MUSIC;
    private boolean prepared;
    private boolean started;
    private boolean paused;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself only while playing, so the loop ends once playback is paused
            // or released.
            if (mediaPlayer != null && started && !paused) {
                if (listener != null) {
                    listener.onProgress(currentFile, mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public void setListener(AudioPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Ends whatever is playing, so the next play starts from a clean state.
     */
    public void prepare() {
        if (mediaPlayer != null && (started || paused)) {
            stop();
        }
    }

    public void play(String filePath, long id, int type) {
        // The old player is released without an onStop callback, so switching files reports only
        // the new file's events.
        release();
        currentFile = filePath;
        currentId = id;
        streamType = type;
        startFrom(filePath, 0);
    }

    private void startFrom(final String filePath, final int position) {
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
            player.setDataSource(filePath);
            // prepare() is synchronous and loads the file on the calling thread. On failure, the
            // player is released and onError gets -1.
            player.prepare();
        } catch (Exception e) {
            FriendiumLog.error(TAG + " [play] failed, file:" + filePath + " " + e.getMessage());
            release();
            if (listener != null) {
                listener.onError(filePath, -1, 0);
            }
            return;
        }
        prepared = true;
        if (listener != null) {
            listener.onPrepared(filePath);
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
                if (listener != null) {
                    listener.onComplete(filePath);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release();
                if (listener != null) {
                    listener.onError(filePath, what, extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener for it.
                return true;
            }
        });
        if (position > 0) {
            player.seekTo(position);
        }
        player.start();
        started = true;
        paused = false;
        // A restart from a saved position, as switchMode does, carries on without a second
        // onStart.
        if (position == 0 && listener != null) {
            listener.onStart(filePath);
        }
        handler.post(progressTask);
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public void pause() {
        if (mediaPlayer != null && started && !paused) {
            mediaPlayer.pause();
            paused = true;
            handler.removeCallbacks(progressTask);
            if (listener != null) {
                listener.onPause(currentFile);
            }
        }
    }

    public void resume() {
        // Only a paused player resumes. Progress reporting is restarted because pause removed it.
        if (mediaPlayer != null && paused) {
            mediaPlayer.start();
            paused = false;
            handler.post(progressTask);
            if (listener != null) {
                listener.onResume(currentFile);
            }
        }
    }

    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        String file = currentFile;
        release();
        if (listener != null) {
            listener.onStop(file);
        }
    }

    /**
     * Moves playback to another audio stream (loudspeaker or earpiece), going on where it was.
     */
    public void switchMode(int mode) {
        // Example: playing on STREAM_MUSIC at 4200 ms and switching to STREAM_VOICE_CALL releases
        // the player and starts a new one on the new stream, seeking to 4200. When paused or idle,
        // only the stored stream changes, and it takes effect at the next play.
        if (mode == streamType) {
            return;
        }
        streamType = mode;
        if (mediaPlayer != null && started && !paused) {
            int position = mediaPlayer.getCurrentPosition();
            String file = currentFile;
            release();
            currentFile = file;
            startFrom(file, position);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && started && !paused;
    }

    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    public boolean isCurrentFile(String filePath) {
        return currentFile != null && TextUtils.equals(currentFile, filePath);
    }

    public boolean isPreparedFile(String filePath, long id) {
        return prepared && isCurrentFile(filePath) && currentId == id;
    }

    /**
     * A file is loaded but playback has not started.
     */
    public boolean isReady() {
        return prepared && !started;
    }

    private void release() {
        // Resets all three flags, so isPlaying, isPaused and isReady read false until the next
        // start.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        started = false;
        paused = false;
    }
}
