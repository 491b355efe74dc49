/*
 * Shows the user's favourite stickers in a four-column grid whose first cell is always an "add"
 * tile, and lets the user select cells to delete them or move them to the front. Stickers are
 * first read from the local AnimeItemRepository on a serial pool; a server sync then saves the
 * fetched list and triggers another local read. Edits send the whole reordered list to the server
 * and save it locally only if the server call succeeds. The mode, animeItems and selectedItems
 * fields are shared by the click handlers, the adapter and refreshTitleBar, so each handler that
 * changes them also notifies the adapter and refreshes the title bar. A tip bar at the top offers
 * to download pending default stickers and shows download progress.
 */
package com.cyvabex.im.sticker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.camera.filechoose.FileChooseUtils;
import com.cyvabex.im.chat.views.RoundProgressBar;
import com.cyvabex.im.library.event.EventParams.AnimeSelectEvent;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.sticker.StickerDownloadManager;
import com.cyvabex.im.sticker.StickerYplayUtils;
import com.cyvabex.im.sticker.StorageUtils;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo.AnimeItem;
import com.cyvabex.im.sticker.smileypick.anime.AnimeItemRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.smileypick.anime.AnimePreviewPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that hosts the grid, the title bar edit buttons, the empty view and the download tip;
 * it also listens for swipe-to-refresh, which calls the same sync used at startup.
 */
public class ActivityStickerCollection extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    private GridView gridView;
    private StickerAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    private View retryView;
    private TextView retryText;
    private Button retryButton;
    private ImageView retryImage;

    private FTitleBar titleBar;

    /**
     * Every switch between modes clears or keeps selectedItems and is followed by
     * notifyDataSetChanged and refreshTitleBar, so the check marks and title bar buttons match the
     * mode.
     */
    private int mode = 0;// 0: normal, 1: edit
    /**
     * True while the top tip is visible; showItems reads it to avoid showing the empty view on top
     * of the tip.
     */
    private boolean tipShown = false;
    /**
     * Items backing the grid; grid position p shows animeItems.get(p - 1) because position 0 is
     * the add tile.
     */
    private List<AnimeItem> animeItems = new ArrayList<>();
    /**
     * Kept in click order, so moving items to the top puts them in the order the user picked them.
     */
    private List<AnimeItem> selectedItems = new ArrayList<>();

    private AnimePreviewPopup previewPopup;
    private View      topTipView; // 顶部的收藏表情点的提示信息柄
    
    /**
     * True only while tip state 2 is active; refreshTitleBar hides the edit button while it is
     * set.
     */
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent receives AnimeSelectEvent for
        // the whole life of the activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the root background is applied again each time the screen
        // returns to the front.
        applyViewBackground(findViewById(R.id.sticker_collection_root));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_sticker_collection);
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        if (previewPopup != null) {
            // previewPopup is created in initData, so the null check covers the case where
            // initData never ran.
            previewPopup.release();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode and drops the selection instead of closing the
        // screen; the back button in the title bar does the same.
        if (mode == 1) {
            selectedItems.clear();
            mode = 0;
            adapter.notifyDataSetChanged();
            refreshTitleBar();
        } else {
            finish();
        }
    }

    @Override
    protected void initData() {

        swipeRefresh = findViewById(R.id.swipe_layout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));
        swipeRefresh.setOnRefreshListener(this);
        // Pull-to-refresh gestures are switched off; the layout is only used to show or hide its
        // spinner from syncCollection.
        swipeRefresh.setEnabled(false);

        titleBar = findViewById(R.id.titlebar);
        titleBar.setTitle(R.string.fav_sticker_list);
        titleBar.onResume();
        titleBar.setRightBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // In edit mode the right button deletes the selected items after a confirmation;
                // in normal mode it enters edit mode.
                if (mode == 1) {//delete
                    new AlertDialog.Builder(ActivityStickerCollection.this)
                            .setMessage(R.string.fav_sticker_delete_dialog)
                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Arguments are isTop=false, isDelete=true, showTip=true:
                                    // remove the selection and show a loading dialog while the
                                    // server call runs.
                                    applyEdit(false, true, true);
                                }
                            }).setNegativeButton(R.string.cancel, null).show();
                } else {//edit 
                    if (adapter.getCount() == 0) return;
                    mode = 1;
                    adapter.notifyDataSetChanged();
                    // Entering edit mode hides the tip without animation, which also resets
                    // tipShown and downloading.
                    setTipState(0, 0, false);
                    refreshTitleBar();
                }
            }
        });
        titleBar.setRight2BtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The second right button moves the selected items to the front of the list
                // (isTop=true).
                applyEdit(true, false, true);
            }
        });
        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (mode == 1) {
                    selectedItems.clear();
                    mode = 0;
                    adapter.notifyDataSetChanged();
                    refreshTitleBar();
                } else {
                    finish();
                }

            }
        });


        retryView = findViewById(R.id.retry);
        retryText = retryView.findViewById(R.id.text);
        retryButton = retryView.findViewById(R.id.btn);
        retryImage = retryView.findViewById(R.id.img);
        retryText.setText(R.string.sticker_store_download_toast);
        retryButton.setText(R.string.sticker_store);
        // The empty view's button opens the sticker store list.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivityStickerCollection.this, AnimeListActivity.class);
                startActivity(intent);
            }
        });


        gridView = findViewById(R.id.gridview);

        adapter = new StickerAdapter(this);
        gridView.setAdapter(adapter);
        // Four columns, the same count setGridItemWidth uses to size each cell.
        gridView.setNumColumns(4);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendiumLog.warn("onItemClick  onItemClick  poi = " + position);
                // The add tile opens ActivityAddSticker only in normal mode; AppUtils.isRapidClick
                // drops repeated taps.
                if (mode == 0 && position == 0) {// 跳转到添加
                    if (AppUtils.isRapidClick()) return;
                    Intent intent = new Intent(ActivityStickerCollection.this, ActivityAddSticker.class);
                    startActivity(intent);
                }
                // In edit mode a tap toggles the item; the check mark is changed on the tapped
                // view directly, so no adapter refresh is needed, only the title bar update.
                if (mode == 1 && position > 0) {
                    ImageView selectImage = view.findViewById(R.id.item_select);
                    // position - 1 skips the add tile; edit-mode taps on position 0 do nothing.
                    AnimeItem item = animeItems.get(position - 1);
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                        selectImage.setImageResource(R.drawable.gallery_item_check_blue_svg);
                    } else {
                        selectedItems.remove(item);
                        selectImage.setImageResource(R.drawable.gallery_item_uncheck_svg);
                    }
                    refreshTitleBar();
                }

            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on any cell toggles edit mode; it returns true so the normal click
                // does not also fire.
                if (mode == 1) {//edit mode exit
                    selectedItems.clear();
                    mode = 0;
                    adapter.notifyDataSetChanged();
                    refreshTitleBar();

                } else {//edit mode enter
                    if (adapter.getCount() == 0) return false;
                    mode = 1;
                    adapter.notifyDataSetChanged();
                    setTipState(0, 0, false);
                    refreshTitleBar();
                }

                return true;
            }
        });

        topTipView = findViewById(R.id.top_tip);
        previewPopup = new AnimePreviewPopup (this);
    }

    @Override
    protected void initListeners() {
        // The local read shows cached items at once, and the sync then fetches the server list and
        // reads again.
        loadCollection();
        syncCollection();
    }

    private void loadCollection() {
        // Runs on the serial pool, so reads queued from the sync, from download progress and from
        // events run one after another rather than in parallel.
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Void, Void, List<AnimeInfo.AnimeItem>>() {
            @Override
            protected List<AnimeInfo.AnimeItem> doInBackground(Void... params) {
                return loadItems(params);
            }

            @Override
            protected void onPostExecute(List<AnimeInfo.AnimeItem> items) {
                showItems(items);
            }

            protected List<AnimeItem> loadItems(Void... params) {
                return AnimeItemRepository.getInstance().loadAvailableItems();
            }

            protected void showItems(List<AnimeItem> animeItems) {
                // showItems is only called from onPostExecute, so this runs on the main thread.
                super.onPostExecute(animeItems);
                // The task can finish after the activity has started closing; touching its views
                // then is skipped.
                if (isFinishing()) return;
                if (animeItems == null || animeItems.isEmpty()) {
                    // With an empty list, the empty view is shown only when no tip is visible; the
                    // text and image depend on whether the device is online.
                    if (!tipShown) {
                        if (HostResolver.isOnline()) {
                            retryText.setText(R.string.favorite_stickers_show_here);
                            retryImage.setImageResource(R.drawable.picker_empty_collect);
                        } else {
                            retryText.setText(R.string.sticker_no_network);
                            retryImage.setImageResource(R.drawable.sticker_empty_img);
                        }

                        retryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    retryView.setVisibility(View.GONE);
                    // The list is cleared and refilled in place because the adapter reads this
                    // same list object.
                    ActivityStickerCollection.this.animeItems.clear();
                    ActivityStickerCollection.this.animeItems.addAll(animeItems);
                    adapter.notifyDataSetChanged();
                }
                // Called in both branches, since the edit button depends on whether animeItems is
                // empty.
                refreshTitleBar();
            }
        }, new Void[0]);
    }

    private void syncCollection() {
        // Offline, the sync is skipped and only the refresh spinner is stopped; the local read
        // from loadCollection still shows cached data.
        if (!HostResolver.isOnline()) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, List<AnimeInfo.AnimeItem>>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected List<AnimeInfo.AnimeItem> doInBackground(Void... params) {
                return fetchItems(params);
            }

            @Override
            protected void onPostExecute(List<AnimeInfo.AnimeItem> items) {
                onSyncFinished(items);
            }

            protected List<AnimeItem> fetchItems(Void... params) {
                List<AnimeInfo.AnimeItem> newAniemItems = StickerYplayUtils.getCollectionList();
                // A null result is passed on without saving, so onSyncFinished still updates the
                // tip and reloads local data.
                if (newAniemItems != null) {
                    AnimeItemRepository.getInstance().saveItems(newAniemItems, true);
                }

                return newAniemItems;
            }

            protected void onSyncFinished(List<AnimeItem> newAniemItems) {
                if (!isFinishing()) {
                    swipeRefresh.setRefreshing(false);
                    // Show the download tip when stickers are still waiting to be downloaded
                    long totalSize = AnimemojiManager.getDefaultPendingSize();
                    if (totalSize > 0) {
                        if (HostResolver.isWifiConnected()) {
                            setTipState(2, totalSize, true);
                        } else {
                            setTipState(1, totalSize, true);
                        }
                    } else {
                        setTipState(5, 0, true);
                    }
                }
                // Always reloads from the repository, even when the activity is closing; showItems
                // itself returns early in that case.
                loadCollection();
            }
        }, new Void[0]);
    }

    /**
     * 设置界面的提示区域的展示内容
     * @param state 0/4/5：隐藏提示  1：展示下载提示并提供下载按钮  2：下载中，显示进度  3：显示提示区域但隐藏文字
     * @param size 待下载表情的大小
     */
    private void setTipState(int state, long size, boolean needAnimator) {
        // topTipView is looked up in initData, so calls before that do nothing.
        if (topTipView == null) {
            return;
        }
        // Captured in a local so the click listener in case 1 can pass the same size to state 2.
        long        currentSize = size;
        View        textLayout = topTipView.findViewById(R.id.tip_text_layout);
        TextView header_text = topTipView.findViewById(R.id.header_text);
        ImageView   header_btn = topTipView.findViewById(R.id.header_btn);
        RoundProgressBar progressBar = topTipView.findViewById(R.id.header_progress);
        if (ThemeUtils.isNightMode()) {
            header_text.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
        } else {
            header_text.setTextColor(getResources().getColor(R.color.black_90_transparent));
        }
        switch (state) {
            case 0://隐藏
                // With animation, GONE is set 100 ms after the exit animation starts, so the view
                // is not hidden before the animation begins.
                if (needAnimator) {
                    Animation outanim = AnimationUtils.loadAnimation(this, R.anim.sticker_loading_out);
                    topTipView.startAnimation(outanim);
                    topTipView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topTipView.setVisibility(View.GONE);
                        }
                    },100);

                } else {
                    topTipView.setVisibility(View.GONE);
                }
                tipShown = false;
                downloading = false;
                // The title bar is refreshed because downloading has just been cleared, which can
                // bring the edit button back.
                refreshTitleBar();
                break;
            case 1://展示未下载的内容有新
                // Shows the advice text followed by the formatted pending size in parentheses.
                setSyncTip(header_text, false, 0, currentSize); 
                topTipView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                header_btn.setImageResource(R.drawable.sticker_cloud_download);
                header_btn.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                header_btn.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // Tapping the download button switches to state 2 without animation, and
                        // state 2 starts the download itself.
                        setTipState(2, currentSize, false);
                    }
                });
                tipShown = true;
                downloading = false;
                refreshTitleBar();
                break;
                
            case 2:
                setSyncTip(header_text, true, 0, currentSize);
                topTipView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                header_btn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                // Tapping the progress ring stops the download and returns to state 1 if stickers
                // are still pending, or hides the tip when none are.
                progressBar.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // 停止下载，恢复之前的状态
                        StickerDownloadManager.getInstance().resetEmojiState();
                        long totalSize = AnimemojiManager.getDefaultPendingSize();
                        if (totalSize == 0) {
                            setTipState(0, 0, false);
                        } else {
                            setTipState(1, totalSize, false);
                        }
                    }
                });
                // The download starts here, so every entry into state 2 starts a new download
                // through StickerDownloadManager.
                bindDownloadProgress(currentSize, header_text, progressBar);
                tipShown = true;
                downloading = true;
                refreshTitleBar();
                break;

            // Shows the tip area with its text row hidden; unlike the other states it does not
            // change downloading or refresh the title bar.
            case 3:
                topTipView.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.GONE);
                tipShown = true;
                break;

            case 4:
                // States 4 and 5 both hide the tip without animation, whatever needAnimator was.
                setTipState(0, size, false);
                break;

            case 5:
                setTipState(0, size, false);
                break;

        }

    }

    /**
     * Starts the sticker download and shows its progress in the tip area.
     */
    private void bindDownloadProgress(long currentSize, TextView text, RoundProgressBar progressView) {
        StickerDownloadManager.getInstance().syncEmojiStickers(new StickerDownloadManager.StickerDownloadListener() {
            // Counts completed items, not failures; on the fifth completion the grid is reloaded
            // and the count goes back to 0, so newly downloaded stickers appear in batches of
            // five.
            int failCounts = 0;

            @Override
            public void onStart() { }

            @Override
            protected void onItemCompleted(String stickerId) {
                failCounts++;
                if(failCounts > 4){ // 每下载5个表情重新加载数据
                    // Reloads are posted to the text view so they run on the main thread.
                    text.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing())
                                return;

                            loadCollection();
                        }
                    });
                    failCounts = 0;
                }

            }

            @Override
            public void onProgress(final long current, final long total) {
                if (isFinishing()) return;
                // The progress bar is updated through post so the change runs on the main thread;
                // for example current 30 of total 120 gives (30 * 100) / 120 = 25 percent.
                progressView.post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setProgress((int) (current * 100 / total));
                    }
                });
            }

            @Override
            public void onComplete(String stickerId) {
                text.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        // When the download ends the grid is reloaded and the pending size is
                        // checked again: zero hides the tip, anything left offers the download
                        // button again.
                        loadCollection();
                        
                        long totalSize = AnimemojiManager.getDefaultPendingSize();
                        if (totalSize == 0) {
                            setTipState(5, 0, true);
                        } else {
                            setTipState(1, totalSize, true);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void setSyncTip(TextView text, boolean lastSyncDateFlag, long lastSync, long currentSize) {
        if(text == null){
            return;
        }
        // Lets links in the tip text respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // true shows the syncing text used while downloading; false shows the advice text followed
        // by the size in parentheses.
        if (lastSyncDateFlag) {
            text.setText(getString(R.string.sync_ticker));
        } else {
            String strTip =  getString(R.string.sync_ticker_advice);
            // The size comes from formatSizeWithTwoDecimals, so the tip reads as the advice text
            // followed by that formatted size in brackets.
            String strSize =  FileChooseUtils.formatSizeWithTwoDecimals(currentSize);
            StringBuilder sb = new StringBuilder(strTip);
            sb.append("(");
            sb.append(strSize);
            sb.append(")");
            text.setText(sb.toString());

        }

    }
    

    private void refreshTitleBar() {
        // Normal mode shows only the edit button, and hides it when there is nothing to edit or a
        // download is running.
        if (mode == 0) {
            titleBar.setRight2BtnVisiable(View.GONE);
            if (animeItems.isEmpty() || downloading) {
                titleBar.setRightBtnVisiable(View.GONE);
            } else {
                titleBar.setRightBtnVisiable(View.VISIBLE);
                titleBar.setRightBtn(R.drawable.sticker_edit_menu);
                titleBar.setRightBtnEnable(true);
            }
        } else {
            // In edit mode both buttons stay visible; with nothing selected they are disabled and
            // their icons tinted semi-transparent white.
            if (selectedItems.isEmpty()) {
                titleBar.setRightBtnEnable(false);
                titleBar.setRight2BtnEnable(false);
                titleBar.setRightBtn(DrawableUtils.tintVectorDrawable(R.drawable.sticker_collect_delete, R.color.white_30_transparent));
                titleBar.setRight2Btn(DrawableUtils.tintVectorDrawable(R.drawable.sticker_collect_top, R.color.white_30_transparent));
            } else {
                titleBar.setRightBtnEnable(true);
                titleBar.setRight2BtnEnable(true);
                titleBar.setRightBtn(R.drawable.sticker_collect_delete);
                titleBar.setRight2Btn(R.drawable.sticker_collect_top);
            }
            titleBar.setRight2BtnVisiable(View.VISIBLE);
            titleBar.setRightBtnVisiable(View.VISIBLE);
        }
    }

    private void applyEdit(boolean isTop, boolean isDelete, boolean showTip) {
        // Edits need the server, so offline they stop here with a toast and edit mode and the
        // selection stay as they are.
        if (!HostResolver.isOnline()){
            ToastUtils.showShortToast(R.string.sticker_no_network);
            return;
        }

        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, Boolean>() {
            private LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                if (showTip) {
                    loadingDialog = LoadingDialog.showLoading(ActivityStickerCollection.this,null
                            ,getString(R.string.processing));
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return applyChanges(params);
            }

            @Override
            protected void onPostExecute(Boolean done) {
                onChangesApplied(done);
            }

            protected Boolean applyChanges(Void... params) {
                // A copy is changed in the background so the list the adapter reads is not
                // modified off the main thread.
                List<AnimeItem> animeItems = new ArrayList<>(ActivityStickerCollection.this.animeItems);
                if (isTop) {
                    // Moving to the top removes the selected items and inserts them at index 0 in
                    // selection order: [A, B, C, D] with C then A selected becomes [C, A, B, D].
                    animeItems.removeAll(selectedItems);
                    animeItems.addAll(0, selectedItems);

                } else if (isDelete) {
                    animeItems.removeAll(selectedItems);
                }

                // The local save and the removal from the default set happen only after the server
                // accepts the new list; a local save failure also makes the result false.
                boolean done = StickerYplayUtils.updateMyCollectionList(animeItems);
                if (done) {
                    done = AnimeItemRepository.getInstance().saveItems(animeItems, true);
                    if (isDelete) {
                        AnimemojiManager.removeDefaultItems(selectedItems);
                    }
                }
                return done;
            }

            protected void onChangesApplied(Boolean done) {
                // The dialog exists only when showTip was true, and it is not dismissed once the
                // activity is finishing.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (!done) {
                    // Any failure, server or local save, shows the same no-network toast and
                    // leaves edit mode and the selection in place.
                    ToastUtils.showShortToast(R.string.sticker_no_network);

                } else {
                    // Tells other screens that the favourites changed; this activity's onEvent may
                    // react to it too.
                    EventBus.getDefault().post(new AnimeSelectEvent(1, -1));

                    if (isDelete) {
                        // The same change made to the copy in applyChanges is now applied to the
                        // shown list, so the grid updates without another read.
                        animeItems.removeAll(selectedItems);

                        selectedItems.clear();
                        mode = 0;
                        adapter.notifyDataSetChanged();
                        refreshTitleBar();

                    } else {
                        if (isTop) {
                            animeItems.removeAll(selectedItems);
                            animeItems.addAll(0, selectedItems);
                            selectedItems.clear();
                            mode = 0;
                            adapter.notifyDataSetChanged();
                            refreshTitleBar();
                        }

                    }
                }

            }
        }, new Void[0]);
    }

    @Override
    public void onRefresh() {
        syncCollection();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AnimeSelectEvent event) {
        if (event != null) {
            // Reloads only outside edit mode, so a reload cannot change positions while items are
            // being selected.
            if (event.frameIndex == 1 && mode == 0) {
                loadCollection();
            }
        }
    }


    public void setGridItemWidth(View view, ViewGroup viewgroup) {
        // Divider width in pixels, used for the gaps between the four columns.
        final int dividerWidth = DisplayUtils.dpToPxDefault(8.0F);
        if (viewgroup != null) {
            if (viewgroup instanceof GridView) {
                // The tag key is used both on the grid, to set the column count only once, and on
                // the cell view.
                if (view.getTag(538063958) == null) {
                    // Before layout the grid width is 0, so no width can be computed and only a
                    // warning is logged.
                    if (viewgroup.getWidth() != 0) {
                        GridView gridView = (GridView)viewgroup;
                        int grid_row_count = 4;
                        if (gridView.getTag(538063958) == null) {
                            gridView.setNumColumns(grid_row_count);
                            gridView.setTag(538063958, grid_row_count);
                        }
                        // 按列数计算item宽度
                        if (view.getTag(538063958) == null) {
                            // Cell side = (grid width - left padding - right padding - 3 dividers)
                            // / 4; for example width 1000, padding 20 each side and a 24 px
                            // divider give (1000 - 40 - 72) / 4 = 222 px.
                            int newWidth = (gridView.getWidth() - gridView.getPaddingLeft() -
                                    gridView.getPaddingRight() - (dividerWidth * (grid_row_count - 1))) / grid_row_count;
                            // The same value is used for width and height, so every cell is
                            // square.
                            view.setLayoutParams(new AbsListView.LayoutParams(newWidth, newWidth));
                        }
                    } else {
                        FriendiumLog.warn("setGridViewItemWith   getWidth == 0");
                    }
                }
            }
        }
    }

    /**
     * Holds the views of one grid cell so recycled cells skip findViewById.
     */
    static class ItemHolder {
        MLDraweeView image;
        ImageView select;
        View root;

    }


    class StickerAdapter extends BaseAdapter {
        private Context context;

        public StickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One extra cell for the add tile, so the count is 1 even when there are no
            // favourites.
            return animeItems.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 is the add tile and has no item.
            if (position == 0) return null;
            return animeItems.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ItemHolder holder;
            if (view == null) {
                // Inflated without a parent; setGridItemWidth then gives the cell its own
                // AbsListView layout parameters.
                view = LayoutInflater.from(context).inflate(R.layout.drag_grid_view_item, null);
                holder = new ItemHolder();
                holder.image = view.findViewById(R.id.item_img);
                holder.select = view.findViewById(R.id.item_select);
                holder.root = view.findViewById(R.id.item_root);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }

            // Sized on every bind because the grid width may only be known once layout has
            // happened.
            setGridItemWidth(view,viewGroup);
            bindItem(holder, position);
            // The check mark is shown only on sticker cells in edit mode, and it reflects whether
            // selectedItems contains that item.
            if (mode == 1 && position > 0) {
                holder.select.setVisibility(View.VISIBLE);
                if (selectedItems.contains(animeItems.get(position - 1))) {
                    holder.select.setImageResource(R.drawable.gallery_item_check_blue_svg);
                } else {
                    holder.select.setImageResource(R.drawable.gallery_item_uncheck_svg);
                }
            } else {
                holder.select.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * 绑定数据
         */
        private void bindItem(ItemHolder holder, int position) {
            if (position == 0) {
                // The add tile uses a theme-specific icon in normal mode and a disabled icon in
                // edit mode.
                if (mode == 0) {
                    FrescoUtils.setResourceImage(ThemeUtils.isNightMode() ?
                            R.drawable.sticker_add_night : R.drawable.sticker_add, holder.image);
                } else {
                    FrescoUtils.setResourceImage(R.drawable.sticker_add_unable, holder.image);
                }
            } else {
                AnimeItem item = animeItems.get(position - 1);

                if (position == 1) {
                    FriendiumLog.warn("onItemClick  bindAnime  重绘1");
                }
                // The local PNG path is checked first; a file that exists and is not empty is
                // shown, and the method returns so no network request is made.
                String localPath = AnimeUtils.getItemPngPath(0L,item);
                String url = item.getGifUrl();
                File file = new File(localPath);
                //本地文件存在时加载本地文件
                if(file.exists() && file.length()>0){
                    ImageOptions imageOptions = new ImageOptions();
                    imageOptions.localPath = localPath;
                    imageOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    // The placeholder only logs level changes for positions 1 and 2 and otherwise
                    // behaves as a normal ProgressBarDrawable.
                    imageOptions.placeholder = new ProgressBarDrawable(){
                        @Override
                        protected boolean onLevelChange(int level) {
                            if(position == 1 || position == 2){
                                FriendiumLog.warn("AniemTest level = " + level);
                            }
                            return super.onLevelChange(level);
                        }
                    };
                    imageOptions.placeholderResId = !ThemeUtils.isNightMode() ? R.drawable.sticker_corner_round_bg : R.drawable.sticker_corner_round_bg_night;
                    FrescoUtils.displayRequest(imageOptions, holder.image );
                    return;
                }
                //网络加载
                if (!TextUtils.isEmpty(url) && !StorageUtils.isStorageCheckDisabled()) {
                    ImageOptions imageOptions = new ImageOptions();
                    imageOptions.url = url;
                    imageOptions.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    imageOptions.placeholderResId = !ThemeUtils.isNightMode() ? R.drawable.sticker_corner_round_bg : R.drawable.sticker_corner_round_bg_night;
                    FrescoUtils.displayRequest(imageOptions, holder.image );

                }
            }
        }
    }
}
