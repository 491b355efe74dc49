/*
 * Wraps InputMethodManager to hide or show the soft keyboard, and measures how much of the window
 * the keyboard covers. Every method except getKeyboardHeight returns quietly on a null argument.
 * Each call to the input service is skipped when looking up the service gives null.
 */
package com.cyvabex.im.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * Height used for a panel that takes the keyboard's place while no keyboard is shown.
     */
    private static final int DEFAULT_KEYBOARD_HEIGHT_DP = 260;

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still supplies the window token that the hide
            // request needs, so the keyboard hides even when focus has been lost.
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(view);
    }

    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideEditTextKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void focusAndShowKeyboard(Context context, EditText editText) {
        if (context == null || editText == null) {
            return;
        }
        editText.requestFocus();
        // Moves the cursor past the last character, so typing continues after any text already in
        // the field.
        editText.setSelection(editText.getText().length());
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The height the soft keyboard covers now: the part of the window below the visible frame.
     * With no keyboard shown, a default keyboard height.
     */
    public static int getKeyboardHeight(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The visible frame ends where the keyboard begins. On a decor view 2000 px tall with
        // visible.bottom at 1200 this gives 800; with no keyboard the two match and covered is 0
        // or less.
        int covered = root.getHeight() - visible.bottom;
        if (covered > 0) {
            return covered;
        }
        // Converts the dp default to pixels, rounded to nearest: at density 2.75, 260 × 2.75 + 0.5
        // = 715.5, which the cast cuts to 715.
        return (int) (DEFAULT_KEYBOARD_HEIGHT_DP * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
