/*
 * Builds the pre-broadcast screen of a live room in code, choosing its children from
 * LiveBusinessManager's liveState and currentLiveRoleInGroup. initView picks one of two layouts.
 * The first is centred tips text (loading, sync failure with a retry label, or no-broadcast text).
 * The second is the start layout: a background image, a start button with microphone and spinner
 * overlays, and a share button. applyTheme then colours whatever was built. The host must be
 * passed in through setCardView before the start, retry or share taps do anything, since each
 * reaches it through mCardView. refresh rebuilds everything from the current manager state, and
 * showProcessing switches the start layout into its waiting look.
 */
package com.cyvabex.im.live.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cyvabex.im.R
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.live.LiveRoomHost
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

/**
 * @desc: 开播前预览页
 */
class LiveBeforeView constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    val TAG = "[LiveBeforeView]"

    // 这里控制了 未开始页面的图标整体向上移动的高度
    var SHADOW_HEIGHT = DisplayUtils.dpToPxDefault(60f)

    var mCardView: LiveRoomHost? = null

    var mStartView: ImageView? = null
    var mTxtTipsGoLive: TextView? = null
    var mTxtTipsNoLive: TextView? = null
    var mTxtRetry: TextView? = null
    var mProgressRetry: ProgressBar? = null
    var mMicroView: ImageView? = null
    var mProgress: ImageView? = null
    var mShareView: ImageView? = null
    var mBgAnchorView: ImageView? = null

    /**
     * Sibling ids used as anchors for RelativeLayout rules, so they must stay distinct from each
     * other within this layout.
     */
    var ID_UNDER_BG = 1
    var ID_START_VIEW = 2
    var ID_TXT_TIPS = 3
    // 分享搞
    var mShareDialog: ShareDialog? = null

    init {
        initView()
        applyTheme()
    }

    private fun initView() {
        VoipLog.log("$TAG [initView] liveState:${LiveBusinessManager.liveState} " +
                "currentRoleInGroup:${LiveBusinessManager.currentLiveRoleInGroup}")
        // Any liveState other than 0, 1, 2 or 7, or state 0/7 with a role other than 0, 1 or 2,
        // adds no children at all.
        when (LiveBusinessManager.liveState) {
            1 -> {
                addTipsView(resources.getString(R.string.loading), false, true)
                return
            }
            2 -> {
                var tips = resources.getString(R.string.sync_failed)
                addTipsView(tips, true, false)
                return
            }

            // 其他角色都显示 暂无主播
            0, 7 -> {
                when (LiveBusinessManager.currentLiveRoleInGroup) {
                    // 主播
                    0 -> {
                        addAnchorView()
                    }
                    1, 2 -> {
                        var tips = resources.getString(R.string.no_one_start_live)
                        addTipsView(tips, false, false)
                    }
                }
            }
        }
    }

    /**
     * The text fills the whole view, centred. With showRetry a bold retry label is centred over
     * it, and with showProgress an 18dp spinner is centred there too. For example, liveState 1
     * passes (false, true) and gets text plus spinner, while liveState 2 passes (true, false) and
     * gets text plus retry label.
     */
    private fun addTipsView(tips: String, showRetry: Boolean, showProgress: Boolean) {
        VoipLog.log("$TAG [addAnchorView] tips:$tips showRetry:$showRetry  showProgress:$showProgress")
        mTxtTipsNoLive = FontTextView(context)
        mTxtTipsNoLive?.textSize = 14f
        mTxtTipsNoLive?.gravity = Gravity.CENTER
        mTxtTipsNoLive?.setTextColor(Color.parseColor("#A4A4A4"))
        mTxtTipsNoLive?.setPadding(0, 0, 0, SHADOW_HEIGHT)
        mTxtTipsNoLive?.id = ID_TXT_TIPS
        mTxtTipsNoLive?.text = tips
        var params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(mTxtTipsNoLive, params)
        if (showRetry) {
            mTxtRetry = FontTextView(context)
            mTxtRetry?.textSize = 14f
            mTxtRetry?.gravity = Gravity.CENTER
            mTxtRetry?.setTextColor(Color.parseColor("#0067A5"))
            mTxtRetry?.setText(R.string.retry_btn)
            mTxtRetry?.typeface = Typeface.DEFAULT_BOLD
            var padding = DisplayUtils.dpToPxDefault(10f)
            mTxtRetry?.setPadding(padding, padding, padding, padding)
            params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            params.addRule(CENTER_IN_PARENT)
            addView(mTxtRetry, params)
            // A tap hides the label, shows mProgressRetry if one exists, and asks
            // LiveBusinessManager to initialise the live for the host's group; without a host
            // nothing is requested.
            mTxtRetry?.setOnClickListener {
                mProgressRetry?.visibility = View.VISIBLE
                mTxtRetry?.visibility = View.GONE
                mCardView?.let {
                    var groupId = it.groupId
                    LiveBusinessManager.initLive(groupId, LiveBusinessManager.groupHashCode)
                }
            }
        }
        if (showProgress) {
            mProgressRetry = ProgressBar(context)
            params = LayoutParams(DisplayUtils.dpToPxDefault(18f), DisplayUtils.dpToPxDefault(18f))
            params.addRule(CENTER_IN_PARENT)
            addView(mProgressRetry, params)
        }
    }

    /**
     * Children are added in drawing order, so later ones paint over earlier ones: background,
     * bottom icon and caption, start button, then microphone and spinner stacked over it.
     */
    private fun addAnchorView() {
        VoipLog.log("$TAG [addAnchorView]")
        mBgAnchorView = ImageView(context)
        var params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.addRule(CENTER_IN_PARENT)
        mBgAnchorView?.scaleType = ImageView.ScaleType.CENTER_CROP
        mBgAnchorView?.setImageResource(R.drawable.live_before_bg_anchor_white)
        addView(mBgAnchorView, params)
        var underView = ImageView(context)
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_PARENT_BOTTOM)
        params.addRule(CENTER_HORIZONTAL)
        params.bottomMargin = SHADOW_HEIGHT
        underView.setImageResource(R.drawable.live_before_icon_bottom)
        underView.id = ID_UNDER_BG
        addView(underView, params)

        mTxtTipsGoLive = FontTextView(context)
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_HORIZONTAL)
        // Aligning to the bottom icon's top with a 10dp margin puts the caption inside the icon's
        // area rather than below it.
        params.addRule(ALIGN_TOP, underView.id)
        params.topMargin = DisplayUtils.dpToPxDefault(10f)
        mTxtTipsGoLive?.textSize = 14f
        mTxtTipsGoLive?.setText(R.string.go_live_sheet)
        addView(mTxtTipsGoLive, params)

        mStartView = ImageView(context)
        mStartView?.id = ID_START_VIEW
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_HORIZONTAL)
        // With no vertical anchor rule, the start button sits at the top of the view, pushed down
        // by this 42dp margin.
        params.topMargin = DisplayUtils.dpToPxDefault(42f)
        mStartView?.setImageResource(R.drawable.live_before_icon_center)
        addView(mStartView, params)
        mStartView?.setOnClickListener {
            mCardView?.startLive()
        }

        mMicroView = ImageView(context)
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // Matching the start button's top and bottom and centring horizontally stacks the
        // microphone exactly over it.
        params.addRule(ALIGN_TOP, ID_START_VIEW)
        params.addRule(ALIGN_BOTTOM, ID_START_VIEW)
        params.addRule(CENTER_HORIZONTAL)
        mMicroView?.setImageResource(R.drawable.live_before_micro)
        addView(mMicroView, params)
        // progress
        mProgress = AppCompatImageView(context)
        params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(ALIGN_TOP, ID_START_VIEW)
        params.addRule(ALIGN_BOTTOM, ID_START_VIEW)
        params.addRule(CENTER_HORIZONTAL)
        mProgress?.setImageResource(R.drawable.live_before_progress)
        addView(mProgress, params)
        // Stays hidden until showProcessing makes it visible and spins it.
        mProgress?.visibility = View.GONE

        // shareview
        mShareView = AppCompatImageView(context)
        var width = DisplayUtils.dpToPxDefault(24f)
        params = LayoutParams(width, width)
        params.addRule(ALIGN_PARENT_END)
        params.topMargin = DisplayUtils.dpToPxDefault(8f)
        params.marginEnd = DisplayUtils.dpToPxDefault(16f)
        mShareView?.setImageResource(R.drawable.live_ic_before_share)
        mShareView?.setOnClickListener {
            mCardView?.let { cardView ->
                var activity = cardView.activity
                activity?.let {
                    // The dialog is created on the first tap that has an activity and reused until
                    // releaseShareDialog drops it.
                    if (null == mShareDialog) {
                        mShareDialog = ShareDialog(activity)
                    }
                    LiveUtils.shareGroupInvite(mShareDialog!!, cardView.groupId, activity)
                }
            }

        }
        addView(mShareView, params)
    }

    /**
     * The spin is cleared before children are removed. Only fields used by the branch initView now
     * takes are reassigned; the others still reference views from the earlier layout that are no
     * longer attached.
     */
    fun refresh() {
        stopProgressAnimation()
        removeAllViews()
        initView()
        applyTheme()
    }

    fun showProcessing() {
        // A disabled start button no longer delivers clicks, so startLive is not reached again
        // while this look is shown.
        mStartView?.isEnabled = false
        // 进入loading中
        mMicroView?.visibility = View.GONE
        mTxtTipsGoLive?.setText(R.string.processing)
        mProgress?.let {
            it.visibility = View.VISIBLE
            // Rotates about the image's own centre (0.5, 0.5 relative to self), one full turn per
            // 1000 ms, repeating until stopProgressAnimation or refresh clears it.
            val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.duration = 1000
            animation.repeatCount = RotateAnimation.INFINITE
            it.startAnimation(animation)
        }
    }

    private fun applyTheme() {
        var currentRole = LiveBusinessManager.currentLiveRoleInGroup
        // Role 0 has a background image child to recolour; every other role gets a whole-view
        // background drawable instead.
        if (currentRole == 0) {
            // The if-expression both swaps the background image and yields the caption colour:
            // white at night, black with 0x99 alpha (about 60% opacity) by day.
            var color = if (ThemeUtils.isNightMode()) {
                mBgAnchorView?.setImageResource(R.drawable.live_before_bg_anchor_black)
                Color.parseColor("#ffffff")
            } else {
                mBgAnchorView?.setImageResource(R.drawable.live_before_bg_anchor_white)
                Color.parseColor("#99000000")
            }
            mTxtTipsGoLive?.setTextColor(color)
        } else {
            // 非主播推流状态，任何状态都显示简单箱套
            if (ThemeUtils.isNightMode()) {
                setBackgroundResource(R.drawable.live_before_bg_guest_black)
            } else {
                setBackgroundResource(R.drawable.live_before_bg_guest_white)
            }
        }
    }

    fun stopProgressAnimation() {
        mProgress?.clearAnimation()
    }

    fun setCardView(cardView: LiveRoomHost) {
        mCardView = cardView
    }

    /**
     * Clears the field so the next share tap builds a fresh dialog.
     */
    fun releaseShareDialog() {
        mShareDialog?.release()
        mShareDialog = null
    }
}
