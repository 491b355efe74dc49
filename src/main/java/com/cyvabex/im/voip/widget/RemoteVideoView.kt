/*
 * A remote participant's tile for video calls. It stacks a TextureView render surface, an avatar
 * image and a state text of the same size, all centred, and later children draw on top. The avatar
 * and the text start hidden, so only the video shows. setAvatar, setAvatarBlur, showCameraOff and
 * the setState overloads reveal them over the video, and clearState hides both again. A click
 * anywhere on the tile reaches the stored listener, with renderView as the clicked view.
 */
package com.cyvabex.im.voip.widget

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import com.cyvabex.im.R
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.DrawableUtils
import com.cyvabex.im.zego.ZegoEngineManager

/**
 *
 * voip 视频消息 的数据展示
 */
class RemoteVideoView : RelativeLayout {
    val TAG = "[RemoteVideoView]"

    /**
     * Both sizes default to 110dp, and only the width/height constructor changes them before
     * initViews. The children's layout params are built once, so changing these later does not
     * resize anything.
     */
    var mWidth = DisplayUtils.dpToPxDefault(110f)
    var mHeight = DisplayUtils.dpToPxDefault(110f)

    var renderView: TextureView? = null
    var avatarView: MLDraweeView? = null
    var txtStateView: FontTextView? = null

    constructor(context: Context) : super(context) {
        initViews(context, null)
    }

    /**
     * Property initializers run before this body, so the given width and height replace the
     * defaults before initViews uses them.
     */
    constructor(context: Context, width: Int, height: Int) : super(context) {
        this.mWidth = width
        this.mHeight = height
        initViews(context, null)
    }


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews(context, attrs)
    }


    private fun initViews(context: Context, attrs: AttributeSet?) {
        FriendiumLog.verbose("$TAG width:$mWidth  height:$mHeight")
        // The render surface is added first, so the avatar and the state text always draw above
        // it.
        renderView = TextureView(context)
        renderView?.let {
            val renderLps = RelativeLayout.LayoutParams(mWidth, mHeight)
            renderLps.addRule(RelativeLayout.CENTER_IN_PARENT)
            addView(it, renderLps)
        }

        avatarView = MLDraweeView(context)
        var lps = RelativeLayout.LayoutParams(mWidth, mHeight)
        lps.addRule(RelativeLayout.CENTER_IN_PARENT)
        // A default image is set even while hidden, so the avatar never shows up blank.
        avatarView?.setImageResource(R.drawable.main_avatar_default)
        addView(avatarView, lps)

        txtStateView = FontTextView(context)
        txtStateView!!.setTextColor(Color.WHITE)
        txtStateView!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        lps = RelativeLayout.LayoutParams(mWidth, mHeight)
        lps.addRule(RelativeLayout.CENTER_IN_PARENT)
        addView(txtStateView, lps)
        // The text covers the whole tile with a translucent dark background, with the text at the
        // bottom centre, which dims the picture beneath it.
        txtStateView!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        txtStateView!!.setBackgroundColor(Color.parseColor("#33000000"))
        txtStateView!!.setPadding(0, 0, 0, DisplayUtils.dpToPxDefault(6f))
        txtStateView!!.setSingleLine()
        txtStateView!!.ellipsize = TextUtils.TruncateAt.END

        avatarView?.visibility = View.GONE
        txtStateView?.visibility = View.GONE

        // The click is reported with renderView instead of the tile, so a listener can read the
        // tag set by setRenderTag. Without a listener, clicks do nothing.
        setOnClickListener {
            mRenderClickListener?.onClick(renderView)
        }
    }



    var mRenderClickListener: OnClickListener? = null

    fun releaseRender() {
        ZegoEngineManager.clearLocalRenderView(renderView) //记得清除 渲染控件
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setRenderVisibility(isVisibility: Int) {
        renderView?.visibility = isVisibility
    }

    fun setRenderTag(tag: Any?) {
        renderView?.tag = tag
    }

    fun setOnRenderClickListener(listener: OnClickListener) {
        mRenderClickListener = listener
    }

    fun setAvatar(avatarUrl: String?) {
        FriendiumLog.verbose("$TAG [setAvatar] avatarUrl:$avatarUrl")
        // The avatar is made visible in every case, which covers the video until clearState runs.
        avatarView?.visibility = View.VISIBLE
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView?.setImageResource(R.drawable.main_avatar_default)
        } else {
            FrescoUtils.loadUrl(AppUtils.toImageUrl(avatarUrl, 0), avatarView)
        }
    }

    fun setAvatarBlur(avatarUrl: String?) {
        FriendiumLog.verbose("$TAG [setAvatarBlur] avatarUrl:$avatarUrl")
        avatarView?.visibility = View.VISIBLE
        if (TextUtils.isEmpty(avatarUrl)) {
            avatarView?.setImageResource(R.drawable.main_avatar_default)
        } else {
            val url = AppUtils.toImageUrl(avatarUrl, 0)
            FrescoUtils.loadUrl(url, avatarView)
            // The blur is applied to the same URL after it is loaded. A null or empty URL shows
            // the default image without blur.
            FrescoUtils.applyBlur(avatarView, url, 3, 15)
        }
    }

    fun showCameraOff(avatarUrl: String?) {
        setAvatarBlur(avatarUrl)
        // Shows a blurred avatar with the camera-off icon in the state text.
        setState(R.drawable.voip_camera_off)
    }

    /**
     * 仅当头像已显示时更新头像
     */
    fun setAvatarWhenIsVisible(avatarUrl: String?) {
        FriendiumLog.verbose("$TAG [setAvatarWhenIsVisible] avatarUrl:$avatarUrl")
        // Lets a caller refresh the image without uncovering a tile that is showing live video.
        if (avatarView?.visibility == View.VISIBLE)
            setAvatar(avatarUrl)
    }

    fun setState(state: String) {

        FriendiumLog.verbose("$TAG [setState] state:$state")
        txtStateView?.visibility = View.VISIBLE
        // Clears any icon left by the Int overload, so text and icon never show together.
        txtStateView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        txtStateView?.apply {
            val paint = this.paint
            EmojiUtils.replaceEmojis(state, paint?.fontMetricsInt, this.textSize.toInt(), false).let {
                this.text = it
            }
        }
    }

    fun setState(state: Int) {

        FriendiumLog.verbose("$TAG [setState] state:$state")
        txtStateView?.visibility = View.VISIBLE
        // Clears the text so only the bottom icon shows.
        txtStateView?.text = ""
        val drawable = DrawableUtils.getDrawable(state)
        txtStateView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable)
    }

    fun clearState() {
        FriendiumLog.verbose("$TAG [clearState]")
        // Hiding both overlays reveals the render surface, and the render view's own visibility is
        // left unchanged.
        txtStateView?.visibility = View.GONE
        avatarView?.visibility = View.GONE
    }


}
