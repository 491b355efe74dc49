/*
 * Playback bar that shows elapsed and total time, a seek bar counted in whole seconds, and a mute
 * toggle icon. setDuration sizes the seek bar. startTimer then advances it by one each second on a
 * java.util.Timer thread and posts each UI update to AppEnv's handler. pauseTimer and
 * resetProgress cancel that timer. When the user releases the thumb, the timer pauses and the
 * chosen second is passed to the SeekListener.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.VideoPlayControl;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class FMediaBar extends LinearLayout implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private TextView indexText;
    private TextView durationText;
    private SeekBar seekBar;
    private ImageView playSilentIcon;

    /**
     * Elapsed seconds; the timer thread writes it and the posted UI runnables read it.
     */
    private int progress = 0;

    private boolean playing = false;

    private Timer timer;

    private TimerTask timerTask;

    /**
     * Total length in milliseconds; the seek bar's max is this value divided by 1000.
     */
    private long duration = 0;

    private SeekListener seekListener;

    private OnTouchListener touchListener;

    public FMediaBar(Context context) {
        super(context);
        initView(context);
    }

    public FMediaBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FMediaBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        View view = inflate(context, R.layout.base_media_bar_layout, this);
        indexText = view.findViewById(R.id.media_bar_index);
        durationText = view.findViewById(R.id.media_bar_duration);
        seekBar = view.findViewById(R.id.media_bar_seek);
        playSilentIcon = view.findViewById(R.id.img_play_silent);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnTouchListener(this);

        // The initial icon mirrors the shared VideoPlayControl silent flag.
        setPlaySilent(VideoPlayControl.INSTANCE.isPlaySilent());
    }

    public void setPlaySilentClickListener(OnClickListener listener) {
        if (listener != null) {
            playSilentIcon.setOnClickListener(listener);
        }
    }

    public void setPlaySilent(boolean playSilent) {
        playSilentIcon.setImageResource(playSilent ? R.drawable.ic_play_silent : R.drawable.ic_play_normal);
    }

    public void setSilentEnable(boolean enable) {
        playSilentIcon.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setDuration(long duration){
        updateDuration(duration, true);
    }

    /**
     * The duration label updates even for sub-second values, but the seek bar max is set only when
     * duration/1000 is at least 1. With 65400 ms the max becomes 65; with 800 ms it keeps its
     * previous value and no reset happens.
     */
    public void updateDuration(long duration, boolean reset){

        if(durationText != null){
            durationText.setText(AppUtils.formatVideoTime(duration));
        }

        this.duration = duration;
        int sec = (int)(this.duration / 1000);
        if(sec <= 0){
            return;
        }

        seekBar.setMax(sec);

        if(reset){
            resetProgress();
        }
    }

    public void startTimer(){
        if(duration == 0){
            return;
        }

        // Any running task and timer are cancelled first, so a new task does not tick alongside an
        // old one.
        if(timerTask != null){
            timerTask.cancel();
        }

        if(timer != null){
            timer.cancel();
        }
        // Seconds still to play from the thumb's position. With duration 65000 and progress 20,
        // that is 45 ticks starting at 20. A thumb at the end (progress equal to max 65) restarts
        // from 0 with all 65 seconds to play.
        int leftProgress = (int) (duration / 1000) - seekBar.getProgress();
        int startProgress = seekBar.getProgress();

        if(seekBar.getProgress() == seekBar.getMax()){
            startProgress = 0;
            leftProgress = (int)(duration / 1000);
        }

        if(leftProgress <= 0){
            return;
        }

        progress = startProgress;

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                progress++;

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (seekBar != null) {
                            seekBar.setProgress(progress);
                        }

                        if (indexText != null) {
                            indexText.setText(AppUtils.formatVideoTime(progress * 1000));
                        }

                        // Ticking stops once elapsed seconds reach the total, which leaves the bar
                        // at its end so the next startTimer rewinds to 0.
                        if(progress >= duration / 1000){
                            timerTask.cancel();
                            timer.cancel();
                        }
                    }
                });
            }
        };

        // The first tick comes after one second and then one follows each second, so progress
        // reaches start+1 one second after the call.
        timer.schedule(timerTask, 1000 * 1, 1000 * 1);

        playing = true;
    }

    public void pauseTimer(){
        if(timerTask != null){
            timerTask.cancel();
        }

        if(timer != null){
            timer.cancel();
        }

        playing = false;
    }

    public void resetProgress(){

        if(timerTask != null){
            timerTask.cancel();
        }

        if(timer != null){
            timer.cancel();
        }

        seekBar.setProgress(0);
        // The label is set to a fixed string here rather than through formatVideoTime.
        indexText.setText("0:00");

        playing = false;
    }

    public void setSeekListener(SeekListener listener){
        seekListener = listener;
    }

    public interface SeekListener{
        void onSeek(int progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ticking stops before the seek is reported, so the bar does not move past the chosen
        // second while the listener reacts.
        pauseTimer();
        if(seekListener != null){
            seekListener.onSeek(seekBar.getProgress());
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        if (touchListener != null) {
            touchListener.onTouch(view, event);
        }

        // Returning false lets the seek bar keep handling the touch after the external listener
        // has seen it.
        return false;
    }
}
