/*
 * Shows a bottom-anchored dialog with a profile card (avatar, name, description and a QR code) and
 * lets the user share or save that card as an image. The Builder collects the content, and build()
 * hands it to the private constructor. onCreate then calls bindViews, which wires the click
 * handlers, and bindContent, which fills two parallel sets of views with identical content. Share
 * and download both render shareSaveLayout to a file and register it with the media scanner. Share
 * then passes the file to ShareIntents using the builder's channel.
 */
package com.cyvabex.im.library.share

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.cyvabex.im.R
import com.cyvabex.im.camera.qrcode.BarcodeTask
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MediaFileUtils
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ToastUtils

/**
 * Instances only come from Builder.build(). The builder supplies the activity and theme to Dialog
 * and is kept so content and channel can be read later, when share is tapped.
 */
class ShareImageDialog private constructor(private val builder: ShareImageDialog.Builder) : Dialog(builder.getActivity(), builder.getThemeRes()) {

    private var rootView: View? = null
    private var shareSaveLayout: View? = null
    private var imgContentLayout: View? = null
    private var closeButton: View? = null
    private var titleText: TextView? = null

    /**
     * Each view in this group has a twin without the "small" prefix in the next group; bindContent
     * writes the same avatar, QR content, name and description into both.
     */
    private var smallAvatarBg: MLDraweeView? = null
    private var smallAvatar: MLDraweeView? = null
    private var smallQrcode: MLDraweeView? = null
    private var smallName: TextView? = null
    private var smallDesc: TextView? = null

    private var avatarBg: MLDraweeView? = null
    private var avatar: MLDraweeView? = null
    private var qrcode: MLDraweeView? = null
    private var name: TextView? = null
    private var desc: TextView? = null

    private var shareText: TextView? = null
    private var saveText: TextView? = null
    private var shareDivider: View? = null
    private var shareLayout: View? = null
    private var downloadLayout: View? = null


    // tag
    private val tag = "[ShareImageDialog] "

    /**
     * Returns the view that share and download render to a file; it is null until bindViews has
     * run inside onCreate.
     */
    fun getShareSaveLayout(): View? {
        return shareSaveLayout
    }

    /**
     * requestFeature has to run before setContentView, because Android throws once content has
     * been added, so the window setup sits between binding and setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_share_image, null)
        bindViews(view)
        bindContent()

        // 设置dialog的位置在底部
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // Bottom gravity, the slide-in animation style and zeroed decor padding place the dialog
        // flush against the bottom edge.
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.anim_bottom_show)
        window!!.decorView.setPadding(0, 0, 0, 0)
        val winLp = window!!.attributes
        winLp.width = WindowManager.LayoutParams.MATCH_PARENT // 设置宽度
        winLp.height = WindowManager.LayoutParams.WRAP_CONTENT
        setContentView(view)


        // Touching outside the window and pressing back both dismiss. Inside the window,
        // rootView's click handler also dismisses on taps that no child consumes.
        setCanceledOnTouchOutside(true) // 设置点击外部可取消
        setCancelable(true)
    }

    /**
     * Looks up every view, attaches the close, share and download handlers, then applies theme
     * colors. Every later member treats a missing view as null and skips it through safe calls.
     */
    private fun bindViews(view : View) {

        rootView = view.findViewById(R.id.root_view)
        closeButton = view.findViewById(R.id.img_close)
        titleText = view.findViewById(R.id.txt_title)

        smallAvatarBg = view.findViewById(R.id.img_avatar_bg_small)
        smallAvatar = view.findViewById(R.id.img_avatar_small)
        smallQrcode = view.findViewById(R.id.img_qrcode_small)
        smallName = view.findViewById(R.id.txt_name_small)
        smallDesc = view.findViewById(R.id.txt_desc_small)

        imgContentLayout = view.findViewById(R.id.layout_img_content) // 中间图片部分的布局
        shareSaveLayout = view.findViewById(R.id.share_img_save_layout)
        avatarBg = view.findViewById(R.id.img_avatar_bg)
        avatar = view.findViewById(R.id.img_avatar)
        qrcode = view.findViewById(R.id.img_qrcode)
        name = view.findViewById(R.id.txt_name)
        desc = view.findViewById(R.id.txt_desc)

        shareLayout = view.findViewById(R.id.layout_share)
        downloadLayout = view.findViewById(R.id.layout_download)
        saveText = view.findViewById(R.id.txt_save)
        shareText = view.findViewById(R.id.txt_share)
        shareDivider = view.findViewById(R.id.divider_share)

        // 点击外部关闭
        rootView?.setOnClickListener {
            // Taps on imgContentLayout never reach here, because EmptyClickListener consumes them;
            // only the surrounding background closes the dialog.
            dismiss()
        }

        // 拦截空白区域
        imgContentLayout?.setOnClickListener(EmptyClickListener)

        // 点击分享
        shareLayout?.setOnClickListener {
            // Share renders shareSaveLayout to a file, scans it, remembers it as the latest photo
            // and shares it with an empty caption. If the returned path is null or empty, nothing
            // is shared, but the dialog still closes.
            val savePath: String? = BitmapUtils.saveViewAsImage(getShareSaveLayout())
            if (!TextUtils.isEmpty(savePath)) {
                MediaFileUtils.scanMediaFile(context, savePath!!, true)
                // Stored under a per-user preference key, so the path of the most recent saved or
                // shared card can be read back elsewhere.
                PreferenceUtils.setUserString("key_user_latest_photo", savePath!!)
                val activity = builder.getActivity()
                ShareIntents.shareImage(activity, savePath, "", builder.getChannel())
            }
            dismiss()
        }

        downloadLayout?.setOnClickListener {
            // Runs the same save, scan and remember steps as share but never hands the file to
            // another app; it then toasts and closes.
            val savePath: String? = BitmapUtils.saveViewAsImage(getShareSaveLayout())
            if (!TextUtils.isEmpty(savePath)) {
                MediaFileUtils.scanMediaFile(context, savePath!!, true)
                PreferenceUtils.setUserString("key_user_latest_photo", savePath)
            }
            ToastUtils.showShortToast(R.string.saved_successfully)
            dismiss()
        }

        closeButton?.setOnClickListener {
            dismiss()
        }

        // 可见但透明
        shareSaveLayout?.visibility = View.VISIBLE
        // VISIBLE with alpha 0 keeps the layout measured and positioned, unlike GONE, while the
        // user cannot see it.
        shareSaveLayout?.setAlpha(0.0f)

        // Must run after all findViewById calls above, since it colors views that are only
        // assigned in this method.
        applyThemeColors()
    }


    /**
     * Resolves ThemeUtils color resource ids into colors. Both action buttons get the same
     * background, and both labels get the same text color.
     */
    private fun applyThemeColors() {
        // 按钮
        shareLayout?.setBackgroundColor(getContext().getResources().getColor(ThemeUtils.getThemeBackgroundColor()))
        downloadLayout?.setBackgroundColor(getContext().getResources().getColor(ThemeUtils.getThemeBackgroundColor()))

        shareDivider?.setBackgroundColor(getContext().getResources().getColor(ThemeUtils.getThemeDividerColor()))

        saveText?.setTextColor(getContext().getResources().getColor(ThemeUtils.getThemeTextColor()))
        shareText?.setTextColor(getContext().getResources().getColor(ThemeUtils.getThemeTextColor()))
    }

    private fun bindContent() {
        // Builder setters map null to "", so an absent URL takes the else branch and all four
        // avatar views show the default group avatar resource without a network load.
        if (builder.getAvatarUrl().isNotEmpty()) {
            // 加载展示图片
            FrescoUtils.loadUrlWithPlaceholder(builder.getAvatarUrl(), R.drawable.all_avatar_group_default_big, smallAvatar)
            FrescoUtils.loadUrlWithPlaceholder(builder.getAvatarUrl(), R.drawable.all_avatar_group_default_big, smallAvatarBg)
            // 加载保存图片
            FrescoUtils.loadUrlWithPlaceholder(builder.getAvatarUrl(), R.drawable.all_avatar_group_default_big, avatar)
            FrescoUtils.loadUrlWithPlaceholder(builder.getAvatarUrl(), R.drawable.all_avatar_group_default_big, avatarBg)
        } else {
            FrescoUtils.setResourceImage(R.drawable.all_avatar_group_default_big, smallAvatar)
            FrescoUtils.setResourceImage(R.drawable.all_avatar_group_default_big, smallAvatarBg)
            FrescoUtils.setResourceImage(R.drawable.all_avatar_group_default_big, avatar)
            FrescoUtils.setResourceImage(R.drawable.all_avatar_group_default_big, avatarBg)
        }

        // Logs the raw QR payload at verbose level, tagged with this class's prefix.
        FriendiumLog.verbose("$tag qrcode content:${builder.getQrcodeContent()}")
        // 加载二维码
        AsyncExecutor.executeOnPool(
            0,
            BarcodeTask(
                builder.getQrcodeContent(),
                smallQrcode,
                DisplayUtils.dpToPxDefault(160f),
                context
            )
        )

        // Each QR view gets its own BarcodeTask on the pool, with the same content and a 160dp
        // size converted to pixels, so the two codes are generated independently.
        AsyncExecutor.executeOnPool(
            0,
            BarcodeTask(
                builder.getQrcodeContent(),
                qrcode,
                DisplayUtils.dpToPxDefault(160f),
                context
            )
        )

        // 填充文字
        smallName?.setText(builder.getName())
        // Both name views receive the same text; an unset name shows as empty, never "null".
        name?.setText(builder.getName())

        smallDesc?.setText(builder.getDesc())
        desc?.setText(builder.getDesc())
    }

    /**
     * Every setter converts null to "", so getters never return null and bindContent can call
     * isNotEmpty directly. Setters return this for chaining, and themeRes has no setter, so it
     * stays bottom_dialog.
     */
    class Builder(private val activity: Activity) {
        private var themeRes = R.style.bottom_dialog
        private var avatarUrl: String = ""
        private var name: String = ""
        private var desc: String = ""
        private var qrcodeContent: String = ""
        private var channel: String = ""

        fun getActivity() = activity

        fun getThemeRes() = themeRes

        fun getAvatarUrl() = avatarUrl

        fun getName() = name

        fun getDesc() = desc

        fun getQrcodeContent() = qrcodeContent

        fun getChannel() = channel

        fun setAvatarUrl(s: String?): Builder {
            avatarUrl = s ?: ""
            return this
        }

        fun setName(s: String?): Builder {
            name = s ?: ""
            return this
        }

        fun setDesc(s: String?): Builder {
            desc = s ?: ""
            return this
        }

        fun setQrcodeContent(s: String?): Builder {
            qrcodeContent = s ?: ""
            return this
        }

        /**
         * The value "all" makes ShareIntents show a chooser; any other value is used as the target
         * app's package name.
         */
        fun setChannel(s:String?): Builder {
            channel = s ?: ""
            return this
        }

        fun build(): ShareImageDialog {
            return ShareImageDialog(this)
        }
    }

    /**
     * A singleton listener that does nothing; attaching it makes a view consume its clicks instead
     * of letting them reach rootView's dismiss handler.
     */
    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // empty
        }
    }
}
