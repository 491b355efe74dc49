/*
 * An edit text that shows a clear icon on its right edge only while it holds text. Tapping that
 * edge clears the text. The left and right drawables are captured once in the constructor. The
 * right one is then hidden, and onPreDraw adds or removes it whenever the text changes between
 * empty and non-empty. Text restored from saved state is wiped, so the field always starts empty.
 */
package com.cyvabex.im.location.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;

import com.cyvabex.im.base.views.edittext.MLEditText;

public class SearchEditText extends MLEditText {

    /**
     * Emptiness seen at the last pre-draw pass; it starts true to match the constructor, which
     * hides the clear icon.
     */
    private boolean wasEmpty = true;

    private Drawable clearDrawable;

    private Drawable leftDrawable;

    /**
     * Width in pixels of the right-edge strip that counts as a tap on the clear icon; with a
     * 600-pixel-wide view, a release at x above 500 clears the text.
     */
    private int clearIconWidth = 100;

    private boolean suppressContextMenu = false;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the left drawable and index 2 the right one; the right one is kept as the
        // clear icon.
        leftDrawable = getCompoundDrawables()[0];
        clearDrawable = getCompoundDrawables()[2];

        if (clearDrawable != null) {
            setCompoundDrawables(leftDrawable, null, null, null);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a finger lift is checked, and only when a clear icon was given.
        if (clearDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() > getWidth() - clearIconWidth) {
                setText(null);
                setCompoundDrawables(leftDrawable, null, null, null);
                suppressContextMenu = true;
            }
        }
        suppressContextMenu = false;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreateContextMenu (ContextMenu menu) {
        if (!suppressContextMenu) super.onCreateContextMenu (menu);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The text is set to null after the state is restored, so any saved text is dropped.
        super.onRestoreInstanceState(state);
        //avoid default auto restore Text feature
        setText(null);
    }

    @Override
    public boolean onPreDraw() {
        boolean now = TextUtils.isEmpty(getText());
        // When emptiness is unchanged, normal drawing goes ahead.
        if (wasEmpty == now) {
            return super.onPreDraw();
        } else {
            wasEmpty = now;
            if (wasEmpty) {
                setCompoundDrawables(leftDrawable, null, null, null);
            } else {
                setCompoundDrawables(leftDrawable, null, clearDrawable, null);
            }
            // Returning false cancels this draw pass, so the next pass lays out with the new
            // drawables; typing a first character turns now false while wasEmpty is true, which
            // shows the clear icon.
            return false;
        }
    }

}
