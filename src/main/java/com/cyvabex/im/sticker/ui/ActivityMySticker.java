/*
 * Shows the user's downloaded sticker packs in a drag-sortable list, with a favorites row and an
 * optional sync header above the packs and two link rows below them. Each resume reloads the packs
 * from AnimeInfoRepository on a serial pool, then, when online, fetches the remote list, saves it,
 * and reloads again. Drag and delete callbacks change the adapter and animeList together. Drops
 * set orderChanged, and on back the new order is uploaded through finishWithSave. updateHeader
 * moves the sync header between its states, and the download state hands progress to
 * StickerDownloadManager, whose callbacks post back to views.
 */
package com.cyvabex.im.sticker.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LikeButton.LikeButton;
import com.cyvabex.im.base.views.LikeButton.LikeListener;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.camera.filechoose.FileChooseUtils;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerDownloadManager;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.EventCenter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeListAdapter;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeDetailActivity;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.DragList.DragController;
import com.cyvabex.im.sticker.ui.DragList.DragSortListView;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/cyvabex_frienduim/navigation_sticker_my")
public class ActivityMySticker extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, EventCenter.EventListener
        , DragSortListView.DropListener, DragSortListView.RemoveListener {

    private static String lastUpdateTimeKey = "last_update_time";

    private DragSortListView listView;
    private AnimeListAdapter adapter;
    private View retryView;
    private TextView retryText;
    private Button retryButton;
    private View headerView;
    public FTitleBar titleBar;
    /**
     * Header row that opens the collection screen and shows the stored pack count; updateHeader
     * keeps it below the sync header.
     */
    private View favoritesView;
    /**
     * Footer row that opens the download screen; updateFooter sets it to null when footers are
     * removed and inflates it again on the next call.
     */
    private View footerView;
    /**
     * Second footer built from the same layout as footerView but with its own text and click
     * target.
     */
    private View contributeView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the delete confirmation; remove() dismisses any shown one before building a new one,
     * so at most one is on screen.
     */
    private AlertDialog deleteDialog;
    /**
     * Loading dialog for deletes; a new delete dismisses the previous one before showing its own.
     */
    private LoadingDialog progressDialog;

    private boolean needsReload = false;

    /**
     * Mirrors the adapter's order: drop and deleteSticker change both, loadMyStickers replaces its
     * contents, and finishWithSave uploads the ids in this order.
     */
    private List<AnimeInfo> animeList = new ArrayList<>();

    private volatile long lastSyncTime = 0;
    private long syncIntervalMs = 6 * 60 * 60 * 1000L;

    private boolean headerLoaded  = false;
    private boolean footerLoaded  = false;
    /**
     * Set in onPause and cleared in onResume.
     */
    private boolean paused = false;
    /**
     * Set by updateHeader: true while the sync hint or download header is shown, false after the
     * normal state.
     */
    private boolean headerLoading = false;
    /**
     * Set only by drop; finishWithSave skips the network save while it is false.
     */
    private boolean orderChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * initData looks up every view in the layout set here, so the content view must already be in
     * place when initData runs.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.activity_my_sticker);
    }

    /**
     * Wires the title bar, the retry view, the list and the adapter, then attaches the headers and
     * footers before setting the adapter.
     */
    @Override
    protected void initData() {

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));
        titleBar = (FTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.my_sticker);
        titleBar.onResume();
        // Same branching as onBackPressed, so the back button and the system back both save a
        // changed order before closing.
        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (adapter.getMode() == 1) {
                    finishWithSave(animeList, true);
                } else {
                    finish();
                }
            }
        });

        retryView = (View) findViewById(R.id.retry);
        retryText = (TextView) retryView.findViewById(R.id.text);
        retryButton = (Button) retryView.findViewById(R.id.btn);

        retryText.setText(R.string.sticker_store_download_toast);
        retryButton.setText(R.string.sticker_store);

        listView = (DragSortListView) this.findViewById(R.id.listview);
        listView.setDragEnabled(true);
        listView.setEnabled(true);

        // Pull-to-refresh starts disabled; onRefresh stays registered, but the gesture itself
        // won't fire it.
        refreshLayout.setEnabled(false);

        adapter = new AnimeListAdapter(this);
        // Mode 1 is the value that remove(), onBackPressed and the back button check before
        // deleting or saving.
        adapter.setMode(1);

        // Order matters: the favorites header is added first. updateHeader then inflates
        // headerView, removes the favorites row and adds both back so the sync header is on top.
        // In the normal state it removes headerView again and sets it to null, which leaves the
        // favorites row as the only header.
        setupFavoritesHeader();
        updateHeader(STATE_NORMAL, 0, false);
        // State 1 adds both footers, because no footers exist yet.
        updateFooter(1);

        listView.setAdapter(adapter);

        bindListeners();
    }

    /**
     * One DragController serves as both the float view manager and the touch listener. The list
     * reports finished drags and tap-removes back to drop() and remove() on this activity.
     */
    private void bindListeners() {

        DragController dragController = createDragController(listView);

        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setDropListener(this);
        listView.setRemoveListener(this);
        listView.setDragEnabled(true);
        listView.setEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendiumLog.debug("onItemClickTest  poi = " + position);
                // Click positions count the header rows, so the header count is subtracted to
                // reach the adapter index. With only the favorites header, a tap at position 1
                // opens adapter item 0.
                AnimeInfo animeInfo = (AnimeInfo) adapter.getItem(position - listView.getHeaderViewsCount());
                if (animeInfo == null){
                    FriendiumLog.debug("onItemClickTest  animeInfo = null");
                    return;
                }
                FriendiumLog.debug("onItemClickTest  animeInfo = " + animeInfo.getId());
                Intent intent = new Intent();
                intent.putExtra("anime", animeInfo);
                intent.setClass(ActivityMySticker.this, AnimeDetailActivity.class);
                // With CLEAR_TOP, a detail screen that is already in the task is reused instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // The retry view is hidden by every local load; its button opens the sticker store.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳去贴纸商店
                Intent intent = new Intent();
                intent.setClass(ActivityMySticker.this, AnimeListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Every resume reloads the local list, starts a remote sync when online, and re-counts stored
     * packs. The remote sync calls loadMyStickers again when it finishes, so the list can refresh
     * twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(paused){
            paused  = false;
        }

        // Paired with the unregister in onPause, so EventCenter calls reach this activity only
        // while it is in the foreground.
        EventCenter.register(this);
        AnimeUtils.clearFlags();
        adapter.unregisterReceiver();
        adapter.notifyDataSetChanged();

        loadMyStickers();
        syncRemoteStickers();
        refreshFavoritesCount();

        applyViewBackground(findViewById(R.id.sticker_my_root));
        needsReload = false;
    }

    /**
     * titleBar.onPause pairs with the titleBar.onResume call made once in initData. The adapter
     * frees its bitmaps before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        titleBar.onPause();
        if(adapter!=null){
            adapter.releaseBitmap();
        }

        super.onDestroy();
    }

    /**
     * Undoes the EventCenter registration made in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused  = true;
        EventCenter.unregister(this);
    }

    /**
     * In mode 1 the order may have changed, so finishWithSave decides whether to upload it before
     * finishing; other modes just close.
     */
    @Override
    public void onBackPressed() {
        if (adapter.getMode() == 1) {
            finishWithSave(animeList, true);
        } else {
            finish();
        }
    }

    /**
     * Moves one pack in both the adapter and animeList by the same remove-then-insert step.
     * Example with [A,B,C], from 0 to 2: removing A gives [B,C], and inserting at 2 gives [B,C,A].
     * A drop onto its own slot changes nothing and leaves orderChanged as it was.
     */
    @Override
    public void drop(int from, int to) {
        Log.w("DrogTest", "drop from:" + from+ "   to:"+to);
        if(from == to){
            return;
        }
        AnimeInfo anime = (AnimeInfo) adapter.getItem(from);
        adapter.removeItem(from);
        adapter.insertItem(anime, to);
        // Moves the list's check state along with the item so checked rows follow their data.
        listView.moveCheckState(from, to);

        AnimeInfo tmp = animeList.remove(from);
        animeList.add(to, tmp);

        orderChanged = true;
    }

    /**
     * Tap-remove from the drag controller. Nothing is deleted until the user confirms the dialog,
     * and only while the adapter is in mode 1.
     */
    @Override
    public void remove(final int position) {
        Log.w("DrogTest", "remove which:" + position);
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        if (adapter.getMode() != 1) {
            return;
        }
        deleteDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.fav_sticker_delete_dialog)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The item is read when the user confirms, not when the dialog opens,
                        // using the position captured by the tap.
                        final AnimeInfo anime = (AnimeInfo) adapter.getItem(position);
                        deleteSticker(position, anime);
                    }
                })
                .create();
        deleteDialog.show();
    }

    /**
     * Removes one pack through AnimemojiManager on the default pool, passing a one-element list,
     * behind a loading dialog. Local lists change only if removal reports success. On failure the
     * toast is chosen by connectivity: a generic failure when online, a no-network message when
     * offline.
     */
    private void deleteSticker(final int position, final AnimeInfo info) {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Boolean>() {

            protected void onPreExecute() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = LoadingDialog.showLoading(ActivityMySticker.this, getResources().getString(R.string.deleting));
            }

            protected Boolean doInBackground(Void... voids) {

                List<AnimeInfo> list = new ArrayList<>();
                list.add(info);
                return AnimemojiManager.removeAnimes(list);
            }

            protected void onPostExecute(Boolean removed) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (removed) {
                    adapter.removeItem(position);

                    // Keeps the list's check state aligned after the row is gone.
                    listView.removeCheckState(position);
                    // Bounds check because animeList may have been replaced by a reload while the
                    // removal ran.
                    if(position>=0&&position<animeList.size()){
                        animeList.remove(position);
                    }

                    // 激活表情列表
                    EventBus.getDefault().post(new EventParams.AnimeSelectEvent(0, -1));
                } else {
                    if(HostResolver.isOnline()){
                        ToastUtils.showShortToast(R.string.handle_failure);
                    }else {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }
                }
            }
        });
    }

    /**
     * Reached only through the refresh layout, which initData disables.
     */
    @Override
    public void onRefresh() {
        syncRemoteStickers();
    }


    /**
     * Reads the downloaded packs on the serial pool and, on the main thread, hides the retry view,
     * shows the title bar's right button, makes sure the footers and favorites header exist, then
     * replaces animeList and hands it to the adapter.
     */
    private void loadMyStickers() {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, List<AnimeInfo>>() {

            protected List<AnimeInfo> doInBackground(Void... param) {
                return AnimeInfoRepository.getInstance().loadDownloadedInfos();
            }

            protected void onPostExecute(List<AnimeInfo> animeInfos) {
                super.onPostExecute(animeInfos);
                // Skips every view update if the activity is closing by the time the load
                // finishes.
                if (isFinishing()) {
                    return;
                }

                retryView.setVisibility(View.GONE);

                titleBar.setRightBtnVisiable(View.VISIBLE);

                // Safe to call on every load: updateFooter adds the footers only when none are
                // attached, and setupFavoritesHeader works only while favoritesView is null.
                updateFooter(1);
                setupFavoritesHeader();

                // A null result keeps the list already shown instead of emptying it.
                if (animeInfos != null) {
                    animeList.clear();
                    animeList.addAll(animeInfos);
                    adapter.setItems(animeList);
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Void[0]);
    }

    /**
     * Offline calls return at once. Otherwise the remote pack list is fetched and stored in the
     * background. The header is then switched by how much is left to download, and the local list
     * is reloaded whether or not the fetch returned data.
     */
    private void syncRemoteStickers() {

        if (!HostResolver.isOnline()) {
            return;
        }
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, List<AnimeInfo>>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask makes values set in
            // the background step visible to the result step.
            private long pendingSize = 0;

            protected void onPreExecute() {

            }

            protected List<AnimeInfo> doInBackground(Void... voids) {

                List<AnimeInfo> list = StickerYplayUtils.getMyGroupList();
                if (list != null) {
                    // The remote list is saved only when the fetch returned one.
                    AnimeInfoRepository.getInstance().saveInfos(list, true);
                }

                pendingSize = AnimemojiManager.getPendingSize(list);
                return list;
            }

            protected void onPostExecute(List<AnimeInfo> data) {

                if (isFinishing()) {
                    return;
                }
                // A pending size of 0 leaves the header in whatever state it already has. On Wi-Fi
                // the download starts at once; otherwise only the hint with the size is shown.
                if (pendingSize > 0) {
                    // display pending buttons
                    if (HostResolver.isWifiConnected()) {
                        updateHeader(STATE_DOWNLOADING, pendingSize, false);
                    } else {
                        updateHeader(STATE_SYNCHINT, pendingSize, false);
                    }
                }

                loadMyStickers();
            }
        }, new Void[0]);
    }

    /**
     * Sends the current order to the server, and after that to the repository, only when drop
     * changed something. Without a change, or when offline or given a null list, it closes at once
     * (when finished is true) and does not save.
     */
    private void finishWithSave(final List<AnimeInfo> animes, final boolean finished) {
        if (!orderChanged) {
            if (finished) finish();
            return;
        }
        if (animes == null || !HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.sticker_no_network);
            if (finished) finish();
            return;
        }
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, Boolean>() {

            private LoadingDialog dialog;

            protected void onPreExecute() {
                dialog = LoadingDialog.showLoading(ActivityMySticker.this, null, getString(R.string.processing));
            }

            protected Boolean doInBackground(Void... voids) {

                // The id list keeps animeList's order, which is the order the user sorted into.
                List<Long> ids = new ArrayList<Long>();
                for (AnimeInfo anime : animes) {
                    ids.add(anime.getId());
                }
                // The local save runs only after the server accepts the new order, so a failed
                // upload leaves the stored order as it was.
                boolean completed = StickerYplayUtils.updateMyList(ids);
                if (completed) {
                    completed = AnimeInfoRepository.getInstance().saveInfos(animeList, true);
                }

                FriendiumLog.debug("StickerChangeEvent  mDataList = " + animeList.size());

                return completed;
            }

            protected void onPostExecute(Boolean result) {
                // The dialog is dismissed only while the activity is not finishing.
                if (dialog != null && dialog.isShowing() && !isFinishing()) {
                    dialog.dismiss();
                }

                if (!result) {
                    if(HostResolver.isOnline()){
                        ToastUtils.showShortToast(R.string.handle_failure);
                    }else {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    }

                    // The activity closes even when the save fails, once the failure toast is
                    // shown.
                    if (finished) {
                        ActivityMySticker.this.finish();
                    }

                } else {
                    // 激活表情列表
                    EventBus.getDefault().post(new EventParams.AnimeSelectEvent(0, -1));
                    if (finished) {
                        ActivityMySticker.this.finish();
                    } else {
                        // Path for finished as false: the adapter goes to mode 0, the right button
                        // shows the edit icon, and the header is chosen from the collected pending
                        // size.
                        adapter.setMode(0);
                        titleBar.setRightBtn(R.drawable.sticker_edit_menu);
                        long pendingSize = AnimemojiManager.getCollectedPendingSize();
                        if (pendingSize > 0) {
                            // display pending buttons
                            if (HostResolver.isWifiConnected()) {
                                updateHeader(STATE_DOWNLOADING, pendingSize, false);
                            } else {
                                updateHeader(STATE_SYNCHINT, pendingSize, false);
                            }
                        } else {
                            updateHeader(STATE_NORMAL, 0, false);
                        }
                    }
                }
            }
        }, new Void[0]);
    }

    /**
     * Rows are dragged by the view with id progress_img and removed by tapping the one with id
     * delete_img; both sorting and removal are on.
     */
    public DragController createDragController(DragSortListView dslv) {
        DragController controller = new DragController(dslv);
        controller.setDragHandleId(R.id.progress_img);
        controller.setClickRemoveId(R.id.delete_img);
        controller.setRemoveEnabled(true);
        controller.setSortEnabled(true);
        controller.setDragInitMode(0);
        controller.setRemoveMode(0);
        return controller;
    }

    // header states
    private static final int STATE_NORMAL = 0;
    private static final int STATE_SYNCHINT = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_ANIME_INIT = 3;
    private static final int STATE_ANIME_DOWNLOADING = 4;

    /**
     * Creates headerView lazily and puts it above the favorites row. It then sets the header, the
     * drag flag and the adapter mode for the given state. The normal state removes headerView and
     * sets it to null, so the next non-normal call inflates a new one.
     */
    private void updateHeader(int type, long pendingSize, boolean isReset) {

        // The favorites row is taken out and added back so the new header ends up first. Headers
        // [favorites] become [header, favorites].
        if (headerView == null) {
            try {
                if (favoritesView != null) {
                    listView.removeHeaderView(favoritesView);
                }
                headerView = LayoutInflater.from(this).inflate(R.layout.sticker_list_header_layout, null);
                listView.addHeaderView(headerView);
                if (favoritesView != null) {
                    listView.addHeaderView(favoritesView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Looked up before the switch, so a failed inflate above would leave headerView null at
        // this point.
        TextView text = (TextView) headerView.findViewById(R.id.header_text);
        ImageView headerBtn = (ImageView) headerView.findViewById(R.id.header_btn);
        RoundProgressBar progressBar = (RoundProgressBar) headerView.findViewById(R.id.header_progress);

        if (ThemeUtils.isNightMode()) {
            text.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
        } else {
            text.setTextColor(getResources().getColor(R.color.black_90_transparent));
        }

        switch (type) {
            // With isReset the list plays the exit animation and the header is removed 100 ms
            // later; without it, the header is removed immediately.
            case STATE_NORMAL:
                refreshLayout.setRefreshing(false);
                if (isReset) {
                    Animation loadingOutAnime = AnimationUtils.loadAnimation(ActivityMySticker.this, R.anim.sticker_loading_out);
                    listView.startAnimation(loadingOutAnime);
                    // The removal is delayed so the exit animation has time to start before the
                    // header row disappears.
                    headerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            headerView.setVisibility(View.GONE);
                            listView.removeHeaderView(headerView);
                            headerView = null;
                        }
                    }, 100);
                } else {
                    headerView.setVisibility(View.GONE);
                    listView.removeHeaderView(headerView);
                    headerView = null;
                }
                listView.setDragEnabled(true);
                listView.setEnabled(true);
                adapter.setMode(1);

                headerLoading = false;
                break;
            // Shows the size advice and a cloud button; tapping it moves to the downloading state
            // with the same pending size.
            case STATE_SYNCHINT:
                refreshLayout.setRefreshing(false);
                showSyncHint(text, false, 0, pendingSize);
                headerView.setVisibility(View.VISIBLE);
                headerBtn.setVisibility(View.VISIBLE);
                headerBtn.setImageResource(R.drawable.sticker_cloud_download);
                progressBar.setVisibility(View.GONE);

                headerBtn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        updateHeader(STATE_DOWNLOADING, pendingSize, false);
                    }
                });
                listView.setDragEnabled(true);
                listView.setEnabled(true);
                adapter.setMode(1);

                headerLoading = true;
                break;
            // Shows a progress ring starting at 0, starts the download, and turns off dragging
            // while the adapter is in mode 4. Tapping the ring resets the download state and
            // recomputes what is pending, going back to normal at 0 and to the hint otherwise.
            case STATE_DOWNLOADING:
                refreshLayout.setRefreshing(false);
                showSyncHint(text, true, 0, pendingSize);
                headerView.setVisibility(View.VISIBLE);
                headerBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);

                progressBar.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {

                        StickerDownloadManager.getInstance().resetAnimeState();
                        long pendingSize = AnimemojiManager.getCollectedPendingSize();
                        if (pendingSize == 0) {
                            updateHeader(STATE_NORMAL, 0, false);
                        } else {
                            updateHeader(STATE_SYNCHINT, pendingSize, false);
                        }
                    }
                });

                bindDownloadProgress(pendingSize, text, progressBar);

                // Dragging is turned off here and turned back on by any other state.
                listView.setDragEnabled(false);
                adapter.setMode(4);

                headerLoading = true;
                break;
            // Sets only the flags and mode; the header view is left as it is.
            case STATE_ANIME_INIT:
                headerLoading = true;
                listView.setDragEnabled(true);
                listView.setEnabled(true);
                adapter.setMode(1);
                break;
            // Drops to the normal state, which removes the header, then shows the sort toast.
            case STATE_ANIME_DOWNLOADING:
                refreshLayout.setRefreshing(false);
                updateHeader(STATE_NORMAL, pendingSize, false);

                ToastUtils.showShortToast(R.string.sticker_sort_snackbar);

                listView.setDragEnabled(true);
                listView.setEnabled(true);
                adapter.setMode(1);

                break;
        }
    }

    /**
     * State 0 removes both footers and sets them to null. State 1 adds both, but only when the
     * list has no footers, so repeated loads don't add duplicates. After that, any footer that
     * still exists gets its text, theme colors and click handler set again.
     */
    private void updateFooter(int state) {

        if (footerView == null) {
            footerView = LayoutInflater.from(this).inflate(R.layout.sticker_list_footer_layout, null);
        }
        if (contributeView == null) {
            contributeView = LayoutInflater.from(this).inflate(R.layout.sticker_list_footer_layout, null);
        }

        switch (state) {
            case 0:
                footerView.setVisibility(View.GONE);
                listView.removeFooterView(footerView);
                footerView = null;

                contributeView.setVisibility(View.GONE);
                listView.removeFooterView(contributeView);
                contributeView = null;

                break;
            case 1:
                // Footers already attached are left in place, even though new views may have been
                // inflated above when the fields were null.
                if (listView.getFooterViewsCount() == 0) {
                    footerView.setVisibility(View.VISIBLE);
                    contributeView.setVisibility(View.VISIBLE);
                    try {
                        listView.addFooterView(footerView);
                        listView.addFooterView(contributeView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }

        // After state 0 both fields are null, so the styling below is skipped.
        if(footerView != null){
            View footerLayout = footerView.findViewById(R.id.sticker_my_footer_root);
            TextView text = (TextView) footerView.findViewById(R.id.sticker_my_footer_text);
            text.setText(R.string.sticker_download_list);

            if (ThemeUtils.isNightMode()) {
                footerLayout.setBackgroundColor(Color.parseColor("#09151c"));
                text.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
                text.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            } else {
                footerLayout.setBackgroundColor(getResources().getColor(R.color.color_f5f5f5));
                text.setBackgroundColor(getResources().getColor(R.color.white));
                text.setTextColor(getResources().getColor(R.color.black_90_transparent));
            }

            footerView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    final Intent intent = new Intent(ActivityMySticker.this, ActivityStickerDownload.class);
                    startActivity(intent);
                }
            });
        }

        if (contributeView != null){

            View footerLayout = contributeView.findViewById(R.id.sticker_my_footer_root);
            TextView text = (TextView) contributeView.findViewById(R.id.sticker_my_footer_text);
            text.setText(R.string.designers_tap_to_contribute);
            if (ThemeUtils.isNightMode()) {
                footerLayout.setBackgroundColor(Color.parseColor("#09151c"));
                text.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
                text.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            } else {
                footerLayout.setBackgroundColor(getResources().getColor(R.color.color_f5f5f5));
                text.setBackgroundColor(getResources().getColor(R.color.white));
                text.setTextColor(getResources().getColor(R.color.black_90_transparent));
            }

            contributeView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The language check picks which of two variants of the contribute page is
                    // opened.
                    if (LocaleUtils.matchesLanguageId(ActivityMySticker.this, 100)) {
                        MLWebViewActivity.startUrl(ActivityMySticker.this, "http://www.sticker-site.example/sticker/contribute.html?cn");
                    } else {
                        MLWebViewActivity.startUrl(ActivityMySticker.this, "http://www.sticker-site.example/sticker/contribute.html?en");
                    }

                }
            });
        }
    }

    /**
     * Runs only while favoritesView is null, so it is built and added once. It then loads the
     * stored pack count in the background and writes it into the sub line.
     */
    private void setupFavoritesHeader() {

        if (favoritesView == null) {
            favoritesView = LayoutInflater.from(this).inflate(R.layout.sticker_list_header_favorites_layout, null);

            TextView txtSub = (TextView) favoritesView.findViewById(R.id.sticker_header_favorites_sub);
            TextView txtName = (TextView) favoritesView.findViewById(R.id.sticker_header_favorites_name);
            final LikeButton likeButton = (LikeButton) favoritesView.findViewById(R.id.sticker_header_favorites_img);

            if (ThemeUtils.isNightMode()) {
                txtSub.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
                txtName.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            } else {
                txtSub.setTextColor(getResources().getColor(R.color.theme_color_blue_list_sub));
                txtName.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
            }

            try {
                listView.addHeaderView(favoritesView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            favoritesView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    final Intent intent = new Intent(ActivityMySticker.this, ActivityStickerCollection.class);
                    startActivity(intent);
                }
            });

            likeButton.setOnLikeListener(new LikeListener() {
                @Override
                public void onLiked(LikeButton button) {
                    // The like button is set back to unliked 100 ms after a like, so it never
                    // stays liked.
                    AppEnv.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                likeButton.setLiked(false);
                            }
                        }
                    },100);
                }

                @Override
                public void onUnliked(LikeButton button) {

                }
            });

            AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Void, Integer>() {

                @Override
                protected Integer doInBackground(Object... params) {
                    return Integer.valueOf("" + AnimeInfoRepository.getInstance().countInfos());
                }

                @Override
                protected void onPostExecute(Integer size) {
                    // The count arrives later; it is written only while the row exists and the
                    // activity is still open.
                    if (favoritesView == null || isFinishing()) {
                        return;
                    }
                    txtSub.setText(getResources().getQuantityString(R.plurals.sticker_item_count, size, size));
                }
            });
        }
    }

    /**
     * Re-counts the stored packs on each resume so the favorites row shows the current number
     * after changes made on other screens.
     */
    private void refreshFavoritesCount() {
        if (favoritesView != null) {

            AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, Integer>() {

                protected Integer doInBackground(Void... param) {
                    return Integer.valueOf("" + AnimeInfoRepository.getInstance().countInfos());
                }

                protected void onPostExecute(Integer count) {
                    if (isFinishing()) {
                        return;
                    }
                    // The sub line is looked up again here because setupFavoritesHeader keeps it
                    // only in a local variable.
                    TextView txtSub = (TextView) favoritesView.findViewById(R.id.sticker_header_favorites_sub);
                    txtSub.setText(getResources().getQuantityString(R.plurals.sticker_item_count, count, count));
                }
            });
        }
    }

    // ================ StickerDownloadManager  =================
    private void bindDownloadProgress(long pendingSize, final TextView text, final RoundProgressBar roundProgressBar) {

        // Starts the sticker sync and listens to it: progress updates the ring, each finished item
        // reloads the list, and completion picks the next header state.
        StickerDownloadManager downloadManager = StickerDownloadManager.getInstance();
        downloadManager.syncAnimeStickers(new StickerDownloadManager.StickerDownloadListener() {

            @Override
            public void onProgress(long downloaded, long total) {
                if (isFinishing()) {
                    return;
                }
                roundProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        // Integer division gives whole percents: 3 of 8 downloaded gives 300 / 8 =
                        // 37.
                        final int percent = (int) (downloaded * 100 / total);
                        FriendiumLog.debug("onDownloadedTest  downloaded = " + downloaded + " , Progress = " + percent);

                        roundProgressBar.setVisibility(View.VISIBLE);
                        roundProgressBar.setProgress(percent);
                    }
                });
            }

            @Override
            public void onComplete(String localPath) {

                FriendiumLog.debug("onDownloadedTest  onCompleted   localPath= " + localPath);

                // Read in the callback before posting, and then captured for the UI thread.
                final long pendingSize = AnimemojiManager.getCollectedPendingSize();

                // 激活表情列表
                EventBus.getDefault().post(new EventParams.AnimeSelectEvent(0, -1));

                text.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        // Nothing left goes to the normal state, which removes the header; a
                        // remainder goes back to the hint with its size.
                        if (pendingSize == 0) {
                            updateHeader(STATE_NORMAL, 0, false);
                        } else {
                            updateHeader(STATE_SYNCHINT, pendingSize, false);
                        }
                    }
                });
            }

            @Override
            public void onStart() {

            }

            @Override
            protected void onItemCompleted(String localPath) {

                // Each finished pack reloads the list on the UI thread, so new packs appear one by
                // one during the sync.
                text.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        loadMyStickers();
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Sets the header text: a fixed sync line while downloading, or otherwise the advice string
     * followed by the size in parentheses. Only pendingSizeWithoutWifi is formatted; the
     * pendingSize argument is not read.
     */
    private void showSyncHint(TextView text, boolean isDownload, long pendingSize, long pendingSizeWithoutWifi) {

        if (text == null) {
            return;
        }

        // The link movement method lets any links in the header text respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        if (isDownload) {

            String sync = getString(R.string.sync_ticker);
            text.setText(sync);
        } else {

            String syncTicker = getString(R.string.sync_ticker_advice);
            String totalSize = "(" + FileChooseUtils.formatSizeWithTwoDecimals(pendingSizeWithoutWifi) + ")";

            String sync = syncTicker + totalSize;
            text.setText(sync);
        }
    }

    @Override
    public void onEvent(String code, Object data) {

    }

    /**
     * The key this activity gives to EventCenter when it registers in onResume.
     */
    @Override
    public int getEventKey() {
        return 1;
    }

    /**
     * The listeners are set in bindListeners, which initData calls.
     */
    @Override
    protected void initListeners() {

    }
}
