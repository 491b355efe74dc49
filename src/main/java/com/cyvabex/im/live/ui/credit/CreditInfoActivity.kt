/*
 * Shows one month of coin or cash income records in a list, and lets the user switch months from a
 * popup menu. initData builds the adapter, and initListeners then creates a CreditPresenter and
 * starts loading the current month. The presenter reports back through showCreditList, which posts
 * to the UI thread. Tapping the adapter header opens a menu of months taken from the presenter,
 * and picking one asks the presenter to load that month.
 */
package com.cyvabex.im.live.ui.credit

import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.cyvabex.im.R
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.live.adapter.CreditAdapter
import com.cyvabex.im.live.bean.SeatStats
import com.cyvabex.im.live.bean.MoneyRecord
import com.cyvabex.im.meet.user.ui.view.MRecyclerView

/**
 * Registered with ARouter under this path, so callers can open it by route instead of by class.
 */
@Route(path = "/cyvabex_frienduim/live_credit_list")
class CreditInfoActivity : BaseActivity() {

    @BindView(R.id.coin_title)
    @JvmField
    var mTitleBar: FTitleBar? = null
    @BindView(R.id.coin_recyclerView)
    @JvmField
    var mRecyclerView: MRecyclerView? = null

    @BindView(R.id.coin_swipeLayout)
    @JvmField
    var mSwipeLayout: SwipeRefreshLayout? = null
    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null
    @BindView(R.id.empty_text)
    @JvmField
    var mTxtEmptyView: TextView? = null
    /**
     * Created in initData and null until then, so every use goes through a null-safe call.
     */
    var adapter: CreditAdapter? = null
        private set
    /**
     * Created in initListeners; showPopView reads it to build and handle the month menu.
     */
    var presenter: CreditPresenter? = null
        private set
    /**
     * Built on the first header click and reused after that, so its items reflect the presenter's
     * month list as it was at that first click.
     */
    private var popupMenu: PopupMenu? = null

    @OnClick(R.id.titleBar_ivBack_ll)
    fun onClickBack() {
        finish()
    }

    override fun initViews() {
        setContentView(R.layout.live_creditinfo)
    }

    /**
     * apply the theme
     */
    private fun applyTheme() {
        applyNightOrBlueTheme()
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getPageBgColor()))
        // The empty-hint text colour follows the dark or light theme, while the page background
        // comes from ThemeUtils.
        if (ThemeUtils.isDarkTheme()) {
            mTxtEmptyView?.setTextColor(resources.getColor(R.color.white_60_transparent))
        } else {
            mTxtEmptyView?.setTextColor(resources.getColor(R.color.black_50_transparent))
        }
    }

    override fun initData() { // 主题
        applyTheme()

        // 列表初始化
        mRecyclerView?.layoutManager = LinearLayoutManager(this)
        adapter = CreditAdapter(this)
        mRecyclerView?.adapter = adapter
        // The clicked header view becomes the popup's anchor.
        adapter?.headerClickListener = View.OnClickListener {
            showPopView(it)
        }
    }

    override fun initListeners() {
        // Missing extras fall back to income type 1 and user type 2; income type 2 means cash,
        // anything else is treated as coins.
        val incomeType = intent.getIntExtra("income_type", 1)
        val userType = intent.getIntExtra("user_type", 2)

        presenter = CreditPresenter(this)
        presenter?.load(userType, incomeType)

        // The balance column is shown only for cash bills.
        adapter?.showBalance = incomeType == 2
        if (incomeType == 2) { // 现金
            mTitleBar?.setTitle(R.string.cash_bill)
        } else {
            mTitleBar?.setTitle(R.string.coin_bill)
        }
    }

    /**
     * The presenter calls this from its network callback, so the work is posted with
     * runOnUiThread. date.seatId holds the year and date.seatNo the zero-based month. An empty
     * list shows the empty hint and a non-empty one hides it.
     */
    fun showCreditList(date: SeatStats, list: List<MoneyRecord>) {
        runOnUiThread {
            adapter?.setData(date.seatId, date.seatNo, list)
            mTxtEmptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    fun showPopView(view: View) {
        if (popupMenu == null) {
            val sdkVersion = Build.VERSION.SDK_INT
            // The PopupMenu constructor that takes a style resource exists only from API 22 on;
            // older devices get the default style.
            if (sdkVersion >= 22) {
                popupMenu = if (ThemeUtils.isNightMode()) {
                    PopupMenu(this, view, Gravity.START, 0, com.cyvabex.im.R.style.PopupMenuStart_Night)
                } else {
                    PopupMenu(this, view, Gravity.START, 0, com.cyvabex.im.R.style.PopupMenuStart)
                }
            } else {
                popupMenu = PopupMenu(this, view)
            }

            if (presenter != null) {
                val list = presenter!!.getDateList()
                list?.let {
                    for (i in 0 until it.size) {
                        val ety = it[i]
                        // The item id is the index into the presenter's month list, so the click
                        // handler can look the month back up. The title adds 1 to the zero-based
                        // month, so seatNo 0 shows as 1.
                        popupMenu!!.menu.add(131072, i, 0, "" + ety.seatId + " / " + (ety.seatNo + 1))
                    }
                }
            }

            popupMenu?.setOnMenuItemClickListener { item ->
                if (presenter != null) {
                    val list = presenter!!.getDateList()
                    list?.let {
                        // The index stays valid because the presenter caches its month list after
                        // building it the first time.
                        val ety = it[item.itemId]
                        presenter?.loadForDate(ety)
                    }
                }
                // Returning false reports the click as not consumed.
                false
            }
        }
        popupMenu?.show()
    }
}
