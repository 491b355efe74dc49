/*
 * Shows incoming gift messages in a fixed number of stacked slots, merging repeats of the same
 * gift from the same sender into one item with a rising combo count, and retiring each item once
 * it has gone 1500 ms without being placed or stepped. Callers pass gifts to enqueueGift, which
 * files them into the GiftQueue's urgent, waiting or overflow list. A PlayHandler then drains that
 * queue through PLAY and DRAIN messages, posting the work to the UI thread, where showGift either
 * places a new item view or adds a combo step to one already showing. A single-thread scheduler
 * runs checkTimeouts every 400 ms to start exit animations. State is shared through each item
 * view's tag (a GiftMsg whose sortKey is the time it was last placed or stepped) and through the
 * gifts list, which holds one copy per shown gift.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.extra.GiftMsg;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.thread.BackgroundHandler;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.ui.gift.bean.GiftBean;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * The layout's children are FrameLayout slots built in onSizeChanged, and each slot holds the item
 * views placed into it; an enabled item view counts as showing and a disabled one is exiting.
 */
public class RewardLayout extends LinearLayout {

    public final String logTag = getClass().getSimpleName();

    // 禮物隊列
    private RewardLayout.GiftQueue queue;

    // 礼物view的绑定与动画
    private GiftAdapter<GiftMsg> adapter;

    // 单个礼物view的宽度
    private int itemWidth;
    // 单个礼物view的高度
    private int itemHeight;

    // 当前礼物view缺省layout文件id
    private int giftResId;
    // 单个礼物view在屏幕内可显示数量
    private int slotCount;
    // 當前正在顯示gift的列表
    private List<GiftMsg> gifts;

    /**
     * Runnable handed to the scheduler; each run forwards one tick to timeoutListener, which runs
     * checkTimeouts on the scheduler thread, not on the UI thread.
     */
    private RewardLayout.RefreshTask refreshTask;
    // 定時任務
    private ScheduledExecutorService scheduler;
    private RewardLayout.TimeoutListener timeoutListener;

    /**
     * Used only when the sender is not in the user cache, to look the sender up as a member of
     * this group for a name and avatar.
     */
    private long groupId;

    /**
     * 定时任务，检查每一个礼物的显示时间
     */
    public class RefreshTask implements Runnable {

        private RewardLayout.TimeoutListener callback;

        public RefreshTask(RewardLayout.TimeoutListener callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null callback turns the tick into a no-op.
            if (callback != null) {
                callback.onTick();
            }
        }
    }

    public interface TimeoutListener {

        /**
         * 定时器，检查队列中是否有超时的礼物存在
         */
        void onTick();
    }


    /**
     * 功能描述: 礼物队列
     */
    public class GiftQueue {

        /**
         * Normal-priority gifts, played in order after any urgent ones. The copy-on-write lists
         * let enqueue run on the caller's thread while the UI thread polls, without
         * ConcurrentModificationException.
         */
        private CopyOnWriteArrayList<GiftMsg> waitingGifts = new CopyOnWriteArrayList<>();

        /** 延后显示的礼物 */
        private CopyOnWriteArrayList<GiftMsg> overflowGifts = new CopyOnWriteArrayList<>();

        /**
         * Holds gifts enqueued with any position other than -1; pollNext and peekNext always take
         * from here before waitingGifts.
         */
        private CopyOnWriteArrayList<GiftMsg> urgentGifts = new CopyOnWriteArrayList<>();

        public GiftQueue() {
        }

        /**
         * Files one gift and restarts playback if the main lists were idle. wasEmpty is the
         * waiting size, or the urgent size when waiting is empty, taken before the add, so it is 0
         * only when both lists were empty; overflowGifts is not counted.
         */
        public void enqueue(int position, GiftMsg gift) throws Exception {
            if (gift == null) {
                return;
            }
            int wasEmpty = waitingGifts.size();
            if (wasEmpty == 0) {
                wasEmpty = urgentGifts.size();
            }
            if (position == -1) {
                // With overflow pending, a gift that matches the overflow head's gift and sender
                // joins overflow, behind its own kind. Otherwise it goes to waiting only while
                // waiting holds at most 5 entries and urgent is empty; e.g. with 6 already waiting
                // it goes to overflow.
                if (overflowGifts.size()>0){
                    GiftMsg last = overflowGifts.get(0);
                    if (last!=null&&last.giftId==gift.giftId&&last.senderId==gift.senderId){
                        overflowGifts.add(gift);
                    }else if (waitingGifts.size()<=5&&urgentGifts.size()<=  0){
                        waitingGifts.add(gift);
                    }else {
                        overflowGifts.add(gift);
                    }
                }else {
                    // With overflow empty, the same limits apply, and in addition the gift goes to
                    // overflow whenever exactly one item view is showing.
                    if (waitingGifts.size()<=5&&urgentGifts.size()<=  0&&getCurrentGiftCount()!=1){
                        waitingGifts.add(gift);
                    }else {
                        overflowGifts.add(gift);
                    }
                }
            } else {
                urgentGifts.add(gift);
            }
            // Pending PLAY and DRAIN messages are replaced by one PLAY 50 ms later, so the restart
            // does not stack on older timers.
            if (wasEmpty == 0) {
                handler.removeMessages(MSG_PLAY);
                handler.removeMessages(MSG_DRAIN);
                Message msg = handler.newMessage();
                msg.what = MSG_PLAY;
                handler.sendMessageDelayed(msg,50);
            }
        }

        /**
         * Follows the same filing rules as enqueue, but adds count references to the same GiftMsg
         * object in one call; e.g. count 3 appends that one object three times, and each later
         * poll drives one display step. A count of 0 or less adds nothing. In the branch after an
         * unmatched overflow head, urgent may hold one entry here instead of none.
         */
        public void enqueueMany(int position, GiftMsg gift, int count) throws Exception {
            if (gift == null) {
                return;
            }
            List<GiftMsg> giftDups=new ArrayList<>();
            for (int i = 0; i <count ; i++) {
                giftDups.add(gift);
            }
            int wasEmpty = waitingGifts.size();
            if (wasEmpty == 0) {
                wasEmpty = urgentGifts.size();
            }
            if (position == -1) {
                if (overflowGifts.size()>0){
                    GiftMsg last = overflowGifts.get(0);
                    if (last!=null&&last.giftId==gift.giftId&&last.senderId==gift.senderId){
                        overflowGifts.addAll(giftDups);
                    }else if (waitingGifts.size()<=5&&urgentGifts.size()<=  1){
                        waitingGifts.addAll(giftDups);
                    }else {
                        overflowGifts.addAll(giftDups);
                    }
                }else {
                    if (waitingGifts.size()<=5&&urgentGifts.size()<=  0&&getCurrentGiftCount()!=1){
                        waitingGifts.addAll(giftDups);
                    }else {
                        overflowGifts.addAll(giftDups);
                    }
                }
            } else {
                urgentGifts.addAll(giftDups);
            }
            if (wasEmpty == 0) {
                handler.removeMessages(MSG_PLAY);
                handler.removeMessages(MSG_DRAIN);
                Message msg = handler.newMessage();
                msg.what = MSG_PLAY;
                handler.sendMessageDelayed(msg,50);
            }
        }

        /**
         * Removes and returns the head of urgentGifts, else the head of waitingGifts, else null;
         * overflow is drained separately through pollOverflow.
         */
        public GiftMsg pollNext() {
            if (urgentGifts.size() > 0) {
                return urgentGifts.remove(0);
            } else {
                if (waitingGifts.size() > 0) {
                    return waitingGifts.remove(0);
                } else {
                    return null;
                }
            }
        }

        /**
         * Makes the same choice as pollNext without removing anything, so the play steps can
         * decide before they commit.
         */
        public GiftMsg peekNext() {
            if (urgentGifts.size() > 0) {
                return urgentGifts.get(0);
            } else {
                if (waitingGifts.size() > 0) {
                    return waitingGifts.get(0);
                } else {
                    return null;
                }
            }
        }

        /**
         * Returns the overflow head, or null when empty; removeOverflow peeks first and polls only
         * once it has decided to show that head.
         */
        public GiftMsg pollOverflow() {
            if (overflowGifts.size() > 0) {
                return overflowGifts.remove(0);
            } else {
                return null;
            }
        }

        public GiftMsg peekOverflow() {
            if (overflowGifts.size() > 0) {
                return overflowGifts.get(0);
            } else {
                return null;
            }
        }

    }

    /**
     * Binds and animates item views for showGift, placeGift and the exit paths. init installs the
     * one implementation and release nulls it; callers check for null before using it.
     */
    public interface GiftAdapter<T extends GiftMsg> {

        /**
         * Fills a freshly inflated item wrapper for a gift that is not yet showing and returns the
         * view to place.
         */
        View bindView(View view, T gift);

        /**
         * Applies one more combo step to the view already showing current; newOne is the incoming
         * duplicate.
         */
        View updateStackView(View view, T current, T newOne);

        AnimationSet createExitAnimation();

        void onGiftShown(View view);

        void onGiftRemoved(T gift);

        /**
         * Decides which messages merge into one slot and one gifts entry.
         */
        boolean isSameGift(T first, T second);

        /**
         * Supplies the instance kept in the gifts list and tagged on the view; a null result makes
         * showGift show nothing.
         */
        T copyGift(T gift);

    }

    /**
     * Reads no attributes, so slotCount and giftResId keep their default of 0.
     */
    public RewardLayout(Context context) {
        super(context);
        init();
    }

    public RewardLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Attribute index 0 is the item layout resource and index 1 is the slot count, which
        // defaults to 2 when unset.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RewardLayout);
        slotCount = typedArray.getInteger(1, 2);
        giftResId = typedArray.getResourceId(0, 0);
        init();
        typedArray.recycle();

    }

    public RewardLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RewardLayout);
        // Here the slot count is read as a dimension and truncated to int, with the same default
        // of 2.
        slotCount = (int)typedArray.getDimension(1, 2);
        giftResId = typedArray.getResourceId(0, 0);
        init();
        typedArray.recycle();
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    /**
     * Loads fonts/gift.ttf from assets on first use and keeps it in a static field on
     * FriendiumApplication, so every combo counter shares one Typeface instead of reloading the
     * asset on each bind.
     */
    public static Typeface getGifTypeface() {
        if (FriendiumApplication.currentTypeface == null) {
            FriendiumApplication.currentTypeface = Typeface.createFromAsset(AppEnv.getAppContext().getAssets(), "fonts/gift.ttf");
        }
        return FriendiumApplication.currentTypeface;
    }

    /**
     * Sizes the layout as one item wide and slotCount items tall, plus padding. Example: an item
     * 60 px tall, slotCount 2 and 10 px of total vertical padding give a wanted height of 130, and
     * an AT_MOST spec of 500 yields min(130, 500) = 130.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A new item view is inflated on every measure pass only to read its size; it is never
        // added to the layout.
        View childOne = getGiftView();
        measureChild(childOne, widthMeasureSpec, heightMeasureSpec);
        // The cast holds because getGiftView gives the wrapper LinearLayout.LayoutParams, which
        // extend MarginLayoutParams; those params are built from width and height alone, so these
        // margins add zero.
        MarginLayoutParams lp = (MarginLayoutParams) childOne.getLayoutParams();
        itemWidth = childOne.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
        itemHeight = childOne.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

        //获取控件宽度最大可用值，跟当前父控件给的大小进行比较
        int widthSize = itemWidth + getPaddingLeft() + getPaddingRight();
        int widthMySize = widthMeasureSpec;
        //获取控件高度最大可用值，跟当前父控件给的大小进行比较
        int heightSize = itemHeight * slotCount + getPaddingTop() + getPaddingBottom();
        int heightMySize = heightMeasureSpec;

        // The wrapper's layout width and height are copied from the inflated item; a value of -1
        // (MATCH_PARENT) makes the measure use the parent's spec size instead of the content size.
        int width = measureWidth(widthMySize, widthSize, childOne.getLayoutParams().width);
        int height = measureHeight(heightMySize, heightSize, childOne.getLayoutParams().height);
        setMeasuredDimension(width, height);
    }

    /**
     * Returns min(contentSize, specSize) only for AT_MOST with an item that is not MATCH_PARENT;
     * EXACTLY and UNSPECIFIED both return the spec size as given.
     */
    private int measureWidth(int measureSpec, int contentSize, int layoutSize) {
        //获取模式
        int specMode = MeasureSpec.getMode(measureSpec);
        //获取大小
        int specSize = MeasureSpec.getSize(measureSpec);
        int result;
        if (specMode == MeasureSpec.AT_MOST && layoutSize != -1) {
            result = Math.min(contentSize, specSize);
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * Applies the same rule as measureWidth to the height of the slot stack.
     */
    private int measureHeight(int measureSpec, int contentSize, int layoutSize) {
        //获取模式
        int specMode = MeasureSpec.getMode(measureSpec);
        //获取大小
        int specSize = MeasureSpec.getSize(measureSpec);

        int result;
        if (specMode == MeasureSpec.AT_MOST && layoutSize != -1) {
            result = Math.min(contentSize, specSize);
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * Points at the most recently created exit animation; each exit builds its own set, so this
     * field tracks only the latest one.
     */
    private AnimationSet exitAnimation = null;
    private PlayHandler handler;
    /**
     * True only while a posted play runnable runs on the UI thread. PlayHandler checks it on its
     * own thread and drops any PLAY or DRAIN message that arrives in that window; it is volatile
     * so that check sees the UI thread's writes.
     */
    private volatile boolean isPlaying = false;
    /**
     * Armed by checkTimeouts 1500 ms after the showing gifts time out and cancelled by showGift
     * whenever a gift is shown, so the refresh event fires only if no gift arrived in between.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new EventParams.RefreshEvent());
            FriendiumLog.warn("---小礼物卡槽空闲");
        }
    };

    /**
     * Builds the handler, the gifts list, the queue and the adapter, then starts the two loops:
     * timeout ticks every 400 ms and a first PLAY 400 ms out. The handler and queue exist before
     * the scheduler starts, so the first tick, which runs immediately, finds them set.
     */
    private void init() {
        handler = new PlayHandler();
        gifts = new ArrayList<>();

        timeoutListener = new TimeoutListener() {
            @Override
            public void onTick() {
                // ScheduledExecutorService suppresses further runs of a task that throws, so this
                // catch keeps the 400 ms timeout checks going.
                try {
                    checkTimeouts();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        refreshTask = new RefreshTask(timeoutListener);
        queue = new GiftQueue();
        adapter = new GiftAdapter<GiftMsg>() {

            @Override
            public View bindView(View view, GiftMsg gift) {
                // Binding resets the combo to 1 on the copy being shown, then picks the gift
                // picture and the sender details.
                MLDraweeView img = view.findViewById(R.id.iv_gift_img);

                MLDraweeView avatarView = view.findViewById(R.id.user_header);
                TextView numText = view.findViewById(R.id.tv_gift_amount);
                TextView senderNameView = view.findViewById(R.id.tv_user_name);
                numText.setTypeface(getGifTypeface());
                numText.setText("x" + 1);
                gift.comboCount = 1;

                // If a cover URL is present it is loaded stretched to fit; otherwise the gift's
                // localPath is loaded centered. With no gift details at all, the placeholder
                // drawable is shown.
                if (gift.gift != null) {
                    if (gift.gift.getCoverUrl() != null) {
                        img.setScaleType(ImageView.ScaleType.FIT_XY);
                        FrescoUtils.loadUrlOrResource(gift.gift.getCoverUrl(), R.drawable.gift_picker_small_ion, img);
                    } else {
                        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        FrescoUtils.loadUrlWithPlaceholder(gift.gift.localPath, R.drawable.gift_picker_small_ion, img);
                    }
                } else {
                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    img.setImageResource(R.drawable.gift_picker_small_ion);

                }

                // Sender lookup order: the user cache first, then the member of groupId, then the
                // name and icon carried on the message; within a member, an empty sortKey or
                // avatar falls back to the message's own fields.
                UserCache cache = UserCacheManager.getCached(gift.senderId);
                if (cache != null) {
                    StickerTextHelper.setStickerText(senderNameView, AppUtils.getDisplayName(cache));
                    FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(cache.getAvatar(), 0), R.drawable.all_avatar_user_default, avatarView);
                } else {
                    GroupMember member = GroupCacheManager.INSTANCE.getMember(groupId, gift.senderId);
                    if (null != member) { // 如果在群组中找到此成员, 以群成员的信息为准
                        if (TextUtils.isEmpty(member.getSortKey())) {
                            StickerTextHelper.setStickerText(senderNameView, StringUtils.emptyIfNull(gift.senderName));
                        } else {
                            StickerTextHelper.setStickerText(senderNameView, StringUtils.emptyIfNull(member.getSortKey()));
                        }
                        if (TextUtils.isEmpty(member.getAvatarUrlFromCache())) {
                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(gift.senderIcon, 0), R.drawable.all_avatar_user_default, avatarView);
                        } else {
                            FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(member.getAvatarUrlFromCache(), 0), R.drawable.all_avatar_user_default, avatarView);
                        }
                    } else {
                        StickerTextHelper.setStickerText(senderNameView, StringUtils.emptyIfNull(gift.senderName));
                        FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(gift.senderIcon, 0), R.drawable.all_avatar_user_default, avatarView);
                    }
                }

                return view;
            }

            @Override
            public View updateStackView(View view, GiftMsg gift, GiftMsg newGift) {
                TextView numText = view.findViewById(R.id.tv_gift_amount);
                // Advances comboCount by one on the shown copy and writes it as the x-count; e.g.
                // a copy at 2 becomes 3 and shows x3.
                int count = gift.comboCount + 1;
                numText.setText("x" + count);
                gift.comboCount = count;

                // For a GiftBean, findItemByCount picks a frame for the new count, and that
                // frame's image replaces the gift picture when it has a valid path; a null frame
                // or path leaves the current picture.
                if (gift.gift instanceof GiftBean) {
                    final GiftBean.GiftFrame frame = ((GiftBean) gift.gift).findItemByCount(count);
                    final String url = frame == null ? null : frame.getValidImagePath();
                    if (url != null) {
                        MLDraweeView img = view.findViewById(R.id.iv_gift_img);
                        FrescoUtils.loadUrlQuiet(url, img);

                    }
                }

                // Clearing first stops any view Animation on the counter before the 220 ms pulse
                // to 1.24 times its size and back.
                numText.clearAnimation();
                ObjectAnimator animatorX = ObjectAnimator.ofFloat(numText, "scaleX", 1, 1.24f, 1);
                ObjectAnimator animatorY = ObjectAnimator.ofFloat(numText, "scaleY", 1, 1.24f, 1);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(animatorX, animatorY);
                set.setInterpolator(new LinearInterpolator());
                set.setDuration(220);
                set.start();
                return view;
            }

            @Override
            public void onGiftShown(View view) {
                TextView numText = view.findViewById(R.id.tv_gift_amount);
                // Called after placeGift, whether or not a slot took the view; it shows x1 and
                // plays gift_item_in on the whole item.
                numText.setText("x" + 1);
                Animation showAnim = AnimationUtils.loadAnimation(
                        AppEnv.getAppContext(), R.anim.gift_item_in
                );
                numText.setVisibility(View.VISIBLE);
                view.startAnimation(showAnim);
            }

            @Override
            public void onGiftRemoved(GiftMsg gift) {
            }

            @Override
            public AnimationSet createExitAnimation() {
                // The cast requires gift_item_out to be defined as an animation set; a fresh
                // instance is loaded for each exit, so two items leaving together do not share one
                // animation.
                return (AnimationSet) AnimationUtils.loadAnimation(
                        AppEnv.getAppContext(), R.anim.gift_item_out
                );
            }

            @Override
            public boolean isSameGift(GiftMsg first, GiftMsg second) {
                // The gift id and sender id form the merge key; the queue's overflow check and
                // removeGiftView compare the same pair directly.
                return first.giftId == second.giftId && first.senderId == second.senderId;
            }

            @Override
            public GiftMsg copyGift(GiftMsg source) {
                GiftMsg gift = null;
                try {
                    // A clone failure is printed and yields null, which showGift treats as nothing
                    // shown.
                    gift = (GiftMsg) source.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return gift;
            }

        };

        // A single thread runs the timeout ticks, and a fixed-delay schedule starts each run only
        // after the previous one ends, so checkTimeouts never overlaps itself.
        scheduler = Executors.newScheduledThreadPool(1);
        // 启动定时器，用于检查礼物超时
        scheduleRefresh();

        startPlayback();
    }


    /**
     * Rebuilds slotCount empty FrameLayout slots, each as wide as the inner width and with an
     * equal share of the inner height; e.g. a measured height of 130 with 10 px of vertical
     * padding and 2 slots gives two 60 px slots. Any item views in the old slots are discarded
     * along with them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 初始化dispView  最多展示多少礼物实例
        if (getChildCount() != 0) {
            removeAllViews();
        }
        for (int i = 0; i < slotCount; i++) {
            FrameLayout child = new FrameLayout(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                    (getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) / slotCount
            );
            child.setLayoutParams(lp);
            addView(child);
        }
    }

    /**
     * Shows one polled gift on the UI thread and returns true when no enabled view with its key
     * was showing, so a new one was created; callers then wait 350 ms instead of 220 ms before the
     * next drain step. A gift whose key is already showing becomes a combo step; otherwise a copy
     * is placed, after one shown gift is evicted if all slots are taken.
     */
    private boolean showGift(GiftMsg gift) {

        if (adapter == null || gift == null) {
            return false;
        }

        // The gifts list holds one copy per gift and sender pair being shown, and reusing that
        // copy keeps its combo counter across steps.
        GiftMsg cache = null;
        for (GiftMsg tmp : gifts) {
            if (adapter.isSameGift(tmp, gift)) {
                cache = tmp;
                break;
            }
        }
        if (cache == null) {
            // 不存在则加入
            cache = adapter.copyGift(gift);
            if (cache == null){
                return false;
            }
            gifts.add(cache);

        }

        // Showing any gift cancels a pending idle refresh.
        handler.getHandler().removeCallbacks(hideRunnable);

        View view = this.findGiftView(cache);
        boolean newGenerated = view == null;
        if (view == null) {
            // When all slots are full, every enabled view's message is collected and sorted by
            // GiftMsg's natural order, and the first one exits. exitGiftView disables that view at
            // once, so placeGift can reuse its slot while the exit animation still plays.
            if (getCurrentGiftCount() > slotCount - 1) {
                List<GiftMsg> sortList = new ArrayList<>();
                for (int i = 0; i < getChildCount(); i++) {
                    ViewGroup viewGroup = (ViewGroup) getChildAt(i);
                    for (int j = 0; j < viewGroup.getChildCount(); j++) {
                        if (viewGroup.getChildAt(j).isEnabled()) {
                            GiftMsg tmp = (GiftMsg) viewGroup.getChildAt(j).getTag();
                            if (tmp != null) {
                                sortList.add(tmp);
                            }
                        }
                    }
                }
                if (sortList.size() > 0) {
                    Collections.sort(sortList);
                    View outView = findGiftView(sortList.get(0));
                    exitGiftView(outView);
                }
                placeGift(cache);
            } else {
                placeGift(cache);
            }
        } else {
            // 已在显示中，更新连击数
            if (view.isEnabled()) {
                GiftMsg exist = (GiftMsg) view.getTag();

                // The shown copy takes the incoming senderCount and then gets one combo step;
                // refreshing sortKey restarts its 1500 ms timeout, and the new key is copied onto
                // the slot's tag.
                exist.senderCount = gift.senderCount;
                view = adapter != null ? adapter.updateStackView(view, exist, gift) : view;
                exist.sortKey = System.currentTimeMillis();
                view.setTag(exist);
                ((ViewGroup)view.getParent()).setTag(exist.sortKey);
            }
        }

        return newGenerated;

    }

    /**
     * Inflates the item layout into a new FrameLayout wrapper whose LinearLayout params copy the
     * item's width and height; measuring and placeGift each get a fresh wrapper.
     */
    private View getGiftView() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        View child = LayoutInflater.from(getContext()).inflate(getGiftRes(), frameLayout, false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                child.getLayoutParams().width, child.getLayoutParams().height
        );
        frameLayout.setLayoutParams(lp);
        frameLayout.addView(child);
        return frameLayout;
    }

    /**
     * Binds a fresh wrapper to the gift and stamps sortKey with the current time for the timeout
     * check. It then marks the view enabled so that the view counts as showing. If placeGiftView
     * finds no free slot, the view stays unattached.
     */
    private void placeGift(GiftMsg gift) {
        View view = adapter != null ? adapter.bindView(getGiftView(), gift) : null;
        if (view == null) {
            return;
        }
        gift.sortKey = System.currentTimeMillis();
        view.setTag(gift);
        view.setEnabled(true);
        placeGiftView(view,gift);
        invalidate();
        if (adapter != null) {
            adapter.onGiftShown(view);
        }

    }

    /**
     * Disables the view at once so it stops counting as showing, reports it to onGiftRemoved, and
     * starts the exit animation on a later UI pass. When the animation ends, removal is posted
     * again instead of running inside the animation callback.
     */
    private void exitGiftView(final View view) {
        if (view != null) {
            view.setEnabled(false);
            if (adapter != null) {
                GiftMsg gift = (GiftMsg) view.getTag();
                adapter.onGiftRemoved(gift);
                final AnimationSet giftExitAnimation = adapter.createExitAnimation();
                exitAnimation = giftExitAnimation;
                // Fill-after keeps the item at the animation's final state until removeGiftView
                // detaches it.
                exitAnimation.setFillAfter(true);
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeGiftView(view);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                post(new Runnable() {
                    @Override
                    public void run() {
                        view.startAnimation(giftExitAnimation);
                    }
                });
            }
        }
    }

    /**
     * On the timeout path, exits the first enabled view in the given slot with the same animation
     * steps as exitGiftView, but without calling onGiftRemoved.
     */
    private void exitSlot(int slotIndex) {
        View view = findEnabledGift(slotIndex);
        if (view != null) {
            view.setEnabled(false);
            if (adapter != null) {
                final AnimationSet slotExitAnimation = adapter.createExitAnimation();
                exitAnimation = slotExitAnimation;
                exitAnimation.setFillAfter(true);
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeGiftView(view);
                            }
                        });
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                post(new Runnable() {
                    @Override
                    public void run() {
                        view.startAnimation(slotExitAnimation);
                    }
                });
            }
        }
    }

    /**
     * Detaches the view from whichever slot holds it and drops every gifts entry with the same
     * gift id and sender, so a later gift with that key starts over from a new copy at combo 1.
     */
    private void removeGiftView(final View view) {
        if (view == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            if (viewGroup.indexOfChild(view) >= 0) {
                // 从记录礼物的列表中删除当前的gift
                GiftMsg giftTmp = (GiftMsg) view.getTag();
                long giftId = giftTmp.giftId;
                long senderId = giftTmp.senderId;
                Iterator<GiftMsg> iterator = gifts.iterator();
                while (iterator.hasNext()) {
                    GiftMsg tmp = iterator.next();
                    if (tmp.giftId == giftId && tmp.senderId == senderId) {
                        iterator.remove();
                    }
                }

                viewGroup.removeView(view);
            }
        }
    }

    /**
     * Runs refreshTask at once and then 400 ms after each run ends. A scheduler that has been shut
     * down cannot accept tasks, so it is replaced.
     */
    private void scheduleRefresh() {

        if (!scheduler.isShutdown()) {
            scheduler.scheduleWithFixedDelay(refreshTask, 0, 400, TimeUnit.MILLISECONDS);
        } else {
            scheduler = Executors.newScheduledThreadPool(1);
            scheduler.scheduleWithFixedDelay(refreshTask, 0, 400, TimeUnit.MILLISECONDS);
        }

    }


    /**
     * Starts the drain loop with a PLAY message 400 ms out.
     */
    private void startPlayback() {
        scheduleNext();
    }



    /**
     * Find a gift in the slot that is currently being displayed and is enabled
     */
    private View findEnabledGift(int slotIndex) {
        // Find a gift in the slot that is currently being displayed.
        View giftView = null;
        // slotIndex must name an existing slot, since the child is cast and read without a null
        // check; the method returns null when the slot is empty or holds only exiting views.
        ViewGroup viewGroup = (ViewGroup) getChildAt(slotIndex);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).isEnabled()) {
                giftView = viewGroup.getChildAt(i);
                break;
            }
        }
        return giftView;
    }

    /**
     * Place the gift view into the first slot that is empty or only holds exiting views,
     * and tag that slot with the gift's sort key.
     */
    private void placeGiftView(View view, GiftMsg gift) {
        // Place the view in the first free spot
        for (int i = 0; i < getChildCount(); i++) {
            // A slot is free when it is empty or when all its children are disabled, meaning only
            // exiting views remain; the new view is then added beside them.
            ViewGroup viewGroup = (ViewGroup) getChildAt(i);

            if (viewGroup.getChildCount() == 0) {
                // Empty, add it here.
                viewGroup.addView(view);
                // The slot's tag holds the gift's sortKey, and showGift refreshes it on each combo
                // step.
                viewGroup.setTag(gift.sortKey);
                break;
            } else {
                // See if all children have disabled views
                boolean allGone = true;
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    if (viewGroup.getChildAt(j).isEnabled()) {
                        allGone = false;
                        break;
                    }
                }

                if (allGone) {
                    viewGroup.addView(view);
                    viewGroup.setTag(gift.sortKey);
                    return;
                }
            }
        }
    }

    /**
     * Returns the enabled item view whose tagged message matches the gift's key, scanning slots in
     * order. Exiting views are skipped, so a repeat of a gift that is leaving gets a new view.
     */
    private View findGiftView(GiftMsg gift) {
        if (adapter == null || gift == null) {
            return null;
        }
        for (int i = 0; i < this.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) this.getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                View child = viewGroup.getChildAt(j);
                if (child.isEnabled()) {
                    GiftMsg cachedGift = (GiftMsg) child.getTag();
                    if (cachedGift != null && adapter.isSameGift(cachedGift, gift)) {
                        return viewGroup.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts enabled item views across all slots; exiting views are left out, so a slot whose item
     * is mid-exit already counts as free.
     */
    private int getCurrentGiftCount() {
        int count = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) this.getChildAt(i);
            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                if (viewGroup.getChildAt(j).isEnabled()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Stops the timeout scheduler at once, drops all pending handler messages, and nulls the queue
     * and the adapter. enqueueGift and the play runnables already posted check the queue for null
     * and return.
     */
    public void release() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        if (handler != null) {
            handler.removeAllMessages();
            handler = null;
        }
        timeoutListener = null;
        refreshTask = null;
        queue = null;
        adapter = null;
    }

    /**
     * The item layout comes from the layout attribute; 0 means it was never set, and measuring or
     * placing a gift then throws.
     */
    private int getGiftRes() {
        if (giftResId == 0) {
            throw new NullPointerException("u should init gift item resource first");
        }
        return giftResId;
    }

    /**
     * Public entry point; any topIndex other than -1 sends the gift to the urgent list. A
     * senderCount below 1 is raised to 1 on the caller's message. For example, senderCount 3
     * enqueues three references to that message, which show as x1 and are then stepped to x2 and
     * x3.
     */
    public void enqueueGift(GiftMsg gift, int topIndex) {
        if (queue == null || gift == null) {
            return;
        }
        try {
            if (gift.senderCount <1){
                gift.senderCount=1;
            }
            if (gift.senderCount == 1) {
                queue.enqueue(topIndex, gift);
            } else {
                queue.enqueueMany(topIndex, gift, gift.senderCount);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查礼物显示是否超时，如果超过1500ms则将其更新成退出状态
     */
    private void checkTimeouts() {
        // Runs on the scheduler thread and only reads the view tree; the actual exits are posted
        // to the UI thread.
        int childCount = getChildCount();
        int busyCount = 0, timeoutCount = 0;
        for (int i = 0; i < childCount; i++) {
            // 每个卡槽的礼物容器
            final ViewGroup viewGroup = (ViewGroup) getChildAt(i);
            int subCount = viewGroup.getChildCount();
            if (subCount > 0) {
                // A slot counts as busy while it holds any child, including one that is still
                // exiting.
                busyCount++;
            }
            // 执行退场动画
            for (int p = 0; p < subCount; p++) {
                // 当前展示的礼物
                View child = viewGroup.getChildAt(p);
                if (child != null) {
                    GiftMsg gift = (GiftMsg) child.getTag();
                    if (gift != null && child.isEnabled()) {
                        // Times out 1500 ms after the last placement or combo step; e.g. a gift
                        // stamped at t=0 is caught by the first tick at or after t=1500, and since
                        // ticks run about 400 ms apart it can stay up to roughly 400 ms longer.
                        if (System.currentTimeMillis() - gift.sortKey >= 1500) {
                            timeoutCount++;
                            final int slotIndex = i;
                            // The slot index is captured instead of the view, so exitSlot exits
                            // whatever enabled view the slot holds when the runnable runs.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    exitSlot(slotIndex);
                                }
                            });
                        }
                    }
                }
            }
        }
        // The idle refresh is armed only when one busy slot has one timed-out gift, or two busy
        // slots have two; any other mix, such as two busy slots with one timed out, leaves the
        // timer alone. Re-arming replaces any pending run.
        if (busyCount == 1 && timeoutCount == 1 || (busyCount == 2 && timeoutCount == 2)) {
            handler.getHandler().removeCallbacks(hideRunnable);
            handler.getHandler().postDelayed(hideRunnable, 1500);
        }
    }


    /**
     * Handler message codes: PLAY runs playNext, and DRAIN and POST_PLAY both run playCurrent.
     */
    private static final int MSG_PLAY = 1;

    private static final int MSG_DRAIN = 2;

    private static final int MSG_POST_PLAY = 3;
    /**
     * Sends another PLAY after 400 ms without clearing the ones already pending; only enqueue
     * clears pending messages.
     */
    public void scheduleNext() {
        Message msg = handler.newMessage();
        msg.what = MSG_PLAY;
        handler.sendMessageDelayed(msg,400);
    }

    /**
     * Sends PLAY after the given delay; removeOverflow uses 220 ms to keep the overflow draining.
     */
    public void postPlay(long delay){
        Message msg = handler.newMessage();
        msg.what = MSG_PLAY;
        handler.sendMessageDelayed(msg,delay);
    }
    /**
     * Sends DRAIN after the given delay; the play steps pass 350 ms after placing a new view and
     * 220 ms after a combo step, the same length as the counter pulse.
     */
    public void postDrain(long delay){
        Message msg = handler.newMessage();
        msg.what = MSG_DRAIN;
        handler.sendMessageDelayed(msg,delay);
    }
    /**
     * Takes the play messages on the thread BackgroundHandler dispatches to and moves each step's
     * work onto the UI thread with View.post, because showGift and the slot scans read and change
     * views.
     */
    public  class PlayHandler extends BackgroundHandler {

        public PlayHandler(){
            super("GiftPlayHandler");
        }
        @Override
        protected void handleMessage2(Message msg) {
            switch (msg.what) {
                case MSG_PLAY:{
                    playNext();
                    break;
                }
                case MSG_DRAIN:{
                    playCurrent();
                    break;
                }
                case MSG_POST_PLAY:{
                    playCurrent();
                    break;
                }
            }
        }

        /**
         * Main drain step. With a free slot it shows the next queued gift and asks for a DRAIN if
         * more remain. With all slots full it only continues a gift that is already showing, as a
         * combo step; otherwise it rechecks in 400 ms and offers overflow a turn. With an empty
         * main queue it offers overflow a turn with a follow-up PLAY.
         */
        private void playNext(){
            try {
                if (!isPlaying){
                    RewardLayout.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (queue == null) {
                                return;
                            }
                            isPlaying = true;
                            GiftMsg next = queue.peekNext();
                            if (next != null) {
                                // count is taken before showing, so passing this check means at
                                // least one slot was free; e.g. with 2 slots and one gift showing,
                                // count 1 passes.
                                int count = getCurrentGiftCount();
                                if (count <= slotCount - 1) {
                                    boolean newGen = showGift(queue.pollNext());
                                    int idx=count+1;
                                    next = queue.peekNext();
                                    if (next!=null){
                                        postDrain(newGen?350:220);
                                        isPlaying = false;
                                        return;
                                    }
                                    // When the queue is empty at this point, next stays null and
                                    // the flow falls through to a single overflow attempt, with no
                                    // further PLAY or DRAIN sent from this step.
                                    if (idx<slotCount){
                                        next = queue.peekNext();
                                        if (next!=null){
                                            postDrain(newGen?350:220);
                                            isPlaying = false;
                                            return;
                                        }
                                    }
                                }
                                // next is non-null here only when all slots were full. A queued
                                // gift whose key is already showing merges as a combo step; any
                                // other gift waits for a timeout to free a slot, with a recheck
                                // after 400 ms.
                                if(next!=null){
                                    if (findGiftView(next)!=null){
                                        boolean newgen = showGift(queue.pollNext());
                                        postDrain(newgen?350:220);
                                    }else {
                                        scheduleNext();
                                        removeOverflow(false);
                                    }
                                }else {
                                    removeOverflow(false);
                                }
                            } else {
                                // With the main queue empty, overflow gets a turn; requirePostPlay
                                // keeps this loop polling every 220 ms while overflow holds gifts.
                                removeOverflow(true);
                            }
                            isPlaying = false;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Continuation step for DRAIN. It keeps feeding the next queued gift while that gift's key
         * is already showing, and otherwise falls back to a PLAY 400 ms later. It never places a
         * new view from the main queue itself, and it offers overflow one step on every run.
         */
        private void playCurrent(){
            try {
                if (!isPlaying){
                    RewardLayout.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (queue == null) {
                                return;
                            }
                            isPlaying = true;
                            GiftMsg next = queue.peekNext();
                            if (next != null) {
                                if (findGiftView(next)!=null){
                                    boolean newgen = showGift(queue.pollNext());
                                    postDrain(newgen?350:220);
                                }
                                else {
                                    scheduleNext();
                                }
                            } else {
                                scheduleNext();
                            }
                            removeOverflow(false);
                            isPlaying = false;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Shows the overflow head on the UI thread: when all slots are full only if it matches a
         * showing gift, otherwise without any check. A head that cannot be shown stays at the
         * front, so later overflow entries wait behind it.
         */
        private void removeOverflow(final boolean requirePostPlay){
            try {
                RewardLayout.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (queue == null) {
                            return;
                        }
                        GiftMsg overflow = queue.peekOverflow();
                        if (overflow!=null){
                            if (getCurrentGiftCount() > slotCount - 1){
                                if (findGiftView(overflow)!=null){
                                    showGift(queue.pollOverflow());
                                }
                            }else {
                                showGift(queue.pollOverflow());
                            }
                            // The follow-up PLAY is sent whenever overflow was non-empty, even if
                            // nothing was shown, so the empty-queue path retries every 220 ms
                            // until overflow empties.
                            if (requirePostPlay){
                                postPlay(220);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
