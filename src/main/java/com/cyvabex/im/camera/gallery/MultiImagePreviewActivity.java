/*
 * Shows a full-screen, swipeable preview of gallery images, GIFs and videos, lets the user pick
 * items up to a limit, and returns the picks to the caller as an activity result. onCreate reads
 * its input from GalleryData and intent extras. paths and cursorItems are used as parallel lists
 * indexed by pager position, and the existing selection is copied into selectedPaths and
 * selectedCursorItems. Each accepted add or remove updates both local lists, GalleryData, the
 * done-button counter and the thumbnail strip, whose children are tagged with their path. Touches
 * on the pager drive a drag-down-to-dismiss gesture, and both back and done finish with the
 * selection and the high-quality flag in the result intent.
 */
package com.cyvabex.im.camera.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gyf.immersionbar.ImmersionBar;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FMediaBar;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.base.views.SketchGifImageView;
import com.cyvabex.im.base.views.SketchSampleImageView;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity.CursorItemData;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * The touch listener is installed on the pager itself in initViewPager, so onTouch moves the whole
 * pager. The page-change callbacks keep currentIndex, the title counter, the check controls and
 * the media bar in step with the visible page.
 */
public class MultiImagePreviewActivity extends BaseActivity
        implements View.OnTouchListener,
                ViewPager.OnPageChangeListener {

    /**
     * Pager whose page count comes from cursorItems while each page's path comes from paths, so
     * the two lists must line up index for index.
     */
    private FViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    /**
     * 所有图片path
     */
    private List<String> paths;

    /**
     * 被选中的path
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();

    /**
     * 所有图cursorData
     */
    private ArrayList<PhotoPickerActivity.CursorItemData> cursorItems = new ArrayList<>();

    /**
     * 选中的图cursorData
     */
    private ArrayList<PhotoPickerActivity.CursorItemData> selectedCursorItems = new ArrayList<>();

    /**
     * Position of the visible page in both paths and cursorItems. It is seeded from the
     * extra_position extra and then updated only by onPageSelected. addSelected reads the cursor
     * data at this index, so callers must pass the current page's path.
     */
    private int currentIndex = 0;

    /**
     * Starts from GalleryData.isSelectMode() and is written back on every toggle, so the choice
     * carries over to other screens that read GalleryData.
     */
    private boolean highQuality = false;

    /**
     * 返回按钮
     */
    private ImageView backView;

    /**
     * 完成按钮
     */
    private TextView doneButton;

    private CheckedTextView highQualityCheck;
    private CheckedTextView bottomSelectCheck;

    private CheckBox chosenCheck;

    private TextView indexText;

    /**
     * 顶部区域
     */
    private View titleArea;
    /**
     * 根布局，下滑时改变其背景透明度
     */
    private View rootView;

    /**
     * 底部view
     */
    private View bottomView;

    private View selectLayout;

    private HorizontalScrollView selectScroll;
    private LinearLayout selectBar;

    private CheckBox selectCheckBox;

    private FMediaBar mediaBar;

    /**
     * Raw (screen) coordinates of the first touch are used for the drag translation. Local
     * coordinates shift once the pager itself is translated, so they are not reliable for that.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Local coordinates of the first touch, used only to judge the drag direction and the 20 px
     * "dragged" threshold.
     */
    private float downX;
    private float downY;

    /**
     * Running byte total of the selected files that exist on disk. updateTotalSize recomputes it,
     * and add and remove adjust it by one file's length.
     */
    private long selectedSize = 0;

    private Button okIcon;
    private ImageView okTextView;
    private ImageView upIcon;
    private RelativeLayout titleIconLayout;

    private TextView qualityText;

    /**
     * Upper bound checked in addSelected, read from the max_selected_count extra with 20 as the
     * fallback. It is also shown as the denominator in the done button text.
     */
    int maxSelectedCount = 0;
    boolean isFromWall = false;

    /**
     * Label prefix for the done button, set once in onCreate and forwarded as extra_title when the
     * activity restarts itself from a thumbnail.
     */
    String doneText = "";

    /**
     * Media filter passed to GalleryData.getItemsByType and forwarded to the restarted activity.
     */
    private int showType = 0;

    /**
     * Thumbnails decoded in the background for images whose longer side exceeds 4000 px, keyed by
     * path. A recycled entry is ignored and decoded again.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    private long lastSize = 0;

    /**
     * Playback position in milliseconds to restore on the next play tap. -1 means start from the
     * beginning. Only values above 0 cause a seek, and it is reset on page change, completion and
     * error.
     */
    private int resumePosition = -1;

    /**
     * True while a video is playing. toggleActionBar uses it to choose between showing the play
     * button and the pause button.
     */
    private boolean videoPlaying = false;

    /**
     * Fallback for the extra_max_image_size extra. addSelected compares each item's size field
     * against it. Items over the limit are still selected but flagged overLimit.
     */
    private long maxImageSize = 20971520L;

    /**
     * 下滑关闭时允许的偏移
     */
    private int dismissThreshold = DisplayUtils.dpToPxDefault(30);

    /**
     * 是否触发过图片移动手势。
     */
    private boolean gestureStarted = false;

    /**
     * 是否可以滑动关闭
     */
    private boolean draggingDown = false;

    /**
     * The first five MOVE events of a gesture are only counted. The drag direction is decided on
     * the sixth, once the finger has travelled far enough to give a meaningful sign.
     */
    private int moveCount = 0;

    /**
     * 1 while a single finger is down, 2 after a second finger lands. MOVE handling runs only in
     * state 1, so pinch gestures never translate the pager.
     */
    private int pointerState = 0;

    /**
     * 是否移动过图片
     */
    private boolean dragged = false;

    /**
     * 是否正在关闭
     */
    private boolean exiting = false;

    /**
     * The BaseActivity setup hooks are left empty; all setup runs inline in onCreate.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        setStatusBarColorRes(R.color.black);

        super.onCreate(savedInstanceState);
        // On Lollipop and later, clears the translucent bar flags and lays content out behind the
        // status and navigation bars. The window then draws the bar backgrounds itself, and
        // onResume makes the navigation bar transparent through ImmersionBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        setContentView(R.layout.multi_image_preview);

        // Read before the early finish below, so it is available to any code that runs later.
        showType = getIntent().getIntExtra("extra_show_type", 0);
        highQuality = GalleryData.isSelectMode();

        maxImageSize = getIntent().getLongExtra("extra_max_image_size", 20971520L);

        // The GalleryData lists are copied into this activity's own lists. onDestroy later nulls
        // the GalleryData folder names and image list, but these copies remain usable until then.
        List<CursorItemData> list = GalleryData.getImageList();
        if (list != null && list.size() > 0) {
            this.cursorItems.addAll(list);
        }
        this.paths = GalleryData.getFolderNames();
        List<CursorItemData> selectedCursorItemList = GalleryData.getSelectedItems();
        if (selectedCursorItemList != null && selectedCursorItemList.size() > 0) {
            this.selectedCursorItems.addAll(selectedCursorItemList);
        }

        // When the caller supplied only paths, a bare CursorItemData is built for each one with
        // just the path set. This keeps the two lists the same length.
        if (paths != null && paths.size() > 0 && cursorItems.size() == 0) {
            for (int i = 0; i < paths.size(); i++) {
                CursorItemData cursorItemData = new CursorItemData();
                cursorItemData.path = paths.get(i);
                cursorItems.add(cursorItemData);
            }
        }

        // With no paths there is nothing to show, so the activity finishes before any view is
        // bound. This check also catches a non-empty image list arriving with empty folder names.
        if (paths == null || paths.size() == 0) {
            finish();
            FriendiumLog.error("MultiImagePreviewActivity no image!");
            return;
        }
        maxSelectedCount = getIntent().getIntExtra("max_selected_count", 20);
        isFromWall = getIntent().getBooleanExtra("extra_is_from_wall", false);

        // Paths already selected before this screen opened. bindViews turns each of them into a
        // thumbnail.
        ArrayList<String> selectedFolderNames = GalleryData.getSelectedFolderNames();
        if (selectedFolderNames != null && selectedFolderNames.size() > 0) {
            this.selectedPaths.addAll(selectedFolderNames);
        }

        // The order matters. bindViews must run first because initViewPager uses selectBar and
        // mediaBar. initViewPager sets currentIndex, which refreshSelectState reads from paths.
        doneText = getString(isFromWall ? R.string.done : R.string.UpperCase_send_button);

        bindViews();
        initViewPager();

        updateDoneButton();
        updateTotalSize();
        refreshSelectState();
    }

    /**
     * Restores the thumbnail strip from the show flag stored in GalleryData. With no selection,
     * the strip and the title count icon are both hidden whatever the flag says.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (GalleryData.isShowSelect() && !selectedPaths.isEmpty()) {
            selectScroll.setVisibility(View.VISIBLE);
            okIcon.setVisibility(View.GONE);
            upIcon.setVisibility(View.VISIBLE);
            titleIconLayout.setVisibility(View.VISIBLE);
        } else {
            selectScroll.setVisibility(View.GONE);
            if (selectedPaths.isEmpty()) {
                okIcon.setVisibility(View.GONE);
                titleIconLayout.setVisibility(View.GONE);
            } else {
                okIcon.setVisibility(View.VISIBLE);
                titleIconLayout.setVisibility(View.VISIBLE);
            }
            upIcon.setVisibility(View.GONE);
        }

        ImmersionBar.with(this).transparentNavigationBar().init();
    }

    /**
     * For example, with a doneText of "Send", three selected items and a limit of 20, the button
     * reads "Send(3/20)" and okIcon shows "3". An empty selection shows the bare label and "0".
     */
    private void updateDoneButton() {
        int count = selectedPaths.size();

        if (count > 0) {
            doneButton.setText(doneText + "(" + count + "/" + maxSelectedCount + ")");
            okIcon.setText(String.valueOf(count));
        } else {
            doneButton.setText(doneText);
            okIcon.setText("0");
        }
    }

    /**
     * Selected files that no longer exist add nothing. The sum replaces selectedSize rather than
     * adding to it.
     */
    private void updateTotalSize() {
        long tempSize = 0;
        for (String filePath : selectedPaths) {
            File file = new File(filePath);
            if (file.exists()) {
                tempSize += file.length();
            }
        }

        setSelectedSize(tempSize);
    }

    /**
     * Looks up every control, routes most clicks through the shared clickListener, and builds one
     * thumbnail per path already selected.
     */
    protected void bindViews() {
        titleArea = findViewById(R.id.title_area);
        backView = findViewById(R.id.view_image_back);
        doneButton = findViewById(R.id.btn_done);
        indexText = findViewById(R.id.title_index_tv);
        highQualityCheck = findViewById(R.id.high_quality_pic);

        bottomSelectCheck = findViewById(R.id.bottom_select_check);

        qualityText = findViewById(R.id.chose_pic_qua);
        chosenCheck = findViewById(R.id.is_chosed);

        okIcon = findViewById(R.id.title_ok_icon);
        okTextView = findViewById(R.id.title_ok_text);
        upIcon = findViewById(R.id.title_up_icon);
        titleIconLayout = findViewById(R.id.title_icon_layout);
        mediaBar = findViewById(R.id.media_bar);
        // The media bar reports seeks in seconds; onSeek converts them to milliseconds.
        mediaBar.setSeekListener(this::onSeek);
        bottomView = findViewById(R.id.bottom_view);

        selectLayout = findViewById(R.id.select_layout);
        selectScroll = findViewById(R.id.select_scroll);
        selectBar = findViewById(R.id.select_bar);
        selectCheckBox = findViewById(R.id.select_checkbox);

        // Forced left-to-right so thumbnails stack from the left edge even in RTL locales. This
        // matches the positive scroll offsets used by scrollToThumbnail.
        selectScroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        selectBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        backView.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        highQualityCheck.setOnClickListener(clickListener);
        bottomSelectCheck.setOnClickListener(clickListener);
        chosenCheck.setOnClickListener(clickListener);

        okIcon.setOnClickListener(clickListener);
        okTextView.setOnClickListener(clickListener);
        upIcon.setOnClickListener(clickListener);
        titleArea.setOnClickListener(clickListener);
        selectLayout.setOnClickListener(clickListener);
        titleIconLayout.setOnClickListener(clickListener);

        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            for (String path : selectedPaths) {
                addThumbnail(path);
            }
        }

        // The checkbox flips its own state on click. A click that AppUtils.isRepeatedWithin(300)
        // reports as a repeat therefore has its box reset from selectedPaths, and the selection
        // itself is left unchanged.
        selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isRepeatedWithin(300)) {
                    // 换回选中的状态
                    refreshSelectState();
                    return;
                }
                toggleSelect();
            }
        });

        // Grows the bottom spacer to the navigation bar height, so that bottom controls are not
        // drawn under the bar the window now extends behind.
        if (ImmersionBar.hasNavigationBar(this)) {
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) bottomView.getLayoutParams();
            layoutParams.height = ImmersionBar.getNavigationBarHeight(this);
            bottomView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Seeks the current page's video and resumes playback from the seek point. The bar's value is
     * in seconds, so a progress of 12 becomes seekTo(12000). Any failure, such as no cached view
     * for the current page, is logged and playback is left as it was.
     */
    private void onSeek(int progress) {

        FriendiumLog.debug(simpleClassName + " onSeek   progress = " + progress);

        try {
            View view = pagerAdapter.getPageView(viewPager.getCurrentItem());
            VideoView videoView = view.findViewById(R.id.multi_video);
            View playButton = view.findViewById(R.id.video_play_btn);
            View pauseButton = view.findViewById(R.id.video_pause_btn);

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

            // Seeking always starts playback, so the pause button is shown and the timer is
            // restarted to match.
            videoView.seekTo(progress * 1000);
            videoView.start();
            mediaBar.startTimer();
            videoPlaying = true;
        } catch (Exception e) {
            FriendiumLog.error(simpleClassName + " onSeek  seekTo  Exception = " + e.getMessage());
        }
    }

    /**
     * Always returns false so the pager still receives every event for paging and image zoom. This
     * handler only adds translation on top of that. Each DOWN resets the gesture state, and the
     * drag is judged only after five single-finger MOVE events.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // 拖动图片，下滑足够距离时关闭预览
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                downY = motionEvent.getY();
                downX = motionEvent.getX();
                draggingDown = false;
                gestureStarted = false;
                dragged = false;
                moveCount = 0;
                pointerState = 1;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pointerState = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerState = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerState == 1) {
                    if (moveCount < 5) {
                        moveCount++;
                    } else {
                        float rawX = motionEvent.getRawX();
                        float rawY = motionEvent.getRawY();

                        // The direction is fixed once per gesture from the sign of the local Y
                        // delta at the sixth move. draggingDown is the inverse of canDrag, so
                        // pages with no visible image view, such as a playing video or a GIF,
                        // always allow the dismiss drag.
                        if (!gestureStarted) {
                            draggingDown = !canDrag(motionEvent.getY() - downY > 0);
                            gestureStarted = true;
                            setImageMoving(draggingDown);
                        }
                        if (draggingDown) {
                            // Latches true once the finger has moved more than 20 px down or right
                            // from where it landed; moves up or left never set it.
                            dragged = dragged
                                    || motionEvent.getY() - downY > 20
                                    || motionEvent.getX() - downX > 20;

                            // Setting actionBarShown to true before toggling makes toggleActionBar
                            // take its hide branch. Once a real drag starts, the bars are hidden.
                            if (dragged && actionBarShown) {
                                actionBarShown = true;
                                toggleActionBar();
                            }

                            // The pager follows the finger in raw coordinates. The (int) casts
                            // drop the fraction of the down position only.
                            view.setTranslationX(rawX - (int) (downRawX));
                            view.setTranslationY(rawY - (int) (downRawY));
                            updateBackgroundAlpha();
                        } else {
                            view.setTranslationX(0);
                            view.setTranslationY(0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A completed drag brings the bars back. Setting the flag to false makes
                // toggleActionBar take its show branch.
                if (draggingDown && dragged) {
                    actionBarShown = false;
                    toggleActionBar();
                }
                float xOffset = view.getTranslationX();
                float yOffset = view.getTranslationY();
                // Offsets under dismissThreshold on both axes snap back. To dismiss, the drag must
                // be mostly vertical and downward past 100dp. For example, if 100dp converts to
                // 300 px, offsets (20, 400) dismiss, while (200, 150) snap back because the
                // horizontal part is larger.
                if (Math.abs(xOffset) < dismissThreshold && Math.abs(yOffset) < dismissThreshold) {
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    setImageMoving(false);
                } else if (Math.abs(xOffset) < Math.abs(yOffset)
                        && yOffset > DisplayUtils.dpToPxDefault(100)) {
                    // Returns at once so the pager stays translated while the slide-out animation
                    // runs.
                    dismissWithAnimation();
                    return false;
                } else {
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    setImageMoving(false);
                }
                updateBackgroundAlpha();
                break;
        }
        return false;
    }

    /**
     * The background fades in proportion to how far the pager has been pulled down. A 500 px pull
     * on a 2000 px pager gives alpha 0.75, which becomes 191 of 255. Upward or zero offsets keep
     * it fully opaque.
     */
    private void updateBackgroundAlpha() {
        float alpha;
        if (viewPager.getTranslationY() > 0) {
            alpha = 1 - viewPager.getTranslationY() / viewPager.getMeasuredHeight();
        } else {
            alpha = 1f;
        }

        // mutate() gives this view its own drawable state, so the alpha change does not spread to
        // other views that share the same background resource.
        rootView.getBackground().mutate().setAlpha((int) (255 * alpha));
    }

    /** 是否可以滑动 */
    private boolean canDrag(boolean down) {
        // Returns false, which enables the dismiss drag, when the pager, the adapter, the cached
        // page or a visible image view is missing. Returns true when the image is zoomed away from
        // its fit size or reports that it is scrolled to the edge in the drag direction.
        if (viewPager == null || pagerAdapter == null) {
            return false;
        }

        View pageView = pagerAdapter.getPageView(viewPager.getCurrentItem());
        if (pageView == null) {
            return false;
        }

        SketchSampleImageView imageView = pageView.findViewById(R.id.image_view);
        if (imageView == null || imageView.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (!imageView.isZoomFit()) {
            return true;
        }
        if (imageView.isScrolledToEdge(down)) {
            return true;
        }

        return false;
    }

    /**
     * Tells the current page's image view whether the pager is being dragged. It does nothing on
     * pages without a visible image view.
     */
    private void setImageMoving(boolean value) {
        if (viewPager == null || pagerAdapter == null) {
            return;
        }

        View pageView = pagerAdapter.getPageView(viewPager.getCurrentItem());
        if (pageView == null) {
            return;
        }

        SketchSampleImageView imageView = pageView.findViewById(R.id.image_view);
        if (imageView == null || imageView.getVisibility() != View.VISIBLE) {
            return;
        }

        imageView.setIsMoving(value);
    }

    /**
     * With nothing selected, the current page is added first. addSelected can still refuse it
     * because of the count limit or the file size, so the result list may be empty. Unlike back,
     * this returns RESULT_OK.
     */
    private void onClickDone() {
        if (selectedPaths.size() == 0) {
            addSelected(cursorItems.get(currentIndex).path);
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected_photo", selectedPaths);
        intent.putParcelableArrayListExtra("selected_cursor_list", selectedCursorItems);
        intent.putExtra("result_is_high_quality", highQuality);

        FriendiumLog.debug(
                simpleClassName
                        + "  onActivityResultTest  MULT  onClickDone   size = "
                        + selectedPaths.size());

        setResult(RESULT_OK, intent);
        finish();
    }

    /** 选中高清 */
    private void toggleHighQuality() {
        // Turning high quality on with an empty selection auto-selects the current page. Turning
        // it off never changes the selection.
        highQuality = !highQuality;
        highQualityCheck.setChecked(highQuality);
        // Stored in GalleryData so the next instance starts from the same choice in onCreate.
        GalleryData.setSelectMode(highQuality);
        if (highQuality) {
            // 自动选中当前图片
            if (selectedPaths.size() == 0) {
                addSelected(cursorItems.get(currentIndex).path);
                chosenCheck.setChecked(true);
                selectCheckBox.setChecked(true);
                bottomSelectCheck.setChecked(true);
            }
        }
    }

    /** 选择/取消选择图片 */
    private void toggleSelect() {
        // The path comes from cursorItems here, while refreshSelectState reads paths at the same
        // index. The two stay in agreement only while the lists are parallel.
        String path = cursorItems.get(currentIndex).path;

        // 超过1G的文件不能发送
        if (MediaFileUtils.isFileTooLarge(new File(path))) {
            ToastUtils.showShortText(
                            String.format(
                                    getString(R.string.offline_file_size_exceed_threshold), "1GB"));
            selectCheckBox.setChecked(false);
            return;
        }

        // Selection is toggled by path membership. Adding still goes through the duplicate, limit
        // and size checks in addSelected.
        if (selectedPaths.contains(path)) {
            removeSelected(path);
        } else {
            addSelected(path);
            selectedPaths.size();
        }
        refreshSelectState();
    }

    /**
     * Three separate controls show the current page's selection state, and all of them are set
     * from the same membership test.
     */
    private void refreshSelectState() {
        String currentFile = paths.get(currentIndex);
        chosenCheck.setChecked(selectedPaths.contains(currentFile));

        selectCheckBox.setChecked(selectedPaths.contains(currentFile));

        bottomSelectCheck.setChecked(selectedPaths.contains(currentFile));
    }

    /**
     * Also re-applies the high-quality check so it always reflects the stored flag after a size
     * change.
     */
    private void setSelectedSize(long size) {
        selectedSize = size;
        highQualityCheck.setChecked(highQuality);
    }

    /**
     * Every cursor item with a matching path is removed from both the local list and GalleryData,
     * not just the first one. The byte total drops by the file's current length, but only if the
     * file still exists.
     */
    private void removeSelected(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);

            int currentIndex = this.currentIndex;
            int size = selectedCursorItems.size();

            // The iterator's remove is used because removing from the list inside a for-each loop
            // would throw a ConcurrentModificationException.
            Iterator<CursorItemData> iterator = selectedCursorItems.iterator();
            while (iterator.hasNext()) {
                CursorItemData selectedItem = iterator.next();
                if (TextUtils.equals(selectedItem.path, path)) {
                    iterator.remove();
                    GalleryData.removeSelected(selectedItem);
                }
            }

            File file = new File(path);
            if (file.exists()) {
                setSelectedSize(selectedSize - file.length());
            }
            updateDoneButton();
            refreshSelectState();
            removeThumbnail(path);
        }

        // Runs even when the path was not selected, so an empty selection always ends with the
        // strip and title icons hidden.
        if (selectedPaths.isEmpty()) {
            selectScroll.setVisibility(View.GONE);
            okIcon.setVisibility(View.GONE);
            upIcon.setVisibility(View.GONE);
            titleIconLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The checks run in order: duplicate path (silent), selection full, then file too large (both
     * with a toast). Only after all three pass is the path recorded. Exceeding maxImageSize
     * afterwards only warns and flags the item; it does not block it.
     */
    private void addSelected(String path) {

        if (selectedPaths.contains(path)) {
            return;
        }

        if (selectedPaths.size() >= maxSelectedCount) {
            ToastUtils.showShortText(
                    getString(R.string.photo_lib_can_not_select_any_more, maxSelectedCount));
            return;
        }

        // 超过1G的文件不能发送
        if (MediaFileUtils.isFileTooLarge(new File(path))) {
            ToastUtils.showShortText(
                            String.format(
                                    getString(R.string.offline_file_size_exceed_threshold), "1GB"));
            return;
        }

        selectedPaths.add(path);

        // The cursor data is taken from the current page rather than looked up by path. Every
        // caller passes the current page's path, which keeps the two entries matched.
        CursorItemData cursorItemData = cursorItems.get(currentIndex);

        if (cursorItemData.size > maxImageSize) {
            ToastUtils.showShortToast(R.string.send_too_large_photo_or_video);
            cursorItemData.overLimit = true;
        }

        // Kept in step with selectedPaths and mirrored into GalleryData so other gallery screens
        // see the same selection.
        selectedCursorItems.add(cursorItemData);
        GalleryData.addSelected(cursorItemData);

        File file = new File(path);
        if (file.exists()) {
            setSelectedSize(selectedSize + file.length());
        }

        if (selectedPaths.size() > 0) {
            doneButton.setEnabled(true);
        }
        // The new thumbnail is appended and then highlighted as the current page's entry.
        updateDoneButton();
        addThumbnail(path);
        scrollToThumbnail(path);
    }

    /**
     * Back returns RESULT_CANCELED but still carries the selection and quality flag, so the caller
     * can keep what changed on this screen.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected_photo", selectedPaths);
        intent.putParcelableArrayListExtra("selected_cursor_list", selectedCursorItems);
        intent.putExtra("result_is_high_quality", highQuality);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * For position 2 of 10 the title reads "3/10". All cached pages stop their videos, and the
     * saved resume position is dropped so a paused point from another page is never applied here.
     */
    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        indexText.setText((currentIndex + 1) + "/" + paths.size());

        pagerAdapter.stopAllVideos();
        resumePosition = -1;

        refreshSelectState();

        String path = paths.get(position);
        File file = new File(path);
        if (file.exists()) {
            highQualityCheck.setChecked(highQuality);
        }

        // Switches the bottom bar between the video seek bar and the high-quality check, depending
        // on the new page's file type.
        bindMediaBar(path);

        scrollToThumbnail(path);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    private void initViewPager() {

        rootView = findViewById(R.id.root_view);
        pagerAdapter = new ImagePagerAdapter();

        viewPager = findViewById(R.id.full_image_gallery);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // The start page comes from the extra_position extra. The title is set directly only for
        // page 0, because the pager is already at 0 and setCurrentItem(0) does not report a page
        // change. Other start pages get their title from onPageSelected.
        currentIndex = getIntent().getIntExtra("extra_position", 0);

        if (currentIndex == 0) {
            this.indexText.setText(
                    (currentIndex + 1)
                            + "/"
                            + (paths != null ? paths.size() : 1));
        }
        viewPager.setCurrentItem(currentIndex);

        // The start page's media bar and thumbnail highlight are bound here directly, because
        // onPageSelected is not guaranteed to run for it.
        String path = paths.get(currentIndex);
        if (!TextUtils.isEmpty(path)) {
            bindMediaBar(path);
            scrollToThumbnail(path);
        }

        // Installed last, after the adapter and start page are in place, so the first gesture
        // finds a page to inspect.
        viewPager.setTouchListener(this);
    }

    /**
     * Builds one view per position and keeps every view it has created in pageViews, including
     * detached ones. getPageView and stopAllVideos therefore reach pages that are off screen, and
     * createPage reuses a cached view instead of inflating again.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        Map<Integer, View> pageViews = new HashMap<>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return cursorItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // The view is removed from the container but kept in the map under its position, ready
            // for createPage to re-add it.
            pageViews.put(position, view);
        }

        public void clearPages() {}

        public View getPageView(int index) {
            if (pageViews == null) {
                return null;
            }

            return pageViews.get(index);
        }

        /**
         * Stops playback on every cached page, attached or not, and resets that page's buttons and
         * the shared timer. Exceptions are logged per page and the loop carries on.
         */
        public void stopAllVideos() {
            if (pageViews.isEmpty()) {
                return;
            }

            Collection<View> views = pageViews.values();
            for (View view : views) {
                if (view == null) {
                    continue;
                }

                VideoView videoView = view.findViewById(R.id.multi_video);
                ImageView playButton = view.findViewById(R.id.video_play_btn);
                ImageView pauseButton = view.findViewById(R.id.video_pause_btn);

                try {
                    if (videoView.isPlaying()) {
                        videoView.stopPlayback();
                        playButton.setVisibility(View.VISIBLE);
                        pauseButton.setVisibility(View.GONE);
                        mediaBar.pauseTimer();
                        videoPlaying = false;
                    }
                } catch (Exception e) {
                    FriendiumLog.error(
                            simpleClassName + "stopVideo  Exception = " + e.getMessage());
                }
            }
        }

        public View createPage(ViewGroup container, final int position) {
            // A cached view for this position is reattached and rebound. Otherwise a new one is
            // inflated without a parent and added below with match-parent size.
            View view = pageViews.get(position);

            if (view == null) {
                view =
                        getLayoutInflater()
                                .inflate(R.layout.multi_image_video_preview_layout, null);
            }

            View rootLayout = view.findViewById(R.id.multi_root_view);
            final VideoView videoView = view.findViewById(R.id.multi_video);
            final AppCompatImageView playButton = view.findViewById(R.id.video_play_btn);
            final AppCompatImageView pauseButton = view.findViewById(R.id.video_pause_btn);

            // The path comes from paths while the media type comes from cursorItems at the same
            // position.
            final String path = paths.get(position);
            SketchSampleImageView sketchSampleImageView = view.findViewById(R.id.image_view);
            SketchGifImageView sketchGifImageView = view.findViewById(R.id.view_image_gif);

            // Taps anywhere on the page show or hide the bars through the shared clickListener.
            rootLayout.setOnClickListener(clickListener);
            videoView.setOnClickListener(clickListener);
            sketchSampleImageView.setOnClickListener(clickListener);
            sketchGifImageView.setOnClickListener(clickListener);
            FriendiumLog.debug(
                    simpleClassName
                            + "   TestTest   mimeType = "
                            + cursorItems.get(position).type
                            + "   , Path = "
                            + path);

            // Type 0 shows the still image or GIF. Type 1 shows the play button with the video's
            // cover in the image view. The video view itself stays hidden until play is tapped.
            // Other type values get neither branch.
            if (cursorItems.get(position).type == 0) {
                videoView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                // 绑定图片或者GIF
                if (!TextUtils.isEmpty(path)) {
                    bindMedia(sketchSampleImageView, sketchGifImageView, path);
                }
            } else if (cursorItems.get(position).type == 1) {
                videoView.setVisibility(View.GONE);

                // 如果是视频则，显示播放按钮
                playButton.setVisibility(View.VISIBLE);
                // 绑定视频的封面
                if (!TextUtils.isEmpty(path)) {
                    bindMedia(sketchSampleImageView, sketchGifImageView, path);
                }
            }

            pauseButton.setOnClickListener(
                    pv -> onVideoPaused(videoView, playButton, pauseButton, pv));

            // Each tap hides the still views, reloads the path into the video view and hides the
            // bars. It then seeks to any position saved by a pause before starting playback and
            // the media bar timer.
            playButton.setOnClickListener(
                    new View.OnClickListener() {
                        private boolean started = true;

                        @Override
                        public void onClick(View v) {
                            videoPlaying = true;

                            sketchSampleImageView.setVisibility(View.GONE);
                            sketchGifImageView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);

                            videoView.setVideoPath(path);

                            // Setting the flag to true first makes toggleActionBar take its hide
                            // branch during playback.
                            actionBarShown = true;
                            toggleActionBar();

                            started = true;
                            // Only positions above 0 are restored, and the value is consumed so a
                            // later play tap starts fresh unless paused again.
                            if (resumePosition > 0) {
                                videoView.seekTo(resumePosition);
                                resumePosition = -1;
                            }

                            videoView.start();
                            mediaBar.startTimer();

                            // The listeners are attached on each play tap, so they always refer to
                            // this page's buttons.
                            videoView.setOnCompletionListener(
                                    vp -> onPlaybackDone(playButton, pauseButton, vp));
                            videoView.setOnErrorListener(this::onPlaybackError);
                        }

                        private void onPlaybackDone(
                                AppCompatImageView playButton,
                                AppCompatImageView pauseButton,
                                MediaPlayer vp) {

                            playButton.setVisibility(View.VISIBLE);
                            pauseButton.setVisibility(View.GONE);

                            resumePosition = -1;
                            videoPlaying = false;
                        }

                        // Returning false leaves VideoView's own error handling in place. Only the
                        // local playback state is reset here.
                        private boolean onPlaybackError(MediaPlayer mp, int what, int extra) {

                            resumePosition = -1;
                            videoPlaying = false;

                            return false;
                        }
                    });

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pageViews.put(position, view);
            return view;
        }

        /**
         * The position is saved after pausing so the next play tap on this page seeks back to it.
         * A failing pause is printed, but the buttons and state are still switched.
         */
        private void onVideoPaused(
                VideoView videoView,
                AppCompatImageView playButton,
                AppCompatImageView pauseButton,
                View pv) {

            try {
                videoView.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaBar.pauseTimer();

            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);

            resumePosition = videoView.getCurrentPosition();
            videoPlaying = false;
        }
    }

    /**
     * An empty path or a missing file leaves both views as they are. Otherwise the file type
     * selects between the GIF view, a video cover in the sample view, or a plain image file.
     */
    private void bindMedia(
            SketchSampleImageView sketchSampleImageView,
            SketchGifImageView sketchGifImageView,
            String path) {
        if (TextUtils.isEmpty(path)) return;

        File file = new File(path);
        if (!file.exists()) return;

        if (MediaFileUtils.isGifFile(path)) {
            sketchSampleImageView.setVisibility(View.GONE);
            bindGif(sketchGifImageView, path);
        } else if (MediaFileUtils.isVideoFile(path)) {
            sketchGifImageView.setVisibility(View.GONE);
            sketchSampleImageView.bindVideo(path);
        } else {
            sketchGifImageView.setVisibility(View.GONE);
            sketchSampleImageView.bindFile(new File(path));
        }
    }

    /**
     * The GIF is sized to the screen's short side in width, with the height scaled by the file's
     * aspect ratio. A 480×270 GIF on a 1080 px short side gets 1080 × 270/480 = 607 px. A build
     * failure is logged and leaves the view visible with no new drawable.
     */
    private void bindGif(SketchGifImageView sketchGifImageView, String path) {
        final FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) sketchGifImageView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = AppEnv.getScreenShortSide();
            // A bounds-only decode reads the pixel size without allocating the frame.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            layoutParams.height =
                    (int)
                            (AppEnv.getScreenShortSide()
                                    * ((float) options.outHeight / options.outWidth));
            sketchGifImageView.setLayoutParams(layoutParams);
        }

        sketchGifImageView.setVisibility(View.VISIBLE);

        pl.droidsonroids.gif.GifDrawableBuilder builder =
                new pl.droidsonroids.gif.GifDrawableBuilder().from(new File(path));
        try {
            GifDrawable gifDrawable = builder.build();
            sketchGifImageView.setImageDrawable(gifDrawable);
            FriendiumLog.warn("  bindGifView from cache File");
            gifDrawable.setSpeed(1.0f);

            gifDrawable.start();
        } catch (IOException e) {
            e.printStackTrace();
            FriendiumLog.warn("bindGifView bindGifException ---" + e.getMessage());
        }
    }

    /**
     * Builds one strip entry for a selected path, loads its picture, and wires a click that jumps
     * to that item. The entry is then appended, tagged with the path, and the strip is scrolled to
     * its right end.
     */
    private void addThumbnail(String path) {
        RelativeLayout thumbnail =
                (RelativeLayout)
                        LayoutInflater.from(this)
                                .inflate(R.layout.photo_view_select_item_layout, null);

        MLDraweeView imageView = thumbnail.findViewById(R.id.select_friend_item);
        ImageView videoIcon = thumbnail.findViewById(R.id.select_item_video);
        ImageView videoMask = thumbnail.findViewById(R.id.select_item_video_mask);
        View rootView = thumbnail.findViewById(R.id.select_item_root);

        // 设置根view的大小
        LinearLayout.LayoutParams rootViewParams =
                new LinearLayout.LayoutParams(
                        DisplayUtils.dpToPxDefault(56), DisplayUtils.dpToPxDefault(56));
        // Negative side margins pull neighbouring 56dp thumbnails closer together.
        rootViewParams.leftMargin = DisplayUtils.dpToPxDefault(-4);
        rootViewParams.rightMargin = DisplayUtils.dpToPxDefault(-4);
        rootView.setLayoutParams(rootViewParams);

        if (MediaFileUtils.isVideoFile(path)) {
            videoIcon.setVisibility(View.VISIBLE);
            videoMask.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.GONE);
            videoMask.setVisibility(View.GONE);
        }

        // A bounds-only decode gives the pixel size cheaply. Files BitmapFactory cannot read, such
        // as videos, report no size and fall through to Fresco.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        int maxSize = Math.max(options.outWidth, options.outHeight);

        // Images with a longer side above 4000 px are decoded off the main thread through
        // BitmapUtils and cached by path. Smaller ones go straight to Fresco.
        if (maxSize > 4000) {
            boolean loadFile = true;

            if (bitmapCache.containsKey(path)) {
                Bitmap bitmap = bitmapCache.get(path);

                if (bitmap != null && !bitmap.isRecycled()) {
                    imageView.setImageBitmap(bitmap);
                    loadFile = false;
                }
            }

            // onPostExecute runs on the main thread, so the cache and the view are updated there.
            // A null bitmap leaves the thumbnail empty and uncached.
            if (loadFile) {
                AsyncExecutor.executeOnSerialPool(
                        new AsyncTask<Object, Object, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(Object[] objects) {
                                return loadThumbnail(objects);
                            }

                            @Override
                            protected void onPostExecute(Bitmap bitmap) {
                                applyThumbnail(bitmap);
                            }

                            protected Bitmap loadThumbnail(Object... params) {
                                return BitmapUtils.getThumbnailPath(path);
                            }

                            protected void applyThumbnail(Bitmap bitmap) {
                                if (bitmap != null) {
                                    bitmapCache.put(path, bitmap);
                                    imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
            }

        } else {
            FrescoUtils.loadUrlQuiet(path, imageView);
        }

        // 预览图片
        thumbnail.setOnClickListener(
                new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // Looks the path up in the items this screen shows. If it is found, the
                        // pager jumps there without animation.
                        int index = -1;
                        for (int i = 0; i < cursorItems.size(); i++) {
                            CursorItemData cursorItemData = cursorItems.get(i);
                            if (TextUtils.equals(cursorItemData.path, path)) {
                                index = i;
                                break;
                            }
                        }

                        // When the selected item is not among this screen's items, the full list
                        // for showType is loaded in the background. That list replaces the
                        // GalleryData lists, a new instance opens at the item, and this one
                        // finishes.
                        if (index < 0) {
                            // 跳转
                            AsyncExecutor.executeOnSerialPool(
                                    new AsyncTask<Object, Object, List<CursorItemData>>() {

                                        @Override
                                        protected List<CursorItemData> doInBackground(
                                                Object[] objects) {
                                            return loadList(objects);
                                        }

                                        @Override
                                        protected void onPostExecute(List<CursorItemData> items) {
                                            applyList(items);
                                        }

                                        protected List<CursorItemData> loadList(Object... params) {
                                            List<CursorItemData> list =
                                                    GalleryData.getItemsByType(showType);
                                            return list;
                                        }

                                        protected void applyList(List<CursorItemData> items) {
                                            // A null or empty list aborts the jump and leaves this
                                            // screen open.
                                            if (items == null || items.isEmpty()) {
                                                return;
                                            }

                                            Intent intent =
                                                    new Intent(
                                                            MultiImagePreviewActivity.this,
                                                            MultiImagePreviewActivity.class);
                                            intent.putExtra(
                                                    "max_selected_count", maxSelectedCount);
                                            intent.putExtra("extra_title", doneText);
                                            intent.putExtra("extra_show_type", showType);

                                            List<String> fileNames = new ArrayList<>();
                                            // The new instance gets the whole list's paths in the
                                            // same order as its items, which keeps the
                                            // parallel-list rule. idx stays 0 if the path is not
                                            // in the list.
                                            int idx = 0;
                                            for (int i = 0; i < items.size(); i++) {
                                                CursorItemData cursorItemData = items.get(i);
                                                fileNames.add(cursorItemData.path);

                                                if (TextUtils.equals(path, cursorItemData.path)) {
                                                    idx = i;
                                                }
                                            }

                                            intent.putExtra("extra_position", idx);

                                            GalleryData.setImageList(items);
                                            GalleryData.setFolderNames(fileNames);

                                            // With FORWARD_RESULT, the new instance's result goes
                                            // to this activity's caller rather than back here.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        } else {
                            viewPager.setCurrentItem(index, false);
                        }
                    }
                });

        // The first selected item opens the strip and the collapse icon. Later additions leave the
        // strip's visibility as the user set it.
        if (selectedPaths.size() == 1) {
            // 打开预览图片
            selectScroll.setVisibility(View.VISIBLE);
            okIcon.setVisibility(View.GONE);
            upIcon.setVisibility(View.VISIBLE);
            titleIconLayout.setVisibility(View.VISIBLE);
        }

        // The path tag is how removeThumbnail and scrollToThumbnail find this entry later.
        thumbnail.setTag(path);
        selectBar.addView(thumbnail);

        // Posted so the scroll runs after the new child has been laid out and the scroll range
        // includes it.
        selectScroll.post(
                new Runnable() {
                    @Override
                    public void run() {
                        selectScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
    }

    /**
     * Removes only the first child tagged with this path.
     */
    private void removeThumbnail(String path) {

        if (selectBar == null) {
            return;
        }

        View view = selectBar.findViewWithTag(path);
        if (view != null) {
            selectBar.removeView(view);
        }
    }

    /**
     * Highlights the entry whose tag equals the path and clears the highlight on all others. It
     * then scrolls: to the right end when nothing matches, to the left edge for the first entry,
     * and otherwise to index × 56dp, so the entry at index 3 scrolls to 168dp.
     */
    private void scrollToThumbnail(String path) {

        int foundIndex = -1;
        for (int i = 0; i < selectBar.getChildCount(); i++) {
            View view = selectBar.getChildAt(i);

            MLDraweeView draweeView = view.findViewById(R.id.select_friend_item);

            if (view.getTag() instanceof String && TextUtils.equals(path, (String) view.getTag())) {
                if (draweeView != null) {
                    draweeView.setBackgroundResource(R.drawable.gallery_top_select_bg);
                }
                foundIndex = i;
            } else if (draweeView != null) {
                draweeView.setBackground(null);
            }
        }

        final int scrollIdx = foundIndex;

        // Posted so the scroll uses the strip's laid-out width.
        selectScroll.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (scrollIdx == -1) {
                            selectScroll.fullScroll(View.FOCUS_RIGHT);
                        } else {
                            if (scrollIdx == 0) {
                                selectScroll.fullScroll(View.FOCUS_LEFT);
                            } else {
                                selectScroll.scrollTo(
                                        DisplayUtils.dpToPxDefault((float) scrollIdx * 56), 0);
                            }
                        }
                    }
                });
    }

    /** 是否显示上下栏 */
    private boolean actionBarShown = true;

    /**
     * Flips actionBarShown and shows or hides the title, select bar and strip to match. Callers
     * that need a fixed outcome set the flag to the opposite value first. On a video page, the
     * play and pause buttons follow videoPlaying; on other pages both stay hidden.
     */
    protected void toggleActionBar() {
        FriendiumLog.verbose(simpleClassName + "[switchActionBar] showActionBar:" + actionBarShown);

        if (pagerAdapter == null || viewPager == null) {
            return;
        }
        View pageView = pagerAdapter.getPageView(viewPager.getCurrentItem());
        View playButton = pageView.findViewById(R.id.video_play_btn);
        View pauseButton = pageView.findViewById(R.id.video_pause_btn);

        // When hiding, the pause button is always hidden, and the play button stays visible only
        // for a video that is not playing.
        if (actionBarShown) {
            actionBarShown = false;
            selectScroll.setVisibility(View.GONE);
            selectLayout.setVisibility(View.GONE);
            titleArea.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);

            if (isVideoAt()) {
                if (videoPlaying) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }

        } else {
            actionBarShown = true;
            selectLayout.setVisibility(View.VISIBLE);
            titleArea.setVisibility(View.VISIBLE);

            // The strip returns only if the user left it open, as stored in GalleryData, and
            // something is selected.
            if (GalleryData.isShowSelect() && !selectedPaths.isEmpty()) {
                selectScroll.setVisibility(View.VISIBLE);
            }

            if (isVideoAt()) {
                if (videoPlaying) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }

            } else {
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides from cursorItems, not from the file name, so it agrees with the type branches in
     * createPage.
     */
    private boolean isVideoAt() {

        if (viewPager == null || cursorItems == null) {
            return false;
        }

        int index = viewPager.getCurrentItem();
        CursorItemData cursorItemData = cursorItems.get(index);
        if (cursorItemData == null) {
            return false;
        }

        return cursorItemData.type == 1;
    }

    /**
     * For a video, shows the seek bar in place of the high-quality check and loads the duration in
     * the background. Any other file hides the bar and shows the check.
     */
    private void bindMediaBar(String path) {
        if (mediaBar == null || highQualityCheck == null) {
            return;
        }

        if (MediaFileUtils.isVideoFile(path)) {
            mediaBar.setVisibility(View.VISIBLE);
            // The path tag lets a late duration result from a page the user has already left be
            // dropped, instead of overwriting the current page's duration.
            mediaBar.setTag(path);
            AsyncExecutor.executeOnSerialPool(
                    new AsyncTask<Object, Object, Long>() {
                        @Override
                        protected Long doInBackground(Object[] objects) {
                            return loadDuration(objects);
                        }

                        @Override
                        protected void onPostExecute(Long aLong) {
                            applyDuration(aLong);
                        }

                        protected Long loadDuration(Object... params) {
                            return MediaFileUtils.getVideoDuration(path);
                        }

                        protected void applyDuration(Long duration) {
                            if (mediaBar != null) {
                                if (mediaBar.getTag() == null
                                        || mediaBar.getTag().equals(path)) {
                                    mediaBar.setDuration(duration);
                                }
                            }
                        }
                    });

            highQualityCheck.setVisibility(View.GONE);
        } else {
            mediaBar.setVisibility(View.GONE);
            highQualityCheck.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the adapter and lists and clears the folder names and image list in GalleryData, so
     * a later preview cannot show stale items. The selected items in GalleryData are not touched
     * here.
     */
    @Override
    protected void onDestroy() {
        if (pagerAdapter != null) {
            pagerAdapter.clearPages();
            pagerAdapter = null;
            viewPager.setAdapter(null);
        }

        paths = null;
        selectedPaths = null;
        cursorItems = null;
        selectedCursorItems = null;
        GalleryData.setFolderNames(null);
        GalleryData.setImageList(null);

        if (bitmapCache != null) {
            bitmapCache.clear();
        }

        if (mediaBar != null) {
            mediaBar.resetProgress();
            mediaBar = null;
        }
        super.onDestroy();
    }

    /**
     * Stops a playing video when the activity leaves the foreground. The position is saved so the
     * next play tap, which reloads the path, can seek back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        View pageView = pagerAdapter.getPageView(viewPager.getCurrentItem());

        if (pageView != null) {
            VideoView videoView = pageView.findViewById(R.id.multi_video);

            if (videoView != null && videoView.isPlaying()) {
                resumePosition = videoView.getCurrentPosition();
                videoView.stopPlayback();
                mediaBar.pauseTimer();
                pageView.findViewById(R.id.video_play_btn).setVisibility(View.VISIBLE);
                pageView.findViewById(R.id.video_pause_btn).setVisibility(View.GONE);
                videoPlaying = false;
            }
        }
    }

    /**
     * One listener shared by the title, bottom and page views, dispatched by view id.
     */
    private View.OnClickListener clickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.view_image_back:
                            finishWithResult();
                            break;
                        case R.id.is_chosed:
                            toggleSelect();
                            break;
                        case R.id.btn_done:
                            onClickDone();
                            break;
                        case R.id.high_quality_pic:
                            toggleHighQuality();
                            break;
                        // Taps on any part of a page, whether image, GIF, video or background,
                        // show or hide the bars.
                        case R.id.image_view:
                        case R.id.multi_root_view:
                        case R.id.multi_video:
                        case R.id.view_image_gif:
                            toggleActionBar();
                            break;
                        case R.id.bottom_select_check:
                            toggleSelect();
                            break;

                        case R.id.title_ok_icon:
                            selectScroll.setVisibility(View.VISIBLE);
                            okIcon.setVisibility(View.GONE);
                            upIcon.setVisibility(View.VISIBLE);

                            GalleryData.setShowSelect(true);
                            break;

                        // The title icon area toggles the strip. The choice is stored in
                        // GalleryData so onResume and other instances open it the same way.
                        case R.id.title_icon_layout:
                            if (okIcon.getVisibility() == View.VISIBLE) {
                                selectScroll.setVisibility(View.VISIBLE);
                                okIcon.setVisibility(View.GONE);
                                upIcon.setVisibility(View.VISIBLE);

                                GalleryData.setShowSelect(true);
                            } else {
                                selectScroll.setVisibility(View.GONE);
                                okIcon.setVisibility(View.VISIBLE);
                                upIcon.setVisibility(View.GONE);

                                GalleryData.setShowSelect(false);
                            }

                            break;

                        case R.id.title_up_icon:
                            selectScroll.setVisibility(View.GONE);
                            okIcon.setVisibility(View.VISIBLE);
                            upIcon.setVisibility(View.GONE);

                            GalleryData.setShowSelect(false);
                            break;
                        case R.id.title_ok_text:
                            onClickDone();
                            break;
                    }
                }
            };

    /**
     * 关闭并返回效果图竖直滑动关闭时的效果。
     */
    public void dismissWithAnimation() {
        // The exiting flag stops a second dismiss while the first is animating. The pager slides
        // down by its full height over 200 ms. It then finishes through onBackPressed, returning
        // the cancelled result with the selection.
        if (exiting) {
            return;
        }
        exiting = true;
        viewPager
                .animate()
                .translationY(viewPager.getHeight())
                .setDuration(200)
                .setListener(
                        new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                onBackPressed();
                                // The window transition is turned off because the slide has
                                // already played the exit.
                                overridePendingTransition(0, 0);
                                exiting = false;
                            }
                        });
    }
}
