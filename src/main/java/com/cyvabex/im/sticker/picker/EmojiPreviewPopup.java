/*
 * Shows a small popup of six skin-tone variants above a long-pressed emoji and tracks which one
 * the finger is over. showPreview must run first. It builds the views lazily, fills in the base
 * emoji plus tones 1 to 5, positions the window and resets the selection. updateSelection then
 * maps later touch moves to one of the six cells, highlights it and updates selectedEmoji. The
 * caller reads that value through getSelectedEmoji before calling dismiss, and isShowing lets
 * every step cope with a popup that was never created.
 */
package com.cyvabex.im.sticker.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.picker.emoji.EmojiConfig;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DisplayUtils;

/**
 * This class will control the showing, hiding, and the emoji showing of the emoji variations popup.
 * It will also properly position the popup window.
 */
public class EmojiPreviewPopup {

    private Context context;
    /**
     * Emoji passed to the last showPreview; updateSelection applies each skin tone to this value,
     * not to the current selection.
     */
    private String baseEmoji;
    private int offsetX;
    private PopupWindow popup;
    private TextView emojiView0;
    private TextView emojiView1;
    private TextView emojiView2;
    private TextView emojiView3;
    private TextView emojiView4;
    private TextView emojiView5;
    /**
     * Reset to the untoned emoji on each showPreview, so a release without any movement returns
     * the emoji as it was pressed.
     */
    private String selectedEmoji;

    public EmojiPreviewPopup(Context context) {
        this.context = context;
    }

    /**
     * Passed as the skin-tone index to computeOffsetX; because it is zero, the per-tone shift
     * drops out and the popup stays centred on the target.
     */
    private static final int EMOJI_TYPE_0 = 0;

    /**
     * Inflates the layout and creates the window only on the first call, then reuses them. The
     * backgrounds are cleared on every call so a highlight from an earlier preview does not carry
     * over.
     */
    private void initViews() {
        if (popup == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.emoji_popup_window, null, false);
            emojiView0 = view.findViewById(R.id.emoji0);
            emojiView1 = view.findViewById(R.id.emoji1);
            emojiView2 = view.findViewById(R.id.emoji2);
            emojiView3 = view.findViewById(R.id.emoji3);
            emojiView4 = view.findViewById(R.id.emoji4);
            emojiView5 = view.findViewById(R.id.emoji5);
            popup = new PopupWindow(view, DisplayUtils.dpToPxDefault(252.0F), DisplayUtils.dpToPxDefault(60.0F));
        }
        emojiView0.setBackground(null);
        emojiView1.setBackground(null);
        emojiView2.setBackground(null);
        emojiView3.setBackground(null);
        emojiView4.setBackground(null);
        emojiView5.setBackground(null);
    }

    /**
     * Does nothing for emojis that are not keys of EmojiConfig.SKIN_TONE_EMOJIS, so only emojis
     * with variants open a popup.
     */
    public void showPreview(String emoji, View targetView) {
        if (!EmojiConfig.SKIN_TONE_EMOJIS.containsKey(emoji)) {
            return;
        }
        // An open window is dismissed first because showAtLocation is called again below on the
        // same PopupWindow.
        if (isShowing()) {
            popup.dismiss();
        }

        initViews();

        EmojiUtils.setEmojiText(emoji, emojiView0);
        EmojiUtils.setEmojiText(EmojiUtils.applySkinTone(emoji, 1), emojiView1);
        EmojiUtils.setEmojiText(EmojiUtils.applySkinTone(emoji, 2), emojiView2);
        EmojiUtils.setEmojiText(EmojiUtils.applySkinTone(emoji, 3), emojiView3);
        EmojiUtils.setEmojiText(EmojiUtils.applySkinTone(emoji, 4), emojiView4);
        EmojiUtils.setEmojiText(EmojiUtils.applySkinTone(emoji, 5), emojiView5);

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);

        // Centres the popup horizontally on the target. If the popup is 504 px wide, the target 88
        // px wide and its left edge at x 300, the offset is (504 - 88) / 2 = 208 and the popup
        // starts at x 92.
        offsetX = computeOffsetX(targetView, EMOJI_TYPE_0);
        offsetX = location[0] - offsetX;
        // The y value places the window's bottom edge 20 px above the target's top on screen.
        popup.showAtLocation(targetView, Gravity.NO_GRAVITY, offsetX, location[1] - popup.getHeight() - 20);

        selectedEmoji = emoji;
        baseEmoji = emoji;
    }

    /**
     * Returns half the width difference between popup and target, plus skinTone times the
     * smiley_preview_offsetX dimension in pixels.
     */
    private int computeOffsetX(View targetView, int skinTone) {
        int viewOffset = (popup.getWidth() - targetView.getWidth()) / 2;
        return viewOffset + skinTone * context.getResources().getDimensionPixelSize(R.dimen.smiley_preview_offsetX);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Picks the cell under the finger from the raw screen x, measured from the popup content's
     * left edge. The first band ends 46 dp in, then each band is 40 dp wide up to 206 dp, and
     * anything further right selects tone 5. For example, 100 dp from the left edge falls between
     * 86 and 126 and selects index 2, while any point left of the popup selects index 0.
     */
    public void updateSelection(android.view.MotionEvent motionEvent) {
        if (!isShowing()) {
            return;
        }

        int[] location = new int[2];
        popup.getContentView().getLocationOnScreen(location);
        float x = motionEvent.getRawX();
        int offsetX = location[0];
        FriendiumLog.debug("changeSelection  x = " + x + " , viewX = " + offsetX);
        if (x < offsetX + DisplayUtils.dpToPxDefault(46.0F)) {
            highlightItem(0);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 0);
        } else if (x < offsetX + DisplayUtils.dpToPxDefault(86.0F)) {
            highlightItem(1);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 1);
        } else if (x < offsetX + DisplayUtils.dpToPxDefault(126.0F)) {
            highlightItem(2);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 2);
        } else if (x < offsetX + DisplayUtils.dpToPxDefault(166.0F)) {
            highlightItem(3);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 3);
        } else if (x < offsetX + DisplayUtils.dpToPxDefault(206.0F)) {
            highlightItem(4);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 4);
        } else {
            highlightItem(5);
            selectedEmoji = EmojiUtils.applySkinTone(baseEmoji, 5);
        }
    }

    /**
     * Clears all six backgrounds, then marks only the given index; an index outside 0 to 5 leaves
     * every cell unmarked.
     */
    private void highlightItem(int index) {
        emojiView0.setBackground(null);
        emojiView1.setBackground(null);
        emojiView2.setBackground(null);
        emojiView3.setBackground(null);
        emojiView4.setBackground(null);
        emojiView5.setBackground(null);
        switch (index) {
            case 0:
                emojiView0.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
            case 1:
                emojiView1.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
            case 2:
                emojiView2.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
            case 3:
                emojiView3.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
            case 4:
                emojiView4.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
            case 5:
                emojiView5.setBackgroundResource(R.drawable.emoji_pop_select_bg);
                break;
        }
    }

    public String getSelectedEmoji() {
        return selectedEmoji;
    }
}
