/*
 * Shows a blurred preview image over a media message and removes it with an 800 ms fade of its
 * parent view. bindMessage and bindExtraMessage key the view by chat id through its tag and load
 * an image or a video cover. The source is a cached remote bitmap, else a downsampled and blurred
 * local file, else a placeholder followed by an asynchronous remote load. A tap or long press
 * fades the parent out unless a click listener or SpreadListener takes over, and fadeIn brings it
 * back. onTouchEvent lets the view be dragged sideways by at most 20dp together with an optional
 * back view, then springs both back on release, while animating and dismissState block taps and
 * long presses during a fade or after the parent is hidden.
 */
package com.cyvabex.im.chat.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtMessage;
import com.cyvabex.im.chat.extra.ImageMsg;
import com.cyvabex.im.chat.extra.VideoMsg;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.UriLoadCallback;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.StringUtils;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public class LockBlurView extends AppCompatImageView {


    /**
     * Optional. When set, a long press calls onSpreadStart instead of fading, and fades and drags
     * report their progress to it.
     */
    private SpreadListener spreadListener;
    /**
     * Cached on the first ACTION_DOWN; the touch code tells it when to stop or resume intercepting
     * events.
     */
    private ViewGroup parentView;

    /**
     * True from the start of a fade until it completes; while set, taps and long presses are
     * ignored.
     */
    public boolean animating = false;
    private View.OnClickListener clickListener;

    private int dragThreshold;
    private int verticalThreshold;
    private int maxDragDistance;
    /**
     * 0 while the cover is shown, 1 once fadeOut has hidden the parent; fadeIn and reset set it
     * back to 0.
     */
    private int dismissState = 0;
    private float touchDownX;
    private float touchDownY;
    private float lastDragX;
    /**
     * Set on ACTION_UP when the view was left shifted. onClick checks it so that a drag is not
     * also taken as a tap; View normally runs the click after the release has been handled, so
     * onClick sees the value from that same release.
     */
    private boolean dragged;

    /**
     * Last value reported to spreadListener during a fade; reports are throttled to steps of at
     * least 0.06.
     */
    private float lastAlpha = 0.f;

    public void setLockBackView(View view){
        lockBackView = view;
    }

    /**
     * Optional view that is moved to the same x as this view during drags and whose alpha shows
     * the drag; null turns that off.
     */
    private View lockBackView;

    public void setMyScaleType(ScaleType scaleType){
        setScaleType(scaleType);
    }

    private int dragDirection = 0; //0:无，1:右，-1:左

    public LockBlurView(@NonNull Context context) {
        super(context);
        init();
    }

    public LockBlurView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockBlurView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setFocusable(true);
        setLongClickable(true);
        setClickable(true);

        // Gesture thresholds in pixels: 3dp before a sideways move counts as a drag, 6dp before a
        // vertical move hands the gesture to the parent, and 20dp as the largest shift.
        dragThreshold = DisplayUtils.dpToPxDefault(3.0f);
        verticalThreshold = DisplayUtils.dpToPxDefault(6.0f);
        maxDragDistance = DisplayUtils.dpToPxDefault(20.0f);

        setOnLongClickListener(new OnLongClickListener() {
            @TargetApi(11)
            @Override
            public boolean onLongClick(View v) {
                //如果滑到两边，就不走默认
                if (getX() != 0) {
                    return true;
                }
                // A long press after the fade has finished, or during a fade, is consumed without
                // effect.
                if (dismissState == 1) {
                    return true;
                }
                if (animating) {
                    return true;
                }

                // With a SpreadListener set, the listener decides what a long press does, and no
                // fade starts here.
                if (spreadListener != null) {
                    spreadListener.onSpreadStart();
                } else {
                    dismissFromPress(0.0f, 0.0f);
                }
                return true;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped after a drag, after the cover has faded out and during a fade.
                // Otherwise, the listener set through setmOnclickListener takes precedence over
                // the default fade.
                if (dragged) return;
                if (dismissState == 1) {
                    return;
                }
                if (animating) {
                    return;
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                    return;
                }
                fadeOut();
            }
        });
    }

    public void setmOnclickListener(OnClickListener listener) {
        clickListener = listener;
    }

    public void setSpreadListener(SpreadListener l) {
        spreadListener = l;
    }

    /**
     * Resets only this view's visibility and state flags; the parent's alpha and visibility,
     * changed by fadeOut, are restored by fadeIn.
     */
    public void reset() {
        setVisibility(View.VISIBLE);
        dismissState = 0;
        animating = false;
    }

    public boolean isBusy() {
        return animating || dismissState == 1;
    }

    /**
     * Same effect as fadeOut; the fade does not depend on x or y.
     */
    public void dismissFromPress(float x, float y) {
        animating = true;
        fadeOut();
    }

    /**
     * Requires a parent View, because the alpha animation runs on the parent, not on this view.
     * Example: with linear timing over 800 ms a 0.06 step takes about 48 ms, so onDragProgress
     * gets roughly 16 calls, the last with 0.
     */
    public void fadeOut() {
        animating = true;
        lastAlpha = 1.0f;
        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                ((View) getParent()).setAlpha(val);
                if (lastAlpha - val >= 0.06f || val == 0.0f) {
                    lastAlpha = val;
                    if (spreadListener != null) {
                        spreadListener.onDragProgress(val);
                    }
                }

                // On the last frame the parent is hidden with GONE and dismissState becomes 1,
                // which blocks taps and long presses until fadeIn or reset.
                if (valueAnimator.getAnimatedFraction() == 1) {
                    dismissState = 1;
                    animating = false;
                    ((View) getParent()).setVisibility(View.GONE);
                }
            }
        });
        anim.setDuration(800);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    /**
     * The parent is made visible before the first frame so the alpha ramp from 0 to 1 can be seen;
     * onAlphaChanged is throttled the same way and always ends with 1.
     */
    public void fadeIn() {
        animating = true;
        lastAlpha = 0.0f;
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        ((View) getParent()).setVisibility(View.VISIBLE);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (Float) valueAnimator.getAnimatedValue();
                ((View) getParent()).setAlpha(val);
                if (val - lastAlpha >= 0.06f || val == 1.0f) {
                    lastAlpha = val;
                    if (spreadListener != null) {
                        spreadListener.onAlphaChanged(val);
                    }
                }
                if (val == 1) {
                    dismissState = 0;
                    animating = false;
                }
            }
        });
        anim.setDuration(800);
        anim.setInterpolator(new LinearInterpolator());
        anim.start();
    }

    /**
     * The chat id string stored as the tag identifies the bound message. Binding the same message
     * again is skipped, and asynchronous loads are applied only while the tag still matches. Only
     * ImageMsg extras are loaded here; other types keep the current image.
     */
    public void bindMessage(ChatMessage message) {
        //已绑定同一条消息时跳过
        String tag = String.valueOf(message.getChatId());
        Object oldTag = getTag();
        if (oldTag != null && tag.equals(oldTag.toString())) {
            return;
        }

        ExtMessage extMsg = message.getExtra();
        if (extMsg != null) {
            if (extMsg instanceof ImageMsg) {
                ImageMsg imgMsg = (ImageMsg) extMsg;
                loadImage(imgMsg.url, imgMsg.localPath, tag);
            }
        }
    }

    public void loadImage(final String remoteUrl, String url, final String tag) {
        setTag(tag);

        // The cache key is the remote URL with a suffix added. A cache hit is shown as it is,
        // without blurring; blurBitmap is applied only to a bitmap decoded from the local file.
        String img = AppUtils.addImageSuffix(StringUtils.emptyIfNull(remoteUrl), 4);
        Bitmap bitmap = FrescoUtils.getCachedBitmap(img);

        if (bitmap == null) {
            // 如果缓存中没有加载本地
            if (url != null && new File(url).exists()) {
                // The local file is used only when there is no remote URL or no network. With both
                // present it is skipped, and the remote load further down starts instead.
                if (!TextUtils.isEmpty(remoteUrl) && NetworkStateUtil.isNetworkAvailable()) {
                    // 有网络，忽略本地图片
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image size, so the full bitmap is decoded
                    // once, already downsampled.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(url, options);

                    if (options.outWidth > 0 && options.outHeight > 0) {
                        // The sample size is the mean side divided by 200, rounded to the nearest
                        // whole number, with a minimum of 1. Example: 1920x1080 gives 1500, and
                        // 1500/200 is 7 with remainder 100, so 8; 150x150 gives 0, raised to 1.
                        // The decoder rounds values that are not powers of two down, so 7 would
                        // act as 4.
                        int simpleSize = (options.outWidth + options.outHeight) / 2;
                        int result = simpleSize / 200;
                        int rest = simpleSize % 200;
                        if (result == 0) {
                            result = 1;
                        } else if (rest >= 100) {
                            result += 1;
                        }

                        options.inJustDecodeBounds = false;
                        options.inSampleSize = result;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(url, options);
                    }
                }
            }

            if (bitmap != null) {
                // Runs only after BitmapFactory has decoded the file. For a GIF, the decoded
                // bitmap is replaced by the frame the newly built GifDrawable holds; if building
                // fails, the plain decoded bitmap is kept.
                if (MediaFileUtils.isGifFile(url)) {
                    String gifPath = url;
                    GifDrawableBuilder gifBuilder = new GifDrawableBuilder().from(gifPath);
                    try {
                        GifDrawable drawable = gifBuilder.build();
                        if (drawable != null && drawable.getNumberOfFrames() >= 1) {
                            bitmap = drawable.getCurrentFrame();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        FriendiumLog.warn("bindGifException ---");
                    }
                }

                if (bitmap != null) {
                    bitmap = BitmapUtils.blurBitmap(AppEnv.getAppContext(), bitmap, 25, 1.0f,
                            false);
                }
            }

            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                //加载失败
                setImageResource(R.drawable.img_load_failed);
                // The placeholder stays while Fresco loads the remote image. The result is set,
                // unblurred, only if the tag still equals this load's tag, because the view may
                // have been bound to another message meanwhile.
                if (!TextUtils.isEmpty(remoteUrl)) {
                    FrescoUtils.loadBitmap(null, img, new UriLoadCallback<Bitmap>() {
                        @Override
                        public void onSuccess(Uri uri, Bitmap data) {
                            Object oldTag = getTag();
                            if (oldTag != null && oldTag.equals(tag) && data != null) {
                                setImageBitmap(data);
                            }
                        }

                        @Override
                        public void onFailure(Uri uri, Throwable throwable) {
                            // Clearing the tag on failure lets a later bind of the same message
                            // try again instead of being skipped.
                            setTag(null);
                        }

                        @Override
                        public void onCancelled(Uri uri) {
                        }
                    });
                } else {
                    // With no remote URL the tag is cleared too, so the next bind of this message
                    // retries.
                    setTag(null);
                }
            }
        } else {
            setImageBitmap(bitmap);
        }
    }

    /**
     * Same flow as bindMessage, but for VideoMsg, loading from the cover URL and cover path.
     */
    public void bindExtraMessage(ChatMessage message) {
        //已绑定同一条消息时跳过
        String tag = String.valueOf(message.getChatId());
        Object oldTag = getTag();
        if (oldTag != null && tag.equals(oldTag.toString())) {
            return;
        }

        ExtMessage extMsg = message.getExtra();
        if (extMsg != null) {
            if (extMsg instanceof VideoMsg) {
                VideoMsg videoMsg = (VideoMsg) extMsg;
                loadImage(videoMsg.coverUrl, videoMsg.coverLocalPath, tag);
            }
        }
    }

    //触摸分发,
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean needIntercept = false;
        switch (event.getAction()) {
            // The parent is cached on the first touch and told not to intercept, so this view
            // receives the moves until their direction is clear; super tracks press and long
            // press.
            case MotionEvent.ACTION_DOWN: {
                if (parentView == null) {
                    parentView = (ViewGroup) getParent();
                }
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                lastDragX = 0.0f;
                dragged = false;
                dragDirection = 0;
                parentView.requestDisallowInterceptTouchEvent(true);
                return super.onTouchEvent(event);
            }
            case MotionEvent.ACTION_MOVE: {
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                int deltaX = (int) Math.abs(currentX - touchDownX);
                int deltaY = (int) Math.abs(currentY - touchDownY);
                // Example at density 2: dragThreshold is about 6px and maxDragDistance about 40px.
                // A 20px move shifts the view by 18px, and a 60px move gives 54px, capped at 40px.
                if (deltaX > deltaY) { //水平
                    if (deltaX >= dragThreshold) {
                        parentView.requestDisallowInterceptTouchEvent(true);
                        // The direction is fixed on the first move past the threshold.
                        // needIntercept is true only on that move, so the progress animation below
                        // starts once per gesture.
                        if (dragDirection == 0) {
                            needIntercept = true;
                            if (currentX - touchDownX > 0) {
                                dragDirection = 1;
                            } else if (currentX - touchDownX < 0) {
                                dragDirection = -1;
                            }
                        }

                        float dragShift = (float) (deltaX * 0.9);
                        float deltaFinal = dragShift > maxDragDistance ? maxDragDistance : dragShift;
                        // A new shift is applied only when it differs from the last applied one by
                        // more than 6px. Moving back past the start, against the fixed direction,
                        // applies 0.
                        if (Math.abs(deltaFinal - lastDragX) > 6) {
                            if (dragDirection == 1 && (currentX - touchDownX) < 0.f) {
                                deltaFinal = 0.f;
                            } else if (dragDirection == -1 && (currentX - touchDownX) > 0.f) {
                                deltaFinal = 0.f;
                            }
                            if (lockBackView != null) {
                                lockBackView.setX(dragDirection == 1 ? deltaFinal : -deltaFinal);
                            }
                            setX(dragDirection == 1 ? deltaFinal : -deltaFinal);
                            lastDragX = deltaFinal;
                        }

                        // Over 300 ms this reports onDragProgress from 1 down to 0 and sets the
                        // back view's alpha to 1.5 × (1.4 − val): 0.6 at the start, 1.0 once val
                        // reaches about 0.73. It runs only when both a listener and a back view
                        // are set.
                        if (needIntercept && spreadListener != null && lockBackView != null) {
                            ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    float val = (Float) valueAnimator.getAnimatedValue();
                                    if (dragDirection != 0) {
                                        spreadListener.onDragProgress(val);
                                        lockBackView.setAlpha(1.5f * (1.4f - val));
                                    }
                                }
                            });
                            anim.setDuration(300);
                            anim.start();
                        }
                    } else {
                        // A sideways move still under 3dp lets the parent intercept again.
                        parentView.requestDisallowInterceptTouchEvent(false);
                    }
                } else if (deltaY > verticalThreshold) { //竖直
                    //监听的是父层，竖直时候 parent 不要兼听
                    parentView.requestDisallowInterceptTouchEvent(false);
                    // A vertical move over 6dp cancels any shift, hides the back view and returns
                    // false, which leaves the rest of the gesture to the parent. onDragProgress(1)
                    // closes a drag that had already started.
                    setX(0.f);
                    if (lockBackView != null) {
                        lockBackView.setX(0.f);
                        lockBackView.setAlpha(0.f);
                        if (dragDirection != 0 && spreadListener != null) {
                            spreadListener.onDragProgress(1.f);
                        }
                    }
                    return false;
                } else {
                    // Small moves still go to super, so long-press timing keeps running; once the
                    // view is shifted, the event is reported as not handled.
                    boolean tmp = super.onTouchEvent(event);
                    parentView.requestDisallowInterceptTouchEvent(true);
                    if (getX() != 0) {
                        return false;
                    }
                    return tmp;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                //横向一滑则进行动画，复原，否则消费点击事件
                lastDragX = 0.f;
                touchDownY = 0.f;
                touchDownX = 0.f;

                boolean tmp = super.onTouchEvent(event);
                parentView.requestDisallowInterceptTouchEvent(false);
                // Any shift left at release counts as a drag. Both views then animate back to x =
                // 0 over 200 ms, and the back view fades from 1 to 0 by animation fraction; with
                // no shift they are set to 0 at once.
                float cxx = getX();
                dragged = cxx != 0;

                if (dragged) { //滑动中
                    ValueAnimator showAnim = ValueAnimator.ofFloat(cxx, 0);
                    showAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float abc = (Float) valueAnimator.getAnimatedValue();
                            setX(abc);

                            //背景视图跟随移动
                            if (lockBackView != null) {
                                lockBackView.setX(abc);
                                float fuc = valueAnimator.getAnimatedFraction();
                                lockBackView.setAlpha(1.f - fuc);
                                if (fuc == 1.f) {
                                    if (lockBackView != null) {
                                        lockBackView.setAlpha(0.f);
                                    }
                                }
                            }
                        }
                    });
                    showAnim.setDuration(200);
                    showAnim.start();
                } else {
                    setX(0.f);
                    if (lockBackView != null) {
                        lockBackView.setX(0.f);
                        lockBackView.setAlpha(0.f);
                    }
                }
                // onDragProgress(1) tells the listener a drag has ended; the direction is then
                // reset for the next gesture.
                if (dragDirection != 0 && spreadListener != null) {
                    spreadListener.onDragProgress(1.f);
                }
                dragDirection = 0;
                return tmp;
            }
            default: {
                return super.onTouchEvent(event);
            }
        }
    }

    /**
     * onSpreadStart fires on a long press. onAlphaChanged fires during fadeIn. onDragProgress
     * fires during fadeOut, while a drag starts, and with 1 when a drag ends.
     */
    public interface SpreadListener {
        void onSpreadStart();

        void onAlphaChanged(float progress);

        void onDragProgress(float val);
    }

}
