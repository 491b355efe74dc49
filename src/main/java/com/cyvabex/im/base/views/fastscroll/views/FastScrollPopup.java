/*
 * Draws a rounded bubble with a short text for a FastScrollRecyclerView. The view calls
 * computeBounds to place the bubble and draw to paint it. Bounds are either centred in the parent
 * or placed beside the scroll bar and clamped vertically, with the text centred horizontally.
 * setVisible animates alpha through an ObjectAnimator that uses the kept setAlpha and getAlpha,
 * and each setter invalidates only the bubble's rect. Nothing is drawn until setText gives a
 * non-empty text and alpha is above 0.
 */
package com.cyvabex.im.base.views.fastscroll.views;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.cyvabex.im.base.views.fastscroll.util.DimenUtils;

public class FastScrollPopup {
    private Resources resources;
    private Paint backgroundPaint;
    private Paint textPaint;
    private String text;
    private int backgroundColor;
    private float alpha;
    private boolean visible;
    private FastScrollRecyclerView recyclerView;
    /**
     * Bubble rect in parent coordinates, recomputed by computeBounds; the setters invalidate only
     * this area.
     */
    private Rect bounds;
    /**
     * Measured text box whose right edge is replaced by the advance width in setText.
     */
    private Rect textBounds;
    private Rect drawBounds;
    /**
     * Holds the last bounds and is united with the new ones, so the caller can invalidate both the
     * old and new area.
     */
    private Rect previousBounds;
    private RectF backgroundRect;
    private ObjectAnimator animator;
    /**
     * 1 centres the text by font metrics; any other value uses the measured text height.
     */
    private int textAlign;
    private Path path;
    private int popupSize;
    /**
     * Half the bubble height, used as the corner radius so the ends are semicircular.
     */
    private int halfSize;
    /**
     * 1 means centred in the parent; any other value places the bubble beside the scroll bar.
     */
    @FastScroller.PopupPosition
    private int position;

    FastScrollPopup(Resources resources, FastScrollRecyclerView recyclerView) {
        this.path = new Path();
        this.backgroundRect = new RectF();
        // Opaque black until setBackgroundColor is called. The text starts fully transparent, but
        // draw resets the text alpha on every frame.
        this.backgroundColor = 0xFF000000;
        this.previousBounds = new Rect();
        this.drawBounds = new Rect();
        this.bounds = new Rect();
        this.textBounds = new Rect();
        this.alpha = 1;
        this.resources = resources;
        this.recyclerView = recyclerView;
        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setAlpha(0);
        // Default 44sp text in an 88dp bubble.
        this.setTextSize(DimenUtils.spToPx(this.resources, 44));
        this.setPopupSize(DimenUtils.dpToPx(this.resources, 88));
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        this.backgroundPaint.setColor(this.backgroundColor);
        this.recyclerView.invalidate(this.bounds);
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        this.recyclerView.invalidate(this.bounds);
    }

    public void setTextSize(int size) {
        this.textPaint.setTextSize((float)size);
        this.recyclerView.invalidate(this.bounds);
    }

    public void setPopupSize(int popupSize) {
        this.popupSize = popupSize;
        this.halfSize = this.popupSize / 2;
        this.recyclerView.invalidate(this.bounds);
    }

    public void setTypeface(Typeface typeface) {
        this.textPaint.setTypeface(typeface);
        this.recyclerView.invalidate(this.bounds);
    }

    public void setVisible(boolean visible) {
        // The animator is given only a target value, so it starts from the current getAlpha().
        // Cancelling first lets a reversal continue from the current alpha. Fade-in takes 200ms
        // and fade-out 150ms.
        if (this.visible != visible) {
            this.visible = visible;
            if (this.animator != null) {
                this.animator.cancel();
            }

            // The "alpha" property is found by reflection as setAlpha and getAlpha, which is why
            // both carry @Keep.
            this.animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{(float)(visible ? 1 : 0)});
            this.animator.setDuration((long)(visible ? 200 : 150));
            this.animator.start();
        }

    }

    @Keep
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        this.recyclerView.invalidate(this.bounds);
    }

    @Keep
    public float getAlpha() {
        return this.alpha;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public void setPosition(@FastScroller.PopupPosition int position) {
        this.position = position;
    }

    /**
     * Radii order: top-left, top-right, bottom-right, bottom-left. Centred gives all halfSize. RTL
     * leaves the bottom-left corner square and LTR leaves the bottom-right square, the corner
     * nearest the scroll bar.
     */
    private float[] getCornerRadii() {
        float[] radii;
        if (this.position == 1) {
            radii = new float[]{(float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize};
            return radii;
        } else if (DimenUtils.isLayoutRtl(this.resources)) {
            radii = new float[]{(float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, 0.0F, 0.0F};
            return radii;
        } else {
            radii = new float[]{(float)this.halfSize, (float)this.halfSize, (float)this.halfSize, (float)this.halfSize, 0.0F, 0.0F, (float)this.halfSize, (float)this.halfSize};
            return radii;
        }
    }

    public void draw(Canvas canvas) {
        if (this.isShowing()) {
            int save = canvas.save();
            // Translates to the bubble's corner, so the path is built in local coordinates
            // starting at 0,0.
            canvas.translate((float)this.bounds.left, (float)this.bounds.top);
            this.drawBounds.set(this.bounds);
            this.drawBounds.offsetTo(0, 0);
            this.path.reset();
            this.backgroundRect.set(this.drawBounds);
            float[] radii = this.getCornerRadii();
            float textY;
            if (this.textAlign == 1) {// 文字居中
                Paint.FontMetrics textFm = this.textPaint.getFontMetrics();
                // Baseline that centres the glyph box: ascent is negative. For example, a height
                // of 88 with ascent −40 and descent 10 gives (88 + 40 − 10) / 2 = 59.
                textY = ((float)this.bounds.height() - textFm.ascent - textFm.descent) / 2.0F;
            } else {
                textY  = ((float) this.bounds.height() + (float) this.textBounds.height()) / 2.0F;
            }


            this.path.addRoundRect(this.backgroundRect, radii, Path.Direction.CW);
            // Scales the colour's own alpha by the animation alpha, so the default opaque black at
            // alpha 0.5 becomes 127.
            this.backgroundPaint.setAlpha((int)((float)Color.alpha(this.backgroundColor) * this.alpha));
            this.textPaint.setAlpha((int)(this.alpha * 255.0F));
            canvas.drawPath(this.path, this.backgroundPaint);
            // The horizontal centre uses the advance-based width from setText.
            canvas.drawText(this.text, ((float)this.bounds.width() - (float)this.textBounds.width()) / 2.0F, textY, this.textPaint);

            canvas.restoreToCount(save);
        }

    }

    public void setText(String text) {
        // Measures only when the text changes. Replacing the right edge with left plus measureText
        // counts the full advance, including side bearings.
        if (!text.equals(this.text)) {
            this.text = text;
            this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);
            this.textBounds.right = (int)((float)this.textBounds.left + this.textPaint.measureText(text));
        }

    }

    /**
     * Returns the union of the old and new bounds. While the bubble is hidden, the new bounds are
     * empty, and the union is just the old area, which still needs clearing.
     */
    public Rect computeBounds(FastScrollRecyclerView parent, int offset) {
        this.previousBounds.set(this.bounds);
        if (this.isShowing()) {
            int paddingEnd = parent.getScrollBarWidth();
            // For example, with a 264px bubble and 100px-tall text, round(164 / 10) × 5 = 80px is
            // used on each side.
            int textMargin = Math.round(((float)this.popupSize - (float)this.textBounds.height()) / 10.0F) * 5;
            // Long text widens the bubble beyond popupSize, but its height always stays popupSize.
            int width = Math.max(this.popupSize, this.textBounds.width() + textMargin * 2);
            if (this.position == 1) {// 中心点
                this.bounds.left = (parent.getWidth() - width) / 2;
                this.bounds.right = this.bounds.left + width;
                this.bounds.top = (parent.getHeight() - this.popupSize) / 2;
            } else {// 固定位置，跟随滑块
                if (DimenUtils.isLayoutRtl(this.resources)) {
                    // Mirrors the LTR case: the bubble sits two scroll-bar widths from the left
                    // edge.
                    this.bounds.left = parent.getScrollBarWidth() * 2;
                    this.bounds.right = this.bounds.left + width;
                } else {
                    this.bounds.right = parent.getWidth() - parent.getScrollBarWidth() * 2;
                    this.bounds.left = this.bounds.right - width;
                }

                // Puts the bubble's bottom near the thumb's centre at the given offset. It is then
                // clamped to lie between paddingTop plus the scroll bar width and paddingTop plus
                // the height minus the scroll bar width and the bubble size.
                this.bounds.top = parent.getPaddingTop() - parent.getPaddingBottom() + offset - this.popupSize + parent.getScrollBarThumbHeight() / 2;
                this.bounds.top = Math.max(parent.getPaddingTop() + paddingEnd, Math.min(this.bounds.top, parent.getPaddingTop() + parent.getHeight() - paddingEnd - this.popupSize));
            }

            this.bounds.bottom = this.bounds.top + this.popupSize;
        } else {
            // An empty rect makes the union below keep only the previous area.
            this.bounds.setEmpty();
        }

        this.previousBounds.union(this.bounds);
        return this.previousBounds;
    }

    public boolean isShowing() {
        // Both a positive alpha and non-empty text are required, so a bubble at zero alpha is
        // neither placed nor drawn.
        return this.alpha > 0.0F && !TextUtils.isEmpty(this.text);
    }
}
