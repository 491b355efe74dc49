/*
 * An edit text on FontEditText that reports the back key, before the IME handles it, and every
 * selection change to a single SelectionListener. It also handles paste itself, inserting
 * emoji-processed clipboard text at the cursor without replacing the selection.
 */
package com.cyvabex.im.base.views.edittext;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.cyvabex.im.base.views.FontEditText;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

public class SimpleEditText extends FontEditText {

    public SelectionListener selectionListener;

    public SimpleEditText(Context context) {
        super(context);
    }

    public SimpleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface SelectionListener {
        boolean onBackPressed();
        void onSelectionChanged2(int selStart, int selEnd);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // A listener returning true consumes the back key here; otherwise, or with no listener,
        // normal pre-IME handling runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && selectionListener != null) {
            if (selectionListener.onBackPressed()) {
                return true;
            }
            return super.dispatchKeyEventPreIme(event);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Called after the superclass has updated the selection.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged2(selStart, selEnd);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        switch (id) {
            case android.R.id.paste:
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    CharSequence text = clipboard.getText();
                    if (text != null) {
                        text = EmojiUtils.replaceEmojis(text, getPaint().getFontMetricsInt(), (int) getTextSize(), false);
                        int selectionStart = getSelectionStart();
                        // A cursor at or past length - 1 appends at the end, which covers empty
                        // text too (0 ≥ -1); otherwise the text is inserted at the cursor. A null
                        // clipboard service or text falls through to the superclass paste.
                        if (getText() != null && selectionStart >= getText().length() - 1) {
                            append(text);
                        } else if (getText() != null) {
                            getText().insert(selectionStart, text);
                        } else {
                            append(text);
                        }
                        return true;
                    }
                }
                break;
        }

        return super.onTextContextMenuItem(id);
    }
}
