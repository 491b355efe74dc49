/*
 * Shows a group's QR code on a themed screen with the group's name and avatar, and lets the user
 * save the code card as an image. The group arrives as a parcelable extra. If it already carries a
 * code string, that code is drawn at once; otherwise GroupManager is asked to create one, and
 * QrCodeCallback stores the result, writes the group to the database and draws it. Drawing adds a
 * prefix to the code, then runs a BarcodeTask on a pool thread that renders into the code image
 * view at 160 dp. On each resume, a delayed check may show a dialog when a permission is missing.
 */
package com.cyvabex.im.group.ui.qrcode

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.CommonDialog
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.camera.qrcode.BarcodeTask
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MediaFileUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PermissionHelper
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ToastUtils

@Route(path = "/cyvabex_frienduim/group_qrcode")
class GroupQrCodeActivity : BaseActivity() {

    @BindView(R.id.capture_code_avatar)
    @JvmField
    var mAvatar: MLDraweeView? = null
    @BindView(R.id.capture_code_first)
    @JvmField
    var mTxtGroupName: FontTextView? = null
    @BindView(R.id.capture_code_box)
    @JvmField
    var mImgCodeBox: ImageView? = null
    @BindView(R.id.txt_scan_tips)
    @JvmField
    var mTxtScanTips: TextView? = null
    @BindView(R.id.capture_code_tx)
    @JvmField
    var mTxtPrompt: TextView? = null
    @BindView(R.id.capture_code_img)
    @JvmField
    var mQrCodeView: ImageView? = null
    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null
    @BindView(R.id.capture_code_layout)
    @JvmField
    var mCodeLayout: View? = null

    @BindView(R.id.btn_save)
    @JvmField
    var mImgSave: View? = null
    @BindView(R.id.btn_back)
    @JvmField
    var mImgBack: View? = null

    private var groupInfo: GroupInfo? = null
    private var dialog: CommonDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBarColorRes(ThemeUtils.getStatusBarColor())
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        setContentView(R.layout.activity_group_qrcode)
    }

    override fun initData() {
        // Move the top buttons below the status bar
        val backParams = mImgBack?.layoutParams as RelativeLayout.LayoutParams
        backParams.topMargin = ImmersionBar.getStatusBarHeight(this)
        mImgBack?.layoutParams = backParams
        val saveParams = mImgSave?.layoutParams as RelativeLayout.LayoutParams
        saveParams.topMargin = ImmersionBar.getStatusBarHeight(this)
        mImgSave?.layoutParams = saveParams
        mImgCodeBox?.setImageDrawable(ThemeUtils.getIconDrawable(R.drawable.barcode_caputre_viewfinder_svg))
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getStatusBarColor()))
        mTxtScanTips?.setText(R.string.scan_barcode_join_muc)
        mTxtPrompt?.visibility = View.GONE
        mTxtGroupName?.setMaxLines(2)
    }

    override fun initListeners() {
        // The group is read here rather than in initData. When the extra is absent, the let block
        // is skipped, so the name, avatar and code stay empty and no code is requested.
        groupInfo = intent.getParcelableExtra("group_info")
        groupInfo?.let {
            mTxtGroupName?.text = it.groupName
            EmojiUtils.setEmojiText(it.groupName, mTxtGroupName)
            if (TextUtils.isEmpty(it.introduction)) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_group_default, mAvatar)
            } else {
                // The introduction field, not a dedicated avatar field, is what gets loaded as the
                // avatar URL here.
                FrescoUtils.loadAvatarUrl(it.introduction, mAvatar)
            }
            val qrcode = it.ext.groupQrCode
            // isNullOrEmpty treats both null and "" as having no code, so either case asks the
            // manager to create one.
            if (!qrcode.isNullOrEmpty()) {
                showQrCode(qrcode)
            } else {
                GroupManager.instance.createGroupQrCode(it.groupId, QrCodeCallback(it, this))
            }
        }
    }

    private fun showQrCode(code: String) {
        // Wrapped in runOnUiThread so the task is always built on the main thread, whether the
        // caller is initListeners or QrCodeCallback.
        runOnUiThread {
            val task = BarcodeTask(
                buildQrContent(code),
                mQrCodeView,
                DisplayUtils.dpToPxDefault(160f),
                this
            )
            // Encoding runs off the main thread. BarcodeTask receives the target view, so it fills
            // mQrCodeView itself when done.
            AsyncExecutor.executeOnPool(0, task)
        }
    }


    @OnClick(R.id.btn_back)
    fun onClickBack() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The check runs 1000 ms after resume. isFinishing stops a dialog from being shown on an
        // activity that is closing. A new dialog is built and stored on every resume where the
        // check fails.
        AppEnv.getHandler().postDelayed({
            if (isFinishing) return@postDelayed
            if (!PermissionHelper.hasPermission(this, 2)) {
                dialog = CommonDialog.DialogBuilder(this)
                    .setCancelable(true).setCanceledOnTouchOutside(
                        true
                    ).build()
                dialog?.show()
            }
        }, 1000)
    }

    @OnClick(R.id.btn_save)
    fun onClickToSaveQrCode() {
        // The whole code layout is captured, so the saved image holds the avatar and group name as
        // well as the code.
        val path = BitmapUtils.saveViewAsImage(mCodeLayout)
        if (!TextUtils.isEmpty(path)) {
            // The media scan runs only when a path came back, so the saved file becomes visible to
            // gallery apps.
            MediaFileUtils.scanMediaFile(this, path, true)
        }
        ToastUtils.showShortToast(R.string.saved_successfully)
    }

    private fun buildQrContent(code: String): String {
        // For example, a code of "abc" becomes "friendium_qrcode:abc", and that full string is
        // what BarcodeTask encodes.
        return "friendium_qrcode:" + code
    }


    /**
     * A nested class rather than an inner one, so the activity is passed in explicitly and called
     * through that reference.
     */
    class QrCodeCallback(
        val info: GroupInfo,
        val activity: GroupQrCodeActivity
    ) : MessageCallback {
        override fun callBack(msg: Message) {
            // Only what == 0 is handled. Any other value is ignored, so the screen stays without a
            // code.
            when (msg.what) {
                0 -> {
                    val qr = msg.obj as String
                    // info is the same object as groupInfo, so this also updates the activity's
                    // copy. Saving it lets a later initListeners show the code without calling
                    // createGroupQrCode again.
                    info.ext.groupQrCode = qr
                    GroupDbHelper.updateGroup(info)
                    activity.showQrCode(qr)
                }
            }
        }
    }
}
