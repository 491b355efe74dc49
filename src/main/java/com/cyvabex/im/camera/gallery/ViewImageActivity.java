/*
 * Shows a full-screen pager of images, GIFs and videos, filled from a chat conversation, a single
 * URL, a drawable resource or a discover post, and lets the user drag an item down to dismiss it.
 * Static starters put the source and the on-screen origin rectangles of the tapped view into the
 * intent. initData binds the views and starts the root background fully transparent, and
 * initListeners reads the extras and puts ViewImageAdapter into one source mode. Touch,
 * page-change, zoom and switch callbacks share the gesture fields, the title-bar and
 * original-button flags and one delayed-dismiss handler. Save actions copy media on AsyncTasks,
 * and video messages whose cover was regenerated are returned to the caller when the activity
 * exits.
 */
package com.cyvabex.im.camera.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.ImageViewPager;
import com.cyvabex.im.base.views.SketchGifImageView;
import com.cyvabex.im.base.views.SketchSampleImageView;
import com.cyvabex.im.base.views.VectorCompatTextView;
import com.cyvabex.im.base.views.VideoTextureView;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.camera.alpha.SwitchListener;
import com.cyvabex.im.camera.alpha.ZoomListener;
import com.cyvabex.im.chat.audio.AudioPlayHelper;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.chat.util.ChatMessageUtils;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.chat.util.FileUtils2;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.download.DownloadListener2;
import com.cyvabex.im.library.download.DownloadUtils;
import com.cyvabex.im.library.event.EventParams.ActionResultEvent;
import com.cyvabex.im.library.event.EventParams.ForwardEvent;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.ImageSourceCallback;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.live.ui.square.DiscoverSendActivity;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.bottle2.ChatDataStore;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own click, long-click, pager-touch, page-change, zoom and switch listener,
 * and it is passed to ViewImageAdapter as context and callback target. Most per-page work looks up
 * the current page view through imageAdapter.getView(imagePager.getCurrentItem()) and then finds
 * the image, GIF or video child by id.
 */
public class ViewImageActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, ViewPager.OnPageChangeListener, ZoomListener, SwitchListener {

    private ImageViewPager imagePager;
    private AppCompatImageView qrcodeButton;
    private AppCompatImageView saveButton;
    private ImageView forwardButton;
    private ImageView locationButton;
    private ImageView discoverButton;
    private AppCompatImageView closeVideoButton;
    private VectorCompatTextView originalTextView;
    private RelativeLayout titleBar;

    /**
     * Its background alpha holds the dimming level. It starts at 0 in initData and is changed by
     * onZoom, setBackgroundAlpha and updateBackgroundAlpha. onBackPressed reads it and only acts
     * once it reaches 255.
     */
    private View rootView; // 根视图

    private ViewImageAdapter imageAdapter;
    /**
     * Set only in onPageSelected. The click handlers, saveCurrentImage and onActivityResult read
     * it, while other helpers ask imagePager.getCurrentItem() directly, so both stay 0 until the
     * first page selection.
     */
    private int currentPosition;

    private BroadcastReceiver headsetReceiver;
    /**
     * Read from the intent. When true, the forward button stays hidden and regenerated video
     * covers are stored through ChatDataStore instead of ChatStore.
     */
    private boolean fromMeet;

    private DiscoverInfo discoverInfo;
    /**
     * With hasGroupInfo this gates the discover button in onPageSelected, and both must be true
     * for the button to appear.
     */
    private boolean isMyAccount;
    /**
     * Becomes true only for conversation type 1 whose cached group info exists with a group type
     * above 0.
     */
    private boolean hasGroupInfo;

    /**
     * Carries the conversation coordinates and playback flags to initListeners, which needs a
     * non-negative type, target and seq. Every starter uses request code 8808. A null activity
     * only produces a failure toast.
     */
    public static void startFromActivity(Activity activity, ArrayList<ViewPoint> rect, int ctype, long target, long seq,
                                         long cid, boolean isSlient, boolean fromMeet) {
        if (null == activity) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(activity, ViewImageActivity.class);
        intent.putExtra("extra_type", ctype);
        intent.putExtra("extra_target", target);
        intent.putExtra("extra_seq", seq);
        intent.putExtra("extra_cid", cid);
        intent.putExtra("extra_is_silence", isSlient);
        intent.putExtra("extra_from_meet", fromMeet);
        intent.putParcelableArrayListExtra("extra_viewpoint", rect);
        activity.startActivityForResult(intent, 8808);
    }

    /**
     * Same extras as startFromActivity, but it also rejects a fragment without an activity and
     * launches through the fragment's startActivityWithResult.
     */
    public static void startFromFragment(BaseFragment fragment, ArrayList<ViewPoint> rect, int ctype, long target,
            long seq, long cid, boolean isSlient, boolean fromMeet) {
        if (null == fragment || null == fragment.getActivity()) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ViewImageActivity.class);
        intent.putExtra("extra_type", ctype);
        intent.putExtra("extra_target", target);
        intent.putExtra("extra_seq", seq);
        intent.putExtra("extra_cid", cid);
        intent.putExtra("extra_is_silence", isSlient);
        intent.putExtra("extra_from_meet", fromMeet);
        intent.putParcelableArrayListExtra("extra_viewpoint", rect);
        fragment.startActivityWithResult(intent, 8808);
    }

    /**
     * The view must be non-null, and its screen bounds become the only origin point. For example,
     * a 200x100 view at screen position (40, 300) gives Rect(40, 300, 240, 400). initListeners
     * takes the URL branch when the URL is non-empty and no positive resource id is present.
     */
    public static void startWithUrl(Activity activity, View view, String url) {
        if (null == activity) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(activity, ViewImageActivity.class);
        intent.putExtra("extra_url", url);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        ArrayList<ViewPoint> pointList = new ArrayList<>();
        pointList.add(new ViewPoint(
                new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())));
        intent.putParcelableArrayListExtra("extra_viewpoint", pointList);
        activity.startActivityForResult(intent, 8808);
    }

    /**
     * The resource id is used only when it is above 0, because initListeners reads the extra with
     * a default of -1 and tests resId > 0 before every other source.
     */
    public static void startWithResource(Activity activity, View view, @DrawableRes int resId) {
        if (null == activity) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(activity, ViewImageActivity.class);
        intent.putExtra("extra_res_id", resId);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        ArrayList<ViewPoint> pointList = new ArrayList<>();
        pointList.add(new ViewPoint(
                new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())));
        intent.putParcelableArrayListExtra("extra_viewpoint", pointList);
        activity.startActivityForResult(intent, 8808);
    }

    /**
     * The discover info is picked up only when no resource id and no URL are present. That branch
     * hides the location and forward buttons and lets onBackPressed work before the background is
     * opaque.
     */
    public static void startFromFragmentWithDiscover(BaseFragment fragment, View view, DiscoverInfo info) {
        if (null == fragment) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), ViewImageActivity.class);
        intent.putExtra("extra_discover", info);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        ArrayList<ViewPoint> pointList = new ArrayList<>();
        pointList.add(new ViewPoint(
                new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())));
        intent.putParcelableArrayListExtra("extra_viewpoint", pointList);
        fragment.startActivityWithResult(intent, 8808);
    }

    /**
     * Activity variant of startFromFragmentWithDiscover, with the same single origin rectangle
     * built from the tapped view.
     */
    public static void startWithDiscover(Activity activity, View view, DiscoverInfo info) {
        if (null == activity) {
            ToastUtils.showShortToast(R.string.handle_failure);
            return;
        }
        Intent intent = new Intent(activity, ViewImageActivity.class);
        intent.putExtra("extra_discover", info);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        ArrayList<ViewPoint> pointList = new ArrayList<>();
        pointList.add(new ViewPoint(
                new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight())));
        intent.putParcelableArrayListExtra("extra_viewpoint", pointList);
        activity.startActivityForResult(intent, 8808);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The black status-bar colour is requested before super.onCreate. The headset receiver
        // registered after it is removed again in onDestroy.
        setStatusBarColorRes(R.color.black);
        super.onCreate(savedInstanceState);
        registerHeadsetReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, returning from the contact picker or the discover
        // sender hides the status bar again and keeps the bars transparent.
        ImmersionBar.with(this).transparentBar().hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_view_image);
    }

    @Override
    protected void initData() {
        // Stops any chat voice playback, so it does not overlap with video sound in the viewer.
        AudioPlayHelper.getInstance().pausePlay();

        // 获取控件
        rootView = findViewById(R.id.root_view);
        titleBar = (RelativeLayout) findViewById(R.id.view_image_title_bar);
        imagePager = (ImageViewPager) findViewById(R.id.view_image_pager);
        qrcodeButton = (AppCompatImageView) findViewById(R.id.view_image_qrcode);
        saveButton = (AppCompatImageView) findViewById(R.id.view_image_save);
        forwardButton = (ImageView) findViewById(R.id.view_image_forward);
        locationButton = (ImageView) findViewById(R.id.view_location);
        discoverButton = (ImageView) findViewById(R.id.view_discover);
        closeVideoButton = (AppCompatImageView) findViewById(R.id.img_close_video);
        originalTextView = (VectorCompatTextView) findViewById(R.id.view_image_original);

        // 绑定监听事件
        closeVideoButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        qrcodeButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        imagePager.setTouchListener(this);
        imagePager.addOnPageChangeListener(this);
        originalTextView.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        discoverButton.setOnClickListener(this);

        // 修改titlebar样式
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        // The bar grows by the status-bar height and is padded by the same amount, so its
        // background reaches under the hidden status bar while its buttons stay below it. For
        // example, a 48px bar with a 24px status bar becomes 72px tall with 24px of top padding.
        layoutParams.height += DisplayUtils.getStatusBarHeight();
        titleBar.setLayoutParams(layoutParams);
        titleBar.setPadding(0, DisplayUtils.getStatusBarHeight(), 0, 0);

        // 背景色
        rootView.getBackground().mutate().setAlpha(0);
    }

    @Override
    protected void initListeners() {
        // The sources are checked in this order: resource id, then URL, then discover info, then
        // conversation coordinates. Numeric extras default to -1 (type to 0), so missing
        // conversation extras fail the check below.
        Intent intent = getIntent();
        int type = intent.getIntExtra("extra_type", 0);
        long target = intent.getLongExtra("extra_target", -1);
        long seq = intent.getLongExtra("extra_seq", -1);
        long cid = intent.getLongExtra("extra_cid", -1);
        boolean isSlient = intent.getBooleanExtra("extra_is_silence", false);
        fromMeet = intent.getBooleanExtra("extra_from_meet", false);
        FriendiumLog.verbose("ViewImageActivity , [initData] isSilent :" + isSlient);
        // The silent flag is stored on the shared VideoPlayControl singleton, so it affects all
        // video views, and onDestroy resets it.
        VideoPlayControl.INSTANCE.setPlaySilent(isSlient);

        ArrayList<ViewPoint> rectList = intent.getParcelableArrayListExtra("extra_viewpoint");
        String url = intent.getStringExtra("extra_url");
        int resId = intent.getIntExtra("extra_res_id", -1);
        if (intent.hasExtra("extra_discover")) {
            discoverInfo = intent.getParcelableExtra("extra_discover");
        }

        // 大图查看
        if (resId > 0) {
            // The resource and URL branches show one placeholder item and hide forward, location
            // and close-video, since there is no chat message to forward or locate.
            imageAdapter = new ViewImageAdapter(this, imagePager, this, fromMeet);
            imageAdapter.setOriginPoints(rectList);
            imageAdapter.showResourcePlaceholder(resId);
            imagePager.setAdapter(imageAdapter);

            forwardButton.setVisibility(View.GONE);
            locationButton.setVisibility(View.GONE);
            closeVideoButton.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(url)) {
            imageAdapter = new ViewImageAdapter(this, imagePager, this, fromMeet);
            imageAdapter.setOriginPoints(rectList);
            imageAdapter.showUrlPlaceholder(url);
            imagePager.setAdapter(imageAdapter);

            forwardButton.setVisibility(View.GONE);
            locationButton.setVisibility(View.GONE);
            closeVideoButton.setVisibility(View.GONE);
        } else {
            imageAdapter = new ViewImageAdapter(this, imagePager, this, fromMeet);
            imageAdapter.setOriginPoints(rectList);
            imagePager.setAdapter(imageAdapter);

            if (discoverInfo != null) {
                locationButton.setVisibility(View.GONE);
                forwardButton.setVisibility(View.GONE);
                imageAdapter.showDiscoverInfo(discoverInfo);
            } else {
                // Any negative coordinate, such as a missing extra left at -1, shows the failure
                // toast and finishes the activity.
                if (type < 0 || target < 0 || seq < 0) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                    finish();
                }
                imageAdapter.init(type, target, seq, cid);
            }
        }

        if (fromMeet) {
            forwardButton.setVisibility(View.GONE);
        }

        // This depends on the static ChatMessageUtils.messageList being non-null. onPageSelected
        // recomputes the location button on every page change, so this only sets the state before
        // that runs.
        if (ChatMessageUtils.messageList != null)
            locationButton.setVisibility(View.GONE);

        isMyAccount = AccountManager3.getInstance().isWalletOpen();

        if (type == 1) {
            // The group lookup uses only the local cache, so a group not yet cached leaves
            // hasGroupInfo false and the discover button hidden.
            GroupInfo groupInfo = GroupCacheManager.INSTANCE.getCachedGroupInfo(target);
            if (groupInfo != null && groupInfo.getGroupType() > 0) {
                hasGroupInfo = true;
            }
        }
    }

    /**
     * 按钮监听
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // 关闭
            case R.id.view_image_back:
                startEndAction();
                break;
            // 图片单击
            case R.id.image_view:
            case R.id.view_image_gif:
                // A tap closes the viewer only for a message type that isMediaMessage accepts, and
                // not when the tap ends a drag-dismiss gesture, so releasing a drag does not also
                // count as a tap.
                if (isMediaMessage(null) && !isDragDismiss) { // 媒体消息
                    FriendiumLog.verbose("ViewImageActivity , [onClick] imageView or gifImageView...");
                    startEndAction();
                }
                break;
            case R.id.img_close_video:
                startEndAction();
                break;
            // 转发
            case R.id.view_image_forward:
                forwardCurrent();
                break;
            // 保存
            case R.id.view_image_save:
                saveCurrentImage();
                break;
            case R.id.view_image_original:
                showOriginalImage();
                break;
            case R.id.view_location: { // 定位跳转
                // Posts an ActionResultEvent with the message's sequence, conversation type and
                // target only when the sequence is non-zero. The viewer exits in every case,
                // including when no message is found.
                ChatMessage message = imageAdapter.getMessage(currentPosition);
                if (null != message && message.getSequence() != 0) {
                    EventBus.getDefault().post(new ActionResultEvent(message.getSequence(), message.getConversationType(), message.getTargetId(), fromMeet));
                }
                exitActivity();
            }
            break;
            case R.id.view_discover:
                // Builds the discover post from the message at currentPosition and opens the
                // sender screen on top of the viewer.
                DiscoverSendActivity.start(this, ChatMessageUtils.buildDiscoverInfo(imageAdapter.getMessage(currentPosition)));
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            // 大图长按
            case R.id.image_view:
            case R.id.view_image_gif:
                // Shows the title bar and restarts the 3000ms auto-hide. The pending MSG_DISMISS
                // is removed first, so repeated long presses keep only one timer.
                showTitleBar();
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 3000);
                break;
        }
        return true;
    }

    /**
     * The adapter can report on a page that is no longer current, so the position is checked here
     * and again after the 300ms delay, because the user may swipe away in between.
     */
    public void postSetOriginalInfo(final int position, final boolean isShow, final String text) {
        if (position != imagePager.getCurrentItem())
            return;
        if (isShow) {
            // 延时显示
            originalTextView.postDelayed(() -> setOriginalShowInfo(position, isShow, text), 300);
        } else {
            dismissOriginalButton();
        }
    }

    private void setOriginalShowInfo(int position, boolean isShow, String text) {
        if (position != imagePager.getCurrentItem())
            return;
        FriendiumLog.verbose("ViewImageActivity , [setOriginalShowInfo] isShow:" + isShow);
        showOriginalButton();
        // Tag 0 records that the original button should be visible. onMoveEnd reads it after a
        // drag to restore the button. hideProgress sets the tag to View.GONE, which makes
        // onMoveEnd keep the button hidden. onPageSelected clears it to null, which leaves the
        // button untouched.
        originalTextView.setTag(0);
        originalTextView.setText(text);
    }

    public void animateExit() {
        // Fades the whole root to transparent while shrinking it to 30% over 200ms, and only then
        // finishes, so the window transition is turned off in exitActivity.
        rootView.animate().alpha(0).scaleX(0.3f).scaleY(0.3f).setDuration(200)
                .setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        exitActivity();
                    }
                });
    }

    // 退出finish Activity
    public void exitActivity() {
        // The result has to be set before finish() so the caller receives the changed video
        // messages. A zero transition is used because the view animations already handled the
        // exit.
        setResultData();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Drawable.getAlpha exists from API 19 on, so the check is guarded. While the background
        // is still fading in or out (alpha not 255), back presses are ignored, except in discover
        // mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (rootView.getBackground().getAlpha() != 255 && null == discoverInfo)) {
            return;
        }
        startEndAction();
    }

    /**
     * 设置ResultData
     */
    private void setResultData() {
        // The intent stays null unless some video cover was regenerated. The list is copied into
        // an ArrayList because putParcelableArrayListExtra takes only that type.
        Intent intent = null;
        if (!savedVideoMessages.isEmpty()) {
            intent = new Intent();
            intent.putParcelableArrayListExtra("video_change", new ArrayList<>(savedVideoMessages));
        }
        finishWithResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The forward pick from forwardCurrent is recognised by the select_user_cache extra rather
        // than by request code. An empty or missing selection does nothing. Otherwise the message
        // at currentPosition is posted as a ForwardEvent for the chosen conversations.
        if (null != data && data.hasExtra("select_user_cache")) {
            List convList = data.getParcelableArrayListExtra("select_user_cache");
            FriendiumLog.debug("ViewImageActivity , onActivityResult   convList = " + (convList == null ? "null" : convList.size())
                    + "  mPosition = " + currentPosition);
            if (convList != null && !convList.isEmpty()) {
                ChatMessage message = imageAdapter.getMessage(currentPosition);
                if (null != message) {
                    EventBus.getDefault().post(new ForwardEvent(message, convList));
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A RuntimeException thrown while child views handle touches is logged and swallowed, and
        // the event is reported as handled (true) instead of crashing the viewer.
        boolean res = true;
        try {
            res = super.dispatchTouchEvent(ev);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * The touch state machine works like this: ACTION_DOWN sets DOWN, a second finger sets
     * POINTER_DOWN, and lifting it returns to DOWN. Move events count toward dragging only in
     * DOWN, so a pinch never turns into a dismiss drag.
     */
    private static final int TOUCH_ACTION_DOWN = 1;
    private static final int TOUCH_ACTION_POINTER_DOWN = 2;
    private static final int TOUCH_ACTION_NONE = 0;
    private float downRawX;
    private float downRawY;
    /**
     * The direction test uses this view-local y. The translation uses raw screen coordinates,
     * because the dragged view moves itself and its local coordinates would shift along with the
     * translation.
     */
    private float downY; // ACTION_DOWN 时的 Y，用于判定方向
    /**
     * 单次手势中是否已完成方向判定
     */
    private boolean directionDecided = false;
    /**
     * Reset at every ACTION_DOWN, together with the other gesture fields below.
     */
    private int touchState = TOUCH_ACTION_NONE;
    /**
     * 是否处于下拉退出的拖动中
     */
    private boolean isDragDismiss = false;
    /**
     * 滑动缓冲计数
     */
    private int moveCounter = 0;
    /**
     * 判定方向前需要收集的最小 move 事件数
     */
    private static final int MOVE_THRESHOLD = 5;
    /**
     * Makes the first onPageSelected call, made when the pager first shows its content, hide the
     * title bar instead of showing it.
     */
    private boolean isFirstSet = true;

    /**
     * ViewPager 处于 DRAGGING 状态时调用
     *
     * @param state
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        FriendiumLog.verbose("ViewImageActivity , [onPageScrollStateChanged] state:" + state);
        // Once the pager starts a horizontal swipe, the gesture is marked decided and not a
        // dismiss drag, and any translation is cleared. Later move events then leave the view in
        // place instead of starting a dismiss mid-swipe.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            moveCounter = MOVE_THRESHOLD; // 跳过滑动缓冲计数
            directionDecided = true; // 跳过方向判定，不会误判为下拉退出
            isDragDismiss = false; // ViewPager 滑动：不进下拉退出
            imagePager.setTranslationX(0);
            imagePager.setTranslationY(0);
        }
    }

    /**
     * Called on each dismiss-drag move: it hides the title bar and original button and lowers the
     * background alpha as the drag grows.
     */
    private void updateDragUi() {
        dismissTitleBar();
        dismissOriginalButton();
        updateBackgroundAlpha();
    }

    /**
     * Restores the dim level and the original button after a drag that did not dismiss. The button
     * comes back only if its tag is 0, as set by setOriginalShowInfo. Any other Integer tag hides
     * it, and a null tag leaves it as it is.
     */
    private void onMoveEnd() {
        FriendiumLog.verbose("ViewImageActivity , [setMoveEndState]");
        updateBackgroundAlpha();
        if (originalTextView.getTag() != null && originalTextView.getTag() instanceof Integer) {
            if ((int)originalTextView.getTag() == 0) {
                showOriginalButton();
            } else {
                dismissOriginalButton();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Always returns false except after a dismiss, so the pager and its zoomable children
        // still receive every event and this listener only observes and translates.
        switch (event.getActionMasked()) {
            // 多手指操作
            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = TOUCH_ACTION_POINTER_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchState = TOUCH_ACTION_DOWN;
                break;
            // 单手指操作
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downY = event.getY();
                isDragDismiss = false;
                directionDecided = false;
                moveCounter = 0;
                touchState = TOUCH_ACTION_DOWN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_ACTION_DOWN) {
                    if (moveCounter < MOVE_THRESHOLD) {
                        moveCounter++;
                    } else {
                        float dx = event.getRawX();
                        float dy = event.getRawY();
                        float currentY = event.getY();
                        if (!directionDecided) {
                            // The direction is decided once per gesture, after the threshold. The
                            // drag becomes a dismiss drag unless isSwipeBlocked says the current
                            // page needs the gesture. For example, a fitted image without a video
                            // is never blocked, so the dismiss drag starts whichever way the
                            // finger moves.
                            boolean isDownward = currentY - downY > 0;
                            isDragDismiss = !isSwipeBlocked(Math.abs(currentY - downY), isDownward);
                            directionDecided = true;
                            setMovingState(isDragDismiss);
                        }
                        if (isDragDismiss) {
                            // The view follows the finger by the raw delta from ACTION_DOWN. For
                            // example, going down at (100, 400) and moving to (130, 650) gives a
                            // translation of (30, 250). Interception is turned on here and off
                            // again on ACTION_UP.
                            imagePager.setInterceptTouchEvent(true);
                            view.setTranslationX(dx - (int) downRawX);
                            view.setTranslationY(dy - (int) downRawY);
                            updateDragUi();
                        } else {
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                float tranX = view.getTranslationX();
                float tranY = view.getTranslationY();
                FriendiumLog.verbose("ViewImageActivity , " + " tranX:" + tranX + " " + " tranY:" + tranY);

                // Dismisses only when the drag is mainly vertical, downward, and longer than
                // 100dp. For example, with a translation of (30, 250) and 100dp = 300px, the view
                // snaps back instead. The early return skips the reset, so the item stays where it
                // is while exiting.
                if (Math.abs(tranX) < Math.abs(tranY) && tranY > DisplayUtils.dpToPxDefault(100)) {
                    FriendiumLog.verbose("ViewImageActivity , " + " start end...");
                    startEndAction();
                    return false;
                }
                imagePager.setInterceptTouchEvent(false);
                FriendiumLog.verbose("ViewImageActivity , " + " reset Tranx trany");
                view.setTranslationX(0);
                view.setTranslationY(0);
                setMovingState(false);
                // onMoveEnd runs only after a real dismiss drag, so the UI for a plain tap or a
                // blocked gesture is left alone.
                if (isDragDismiss) {
                    onMoveEnd();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 手势滚动时更新背景透明度和视频封面背景
     */
    private void updateBackgroundAlpha() {
        // Fades the background in proportion to the downward drag of the pager. For example, a
        // pager 2000px tall translated by 500px gives 1 - 0.25 = 0.75, which is alpha 191. Upward
        // or zero translation keeps it at 255.
        float transAlpha = 1f;
        if (imagePager.getTranslationY() > 0) {
            transAlpha = 1 - (imagePager.getTranslationY() / imagePager.getMeasuredHeight());
        }
        rootView.getBackground().mutate().setAlpha((int) (255 * transAlpha));

        VideoTextureView videoView = getCurrentVideoView();
        if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
            // While any drag is under way, the video's own background is made transparent so the
            // dimmed root shows through. It is restored to opaque only at full alpha.
            videoView.setBgAlpha(transAlpha == 1 ? 0xFF : 0);
        }
    }

    /**
     * 判断当前状态是否应阻塞 viewpager 手势滚动
     */
    private boolean isSwipeBlocked(float diff, boolean isDownward) {
        // Returns true when the page should keep the gesture. That happens for a visible image
        // that is zoomed away from its fitted size, for one whose isScrolledToEdge reports true
        // for the drag direction, or for a visible video when the vertical distance is under 20px.
        // A missing pager, adapter or page view never blocks.
        if (imagePager == null || imageAdapter == null) return false;
        int pos = imagePager.getCurrentItem();
        View view = imageAdapter.getView(pos);
        if (view == null) {
            return false;
        }
        SketchSampleImageView imageView = view.findViewById(R.id.image_view);
        if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
            if (!imageView.isZoomFit())
                return true;
            if (imageView.isScrolledToEdge(isDownward)) {
                return true;
            }
        }
        VideoTextureView videoView = view.findViewById(R.id.view_image_video);
        return videoView != null && videoView.getVisibility() == View.VISIBLE && diff < 20;
    }

    /**
     * 通知当前页面 SketchImageView 切换移动状态
     *
     * @param isMoving
     */
    private void setMovingState(boolean isMoving) {
        // Forwards the drag state only to a visible image view on the current page. GIF and video
        // pages are not told.
        if (imagePager == null || imageAdapter == null) return;
        int pos = imagePager.getCurrentItem();
        View view = imageAdapter.getView(pos);
        if (view == null) return;
        SketchSampleImageView imageView = view.findViewById(R.id.image_view);
        if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
            imageView.setIsMoving(isMoving);
        }
    }

    /**
     * 点击查看原图
     */
    private void showOriginalImage() {
        // Uses the pager's current item instead of currentPosition. The per-chat preference set
        // afterwards makes saveCurrentImage save the original-size URL for this message from then
        // on.
        if (imagePager == null || imageAdapter == null) return;
        int position = imagePager.getCurrentItem();
        View itemView = imageAdapter.getView(position);
        ChatMessage mCurrentMessage  = imageAdapter.getDataItem(position);
        if (null == itemView || mCurrentMessage == null)
            return;
        SketchSampleImageView imageView = itemView.findViewById(R.id.image_view);
        loadOriginalImage(imageView, originalTextView, mCurrentMessage, false);
        PreferenceUtils.setUserBoolean("key_image_show_original_" + mCurrentMessage.getChatId(), true);
    }

    /**
     * 结束页面
     */
    private void startEndAction() {
        FriendiumLog.verbose("ViewImageActivity , [startEndAction]");
        // With no page views yet there is nothing to animate, so the activity finishes at once.
        // Otherwise the visible image, video or GIF child, checked in that order, handles the
        // exit, and the pager's translation animates back to zero over 200ms.
        if (imagePager == null || imageAdapter == null || imagePager.getChildCount() == 0) {
            finish();
            return;
        }
        int position = imagePager.getCurrentItem();
        View itemView = imageAdapter.getView(position);
        if (null != itemView) {
            SketchSampleImageView imageView = itemView.findViewById(R.id.image_view);
            SketchGifImageView gifImageView = itemView.findViewById(R.id.view_image_gif);
            VideoTextureView videoView = itemView.findViewById(R.id.view_image_video);
            if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                imageView.a();
            } else if (videoView != null && videoView.getVisibility() == View.VISIBLE) {
                videoView.checkAndExit();
            } else if (gifImageView != null && gifImageView.getVisibility() == View.VISIBLE) {
                gifImageView.checkAndExit();
            }
            imagePager.animate().translationX(0).translationY(0).setDuration(200);
        }
        dismissOriginalButton();
    }

    /**
     * Returns null when there is no adapter, no page view, or no video child with that id on the
     * current page.
     */
    private VideoTextureView getCurrentVideoView() {
        if (imagePager == null || imageAdapter == null) return null;
        int position = imagePager.getCurrentItem();
        View itemView = imageAdapter.getView(position);
        if (itemView != null) {
            return itemView.findViewById(R.id.view_image_video);
        }
        return null;
    }

    /**
     * 分页滑动时调用，position:当前页的位置
     */
    @Override
    public void onPageSelected(final int position) {
        FriendiumLog.verbose("ViewImageActivity , [onPageSelected] position:" + position + "  isFirstSet:" + isFirstSet);
        // currentPosition and the adapter's position are updated before anything else, so the
        // button handlers below and later clicks act on the new page.
        currentPosition = position;
        imageAdapter.setCurrentPosition(position);

        imagePager.setTranslationX(0);
        imagePager.setTranslationY(0);

        // After the first page, a page change shows the title bar. The
        // removeCallbacksAndMessages(null) below also drops the delayed original-button and zoom
        // posts queued on the handler, and then only media messages get a fresh 3000ms auto-hide.
        if (isFirstSet) {
            dismissTitleBar();
        } else {
            handler.removeMessages(100);
            showTitleBar();
        }
        isFirstSet = false;

        handler.removeCallbacksAndMessages(null);

        ChatMessage message = getCurrentMessage();
        // Media messages hide the close-video button and auto-hide the title bar. Every other
        // message, or no message, shows the close-video button and keeps the bar up.
        if (isMediaMessage(message)) {
            closeVideoButton.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(100, 3000);
        } else {
            closeVideoButton.setVisibility(View.VISIBLE);
        }

        // Despite the method name, this is true for messages with a lock type above 0, and for
        // those both save and forward are hidden.
        if (isReadyToDisplay(message)) {
            saveButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
        }

        // Location (and possibly discover) is offered only for a message with a positive sequence
        // and readState 0. Discover also needs isMyAccount and hasGroupInfo, and forward is hidden
        // again below when fromMeet is set.
        if (null != message && message.getSequence() > 0 && message.readState == 0) {
            if (isMyAccount && hasGroupInfo) {
                discoverButton.setVisibility(View.VISIBLE);
            } else {
                discoverButton.setVisibility(View.GONE);
            }
            locationButton.setVisibility(View.VISIBLE);
        } else {
            locationButton.setVisibility(View.GONE);
            discoverButton.setVisibility(View.GONE);
        }

        // 信息不允许转发
        if (fromMeet) {
            forwardButton.setVisibility(View.GONE);
        }

        // Clears the original-button memory, so a drag on the new page does not bring back the
        // previous page's button.
        originalTextView.setTag(null);
    }

    public ChatMessage getCurrentMessage() {
        if (imagePager == null || imageAdapter == null)
            return null;
        int position = imagePager.getCurrentItem();
        return imageAdapter.getDataItem(position);
    }

    /**
     * 是否是图片消息
     *
     * @param msg
     * @return
     */
    private boolean isMediaMessage(ChatMessage msg) {
        // Accepts exactly message types 2, -1001 and -1002, the types that saveCurrentImage
        // handles through ImageMsg. A null argument means the current page's message, and a
        // missing pager, adapter or message yields false.
        boolean pattern;
        if (imagePager == null || imageAdapter == null)
            return false;
        if (msg == null) {
            int position = imagePager.getCurrentItem();
            msg = imageAdapter.getDataItem(position);
        }
        if (null == msg)
            return false;
        else if (msg.getMessageType() == 2) {
            pattern = true;
        } else if (msg.getMessageType() == -1001 || msg.getMessageType() == -1002) {
            pattern = true;
        } else {
            pattern = false;
        }

        return pattern;
    }

    /**
     * 当前消息是否被锁定
     *
     * @param msg
     * @return
     */
    private boolean isReadyToDisplay(ChatMessage msg) {
        // True only when the pager, adapter and message all exist and the message's lock type is
        // above 0.
        return imagePager != null && imageAdapter != null && msg != null && msg.getMsgLockType() > 0;
    }

    /**
     * 保存当前图片
     */
    private void saveCurrentImage() {
        // 获取当前数据
        if (null == imageAdapter) {
            // The handling depends on message type. Type -1002 goes through the first check and
            // then matches nothing in the following chain, so exactly one save path runs for each
            // type. An absent extra stops silently without a toast.
            return;
        }
        ChatMessage message = imageAdapter.getMessage(currentPosition);
        if (null == message) {
            return;
        }
        // 显示本地图片直接保存
        if (message.getMessageType() == -1002) { // 本地资源
            ImageMsg extObj = (ImageMsg) message.getExtra();
            if (null == extObj) {
                return;
            }
            saveResourceImage(extObj.width);
        }

        if (message.getMessageType() == -1001) {
            ImageMsg extObj = (ImageMsg) message.getExtra();
            if (null == extObj) {
                return;
            }
            saveUrlImage(extObj.url);

        } else if (message.getMessageType() == 2) {
            ImageMsg extObj = (ImageMsg) message.getExtra();
            if (null == extObj) {
                return;
            }

            // The original-size URL (addImageSuffix with 2) is used only when the message is
            // marked original and the user opened the original for this chat id through
            // showOriginalImage. Otherwise the regular URL is saved.
            boolean isShow = PreferenceUtils.getUserBoolean("key_image_show_original_" + message.getChatId(), false);
            boolean isGif = !TextUtils.isEmpty(extObj.mimeType) && extObj.mimeType.startsWith("image/gif");
            FriendiumLog.debug("ViewImageActivity , saveTest  is_original = " + extObj.isOriginal + " , isShow = " + isShow + " , isGif = " + isGif);
            if (extObj.isOriginal && isShow) {
                saveImageMessage(AppUtils.addImageSuffix(extObj.url, 2), message);
            } else {
                saveImageMessage(extObj.url, message);
            }
        } else if (message.getMessageType() == 5) {

            String videoPath = MediaFileUtils.getVideoPath(message);
            if (null == videoPath) {
                return;
            }
            String newVideoName = MediaFileUtils.buildDownloadFileName(message);

            // 检查视频是否存在
            boolean isDownloading = AppEnv.getCacheManager().isActive("" + message.getChatId());
            File videoFile = new File(videoPath);
            if (isDownloading) {
                ToastUtils.showShortToast(R.string.wait_for_downloading);
            } else if (!videoFile.exists() || !videoFile.isFile()) {

                // The video file is missing locally, so a confirmation dialog shows the size from
                // the video extra formatted by FileUtils2. Confirming downloads the video, and
                // once it finishes the file is copied into the gallery.
                VideoMsg extObj = (VideoMsg) message.getExtra();
                if (null == extObj) {
                    return;
                }

                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip_title)
                        .setMessage(
                                String.format(Locale.US, getString(R.string.load_video_before_saving_toast),
                                        FileUtils2.formatFileSize(extObj.size)))
                        .setNegativeButton(R.string.cancel_button, null)
                        .setPositiveButton(R.string.download_button,
                                (dialog, which) -> saveVideoAfterDownload(message, videoPath, newVideoName, dialog, which))
                        .show();
            } else {
                saveVideoToGallery(message, videoPath, newVideoName);
            }
        }
    }

    /**
     * Needs the current page view to exist, because its video child receives the download through
     * loadAndPlayVideo. onComplete passes the downloaded path on, so the gallery copy uses the
     * real file even if it differs from videoPath.
     */
    private void saveVideoAfterDownload(ChatMessage message, String videoPath, String newVideoName, DialogInterface dialog, int which) {
        int position = imagePager.getCurrentItem();
        View itemView = imageAdapter.getView(position);
        VideoTextureView videoView = itemView.findViewById(R.id.view_image_video);

        imageAdapter.loadAndPlayVideo(videoView, message, videoPath, new DownloadListener2() {
            @Override
            public void onStart() {
                ToastUtils.showShortToast(R.string.save_image_failed);
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onFinish() {
                ToastUtils.showShortToast(R.string.save_image_failed);
            }

            // 下载完成
            @Override
            public void onComplete(String filePath) {
                saveVideoToGallery(message, filePath, newVideoName);
            }
        });
    }

    /**
     * The source must be an existing regular file. Otherwise a failure toast is shown and no
     * background work starts. The copy, media scan and optional cover creation all run on the
     * default pool, and only the toast runs back on the main thread.
     */
    private void saveVideoToGallery(ChatMessage message, String originPath, String newPath) {
        File originFile = new File(originPath);
        File newFile = new File(newPath);
        if (!originFile.exists() || !originFile.isFile()) {
            ToastUtils.showShortToast(R.string.save_image_failed);
        } else {
            AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Boolean>() {

                // 保存当前视频
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    MediaFileUtils.getAppDirectory();
                    try {
                        // result becomes true only if the copy finishes without an IOException. A
                        // failed copy skips the scan and cover steps and ends with the failure
                        // toast.
                        IOUtils.copyFile(originFile, newFile);
                        result = true;
                    } catch (IOException e) {
                    }

                    // 保存封面到本地
                    if (result) {
                        VideoMsg extObj = (VideoMsg) message.getExtra();
                        if (null == extObj) {
                            // A missing video extra makes the whole save report failure, even
                            // though the file was already copied.
                            return false;
                        }

                        MediaFileUtils.scanMediaFile(ViewImageActivity.this, newPath, false);

                        // A cover is generated only when the message has no cover URL and no
                        // existing local cover file. It is named after the video file name, or the
                        // chat id when that is empty, plus .jpg, and placed in the app directory.
                        if (TextUtils.isEmpty(extObj.coverUrl) && (TextUtils.isEmpty(extObj.coverLocalPath) || !new File(extObj.coverLocalPath).exists())) {
                            String coverFileName = !TextUtils.isEmpty(extObj.fileName) ? extObj.fileName : message.getChatId() + "";
                            coverFileName = coverFileName + ".jpg";
                            String coverSavePath = StoragePaths.openAppDir + coverFileName;
                            MediaFileUtils.getAppDirectory();
                            try { // 获取视频封面时可能因内存问题OOM
                                // Creating the thumbnail decodes video frames, which can run out
                                // of memory. The OutOfMemoryError catch below keeps that from
                                // ending the save, which has already succeeded.
                                Bitmap originVideo = ThumbnailUtils.createVideoThumbnail(newPath, MediaStore.Video.Thumbnails.MINI_KIND);
                                if (null != originVideo) {
                                    if (BitmapUtils.saveBitmap(originVideo, coverSavePath, Bitmap.CompressFormat.JPEG, 80)) {
                                        // The updated message is saved to the store that matches
                                        // fromMeet and recorded in savedVideoMessages, so
                                        // setResultData returns it to the caller. The bitmap is
                                        // recycled after saving, whether or not the write
                                        // succeeded.
                                        extObj.coverLocalPath = coverSavePath;
                                        message.setExtra(extObj);

                                        if (!fromMeet) {
                                            ChatStore.getInstance().updateMessage(message);
                                        } else {
                                            ChatDataStore.getInstance().updateMessage(message);
                                        }
                                        FriendiumLog.warn("---重设封面图");
                                        savedVideoMessages.add(message);
                                    }
                                    originVideo.recycle();
                                }
                            } catch (OutOfMemoryError outOfMemoryError) {
                                outOfMemoryError.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onSaveResult(result);
                }

                protected void onSaveResult(boolean result) {
                    if (result) { // 保存成功
                        ToastUtils.showFreshText(getResources().getString(R.string.save_video_succeeded) + newFile.getParent());
                    } else { // 保存失败
                        ToastUtils.showFreshToast(R.string.save_image_failed);
                    }
                }
            });
        }
    }

    /**
     * 保存本地资源图片
     *
     * @param resId
     */
    private void saveResourceImage(@DrawableRes final int resId) {
        // Runs on the serial pool, so image saves happen one at a time. The file is named with the
        // current millisecond time plus .jpg, and a device check in AppUtils picks picturesDir or
        // openAppDir as its folder.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, Boolean>() {

            File saveFile;

            // 保存当前图片
            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = true;
                String fileName = System.currentTimeMillis() + ".jpg";
                String savePath =
                        (AppUtils.isXiaomi() ? StoragePaths.picturesDir : StoragePaths.openAppDir) + fileName;
                saveFile = new File(savePath);

                MediaFileUtils.getAppDirectory();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
                if (null != bitmap && !bitmap.isRecycled()) {
                    // 保存失败
                    if (!BitmapUtils.saveBitmapToPath(bitmap, savePath)) {
                        result = false;
                    }
                }

                // Only a successful write is scanned, so it appears in the system gallery. The
                // success toast appends the folder path of the saved file.
                if (result) {
                    // 扫描保存的图片
                    MediaFileUtils.scanMediaFile(ViewImageActivity.this, savePath, false);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveResult(result);
            }

            protected void onSaveResult(boolean result) {
                if (result) { // 保存成功
                    ToastUtils.showFreshText(getResources().getString(R.string.save_image_succeeded) + saveFile.getParent());
                } else { // 保存失败
                    ToastUtils.showFreshToast(R.string.save_image_failed);
                }
            }
        });
    }

    /**
     * 保存网络图片
     *
     * @param imgUrl
     */
    private void saveUrlImage(String imgUrl) {
        // Reuses the image pipeline's disk-cache file when one exists and copies it, so no network
        // request is made. Otherwise the URL is downloaded straight into the timestamped target
        // file.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, Boolean>() {

            File saveFile;

            // 保存当前图片
            @Override
            protected Boolean doInBackground(Void... params) {

                boolean result = true;
                String fileName = System.currentTimeMillis() + ".jpg";
                String savePath =
                        (AppUtils.isXiaomi() ? StoragePaths.picturesDir : StoragePaths.openAppDir) + fileName;
                saveFile = new File(savePath);

                MediaFileUtils.getAppDirectory();
                File cacheFile = FrescoUtils.getCachedFile(imgUrl);
                if (null != cacheFile && cacheFile.exists()) {
                    try {
                        IOUtils.copyFile(cacheFile, saveFile);
                    } catch (IOException e) {
                        result = false;
                    }
                } else {
                    result = DownloadUtils.downloadFile(imgUrl, saveFile);
                }

                if (result) {
                    // 扫描保存的图片
                    MediaFileUtils.scanMediaFile(ViewImageActivity.this, savePath, false);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveResult(result);
            }

            protected void onSaveResult(boolean result) {
                if (result) { // 保存成功
                    ToastUtils.showFreshText(getResources().getString(R.string.save_image_succeeded) + saveFile.getParent());
                } else { // 保存失败
                    ToastUtils.showFreshToast(R.string.save_image_failed);
                }
            }
        });
    }


    /**
     * 保存图片消息
     *
     * @param fileUrl
     */
    private void saveImageMessage(String fileUrl, ChatMessage chatMessage) {
        // Saves a chat image on the serial pool. It copies from the message's local file first,
        // then from the pipeline cache for fileUrl, and only as a last resort downloads fileUrl.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, Boolean>() {

            File saveFile;

            // 保存当前图片
            @Override
            protected Boolean doInBackground(Void... params) {

                ImageMsg extObj = (ImageMsg) chatMessage.getExtra();
                if (null == extObj) {
                    return false;
                }

                boolean result = true;

                String fileName = extObj.fileName;
                String localPath = extObj.localPath;
                // A name with an extension keeps that extension and adds the chat id and time. For
                // example, photo.png for chat 42 becomes the sanitized photo followed by
                // _42_<millis>.png. A name without a dot, or an empty name, becomes
                // <chatId>_<millis>.jpg.
                if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
                    int index = fileName.lastIndexOf(".");
                    String type = fileName.substring(index + 1);
                    String name = fileName.substring(0, index);
                    fileName = name == null ? "" : MediaFileUtils.sanitizeFileName(name);
                    fileName = fileName + "_" + chatMessage.getChatId() + "_" + System.currentTimeMillis() + "." + type;
                } else {
                    fileName = chatMessage.getChatId() + "_" + System.currentTimeMillis() + ".jpg";
                }

                FriendiumLog.warn("----cid = " + chatMessage.getChatId() + ",fileName=" + fileName);

                String savePath =
                        (AppUtils.isXiaomi() ? StoragePaths.picturesDir : StoragePaths.openAppDir) + fileName;
                saveFile = new File(savePath);

                MediaFileUtils.getAppDirectory();
                File cacheFile = FrescoUtils.getCachedFile(fileUrl);
                // The local file wins even when a cached copy of fileUrl exists, so a saved
                // original comes from the sender's local file when it is still present.
                if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
                    try {
                        IOUtils.copyFile(new File(localPath), saveFile);
                    } catch (IOException e) {
                        result = false;
                    }
                } else if (null != cacheFile && cacheFile.exists()) {
                    try {
                        IOUtils.copyFile(cacheFile, saveFile);
                    } catch (IOException e) {
                        result = false;
                    }
                } else {
                    result = DownloadUtils.downloadFile(fileUrl, saveFile);
                }

                if (result) {
                    // 扫描保存的图片
                    MediaFileUtils.scanMediaFile(ViewImageActivity.this, savePath, false);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onSaveResult(result);
            }

            protected void onSaveResult(boolean result) {
                if (result) { // 保存成功
                    ToastUtils.showFreshText(getResources().getString(R.string.save_image_succeeded) + saveFile.getParent());
                } else { // 保存失败
                    ToastUtils.showFreshToast(R.string.save_image_failed);
                }
            }
        });
    }

    /**
     * 加载原图
     */
    private void loadOriginalImage(SketchSampleImageView imageView, TextView progressView, ChatMessage message, boolean isSave) {
        // Ignores messages whose extra is not an ImageMsg. The original is loaded from the URL
        // with addImageSuffix(url, 2), and the file name is built the same way for saving when
        // isSave is true.
        ExtMessage extra = message.getExtra();

        if (!(extra instanceof ImageMsg)) {
            return;
        }
        ImageMsg msgObj = (ImageMsg) extra;

        // 原图地址
        String url = msgObj.url;
        String fileUrl = AppUtils.addImageSuffix(url, 2);

        // 保存地址
        String fileName = msgObj.fileName;
        // Both parts of the name are sanitized around the last dot, so a.b.jpg becomes a sanitized
        // a.b plus .jpg. A name without a dot is sanitized whole, and an empty name falls back to
        // <chatId>.jpg.
        if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
            int index = fileName.lastIndexOf(".");
            String type = MediaFileUtils.sanitizeFileName(fileName.substring(index + 1));
            String name = MediaFileUtils.sanitizeFileName(fileName.substring(0, index));
            fileName = name + "." + type;
        } else if (!TextUtils.isEmpty(fileName)) {
            fileName = MediaFileUtils.sanitizeFileName(fileName);
        }
        fileName = TextUtils.isEmpty(fileName) ? message.getChatId() + ".jpg" : fileName;

        String savePath =
                (AppUtils.isXiaomi() ? StoragePaths.picturesDir : StoragePaths.openAppDir) + fileName;
        MediaFileUtils.getAppDirectory();

        FriendiumLog.debug("ViewImageActivity , downloadOriginalImage   url = " + url + "   originalUrl = " + fileUrl);
        // 图片缓存路径
        String cacheFilePath = StoragePaths.imageCacheDir + message.getChatId() + ".jpg";
        File cacheFile = new File(cacheFilePath);
        if (cacheFile.exists() && cacheFile.isFile()) {
            imageView.bindFile(cacheFile);
            if (isSave) {
                try {
                    IOUtils.copyFile(cacheFile, new File(savePath));
                    MediaFileUtils.scanMediaFile(this, savePath, false);
                    ToastUtils.showFreshToast(R.string.save_image_succeeded);
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showFreshToast(R.string.save_image_failed);
                }
            }
            return;
        }

        // The progress text starts at 0% before the fetch. The callbacks update it through
        // progressView.post, so the changes run on the UI thread.
        progressView.setText("0%");
        progressView.setVisibility(View.VISIBLE);
        FrescoUtils.fetchToDiskCache(fileUrl, new ImageSourceCallback() {

            // 加载图片文件
            @Override
            public void onFileReady(File file) {
                // The progress text is hidden whether or not a file came back. Only an existing
                // file is bound, and it is also copied and scanned when isSave is true.
                progressView.post(() -> hideProgress(progressView));
                if (null != file && file.exists()) {
                    imageView.bindFile(file);
                    if (isSave) {
                        try {
                            IOUtils.copyFile(file, new File(savePath));
                            MediaFileUtils.scanMediaFile(ViewImageActivity.this, savePath, false);
                            ToastUtils.showFreshToast(R.string.save_image_succeeded);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ToastUtils.showFreshToast(R.string.save_image_failed);
                        }
                    }
                }
            }

            private void hideProgress(TextView progressView) {
                progressView.setVisibility(View.GONE);
                // Tagging the text view with View.GONE tells onMoveEnd to keep the original button
                // hidden after a later drag, now that the original is loaded.
                progressView.setTag(View.GONE);
            }

            // 进度回调
            @Override
            public void onProgress(int progress) {
                progressView.post(() -> {
                    setProgressText(progressView, progress);
                });
            }

            private void setProgressText(TextView progressView, int progress) {
                progressView.setText(progress + "%");
                progressView.setVisibility(View.VISIBLE);
            }

            // 显示重试
            @Override
            public void onPathReady(String filePath) {
                // When the image pipeline reports a path here, the text view is turned into a
                // visible retry label.
                progressView.setText(R.string.retry);
                progressView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 转发
     */
    private void forwardCurrent() {
        // Opens the contact picker with select type 3 and request code 1101. onActivityResult
        // recognises the reply by its select_user_cache extra.
        Intent intent = new Intent(this, ContactSelectActivity.class);
        intent.putExtra("select_type", 3);
        intent.putExtra("select_title", getResources().getString(R.string.wall_menu_forward));
        startActivityForResult(intent, 1101);
    }

    @Override
    protected void onDestroy() {
        // The adapter is detached from the pager before it is released and nulled, so the pager
        // does not call into a released adapter. The headset receiver and the shared silent flag
        // are undone after super.onDestroy.
        imagePager.setAdapter(null);
        imageAdapter.release();
        imageAdapter = null;
        super.onDestroy();
        unregisterHeadsetReceiver();
        VideoPlayControl.INSTANCE.resetPlaySilent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen records the current video position and then pauses the video.
        pauseVideo();
    }

    /**
     * Acts only on the current page. The pause time is saved before pausing, so playback can later
     * continue from the same point.
     */
    private void pauseVideo() {
        int position = imagePager.getCurrentItem();
        View itemView = imageAdapter.getView(position);
        if (null != itemView) {
            VideoTextureView videoView = itemView.findViewById(R.id.view_image_video);
            if (null != videoView) {
                videoView.savePauseTime();
                videoView.pausePlay();
            }
        }
    }

    private void registerHeadsetReceiver() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // For ACTION_HEADSET_PLUG, a state of 0 means the headset was removed. The current
                // video is then paused so it does not continue through the speaker. Broadcasts
                // without a state extra are ignored.
                if (action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
                    if (intent.hasExtra("state")) {
                        int state = intent.getIntExtra("state", 0);
                        if (state == 0) {
                            pauseVideo();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilter);
    }

    private void unregisterHeadsetReceiver() {
        if (null != headsetReceiver) {
            unregisterReceiver(headsetReceiver);
        }
    }

    // 用户点击标志位 -- 禁止显示、隐藏titleBar/原图按钮
    private boolean titleBarDismissEnabled = true;
    private boolean originalDismissEnabled = true;

    /**
     * Equal to the literal 100 used with handler elsewhere in the activity, so those calls and
     * this constant refer to the same auto-hide message.
     */
    private static final int MSG_DISMISS = 100;
    /**
     * Filled from the background save task and read on the main thread in setResultData. A
     * CopyOnWriteArrayList lets both threads use it without extra locking.
     */
    public CopyOnWriteArrayList<ChatMessage> savedVideoMessages = new CopyOnWriteArrayList<>();

    /**
     * 显示titleBar
     */
    private void showTitleBar() {
        FriendiumLog.verbose("ViewImageActivity , [showTitleBar]");
        titleBarDismissEnabled = false;
        // An already visible bar only has its pending hide cancelled through the flag. A hidden
        // bar is made visible and faded to full opacity over 200ms.
        if (titleBar.getVisibility() == View.VISIBLE) {
            return;
        }
        titleBar.clearAnimation();
        titleBar.animate().alpha(1).setDuration(200);
        titleBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏titleBar
     */
    private void dismissTitleBar() {
        FriendiumLog.verbose("ViewImageActivity , [dismissTitleBar]");
        titleBarDismissEnabled = true;
        // A bar that is already gone keeps the flag set and returns. Otherwise it fades out, and
        // is set to GONE only if no show came in during the fade.
        if (titleBar.getVisibility() == View.GONE) {
            return;
        }
        titleBar.clearAnimation();
        titleBar.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FriendiumLog.verbose("ViewImageActivity , " + "[dismissTitleBar] [onAnimationEnd] mFlagIsTitleBarDismissEnable:" + titleBarDismissEnabled);
                super.onAnimationEnd(animation);
                if (titleBarDismissEnabled) {
                    titleBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 显示原图按钮
     */
    private void showOriginalButton() {
        // Works like showTitleBar for the original-size button: the flag blocks any fade-out still
        // under way from hiding it.
        originalDismissEnabled = false;
        if (originalTextView.getVisibility() == View.VISIBLE) {
            return;
        }
        originalTextView.clearAnimation();
        originalTextView.animate().alpha(1).setDuration(200);
        originalTextView.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏原图按钮
     */
    private void dismissOriginalButton() {
        // Works like dismissTitleBar for the original-size button: it is set to GONE only if
        // showOriginalButton is not called before the fade ends.
        originalDismissEnabled = true;
        if (originalTextView.getVisibility() == View.GONE) {
            return;
        }
        originalTextView.clearAnimation();
        originalTextView.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (originalDismissEnabled) {
                    originalTextView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 状态改变时标题栏的显示状态
     *
     * @param show
     */
    @Override
    public void onSwitch(boolean show) {
        // Media messages ignore these show or hide requests, because onPageSelected and the long
        // press already drive their title bar with the timed auto-hide.
        FriendiumLog.verbose("ViewImageActivity , [onStateChange] show:" + show);
        // 媒体消息不变效果
        if (isMediaMessage(null)) {
            return;
        }

        if (show)
            showTitleBar();
        else
            dismissTitleBar();
    }

    /**
     * 设置背景的透明度
     */
    public void setBackgroundAlpha(int alpha) {
        // The value is used directly as the drawable alpha, in the range 0 to 255, with 255
        // meaning fully opaque. onBackPressed waits for that value.
        rootView.getBackground().mutate().setAlpha(alpha);
    }

    /**
     * 根据图片透明度范围改变显示状态
     *
     * @param scale
     * @param ended
     */
    @Override
    public void onZoom(float scale, boolean ended) {
        // The zoom scale is mapped to background alpha with truncation. For example, a scale of
        // 0.6 gives 153, and 0.999 gives 254, which still hides the bar. Only a gesture that ends
        // at exactly 255 shows the title bar again, 100ms later.
        int alpha = (int) (scale * 255);
        if (ended) {
            if (alpha == 255) {
                FriendiumLog.verbose("ViewImageActivity , [onAlphaChange] start to show titlebar");
                titleBar.postDelayed(() -> showTitleBarNow(), 100);
            } else {
                dismissTitleBar();
            }

        } else {
            dismissTitleBar();
        }

        FriendiumLog.verbose("ViewImageActivity , [onAlphaChange] alpha:" + alpha);
        rootView.getBackground().mutate().setAlpha(alpha);
    }

    private void showTitleBarNow() {
        showTitleBar();
    }

    /**
     * Created on the main thread with the no-argument constructor, so the delayed title-bar
     * dismissal runs on the UI thread. Every other message code is ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DISMISS) {
                dismissTitleBar();
            }
        }
    };

    /**
     * Required by ViewPager.OnPageChangeListener. Page-change work happens in onPageSelected and
     * onPageScrollStateChanged instead.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
}
