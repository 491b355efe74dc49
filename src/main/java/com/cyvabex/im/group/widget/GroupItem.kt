/*
 * Inflates the group info item layout into this RelativeLayout and sends text, colours, sizes and
 * line limits to one of four text views chosen by a TYPE_ constant through findTextView.
 * setContentText also switches between a side-by-side pair (start and end) and a stacked pair (top
 * and bottom). setContentWithSuffix measures the text to decide whether the separate more button
 * shows and forwards its clicks to suffixClickListener. setContentSuffix instead builds a
 * clickable suffix inside the text that toggles it. The two theme methods give top and bottom
 * opposite colours and sizes, then share applyCommonColors.
 */
package com.cyvabex.im.group.widget

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.cyvabex.im.R
import com.cyvabex.im.base.views.ExpandableTextHelper
import com.cyvabex.im.chat.holder.MessageBubbleBinder
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

/**
 * 群信息Item控件
 */
class GroupItem(context: Context, attr: AttributeSet?) : RelativeLayout(context, attr) {

    val TAG = "[GroupItem]"

    /**
     * Child views are looked up once in init; each stays null if the layout has no view with that
     * id, so every access uses a safe call.
     */
    var imgStart: AppCompatImageView? = null
    var btnSwitch: Switch? = null
    var txtTop: TextView? = null
    var txtBottom: TextView? = null
    var txtStart: TextView? = null
    var txtEnd: TextView? = null
    var lineTop: View? = null
    var lineBottom: View? = null
    var txtBottomMore: TextView? = null // 超过3行时显示的更多 按钮
    /**
     * Read only when txtBottomMore is clicked, so it can be set before or after
     * setContentWithSuffix.
     */
    var suffixClickListener: OnClickListener? = null

    init {
        val view = View.inflate(context, R.layout.groupinfo_item, this)
        imgStart = view.findViewById(R.id.img_start)
        btnSwitch = view.findViewById(R.id.btn_switch)
        txtTop = view.findViewById(R.id.txt_item_top)
        txtBottom = view.findViewById(R.id.txt_item_bottom)
        txtStart = view.findViewById(R.id.txt_item_content_start)
        txtEnd = view.findViewById(R.id.txt_item_content_end)
        lineTop = view.findViewById(R.id.line_item_top)
        lineBottom = view.findViewById(R.id.line_item_bottom)
        txtBottomMore = view.findViewById(R.id.txt_item_bottom_more)

        // Icon and switch start hidden; setImageStart and showSwitch are the only calls that show
        // them.
        imgStart?.visibility = View.GONE
        btnSwitch?.visibility = View.GONE
    }

    fun setImageStart(imgRes: Int) {
        imgStart?.setImageResource(imgRes)
        imgStart?.visibility = View.VISIBLE
    }

    fun showSwitch() {
        btnSwitch?.visibility = View.VISIBLE
    }

    fun setSwitch(isOn: Boolean) {
        btnSwitch?.isChecked = isOn
    }

    fun setContentText(type: Int, content: String?) {
        val textView = findTextView(type)
        if (textView != null) {
            when (type) {
                // Setting text for one pair hides the other pair; an unknown type matches neither
                // branch and leaves visibility as it was, while its text still goes to txtStart.
                TYPE_START, TYPE_END -> applyLayoutMode(false)
                TYPE_TOP, TYPE_BOTTOM -> applyLayoutMode(true)
            }
            EmojiUtils.setEmojiText(content, textView)
        }
    }

    // 内容后面追加展开的动作
    fun setContentWithSuffix(type: Int, content: String?) {
        val textView = findTextView(type)
        if (textView != null) {
            val sb = SpannableStringBuilder(content)
            // 计算text的展开按钮，3行内不展开
            val textWidth = DisplayUtils.getRealScreenSize(context).x - DisplayUtils.dpToPxDefault(32f)
            val sl = MessageBubbleBinder.buildStaticLayout(sb, textWidth, textView)
            // More than three laid-out lines shows the more button; three or fewer hides it again,
            // so a reused item whose text gets shorter loses the button.
            if (sl.lineCount > 3) {
                txtBottomMore?.visibility = VISIBLE
            } else {
                txtBottomMore?.visibility = GONE
            }
            // 点击转交给外部监听
            txtBottomMore?.setOnClickListener {
                suffixClickListener?.onClick(it)
            }
            // Measurement above used the plain content string, before EmojiUtils puts it into the
            // view.
            EmojiUtils.setEmojiText(content, textView)
        }
    }

    fun setTextColorAt(type: Int, colorId: Int) {
        findTextView(type)?.setTextColor(resources.getColor(colorId))
    }

    fun setLineBottomVisible(visible: Boolean) {
        lineBottom?.visibility = if (visible) VISIBLE else GONE
    }

    // 设置内容TextView展开的行数
    fun setMaxLinesAt(type: Int, maxLines: Int) {
        val textView = findTextView(type)
        if (textView != null) {
            textView.maxLines = maxLines
            // The end ellipsis marks text cut off by the line limit.
            textView.ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun applyLayoutMode(isExpandLayout: Boolean) {
        txtTop?.visibility = if (isExpandLayout) VISIBLE else GONE
        txtBottom?.visibility = if (isExpandLayout) VISIBLE else GONE
        txtStart?.visibility = if (isExpandLayout) GONE else VISIBLE
        txtEnd?.visibility = if (isExpandLayout) GONE else VISIBLE
    }

    /**
     * Reads the text already in the view, so call it after the content is set.
     */
    fun setContentSuffix(type: Int) {
        val textView = findTextView(type)
        if (textView != null) {
            val helper = ExpandableTextHelper(textView)
            helper.setContent(textView.text.toString())
            helper.setSuffix("..." + resources.getString(R.string.more_btn))

            val spannableStringBuilder = helper.getSuffix()

            // The span starts at index 3 to skip the three leading dots, so only the more label is
            // clickable; for example, "...More" gives a span from 3 to 7.
            spannableStringBuilder?.let {
                helper.setSuffixClickSpan(
                    3,
                    it.length,
                    R.color.group_item_action,
                    ActionClickListener(helper)
                )
            }

            // If getTransition returns null, no duration is set.
            helper.getTransition()?.setDuration(100)

            // Starts with toggle(false); later clicks call the no-argument toggle through
            // ActionClickListener.
            helper.toggle(false)
        }
    }

    /**
     * Any value other than the four types falls back to txtStart.
     */
    private fun findTextView(type: Int): TextView? {
        return when (type) {
            TYPE_START -> txtStart
            TYPE_END -> txtEnd
            TYPE_TOP -> txtTop
            TYPE_BOTTOM -> txtBottom
            else -> txtStart
        }
    }

    /**
     * Makes the bottom text the emphasised one (primary colour, 16sp) and the top a 14sp secondary
     * label; applySecondaryTheme swaps these.
     */
    fun applyPrimaryTheme() {
        txtBottom?.setTextColor(resources.getColor(ThemeUtils.getPrimaryTextColor()))
        txtTop?.setTextColor(resources.getColor(ThemeUtils.getSecondaryTextColor()))
        txtStart?.setTextColor(resources.getColor(ThemeUtils.getPrimaryTextColor()))
        txtBottom?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        txtTop?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        applyCommonColors()
    }

    fun applySecondaryTheme() {
        txtBottom?.setTextColor(resources.getColor(ThemeUtils.getSecondaryTextColor()))
        txtTop?.setTextColor(resources.getColor(ThemeUtils.getPrimaryTextColor()))
        txtStart?.setTextColor(resources.getColor(ThemeUtils.getSecondaryTextColor()))
        txtBottom?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        txtTop?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        applyCommonColors()
    }

    /**
     * Shared by both themes: start and end are fixed at 17sp, the more button takes the action
     * colour and both lines take the divider colour.
     */
    private fun applyCommonColors() {
        txtStart?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        txtEnd?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        txtBottomMore?.setTextColor(resources.getColor(R.color.group_item_action))
        lineTop?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColor()))
        lineBottom?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColor()))
    }

    /**
     * Holds the helper from one setContentSuffix call, so a click toggles only the text that call
     * set up.
     */
    private class ActionClickListener(private val helper: ExpandableTextHelper) : OnClickListener {
        override fun onClick(v: View?) {
            helper.toggle()
        }
    }

    companion object {
        /**
         * Values only select a target view and are compared by equality in findTextView and
         * setContentText.
         */
        const val TYPE_START = 1
        const val TYPE_TOP = 2
        const val TYPE_END = 3
        const val TYPE_BOTTOM = 4
    }
}
