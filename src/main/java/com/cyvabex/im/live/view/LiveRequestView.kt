/*
 * Shows, in code, the local user's avatar, a two-line waiting message and a reject button stacked
 * down the centre while a request to join a live waits for approval. Everything is built in init,
 * chained top to bottom by BELOW rules on the avatar and tips ids, and then themed. Tapping the
 * button hands off to LiveBusinessManager.cancelApplyList.
 */
package com.cyvabex.im.live.view

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.live.LiveRoomHost
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

/**
 * @desc: 直播过程中本地申请加入,等待对方审批
 */
class LiveRequestView constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    var mCardView: LiveRoomHost? = null

    // 底部留白的高度
    var SHADOW_HEIGHT = DisplayUtils.dpToPxDefault(60f)

    val AVATAR_SIZE = DisplayUtils.dpToPxDefault(40f)
    val HANGUP_SIZE = DisplayUtils.dpToPxDefault(36f)
    val DEFAULT_AVATAR_RES = R.drawable.all_avatar_user_default

    /**
     * Ids referenced by the BELOW rules of the tips text and reject button, so they must stay
     * distinct within this layout.
     */
    val ID_AVATAR = 0x100
    val ID_TIPS = 0x101

    var mTxtTips: TextView? = null

    init {
        setPadding(0, 0, 0, SHADOW_HEIGHT)
        val mAvatar = MLDraweeView(context)
        mAvatar.id = ID_AVATAR
        var params = LayoutParams(AVATAR_SIZE, AVATAR_SIZE)
        params.topMargin = DisplayUtils.dpToPxDefault(19f)
        params.addRule(CENTER_HORIZONTAL)
        addView(mAvatar, params)

        AccountManager3.getInstance().apply {
            val avatarUrl = getAvatarUrl()
            // A null or empty avatar URL falls back to the bundled default drawable instead of a
            // network load.
            if (avatarUrl.isNullOrEmpty()) {
                FrescoUtils.setAvatarResource(DEFAULT_AVATAR_RES, mAvatar)
            } else {
                FrescoUtils.loadAvatarUrl(avatarUrl, mAvatar)
            }
        }

        mTxtTips = FontTextView(context)
        mTxtTips?.id = ID_TIPS
        // setLines(2) fixes the height at two lines even for short text. With maxLines and END
        // ellipsizing, longer text is cut with an ellipsis, so the button below keeps its
        // position.
        mTxtTips?.setLines(2)
        mTxtTips?.maxLines = 2
        mTxtTips?.ellipsize = TextUtils.TruncateAt.END
        mTxtTips?.textSize = 14f
        mTxtTips?.gravity = Gravity.CENTER
        mTxtTips?.setText(R.string.waiting_join_live_approve_toast)
        params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(BELOW, ID_AVATAR)
        params.topMargin = DisplayUtils.dpToPxDefault(7f)
        params.marginStart = DisplayUtils.dpToPxDefault(10f)
        params.marginEnd = DisplayUtils.dpToPxDefault(10f)
        addView(mTxtTips, params)

        // hangup btn
        val reject = AppCompatImageView(context)
        reject.setBackgroundResource(R.drawable.live_bg_huangup)
        reject.setImageResource(R.drawable.live_apply_answer_reject)
        val padding = DisplayUtils.dpToPxDefault(6f)
        reject.setPadding(padding, padding, padding, padding)
        params = LayoutParams(HANGUP_SIZE, HANGUP_SIZE)
        params.addRule(BELOW, ID_TIPS)
        params.addRule(CENTER_HORIZONTAL)
        params.topMargin = DisplayUtils.dpToPxDefault(7f)
        addView(reject, params)
        // This only calls LiveBusinessManager.cancelApplyList; the view does not hide or remove
        // itself here.
        reject.setOnClickListener {
            LiveBusinessManager.cancelApplyList()
        }
        applyTheme()
    }

    fun setCardView(cardView: LiveRoomHost) {
        mCardView = cardView
    }

    /**
     * Night mode gives a dark background with 0x99-alpha white text, and day mode a blue
     * background with 0x99-alpha black text; only the background and tips colour change.
     */
    private fun applyTheme() {
        val backgroundRes: Int
        val textColor: Int
        if (ThemeUtils.isNightMode()) {
            backgroundRes = R.drawable.live_main_bg_black
            textColor = Color.parseColor("#99ffffff")
        } else {
            backgroundRes = R.drawable.live_main_bg_blue
            textColor = Color.parseColor("#99000000")
        }
        setBackgroundResource(backgroundRes)
        mTxtTips?.setTextColor(textColor)
    }
}
