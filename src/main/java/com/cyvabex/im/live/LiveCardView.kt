/*
 * Shows a live-room card as horizontal pages inside a scroll view, with a page indicator pinned to
 * its lower end corner. Up to three panels (before-live, main live and seat request) are added to
 * and removed from one LinearLayout row, and the indicator is recomputed from that row's child
 * count and the scroll offset. Nearly all changes are driven by EventBus handlers, which register
 * in the constructor and unregister in destroy. Most handlers filter by mGroupId, so init should
 * run before events for a group arrive. Page switches scroll by one screen width over 400 ms and
 * remove the old panel after the same 400 ms delay.
 */
package com.cyvabex.im.live

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.group.ids.GroupIdHolders.GroupAnchorChangeEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.library.pay.ui.gift.bean.Gift
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.event.EventParams.ClearEvent
import com.cyvabex.im.live.signal.LiveGroupEvents
import com.cyvabex.im.live.applylist.EndCallDialog
import com.cyvabex.im.live.applylist.LiveEndDialog
import com.cyvabex.im.live.view.LiveBeforeView
import com.cyvabex.im.live.view.LiveMainView
import com.cyvabex.im.live.view.LiveRequestView
import com.cyvabex.im.live.widget.FDHorizontalScrollView
import com.cyvabex.im.live.widget.FDIndicatorView
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.VoipPhoneStateManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the LiveRoomHost for its panels: each panel receives this card through setCardView and
 * can read activity and groupId from it.
 */
class LiveCardView : RelativeLayout, LiveRoomHost {
    val TAG = "[LiveCardView] "
    /**
     * Converted from 234 dp to pixels once at construction; this is the fixed height of the paged
     * row.
     */
    val CONTENT_HEIGHT = DisplayUtils.dpToPxDefault(234F)
    /**
     * A literal id rather than a generated one, so it must not clash with any other child of this
     * layout or the indicator's ALIGN_BOTTOM rule would resolve to the wrong view.
     */
    val ID_SCROLL = 291
    var mActivity: Activity? = null
    /**
     * Read once at construction. Every page is this wide, so the second page starts at x =
     * mScreenWidth, which the scroll calls below target.
     */
    var mScreenWidth = DisplayUtils.getRealScreenSize(context).x
    var mScrollView: FDHorizontalScrollView
    var mParentLayout: LinearLayout
    /**
     * Null means the panel is not in the row. clearView resets all three, and the next add* call
     * then builds a fresh instance.
     */
    var mBeforeView: LiveBeforeView? = null
    var mMainView: LiveMainView? = null
    var mRequestView: LiveRequestView? = null
    var mGroupId: Long = 0
    /**
     * Declared nullable, but the constructor always assigns it.
     */
    var mIndicatorView: FDIndicatorView?
    private var mCurrentVisitor: Boolean = false
    /**
     * Kept so that toggleCardAnimation can ignore a call while a previous toggle is still running.
     */
    var mToggleAnimation: ValueAnimator? = null
    /**
     * Created on the first GroupRef event for this group and reused afterwards; destroy releases
     * it.
     */
    var mShareDialog: ShareDialog? = null
    /**
     * Replaced on each showEndDialog call unless the current one is still showing.
     */
    var mEndDialog: LiveEndDialog? = null

    /**
     * Builds the view tree in code. The scroll view is added first and the indicator second, so
     * the indicator draws above the pages.
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(
            context,
            attributeSet) {
        mScrollView =
                FDHorizontalScrollView(context, null).apply {
                    isHorizontalScrollBarEnabled = false
                    // The indicator is aligned to the bottom of this id, so the scroll view needs
                    // it before indicatorParams is applied.
                    id = ID_SCROLL
                }
        addView(mScrollView)
        mParentLayout =
                LinearLayout(context, null).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    orientation = LinearLayout.HORIZONTAL
                }
        // Gives the row a fixed CONTENT_HEIGHT, so every page added later gets the same height.
        val scrollParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTENT_HEIGHT)
        mScrollView.addView(mParentLayout, scrollParams)

        mIndicatorView = FDIndicatorView(context, null)
        val indicatorParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The indicator sits at the end edge and at the bottom of the scroll view. The 22 dp
        // bottom margin plus the 22 dp bottom padding set below lift its content 44 dp above the
        // scroll view's bottom.
        indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        indicatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_SCROLL)
        indicatorParams.marginEnd = DisplayUtils.dpToPxDefault(16F)
        indicatorParams.bottomMargin = DisplayUtils.dpToPxDefault(22F)
        mIndicatorView?.let {
            it.setPadding(0, 0, 0, DisplayUtils.dpToPxDefault(22F))
        }
        addView(mIndicatorView, indicatorParams)
        // Recomputes the indicator whenever the scroll view reports a selected page.
        mScrollView.mPageChangeListener =
                object : FDHorizontalScrollView.OnPageChangeListener {
                    override fun onPageSelected(i: Int) {
                        updateIndicator()
                    }
                }
        // The card stays hidden until an event, or toggleCardAnimation, makes it visible.
        setCardShow(false)
        // Registered from construction onward. destroy must be called, or the bus keeps a
        // reference to this view and keeps delivering events to it.
        EventBus.getDefault().register(this)
    }

    /**
     * Only stores the flag. It takes effect at the next addBeforeView or seat request.
     */
    fun setCurrentVisitor(currentVisitor: Boolean) {
        mCurrentVisitor = currentVisitor
    }

    /**
     * Stores the activity and group id that the event filters and LiveRoomHost use, and routes the
     * activity's volume keys to the music stream.
     */
    fun init(activity: Activity, groupId: Long) {
        VoipLog.log("$TAG [init] groupId:$groupId")
        mActivity = activity
        mActivity?.volumeControlStream = AudioManager.STREAM_MUSIC
        mGroupId = groupId

        // The phone state manager is initialized 500 ms later on this view's message queue, using
        // the activity passed in rather than mActivity.
        postDelayed({
            VoipPhoneStateManager.init(activity, false, false)
        }, 500)
    }

    /**
     * Slides and fades the card in or out. When no live is running and no before view exists,
     * addBeforeView runs first and sets visibility itself, and shouldShow then follows the result
     * of that call. Otherwise the current state is flipped: GONE shows the card and anything else
     * hides it.
     */
    fun toggleCardAnimation() {
        if (mToggleAnimation?.isRunning == true) {
            return
        }
        var shouldShow = if (!LiveBusinessManager.isLiving && mBeforeView == null) {
            addBeforeView()
            visibility == View.VISIBLE
        } else {
            visibility == View.GONE
        }

        // The animator runs from 0 to a third of the current height. For a height of 900 px,
        // showing moves translationY from -300 to 0 while alpha goes from 0 to 1, and hiding does
        // the reverse. With a height of 0 only alpha changes.
        var distance = height / 3
        mToggleAnimation = ValueAnimator.ofInt(distance)
        mToggleAnimation?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                translationY = -(if (shouldShow) {
                    distance - animator.animatedValue as Int
                } else {
                    animator.animatedValue as Int
                }).toFloat()
                alpha = if (shouldShow) {
                    animator.animatedFraction
                } else {
                    1 - animator.animatedFraction
                }
            }
        })
        // The card is set to GONE only after a hide animation ends, so the fade-out stays visible
        // while it runs.
        mToggleAnimation?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                visibility = if (shouldShow) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
        })
        // The card must be visible before the show animation starts, or the fade-in would not be
        // drawn.
        if (shouldShow) {
            visibility = View.VISIBLE
        }
        mToggleAnimation?.start()
    }

    /**
     * Adds price × count to the coin total, for example 10 × 3 = 30. It then refreshes the main
     * view's anchor profit using the room's lastEventTime.
     */
    fun updateProfit(gift: Gift, count: Int) {
        VoipLog.log(TAG + " [updateProfit] count:$count gift:" + gift.price)
        var price = gift.price * count
        LiveBusinessManager.updateCoins(price)

        LiveBusinessManager.liveInfo?.let { roomInfo ->
            mMainView?.updateAnchorProfit(roomInfo.lastEventTime)
        }
    }

    /**
     * Does nothing when no activity is set or the activity is finishing. The order of checks is
     * the audio permission first (which prompts by itself), then a refusal while a VoIP call is
     * active, and finally a confirmation dialog. Only the dialog's positive button marks the
     * before view as processing and starts the anchor's live.
     */
    override fun startLive() {
        activity?.let { activity ->
            if (activity.isFinishing) {
                return
            }
            if (checkAudioPermission()) {
                if (VoipBusinessManager.isInCall) {
                    AlertDialog.Builder(activity)
                            .setMessage(R.string.in_call_cannot_join_live_toast)
                            .setPositiveButton(R.string.ok_button, null)
                            .create()
                            .show()
                    return
                }
                AlertDialog.Builder(activity)
                        .setMessage(R.string.after_live_starts_toast)
                        .setPositiveButton(R.string.go_live_btn, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                mBeforeView?.showProcessing()
                                LiveBusinessManager.startAnchorLive()
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show()
            } else {
                VoipLog.log("$TAG [startLive] anchor has no audio permission !!!")
            }
        }
    }

    /**
     * Returns false at once when the permission is missing, after showing a dialog. Confirming
     * that dialog without the permission triggers a request, but the caller is not resumed, so the
     * user must start the action again. The same code 4 is passed to the check, to the dialog type
     * and to the request.
     */
    private fun checkAudioPermission(): Boolean {
        if (!PermissionHelper.checkPermission(
                        activity, 4, true)) {
            PermissionHelper.showPermissionDialog(
                    activity, PermissionHelper.getPermissionDialogType(
                    4
            ), object : PermissionHelper.PermissionCallback() {
                override fun onConfirm(have: Boolean) {
                    if (!have) {
                        PermissionHelper.requestPermission(activity, 4)
                    }
                }

                override fun onCancel() {
                }
            }
            )
            return false
        }
        return true
    }

    /**
     * Backed by the fields that init sets: null and 0 until then.
     */
    override val activity: Activity?
        get() = mActivity

    override val groupId: Long
        get() = mGroupId

    private fun setCardShow(isCardShow: Boolean) {
        visibility = if (isCardShow) View.VISIBLE else View.GONE
    }

    /**
     * The index can only be 0 or 1. Any positive scrollX counts as page 1, so a third page at x =
     * 2 × mScreenWidth also reports 1.
     */
    private fun updateIndicator() {
        FriendiumLog.verbose(TAG + " [updateIndicator] view count:" + mParentLayout.childCount)
        val currentIndex = if (mScrollView.scrollX > 0) 1 else 0

        mIndicatorView?.setViewCount(mParentLayout.childCount, currentIndex)
    }

    /**
     * Visibility is decided in order: a visitor sees the card; liveState 1 shows it; liveState
     * other than 2 with a role other than 0 hides it; any other case shows it. For example, a
     * non-visitor with liveState 0 and role 1 gets GONE. This runs even when the panel already
     * exists, in which case the panel is only refreshed.
     */
    private fun addBeforeView() {
        if (!isLiveGroup()) {
            FriendiumLog.verbose(TAG + " [addBeforeView] it is a normal group, groupId:" + mGroupId)
            return
        }
        // 是访客
        visibility = if (mCurrentVisitor) {
            View.VISIBLE
        } else if (LiveBusinessManager.liveState == 1) {
            View.VISIBLE
        } else if (LiveBusinessManager.liveState != 2 &&
                LiveBusinessManager.currentLiveRoleInGroup != 0) {
            View.GONE
        } else {
            View.VISIBLE
        }
        VoipLog.log("$TAG [addBeforeView] visibility:$visibility mBeforeView:$mBeforeView")
        if (mBeforeView != null) {
            mBeforeView!!.refresh()
            return
        }

        // A new before view is appended at the end of the row, one screen wide.
        mBeforeView = LiveBeforeView(context, null).apply {
            setCardView(this@LiveCardView)
        }
        val lparams = LinearLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        mParentLayout.addView(mBeforeView, lparams)
        updateIndicator()
    }

    /**
     * Relies only on the cached group info. A group that is not cached counts as not live, so
     * every add* method returns without doing anything.
     */
    private fun isLiveGroup(): Boolean {
        GroupCacheManager.getCachedGroupInfo(mGroupId)?.apply {
            return groupType != 0
        }
        return false
    }

    /**
     * Shows the card even when the main view already exists. Only a newly created main view resets
     * translationY and alpha, which undoes a hidden state left by toggleCardAnimation. The
     * indicator is left to the callers' delayed updates.
     */
    private fun addMainView() {
        if (!isLiveGroup()) {
            FriendiumLog.verbose(TAG + " [addMainView] it is a normal group, groupId:" + mGroupId)
            return
        }

        VoipLog.log(TAG + " [addMainView] mMainView:" + mMainView)
        setCardShow(true)
        if (mMainView != null) {
            return
        }
        mMainView =
                LiveMainView(this.context, null).apply {
                    setCardView(this@LiveCardView)
                }
        val lparams = LinearLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        mParentLayout.addView(mMainView, lparams)
        translationY = 0F
        alpha = 1F
    }

    /**
     * Unlike addMainView, this recomputes the indicator even when the request view already exists.
     */
    private fun addRequestView() {
        if (!isLiveGroup()) {
            FriendiumLog.verbose(TAG + " [addRequestView] it is a normal group, groupId:" + mGroupId)
            return
        }

        VoipLog.log(TAG + " [addRequestView]")
        setCardShow(true)
        if (mRequestView == null) {
            mRequestView =
                    LiveRequestView(this.context, null)
            val lparams = LinearLayout.LayoutParams(mScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT)
            mParentLayout.addView(mRequestView, lparams)
            mRequestView?.setCardView(this@LiveCardView)
        }
        updateIndicator()
    }

    /**
     * Scrolls back to the first page over 400 ms and removes the request view only after the same
     * delay, so the page does not vanish while the scroll is still moving.
     */
    private fun removeRequestView() {
        VoipLog.log("$TAG [removeRequestView]")
        mScrollView.animateScrollTo(0, 0, 400)
        postDelayed({
            mParentLayout.removeView(mRequestView)
            mRequestView = null
            updateIndicator()
        }, 400)
    }

    /**
     * Drops every panel and nulls all three fields. Dialogs and visibility are left as they are.
     */
    private fun clearView() {
        VoipLog.log("$TAG [clearView]")
        mParentLayout.removeAllViews()
        mBeforeView = null
        mMainView = null
        mRequestView = null

        updateIndicator()
    }

    /**
     * Ignores the event when the group id is null or belongs to another group. Otherwise it shows
     * or refreshes the before view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.NullableGroupId?) {
        VoipLog.log("$TAG [onEvent] [ShowLiveBeforeEvent]")
        event?.let {
            if (it.groupId == null || it.groupId != mGroupId) {
                return
            }
            addBeforeView()
        }
    }

    /**
     * For a group that is not live, every panel is removed and the card is hidden. Live groups
     * cause no change here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveGroupState?) {
        VoipLog.log("$TAG [onEvent] [LiveGroupEvent] isLiveGroup:${event?.isLiveGroup}")
        event?.let {
            //如果当前是非live group, 直接把View放入缓存中
            if (!it.isLiveGroup) {
                clearView()
                visibility = View.GONE
            }
        }
    }

    /**
     * Reacts only when isStart is true. If a visible before view exists, the row scrolls to the
     * second page, and 400 ms later the before view is hidden and removed. The field keeps its
     * reference, so later addBeforeView calls refresh that instance instead of adding it back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveStateChange?) {
        VoipLog.log("$TAG [onEvent] [ShowLiveEvent]")
        event?.let {
            if (!it.isStart) {
                return
            }
            addMainView()
            if (mBeforeView != null && mBeforeView?.visibility == View.VISIBLE) {
                mScrollView.animateScrollTo(mScreenWidth, 0, 400)
                mScrollView.postDelayed({
                    mBeforeView?.visibility = View.GONE
                    mParentLayout.removeView(mBeforeView)
                    updateIndicator()
                }, 400)
            }
        }
    }

    /**
     * Runs without a group or null check. It ensures the main view exists, scrolls to the second
     * page and, after 400 ms, stops the before view's progress animation and hides and removes
     * that view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveEndEvent?) {
        FriendiumLog.verbose("$TAG [onEvent] [AnchorStartLiveEvent]")
        addMainView()
        mScrollView.animateScrollTo(mScreenWidth, 0, 400)
        mScrollView.postDelayed({
            mBeforeView?.stopProgressAnimation()

            mBeforeView?.visibility = View.GONE
            mParentLayout.removeView(mBeforeView)
            updateIndicator()
        }, 400)
    }

    /**
     * Only for this group and only when an activity is set. The share dialog is created once and
     * reused for each invite.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.GroupRef?) {
        FriendiumLog.verbose("$TAG [onEvent] [AnchorPublishSuccEvent]")
        event?.let {
            if (it.groupId != mGroupId) {
                return
            }
            val activity = this.activity ?: return
            if (mShareDialog == null) {
                mShareDialog = ShareDialog(activity)
            }
            LiveUtils.shareGroupInvite(mShareDialog!!, mGroupId, activity)
        }
    }

    /**
     * Seat id 0 refreshes the anchor info; any other seat id refreshes that guest seat.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatIdHolder?) {
        VoipLog.log("$TAG [onEvent] [UserInfoUpdate] seatId:${event?.seatId}")
        event?.let {
            if (it.seatId == 0) {
                mMainView?.updateAnchorInfo()
            } else {
                mMainView?.updateGuestInfo(it.seatId)
            }
        }
    }

    /**
     * Adds the request view, or refreshes the indicator if it already exists, then scrolls to x =
     * mScreenWidth. That is the second page, whichever panel sits there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatJoinEvent?) {
        VoipLog.log("$TAG [onEvent] [GuestApply]")
        addRequestView()
        mScrollView.animateScrollTo(mScreenWidth, 0, 400)
    }

    /**
     * The guards run in order: visitors get a toast, a missing audio permission prompts and stops,
     * and an active VoIP call shows a dialog. Only after all three pass is the seat request sent
     * for it.seatId.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatIndexHolder?) {
        VoipLog.log("$TAG [onEvent] [LivePermission]")
        event?.let {
            //访客没有资格连麦，弹toast
            if (mCurrentVisitor) {
                VoipLog.log("$TAG [onEvent] [LivePermission] currentUserIs visitor, cannot be a guester")
                ToastUtils.showShortToast(R.string.plz_join_group)
                return
            }
            if (!checkAudioPermission()) {
                VoipLog.log("$TAG [onEvent] [LivePermission] guest has no audio permission !!!")
                return
            }
            if (VoipBusinessManager.isInCall) {
                VoipLog.log("$TAG [onEvent] [LivePermission] guest is on voip !!!")
                AlertDialog.Builder(activity)
                    .setMessage(R.string.in_call_cannot_join_live_toast)
                    .setPositiveButton(R.string.ok_button, null)
                    .create()
                    .show()
                return
            }
            LiveBusinessManager.startGuestLiveRequest(it.seatId)
        }
    }

    /**
     * Refreshes the anchor profit from the room's lastEventTime, as updateProfit does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatLeaveEvent?) {
        VoipLog.log("$TAG [onEvent] [AnchorProfit]")
        LiveBusinessManager.liveInfo?.let { roomInfo ->
            mMainView?.updateAnchorProfit(roomInfo.lastEventTime)
        }
    }

    /**
     * The request view is always removed, and the dialog appears only when the request was
     * rejected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.RejectFlag?) {
        VoipLog.log("$TAG [onEvent] [GuestApplyCancel] isReject:${event?.isReject}")
        event?.let {
            removeRequestView()
            if (it.isReject) {
                AlertDialog.Builder(activity)
                        .setMessage(R.string.host_decline_request_toast)
                        .setPositiveButton(R.string.tip_OK_button, null)
                        .create()
                        .show()
            }
        }
    }

    /**
     * Refreshes role-dependent state in both panels that exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.MuteEvent?) {
        VoipLog.log("$TAG [onEvent] [UserRoleChange]")
        mBeforeView?.refresh()
        mMainView?.updateCurrentRole()
    }

    /**
     * Refreshes the main view's apply list, if that view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.MicOffEvent?) {
        event?.let {
            mMainView?.updateApplyList()
        }
    }

    /**
     * Toggles mute on the main view, if that view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveStartEvent?) {
        event?.let {
            mMainView?.toggleMute()
        }
    }

    /**
     * Updates the single apply entry for applyId with the success flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.ApplyResult?) {
        FriendiumLog.verbose("$TAG [onEvent] [AnchorAckApplyResult] succ:${event?.succ} uid:${event?.applyId}")
        event?.let {
            mMainView?.updateApplyItem(it.succ, it.applyId)
        }
    }

    /**
     * Loads the operator's user info asynchronously. The message uses the self text when the
     * operator is the current user and otherwise formats in the operator's display name. The
     * dialog is posted to this view's thread, whatever thread the callback uses. If no user info
     * is returned, nothing is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.OperatorHolder?) {
        VoipLog.log("$TAG [onEvent] [LiveEndByClickOut] show dialog ")
        event?.let {
            UserCacheManager.loadAsync(it.operatorId, object : UserCacheManager.LoadCallback {
                override fun onResult(cache: UserCache?, uid: Long) {
                    cache?.apply {
                        val msg: String = if (it.operatorId == AccountManager3.getInstance().uuid) {
                            this@LiveCardView.resources.getString(R.string.you_ended_join_live_toast)
                        } else {
                            String.format(this@LiveCardView.resources.getString(R.string.ended_join_live_toast), displayName)
                        }
                        this@LiveCardView.post {
                            AlertDialog.Builder(this@LiveCardView.activity)
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.tip_OK_button, null)
                                    .create()
                                    .show()
                        }
                    }
                }
            })
        }
    }

    /**
     * Needs an activity. The hangup listener reuses the event's isAnchor, bySelf and seatId values
     * when the user confirms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatChange?) {
        VoipLog.log("$TAG [onEvent] [GuestOrAnchorHangup] activity:${activity}")
        event?.let {
            val act = activity ?: return
            EndCallDialog.EndCallBuilder(act)
                    .setState(it.isAnchor, it.bySelf)
                    .setHangupListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            LiveBusinessManager.handleAnchorOrGuestEndLive(it.isAnchor, it.bySelf, it.seatId)
                        }
                    })
                    .build().show()
        }
    }

    /**
     * Updates the voice indicator of one seat in the main view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.SeatVoice?) {
        event?.let {
            mMainView?.updateVoice(it.seatId, it.hasVoice)
        }
    }

    /**
     * Updates the live duration in the main view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveTimeHolder?) {
        event?.let {
            mMainView?.updateLiveTime(it.liveTime)
        }
    }

    /**
     * 直播结束，展示直播结束界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.LiveProfit?) {
        // Handles this group only and only while a live is running. needShowEndTip is true only
        // when the current user is the anchor and someone else ended the live. For example, anchor
        // 5 ended by operator 9 gives true, while a viewer always gets false. autoClose is true
        // for every role except the anchor.
        VoipLog.log("$TAG [onEvent] [LiveEnd] show dialog and reset, eventGroupId:${event?.groupId} currentGroupId:$mGroupId")
        event?.let {
            if (it.groupId != mGroupId) {
                return
            }

            if (!LiveBusinessManager.isLiving) {
                return
            }

            LiveBusinessManager.liveInfo?.let { liveRoom ->
                liveRoom.anchor?.let { anchor ->
                    val anchorUid = anchor.uid
                    val needShowEndTip: Boolean
                    if (anchorUid != AccountManager3.getInstance().uuid) {
                        needShowEndTip = false
                    } else {
                        needShowEndTip = anchorUid != it.operatorId
                    }
                    val autoClose = LiveBusinessManager.currentRoleInGroup != LiveBusinessManager.ROLE_ANCHOR
                    VoipLog.log("$TAG [onEvent] [LiveEnd] uid:$anchorUid  needShowEndTip:$needShowEndTip ")
                    if (needShowEndTip) {
                        // In this branch, resetLive runs only after the operator's info loads. If
                        // the result is null, neither the dialog nor the reset happens.
                        UserCacheManager.loadAsync(it.operatorId, object : UserCacheManager.LoadCallback {
                            override fun onResult(cache: UserCache?, uid: Long) {
                                cache?.let { userCache ->
                                    showEndDialog(anchorUid, needShowEndTip, autoClose, userCache.displayName, it.liveTime, it.profit)
                                    LiveBusinessManager.resetLive(mGroupId)
                                }
                            }
                        })
                    } else {
                        showEndDialog(anchorUid, false, autoClose, "", it.liveTime, it.profit)
                        LiveBusinessManager.resetLive(mGroupId)
                    }
                }
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.TransferProgressEvent?) {
        // Fields are used as they stand: taskId is matched against the group id, timestamp against
        // the current user's uuid, and progress against 1. Live is initialized only when the event
        // is for this group, does not come from the current user, and progress is not 1.
        VoipLog.log("$TAG [onEvent] [LivePrepareEvent] type:${event?.progress} anchorUid:${event?.timestamp} eventGroupId:${event?.taskId} currentGroupId:$mGroupId")
        event?.let {
            if (it.taskId != mGroupId) {
                return
            }
            if (it.timestamp == AccountManager3.getInstance().uuid) {
                return
            }
            if (it.progress == 1) {
                return
            }
            LiveBusinessManager.initLive(it.taskId, LiveBusinessManager.groupHashCode)
        }
    }

    /**
     * 直播结束，结束界面在这展示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.FriendActionEvent?) {
        // fromId is matched against the group id. Only a not-accepted event during a running live,
        // received by a user who is not the anchor, shows an auto-closing end dialog for toId with
        // zero time and coins and then resets the live. The anchor gets nothing from this handler.
        VoipLog.log("$TAG [onEvent] [LiveStartEndEvent] isStart:${event?.accepted} uid:${event?.toId} eventGroupId:${event?.fromId} currentGroupId:$mGroupId")
        event?.let {
            if (it.fromId != mGroupId) {
                return
            }
            if (!it.accepted) {
                if (!LiveBusinessManager.isLiving) {
                    return
                }
                val liveGroupRole = LiveBusinessManager.currentRoleInGroup
                if (liveGroupRole != LiveBusinessManager.ROLE_ANCHOR) {
                    showEndDialog(it.toId, false, true, "", 0, 0)
                    LiveBusinessManager.resetLive(mGroupId)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.ReadStateEvent?) {
        VoipLog.log("$TAG [onEvent] [LiveGuestEnterAndLeaveEvent] uid:${event?.messageId} seatId:${event?.state} enter live:${event?.isRead} eventGroupId:${event?.chatId} currentGroupId:$mGroupId")
        // Forwards messageId, state and isRead unchanged for this group only.
        event ?: return
        if (event.chatId != mGroupId) {
            return
        }
        LiveBusinessManager.handleGuestEnterOrLeave(event.messageId, event.state, event.isRead)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GroupAnchorChangeEvent?) {
        VoipLog.log("$TAG [onEvent] [GroupAnchorChange]")
        // Only an anchor change in this group triggers the role re-check.
        event ?: return
        if (event.groupId != mGroupId) {
            return
        }
        //判断当前用户身份是否发生变化
        LiveBusinessManager.checkCurrentUserRole()
    }

    /**
     * 展示直播结束界面
     */
    private fun showEndDialog(uid: Long, needShowEndTip: Boolean, autoClose: Boolean, operatorName: String, time: Long, coins: Long) {
        // Returns if an end dialog is still showing. Otherwise a new dialog is created and a
        // ClearEvent is posted at once, but binding waits 200 ms and is skipped if the activity is
        // gone or finishing. groupType 3 sets isDirectLiveEnd, and autoClose starts the dialog's
        // countdown.
        FriendiumLog.verbose("$TAG [showEndDialog] uid:$uid needShowEndTip:$needShowEndTip autoClose:$autoClose operatorName:$operatorName time:$time conis:$coins")
        if (mEndDialog?.isShowing == true) {
            return
        }

        mEndDialog = LiveEndDialog(mActivity)
        EventBus.getDefault().post(ClearEvent())

        postDelayed({
            if (mActivity != null) {
                if (!mActivity!!.isFinishing) {
                    var isDirectLiveEnd = false
                    GroupCacheManager.getCachedGroupInfo(mGroupId)?.let {
                        if (it.groupType == 3) {
                            isDirectLiveEnd = true
                        }
                    }
                    mEndDialog?.bindLiveEnd(UserCacheManager.getCached(uid), needShowEndTip, operatorName, time, coins, isDirectLiveEnd)
                    if (autoClose) {
                        mEndDialog?.startCountdown()
                    }
                }
            }
        }, 200L)
    }

    /**
     * Removes every panel but leaves the card's visibility unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.KickEvent?) {
        clearView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LiveGroupEvents.GroupIdHolder?) {
        VoipLog.log("$TAG [onEvent] [LiveCloseStateForVisitor] isCurrentVisitor:$mCurrentVisitor")
        event?.apply {
            if (groupId != mGroupId) {
                return
            }
        }
    }

    /**
     * Must be called when the host is torn down. It stops event delivery, releases the share
     * dialog owned here, and asks the panels to release or dismiss the dialogs they hold.
     */
    fun destroy() {
        FriendiumLog.verbose("$TAG [onDestory] cardView:$this")
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        mShareDialog?.release()
        mShareDialog = null

        mBeforeView?.releaseShareDialog()

        mMainView?.dismissShareDialog()
    }
}
