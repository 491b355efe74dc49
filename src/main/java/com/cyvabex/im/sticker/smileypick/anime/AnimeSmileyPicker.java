/*
 * Sticker-pack variant of the smiley picker that adds a store button with a red dot and a settings
 * button next to the tab strip. It acts as its own AnimemojiHandler, so tab selections in the base
 * class scroll its strip, and emoji text lookups go to AnimemojiCache. It registers with
 * EventCenter under key 2, and events on that key update the cache's loaded flag and then the red
 * dot.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.sticker.smileypick.SmileyPicker;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.ActivityMySticker;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.DrawableUtils;

public class AnimeSmileyPicker extends SmileyPicker implements SmileyPicker.AnimemojiHandler, EventCenter.EventListener {

    private RelativeLayout storeButton;
    private RelativeLayout settingButton;
    private ImageView storeIcon;
    private ImageView redDot;
    private View tabSplit;
    private HorizontalScrollView tabScroll2;

    /**
     * Listeners are bound before the handler is set and the event registration happens.
     * Registration under a fixed key means a newer picker instance replaces an older one in
     * EventCenter.
     */
    public AnimeSmileyPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        bindListeners();
        setAnimemojiHandler(this);
        actionListener = new AnimePreviewPopup(context);

        // event center register
        EventCenter.register(this);
    }

    private void initViews() {
        storeButton = (RelativeLayout) rootView.findViewById(R.id.btn_store);
        settingButton = (RelativeLayout) rootView.findViewById(R.id.btn_setting);
        tabSplit = rootView.findViewById(R.id.tab_split);
        tabSplit.setVisibility(VISIBLE);
        // This looks up the same view id as the base class's private tab scroll field, which gives
        // this subclass its own reference to that view.
        tabScroll2 = (HorizontalScrollView) rootView.findViewById(R.id.smiley_tab_scroll);

        // The strip is forced left-to-right so that getScrollX and the left-based offsets in
        // computeScrollOffset keep the same meaning under right-to-left locales.
        if (BidiUtils.isRtlLayout(getContext())) {
            tabScroll2.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }

        storeIcon = (ImageView) storeButton.findViewById(R.id.smiley_icon);
        ImageView settingIcon = (ImageView) settingButton.findViewById(R.id.smiley_icon);
        storeIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.smilies_bottom_icon_more));
        settingIcon.setImageDrawable(DrawableUtils.getDrawable(R.drawable.anime_icon_setting));

        redDot = (ImageView) storeButton.findViewById(R.id.red_dot);
    }

    public void setRedDotVisible(boolean visible) {
        if (redDot != null) {
            redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void bindListeners() {
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setShouldHide(false) is called before the store list opens.
                setShouldHide(false);
                openAnimeList();
            }
        });

        // The settings button uses DebouncedClickListener and its onSafeClick, and starts
        // ActivityMySticker. The store button uses a plain click listener.
        settingButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ActivityMySticker.class);
                getContext().startActivity(intent);
            }
        });
    }

    private void openAnimeList() {
        Intent intent = new Intent();
        intent.setClass(getContext(), AnimeListActivity.class);
        getContext().startActivity(intent);
    }

    @Override
    public void scrollToTab(int position) {
        int offset = computeScrollOffset(position);
        tabScroll2.smoothScrollBy(offset, 0);
    }

    // Offset that brings the tab at pos into the visible window of 5 tabs
    private int computeScrollOffset(int pos) {
        // Scrolls by the smallest amount that makes the tab fully visible. For example, if
        // dpToPx(60) gives 180px, a window is 900px wide; at scrollX 0, tab 7 spans 1260 to 1440
        // px, so the result is 1440 minus 900, which is 540. A tab already inside the window gives
        // 0.
        int newOffset = 0;
        int itemWidth = AnimeUtils.dpToPx(60.0f);
        int itemLeft = itemWidth * pos;
        int itemRight = itemWidth * (pos + 1);
        int viewWidth = itemWidth * 5;

        int left = tabScroll2.getScrollX();
        int right = left + viewWidth;

        if (itemLeft < left) {
            newOffset = itemLeft - left;
        } else if (itemRight > right) {
            newOffset = itemRight - right;
        }

        return newOffset;

    }

    @Override
    public String getAnimemojiText(long animeId, int idx) {
        return AnimemojiCache.getImageUrl(animeId, idx);
    }

    /**
     * data must be a Boolean, otherwise the cast throws and EventCenter prints the exception. The
     * cache flag is set to the negation of that value, and the red dot shows when the flag is
     * true.
     */
    @Override
    public void onEvent(String msg, Object data) {
        AnimemojiCache.setLoaded(!((Boolean) data).booleanValue());

        // The view update is posted through AppEnv's handler because dispatch may run on any
        // thread.
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                setRedDotVisible(AnimemojiCache.isLoaded());
            }
        });

    }

    @Override
    public int getEventKey() {
        return 2;
    }
}
