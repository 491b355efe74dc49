/*
 * Shows the device's media folders as a grid, built from MediaStore image and video queries
 * grouped per bucket plus synthetic entries for all media, the camera directory, all videos and
 * the screenshot directory. Tapping a folder opens PhotoPickerActivity with the options read from
 * the launching intent, and a RESULT_OK coming back from it or from the preview screen is handed
 * on as this activity's own result. The current selection lives in GalleryData, which other
 * screens also change, and refreshSelectBar rebuilds the title counter and the horizontal strip of
 * selected thumbnails from it on every onResume. Cursors are loaded only once permission 2 is
 * held; reloadCursors depends on gridAdapter, which initData creates. Thumbnails whose longer side
 * exceeds 4096 px are decoded on a serial background pool and kept in thumbnailCache, and all
 * others go through Fresco.
 */
package com.cyvabex.im.camera.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ThemeUtils;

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
 * Handles clicks for the title-bar controls through the single onClick switch, so any new
 * clickable view must be registered in initData and given a case there.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener {
    private View galleryRoot;
    private View titleBar;
    private ImageView backButton;
    private ImageView sendButton;
    private Button selectButton;
    private ImageView selectUpButton;
    private RelativeLayout selectLayout;
    private TextView titleText;
    private FGridView gridView;
    private GalleryGridAdapter gridAdapter;
    /**
     * The image and video cursors stay open while the activity lives, because reloadCursors
     * replaces them and onDestroy closes them.
     */
    private Cursor imageCursor;
    private Cursor videoCursor;
    /**
     * Backing list for the grid adapter. reloadCursors clears and refills it in place, so the
     * adapter always reads the same list object.
     */
    private List<PhotoPickerActivity.CursorItemData> cursorItems = new ArrayList<>();

    /**
     * Compared against ThemeUtils.getThemeMode() in onCreate and applyThemeColors to pick the dark
     * or light colour set.
     */
    private final int THEME_BLACK = 5;
    //图片类型：0 视频和照片；1 只有照片
    private int showType = 0;
    //单选模式
    private boolean singleSelected = false;
    //最多选择的图片数目
    private int maxSelectedCount = 20;
    private int pendingCount = 0;

    private HorizontalScrollView selectScroll;
    private LinearLayout selectBar;
    /**
     * True only while there is at least one selected item in multi-select mode. The handler
     * ignores show and hide messages while it is false.
     */
    private boolean selectBarActive = false;
    private int pendingState = 0;
    private Dialog permissionDialog = null;
    /**
     * Set when the permission dialog reports that the system will no longer ask. onResume then
     * checks permission 2 once, and either loads the cursors or closes the screen.
     */
    private boolean needsRecheck = false;
    /**
     * Default of 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes). initListeners overwrites it from
     * the intent, and it is only forwarded to PhotoPickerActivity.
     */
    private long mImageMaxSize = 1024 * 1024 * 20;
    private long mGifMaxSize = 1024 * 1024 * 20;
    private boolean isWallpaper = false;
    /**
     * initListeners replaces this with getStringExtra, which returns null when the extra is
     * absent, so the value passed on to the picker can be null.
     */
    private String wallpaperKey = "";
    private boolean goCrop = false;
    /**
     * Keyed by file path. It holds background-decoded thumbnails of very large images so that both
     * the grid and the selection strip can reuse them; it is emptied in onDestroy.
     */
    private  Map<String,Bitmap> thumbnailCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar colour is chosen before super.onCreate runs.
        if (ThemeUtils.getThemeMode() == THEME_BLACK) {
            setStatusBarColorRes(R.color.black);
        } else {
            setStatusBarColorRes(R.color.login_status_color);
        }

        super.onCreate(savedInstanceState);
        // Starts with an empty shared selection so items left from an earlier gallery session do
        // not show up in the strip or get sent.
        GalleryData.clearSelected();
        // Registration is paired with the unregister in onDestroy; the two @Subscribe methods only
        // receive events between these calls.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // needsRecheck is only true after the dialog's "do not ask again" path. Other resumes skip
        // this check, and the flag is cleared right after so the check runs once.
        if (needsRecheck) {
            if (PermissionHelper.hasPermission(this, 2)) {
                reloadCursors();
            } else {
                finish();
            }
        }
        needsRecheck = false;
        // The selection may have been changed by the picker or preview screens while this one was
        // hidden, so the strip and counter are rebuilt on each return.
        refreshSelectBar();
        applyThemeColors();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down so that its window is not left
        // attached to a destroyed activity.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
        // Clears the shared selection again so a cancelled or finished session does not carry over
        // into the next gallery launch.
        GalleryData.clearSelected();
        if (thumbnailCache != null) {
            thumbnailCache.clear();
        }
        // Both cursors are closed here because reloadCursors only closes them when it replaces
        // them.
        if (imageCursor != null && !imageCursor.isClosed()) imageCursor.close();
        if (videoCursor != null && !videoCursor.isClosed()) videoCursor.close();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Reports a cancel before the default back handling finishes the activity.
        finishWithResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_gallery);
    }

    @Override
    protected void initData() {
        galleryRoot = findViewById(R.id.gallery_root);
        titleBar = findViewById(R.id.gallery_title);
        backButton = findViewById(R.id.gallery_title_back);
        sendButton = findViewById(R.id.gallery_title_send);
        selectButton = findViewById(R.id.gallery_title_select);
        selectUpButton = findViewById(R.id.gallery_title_select_up);
        selectLayout = findViewById(R.id.gallery_title_select_layout);
        titleText = findViewById(R.id.gallery_title_title);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        selectUpButton.setOnClickListener(this);
        selectLayout.setOnClickListener(this);
        gridView = findViewById(R.id.gallery_gridview);
        selectScroll = findViewById(R.id.select_scroll);
        selectBar = findViewById(R.id.select_bar);
        // The adapter has to exist before reloadCursors runs from initListeners or
        // onRequestPermissionsResult, because reloadCursors calls notifyDataSetChanged on it.
        gridAdapter = new GalleryGridAdapter();
        gridView.setAdapter(gridAdapter);
        // Each folder tap forwards every option this screen received, plus the tapped bucket's id
        // and name, to the picker. The result comes back through onActivityResult with request
        // code 0.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoPickerActivity.CursorItemData cursorItemData = (PhotoPickerActivity.CursorItemData) cursorItems.get(position);
                Intent intent = new Intent(GalleryActivity.this, PhotoPickerActivity.class);
                intent.putExtra("extra_bucketid", cursorItemData.bucketId);
                intent.putExtra("extra_title", cursorItemData.bucketName);
                intent.putExtra("extra_show_type", showType);
                intent.putExtra("extra_single_selected", singleSelected);
                intent.putExtra("max_selected_count", maxSelectedCount);
                intent.putExtra("extra_max_image_size", mImageMaxSize);
                intent.putExtra("extra_max_gif_size", mGifMaxSize);
                intent.putExtra("extra_is_wallpaper", isWallpaper);
                intent.putExtra("extra_wallpaper_key", wallpaperKey);
                intent.putExtra("extra_go_crop", goCrop);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void initListeners() {
        // The defaults here match the field initialisers, so launching without extras gives
        // multi-select, images and videos (show type 0), a cap of 20 items and 20 MiB limits.
        singleSelected = getIntent().getBooleanExtra("extra_single_selected", false);
        maxSelectedCount = getIntent().getIntExtra("max_selected_count", 20);
        showType = getIntent().getIntExtra("extra_show_type", 0);
        mImageMaxSize = getIntent().getLongExtra("extra_max_image_size", 1024 * 1024 * 20);
        mGifMaxSize = getIntent().getLongExtra("extra_max_gif_size", 1024 * 1024 * 20);
        isWallpaper = getIntent().getBooleanExtra("extra_is_wallpaper", false);
        wallpaperKey = getIntent().getStringExtra("extra_wallpaper_key");
        goCrop = getIntent().getBooleanExtra("extra_go_crop", false);
        // Logs the image limit in whole MiB; the default 20,971,520 bytes prints as 20.
        FriendiumLog.warn("mImageMaxSize = " + (mImageMaxSize / 1024 / 1024));

        // With permission 2 already held, the grid is filled at once; otherwise nothing is queried
        // until the dialog or the permission result decides.
        if(PermissionHelper.hasPermission(this, 2)) {
            reloadCursors();
        }else {
            permissionDialog = PermissionHelper.showPermissionDialog(this, 2, new PermissionHelper.PermissionCallback(){
                @Override
                protected void onConfirm(boolean does_not_ask_again) {
                    // When the system can still show its prompt, permission 2 is requested and the
                    // answer arrives in onRequestPermissionsResult. Otherwise only needsRecheck is
                    // set, and onResume checks again.
                    if (!does_not_ask_again) {
                        PermissionHelper.requestPermission(GalleryActivity.this, 2);
                    }else {
                        needsRecheck = true;
                    }
                }

                @Override
                protected void onCancel() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and grantResults are not examined; the permission is queried directly, so
        // any permission result either loads the grid or closes the screen.
        if (PermissionHelper.hasPermission(GalleryActivity.this, 2)) {
            reloadCursors();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FriendiumLog.debug(simpleClassName + "  onActivityResultTest  GALLERY  requestCode = "+ requestCode +" , resultCode = " +resultCode);
        // Any RESULT_OK, whether from the folder picker (request 0) or the selection preview
        // (request 11002), ends this screen and passes the returned intent through unchanged.
        // Other result codes leave the gallery open.
        if (resultCode ==RESULT_OK) {
            if (data != null){
                ArrayList<PhotoPickerActivity.CursorItemData> list = data.getParcelableArrayListExtra("selected_cursor_list");
                FriendiumLog.debug(simpleClassName + "  onActivityResultTest  GALLERY  size = "+ list.size());
            }
            finishWithResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Closes old cursors before reopening them, then rebuilds cursorItems from the fresh ones.
     * Called on first load and after a permission is granted.
     */
    private void reloadCursors() {
        if (imageCursor != null && !imageCursor.isClosed()) imageCursor.close();
        if (videoCursor != null && !videoCursor.isClosed()) videoCursor.close();
        imageCursor = queryImageCursor();
        videoCursor = queryVideoCursor();
        cursorItems.clear();
        // buildSelectableItems also reads the videoCursor field, which must already point at the
        // new cursor; that is why it is assigned before this call.
        cursorItems.addAll(buildSelectableItems(imageCursor, videoCursor));
        gridAdapter.notifyDataSetChanged();
    }

    private Cursor queryImageCursor() {
        // The first column counts rows per bucket once grouping applies. The remaining columns
        // supply the path, bucket id and name, size, type, date and dimensions read by
        // buildSelectableItems.
        String[] projection = {
                "count(" + MediaStore.Files.FileColumns._ID + ")",
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Images.Media.WIDTH,MediaStore.Images.Media.HEIGHT};
        // the selection closes the WHERE clause so that rows are grouped per bucket
        return getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                "0=0" + ") GROUP BY (" +
                        MediaStore.Files.FileColumns.BUCKET_ID, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
    }

    private Cursor queryVideoCursor() {
        String[] projection = {
                "count(" + MediaStore.Files.FileColumns._ID + ")",
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.BUCKET_ID,
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Video.Media.WIDTH,MediaStore.Video.Media.HEIGHT};

        // Same grouped-per-bucket query as queryImageCursor, run against the video table and
        // ordered by DATE_MODIFIED descending.
        return getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                "0=0" + ") GROUP BY (" +
                        MediaStore.Files.FileColumns.BUCKET_ID, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
    }

    /**
     * Merges both cursors into one folder list keyed by path, with at most one entry per bucket
     * id. The special entries are seeded first and then get their thumbnail path from matching
     * rows. Returns an empty list when nothing was added; otherwise returns the map values sorted
     * with CursorItemData's own ordering.
     */
    private List<PhotoPickerActivity.CursorItemData> buildSelectableItems(Cursor imageCursor, Cursor videoCursor) {
        Map<String, PhotoPickerActivity.CursorItemData> dataSource = new HashMap<>();
        List<String> irregularNameList = new ArrayList<>();
        // Fixed keys for the two synthetic entries. Their path starts as this key and is replaced
        // by a real file path once a matching row is seen.
        final String GALLERY_ROOT_PATH = "path_all_media";
        final String GALLERY_ALL_VIDEO = "path_all_video";
        // the special folders use the largest dateModified values so they sort first and pick their icon
        PhotoPickerActivity.CursorItemData firstFolder = new PhotoPickerActivity.CursorItemData();
        firstFolder.path = GALLERY_ROOT_PATH;
        firstFolder.bucketName = getString(R.string.all_media_folder);
        firstFolder.dateModified = Long.MAX_VALUE;
        firstFolder.bucketId = GALLERY_ROOT_PATH;
        dataSource.put(GALLERY_ROOT_PATH, firstFolder);
        // The camera and screenshot entries are added only when their directory exists and lists
        // at least one file, so an empty camera folder yields no camera tile.
        String cameraDir = GalleryData.getCameraDirectory();
        String screenshotDir = GalleryData.getScreenshotDirectory();
        final String SPECIAL_CAMERA_PATH = cameraDir;
        final String SPECIAL_SCREENSHOT_DIR = screenshotDir;
        File specialCameraFile = new File(SPECIAL_CAMERA_PATH);
        PhotoPickerActivity.CursorItemData itemData;
        // The camera entry gets no bucketId here. If no cursor row's path starts with this
        // directory, it keeps the directory as its path and a null bucketId.
        if (specialCameraFile.exists() && specialCameraFile.listFiles() != null && specialCameraFile.listFiles().length > 0) {
            itemData = new PhotoPickerActivity.CursorItemData();
            itemData.path = SPECIAL_CAMERA_PATH;
            itemData.bucketName = getString(R.string.camera_folder);
            itemData.dateModified = Long.MAX_VALUE - 1;
            dataSource.put(SPECIAL_CAMERA_PATH, itemData);
        }
        // Show type 1 means images only, so the all-videos entry is added only for other types and
        // only when the video cursor has at least one row.
        if (showType != 1) {
            if (this.videoCursor != null && !this.videoCursor.isClosed() && this.videoCursor.getCount() > 0) {
                PhotoPickerActivity.CursorItemData videoCursorItemData = new PhotoPickerActivity.CursorItemData();
                videoCursorItemData.path = GALLERY_ALL_VIDEO;
                videoCursorItemData.bucketName = getString(R.string.all_videos_folder);
                videoCursorItemData.dateModified = Long.MAX_VALUE - 2;
                videoCursorItemData.bucketId = GALLERY_ALL_VIDEO;
                dataSource.put(GALLERY_ALL_VIDEO, videoCursorItemData);
            }
        }
        File specialScreenshotFile = new File(SPECIAL_SCREENSHOT_DIR);
        if (specialScreenshotFile.exists() && specialScreenshotFile.listFiles() != null && specialScreenshotFile.listFiles().length > 0) {
            itemData = new PhotoPickerActivity.CursorItemData();
            itemData.path = SPECIAL_SCREENSHOT_DIR;
            itemData.bucketName = getString(R.string.screenshots_folder);
            itemData.dateModified = Long.MAX_VALUE - 3;
            dataSource.put(SPECIAL_SCREENSHOT_DIR, itemData);
        }
        // Becomes false after the first image row that passes the type filter, so only that row
        // sets the all-media thumbnail.
        boolean isFirst = true;
        if (imageCursor != null) {
            // 以下是 Gallery 分类结果（根目录按文件更新日期降序）
            if (imageCursor.moveToFirst()) {
                do {
                    itemData = new PhotoPickerActivity.CursorItemData();
                    itemData.path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    itemData.bucketName = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                    itemData.bucketId = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    try {
                        // A row whose date does not parse as a long is skipped. Inside a do-while,
                        // continue still runs moveToNext, so the loop goes on to the next row.
                        itemData.dateModified = Long.parseLong(imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
                    } catch (Exception e) {
                        continue;
                    }

                    // Rows are kept only when MediaFileUtils recognises the path as an image or
                    // video file. Rows that fail do not clear isFirst.
                    if (MediaFileUtils.isImageFile(itemData.path) || MediaFileUtils.isVideoFile(itemData.path)) {

                        if (isFirst && !TextUtils.isEmpty(itemData.path) && dataSource.containsKey(GALLERY_ROOT_PATH)) {
                            dataSource.get(GALLERY_ROOT_PATH).path = itemData.path;
                        }
                        // Each image row under the camera directory overwrites the camera entry's
                        // path and bucketId, so the last matching row wins. Recording the bucket
                        // id stops the same bucket from also appearing as an ordinary folder
                        // below.
                        if (!TextUtils.isEmpty(itemData.path) && itemData.path.startsWith(SPECIAL_CAMERA_PATH) && dataSource.containsKey(SPECIAL_CAMERA_PATH)) {
                            dataSource.get(SPECIAL_CAMERA_PATH).path = itemData.path;
                            dataSource.get(SPECIAL_CAMERA_PATH).bucketId = itemData.bucketId;
                            irregularNameList.add(itemData.bucketId);
                        }
                        if (!TextUtils.isEmpty(itemData.path) && itemData.path.startsWith(SPECIAL_SCREENSHOT_DIR) && dataSource.containsKey(SPECIAL_SCREENSHOT_DIR)) {
                            dataSource.get(SPECIAL_SCREENSHOT_DIR).path = itemData.path;
                            dataSource.get(SPECIAL_SCREENSHOT_DIR).bucketId = itemData.bucketId;
                            irregularNameList.add(itemData.bucketId);
                        }
                        // An ordinary folder is added only when its path is new and its bucket id
                        // has not been seen. This keeps one tile per bucket and skips the buckets
                        // already claimed by the camera or screenshot entries.
                        if (!TextUtils.isEmpty(itemData.path) && !dataSource.containsKey(itemData.path) && !irregularNameList.contains(itemData.bucketId)) {
                            dataSource.put(itemData.path, itemData);
                            irregularNameList.add(itemData.bucketId);
                        }
                        isFirst = false;
                    }
                } while (imageCursor.moveToNext());
            }
        }

        // The video pass shares dataSource and irregularNameList with the image pass, so a bucket
        // that already has images is not added a second time for its videos.
        if (showType != 1) {
            boolean isFirstVideo = true;
            if (videoCursor != null && videoCursor.moveToFirst()) {
                do {
                    itemData = new PhotoPickerActivity.CursorItemData();
                    itemData.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    itemData.bucketName = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
                    itemData.bucketId = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                    try {
                        itemData.dateModified = Long.parseLong(videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)));
                    } catch (Exception e) {
                        continue;
                    }

                    if (MediaFileUtils.isImageFile(itemData.path) || MediaFileUtils.isVideoFile(itemData.path)) {
                        // The all-media thumbnail falls back to a video only when no image row
                        // passed the filter (isFirst still true) and the path still equals its
                        // placeholder key. Because isFirst is never cleared in this loop, the
                        // placeholder check is what limits the change to the first kept video.
                        if (isFirst && !TextUtils.isEmpty(itemData.path) && dataSource.containsKey(GALLERY_ROOT_PATH) && GALLERY_ROOT_PATH.equals(dataSource.get(GALLERY_ROOT_PATH).path)) {
                            dataSource.get(GALLERY_ROOT_PATH).path = itemData.path;
                        }

                        // The first kept video row supplies the all-videos thumbnail; isFirstVideo
                        // is cleared at the end of the iteration.
                        if (isFirstVideo && !TextUtils.isEmpty(itemData.path) && dataSource.containsKey(GALLERY_ALL_VIDEO)) {
                            dataSource.get(GALLERY_ALL_VIDEO).path = itemData.path;
                        }
                        if (!TextUtils.isEmpty(itemData.path) && !dataSource.containsKey(itemData.path) && !irregularNameList.contains(itemData.bucketId)) {
                            dataSource.put(itemData.path, itemData);
                            irregularNameList.add(itemData.bucketId);
                        }

                        isFirstVideo = false;
                    }
                } while (videoCursor.moveToNext());
            }
        }

        // The list is built from the map's values, whose order is undefined, so the sort is what
        // fixes the on-screen order.
        List<PhotoPickerActivity.CursorItemData> result = dataSource.isEmpty() ?
                new ArrayList<PhotoPickerActivity.CursorItemData>() : new ArrayList<>(dataSource.values());
        if (!dataSource.isEmpty()) Collections.sort(result);
        return result;
    }

    // UI Update  Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1001 slides the selection strip in and 1002 slides it out. Each acts only when the
            // strip is active and not already in the target state, so repeated taps do not replay
            // the animation.
            switch (msg.what) {
                case 1001:
                    if (selectBarActive && selectScroll.getVisibility() != View.VISIBLE) {
                        selectScroll.startAnimation(AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.anim_top_in));
                        selectScroll.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1002:
                    if (selectBarActive && selectScroll.getVisibility() == View.VISIBLE) {
                        selectScroll.startAnimation(AnimationUtils.loadAnimation(GalleryActivity.this, R.anim.anim_top_out));
                        selectScroll.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Reads cursorItems directly by position. getItem returns null, so callers such as the
     * item-click listener index the list themselves.
     */
    class GalleryGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cursorItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View convertView = view;
            final GridViewHolder holder;
            // Standard view recycling: a recycled view brings its holder back through its tag, so
            // the findViewById lookups only happen on inflation.
            if (convertView == null) {
                holder = new GridViewHolder();
                convertView = View.inflate(GalleryActivity.this, R.layout.gallery_grid_item_layout, null);
                holder.thumbnail = (MLDraweeView) convertView.findViewById(R.id.gallery_item_draweeView);
                holder.titleText = (TextView) convertView.findViewById(R.id.gallery_item_title);
                holder.iconView = (ImageView) convertView.findViewById(R.id.gallery_item_icon);
                holder.root = convertView.findViewById(R.id.gallery_item_root);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            final PhotoPickerActivity.CursorItemData item = cursorItems.get(position);

            // Only the image bounds are decoded, which is cheap. For a path that cannot be
            // decoded, such as a video or the camera directory, BitmapFactory leaves the width and
            // height at -1, so imgMax is -1 and Fresco handles it.
            BitmapFactory.Options options = new BitmapFactory.Options();//获取缩略图显示到imageView上
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            int imgMax = Math.max(imgWidth,imgHeight);
            // Example: a 6000x4000 photo gives imgMax 6000 > 4096 and uses the cached or
            // background-decoded thumbnail; a 4000x3000 photo gives 4000 and goes to Fresco.
            if (imgMax > 4096) {
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                boolean reGetImage = true;
                // A cached bitmap that has been recycled is dropped from the cache and decoded
                // again.
                if (thumbnailCache.containsKey(item.path)) {
                    Bitmap  cacheBitmap = thumbnailCache.get(item.path);
                    if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                        holder.thumbnail.setImageBitmap(thumbnailCache.get(item.path));
                        reGetImage = false;
                    }else {
                        thumbnailCache.remove(item.path);
                    }
                }

                if (reGetImage) {
                    AsyncExecutor.executeOnSerialPool(new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            return loadBitmap(params);
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            showBitmap((Bitmap) result);
                        }

                        protected Bitmap loadBitmap(Object... params) {
                            return BitmapUtils.getThumbnailPath(item.path);
                        }

                        protected void showBitmap(Bitmap bitmap) {
                            if (bitmap != null) {
                                thumbnailCache.put(item.path,bitmap);
                                FriendiumLog.debug("GridTest   tag = " + holder.thumbnail.getTag());
                                // The task captured a holder whose view may have been recycled for
                                // another folder by the time decoding ends. The bitmap is applied
                                // only when the view's tag still matches this item's path. It is
                                // cached either way.
                                if(holder.thumbnail.getTag() == null || holder.thumbnail.getTag().equals(item.path)) {
                                    holder.thumbnail.setImageBitmap(bitmap);
                                    FriendiumLog.debug("GridTest   tag setImageBitmap");
                                }
                            }

                        }

                        @Override
                        protected void onPreExecute() {
                            // Clears the recycled view's previous image before decoding starts, so
                            // it does not show another folder's picture in the meantime.
                            holder.thumbnail.setImageBitmap(null);
                        }
                    });
                }
            } else {
                FrescoUtils.loadUrlQuiet(item.path, holder.thumbnail);
            }
            // The tag is set after the async task is queued, but onPostExecute runs later on the
            // main thread, so the check in showBitmap sees this path.
            holder.thumbnail.setTag(item.path);


            holder.titleText.setText(item.bucketName);
            // The icon is chosen from the sentinel dates given to the synthetic entries: MAX_VALUE
            // is all media, minus 1 is the camera, minus 2 is all videos and minus 3 is
            // screenshots. Real folders also get the folder icon.
            if (item.dateModified == Long.MAX_VALUE) {
                holder.iconView.setImageResource(R.drawable.gallery_item_icon_folder_svg);
            } else if (item.dateModified == Long.MAX_VALUE - 1) {
                holder.iconView.setImageResource(R.drawable.gallery_item_icon_camera_svg);
            } else if (item.dateModified == Long.MAX_VALUE - 2) {
                holder.iconView.setImageResource(R.drawable.gallery_item_icon_video_svg);
            } else if (item.dateModified == Long.MAX_VALUE - 3) {
                holder.iconView.setImageResource(R.drawable.gallery_item_icon_media_svg);
            } else {
                holder.iconView.setImageResource(R.drawable.gallery_item_icon_folder_svg);
            }


            return convertView;
        }
    }

    class GridViewHolder {
        MLDraweeView thumbnail;
        TextView titleText;
        ImageView iconView;
        View root;
    }

    /**
     * Rebuilds the strip from scratch out of the shared selection. The first block decides whether
     * selection UI exists at all, and the second block then settles which controls are visible
     * from GalleryData.isShowSelect.
     */
    private void refreshSelectBar() {
        List<PhotoPickerActivity.CursorItemData> list = GalleryData.getSelectedItems();
        selectBar.removeAllViews();
        // In single-select mode the send button and strip stay hidden even when items are
        // selected.
        if (!singleSelected && !list.isEmpty()) {
            sendButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.VISIBLE);
            // The counter shows the number of selected items, for example "3" for three items.
            selectButton.setText(list.size() + "");
            for (int i = 0; i < list.size(); i++) {
                PhotoPickerActivity.CursorItemData item = list.get(i);
                addSelectItem(item.path);
            }
            selectBarActive = true;
        } else {
            sendButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            selectScroll.setVisibility(View.GONE);
            selectLayout.setVisibility(View.GONE);
            selectBarActive = false;
        }

        // addSelectItem always makes the strip visible while adding, so this block runs afterwards
        // to restore the expanded or collapsed state stored in GalleryData.
        if (GalleryData.isShowSelect() && selectBarActive) {
            selectScroll.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.GONE);
            selectUpButton.setVisibility(View.VISIBLE);
            selectLayout.setVisibility(View.VISIBLE);
        } else {
            selectScroll.setVisibility(View.GONE);
            if (selectBarActive){
                selectButton.setVisibility(View.VISIBLE);
                selectUpButton.setVisibility(View.GONE);
                selectLayout.setVisibility(View.VISIBLE);
            }else {
                selectButton.setVisibility(View.GONE);
                selectUpButton.setVisibility(View.GONE);
                selectLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Appends one 56 dp thumbnail for a selected path to the strip, with a video badge for video
     * files. Tapping it opens the multi-image preview at that item.
     */
    private void addSelectItem(final String path) {
        // Views are tagged with their path, so a duplicate path in the selection list adds only
        // one thumbnail.
        if (selectBar.findViewWithTag(path) != null) {
            return;
        }
        RelativeLayout selectItem = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.photo_view_select_item_layout, null);
        final MLDraweeView mImageView = selectItem.findViewById(R.id.select_friend_item);
        ImageView video = selectItem.findViewById(R.id.select_item_video);
        ImageView video_mask = selectItem.findViewById(R.id.select_item_video_mask);
        View item_root = selectItem.findViewById(R.id.select_item_root);
        // The negative 4 dp side margins pull neighbouring thumbnails 8 dp closer than their 56 dp
        // width would otherwise allow.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPxDefault(56), DisplayUtils.dpToPxDefault(56));
        ((LinearLayout.LayoutParams) layoutParams).leftMargin = DisplayUtils.dpToPxDefault(-4);
        ((LinearLayout.LayoutParams) layoutParams).rightMargin = DisplayUtils.dpToPxDefault(-4);
        item_root.setLayoutParams(layoutParams);
        if(MediaFileUtils.isVideoFile(path)){
            video.setVisibility(View.VISIBLE);
            video_mask.setVisibility(View.VISIBLE);
        }else {
            video.setVisibility(View.GONE);
            video_mask.setVisibility(View.GONE);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();//获取缩略图显示到imageView上
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;
        int imgMax = Math.max(imgWidth,imgHeight);
        // Uses the same 4096 px rule as the grid. Here there is no tag check, since each strip
        // item has its own view and is never recycled.
        if (imgMax > 4096) {
            boolean loadImage = true;
            if(thumbnailCache.containsKey(path)) {
                Bitmap  cacheBitmap = thumbnailCache.get(path);
                if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                    loadImage = false;
                    mImageView.setImageBitmap(thumbnailCache.get(path));
                }
            }
            if(loadImage) {
                AsyncExecutor.executeOnSerialPool(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadBitmap(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        showBitmap((Bitmap) result);
                    }

                    protected Bitmap loadBitmap(Object... params) {
                        return BitmapUtils.getThumbnailPath(path);
                    }

                    protected void showBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            thumbnailCache.put(path,bitmap);
                            mImageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }

        }else {
            FrescoUtils.loadUrlQuiet(path, mImageView);
        }
        // The debounced listener suppresses quick repeated taps. The item list is fetched on the
        // serial pool and the preview is started on the main thread in onPostExecute.
        selectItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                AsyncExecutor.executeOnSerialPool(new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadList(params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        showList((List<PhotoPickerActivity.CursorItemData>) result);
                    }

                    protected List<PhotoPickerActivity.CursorItemData> loadList(Object... params) {
                       // Fetches the items for the current show type; the preview is opened with
                       // this list, not just the selected items.
                       return GalleryData.getItemsByType(showType);
                    }

                    protected void showList(List<PhotoPickerActivity.CursorItemData> list) {
                        if(list != null && !list.isEmpty()) {
                            Intent intent = new Intent(GalleryActivity.this, MultiImagePreviewActivity.class);
                            intent.putExtra("max_selected_count", maxSelectedCount);
                            intent.putExtra("extra_title", "");
                            intent.putExtra("extra_show_type", showType);
                            List<String> nameList = new ArrayList<>();
                            // The position defaults to 0 and is set to the index whose path equals
                            // the tapped one; with duplicate paths, the last match wins.
                            int position = 0;
                            for (int i = 0;i < list.size();i++) {
                                PhotoPickerActivity.CursorItemData  data = list.get(i);
                                nameList.add(data.path);
                                if (TextUtils.equals(path,data.path)) {
                                    position = i;
                                }
                            }
                            intent.putExtra("extra_position", position);
                            // The list and paths are handed to the preview through GalleryData,
                            // not the intent. Only the count, title, type and position go in
                            // extras.
                            GalleryData.setImageList(list);
                            GalleryData.setFolderNames(nameList);
                            // Request code 11002; a RESULT_OK from the preview is handled by
                            // onActivityResult the same way as one from the picker.
                            startActivityForResult(intent, 11002);
                        }
                    }
                });

            }
        });
        selectScroll.setVisibility(View.VISIBLE);
        selectButton.setVisibility(View.GONE);
        selectUpButton.setVisibility(View.VISIBLE);
        selectLayout.setVisibility(View.VISIBLE);
        selectItem.setTag(path);
        selectBar.addView(selectItem);
        // Posting delays the scroll until the newly added child has been laid out, so fullScroll
        // can reach the right end and reveal the newest thumbnail.
        selectScroll.post(new Runnable() {
            @Override
            public void run() {
                selectScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * Runs on every onResume so that a theme change made elsewhere is applied when the user comes
     * back.
     */
    private void applyThemeColors() {
        if (ThemeUtils.getThemeMode() == THEME_BLACK) {
            galleryRoot.setBackgroundColor(getResources().getColor(R.color.gallery_black));
            titleBar.setBackgroundColor(getResources().getColor(R.color.gallery_black));
            backButton.setImageResource(R.drawable.action_back_light);
            titleText.setTextColor(getResources().getColor(R.color.white));
            selectButton.setTextColor(getResources().getColor(R.color.white));
            selectLayout.setBackgroundResource(R.drawable.gallery_title_num_bg);
            sendButton.setImageResource(R.drawable.action_gallery_ok_white_svg);
            selectUpButton.setImageResource(R.drawable.gallery_select_icon_up);
        } else {
            galleryRoot.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            titleBar.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            backButton.setImageResource(R.drawable.action_back_grey_svg);
            titleText.setTextColor(getResources().getColor(R.color.black));
            selectButton.setTextColor(getResources().getColor(R.color.gallery_blue));
            selectLayout.setBackgroundResource(R.drawable.gallery_title_num_bg_blue);
            sendButton.setImageResource(R.drawable.action_gallery_ok_blue_svg);
            selectUpButton.setImageResource(R.drawable.gallery_select_icon_up_blue);
        }
    }

    @Override
    public void onClick(View v) {
        // The select layout toggles the strip according to which of its two buttons is currently
        // visible. The select and select-up buttons force it open or closed, and each change is
        // also stored in GalleryData.
        switch (v.getId()) {
            case R.id.gallery_title_back:
                finish();
                break;
            case R.id.gallery_title_send:
                // Sending does nothing while the selection is empty. Otherwise the selected list
                // and GalleryData.isSelectMode() are returned, the latter under the high-quality
                // result key.
                ArrayList<PhotoPickerActivity.CursorItemData> selectList = GalleryData.getSelectedItems();
                boolean isSelectMode = GalleryData.isSelectMode();
                if (!selectList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selected_cursor_list", selectList);
                    intent.putExtra("result_is_high_quality", isSelectMode);
                    finishWithResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.gallery_title_select_layout:
                if (selectButton.getVisibility() == View.VISIBLE){
                    handler.sendEmptyMessage(1001);
                    GalleryData.setShowSelect(true);
                    selectButton.setVisibility(View.GONE);
                    selectUpButton.setVisibility(View.VISIBLE);
                }else {
                    handler.sendEmptyMessage(1002);
                    GalleryData.setShowSelect(false);
                    selectButton.setVisibility(View.VISIBLE);
                    selectUpButton.setVisibility(View.GONE);
                }
                break;
            case R.id.gallery_title_select:
                handler.sendEmptyMessage(1001);
                GalleryData.setShowSelect(true);
                selectButton.setVisibility(View.GONE);
                selectUpButton.setVisibility(View.VISIBLE);
                break;
            case R.id.gallery_title_select_up:
                handler.sendEmptyMessage(1002);
                GalleryData.setShowSelect(false);
                selectButton.setVisibility(View.VISIBLE);
                selectUpButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both subscribers run on the main thread and do nothing once the activity is finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ExitEvent event) {
        if (isFinishing()) {
            return;
        }
        // An exit event closes this screen only when it was opened in wallpaper mode.
        if (isWallpaper) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TextEvent event) {
        if (isFinishing()) {
            return;
        }
        // A text event closes this screen only when it was launched with the crop option.
        if (goCrop) {
            finish();
        }
    }
}
