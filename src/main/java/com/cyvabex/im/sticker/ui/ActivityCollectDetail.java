/*
 * Shows one sticker from a chat message and lets the user favorite it, forward it to contacts, or
 * open and download the sticker group it came from. start packs the message into the intent.
 * initData binds views and click handlers, and initListeners reads the message back, fills in a
 * local cache path, draws the sticker, then queries its favorite state. onResume loads the group
 * panel in the background for stickers with src 0 and a positive id, and recolors that panel for
 * the current theme. Favoriting runs in async tasks; forwarding goes through the contact picker
 * and onActivityResult, and both read the shared chatMessage and stickerMsg fields.
 */
package com.cyvabex.im.sticker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.photoview.PhotoView;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.chat.extra.ExtStickeyMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerDownloadManager;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ActivityCollectDetail extends BaseActivity {

    private FTitleBar titleBar;
    private PhotoView photoView;
    private MLDraweeView gifView;
    private ProgressBar progressBar;

    private View groupView;
    private MLDraweeView groupIcon;
    private TextView groupTitle;
    private TextView groupSub;
    private ImageView groupDownload;
    private RoundProgressBar groupProgress;

    /**
     * Read from the intent in initListeners; it stays null when the extra is missing, so the
     * handlers below test it or stickerMsg before use.
     */
    private ChatMessage chatMessage;
    /**
     * Taken from the message's extra. Integer division of its stickerId by 1000 gives the group id
     * used throughout this class, e.g. 123045 / 1000 = 123.
     */
    private ExtStickeyMsg stickerMsg;

    /**
     * Set in onPreExecute and cleared at the end of onAddResult, so favorite taps while a request
     * is running are ignored.
     */
    private boolean adding = false;
    /**
     * Kept so onAddResult and onDestroy can dismiss the dialog opened in onPreExecute.
     */
    private LoadingDialog loadingDialog;

    /**
     * The message goes in as a parcelable under "extra_sticker_item", the same key initListeners
     * reads back.
     */
    public static void start(Activity context, ChatMessage chatMessage) {
        Intent intent = new Intent(context, ActivityCollectDetail.class);
        intent.putExtra("extra_sticker_item", chatMessage);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        applyViewBackground(findViewById(R.id.collect_detail_root));

        // Runs on every resume, so the group panel is queried again each time the screen returns;
        // it only applies to stickers with src 0 and a positive id.
        if (stickerMsg != null && stickerMsg.src == 0 && stickerMsg.stickerId > 0) {
            loadGroupInfo();
        }

        // Recoloring on resume lets a theme change made elsewhere show when the user comes back.
        if (ThemeUtils.isNightMode()) {
            groupView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_dialog_bg));
            groupTitle.setTextColor(getResources().getColor(R.color.white));
            groupSub.setTextColor(getResources().getColor(R.color.white_50_transparent));
        } else {
            groupView.setBackgroundColor(getResources().getColor(R.color.white));
            groupTitle.setTextColor(getResources().getColor(R.color.color_black_tran_90));
            groupSub.setTextColor(getResources().getColor(R.color.color_black_tran_50));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the titleBar.onResume call in initData.
        titleBar.onPause();
        // Closes a dialog left open by an unfinished favorite request, so its window is not left
        // attached to a destroyed activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_collect_detail);
    }

    @Override
    protected void initData() {
        // These views must be bound here before initListeners draws the sticker into them and
        // before onResume recolors the group panel.
        titleBar = findViewById(R.id.collect_detail_title);
        photoView = findViewById(R.id.collect_detail_img);
        gifView = findViewById(R.id.collect_detail_gif);
        progressBar = findViewById(R.id.collect_detail_progress);

        groupView = findViewById(R.id.collect_detail_group);
        groupIcon = findViewById(R.id.collect_detail_group_icon);
        groupTitle = findViewById(R.id.collect_detail_group_title);
        groupSub = findViewById(R.id.collect_detail_group_sub);
        groupDownload = findViewById(R.id.collect_detail_group_download);
        groupProgress = findViewById(R.id.collect_detail_group_progress);

        titleBar.onResume();
        titleBar.setRightBtn(R.drawable.top_bar_forward);

        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                ActivityCollectDetail.this.finish();
            }
        });

        // The second right button is the favorite heart; checkFavorite decides whether it is
        // visible.
        titleBar.setRight2BtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavorite();
            }
        });

        titleBar.setRightBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The 1016 request code is matched in onActivityResult, which forwards the message
                // to the picked contacts.
                ContactSelectActivity.startSelectForResult(ActivityCollectDetail.this, 3, 1016, 5);
            }
        });

        groupView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (stickerMsg == null) {
                    return;
                }

                // Opens the group using the same stickerId / 1000 id as loadGroupInfo.
                StickerYplayUtils.showAnimeDetail(ActivityCollectDetail.this, stickerMsg.stickerId / 1000);
            }
        });
    }

    @Override
    protected void initListeners() {
        // Uses the same key that start writes.
        chatMessage = getIntent().getParcelableExtra("extra_sticker_item");
        if (chatMessage != null) {
            stickerMsg = (ExtStickeyMsg) chatMessage.getExtra();
        }

        if (stickerMsg != null) {
            // A cached path from the message is kept. Only an empty one is rebuilt, so the image
            // request below has a local file to try.
            if (TextUtils.isEmpty(stickerMsg.bigLocalPath)) {
                if (stickerMsg.src == 0) {
                    // Group stickers (src 0) resolve their path under the group id, e.g. stickerId
                    // 123045 uses group 123.
                    stickerMsg.bigLocalPath = AnimeUtils.getStickerGifPath(stickerMsg.stickerId / 1000, stickerMsg);

                } else {
                    // Other sources pass 0L as the group id.
                    stickerMsg.bigLocalPath = AnimeUtils.getStickerGifPath(0L, stickerMsg);
                }
            }

            // 这里根据gif的长宽计算imageview的长宽比，再展示！
            if (stickerMsg.type == 1) {
                // Type 1 is drawn animated in gifView. Every other type goes to photoView in the
                // else branch.
                photoView.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);

                ImageOptions imageOptions = new ImageOptions();
                imageOptions.url = stickerMsg.stickerUrl;
                imageOptions.localPath = stickerMsg.bigLocalPath;
                imageOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                imageOptions.animated = true;
                // Fresco reports load progress as a drawable level from 0 to 10000, so reaching
                // 10000 means the image is in and the separate progress bar can be hidden.
                imageOptions.placeholder = new ProgressBarDrawable() {

                    @Override
                    protected boolean onLevelChange(int level) {
                        if (level >= 10000 && !ActivityCollectDetail.this.isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return super.onLevelChange(level);
                    }
                };

                // The longer side is pinned to 130dp and the other side scaled to keep the aspect
                // ratio. With 130dp = 390px, a 200x100 sticker gets 390 x (390*100/200) = 390 x
                // 195.
                if (stickerMsg.width > 0 && stickerMsg.height > 0) {
                    ViewGroup.LayoutParams layoutParams = gifView.getLayoutParams();
                    if (stickerMsg.width > stickerMsg.height) {
                        layoutParams.width = DisplayUtils.dpToPxDefault(130.0F);
                        layoutParams.height = (int) ((float) (layoutParams.width * stickerMsg.height) / (float) stickerMsg.width);
                    } else {
                        layoutParams.height = DisplayUtils.dpToPxDefault(130.0F);
                        layoutParams.width = (int) ((float) (layoutParams.height * stickerMsg.width) / (float) stickerMsg.height);
                    }
                    gifView.setLayoutParams(layoutParams);

                } else {
                    // Without usable dimensions the view falls back to a 130dp square.
                    ViewGroup.LayoutParams layoutParams = gifView.getLayoutParams();
                    layoutParams.width = DisplayUtils.dpToPxDefault(130.0F);
                    layoutParams.height = DisplayUtils.dpToPxDefault(130.0F);
                    gifView.setLayoutParams(layoutParams);
                }

                FrescoUtils.displayRequest(imageOptions, gifView);

            } else {
                photoView.setVisibility(View.VISIBLE);
                gifView.setVisibility(View.GONE);

                ImageOptions imageOptions = new ImageOptions();
                imageOptions.url = stickerMsg.stickerUrl;
                imageOptions.localPath = stickerMsg.bigLocalPath;
                // CENTER_INSIDE shows the whole image without scaling it above its own size.
                imageOptions.actualScaleType = ScalingUtils.ScaleType.CENTER_INSIDE;
                imageOptions.animated = true;
                imageOptions.placeholder = new ProgressBarDrawable() {
                    @Override
                    protected boolean onLevelChange(int level) {
                        if (level >= 10000 && !ActivityCollectDetail.this.isFinishing()) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return super.onLevelChange(level);
                    }
                };

                FrescoUtils.loadBigImage(imageOptions, photoView, true);
            }
        }

        // Runs even when no sticker was found; checkFavorite returns at once in that case.
        checkFavorite();
    }

    // 显示归属群信息
    private void loadGroupInfo() {
        if (stickerMsg == null) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            // Set on the background thread and read in onPostExecute. The task object is new for
            // each call, so a result never carries over from an earlier load.
            boolean local = false;

            @Override
            protected Object doInBackground(Object[] params) {
                return loadInfo(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                bindInfo((AnimeInfo) o);
            }

            protected AnimeInfo loadInfo(Object... params) {
                // Lookup order is the group repository, then the store repository, then
                // StickerYplayUtils.getStickerGroupDetail. Only a hit in the first sets local,
                // which marks the group as already downloaded.
                AnimeInfo animeInfo = AnimeInfoRepository.getInstance().getGroupInfo(stickerMsg.stickerId / 1000);
                if (animeInfo == null) {
                    animeInfo = AnimeInfoRepository.getInstance().getStoreInfo(stickerMsg.stickerId / 1000);
                } else {
                    local = true;
                }
                if (animeInfo == null) {
                    animeInfo = StickerYplayUtils.getStickerGroupDetail(stickerMsg.stickerId / 1000);
                }
                return animeInfo;
            }

            protected void bindInfo(AnimeInfo animeInfo) {
                // Nothing is shown when all three lookups return null, or when the activity closed
                // while the task ran.
                if (animeInfo == null || isFinishing()) {
                    return;
                }

                groupView.setVisibility(View.VISIBLE);
                groupTitle.setText(StickerYplayUtils.getGroupName(animeInfo));
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                groupSub.setText(getResources().getQuantityString(R.plurals.sticker_item_count, animeInfo.getCount(), animeInfo.getCount()));

                String resourceFolder = AnimeUtils.getChatIconPath(animeInfo.getId());
                File groupIconFile = new File(resourceFolder);
                // The cached icon file is used only when it exists, is a regular non-empty file
                // and permission type 2 is granted. Otherwise the icon loads from its URL with a
                // theme-matched placeholder.
                if (groupIconFile.exists() && groupIconFile.isFile() && groupIconFile.length() > 0L
                        && PermissionHelper.hasPermission(ActivityCollectDetail.this, 2)) {
                    ImageOptions iconOptions = new ImageOptions();
                    iconOptions.localPath = resourceFolder;
                    iconOptions.animated = false;
                    iconOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;

                    FrescoUtils.displayRequest(iconOptions, groupIcon);

                } else {
                    ImageOptions iconOptions = new ImageOptions();
                    iconOptions.url = animeInfo.getChatIconUrl();
                    iconOptions.animated = false;
                    iconOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    iconOptions.placeholderResId = ThemeUtils.isNightMode() ? R.drawable.sticker_corner_round_bg_night :
                            R.drawable.sticker_corner_round_bg;

                    FrescoUtils.displayRequest(iconOptions, groupIcon);
                }

                // A group already found locally gets the downloaded icon and no click handler, so
                // tapping it starts nothing.
                if (local) {
                    groupDownload.setImageResource(R.drawable.sticker_downloaded);

                } else {
                    groupDownload.setImageResource(R.drawable.sticker_download);
                    groupDownload.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // The network is checked first, then permission type 2; the download
                            // starts only when both pass.
                            if (!HostResolver.isOnline()) {
                                ToastUtils.showContextToast(AppEnv.getAppContext(), R.string.sticker_no_network);
                                return;
                            }

                            if (!PermissionHelper.hasPermission(ActivityCollectDetail.this, 2)) {
                                PermissionHelper.showPermissionDialog(ActivityCollectDetail.this,
                                        PermissionHelper.getPermissionDialogType(2),
                                        new PermissionHelper.PermissionCallback() {
                                            @Override
                                            protected void onConfirm(boolean checked) {
                                                // The permission request is made only when the
                                                // dialog reports unchecked; a cancel does nothing.
                                                if (!checked) {
                                                    PermissionHelper.requestPermission(ActivityCollectDetail.this, 2);
                                                }
                                            }

                                            @Override
                                            protected void onCancel() {
                                            }
                                        });

                            } else {
                                // Swaps the button for a progress ring starting at 0, and the
                                // callbacks below swap it back.
                                groupDownload.setVisibility(View.GONE);
                                groupProgress.setVisibility(View.VISIBLE);
                                groupProgress.setProgress(0);

                                StickerDownloadManager.downloadAnime(animeInfo, new DownloadTask() {
                                    @Override
                                    public void onProgress(long currentSize, long totalSize) {
                                        // Percent done in whole numbers, e.g. 512 of 2048 bytes
                                        // gives 51200 / 2048 = 25.
                                        int progress = (int) (currentSize * 100L / totalSize);
                                        groupProgress.setProgress(progress);
                                    }

                                    @Override
                                    public void onComplete(String filePath) {
                                        // On success the downloaded icon comes back in place of
                                        // the ring.
                                        groupDownload.setImageResource(R.drawable.sticker_downloaded);
                                        groupDownload.setVisibility(View.VISIBLE);
                                        groupProgress.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onStart() {
                                        groupDownload.setImageResource(R.drawable.sticker_download);
                                        groupDownload.setVisibility(View.VISIBLE);
                                        groupProgress.setVisibility(View.GONE);
                                        ToastUtils.showShortToast(R.string.download_file_failed);
                                    }

                                    @Override
                                    public void onFinish() {
                                        // This callback also restores the download icon and shows
                                        // the failed-download toast.
                                        groupDownload.setImageResource(R.drawable.sticker_download);
                                        groupDownload.setVisibility(View.VISIBLE);
                                        groupProgress.setVisibility(View.GONE);
                                        ToastUtils.showShortToast(R.string.download_file_failed);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void checkFavorite() {
        if (stickerMsg == null) {
            return;
        }
        // The serial pool runs these checks in submission order, so the recheck after a successful
        // add finishes after any earlier check.
        AsyncExecutor.executeOnSerialPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadFavorite(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyFavorite((Boolean) o);
            }

            protected Boolean loadFavorite(Object... params) {
                // The -1 fallback applies only if stickerMsg became null after the guard at the
                // top.
                long gifId = stickerMsg != null ? stickerMsg.stickerId : -1;
                return AnimeItemRepository.getInstance().isCollected(gifId);
            }

            protected void applyFavorite(Boolean isAdd) {
                if (isFinishing()) {
                    return;
                }
                // The heart appears only for stickers not yet collected; once collected it is
                // hidden rather than shown as filled.
                if (!isAdd) {
                    titleBar.setRight2Btn(R.drawable.detail_sticker_notlove);
                    titleBar.setRight2BtnVisiable(View.VISIBLE);
                } else {
                    titleBar.setRight2BtnVisiable(View.GONE);
                }
            }
        });
    }

    private void addToFavorite() {
        if (adding) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return addInBackground(params);
            }

            @Override
            protected void onPostExecute(Object o) {
                onAddResult((Integer) o);
            }

            @Override
            protected void onPreExecute() {
                adding = true;
                loadingDialog = LoadingDialog.showLoading(ActivityCollectDetail.this, getString(R.string.processing));
            }

            protected Integer addInBackground(Object... params) {
                AnimeInfo.AnimeItem animeItem = null;
                if (stickerMsg != null) {
                    // Copies the message's sticker fields into a collection item; the message's
                    // thumbnailUrl becomes the item's gif URL.
                    animeItem = new AnimeInfo.AnimeItem();
                    animeItem.setId(stickerMsg.stickerId);
                    animeItem.setName(stickerMsg.name);
                    animeItem.setUrl(stickerMsg.stickerUrl);
                    animeItem.setGifUrl(stickerMsg.thumbnailUrl);
                    animeItem.setSize(stickerMsg.size);
                    animeItem.setWidth(stickerMsg.width);
                    animeItem.setHeight(stickerMsg.height);
                    animeItem.setType(stickerMsg.type);
                    animeItem.setSrc(stickerMsg.src);
                }
                // -1 falls through to the generic error toast in onAddResult.
                if (animeItem == null) {
                    return -1;
                }
                int ret = StickerYplayUtils.addCollectAndCache(animeItem);

                return ret;
            }

            protected void onAddResult(Integer ret) {
                // The dialog is dismissed only while the activity is alive. onDestroy handles it
                // otherwise.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // Results: 0 is success, 1002 and 1003 each have their own toast, and any other
                // value, including -1, gets the generic error toast.
                if (ret == 0) {
                    EventBus.getDefault().post(new EventParams.AnimeSelectEvent(1, -1));
                    ToastUtils.showShortToast(R.string.add_successfully_toast);
                    // After a successful add, an event is posted for other listeners and
                    // checkFavorite is rerun so the heart is hidden.
                    ActivityCollectDetail.this.checkFavorite();

                } else if (ret == 1002) {
                    ToastUtils.showShortToast(R.string.fav_sticker_have_added);

                } else if (ret == 1003) {
                    ToastUtils.showShortToast(R.string.fav_sticker_fail);

                } else {
                    ToastUtils.showShortToast(R.string.refresh_user_info_error);
                }
                // Cleared after every result, so a later tap can try again.
                adding = false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contact picker's 1016 request is handled here, and only when its result carries
        // the "select_user_cache" list.
        if (requestCode == 1016) {
            if (data != null && data.hasExtra("select_user_cache")) {
                List contacts = data.getParcelableArrayListExtra("select_user_cache");
                // Nothing is sent when no contacts were picked or no message was loaded.
                if (contacts == null || contacts.isEmpty() || chatMessage == null) {
                    return;
                }
                ArrayList<ChatMessage> msgs = new ArrayList<>();
                msgs.add(chatMessage);
                ChatMessageLoader chatWindow = ChatManager.getInstance().getChatWindow();
                if (chatWindow != null) {
                    // The single message is sent through the current chat window using its
                    // original conversation type and target id. With no chat window, nothing is
                    // sent.
                    chatWindow.sendMessages(chatMessage.getConversationType(), chatMessage.getTargetId(), new ArrayList<>(msgs), contacts);
                }
            }
        }
    }
}
