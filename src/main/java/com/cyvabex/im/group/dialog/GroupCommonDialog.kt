/*
 * Builds a centered, width-limited modal dialog for group management from the options collected in
 * the nested Builder. The caller chains Builder setters, calls build(), and shows the dialog. When
 * the dialog is first created, onCreate inflates the layout through createContentView. That method
 * binds the view fields, hides each title, text, button or avatar part whose builder value is null
 * or empty, and adds one radio button per item. It then calls setupInput to configure the optional
 * text field and its watchers. Every button click goes to onClick, which copies the current input
 * text into the clicked view's tag, calls that button's builder listener and then dismisses the
 * dialog.
 */
package com.cyvabex.im.group.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import com.cyvabex.im.R
import com.cyvabex.im.cache.avatar.AvatarCache
import com.cyvabex.im.group.GroupConfig
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.FriendiumApplication
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.LocaleUtils

/**
 * Group management dialog
 */
class GroupCommonDialog private constructor(val builder: Builder) :
    Dialog(builder.activity, builder.styleRes),
    View.OnClickListener {

    /**
     * Prefix for every log line from this dialog, so its verbose output can be filtered.
     */
    val logTag = "[GroupComnDialog]"

    /**
     * The view fields stay null until createContentView runs during onCreate, so callers that read
     * the public ones earlier get null.
     */
    private var titleView: TextView? = null
    private var avatarView: MLDraweeView? = null
    private var userNameView: TextView? = null
    private var contentView: TextView? = null
    var rightButton: TextView? = null
        private set
    private var middleButton: TextView? = null
    private var leftButton: TextView? = null
    var inputLayout: TextInputLayout? = null
        private set
    var inputEdit: AppCompatEditText? = null
        private set
    var clearView: View? = null
        private set
    var radioGroup: RadioGroup? = null
        private set

    /**
     * The builder is held by reference and read only here, so setter calls made after build() but
     * before the first show() still take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val view = createContentView()

        window!!.let {
            // requestFeature must come before setContentView, which is why the content is set
            // inside this block after the window setup.
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setGravity(Gravity.CENTER)
            it.decorView.setPadding(0, 0, 0, 0)

            val lp = it.attributes
            val display = builder.activity.windowManager.defaultDisplay
            // The dialog width is 77% of the display width, truncated to an Int; for example, a
            // 1080 px wide display gives (1080 * 0.77).toInt() = 831 px.
            lp.width = (display.width * 0.77).toInt()
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            setContentView(view)
        }
        setCanceledOnTouchOutside(builder.cancelable)
        setCancelable(builder.cancelable)
    }

    private fun createContentView(): View {
        // Views are looked up first because setupInput and the listeners below read these fields.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_comn, null)
        titleView = view.findViewById(R.id.txt_title)
        contentView = view.findViewById(R.id.txt_content)
        avatarView = view.findViewById(R.id.img_user_avatar)
        userNameView = view.findViewById(R.id.txt_user_name)
        leftButton = view.findViewById(R.id.txt_btn_left)
        middleButton = view.findViewById(R.id.txt_btn_middle)
        rightButton = view.findViewById(R.id.txt_btn_right)
        inputLayout = view.findViewById(R.id.layout_input)
        // The Zawgyi typeface is used only when the locale is Burmese and myanmarMode is at least
        // 1; the same check appears for radio buttons and error text.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            inputLayout!!.typeface = FriendiumApplication.getZawgyiTypeface()
        }
        inputEdit = view.findViewById(R.id.edt_input)
        clearView = view.findViewById(R.id.img_clear)
        leftButton?.setOnClickListener(this)
        middleButton?.setOnClickListener(this)
        rightButton?.setOnClickListener(this)
        // Clearing the text fires the input watchers, which then hide this clear icon because the
        // text is empty.
        clearView?.setOnClickListener {
            inputEdit?.setText("")
        }
        setupInput()

        // TextUtils.isEmpty is true for both null and "", so either value hides the part, and the
        // text is only assigned when non-null.
        titleView?.visibility = if (TextUtils.isEmpty(builder.title)) View.GONE else View.VISIBLE
        builder.title?.let { titleView?.text = it }

        contentView?.visibility = if (TextUtils.isEmpty(builder.content)) View.GONE else View.VISIBLE
        builder.content?.let { contentView?.text = it }

        leftButton?.visibility = if (TextUtils.isEmpty(builder.leftText)) View.GONE else View.VISIBLE
        builder.leftText?.let { leftButton?.text = it }

        rightButton?.visibility = if (TextUtils.isEmpty(builder.rightText)) View.GONE else View.VISIBLE
        builder.rightText?.let { rightButton?.text = it }

        middleButton?.visibility = if (TextUtils.isEmpty(builder.middleText)) View.GONE else View.VISIBLE
        builder.middleText?.let { middleButton?.text = it }

        // A null or empty items list skips the radio setup entirely.
        if (builder.items?.isNotEmpty() == true) {
            radioGroup  = view.findViewById(R.id.radio_gorup)
            radioGroup?.visibility = View.VISIBLE

            for (s in builder.items!!) {
                val button = RadioButton(context)
                button.text = s
                if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
                    button.typeface = FriendiumApplication.getZawgyiTypeface()
                }
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
                button.setPadding(DisplayUtils.dpToPxDefault(34.0f), 0, 0, 0)
                button.setTextColor(context.resources.getColor(R.color.comn_dialog_title))
                button.setButtonDrawable(R.drawable.radio_background)
                // Each option fills the group's width and is 56 dp tall.
                val layoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPxDefault(56.0f))

                radioGroup?.addView(button, layoutParams)
            }
            // checkedIndex must be a valid position in items; otherwise getChildAt returns null
            // and the non-null cast throws.
            val radioButton: RadioButton = radioGroup?.getChildAt(builder.checkedIndex) as RadioButton
            radioButton.isChecked = true

            // The listener is attached after the initial check, so the preselected item does not
            // trigger onItemSelect.
            radioGroup?.setOnCheckedChangeListener { group, checkedId ->
                FriendiumLog.verbose("$logTag [OnCheckedChange] checkedId:$checkedId")
                // The checked view id is mapped back to its child position, so the listener gets
                // the item's index in items; for example, selecting the third item reports 2.
                val index = radioGroup!!.indexOfChild(radioGroup?.findViewById<View>(checkedId))
                builder.itemListener?.onItemSelect(group, index)
            }
        } else {
            radioGroup?.visibility = View.GONE
        }

        // The avatar and name are shown together, and only when a user name is set.
        if (!TextUtils.isEmpty(builder.userName)) {
            userNameView?.visibility = View.VISIBLE
            avatarView?.visibility = View.VISIBLE
            EmojiUtils.setEmojiText(builder.userName!!, userNameView)

            if (TextUtils.isEmpty(builder.avatarUrl)) {
                // With a name but no avatar URL, the cached user avatar bitmap from AvatarCache is
                // shown instead.
                avatarView?.setImageBitmap(AvatarCache.getInstance().getUserAvatar(true))
            } else {
                FrescoUtils.loadAvatarUrl(builder.avatarUrl!!, avatarView)
            }
        } else {
            userNameView?.visibility = View.GONE
            avatarView?.visibility = View.GONE
        }

        return view
    }

    private fun setupInput() {
        // When input is disabled the layout is hidden and no text, filters or watchers are set up.
        inputLayout?.visibility = if (builder.inputEnabled) View.VISIBLE else View.GONE
        if (!builder.inputEnabled) return

        inputEdit?.setText(builder.inputText)
        // The cursor goes to the end of the prefilled text, for example position 3 for "abc". The
        // text is set before any length filter is installed below, so a prefilled value longer
        // than the cap is not cut.
        inputEdit?.setSelection(builder.inputText.length)

        // Only GroupConfig.inputTypeGroupName sets a hint and a 32-character cap. Any other inputType
        // gets an empty hint.
        val hint =
                when(builder.inputType) {
                    GroupConfig.inputTypeGroupName -> {
                        inputEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
                        context.resources.getString(R.string.group_setting_group_name_key)
                    }
                    GroupConfig.inputTypeGroupLink -> {
                        // Link input gets a second watcher from setupLinkValidation, so both
                        // watchers run on every edit.
                        setupLinkValidation()
                        ""
                    }
                    else -> {
                        ""
                    }
                }

        inputEdit?.hint = hint
        inputEdit?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                FriendiumLog.verbose("$logTag input text length:${inputEdit?.text?.length}  str length:${inputEdit?.text?.toString()?.length}")
                val text = "${inputEdit?.text}"
                // The clear icon is visible only while the field has text.
                clearView?.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Checks the link on every edit. Non-empty text that GroupUtil rejects shows its error message
     * and disables the right button. Empty or valid text clears the error and enables the button
     * again.
     */
    private fun setupLinkValidation() {
        // The length cap is GroupConfig.maxLinkLength plus one character.
        inputEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(GroupConfig.maxLinkLength+1))
        inputEdit?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = "${inputEdit?.text}"
                if (!TextUtils.isEmpty(text) && !GroupUtil.isValidGroupLink(text)) {
                    inputLayout?.error = GroupUtil.getLinkErrorMessage(text)
                    // The error TextView exists only after an error is set, so the typeface is
                    // applied right after assigning it.
                    applyErrorTypeface()
                    rightButton?.isEnabled = false
                } else {
                    inputLayout?.error = ""
                    rightButton?.isEnabled = true
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * Looks up the Material error text view by its textinput_error id inside inputLayout, and does
     * nothing unless the Burmese typeface condition holds.
     */
    fun applyErrorTypeface() {
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            inputLayout?.apply {
                findViewById<TextView>(R.id.textinput_error)?.typeface = FriendiumApplication.getZawgyiTypeface()
            }
        }
    }

    override fun onClick(v: View?) {
        // The tag carries the entered text, so button listeners can read the input from v.tag
        // without access to the dialog.
        v?.tag = "${inputEdit?.text}"
        when (v?.id) {
            R.id.txt_btn_right -> {
                builder.rightListener?.onClick(v)
            }
            R.id.txt_btn_left -> {
                builder.leftListener?.onClick(v)
            }
            R.id.txt_btn_middle -> {
                builder.middleListener?.onClick(v)
            }
        }
        // The dialog closes after every button click, even when that button has no listener.
        dismiss()
    }

    /**
     * Collects the dialog options; every field is read only when the built dialog runs onCreate.
     */
    class Builder(context: Activity) {
        /**
         * 设置activity
         */
        internal val activity: Activity = context
        /**
         * 设置style
         */
        internal var styleRes = R.style.group_manage_dialog
        /**
         * 设置标题文字
         */
        internal var title: String? = null
        /**
         * 设置内容文字
         */
        internal var content: String? = null
        /**
         * 设置左边按钮
         */
        internal var leftText: String? = null
        /**
         * 设置右边按钮
         */
        internal var rightText: String? = null
        /**
         * 设置中间按钮
         */
        internal var middleText: String? = null
        /**
         * 设置左边按钮点击监听器
         */
        internal var leftListener: View.OnClickListener? = null
        /**
         * 设置右边按钮点击监听器
         */
        internal var rightListener: View.OnClickListener? = null
        /**
         * 中间按钮点击监听器
         */
        internal var middleListener: View.OnClickListener? = null
        /**
         * Radio选择事件
         */
        internal var itemListener: OnItemSelectListener? = null
        /**
         * 设置窗口是否可取消
         */
        internal var cancelable = true
        /**
         * Radio选中的索引
         */
        internal var checkedIndex = 0
        /**
         * Radio数据源
         */
        internal var items: List<String>? = null
        /**
         * 设置输入框是否显示
         */
        internal var inputEnabled = false
        /**
         * 输入框类型
         */
        internal var inputType = 0
        /**
         * 输入框填充的文字
         */
        internal var inputText: String = ""
        /**
         * 用户头像
         */
        internal var avatarUrl: String? = null
        /**
         * 用户名
         */
        internal var userName: String? = null

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun setTitle(title: Int): Builder {
            // A resource id of 0 leaves any earlier title unchanged instead of resolving a string.
            if (title == 0) return this
            this.title = activity.resources.getString(title)
            return this
        }

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        fun setContent(content: Int): Builder {
            if (content == 0) return this
            this.content = activity.resources.getString(content)
            return this
        }

        /**
         * Unlike setTitle and setContent, there is no 0 check here, so text must be a resolvable
         * string resource.
         */
        fun setLeftButton(text: Int, listener: View.OnClickListener?): Builder {
            this.leftText = activity.resources.getString(text)
            this.leftListener = listener
            return this
        }

        fun setRightButton(text: Int, listener: View.OnClickListener?): Builder {
            this.rightText = activity.resources.getString(text)
            this.rightListener = listener
            return this
        }

        /**
         * The list and index are stored as given; checkedIndex is not checked against items until
         * the dialog is created.
         */
        fun setItems(items: List<String>, checkedIndex: Int, listener: OnItemSelectListener?): Builder {
            this.items = items
            this.itemListener = listener
            this.checkedIndex = checkedIndex
            return this
        }

        fun setUserName(name: String): Builder {
            this.userName = name
            return this
        }

        fun setAvatarUrl(avatar: String): Builder {
            this.avatarUrl = avatar
            return this
        }

        /**
         * Only constructs the dialog; nothing is inflated until it is shown.
         */
        fun build(): GroupCommonDialog {
            return GroupCommonDialog(this)
        }

    }
}
