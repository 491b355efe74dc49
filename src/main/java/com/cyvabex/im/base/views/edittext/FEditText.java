/*
 * Extends AppCompatEditText with a hand-drawn hint, underline and blinking cursor, and filters
 * text committed by the keyboard. init resolves private framework members by reflection: the
 * scroll offset, the Editor with its cursor drawables and blink timestamp, and the vertical offset
 * method. onDraw zeroes the scroll while the superclass draws the text, then draws the hint, the
 * cursor at the Editor's cursor bounds, and an underline coloured by error and focus. The hint
 * either fades with hintVisible or, in header mode, shrinks into a header as headerProgress rises.
 * setText and focus changes call updateHeaderState, which animates headerProgress.
 */
package com.cyvabex.im.base.views.edittext;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.cyvabex.im.R;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ZawgyiDetector2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@Deprecated
public class FEditText extends AppCompatEditText {

    /**
     * Reflective handles shared by all instances. init resolves them only while
     * cursorDrawableField is still null, so a lookup that fails part-way keeps the handles set
     * before it, leaves the rest null, and the next instance tries again.
     */
    private static Field editorField;
    private static Field cursorVisibleField;
    private static Field cursorDrawableField;
    private static Field scrollYField;
    /**
     * The TextView's internal Editor, read through editorField; onDraw reads the cursor blink
     * timestamp from it, and it stays null if that read fails.
     */
    private Object editor;
    private static Method verticalOffsetMethod;
    private static Field cursorDrawableResField;

    /**
     * Single-line layout of the hint, null until setHintText; while null, no hint or underline is
     * drawn and onMeasure leaves lineY unchanged.
     */
    private StaticLayout hintLayout;
    private long lastHintTime;
    private TextPaint hintPaint;
    /**
     * Hint fade from 0 (hidden) to 1 (shown), moved toward hintVisible a step per frame in onDraw.
     */
    private float hintProgress = 1.0f;
    private boolean hintVisible = true;

    private boolean supportRtlHint;
    
    private Paint linePaint;

    private boolean allowDrawCursor = true;
    private GradientDrawable cursorGradient;
    /**
     * Only the bounds of element 0 are used, as the position of the hand-drawn cursor.
     */
    private Drawable[] cursorDrawables;
    private Rect cursorRect = new Rect();
    /**
     * Cursor height in pixels, measured down from the top of the system cursor bounds.
     */
    private int cursorSize;

    /**
     * Width in dp, converted to pixels at draw time.
     */
    private float cursorWidth = 2;

    /**
     * One-shot counters: while non-zero, the next getExtendedPaddingTop or
     * getExtendedPaddingBottom returns an override instead of the real padding. onDraw sets both
     * to 1 just before super.onDraw.
     */
    private int skipPaddingTop;
    private int skipPaddingBottom;
    /**
     * Scroll offset saved from mScrollY in onDraw; Integer.MAX_VALUE means it could not be read,
     * so it is neither restored nor used as a padding override.
     */
    private int savedScrollY;

    private float lineY;
    private int hintColor;
    /**
     * Covers one setText call only, which clears it.
     */
    private boolean nextSetTextAnimated;
    private CharSequence errorText;
    private int errorLineColor;
    private int defaultLineColor;
    private int focusedLineColor;
    private float lineSpacingExtra;

    private int headerHintColor;
    /**
     * Header transition from 0 (hint in place) to 1 (hint shrunk and raised), set directly or by
     * the animator through setHeaderAnimationProgress.
     */
    private float headerProgress;
    private AnimatorSet headerAnimator;
    private boolean headerShown;

    /**
     * Direction last passed to setLayoutDirection, compared first so the view is only updated when
     * the direction flips.
     */
    private int layoutDirectionState;

    private boolean transformHintToHeader;

    public FEditText(Context context) {
        super(context);
        init();
    }

    public FEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Wraps the IME connection so committed text passes through
     * ComposingInputConnection.commitText; a null connection from the superclass is returned
     * unchanged.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (ic == null) {
            return null;
        }
        return new ComposingInputConnection(ic, true);
    }

    private class ComposingInputConnection extends InputConnectionWrapper {
        public ComposingInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }

        /**
         * With firstTextRtl set, each '+' is wrapped in a bidi mark and the layout direction
         * follows the first printable character: RTL if Arabic, LTR otherwise, with a space result
         * counting as not Arabic. Emoji are then replaced using the current font metrics and text
         * size. Null or empty text is committed as an empty string.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            if (!TextUtils.isEmpty(text)){
                if (firstTextRtl) {
                    String textStr = text.toString();
                    if (textStr.length() != 0) {
                        if (textStr.contains("+")) {
                            String dleft = LocaleUtils.wrapWithBidiMark("+", 0);
                            text = textStr.replace("+", dleft);
                        }
                    }

                    // Direction is judged on textStr, the text before the bidi-mark replacement.
                    char firstPrintChar = ZawgyiDetector2.firstPrintableChar(textStr);
                    boolean isArabic = ' ' != firstPrintChar && ZawgyiDetector2.isArabicChar(firstPrintChar);

                    if (isArabic) {
                        if (layoutDirectionState != View.LAYOUT_DIRECTION_RTL) {
                            layoutDirectionState = View.LAYOUT_DIRECTION_RTL;
                            setLayoutDirection(layoutDirectionState);
                        }
                    } else {
                        if (layoutDirectionState != View.LAYOUT_DIRECTION_LTR) {
                            layoutDirectionState = View.LAYOUT_DIRECTION_LTR;
                            setLayoutDirection(layoutDirectionState);
                        }
                    }
                }

                text = EmojiUtils.replaceEmojis(text, getPaint().getFontMetricsInt(), (int)getTextSize(), false);
            } else {
                text = "";
            }
            return super.commitText(text, newCursorPosition);
        }
    }

    /**
     * Creates the paints with an 11dp hint size, resolves the reflective handles, then reads the
     * Editor and its cursor drawables. The view starts LTR, and firstTextRtl is read from the app
     * locale once, here.
     */
    private void init() {
        linePaint = new Paint();
        hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        hintPaint.setTextSize(DisplayUtils.dpToPxDefault(11));

        if (cursorDrawableField == null) {
            try {
                scrollYField = View.class.getDeclaredField("mScrollY");
                scrollYField.setAccessible(true);
                cursorDrawableResField = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorDrawableResField.setAccessible(true);
                editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Class<?> editorClass = Class.forName("android.widget.Editor");
                cursorVisibleField = editorClass.getDeclaredField("mShowCursor");
                cursorVisibleField.setAccessible(true);
                cursorDrawableField = editorClass.getDeclaredField("mCursorDrawable");
                cursorDrawableField.setAccessible(true);
                verticalOffsetMethod = TextView.class.getDeclaredMethod("getVerticalOffset", boolean.class);
                verticalOffsetMethod.setAccessible(true);
            } catch (Throwable ignore) {

            }
        }
        try {
            // Created before the reflective reads, so setCursorColor has a drawable even if they
            // throw.
            cursorGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff54a1db, 0xff54a1db});
            // If editorField was never resolved this throws, and the catch below logs it. editor
            // and cursorDrawables then stay null, which turns off the hand-drawn cursor.
            editor = editorField.get(this);
            // use an empty drawable for the system cursor, it is drawn manually in onDraw
            if (cursorDrawableField != null) {
                cursorDrawables = (Drawable[]) cursorDrawableField.get(editor);
                cursorDrawableResField.set(this, R.drawable.field_carret_empty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cursorSize = DisplayUtils.dpToPxDefault(21);
        layoutDirectionState = View.LAYOUT_DIRECTION_LTR;
        setLayoutDirection(layoutDirectionState);
        firstTextRtl = LocaleUtils.isRtl(AppEnv.getAppContext());
    }

    /**
     * Cancels a running header animation but leaves headerProgress where it stopped; headerShown
     * is recomputed on the next setText or focus change.
     */
    public void setTransformHintToHeader(boolean value) {
        if (transformHintToHeader == value) {
            return;
        }
        transformHintToHeader = value;
        if (headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
        }
    }

    public void setAllowDrawCursor(boolean value) {
        allowDrawCursor = value;
    }

    public void setCursorWidth(float value) {
        cursorWidth = value;
    }

    public void setCursorColor(int value) {
        cursorGradient.setColor(value);
        invalidate();
    }

    public void setCursorSize(int value) {
        cursorSize = value;
    }

    public void setErrorLineColor(int color) {
        errorLineColor = color;
        hintPaint.setColor(errorLineColor);
        invalidate();
    }

    public void setHintVisible(boolean value) {
        if (hintVisible == value) {
            return;
        }
        // Stamps the toggle time so the first fade step in onDraw measures from it.
        lastHintTime = System.currentTimeMillis();
        hintVisible = value;
        invalidate();
    }

    public void setHintColor(int value) {
        hintColor = value;
        invalidate();
    }

    public void setHeaderHintColor(int value) {
        headerHintColor = value;
        invalidate();
    }

    public void setNextSetTextAnimated(boolean value) {
        nextSetTextAnimated = value;
    }

    /**
     * Only a change in content triggers a layout pass; the underline uses the error colour while
     * errorText is non-empty.
     */
    public void setErrorText(CharSequence value) {
        if (TextUtils.equals(value, errorText)) {
            return;
        }
        errorText = value;
        requestLayout();
    }

    public float getLineY() {
        return lineY;
    }
    
    public void setSupportRtlHint(boolean supportRtlHint) {
        this.supportRtlHint = supportRtlHint;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateHeaderState(nextSetTextAnimated);
        nextSetTextAnimated = false;
    }

    /**
     * Puts the underline 6dp below a vertically centred hint. Example: hint height 40px and
     * measured height 100px give lineY = 40 + (100 - 40) / 2 + 6dp = 70px + 6dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (hintLayout != null) {
            lineY = hintLayout.getHeight() + (getMeasuredHeight() - hintLayout.getHeight()) / 2.0f + DisplayUtils.dpToPxDefault(6);
        }
    }

    /**
     * The 1000dp width keeps ordinary hints on one line. It is laid out with the text paint, so it
     * draws in that paint's current colour. Nothing is remeasured here, so lineY changes on the
     * next measure.
     */
    public void setHintText(String hint) {
        hintLayout = new StaticLayout(hint, getPaint(), DisplayUtils.dpToPxDefault(1000), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateHeaderState(true);
    }

    /**
     * The header shows only in header mode while the field is focused or holds text. On a change,
     * a running animation is cancelled. Animated changes run a 200ms linear ObjectAnimator on
     * headerAnimationProgress, starting from the value its getter returns; otherwise
     * headerProgress jumps to 0 or 1.
     */
    private void updateHeaderState(boolean animated) {
        boolean value;
        if (transformHintToHeader) {
            value = isFocused() || getText().length() > 0;
        } else {
            value = false;
        }
        if (headerShown != value) {
            if (headerAnimator != null) {
                headerAnimator.cancel();
                headerAnimator = null;
            }
            headerShown = value;
            if (animated) {
                headerAnimator = new AnimatorSet();
                headerAnimator.playTogether(ObjectAnimator.ofFloat(this, "headerAnimationProgress", value ? 1.0f : 0.0f));
                headerAnimator.setDuration(200);
                headerAnimator.setInterpolator(new LinearInterpolator());
                headerAnimator.start();
            } else {
                headerProgress = value ? 1.0f : 0.0f;
            }
            invalidate();
        }
    }

    @Keep
    public void setHeaderAnimationProgress(float value) {
        headerProgress = value;
        invalidate();
    }

    @Keep
    public float getHeaderAnimationProgress() {
        return headerProgress;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        lineSpacingExtra = add;
    }

    /**
     * onDraw has already translated the canvas by the real top padding, so the first query inside
     * super.onDraw returns 0 instead of applying it again.
     */
    @Override
    public int getExtendedPaddingTop() {
        if (skipPaddingTop != 0) {
            skipPaddingTop--;
            return 0;
        }
        return super.getExtendedPaddingTop();
    }

    @Override
    public int getExtendedPaddingBottom() {
        if (skipPaddingBottom != 0) {
            skipPaddingBottom--;
            // The first query inside super.onDraw gets the negated saved scroll offset, or 0 if
            // the offset could not be read.
            return savedScrollY != Integer.MAX_VALUE ? -savedScrollY : 0;
        }
        return super.getExtendedPaddingBottom();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Read before the skip counters are set, so this is the real padding.
        int paddingTop = getExtendedPaddingTop();
        savedScrollY = Integer.MAX_VALUE;
        try {
            // mScrollY is zeroed while the superclass draws the text and put back right after.
            savedScrollY = scrollYField.getInt(this);
            scrollYField.set(this, 0);
        } catch (Exception ignore) {

        }
        skipPaddingTop = 1;
        skipPaddingBottom = 1;
        canvas.save();
        canvas.translate(0, paddingTop);
        try {
            // Exceptions from the superclass draw are swallowed, so the scroll is still restored
            // and the hint, cursor and underline still drawn.
            super.onDraw(canvas);
        } catch (Exception ignore) {

        }
        if (savedScrollY != Integer.MAX_VALUE) {
            try {
                scrollYField.set(this, savedScrollY);
            } catch (Exception ignore) {

            }
        }
        canvas.restore();

        // Drawn when the field is empty or in header mode, a hint layout exists, and the hint is
        // visible or still fading out.
        if ((length() == 0 || transformHintToHeader) && hintLayout != null && (hintVisible || hintProgress != 0)) {
            // Each frame moves hintProgress by elapsed time over 150ms. The step is clamped to
            // 17ms, including when the clock went backwards, so a full fade lasts at least 150ms.
            // Example: 16ms adds about 0.107. The invalidate keeps frames coming until the target
            // is reached.
            if (hintVisible && hintProgress != 1.0f || !hintVisible && hintProgress != 0.0f) {
                long newTime = System.currentTimeMillis();
                long dt = newTime - lastHintTime;
                if (dt < 0 || dt > 17) {
                    dt = 17;
                }
                lastHintTime = newTime;
                if (hintVisible) {
                    hintProgress += dt / 150.0f;
                    if (hintProgress > 1.0f) {
                        hintProgress = 1.0f;
                    }
                } else {
                    hintProgress -= dt / 150.0f;
                    if (hintProgress < 0.0f) {
                        hintProgress = 0.0f;
                    }
                }
                invalidate();
            }

            int oldColor = getPaint().getColor();
            canvas.save();
            // Shifts the first line's left edge to x = 0; adding getScrollX keeps the hint still
            // while the text scrolls.
            float offset = hintLayout.getLineLeft(0);
            float width = hintLayout.getLineWidth(0);
            int leftOffset = 0;
            if (offset != 0) {
                leftOffset = (int) -offset;
            }

             // With RTL support in an RTL locale, the hint moves right by the measured width minus
             // its line width. Vertically it starts at lineY - hint height - 6dp; with the
             // onMeasure example that is (100 - 40) / 2 = 30px, the centred position.
             if (supportRtlHint && LocaleUtils.isRtl(AppEnv.getAppContext())) {
                float rtlOffset = getMeasuredWidth() - width;
                canvas.translate(leftOffset + getScrollX() + rtlOffset, lineY - hintLayout.getHeight() - DisplayUtils.dpToPxDefault(6));
            } else {
                canvas.translate(leftOffset + getScrollX(), lineY - hintLayout.getHeight() - DisplayUtils.dpToPxDefault(6));
            }

            // The hint scales from 1 to 0.7 and rises 22dp, scaled with it, and its colour blends
            // channel by channel from hintColor to headerHintColor; hintProgress is not applied.
            // Example: headerProgress 0.5 gives scale 0.85 and a lift of 11dp before scaling.
            if (transformHintToHeader) {
                float scale = 1.0f - 0.3f * headerProgress;
                float transY = -DisplayUtils.dpToPxDefault(22) * headerProgress;
                int red1 = Color.red(headerHintColor);
                int green1 = Color.green(headerHintColor);
                int blue1 = Color.blue(headerHintColor);
                int alpha1 = Color.alpha(headerHintColor);
                int red2 = Color.red(hintColor);
                int green2 = Color.green(hintColor);
                int blue2 = Color.blue(hintColor);
                int alpha2 = Color.alpha(hintColor);
                if (supportRtlHint && LocaleUtils.isRtl(AppEnv.getAppContext())) {
                    // Pre-shifting by rtlOffset × (1 - scale) keeps the line's right end at the
                    // same x after scaling.
                    float rtlOffset = width + offset;
                    canvas.translate(rtlOffset - rtlOffset * scale, 0);
                }
                canvas.scale(scale, scale);
                canvas.translate(0, transY);
                getPaint().setColor(Color.argb((int) (alpha2 + (alpha1 - alpha2) * headerProgress), (int) (red2 + (red1 - red2) * headerProgress), (int) (green2 + (green1 - green2) * headerProgress), (int) (blue2 + (blue1 - blue2) * headerProgress)));
            } else {
                // The hint colour's own alpha is scaled by the fade. Example: alpha 128 at
                // hintProgress 0.5 draws at 64.
                getPaint().setColor(hintColor);
                getPaint().setAlpha((int) (255 * hintProgress * (Color.alpha(hintColor) / 255.0f)));
            }
            hintLayout.draw(canvas);
            // The hint shares the text paint, so its colour is put back.
            getPaint().setColor(oldColor);
            canvas.restore();
        }

        // Any failure in this block, such as an unresolved handle or a null layout, skips the
        // cursor for this frame.
        try {
            if (allowDrawCursor && cursorVisibleField != null && cursorDrawables != null && cursorDrawables[0] != null) {
                long mShowCursor = cursorVisibleField.getLong(editor);
                // Visible during the first 500ms of every 1000ms after the Editor's mShowCursor
                // timestamp. Example: 1250ms after it the cursor shows (250 < 500); at 1700ms it
                // is hidden (700).
                boolean visible = isFocused() && (SystemClock.uptimeMillis() - mShowCursor) % 1000 < 500;
                if (visible) {
                    canvas.save();
                    int cursorOffsetVertical = 0;
                    if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) {
                        // With non-top vertical gravity the text sits lower, so the TextView's
                        // vertical offset is added by reflection.
                        cursorOffsetVertical = (Integer) verticalOffsetMethod.invoke(this, true);
                    }
                    // If super.onDraw left the skip counter set, this call consumes it and returns
                    // 0.
                    canvas.translate(getPaddingLeft(), getExtendedPaddingTop() + cursorOffsetVertical);
                    Layout mLayout = getLayout();
                    int line = mLayout.getLineForOffset(getSelectionStart());
                    int lineCount = mLayout.getLineCount();

                    // Left and top come from the system cursor bounds; the width comes from
                    // cursorWidth and the final height is cursorSize.
                    Rect bounds = cursorDrawables[0].getBounds();
                    cursorRect.left = bounds.left;
                    cursorRect.right = bounds.left + DisplayUtils.dpToPxDefault(cursorWidth);
                    cursorRect.bottom = bounds.bottom;
                    cursorRect.top = bounds.top;
                    if (lineSpacingExtra != 0 && line < lineCount - 1) {
                        cursorRect.bottom -= lineSpacingExtra;
                    }
                    cursorRect.bottom = cursorRect.top + cursorSize;
                    cursorGradient.setBounds(cursorRect);
                    cursorGradient.draw(canvas);
                    canvas.restore();
                }
            }
        } catch (Throwable ignore) {

        }

        // Resolved on first draw; a colour value of 0 counts as unset.
        if (defaultLineColor == 0) defaultLineColor = ContextCompat.getColor(getContext(), R.color.color_title_back);
        // Nothing sets a focused colour, so the focused line takes the default colour at 2dp.
        if (focusedLineColor == 0) focusedLineColor = defaultLineColor;
        // Error colour at 2dp while errorText is set, otherwise the focused colour at 2dp or the
        // default at 1dp. The line spans the visible width from getScrollX.
        if (hintLayout != null) {
            int height;
            if (!TextUtils.isEmpty(errorText)) {
                linePaint.setColor(errorLineColor);
                height = DisplayUtils.dpToPxDefault(2);
            } else {
                if (isFocused()) {
                    linePaint.setColor(focusedLineColor);
                    height = DisplayUtils.dpToPxDefault(2);
                } else {
                    linePaint.setColor(defaultLineColor);
                    height = DisplayUtils.dpToPxDefault(1);
                }
            }
            canvas.drawRect(getScrollX(), (int) lineY, getScrollX() + getMeasuredWidth(), lineY + height, linePaint);
        }
    }

    private boolean firstTextRtl = false;
    /**
     * Applies commitText's '+' and direction handling to a starting text, but only under an RTL
     * app locale; in other locales the text is not set at all. setText also refreshes the header
     * state.
     */
    public void setFirstText(CharSequence text) {
        if (LocaleUtils.isRtl(AppEnv.getAppContext())) {
            String textStr = text.toString();
            if (textStr.contains("+")) {
                String dleft = LocaleUtils.wrapWithBidiMark("+", 0);
                text = textStr.replace("+", dleft);
            }
            char firstPrintChar = ZawgyiDetector2.firstPrintableChar(textStr);
            boolean isArabic = ' ' != firstPrintChar && ZawgyiDetector2.isArabicChar(firstPrintChar);
            if (isArabic) {
                if (layoutDirectionState != View.LAYOUT_DIRECTION_RTL) {
                    layoutDirectionState = View.LAYOUT_DIRECTION_RTL;
                    setLayoutDirection(layoutDirectionState);
                }
            } else {
                if (layoutDirectionState != View.LAYOUT_DIRECTION_LTR) {
                    layoutDirectionState = View.LAYOUT_DIRECTION_LTR;
                    setLayoutDirection(layoutDirectionState);
                }
            }
            setText(text);
        }
    }
}
