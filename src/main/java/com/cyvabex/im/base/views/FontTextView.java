/*
 * Picks the typeface of a text view from its content whenever the static myanmarMode flag on
 * FriendiumApplication is 1 or more. Text that is set, appended or re-applied is tested with
 * ZawgyiDetector2. It uses hasMyanmarScript when localeCheck is on and isZawgyiEncoded otherwise.
 * A positive result selects the Zawgyi typeface from FriendiumApplication, and a negative one
 * selects the Myanmar typeface when unicodeEnabled is set and localeCheck is off, or the platform
 * default otherwise. The typeface is switched before the text is handed to TextView, and
 * numberOrLetter turns the switching off for setText and append but not for applyFont.
 */
package com.cyvabex.im.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.cyvabex.im.util.ZawgyiDetector2;
import com.cyvabex.im.R;
import com.cyvabex.im.main.FriendiumApplication;

public class FontTextView extends AppCompatTextView {

    /**
     * Read from the FontTextView styleable attributes. It switches detection from isZawgyiEncoded
     * to hasMyanmarScript and keeps the Myanmar typeface from being chosen after a negative
     * result.
     */
    private boolean localeCheck = false;
    /**
     * When true, setText and append leave the typeface alone; applyFont does not read it.
     */
    private boolean numberOrLetter;

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            // Attributes are read by position, 0 for localeCheck and 1 for numberOrLetter, so the
            // order of entries in the FontTextView styleable must match.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
            localeCheck = a.getBoolean(0, false);
            numberOrLetter = a.getBoolean(1, false);
            a.recycle();
        }
        applyFont(context);
    }

    public void setNumberOrLetter(boolean numberOrLetter) {
        this.numberOrLetter = numberOrLetter;
    }

    public void applyFont() {
        applyFont(getContext());
    }

    /**
     * Does nothing unless myanmarMode is 1 or more. The fake-bold flag is updated even for empty
     * text, but the typeface changes only when the current text is non-empty.
     */
    private void applyFont(Context context) {
        if (FriendiumApplication.myanmarMode >= 1) {
            TextPaint paint = getPaint();
            if (paint != null) {
                Typeface typeface = getTypeface();
                // Only a style exactly equal to BOLD turns fake bold on; BOLD_ITALIC or ITALIC
                // leave it off, and a null typeface counts as NORMAL.
                int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
                if (style == Typeface.BOLD) {
                    paint.setFakeBoldText(true);
                } else {
                    paint.setFakeBoldText(false);
                }
            }
            CharSequence text = getText();
            if (text != null && text.length() > 0) {
                boolean isZawgyi = localeCheck ? ZawgyiDetector2.hasMyanmarScript(text.toString()) :
                        ZawgyiDetector2.isZawgyiEncoded(text.toString());
                if (isZawgyi) {
                    setAppTypeface();
                } else if (!localeCheck && FriendiumApplication.unicodeEnabled) {
                    setFallbackTypeface();
                } else {
                    setDefaultTypeface();
                }
            }
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // With numberOrLetter set, all typeface selection is skipped, but the text is still set
        // below.
        if (FriendiumApplication.myanmarMode >= 1 && !numberOrLetter) {
            if (text != null && text.length() > 0) {
                String targetText = text.toString();
                boolean checkZawgyi = true;
                // Five exact literal strings skip detection and pick the Myanmar or default
                // typeface from unicodeEnabled alone, whatever localeCheck is. Any extra
                // character, such as a trailing space, sends the text through the detector
                // instead.
                if ("ဟုတ်".equals(targetText) || "ဟုတ်ကဲ့".equals(targetText)
                        || "ဟုတ်ကဲ့ပါ".equals(targetText) || "ဟုတ်ကဲ့။".equals(targetText) || "ဟုတ်ကဲ့ပါ။".equals(targetText)) {
                    checkZawgyi = false;
                    if (FriendiumApplication.unicodeEnabled) {
                        setFallbackTypeface();
                    } else {
                        setDefaultTypeface();
                    }
                }
                if (checkZawgyi) {
                    boolean isZawgyi = localeCheck ? ZawgyiDetector2.hasMyanmarScript(text.toString()) :
                            ZawgyiDetector2.isZawgyiEncoded(text.toString());
                    if (isZawgyi) {
                        setAppTypeface();
                    } else {
                        if (!localeCheck && FriendiumApplication.unicodeEnabled) {
                            setFallbackTypeface();
                        } else {
                            setDefaultTypeface();
                        }
                    }
                }
            }
        }
        // Runs for every input, including null, empty and skipped cases, after any typeface change
        // above.
        super.setText(text, type);
    }

    /**
     * Re-runs setText with the current text, so the typeface is chosen again from the static flags
     * as they stand now.
     */
    public void refresh() {
        setText(getText());
    }

    @Override
    public void append(CharSequence text, int start, int lengthAfter) {
        if (FriendiumApplication.myanmarMode >= 1 && !numberOrLetter) {
            // Only the appended fragment is tested, and only while the current typeface is not the
            // Zawgyi one. Once that typeface is set, appended text never switches it away.
            if (text != null && text.length() > 0 && isOtherTypeface(getTypeface())) {
                boolean isZawgyi = localeCheck ? ZawgyiDetector2.hasMyanmarScript(text.toString()) :
                        ZawgyiDetector2.isZawgyiEncoded(text.toString());
                if (isZawgyi) {
                    setAppTypeface();
                } else {
                    if (!localeCheck && FriendiumApplication.unicodeEnabled) {
                        setFallbackTypeface();
                    } else {
                        setDefaultTypeface();
                    }
                }
            }
        }
        super.append(text, start, lengthAfter);
    }

    public boolean isOtherTypeface(Typeface typeface) {
        // A null typeface counts as not being the Zawgyi typeface, so append still runs detection.
        if (typeface == null) {
            return true;
        }
        Typeface zawgyiTypeface = FriendiumApplication.getZawgyiTypeface();
        return !typeface.equals(zawgyiTypeface);
    }

    public void setDefaultTypeface() {
        // From API 21 the typeface is cleared with null; below that, Typeface.DEFAULT is set
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTypeface(null);
        } else {
            setTypeface(Typeface.DEFAULT);
        }
    }

    public void setFallbackTypeface() {
        Typeface myanmarTypeface = FriendiumApplication.getMyanmarTypeface();
        setTypeface(myanmarTypeface);
    }

    public void setAppTypeface() {
        Typeface typeface = FriendiumApplication.getZawgyiTypeface();
        setTypeface(typeface);
    }

}
