/*
 * Adapts a list of DiscoverInfo items for a RecyclerView, with every data row using one view type
 * backed by DiscoverViewHolder, which receives the action listener and this adapter. Each bind
 * records the item's msgId the first time it is seen, building a set of exposed ids that other
 * code reads through the public exposedIds field. Two scroll helpers walk a range of adapter
 * positions and tell the DiscoverViewHolder found at each one to auto-load its GIF or refresh its
 * video state. The fragment is held through a weak reference, so the adapter does not keep it
 * alive.
 */
package com.cyvabex.im.live.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.BaseViewHolder;
import com.cyvabex.im.base.HeaderFooterAdapter;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.live.discover.DiscoverViewHolder;
import com.cyvabex.im.live.view.GroupDiscoverFragment;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class DiscoverAdapter extends HeaderFooterAdapter<DiscoverInfo> {

    public interface DiscoverActionListener {
        void onExposureChanged(long msgId, boolean ret);
    }

    private WeakReference<GroupDiscoverFragment> fragmentRef;

    public DiscoverActionListener listener;

    /**
     * Copy-on-write set, so it can be iterated while binds keep adding to it without a
     * ConcurrentModificationException.
     */
    public CopyOnWriteArraySet<Long> exposedIds = new CopyOnWriteArraySet<>();

    /**
     * Every msgId ever bound; unlike exposedIds it is never emptied here, so an id removed from
     * exposedIds is not added back when its row is bound again after scrolling.
     */
    private HashSet<Long> cali = new HashSet<>();

    public DiscoverAdapter(Context context, DiscoverActionListener listener, GroupDiscoverFragment fragment) {
        super(context);
        this.listener = listener;
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    protected int getDataViewType(int position) {
        // Zero for all data rows, so every item shares one holder type.
        return 0;
    }

    @Override
    protected RecyclerView.ViewHolder createDataViewHolder(ViewGroup parent, int viewType) {
        return new DiscoverViewHolder(context, inflater, parent, listener, this);
    }

    @Override
    protected void bindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        long msgId = items.get(position).msgId;
        // only the first bind of an item counts as a new exposure
        if (!cali.contains(msgId)) {
            exposedIds.add(msgId);
            cali.add(msgId);
        }
        ((BaseViewHolder) holder).bindData(items.get(position), position);
    }

    public BaseFragment getFragment() {
        return fragmentRef == null ? null : fragmentRef.get();
    }

    /**
     * The range is inclusive at both ends, and positions outside 0..itemCount-1 are skipped; for
     * example, from 3 to 5 with itemCount 5 visits only 3 and 4. A position with no laid-out
     * holder gives null, which fails the instanceof check.
     */
    public void endVisibleHolders(int fromIndex, int toIndex, RecyclerView recyclerView, int itemCount) {
        for (int i = fromIndex; i <= toIndex; i++) {
            if (i < 0 || i >= itemCount) {
                continue;
            }
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof DiscoverViewHolder) {
                ((DiscoverViewHolder) viewHolder).autoLoadGif();
            }
        }
    }

    public void startVisibleHolders(List<ChatMessage> list, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        // Either end can be RecyclerView.NO_POSITION (-1) when nothing is laid out, and the bounds
        // check below skips it.
        int lastPosition = layoutManager.findLastVisibleItemPosition();
        int startPosition = layoutManager.findFirstVisibleItemPosition();
        int itemCount = layoutManager.getItemCount();
        for (int i = startPosition; i <= lastPosition; i++) {
            if (i < 0 || i >= itemCount) {
                continue;
            }
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder instanceof DiscoverViewHolder) {
                ((DiscoverViewHolder) viewHolder).updateVideoState();
            }
        }
    }

}
