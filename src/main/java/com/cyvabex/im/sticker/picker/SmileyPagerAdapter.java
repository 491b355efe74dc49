/*
 * Supplies the nine pages of the emoji picker's pager, each a grid of emoji cells. Page 0 lists
 * recently used emojis read from a user preference, and pages 1 to 8 come from
 * EmojiConfig.EMOJI_PAGES. A tap inserts the cell's emoji at the cursor of the picker's EditText
 * and, outside page 0, moves it to the front of the recent list, refreshing page 0 through the
 * pageAdapters map. A long press opens a shared EmojiPreviewPopup and locks scrolling. The touch
 * listener then steers the popup's selection and inserts the chosen variant on release, while
 * isLongTouch keeps the long press's click from inserting too.
 */
package com.cyvabex.im.sticker.picker;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.picker.emoji.EmojiConfig;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SmileyPagerAdapter extends PagerAdapter {

    /**
     * Stored in each recycled cell view's tag, so getView finds the TextView without searching the
     * view again.
     */
    static class GridItemHolder {
        /**
         * Displays the emoji of one grid cell.
         */
        TextView emojiText;
    }

    /**
     * Held weakly so the adapter does not keep the picker alive; every use checks get() for null.
     */
    private WeakReference<FSmileyPicker> pickerRef;

    private WeakReference<FViewPager> pagerRef;

    /**
     * Created on the first long press and then shared by all pages.
     */
    private EmojiPreviewPopup previewPopup;

    private Context context;

    /**
     * Holds the grid adapter for each page position. The click and long-press listeners read it,
     * and insertRecent uses it to refresh page 0. instantiateItem replaces an entry, while
     * destroyItem leaves it in place.
     */
    private Map<Integer, EmojiGridAdapter> pageAdapters = new HashMap<>();

    /**
     * Empty-state view of the recent page, hidden by insertRecent once the list has entries.
     */
    private View recentEmptyView;

    /**
     * Set by a long press and cleared on ACTION_DOWN; while it is set, the next item click is
     * swallowed.
     */
    private boolean isLongTouch = false;

    public SmileyPagerAdapter(Context context, FSmileyPicker picker, FViewPager pager) {
        this.context = context;
        pickerRef = new WeakReference<>(picker);
        pagerRef = new WeakReference<>(pager);
    }

    @Override
    public int getCount() {
        // Page 0 shows recent emojis and pages 1 to 8 read EmojiConfig.EMOJI_PAGES[position - 1],
        // so that array needs at least eight pages.
        return 9;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The identity check works because instantiateItem returns the page view itself as the key
        // object.
        return view == object;
    }

    /**
     * Recent emojis are stored as one underscore-joined user preference, newest first. Returns
     * null, not an empty array, when nothing is stored.
     */
    public String[] getRecent() {
        String emoji = PreferenceUtils.getUserString("key_user_emoji_recent", "");
        FriendiumLog.debug("【EmojiPagerAdapter】getRecent = " + emoji);
        if (TextUtils.isEmpty(emoji)) {
            return null;
        }
        return emoji.split("_");
    }

    /**
     * Moves the emoji to the front of the stored list, keeping at most 39 older entries for 40 in
     * all. For example, stored a_b_c with b inserted becomes b_a_c.
     */
    private void insertRecent(String emoji) {
        String recent = PreferenceUtils.getUserString("key_user_emoji_recent", "");
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(recent)) {
            builder.append(emoji);
        } else {
            // Drops every entry that equals the emoji exactly, keeping the order of the others.
            StringBuilder kept = new StringBuilder();
            for (String entry : recent.split("_")) {
                if (!entry.isEmpty() && !entry.equals(emoji)) {
                    kept.append(kept.length() > 0 ? "_" : "").append(entry);
                }
            }
            recent = kept.toString();

            // After the filter, recent holds only other emojis; taking the first 39 drops the
            // oldest ones at the end.
            String[] recentSet = recent.split("_");
            int size = Math.min(recentSet.length, 39);
            builder.append(emoji);
            builder.append("_");
            for (int index = 0; index < size; ++index) {
                if (index == size - 1) {
                    builder.append(recentSet[index]);
                } else {
                    builder.append(recentSet[index]);
                    builder.append("_");
                }
            }
        }
        PreferenceUtils.setUserString("key_user_emoji_recent", builder.toString());
        // Page 0's adapter exists only once that page has been instantiated; otherwise the page
        // reads the preference when it is next built.
        EmojiGridAdapter adapter = pageAdapters.get(0);
        FriendiumLog.debug("【EmojiPagerAdapter】insertRecent = " + builder.toString()  + " , adapter = " + (adapter == null));
        if (adapter != null) {
            String[] datas = getRecent();
            FriendiumLog.debug("【EmojiPagerAdapter】insertRecent   datas = " + (datas == null ? "null" : datas.length));
            adapter.setEmojis(datas);
            if (recentEmptyView != null && datas != null && datas.length > 0) {
                recentEmptyView.setVisibility(View.GONE);
            }
        }
    }
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String[] emojis;
        View view = View.inflate(context, R.layout.smiley_emoji_page_layout, null);
        view.setTag(position);
        EmojiGridAdapter adapter;
        FGridView gridView = view.findViewById(R.id.smiley_page_grid);
        View emptyView = view.findViewById(R.id.smiley_page_empty_layout);
        if (position == 0) {
            String[] datas = getRecent();
            adapter = new EmojiGridAdapter(datas);
            if (datas != null && datas.length > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            // Kept so a later insertRecent can hide the empty state without rebuilding the page.
            recentEmptyView = emptyView;
        } else {
            emojis = EmojiConfig.EMOJI_PAGES[position - 1];
            adapter = new EmojiGridAdapter(emojis);
            emptyView.setVisibility(View.GONE);
            FriendiumLog.debug("【EmojiPagerAdapter】 instantiateItem   position = " + position + " , emojis = " + emojis.length);
        }

        gridView.setAdapter(adapter);
        pageAdapters.put(position, adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                FriendiumLog.debug("onItemClickTest  isLongTouch = " + isLongTouch);
                // When a long press has been flagged, this click only resets the flag, so the
                // emoji is not inserted here as well.
                if (isLongTouch) {
                    isLongTouch = false;
                    return;
                }
                if (pickerRef != null && pickerRef.get() != null) {
                    EditText editText = pickerRef.get().getEditText();
                    // The emoji goes in at the selection start of the picker's EditText, converted
                    // by EmojiUtils.replaceEmojis using that field's font metrics and text size.
                    int selection = editText.getSelectionStart();
                    EmojiGridAdapter adapter = pageAdapters.get(position);
                    if (adapter != null) {
                        String emoji = (String) adapter.getItem(itemPosition);
                        if (!TextUtils.isEmpty(emoji)) {
                            CharSequence symbol = EmojiUtils.replaceEmojis(emoji,
                                    editText.getPaint().getFontMetricsInt(), (int) editText.getTextSize(), false);
                            // Any exception from the insert is printed, and it also skips the
                            // recent update.
                            try {
                                editText.getText().insert(selection, symbol);
                                // Taps on the recent page itself do not reorder the recent list.
                                if (position != 0) {
                                    insertRecent(emoji);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });

        // Drives the skin-tone popup after a long press: moves update its selection, and release
        // or cancel inserts the selected variant, closes the popup and re-enables scrolling.
        // Events it does not consume are passed on to the picker's own onTouch, and the return
        // value tells the grid whether the event was handled.
        gridView.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, android.view.MotionEvent motionEvent) {
                boolean needReturn = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isLongTouch = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (previewPopup != null && previewPopup.isShowing()) {
                            previewPopup.updateSelection(motionEvent);
                            needReturn = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like release, so a cancelled gesture still inserts the
                    // current selection.
                    case MotionEvent.ACTION_CANCEL:
                        if (previewPopup != null && previewPopup.isShowing()) {
                            if (pickerRef != null && pickerRef.get() != null) {
                                EditText editText = pickerRef.get().getEditText();
                                int selection = editText.getSelectionStart();
                                String emoji = previewPopup.getSelectedEmoji();
                                CharSequence symbol = EmojiUtils.replaceEmojis(emoji,
                                        editText.getPaint().getFontMetricsInt(), (int) editText.getTextSize(), false);
                                try {
                                    editText.getText().insert(selection, symbol);
                                    if (position != 0) {
                                        insertRecent(emoji);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            previewPopup.dismiss();
                            needReturn = true;
                        }
                        // Scrolling is restored on every release or cancel, whether or not a popup
                        // was open, undoing the lock set by the long press.
                        if (pagerRef != null && pagerRef.get() != null) {
                            pagerRef.get().setScrollEnable(true);
                        }
                        gridView.setScrollEnable(true);
                        break;
                    default:
                        break;
                }
                if (pickerRef != null && pickerRef.get() != null && !needReturn) {
                    pickerRef.get().onTouch(view, motionEvent);
                }
                return needReturn;
            }
        });

        // A long press normalizes the cell's emoji, opens the preview for it and locks both the
        // pager and the grid, so drag moves select a variant instead of scrolling.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int itemPosition, long l) {
                EmojiGridAdapter emojiGridAdapter = pageAdapters.get(position);
                if (emojiGridAdapter != null) {
                    String emojiText = EmojiUtils.normalizeEmoji((String) emojiGridAdapter.getItem(itemPosition));
                    if (!TextUtils.isEmpty(emojiText)) {
                        if (previewPopup == null) {
                            previewPopup = new EmojiPreviewPopup(context);
                        }
                        // showPreview shows nothing for emojis without skin tones, yet scrolling
                        // is still locked and isLongTouch set here; the next ACTION_UP re-enables
                        // scrolling.
                        previewPopup.showPreview(emojiText, view);
                        if (pagerRef != null && pagerRef.get() != null) {
                            pagerRef.get().setScrollEnable(false);
                        }
                        gridView.setScrollEnable(false);
                        isLongTouch = true;
                        return true;
                    }
                }
                return false;
            }
        });

        // The picker itself serves as the grid's scroll listener while it is still alive.
        if (pickerRef != null && pickerRef.get() != null) {
            gridView.setScrollListener(pickerRef.get());
        }

        // destroyItem removes this page from the container again.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the page view that instantiateItem returned.
        container.removeView((View) object);
    }

    /**
     * Backs one page grid with a string array; a null array shows as zero cells.
     */
    private class EmojiGridAdapter extends BaseAdapter {

        private String[] emojis;

        public EmojiGridAdapter(String[] emojis) {
            this.emojis = emojis;
        }

        /**
         * Replaces the array and asks the grid to redraw; insertRecent uses it to refresh the
         * recent page.
         */
        public void setEmojis(String[] emojis) {
            this.emojis = emojis;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (emojis == null) {
                return 0;
            }
            return emojis.length;
        }

        @Override
        public Object getItem(int i) {
            return emojis[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the holder stored in a recycled view's tag; the 44 dp square cell size is set
         * only when a view is first inflated.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            GridItemHolder holder;
            if (view == null) {
                holder = new GridItemHolder();
                view = View.inflate(context, R.layout.picker_grid_item_layout, null);
                holder.emojiText = (TextView) view.findViewById(R.id.picker_grid_item_txt);
                view.setTag(holder);
                view.findViewById(R.id.picker_grid_item_root).setLayoutParams(
                        new AbsListView.LayoutParams(DisplayUtils.dpToPxDefault(44.0F), DisplayUtils.dpToPxDefault(44.0F)));
            } else {
                holder = (GridItemHolder) view.getTag();
            }
            String singleEmoji = emojis[i];
            EmojiUtils.setEmojiText(singleEmoji, holder.emojiText);
            return view;
        }
    }
}
