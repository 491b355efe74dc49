/*
 * Binds a list of AnimeInfo sticker packages to rows and runs the download of a package from its
 * row. getView inflates or reuses a row and caches its views in a ViewHolder stored as the row's
 * tag. bindTexts then sets the title, description and cover, and updateDownloadState sets the
 * progress ring and action icons for the current mode. In the download modes a tap on the action
 * icon passes network and permission checks before startDownload hands a DownloadCallback to the
 * cache manager. The callback reports through a main-thread Handler and only touches a row whose
 * ViewHolder still carries the same package id; setMode rebinds every visible row.
 */
package com.cyvabex.im.sticker.smileypick.anime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.event.EventParams.AnimeSelectEvent;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.ui.ActivityMySticker;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AnimeListAdapter extends ListAdapter2<AnimeInfo> {

    /**
     * Row modes: NORMAL and EDIT show the drag-menu and delete icons, MODIFY shows them tinted in
     * the unenabled colours, and DOWNLOAD and DOWNLOAD_LIST show each package's download state;
     * DOWNLOAD_LIST also shows the download date instead of the item count.
     */
    private static final int MODE_NORMAL = 0;
    private static final int MODE_EDIT = 1;
    private static final int MODE_DOWNLOAD = 2;
    private static final int MODE_DOWNLOAD_LIST = 3;
    private static final int MODE_MODIFY = 4;

    /**
     * Filled in the constructor and recycled by releaseBitmap, which sets it to null afterwards.
     */
    private Bitmap placeholderBitmap;
    /**
     * unregisterReceiver acts only while this is non-null and clears it afterwards, so a second
     * call does nothing.
     */
    private AnimeChangeReceiver receiver;

    /**
     * On a broadcast with the anime change action it rebinds every row of the adapter it holds, so
     * the adapter field must be set before the receiver can get a broadcast.
     */
    private class AnimeChangeReceiver extends BroadcastReceiver {

        AnimeListAdapter adapter;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.cyvabex.im.anime.RECEIVER_FILTER")) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Caches a row's child views so a reused row skips findViewById; getView stores it as the row
     * view's tag and the other bind methods read it back from there.
     */
    private static class ViewHolder {

        RelativeLayout root;
        ImageView newIcon;
        MLDraweeView image;
        TextView title;
        TextView desc;
        RoundProgressBar progress;
        ImageView progressImg;
        FontTextView oldPrice;
        FontTextView tag;
        ImageView dragButton;
        ImageView deleteImg;


        /**
         * Package id last bound to this row; DownloadCallback compares it with its own package id
         * so a recycled row is not updated by a download that belongs to another package.
         */
        long itemId;
    }

    private int mode = MODE_NORMAL;
    /**
     * Used by the delete click and the permission flow; get() returns null once the activity has
     * been collected.
     */
    private WeakReference<Activity> activityRef;

    public AnimeListAdapter(Activity activity) {
        super(activity);
        this.activityRef = new WeakReference<>(activity);

        // Builds a 42dp square ARGB_8888 bitmap and fills it with the list background colour.
        Bitmap.Config bc = Bitmap.Config.ARGB_8888;
        int w = DisplayUtils.dpToPxDefault(42.0f);
        int h = DisplayUtils.dpToPxDefault(42.0f);
        this.placeholderBitmap = Bitmap.createBitmap(w, h, bc);
        Canvas canvas = new Canvas(placeholderBitmap);
        canvas.drawColor(activity.getResources().getColor(R.color.friend_list_bg));
        canvas.drawBitmap(placeholderBitmap, h, w, null);

        initialize();
    }

    private void initialize() {
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // views cached; otherwise the holder cached on the reused view is taken back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.anim_emoji_list_item,
                    parent, false);
            vh = new ViewHolder();

            vh.root = convertView.findViewById(R.id.root);
            vh.newIcon = convertView.findViewById(R.id.newIcon);
            vh.image = (MLDraweeView) convertView.findViewById(R.id.image);
            vh.title = (TextView) convertView.findViewById(R.id.title);
            vh.desc = (TextView) convertView.findViewById(R.id.desc);
            vh.progress = (RoundProgressBar) convertView
                    .findViewById(R.id.progress);
            vh.progressImg = (ImageView) convertView
                    .findViewById(R.id.progress_img);
            vh.oldPrice = (FontTextView) convertView.findViewById(R.id.old_price);
            vh.tag = convertView.findViewById(R.id.tag);
            vh.dragButton = (ImageView) convertView.findViewById(R.id.dragbutton);
            vh.deleteImg = convertView.findViewById(R.id.delete_img);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        final AnimeInfo info = items.get(position);
        // Updated on every bind so that callbacks started for the row's previous package stop
        // updating it once it shows this package.
        vh.itemId = info.getId();
        bindTexts(info, convertView);
        // Download modes make the action icon start a download; edit mode wires the delete icon
        // and a touch filter on the same action icon.
        if (mode == MODE_DOWNLOAD || mode == MODE_DOWNLOAD_LIST) {
            bindDownloadClick(convertView, info);
        } else if (mode == MODE_EDIT) {
            // The position is the one captured at this bind; removeItem and insertItem call
            // notifyDataSetChanged, which rebinds rows with fresh positions. The remove goes to
            // the activity only when it is still alive and is an ActivityMySticker.
            vh.deleteImg.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (activityRef != null && activityRef.get() != null && activityRef.get() instanceof  ActivityMySticker) {
                        ((ActivityMySticker) activityRef.get()).remove(position);
                    }
                }
            });
            final View itemView = convertView;
            // Records the press time and, on release or cancel within 500 ms of the press, stops
            // the list's parent from intercepting and consumes the event. For example a 300 ms tap
            // is consumed here, while an 800 ms hold returns false and is left to the view's
            // normal handling.
            vh.progressImg.setOnTouchListener(new View.OnTouchListener() {
                long lastDownTime;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int act = event.getAction();
                    if (act == MotionEvent.ACTION_DOWN) {
                        lastDownTime = System.currentTimeMillis();
                    } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
                        if (System.currentTimeMillis() - lastDownTime < 500) {
                            itemView.getParent().requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // Old price, tag and new icon are hidden on every bind, whatever the package data.
        hidePrice(vh, info);
        hideBadges(vh, info);
        // theme 5 is the night theme
        if (ThemeUtils.isNightMode()) {
            vh.title.setTextColor(activity.getResources().getColor(R.color.theme_color_night_list_title));
            vh.desc.setTextColor(activity.getResources().getColor(R.color.theme_color_night_list_sub));
            vh.dragButton.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_menu_svg, R.color.theme_color_night_drag_icon));
        } else {
            vh.title.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_list_title));
            vh.desc.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_list_sub));
            vh.dragButton.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_menu_svg, R.color.theme_color_blue_drag_icon));
        }
        return convertView;
    }

    /**
     * Hides the tag and the new icon; the tag's padding is read before hiding and written back
     * unchanged afterwards.
     */
    private void hideBadges(ViewHolder vh, AnimeInfo info) {
        int bottom = vh.tag.getPaddingBottom();
        int top = vh.tag.getPaddingTop();
        int right = vh.tag.getPaddingEnd();
        int left = vh.tag.getPaddingStart();
        vh.tag.setVisibility(View.GONE);
        vh.newIcon.setVisibility(View.GONE);
        vh.tag.setPadding(left, top, right, bottom);
    }

    private void hidePrice(ViewHolder vh, AnimeInfo info) {
        vh.oldPrice.setVisibility(View.GONE);
    }

    /**
     * Reads the holder from the row's tag, so getView must set the tag before calling this. The
     * title comes from StickerYplayUtils.getGroupName, and then the cover and the action icons are
     * bound.
     */
    private void bindTexts(AnimeInfo info, View convertView) {
        ViewHolder vh = ((ViewHolder) convertView.getTag());
        vh.title.setText(StickerYplayUtils.getGroupName(info));
        if (mode == MODE_DOWNLOAD_LIST) {
            Log.w("checkPackage", "getDownloadTime:" + info.getDownloadTime());
            // The download time is multiplied by 1000 before formatting, so it is treated as
            // seconds and passed on as milliseconds; the long literal keeps the product in long
            // arithmetic.
            vh.desc.setText(DateFormatUtils.formatConversationDate(activity, info.getDownloadTime() * 1000L, false));
        } else {
            // getQuantityString picks the plural form from the count and also formats the count
            // into the text, so 1 and 12 each get their own wording.
            vh.desc.setText(activity.getResources().getQuantityString(R.plurals.sticker_item_count, info.getCount(), info.getCount()));
        }

        loadCover(vh, info);
        updateDownloadState(info, convertView);
    }

    /**
     * Chooses the cover source in this order: the file at AnimeUtils.getCoverPath when it exists
     * and permission 2 is granted, then the URL from getCoverUrl when it is non-empty, and
     * otherwise only the rounded placeholder drawable. Both image loads use FIT_CENTER and the
     * night or day rounded placeholder.
     */
    private void loadCover(ViewHolder vh, AnimeInfo info) {
        String localPath = info.getCoverUrl();
        String remotePath = AnimeUtils.getCoverPath(info.getId());
        File cover = new File(remotePath);
        if (cover.isFile() && cover.exists() && PermissionHelper.hasPermission(activity, 2)) {
            ImageOptions options = new ImageOptions();
            options.localPath = remotePath;
            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            int id = R.drawable.sticker_corner_round_bg;
            if (ThemeUtils.isNightMode()) {
                id = R.drawable.sticker_corner_round_bg_night;
            }
            options.placeholderResId = id;
            FrescoUtils.displayRequest(options, vh.image);
        } else if (!TextUtils.isEmpty(localPath)) {
            ImageOptions options = new ImageOptions();
            options.url = localPath;
            options.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            int id = R.drawable.sticker_corner_round_bg;
            if (ThemeUtils.isNightMode()) {
                id = R.drawable.sticker_corner_round_bg_night;
            }
            options.placeholderResId = id;
            FrescoUtils.displayRequest(options, vh.image);
        } else {
            int id = R.drawable.sticker_corner_round_bg;
            if (ThemeUtils.isNightMode()) {
                id = R.drawable.sticker_corner_round_bg_night;
            }
            vh.image.setImageDrawable(DrawableUtils.getDrawable(id));
        }

        // The drag button ends up hidden in every mode.
        if (mode == MODE_EDIT) {
            vh.dragButton.setVisibility(View.GONE);
        } else {
            vh.dragButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every branch sets visibility for both the ring and the icon, because a reused row may have
     * been left in any state by an earlier bind.
     */
    private void updateDownloadState(AnimeInfo info, View convertView) {
        ViewHolder vh = ((ViewHolder) convertView.getTag());
        RoundProgressBar progressBar = vh.progress;
        if (mode == MODE_NORMAL) {
            progressBar.setVisibility(View.GONE);
            vh.progressImg.setVisibility(View.VISIBLE);
            vh.progressImg.setImageResource(R.drawable.action_menu_svg);
            vh.deleteImg.setVisibility(View.VISIBLE);
            vh.deleteImg.setImageResource(R.drawable.sticker_delete_blue);
        } else if (mode == MODE_EDIT) {
            progressBar.setVisibility(View.GONE);
            vh.progressImg.setVisibility(View.VISIBLE);
            vh.progressImg.setImageResource(R.drawable.action_menu_svg);
            vh.deleteImg.setVisibility(View.VISIBLE);
            vh.deleteImg.setImageResource(R.drawable.sticker_delete_blue);
        } else if (mode == MODE_MODIFY) {
            progressBar.setVisibility(View.GONE);
            vh.progressImg.setVisibility(View.VISIBLE);
            int id = R.color.sticker_unenable_menu;
            vh.progressImg.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.action_menu_svg, id));
            vh.deleteImg.setVisibility(View.VISIBLE);
            vh.deleteImg.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.sticker_delete_blue, R.color.sticker_unenable_del));
        } else if (mode == MODE_DOWNLOAD || mode == MODE_DOWNLOAD_LIST) {
            // Any state other than DOWNLOADING or COMPLETE shows the download icon.
            AnimemojiManager.PackageState packageState;
            packageState = AnimemojiManager.getPackageState(activity,
                    info.getId());
            if (packageState == AnimemojiManager.PackageState.DOWNLOADING) {
                // The percentage comes from AnimeUtils, where DownloadCallback.onProgress stores
                // it, so a row rebound during a download resumes at the last stored value instead
                // of zero.
                int progress = AnimeUtils.getProgress(info.getId());
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
                vh.progressImg.setVisibility(View.GONE);
            } else if (packageState != AnimemojiManager.PackageState.COMPLETE) {
                progressBar.setVisibility(View.GONE);
                vh.progressImg.setVisibility(View.VISIBLE);
                vh.progressImg.setImageResource(R.drawable.sticker_download);
            } else {
                progressBar.setVisibility(View.GONE);
                vh.progressImg.setVisibility(View.VISIBLE);
                vh.progressImg.setImageResource(R.drawable.sticker_downloaded);
            }
        }
    }

    /**
     * A tap with no network only shows a toast. Without permission 2 it shows a dialog that
     * requests the permission only when onConfirm reports permit as false. Neither of these paths
     * starts a download, so the user has to tap again; otherwise startDownload runs.
     */
    private void bindDownloadClick(final View itemView, final AnimeInfo info) {

        ViewHolder vh = (ViewHolder) itemView.getTag();
        ImageView progressImg = vh.progressImg;
        progressImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!HostResolver.isOnline()) {
                    ToastUtils.showContextToast(AppEnv.getAppContext(), R.string.sticker_no_network);
                } else if (!PermissionHelper.hasPermission(getActivity(), 2)) {
                    PermissionHelper.showPermissionDialog(getActivity(), PermissionHelper.getPermissionDialogType(2), new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean permit) {
                            if (!permit) {
                                PermissionHelper.requestPermission(getActivity(), 2);
                            }
                        }

                        @Override
                        protected void onCancel() {

                        }
                    });
                } else {

                    startDownload(itemView, info);
                }
            }
        });
    }

    /**
     * Returns at once if the package is already downloading or complete, so repeated taps never
     * start a second download of the same package.
     */
    private void startDownload(View itemView, final AnimeInfo info) {
        final long id = info.getId();
        String tag = AnimeUtils.getDownloadTag(id);

        ViewHolder vh = (ViewHolder) itemView.getTag();
        RoundProgressBar progressBar = vh.progress;
        AnimemojiManager.PackageState packageState = AnimemojiManager.getPackageState(activity, id);
        if (packageState == AnimemojiManager.PackageState.DOWNLOADING) {
            return;
        } else if (packageState == AnimemojiManager.PackageState.COMPLETE) {
            return;
        }

        // The count is 1 while the download runs; the callback later sets 2 on success and 0 on
        // failure or reset.
        AnimeUtils.setFlagged(id, false);
        info.setDownloadPath(AnimeUtils.getStoreRoot(id));
        AnimeUtils.setCount(id, 1);
        // The row switches to an empty progress ring before any callback arrives.
        vh.progressImg.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        DownloadTask downloadCallback = new DownloadCallback(activity, itemView, info);
        // The tag from getDownloadTag keys the download by package id, and the file is written to
        // the store root just set as the download path.
        AppEnv.getCacheManager().downloadFile(tag, info.getDownloadUrl(), info.getDownloadPath(), downloadCallback, true, true, true);

    }

    /**
     * Static, so it keeps no reference to the adapter; the activity and the row view are held
     * weakly. Download events are turned into Handler messages so that the views are changed on
     * the thread that built the callback.
     */
    private static class DownloadCallback extends DownloadTask {

        /**
         * Message codes for the handler; they only need to differ from one another.
         */
        private static final int DOWNLOAD_COMPLETED_FAILED = 9;
        private static final int DOWNLOAD_COMPLETED_SUCCESS = 10;
        private static final int DOWNLOAD_PROGRESS = 11;

        private WeakReference<Activity> activityRef;
        private WeakReference<View> viewRef;
        /**
         * Refreshed from the row view's tag by isViewBound before every message is handled.
         */
        private ViewHolder holder;
        private AnimeInfo info;
        private boolean cancelled2;

        /**
         * Last percentage posted to the handler; used to throttle progress messages and reset to 0
         * when a download ends.
         */
        private int lastProgress = 0;

        /**
         * The no-argument Handler is bound to the looper of the thread that builds the callback,
         * the click thread in startDownload. Every message is dropped when the row is gone or now
         * shows another package, and the views change only while the activity is alive and not
         * finishing. Progress is also skipped while the package is flagged in AnimeUtils.
         */
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!isViewBound()) {
                    return;
                }
                switch (msg.what) {
                    case DOWNLOAD_COMPLETED_SUCCESS:
                        if (!isActivityGone()) {
                            holder.progress.setVisibility(View.GONE);
                            holder.progressImg.setVisibility(View.VISIBLE);
                            holder.progressImg.setImageResource(R.drawable.sticker_downloaded);
                        }
                        break;

                    case DOWNLOAD_COMPLETED_FAILED:
                        if (!isActivityGone()) {
                            holder.progress.setVisibility(View.GONE);
                            holder.progressImg.setVisibility(View.VISIBLE);
                            holder.progressImg.setImageResource(R.drawable.sticker_download);
                        }
                        break;

                    case DOWNLOAD_PROGRESS:
                        if (!isActivityGone() && !AnimeUtils.isFlagged(info.getId())) {
                            int progress = msg.arg1;
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setProgress(progress);
                            holder.progressImg.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        };

        private DownloadCallback(Activity activity, View view, AnimeInfo info) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
            this.info = info;
        }

        /**
         * Refreshes holder as a side effect for handleMessage to use. It returns true only when
         * the row still exists and its itemId matches this package; for example, a row recycled
         * for package 7 rejects updates for package 5.
         */
        private boolean isViewBound() {
            holder = this.getBoundHolder();
            return holder != null && holder.itemId == info.getId();
        }

        /**
         * Returns null when the weak reference or the view it held is gone.
         */
        private ViewHolder getBoundHolder() {
            ViewHolder holder = null;
            if (viewRef != null) {
                View view = viewRef.get();
                if (view != null) {
                    holder = (ViewHolder) view.getTag();
                    return holder;
                }
            }
            return holder;
        }

        /**
         * Treats a collected activity or one that is finishing as gone, so no further views are
         * touched.
         */
        private boolean isActivityGone() {
            return activityRef.get() == null || activityRef.get().isFinishing();
        }

        @Override
        public void onProgress(long progress, long total) {
            if (cancelled2) {
                resetDownload();
                return;
            }
            // Computed in long and then narrowed, for example 512 of 2048 bytes gives 25; a total
            // of zero makes the long division throw ArithmeticException.
            final int percent = (int) (progress * 100 / total);
            // Stored on every call so a rebind reads the latest value even when no message is
            // posted.
            AnimeUtils.setProgress(info.getId(), percent);
            // A message is posted only when the percentage rose by more than 3 since the last post
            // or reached 100; from a last post of 10, 13 is skipped and 14 is posted.
            if (!isActivityGone() && (percent - lastProgress > 3 || percent == 100)) {
                lastProgress = percent;
                Message msg = handler.obtainMessage();
                msg.what = DOWNLOAD_PROGRESS;
                msg.arg1 = percent;
                handler.sendMessage(msg);
            }
        }

        /**
         * Imports the downloaded file and treats a positive sub id as success. On the default pool
         * it then uploads the download record and, if that works, refreshes the group list into
         * the repository and posts an AnimeSelectEvent. onPostExecute, on the main thread, sets
         * the count to 2 and posts success, or sets it to 0, shows a toast and posts failure.
         */
        @Override
        public void onComplete(String result) {
            if (cancelled2) {
                resetDownload();
                return;
            }
            lastProgress = 0;
            final int subId = AnimeUtils.importFile(info.getId(), info.getDownloadPath());
            FriendiumLog.warn("onCompletedTest  subid = " + subId);

            if (subId > 0) {
                AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void ... voids) {

                        boolean result = StickerYplayUtils.uploadDownloadRecord(info.getId());
                        FriendiumLog.warn("onCompletedTest  uploadDownloadReq  result = " + result);
                        if (result) {
                            List<AnimeInfo> infos = StickerYplayUtils.getMyGroupList();
                            FriendiumLog.warn("onCompletedTest  infos = " + (infos == null ? "null" : infos.size()));
                            // If the group list cannot be fetched, only this package's info is
                            // saved.
                            if (infos != null) {
                                AnimeInfoRepository.getInstance().saveInfos(infos, true);
                            } else {
                                AnimeInfoRepository.getInstance().saveInfo(info);
                            }
                            // The package id is narrowed to int for the event.
                            AnimeSelectEvent event = new AnimeSelectEvent(3, (int) info.getId());
                            event.animeInfo = info;
                            EventBus.getDefault().post(event);

                            FriendiumLog.warn("StickerChangeEvent , postEvent , pid = " + (info.getId()));
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        int what;
                        if (result) {
                            what = DOWNLOAD_COMPLETED_SUCCESS;
                            AnimeUtils.setCount(info.getId(), 2);
                        } else {
                            what = DOWNLOAD_COMPLETED_FAILED;
                            AnimeUtils.setCount(info.getId(), 0);
                            ToastUtils.showShortToast(R.string.download_file_failed);
                        }
                        // Messages are posted only while the activity is alive, so a finished
                        // screen gets no row updates, although the count is still written.
                        if (!isActivityGone()) {
                            Message msg = handler.obtainMessage();
                            msg.what = what;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } else {
                ToastUtils.showShortToast(R.string.download_file_failed);
                AnimeUtils.setCount(info.getId(), 0);
                if (!isActivityGone()) {
                    Message msg = handler.obtainMessage();
                    msg.what = DOWNLOAD_COMPLETED_FAILED;
                    handler.sendMessage(msg);
                }
            }

        }

        @Override
        public void onStart() {
            resetDownload();
            ToastUtils.showShortToast(R.string.download_file_failed);
        }

        @Override
        public void onFinish() {
            resetDownload();
            ToastUtils.showShortToast(R.string.download_file_failed);
        }

        /**
         * Puts the package back in the not-downloaded state: lastProgress 0, count 0, and a
         * failure message that restores the download icon if the activity is still alive.
         */
        private void resetDownload() {
            lastProgress = 0;
            AnimeUtils.setCount(info.getId(), 0);
            if (!isActivityGone()) {
                Message msg = handler.obtainMessage();
                msg.what = DOWNLOAD_COMPLETED_FAILED;
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Recycles the placeholder and sets it to null, so a second call skips recycling, then
     * unregisters the receiver.
     */
    public void releaseBitmap() {
        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }

        unregisterReceiver();
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Ignored outside edit mode. In edit mode the position must be within the list, or the List
     * call throws IndexOutOfBoundsException.
     */
    public void removeItem(int position) {
        if (mode == MODE_EDIT) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Also acts only in edit mode; the position may equal the list size to append at the end.
     */
    public void insertItem(AnimeInfo info, int position) {
        if (mode == MODE_EDIT) {
            items.add(position, info);
            notifyDataSetChanged();
        }
    }

    /**
     * Takes one of the MODE values 0 to 4. A value outside that range matches no branch of
     * updateDownloadState, so icons keep whatever an earlier bind left. notifyDataSetChanged
     * rebinds all rows so they take the new layout.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public int getMode() {
        return this.mode;
    }

}
