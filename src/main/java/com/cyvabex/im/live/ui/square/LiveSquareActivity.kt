/*
 * Shows live rooms in a three-page ViewPager with custom tabs, a banner, pull-to-refresh and a
 * floating button for creating a live group. initViews reads the "is_discover" and "discover_id"
 * extras. initData builds the pages, tabs and listeners. initListeners creates the SquarePresenter
 * and asks it to refresh. The presenter answers through the SquareView callbacks: showBanners,
 * showRooms, showFeaturedRooms and onAllLoaded. Pages 0 and 1 are FragmentLiveRoom lists backed by
 * the presenter, and page 2 is a GroupDiscoverFragment that reloads itself. One scroll listener,
 * shared by all three pages, decides when pull-to-refresh is allowed and when the tab divider
 * shows.
 */
package com.cyvabex.im.live.ui.square

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.FFloatingActionButton
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.chat.views.FootProgress
import com.cyvabex.im.group.ui.creat.LiveCreatActivity
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.live.listener.DebouncedClickListener
import com.cyvabex.im.live.listener.SimpleCallback
import com.cyvabex.im.live.view.FragmentLiveRoom
import com.cyvabex.im.live.view.GroupDiscoverFragment
import com.cyvabex.im.live.widget.FDBanner
import com.cyvabex.im.live.widget.FDSwipeRefreshLayout
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.main.ui.MainPagerAdapter

import kotlin.jvm.JvmField

@Route(path = "/cyvabex_frienduim/live_square")
class LiveSquareActivity : BaseActivity(), SquareView {

    @JvmField
    @BindView(R.id.title_bar_layout)
    var mTitleBar: FTitleBar? = null

    @JvmField
    @BindView(R.id.foot_progress)
    var mFootProgress: FootProgress? = null

    @JvmField
    @BindView(R.id.live_viewpager)
    var mViewPager: ViewPager? = null

    @JvmField
    @BindView(R.id.live_tablayout)
    var mTabLayout: TabLayout? = null

    @JvmField
    @BindView(R.id.live_banner)
    var mBanner: FDBanner? = null

    @JvmField
    @BindView(R.id.live_swiperefresh)
    var mSwipeRefreshLayout: FDSwipeRefreshLayout? = null

    @JvmField
    @BindView(R.id.btn_start_live)
    var mFloatBtn: FFloatingActionButton? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.divider_tab)
    @JvmField
    var mDividerTab: View? = null

    private var pagerAdapter: MainPagerAdapter? = null

    /**
     * Assigned only in initListeners, so the item-click and load-more listeners built in initData
     * check it for null before calling it.
     */
    var presenter: SquarePresenter? = null
        private set

    /**
     * Page 0. It receives the list from showRooms, and its item clicks go to the presenter with
     * type 1.
     */
    var popularFragment: FragmentLiveRoom? = null
        private set
    /**
     * Page 1. It receives the list from showFeaturedRooms, and its item clicks go to the presenter
     * with type 2.
     */
    var newFragment: FragmentLiveRoom? = null
        private set
    /**
     * Page 2. Pull-to-refresh on this page calls its own refreshData instead of the presenter.
     */
    var discoverFragment: GroupDiscoverFragment? = null
        private set

    private var loadingDialog: ShareDialog? = null

    /**
     * Taken from the "discover_id" extra in initViews and onNewIntent, and left at 0 when the
     * extra is absent.
     */
    private var discoverId: Long = 0
    /**
     * When true, initListeners switches the pager to page 2 after a 300 ms delay.
     */
    private var isDiscover: Boolean = false

    override fun initViews() {
        setContentView(R.layout.live_square_activity)
        // The hasExtra checks leave the defaults in place when the launching intent lacks these
        // keys.
        if (intent.hasExtra("is_discover")) {
            this.isDiscover = intent.getBooleanExtra("is_discover", false)
        }
        if (intent.hasExtra("discover_id")) {
            this.discoverId = intent.getLongExtra("discover_id", 0)
        }
    }

    /**
     * Runs when an existing instance is reused. The views already exist here, so the switch to
     * page 2 happens at once, with no delay. The isDiscover field is left unchanged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val isDiscover = intent.hasExtra("is_discover") && intent.getBooleanExtra("is_discover", false)
            if (intent.hasExtra("discover_id")) {
                this.discoverId = intent.getLongExtra("discover_id", 0)
            }
            // Skips the page change while the activity is finishing.
            if (isDiscover && !isFinishing) {
                mViewPager?.currentItem = 2
            }
        }
    }

    /**
     * Colors the root, swipe layout and floating button from ThemeUtils resources, so day and
     * night themes share one layout.
     */
    private fun applyThemeColors() {
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))
        mSwipeRefreshLayout?.setColorSchemeResources(ThemeUtils.getSwipeColorRes())
        mSwipeRefreshLayout?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))

        mFloatBtn?.backgroundTintList = resources.getColorStateList(ThemeUtils.getFabTintRes())
    }

    override fun initData() {
        applyThemeColors()

        mTitleBar?.setTitle(R.string.hot_live_gp)

        // The order of this list fixes the page indices 0, 1 and 2. The tab lookups, the scroll
        // checks, the refresh branch and the floating-button rule all rely on those indices.
        val pagerList = ArrayList<Fragment>()
        popularFragment = FragmentLiveRoom()
        pagerList.add(popularFragment!!)
        newFragment = FragmentLiveRoom()
        pagerList.add(newFragment!!)
        discoverFragment = GroupDiscoverFragment()
        pagerList.add(discoverFragment!!)
        pagerAdapter = MainPagerAdapter(supportFragmentManager, pagerList)
        mViewPager?.adapter = pagerAdapter
        // Creates one tab per adapter page, so getTabAt(0..2) below returns a tab only after this
        // call.
        this.mTabLayout?.setupWithViewPager(mViewPager)

        val tabbarTextColorRes = if (ThemeUtils.isNightMode()) R.color.live_tabbar_color_night else R.color.live_tabbar_color
        val tabbarIndicatorRes = if (ThemeUtils.isNightMode()) R.drawable.live_tabbar_indicator_night else R.drawable.live_tabbar_indicator

        // Each tab gets its own inflated custom view with theme-dependent text colors and
        // indicator, and no parent is passed.
        val popularView = layoutInflater.inflate(R.layout.live_square_tabbar, null)
        popularView.findViewById<View>(R.id.divider_tab)!!.setBackgroundResource(tabbarIndicatorRes)
        val popularTitle = popularView.findViewById<TextView>(R.id.txt_tab_title)!!
        popularTitle.setText(R.string.popular_title)
        popularTitle.setTextColor(resources.getColorStateList(tabbarTextColorRes))
        // Every tap selects the tab first, then super.onClick passes the tap to
        // DebouncedClickListener, which calls onDebouncedClick to scroll this page's list to its
        // top.
        popularTitle.setOnClickListener(object : DebouncedClickListener() {
            override fun onClick(v: View?) {
                mTabLayout?.getTabAt(0)?.select()
                super.onClick(v)
            }

            override fun onDebouncedClick(view: View?) {
                val fragment = popularFragment
                fragment?.scrollToTop()
            }
        })
        mTabLayout?.getTabAt(0)?.customView = popularView

        val newView = layoutInflater.inflate(R.layout.live_square_tabbar, null)
        newView.findViewById<View>(R.id.divider_tab)!!.setBackgroundResource(tabbarIndicatorRes)
        val newTitle = newView.findViewById<TextView>(R.id.txt_tab_title)!!
        newTitle.setText(R.string.New_title)
        newTitle.setTextColor(resources.getColorStateList(tabbarTextColorRes))
        newTitle.setOnClickListener(object : DebouncedClickListener() {
            override fun onClick(v: View?) {
                mTabLayout?.getTabAt(1)?.select()
                super.onClick(v)
            }

            override fun onDebouncedClick(view: View?) {
                val fragment = newFragment
                fragment?.scrollToTop()
            }
        })
        mTabLayout?.getTabAt(1)?.customView = newView

        val discoverView = layoutInflater.inflate(R.layout.live_square_tabbar, null)
        discoverView.findViewById<View>(R.id.divider_tab)!!.setBackgroundResource(tabbarIndicatorRes)
        val momentsTitle = discoverView.findViewById<TextView>(R.id.txt_tab_title)!!
        momentsTitle.setText(R.string.moments_title)
        momentsTitle.setTextColor(resources.getColorStateList(tabbarTextColorRes))
        momentsTitle.setOnClickListener(object : DebouncedClickListener() {
            override fun onClick(v: View?) {
                mTabLayout?.getTabAt(2)?.select()
                super.onClick(v)
            }

            override fun onDebouncedClick(view: View?) {
                val fragment = discoverFragment
                fragment?.scrollToTop()
            }
        })
        mTabLayout?.getTabAt(2)?.customView = discoverView

        // The second argument tells the presenter which list the clicked position belongs to: 1
        // for popular and 2 for new.
        popularFragment?.setItemClickListener(object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                if (presenter != null) {
                    presenter!!.gotoLiveRoom(position, 1)
                }
            }
        })

        newFragment?.setItemClickListener(object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                if (presenter != null) {
                    presenter!!.gotoLiveRoom(position, 2)
                }
            }
        })

        // Popular pages through loadMoreRooms, while new pages through loadMoreFeatured.
        popularFragment?.loadMoreListener = object : SimpleCallback {
            override fun onDone() {
                FriendiumLog.verbose(simpleClassName + " [onLoadMore] popular")
                if (presenter != null) {
                    presenter!!.loadMoreRooms()
                }
            }
        }

        newFragment?.loadMoreListener = object : SimpleCallback {
            override fun onDone() {
                FriendiumLog.verbose(simpleClassName + " [onLoadMore] new")
                if (presenter != null) {
                    presenter!!.loadMoreFeatured()
                }
            }
        }

        // itemBarSize is the screen y where content starts below the bars. For example, a 72 px
        // status bar plus a 126 px navigation bar gives 198.
        val statusHeight = ImmersionBar.getStatusBarHeight(LiveSquareActivity@ this)
        val navigationBarHeight = ImmersionBar.getNavigationBarHeight(LiveSquareActivity@ this)
        val itemBarSize = statusHeight + navigationBarHeight

        // One listener instance serves all three pages. It reads mViewPager.currentItem to know
        // which page is scrolling.
        val recycleViewListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Works only when scrolling stops, so the enabled state is not toggled on every
                // frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val locations = IntArray(2)
                    // With itemBarSize 198, a banner at y=250 and a list at its top enable
                    // refresh. If the banner sits at y=120 (scrolled under the bars), refresh
                    // stays off even at the top.
                    mBanner?.getLocationOnScreen(locations)
                    var firstItemShow: Boolean? = false
                    if (mViewPager?.currentItem == 0) {
                        firstItemShow = popularFragment?.isAtTop()
                    } else if (mViewPager?.currentItem == 1) {
                        firstItemShow = newFragment?.isAtTop()
                    } else if (mViewPager?.currentItem == 2) {
                        firstItemShow = discoverFragment?.isAtTop
                    }
                    FriendiumLog.warn("firstItemShow= " + firstItemShow + ",locations[1]=" + locations[1] + ",barSize=" + itemBarSize)
                    // Pull-to-refresh only while the banner is below the bars and the list is at its top
                    mSwipeRefreshLayout?.isEnabled = locations[1] >= itemBarSize && firstItemShow!!
                }
            }

            // The divider under the tabs shows only when the TabLayout's screen y equals
            // itemBarSize exactly. With 198, a tab at y=198 shows it, and a tab at y=199 hides it.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val locations = IntArray(2)
                mTabLayout?.getLocationOnScreen(locations)
                mDividerTab?.visibility = if (locations[1] == itemBarSize) View.VISIBLE else View.GONE
            }
        }

        // The discover page takes the same listener through a setter method rather than a
        // property.
        newFragment?.scrollListener = recycleViewListener
        popularFragment?.scrollListener = recycleViewListener
        discoverFragment?.setScrollListener(recycleViewListener)

        // The spinner starts on and runs until onAllLoaded turns it off.
        mSwipeRefreshLayout?.setRefreshing(true)
        mSwipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Both room pages refresh through presenter.loadMore. Any other page, which here
                // means page 2, refreshes itself.
                if (mViewPager!!.currentItem == 0 || mViewPager!!.currentItem == 1) {
                    presenter?.loadMore()
                } else {
                    val discoverFragment = discoverFragment
                    discoverFragment?.refreshData()
                }
            }
        })

        mViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The floating create button appears only on the two room pages. The refresh gate is
            // recomputed right away, since the new page's list may sit at a different scroll
            // position than the last one.
            override fun onPageSelected(position: Int) {
                if (position == 0 || position == 1) {
                    mFloatBtn?.visibility = View.VISIBLE
                } else {
                    mFloatBtn?.visibility = View.GONE
                }
                val locations = IntArray(2)
                mBanner?.getLocationOnScreen(locations)
                var firstItemShow: Boolean? = false
                if (position == 0) {
                    firstItemShow = popularFragment?.isAtTop()
                } else if (position == 1) {
                    firstItemShow = newFragment?.isAtTop()
                } else if (position == 2) {
                    firstItemShow = discoverFragment?.isAtTop
                }
                mSwipeRefreshLayout?.isEnabled = locations[1] >= itemBarSize && firstItemShow!!
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })


    }

    /**
     * The presenter is created and refreshed before any delayed switch. The 300 ms post lets the
     * pager settle before it jumps to page 2, and the isFinishing check skips the jump if the
     * activity is closing.
     */
    override fun initListeners() {
        presenter = SquarePresenter(this)
        presenter?.refresh()
        if (isDiscover) {
            AppEnv.getHandler().postDelayed(object : Runnable {
                override fun run() {
                    if (!isFinishing) {
                        mViewPager?.currentItem = 2
                    }
                }

            }, 300)
        }

    }

    /**
     * The foot progress shown here is hidden again when showRooms or showFeaturedRooms delivers a
     * list.
     */
    override fun showLoading() {
        mFootProgress?.show()
    }

    /**
     * Stops the pull-to-refresh spinner started in initData or by a user pull.
     */
    override fun onAllLoaded() {
        mSwipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Each view callback runs its work through runOnUiThread, so the presenter may call it from
     * any thread. A null or empty list shrinks the banner to 1 px instead of removing it. Only a
     * non-empty list sets WRAP_CONTENT, fills the banner and shows the tabs.
     */
    override fun showBanners(banners: List<LiveNotice>?) {
        runOnUiThread {
            val params = mBanner?.layoutParams
            if (banners == null || banners.size == 0) {
                params?.height = 1
                mBanner?.layoutParams = params
            } else {
                params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                mBanner?.layoutParams = params
                mBanner?.setBannerInfos(banners)
                mTabLayout?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Fills page 0, then shows the tabs and hides the foot progress.
     */
    override fun showRooms(rooms: List<LiveRoomConfig>?) {
        runOnUiThread {
            popularFragment?.setRooms(rooms)

            mTabLayout?.visibility = View.VISIBLE
            mFootProgress?.hide()
        }

    }

    /**
     * Fills page 1 in the same way that showRooms fills page 0.
     */
    override fun showFeaturedRooms(rooms: List<LiveRoomConfig>?) {
        runOnUiThread {
            newFragment?.setRooms(rooms)

            mTabLayout?.visibility = View.VISIBLE
            mFootProgress?.hide()
        }

    }


    @OnClick(R.id.title_back_layout)
    fun onClickBack() {
        finish()
    }


    /**
     * ClickThrottle.shouldAllowAction returning false drops the tap, so repeated taps do not open
     * LiveCreatActivity more than once.
     */
    @OnClick(R.id.btn_start_live)
    fun onClickStartCreateLiveGroup() {
        if (!ClickThrottle.shouldAllowAction()) {
            return
        }

        LiveCreatActivity.start(this)
    }

    /**
     * The dialog is dismissed before it is released, and each step runs only when loadingDialog is
     * non-null.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
        if (loadingDialog != null) {
            loadingDialog!!.release()
        }
    }
}
