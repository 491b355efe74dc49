/*
 * setup picks the drawable and gives each particle a random horizontal fraction and a start delay.
 * start then runs a 0-to-1 animator whose updates store progress and redraw, and onDraw turns that
 * progress into each particle's own 0-to-1 time. setup must come before start: until then the
 * drawable is null and the arrays are empty, so nothing is drawn. isFinished turns true once
 * progress reaches 1.
 */
package com.torlenex.floatheart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;

import com.cyvabex.im.R;

import java.util.Random;

/**
 * Drops a shower of one drawable over the view for {@link #duration} ms (type 0 falls, any other
 * type rises); with sound a short chime plays at the start. A first show drops twice as many; res 0
 * shows the first heart.
 */
public class FllowerAnimation extends View {
    public long duration = 3000L;
    private final Random random = new Random();
    private Drawable drawable;
    private float[] xs = new float[0];
    private float[] delays = new float[0];
    private boolean rising;
    private boolean sound;
    private float progress;
    private boolean finished;

    public FllowerAnimation(Context context) {
        super(context);
    }

    public void setup(boolean first, int res, boolean sound, int type) {
        Drawable d = AppCompatResources.getDrawable(getContext(), res != 0 ? res : R.mipmap.heart1);
        // mutate gives this view its own drawable state, so the per-particle setAlpha calls do not
        // change other users of the same resource.
        drawable = d != null ? d.mutate() : null;
        int count = first ? 30 : 15;
        xs = new float[count];
        delays = new float[count];
        for (int i = 0; i < count; i++) {
            xs[i] = random.nextFloat();
            // Delays stay below 0.5, so each particle still has at least half the run to cross the
            // view.
            delays[i] = random.nextFloat() * 0.5f;
        }
        rising = type != 0;
        this.sound = sound;
    }

    public void start() {
        finished = false;
        if (sound) {
            MediaPlayer player = MediaPlayer.create(getContext(), R.raw.audio_ding);
            if (player != null) {
                // The player is only held locally, so it frees itself once playback ends.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            finished = progress >= 1f;
            invalidate();
        });
        animator.start();
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable == null) {
            return;
        }
        int size = FloatHeartView1.dp2px(getContext(), 24);
        for (int i = 0; i < xs.length; i++) {
            // Local time is rescaled so each particle still ends at progress 1: with delay 0.25
            // and progress 0.625, t = 0.375 / 0.75 = 0.5, halfway.
            float t = (progress - delays[i]) / (1f - delays[i]);
            // Particles are skipped before their delay and at the very end, so nothing is drawn
            // once progress reaches 1.
            if (t <= 0f || t >= 1f) {
                continue;
            }
            int x = (int) (xs[i] * (getWidth() - size));
            // Subtracting size keeps the whole icon inside the view; rising flips t so the
            // particle starts at the bottom.
            int y = (int) ((rising ? 1f - t : t) * (getHeight() - size));
            drawable.setBounds(x, y, x + size, y + size);
            // Fades linearly as it travels, e.g. t 0.5 gives alpha 127.
            drawable.setAlpha((int) (255 * (1f - t)));
            drawable.draw(canvas);
        }
    }
}
