/*
 * Builds a live-room header panel entirely in code: an anchor avatar inside a voice ring at the
 * top, role-dependent controls beside it, and a row of four guest seats below. Construction runs
 * initViews, then initGuestSeats, then applyTheme. An anchor gets apply-list, share, time and gold
 * controls; any other role gets share, mute and, with the wallet open, gift buttons. Other code
 * pushes state in through the public update methods, which read LiveBusinessManager and write to
 * views held in fields and per-seat maps. The share and apply-list dialogs are built lazily and
 * need a host from setCardView that has an activity.
 */
package com.cyvabex.im.live.view

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.live.LiveRoomHost
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.applylist.GuestApplyDialog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DisplayUtils.dpToPxDefault
import com.cyvabex.im.util.DisplayUtils.getRealScreenSize
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.voip.VoipBusinessManager
import com.cyvabex.im.voip.widget.TrumpetVoiceView
import org.greenrobot.eventbus.EventBus

/**
 * 直播视频相关
 */


class LiveMainView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /**
     * Prefix for every log line written by this view.
     */
    val TAG = "[LiveMainView]"

    var mImgMuteVoice: AppCompatImageView? = null
    var mImgApplyList: AppCompatImageView? = null
    var mImgShare: AppCompatImageView? = null
    var mTxtLiveTimeView: FontTextView? = null
    var mTxtLiveGoldView: FontTextView? = null
    /**
     * The three guest maps are keyed by seat number 1 to 4 and are filled only by initGuestSeats;
     * a lookup for any other key yields null, so the safe calls that use them do nothing.
     */
    var mGuestTrumpetViewMap = HashMap<Int, TrumpetVoiceView>()
    var mGuestAvatarViewMap = HashMap<Int, MLDraweeView>()
    var mGuestNameViewMap = HashMap<Int, TextView>()
    var mDialogApplyList: GuestApplyDialog? = null
    var mShareDialog: ShareDialog? = null
    /**
     * Guards startApplyBlink so a running blink is not restarted; updateApplyList clears it when
     * the blink stops.
     */
    var mIsPlayingAnimation: Boolean = false
    var mAnimation: AlphaAnimation? = null
    /**
     * Host supplied through setCardView; until it is set, its activity is unavailable, so share
     * and apply-list clicks do nothing.
     */
    var mCardView: LiveRoomHost? = null
    var mImgAvatarAnchor: MLDraweeView? = null
    var mTrumpetAnchor: TrumpetVoiceView? = null
    var mTxtNameAnchor: FontTextView? = null
    var mImgGift: MLDraweeView? = null

    /**
     * Screen width used to split the guest row into four equal seat columns.
     */
    val SCREEN_WIDTH = getRealScreenSize(context).x
    /**
     * Applied as the layout's left and right padding in init; several margins subtract it so their
     * offsets are measured from the view's outer edge.
     */
    val HORIZONTAL_PADDING = dpToPxDefault(6f)
    val AVATAR_SIZE = dpToPxDefault(40f)
    val VOICE_SIZE = dpToPxDefault(54f)

    val ICON_SIZE = dpToPxDefault(16f)

    val VOICE_SPEED = 6
    val VOICE_INTERVAL_WIDTH: Int = dpToPxDefault(5f)
    val VOICE_STROKE_WIDTH: Int = dpToPxDefault(1f)

    /**
     * These ids exist only so RelativeLayout rules can refer to sibling views; they must not
     * collide with each other or with the guest ring ids.
     */
    val ID_TRUMPET_ANCHOR = 0x100
    val ID_AVATAR_ANCHOR = 0x101
    var ID_IMAGE_MUTE = 0x102
    var ID_IMAGE_APPLY_LIST = 0x103
    var ID_IMAGE_SHARE = 0x120
    var ID_TXT_ANCHOR_NAME = 0x104
    var ID_IMG_TIME_ICON = 0x105
    var ID_TXT_TIME = 0x106
    var ID_IMG_GOLD_ICON = 0x107
    var ID_IMAGE_GIFT = 0x108

    /**
     * Base for guest ring ids: seat n gets ID_TRUMPET_GUEST + n, so seats 1 to 4 use 0x112 to
     * 0x115, clear of the anchor-area ids.
     */
    val ID_TRUMPET_GUEST = 0x111


    val DEFAULT_AVATAR_RES = R.drawable.all_avatar_user_default

    /**
     * Builds the anchor ring and avatar first, because every other control is positioned relative
     * to their ids, then adds one of two control sets chosen by role, and ends by filling in the
     * anchor's avatar and name.
     */
    private fun initViews() {
        //1. 创建主播区
        //圆形音浪
        mTrumpetAnchor = TrumpetVoiceView(context).apply {
            voiceColor = Color.parseColor("#FF00CEC9")
            minRadius = AVATAR_SIZE / 2
            intervalWidth = VOICE_INTERVAL_WIDTH
            strokeWidth = VOICE_STROKE_WIDTH.toFloat()
            dismissSpeed = VOICE_SPEED
            // translationZ exists only from API 21, so older devices skip the elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                translationZ = 10f
            }
            id = ID_TRUMPET_ANCHOR
            // The ring starts idle; only updateVoice starts it animating.
            stop()
        }
        var trumpetParams = RelativeLayout.LayoutParams(VOICE_SIZE, VOICE_SIZE).apply {
            topMargin = dpToPxDefault(8f)
            // Subtracting the layout padding puts the ring 20dp from the view's own edge.
            marginStart = dpToPxDefault(20f) - HORIZONTAL_PADDING
        }
        addView(mTrumpetAnchor, trumpetParams)

        //正中头像
        mImgAvatarAnchor = MLDraweeView(context).apply {
            id = ID_AVATAR_ANCHOR
            val params = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                addRule(RelativeLayout.ALIGN_TOP, ID_TRUMPET_ANCHOR)
                addRule(RelativeLayout.ALIGN_START, ID_TRUMPET_ANCHOR)
                // Centers the smaller avatar inside the ring: with AVATAR_SIZE 80 and VOICE_SIZE
                // 108, both margins are 54 - 40 = 14, leaving 14 on each side.
                topMargin = VOICE_SIZE / 2 - AVATAR_SIZE / 2
                marginStart = VOICE_SIZE / 2 - AVATAR_SIZE / 2
            }
            addView(this, params)

            setOnClickListener {
                LiveBusinessManager.handleClickAnchor()
            }
        }

        //不同身份的UI控件
        if (LiveBusinessManager.currentRoleInGroup ==  LiveBusinessManager.ROLE_ANCHOR) {
            //2. 添加连麦申请UI
            mImgApplyList = AppCompatImageView(context).apply {
                setImageResource(R.drawable.live_ic_apply)
                setBackgroundResource(R.drawable.live_bg_apply)
                id = ID_IMAGE_APPLY_LIST

                val wrapParam = dpToPxDefault(4f)
                val horizontalParam = dpToPxDefault(16f)
                setPadding(horizontalParam, wrapParam, horizontalParam, wrapParam)

                val width = dpToPxDefault(48f)
                val height = dpToPxDefault(24f)
                val params = RelativeLayout.LayoutParams(width, height).apply {
                    addRule(ALIGN_PARENT_END)
                    marginEnd = dpToPxDefault(16f) - HORIZONTAL_PADDING
                    // Vertically centers the button against the ring: with a ring top margin of
                    // 16, VOICE_SIZE 108 and height 48, topMargin is 16 + 30 = 46.
                    topMargin = trumpetParams.topMargin + (VOICE_SIZE - height) / 2
                }
                addView(this, params)

                setOnClickListener {
                    showOrUpdateApplyListDialog()
                }
            }

            //3.添加分享按钮
            mImgShare = AppCompatImageView(context).apply {
                setImageResource(R.drawable.discover_share_svg)
                id = ID_IMAGE_SHARE
                val params = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                    addRule(RelativeLayout.ALIGN_TOP, ID_AVATAR_ANCHOR)
                    addRule(RelativeLayout.START_OF, ID_IMAGE_APPLY_LIST)
                    marginEnd = dpToPxDefault(16f)
                    val padding = dpToPxDefault(8f)
                    // setPadding here resolves to the image view, since the layout params have no
                    // such method, so the icon is drawn inset inside the 40dp square.
                    setPadding(padding, padding, padding, padding)
                }
                addView(this, params)
                setOnClickListener {
                    shareLive()
                }
            }

            //3. 主播昵称
            mTxtNameAnchor = FontTextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
                id = ID_TXT_ANCHOR_NAME
                textSize =17F
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    // The single-line name fills the space between the ring and the share button,
                    // and the time and gold rows hang below it.
                    addRule(RelativeLayout.ALIGN_TOP, ID_TRUMPET_ANCHOR)
                    addRule(RelativeLayout.END_OF, ID_TRUMPET_ANCHOR)
                    addRule(RelativeLayout.START_OF, ID_IMAGE_SHARE)
                    marginStart = dpToPxDefault(4f)
                    marginEnd = dpToPxDefault(16f)
                    topMargin = dpToPxDefault(5f)
                }
                addView(this, params)
            }

            //4.1 时间图标
            AppCompatImageView(context).apply {
                setImageResource(R.drawable.live_ic_time)
                id = ID_IMG_TIME_ICON
                val params = RelativeLayout.LayoutParams(ICON_SIZE, ICON_SIZE).apply {
                    addRule(RelativeLayout.BELOW, ID_TXT_ANCHOR_NAME)
                    // ALIGN_LEFT, not ALIGN_START, ties the time icon to the name's left edge
                    // whatever the layout direction.
                    addRule(RelativeLayout.ALIGN_LEFT, ID_TXT_ANCHOR_NAME)
                    topMargin = dpToPxDefault(4f)
                }
                addView(this, params)
            }

            //4.2 直播时间
            mTxtLiveTimeView = FontTextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                id = ID_TXT_TIME
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.END_OF, ID_IMG_TIME_ICON)
                    addRule(RelativeLayout.ALIGN_TOP, ID_IMG_TIME_ICON)
                    addRule(RelativeLayout.ALIGN_BOTTOM, ID_IMG_TIME_ICON)
                    marginStart = dpToPxDefault(4f)
                }
                addView(this, params)
            }

            //5.1 金币图标
            AppCompatImageView(context).apply {
                setImageResource(R.drawable.live_ic_gold)
                id = ID_IMG_GOLD_ICON
                val params = RelativeLayout.LayoutParams(ICON_SIZE, ICON_SIZE).apply {
                    addRule(RelativeLayout.BELOW, ID_TXT_ANCHOR_NAME)
                    // The gold icon follows the time text, so a longer duration string pushes the
                    // gold counter further right.
                    addRule(RelativeLayout.END_OF, ID_TXT_TIME)
                    topMargin = dpToPxDefault(4f)
                    marginStart = dpToPxDefault(20f)
                }
                addView(this, params)
            }

            //5.2 累计金币
            mTxtLiveGoldView = FontTextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                // Starts at "0" until updateAnchorProfit supplies a formatted value.
                text = "0"
                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(END_OF, ID_IMG_GOLD_ICON)
                    addRule(ALIGN_TOP, ID_IMG_GOLD_ICON)
                    addRule(ALIGN_BOTTOM, ID_IMG_GOLD_ICON)
                    marginStart = dpToPxDefault(4f)
                }
                addView(this, params)
            }
        } else {
            // Read once; it decides both whether a gift button exists and what the mute button is
            // anchored to.
            val walletOpen = AccountManager3.getInstance().isWalletOpen
            //礼物按钮
            if (walletOpen) {
                mImgGift = MLDraweeView(context).apply {
                    FrescoUtils.setResourceImage(R.drawable.live_gift_btn, this)
                    id = ID_IMAGE_GIFT
                    val params = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                        addRule(RelativeLayout.ALIGN_TOP, ID_AVATAR_ANCHOR)
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                        marginEnd = dpToPxDefault(12f)
                        // Padding shrinks the icon to a 24dp content area inside the 40dp button:
                        // with AVATAR_SIZE 80 and 48 for 24dp, the gap is 16 on each side.
                        val gap = (AVATAR_SIZE - dpToPxDefault(24f)) / 2
                        setPadding(gap, gap, gap, gap)
                    }
                    addView(this, params)
                    setOnClickListener {
                        // Each tap flips the selected state and posts it on the default EventBus
                        // as a VisibilityEvent, so subscribers receive the new value, not the old
                        // one.
                        mImgGift?.apply {
                            isSelected = !isSelected
                            EventBus.getDefault().post(EventParams.VisibilityEvent(isSelected))
                        }
                    }
                }
            }
            //6.麦克风静音按钮
            mImgMuteVoice = AppCompatImageView(context).apply {
                setImageResource(R.drawable.live_ic_voice)
                id = ID_IMAGE_MUTE
                val params = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                    addRule(RelativeLayout.ALIGN_TOP, ID_AVATAR_ANCHOR)
                    // The gift button exists only when the wallet is open, so the mute button sits
                    // to its left only then and otherwise takes the right edge.
                    if (walletOpen){
                        addRule(RelativeLayout.START_OF, ID_IMAGE_GIFT)
                    }else{
                        addRule(RelativeLayout.ALIGN_PARENT_END)
                    }
                }
                //分享按钮
                mImgShare = AppCompatImageView(context).apply {
                    setImageResource(R.drawable.discover_share_svg)
                    id = ID_IMAGE_SHARE
                    val params2 = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                        addRule(RelativeLayout.ALIGN_TOP, ID_AVATAR_ANCHOR)
                        addRule(RelativeLayout.START_OF, ID_IMAGE_MUTE)
                        val padding = dpToPxDefault(8f)
                        setPadding(padding, padding, padding, padding)
                    }
                    // This addView resolves to LiveMainView, since an image view has no addView,
                    // so the share button is a direct child of this panel.
                    addView(this, params2)
                    setOnClickListener {
                        shareLive()
                    }
                }

                var gap = (AVATAR_SIZE - dpToPxDefault(24f)) / 2
                setPadding(gap, gap, gap, gap)
                addView(this, params)
                setOnClickListener {
                    // While a VoIP call is active the tap only shows a dialog and returns, leaving
                    // the selection and the engine flag unchanged.
                    if (VoipBusinessManager.isInCall) {
                        AlertDialog.Builder(mCardView?.activity)
                                .setMessage(R.string.in_call_cannot_join_live_toast)
                                .setPositiveButton(R.string.ok_button, null)
                                .create()
                                .show()
                        return@setOnClickListener
                    }
                    // The selection and the flag passed to setEngineFlag are always opposite on
                    // this path: selecting the button passes false, deselecting passes true.
                    mImgMuteVoice?.apply {
                        isSelected = !isSelected
                        LiveBusinessManager.setEngineFlag(!isSelected)
                    }
                }
            }
            // Forces a known start state: button unselected and the engine flag set to true.
            mImgMuteVoice?.isSelected =  false
            LiveBusinessManager.setEngineFlag(!mImgMuteVoice!!.isSelected)

            //7.主播昵称
            mTxtNameAnchor = FontTextView(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                textSize =17F

                val params = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.ALIGN_TOP, ID_TRUMPET_ANCHOR)
                    addRule(RelativeLayout.ALIGN_BOTTOM, ID_TRUMPET_ANCHOR)
                    addRule(RelativeLayout.END_OF, ID_TRUMPET_ANCHOR)
                    addRule(RelativeLayout.START_OF, ID_IMAGE_SHARE)
                    marginStart = dpToPxDefault(4f)
                    marginEnd = dpToPxDefault(8f)
                }
                addView(this, params)
            }
        }

        // Needs mImgAvatarAnchor and mTxtNameAnchor to exist, so it must run after they are
        // created.
        updateAnchorInfo()
    }

    /**
     * Builds a horizontal row below the anchor ring holding four equal seat columns, each with a
     * ring, a centered avatar and a name, and registers each view in the seat maps before drawing
     * that seat's current occupant.
     */
    private fun initGuestSeats() {
        //1. 创建连麦区
        val guestsLayout = LinearLayout(context).apply {
            val mainParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
            mainParams.topMargin = dpToPxDefault(20f)
            // BELOW refers to the anchor ring's id, so initViews must already have added that
            // ring.
            mainParams.addRule(RelativeLayout.BELOW, ID_TRUMPET_ANCHOR)
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            // Qualified receiver needed: inside this block a bare addView would add the row to
            // itself rather than to this panel.
            this@LiveMainView.addView(this, mainParams)
        }
        //2.准备填充U和控件
        val singleGuestWidth = (SCREEN_WIDTH - HORIZONTAL_PADDING * 2) / 4
        //每个U单独在一个RelativeLayout里面
        for (seatId in 1..4) {
            // The seat label lets the nested blocks add their views to this seat container rather
            // than to the enclosing LiveMainView or to themselves.
            RelativeLayout(context).apply seat@{
                val params = LinearLayout.LayoutParams(
                        singleGuestWidth,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                guestsLayout.addView(this, params)

                //圆形音浪
                val trumpetId = ID_TRUMPET_GUEST + seatId
                val trumpetView = TrumpetVoiceView(context).apply {
                    voiceColor = Color.parseColor("#FF00CEC9")
                    minRadius = AVATAR_SIZE / 2
                    intervalWidth = VOICE_INTERVAL_WIDTH
                    strokeWidth = VOICE_STROKE_WIDTH.toFloat()
                    dismissSpeed = VOICE_SPEED
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        translationZ = 10f
                    }
                    id = trumpetId
                    stop()

                    val params = RelativeLayout.LayoutParams(VOICE_SIZE, VOICE_SIZE).apply {
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    this@seat.addView(this, params)
                }
                // Registered before updateGuestInfo runs below, which reads this map.
                mGuestTrumpetViewMap[seatId] = trumpetView

                //头像
                val avatarView = MLDraweeView(context).apply {
                    val params = RelativeLayout.LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply {
                        // Same centering offset as the anchor avatar, so each guest avatar sits in
                        // the middle of its ring.
                        topMargin = VOICE_SIZE / 2 - AVATAR_SIZE / 2
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                    this@seat.addView(this, params)
                    mGuestAvatarViewMap[seatId] = this
                }

                //昵称
                FontTextView(context).apply {
                    setSingleLine()
                    ellipsize = TextUtils.TruncateAt.END
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    setTextColor(Color.parseColor("#000000"))
                    val params = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                        // Per-seat ring ids are unique, so BELOW finds this seat's own ring.
                        addRule(RelativeLayout.BELOW, trumpetId)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                        topMargin = dpToPxDefault(8f)
                        marginStart = dpToPxDefault(4f)
                        marginEnd = dpToPxDefault(4f)
                    }
                    this@seat.addView(this, params)
                    mGuestNameViewMap[seatId] = this
                }

                // Draws the seat's current occupant, or the empty-seat placeholder, once all three
                // views for the seat are registered.
                updateGuestInfo(seatId)

                avatarView.setOnClickListener {
                    // Passes only the 1-based seat number; what happens on the click is decided by
                    // LiveBusinessManager.
                    LiveBusinessManager.handleClickSeat(seatId)
                }
            }
        }
    }

    /**
     * Does nothing until a host with an activity is set; the share dialog is created once and
     * reused across taps until dismissShareDialog releases it.
     */
    private fun shareLive() {
        mCardView?.apply {
            activity?.let { activity ->
                if (mShareDialog == null) {
                    mShareDialog = ShareDialog(activity)
                }

                LiveUtils.shareGroupInvite(mShareDialog!!, groupId, activity)
            }
        }
    }

    /**
     * Does nothing when there is no live info or no anchor; an empty avatar falls back to the
     * default avatar resource, otherwise the URL is loaded.
     */
    fun updateAnchorInfo() {
        //设置主播头像，昵称
        LiveBusinessManager.liveInfo?.anchor?.apply {
            if (TextUtils.isEmpty(avatar)) {
                FrescoUtils.setAvatarResource(DEFAULT_AVATAR_RES, mImgAvatarAnchor)
            } else {
                FrescoUtils.loadAvatarUrl(avatar, mImgAvatarAnchor)
            }

            EmojiUtils.setEmojiText(userName, mTxtNameAnchor)
        }
    }

    /**
     * Synchronized on this view so concurrent callers do not interleave their writes to one seat's
     * views.
     */
    @Synchronized fun updateGuestInfo(seatId: Int) {
        val guestUser = LiveBusinessManager.liveInfo?.getSeat(seatId)

        FriendiumLog.verbose("$TAG [updateGuestInfo] seatId:$seatId hasPerson:${guestUser != null}")

        // An empty seat shows the seat placeholder image, the seat number as its name and a
        // stopped ring; filling a seat never starts the ring, which only updateVoice does.
        if (guestUser == null) {
            FrescoUtils.setAvatarResource(R.drawable.live_ic_seat, mGuestAvatarViewMap[seatId])
            //不严谨的错误处理: 无人麦序，此处显示麦序号
            mGuestNameViewMap[seatId]?.text = seatId.toString()
            mGuestTrumpetViewMap[seatId]?.stop()
        } else {
            val avatarView = mGuestAvatarViewMap[seatId]
            if (TextUtils.isEmpty(guestUser.avatar)) {
                FrescoUtils.setAvatarResource(DEFAULT_AVATAR_RES, avatarView)
            } else {
                FrescoUtils.loadAvatarUrl(guestUser.avatar, avatarView)
            }

        // guestUser is known to be non-null here, so its name is set through EmojiUtils into the
        // seat's name view.
        EmojiUtils.setEmojiText(guestUser.userName, mGuestNameViewMap[seatId])
        }
    }

    /**
     * seatId 0 is the anchor's ring, 1 to 4 are guest seats,
     * and anything else is only logged. alreadySpeaker decides whether that ring animates or
     * stops.
     */
    fun updateVoice(seatId: Int, alreadySpeaker: Boolean) {
        if (seatId == 0) {
            if (alreadySpeaker) {
                mTrumpetAnchor?.start()
            } else {
                mTrumpetAnchor?.stop()
            }
        } else if (seatId in 1..4) {
            if (alreadySpeaker) {
                mGuestTrumpetViewMap[seatId]?.start()
            } else {
                mGuestTrumpetViewMap[seatId]?.stop()
            }
        } else {
            FriendiumLog.error("$TAG [updateVoice] wrong seatId...seatId:$seatId")
        }
    }

    fun updateLiveTime(time: Int) {
        // The Int is widened to Long before formatting; only the anchor layout has this text view,
        // so for other roles the call does nothing.
        mTxtLiveTimeView?.text = AppUtils.formatDuration(time.toLong(), true)
    }

    /**
     * Logs the raw coin count, then shows the LiveUtils formatted value; like the time, this is a
     * no-op unless the anchor layout was built.
     */
    fun updateAnchorProfit(coins: Long) {
        VoipLog.log("$TAG [updateAnchorProfit] coins:$coins")

        mTxtLiveGoldView?.text = LiveUtils.formatCoin(coins)
    }

    /**
     * Marks the apply button selected when the list has entries and starts or stops the blink only
     * when that state changes, so repeated calls with the same state leave the animation as it is.
     */
    @Synchronized fun updateApplyList() {
        FriendiumLog.verbose("$TAG [updateApplyList] size:${LiveBusinessManager.applyList?.size}")

        // Previous state, kept so the change check below compares before and after.
        val selected = mImgApplyList?.isSelected

        mImgApplyList?.isSelected = LiveBusinessManager.applyList?.let {
            it.size != 0
        } ?: true
        if (selected != mImgApplyList?.isSelected) {
            if (mImgApplyList?.isSelected == true) { //开始闪烁
                startApplyBlink()
            } else { //取消闪烁, reset动画状态
                // Clearing the animation and resetting the flag together lets a later non-empty
                // list start a fresh blink.
                mImgApplyList?.clearAnimation()
                mIsPlayingAnimation = false
            }
        }
    }

    /**
     * Fades the apply button between 20% and 100% opacity over one second, reversing forever until
     * updateApplyList clears it.
     */
    private fun startApplyBlink() {
        if (mIsPlayingAnimation) return
        //1. start alphaAnimation
        val startAnima = AlphaAnimation(0.2f, 1.0f)
        mAnimation = startAnima
        startAnima.apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
            start()
        }

        mImgApplyList?.setAnimation(startAnima)
        mIsPlayingAnimation = true
    }

    /**
     * Forwards a decision result to the apply-list dialog: success removes the guest's row,
     * anything else refreshes it; does nothing if the dialog was never opened.
     */
    fun updateApplyItem(applySucc: Boolean, uid: Long) {
        FriendiumLog.verbose("$TAG [updateApplyItem] applySucc:$applySucc uid:$uid")

        if (applySucc) {
            mDialogApplyList?.removeGuest(uid)
        } else {
            mDialogApplyList?.refreshGuest(uid)
        }
    }

    /**
     * Changes no state; it re-sends the engine flag derived from the mute button's current
     * selection.
     */
    fun toggleMute() {
        LiveBusinessManager.setEngineFlag(!mImgMuteVoice!!.isSelected)
    }

    /**
     * Applies only when the non-anchor layout created a mute button. Anchors and guests get the
     * button hidden and the flag forced to true; other roles see the button again and get the flag
     * derived from its selection.
     */
    fun updateCurrentRole() {
        FriendiumLog.verbose("$TAG [updateCurrentRole]")
        if (mImgMuteVoice != null) {
            if (LiveBusinessManager.isAnchorOrGuest) {
                mImgMuteVoice?.visibility = View.GONE
                LiveBusinessManager.setEngineFlag(true)
            } else {
                mImgMuteVoice?.visibility = View.VISIBLE
                LiveBusinessManager.setEngineFlag(!mImgMuteVoice!!.isSelected)
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this block must stay
     * below the fields it uses, such as the seat maps and size constants.
     */
    init {
        //属性
        setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0)
        initViews()
        initGuestSeats()
        // Runs last because it colors the name and counter views and the guest name map, which
        // would still be empty or null earlier.
        applyTheme()
        setKeepScreenOn(true)
    }

    /**
     * Builds the dialog once, when the host has an activity, with a listener that hands each guest
     * decision to LiveBusinessManager; every call then shows it if hidden and reloads the current
     * apply list.
     */
    private fun showOrUpdateApplyListDialog() {
        FriendiumLog.verbose("$TAG [showOrUpdateApplyListDialog]")
        if (mDialogApplyList == null) {
            mCardView?.activity?.apply {
                mDialogApplyList = GuestApplyDialog.GuestApplyBuilder(this)
                        .setListener(object : GuestApplyDialog.GuestActionListener {
                            override fun onGuestAction(uid: Long, applySucc: Boolean) {
                                LiveBusinessManager.handleAnchorAckGuestApply(uid, applySucc)
                            }
                        }).build()
            }
        }

        mDialogApplyList?.apply {
            if (!isShowing) {
                show()
            }
            updateData(LiveBusinessManager.applyList)
        }
    }

    /**
     * Picks a background drawable and text color from the dark-mode setting and applies them to
     * whichever name and counter views exist for the current role.
     */
    private fun applyTheme() {
        val bg_res: Int
        val txt_color: Int
        if (ThemeUtils.isDarkMode()) {
            bg_res = R.drawable.live_main_bg_black
            txt_color = resources.getColor(R.color.white)
        } else {
            bg_res = R.drawable.live_main_bg_blue
            txt_color = Color.parseColor("#000000")
        }
        setBackgroundResource(bg_res)

        mTxtNameAnchor?.setTextColor(txt_color)
        mTxtLiveTimeView?.setTextColor(txt_color)
        mTxtLiveGoldView?.setTextColor(txt_color)

        // Covers all four guest name views registered by initGuestSeats.
        mGuestNameViewMap.keys.forEach {
            mGuestNameViewMap[it]?.setTextColor(txt_color)

        }
    }

    fun setCardView(cardView: LiveRoomHost) {
        this.mCardView = cardView
    }

    /**
     * Releases the cached share dialog and drops it, so the next share builds a new one.
     */
    fun dismissShareDialog() {
        mShareDialog?.release()
        mShareDialog = null
    }
}
