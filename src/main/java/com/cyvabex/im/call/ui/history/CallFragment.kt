/*
 * Shows the call history list in a RecyclerView and reacts to connection state changes.
 * CallHistoryPresenter, created in initListeners, drives the screen through the CallListView
 * callbacks, which switch to the UI thread before touching the adapter or the empty, refresh and
 * tip views. Selecting a row puts the host MainActivity and the adapter into multi-select.
 * deleteSelectedCalls sends the selection to the presenter, and onDeleteSuccess clears it through
 * DeleteSuccessRunnable. MiLinkStateObserver callbacks share one Handler, and each state change
 * clears its pending messages before scheduling new ones, so only the latest state's timers stay
 * armed.
 */
package com.cyvabex.im.call.ui.history

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import butterknife.BindView
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseFragment
import com.cyvabex.im.base.views.CenteredImageSpan
import com.cyvabex.im.base.views.LoadingDialog
import com.cyvabex.im.base.views.listview.EndlessScrollListener
import com.cyvabex.im.call.CallUtil
import com.cyvabex.im.call.adapter.CallListAdapter
import com.cyvabex.im.call.bean.PicSource
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.chat.holder.ConversationNoticeHolder
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.FriendiumApplication
import com.cyvabex.im.main.ui.MainActivity
import com.cyvabex.im.milink.MiLinkStateObserver
import com.cyvabex.im.util.DrawableUtils
import com.cyvabex.im.util.HostResolver
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.voip.VoipUtils

class CallFragment : BaseFragment(), MiLinkStateObserver.StateListener, CallListView,
    ConversationNoticeHolder.NoticeListener {
    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.layout_empty)
    @JvmField
    var mLayoutEmpty: View? = null

    @BindView(R.id.txt_empty_tips)
    @JvmField
    var mTxtEmptyTips: TextView? = null

    @BindView(R.id.network_tip_area)
    @JvmField
    var mLayoutNetWorkTips: View? = null

    @BindView(R.id.network_tip_text)
    @JvmField
    var mTxtNetworkTips: TextView? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    @BindView(R.id.swiperefresh)
    @JvmField
    var mSwipeRefreshView: SwipeRefreshLayout? = null

    /**
     * Created in initData and null before that, so every use goes through ?. and is skipped until
     * then.
     */
    var adapter: CallListAdapter? = null

    /**
     * Created in initListeners, so loadMore triggered by scrolling and deleteSelectedCalls do
     * nothing before that; unregistered in onDestroy.
     */
    var presenter: CallHistoryPresenter? = null

    /**
     * Values for state: it starts at stateIdle and is set to stateLoading when a row is selected
     * for multi-select.
     */
    private val stateIdle = 100
    val stateLoading = 101

    /**
     * Foreground connection loss waits shortTimeoutMs or retryDelayMs; background loss and the
     * VoIP exit timer wait longTimeoutMs.
     */
    private val longTimeoutMs = 10000L
    private val shortTimeoutMs = 5000L
    private val retryDelayMs = 2000L

    /**
     * Message codes for handler; they reuse the numbers of the state values, but state is never
     * passed to the handler in this class.
     */
    val refreshWhat = 100
    val loadMoreWhat = 101
    val timeoutWhat = 110

    private var loadingDialog: LoadingDialog? = null
    var state = stateIdle

    // Handles the delayed messages scheduled by onNoNetwork() and onDisconnected()
    val handler = object : Handler() {
        // Handler() with no looper binds to the looper of the thread that builds the fragment, so
        // these cases run there. A timeoutWhat still pending when onDisconnected or onLoggedIn
        // clears the queue never reaches exitVoip.
        override fun handleMessage(msg: Message) {
            when (msg?.what) {
                refreshWhat -> {
                    onListReady()
                }
                loadMoreWhat -> {
                    onEmptyList()
                }
                timeoutWhat -> {
                    VoipUtils.exitVoip()
                }
            }
        }
    }

    override fun initViews() {
        // The host is given a reference to this fragment only when it is a MainActivity.
        activity?.let {
            if (it is MainActivity) {
                it.setCallFragment(this)
            }
        }

        inflateLayout(R.layout.fragment_call)
        MiLinkStateObserver.getInstance().addListener(this)
    }

    /**
     * On the first call, from initData, adapter is still null, so the notify is skipped; on a
     * theme change it rebinds the rows with the new colours.
     */
    private fun refreshColors() {
        mRootView?.setBackgroundColor(
            parentActivity.resources.getColor(ThemeUtils.getPageBackgroundColor())
        )
        mTxtEmptyTips?.setTextColor(
            parentActivity.resources.getColor(ThemeUtils.getEmptyTipColor())
        )
        mTxtNetworkTips?.setTextColor(
            resources.getColor(ThemeUtils.getNetworkTipTextColor())
        )
        mLayoutNetWorkTips?.setBackgroundColor(
            resources.getColor(ThemeUtils.getNetworkTipBackgroundColor())
        )

        adapter?.notifyDataSetChanged()
    }

    override fun initData() {
        refreshColors()
        // activity!! requires the fragment to be attached when initData runs.
        adapter = CallListAdapter(activity!!)
        adapter?.setTipListener(this)
        val layoutManager = LinearLayoutManager(parentActivity)
        mRecyclerView?.layoutManager = layoutManager
        mRecyclerView?.adapter = adapter
        mRecyclerView?.addOnScrollListener(
            object : EndlessScrollListener(layoutManager) {
                // Called by EndlessScrollListener; until initListeners creates presenter, the call
                // is skipped.
                override fun onLoadMore() {
                    FriendiumLog.verbose("$simpleClassName [onLoadMore]")
                    presenter?.loadMore()
                }
            }
        )
        adapter?.setItemListener(
            object : OnItemSelectListener {
                override fun onItemSelect(view: View, position: Int) {
                    activity?.let {
                        (it as MainActivity).enterMultiMode(true, 2)
                        state = stateLoading
                        adapter?.setEditMode(true)
                        adapter?.selectItem(true, position)
                    }
                }
            }
        )

        // Builds the empty-list tip as the tap text, an icon, then the start-call text. The
        // placeholder character "1" reserves one index for the image span to draw over: if
        // R.string.tap has 3 characters, the span covers [3, 4) and the start-call text begins at
        // 4.
        val builder = SpannableStringBuilder()
        builder.append(resources.getString(R.string.tap))
        val startIndex: Int = builder.length
        builder.append("1")
        val imageSpan = DrawableUtils.getDrawable(R.drawable.action_add_call_grey_svg)
        // ImageSpan draws within the drawable's bounds, so those bounds are set to the intrinsic
        // size first.
        imageSpan.setBounds(0, 0, imageSpan.intrinsicWidth, imageSpan.intrinsicHeight)
        builder.setSpan(
            CenteredImageSpan(imageSpan, 1),
            startIndex, builder.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(resources.getString(R.string.start_call_tips))
        mTxtEmptyTips?.setText(builder)
    }

    override fun initListeners() {
        mSwipeRefreshView?.setColorSchemeColors(
            resources.getColor(ThemeUtils.getRefreshColor())
        )

        // The spinner shows until onCallListLoaded, onCallListRefreshed, onUpdateAll or
        // DeleteSuccessRunnable turns it off.
        mSwipeRefreshView?.isRefreshing = true
        presenter = CallHistoryPresenter(this)
        // presenter!! holds because presenter is assigned just before the post. The post delays
        // startLoad and the missed-call refresh by 1000 ms.
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                presenter!!.startLoad()
                onDataLoaded()
            }
        }, 1000)

        // If the device is already offline, the network timers are armed now instead of waiting
        // for an observer callback.
        if (!HostResolver.isOnline()) {
            onNoNetwork()
        }
    }

    override fun onThemeChanged() {
        refreshColors()
    }

    override fun onEnterMultiSelect() {
        adapter?.setNotifyTipsShow(true)
    }

    override fun showLoading() {
        // The dialog is built once and reused, so later calls only show it again.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(activity)
            loadingDialog!!.setCancelable(true)
            loadingDialog!!.setTipText(resources.getString(R.string.group_list_updating))
        }
        loadingDialog?.show()
    }

    override fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * Does nothing if the fragment is detached, because activity is then null.
     */
    override fun onDeleteSuccess() {
        FriendiumLog.verbose("$simpleClassName [deleteCallListSucc]")
        activity?.let {
            it.runOnUiThread(
                DeleteSuccessRunnable(
                    it,
                    this
                )
            )
        }
    }

    fun deleteSelectedCalls() {
        FriendiumLog.verbose("$simpleClassName [deleteCallList]..")
        presenter?.deleteCallList(adapter?.getSelectedInfos())
    }

    override fun onSelectCountChanged(count: Int) {
        adapter?.removeItem(count)
    }

    fun exitMultiSelect() {
        FriendiumLog.verbose("$simpleClassName [exitMultiSelect]")
        adapter?.setEditMode(false)
    }

    /**
     * A null or empty list shows the empty layout and leaves the rows the adapter already holds.
     * Pull-to-refresh is disabled once a first result arrives.
     */
    override fun onCallListLoaded(callInfos: List<CallInfo>?) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (callInfos != null && callInfos.size != 0) {
                    mLayoutEmpty?.visibility = View.GONE
                    adapter?.setData(callInfos)
                } else {
                    mLayoutEmpty?.visibility = View.VISIBLE
                }
                mSwipeRefreshView?.isEnabled = false
                mSwipeRefreshView?.isRefreshing = false
            }
        })
    }

    /**
     * addOldData is posted to the RecyclerView queue, so it runs after this runnable; isRefreshing
     * therefore becomes false before the older rows are appended.
     */
    override fun onCallListRefreshed(callInfos: List<CallInfo>?) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                mRecyclerView?.post(object : Runnable {
                    override fun run() {
                        adapter?.addOldData(callInfos)
                        mLayoutEmpty?.visibility = View.GONE
                        mSwipeRefreshView?.isEnabled = false
                    }
                })
                mSwipeRefreshView?.isRefreshing = false
            }
        })
    }

    /**
     * Avatars are loaded only for calls with at least two users. The view holder is looked up by
     * position when the callback arrives, so a row that is off-screen by then gets no bitmap here.
     */
    override fun updateItemAvatar(position: Int) {
        FriendiumLog.verbose("$simpleClassName [updateItem] position:$position")
        adapter?.getItem(position)?.let {
            if (it.users.size < 2) {
                return@let
            }
            CallUtil.loadCallAvatar(it, object : MessageCallback {
                override fun callBack(msg: Message) {
                    // what 0 carries a PicSource whose picPath file is decoded; what 1 only logs;
                    // other codes are ignored.
                    when (msg.what) {
                        1 -> {
                            FriendiumLog.verbose("$simpleClassName getCallInfoAvatar failed")
                        }
                        0 -> {
                            val holder = mRecyclerView?.findViewHolderForAdapterPosition(position)
                            if (holder is CallListAdapter.ItemViewHolder) {
                                val bitmap = BitmapFactory.decodeFile(
                                    (msg.obj as PicSource).picPath
                                )
                                holder.avatarView?.setImageBitmap(bitmap)
                            }
                        }
                    }
                }
            })
        }
    }

    override fun updateItem(position: Int, callInfo: CallInfo) {
        FriendiumLog.verbose("$simpleClassName [updateItem] position:$position  callInfo:$callInfo")
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                adapter?.updateItem(position, callInfo)
            }
        })
    }

    override fun onUpdateAll() {
        FriendiumLog.verbose("$simpleClassName [updateAll]")
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                adapter?.notifyDataSetChanged()
                mSwipeRefreshView?.isRefreshing = false
            }
        })
    }

    /**
     * 初始化通话列表完毕
     */
    override fun onDataLoaded() {
        // Also called directly from the delayed start in initListeners, right after startLoad; the
        // missed-call count is refreshed through RefreshMainRunnable on the UI thread.
        activity?.let {
            it.runOnUiThread(RefreshMainRunnable(it))
        }
    }

    override fun onCloseAction(position: Int) {
        // Stores the choice in preferences and hides the tip row; onDismiss does the same without
        // the snackbar.
        PreferenceUtils.setCanNotifyTips(false)
        adapter?.setNotifyTipsShow(false)
        (activity as MainActivity?)?.showSnackbar(
            resources.getString(
                R.string.to_set_notification_next_time
            )
        )
    }

    override fun onDismiss() {
        PreferenceUtils.setCanNotifyTips(false)
        adapter?.setNotifyTipsShow(false)
    }

    override fun onLoggedIn() {
        FriendiumLog.verbose("$simpleClassName [onConnect]...")

        // Clearing the handler cancels any pending exitVoip timeout from onNoNetwork. VoIP room
        // recovery is then checked, and VoipEventRunnable is posted 2000 ms later.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                handler.removeCallbacksAndMessages(null)
                VoipUtils.checkRecoverRoom()
                Handler(Looper.getMainLooper()).postDelayed(VoipEventRunnable, 2000)
            }
        })
    }

    /**
     * Example: in the foreground, refreshWhat fires after 5000 ms and timeoutWhat after 10000 ms;
     * in the background both fire at 10000 ms. Clearing first stops repeated calls from stacking
     * messages.
     */
    override fun onNoNetwork() {
        handler.removeCallbacksAndMessages(null)
        if (FriendiumApplication.isInForeground()) {
            handler.sendEmptyMessageDelayed(refreshWhat, shortTimeoutMs)
        } else {
            handler.sendEmptyMessageDelayed(refreshWhat, longTimeoutMs)
        }
        handler.sendEmptyMessageDelayed(timeoutWhat, longTimeoutMs)
    }

    /**
     * Clearing also drops a timeoutWhat left by an earlier onNoNetwork, so a disconnect cancels
     * the pending exitVoip. loadMoreWhat fires after 2000 ms in the foreground and 10000 ms in the
     * background.
     */
    override fun onDisconnected() {
        handler.removeCallbacksAndMessages(null)
        if (FriendiumApplication.isInForeground()) {
            handler.sendEmptyMessageDelayed(loadMoreWhat, retryDelayMs)
        } else {
            handler.sendEmptyMessageDelayed(loadMoreWhat, longTimeoutMs)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FriendiumLog.verbose("$simpleClassName requestCode:$requestCode resultCode:$resultCode data:$data")
    }

    override fun onDestroy() {
        super.onDestroy()
        MiLinkStateObserver.getInstance().removeListener(this)
        presenter?.unregister()
    }

    /**
     * Offset 0 puts the first item flush with the top; the cast relies on the LinearLayoutManager
     * set in initData.
     */
    fun scrollToTop() {
        mRecyclerView?.layoutManager?.let {
            (it as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    override fun onReset() {}

    private fun onListReady() {}

    private fun onEmptyList() {}
}
