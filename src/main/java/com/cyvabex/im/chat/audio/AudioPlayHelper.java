/*
 * Drives playback of one voice clip at a time and keeps a chat row's icon, seek bar and time label
 * in step with it. startPlay picks the clip and binds the row's views, then hands the file to
 * AudioTalkPlayer with this object as listener. Player events arrive through onPlayEvent and are
 * applied by updateView, but only to a seek bar whose Long tag equals playingId, so a recycled row
 * showing another message is left alone. Some events call AudioPlayHandler.scheduleNext to start
 * the next queued clip, and one clears that queue. restoreView and bindView reattach fresh views
 * to the clip already playing.
 */
package com.cyvabex.im.chat.audio;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.audio.OpusPlayManager;
import com.cyvabex.im.chat.extra.AudioMsg;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;

public class AudioPlayHelper implements SeekBar.OnSeekBarChangeListener, PlayListener {
    private int playIconRes = R.drawable.audio_player;
    private int pauseIconRes = R.drawable.audio_pause;

    private ImageView playIcon;

    private SeekBar seekBar;
    private TextView timeView;
    private AudioMsg currentAudio;
    /**
     * Chat id of the clip being played; 0 means none. updateView sets it back to 0 on state 0.
     */
    private long playingId = 0;
    private boolean playing = false;
    private boolean paused = false;
    /**
     * True while the user drags the seek bar; progress events then leave the bar alone.
     */
    private boolean tracking = false;

    /**
     * Seek bar percent kept while paused, so restoreView can show it on a newly bound row.
     */
    private int savedProgress = 0;

    private static AudioPlayHelper instance;

    public static AudioPlayHelper getInstance() {
        if (instance == null) {
            synchronized (AudioPlayHelper.class) {
                if (instance == null) {
                    instance = new AudioPlayHelper();
                }
            }
        }
        return instance;
    }

    private AudioPlayHelper() {
    }

    /**
     * For the clip already current there are three paths: let the player handle a file it holds,
     * seek to the bar's percent while the file is playing, or rebind the views and start again.
     * For a new id, the old clip is stopped and its row reset before the new clip and views are
     * adopted.
     */
    public void startPlay(long id, AudioMsg audioMsg, String path,
                          ImageView playerIcon, SeekBar seekBar, TextView timeView) {
        AudioTalkPlayer player = AudioTalkPlayer.getInstance(AppEnv.getAppContext());
        FriendiumLog.debug("[AudioPlayHelp] AutoPlay [completedToPlay] onCompleted cid:"+id);

        if (isCurrentId(id)) {
            if (player.hasFile(path, playingId)) {
                player.playFile(path, playingId);
            } else if (player.isPlayingFile(path, playingId)) {
                if (this.seekBar != null) {
                    // Same percent-to-milliseconds conversion as in onStopTrackingTouch.
                    OpusPlayManager.seekTo(this.seekBar.getProgress() * currentAudio.duration * 10);
                }
            } else {
                this.seekBar = seekBar;
                if (seekBar != null) {
                    seekBar.setOnSeekBarChangeListener(this);
                }
                this.playIcon = playerIcon;
                this.timeView = timeView;
                startPlayback(player, path);
            }
        } else {
            player.stop();

            // The old time text is reset only when the held seek bar still carries the id that was
            // playing, so a row reused for another message keeps its own label.
            boolean resetTimeView = this.seekBar != null &&
                    this.seekBar.getTag() != null && this.seekBar.getTag() instanceof Long
                    && playingId == (Long) this.seekBar.getTag();
            resetView(resetTimeView);

            currentAudio = audioMsg;
            playingId = id;

            this.seekBar = seekBar;
            this.playIcon = playerIcon;
            this.timeView = timeView;

            if (this.seekBar != null) {
                this.seekBar.setOnSeekBarChangeListener(this);
            }
            startPlayback(player, path);
        }
    }

    public void bindView(ImageView playerIcon, SeekBar seekBar, TextView timeView) {
        this.seekBar = seekBar;
        this.playIcon = playerIcon;
        this.timeView = timeView;

        if (this.seekBar != null) {
            this.seekBar.setOnSeekBarChangeListener(this);
        }
    }

    /**
     * Playback starts from the bar's current percent when a bar is bound, otherwise from 0.
     */
    private void startPlayback(AudioTalkPlayer player, String path) {
        player.resume();
        player.setListener(this);
        player.enqueue(playingId, playingId, 23, path, "" + AccountManager3.getInstance().getUuid(), true);
        if (seekBar != null) {
            player.playNext(seekBar.getProgress());
        } else {
            player.playNext(0);
        }
    }

    @Override
    public void onPlayEvent(PlayEvent event) {
        // Events for any id other than playingId are ignored.
        if (event != null && isCurrentId(event.id)) {
            updateView(playIcon, seekBar, timeView, event);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Clearing the flag 100 ms later keeps a progress event that arrives right after release
        // from moving the bar back to the old position.
        seekBar.postDelayed(() -> endTracking(), 100);

        AudioTalkPlayer player = AudioTalkPlayer.getInstance(AppEnv.getAppContext());
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            int progress = seekBar.getProgress();
            // The percent becomes a position in ms of the clip's duration in seconds, e.g. 50 of 8 s
            // gives 4000.
            OpusPlayManager.seekTo(progress * currentAudio.duration * 10);
        }
    }

    private void endTracking() {
        tracking = false;
    }

    /**
     * Flags and queue calls change for every event, but views change only when isCurrent. States 0
     * and 3 reset the row and ask AudioPlayHandler for the next clip; only 0 also zeroes
     * playingId. State 6 marks the clip paused and clears the queue.
     */
    private void updateView(ImageView playIcon, SeekBar seekBar, TextView timeView, PlayEvent event) {
        boolean isCurrent = seekBar != null && seekBar.getTag() != null && seekBar.getTag() instanceof Long
                && playingId == (Long) seekBar.getTag();

        int playState = event.state;
        switch (playState) {
            case 0:
                if (isCurrent) {
                    playIcon.setImageResource(playIconRes);
                    if (currentAudio != null) {
                        timeView.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(currentAudio.duration, true), 0));
                    }
                    seekBar.setKeepScreenOn(false);
                }
                playing = false;
                paused = false;
                playingId = 0;

                AudioPlayHandler.getInstance().scheduleNext();
                break;

            case 1:
                if (isCurrent) {
                    playIcon.setImageResource(pauseIconRes);
                }
                playing = true;
                paused = false;
                break;

            case 2:
                if (isCurrent) {
                    seekBar.setIndeterminate(false);
                    playIcon.setImageResource(pauseIconRes);
                    seekBar.setKeepScreenOn(true);
                }
                playing = true;
                paused = false;
                break;

            case 3:
                if (isCurrent) {
                    playIcon.setImageResource(playIconRes);
                    seekBar.setProgress(0);
                    if (currentAudio != null) {
                        timeView.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(currentAudio.duration, true), 0));
                    }
                    seekBar.setKeepScreenOn(false);
                }
                playing = false;
                paused = false;

                AudioPlayHandler.getInstance().scheduleNext();
                break;

            case 4:
                if (isCurrent) {
                    int progress = 0;
                    if (event.total != 0) {
                        // Converts the position to a percent of the total, e.g. 4000 of 8000 gives
                        // 50. A total of 0 leaves it at 0.
                        progress = event.position * 100 / event.total;
                    }
                    if (!tracking) {
                        seekBar.setProgress(progress);
                    }
                    seekBar.setIndeterminate(false);
                    playIcon.setImageResource(pauseIconRes);
                    timeView.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(event.position / 1000, true), 0));
                }
                playing = true;
                paused = false;
                break;

            case 5:
                if (isCurrent) {
                    playIcon.setImageResource(pauseIconRes);
                }
                playing = true;
                paused = false;
                break;

            case 6:
                if (isCurrent) {
                    playIcon.setImageResource(playIconRes);
                    seekBar.setKeepScreenOn(false);
                }
                AudioPlayHandler.getInstance().clear();

                playing = false;
                paused = true;
                break;

            case 7:
                if (isCurrent) {
                    playIcon.setImageResource(pauseIconRes);
                    seekBar.setKeepScreenOn(true);
                }
                playing = true;
                paused = false;
                break;

            case 100:
                if (isCurrent) {
                    playIcon.setImageResource(playIconRes);
                }
                playing = false;
                paused = false;
                break;

            default:
                break;
        }

        // savedProgress survives only while paused; any other state resets it to 0.
        if (paused && seekBar != null) {
            savedProgress = seekBar.getProgress();
        } else {
            savedProgress = 0;
        }
    }

    /**
     * Binds a new row to the current clip and restores the paused position on its bar. The time
     * label shows that share of the duration, e.g. 25 percent of 20 s gives 5 s.
     */
    public void restoreView(String path,
                            ImageView playerIcon, SeekBar seekBar, TextView timeView) {
        AudioTalkPlayer player = AudioTalkPlayer.getInstance(AppEnv.getAppContext());
        if (player == null) {
            return;
        }

        this.seekBar = seekBar;
        if (this.seekBar != null) {
            this.seekBar.setOnSeekBarChangeListener(this);

            if (hasSavedProgress()) {
                this.seekBar.setProgress(savedProgress);
            }
        }

        this.playIcon = playerIcon;
        this.timeView = timeView;

        if (savedProgress > 0 && currentAudio != null && currentAudio.duration > 0) {
            timeView.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(currentAudio.duration * savedProgress / 100, true), 0));
        }
    }

    public void pausePlay() {
        AudioTalkPlayer player = AudioTalkPlayer.getInstance(AppEnv.getAppContext());
        player.stop();
    }

    /**
     * Acts only while the player reports playing, and only when it has a last path and a non-zero
     * id.
     */
    public void togglePlay() {
        AudioTalkPlayer player = AudioTalkPlayer.getInstance(AppEnv.getAppContext());
        if (player.isPlaying()) {
            String lastPath = player.getLastPath();
            long lastId = player.getLastId();
            if (lastPath != null && lastId != 0) {
                player.playFile(lastPath, lastId);
            }
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * True only while the playing flag is set and the id matches; isCurrentId ignores the flag.
     */
    public boolean isPlayingId(long id) {
        return playing && playingId == id;
    }

    public boolean hasSavedProgress() {
        return paused && savedProgress > 0;
    }

    /**
     * Detaches this listener from the old seek bar, so dragging it no longer seeks the new clip.
     */
    private void resetView(boolean resetTimeView) {
        if (seekBar != null) {
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(null);
        }
        if (playIcon != null) {
            playIcon.setImageResource(playIconRes);
        }
        if (resetTimeView && timeView != null) {
            if (currentAudio != null) {
                timeView.setText(BidiUtils.wrapBidi(AppUtils.formatDuration(currentAudio.duration, true), 0));
            }
        }
    }

    public long getPlayingId() {
        return playingId;
    }

    public boolean isCurrentId(long id) {
        return playingId == id;
    }

}
