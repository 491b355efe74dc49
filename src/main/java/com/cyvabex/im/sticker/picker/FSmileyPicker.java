/*
 * Panel that sits in place of the soft keyboard and lets the user insert emoji or animated
 * stickers into an EditText. pickerType picks one of two modes that share a single pager. Emoji
 * mode sets a SmileyPagerAdapter and shows the emoji tabs and the delete button. Sticker mode
 * loads AnimeInfo records on a serial background pool, then sets a StickerPagerAdapter and shows
 * the sticker tabs plus the add and settings buttons. Pager touches drive a timer-based long-press
 * preview, and vertical drags show or hide the action bar. While attached, AnimeSelectEvents
 * reload or patch the sticker pages.
 */
package com.cyvabex.im.sticker.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.library.event.EventParams.AnimeSelectEvent;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiConfig;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimePreviewPopup;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.ActivityMySticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 表情/动画表情选择面板
 */

public class FSmileyPicker extends LinearLayout implements View.OnClickListener, View.OnTouchListener,
        ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener, FGridView.GridScrollListener{
    /**
     * Saved by initView and used to inflate tab views, load animations, build the preview popup
     * and start activities.
     */
    private Context context;
    private View actionLayout;      // 表情和动画开关所在父布局
    private ImageView emojiButton;  // 表情选择开关
    private ImageView stickerButton;// 动画选择开关
    private TabLayout emojiTabs;    // 表情的tab
    private TabLayout stickerTabs;  // 动画的tab
    private FViewPager pager;    // 分页类别的显示面板
    private ImageView deleteButton; // 表情删除按钮
    private ImageView addButton;    // 添加按钮（动画添加）
    private ImageView setButton;    // 设置按钮（动画配置管理）

    /**
     * Holds PICKER_TYPE_EMOJI or PICKER_TYPE_ANIME. It decides which tab strip, adapter and
     * buttons are shown, how tab icons are tinted and whether events and long presses are handled.
     */
    private int pickerType = 0;
    /**
     * Set to the pager page shown when the user switches to stickers, which is an emoji page.
     * initEmojiTabs restores it if it lies in 0..8.
     */
    private int lastStickerPosition = -1;
    /**
     * Set to the pager page shown when the user switches back to emoji, which is a sticker page.
     * It is passed to loadStickers as the page to restore.
     */
    private int lastEmojiPosition = -1;

    private SmileyPagerAdapter emojiAdapter;
    private StickerPagerAdapter stickerAdapter;

    private EditText editText;

    /**
     * Baseline Y for the show/hide drag gesture. It is set on ACTION_DOWN and left unchanged
     * during moves, so drags are measured from the touch-down point.
     */
    private float lastY = -1;
    /**
     * Touch-down point; moving farther than 20 dp from it cancels a pending long press.
     */
    private float downX;
    private float downY;
    /**
     * A new Timer is created on each ACTION_DOWN and fires once after 500 ms unless a large move
     * or the release cancels it first.
     */
    private Timer longPressTimer;
    /**
     * Created lazily by the first sticker preview and reset on every release in sticker mode.
     */
    private AnimePreviewPopup animeOverlay;
    /**
     * Distance of the previous release from lastY, starting at -1. If a release is closer than
     * that, lastY moves to the release point and the stored distance becomes 0. Example: previous
     * 30 px, current 5 px gives a distance of 0, so no show/hide happens.
     */
    private float scrollDistance = -1;
    /**
     * Elevation of this container is switched by onScrolled to draw a shadow once the grid is
     * scrolled.
     */
    private View tabContainer;

    public FSmileyPicker(Context context) {
        super(context);
        initView(context);
    }

    public FSmileyPicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FSmileyPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Does nothing if the panel is already visible. The panel height is keyboardHeight, or the
     * height KeyboardUtils reports when that is 0 or negative, so the panel takes the keyboard's
     * space. The soft keyboard is hidden first. getLayoutParams() must be non-null, so the view
     * needs to sit in a parent.
     */
    public void show(Activity activity, int type, long animeId, int keyboardHeight) {
        if (isVisible()) {
            return;
        }
        if (keyboardHeight <= 0) {
            int inputKeyboardHeight = KeyboardUtils.getKeyboardHeight(activity);
            getLayoutParams().height = inputKeyboardHeight;
        } else {
            getLayoutParams().height = keyboardHeight;
        }
        KeyboardUtils.hideEditTextKeyboard(activity, editText);

        setVisibility(VISIBLE);
    }

    public void hide() {
        // isShown also needs every ancestor to be visible, so a panel inside a hidden parent is
        // left as it is.
        if (!isShown()) {
            return;
        }
        setVisibility(GONE);
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Target for delete key events and for keyboard hiding in show. While it is null, the delete
     * button does nothing.
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public EditText getEditText() {
        return editText;
    }

    private void initView(Context context) {
        this.context = context;
        // Inflates into this layout itself, so the ids below are found in its children.
        View rootView = inflate(this.context, R.layout.smiley_picker_layout, this);

        emojiTabs = rootView.findViewById(R.id.smiley_tab_emoji);
        stickerTabs = rootView.findViewById(R.id.smiley_tab_sticker);

        pager = rootView.findViewById(R.id.smiley_pager);
        emojiButton = rootView.findViewById(R.id.smiley_action_emoji);
        stickerButton = rootView.findViewById(R.id.smiley_action_sticker);
        deleteButton = rootView.findViewById(R.id.smiley_action_del);
        actionLayout = rootView.findViewById(R.id.smiley_action_layout);
        addButton = rootView.findViewById(R.id.smiley_action_add);
        setButton = rootView.findViewById(R.id.smiley_action_set);
        tabContainer = rootView.findViewById(R.id.smiley_tab_layout);

        // Each page change re-shows the action bar. Pager touches go through onTouch for the
        // long-press preview and the drag-to-hide gesture.
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(this);

        // Both tab strips are bound to the same pager, and only one is visible at a time. A strip
        // rebuilds its tabs when the pager's adapter changes, so the custom icon views are set
        // again after every adapter switch.
        emojiTabs.setupWithViewPager(pager);
        emojiTabs.addOnTabSelectedListener(this);

        stickerTabs.setupWithViewPager(pager);
        stickerTabs.addOnTabSelectedListener(this);

        emojiButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        setButton.setOnClickListener(this);

        // A long press on delete sets deleting and starts deleteRepeater, which sends a DEL every
        // 80 ms until the flag is cleared.
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                deleting = true;
                AppEnv.getHandler().postDelayed(deleteRepeater, 80);
                return false;
            }
        });

        // Down, up and cancel each stop the repeat by clearing the flag and removing the pending
        // runnable. Down also clears a leftover repeat from an earlier press. Returning false
        // keeps the button's own click and long-click handling.
        deleteButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        deleting = false;
                        AppEnv.getHandler().removeCallbacks(deleteRepeater);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Emoji mode is the starting state; updateActionIcons then tints the mode buttons to
        // match.
        initEmojiTabs();

        updateActionIcons();
    }

    /**
     * Switches the pager to emoji pages, shows the emoji tabs and delete button, and hides the
     * sticker-only buttons.
     */
    private void initEmojiTabs() {
        pickerType = FSmileyPicker.PICKER_TYPE_EMOJI;
        emojiAdapter = new SmileyPagerAdapter(context, this, pager);
        pager.setAdapter(emojiAdapter);
        emojiTabs.setTabMode(TabLayout.MODE_FIXED);
        emojiTabs.setVisibility(View.VISIBLE);
        stickerTabs.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        setButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);

        // Sets custom icons on exactly 9 tabs. The emoji adapter must provide at least 9 pages and
        // TAB_ICONS at least 9 entries, or getTabAt or the array lookup fails.
        for (int i = 0; i < 9; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.picker_tab_item_layout, null);
            MLDraweeView draweeView = v.findViewById(R.id.picker_tab_item_img);
            draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[i], R.color.picker_grey));
            emojiTabs.getTabAt(i).setCustomView(v);
        }

        // Restores the emoji page saved when stickers were opened. Otherwise it opens page 0 if
        // there are recent emojis, else page 1. Example: first open with no recent emojis lands on
        // page 1.
        if (lastStickerPosition >= 0 && lastStickerPosition < 9) {
            pager.setCurrentItem(lastStickerPosition, false);
        } else if (AnimeUtils.getRecentEmojiCount() > 0) {
            pager.setCurrentItem(0, false);
        } else {
            pager.setCurrentItem(1, false);
        }
    }

    /**
     * pickerType is set before the load starts, so events and long presses already act in sticker
     * mode while the pager still holds the emoji adapter. showStickerPreview guards against that
     * gap. The three repository reads run on the serial pool; apply runs on the main thread.
     */
    private void loadStickers(final long selectId, final int lastPosition) {
        pickerType = FSmileyPicker.PICKER_TYPE_ANIME;
        AsyncExecutor.executeOnSerialPool(new AsyncTask() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible to the main thread.
            long recentCount = 0;
            long infoCount = 0;

            @Override
            protected Object doInBackground(Object[] objects) {
                return load(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                apply((List<AnimeInfo>) o);
            }

            protected List<AnimeInfo> load(Object... objects) {
                recentCount = AnimeInfoRepository.getInstance().countRecent();
                infoCount = AnimeInfoRepository.getInstance().countInfos();
                return AnimeInfoRepository.getInstance().loadReadyInfos();
            }

            protected void apply(List<AnimeInfo> list) {
                FriendiumLog.warn("StickerChangeEvent  initSticker = " + (list == null ? "null" : list.size()));
                // stickers is cleared and refilled in place, and that same list is given to the
                // new adapter and later prepended to by onEvent.
                stickers.clear();
                if (list != null && !list.isEmpty()) {
                    stickers.addAll(list);
                }
                stickerAdapter = new StickerPagerAdapter(context, FSmileyPicker.this, stickers);
                pager.setAdapter(stickerAdapter);
                // Scrollable mode because the tab count grows with the number of sticker packages.
                stickerTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                stickerTabs.setVisibility(View.VISIBLE);
                emojiTabs.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                setButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                stickerAdapter.refresh();

                int targetPosition = -1;
                // Builds 2 + stickers.size() tabs. Tab 0 uses TAB_ICONS[0], tab 1 the favorite
                // icon, and tab a ≥ 2 the icon of stickers[a - 2].
                for (int a = 0; a < 2 + stickers.size(); a++) {
                    View v = LayoutInflater.from(context).inflate(R.layout.picker_tab_item_layout, null);
                    MLDraweeView draweeView = v.findViewById(R.id.picker_tab_item_img);
                    if (a == 0) {
                        draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[a], R.color.picker_grey));
                    } else if (a == 1) {
                        draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_favorite, R.color.picker_grey));
                    } else {
                        // Uses the icon file on disk if present, otherwise loads the package's
                        // chat icon URL.
                        String iconPath = AnimeUtils.getChatIconPath(stickers.get(a - 2).getId());

                        if (new File(iconPath).exists()) {
                            ImageOptions options = new ImageOptions();
                            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                            options.localPath = iconPath;
                            FrescoUtils.displayRequest(options, draweeView);
                        } else {
                            ImageOptions options = new ImageOptions();
                            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                            options.url = stickers.get(a - 2).getChatIconUrl();
                            FrescoUtils.displayRequest(options, draweeView);
                        }
                        // The tab whose package id equals selectId becomes the candidate page.
                        if (stickers.get(a - 2).getId() == selectId) {
                            targetPosition = a;
                        }
                    }
                    stickerTabs.getTabAt(a).setCustomView(v);
                }

                // Page priority: a lastPosition in range wins. Otherwise selectId 0 means page 1,
                // then a matching package. Failing both: recent exists → 0, any infos → 1, any
                // ready packages → 2, else 1. Example: loadStickers(0, -1) opens page 1.
                if (selectId == 0) {
                    targetPosition = 1;
                }
                if (lastPosition >= 0 && lastPosition < 2 + stickers.size()) {
                    targetPosition = lastPosition;
                }
                if (targetPosition < 0) {
                    if (recentCount > 0) {
                        targetPosition = 0;
                    } else if (infoCount > 0) {
                        targetPosition = 1;
                    } else if (stickers.size() > 0) {
                        targetPosition = 2;
                    } else {
                        targetPosition = 1;
                    }
                }
                pager.setCurrentItem(targetPosition, false);
            }
        });
    }

    /**
     * Rebuilds every sticker tab view after stickers changed without replacing the adapter.
     * Package icons load through loadUrlQuiet or loadUrl here, and no page is selected.
     */
    private void refreshStickerTabIcons() {
        for (int a = 0; a < 2 + stickers.size(); a++) {
            View v = LayoutInflater.from(context).inflate(R.layout.picker_tab_item_layout, null);
            MLDraweeView draweeView = v.findViewById(R.id.picker_tab_item_img);
            if (a == 0) {
                draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[a], R.color.picker_grey));
            } else if (a == 1) {
                draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_favorite, R.color.picker_grey));
            } else {
                String iconPath = AnimeUtils.getChatIconPath(stickers.get(a - 2).getId());

                if (new File(iconPath).exists()) {
                    FrescoUtils.loadUrlQuiet(iconPath, draweeView);
                } else {
                    FrescoUtils.loadUrl(stickers.get(a - 2).getChatIconUrl(), draweeView);
                }
            }
            stickerTabs.getTabAt(a).setCustomView(v);
        }
    }

    /**
     * Tints the selected tab's icon blue. In sticker mode only tabs 0 and 1 carry vector icons;
     * package tabs show images and stay as they are.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        if (tabView != null) {
            MLDraweeView draweeView = tabView.findViewById(R.id.picker_tab_item_img);
            if (pickerType == PICKER_TYPE_EMOJI) {
                draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.theme_color_blue_fab));
            } else {
                if (tab.getPosition() == 0) {
                    draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.theme_color_blue_fab));
                } else if (tab.getPosition() == 1) {
                    draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_favorite, R.color.theme_color_blue_fab));
                }
            }
        }
    }

    /**
     * Mirrors onTabSelected but restores the grey tint.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        if (tabView != null) {
            MLDraweeView draweeView = tabView.findViewById(R.id.picker_tab_item_img);
            if (pickerType == PICKER_TYPE_EMOJI) {
                draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.picker_grey));
            } else {
                if (tab.getPosition() == 0) {
                    draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.picker_grey));
                } else if (tab.getPosition() == 1) {
                    draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_favorite, R.color.picker_grey));
                }
            }
        }
    }

    /**
     * Acts only in emoji mode, where it re-applies the blue tint to the reselected tab.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        if (tabView != null) {
            if (pickerType == PICKER_TYPE_EMOJI) {
                MLDraweeView draweeView = tabView.findViewById(R.id.picker_tab_item_img);
                if (pickerType == PICKER_TYPE_EMOJI) {
                    draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.theme_color_blue_fab));
                } else {
                    if (tab.getPosition() == 0) {
                        draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(EmojiConfig.TAB_ICONS[tab.getPosition()], R.color.theme_color_blue_fab));
                    } else if (tab.getPosition() == 1) {
                        draweeView.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_favorite, R.color.theme_color_blue_fab));
                    }
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment, so events arrive only while the view is in a window;
        // onDetachedFromWindow undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ignored unless in sticker mode. frameIndex picks the action: 0 reloads everything and opens
     * page 1; 3 inserts animeInfo as the first package and adds it as recent; 2 reloads the
     * collection page; 1 reloads the recent page. Other values change nothing but the button
     * tints.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AnimeSelectEvent event) {
        if (event == null) return;
        if (pickerType != PICKER_TYPE_ANIME) return;

        FriendiumLog.warn("StickerChangeEvent , type = " + event.frameIndex + " , pid = " + event.repeat);
        switch (event.frameIndex) {
            case 0:
                loadStickers(0, -1);
                break;
            case 3:
                if (stickerAdapter != null && event.animeInfo != null) {
                    // The new package goes to index 0 of stickers, which is tab 2, so every later
                    // package tab moves one index right.
                    stickers.add(0, event.animeInfo);
                    stickerAdapter.addRecent(event.animeInfo);
                    refreshStickerTabIcons();
                    // Moves one page forward so the pager follows the shift caused by the insert
                    // at tab 2.
                    pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                }
                break;
            case 2:
                if (stickerAdapter != null) {
                    stickerAdapter.loadCollection();
                }
                break;
            case 1:
                if (stickerAdapter != null) {
                    stickerAdapter.loadRecent();
                }
                break;
            default:
                break;
        }
        updateActionIcons();
    }

    @Override
    public void onClick(View view) {
        // Mode switches only run when the mode actually changes. Each switch saves the page of the
        // mode being left, which is then restored when returning to that mode.
        switch (view.getId()) {
            case R.id.smiley_action_emoji:
                if (pickerType != PICKER_TYPE_EMOJI) {
                    pickerType = PICKER_TYPE_EMOJI;
                    lastEmojiPosition = pager.getCurrentItem();
                    initEmojiTabs();
                    updateActionIcons();
                }
                break;
            case R.id.smiley_action_sticker:
                if (pickerType != PICKER_TYPE_ANIME) {
                    pickerType = PICKER_TYPE_ANIME;
                    lastStickerPosition = pager.getCurrentItem();
                    // Passing -1 as selectId leaves the sticker page choice to lastEmojiPosition
                    // or the count-based fallback.
                    loadStickers(-1, lastEmojiPosition);
                    updateActionIcons();
                }
                break;
            case R.id.smiley_action_del:
                // A single tap sends one DEL; holding the button uses deleteRepeater instead.
                sendDeleteKey();
                break;
            case R.id.smiley_action_add:
                Intent animeIntent = new Intent(context, AnimeListActivity.class);
                context.startActivity(animeIntent);
                break;
            case R.id.smiley_action_set:
                Intent intent = new Intent(context, ActivityMySticker.class);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the button of the current mode in blue and greys the other, based only on
     * pickerType.
     */
    private void updateActionIcons() {
        if (pickerType == PICKER_TYPE_EMOJI) {
            emojiButton.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_emoji_select, R.color.theme_color_blue_fab));
            stickerButton.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_sticker, R.color.picker_action_grey));
        } else {
            emojiButton.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_emoji_select, R.color.picker_action_grey));
            stickerButton.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.picker_tab_sticker, R.color.theme_color_blue_fab));
        }
    }

    public void hideActionBar() {
        // The visibility guard stops the exit animation from replaying on every upward drag.
        if (actionLayout.getVisibility() != VISIBLE) {
            return;
        }

        // The slide-out animation is started before the layout is set to GONE.
        Animation animit = AnimationUtils.loadAnimation(context, R.anim.activity_bottom_out);
        actionLayout.startAnimation(animit);
        actionLayout.setVisibility(GONE);
    }

    public void showActionBar() {
        // Called on every page change and downward drag; the guard keeps the enter animation from
        // restarting.
        if (actionLayout.getVisibility() == VISIBLE) {
            return;
        }
        Animation animit = AnimationUtils.loadAnimation(context, R.anim.activity_bottom_in);
        actionLayout.startAnimation(animit);
        actionLayout.setVisibility(VISIBLE);
    }

    public void dispatchStickerClick(Animemoji animemoji) {
        // Does nothing for a null sticker or when no listener is set.
        if (animemoji != null) {
            if (stickerClickListener != null) {
                stickerClickListener.onStickerClick(animemoji);
            }
        }
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.stickerClickListener = listener;
    }

    /**
     * Sends only ACTION_DOWN of the DEL key to the EditText, which deletes as one backspace press;
     * it does nothing without an EditText.
     */
    private void sendDeleteKey() {
        if (editText == null) {
            return;
        }
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showActionBar();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN records the origin and starts the 500 ms long-press timer. The timer runs on
        // its own thread, so it only sets the flag and posts the preview to the main handler,
        // where views may be touched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                downX = event.getX();
                downY = event.getY();
                longPressTimer = new Timer();
                longPressed = false;
                longPressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        longPressed = true;
                        FriendiumLog.warn("onTouchTest  schedule  响应长按  x = " + event.getX() + " , y = " + event.getY());
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showStickerPreview(event.getX(), event.getY());
                            }
                        });
                    }
                }, 500);
                break;
            case MotionEvent.ACTION_MOVE:
                // Straight-line drift from the down point in pixels. Example: with a threshold of
                // 40 px, a move of 30 px right and 30 px down is about 42.4 px, so the long press
                // is cancelled.
                double distanceDp = Math.sqrt((event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY));
                if (distanceDp > DisplayUtils.dpToPxDefault(20)) {
                    if (longPressTimer != null) {
                        longPressTimer.cancel();
                        longPressTimer = null;
                    }
                }
                // After a long press fires, moves retarget the preview under the finger and return
                // true so the pager does not swipe. The timer is only dropped, not cancelled,
                // since it has already run.
                if (longPressed) {
                    showStickerPreview(event.getX(), event.getY());
                    longPressTimer = null;
                    return true;
                } else if (event.getY() - lastY > DisplayUtils.dpToPxDefault(10)) {
                    showActionBar();
                } else if (event.getY() - lastY < -DisplayUtils.dpToPxDefault(10)) {
                    hideActionBar();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    longPressTimer = null;
                }
                // Closer than the previous release distance: lastY moves to this point, so the
                // distance becomes 0 and no show/hide follows.
                if (Math.abs(event.getY() - lastY) < scrollDistance) {
                    lastY = event.getY();
                }
                scrollDistance = Math.abs(event.getY() - lastY);
                // Show/hide is skipped after a long-press preview so the release does not move the
                // action bar.
                if (!longPressed) {
                    if (event.getY() - lastY > DisplayUtils.dpToPxDefault(10)) {
                        showActionBar();
                    } else if (event.getY() - lastY < -DisplayUtils.dpToPxDefault(10)) {
                        hideActionBar();
                    }
                }
                // In sticker mode the release ends any preview: the popup is reset, pager swiping
                // (disabled by showStickerPreview) comes back, and grid scrolling on the current
                // page is re-enabled.
                if (pickerType == PICKER_TYPE_ANIME) {
                    if (animeOverlay != null) {
                        animeOverlay.reset();
                    }
                    pager.setScrollEnable(true);
                    if (stickerAdapter != null) {
                        stickerAdapter.enableGridScroll(pager.getCurrentItem());
                    }
                }
                break;
        }
        // Returning false lets the pager keep handling swipes, except for moves during a long
        // press.
        return false;
    }

    /**
     * Works only when the sticker adapter is really on the pager. While loadStickers is still
     * running, pickerType already says sticker but the emoji adapter is shown, so the call
     * returns. Pager swiping stays off until release.
     */
    private void showStickerPreview(float x, float y) {
        if (pickerType == PICKER_TYPE_EMOJI) {
            FriendiumLog.warn("onTouchTest  return PICKER_TYPE_EMOJI");
            return;
        }

        if (animeOverlay == null) {
            animeOverlay = new AnimePreviewPopup(context);
        }
        if (stickerAdapter == null || pager.getAdapter() != stickerAdapter) {
            return;
        }
        int position = pager.getCurrentItem();
        pager.setScrollEnable(false);
        stickerAdapter.showPopupForTouch(animeOverlay, position, (int) x, (int) y);
    }

    /**
     * 获取当前是否处于长按动画表情预览功能
     */
    public boolean isLongPressing() {
        // Set by the long-press timer and cleared only on the next ACTION_DOWN, so it stays true
        // after the finger lifts until a new touch starts.
        return longPressed;
    }

    public interface OnStickerClickListener {
        void onStickerClick(Animemoji animemoji);
    }

    /**
     * Receives stickers passed to dispatchStickerClick; may be null.
     */
    private OnStickerClickListener stickerClickListener;

    /**
     * Values stored in pickerType; 0 selects emoji and 1 selects animated stickers.
     */
    public static final int PICKER_TYPE_EMOJI = 0;
    public static final int PICKER_TYPE_ANIME = 1;

    /**
     * True from a long press on delete until the next down, up or cancel on that button;
     * deleteRepeater keeps running only while it is set.
     */
    private boolean deleting = false;
    /**
     * Ready sticker packages in tab order, where package i is on pager page i + 2. The same list
     * is held by the sticker adapter.
     */
    private List<AnimeInfo> stickers = new ArrayList<>();

    /**
     * Set from the timer thread and read on the main thread by onTouch and isLongPressing.
     */
    private boolean longPressed = false;
    /**
     * Message 1000 shows the action bar and 1001 hides it; 1001 then falls into default, which
     * does nothing more.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    showActionBar();
                    break;
                case 1001:
                    hideActionBar();
                default:
                    break;
            }
        }
    };

    /**
     * Re-posts itself every 80 ms on the app handler while deleting is set, sending one DEL each
     * time. Example: holding for about one second after the long press sends roughly 12 deletions.
     */
    private Runnable deleteRepeater = new Runnable() {
        @Override
        public void run() {
            if (deleting) {
                sendDeleteKey();
                AppEnv.getHandler().postDelayed(deleteRepeater, 80);
            }
        }
    };

    /**
     * Grid scroll callback. Below a 10 dp offset the tab container lies flat; beyond it, 1 dp of
     * elevation with a bounds outline draws a shadow. Elevation exists only from Lollipop, hence
     * the version check.
     */
    @Override
    public void onScrolled(int dx, int dy, int oldX, int oldY) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dy < DisplayUtils.dpToPxDefault(10)) {
                tabContainer.setElevation(0);
            } else {
                tabContainer.setElevation(DisplayUtils.dpToPxDefault(1));
                tabContainer.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            }
        }
    }
}
