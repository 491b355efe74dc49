/*
 * Lays out one page of the smiley picker as a vertical stack of weighted horizontal rows filled
 * with SmileyItem cells. populate builds either a small-emoji grid whose last cell is a delete
 * key, or a grid of animated stickers that load their image from the best available source. Both
 * routes take cells from the picker's shared cache through obtainItem and place them with
 * addItemView. recycleItems reverses this by resetting every cell into a cache list and emptying
 * the page, and the populated flag records which state the page is in.
 */
package com.cyvabex.im.sticker.smileypick;

import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DrawableUtils;

import java.util.List;

public class SmileyPage extends LinearLayout {
    public boolean populated;
    public int pageIndex;
    public int pageSize;
    public int pageOffset;

    private LinearLayout currentRow;
    private boolean largeLayout;
    private int rows, columns;
    private int itemCount;
    private List<AnimemojiInfo> entries;
    private AnimemojiActionListener popupListener;
    private SmileyPicker picker;

    private boolean longPressing;
    private Runnable repeatDeleteRunnable;

    /**
     * Add img into the position of parent.
     *
     * @return If the view is added
     */
    private boolean addItemView(View view) {
        // The page is full at rows times columns cells, for example 21 for 3 rows of 7.
        if (itemCount >= rows * columns) {
            return false;
        }
        // A new row starts at each multiple of columns, reusing a row the page already has. For
        // example, with 7 columns, item 14 goes to row 14 / 7 = 2.
        if (itemCount % columns == 0) {
            int childCount = getChildCount();
            int desIndex = itemCount / columns;
            if (desIndex >= childCount) {
                currentRow = new LinearLayout(getContext());
                currentRow.setOrientation(HORIZONTAL);
                addView(currentRow);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                params.weight = 1;
                currentRow.setLayoutParams(params);
            } else {
                currentRow = (LinearLayout) getChildAt(desIndex);
            }
        }
        currentRow.addView(view);

        // Equal weights with zero width split the row evenly among its cells.
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1;
        view.setLayoutParams(params);
        itemCount++;

        return true;
    }

    /**
     * Cached cells come from the front of the picker's list and are switched to this page's mode,
     * since they may have served the other layout. A fresh cell is inflated only when the cache is
     * empty.
     */
    private SmileyItem obtainItem() {
        SmileyItem item = null;
        if (picker.getSmileyItemCaches() != null && picker.getSmileyItemCaches().size() > 0) {
            item = (SmileyItem) picker.getSmileyItemCaches().remove(0);
            item.setAnime(largeLayout);
        }
        if (item == null) {
            item = new SmileyItem(getContext(),
                    largeLayout ? R.layout.smiley_item_180 : R.layout.smiley_item_140, largeLayout);
        }
        return item;
    }

    public void populate() {
        itemCount = 0;
        // Small layout: rows times columns minus one emoji cells, then the delete key, so 3 rows
        // of 7 give 20 emoji and 1 delete. Slots beyond the entries are still added, empty, to
        // keep the grid shape.
        if (!largeLayout) {
            for (int i = 0; i < columns * rows - 1; i++) {
                final SmileyItem item = obtainItem();
                if (i < entries.size()) {
                    item.setImageDrawable(DrawableUtils.getDrawable(entries.get(i).index));
                    final String text = entries.get(i).text;
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventCenter.dispatch(1, "tag_anime_click", text);
                            // The emoji text is turned into image spans sized to the edit field's
                            // font before being appended at the end.
                            CharSequence smiley = EmojiUtils.replaceEmojis(text,
                                    picker.getEditText().getPaint().getFontMetricsInt(),
                                    (int) picker.getEditText().getTextSize(), false);
                            try {
                                picker.getEditText().append(smiley);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                addItemView(item);
            }
            final SmileyItem deleteItem = obtainItem();
            deleteItem.setImageDrawable(DrawableUtils.getDrawable(R.drawable.smilies_bottom_icon_delete));
            deleteItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteLastChar();
                }
            });
            deleteItem.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    longPressing = true;
                    // One runnable per page is created on first use and reposts itself every 80 ms
                    // until longPressing is cleared.
                    if (repeatDeleteRunnable == null) {
                        repeatDeleteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!longPressing) {
                                    return;
                                }
                                deleteLastChar();
                                AppEnv.getHandler().postDelayed(this, 80);
                            }
                        };
                    }
                    AppEnv.getHandler().postDelayed(repeatDeleteRunnable, 80);
                    // Returning false leaves the long press unconsumed, so the framework still
                    // performs the click on release, deleting one more character.
                    return false;
                }
            });
            deleteItem.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any new press, release or cancel stops the repeat, and returning false lets
                    // the normal click and long-click handling continue.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            longPressing = false;
                            AppEnv.getHandler().removeCallbacks(repeatDeleteRunnable);
                            break;
                    }
                    return false;
                }
            });
            addItemView(deleteItem);
        } else {
            // The large layout fills every slot. The image comes from the first available of: a
            // resource index above 0, the gif path, the thumb path, or the local path.
            for (int i = 0; i < columns * rows; i++) {

                SmileyItem item = obtainItem();
                final Animemoji animemoji;
                // Stays -1 for empty slots. It is passed, with the page-wide position pageOffset
                // times rows times columns plus i, to fetch the caption.
                long currentPid = -1;
                if (i < entries.size()) {
                    animemoji = entries.get(i).animemoji;
                    currentPid = animemoji.getPid();
                    item.bind(animemoji, getItemEdge(i));
                    if (animemoji.getIndex() > 0) {
                        FrescoUtils.setResourceImage(animemoji.getIndex(), item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getGifPath())) {
                        FrescoUtils.loadUrlQuiet(animemoji.getGifPath(), item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getThumbPath())) {
                        FrescoUtils.loadUrl(animemoji.getThumbPath(), item.getImageView());
                    } else if (!TextUtils.isEmpty(animemoji.getLocalPath())) {
                        FrescoUtils.loadUrlQuiet(animemoji.getLocalPath(), item.getImageView());
                    }
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventCenter.dispatch(1, "tag_anime_send", animemoji.getName());
                            if (picker.getOnAnimemojiOnClickListener() != null) {
                                picker.getOnAnimemojiOnClickListener().onAnimemojiClick(animemoji);
                            }
                        }
                    });
                }
                item.setPopupWindow(popupListener);
                if (picker != null) {
                    item.setDescText(picker.getAnimemojiText(currentPid, pageOffset * columns * rows + i));
                }
                addItemView(item);
            }
        }
        populated = true;
    }

    /**
     * Returns the column edge, which is passed to the cell as its position: -1 for the first
     * column, 1 for the last, 0 otherwise. With 4 columns, slot 4 gives -1 and slot 7 gives 1;
     * with a single column every slot gives -1.
     */
    private int getItemEdge(int indexInPage) {
        if (indexInPage % columns == 0) return -1;
        if ((indexInPage + 1) % columns == 0) return 1;
        return 0;
    }

    /**
     * If the character before the cursor is 】, the method scans back for 【 and reports the whole
     * bracketed token; for hi【smile】 with the cursor at the end it reports 【smile】. A single DEL
     * key event is sent afterwards either way, and exceptions in the scan are only printed.
     */
    private void deleteLastChar() {
        if (picker.getEditText() == null) {
            throw new IllegalStateException("EditText must be set.(use setEditText())");
        }
        try {
            Editable editable = picker.getEditText().getText();
            int selectionStart = picker.getEditText().getSelectionStart();
            int fromIndex = selectionStart - 1;
            if (fromIndex < 0) {
                return;
            }
            if ("】".equals(editable.subSequence(fromIndex, selectionStart).toString())) {
                while (--fromIndex >= 0) {
                    if ("【".equals(editable.subSequence(fromIndex, fromIndex + 1).toString())) {
                        EventCenter.dispatch(1, "tag_anime_remove",
                                editable.subSequence(fromIndex, selectionStart).toString());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        picker.getEditText().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }


    public void setPopupWindow(AnimemojiActionListener listener) {
        this.popupListener = listener;
    }

    public void recycleItems(List<SmileyItem> cacheList) {
        // The page counts as unpopulated even when no cache list is given, though its views then
        // stay attached.
        populated = false;
        if (cacheList == null) {
            return;
        }
        int childInRow = 0;
        int childCount = getChildCount();
        if (childCount <= 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            LinearLayout rowView = (LinearLayout) getChildAt(i);
            if (rowView != null) {
                childInRow = rowView.getChildCount();
                if (childInRow > 0) {
                    for (int childIndex = 0; childIndex < childInRow; childIndex++) {
                        // The casts rely on the row and cell structure that addItemView builds;
                        // each cell is reset before it enters the cache.
                        SmileyItem item = (SmileyItem) rowView.getChildAt(childIndex);
                        if (item != null) {
                            item.reset();
                            cacheList.add(item);
                        }
                    }
                }
                rowView.removeAllViews();
            }
        }
        // Rows are cleared first and then removed, leaving the page empty for the next populate.
        removeAllViews();
    }

    protected SmileyPage() {
        super(null);
    }
}
