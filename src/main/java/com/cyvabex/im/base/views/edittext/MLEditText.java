/*
 * An edit text on FontEditText that takes over paste from the text context menu. Clipboard text
 * has its emoji replaced and overwrites the current selection; an optional OnPasteListener then
 * receives the pasted string. Menu item clicks are routed into the same handler by item id.
 */
package com.cyvabex.im.base.views.edittext;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.cyvabex.im.base.views.FontEditText;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;

public class MLEditText extends FontEditText implements MenuItem.OnMenuItemClickListener {

    private OnPasteListener pasteListener;

    public MLEditText(Context context) {
        super(context);
    }

    public MLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MLEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();

        // Unfocused, the whole text counts as selected, so a paste replaces all of it.
        if (!isFocused()) {
            selectionStart = 0;
            selectionEnd = getText().length();
        }

        // Ends are ordered for backward selections and negatives clamped to 0. Example: a
        // selection from 5 back to 2 replaces 2..5.
        int min = Math.min(selectionStart, selectionEnd);
        int max = Math.max(selectionStart, selectionEnd);
        final int selStart = min >= 0 ? min : 0;
        final int selEnd = max >= 0 ? max : 0;
        switch (id) {
            case android.R.id.paste:
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence text = clipboard.getText();
                if (text != null) {
                    text = EmojiUtils.replaceEmojis(text, getPaint().getFontMetricsInt(), (int) getTextSize(), false);
                    Selection.setSelection(getText(), selEnd);
                    getText().replace(selStart, selEnd, text);
                    if (pasteListener != null) {
                        pasteListener.onPaste(text.toString());
                    }
                }
                // Paste is reported as handled even with no clipboard text, so the superclass
                // paste never runs; other ids go to the superclass.
                return true;
        }
        return super.onTextContextMenuItem(id);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onTextContextMenuItem(item.getItemId());
    }

    public void setOnPasteListener(OnPasteListener listener) {
        pasteListener = listener;
    }

    public interface OnPasteListener {
        void onPaste(String text);
    }

    public interface PositionListener {
        public void onPosition(View parent, int left, int top);
    }
}
