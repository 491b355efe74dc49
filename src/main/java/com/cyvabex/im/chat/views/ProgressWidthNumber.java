/*
 * Shows a progress bar with a percentage label that slides sideways in step with the progress,
 * plus a line of text below it, all inflated from one layout. `setProgress` only moves forward,
 * and it reads the current value back from the bar itself, so the bar is the only store of
 * progress.
 */
package com.cyvabex.im.chat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;

public class ProgressWidthNumber extends LinearLayout {

    private int maxWidth;

    /**
     * Holds 8dp in pixels, but nothing in this class reads it.
     */
    private int underTextPadding;

    private TextView titleText;

    private ProgressBar progressBar;

    private TextView underText;

    public ProgressWidthNumber(Context context) {
        super(context);
        initViews(context);
    }

    public ProgressWidthNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProgressWidthNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {

        inflate(context, R.layout.progress_width_number, this);
        titleText = findViewById(R.id.progress_txt);
        progressBar = findViewById(R.id.progress);
        underText = findViewById(R.id.text_view);
        underTextPadding = DisplayUtils.dpToPx(context, 8f);
        // The label's travel distance is the screen's short side less 108dp, so the label moves
        // from 0 to `maxWidth` as progress goes from 0 to 100.
        maxWidth = AppEnv.getScreenShortSide() - DisplayUtils.dpToPx(context, 54f + 54f);

        // Setting a listener marks the view clickable, so taps land here and are consumed rather
        // than reaching views behind it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }

    public void setProgress(int progress) {
        // Values below what the bar already holds are dropped. Because `getProgress` reads the
        // bar, a value above 100 leaves the bar at 100, and any smaller value after that is
        // ignored.
        if (progress < getProgress()) return;
        if (progress < 0) return;
        int p = progress > 100 ? 100: progress;
        // A value of 1 is drawn as 2 on the bar. Later calls then compare against 2.
        if (p == 1) {
            progressBar.setProgress(2);
        } else {
            progressBar.setProgress(p);
        }
        if(progress<1000){
            // The label moves by `p` percent of `maxWidth`; for example, with `p` 50 and
            // `maxWidth` 600 it moves 300px.
            titleText.setTranslationX(p*maxWidth/100);
        }else{
            titleText.setTranslationX(p*maxWidth/100-DisplayUtils.dpToPx(getContext(), 3));
        }
        // The label shows the raw value passed in, not the clamped `p`, so 150 reads "150%" while
        // the bar sits at 100.
        titleText.setText(progress + "%");
    }

    public void setUnderText(@StringRes int underTextRes) {
        underText.setText(underTextRes);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

}
