/*
 * Draws one emoji taken from a sprite sheet. The EmojiConfig.DiscoverCallback given to the
 * constructor supplies a sheet, a column and row, and cell bounds. draw() joins these into a name,
 * loads that bitmap through EmojiConfig.loadSprite and scales it into the drawable's bounds. When
 * the large flag is set, a centred square of EmojiConfig.largeSize is used instead of the full
 * bounds.
 */
package com.cyvabex.im.sticker.picker.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.main.app.AppEnv;

public class EmojiDrawable extends Drawable {

    /**
     * Builds a square of side largeSize (or emojiSize when not large) around the centre of
     * getBounds(); for example, bounds 0,0,100,100 with side 64 give 18,18,82,82. The result is
     * the single static tempRect, so every call, from any instance, overwrites the Rect an earlier
     * call returned.
     */
    public Rect getCenteredBounds() {
        Rect rect = getBounds();
        int cX = rect.centerX();
        int cY = rect.centerY();
        tempRect.left = cX - (large ? EmojiConfig.largeSize : EmojiConfig.emojiSize) / 2;
        tempRect.right = cX + (large ? EmojiConfig.largeSize : EmojiConfig.emojiSize) / 2;
        tempRect.top = cY - (large ? EmojiConfig.largeSize : EmojiConfig.emojiSize) / 2;
        tempRect.bottom = cY + (large ? EmojiConfig.largeSize : EmojiConfig.emojiSize) / 2;
        return tempRect;
    }

    private static Rect tempRect = new Rect();
    private EmojiConfig.DiscoverCallback info;
    /**
     * FILTER_BITMAP_FLAG smooths the sprite when it is scaled to the bounds; this one Paint is
     * shared by all instances.
     */
    private static Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean large = false;

    public EmojiDrawable(EmojiConfig.DiscoverCallback info) {
        this.info = info;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = large ? getCenteredBounds() : getBounds();

        try {
            // The column and row are cast to int before they are joined; for example, column 3,
            // row 1 and bounds 0,0,64,64 give f_3_1_0_0_64_64.png.
            String id = "f_" + (int) info.column + "_" + (int) info.row + "_" + info.bounds.left +
                        "_" + info.bounds.top + "_" + info.bounds.right + "_" +
                        info.bounds.bottom + ".png";

            Bitmap bmp = EmojiConfig.loadSprite(AppEnv.getAppContext(), info.sheet, id);
            canvas.drawBitmap(bmp, null, bounds, PAINT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }
}
