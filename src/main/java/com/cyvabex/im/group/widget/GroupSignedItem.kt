/*
 * Inflates the group signature layout into this RelativeLayout, keeps its top and bottom text
 * views and bottom divider, and lets callers set each view's text and its size in sp. Colours come
 * from applyTextColors, which init calls once and which picks a light or dark palette from
 * ThemeUtils.isDarkMode.
 */
package com.cyvabex.im.group.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvabex.im.R
import com.cyvabex.im.util.ThemeUtils

/**
 * 群信息签名区域控件
 */
class GroupSignedItem(context: Context, attr: AttributeSet?) : RelativeLayout(context, attr) {

    var txtTop: TextView? = null
    var txtBottom: TextView? = null
    var dividerBottom: View? = null

    init {
        val view = View.inflate(context, R.layout.groupinfo_item_signed, this)
        txtTop = view.findViewById(R.id.txt_item_top)
        txtBottom = view.findViewById(R.id.txt_item_bottom)
        dividerBottom = view.findViewById(R.id.divider_bottom)
        applyTextColors()
    }

    fun setContentTop(content: String?) {
        txtTop?.text = content
    }

    fun setContentBottom(content: String?) {
        txtBottom?.text = content
    }

    fun setTopContentSize(sizeSp: Float) {
        txtTop?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    fun setBottomContentSize(sizeSp: Float) {
        txtBottom?.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    /**
     * Reads the theme at call time, so it must be called again after a theme change; dark mode
     * gives white top text and half-transparent white bottom text.
     */
    fun applyTextColors() {
        if (ThemeUtils.isDarkMode()) {
            txtTop?.setTextColor(context.resources.getColor(R.color.white))
            txtBottom?.setTextColor(context.resources.getColor(R.color.white_50_transparent))
        } else {
            txtTop?.setTextColor(context.resources.getColor(R.color.black_80_transparent))
            txtBottom?.setTextColor(context.resources.getColor(R.color.black_50_transparent))
        }
    }
}
