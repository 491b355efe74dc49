/*
 * Shows one call record's details as a header plus a paged call list in a RecyclerView, driven by
 * CallDetailPresenter through the CallDetailView callbacks. Intent extras are read and passed to
 * presenter.bindCall, and the presenter then pushes the header through showCallInfo and lists
 * through showCallInfoList, prependCallInfo and appendCallInfo, each moved onto the UI thread. An
 * item-select callback from the adapter switches the toolbar into multi-select mode, where delete
 * asks for confirmation and hands the selected calls to the presenter. The sync result returns
 * through onSyncSucceeded or onSyncFailed. The title bar also fades in as the list scrolls, and a
 * small floating bar tracks an ongoing VoIP call.
 */
package com.cyvabex.im.call.ui.detail

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.LoadingDialog
import com.cyvabex.im.base.views.listview.EndlessScrollListener
import com.cyvabex.im.call.CallPrefKeys
import com.cyvabex.im.call.adapter.CallDetailAdapter
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.voip.VoipUtils

import kotlin.jvm.JvmField
import kotlin.math.abs

@Route(path = "/cyvabex_frienduim/voip_call_detail")
class CallDetailActivity : BaseActivity(), CallDetailView {

    @BindView(R.id.status_bar_view)
    @JvmField
    var mStatusBarView: View? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.view_bg)
    @JvmField
    var mTitleBgView: View? = null

    @BindView(R.id.view_delete_bg)
    @JvmField
    var mTabBgView: View? = null

    @BindView(R.id.img_back)
    @JvmField
    var mImgBack: View? = null

    @BindView(R.id.img_title_right)
    @JvmField
    var mImgTitleRight: AppCompatImageView? = null

    @BindView(R.id.txt_call_icon)
    @JvmField
    var mVoipingIconView: ImageView? = null

    @BindView(R.id.txt_call_name)
    @JvmField
    var mVoipingTitleView: TextView? = null

    @BindView(R.id.layout_voip)
    @JvmField
    var mVoipLayout: View? = null

    @BindView(R.id.img_shadow_tp)
    @JvmField
    var mShadowTop: View? = null

    @BindView(R.id.txt_title)
    @JvmField
    var mTxtTitle: TextView? = null

    @BindView(R.id.img_close)
    @JvmField
    var mImgTabClose: View? = null

    @BindView(R.id.img_delete)
    @JvmField
    var mImgTabDelete: View? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    /**
     * Exposed read-only so the nested ShowCallsRunnable can reach the adapter through its activity
     * reference.
     */
    var callAdapter: CallDetailAdapter? = null
        private set

    var presenter: CallDetailPresenter? = null
        private set

    private var callInfo: CallInfo? = null
    private var sourceFrom: String? = null
    private var callMode: Int = 0
    private var callRecordId: Int = 0
    private var callPosition: Int = 0

    private var loadingDialog: LoadingDialog? = null
    private var deleteDialog: AlertDialog? = null

    private var callList: List<CallInfo> = ArrayList()

    /**
     * Starts as a one-to-one call and is only ever set to false, in showCallInfo, so a later
     * header with one user does not switch it back.
     */
    private var isSingleCall = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The transparent status bar colour is set before super.onCreate, so it is in place before
        // the base activity's own setup runs.
        setStatusBarColorRes(R.color.transparent)
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        setContentView(R.layout.activity_call_detail)
        ImmersionBar.with(this).init()
    }

    override fun initData() {
        mStatusBarView?.setBackgroundColor(resources.getColor(ThemeUtils.statusBarColorRes()))
        mTitleBgView?.setBackgroundColor(resources.getColor(ThemeUtils.titleBgColorRes()))
        mTabBgView?.setBackgroundColor(resources.getColor(ThemeUtils.tabBgColorRes()))
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.rootBgColorRes()))

        // Kept in a local so the endless-scroll listener and the fade logic below share the same
        // layout manager.
        val linearLayoutManager = LinearLayoutManager(this)
        mRecyclerView?.layoutManager = linearLayoutManager
        callAdapter = CallDetailAdapter(this)
        mRecyclerView?.adapter = callAdapter

        // Any item selection from the adapter switches the toolbar into multi-select mode,
        // whichever position was selected.
        callAdapter?.setListener(object : OnItemSelectListener {
            override fun onItemSelect(view: View, pos: Int) {
                enterMultiMode()
            }
        })

        // The placeholder view is resized to the real status bar height so the transparent bar,
        // set up by ImmersionBar, does not overlap the title.
        val sbLayoutParams = mStatusBarView?.layoutParams
        sbLayoutParams?.height = ImmersionBar.getStatusBarHeight(this)
        mStatusBarView?.layoutParams = sbLayoutParams

        mRecyclerView?.addOnScrollListener(object : EndlessScrollListener(linearLayoutManager) {
            override fun onLoadMore() {
                FriendiumLog.verbose("$simpleClassName [onLoadMore]")
                presenter?.loadMore()
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The alpha grows with how far the first row has scrolled up, over a 300 dp range.
                // For example, if 300 dp is 900 px, a top of -450 gives alpha 0.5, and anything
                // past -900 is clamped to 1. When row 0 is no longer laid out, findViewByPosition
                // returns null and the last alpha is kept.
                linearLayoutManager?.findViewByPosition(0)?.top?.let {
                    val percentY = DisplayUtils.dpToPxDefault(300F)
                    var alpha = abs(it.toFloat()) / percentY
                    if (alpha > 1) {
                        alpha = 1f
                    }
                    mTitleBgView?.alpha = alpha
                    mStatusBarView?.alpha = alpha
                    mTabBgView?.alpha = alpha
                    mTxtTitle?.alpha = alpha
                    // The top shadow is shown only while the header sits exactly at the top (alpha
                    // 0), and is hidden as soon as the title background starts to appear.
                    mShadowTop?.visibility = if (alpha == 0f) View.VISIBLE else View.GONE
                    FriendiumLog.verbose("$simpleClassName shadow visibility:${mShadowTop?.visibility}  alpha:$alpha")
                }

            }
        })
    }

    override fun initListeners() {
        callInfo = intent.getParcelableExtra(CallPrefKeys.callInfoKey)
        // A missing extra gives -1 for the two numeric values and 0 for the mode. These values go
        // to the presenter unchecked.
        callRecordId = intent.getIntExtra(CallPrefKeys.callPositionKey, -1)
        callPosition = intent.getIntExtra(CallPrefKeys.callUnreadCountKey, -1)
        sourceFrom = intent.getStringExtra(CallPrefKeys.roomSeqKey)
        callMode = intent.getIntExtra(CallPrefKeys.roomUserSeqKey, 0)
        // The presenter is created here rather than in initData, so it exists only once the extras
        // have been read.
        presenter = CallDetailPresenter(this)
        presenter?.bindCall(callInfo, sourceFrom, callMode, callRecordId, callPosition)
    }

    override fun onResume() {
        super.onResume()
        checkVoipState()
    }

    override fun onStart() {
        super.onStart()
        // The visibility flag is set before refreshIfPending, so the presenter sees the page as
        // visible when it decides whether to refresh.
        presenter?.isActivityVisible = true
        presenter?.refreshIfPending()
    }

    override fun onStop() {
        super.onStop()
        presenter?.isActivityVisible = false
    }

    /**
     * Only toggles views. The adapter keeps its own selection state, which callers clear
     * separately.
     */
    fun enterMultiMode() {
        FriendiumLog.verbose("$simpleClassName [enterMultiMode]")
        mImgTabClose?.visibility = View.VISIBLE
        mImgTabDelete?.visibility = View.VISIBLE
        mTabBgView?.visibility = View.VISIBLE
        mImgTitleRight?.visibility = View.GONE
        mImgBack?.visibility = View.GONE
        mTitleBgView?.visibility = View.GONE
        mTxtTitle?.visibility = View.GONE
    }

    fun exitMultiMode() {
        FriendiumLog.verbose("$simpleClassName [exitMultiMode]")
        mImgTabClose?.visibility = View.GONE
        mImgTabDelete?.visibility = View.GONE
        mTabBgView?.visibility = View.GONE
        mImgTitleRight?.visibility = View.VISIBLE
        mImgBack?.visibility = View.VISIBLE
        mTitleBgView?.visibility = View.VISIBLE
        mTxtTitle?.visibility = View.VISIBLE
    }

    /**
     * The adapter is asked to delete after exitMultiMode. This works because exitMultiMode changes
     * only visibility and leaves the adapter's selection intact for deleteSelectedCalls.
     */
    override fun onSyncSucceeded() {
        FriendiumLog.verbose("$simpleClassName [deleteCallListSucc]")
        runOnUiThread {
            dismissLoadingDialog()
            exitMultiMode()
            callAdapter?.deleteSelectedCalls()
        }
    }

    /**
     * On failure only the loading dialog closes. Multi-select mode and the selection stay, so the
     * user can retry.
     */
    override fun onSyncFailed() {
        runOnUiThread {
            dismissLoadingDialog()
        }
    }

    fun showLoadingDialog() {
        // The dialog is built once and reused. It is cancelable, so the user can dismiss it before
        // the sync result arrives.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this).apply {
                setCancelable(true)
                setTipText(resources.getString(R.string.group_list_updating))
            }
        }
        loadingDialog?.show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
    }

    /**
     * 检查当前通话状态，显示或隐藏通话浮悬窗
     */
    fun checkVoipState() {
        FriendiumLog.verbose("$simpleClassName [checkVoipState]");
        // The floating bar is shown when isRecordDisabled returns true and dismissed otherwise.
        // The permission check then runs on every resume, whatever that result.
        if (VoipUtils.isRecordDisabled()) {
            VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout)
        } else {
            VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout)
        }
        VoipUtils.checkPermissionAndCallAuto(this)
    }

    override fun showCallInfoList(list: List<CallInfo>?) {
        list?.let {
            // A null list is ignored. A non-null list replaces the adapter's whole content on the
            // UI thread.
            runOnUiThread(ShowCallsRunnable(it, this))
        }
    }

    override fun prependCallInfo(list: List<CallInfo>?) {
        FriendiumLog.verbose("$simpleClassName [addHeadCalls] list size:${list?.size}")
        list?.let {
            runOnUiThread {
                callAdapter?.prependCalls(list)
            }
        }
    }

    override fun appendCallInfo(list: List<CallInfo>?) {
        FriendiumLog.verbose("$simpleClassName [addFootCalls] list size:${list?.size}")
        list?.let {
            // Posted to the RecyclerView's queue, so the append runs after the scroll callback
            // that triggered onLoadMore rather than inside it. If the view is null, nothing is
            // appended.
            mRecyclerView?.post(Runnable {
                callAdapter?.appendCalls(list)
            })
        }
    }

    override fun showCallInfo(info: CallInfo?, unreadCount: Int, position: Int) {
        FriendiumLog.verbose("$simpleClassName [setViews]")
        callAdapter?.updateHeader(info, unreadCount, position)
        // More than one user marks a group call, which changes the title and hides the right-hand
        // chat button. Null users leave the current mode unchanged.
        info?.users?.let {
            if (it.size > 1) {
                isSingleCall = false
            }
        }
        mTxtTitle?.setText(if (isSingleCall) R.string.call_info_title else R.string.group_call_info_title)
        mImgTitleRight?.setImageResource(if (isSingleCall) R.drawable.action_chat_png else R.drawable.ic_group_members_svg)
        mImgTitleRight?.visibility = if (isSingleCall) View.VISIBLE else View.GONE
    }

    @OnClick(R.id.img_back)
    fun onClickBack() {
        // Back always opens the main route explicitly before finishing, rather than relying on the
        // task back stack.
        ARouter.getInstance().build("/cyvabex_frienduim/main").navigation()
        finish()
    }

    override fun onBackPressed() {
        var isSelected = false;
        // In select mode the first back press only leaves that mode and clears the selection. A
        // second press, or one outside select mode, navigates to the main screen.
        callAdapter?.let {
            if (it.isInSelectModel()) {
                exitMultiMode()
                it.clearSelection()
                isSelected = true;
            }
        }
        if (!isSelected) {
            onClickBack()
        }
    }

    /**
     * A failed update leaves the page the same way as the back button.
     */
    override fun onUpdateFailed() {
        onClickBack()
    }

    @OnClick(R.id.img_close)
    fun onClickCloseTab() {
        exitMultiMode()
        callAdapter?.clearSelection()
    }

    @OnClick(R.id.img_delete)
    fun onClickDelete() {
        // The confirmation dialog is built lazily once and reused. Confirming shows the loading
        // dialog and passes the adapter's selected calls, which may be null if the adapter is
        // missing, to the presenter.
        if (deleteDialog == null) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.delete_call_record)
            builder.setPositiveButton(R.string.delete, DialogInterface.OnClickListener { dialog, which ->
                showLoadingDialog()
                presenter?.syncCallInfoList(callAdapter?.getSelectedCalls())
            })
            builder.setNegativeButton(R.string.cancel, null)
            deleteDialog = builder.create()
        }
        deleteDialog?.show()
    }

    @OnClick(R.id.layout_voip)
    fun onClickVoip() {
        VoipUtils.showVoip()
    }

    @OnClick(R.id.img_title_right)
    fun onClickTitleRight() {
        // The button is hidden for group calls, and this guard also ignores clicks in that case.
        if (isSingleCall) {
            presenter?.openChat()
        }
    }

    override fun onCallConnected() {
        VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout)
    }

    override fun onCallEnded() {
        VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Presenter events are unregistered only on destroy, so callbacks can still arrive while
        // the activity is stopped. The onStart and onStop visibility flag covers that period.
        presenter?.unregisterEvents()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After any permission result the automatic call check runs again, whatever the request
        // code.
        VoipUtils.checkPermissionAndCallAuto(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FriendiumLog.verbose("$simpleClassName[onActivityResult] requestCode:$requestCode resultCode:$resultCode data:$data");
        // Canceled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            1018 -> {
                // Request 1018 needs both the selected users and the action extra. If either is
                // missing, or the user list is empty, the result is dropped without starting a
                // call.
                if (data == null
                        || !data.hasExtra("select_user_cache")
                        || !data.hasExtra("select_action")) {
                    FriendiumLog.verbose("$simpleClassName" + "data is null or has not special extra...")
                    return
                }

                var userCaches = data.getParcelableArrayListExtra<UserCache>("select_user_cache")
                if (userCaches == null || userCaches.size == 0) {
                    FriendiumLog.verbose("$simpleClassName userCaches is null or empty...")
                    return
                }
                // The action defaults to 101 when absent, so the last argument to startCall is
                // true only for 101 or a missing value.
                var actionType = data.getIntExtra("select_action", 101)
                VoipUtils.startCall(this, userCaches, actionType == 101)
            }
        }
    }

    /**
     * Holds a strong reference to the activity and the list until it runs on the UI thread.
     */
    private class ShowCallsRunnable : Runnable {

        private var list: List<CallInfo>? = null
        private var activity: CallDetailActivity? = null

        constructor(list: List<CallInfo>?, act: CallDetailActivity) {
            this.list = list
            this.activity = act
        }

        override fun run() {
            // The list is non-null here because showCallInfoList builds this runnable only inside
            // list?.let.
            activity?.callAdapter?.setCallInfos(list!!)
        }
    }
}
