/*
 * Collects up to four digits from the soft keyboard or hardware keys, draws one dot per slot and
 * reports each change to a PasswordListener. A tap focuses the view and asks for the keyboard. The
 * input method reaches the view through the connection made in onCreateInputConnection. Its
 * commits and deletes run through addDigit and deleteDigit, the same paths onKeyDown uses. An
 * error flag, set by showError and cleared by the next accepted key, turns every dot red.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Entry of a numeric passcode of four digits, typed on the soft keyboard and shown as dots.
 */
public class PasswordView extends View {

    /**
     * The number of digits in a full entry. It caps addDigit, decides when input is finished and
     * sets how many dots onDraw draws.
     */
    private static final int LENGTH = 4;

    /**
     * Every method has an empty default; a screen overrides what it needs.
     */
    public interface PasswordListener {

        default void onInput(String input) {
        }

        default void onInputChanged(String input, boolean finished) {
        }

        default void onPasswordChanged(String password) {
        }

        default void onDelete() {
        }

        /**
         * All digits are in.
         */
        default void onInputFinish() {
        }

        default void onPasswordComplete(String password, boolean matchIndex) {
        }

        default void verifyPassword() {
        }

        /**
         * The entry changed after an error, so the hint can go back to normal.
         */
        default void refreshTip() {
        }
    }

    /**
     * Digits typed so far, from 0 to LENGTH characters, each '0' to '9'.
     */
    private final StringBuilder password = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PasswordListener passwordListener;
    private boolean error;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestInputFocus();
            }
        });
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    public String getPassword() {
        return password.toString();
    }

    /**
     * This clears the digits without calling the listener and leaves the error flag set. Red dots
     * stay red, now all outlined, until the next key.
     */
    public void clearPassword() {
        password.setLength(0);
        invalidate();
    }

    /**
     * Marks the entry as wrong (red dots) until the next key.
     */
    public void showError() {
        error = true;
        invalidate();
    }

    public void showErrorAnimation() {
        showError();
        // The view shakes sideways by up to 10 dp. CycleInterpolator(3) makes three swings in 400
        // ms. Resetting translation to 0 before and after keeps repeated calls from drifting.
        float shift = 10 * getResources().getDisplayMetrics().density;
        setTranslationX(0);
        animate().translationX(shift).setInterpolator(new CycleInterpolator(3)).setDuration(400)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setTranslationX(0);
                    }
                }).start();
    }

    public void requestInputFocus() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returning true marks this plain View as a text editor, which lets the soft keyboard attach
     * to it.
     */
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // A numeric password type, so the keyboard offers digits, with Done as its action key.
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        // false makes this a connection that is not a full editor. The view keeps no editable
        // text; commits and deletes are turned into digit changes below.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // One commit can carry several characters. For "12a3" each passes through
                // addDigit, which drops the 'a', giving "123". Characters after the fourth digit
                // are dropped too.
                for (int i = 0; i < text.length(); i++) {
                    addDigit(text.charAt(i));
                }
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Any delete request removes exactly one digit, whatever lengths the keyboard
                // passes.
                deleteDigit();
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // The digit key codes are consecutive, so the offset from KEYCODE_0 gives the digit.
            // KEYCODE_7 becomes '7'.
            addDigit((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addDigit(char c) {
        // Non-digits, and any key once four digits are in, are ignored with no callback and leave
        // the error flag as it is.
        if (c < '0' || c > '9' || password.length() >= LENGTH) {
            return;
        }
        clearError();
        password.append(c);
        invalidate();
        String input = password.toString();
        // On the fourth digit finished is true. After onInput, onInputChanged and
        // onPasswordChanged, the listener then gets onInputFinish, onPasswordComplete with
        // matchIndex false, and verifyPassword, in that order.
        boolean finished = password.length() == LENGTH;
        if (passwordListener != null) {
            passwordListener.onInput(String.valueOf(c));
            passwordListener.onInputChanged(input, finished);
            passwordListener.onPasswordChanged(input);
            if (finished) {
                passwordListener.onInputFinish();
                passwordListener.onPasswordComplete(input, false);
                passwordListener.verifyPassword();
            }
        }
    }

    private void deleteDigit() {
        // With nothing to delete there is no callback, and the error flag stays set.
        if (password.length() == 0) {
            return;
        }
        clearError();
        password.deleteCharAt(password.length() - 1);
        invalidate();
        if (passwordListener != null) {
            passwordListener.onDelete();
            passwordListener.onInputChanged(password.toString(), false);
            passwordListener.onPasswordChanged(password.toString());
        }
    }

    /**
     * Only the first accepted key after an error calls refreshTip. Later keys find error already
     * false.
     */
    private void clearError() {
        if (error) {
            error = false;
            if (passwordListener != null) {
                passwordListener.refreshTip();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float radius = 7 * density;
        float gap = 28 * density;
        // Dot centres are 28 dp apart, so the outer centres span 3 × 28 = 84 dp. startX centres
        // that span: on a view 300 dp wide the first centre is at (300 - 84) / 2 = 108 dp.
        float totalWidth = (LENGTH - 1) * gap;
        float startX = (getWidth() - totalWidth) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < LENGTH; i++) {
            float cx = startX + i * gap;
            // Typed slots are drawn filled and empty slots outlined. Both use red while the error
            // flag is set.
            if (i < password.length()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(error ? Color.RED : Color.GRAY);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f * density);
                paint.setColor(error ? Color.RED : Color.LTGRAY);
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }
}
