/*
 * Store screen listing sticker packages. initData wires the views and starts the first loadAnimes.
 * That method fetches the store list on the default pool, saves a non-empty result to the
 * repository or falls back to the stored list, then fills the list or shows an empty/offline view
 * on the main thread. The loading flag stops overlapping loads from retry, swipe refresh or the
 * first call. Tapping an item opens AnimeDetailActivity with that AnimeInfo, and the right title
 * button opens the user's sticker screen. onResume registers with EventCenter and clears
 * AnimeUtils flags; onPause unregisters.
 */
package com.cyvabex.im.sticker.smileypick.anime.activity;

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

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.listview.PullDownRefreshListView;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeListAdapter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.ui.ActivityMySticker;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/cyvabex_frienduim/navigation_sticker")
public class AnimeListActivity extends BaseActivity
        implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, PullDownRefreshListView.OnRefreshListener, EventCenter.EventListener {
    public FTitleBar titleBar;
    private static String lastUpdateTimeKey = "last_update_time";

    private ListView listView;
    private List<AnimeInfo> animeList = new ArrayList<>();
    private AnimeListAdapter adapter;
    private View emptyView;
    private TextView emptyText;
    private Button retryButton;
    private ImageView emptyImage;
    private SwipeRefreshLayout swipeRefresh;

    private volatile long lastRefreshTime = 0;
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms, small enough that the int arithmetic does not overflow
     * before widening to long.
     */
    private long refreshInterval = 6 * 3600 * 1000;
    private int page = 1;
    private boolean loaded = false;
    private boolean loading = false;
    private boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.anim_emoji_store_activity);
    }

    @Override
    protected void initData() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));
        // The user cannot start a swipe refresh; the spinner is only shown and hidden by
        // loadAnimes.
        swipeRefresh.setEnabled(false);


        titleBar = (FTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.sticker_store);
        titleBar.setRightBtn(R.drawable.sticker_my);
        titleBar.onResume();

        emptyView = findViewById(R.id.retry);
        emptyText = (TextView) emptyView.findViewById(R.id.text);
        retryButton = (Button) emptyView.findViewById(R.id.btn);
        emptyImage = (ImageView) emptyView.findViewById(R.id.img);
        emptyText.setText(R.string.sticker_no_content);
        listView = (ListView) findViewById(R.id.listview);
        adapter = new AnimeListAdapter(this);
        adapter.setMode(2);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes animeList directly, which relies on the adapter holding the same items
                // in the same order, as onPostExecute arranges.
                AnimeInfo animeInfo = animeList.get(position);
                Intent intent = new Intent();
                intent.putExtra("anime", animeInfo);
                intent.setClass(AnimeListActivity.this, AnimeDetailActivity.class);
                // If a detail screen is already in the task, the activities above it are removed
                // instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        // This call also triggers the first load, so fetching starts only after all views are
        // bound.
        initListeners2();
    }

    private void initListeners2() {
        listView.setOnScrollListener(this);
        loadAnimes();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAnimes();
            }
        });

        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        titleBar.setRightBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent =new Intent(AnimeListActivity.this, ActivityMySticker.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onRefresh() {
        loadAnimes();
    }

    private void loadAnimes() {
        // Drops the request while a previous load is still marked in progress; retry, swipe
        // refresh and the first load all share this guard.
        if(loading) {
            return;
        }
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, List<AnimeInfo>>() {
            @Override
            protected void onPreExecute() {
                swipeRefresh.setRefreshing(true);
                loading = true;
            }

            @Override
            protected List<AnimeInfo> doInBackground(Void... params) {
                // Tries the network list first; only a non-empty result is saved, otherwise the
                // previously stored list is returned, which may itself be null or empty.
                List<AnimeInfo> result = StickerYplayUtils.getStoreGroupList();
                if(result != null && result.size() > 0) {
                    AnimeInfoRepository.getInstance().saveStoreInfos(result, true);
                }else{
                    result = AnimeInfoRepository.getInstance().loadStoreInfos();
                }
                return result;

            }

            @Override
            protected void onPostExecute(List<AnimeInfo> list) {
                // If the activity is closing, only the flag is reset and the views are left
                // untouched.
                if (isFinishing()) {
                    loading = false;
                    return;
                }
                swipeRefresh.setRefreshing(false);
                // An empty result keeps any list already on screen; the empty view appears only
                // when nothing was shown, with image and text chosen by whether the device is
                // online.
                if (list == null || list.isEmpty()) {
                    if (animeList.isEmpty()) {
                        listView.setVisibility(View.GONE);
                        if (HostResolver.isOnline()) {
                            emptyImage.setImageResource(R.drawable.picker_empty_recent);
                            emptyText.setText(R.string.sticker_no_content);
                        } else {
                            emptyImage.setImageResource(R.drawable.sticker_empty_img);
                            emptyText.setText(R.string.sticker_no_network);
                        }

                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Contents are replaced in place, so the list passed to the adapter stays the
                    // same object that the click handler indexes.
                    animeList.clear();
                    animeList.addAll(list);
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    adapter.setItems(animeList);
                }
                // Reset on every completed path so later retries and refreshes are accepted.
                loading = false;
            }
        }, new Void[0]);
    }

    @Override
    protected void initListeners() {

    }

    public boolean isSwipeBackEnabled() {
        return false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if(paused){
            paused = false;
        }
        EventCenter.register(this);
        // Flags are cleared each time the screen comes back to the foreground, so every package
        // reads as unflagged afterwards.
        AnimeUtils.clearFlags();

        adapter.unregisterReceiver();
        // Forces rows to rebind with current data when returning from another screen.
        adapter.notifyDataSetChanged();
        applyViewBackground(findViewById(R.id.sticker_store_root));
    }

    boolean flag = false;
    boolean paused = false;

    @Override
    protected void onPause()
    {
        super.onPause();
        paused = true;
        EventCenter.unregister(this);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the titleBar.onResume call in initData. The adapter check only matters if
        // destruction happens before initData created the adapter.
        titleBar.onPause();
        if(adapter != null){
            adapter.releaseBitmap();
        }
        super.onDestroy();
    }

    @Override
    public int getEventKey()
    {
        return 1;
    }

    @Override
    public void onPullDownRefresh()
    {
    }

    /**
     * Events arrive only between onResume's register and onPause's unregister, and are currently
     * ignored.
     */
    @Override
    public void onEvent(String event, Object data)
    {
    }

    @Override
    public void onRefreshComplete(boolean needRefresh)
    {

    }

    public boolean isActive()
    {
        return true;
    }

}
