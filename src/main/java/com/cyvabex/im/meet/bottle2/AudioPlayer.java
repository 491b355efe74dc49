/*
 * Wraps one OpusPlayer in a process-wide singleton and relays its events to at most one MeetPlayer
 * listener. release, run on stop, completion or error, deselects the anchor view and drops the
 * listener, so later player events reach no one until a new play sets a listener. The status
 * constants go to the listener's setStatus, and tag only prefixes log lines.
 */
package com.cyvabex.im.meet.bottle2;

import android.media.AudioManager;
import android.view.View;

import com.cyvabex.im.audio.OpusPlayer;
import com.cyvabex.im.audio.listener.AudioPlayerListener;
import com.cyvabex.im.library.log.FriendiumLog;

import java.io.File;

/**
 * Plays the voice of a bottle, one at a time: a new play stops the previous one and tells its
 * listener. Own player, apart from the chat's OpusPlayManager.
 */
public class AudioPlayer {

    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PLAYING = 1;
    public static final int STATUS_COMPLETED = 2;

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    public static final AudioPlayer instance = new AudioPlayer();

    private final OpusPlayer player = new OpusPlayer();
    private MeetPlayer listener;
    private View anchor;
    /**
     * Starts as an empty string so log lines never print null for the tag.
     */
    private String tag = "";

    /**
     * Callbacks of the player; every one has an empty default.
     */
    public interface MeetPlayer {
        default void onStart() {
        }

        default void onPause() {
        }

        default void onResume() {
        }

        default void onStop() {
        }

        default void onComplete() {
        }

        default void onBuffering(int percent) {
        }

        default void onSeek(int pos) {
        }

        default void updateProgress(long duration, long position) {
        }

        default void setStatus(int status) {
        }

        default void setErrorCode(int errCode) {
        }
    }

    private AudioPlayer() {
        player.setListener(new AudioPlayerListener() {
            @Override
            public void onStart(String file) {
                if (listener != null) {
                    listener.onStart();
                    listener.setStatus(STATUS_PLAYING);
                }
            }

            @Override
            public void onPause(String file) {
                if (listener != null) {
                    listener.onPause();
                }
            }

            @Override
            public void onResume(String file) {
                if (listener != null) {
                    listener.onResume();
                }
            }

            @Override
            public void onStop(String file) {
                // The listener is saved before release clears the field, so the listener that was
                // stopped still gets onStop and its status.
                MeetPlayer l = listener;
                release();
                if (l != null) {
                    l.onStop();
                    l.setStatus(STATUS_STOPPED);
                }
            }

            @Override
            public void onProgress(String file, long position, long duration) {
                if (listener != null) {
                    listener.updateProgress(duration, position);
                }
            }

            @Override
            public void onComplete(String file) {
                // Saved before release for the same reason as in onStop.
                MeetPlayer l = listener;
                release();
                if (l != null) {
                    l.onComplete();
                    l.setStatus(STATUS_COMPLETED);
                }
            }

            @Override
            public void onError(String file, int what, int extra) {
                FriendiumLog.error(tag + " [AudioPlayer] error " + what + " file:" + file);
                // On error the listener gets only the error code; no status is set.
                MeetPlayer l = listener;
                release();
                if (l != null) {
                    l.setErrorCode(what);
                }
            }
        });
    }

    private void release() {
        // The anchor is deselected before being dropped, so the play icon does not stay shown as
        // playing.
        if (anchor != null) {
            anchor.setSelected(false);
        }
        anchor = null;
        listener = null;
    }

    /**
     * Plays file; anchor (the play icon) is shown selected while it plays.
     */
    public void play(File file, MeetPlayer playListener, View anchor, String tag) {
        // Always plays from the start. file must not be null, or getAbsolutePath throws.
        play(file.getAbsolutePath(), playListener, false, tag);
        // Assigned after play because play calls stop, whose release would otherwise clear the new
        // anchor at once.
        this.anchor = anchor;
        if (anchor != null) {
            anchor.setSelected(true);
        }
    }

    /**
     * Plays path from its start, or, with resume, goes on where the same file was paused.
     */
    public void play(String path, MeetPlayer playListener, boolean resume, String tag) {
        // Resumes only when the player is paused on this same path; any other case falls through
        // to a fresh play from position 0. A resume keeps the current tag and anchor.
        if (resume && player.isPaused() && player.isCurrentFile(path)) {
            listener = playListener;
            player.resume();
            return;
        }
        // Stopping first releases the previous listener and anchor before the new ones are set.
        stop();
        this.listener = playListener;
        this.tag = tag == null ? "" : tag;
        FriendiumLog.verbose(this.tag + " [AudioPlayer] play " + path);
        // Starts at position 0 on the music stream.
        player.play(path, 0, AudioManager.STREAM_MUSIC);
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        // The player is only stopped when playing or paused, but release runs every time, so stop
        // also clears the listener and anchor when idle.
        if (player.isPlaying() || player.isPaused()) {
            player.stop();
        }
        release();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public boolean isPlaying(String path) {
        // True only while playing this exact path; a paused file gives false.
        return player.isPlaying() && player.isCurrentFile(path);
    }
}
