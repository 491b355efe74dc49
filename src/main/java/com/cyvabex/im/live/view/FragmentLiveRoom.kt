/*
 * Shows live rooms in a two-column grid backed by SquareAdapter and loads no data itself. Scroll
 * events, end-of-list load requests and item clicks go to listeners assigned from outside, while a
 * host calls setRooms, isAtTop and scrollToTop. Listener fields are read only when events fire, so
 * they can be assigned after initData.
 */
package com.cyvabex.im.live.view

import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView

import com.cyvabex.im.R
import com.cyvabex.im.base.BaseFragment
import com.cyvabex.im.base.views.listview.EndlessScrollListener
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.adapter.SquareAdapter
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.live.listener.SimpleCallback
import com.cyvabex.im.main.ui.fragments.DiscoverFragment
import com.cyvabex.im.util.DisplayUtils

class FragmentLiveRoom : BaseFragment() {

    private var adapter: SquareAdapter? = null
    /**
     * Gets every scroll event, forwarded by the first listener added in initData.
     */
    var scrollListener: RecyclerView.OnScrollListener? = null
    var loadMoreListener: SimpleCallback? = null
    var clickListener: OnItemSelectListener? = null
        private set

    private var discoverFragment: DiscoverFragment? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var recyclerView: RecyclerView? = null

    private var isVisible = true

    /**
     * isVisible picks which hook of the host DiscoverFragment, if one is set, runs before the
     * layout is inflated.
     */
    override fun initViews() {
        if (isVisible) {
            discoverFragment?.resetPopularFragment(this)
        } else {
            discoverFragment?.onLiveRoomAttached(this)
        }
        inflateLayout(R.layout.live_fragment_room)
    }

    override fun initData() {
        // 8dp in pixels, applied as left and right padding only.
        val wh = DisplayUtils.dpToPxDefault(8f)
        recyclerView?.setPadding(wh, 0, wh, 0)
        recyclerView?.layoutManager = GridLayoutManager(activity, 2)
        // Created only while an activity is attached; otherwise setRooms does nothing and isAtTop
        // returns false.
        adapter = activity?.let { SquareAdapter(it) }
        recyclerView?.adapter = adapter
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                scrollListener?.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollListener?.onScrolled(recyclerView, dx, dy)
            }
        })
        recyclerView?.apply {
            // The cast relies on the GridLayoutManager set earlier in this method, so that line
            // must stay first.
            val layout = recyclerView!!.layoutManager as GridLayoutManager
            addOnScrollListener(object : EndlessScrollListener(layout) {
                override fun onLoadMore() {
                    FriendiumLog.verbose("[FragmentLiveRoom] [onLoadMore] new")
                    this@FragmentLiveRoom.loadMoreListener?.onDone()
                }
            })
        }
        adapter?.itemListener = object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                clickListener?.onItemSelect(view, position)
            }
        }
    }

    override fun initListeners() {
    }

    /**
     * Returns false without a layout manager or adapter, and true when the adapter has no rooms or
     * the first completely visible position is 0 or less (including -1 when no item is fully
     * visible); first = 4 returns false.
     */
    fun isAtTop(): Boolean {
        val layout = recyclerView?.layoutManager ?: return false
        var result = false
        val safeAdapter = adapter ?: return result
        if (null != safeAdapter && null != layout) {
            if (safeAdapter.getRoomCount() == 0) {
                return true
            }

            val first = (layout as GridLayoutManager).findFirstCompletelyVisibleItemPosition()
            if (first <= 0) {
                return true
            }
        }

        return result
    }

    fun setRooms(list: List<LiveRoomConfig>?) {
        adapter?.setRooms(list)
    }

    fun setItemClickListener(clickListener: OnItemSelectListener) {
        this.clickListener = clickListener
    }

    /**
     * Puts item 0 flush with the top edge; does nothing without a layout manager.
     */
    fun scrollToTop() {
        recyclerView?.layoutManager?.let {
            (it as GridLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }
}
