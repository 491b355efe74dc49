/*
 * Draws a column of section labels in a strip 20 dp wide at a list's right edge and turns touches
 * on the strip into jumps in the list. The host passes its size, scroll, touch and draw events to
 * onSizeChanged, onScroll, onTouchEvent and draw. currentSection, set by scrolling or by touch,
 * picks the highlighted label and the large letter shown while a finger is on the strip. Sections
 * are read from the SectionIndexer again on each draw, so labels follow changes in the data.
 */
package com.cyvabex.im.base.views.listview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter index drawn along the right edge of an IndexableListView. Touching or sliding over
 * a letter scrolls the list to that section and shows the letter large in the middle.
 */
public class SectionIndexOverlay {

    private final ListView listView;
    private final SectionIndexer indexer;
    private final float density;
    /**
     * Sizes use density; text sizes use scaledDensity, so labels follow the user's font scale.
     */
    private final float scaledDensity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indexRect = new RectF();
    private Object[] sections;
    private int listWidth;
    private int listHeight;
    private boolean indexVisible = true;
    /**
     * Changed by show and hide. indexVisible is changed by setIndexVisible, and both must be true
     * for draw to paint anything.
     */
    private boolean shown = true;
    private boolean indexing;
    /**
     * -1 means no section is marked. Then no label is highlighted and the large letter is not
     * drawn.
     */
    private int currentSection = -1;

    public SectionIndexOverlay(Context context, ListView listView, SectionIndexer indexer) {
        this.listView = listView;
        this.indexer = indexer;
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.sections = indexer.getSections();
        // The list may not be laid out yet, so these can be 0 until onSizeChanged supplies the
        // real size.
        this.listWidth = listView.getWidth();
        this.listHeight = listView.getHeight();
        updateRect();
    }

    public void setIndexVisible(boolean visible) {
        indexVisible = visible;
        listView.invalidate();
    }

    public void show() {
        shown = true;
        listView.invalidate();
    }

    public void hide() {
        shown = false;
        // Hiding also ends an index gesture, so the large letter is not drawn again after show().
        indexing = false;
        listView.invalidate();
    }

    public boolean isVisible() {
        return shown && indexVisible;
    }

    public boolean isIndexing() {
        return indexing;
    }

    public boolean contains(float x, float y) {
        return indexRect.contains(x, y);
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        listWidth = w;
        listHeight = h;
        updateRect();
    }

    /**
     * Follows the list: the section of the first visible row is marked while not indexing.
     */
    public void onScroll(int firstVisibleItem) {
        // While a finger is on the strip, scrolling is ignored so the mark stays on the touched
        // letter rather than the first visible row's.
        if (!indexing && sections != null && sections.length > 0) {
            currentSection = indexer.getSectionForPosition(firstVisibleItem);
        }
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Only these four actions are handled. Any other action returns false and is left to the
        // caller.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that starts outside the strip returns false and is left to the list.
                // Once indexing starts, moves anywhere keep selecting, because sectionAt clamps
                // the y.
                if (contains(ev.getX(), ev.getY())) {
                    indexing = true;
                    scrollToSection(sectionAt(ev.getY()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (indexing) {
                    scrollToSection(sectionAt(ev.getY()));
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Returns true only when an index gesture ends. The invalidate redraws without the
                // large letter.
                if (indexing) {
                    indexing = false;
                    listView.invalidate();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        sections = indexer.getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        updateRect();
        // The strip is split into equal cells, and text is at most 12 sp but shrinks to fit short
        // cells. For example, 26 sections in a 260 px strip give 10 px cells and 8 px text.
        float cellHeight = indexRect.height() / sections.length;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(12 * scaledDensity, cellHeight * 0.8f));
        for (int i = 0; i < sections.length; i++) {
            paint.setColor(i == currentSection ? Color.BLACK : Color.GRAY);
            // ascent is negative, so subtracting ascent and descent centres each glyph's height in
            // its cell.
            float y = indexRect.top + cellHeight * i + (cellHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), indexRect.centerX(), y, paint);
        }
        if (indexing && currentSection >= 0 && currentSection < sections.length) {
            float size = 64 * density;
            float cx = listWidth / 2f;
            float cy = listHeight / 2f;
            // A translucent black square, 64 dp wide with 8 dp corners, is drawn at the list's
            // centre behind the large letter.
            paint.setColor(0x99000000);
            canvas.drawRoundRect(new RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2), 8 * density, 8 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(36 * scaledDensity);
            canvas.drawText(String.valueOf(sections[currentSection]), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    private void updateRect() {
        float width = 20 * density;
        float margin = 8 * density;
        // The strip is the rightmost 20 dp of the list, inset 8 dp from the top and from the
        // bottom.
        indexRect.set(listWidth - width, margin, listWidth, listHeight - margin);
    }

    private int sectionAt(float y) {
        if (sections == null || sections.length == 0) {
            return -1;
        }
        // y maps in proportion to the strip. With top 24, height 520 and 26 sections, y = 284
        // gives 260 / 520 × 26 = 13. The clamp sends touches above or below the strip to the first
        // or last section.
        int section = (int) ((y - indexRect.top) / indexRect.height() * sections.length);
        return Math.max(0, Math.min(sections.length - 1, section));
    }

    private void scrollToSection(int section) {
        if (section < 0) {
            return;
        }
        currentSection = section;
        // The list jumps to the position the indexer gives for the section.
        listView.setSelection(indexer.getPositionForSection(section));
        listView.invalidate();
    }
}
