/*
 * A remote participant's tile for audio calls, built entirely in code. It has a round avatar at
 * the end edge, a TrumpetVoiceView ripple centred behind it, and a rounded state pill that reaches
 * toward the start edge, with the avatar's end sitting over it. The pill stays hidden until
 * setState gets non-blank text, and it is hidden again with an animation when the text is blank.
 * startVoice and stopVoice only pass through to the ripple view.
 */
package com.cyvabex.im.voip.widget

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.cyvabex.im.R
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.cache.avatar.AvatarCache
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DisplayUtils

/**
 *
 * voip 音频消息 的数据展示
 */
class RemoteAudioView : RelativeLayout {

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context, attrs)
    }

    val TAG = "[RemoteAudioView]"

    /**
     * Kotlin runs property initializers after the super call and before any secondary constructor
     * body, so these pixel sizes are already set when initViews reads them.
     */
    val mAvatarSize = DisplayUtils.dpToPxDefault(44f)
    val mVoiceSize = DisplayUtils.dpToPxDefault(80f)

    private var stateTextView: FontTextView? = null
    private var voiceView: TrumpetVoiceView? = null
    private var avatarView: MLDraweeView? = null


    private fun initViews(context: Context, attrs: AttributeSet?) {
        setPadding(DisplayUtils.dpToPxDefault(10f),
                DisplayUtils.dpToPxDefault(6f),
                DisplayUtils.dpToPxDefault(2f),
                DisplayUtils.dpToPxDefault(6f))

        //添加文案状态
        stateTextView = FontTextView(context)
        stateTextView!!.setTextColor(Color.parseColor("#99000000"))
        // The 60dp end padding keeps the text clear of the avatar, which is drawn over the pill's
        // end part.
        stateTextView!!.setPaddingRelative(DisplayUtils.dpToPxDefault(20f),
                DisplayUtils.dpToPxDefault(12f),
                DisplayUtils.dpToPxDefault(60f),
                DisplayUtils.dpToPxDefault(12f))
        stateTextView!!.setBackgroundResource(R.drawable.bg_white_rect_radiu_22)
        stateTextView!!.ellipsize = TextUtils.TruncateAt.END
        stateTextView!!.setSingleLine()
        // The pill is as tall as the avatar, and its width wraps the text.
        var lps = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mAvatarSize)
        lps.addRule(CENTER_VERTICAL)
        lps.addRule(ALIGN_PARENT_END)
        // This centres the pill end and avatar inside the voice view, which has no end margin.
        // With 80dp and 44dp, the margin is 40 - 22 = 18dp, and integer pixel division can drop
        // one pixel.
        lps.marginEnd = mVoiceSize / 2 - mAvatarSize / 2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The 3dp elevation keeps the pill below the avatar and the ripple, which use
            // translationZ 10. Both are set only on API 21 and above.
            stateTextView!!.elevation = DisplayUtils.dpToPxDefault(3f).toFloat()
        }
        addView(stateTextView, lps)

        //添加 声音 动画 View
        voiceView = TrumpetVoiceView(context)
        voiceView!!.voiceColor = Color.parseColor("#FF00CEC9")
        // The ripple's minimum radius equals the avatar radius (22dp), so the rings start at the
        // avatar's edge.
        voiceView!!.minRadius = mAvatarSize / 2
        voiceView!!.intervalWidth = DisplayUtils.dpToPxDefault(8f)
        voiceView!!.strokeWidth = DisplayUtils.dpToPxDefault(2f).toFloat()
        voiceView!!.dismissSpeed = 3

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            voiceView!!.translationZ = 10f
        }
        //控制位置
        lps = LayoutParams(mVoiceSize, mVoiceSize)
        lps.addRule(ALIGN_PARENT_END)
        lps.addRule(CENTER_VERTICAL)
        addView(voiceView, lps)

        //添加头像
        avatarView = MLDraweeView(context)
        lps = LayoutParams(mAvatarSize, mAvatarSize)
        lps.addRule(CENTER_VERTICAL)
        lps.addRule(ALIGN_PARENT_END)
        lps.marginEnd = mVoiceSize / 2 - mAvatarSize / 2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            avatarView!!.translationZ = 10f
        }
        addView(avatarView, lps)

        stateTextView?.visibility = GONE


    }

    /**
     * Animations play only when the visibility actually changes. The dismiss animation runs only
     * if the pill was VISIBLE, and the show animation runs only if it was GONE, so repeated calls
     * with text just replace it.
     */
    fun setState(state: String) {
        if (TextUtils.isEmpty(state.trim())) {
            if (stateTextView?.visibility == VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context, R.anim.voip_audio_txt_dismiss)
                stateTextView?.startAnimation(animation)
            }
            stateTextView?.visibility = GONE
        } else {
            if (stateTextView?.visibility == GONE) {
                val animation = AnimationUtils.loadAnimation(context, R.anim.voip_audio_txt_show)
                stateTextView?.startAnimation(animation)
            }
            stateTextView?.visibility = VISIBLE
            // The text goes through EmojiUtils so emoji are displayed, rather than being set
            // directly.
            stateTextView?.let { EmojiUtils.setEmojiText(state, it) }
        }
    }

    /**
     * A null or empty URL shows the default user bitmap from AvatarCache, and any other URL is
     * loaded through Fresco.
     */
    fun setAvatar(avatarUrl: String?) {

        FriendiumLog.verbose("$TAG [setAvatar] avatarUrl:$avatarUrl")
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView?.setImageBitmap(AvatarCache.getInstance().getUserAvatar(true))
        } else {
            FrescoUtils.loadAvatarUrl(avatarUrl, avatarView)
        }
    }

    fun startVoice() {
        voiceView?.start()
    }

    fun stopVoice() {
        voiceView?.stop()
    }

    fun isVoiceActive(): Boolean {
        // Reports false when the ripple view does not exist.
        return voiceView?.isActive ?: false
    }


}
