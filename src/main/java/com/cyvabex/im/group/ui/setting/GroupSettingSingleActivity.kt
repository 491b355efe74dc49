/*
 * Lets the user edit one group setting, chosen by the "edit_type" intent extra: the notice (1),
 * the name (2), the description (3) or the link name (20). Otherwise it shows the notice as
 * read-only text. The group comes from the "group_info" extra. A single TextWatcher checks each
 * edit against that type's limit, sets the inline error text and enables or disables the title
 * bar's OK button. Pressing OK trims the text and sends it through GroupManager, and the
 * MessageCallback result either closes the screen with change events or reports the failure.
 */
package com.cyvabex.im.group.ui.setting

import android.os.Message
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ToastUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.KeyboardUtils
import com.cyvabex.im.util.LocaleUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.base.views.FontEditText
import com.cyvabex.im.group.GroupConfig
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.ids.GroupIdHolders.GroupInfoChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupRoleChange
import com.cyvabex.im.group.widget.FDRelativeLayout
import com.cyvabex.im.library.event.EventParams.NicknameEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.FriendiumApplication
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils

import java.util.Locale

import kotlin.jvm.JvmField

import org.greenrobot.eventbus.EventBus

/**
 * 群设置编辑界面
 */
@Route(path = "/cyvabex_frienduim/group_setting_SINGLE")
class GroupSettingSingleActivity : BaseActivity(), View.OnClickListener {

    // 标题栏
    @JvmField
    @BindView(R.id.title_bar_layout)
    var mTitleBar: FTitleBar? = null

    //编辑框父布局
    @JvmField
    @BindView(R.id.layout_input)
    var mLayoutEdtInput: FDRelativeLayout? = null

    //根布局
    @JvmField
    @BindView(R.id.root_view)
    var mRootView: View? = null

    //编辑框
    @JvmField
    @BindView(R.id.edt_input)
    var mEdtView: FontEditText? = null

    //错误信息
    @JvmField
    @BindView(R.id.txt_error_tips)
    var mTxtErrorTips: TextView? = null

    //清除
    @JvmField
    @BindView(R.id.img_clear)
    var mImgClear: ImageView? = null

    //内容布局
    @JvmField
    @BindView(R.id.layout_content)
    var mLayoutContent: View? = null

    //内容
    @JvmField
    @BindView(R.id.txt_content)
    var mTxtContent: TextView? = null

    // 群组信息
    var groupInfo: GroupInfo? = null
        private set

    // 群设置类型
    var editType: Int = 0
        private set

    override fun initViews() {
        setContentView(R.layout.activity_group_setting_single)

    }

    override fun initData() {

        // Background, editor theme and content colour follow ThemeUtils, so night mode switches
        // them together.
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getWindowBackgroundRes()))
        ThemeUtils.setEditTextTheme(mEdtView)
        if (ThemeUtils.isNightMode()) mTxtContent?.setTextColor(resources.getColor(R.color.theme_color_night_title))
        else mTxtContent?.setTextColor(resources.getColor(R.color.color_212121))

        // 标题栏初始化
        mTitleBar?.setRightBtn(R.drawable.action_button_ok_selecter)
        // The activity itself handles both title bar buttons; onClick tells them apart by view id.
        mTitleBar?.setBackBtnListener(this)
        mTitleBar?.setRightBtnListener(this)
        // Paired with the onPause call in onDestroy.
        mTitleBar?.onResume()

        // screenSize.y is read as the screen height, both here and in the layout listener below.
        var screenSize = DisplayUtils.getScreenSize(this)
        var animTranslateY = DisplayUtils.dpToPxDefault(30f)

        // Caps the editor at the screen height minus the status and navigation bar heights and minus the
        // 30dp shift. On a 2000px screen with both at 100px and 30dp = 90px, maxHeight is 1710.
        mEdtView?.maxHeight = screenSize.y - ImmersionBar.getStatusBarHeight(this) - ImmersionBar.getNavigationBarHeight(this) - animTranslateY


        // Runs on every layout pass, so the input layout's shift is recomputed as the editor grows
        // or shrinks while typing.
        mEdtView?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (mEdtView != null) { //编辑框高度接近最大高度时上移输入布局
                    mEdtView?.apply {
                        // Using the numbers above, the threshold is 1710 - 1000 = 710px. An editor
                        // 720px tall lifts the input layout by 90px, and one 700px tall leaves it
                        // at 0.
                        if (height > maxHeight - screenSize.y / 2) {
                            mLayoutEdtInput?.translationY = -animTranslateY.toFloat()
                        } else {
                            mLayoutEdtInput?.translationY = 0f
                        }
                    }
                }
            }
        })


        // 根据布局高度的变化判断软键盘弹出或关闭
        mLayoutEdtInput?.setOnSizeChangedListener(object : FDRelativeLayout.OnSizeChangedListener {
            override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
                // A shrinking input layout is taken as the keyboard opening.
                if (height < oldHeight) {// 键盘弹出
                    FriendiumLog.verbose(simpleClassName + " 键盘弹出")
                } else {
                    FriendiumLog.verbose(simpleClassName + " 键盘关闭")
                    // Closing the keyboard drops any upward shift that onGlobalLayout applied.
                    mLayoutEdtInput?.translationY = 0f
                }
            }
        })
    }

    override fun initListeners() {

        // If "group_info" is missing, groupInfo stays null and the block below shows neither the
        // editor nor the content view.
        groupInfo = intent.getParcelableExtra("group_info")
        // When no type is passed, the screen edits the description (3).
        editType = intent.getIntExtra("edit_type", 3)

        groupInfo?.apply {
            // The editor is shown for groupType 0 or for a memberLimit above 2. Any other group
            // only gets the read-only notice.
            if (groupType == 0) {
                mLayoutEdtInput?.visibility = View.VISIBLE
                initEditInput()
            } else {
                if (groupType != 0 && memberLimit > 2) {
                    mLayoutEdtInput?.visibility = View.VISIBLE
                    initEditInput()
                } else {
                    mLayoutContent?.visibility = View.VISIBLE

                    // 公告按钮不需要保存按钮哦
                    mTitleBar?.setRightBtnVisiable(View.GONE)
                    initAnnounce()
                }
            }
        }
    }

    private fun initAnnounce() {
        // 公告
        if (editType == 1) {
            mTitleBar?.setTitle(R.string.group_announce)
            // Called only from inside the non-null groupInfo block in initListeners. The notice
            // text is taken from avatarUrl, as in initEditInput.
            EmojiUtils.setEmojiText(groupInfo!!.avatarUrl, mTxtContent)
        }
    }

    private fun initEditInput() {

        // Added to the editor only for types 1, 2, 3 and 20. Any other type gets no watcher, so
        // typing never changes the OK button.
        val listener = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                FriendiumLog.verbose(simpleClassName + " editTextHeight:" + mEdtView?.height)
                when (editType) {
                    1 -> { // 群公告

                        // The notice length limit is GroupConfig.maxNoticeLength, the same
                        // value the filter adds one to.
                        checkContent(GroupConfig.maxNoticeLength, true, false)
                    }
                    2 -> { //群名称
                        // The name allows 32 characters, and an empty or blank name disables OK.
                        checkContent(32, false, true)
                    }
                    3 -> { //群描述
                        // The description allows 200 characters and may be saved empty.
                        checkContent(200, true, false)
                    }
                    20 -> { //群链接名

                        val link = mEdtView?.text.toString()

                        // 清除按钮
                        mImgClear?.visibility = if (TextUtils.isEmpty(link)) View.GONE else View.VISIBLE

                        // An empty link is not treated as an error. It clears the tip and enables
                        // OK, like a valid link.
                        if (!TextUtils.isEmpty(link) && !GroupUtil.isValidGroupLink(link)) {

                            setErrorTips(GroupUtil.getLinkErrorMessage(link))

                            // 对缅文用户的支持
                            applyErrorTypeface()

                            // Returning early keeps the error tip shown and OK disabled until the
                            // text passes the check.
                            mTitleBar?.setRightBtnEnable(false)
                            return
                        }

                        setErrorTips("")
                        mTitleBar?.setRightBtnEnable(true)

                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }

        // 设置相应的 title、hint 和最大长度
        var title = 0
        var hint = 0
        var content: String? = null
        when (editType) {
            1 -> { // 群公告

                content = groupInfo?.avatarUrl
                title = R.string.group_announce
                hint = R.string.group_announce
                // The filter lets exactly one character past the limit through, so checkContent
                // sees the overflow and shows the length error instead of input silently stopping.
                mEdtView?.filters = arrayOf(InputFilter.LengthFilter(GroupConfig.maxNoticeLength + 1))
                mEdtView?.addTextChangedListener(listener)
            }
            2 -> {

                content = groupInfo?.groupName
                title = R.string.name_title
                hint = R.string.name_title
                // 33 is one more than the 32 that checkContent allows for the name, for the same
                // reason.
                mEdtView?.filters = arrayOf(InputFilter.LengthFilter(33))
                mEdtView?.addTextChangedListener(listener)
            }
            3 -> {

                content = groupInfo?.notice
                title = R.string.intput_group_description
                hint = R.string.intput_group_description
                // 201 is one more than the 200 that checkContent allows for the description.
                mEdtView?.filters = arrayOf(InputFilter.LengthFilter(201))
                mEdtView?.addTextChangedListener(listener)
            }
            20 -> {

                title = R.string.muc_setting_link
                hint = R.string.muc_setting_link
                // Only the link name taken from customName is edited. The save path sends it back
                // through updateGroupLink.
                content = GroupUtil.extractLinkName(groupInfo!!.customName)
                mEdtView?.filters = arrayOf(InputFilter.LengthFilter(GroupConfig.maxLinkLength + 1))
                mEdtView?.addTextChangedListener(listener)
            }
            else -> {
                content = ""
            }
        }

        mTitleBar?.setTitle(title)
        mEdtView?.setFontHint(getString(hint))
        // The text is loaded before setFocus, so the cursor is placed after the loaded content.
        EmojiUtils.setEmojiText(content, mEdtView)
        setFocus(content)
    }

    // 给edittext 设置光标 和软键盘
    private fun setFocus(text: String?) {
        // mEdtView 的光标必须设置在最后
        mEdtView?.setSelection(mEdtView!!.text!!.length)
        // The keyboard opens by itself only when there is no existing value to review.
        if (TextUtils.isEmpty(text)) KeyboardUtils.focusAndShowKeyboard(this, mEdtView)
    }


    // 共用检查函数
    private fun checkContent(maxLen: Int, showRightBtn: Boolean, isName: Boolean) {

        val value = mEdtView?.text.toString()

        FriendiumLog.verbose(simpleClassName + " [checkContent] mLayoutEdtInput transY:" + mLayoutEdtInput?.translationY)

        // Only the name field toggles the clear button here. Link editing does its own toggling in
        // the watcher.
        if (isName) mImgClear?.visibility = if (TextUtils.isEmpty(value)) View.GONE else View.VISIBLE

        // With maxLen 32, a 33-character name fails here. The length is counted before trimming.
        if (!TextUtils.isEmpty(value) && value.length > maxLen) {
            // Locale.US keeps the number in the message formatted the same in every app language.
            setErrorTips(String.format(Locale.US, resources.getString(R.string.input_text_max_toast), maxLen))
            applyErrorTypeface()
            mTitleBar?.setRightBtnEnable(false)
            return
        }

        // For example, "   " as a name trims to empty and disables OK. For the notice or
        // description, showRightBtn is true, so OK stays enabled.
        if (TextUtils.isEmpty(value.trim()) && !showRightBtn) mTitleBar?.setRightBtnEnable(false)
        else mTitleBar?.setRightBtnEnable(true)

        setErrorTips("")
    }

    private fun setErrorTips(tips: String) {
        mTxtErrorTips?.text = tips
    }

    /**
     * The keyboard is hidden first, for both back and save.
     */
    override fun onClick(v: View?) {
        FriendiumLog.verbose(simpleClassName + " [onClick] view id:" + v?.id)
        // 隐藏软键盘
        KeyboardUtils.hideSoftInput(mEdtView)

        when (v?.id) {
            R.id.base_title_bar_back_btn -> finish()
            R.id.base_title_bar_right_btn -> {
                saveSetting()
            }
        }
    }

    @OnClick(R.id.img_clear)
    fun onClickClear() {
        // Clearing triggers the watcher, which hides the clear button and rechecks the OK state
        // for the empty text.
        mEdtView?.setText("")
    }

    // 缅文环境下为输入布局中的错误提示设置字体
    fun applyErrorTypeface() {


        // The Zawgyi typeface is applied only under a Burmese locale with myanmarMode at 1 or
        // above.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            // The error view is looked up by its id inside the input layout, not through the
            // mTxtErrorTips binding.
            mLayoutEdtInput?.findViewById<TextView>(R.id.textinput_error)?.typeface = FriendiumApplication.getZawgyiTypeface()
        }
    }

    private fun saveSetting() {
        FriendiumLog.verbose("$simpleClassName [saveSetting]")
        // With no group to update, the save request is dropped and the screen stays open.
        if (groupInfo == null) {
            FriendiumLog.verbose("$simpleClassName save setting error, groupinfo is null")
            return
        }

        // msg.what 0 means success and 1 means failure. On failure msg.obj holds a value from
        // GroupConfig that selects the message shown.
        var callback = object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$simpleClassName [saveSetting] succ")
                        // Listeners are told that the group changed before the screen closes.
                        EventBus.getDefault().post(GroupInfoChangeEvent(groupInfo!!.groupId))

                        // Clearing the notice also posts a NicknameEvent with an empty string for
                        // this group.
                        if (editType == 1 && TextUtils.isEmpty(mEdtView?.text.toString())) {
                            EventBus.getDefault().post(NicknameEvent(groupInfo!!.groupId, ""))
                        }
                        // Only success closes the screen. Every failure branch leaves it open so
                        // the user can retry.
                        finish()
                    }
                    1 -> {
                        // 保存失败
                        FriendiumLog.error(simpleClassName + " [saveSetting] error, msg:" + msg.obj)

                        // A failure carrying GroupConfig.cmdNoticeSend is handled as a missing
                        // permission, and a role-change event is posted so others can refresh.
                        if (msg.obj == GroupConfig.cmdNoticeSend) {
                            //权限不够
                            EventBus.getDefault().post(GroupRoleChange(groupInfo!!.groupId))
                            ToastUtils.showShortToast(R.string.no_permission_plz_check)
                        } else if (msg.obj == GroupConfig.cmdMemberJoin) {
                            // A failure carrying cmdMemberJoin is shown inline as an occupied
                            // link, not as a toast.
                            setErrorTips(resources.getString(R.string.please_input_valid_link_occup))
                        } else {
                            //其他失败
                            ToastUtils.showShortToast(R.string.sync_failed)
                        }
                    }
                }
            }
        }

        // Link names go through their own GroupManager call. Every other type passes editType so
        // updateGroupField knows which field to update.
        if (editType == 20) {
            GroupManager.instance.updateGroupLink(groupInfo!!, mEdtView?.text.toString().trim(), callback)
        } else {
            GroupManager.instance.updateGroupField(groupInfo!!, mEdtView?.text.toString().trim(), editType, callback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the mTitleBar onResume call made in initData.
        mTitleBar?.onPause()
    }


}
