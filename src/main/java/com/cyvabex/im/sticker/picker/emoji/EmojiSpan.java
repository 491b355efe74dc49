/*
 * Places an emoji drawable inside text as an ImageSpan. The emoji's pixel size comes from the font
 * metrics given to the constructor or from EmojiConfig.emojiSize. getSize reports line metrics to
 * the layout and fits the drawable into a square inset by a half-dp border. draw then shifts the
 * canvas down from the line top and draws the drawable there. The dp constants are converted to
 * pixels once, when the class loads.
 */
package com.cyvabex.im.sticker.picker.emoji;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.DisplayUtils;

public class EmojiSpan extends ImageSpan {

    private Paint.FontMetricsInt metrics;

    private int size = EmojiConfig.emojiSize;

    /**
     * Pixel values converted from dp once at class load, then shared by all spans.
     */
    private static int baseOffset = DisplayUtils.dpToPxDefault(8.0f);
    private static int ascentSize = DisplayUtils.dpToPxDefault(10.0f);
    private static int borderWidth = DisplayUtils.dpToPxDefault(0.5f);
    private static int drawOffsetSmall = DisplayUtils.dpToPxDefault(1.0f);
    private static int drawOffsetLarge = DisplayUtils.dpToPxDefault(2.0f);
    private static int drawOffsetMid = DisplayUtils.dpToPxDefault(3.0f);
    private static int spacing = DisplayUtils.dpToPxDefault(4.0f);

    /**
     * With metrics, size is |descent| + |ascent|; for example, ascent -30 and descent 8 give 38. A
     * zero sum falls back to EmojiConfig.emojiSize.
     */
    public EmojiSpan(EmojiDrawable drawable, int verticalAlignment, int emojiSize, Paint.FontMetricsInt metrics) {
        super(drawable, verticalAlignment);
        this.metrics = metrics;
        if (metrics != null) {
            size = Math.abs(this.metrics.descent) + Math.abs(this.metrics.ascent);
            if (size == 0) {
                size = EmojiConfig.emojiSize;
            }
        }
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // The layout may pass null when it only needs the width; a local object keeps the writes
        // below from failing.
        if (fm == null) {
            fm = new Paint.FontMetricsInt();
        }
        if (metrics == null) {
            // Without stored metrics, the width comes from ImageSpan and the line metrics are
            // fixed from the dp constants: ascent and top are -(10dp+8dp), bottom is 10dp-8dp and
            // descent 1dp less. This path returns before the bounds code below runs, so the
            // drawable keeps the bounds it already had.
            int sz = super.getSize(paint, text, start, end, fm);

            fm.top = -ascentSize - baseOffset;
            fm.bottom = ascentSize - baseOffset;
            fm.ascent = -ascentSize - baseOffset;
            fm.leading = 0;
            if (FriendiumApplication.unicodeEnabled) {
                fm.descent = ascentSize - baseOffset - borderWidth * 2;
            } else {
                fm.descent = ascentSize - baseOffset - borderWidth * 2;
            }

            return sz;
        }else {
            // With stored metrics the span reports the same ascent, descent, top and bottom as the
            // source font, so the line height stays the same.
            if (fm != null) {
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.top = metrics.top;
                fm.bottom = metrics.bottom;
            }
        }

        // With unicodeEnabled, size follows the paint instead: (int)(textSize * 1.1), so 40px text
        // gives 44, and a result of 0 falls back to emojiSize.
        if (FriendiumApplication.unicodeEnabled) {
            size = (int) (paint.getTextSize() * 1.1);
            if (size == 0) {
                size = EmojiConfig.emojiSize;
            }
        }

        // The drawable fills the size square less borderWidth on each side; for example, size 44
        // and a border of 1 give 1,1,43,43, while the full size is returned as the span width.
        if (getDrawable() != null) {
            if (FriendiumApplication.unicodeEnabled) {
                getDrawable().setBounds(0 + borderWidth, 0 + borderWidth, size - borderWidth, size - borderWidth);
            } else {
                getDrawable().setBounds(0 + borderWidth, 0 + borderWidth, size - borderWidth, size - borderWidth);
            }
        }
        return size;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        // save/restore keeps the translation from moving text drawn after this span.
        canvas.save();

        int offset = 0;
        if (FriendiumApplication.unicodeEnabled) {
            // A line whose top is 0 uses the 1dp offset; any other line uses the 2dp one.
            offset = top == 0 ? drawOffsetSmall : drawOffsetLarge;
        } else {
            offset = top == 0 ? drawOffsetSmall : drawOffsetLarge;
        }
        // Moves down from the line top by half the gap between baseline and line bottom, less the
        // offset; for example, top 0, y 40, bottom 50 and offset 1 give 0 + 5 - 1 = 4.
        int transY = top + (bottom - y) / 2 - offset;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
