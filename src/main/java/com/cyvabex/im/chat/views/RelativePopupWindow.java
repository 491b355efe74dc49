/*
 * Places a PopupWindow at a chosen vertical and horizontal position relative to an anchor. It
 * measures the content and turns the two position codes into offsets for showAsDropDown, whose
 * origin is the anchor's bottom-left corner.
 */
package com.cyvabex.im.chat.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow placed relative to an anchor view: above, below or centred on it vertically, and
 * to its left, right, centre or aligned with one of its edges horizontally.
 */
public class RelativePopupWindow extends PopupWindow {

    public static final int VERTICAL_CENTER = 0;
    public static final int VERTICAL_ABOVE = 1;
    public static final int VERTICAL_BELOW = 2;
    public static final int VERTICAL_ALIGN_TOP = 3;
    public static final int VERTICAL_ALIGN_BOTTOM = 4;

    public static final int HORIZONTAL_CENTER = 0;
    public static final int HORIZONTAL_LEFT = 1;
    public static final int HORIZONTAL_RIGHT = 2;
    public static final int HORIZONTAL_ALIGN_LEFT = 3;
    public static final int HORIZONTAL_ALIGN_RIGHT = 4;

    public RelativePopupWindow(View contentView) {
        super(contentView);
    }

    /**
     * Shows the window at vertPos/horizPos of anchor. fitInScreen keeps it inside the screen.
     */
    public void showOnAnchor(View anchor, int vertPos, int horizPos, boolean fitInScreen) {
        setClippingEnabled(fitInScreen);
        View content = getContentView();
        // The content is measured before the offsets are computed because they depend on its size;
        // the window's own width and height serve as the measure limits.
        content.measure(measureSpec(getWidth()), measureSpec(getHeight()));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int y;
        switch (vertPos) {
            case VERTICAL_ABOVE:
                // Offsets count from the anchor's bottom edge. With an anchor 100 px tall and a
                // popup 40 px tall, above gives -140, which puts the popup's bottom on the
                // anchor's top.
                y = -anchor.getHeight() - height;
                break;
            case VERTICAL_ALIGN_TOP:
                y = -anchor.getHeight();
                break;
            case VERTICAL_ALIGN_BOTTOM:
                y = -height;
                break;
            case VERTICAL_CENTER:
                // Centres the two: with 100 and 40 the offset is -50 - 20 = -70, so the popup
                // starts 30 px below the anchor's top.
                y = -anchor.getHeight() / 2 - height / 2;
                break;
            default:
                // VERTICAL_BELOW and any unknown code keep the offset at 0, directly under the
                // anchor.
                y = 0;
                break;
        }
        int x;
        switch (horizPos) {
            case HORIZONTAL_LEFT:
                x = -width;
                break;
            case HORIZONTAL_RIGHT:
                x = anchor.getWidth();
                break;
            case HORIZONTAL_ALIGN_RIGHT:
                x = anchor.getWidth() - width;
                break;
            case HORIZONTAL_CENTER:
                // With an anchor 200 px wide and a popup 120 px wide, x = 40, which centres the
                // popup; a wider popup gives a negative offset.
                x = (anchor.getWidth() - width) / 2;
                break;
            default:
                // HORIZONTAL_ALIGN_LEFT and any unknown code keep x at 0, aligned with the
                // anchor's left edge.
                x = 0;
                break;
        }
        showAsDropDown(anchor, x, y);
    }

    private static int measureSpec(int size) {
        // Wrap and match sizes have no fixed value, so the content is measured unconstrained; any
        // other size, such as 300, is imposed exactly.
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT || size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
