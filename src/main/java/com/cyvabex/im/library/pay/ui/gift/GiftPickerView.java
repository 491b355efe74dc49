/*
 * Builds the gift panel shown over a live room: it pages the available gifts, shows the diamond
 * balance, and turns repeated taps on one gift into a combo that is charged locally at once and
 * sent to the server in batches. Taps arrive through selectGift and sendGift, which update
 * comboCount, pendingCount and lastSendTime and queue delayed Handler messages. Message 0 sends
 * the batched count through PayPbHelper.giveGift, and message 1 gives the chat presenter the final
 * combo notice. Balance changes go out over EventBus and come back into this same view, which
 * registers in initView, so callers must call release when done.
 */
package com.cyvabex.im.library.pay.ui.gift;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.cyvabex.im.R;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.pay.GiftManager;
import com.cyvabex.im.library.pay.PayPbHelper;
import com.cyvabex.im.library.pay.WalletManager;
import com.cyvabex.im.library.pay.ui.gift.bean.Gift;
import com.cyvabex.im.library.pay.ui.wallet.WalletDiamondActivity;
import com.cyvabex.im.live.LiveBusinessManager;
import com.cyvabex.im.live.bean.LiveRoom;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 礼物面板
 */
public class GiftPickerView extends FrameLayout implements View.OnClickListener {

    private Context context;

    private View rootView, coinLayout;
    private ImageView giftImage;
    private TextView sendButton;
    private TextView coinText;
    private ViewPager pager;
    private GiftPagerAdapter adapter;
    private PageIndicator indicator;
    private ProgressBar progressBar;
    /**
     * Combo popup shown over the tapped gift; it is dismissed whenever the pager scrolls, the gift
     * list reloads or the panel hides.
     */
    private GiftPopup selector;

    /**
     * Last recharge dialog shown, kept so hide and release can dismiss it.
     */
    private Dialog dialog;

    private Gift selectedGift;
    /**
     * Time of the last accepted tap in milliseconds; a tap on the same gift within 1500 ms of it
     * continues the combo, and setting it to 0 forces the next tap to start a new one.
     */
    private long lastSendTime = 0;
    /**
     * Taps not yet sent to the server; sendSelectedGift reads it as the batch count and resets it
     * to 0.
     */
    private int comboCount = 0;
    private int pendingCount = 0;  // 尚未通知的连击数

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the view. Message 0
     * is queued at most once per batch, so it fires 1.5 s after the first tap, while message 1 is
     * moved back on every tap and so fires 1.5 s after the last one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:  // 连击1.5秒后发送礼物
                    sendSelectedGift();
                    break;
                case 1:  // 连击停止后通知礼物信息
                    if (msgPresenter != null) {
                        msgPresenter.sendGift(selectedGift, comboCount, true, pendingCount);
                    }
                    // Reset only after the final notice, so the next combo counts its unreported
                    // taps from zero.
                    pendingCount = 0;
                    break;
            }
        }
    };

    /**
     * Chat-side receiver of combo notices; it may be null, and each call site checks for that.
     */
    private ChatMessageLoader msgPresenter = null;


    public GiftPickerView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public GiftPickerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GiftPickerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setMsgPresenter(ChatMessageLoader presenter) {
        this.msgPresenter = presenter;
    }

    private void initView(Context context) {
        this.context = context;
        // Inflating into this view must come before the findViewById calls below, which search the
        // inflated children.
        inflate(context, R.layout.fragment_gift_picker, this);

        rootView = findViewById(R.id.gift_picker_root);
        pager = findViewById(R.id.gift_picker_viewpager);
        coinText = findViewById(R.id.gift_picker_bottom_coin);
        sendButton = findViewById(R.id.gift_picker_bottom_send);
        giftImage = findViewById(R.id.gift_picker_bottom_img);
        coinLayout = findViewById(R.id.gift_picker_bottom_coin_layout);
        progressBar = findViewById(R.id.gift_picker_bottom_progress);
        indicator = findViewById(R.id.gift_picker_bottom_indicator);

        coinLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        sendButton.setVisibility(GONE);

        // 余额
        coinText.setText(StringUtils.formatMillisAsSeconds(WalletManager.getInstance().getDiamonds()));

        adapter = new GiftPagerAdapter(getContext(), this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (selector != null) {
                    selector.dismiss();
                }
            }

            @Override
            public void onPageSelected(int position) {
                indicator.setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // 应用主题
        applyTheme();

        // 获取礼物列表，初始化礼物
        loadGifts(true);

        // 获取余额
        loadBalance();

        // 礼物连击
        selector = new GiftPopup(context, this);

        // Registration happens once per construction, so every instance needs a matching release
        // call or EventBus keeps a reference to it.
        registerEventBus();
    }

    /**
     * Loads the gift list off the main thread and applies it in onPostExecute on the main thread.
     * A null list leaves the current pages untouched, and needInit asks GiftManager to run
     * initGifts even in that case.
     */
    private void loadGifts(final boolean needInit) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, List<Gift>>() {

            @Override
            protected List<Gift> doInBackground(Object... params) {
                return GiftManager.getInstance().getAvailableGifts();
            }

            @Override
            protected void onPostExecute(List<Gift> gifts) {
                if (gifts != null) {
                    if (selector != null) {
                        selector.dismiss();
                    }
                    adapter.setGifts(gifts);
                    // Ceiling division by eight gives the page count, for example 17 gifts give
                    // (17 + 7) / 8 = 3 pages and 0 gifts give 0.
                    indicator.setPageCount((gifts.size() + 7) / 8);
                }
                if (needInit) {
                    GiftManager.getInstance().initGifts();
                }
            }

        });
    }

    /**
     * Requests credit from the server only when the cached balance is zero or less; a positive
     * cached value is trusted as it is.
     */
    private void loadBalance() {
        long remainCash = WalletManager.getInstance().getDiamonds();
        if (remainCash > 0) {
            return;
        }

        PayPbHelper.getCreditAsync();
    }

    public void show() {
        Animation animIn = AnimationUtils.loadAnimation(context, R.anim.activity_bottom_in);
        startAnimation(animIn);
        // The in-animation starts before the view becomes visible, so the panel slides in from its
        // first frame.
        setVisibility(VISIBLE);
    }

    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (selector != null) {
            selector.dismiss();
        }

        Animation animOut = AnimationUtils.loadAnimation(context, R.anim.activity_bottom_out);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the out-animation to end, so the panel stays visible while it
                // slides away.
                setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(animOut);
    }

    /**
     * When the user picks a different gift while taps are still unsent, the old combo is flushed
     * first. The unsent count goes to the server, lastSendTime is cleared so the new gift starts
     * fresh, and the pending message 1 is replaced by an immediate final notice. Message 0 may
     * still be queued, but it then finds comboCount at 0 and returns early.
     */
    public void selectGift(Gift gift, View view) {
        if (selectedGift != null && selectedGift.getGiftId() != gift.getGiftId() && comboCount > 0) {
            sendSelectedGift();
            lastSendTime = 0;
            handler.removeMessages(1);
            if (msgPresenter != null) {
                msgPresenter.sendGift(selectedGift, comboCount, true, pendingCount);
            }
            pendingCount = 0;
        }

        selectedGift = gift;

        sendButton.setBackgroundResource(R.drawable.round_rect_blue);

        // 弹出礼物连击界面
        selector.show(gift, view);
    }

    /**
     * Handles one tap on a gift. A tap on the same gift within 1.5 s of the last one adds to
     * comboCount and pendingCount; any other tap restarts both at 1. Each tap is refused with a
     * recharge dialog if the balance is below the price. For example, taps at 0 ms and 1000 ms
     * give comboCount 2, and message 0 at 1500 ms sends a count of 2.
     */
    public void sendGift(Gift gift) {
        if (gift == null) {
            return;
        }

        // 检查直播
        LiveRoom liveInfo = LiveBusinessManager.INSTANCE.getLiveInfo();
        if (liveInfo == null) {
            FriendiumLog.error("【GiftPickerView】onSendGift liveInfo = null");
            return;
        }

        long coins = WalletManager.getInstance().getDiamonds();
        if (selectedGift != null && selectedGift.getGiftId() == gift.getGiftId()
                && System.currentTimeMillis() - lastSendTime < 1500) {

            // 已在连击状态
            if (coins < gift.getPrice()) {
                // 余额不足
                showRechargeDialog();
                return;
            }
            // 同一礼物在连击状态
            comboCount++;
            pendingCount++;
        } else {
            if (coins < gift.getPrice()) {
                // 余额不足
                showRechargeDialog();
                return;
            }
            selectedGift = gift;

            // 不同礼物，重新开始计数
            comboCount = 1;
            pendingCount = 1;
        }
        // Updated only after the balance check passes, so a refused tap does not extend the combo
        // window.
        lastSendTime = System.currentTimeMillis();

        // 尚未计划发送时，1.5秒后送出礼物
        if (!handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0, 1500);
        }
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 1500);

        // 震动并通知礼物信息
        vibrate();

        if (msgPresenter != null) {
            // Non-final notice on every tap; message 1 sends the final one once taps stop.
            msgPresenter.sendGift(selectedGift, comboCount, false, pendingCount);
        }

        // 扣款
        long remain = coins - gift.getPrice();
        WalletManager.getInstance().setDiamonds(remain);
        EventBus.getDefault().post(new EventParams.PresenceEvent(remain));
    }

    /**
     * Sends the unsent combo count to the server in one call. It is reached from message 0, from a
     * send-button click and from selectGift.
     */
    private void sendSelectedGift() {
        if (selectedGift == null || comboCount <= 0) {
            FriendiumLog.error("【GiftPickerView】sendGift mSelectGift = null");
            return;
        }

        // 检查直播
        final LiveRoom liveInfo = LiveBusinessManager.INSTANCE.getLiveInfo();
        if (liveInfo == null) {
            FriendiumLog.error("【GiftPickerView】sendGift liveInfo = null");
            return;
        }

        // Count and gift are captured and comboCount is cleared before the background call, so
        // taps during the request start a new batch. The gift comes from GiftUtils.copyGift, so
        // the task never reads selectedGift, which later taps may replace.
        final int count = comboCount;
        final Gift gift = GiftUtils.copyGift(selectedGift);
        comboCount = 0;
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Integer>() {

            @Override
            protected Integer doInBackground(Object... params) {
                // 给主播送礼物
                return PayPbHelper.giveGift(gift.getGiftId(), count, liveInfo.getRoomIdText());
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(GONE);
                progressBar.setIndeterminate(true);
                sendButton.setText("");
                sendButton.setEnabled(false);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Unboxing fails if giveGift returned null.
                int status = integer;
                try {
                    progressBar.setVisibility(GONE);
                    progressBar.setIndeterminate(false);
                    // Restores the label and enables the button that onPreExecute cleared and
                    // disabled.
                    sendButton.setText(context.getString(R.string.UpperCase_send_button));
                    sendButton.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Replaces any earlier dialog reference with the new one; the positive button opens the
     * diamond wallet screen.
     */
    private void showRechargeDialog() {
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.recharge_title)
                .setMessage(R.string.recharge_tip_toast)
                .setPositiveButton(R.string.recharge_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(context, WalletDiamondActivity.class);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
        AppUtils.applyFontToDialog(dialog);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gift_picker_bottom_coin_layout:  // 充值
                Intent intent = new Intent(context, WalletDiamondActivity.class);
                context.startActivity(intent);
                break;
            case R.id.gift_picker_bottom_send:
                // A click on the send button sends the current combo at once instead of waiting
                // for message 0.
                sendSelectedGift();
                break;
        }
    }

    /**
     * Chooses the background and balance text colour once, at construction, from the night-mode
     * setting.
     */
    private void applyTheme() {
        if (ThemeUtils.isNightMode()) {
            rootView.setBackgroundResource(R.drawable.gift_picker_bg_night);
            coinText.setTextColor(Color.WHITE);
        } else {
            rootView.setBackgroundResource(R.drawable.gift_picker_bg);
            coinText.setTextColor(getResources().getColor(R.color.color_212121));
        }
    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Dismisses the dialog and popup, drops the presenter so later handler messages cannot notify
     * it, and unregisters from EventBus; the isRegistered check makes repeated calls harmless.
     */
    public void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (selector != null) {
            selector.dismiss();
        }
        msgPresenter = null;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void vibrate() {
        // A short 100 ms pulse is given per tap, and only when the device reports a vibrator.
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(100);
        }
    }

    /**
     * Runs on the main thread; the event's id field carries the new balance, as posted by sendGift
     * after a local deduction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.PresenceEvent event) {
        FriendiumLog.warn("【GiftPickerView】DiamondChangeEvent  event = " + (event == null ? "null" : event.id));

        try {
            if (event != null) {
                coinText.setText(StringUtils.formatMillisAsSeconds(event.id));
            }
        } catch (Exception e) {
            FriendiumLog.error("【GiftPickerView】DiamondChangeEvent  Exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reloads the gift list without calling initGifts again, since needInit is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ResetEvent event) {
        FriendiumLog.warn("【GiftPickerView】GiftDataEvent");

        if (event != null) {
            // 获取礼物列表
            loadGifts(false);
        }
    }
}
