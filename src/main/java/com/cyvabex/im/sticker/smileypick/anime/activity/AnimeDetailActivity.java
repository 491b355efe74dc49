/*
 * Shows one sticker package's detail screen, with its banner, cover, author line and a four-column
 * grid of its stickers, and a bottom button that downloads the package or, once it is downloaded,
 * deletes it after a confirmation. The package arrives as the parcelable "anime" extra. initData
 * binds the views, initListeners fills the header, and onResume reloads the button state, the
 * banner and the grid each time the screen returns. DownloadCallback reports progress and results
 * by posting messages to the main-thread handler, which updates the bottom bar. A per-package
 * count kept through AnimeUtils blocks repeated clicks: startDownload sets it to 1, success sets
 * it to 2 and failure sets it to 0. Tapping a cell opens a preview dialog with an add-to-favorites
 * button, holding a cell shows a floating preview that follows the finger, and scrolling fades the
 * title bar and status bar to theme colors.
 */
package com.cyvabex.im.sticker.smileypick.anime.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.base.views.FScrollView;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.StickerPreviewDialog;
import com.cyvabex.im.camera.filechoose.FileChooseUtils;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.download.DownloadTask;
import com.cyvabex.im.library.event.EventParams.AnimeSelectEvent;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimePreviewPopup;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.AnimemojiGridAdapter;
import com.cyvabex.im.sticker.smileypick.anime.CustomScrollView;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PermissionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 表情包详情页
 */
public class AnimeDetailActivity extends BaseActivity implements View.OnTouchListener, FScrollView.ScrollListener, 
        EventCenter.EventListener {

    /**
     * Message codes handled by handler. DownloadCallback sends them so that the bottom bar's views
     * are changed only on the handler's thread.
     */
    private static final int MSG_DOWNLOAD_FAILED = 9;
    private static final int MSG_DOWNLOAD_COMPLETE = 10;
    private static final int MSG_DOWNLOAD_PROGRESS = 11;

    private RelativeLayout titleBar;
    private ImageView titleBack;
    private ImageView titleWarn;
    private TextView titleName;

    private MLDraweeView bannerImg;
    private MLDraweeView headImg;
    private TextView authorText;
    private TextView instructionText;
    private CustomScrollView scrollView;

    private View retryView;
    private View bottomLayout;
    private TextView retryText;
    private Button retryButton;
    private RoundProgressBar bottomProgress;
    private TextView bottomText;

    private FGridView gridView;
    /**
     * The package being shown. loadAnimeInfo replaces it only when given a non-null value, and
     * initListeners does nothing while it is null.
     */
    private AnimeInfo animeInfo;
    /**
     * Copied from the intent's package. DownloadCallback keys progress and the download count on
     * this field, while most other methods read animeInfo.getId().
     */
    private long animeId;
    private AnimemojiGridAdapter adapter;
    /**
     * Becomes true after the first load that has a package. From then on, a later load with no
     * package leaves the content visible instead of switching to the retry view.
     */
    private boolean loaded;
    /**
     * Created on the first long press and reused after that. Touch up or cancel resets it so the
     * next press starts fresh.
     */
    private AnimePreviewPopup popup;
    private AlertDialog deleteDialog;

    private float touchDownX;
    private float touchDownY;
    /**
     * Created on each touch down and cancelled on up, cancel or a move longer than 20dp. If it
     * fires after 500 ms, longPressed is set and the popup is shown.
     */
    private Timer longPressTimer;
    /**
     * Set from the timer's thread and cleared only on the next touch down. It is still true when
     * the click for a long-pressed cell arrives, so onItemClick can drop that click.
     */
    private boolean longPressed;

    /**
     * Mirrors the package status, taken from the intent, from loadAnimeInfo, and from
     * setStatusAndNotify after a finished download.
     */
    private int status;

    /**
     * Shared by the add-to-favorites task and the delete task. Each task dismisses whatever dialog
     * this field holds when it finishes.
     */
    private LoadingDialog loadingDialog;
    
    // 下载相关
    private DownloadCallback downloadCallback;
    private int progressValue;              // 百分比进度值
    private String downloadPath;
    /**
     * Reset to false by each startDownload. onProgress and onComplete check it first and drop
     * their callback while it is true.
     */
    private boolean downloadAborted;
    /**
     * The last percent sent as a progress message. It is reset to 0 on completion and on failure
     * so that the next download reports again from its start.
     */
    private int lastReportedProgress = 0;

    // 占位图
    private Bitmap placeholderBitmap;

    // 表情预览弹窗
    private StickerPreviewDialog previewDialog = null;
    /**
     * Time of the last throttleUpdate call that got past its 300 ms gate.
     */
    private long lastThrottleTime = 0;
    
    // 主线程 Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Failure restores the plain download label without the size, and hides the ring.
                case MSG_DOWNLOAD_FAILED:
                    bottomProgress.setVisibility(View.GONE);
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(getString(R.string.download_button));
                    break;
                // Completion turns the button into the delete action and records local status 2
                // through markAsDownloaded.
                case MSG_DOWNLOAD_COMPLETE:
                    bottomProgress.setVisibility(View.GONE);
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(AnimeUtils.getStringRes(R.string.fav_sticker_delete));
                    markAsDownloaded();
                    break;
                case MSG_DOWNLOAD_PROGRESS:
                    // arg1 carries the percent, from 0 to 100, computed in onProgress.
                    progressValue = msg.arg1;
                    bottomProgress.setProgress(progressValue);
                    bottomProgress.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From KitKat up, the window drops its translucent bars and lays out beneath the status
        // bar. initData therefore grows the title bar by the status bar's height, and onScrolled
        // colors the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    protected void initViews() {
        // Inflates anime_detail, whose view ids initData looks up.
        setContentView(R.layout.anime_detail);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. Whatever the request was, permission 2 is re-checked,
        // and if it is granted the download click that asked for it carries on.
        if (PermissionHelper.hasPermission(this, 2)) {
            handleDownloadClick();
        } else {
            ToastUtils.showShortToast(R.string.group_member_no_permission);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps the first intent unless it is replaced, so the new package would be
        // ignored. The header is set again for it; onResume reloads the rest.
        setIntent(intent);
        loadAnimeFromIntent();
        initListeners();
    }

    /**
     * Reads the "anime" extra. Without it the screen shows a failure toast and finishes, but
     * finish only schedules the close: the caller keeps running with animeInfo null, which
     * initListeners checks for.
     */
    private void loadAnimeFromIntent() {
        animeInfo = getIntent().getParcelableExtra("anime");
        if (animeInfo != null) {
            animeId = animeInfo.getId();
            status = animeInfo.getStatus();
        } else {
            ToastUtils.showShortToast(R.string.handle_failure);
            finish();
        }
    }

    @Override
    protected void initData() {

        // Must come first, because initListeners and onResume read animeInfo and the download
        // callback reads animeId.
        loadAnimeFromIntent();

        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        titleBack = (ImageView) findViewById(R.id.title_back);
        titleWarn = (ImageView) findViewById(R.id.title_warn);
        titleName = (TextView) findViewById(R.id.title_name);

        // On Lollipop and up the title bar is drawn under the status bar, so its height is the
        // normal title height plus the status bar height. Otherwise the back and warn icons would
        // sit beneath the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
            layoutParams.height =
                    (int) getResources().getDimension(R.dimen.title_bar_height) + DisplayUtils.getStatusBarHeight();
            titleBar.setLayoutParams(layoutParams);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        bannerImg = (MLDraweeView) findViewById(R.id.bannelImg);
        headImg = (MLDraweeView) findViewById(R.id.head);
        authorText = (TextView) findViewById(R.id.author);
        instructionText = (TextView) findViewById(R.id.instruction);

        scrollView = (CustomScrollView) findViewById(R.id.scrollview);
        scrollView.setScrollListener(this);

        retryView = findViewById(R.id.retry);
        retryText = (TextView) retryView.findViewById(R.id.text);
        retryButton = (Button) retryView.findViewById(R.id.btn);
        retryText.setText(R.string.sticker_store);

        gridView = (FGridView) findViewById(R.id.panel);
        adapter = new AnimemojiGridAdapter(this);
        // The cell size has to be set before the adapter is attached, so that cells are made at a
        // quarter of the usable width.
        adapter.setImageSize(getGridItemSize());
        gridView.setAdapter(adapter);
        gridView.setTouchListener(this);

        bottomProgress = (RoundProgressBar) findViewById(R.id.bottom_progress);
        bottomText = (TextView) findViewById(R.id.bottom_text);
        bottomLayout = findViewById(R.id.bottom_layout);

        // Builds a square bitmap the size of the author head, filled with the list background
        // color. onDestroy recycles it.
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        int headSize = AppEnv.getAppContext().getResources().getDimensionPixelSize(R.dimen.anime_author_head_size);
        placeholderBitmap = Bitmap.createBitmap(headSize, headSize, config);
        Canvas canvas = new Canvas(placeholderBitmap);
        canvas.drawColor(getResources().getColor(R.color.friend_list_bg));
        canvas.drawBitmap(placeholderBitmap, headSize, headSize, null);

        // Needs every view above to be bound, because it attaches listeners to the bottom bar, the
        // retry button, the title icons and the grid.
        setupListeners();

        // Applies the top-of-page title style (a mask background and a hidden title) 100 ms later
        // through the app handler.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onScrolled(0);
            }
        }, 100);
    }

    /**
     * Fills the header rather than attaching listeners; setupListeners does that. onNewIntent
     * calls this again so that a new package's name, author and cover replace the old ones.
     */
    @Override
    protected void initListeners() {
        if (animeInfo == null) {
            return;
        }

        authorText.setText(StickerYplayUtils.getGroupName(animeInfo));
        titleName.setText(StickerYplayUtils.getGroupName(animeInfo));
        instructionText.setText(String.format(getResources().
                getString(R.string.who_is_sticker_creator), animeInfo.getAuthorName()));

        String headPath = AnimeUtils.getCoverPath(animeInfo.getId());
        File headFile = new File(headPath);
        // The cached cover is used only when it exists as a regular file and permission 2 is
        // granted. Otherwise Fresco loads the cover URL with a placeholder that matches the night
        // or day theme.
        if (headFile.exists() && headFile.isFile() &&
                PermissionHelper.hasPermission(this, 2)) {
            ImageOptions opt = new ImageOptions();
            opt.localPath = headPath;
            opt.animated = false;
            opt.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            FrescoUtils.displayRequest(opt, headImg);
        } else {
            ImageOptions opt = new ImageOptions();
            opt.url = animeInfo.getCoverUrl();
            opt.animated = false;
            opt.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
            opt.placeholderResId = ThemeUtils.isNightMode() ?
                    R.drawable.sticker_corner_round_bg_night : R.drawable.sticker_corner_round_bg;
            FrescoUtils.displayRequest(opt, headImg);
        }

    }

    /**
     * Four equal columns across the screen width minus 32dp. The int width minus the float padding
     * gives a float, so the quotient is rounded. For example, a width of 1080 at density 3 gives
     * (1080 - 96) / 4 = 246.
     */
    private int getGridItemSize() {
        int itemWidth = Math.round((getWindowManager().getDefaultDisplay().getWidth() -
                AnimeUtils.dpToPx(32.0F)) / 4);
        return itemWidth;
    }

    /**
     * Sets the bottom bar for one of three package states. While downloading, it shows the saved
     * percent and re-attaches downloadCallback to the cache manager under the package's download
     * tag, so a download started on an earlier visit reports to this screen. When complete, it
     * shows the delete label. Otherwise it shows the download label.
     */
    private void updateDownloadButton() {
        AnimemojiManager.PackageState state = AnimemojiManager.getPackageState(this, animeInfo.getId());
        long animeId = animeInfo.getId();
        String url = AnimeUtils.getDownloadTag(animeId);
        if (state == AnimemojiManager.PackageState.DOWNLOADING) {
            int progress = AnimeUtils.getProgress(animeId);
            bottomProgress.setProgress(progress);
            bottomProgress.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.GONE);

            // Restores the download path, because onComplete imports from animeInfo's download
            // path even when this screen did not start the download.
            animeInfo.setDownloadPath(AnimeUtils.getStoreRoot(animeId));
            if (downloadCallback == null) {
                downloadCallback = new DownloadCallback();
            }

            AppEnv.getCacheManager().setListener(url, downloadCallback);
        } else if (state == AnimemojiManager.PackageState.COMPLETE) {
            // 删除
            bottomProgress.setVisibility(View.GONE);
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setText(AnimeUtils.getStringRes(R.string.fav_sticker_delete));
        } else {
            // 下载
            bottomProgress.setVisibility(View.GONE);
            bottomText.setVisibility(View.VISIBLE);
            // A known size is appended after a bullet, formatted with one decimal. A size of 0 or
            // below shows the label alone.
            if (animeInfo != null && animeInfo.getSize() > 0) {
                bottomText.setText(getResources().getString(R.string.download_button) +
                        " \u2022 " + FileChooseUtils.formatSizeWithOneDecimal(animeInfo.getSize()));
            } else {
                bottomText.setText(AnimeUtils.getStringRes(R.string.download_button));
            }
        }
    }

    /**
     * Wires every click on the screen. The bottom bar's checks run in order: rapid repeat clicks
     * are dropped first, then an offline device gets a toast, and only then is the permission
     * checked.
     */
    private void setupListeners() {
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (AnimeUtils.isRecentCall()) {
                    return;
                }

                if (!HostResolver.isOnline()) {
                    ToastUtils.showShortToast(R.string.sticker_no_network);
                    return;
                }

                if (PermissionHelper.hasPermission(AnimeDetailActivity.this, 2)) {
                    handleDownloadClick();
                } else {
                    // Explains the permission first. Confirming asks the system for it unless the
                    // user chose never to be asked again. The answer arrives in
                    // onRequestPermissionsResult, and cancelling does nothing.
                    PermissionHelper.showPermissionDialog(AnimeDetailActivity.this,
                            PermissionHelper.getPermissionDialogType(2),
                            new PermissionHelper.PermissionCallback() {
                                @Override
                                protected void onConfirm(boolean isNeverAsk) {
                                    if (!isNeverAsk) {
                                        PermissionHelper.requestPermission(AnimeDetailActivity.this, 2);
                                    }
                                }

                                @Override
                                protected void onCancel() {
                                }
                            });
                }
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoad();
            }
        });
        titleBack.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                AnimeDetailActivity.this.finish();
            }
        });

        // Opens the report page in the in-app web view. The language check picks which of its two
        // query variants to load.
        titleWarn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (LocaleUtils.matchesLanguageId(AnimeDetailActivity.this, 100)) {
                    MLWebViewActivity.openUrl("http://www.app-host.example/sticker/prosecute.html?cn", AnimeDetailActivity.this);
                } else {
                    MLWebViewActivity.openUrl("http://www.app-host.example/sticker/prosecute.html?en", AnimeDetailActivity.this);
                }
            }
        });

        // A single callback is created here and shared by startDownload and updateDownloadButton.
        if (downloadCallback == null) {
            downloadCallback = new DownloadCallback();
        }

        // A click that ends a long press is ignored. Otherwise the collected state is read on the
        // serial pool, and the preview opens in onPostExecute on the main thread. The catch covers
        // a position with no matching item in the package's item list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (longPressed) {
                    return;
                }
                try {
                    final AnimeInfo.AnimeItem item = (AnimeInfo.AnimeItem) animeInfo.getItems().get(position);
                    AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Object... params) {
                            return AnimeItemRepository.getInstance().isCollected(item.getId());
                        }

                        @Override
                        protected void onPostExecute(Boolean isCollected) {
                            showStickerPreview(item, isCollected);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the preview dialog from its content view: theme colors, then the close and add
     * buttons, then the image. The dialog is kept in previewDialog so the close and add handlers
     * can dismiss it.
     */
    private void showStickerPreview(final AnimeInfo.AnimeItem item, boolean isCollected) {
        StickerPreviewDialog.Builder dlgBuilder = new StickerPreviewDialog.Builder(this);
        View view = dlgBuilder.getContentView();
        ImageView closeBtn = (ImageView) view.findViewById(R.id.sticker_preview_close);
        final MLDraweeView previewImg = (MLDraweeView) view.findViewById(R.id.sticker_preview_img);
        TextView addBtn = (TextView) view.findViewById(R.id.sticker_preview_add);
        View viewRoot = view.findViewById(R.id.sticker_preview_root);

        if (ThemeUtils.isNightMode()) {
            viewRoot.setBackgroundResource(R.drawable.shape_custom_dialog_background_night);
            addBtn.setTextColor(getResources().getColor(R.color.miworld_title_color));
            closeBtn.setImageDrawable(DrawableUtils.tintVectorDrawable(R.drawable.action_sticker_close_svg,
                    R.color.theme_color_night_nav_icon));
        } else {
            viewRoot.setBackgroundResource(R.drawable.shape_custom_dialog_background);
            addBtn.setTextColor(getResources().getColor(R.color.theme_color_night_setting));
            closeBtn.setImageResource(R.drawable.action_sticker_close_svg);
        }

        closeBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (previewDialog != null) {
                    previewDialog.dismiss();
                }
            }
        });

        // A sticker that is already collected gets a disabled button with the added label, so it
        // cannot be added twice from here.
        if (isCollected) {
            addBtn.setText(R.string.sticker_added_button);
            addBtn.setEnabled(false);
            addBtn.setTextColor(getResources().getColor(R.color.black_50_transparent));
        } else {
            addBtn.setText(getString(R.string.fav_sticker));
            addBtn.setEnabled(true);
            addBtn.setTextColor(getResources().getColor(R.color.miworld_title_color));
        }
        addBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (previewDialog != null) {
                    previewDialog.dismiss();
                }

                // The loading dialog opens in onPreExecute and is dismissed in onPostExecute
                // unless the screen is finishing. A result of 0 counts as success and posts an
                // AnimeSelectEvent. 1002 and 1003 each have their own toast, and any other code
                // shows the generic error.
                AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Object... params) {
                        return StickerYplayUtils.addCollectAndCache(item);
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            if (!isFinishing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        if (result == 0) {
                            EventBus.getDefault().post(new AnimeSelectEvent(1, -1));
                            ToastUtils.showShortToast(R.string.add_successfully_toast);
                        } 
                        else if (result == 1002) {
                            ToastUtils.showShortToast(R.string.fav_sticker_have_added);
                        } 
                        else if (result == 1003) {
                            ToastUtils.showShortToast(R.string.fav_sticker_fail);
                        }
                        else {
                            ToastUtils.showShortToast(R.string.refresh_user_info_error);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        loadingDialog = LoadingDialog.showLoading(AnimeDetailActivity.this, getString(R.string.processing));
                    }
                });
            }
        });

        // The cached GIF is used only when it exists as a regular file and permission 2 is
        // granted. Otherwise the sticker URL is loaded. Both paths animate and center-crop the
        // image.
        String path = AnimeUtils.getItemGifPath(animeInfo.getId(), item);
        File file = new File(path);
        if (file.exists() && file.isFile() &&
                PermissionHelper.hasPermission(AnimeDetailActivity.this, 2)) {
            ImageOptions opt = new ImageOptions();
            opt.localPath = path;
            opt.animated = true;
            opt.actualScaleType = ScalingUtils.ScaleType.CENTER_CROP;
            FrescoUtils.displayRequest(opt, previewImg);
        } else {
            ImageOptions opt = new ImageOptions();
            opt.url = item.getUrl();
            opt.animated = true;
            opt.actualScaleType = ScalingUtils.ScaleType.CENTER_CROP;
            opt.placeholderResId = ThemeUtils.isNightMode() ?
                    R.drawable.sticker_corner_round_bg_night : R.drawable.sticker_corner_round_bg;
            FrescoUtils.displayRequest(opt, previewImg);
        }

        previewDialog = dlgBuilder.build();
        previewDialog.show();
    }

    /**
     * The first argument is the package id; handleDownloadClick passes animeId. The count is set
     * to 1 before the request, so handleDownloadClick ignores further clicks until the callback
     * sets the count to 0 or 2.
     */
    private void startDownload(long position, String dlgUrl) {
        downloadAborted = false;

        downloadPath = AnimeUtils.getStoreRoot(position);

        animeInfo.setDownloadPath(downloadPath);

        AnimeUtils.setCount(position, 1);   // 中间状态，更新控件显示
        bottomProgress.setVisibility(View.VISIBLE);
        bottomProgress.setProgress(0);
        bottomText.setVisibility(View.GONE);

        // dlgUrl is the package's download tag, the same key updateDownloadButton uses to
        // re-attach the callback. The package's download URL is the source, and downloadPath is
        // the destination.
        AppEnv.getCacheManager().downloadFile(dlgUrl, animeInfo.getDownloadUrl(), downloadPath,
                downloadCallback, true, true, true);
    }

    private void handleDownloadClick() {
        // Re-checked because onRequestPermissionsResult also calls this method, not only the
        // bottom bar.
        if (!PermissionHelper.hasPermission(this, 2)) {
            PermissionHelper.requestPermission(this, 2);
            return;
        }

        long animeId = animeInfo.getId();
        String dlgUrl = AnimeUtils.getDownloadTag(animeId);

        // A count of 1 means the download that startDownload began has not yet reported success or
        // failure.
        if (AnimeUtils.getCount(animeId) == 1) {
            // 正在下载，防重复点击
            return;
        }

        AnimemojiManager.PackageState state = AnimemojiManager.getPackageState(this, animeId);
        // Any state other than COMPLETE starts a download, including a partly downloaded package.
        if (state != AnimemojiManager.PackageState.COMPLETE) {
            // 未下载完成 → 开始下载
            startDownload(animeId, dlgUrl);
        } else {
            // 已下载完成 → 弹删除确认
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            deleteDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.fav_sticker_delete_dialog)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDownloadedPackage();
                        }
                    })
                    .create();
            deleteDialog.show();
        }
    }

    /**
     * Removes the downloaded package as a one-element list on the default pool. Success refreshes
     * the bottom bar back to the download label and posts an AnimeSelectEvent. On failure, the
     * network is checked again to choose between the two error toasts.
     */
    private void deleteDownloadedPackage() {
        if (!HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.sticker_no_network);
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                List<AnimeInfo> list = new ArrayList<>();
                list.add(animeInfo);
                return AnimemojiManager.removeAnimes(list);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (result) {
                    updateDownloadButton();                     // 更新按钮显示为"下载"

                    EventBus.getDefault().post(new AnimeSelectEvent(0, -1));
                } else {
                    if (HostResolver.isOnline()) {
                        ToastUtils.showShortToast(R.string.handle_failure);
                    } else {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                // Closes any earlier loading dialog before the field is replaced, so the dialog
                // shown here is the one onPostExecute dismisses.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = LoadingDialog.showLoading(AnimeDetailActivity.this, getResources().getString(R.string.deleting));
            }
        });
    }
    
    /**
     * Maps the scroll offset to three bands. Below 130dp, the title bar uses the mask background
     * with a transparent status bar. From 130dp to 220dp, both colors blend from transparent.
     * Above 220dp, only the title text becomes visible, and the colors stay as the last call left
     * them.
     */
    @Override
    public void onScrolled(int scrollY) {
        int titleHeight = DisplayUtils.dpToPxDefault(220.0F);
        int stickerHeight = DisplayUtils.dpToPxDefault(130.0F);

        FriendiumLog.debug("onScrollTest  scrollY = " + scrollY);
        if (scrollY < stickerHeight) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
            }
            titleBar.setBackgroundResource(R.drawable.user_info_mask_top);
            titleName.setVisibility(View.GONE);
        } else if (scrollY <= titleHeight) {
            // Runs from 0 at 130dp to 1 at 220dp. At density 3 the bounds are 390px and 660px, so
            // a scrollY of 525 gives (525 - 390) / 270 = 0.5, a half blend.
            float progress = (float) (scrollY - stickerHeight) / (float) (titleHeight - stickerHeight);

            int color0 = getResources().getColor(R.color.transparent);
            int color1 = getResources().getColor(ThemeUtils.getStatusBarColorRes());
            int color2 = getResources().getColor(ThemeUtils.getTitleBarColorRes());
            int colorResult1 = DisplayUtils.blendColors(color0, color1, progress);
            int colorResult2 = DisplayUtils.blendColors(color0, color2, progress);
            if (scrollY == 0) {
                titleBar.setBackgroundResource(R.drawable.user_info_mask_top);
            } else {
                titleBar.setBackgroundColor(colorResult1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(colorResult2);
            }
            titleName.setVisibility(View.GONE);
        } else {
            titleName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detects a long press on the grid by hand. Down starts a 500 ms timer. A move longer than
     * 20dp cancels the timer, and after a long press each move drives the popup. Up or cancel
     * clears the timer and popup. The method returns true only for moves after a long press, so
     * the grid still sees taps and clicks.
     */
    @Override
    public boolean onTouch(View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                // The event is recycled once it is handled, so the screen point the popup needs is
                // kept now rather than read from the event when the timer fires.
                final float downRawX = event.getRawX();
                final float downRawY = event.getRawY();
                longPressTimer = new Timer();
                longPressed = false;
                longPressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer runs on its own thread, so the popup is posted to the app
                        // handler, while the flag is set at once for onTouch and onItemClick to
                        // read.
                        longPressed = true;
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                showAnimemojiPopup(true, downRawX, downRawY);
                            }
                        });
                        FriendiumLog.warn("onTouchTest  isLongClickModule = true");
                    }
                }, 500);
                break;
            case MotionEvent.ACTION_MOVE:
                // Euclidean distance from the down point. For example, dx 30 and dy 40 give 50px,
                // which is under 20dp (60px at density 3), so the timer keeps running.
                if (Math.sqrt((event.getX() - touchDownX) * (event.getX() - touchDownX)
                    + (event.getY() - touchDownY) * (event.getY() - touchDownY)) > DisplayUtils.dpToPxDefault(20.0F)) {
                    if (longPressTimer != null) {
                        longPressTimer.cancel();
                        longPressTimer = null;
                    }
                }

                // 响应长按
                if (longPressed) {
                    // Move coordinates are view-relative, unlike the raw screen point the timer
                    // passes, so showAnimemojiPopup is told to use them as they are.
                    showAnimemojiPopup(false, event.getX(), event.getY());
                    longPressTimer = null;
                    FriendiumLog.warn("onTouchTest  \u54cd\u5e94\u957f\u6309");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (longPressTimer != null) {
                    longPressTimer.cancel();
                    longPressTimer = null;
                }

                if (popup != null) {
                    popup.reset();
                }
                
                // Lets the scroll view intercept touches again. This undoes the disallow that
                // showAnimemojiPopup sets while a preview is open.
                gridView.getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }

    /**
     * Finds the grid cell under a point and shows its animated preview. A long press passes screen
     * coordinates, which are shifted by the grid's screen position: a raw point (300, 900) with
     * the grid at (0, 600) becomes (300, 300). Out-of-range positions, cells that are not laid
     * out, missing items, and the item already shown all return without change.
     */
    private void showAnimemojiPopup(boolean bLongPress, float x, float y) {
        if (popup == null) {
            popup = new AnimePreviewPopup(this);
            popup.setNightMode(true);
        }

        int[] gridLoc = new int[2];
        gridView.getLocationInWindow(gridLoc);

        int intX = (int) x;
        int intY = (int) y;
        int poi = gridView.pointToPosition(intX, intY);
        // Stops the scroll view from taking over the following moves while the finger drags the
        // preview across cells.
        gridView.getParent().getParent().requestDisallowInterceptTouchEvent(true);

        FriendiumLog.warn("showPopWindow  poi = " + poi);

        if (bLongPress) {
            int[] gridLoc2 = new int[2];
            gridView.getLocationOnScreen(gridLoc2);

            FriendiumLog.warn("showPopWindow  gridView  x = " + gridLoc2[0] + " , y = " + gridLoc2[1]);
            // When the point is not below the grid's top edge, the position found from the
            // unshifted coordinates above is kept.
            if (y > gridLoc2[1]) {
                float y2 = y - gridLoc2[1];
                poi = gridView.pointToPosition(intX - gridLoc2[0], (int) y2);
                FriendiumLog.warn("showPopWindow  poi2 = " + poi);
            }
        } else {
            poi = gridView.pointToPosition(intX, intY);
        }

        if (poi < 0 || poi >= gridView.getCount()) {
            return;
        }
        // getChildAt counts only attached children, so the adapter position is offset by the first
        // visible position. A null means the cell is not laid out.
        View view = gridView.getChildAt(poi - gridView.getFirstVisiblePosition());
        if (view == null) {
            return;
        }

        Animemoji item = (Animemoji) adapter.getItem(poi);
        if (item == null) {
            return;
        }
        // The popup tracks its item as a path string, compared here with the item's id in text
        // form. This keeps a drag within one cell from restarting its animation.
        if (TextUtils.equals(popup.getCurrentPath(), "" + item.getId())) {
            // 与当前显示的一致，不处理
            return;
        }
        popup.reset();
        popup.onAnimemojiLongClick(item, view, poi);
    }

    /**
     * Reloads with the current package. Both the retry button and every onResume call it.
     */
    public void retryLoad() {
        loadAnimeInfo(animeInfo);
    }

    private static final int STATE_CONTENT = 1;
    private static final int STATE_FAIL = 2;
    private static final int STATE_HIDDEN = 3;

    /**
     * Switches between the content, the retry view and neither. An unknown state leaves both views
     * as they were.
     */
    private void showContentState(int state) {
        switch (state) {
            case STATE_HIDDEN:
                scrollView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                break;
            case STATE_CONTENT:
                scrollView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                break;
            case STATE_FAIL:
                scrollView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * A non-null argument replaces the package and its status, and a null one keeps the current
     * package. With no package at all, the retry view appears only if nothing has been shown yet.
     */
    private void loadAnimeInfo(AnimeInfo info) {
        if (info != null) {
            animeInfo = info;
            status = animeInfo.getStatus();
        }
        if (animeInfo != null) {
            showContentState(STATE_CONTENT);
            // 更新下载按钮状态
            updateDownloadButton();

            String bannerPath = AnimeUtils.getBannerPath(animeInfo.getId());
            File file = new File(bannerPath);
            // The cached banner is decoded with BitmapFactory only when its path is non-empty, the
            // file exists and permission 2 is granted. Otherwise Fresco fetches the banner URL
            // resized to 750x450.
            if (!TextUtils.isEmpty(bannerPath) && file.exists() &&
                    PermissionHelper.hasPermission(this, 2)) {
                bannerImg.setImageBitmap(BitmapFactory.decodeFile(bannerPath));
            } else {
                ImageOptions opt = new ImageOptions();
                opt.url = animeInfo.getBannerUrl();
                opt.resizeWidth = 750;
                opt.resizeHeight = 450;
                FrescoUtils.displayRequest(opt, bannerImg);
            }
            // The banner spans the screen's short side at a 750:450 ratio. For example, a width of
            // 1080 gives a height of 1080 * 450 / 750 = 648.
            ViewGroup.LayoutParams lp = bannerImg.getLayoutParams();
            lp.width = AppEnv.getScreenShortSide();
            lp.height = lp.width * 450 / 750;
            bannerImg.setLayoutParams(lp);

            refreshHeader();
            loadAnimemojis();
            loaded = true;
        } else {
            if (!loaded) {
                showContentState(STATE_FAIL);
            }
        }
    }

    @Override
    public void onEvent(String event, Object param) {

    }


    @Override
    public int getEventKey() {
        return 1;
    }
    
    private void refreshHeader() {
    }

    private void loadAnimemojis() {
        List<Animemoji> items = new ArrayList<Animemoji>();
        // Shows at most 200 stickers. Item i is built from list entry i - 1, so the loop reads
        // entries 0 to count - 1.
        int count = Math.min(animeInfo.getCount(), 200);
        for (int i = 1; i <= count; i++) {
            Animemoji item = AnimeUtils.buildAnimemoji(animeInfo.getId(),
                    (AnimeInfo.AnimeItem) animeInfo.getItems().get(i - 1));
            items.add(item);
        }
        adapter.setItems(items);

        // Rows are ceil(items / 4). The grid is given rows times the cell size as its height so it
        // shows every row inside the scroll view. For example, 10 items give 3 rows, or 738px with
        // 246px cells.
        int line = (int) Math.ceil(items.size() * 1.0 / 4.0);
        gridView.getLayoutParams().height = line * getGridItemSize();
    }

    /**
     * Registers with EventCenter and reloads the package, button and grid. It then repaints the
     * night or day colors, because the theme may have changed while the screen was away.
     */
    @Override
    protected void onResume() {
        super.onResume();

        EventCenter.register(this);
        retryLoad();

        View root = findViewById(R.id.sticker_detail_root);
        if (ThemeUtils.isNightMode()) {
            root.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            authorText.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            instructionText.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
            bottomLayout.setBackgroundColor(getResources().getColor(R.color.theme_color_night_dialog_bg));
            bottomText.setTextColor(Color.parseColor("#69b4de"));
            bannerImg.setBackgroundColor(getResources().getColor(R.color.color_1A2A34));
        } else {
            root.setBackgroundColor(Color.WHITE);
            authorText.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
            instructionText.setTextColor(getResources().getColor(R.color.theme_color_blue_list_sub));
            bottomLayout.setBackgroundColor(Color.WHITE);
            bottomText.setTextColor(Color.parseColor("#0067A5"));
            bannerImg.setBackgroundColor(getResources().getColor(R.color.color_f5f5f5));
        }

        // Re-applies the title and status bar colors for the current scroll position after the
        // theme colors change.
        onScrolled(scrollView.getScrollY());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the register call in onResume, so events reach this screen only while it is
        // in the foreground.
        EventCenter.unregister(this);
    }

    /**
     * 内部类，处理下载回调
     */
    private class DownloadCallback extends DownloadTask {

        /**
         * Stores the percent through AnimeUtils, where updateDownloadButton reads it on a later
         * visit. A message is sent only when the percent has risen by more than 3 since the last
         * one sent, so from 0 the bar moves at 4, 8, 12 and so on.
         */
        @Override
        public void onProgress(long progress, long totalSize) {
            if (downloadAborted) return;
            // The long multiply comes before the division, so the percent neither overflows nor
            // truncates to 0. For example, 512000 of 2048000 bytes gives 25.
            int percent = (int) (progress * 100 / totalSize);
            AnimeUtils.setProgress(animeId, percent);
            throttleUpdate(1);

            if (!isFinishing()) {
                if (percent - lastReportedProgress > 3) {
                    lastReportedProgress = percent;
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_PROGRESS;
                    msg.arg1 = percent;
                    handler.sendMessage(msg);
                }
            }
        }

        /**
         * Imports the downloaded file first. If the import succeeds, the download record is
         * uploaded on the default pool. A true result refreshes the saved package list and posts
         * an AnimeSelectEvent, then sets the count to 2 and sends the complete message. Any
         * failure sets the count to 0 and sends the failed message.
         */
        @Override
        public void onComplete(String path) {
            if (downloadAborted) return;

            // Reset so that a later download sends progress again from 0.
            lastReportedProgress = 0;

            boolean success = AnimeUtils.importFile(animeInfo.getId(),
                    animeInfo.getDownloadPath()) > 0;

            if (success) {
                AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... objects) {
                        boolean uploadResult = StickerYplayUtils.uploadDownloadRecord(animeInfo.getId());
                        FriendiumLog.warn("onCompletedTest  uploadDownloadReq  result = " + uploadResult);
                        if (uploadResult) {
                            // If the list cannot be fetched, only this package is saved, so the
                            // repository still holds it.
                            List<AnimeInfo> infos = StickerYplayUtils.getMyGroupList();
                            FriendiumLog.warn("onCompletedTest  infos = " + (infos == null ? "null" : infos.size()));
                            if (infos != null) {
                                AnimeInfoRepository.getInstance().saveInfos(infos, true);
                            } else {
                                AnimeInfoRepository.getInstance().saveInfo(animeInfo);
                            }

                            AnimeSelectEvent event = new AnimeSelectEvent(3, (int) animeInfo.getId());
                            event.animeInfo = animeInfo;
                            EventBus.getDefault().post(event);
                        }
                        return uploadResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        int msgType;
                        if (result) {
                            msgType = MSG_DOWNLOAD_COMPLETE;
                            AnimeUtils.setCount(animeId, 2);
                        } else {
                            msgType = MSG_DOWNLOAD_FAILED;
                            AnimeUtils.setCount(animeId, 0);
                            ToastUtils.showShortToast(R.string.download_file_failed);
                        }

                        // No message is sent once the screen is finishing, because the bottom bar
                        // is no longer shown.
                        if (!isFinishing()) {
                            Message msg = handler.obtainMessage();
                            msg.what = msgType;
                            handler.sendMessage(msg);
                        }
                    }
                });
            } else {
                ToastUtils.showShortToast(R.string.download_file_failed);
                AnimeUtils.setCount(animeId, 0);
                if (!isFinishing()) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DOWNLOAD_FAILED;
                    handler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onStart() {
            ToastUtils.showShortToast(R.string.download_file_failed);
            handleDownloadFailure();
        }

        @Override
        public void onFinish() {
            ToastUtils.showShortToast(R.string.download_file_failed);
            handleDownloadFailure();
        }

        /**
         * 下载失败处理
         */
        public void handleDownloadFailure() {
            // A count of 0 lets handleDownloadClick start a new download, and the failed message
            // restores the download label.
            lastReportedProgress = 0;
            AnimeUtils.setCount(animeId, 0);
            throttleUpdate(1);

            if (!isFinishing()) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_DOWNLOAD_FAILED;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Lets through at most one call per 300 ms and records the time of each call it lets through.
     * A call made 200 ms after the last accepted one returns at once.
     */
    private void throttleUpdate(final int localStatus) {
        long now = System.currentTimeMillis();
        if (now - lastThrottleTime < 300L) {
            return;
        }
        lastThrottleTime = now;
    }

    /**
     * Called by the handler after a completed download to record local status 2.
     */
    private void markAsDownloaded() {
        setStatusAndNotify(2);
    }

    private void setStatusAndNotify(final int newStatus) {
        // Keeps the field and the package's local status in step.
        status = newStatus;
        animeInfo.setLocalStatus(newStatus);
        throttleUpdate(newStatus);

        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Releases what the screen owns. The placeholder bitmap is recycled, queued download messages
     * are dropped so they cannot touch views after the screen is destroyed, and an open delete
     * dialog is closed so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {

        if (placeholderBitmap != null && !placeholderBitmap.isRecycled()) {
            placeholderBitmap.recycle();
            placeholderBitmap = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        super.onDestroy();
    }
}
