/*
 * Shows the sticker sets returned by StickerYplayUtils.getDownloadList in a ListView, fetching
 * them on a background AsyncTask each time the screen resumes or the user swipes to refresh. The
 * loading flag is set in onPreExecute and cleared in showList, and it keeps a second fetch from
 * starting while one is running. When the fetch gives back nothing, the retry panel replaces the
 * list. That panel is reconfigured to open AnimeListActivity when HostResolver reports the device
 * online, or to rerun the fetch when it does not. Tapping a row opens AnimeDetailActivity for that
 * entry, and the screen is registered with EventCenter only between onResume and onPause.
 */
package com.cyvabex.im.sticker.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.listview.PullDownRefreshListView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeListAdapter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeDetailActivity;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityStickerDownload extends BaseActivity implements
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener,
        PullDownRefreshListView.OnRefreshListener,
        EventCenter.EventListener {

    private static String lastUpdateKey = "last_update_time";

    /**
     * Backing list for the rows; item clicks and PreloadTask read this same object, so showList
     * refills it in place rather than replacing it.
     */
    private List<AnimeInfo> animeList = new ArrayList<>();
    private AnimeListAdapter adapter;
    private volatile long lastUpdateTime = 0;
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private long updateInterval = 6 * 60 * 60 * 1000;
    private int page = 1;

    private boolean unusedFlag = false;
    public FTitleBar titleBar;
    private View retryView;
    private ImageView retryImage;
    private TextView retryText;
    private Button retryButton;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True from onPreExecute until showList runs; loadAnimeList returns at once while it is set.
     * It is read and written only from main-thread callbacks.
     */
    private boolean loading = false;
    private boolean pendingReload = false;
    /**
     * Set while a PreloadTask pass is in progress; a startPreload call arriving meanwhile sets
     * pendingReload so onPostExecute starts another pass.
     */
    private boolean reloading = false;
    /**
     * Set in onPause and cleared on the next onResume.
     */
    private boolean paused = false;
    private PreloadTask preloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_sticker_download);
    }

    @Override
    protected void initData() {
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));

        titleBar = (FTitleBar)findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.sticker_download_list);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();

        retryView = findViewById(R.id.retry);
        retryText = ((TextView)retryView.findViewById(R.id.text));
        retryButton = ((Button)retryView.findViewById(R.id.btn));
        retryImage = retryView.findViewById(R.id.img);
        // Default panel text points to the sticker store; loadAnimeList and showList overwrite the
        // text, image and button handler to match the network state.
        retryText.setText(R.string.sticker_store_download_toast);
        retryButton.setText(R.string.sticker_store);

        listView = findViewById(R.id.listview);
        adapter = new AnimeListAdapter(this);
        adapter.setMode(3);
        listView.setAdapter(adapter);

        // Needs every view found above, because the listeners reference listView, retryButton and
        // titleBar.
        bindListeners();
    }

    @Override
    protected void initListeners() {

    }

    private void bindListeners() {
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads from animeList rather than the adapter; both are filled from the same
                // result in showList, so positions line up.
                AnimeInfo anime = animeList.get(position);
                Intent intent = new Intent();
                intent.putExtra("anime", anime);
                intent.setClass(ActivityStickerDownload.this, AnimeDetailActivity.class);
                // If an AnimeDetailActivity is already in the task, activities above it are
                // cleared and it is brought to the front instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // This first handler opens the store; it is replaced whenever the retry panel is
        // reconfigured.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ActivityStickerDownload.this, AnimeListActivity.class);
                startActivity(intent);
            }
        });
        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
        }
        // Registration lasts until onPause, so events arrive only while the screen is in the
        // foreground.
        EventCenter.register(this);
        AnimeUtils.clearFlags();
        adapter.unregisterReceiver();
        adapter.notifyDataSetChanged();

        applyViewBackground(findViewById(R.id.sticker_download_root));

        // Runs on every return to the screen, so the list is refetched each time, not only on
        // first display.
        loadAnimeList();
    }
    @Override
    protected void onDestroy() {
        titleBar.onPause();
        if (adapter != null) {
            // Guarded because adapter is only assigned in initData.
            adapter.releaseBitmap();
        }
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        this.paused = true;
        EventCenter.unregister(this);
    }

    @Override
    public boolean isLoadingMore() {
        if (preloadTask != null && preloadTask.getStatus() == AsyncTask.Status.RUNNING) {
        }
        // Returns false in every case, whatever state preloadTask is in.
        return false;
    }

    @Override
    public void onRefresh() {
        // Same fetch as onResume; if one is already running, the loading guard drops this call.
        loadAnimeList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState){
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
    }

    /**
     * 获取动画表情列表
     */
    private void loadAnimeList() {
        // 如果本来为空,则提示请检查网络连接。其它情况不提示
        if (!HostResolver.isOnline()) {
            if (animeList.isEmpty()) {
                retryView.setVisibility(View.VISIBLE);
                retryText.setText(R.string.sticker_no_network);
                retryButton.setText(R.string.retry);
                retryImage.setImageResource(R.drawable.sticker_empty_img);
                // In this offline branch the button reruns the fetch instead of opening the store.
                retryButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        loadAnimeList();
                    }
                });
                listView.setVisibility(View.GONE);
            }
            // Stops a spinner that a swipe may have started, since no task will run to clear it.
            refreshLayout.setRefreshing(false);
            return;
        }
        // A fetch is already in flight and its result will update the screen, so this call is
        // dropped.
        if (loading) {
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, List<AnimeInfo>>() {

            @Override
            protected void onPreExecute() {
                refreshLayout.setRefreshing(true);
                loading = true;
            }

            @Override
            protected List<AnimeInfo> doInBackground(Void... voids) {
                List<AnimeInfo> list = StickerYplayUtils.getDownloadList();
                // An empty result and a null result both come back as null.
                if (list != null && list.size() > 0) {
                    return list;
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AnimeInfo> animes) {
                showList(animes);
            }

            protected void showList(final List<AnimeInfo> animes) {
                // The activity is closing, so no views are touched.
                if (isFinishing()) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                loading = false;
                if (animes != null && !animes.isEmpty()) {
                    retryView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    animeList.clear();
                    animeList.addAll(animes);
                    adapter.setItems(animes);
                    adapter.notifyDataSetChanged();
                } else {
                    // With nothing to show, being online sends the button to the store, while
                    // being offline makes it rerun the fetch.
                    if (HostResolver.isOnline()) {
                        retryText.setText(R.string.sticker_store_download_toast);
                        retryImage.setImageResource(R.drawable.picker_empty_recent);
                        retryButton.setText(R.string.sticker_store);
                        retryButton.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                Intent intent = new Intent();
                                intent.setClass(ActivityStickerDownload.this, AnimeListActivity.class);
                                startActivity(intent);
                            }
                        });
                    } else {
                        retryText.setText(R.string.sticker_no_network);
                        retryImage.setImageResource(R.drawable.sticker_empty_img);
                        retryButton.setText(R.string.retry);
                        retryButton.setOnClickListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                loadAnimeList();
                            }
                        });
                    }
                    // Panel and list swap visibility, so only one of them is ever shown.
                    retryView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        }, new Void[0]);

    }

    public void onVisibilityChanged(boolean visible) {
    }

    public boolean canGoBack() {
        return true;
    }

    /**
     * When a pass is already running, this sets pendingReload and still starts a new task
     * immediately; preloadTask then refers to the newest task only.
     */
    private void startPreload() {
        if (reloading) {
            pendingReload = true;
        }
        reloading = true;
        preloadTask = new PreloadTask();
        AsyncExecutor.executeOnPool(1, preloadTask, new Void[0]);
    }

    /**
     * The background pass calls AnimeUtils.toInt on each entry of animeList. Back on the main
     * thread, it hands that same list object to the adapter and starts another pass if one was
     * requested.
     */
    private class PreloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            for (AnimeInfo anime : animeList) {
                AnimeUtils.toInt(anime);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                if (!isFinishing()) {
                    adapter.setItems(animeList);
                }

                // Cleared before pendingReload is checked, so the follow-up startPreload does not
                // see a pass still marked as running.
                reloading = false;
                if (pendingReload) {
                    startPreload();
                }
            } catch (Exception e) {
                // Only the exception message is logged; the stack trace is not kept.
                FriendiumLog.error(e.getMessage());
            }
        }
    };

    @Override
    public void onEvent(String key, Object value) {
    }

    @Override
    public int getEventKey() {
        return 1;
    }

    @Override
    public void onPageShown() {

    }
}
