/*
 * Sets text on views after EmojiUtils replaces emoji sequences, sized from the target view's font
 * metrics and text size. The static methods do all the work; the private constructor and
 * getInstance only give access to filterText.
 */
package com.cyvabex.im.sticker;

import android.text.Spannable;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

/**
 * 表情显示控制
 */
public class StickerTextHelper {

    private static StickerTextHelper instance;

    public static synchronized StickerTextHelper getInstance() {
        if (instance == null) {
            synchronized (StickerTextHelper.class) {
                if (instance == null) {
                    instance = new StickerTextHelper();
                }
            }
        }

        return instance;
    }

    public static void setStickerText(final TextView textView, final CharSequence text) {
        setStickerTextInternal(textView, text, true);
    }

    /**
     * Uses tv's own paint metrics and size, with the float size truncated, e.g. 14.7 becomes 14.
     */
    public static void setStickerTextInternal(TextView tv, CharSequence textV, boolean animeEdgeDetection) {
        CharSequence ss = EmojiUtils.replaceEmojis(textV, tv.getPaint().getFontMetricsInt(), (int)tv.getTextSize(), false);
        tv.setText(ss);
    }

    /**
     * Does the same replacement as setStickerTextInternal, but stores the text as SPANNABLE so its
     * spans can be edited after it is set.
     */
    public static void setStickerSpannable(final TextView textView, final CharSequence text) {
        CharSequence ss = EmojiUtils.replaceEmojis(text, textView.getPaint().getFontMetricsInt(), (int)textView.getTextSize(), false);
        if (ss instanceof Spannable) {
            textView.setText((Spannable) ss, TextView.BufferType.SPANNABLE);
        } else {
            textView.setText(ss, TextView.BufferType.SPANNABLE);
        }
    }

    private StickerTextHelper() {
    }

    /**
     * EditText goes through EmojiUtils.setEmojiText instead of replaceEmojis, and no size is
     * passed here.
     */
    public static void setEditTextStickers(final EditText textView, final CharSequence text) {
        EmojiUtils.setEmojiText(text, textView);
    }

    /**
     * Returns textV as given, whatever maxWidth is.
     */
    public CharSequence filterText(CharSequence textV, int maxWidth) {
        return textV;
    }
}
