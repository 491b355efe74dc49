/*
 * Draws its button text itself with a private paint instead of through the superclass. While
 * reversed, a horizontal gradient with a near-hard edge colours the text left of progressRatio of
 * the width in reverseColor and the rest in normalColor. setProgress sets both the ratio and the
 * reversed flag, then redraws.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.cyvabex.im.R;

public class ReverseButton extends FontButton {

    private Paint textPaint;
    private int normalColor;
    private int reverseColor;
    private boolean reversed;
    private Shader gradientShader;
    private float progressRatio;
    private float textSize;

    public ReverseButton(Context context) {
        this(context, null);
    }

    public ReverseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReverseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ReverseButton);
        // Indices 0 and 1 are the first two attributes of the ReverseButton styleable; each falls
        // back to black when absent.
        normalColor = array.getColor(0, Color.parseColor("#000000"));
        reverseColor = array.getColor(1, Color.parseColor("#000000"));
        array.recycle();

        initPaint();
    }

    private void initPaint() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    /**
     * 正常颜色
     * @param normalColor
     */
    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    /**
     * 反转颜色
     * @param reverseColor
     */
    public void setReverseColor(int reverseColor) {
        this.reverseColor = reverseColor;
    }

    @Override
    public void setTextColor(int color) {
        // The colour is kept for textPaint rather than passed on, since onDraw paints the text
        // only with textPaint.
        this.normalColor = color;
    }

    /**
     * 是否反转状态
     * @param reversed
     */
    public void setReverseStatus(boolean reversed) {
        // Takes effect at the next draw; unlike setProgress, this does not invalidate.
        this.reversed = reversed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String content = getText().toString();
        textSize = getTextSize();
        textPaint.setTextSize(textSize);
        textPaint.setColor(normalColor);
        if (!reversed) {
            textPaint.setShader(null);
        } else {
            // Stops at p and p + 0.001 give an almost sharp split; e.g. progress 40 on a 200 px
            // wide button paints reverseColor up to x = 80.
            gradientShader = new LinearGradient(
                    0, 0,
                    getWidth(), 0,
                    new int[]{reverseColor,reverseColor,normalColor,normalColor},
                    new float[]{0, progressRatio, progressRatio+0.001f, 1f},
                    Shader.TileMode.CLAMP);
            textPaint.setShader(gradientShader);
        }
        float xWord = textPaint.measureText(getText().toString());
        float startX = (getWidth() - xWord)/2;
        // ascent is negative, so subtracting half of descent + ascent centres the glyph box
        // vertically.
        float baseLine = getHeight()/2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(content, startX, baseLine, textPaint);
    }

    /**
     * 设置进度
     * @param progress
     */
    public void setProgress(int progress) {
        progressRatio = progress * 1f / 100;
        // Reversal is on only for 0 to 99, which keeps progressRatio + 0.001 no greater than 1
        // when building the gradient; 100 or negative values draw plain normalColor.
        reversed = progress >= 0 && progress < 100;
        invalidate();
    }
}
