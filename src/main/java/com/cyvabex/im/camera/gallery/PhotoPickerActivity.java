/*
 * Lets the user browse the device's images and videos from the MediaStore in a three-column grid,
 * pick one or several, and send the result back to the caller, to a crop screen, or to a wallpaper
 * preview. onCreate reads limits and modes from the launching Intent and restores earlier picks
 * from GalleryData. Once storage permission is present it calls showBucket, which runs a
 * background AsyncTask whose rows become CursorItemData lists shown by the grid adapters. The
 * current picks live in two parallel lists, selectedPaths and selectedItems, shown again as a
 * horizontal strip of thumbnails, and onResume rebuilds both lists and the strip from GalleryData.
 * Tapping a cell either confirms at once in single mode or opens MultiImagePreviewActivity, whose
 * result is merged back in onActivityResult.
 */
package com.cyvabex.im.camera.gallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.listview.FListView;
import com.cyvabex.im.camera.CropImage2Activity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.setting.WallpaperPreviewActivity;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Works as two pages selected by currentPage: page 1 shows albumList backed by mainAdapter over
 * the shared items list, and page 2 shows detailList backed by detailAdapter, which is filled by
 * loadVideos or loadBucketItems. All view work happens on the main thread, and background queries
 * hand their lists back through AsyncTask.onPostExecute or the handler.
 */
public class PhotoPickerActivity extends BaseActivity {
    private View actionBarArea;
    private View photoDetailArea;

    /**
     * Despite its name, this list is given mainAdapter, not albumAdapter, so it shows the full
     * media grid built by loadMediaList.
     */
    private FListView albumList;
    private FListView detailList;
    private View scrollViewContainer;
    private TextView photoDetailTitle;
    private View backButton;
    private TextView cancelButton;
    private boolean gifSizeLimit = false;
    private PhotoGridAdapter albumAdapter;
    private PhotoGridAdapter detailAdapter;

    /**
     * Closed in onDestroy if still open; the query helpers below return their own local cursors,
     * which their callers close.
     */
    private Cursor cursor;
    /**
     * Shared by reference with mainAdapter, so loadMediaList refills it in place with clear and
     * addAll rather than swapping in a new list. It is set to null in onDestroy, and every later
     * writer checks for null first.
     */
    private ArrayList<CursorItemData> items = new ArrayList<>();
    /**
     * appendVideoItems adds each video row it reads to this list. Once onDestroy sets it to null,
     * appendVideoItems returns its input without querying videos.
     */
    private ArrayList<CursorItemData> videoItems = new ArrayList<>();

    /**
     * A value of 1 makes currentAdapter return mainAdapter; any other value returns detailAdapter.
     * switchPage is the only method besides onCreate that changes it.
     */
    private int currentPage;

    private TextView picSizesText;

    private ImageView cancelIcon;
    private ImageView okIcon;
    private TextView okText;
    private Button okCountButton;
    private ImageView upIcon;
    private RelativeLayout titleIconLayout;
    /**
     * Side length in pixels of each square grid cell, computed once in onCreate from the screen's
     * short side, and used for the photo size, the mask width and the Fresco resize target.
     */
    private int itemWidth;
    private TextView titleText;

    private View emptyView;
    /**
     * Passed on to the preview screen as extra_is_from_wall.
     */
    boolean fromWallpaper = false;

    private HorizontalScrollView selectScroll;
    private LinearLayout selectBar;

    private TextView previewButton;
    private CheckedTextView highQualityCheck;


    /**
     * Kept in step with GalleryData.isSelectMode: both the check box and the preview text flip it
     * and write it back, and it is returned to the caller as result_is_high_quality.
     */
    private boolean highQuality = false;
    private boolean pendingFlag = false;

    /**
     * Chooses what showBucket loads: empty or "path_all_media" loads the full grid,
     * "path_all_video" loads every video, and any other value loads the images, plus videos unless
     * showType is image-only, of that one bucket.
     */
    private String bucketId;
    private String bucketTitle;

    /**
     * Ordered file paths of the current picks. Its size drives the count button, the send label
     * and the maximum-count check in toggleSelection, and confirmSelection returns it as
     * selected_photo.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * CursorItemData for the current picks, matched by isSameItem (type and path) rather than by
     * object identity. It is returned to the caller as selected_cursor_list and capped at
     * mMaxSelectedCount when entries are added.
     */
    private ArrayList<CursorItemData> selectedItems = new ArrayList<>();
    private boolean loadingFlag = false;
    private boolean singleSelected = false;

    /**
     * Holds the last size-warning dialog. Each handler dismisses a dialog still showing before it
     * builds a new one, so at most one is visible, and onDestroy dismisses any dialog left
     * showing.
     */
    private AlertDialog dialog;

    /**
     * Starts GalleryActivity, not this class, with a cap of 20 picks and the single-pick flag; the
     * result goes to the fragment under reqCode.
     */
    public static void startPicker(BaseFragment fragment, int reqCode, boolean isSingle) {
        Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class);
        intent.putExtra("max_selected_count", 20);
        intent.putExtra("extra_single_selected", isSingle);
        fragment.startActivityWithResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is set before super.onCreate, with black in night mode and the
        // login colour otherwise.
        if (ThemeUtils.isNightMode()) {
            setStatusBarColorRes(R.color.black);
        } else {
            setStatusBarColorRes(R.color.login_status_color);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_picker_activity);
        // Starting on page 1 makes currentAdapter return mainAdapter until showBucket moves to the
        // bucket or video page.
        currentPage = 1;

        albumList = findViewById(R.id.defult_list);
        detailList = findViewById(R.id.photo_detail_view);

        picSizesText = findViewById(R.id.show_pic_sizes_tv);

        cancelIcon = findViewById(R.id.title_cancel);
        okIcon = findViewById(R.id.title_ok);
        okText = findViewById(R.id.title_ok_img);
        okCountButton = findViewById(R.id.title_ok_icon);
        upIcon = findViewById(R.id.title_up_icon);
        titleIconLayout = findViewById(R.id.title_icon_layout);
        titleText = findViewById(R.id.title);
        ImageView titleIcon = findViewById(R.id.title_icon);

        selectScroll = findViewById(R.id.select_scroll);
        selectBar = findViewById(R.id.select_bar);

        showType = getIntent().getIntExtra("extra_show_type", SHOW_TYPE_ALL);
        // Both limits default to 0x1400000 bytes when the extra is missing, which is 20971520
        // bytes; the log below prints 20971520 / 1024 / 1024 = 20.
        mImageMaxSize = getIntent().getLongExtra("extra_max_image_size", 0x1400000);

        mGifMaxSize = getIntent().getLongExtra("extra_max_gif_size", 0x1400000);

        isWallpaper = getIntent().getBooleanExtra("extra_is_wallpaper", false);
        wallpaperKey = getIntent().getStringExtra("extra_wallpaper_key");

        goCrop = getIntent().getBooleanExtra("extra_go_crop", false);

        FriendiumLog.warn("mImageMaxSize = " + mImageMaxSize / 1024 / 1024);
        // All three show types currently set the same title string; only showBucket later changes
        // the title for the video and bucket pages.
        switch (showType) {
            case SHOW_TYPE_ALL:
                titleText.setText(R.string.all_media_folder);
                break;
            case SHOW_TYPE_IMAGE:
                titleText.setText(R.string.all_media_folder);
                break;
            case SHOW_TYPE_VIDEO:
                titleText.setText(R.string.all_media_folder);
                break;
        }

        titleText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
            }
        });

        titleIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
            }
        });

        actionBarArea = findViewById(R.id.title_action_bar_area);
        photoDetailArea = findViewById(R.id.photo_detail_area);
        backButton = findViewById(R.id.title_back);
        photoDetailTitle = findViewById(R.id.photo_detail_title);
        cancelButton = findViewById(R.id.select_cancel);
        // When the scroll container is hidden this button closes the screen; otherwise it clears
        // both selection lists and the byte total, then redraws the grid and the title buttons.
        // The listener reads scrollViewContainer only when clicked, by which time the view has
        // been looked up a few lines below.
        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (scrollViewContainer.getVisibility() == View.GONE) {
                    finish();
                } else {
                    selectedPaths.clear();
                    selectedItems.clear();
                    mSelectedSize = 0;
                    currentAdapter().notifyDataSetChanged();
                    updateTitleButtons();
                    updateSizeInfo();
                }
            }
        });
        cancelButton.setVisibility(View.GONE);
        scrollViewContainer = findViewById(R.id.scroll_view_container);
        emptyView = findViewById(R.id.empty_msg);

        // Falls back to MAX_SELECTED_IMAGES_COUNT (20) when the caller gives no cap;
        // toggleSelection refuses new paths once selectedPaths reaches this number.
        mMaxSelectedCount = getIntent().getIntExtra("max_selected_count", MAX_SELECTED_IMAGES_COUNT);
        fromWallpaper = getIntent().getBooleanExtra("extra_is_from_wall", false);
        gifSizeLimit = getIntent().getBooleanExtra("gif_size_limit", false);
        singleSelected = getIntent().getBooleanExtra("extra_single_selected", false);
        // Three cells share the short side after subtracting four 2dp gaps. For example, with a
        // short side of 1080 px and 2dp converting to 6 px: (1080 - 24) / 3 = 352 px per cell.
        itemWidth = (AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(2) * 4) / 3;
        // Read from GalleryData so the high-quality choice survives leaving and re-entering the
        // picker or returning from the preview screen.
        highQuality = GalleryData.isSelectMode();

        bucketId = getIntent().getStringExtra("extra_bucketid");
        bucketTitle = getIntent().getStringExtra("extra_title");

        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }
        // Earlier picks stored in GalleryData are shown again in the strip; addSelectedThumbnail
        // skips any path already tagged in the bar, so a repeated restore does not add duplicates.
        List<CursorItemData> list = GalleryData.getSelectedItems();
        if (list.size() > 0) {
            selectedItems.addAll(list);

            selectBar.removeAllViews();
            for (CursorItemData data : list) {
                addSelectedThumbnail(data.path);
            }
        }

        FriendiumLog.warn(simpleClassName + "mBucketId = " + bucketId);
        previewButton = findViewById(R.id.preview_tv);
        highQualityCheck = findViewById(R.id.high_quality_pic_p);
        // Flips high quality, updates the check mark, recomputes the byte total and stores the
        // flag in GalleryData, where the preview screen and onActivityResult read it.
        highQualityCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highQuality = !highQuality;
                highQualityCheck.setChecked(highQuality);
                updateSizeInfo();
                GalleryData.setSelectMode(highQuality);
            }
        });

        // The preview text runs the same toggle as the check box, so both controls change one
        // shared flag.
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                highQuality = !highQuality;
                highQualityCheck.setChecked(highQuality);
                updateSizeInfo();
                GalleryData.setSelectMode(highQuality);
            }
        });

        // Moves one page back: from page 2 this shows the main grid again, and from page 1 it
        // records page 0, which switchPage leaves without view changes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPage(currentPage - 1);
            }
        });

        // mainAdapter keeps a reference to items itself, so loadMediaList can refill that list and
        // call notifyDataSetChanged without replacing the adapter.
        albumAdapter = new PhotoGridAdapter();
        mainAdapter = new MainGridAdapter(items);

        albumList.setAdapter(mainAdapter);

        detailAdapter = new PhotoGridAdapter();
        detailList.setAdapter(detailAdapter);

        // Permission code 2 is checked here and again in onResume and onRequestPermissionsResult.
        // If it is granted the media loads at once; otherwise the dialog either requests it or,
        // when the user chose not to be asked again, sets permissionGranted so the next onResume
        // checks once more and then loads or closes the screen.
        if (PermissionHelper.hasPermission(this, 2)) {
            showBucket(bucketId, bucketTitle);
        } else {
            PermissionHelper.showPermissionDialog(this, 2, new PermissionHelper.PermissionCallback() {
                @Override
                protected void onConfirm(boolean neverReminder) {
                    if (!neverReminder) {
                        PermissionHelper.requestPermission(PhotoPickerActivity.this, 2);
                    } else {
                        permissionGranted = true;
                    }
                }
                @Override
                protected void onCancel() {
                    finish();
                }
            });
        }

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The tick icon and the send text both confirm with the current path list;
        // confirmSelection shows a toast and stops when nothing is picked.
        okIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection(selectedPaths);
            }
        });

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection(selectedPaths);
            }
        });

        // Expands the thumbnail strip through the handler, stores the expanded state in
        // GalleryData so onResume and addSelectedThumbnail keep it, and swaps the count button for
        // the up arrow.
        okCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(SELECT_SHOW);

                GalleryData.setShowSelect(true);

                okCountButton.setVisibility(View.GONE);
                upIcon.setVisibility(View.VISIBLE);
            }
        });

        // Collapses the strip and reverses the button swap; the handler only animates when
        // something is selected and the strip is visible.
        upIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(SELECT_HIDDEN);

                GalleryData.setShowSelect(false);
                okCountButton.setVisibility(View.VISIBLE);
                upIcon.setVisibility(View.GONE);
            }
        });

        // Acts as one toggle for the strip: a visible count button means collapsed, so it expands;
        // otherwise it collapses.
        titleIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okCountButton.getVisibility() == View.VISIBLE) {
                    handler.sendEmptyMessage(SELECT_SHOW);

                    GalleryData.setShowSelect(true);
                    okCountButton.setVisibility(View.GONE);
                    upIcon.setVisibility(View.VISIBLE);
                } else {
                    handler.sendEmptyMessage(SELECT_HIDDEN);

                    GalleryData.setShowSelect(false);
                    okCountButton.setVisibility(View.VISIBLE);
                    upIcon.setVisibility(View.GONE);
                }

            }
        });

        // Replaces the initial empty list with the path list kept in GalleryData; a null result
        // falls back to a fresh empty list.
        selectedPaths = GalleryData.getSelectedFolderNames();
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<>();
        } else {
            // Builds a 46.67dp Fresco thumbnail for each restored path, with a click handler that
            // deselects that path.
            for (final String path : selectedPaths) {
                MLDraweeView thumbnailView = new MLDraweeView(PhotoPickerActivity.this);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPxDefault(46.67f), DisplayUtils.dpToPxDefault(46.67f));
                params.setMargins(DisplayUtils.dpToPxDefault(3.33f), 0, DisplayUtils.dpToPxDefault(3.33f), 0);
                thumbnailView.setLayoutParams(params);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageOptions options = new ImageOptions();
                options.placeholderResId = R.drawable.all_checkbox_list_radio_2;
                options.localPath = path;
                FrescoUtils.displayRequest(options, thumbnailView);


                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The contains check makes sure the file size is subtracted only while the
                        // path is still picked, so a second tap does not lower the total twice.
                        if (selectedPaths.contains(path)) {
                            File file = new File(path);
                            mSelectedSize -= file.length();
                            updateSizeInfo();
                        }
                        selectedPaths.remove(path);

                        currentAdapter().notifyDataSetChanged();
                        updateTitleButtons();
                        updateSizeInfo();

                    }
                });
            }
        }
        // Runs after selectedPaths is restored so the count text and the button visibility match
        // the restored picks.
        updateTitleButtons();

        View photoPickerTitle = findViewById(R.id.photo_picker_title_head);
        highQualityCheck.setChecked(highQuality);
        updateSizeInfo();

        // Registers for ExitEvent and TextEvent, which end the wallpaper and crop flows; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Set only by the permission dialog when the user chose never to be reminded. onResume reads
     * it once and then clears it, so the re-check happens on just one resume.
     */
    private boolean permissionGranted = false;
    @Override
    protected void onResume() {
        super.onResume();

        // Only a pending flag from the dialog triggers this check; without permission at that
        // point the screen closes.
        if (permissionGranted)
        {
            if (PermissionHelper.hasPermission(this, 2)) {
                showBucket(bucketId, bucketTitle);
            } else {
                finish();
            }
        }
        permissionGranted = false;

        // GalleryData is the source of truth on every resume, so picks changed in the preview
        // screen are reflected in the lists and the strip before the buttons are laid out.
        restoreSelection();

        // The strip opens only when GalleryData says it was expanded and at least one path is
        // picked; otherwise the count button shows for a non-empty multi-pick and hides in single
        // mode or with no picks.
        if (GalleryData.isShowSelect() && selectedPaths.size() > 0) {
            selectScroll.setVisibility(View.VISIBLE);
            okCountButton.setVisibility(View.GONE);
            upIcon.setVisibility(View.VISIBLE);
            titleIconLayout.setVisibility(View.VISIBLE);
        } else {
            selectScroll.setVisibility(View.GONE);
            if (singleSelected || selectedPaths.isEmpty()) {
                okCountButton.setVisibility(View.GONE);
                titleIconLayout.setVisibility(View.GONE);
            } else {
                okCountButton.setVisibility(View.VISIBLE);
                titleIconLayout.setVisibility(View.VISIBLE);
            }
            upIcon.setVisibility(View.GONE);
        }

        // Applied on every resume so a night-mode change made while away takes effect on return.
        applyTheme();
    }

    /**
     * When set, confirming opens WallpaperPreviewActivity for the first pick instead of returning
     * a result, and an ExitEvent closes this screen.
     */
    private boolean isWallpaper = false;
    private String wallpaperKey = "";

    /**
     * When set, confirming sends the first pick to CropImage2Activity, and a TextEvent closes this
     * screen.
     */
    private boolean goCrop = false;

    /**
     * In high-quality mode it rebuilds mSelectedSize from File.length of every picked path, but
     * only when the running total is 0, and it forces the total to 0 when nothing is picked. For
     * example, with a total of 0 and two files of 1,500,000 and 2,000,000 bytes, the total becomes
     * 3,500,000. A missing file counts as 0 because File.length returns 0. The size label stays
     * invisible in both modes.
     */
    void updateSizeInfo() {
        if (highQuality) {
            picSizesText.setVisibility(View.INVISIBLE);
            if (mSelectedSize == 0) {
                if (selectedPaths != null && selectedPaths.size() > 0) {
                    for (String path : selectedPaths) {
                        File file = new File(path);
                        mSelectedSize += file.length();
                    }
                }
            }

            if (selectedPaths == null || selectedPaths.size() == 0) {
                mSelectedSize = 0;
            }
        } else {
            picSizesText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An empty list shows a toast and returns. Otherwise crop mode opens the crop screen for the
     * first path, wallpaper mode opens the wallpaper preview for the first path, and the default
     * mode returns paths, selectedItems and the quality flag with RESULT_OK and finishes. Only the
     * default branch finishes here; the crop and wallpaper flows wait for their events.
     */
    private void confirmSelection(ArrayList<String> sets) {
        if (sets.size() > 0) {
            FriendiumLog.warn(simpleClassName
                    + "onClickOk  selectedSet = " + sets.size()
                    + "   , mIsHighQuality = " + highQuality);
        } else {
            ToastUtils.showShortToast(R.string.photo_lib_must_select);
            return;
        }

        if (goCrop) {
            CropImage2Activity.start(PhotoPickerActivity.this, sets.get(0), 1001);
        } else {
            if (isWallpaper) {
                Intent intent = new Intent(this, WallpaperPreviewActivity.class);
                intent.putExtra("extra_is_from_gallery", true);
                intent.putExtra("extra_select_path", sets.get(0));
                intent.putExtra("extra_key", wallpaperKey);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("selected_photo", sets);
                intent.putParcelableArrayListExtra("selected_cursor_list", selectedItems);
                intent.putExtra("result_is_high_quality", highQuality);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }

    /**
     * Same three-way dispatch as confirmSelection, but driven by the CursorItemData list the
     * preview screen left in GalleryData; the result carries only selected_cursor_list and the
     * quality flag, with no selected_photo paths.
     */
    private void confirmCursorSelection(ArrayList<CursorItemData> sets) {
        if (sets.size() > 0) {
            FriendiumLog.warn(simpleClassName
                    + "onClickOk onClickCursorOk  selectedCursorSet = " + sets.size()
                    + "   , mIsHighQuality = " + highQuality);
        } else {
            ToastUtils.showShortToast(R.string.photo_lib_must_select);
            return;
        }

        if (goCrop) {
            CropImage2Activity.start(PhotoPickerActivity.this, sets.get(0).path, 1001);
        } else {
            if (isWallpaper) {
                Intent intent = new Intent(this, WallpaperPreviewActivity.class);
                intent.putExtra("extra_is_from_gallery", true);
                intent.putExtra("extra_select_path", sets.get(0).path);
                intent.putExtra("extra_key", wallpaperKey);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("selected_cursor_list", sets);
                intent.putExtra("result_is_high_quality", highQuality);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }

    /**
     * Returns mainAdapter on page 1 and detailAdapter on every other page; both are null after
     * onDestroy.
     */
    PhotoGridAdapter currentAdapter() {
        return currentPage == 1 ? mainAdapter : detailAdapter;
    }

    /**
     * Returns early when called before the title views are bound. The count button shows
     * selectedPaths.size(), for example "3" with three picks.
     */
    private void updateTitleButtons() {
        if (okIcon == null || okText == null) {
            return;
        }

        okCountButton.setText(selectedPaths.size() + "");

        boolean initValue = singleSelected;
        if (selectedPaths.size() == 0) {
            okIcon.setEnabled(false);
        } else {
            okIcon.setEnabled(true);
        }

        // Single mode or an empty selection hides every count and confirm control. Otherwise the
        // tick shows, and the count button shows unless the up arrow, meaning the strip is
        // expanded, is already visible.
        if (singleSelected || selectedPaths.isEmpty()) {
            okCountButton.setVisibility(View.GONE);
            okIcon.setVisibility(View.GONE);
            upIcon.setVisibility(View.GONE);
            titleIconLayout.setVisibility(View.GONE);
        } else {
            okIcon.setVisibility(View.VISIBLE);

            if (upIcon.getVisibility() == View.VISIBLE) {
                okCountButton.setVisibility(View.GONE);
            } else {
                okCountButton.setVisibility(View.VISIBLE);
            }

            titleIconLayout.setVisibility(View.VISIBLE);
        }

        initValue = fromWallpaper;

        // In single mode a cell tap confirms directly, so the send text is hidden.
        if (singleSelected) {
            okText.setVisibility(View.GONE);
        } else {
            okText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only pages 1 and 2 change views; page 0 and other values just record currentPage. Each shown
     * branch hides the tick first and then calls updateTitleButtons, so the selection state
     * decides whether the tick is shown again.
     */
    private void switchPage(int page) {
        currentPage = page;

        switch (page) {
            case 0:
                break;
            case 1:
                albumList.setVisibility(View.VISIBLE);
                detailList.setVisibility(View.GONE);

                cancelIcon.setVisibility(View.VISIBLE);
                okIcon.setVisibility(View.GONE);
                photoDetailArea.setVisibility(View.GONE);
                updateTitleButtons();
                break;
            case 2:
                albumList.setVisibility(View.GONE);
                detailList.setVisibility(View.VISIBLE);

                cancelIcon.setVisibility(View.VISIBLE);
                okIcon.setVisibility(View.GONE);
                updateTitleButtons();
                photoDetailArea.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Nulls the lists and adapters so AsyncTask results that arrive late find nothing to fill;
     * those callbacks also check isFinishing. Clearing bitmapCache drops its references to the
     * decoded thumbnails, and the EventBus registration from onCreate is removed.
     */
    @Override
    protected void onDestroy() {
        items = null;
        videoItems = null;
        if (albumList != null) {
            albumList.setAdapter(null);
        }

        if (detailList != null) {
            detailList.setAdapter(null);
        }

        detailAdapter = null;
        mainAdapter = null;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * One MediaStore row, image or video, built by the query loops or by a check handler. It is
     * Parcelable so lists of it can travel in Intent extras, and its natural order puts the newest
     * dateModified first.
     */
    public static class CursorItemData implements Parcelable, Comparable<CursorItemData> {

        public long id;
        public String path;
        public String bucketId;
        public String bucketName;
        public int type;
        public long duration;
        public long size;
        public long dateModified;
        public int width, height;
        public boolean overLimit;

        @Override
        public int compareTo(@NonNull CursorItemData cursorItemData) {
            return compareByDate(cursorItemData);
        }

        /**
         * Two entries match when type and path are equal; id, size and bucket are ignored, so an
         * entry built in a check handler, which has no id, still matches one read from a cursor.
         */
        public boolean isSameItem(CursorItemData item) {
            return type == item.type && path.equals(item.path);
        }

        /**
         * Newest first: a later modification date sorts before an earlier one.
         */
        public int compareByDate(@NonNull CursorItemData item) {
            // For example, if this item's dateModified is 200 and the other's is 100, the result
            // is -1, so the item modified at 200 sorts first.
            if (dateModified > item.dateModified) {
                return -1;
            }

            if (dateModified == item.dateModified) {
                return 0;
            }

            return 1;
        }


        public CursorItemData() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order here must match the read order in the Parcel constructor field for
         * field, or every later field is read into the wrong member; overLimit travels as one
         * byte, 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(id);
            parcel.writeString(path);
            parcel.writeString(bucketId);
            parcel.writeString(bucketName);
            parcel.writeInt(type);
            parcel.writeLong(duration);
            parcel.writeLong(size);
            parcel.writeLong(dateModified);
            parcel.writeInt(width);
            parcel.writeInt(height);
            parcel.writeByte((byte) (overLimit ? 1 : 0));
        }

        /**
         * Reads the fields back in exactly the order writeToParcel wrote them; any nonzero byte
         * restores overLimit as true.
         */
        protected CursorItemData(Parcel paicel) {
            id = paicel.readLong();
            path = paicel.readString();
            bucketId = paicel.readString();
            bucketName = paicel.readString();
            type = paicel.readInt();
            duration = paicel.readLong();
            size = paicel.readLong();
            dateModified = paicel.readLong();
            width = paicel.readInt();
            height = paicel.readInt();
            overLimit = paicel.readByte() != 0;
        }

        /**
         * The Parcelable.Creator lets putParcelableArrayListExtra lists be rebuilt on the
         * receiving side.
         */
        public static final Parcelable.Creator<CursorItemData> CREATOR = new Parcelable.Creator<CursorItemData>() {
            public CursorItemData createFromParcel(Parcel in) {
                return new CursorItemData(in);
            }

            public CursorItemData[] newArray(int size) {
                return new CursorItemData[size];
            }
        };
    }

    /**
     * Every external image with no filter, highest _ID first; ContentResolver.query can return
     * null, and each caller checks for that.
     */
    @SuppressLint("NewApi")
    private Cursor queryImages() {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        String orderBy = BaseColumns._ID + " DESC";
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null
                , null
                , orderBy);
        return cursor;
    }

    /**
     * The bucket id is passed as a selection argument for the "?" placeholder, not spliced into
     * the SQL text.
     */
    private Cursor queryImagesInBucket(String bucketId) {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
        };
        String orderBy = BaseColumns._ID + " DESC";
        String selection = "bucket_id=?";
        String[] selectionArgs = new String[]{
                bucketId
        };
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection
                , selectionArgs
                , orderBy);
        return cursor;
    }

    /**
     * Like queryVideos but limited to one bucket; it also fetches duration, size and MIME type for
     * the video cells.
     */
    private Cursor queryVideosInBucket(String bucketId) {
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };

        String selection = "bucket_id=?";
        String[] selectionArgs = new String[]{
                bucketId
        };

        String orderBy = BaseColumns._ID + " DESC";
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection
                , selectionArgs
                ,
                orderBy);
        return cursor;
    }

    /**
     * Combines image and video rows into one list keyed by path, so a path seen twice appears once
     * and the first row read, images before videos, wins. Rows with an empty path are dropped,
     * width and height stay 0 when they cannot be read, and rows whose DATE_MODIFIED cannot be
     * parsed are skipped. Either cursor may be null. The values are sorted newest first, since
     * HashMap order carries no meaning, and an empty map gives an empty list, never null.
     */
    private List<CursorItemData> mergeCursors(Cursor imageCursor, Cursor videoCursor) {
        Map<String, CursorItemData> dataMap = new HashMap<>();

        if (imageCursor != null && imageCursor.moveToFirst()) {
            do {
                CursorItemData data = new CursorItemData();
                data.id = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                data.path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                data.bucketName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                data.bucketId = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                data.type = TYPE_FOR_IMAGE;
                try {
                    data.width = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    data.height = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    data.dateModified = Long
                            .parseLong(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
                } catch (Exception e) {
                    // In a do-while loop continue jumps to the moveToNext test, so the bad row is
                    // skipped and the loop still advances.
                    continue;
                }

                if (!TextUtils.isEmpty(data.path) && !dataMap.containsKey(data.path)) {
                    dataMap.put(data.path, data);
                }
            } while (imageCursor.moveToNext());
        }

        if (videoCursor != null && videoCursor.moveToFirst()) {
            do {
                CursorItemData data = new CursorItemData();
                data.id = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));
                data.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                // The Images constants for bucket name and bucket id name the same columns as the
                // Video ones, so these lookups find the video projection's columns.
                data.bucketName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                data.bucketId =videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                // MediaStore gives milliseconds, and integer division turns them into whole
                // seconds: 65,400 ms becomes 65. The grid multiplies by 1000 again before
                // formatting.
                data.duration = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                data.size = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                data.type = TYPE_FOR_VIDEO;
                try {
                    data.width = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    data.height = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    data.dateModified = Long
                            .parseLong(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));
                } catch (Exception e) {
                    continue;
                }

                if (!TextUtils.isEmpty(data.path) && !dataMap.containsKey(data.path)) {
                    dataMap.put(data.path, data);
                }

            } while (videoCursor.moveToNext());
        }

        List<CursorItemData> result;
        if (!dataMap.isEmpty()) {
            result = new ArrayList<>(dataMap.values());
            Collections.sort(result);
        } else {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Does nothing for an empty thumbnail path or a count of zero or less. Otherwise it inflates a
     * cell with the play badge, the first video's thumbnail and a label such as "Videos(12)" for
     * 12 videos; tapping it moves to page 2 and loads every video into detailAdapter.
     */
    private void addVideoEntry(final int count, final String thumbnailPath) {
        if (TextUtils.isEmpty(thumbnailPath) || count <= 0) return;

        LayoutInflater inflater = LayoutInflater.from(PhotoPickerActivity.this);
        View cell = inflater.inflate(R.layout.photo_picker_lib_item, null);

        ImageView playBtn = cell.findViewById(R.id.video_play_btn);
        playBtn.setVisibility(View.VISIBLE);

        MLDraweeView thumb = cell.findViewById(R.id.photo);
        ImageOptions options = new ImageOptions();
        options.placeholderResId = R.drawable.photo_lib_loading;
        options.localPath = thumbnailPath;
        FrescoUtils.displayRequest(options, thumb);

        TextView photoText = cell.findViewById(R.id.photo_text);
        photoText.setText("Videos(" + count + ")");
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchPage(2);
                if (photoDetailTitle != null) {
                    photoDetailTitle.setText("Videos");
                }
                loadVideos();
            }
        });
    }

    /**
     * Queries all videos on the pool and merges them through mergeCursors, which removes duplicate
     * paths and sorts newest first. In image-only mode the query returns null, which shows the
     * load-error toast instead of touching the grid.
     */
    private void loadVideos() {
        AsyncExecutor.executeOnPool(0, new AsyncTask<Void, Void, List<CursorItemData>>() {

            @Override
            protected List<CursorItemData> doInBackground(Void... voids) {
                return query(voids);
            }

            @Override
            protected void onPostExecute(List<CursorItemData> data) {
                showResult(data);
            }

            protected List<CursorItemData> query(Void... voids) {
                if (showType == SHOW_TYPE_IMAGE) {
                    return null;
                }
                Cursor videoCursor = queryVideos();
                List<CursorItemData> mergedList = mergeCursors(null, videoCursor);

                if (videoCursor != null) {
                    videoCursor.close();
                }
                return mergedList;
            }

            protected void showResult(List<CursorItemData> mergedList) {
                super.onPostExecute(mergedList);
                if (isFinishing()) return;

                if (mergedList != null) {
                    // On page 2 this is detailAdapter, which receives the new list directly; the
                    // empty view follows whether any video was found.
                    PhotoGridAdapter adapter = currentAdapter();

                    if (adapter != null) {
                        adapter.items = mergedList;
                        adapter.notifyDataSetChanged();
                    }

                    if (mergedList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    ToastUtils.showShortText(getString(R.string.error_to_load_video));
                }
            }

        }, new Void[0]);
    }

    /**
     * Runs on the background thread inside loadMediaList. It appends every video row to both
     * itemList and videoItems, counting them, then rewinds the cursor to its first row, which is
     * the highest _ID because of the DESC order, and posts that row's path and the count to the
     * handler so the video entry is built on the main thread. Bucket fields are not read here.
     */
    private List<CursorItemData> appendVideoItems(List<CursorItemData> itemList) {
        if (itemList == null) {
            itemList = new ArrayList<>();
        }

        final ArrayList<CursorItemData> videoList = videoItems;
        if (videoList == null) return itemList;

        int count = 0;

        Cursor cursor = queryVideos();
        if (cursor != null) {
            // A fresh cursor sits before its first row, so the first moveToNext lands on row 0.
            while (cursor.moveToNext()) {
                CursorItemData data = new CursorItemData();
                data.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                data.path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                data.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000;
                data.size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                data.type = TYPE_FOR_VIDEO;

                try {
                    data.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    data.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    data.dateModified = Long
                            .parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));
                } catch (Exception e) {
                    // Rows with an unparsable date are skipped and never counted, so the count
                    // posted below can be smaller than the cursor's row count.
                    continue;
                }

                count += 1;
                itemList.add(data);
                videoList.add(data);
            }

            // moveToFirst returns false on an empty cursor, so no video entry is posted when there
            // are no videos at all.
            if (cursor.moveToFirst()) {
                Message message = handler.obtainMessage();
                Bundle data = new Bundle();
                data.putString(KEY_THUMBNAIL_PATH, cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                message.what = MSG_ADD_VIDEO_ENTRY;
                message.arg1 = count;
                message.setData(data);
                handler.sendMessage(message);
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return itemList;
    }

    /**
     * Linear search through selectedItems using isSameItem; a null item gives -1, as does no
     * match.
     */
    private int indexOfSelected(CursorItemData data) {
        if (data == null || selectedItems == null) return -1;

        for (int i = 0; i < selectedItems.size(); i++) {
            CursorItemData currentItem = selectedItems.get(i);
            if (currentItem.isSameItem(data)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An empty bucket id loads all images without videos; otherwise it loads the bucket's images
     * and, unless the picker is image-only, its videos, merged and sorted newest first. The result
     * replaces the current adapter's list on the main thread.
     */
    private void loadBucketItems(final String bucketId) {
        AsyncExecutor.executeOnPool(0, new AsyncTask<Void, Void, List<CursorItemData>>() {
            @Override
            protected List<CursorItemData> doInBackground(Void... voids) {
                return query(voids);
            }

            @Override
            protected void onPostExecute(List<CursorItemData> data) {
                showResult(data);
            }

            protected List<CursorItemData> query(Void... voids) {
                List<CursorItemData> mergedList;
                if (TextUtils.isEmpty(bucketId)) {
                    Cursor imageCursor = queryImages();

                    mergedList = mergeCursors(imageCursor, null);

                    if (imageCursor != null) {
                        imageCursor.close();
                    }
                } else {
                    Cursor imageCursor = queryImagesInBucket(bucketId);

                    Cursor videoCursor = null;
                    if (showType != SHOW_TYPE_IMAGE) {
                        videoCursor = queryVideosInBucket(bucketId);
                    }

                    mergedList = mergeCursors(imageCursor, videoCursor);

                    if (imageCursor != null) {
                        imageCursor.close();
                    }

                    if (videoCursor != null) {
                        videoCursor.close();
                    }
                }
                return mergedList;
            }

            protected void showResult(List<CursorItemData> mergedList) {
                super.onPostExecute(mergedList);
                if (isFinishing()) return;

                if (mergedList != null) {
                    PhotoGridAdapter adapter = currentAdapter();
                    adapter.items = mergedList;
                    adapter.notifyDataSetChanged();

                    if (mergedList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }, new Void[0]);

    }

    /**
     * Chooses the page and loader from the bucket id. For example, "path_all_video" moves to page
     * 2, sets the all-videos title and calls loadVideos, while a real bucket id moves to page 2
     * with the caller's title and calls loadBucketItems.
     */
    private void showBucket(String bucketId, String bucketTitle) {
        if (TextUtils.isEmpty(bucketId)) {
            loadMediaList(null);
        } else {
            if (TextUtils.equals(bucketId, "path_all_media")) {
                loadMediaList(null);
            } else if (TextUtils.equals(bucketId, "path_all_video")) {
                switchPage(2);
                if (titleText != null) {
                    titleText.setText(R.string.all_videos_folder);
                }
                loadVideos();
            } else {
                switchPage(2);
                if (titleText != null) {
                    titleText.setText(bucketTitle);
                }
                loadBucketItems(bucketId);
            }
        }
    }

    /**
     * Builds the main grid: videos first through appendVideoItems unless image-only, then images
     * from every bucket when bucketId is empty, or from one bucket otherwise, unless video-only.
     * Rows with an unparsable date are skipped. The combined list is sorted newest first, without
     * the path de-duplication that mergeCursors performs, and copied into items on the main
     * thread.
     */
    private void loadMediaList(final String bucketId) {
        AsyncExecutor.executeOnPool(0, new AsyncTask<Void, Void, List<CursorItemData>>() {
            @Override
            protected List<CursorItemData> doInBackground(Void... voids) {
                return query(voids);
            }

            @Override
            protected void onPostExecute(List<CursorItemData> data) {
                showResult(data);
            }

            protected List<CursorItemData> query(Void... voids) {
                List<CursorItemData> itemList = new ArrayList<>();

                // For SHOW_TYPE_VIDEO only this branch runs, so the grid holds videos alone.
                if (showType != SHOW_TYPE_IMAGE) {
                    itemList = appendVideoItems(itemList);
                }

                if (showType == SHOW_TYPE_IMAGE || showType == SHOW_TYPE_ALL) {
                    Cursor cursor;

                    if (TextUtils.isEmpty(bucketId)) {
                        cursor = queryImages();
                    } else {
                        cursor = queryImagesInBucket(bucketId);
                    }

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            CursorItemData data = new CursorItemData();
                            data.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            data.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            data.bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                            data.bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            data.type = TYPE_FOR_IMAGE;
                            try {
                                data.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                data.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                data.dateModified = Long
                                        .parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
                            } catch (Exception e) {
                                continue;
                            }
                            itemList.add(data);
                        }
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }


                // The sort interleaves videos and images by modification date; for example, a
                // video modified at 300 lands between images modified at 400 and 200.
                if (itemList != null && !itemList.isEmpty()) {
                    Collections.sort(itemList);
                }
                return itemList;
            }

            protected void showResult(List<CursorItemData> itemList) {
                super.onPostExecute(itemList);
                if (isFinishing()) return;

                if (itemList != null) {

                    // items and mainAdapter are null once onDestroy has run, so a result that
                    // arrives late is dropped.
                    if (items != null) {
                        items.clear();
                        items.addAll(itemList);
                    }

                    if (mainAdapter != null) {
                        mainAdapter.notifyDataSetChanged();
                    }

                    if (items != null && items.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtils.showShortText(getString(R.string.handle_failure));
                }
            }
        }, new Void[0]);

    }

    /**
     * All external videos, highest _ID first, with the same columns as queryVideosInBucket.
     */
    private Cursor queryVideos() {
        String[] projection = new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        String orderBy = BaseColumns._ID + " DESC";
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                orderBy);
        return cursor;
    }

    /**
     * A picked path is removed, its file size subtracted, its strip thumbnail removed, and the
     * strip hidden when nothing is left. An unpicked path is added with its thumbnail and size,
     * unless the cap is reached. selectedItems is not touched here; the check handlers update it
     * right after calling this method.
     */
    private void toggleSelection(String path) {
        if (selectedPaths.contains(path)) {
            int pos = selectedPaths.indexOf(path);
            selectedPaths.remove(path);

            File file = new File(path);
            mSelectedSize -= file.length();
            updateSizeInfo();

            removeSelectedThumbnail(path);

            if (selectedPaths.isEmpty()) {
                selectScroll.setVisibility(View.GONE);
                updateTitleButtons();
            }
        } else {
            // For example, with a cap of 20 and 20 paths picked, this shows the cap toast and
            // returns before updateTitleButtons runs.
            if (selectedPaths.size() >= mMaxSelectedCount) {
                ToastUtils.showShortText(getString(R.string.photo_lib_can_not_select_any_more, mMaxSelectedCount));
                return;
            } else {
                selectedPaths.add(path);
                addSelectedThumbnail(path);

                File file = new File(path);
                mSelectedSize += file.length();
                updateSizeInfo();

                // Builds a 50dp Fresco thumbnail requested at six times its pixel width, with a
                // click handler that deselects the path, subtracting its size only while it is
                // still picked.
                final MLDraweeView thumbnailView = new MLDraweeView(PhotoPickerActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPxDefault(50), DisplayUtils.dpToPxDefault(50));
                params.setMargins(DisplayUtils.dpToPxDefault(2), 0, DisplayUtils.dpToPxDefault(2), 0);
                thumbnailView.setLayoutParams(params);
                thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                ImageOptions options = new ImageOptions();
                options.placeholderResId = R.drawable.photo_lib_loading;
                options.localPath =(path);
                options.resizeWidth = (params.width * 6);
                options.resizeHeight = (params.width * 6);
                FrescoUtils.displayRequest(options, thumbnailView);

                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (selectedPaths.contains(path)) {
                            File file = new File(path);
                            mSelectedSize -= file.length();
                            updateSizeInfo();
                        }
                        selectedPaths.remove(path);
                        currentAdapter().notifyDataSetChanged();
                        updateTitleButtons();
                        updateSizeInfo();
                    }
                });
            }
        }

        updateTitleButtons();
    }


    /**
     * Sends the preview screen the grid's paths followed by any picked paths that are not in the
     * grid, and starts at the tapped path. For example, grid [a, b, c], picks [x, b] and a tap on
     * c give paths [a, b, c, x] and position 2. The lists go through GalleryData rather than the
     * Intent, and an empty or null list opens nothing.
     */
    private void previewImages(String path, List<CursorItemData> data) {
        if (data != null && data.size() > 0) {
            ArrayList<String> paths = new ArrayList<>();
            int index = -1;
            int itemSize = data.size();
            for (int i = 0; i < itemSize; i++) {
                CursorItemData item = data.get(i);
                paths.add(item.path);

                if (index == -1 && item.path.equals(path)) index = i;
            }

            for (String selected : selectedPaths) {
                if (!paths.contains(selected)) {
                    paths.add(selected);
                }
            }

            Intent intent = new Intent();
            intent.setClass(this, MultiImagePreviewActivity.class);
            intent.putExtra("max_selected_count", mMaxSelectedCount);
            intent.putExtra("extra_is_from_wall", fromWallpaper);
            intent.putStringArrayListExtra("extra_chosed_list", selectedPaths);

            GalleryData.setImageList(data);
            GalleryData.setFolderNames(paths);

            intent.putParcelableArrayListExtra("selected_cursor_list", selectedItems);

            // A tapped path that is not in the grid falls back to position 0.
            intent.putExtra("extra_position", index != -1 ? index : 0);
            intent.putExtra("result_is_high_quality", highQuality);
            intent.putExtra("extra_show_type", showType);
            intent.putExtra("extra_max_image_size", mImageMaxSize);
            intent.putExtra("extra_max_gif_size", mGifMaxSize);
            startActivityForResult(intent, REQ_CODE_PREVIEW);
        }
    }

    /**
     * Only preview results that carry data are handled. RESULT_OK confirms with the items the
     * preview left in GalleryData. RESULT_CANCELED rebuilds selectedPaths by clearing it and
     * replaying toggleSelection for each previewed path, then adds the previewed items not already
     * picked, up to the cap. onResume runs after this and rebuilds both lists from GalleryData
     * once more.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FriendiumLog.debug(simpleClassName + "  onActivityResultTest  PHOTO requestCode = " + requestCode + " , " +
                "resultCode = " + resultCode);
        switch (requestCode) {
            case REQ_CODE_PREVIEW:
                if (data != null) {
                    switch (resultCode) {
                        case RESULT_OK:
                            highQuality = GalleryData.isSelectMode();
                            Log.w("PickImageTest", "mIsHighQuality5:" + highQuality);
                            highQualityCheck.setChecked(highQuality);
                            updateSizeInfo();
                            confirmCursorSelection(GalleryData.getSelectedItems());
                            break;
                        case RESULT_CANCELED:
                            ArrayList<String> previewSelect = GalleryData.getSelectedFolderNames();
                            highQuality = GalleryData.isSelectMode();
                            Log.w("PickImageTest", "mIsHighQuality6:" + highQuality);
                            highQualityCheck.setChecked(highQuality);

                            // The byte total is zeroed together with the paths so that the
                            // replayed toggleSelection calls add each file size once from scratch.
                            selectedPaths.clear();
                            mSelectedSize = 0;
                            updateSizeInfo();
                            updateTitleButtons();
                            currentAdapter().notifyDataSetChanged();

                            for (String p : previewSelect) {
                                this.toggleSelection(p);
                            }
                            List<CursorItemData> itemData = GalleryData.getSelectedItems();
                            for (CursorItemData data1 : itemData) {
                                // An item is added only when no picked entry has the same type and
                                // path and the cap has room, so replays do not create duplicates.
                                if (indexOfSelected(data1) < 0 && selectedItems.size() < mMaxSelectedCount) {
                                    selectedItems.add(data1);
                                }
                            }
                            updateSendButton(selectedPaths.size());
                            break;
                    }
                }
                break;
            default:

        }
    }

    /**
     * Zero shows the plain send label; for example, a count of 3 shows the label followed by
     * "(3)".
     */
    public void updateSendButton(int count) {
        if (count == 0) {
            okText.setText(AppEnv.getAppContext().getResources().getString(R.string.UpperCase_send_button));
        } else {
            okText.setText(AppEnv.getAppContext().getResources().getString(R.string.UpperCase_send_button) + "(" + count + ")");
        }
    }

    /**
     * The request code and grant results are not inspected; the permission is checked again
     * directly, loading the media when granted and closing the screen with a toast otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions
            , @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (PermissionHelper.hasPermission(this, 2)) {
            showBucket(bucketId, bucketTitle);
        } else {
            ToastUtils.showContextText(this, getString(R.string.group_member_no_permission));
            finish();
        }
    }

    /**
     * Bundle key used to carry the first video's path from appendVideoItems to the handler.
     */
    private static final String KEY_THUMBNAIL_PATH = "thumbnail_path";
    private static final int MSG_ADD_VIDEO_ENTRY = 1;

    /**
     * What codes for the strip animation, kept distinct from MSG_ADD_VIDEO_ENTRY because all three
     * share one handler.
     */
    private static final int SELECT_SHOW = 1001;
    private static final int SELECT_HIDDEN = 1002;

    /**
     * Created with the activity on the main thread, so messages posted from the background query
     * run their view work there. The show and hide cases animate only on a real change of
     * visibility with at least one pick, so repeated taps do not replay the animation.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_ADD_VIDEO_ENTRY:
                    if (msg.getData() != null) {
                        Bundle data = msg.getData();
                        // A missing path defaults to an empty string, which makes addVideoEntry
                        // return without building anything.
                        addVideoEntry(msg.arg1, data.getString(KEY_THUMBNAIL_PATH, ""));
                    }
                    break;
                case SELECT_SHOW:
                    if (selectedPaths.size() > 0 && selectScroll.getVisibility() != View.VISIBLE) {
                        selectScroll.startAnimation(AnimationUtils.loadAnimation(PhotoPickerActivity.this, R.anim.anim_top_in));
                        selectScroll.setVisibility(View.VISIBLE);
                    }
                    break;
                case SELECT_HIDDEN:
                    if (selectedPaths.size() > 0 && selectScroll.getVisibility() == View.VISIBLE) {
                        selectScroll.startAnimation(AnimationUtils.loadAnimation(PhotoPickerActivity.this, R.anim.anim_top_out));
                        selectScroll.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Stored in CursorItemData.type; images keep the default 0, and isSameItem compares it along
     * with the path.
     */
    private static final int TYPE_FOR_IMAGE = 0x00;
    private static final int TYPE_FOR_VIDEO = 0x01;

    /**
     * Byte limits that onCreate overwrites from the Intent; both defaults are 20971520, which the
     * dialogs show as 20971520 / 1024 / 1024 = 20.
     */
    private long mImageMaxSize = 20971520L;
    private long mGifMaxSize = 20971520L;
    /**
     * Running byte total of the picked files. toggleSelection adds and subtracts file sizes, and
     * updateSizeInfo rebuilds it only when it is 0.
     */
    private int mSelectedSize = 0;


    /**
     * Zero until onCreate reads the cap from the Intent.
     */
    private int mMaxSelectedCount = 0;

    private static final int MAX_SELECTED_IMAGES_COUNT = 20;

    /**
     * ALL loads images and videos, IMAGE skips every video query, and VIDEO skips the image loop
     * in loadMediaList.
     */
    private static final int SHOW_TYPE_ALL = 0x00;
    private static final int SHOW_TYPE_IMAGE = 0x01;
    private static final int SHOW_TYPE_VIDEO = 0x02;

    private static final int REQ_CODE_PREVIEW = 11002;

    private int showType = SHOW_TYPE_ALL;

    /**
     * Decoded thumbnails of images with a side over 4096 px, keyed by path and shared by both
     * grids and the strip. Entries are written in onPostExecute, so all access happens on the main
     * thread.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    private MainGridAdapter mainAdapter;
    /**
     * Renders the shared items list three cells per row; getItem and getItemId return placeholders
     * because each row's cells are reached by index math, not through the adapter API.
     */
    private class MainGridAdapter extends PhotoGridAdapter {
        private ArrayList<CursorItemData> items;
        public MainGridAdapter(ArrayList<CursorItemData> items) {
            super();
            this.items = items;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // Rows are items divided by three, rounded up: 7 items give 7 / 3 = 2 with remainder
            // 1, so 3 rows; a null or empty list gives 0.
            return items != null && items.size() > 0 ? items.size() % 3 == 0 ? items.size() / 3 : items.size() / 3 + 1 : 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.photo_picker_item, null);
            }
            // Right-to-left layouts are forced back to left-to-right so that the cell order
            // matches the index math position * 3 + i.
            if (BidiUtils.isRtlLayout(PhotoPickerActivity.this)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            // Row views are recycled, so every call resets all three cells instead of trusting
            // earlier state.
            int[] ids = new int[]{R.id.image1, R.id.image2, R.id.image3};
            for (int i = 0; i < 3; ++i) {
                // Hides cells past the end of the list inside a partly filled last row.
                if (position * 3 + i >= items.size()) {
                    view.findViewById(ids[i]).setVisibility(View.GONE);
                    continue;
                }
                View cell = view.findViewById(ids[i]);

                final MLDraweeView photo = (MLDraweeView) cell.findViewById(R.id.photo);
                final ImageView check = (ImageView) cell.findViewById(R.id.check);
                final ImageView mask = (ImageView) cell.findViewById(R.id.mask);

                // For example, row 2, column 1 reads item 2 * 3 + 1 = 7.
                final CursorItemData item = items.get(position * 3 + i);

                ImageView playBtn = (ImageView) cell.findViewById(R.id.video_play_btn);
                final TextView videoDurationText = (TextView) cell.findViewById(R.id.video_duration);
                if (item != null) {
                    if (item.type == TYPE_FOR_VIDEO) {
                        playBtn.setVisibility(View.VISIBLE);
                        FriendiumLog.warn(simpleClassName + "itemDataTest  duration = " + item.duration);
                        videoDurationText.setText(AppUtils.formatVideoTime(item.duration * 1000));

                        videoDurationText.setVisibility(View.VISIBLE);
                        mask.setVisibility(View.VISIBLE);
                    } else {
                        playBtn.setVisibility(View.GONE);
                        videoDurationText.setVisibility(View.GONE);
                        mask.setVisibility(View.GONE);
                    }
                    cell.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.VISIBLE);
                    photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // INVISIBLE keeps the check's space in single mode so the cell layout does not
                    // shift.
                    check.setVisibility(singleSelected ? View.INVISIBLE : View.VISIBLE);

                    ViewGroup.LayoutParams params = photo.getLayoutParams();
                    params.width = params.height = itemWidth;
                    photo.setLayoutParams(params);

                    ViewGroup.LayoutParams paramsMask = mask.getLayoutParams();
                    paramsMask.width = itemWidth;
                    paramsMask.height = DisplayUtils.dpToPxDefault(30);
                    mask.setLayoutParams(paramsMask);

                    final String path = item.path;
                    // The mark is taken from selectedPaths each time, so a recycled cell shows the
                    // current pick state of its new path.
                    if (selectedPaths.contains(path)) {
                        check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_check_blue_svg));
                    } else {
                        check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_uncheck_svg));
                    }
                    check.setTag(position * 3 + i);
                    check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Files over the MediaFileUtils threshold are refused with a dialog
                            // given the text "1GB". A GIF over mGifMaxSize, or any file over
                            // mImageMaxSize, can still be picked but is flagged overLimit and gets
                            // a toast. For example, with a limit of 20971520 bytes, a
                            // 25,000,000-byte JPEG is picked with overLimit set to true.
                            // toggleSelection updates the paths first, then the matching entry is
                            // added to or removed from selectedItems and GalleryData.
                            File file = new File(path);
                            boolean gifTooLarge = false;
                            if (MediaFileUtils.isFileTooLarge(file)) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.offline_file_size_exceed_threshold), "1GB")).setNegativeButton(R.string.ok, null).show();
                                return;
                            }
                            if (MediaFileUtils.isGifFile(path) && file.length() > mGifMaxSize) {
                                gifTooLarge = true;
                            }

                            if (file.length() > mImageMaxSize) {
                                gifTooLarge = true;
                            }

                            toggleSelection(path);

                            // The new entry has no id, bucket or size, and an image keeps the
                            // default type 0, which is enough because matching uses only type and
                            // path.
                            CursorItemData data = new CursorItemData();
                            data.path = path;
                            if (item == null) return;
                            if (item.type == TYPE_FOR_VIDEO) {
                                data.type = TYPE_FOR_VIDEO;
                                data.duration = item.duration;
                            }
                            data.width = item.width;
                            data.height = item.height;
                            data.overLimit = gifTooLarge;

                            int selectedIndex = indexOfSelected(data);
                            if (selectedIndex >= 0) {
                                selectedItems.remove(selectedIndex);
                                GalleryData.removeSelected(data);

                            } else {
                                // selectedItems keeps the same cap that toggleSelection applies to
                                // paths.
                                if (selectedItems.size() < mMaxSelectedCount) {
                                    selectedItems.add(data);
                                    GalleryData.addSelected(data);
                                    if (gifTooLarge) {
                                        ToastUtils.showShortToast(R.string.send_too_large_photo_or_video);
                                    }
                                }
                            }
                            updateSendButton(selectedPaths.size());
                            // No notifyDataSetChanged runs here, so this one check icon is updated
                            // directly from selectedPaths.
                            if (selectedPaths.contains(path)) {
                                check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_check_blue_svg));
                            } else {
                                check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_uncheck_svg));
                            }
                        }
                    });

                    // inJustDecodeBounds reads only the header size without allocating pixels. An
                    // image such as 6000 x 4000 has a largest side of 6000 > 4096, so it is shown
                    // center-cropped from a thumbnail decoded on the serial pool. Smaller images,
                    // and files whose size cannot be read, which BitmapFactory reports as -1, go
                    // through Fresco resized to three times the cell width.
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bitmapOptions);
                    if (Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight) > 4096) {
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        boolean needLoadFromFile = true;
                        // A cached bitmap that has not been recycled is reused, skipping the
                        // decode.
                        if (bitmapCache.containsKey(path)) {
                            Bitmap bitmap = bitmapCache.get(path);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                photo.setImageBitmap(bitmap);
                                needLoadFromFile = false;
                            }
                        }
                        if (needLoadFromFile) {
                            AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Object... objects) {
                                    return decode(objects);
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    showBitmap(bitmap);
                                }

                                @Override
                                protected void onPreExecute() {
                                    // Clears the recycled view so it does not show the previous
                                    // path's image while the decode runs.
                                    photo.setImageBitmap(null);
                                }

                                protected Bitmap decode(Object... objects) {
                                    return BitmapUtils.getThumbnailPath(path);
                                }

                                protected void showBitmap(Bitmap bitmap) {
                                    if (isFinishing()) return;

                                    if (bitmap != null) {
                                        bitmapCache.put(path, bitmap);
                                        FriendiumLog.debug("GridTest   tag = " + photo.getTag());
                                        // The view's tag is set to the path right after the task
                                        // starts. If the view has since been recycled for another
                                        // path, the tags differ and the bitmap is only cached, not
                                        // shown.
                                        if (photo.getTag() == null || photo.getTag().equals(path)) {
                                            photo.setImageBitmap(bitmap);
                                            FriendiumLog.debug("GridTest   tag setImageBitmap");
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        ImageOptions options = new ImageOptions();
                        options.placeholderResId = R.drawable.all_checkbox_list_radio_2;
                        options.localPath = (path);
                        options.resizeWidth =  (itemWidth * 3);
                        options.resizeHeight = (itemWidth * 3);
                        FrescoUtils.displayRequest(options, photo);
                    }

                    photo.setTag(path);

                    // The column is captured for the click handler, which looks the item up again
                    // by position * 3 + column.
                    final int columnPosition = i;
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File file = new File(path);
                            // Single mode runs three checks in order, each with its own dialog
                            // that stops the pick: the general size threshold, then the GIF limit,
                            // then the image limit. For example, a 25,000,000-byte GIF with
                            // mGifMaxSize 20971520 shows the GIF dialog with 20. A file that
                            // passes is picked and confirmed at once. Multi mode opens the preview
                            // over the whole grid instead.
                            if (singleSelected) {
                                if (MediaFileUtils.isFileTooLarge(file)) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.offline_file_size_exceed_threshold), "1GB")).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }

                                boolean gifTooLarge = false;
                                if (MediaFileUtils.isGifFile(path) && file.length() > mGifMaxSize) {
                                    gifTooLarge = true;
                                }

                                if (gifTooLarge) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.exceed_local_gif_picture_size_hint), mGifMaxSize / 1024 / 1024)).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }

                                if (file.length() > mImageMaxSize) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.photo_not_greater_limit), mImageMaxSize / 1024 / 1024)).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }

                                try {
                                    selectedPaths.add(path);
                                    selectedItems.add(items.get(position * 3 + columnPosition));
                                    mSelectedSize += file.length();
                                    updateSizeInfo();
                                    confirmSelection(selectedPaths);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                previewImages(path, items);
                            }
                        }
                    });
                } else {
                    cell.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Base grid adapter, used directly for detailAdapter. Its list is replaced wholesale by
     * loadVideos and loadBucketItems, and a null list gives zero rows, so getView only runs once a
     * list is set.
     */
    private class PhotoGridAdapter extends BaseAdapter {
        private List<CursorItemData> items;

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size() % 3 == 0 ? items.size() / 3 : items.size() / 3 + 1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.photo_picker_item, null);
            }
            if (BidiUtils.isRtlLayout(PhotoPickerActivity.this)) {
                view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

            int[] ids = new int[]{R.id.image1, R.id.image2, R.id.image3};
            for (int i = 0; i < 3; ++i) {
                View cell = view.findViewById(ids[i]);
                // Cells past the end of the list in a partly filled last row are hidden in the
                // else branch.
                if (position * 3 + i < items.size()) {
                    final CursorItemData item = items.get(position * 3 + i);
                    final boolean isVideo = item.type == TYPE_FOR_VIDEO;
                    final MLDraweeView photo = (MLDraweeView) cell.findViewById(R.id.photo);
                    final ImageView check = (ImageView) cell.findViewById(R.id.check);
                    final ImageView mask = (ImageView) cell.findViewById(R.id.mask);

                    TextView videoDurationText = (TextView) cell.findViewById(R.id.video_duration);
                    ImageView playBtn = (ImageView) cell.findViewById(R.id.video_play_btn);
                    if (isVideo) {
                        playBtn.setVisibility(View.VISIBLE);

                        videoDurationText.setText(AppUtils.formatVideoTime(item.duration * 1000));

                        videoDurationText.setVisibility(View.VISIBLE);
                        mask.setVisibility(View.VISIBLE);
                    } else {
                        playBtn.setVisibility(View.GONE);
                        videoDurationText.setVisibility(View.GONE);
                        mask.setVisibility(View.GONE);
                    }
                    cell.setVisibility(View.VISIBLE);
                    photo.setVisibility(View.VISIBLE);
                    photo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    check.setVisibility(singleSelected ? View.INVISIBLE : View.VISIBLE);

                    ViewGroup.LayoutParams params = photo.getLayoutParams();
                    params.width = params.height = itemWidth;
                    photo.setLayoutParams(params);

                    ViewGroup.LayoutParams paramsMask = mask.getLayoutParams();
                    paramsMask.width = itemWidth;
                    paramsMask.height = DisplayUtils.dpToPxDefault(30);
                    mask.setLayoutParams(paramsMask);

                    final String path = item.path;
                    if (selectedPaths.contains(path)) {
                        check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_check_blue_svg));
                    } else {
                        check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_uncheck_svg));
                    }
                    check.setTag(position * 3 + i);

                    // Same rules as the main grid's check handler; here the entry's type is set
                    // explicitly for images as well as videos.
                    check.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            File file = new File(path);
                            if (MediaFileUtils.isFileTooLarge(file)) {
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.offline_file_size_exceed_threshold), "1GB")).setNegativeButton(R.string.ok, null).show();
                                return;
                            }

                            boolean gifTooLarge = false;

                            if (MediaFileUtils.isGifFile(path) && file.length() > mGifMaxSize) {
                                gifTooLarge = true;
                            }

                            if (file.length() > mImageMaxSize) {
                                gifTooLarge = true;
                            }

                            toggleSelection(path);

                            CursorItemData data = new CursorItemData();
                            data.path = path;

                            if (isVideo) {
                                data.type = TYPE_FOR_VIDEO;
                                data.duration = item.duration;
                            } else {
                                data.type = TYPE_FOR_IMAGE;
                            }
                            data.width = item.width;
                            data.height = item.height;
                            data.overLimit = gifTooLarge;

                            int selectedIndex = indexOfSelected(data);
                            if (selectedIndex >= 0) {
                                selectedItems.remove(selectedIndex);
                                GalleryData.removeSelected(data);

                            } else {
                                if (selectedItems.size() < mMaxSelectedCount) {
                                    selectedItems.add(data);
                                    GalleryData.addSelected(data);
                                    if (gifTooLarge) {
                                        ToastUtils.showShortToast(R.string.send_too_large_photo_or_video);
                                    }
                                }
                            }
                            updateSendButton(selectedPaths.size());
                            if (selectedPaths.contains(path)) {
                                check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_check_blue_svg));
                            } else {
                                check.setImageDrawable(getResources().getDrawable(R.drawable.gallery_item_uncheck_svg));
                            }
                        }
                    });

                    // Same decode split as the main grid: a largest side over 4096 px uses the
                    // cached or serial-pool thumbnail, and everything else uses Fresco at three
                    // times the cell width.
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    bitmapOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bitmapOptions);

                    if (Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight) > 4096) {
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        boolean needLoadFromFile = true;
                        if (bitmapCache.containsKey(path)) {
                            Bitmap bitmap = bitmapCache.get(path);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                photo.setImageBitmap(bitmap);
                                needLoadFromFile = false;
                            }
                        }
                        if (needLoadFromFile) {
                            AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Bitmap>() {
                                @Override
                                protected Bitmap doInBackground(Object... objects) {
                                    return decode(objects);
                                }

                                @Override
                                protected void onPostExecute(Bitmap bitmap) {
                                    showBitmap(bitmap);
                                }

                                @Override
                                protected void onPreExecute() {
                                    photo.setImageBitmap(null);
                                }

                                protected Bitmap decode(Object... objects) {
                                    return BitmapUtils.getThumbnailPath(path);
                                }

                                protected void showBitmap(Bitmap bitmap) {
                                    if (isFinishing()) return;

                                    if (bitmap != null) {
                                        bitmapCache.put(path, bitmap);

                                        if (photo.getTag() == null || photo.getTag().equals(path)) {
                                            photo.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        ImageOptions options = new ImageOptions();
                        options.placeholderResId = R.drawable.all_checkbox_list_radio_2;
                        options.localPath = (path);
                        options.resizeWidth = options.resizeHeight = (itemWidth * 3);
                        FrescoUtils.displayRequest(options, photo);
                    }

                    photo.setTag(path);

                    // In single mode the same three size checks guard an immediate confirm, using
                    // the row's own item rather than a fresh one.
                    cell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (singleSelected) {
                                File file = new File(path);
                                if (MediaFileUtils.isFileTooLarge(file)) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.offline_file_size_exceed_threshold), "1GB")).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }

                                boolean gifTooLarge = false;
                                if (MediaFileUtils.isGifFile(path) && file.length() > mGifMaxSize) {
                                    gifTooLarge = true;
                                }
                                if (gifTooLarge) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.exceed_local_gif_picture_size_hint), mGifMaxSize / 1024 / 1024)).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }
                                if (file.length() > mImageMaxSize) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    dialog = new AlertDialog.Builder(PhotoPickerActivity.this).setMessage(String.format(getString(R.string.photo_not_greater_limit), mImageMaxSize / 1024 / 1024)).setNegativeButton(R.string.ok, null).show();
                                    return;
                                }

                                selectedPaths.add(path);
                                selectedItems.add(item);
                                mSelectedSize += file.length();
                                updateSizeInfo();
                                confirmSelection(selectedPaths);

                            } else {
                                previewImages(path, items);
                            }
                        }
                    });
                } else {
                    cell.setVisibility(View.GONE);
                }
            }
            return view;
        }

    }

    private int selectedSize = 0;

    /**
     * The tag check stops one path from getting two strip cells. Cells are 56dp with -4dp side
     * margins, so neighbours overlap slightly. Video files get a play icon and mask, and large
     * images use the same cached or serial-pool thumbnail as the grid. Tapping a cell opens the
     * preview over GalleryData's items of the current show type.
     */
    private void addSelectedThumbnail(String path) {
        if (selectBar.findViewWithTag(path) != null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(PhotoPickerActivity.this);
        RelativeLayout cell = (RelativeLayout) inflater.inflate(R.layout.photo_view_select_item_layout, null);
        final MLDraweeView thumb = cell.findViewById(R.id.select_friend_item);
        ImageView videoIcon = cell.findViewById(R.id.select_item_video);
        ImageView videoMask = cell.findViewById(R.id.select_item_video_mask);

        View root = cell.findViewById(R.id.select_item_root);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DisplayUtils.dpToPxDefault(56), DisplayUtils.dpToPxDefault(56));
        params.leftMargin = DisplayUtils.dpToPxDefault(-4);
        params.rightMargin = DisplayUtils.dpToPxDefault(-4);
        root.setLayoutParams(params);

        if (MediaFileUtils.isVideoFile(path)) {
            videoIcon.setVisibility(View.VISIBLE);
            videoMask.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.GONE);
            videoMask.setVisibility(View.GONE);
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bitmapOptions);

        if (Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight) > 4096) {
            boolean needLoadFromFile = true;
            if (bitmapCache.containsKey(path)) {
                Bitmap bitmap = bitmapCache.get(path);
                if (bitmap != null && !bitmap.isRecycled()) {
                    thumb.setImageBitmap(bitmap);
                    needLoadFromFile = false;
                }
            }
            if (needLoadFromFile) {
                AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Object... objects) {
                        return decode(objects);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        showBitmap(bitmap);
                    }

                    protected Bitmap decode(Object... objects) {
                        return BitmapUtils.getThumbnailPath(path);
                    }

                    protected void showBitmap(Bitmap bitmap) {
                        if (isFinishing()) return;

                        if (bitmap != null) {
                            bitmapCache.put(path, bitmap);
                            thumb.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        } else {
            FrescoUtils.loadUrlQuiet(path, thumb);
        }

        cell.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The item list is read from GalleryData on the serial pool, and the preview
                // starts on the main thread; an empty or null list opens nothing.
                AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, List<CursorItemData>>() {
                    @Override
                    protected List<CursorItemData> doInBackground(Object... objects) {
                        return query(objects);
                    }

                    @Override
                    protected void onPostExecute(List<CursorItemData> items) {
                        showResult(items);
                    }

                    protected List<CursorItemData> query(Object... objects) {
                        return GalleryData.getItemsByType(showType);
                    }

                    protected void showResult(List<CursorItemData> items) {
                        if (isFinishing()) return;

                        if (items == null || items.isEmpty()) return;

                        Intent intent = new Intent(PhotoPickerActivity.this, MultiImagePreviewActivity.class);
                        intent.putExtra("max_selected_count", mMaxSelectedCount);
                        intent.putExtra("extra_title", bucketTitle);
                        intent.putExtra("extra_show_type", showType);
                        intent.putExtra("extra_max_image_size", mImageMaxSize);
                        intent.putExtra("extra_max_gif_size", mGifMaxSize);

                        int index = 0;
                        List<String> paths = new ArrayList<>();
                        for (int i = 0; i < items.size(); ++i) {
                            CursorItemData item = items.get(i);
                            paths.add(item.path);

                            // The last matching path sets the start position, which stays 0 when
                            // the path is not in the list.
                            if (TextUtils.equals(path, item.path)) {
                                index = i;
                            }
                        }

                        intent.putExtra("extra_position", index);

                        GalleryData.setImageList(items);
                        GalleryData.setFolderNames(paths);

                        startActivityForResult(intent, REQ_CODE_PREVIEW);
                    }
                });
            }
        });

        // If the strip was left expanded, adding a thumbnail keeps it open and shows the up arrow
        // in place of the count.
        if (GalleryData.isShowSelect()) {
            selectScroll.setVisibility(View.VISIBLE);
            okCountButton.setVisibility(View.GONE);
            upIcon.setVisibility(View.VISIBLE);
            titleIconLayout.setVisibility(View.VISIBLE);
        }

        cell.setTag(path);
        selectBar.addView(cell);

        // Posting waits until the new child is laid out, so the scroll to the right edge reaches
        // the newest thumbnail.
        selectScroll.post(new Runnable() {
            @Override
            public void run() {
                selectScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Finds the strip cell by its path tag and does nothing when there is none.
     */
    private void removeSelectedThumbnail(String path) {
        if (selectBar == null)
            return;
        View cell = selectBar.findViewWithTag(path);
        if (cell != null) {
            selectBar.removeView(cell);
        }
    }

    /**
     * Both lists and the strip are rebuilt from GalleryData's items in order; mSelectedSize is
     * left as it was.
     */
    private void restoreSelection() {
        selectedPaths.clear();
        selectedItems.clear();
        selectBar.removeAllViews();

        for (CursorItemData data : GalleryData.getSelectedItems()) {
            selectedItems.add(data);
            selectedPaths.add(data.path);
            addSelectedThumbnail(data.path);
        }
    }

    /**
     * Swaps backgrounds, text colours and icons between the black night palette and the light
     * palette.
     */
    private void applyTheme() {
        if (ThemeUtils.isNightMode()) {
            actionBarArea.setBackgroundColor(getResources().getColor(R.color.gallery_black));
            albumList.setBackgroundColor(getResources().getColor(R.color.gallery_black));
            detailList.setBackgroundColor(getResources().getColor(R.color.gallery_black));
            titleText.setTextColor(getResources().getColor(R.color.white));
            cancelIcon.setImageResource(R.drawable.action_back_light);
            upIcon.setImageResource(R.drawable.gallery_select_icon_up);
            okCountButton.setTextColor(getResources().getColor(R.color.white));
            titleIconLayout.setBackgroundResource(R.drawable.gallery_title_num_bg);
            okIcon.setImageResource(R.drawable.action_gallery_ok_white_svg);
        } else {
            actionBarArea.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            albumList.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            detailList.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            titleText.setTextColor(getResources().getColor(R.color.black));
            cancelIcon.setImageResource(R.drawable.action_back_grey_svg);
            upIcon.setImageResource(R.drawable.gallery_select_icon_up_blue);
            okCountButton.setTextColor(getResources().getColor(R.color.gallery_blue));
            titleIconLayout.setBackgroundResource(R.drawable.gallery_title_num_bg_blue);
            okIcon.setImageResource(R.drawable.action_gallery_ok_blue_svg);
        }
    }

    /**
     * Only the wallpaper flow closes on an ExitEvent, and nothing happens once the screen is
     * already finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ExitEvent event) {
        if (isFinishing()) return;

        if (isWallpaper) {
            finish();
        }
    }

    /**
     * Only the crop flow closes on a TextEvent, and nothing happens once the screen is already
     * finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TextEvent event) {
        if (isFinishing()) return;

        if (goCrop) {
            finish();
        }
    }
}
