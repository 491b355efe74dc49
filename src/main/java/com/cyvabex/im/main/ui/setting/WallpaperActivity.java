/*
 * Lists the available chat wallpapers in a three-column grid and offers a gallery row for picking
 * a custom picture; either choice opens WallpaperPreviewActivity. The "extra_key" intent value
 * scopes the screen: when empty it works on the global wallpaper, otherwise on the preference
 * stored under "key_user_wallpaper" plus that key. The list is first shown from the local
 * database, then refreshed from StickerYplayUtils, stored back in the database and reloaded. Each
 * grid cell is matched to the saved selection by its update-time value, and an ExitEvent on the
 * event bus closes the screen only in the per-key case.
 */
package com.cyvabex.im.main.ui.setting;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.account.dao.DaoManager;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.base.views.FImagePreference;
import com.cyvabex.im.base.views.FScrollView;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.bean.GroupInfoDetail;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/cyvabex_frienduim/setting_wallpaper")
public class WallpaperActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private FTitleBar titleBar;
    private FImagePreference galleryPref;
    private FGridView gridView;
    private FScrollView scrollView;

    private WallpaperAdapter adapter;

    /**
     * Filled only on the main thread in loadWallpapers' onPostExecute; the adapter reads it
     * directly.
     */
    private List<GroupInfoDetail> wallpapers = new ArrayList<>();
    /**
     * Holds the update-time value of the chosen wallpaper, since that field identifies an entry
     * throughout this class; 0 means nothing is stored.
     */
    private long selectedWallId = 0; // 选中的ID
    /**
     * Stays empty for the global wallpaper; becomes a suffix of the preference key for a
     * per-conversation wallpaper.
     */
    private String wallpaperKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        titleBar.setFTheme(ThemeUtils.getCurrentTheme());
        View root = findViewById(R.id.wallpaper_root);
        View divider = findViewById(R.id.wallpaper_divider);
        applyViewBackground(root);
        galleryPref.updateTheme();
        if (ThemeUtils.isNightMode()) {
            divider.setBackgroundColor(Color.parseColor("#09151c"));
        } else {
            divider.setBackgroundColor(getResources().getColor(R.color.color_f5f5f5));
        }

        // Re-read on every resume so a choice saved in WallpaperPreviewActivity moves the check
        // mark on return. A per-key lookup that yields 0 falls back to the global value, so the
        // global choice is shown as checked.
        if (TextUtils.isEmpty(wallpaperKey)) { // 未指定会话时使用全局壁纸
            selectedWallId = PreferenceUtils.getUserLong("key_user_wallpaper", 0);
        } else {
            selectedWallId = PreferenceUtils.getUserLong("key_user_wallpaper" + wallpaperKey, 0);
            if (selectedWallId == 0) {
                selectedWallId = PreferenceUtils.getUserLong("key_user_wallpaper", 0);
            }
        }

        // Rebinding the cells updates which one shows the check mark for the new selectedWallId.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_wallpaper);
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.wallpaper_title);
        galleryPref = (FImagePreference) findViewById(R.id.wallpaper_gallery);
        gridView = (FGridView) findViewById(R.id.wallpaper_gridview);
        scrollView = (FScrollView) findViewById(R.id.wallpaper_scrollview);
        // Keeps the page starting at the top, above the gallery row.
        scrollView.scrollTo(0, 0);

        titleBar.setTitle(R.string.wallpaper);
        titleBar.onResume();

        galleryPref.setTitle(R.string.my_gallery);
        galleryPref.setIcon(R.drawable.wallpaper_gallry);

        titleBar.setBackBtnListener(this);
        galleryPref.setOnClickListener(this);
        // Grid taps go to onItemClick; the title bar and gallery row go to onClick.
        gridView.setOnItemClickListener(this);

        adapter = new WallpaperAdapter();
        gridView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats that
        // as the global case.
        wallpaperKey = getIntent().getStringExtra("extra_key");
        if (TextUtils.isEmpty(wallpaperKey)) { // 用统一的
            selectedWallId = PreferenceUtils.getUserLong("key_user_wallpaper", 0);
        } else {
            selectedWallId = PreferenceUtils.getUserLong("key_user_wallpaper" + wallpaperKey, 0);
        }
        loadWallpapers();
        // The cached list is shown at once; the sync then replaces it and triggers a second load.
        syncWallpapers();
    }

    // 从db加载wallpapers
    private void loadWallpapers() {

        // The DAO read runs on a pool thread, and the result is applied in onPostExecute on the
        // main thread.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, List<GroupInfoDetail>>() {

            @Override
            protected List<GroupInfoDetail> doInBackground(Object... objects) {
                List<GroupInfoDetail> list = DaoManager.getInstance()
                        .getSession().getGroupInfoDetailDao().loadAll();
                return list;
            }

            @Override
            protected void onPostExecute(List<GroupInfoDetail> list) {
                // A null result leaves the current list and grid height unchanged.
                if (list != null) {
                    wallpapers.clear();
                    wallpapers.addAll(list);
                    adapter.notifyDataSetChanged();

                    // 调整GridView的高度，每次需要自己算
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
                    // The row count is the item count divided by 3, rounded up: 7 items give 2
                    // full rows and a remainder of 1, so 3 rows.
                    int remainder = wallpapers.size() % 3;
                    int count = wallpapers.size()/3;
                    if (remainder > 0) {
                        count++;
                    }
                    // Each row gets (short screen side − 48dp) × 140 / 312. The multiplication
                    // happens before the integer division, so with 1032 px left, 1032 × 140 / 312
                    // = 463 per row, and 3 rows give 1389.
                    int height = (AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(48)) * 140 / 312 * count;
                    if (count > 0) {
                        count--;
                    }
                    // Adds 32dp plus 8dp for each gap between rows (rows − 1), so 3 rows add 48dp;
                    // with no items, count stays 0 and only 32dp is added.
                    height += DisplayUtils.dpToPxDefault(32 + count * 8);
                    layoutParams.height = height;
                }
            }
        });
    }

    private void syncWallpapers() {
        // The download and database write run on a pool thread.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... objects) {
                List<GroupInfoDetail> list = StickerYplayUtils.getWallpaperList();
                if (list != null) {
                    // The table is emptied before inserting, so entries missing from the new list
                    // disappear; a null list leaves the cache as it is.
                    DaoManager.getInstance().getSession().getGroupInfoDetailDao().deleteAll();
                    DaoManager.getInstance().getSession().getGroupInfoDetailDao().insertOrReplaceInTx(list);
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean hasValue) {
                // Reloads whether or not the sync succeeded, so the grid always ends up matching
                // the database.
                loadWallpapers();
            }
        });
    }

    /**
     * Sizes one grid cell so three columns with 8dp gaps fill the grid width. It returns without
     * change while the grid has no width yet, which happens before layout.
     */
    public void adjustItemSize(View convertView, ViewGroup parent) {
        // 列间距8dp
        int sapce = DisplayUtils.dpToPxDefault(8F);
        DisplayUtils.dpToPxDefault(8F);
        // Tag key 538063958 marks the grid as already set to three columns.
        if (parent instanceof GridView && convertView.getTag(538063958) == null) {
            if (parent.getWidth() == 0) {
                FriendiumLog.warn("setGridViewItemWith   getWidth == 0");
                return;
            }

            // 三列
            int mGridViewColumn = 3;
            GridView mGridView = (GridView) parent;
            if (mGridView.getTag(538063958) == null) {
                mGridView.setNumColumns(mGridViewColumn);
                mGridView.setTag(538063958, mGridViewColumn);
            }

            if (convertView.getTag(538063958) == null) {
                // Width is the inner grid width minus two 8dp gaps, divided by 3: 1080 px with no
                // padding and 24 px gaps gives (1080 − 48) / 3 = 344. Height keeps a 208:280
                // ratio, so 344 × 280 / 208 = 463.
                int width = (mGridView.getWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight()
                        - sapce * (mGridViewColumn - 1)) / mGridViewColumn;
                int height = width * 280 / 208; // 按固定宽高比计算高度
                convertView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.base_title_bar_back_btn: {
                finish();
                break;
            }
            case R.id.wallpaper_gallery: {
                Intent galleryIntent = new Intent(this, GalleryActivity.class);
                galleryIntent.putExtra("extra_show_type", 1);
                galleryIntent.putExtra("extra_single_selected", true);
                galleryIntent.putExtra("extra_is_wallpaper", true);
                galleryIntent.putExtra("extra_wallpaper_key", wallpaperKey);
                startActivityForResult(galleryIntent, 1001);
                break;
            }
            default: {
                break;
            }
        }
    }

    class WallpaperAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return wallpapers.size();
        }

        @Override
        public Object getItem(int i) {
            return wallpapers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; the stable wallpaper identity is the update-time
            // value instead.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            WallpaperItemHolder holder;
            // A new view is inflated only when no recycled one is passed in; a recycled view keeps
            // its holder in its default tag.
            if (view == null) {
                view = LayoutInflater.from(WallpaperActivity.this).inflate(R.layout.wallpaper_item_layout, null);
                holder = new WallpaperItemHolder();
                holder.thumbnail = (MLDraweeView) view.findViewById(R.id.wallpaper_img);
                holder.checkMark = (ImageView) view.findViewById(R.id.wallpaper_check);
                view.setTag(holder);
            } else {
                holder = (WallpaperItemHolder) view.getTag();
            }
            adjustItemSize(view, viewGroup);

            GroupInfoDetail wall = wallpapers.get(i);
            // The check mark shows on the cell whose update-time value equals the saved selection.
            if (wall.getUpdateTime() == selectedWallId) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }

            ImageOptions options = new ImageOptions();
            // The title field holds the image URL that Fresco loads, with a day or night
            // placeholder.
            options.url = wall.getTitle();
            FriendiumLog.warn("wallpaperTest  url = " + options.url);
            options.placeholderResId = ThemeUtils.isNightMode() ?
                    R.drawable.wallpaper_loading_night : R.drawable.wallpaper_loading;
            FrescoUtils.displayRequest(options, holder.thumbnail);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The preview receives the grid entry's update-time value as its id, together with the
        // same scope key, so the choice is saved to the matching preference.
        Intent intent = new Intent(this, WallpaperPreviewActivity.class);
        intent.putExtra("extra_is_from_gallery", false);
        intent.putExtra("extra_select_wallid", wallpapers.get(i).getUpdateTime());
        intent.putExtra("extra_key", wallpaperKey);
        startActivity(intent);
        FriendiumLog.warn("PreviewTest  startActivity = " + System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled gallery pick returns no data and does nothing.
        if (data == null) {
            return;
        }
        List<PhotoPickerActivity.CursorItemData> list = data.getParcelableArrayListExtra("selected_cursor_list");
        if (list == null || list.isEmpty()) {
            return;
        }
        // The gallery is opened in single-select mode, so only the first item is used.
        PhotoPickerActivity.CursorItemData selected = list.get(0);
        // Items of type 1 are ignored and open no preview.
        if (selected.type == 1) {
            return;
        }
        String path = selected.path;
        Intent intent = new Intent(this, WallpaperPreviewActivity.class);
        intent.putExtra("extra_is_from_gallery", true);
        intent.putExtra("extra_select_path", path);
        intent.putExtra("extra_key", wallpaperKey);
        startActivity(intent);
    }

    class WallpaperItemHolder {
        MLDraweeView thumbnail;
        ImageView checkMark;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.ExitEvent event) {
        if (isFinishing()) {
            return;
        }
        // In the global case the screen stays open after an ExitEvent; in the per-key case it
        // finishes.
        if (!TextUtils.isEmpty(wallpaperKey)) { // 会话的壁纸直接退出
            finish();
        }
    }
}
