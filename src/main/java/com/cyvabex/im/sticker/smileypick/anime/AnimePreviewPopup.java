/*
 * Shows an enlarged animated preview of an Animemoji in a popup above the long-pressed view,
 * acting as an AnimemojiActionListener. The popup is built lazily on the first long press.
 * bindPreview then loads the image from a local file or a remote URL and makes a tap on the
 * preview dispatch a send event with the sticker name. currentPath remembers the previewed name so
 * that a normal click on the same sticker closes the popup; reset clears that name, and release
 * drops the popup so the next long press builds a new one.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.meet.activity.MeetChatFragment;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.AnimemojiActionListener;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.io.File;

public class AnimePreviewPopup implements AnimemojiActionListener {

    private Context context;
    private Handler handler;
    private PopupWindow popup;
    private MLDraweeView image;
    private ProgressBar progressBar;
    /**
     * Buffer reused on every long press to receive the anchor's screen coordinates.
     */
    private int[] anchorLocation = new int[2];
    private String currentPath;
    /**
     * Only when set do the popup background and the placeholders follow ThemeUtils night mode. It
     * must be set before the first long press to affect the background, because ensurePopup builds
     * the view only once.
     */
    private boolean nightMode = false;

    public AnimePreviewPopup(Context context) {
        this.context = context;
    }

    /**
     * The fragment argument is ignored; this behaves like the one-argument constructor, as does
     * the next one.
     */
    public AnimePreviewPopup(Context context, MessageChatFragment fragment) {
        this.context = context;
    }

    public AnimePreviewPopup(Context context, MeetChatFragment fragment) {
        this.context = context;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * The popup size comes from the preview dimension resources. The handler is created here, so
     * reset can use it only after this has run.
     */
    private void ensurePopup() {
        if (popup == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.smiley_popup_window, null, false);
            image = (MLDraweeView) view.findViewById(R.id.image);
            progressBar = (ProgressBar) view.findViewById(R.id.progress);
            View root = view.findViewById(R.id.root);
            if (nightMode) {
                // theme 5 is the night theme
                if (ThemeUtils.isNightMode()) {
                    root.setBackgroundResource(R.drawable.sticker_pop_bg_night);
                } else {
                    root.setBackgroundResource(R.drawable.sticker_pop_bg);
                }
            }
            int width = context.getResources().getDimensionPixelSize(
                    R.dimen.smiley_preview_width);
            int height = context.getResources().getDimensionPixelSize(
                    R.dimen.smiley_preview_height);
            popup = new PopupWindow(view, width, height);
            handler = new Handler();
        }
    }

    /**
     * Returns false without showing anything for null input or while a preview is already visible;
     * otherwise it binds, positions and shows the popup, then records the sticker name.
     */
    @Override
    public boolean onAnimemojiLongClick(final Animemoji e, View anchorView,
                                        int placementRow) {
        if (e == null || anchorView == null) {
            return false;
        }
        if (popup == null) {
            ensurePopup();
        }
        if (popup != null && !popup.isShowing()) {

            bindPreview(e, image);

            anchorView.getLocationOnScreen(anchorLocation);
            int offsetX = computeOffsetX(anchorView, 0);
            // x centres the popup over the anchor, and y puts the popup's bottom 20 px above the
            // anchor's top. With the anchor at (300, 800), 100 px wide, and a popup 200 wide and
            // 150 high, the popup is placed at (250, 630).
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorLocation[0] - offsetX, anchorLocation[1]
                    - popup.getHeight() - 20);

            currentPath = e.getName();
            return true;
        }

        return false;
    }

    /**
     * Half the width difference centres the popup; placementLine adds multiples of the offset
     * dimension, and with the 0 passed above only the centring remains.
     */
    private int computeOffsetX(View anchorView, int placementLine) {
        return (popup.getWidth() - anchorView.getWidth()) / 2
                + placementLine
                * context.getResources().getDimensionPixelSize(
                R.dimen.smiley_preview_offsetX);
    }

    /**
     * A missing local path is filled from AnimeUtils.getAnimemojiGifPath and stored on the emoji
     * for later calls. An image is loaded only when hasIndex is false: the local file when
     * present, else the URL when non-empty; otherwise the view keeps what it showed before.
     */
    private void bindPreview(final Animemoji e, MLDraweeView image) {
        if (e == null) {
            return;
        }
        String path = e.getLocalPath(); // 本地路径
        if (TextUtils.isEmpty(path)) {
            path = AnimeUtils.getAnimemojiGifPath(e.getPid(), e);
            e.setLocalPath(path);
        }
        FriendiumLog.warn("showPopupWindow   setLocalAnimeView   path:" + path);
        File file = new File(path); // 目标文件
        if (!e.hasIndex()) {
            if (file.isFile() && file.exists()) {
                loadLocalImage(e);
            } else {
                if (!TextUtils.isEmpty(e.getUrl())) {
                    loadRemoteImage(e);
                }
            }
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventCenter.dispatch(1, "tag_anime_send", e.getName());
            }
        });
    }

    /**
     * Both loaders request animation, FIT_CENTER and a fixed 130dp square view, and differ only in
     * using the local path or the URL.
     */
    private void loadLocalImage(Animemoji e) {
        ImageOptions options = new ImageOptions();
        if (nightMode) {
            int id = R.drawable.sticker_corner_round_bg;
            if (ThemeUtils.isNightMode()) {
                id = R.drawable.sticker_corner_round_bg_night;
            }
            options.placeholderResId = id;
        } else {
            options.placeholderResId = R.drawable.sticker_corner_round_bg;
        }
        options.localPath = e.getLocalPath();
        options.animated = true;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = DisplayUtils.dpToPxDefault(130.0f);
        lp.height = DisplayUtils.dpToPxDefault(130.0f);
        image.setLayoutParams(lp);
        FrescoUtils.displayRequest(options, image);
    }

    private void loadRemoteImage(Animemoji e) {
        ImageOptions options = new ImageOptions();
        if (nightMode) {
            int id = R.drawable.sticker_corner_round_bg;
            if (ThemeUtils.isNightMode()) {
                id = R.drawable.sticker_corner_round_bg_night;
            }
            options.placeholderResId = id;
        } else {
            options.placeholderResId = R.drawable.sticker_corner_round_bg;
        }
        options.url = e.getUrl();
        options.animated = true;
        options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.width = DisplayUtils.dpToPxDefault(130.0f);
        lp.height = DisplayUtils.dpToPxDefault(130.0f);
        image.setLayoutParams(lp);
        FrescoUtils.displayRequest(options, image);
    }



    /**
     * Dismisses only when the clicked sticker's name equals the one being previewed, so clicks on
     * other stickers leave the popup open.
     */
    @Override
    public void onAnimemojiClick(Animemoji e) {
        if (popup != null && popup.isShowing() && !TextUtils.isEmpty(currentPath) && currentPath.equals(e.getName()))
            popup.dismiss();
    }

    /**
     * After this the next long press builds a new popup through ensurePopup; the handler and
     * currentPath are left unchanged.
     */
    public void release() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
        if (image != null) {
            image = null;
        }
    }

    /**
     * Pending handler callbacks are removed only when a showing popup is dismissed; the empty
     * currentPath then no longer matches any click in onAnimemojiClick.
     */
    public void reset() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            handler.removeCallbacksAndMessages(null);
        }
        currentPath = "";
    }

}
