/*
 * Backs a ViewPager of sticker pages. Pages 0 and 1 are the recent and favorite grids, filled
 * asynchronously from AnimeInfoRepository, and each later page p shows the items of
 * animeInfos.get(p - 2). instantiateItem builds every page and records its grid and grid adapter
 * in maps keyed by page position, so loadRecent, loadCollection, showPopupForTouch and
 * enableGridScroll can reach them later. A tap turns the item into an Animemoji and hands it to
 * the picker; outside the recent page the sticker is also saved to recent on the serial pool,
 * which then reloads page 0.
 */
package com.cyvabex.im.sticker.picker;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.facebook.drawee.drawable.ScalingUtils;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FGridView;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.sticker.smileypick.Animemoji;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfoRepository;
import com.cyvabex.im.sticker.smileypick.anime.AnimePreviewPopup;
import com.cyvabex.im.sticker.smileypick.anime.AnimeUtils;
import com.cyvabex.im.sticker.ui.ActivityAddSticker;
import com.cyvabex.im.util.AsyncExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPagerAdapter extends PagerAdapter {

    /**
     * Used to inflate page and cell layouts and to start ActivityAddSticker from the favorites
     * page.
     */
    private Context context;

    /**
     * Held weakly so the adapter does not keep the picker alive; get() can return null once the
     * picker is gone.
     */
    private WeakReference<FSmileyPicker> pickerRef;

    /**
     * One entry per sticker pack page, offset by the two fixed pages, so page 5 shows index 3.
     */
    private List<AnimeInfo> animeInfos = new ArrayList<AnimeInfo>();

    /**
     * Keyed by page position and written only in instantiateItem, so a load that finishes before
     * page 0 or 1 is instantiated finds no adapter and its result is dropped.
     */
    private Map<Integer, StickerGridAdapter> adapters = new HashMap<Integer, StickerGridAdapter>();
    private Map<Integer, FGridView> gridViews = new HashMap<Integer, FGridView>();
    /**
     * Assigned when page 0 or 1 is instantiated; the loaders only ever hide these views and never
     * show them again.
     */
    private View recentEmptyView;
    private View collectEmptyView;

    /**
     * The incoming list is copied into animeInfos, so later changes to infoList do not change the
     * pages; a null or empty list leaves only the two fixed pages.
     */
    public StickerPagerAdapter(Context context, FSmileyPicker picker, List<AnimeInfo> infoList) {
        this.context = context;
        this.pickerRef = new WeakReference<FSmileyPicker>(picker);
        if (infoList != null && !infoList.isEmpty()) {
            this.animeInfos.addAll(infoList);
        }
    }

    /**
     * Submits both loads; each result is applied on the main thread in its task's onPostExecute.
     */
    public void refresh() {
        loadRecent();
        loadCollection();
    }

    /**
     * x and y are tried on the grid first; pointToPosition returns -1 when no cell is hit, and
     * then y is shifted by the grid's top on screen, e.g. y 900 with the grid at 600 tests y 300.
     * Scrolling stays disabled until enableGridScroll is called for the same position.
     */
    public void showPopupForTouch(AnimePreviewPopup popup, int position, int x, int y) {
        FGridView gridView = gridViews.get(position);
        StickerGridAdapter gridAdapter = adapters.get(position);
        if (gridView != null && gridAdapter != null) {
            gridView.setScrollEnable(false);
            int poi = gridView.pointToPosition(x, y);
            if (poi == -1) {
                int[] location = new int[2];
                gridView.getLocationOnScreen(location);
                FriendiumLog.warn("onTouchTest  gridView  x = " + location[0] + " , y = " + location[1]);
                if (y > location[1]) {
                    poi = gridView.pointToPosition(x, y - location[1]);
                }
            }
            FriendiumLog.warn("showPopWindow  poi = " + poi + " , firstPoi = " + gridView.getFirstVisiblePosition());

            if (poi >= 0 && poi < gridView.getCount()) {
                // Grid children exist only for visible cells, so the child index is relative to
                // the first visible one, e.g. poi 17 with first visible 12 gives child 5.
                View poiItem = gridView.getChildAt(poi - gridView.getFirstVisiblePosition());
                FriendiumLog.warn("showPopWindow  itemView = " + (poiItem == null));
                if (poiItem != null) {
                    AnimeInfo.AnimeItem animeItem = (AnimeInfo.AnimeItem) gridAdapter.getItem(poi);
                    FriendiumLog.warn("showPopWindow  animeItem = " + (animeItem == null));
                    if (animeItem != null) {
                        // The popup is reset only when the finger moves onto a different item id,
                        // so moving within one cell does not restart the preview.
                        if (!TextUtils.equals(popup.getCurrentPath(), "" + animeItem.getId())) {
                            popup.reset();
                            popup.onAnimemojiLongClick(AnimeUtils.toAnimemoji(animeItem), poiItem, poi);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counterpart of showPopupForTouch, which turns scrolling off; does nothing if the page was
     * never instantiated.
     */
    public void enableGridScroll(int position) {
        FGridView gridView = gridViews.get(position);
        if (gridView != null) {
            gridView.setScrollEnable(true);
        }
    }


    /**
     * Runs the repository query in doInBackground and applies the list on the main thread to the
     * adapter of page 0.
     */
    public void loadRecent() {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, List<AnimeInfo.AnimeItem>>() {
            @Override
            protected List<AnimeInfo.AnimeItem> doInBackground(Object... params) {
                return queryRecent(params);
            }

            @Override
            protected void onPostExecute(List<AnimeInfo.AnimeItem> animeItems) {
                applyRecent(animeItems);
            }

            protected List<AnimeInfo.AnimeItem> queryRecent(Object... params) {
                return AnimeInfoRepository.getInstance().loadRecentItems();
            }

            protected void applyRecent(List<AnimeInfo.AnimeItem> animeItems) {
                StickerGridAdapter adapter = adapters.get(0);
                // A null list leaves the grid unchanged; an empty list clears it but leaves the
                // empty view as it is.
                if (adapter != null && animeItems != null) {
                    adapter.setItems(animeItems);
                    if (recentEmptyView != null && animeItems.size() > 0) {
                        recentEmptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    /**
     * Same flow as loadRecent but for page 1, whose adapter adds the add entry in front of the
     * loaded items.
     */
    public void loadCollection() {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, List<AnimeInfo.AnimeItem>>() {
            @Override
            protected List<AnimeInfo.AnimeItem> doInBackground(Object... params) {
                return queryCollection(params);
            }

            @Override
            protected void onPostExecute(List<AnimeInfo.AnimeItem> animeItems) {
                applyCollection(animeItems);
            }

            protected List<AnimeInfo.AnimeItem> queryCollection(Object... params) {
                return AnimeInfoRepository.getInstance().loadAnimeItems();
            }

            protected void applyCollection(List<AnimeInfo.AnimeItem> animeItems) {
                StickerGridAdapter adapter = adapters.get(1);
                FriendiumLog.warn("initCollection  animeItems = " + animeItems.size() + " . adapter =" + (adapter == null));
                if (adapter != null) {
                    adapter.setItems(animeItems);
                    // animeItems is checked for null here before its size is used.
                    if (collectEmptyView != null && animeItems != null && animeItems.size() > 0) {
                        collectEmptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Inserts a new pack page right after the two fixed pages unless a pack with the same id is
     * already present.
     */
    public void addRecent(AnimeInfo animeInfo) {
        if (animeInfo == null) {
            return;
        }
        for (AnimeInfo item : animeInfos) {
            if (item.getId() == animeInfo.getId()) {
                return;
            }
        }
        // Index 0 of animeInfos is page 2, so every existing pack page moves one position right,
        // e.g. old page 2 becomes page 3.
        animeInfos.add( 0, animeInfo);
        notifyDataSetChanged();
    }

    /**
     * Saves on the serial pool, then reloads page 0 from onPostExecute so the recent grid shows
     * the new sticker.
     */
    private void saveToRecent(Animemoji animemoji) {
        AsyncExecutor.executeOnSerialPool(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                // The Animemoji is converted back to an AnimeItem because the repository stores
                // AnimeItem values.
                AnimeInfo.AnimeItem item = AnimeUtils.toAnimeItem(animemoji);

                AnimeInfoRepository.getInstance().saveRecentItem(item);
                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                loadRecent();
            }
        });
    }

    // The first two pages are the recent and the favorite stickers
    @Override
    public int getCount() {
        // Page p at 2 or above shows animeInfos.get(p - 2).
        return animeInfos.size() + 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Every notifyDataSetChanged makes the pager drop and rebuild each page, which lets the
     * shifted positions after addRecent be drawn again.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Inflated without a parent; the page is attached to the container just before it is
        // returned.
        View pageView = View.inflate(context, R.layout.smiley_sticker_page_layout, null);
        FGridView gridView = (FGridView) pageView.findViewById(R.id.smiley_page_grid);
        View emptyLayout = (View) pageView.findViewById(R.id.smiley_page_empty_layout);
        ImageView emptyImg = (ImageView) pageView.findViewById(R.id.smiley_page_empty_img);
        TextView emptyTxt = (TextView) pageView.findViewById(R.id.smiley_page_empty_txt);

        StickerGridAdapter gridAdapter;
        // Pages 0 and 1 reuse their adapter so items already loaded survive a rebuild; a new one
        // starts empty until loadRecent or loadCollection fills it.
        if (position <= 1) {
            gridAdapter = adapters.get(position);
            if (gridAdapter == null) {
                gridAdapter = new StickerGridAdapter(null, position == 1);
            }
            if (position == 0) {
                emptyImg.setImageResource(R.drawable.picker_empty_recent);
                emptyTxt.setText(R.string.recent_stickers_show_here);
                recentEmptyView = emptyLayout;
            } else {
                emptyImg.setImageResource(R.drawable.picker_empty_collect);
                emptyTxt.setText(R.string.favorite_stickers_show_here);
                collectEmptyView = emptyLayout;
            }
            // On page 1 the add entry makes the count at least 1, so its empty layout is hidden
            // here.
            if (gridAdapter.getCount() > 0) {
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }

            gridView.setAdapter(gridAdapter);
        } else {
            // Pack pages always get a fresh adapter over the pack's items with no add entry, and
            // never show the empty layout.
            gridAdapter = new StickerGridAdapter(animeInfos.get(position - 2).getItems(), false);
            gridView.setAdapter(gridAdapter);
            emptyLayout.setVisibility(View.GONE);
        }
        // Replaces any adapter stored for this position, so later lookups reach the grid now on
        // screen.
        adapters.put(position, gridAdapter);

        // If the picker has been collected, null is passed as the touch listener.
        if (pickerRef != null) {
            gridView.setTouchListener(pickerRef.get());
        }

        // register click event
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // While a long-press preview is showing, taps are ignored so releasing the finger
                // does not also send the sticker.
                if (pickerRef != null && pickerRef.get() != null && pickerRef.get().isLongPressing()) {
                    return;
                }
                // Index 0 of the favorites page is the add entry, for which getItem returns null,
                // so it opens ActivityAddSticker instead.
                if (position == 1 && index == 0) {
                    Intent intent = new Intent(context, ActivityAddSticker.class);
                    context.startActivity(intent);
                } else {
                    AnimeInfo.AnimeItem animeItem = (AnimeInfo.AnimeItem) parent.getAdapter().getItem(index);
                    if (animeItem != null) {
                        Animemoji animemoji = AnimeUtils.toAnimemoji(animeItem);
                        // Taps on the recent page are not saved again; taps on any other page are
                        // saved and then reload page 0.
                        if (position != 0) {
                            saveToRecent(animemoji);
                        }
                        pickerRef.get().dispatchStickerClick(animemoji);
                    }
                }
            }
        });
        if (pickerRef != null && pickerRef.get() != null) {
            gridView.setScrollListener(pickerRef.get());
        }

        // Kept so touch handling and scroll toggling reach the grid by page position.
        gridViews.put(position, gridView);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }

    /**
     * Backs one page's grid; with hasAddItem a leading add cell shifts every sticker one index
     * later.
     */
    private class StickerGridAdapter extends BaseAdapter {
        /**
         * Filled by copying, so changes to the caller's list after construction or setItems do not
         * show up here.
         */
        private List<AnimeInfo.AnimeItem> items = new ArrayList<AnimeInfo.AnimeItem>();
        // When set, position 0 shows the "add sticker" entry
        private boolean hasAddItem = false;

        public StickerGridAdapter(List<AnimeInfo.AnimeItem> infos, boolean addItem) {
            if (infos != null) {
                items.clear();
                items.addAll(infos);
            }
            hasAddItem = addItem;
        }

        /**
         * A null list is ignored and keeps the current items; any other list replaces them and
         * refreshes the grid.
         */
        public void setItems(List<AnimeInfo.AnimeItem> infos) {
            if (infos != null) {
                items.clear();
                items.addAll(infos);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            if (hasAddItem) {
                return items.size() + 1;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // With the add entry, position 0 gives null and position 3 gives items.get(2); the
            // click handler and showPopupForTouch both skip a null item.
            if (hasAddItem) {
                if (position == 0) {
                    return null;
                }
                return items.get(position - 1);
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when items are added at the front.
            return position;
        }

        // Prefers the local file for the item's timestamp, then the default local file, then the url
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridItemHolder holder;
            // A recycled cell reuses the holder stored as its tag instead of searching the layout
            // again.
            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = View.inflate(context, R.layout.picker_grid_sticker_item_layout, null);
                holder.image = (MLDraweeView) convertView.findViewById(R.id.picker_grid_item_img);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            if (hasAddItem) {
                if (position == 0) {
                    FrescoUtils.setResourceImage(R.drawable.sticker_add, holder.image);
                } else {
                    String itemUrl = items.get(position - 1).getUrl();
                    // The first path is built from the item id divided by 1000 using integer
                    // division, e.g. id 12345 gives 12; the fallback path is built with 0.
                    String path = AnimeUtils.getItemPngPath(items.get(position - 1).getId() / 1000, items.get(position - 1));
                    String pathLow = AnimeUtils.getItemPngPath(0, items.get(position - 1));
                    File itemFile = new File(path);
                    File itemFileLow = new File(pathLow);
                    // A local file is used only if it exists and is not empty; otherwise the next
                    // source is tried, ending with the item's url.
                    if (itemFile.exists() && itemFile.length() > 0) {
                        ImageOptions request = new ImageOptions();
                        request.localPath = path;
                        request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                        request.placeholderResId = R.drawable.sticker_corner_round_bg;
                        FrescoUtils.displayRequest(request, holder.image);
                    } else if (itemFileLow.exists() && itemFileLow.length() > 0) {
                        ImageOptions request = new ImageOptions();
                        request.localPath = pathLow;
                        request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                        request.placeholderResId = R.drawable.sticker_corner_round_bg;
                        FrescoUtils.displayRequest(request, holder.image);
                    } else {
                        ImageOptions request = new ImageOptions();
                        request.url = itemUrl;
                        request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                        request.placeholderResId = R.drawable.sticker_corner_round_bg;
                        FrescoUtils.displayRequest(request, holder.image);
                    }
                }
            } else {
                // Without the add entry the grid position indexes items directly, with the same
                // three-step source order as above.
                String itemUrl = items.get(position).getUrl();
                String path = AnimeUtils.getItemPngPath(items.get(position).getId() / 1000, items.get(position));
                String pathLow = AnimeUtils.getItemPngPath(0, items.get(position));
                File itemFile = new File(path);
                File itemFileLow = new File(pathLow);
                if (itemFile.exists() && itemFile.length() > 0) {
                    ImageOptions request = new ImageOptions();
                    request.localPath = path;
                    request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    request.placeholderResId = R.drawable.sticker_corner_round_bg;
                    FrescoUtils.displayRequest(request, holder.image);
                } else if (itemFileLow.exists() && itemFileLow.length() > 0) {
                    ImageOptions request = new ImageOptions();
                    request.localPath = pathLow;
                    request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    request.placeholderResId = R.drawable.sticker_corner_round_bg;
                    FrescoUtils.displayRequest(request, holder.image);
                } else {
                    ImageOptions request = new ImageOptions();
                    request.url = itemUrl;
                    request.actualScaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    request.placeholderResId = R.drawable.sticker_corner_round_bg;
                    FrescoUtils.displayRequest(request, holder.image);
                }
            }
            return convertView;
        }
    }

    /**
     * Stored as the cell's tag so getView can rebind a recycled cell's image view.
     */
    static class GridItemHolder {
        MLDraweeView image;
    }
}
