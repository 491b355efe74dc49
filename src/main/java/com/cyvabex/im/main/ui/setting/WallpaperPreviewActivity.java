/*
 * Previews chat wallpapers full screen, with two sample chat bubbles laid over each page, and
 * saves the shown one when the title bar's right button is tapped. Launch extras choose the mode:
 * a single gallery image read from a local path, or every wallpaper row loaded from the database,
 * scrolled to the row whose update time matches the passed id. Each page records its image view
 * and, for database rows, its progress drawable in maps keyed by pager position; saving and the
 * offline hint both look these up at the current item. Saving writes the current page's view to a
 * JPEG off the main thread, stores the choice and an average brightness in per-user preferences,
 * updates the Fresco cache, posts an exit event and closes the activity.
 */
package com.cyvabex.im.main.ui.setting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cyvabex.im.R;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.adapter.ChatAdapter;
import com.cyvabex.im.main.ui.bean.GroupInfoDetail;
import com.cyvabex.im.main.ui.holder.LeftMessageHolder;
import com.cyvabex.im.main.ui.holder.RightMessageHolder;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.RingProgressDrawable;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.BitmapUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.StoragePaths;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.photoview.PhotoView;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WallpaperPreviewActivity extends BaseActivity implements View.OnClickListener {


    private LoadingDialog progressDialog;
    private FTitleBar titleBar;
    private FViewPager viewPager;
    /**
     * Decides the page count (1 or the row count), which view each page shows, which tip text
     * appears and which value saving stores in preferences.
     */
    private boolean isFromGallery = false;
    /**
     * Compared with getUpdateTime() of each loaded row to find the starting page; if no row
     * matches, the pager stays on page 0 and no offline hint is scheduled.
     */
    private long selectWallId = -1;
    /**
     * When non-empty, the key is appended to the preference names and used as the JPEG file name,
     * and its second and third "_"-separated parts become a BuddyPair; when empty, the shared
     * wallpaper file and preference names are used.
     */
    private String key = "";
    private String selectPath = "";
    private ArrayList<GroupInfoDetail> wallpapers = new ArrayList<>();
    private WallpaperPagerAdapter pagerAdapter;
    private LayoutInflater inflater;
    /**
     * Position to the page's image view, read by saveWallpaper so the view on screen is the one
     * written to disk; re-instantiating a position overwrites its entry.
     */
    private Map<Integer, View> itemViews = new HashMap<>();
    /**
     * Position to the ring drawable used as the page's Fresco progress bar; only database pages
     * add entries, so in gallery mode lookups return null and the loading checks are skipped.
     */
    private Map<Integer, RingProgressDrawable> draweeViews = new HashMap<>();

    private ChatAdapter chatAdapter;
    private List<ChatMessage> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (ThemeUtils.isNightMode()) {
            setStatusBarColorRes(R.color.wallpapaer_black_status);
        } else {
            setStatusBarColorRes(R.color.login_status_color);
        }
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        chatAdapter = new ChatAdapter(this);
        // The sample right-hand bubble is styled with the first entry of the theme colour list.
        chatAdapter.setSelectedChat(ThemeUtils.themeColors.get(0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Pairs with titleBar.onResume() in initData.
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_wallpaper_preview);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.wallpaper_preview_title);
        viewPager = findViewById(R.id.wallpaper_preview_viewpager);
        titleBar.setBackBtnListener( this);
        titleBar.setRightBtn(R.drawable.action_ok_green_svg);
        titleBar.setRightBtnListener( this);
        titleBar.setBackGroundColor(R.color.group_setting_bg);
        titleBar.setTitle(R.string.preview);
        titleBar.setTitleColor(R.color.black_90_transparent);
        titleBar.setBackBtn(R.drawable.action_back_grey_svg);
        titleBar.onResume();
        // A 20 dp gap separates neighbouring wallpapers while swiping, and one page on each side
        // stays built.
        viewPager.setPageMargin(DisplayUtils.dpToPxDefault(20.0F));
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter = new WallpaperPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void initListeners() {
        // Reads the launch extras here, so the adapter created in initData must already exist when
        // this runs. A missing key extra leaves key null, which the TextUtils.isEmpty checks treat
        // the same as empty.
        isFromGallery = getIntent().getBooleanExtra("extra_is_from_gallery", false);
        selectWallId = getIntent().getLongExtra("extra_select_wallid", -1);
        selectPath = getIntent().getStringExtra("extra_select_path");
        key = getIntent().getStringExtra("extra_key");
        if (!isFromGallery) {
            //load wallpapers from db.
            loadWallpapers();
        } else {
            // Gallery mode needs no loading: getCount already returns 1, so the pager only has to
            // be refreshed.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void loadWallpapers() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, List<GroupInfoDetail>>() {

            @Override
            protected List<GroupInfoDetail> doInBackground(Object[] params) {
                // Runs on a pool thread and returns every stored row; the result is handed to
                // onPostExecute on the main thread.
                return DaoManager.getInstance().getSession().getGroupInfoDetailDao().loadAll();
            }

            @Override
            protected void onPostExecute(List<GroupInfoDetail> telNumberInfoDetails) {
                onWallpapersLoaded(telNumberInfoDetails);
            }

            protected void onWallpapersLoaded(List<GroupInfoDetail> data) {
                // Skips the update if the activity is already finishing, because the pager may be
                // gone by then.
                if (data == null || isFinishing()) {
                    return;
                }
                FriendiumLog.warn("getDataFromDb  data = " + data.size());
                wallpapers.clear();
                wallpapers.addAll(data);
                // The adapter is notified before setCurrentItem so that the pager's count already
                // includes the target index; otherwise the jump would be clamped to the old count
                // of zero.
                pagerAdapter.notifyDataSetChanged();
                for (int i = 0; i < wallpapers.size(); i++) {
                    // For example, with selectWallId 55 and rows whose update times are 10, 55,
                    // 70, the pager jumps to page 1 without animation and the offline hint is
                    // scheduled.
                    if (selectWallId == wallpapers.get(i).getUpdateTime()) {
                        viewPager.setCurrentItem(i, false);
                        showNoNetworkHint();
                        break;
                    }
                }
            }
        });
    }

    private void showNoNetworkHint() {
        // Waits 2000 ms so the selected page has had time to start loading before the check runs.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || HostResolver.isOnline()) {
                    return;
                }
                RingProgressDrawable poll = draweeViews.get(viewPager.getCurrentItem());
                if (poll != null) {
                    int k = poll.getProgress();
                    // A progress value of 0 to 9999 is treated as still loading; only then, and
                    // only while offline, is the toast shown.
                    if (k >= 0 && k < 10000) {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                }
            }
        }, 2000L);
    }

    private void initTips() {
        // The two messages are built once and shared by every page. The left text depends on the
        // mode, so isFromGallery must be set before the first page is instantiated.
        if (messages == null) {
            messages = new ArrayList<>();
            ChatMessage messageL = new ChatMessage();
            if (isFromGallery) {
                messageL.setBody(BidiUtils.wrapBidi(getString(R.string.pinch_and_pan_to_adjust_tip), 0));
            } else {
                messageL.setBody(BidiUtils.wrapBidi(getString(R.string.swipe_left_or_right_tip), 0));
            }
            ChatMessage messageR = new ChatMessage();
            messageR.setBody(BidiUtils.wrapBidi(getString(R.string.amazing_thanks_tip), 0));
            messages.add(messageL);
            messages.add(messageR);
        }
    }

    private void saveWallpaper() {
        RingProgressDrawable poll = draweeViews.get(viewPager.getCurrentItem());
        if (poll != null) {
            int k = poll.getProgress();
            // Same loading range as the offline hint: saving is refused while the current page's
            // image is between 0 and 9999.
            if (k >= 0 && k < 10000) {
                ToastUtils.showShortToast(R.string.cancel_poll_old);
                return;
            }
        }
        GroupInfoDetail detail = null;
        if (!isFromGallery) {
            int poi = viewPager.getCurrentItem();
            // Guards against an empty or shrunk list; in database mode there must be a row to read
            // an update time from, so the method returns with a toast otherwise.
            if (poi >= 0 && poi < wallpapers.size()) {
                detail = wallpapers.get(poi);
            }
            if (detail == null) {
                ToastUtils.showShortToast(R.string.cancel_poll_old);
                return;
            }
        }
        // Copied into a final local so the anonymous task can read it on the background thread; it
        // is null in gallery mode, where it is never read.
        final GroupInfoDetail selectDetail = detail;
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Void, Boolean>() {
            View selectedView = null;
            @Override
            protected Boolean doInBackground(Object[] params) {
                String path;
                if (!TextUtils.isEmpty(key)) {
                    // Must build the same path as saveAverageColor, which reopens this file to
                    // measure its brightness.
                    path = StoragePaths.wallpaperDir + key + ".jpg";
                } else {
                    path = StoragePaths.wallpaperFile;
                }
                String filePath = BitmapUtils.saveViewToFile(selectedView, path, false);
                boolean success = !TextUtils.isEmpty(filePath);
                if (success) {
                    if (isFromGallery) {
                        if (!TextUtils.isEmpty(key)) {
                            // Gallery saves store the fixed value -1001L in place of a row's
                            // update time; database saves store the selected row's update time.
                            PreferenceUtils.setUserLong("key_user_wallpaper" + key, -1001L);
                        } else {
                            PreferenceUtils.setUserLong("key_user_wallpaper", -1001L);
                        }
                    } else if (!TextUtils.isEmpty(key)) {
                        PreferenceUtils.setUserLong("key_user_wallpaper" + key, selectDetail.getUpdateTime());
                    } else {
                        PreferenceUtils.setUserLong("key_user_wallpaper", selectDetail.getUpdateTime());
                    }
                    // Runs after the JPEG is written, because it decodes that same file.
                    saveAverageColor();
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (TextUtils.isEmpty(key)) {
                        FrescoUtils.setPlaceholder(bitmap);
                    } else {
                        // For example, key "w_7_123" splits into ["w", "7", "123"] and caches the
                        // bitmap under BuddyPair(7, 123L); a key with fewer than three parts or
                        // non-numeric parts throws, and the whole memory cache is cleared instead.
                        String[] parts = key.split("_");
                        try {
                            FrescoUtils.putCachedBitmap(new BuddyPair(Integer.valueOf(parts[1]), Long.valueOf(parts[2])), bitmap);
                        }catch(Exception e){
                            FrescoUtils.clearMemoryCache();
                        }
                    }
                    // Posted only after a successful write, from the background thread.
                    EventBus.getDefault().post(new EventParams.ExitEvent());
                }
                return success;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the pager and view map are
                // read on the UI thread and the captured view is the page visible when the save
                // started.
                selectedView = itemViews.get(viewPager.getCurrentItem());
                FriendiumLog.warn("doSaveTest  poi = " + viewPager.getCurrentItem() + " , item = " + (selectedView == null));
                progressDialog = LoadingDialog.showLoading(WallpaperPreviewActivity.this, getString(R.string.processing));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onSaved(success);
            }

            protected void onSaved(Boolean success) {
                // Dismisses the dialog only if the activity is not finishing; onDestroy also
                // dismisses it if it is still showing.
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                if (success) {
                    // A failed write leaves the activity open with a toast so the user can try
                    // again.
                    finish();
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });
    }

    private void saveAverageColor() {
        String path;
        if (!TextUtils.isEmpty(key)) {
            path = StoragePaths.wallpaperDir + key + ".jpg";
        } else {
            path = StoragePaths.wallpaperFile;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode only fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;
        // Samples the image down to roughly 100 pixels wide: a 1080 px wide file gives 1080 / 100
        // = 10, decoding about 108 px across. A width under 100, or the -1 BitmapFactory reports
        // when it cannot read the file, is clamped to 1.
        int inSimpleSize = width / 100;
        inSimpleSize = inSimpleSize < 1 ? 1 : inSimpleSize;

        options.inSampleSize = inSimpleSize;
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            int color = BitmapUtils.getAverageBrightness(bitmap);
            String json = PreferenceUtils.getUserString("key_user_wallpaper_color_new", "");
            BuddyPair pair;
            if (TextUtils.isEmpty(key)) {
                // The pair (-1, -1L) stands for the wallpaper saved without a key.
                pair = new BuddyPair(-1, -1L);
            } else {
                String[] parts = key.split("_");
                try {
                    pair = new BuddyPair(Integer.valueOf(parts[1]), Long.valueOf(parts[2]));
                } catch (Exception e) {
                    // An unparsable key drops the colour without touching the stored map.
                    return;
                }
            }
            if (TextUtils.isEmpty(json)) {
                // Complex map key serialization makes Gson write BuddyPair keys as structured
                // values inside an array of entries, not as toString() strings, so the same
                // TypeToken can read them back below.
                Gson gson = new GsonBuilder() .enableComplexMapKeySerialization(). create();
                Map<BuddyPair, Integer> colors = new HashMap<>();
                colors.put(pair, color);
                json = gson.toJson(colors);
            } else {
                Gson gson = new GsonBuilder() .enableComplexMapKeySerialization(). create();
                Map<BuddyPair, Integer> colors = gson.fromJson(json, new TypeToken<Map<BuddyPair, Integer>>(){}.getType());
                // Adds or updates this pair's brightness while keeping the values already stored
                // for other pairs.
                colors.put(pair, color);
                json = gson.toJson(colors);
            }
            FriendiumLog.warn( "getAverageColor  json = " + json);
            PreferenceUtils.setUserString("key_user_wallpaper_color_new", json);
        }
    }

    private void updateTheme() {
        applyViewBackground(findViewById(R.id.wallpaper_preview_root));
        // Runs on every resume, so a switch between night and day mode made elsewhere is applied
        // to the root background and the title bar when the user returns.
        if (ThemeUtils.isNightMode()) {
            titleBar.setBackGroundColor(R.color.wallpapaer_black);
            titleBar.setTitleColor(R.color.white);
        } else {
            titleBar.setBackGroundColor(R.color.group_setting_bg);
            titleBar.setTitleColor(R.color.black_90_transparent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn :
                finish();
                break;

            case R.id.base_title_bar_right_btn :
                saveWallpaper();
                break;

            default:
                break;
        }
    }

    class WallpaperPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Gallery mode always has exactly one page; database mode has one page per loaded row.
            return isFromGallery ? 1 : wallpapers.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View root = LinearLayout.inflate(WallpaperPreviewActivity.this, R.layout.wallpaper_preview_item, null);
            PhotoView photoView = root.findViewById(R.id.wallpaper_preview_img);
            MLDraweeView mlDraweeView = root.findViewById(R.id.wallpaper_preview_fresco);
            LinearLayout layout = root.findViewById(R.id.msg_layout);
            if (isFromGallery) {
                mlDraweeView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                ImageOptions builder = new ImageOptions();
                builder.localPath = selectPath;
                builder.actualScaleType = ScalingUtils.ScaleType.CENTER_CROP;
                // Gallery images go to a PhotoView, which supports pinch and pan, matching the tip
                // shown in this mode.
                FrescoUtils.loadBigImage(builder, photoView, true, false);
                itemViews.put(position, photoView);
            } else {
                mlDraweeView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                GroupInfoDetail wallpaper = wallpapers.get(position);
                ImageOptions builder = new ImageOptions();
                // The row's notice is passed as the display URL and its title as the remote URL.
                builder.url = wallpaper.getNotice();
                builder.remoteUrl = wallpaper.getTitle();
                builder.actualScaleType = ScalingUtils.ScaleType.CENTER_CROP;
                RingProgressDrawable poll = new RingProgressDrawable();
                // The ring drawable serves as Fresco's progress bar, so its progress follows the
                // download; storing it lets the save and offline checks read that progress.
                mlDraweeView.getHierarchy().setProgressBarImage(poll);
                draweeViews.put(position, poll);
                FrescoUtils.displayRequest(builder, mlDraweeView);
                itemViews.put(position, mlDraweeView);
            }
            // Must run before the messages are read below, because the list is created lazily on
            // the first page.
            initTips();

            LeftMessageHolder holderL = new LeftMessageHolder(WallpaperPreviewActivity.this, inflater, layout, null);
            // Only the right holder gets the chat adapter, so only it picks up the theme colour
            // set in onCreate.
            RightMessageHolder holderR = new RightMessageHolder(WallpaperPreviewActivity.this, inflater, layout, chatAdapter);
            holderL.bindMessage(messages.get(0), 0);
            holderR.bindMessage(messages.get(1), 1);
            layout.addView(holderL.itemView);
            layout.addView(holderR.itemView);
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes only the view; the entries in itemViews and draweeViews stay until that
            // position is instantiated again.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the root view itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }
    }

}
