/*
 * Shows live rooms in a two-column grid and acts as the view that RoomPresenter fills with rooms
 * and banners. initViews and initData set up the layout, the scroll handling and the EventBus
 * registration. The adapter and presenter do not exist until initAdapter creates them and sets the
 * list type. Scrolling near the end asks the presenter for more rooms, and every scroll event is
 * also forwarded to an optional listener set from outside. Loading state is mirrored into the
 * footer progress and the parent DiscoverFragment's refresh indicator.
 */
package com.cyvabex.im.live.ui.room

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseFragment
import com.cyvabex.im.base.views.listview.EndlessScrollListener
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.chat.views.FootProgress
import com.cyvabex.im.group.ui.creat.LiveCreat2Activity
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.adapter.SquareAdapter
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.main.ui.fragments.DiscoverFragment
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.util.DisplayUtils
import kotlin.jvm.JvmField
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LiveRoomFragment : BaseFragment(), RoomView {

    @BindView(R.id.recyclerView)
    @JvmField
    var recyclerView: RecyclerView? = null

    @BindView(R.id.foot_progress)
    @JvmField
    var mFootProgress: FootProgress? = null

    private var adapter: SquareAdapter? = null

    private var scrollListener: RecyclerView.OnScrollListener? = null

    private var presenter: RoomPresenter? = null

    private var loadMoreListener: EndlessScrollListener? = null

    private var discoverFragment: DiscoverFragment? = null

    override fun initViews() {
        inflateLayout(R.layout.live_room_popular)
        // Registered here and unregistered in onDestroy, so logout events reach the fragment for
        // its whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun initData() {
        val padding = DisplayUtils.dpToPxDefault(8f)
        recyclerView?.setPadding(padding, 0, padding, 0)
        val layoutManager = GridLayoutManager(activity, 2)
        // With a banner, the first two adapter positions each take both columns. For example,
        // positions 0 and 1 each fill a row, then positions 2 and 3 share the next row. Without an
        // adapter or without a banner, every cell takes one column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = getAdapter()
                if (adapter == null || !adapter.hasBanner) {
                    return 1
                }
                return if (position >= 2) 1 else 2
            }
        }
        recyclerView?.layoutManager = layoutManager

        // GridLayoutManager extends LinearLayoutManager, so the grid manager can be handed to the
        // endless scroll listener.
        val linearLayoutManager: LinearLayoutManager = recyclerView!!.layoutManager as GridLayoutManager
        loadMoreListener = object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore() {
                FriendiumLog.verbose("${this@LiveRoomFragment.logTag} [onLoadMore] new this:${this@LiveRoomFragment}")
                // The presenter is null until initAdapter runs, so load-more events before that
                // request nothing.
                getPresenter()?.loadMore()
            }
        }
        recyclerView?.addOnScrollListener(loadMoreListener!!)

        // Forwards scroll callbacks to whatever listener was set through setScrollListener. The
        // listener is read at each event, so it can be replaced or cleared later.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                getScrollListener()?.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                getScrollListener()?.onScrolled(recyclerView, dx, dy)
            }
        })
    }

    /**
     * Type 1 turns on the banner rows. The parent's refresh indicator is switched on here and
     * stays on until hideLoading turns it off.
     */
    fun initAdapter(type: Int) {
        adapter = if (activity != null) {
            SquareAdapter(activity!!)
        } else null
        adapter?.hasBanner = type == 1
        recyclerView?.adapter = adapter
        discoverFragment?.setRefreshing(true)
        presenter = RoomPresenter(this)
        // Ties the presenter to the hosting activity's lifecycle, not to the fragment's.
        activity?.lifecycle?.addObserver(presenter!!)
        bindAdapterListeners()
        presenter?.setListType(type)
    }

    private fun bindAdapterListeners() {
        adapter?.itemListener = object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                // Adapter positions count the banner rows, so they are mapped to data positions
                // before the presenter opens a room.
                adapter?.let { adapter ->
                    presenter?.openRoom(adapter.toDataPosition(position))
                }
            }
        }

        adapter?.randomListener = OpenLiveRandomListener

        adapter?.matchListener = OpenMeetIndexListener

        adapter?.createListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap that ClickThrottle refuses is ignored, so the creation screen does not
                // open.
                if (!ClickThrottle.shouldAllowAction()) {
                    return
                }
                LiveCreat2Activity.start(activity)
            }

        }
    }

    fun refreshList() {
        // Resets the endless-scroll state before refreshing, so load-more can fire again on the
        // refreshed list.
        loadMoreListener?.reset()
        presenter?.refresh()
    }

    /**
     * Ends both loading indicators: the footer progress and the parent fragment's refresh state.
     */
    override fun hideLoading() {
        FriendiumLog.verbose("$logTag [loadFinish]")
        mFootProgress?.visibility = View.GONE
        discoverFragment?.setRefreshing(false)
    }

    override fun initListeners() {
    }

    override fun setBanners(banners: MutableList<LiveNotice>?) {
        // Switched to the UI thread so the adapter can be updated from any caller's thread.
        // Nothing happens once the fragment has no activity.
        activity?.runOnUiThread {
            getAdapter()?.setBanners(banners)
        }
    }

    override fun showLoading() {
        mFootProgress?.visibility = View.VISIBLE
    }

    override fun setRooms(rooms: MutableList<LiveRoomConfig>?) {
        activity?.runOnUiThread {
            getAdapter()?.setRooms(rooms)
        }
    }

    fun setDiscoverFragment(discoverFragment: DiscoverFragment) {
        this.discoverFragment = discoverFragment
    }

    /**
     * Assumes the grid manager set in initData; an offset of 0 puts the first item flush with the
     * top.
     */
    fun scrollToTop() {
        recyclerView?.layoutManager?.let {
            (it as GridLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    fun getAdapter() = adapter

    fun getPresenter() = presenter

    fun getScrollListener() = scrollListener

    fun setScrollListener(scrollListener: RecyclerView.OnScrollListener?) {
        this.scrollListener = scrollListener
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(logoutEvent: EventParams.LogoutEvent) {
        // Rebinds every item after logout without reloading any data.
        adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
