/*
 * Shows a bottom action sheet built from a Builder that collects an optional title and parallel
 * lists of icon, label and click listener; build() passes the builder to the private constructor.
 * When the dialog is first created, onCreate turns those lists into a vertical layout with one row
 * per item. It then pins the window to the bottom at full width. Each row dismisses the dialog and
 * then forwards the click to its listener.
 */
package com.cyvabex.im.group.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView

import com.cyvabex.im.R
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

/**
 * 群管理底部弹框
 */
class BottomActionDialog private constructor(private val builder: Builder): Dialog(builder.context, builder.themeResId) {

    private val tag = "[ComnBottomDialog]"
    /**
     * Every row's icon gets this same id. END_OF only looks at siblings in the same
     * RelativeLayout, and each row is its own RelativeLayout, so the shared id still resolves
     * correctly.
     */
    private var viewId = 16

    override fun onCreate(savedInstanceState: Bundle?) {
        val itemLayout = createContentView()
        // requestFeature has to run before setContentView below; Android throws if it is called
        // after content has been added.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.anim_bottom_show)
        window!!.decorView.setPadding(0, 0, 0, 0)

        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        setContentView(itemLayout)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
    }

    /**
     * The three lists are read together by index, so they must stay the same length; addItem keeps
     * them aligned by appending to all three.
     */
    class Builder(val context: Activity) {

        val iconResIds = mutableListOf<Int>()
        val labels = mutableListOf<String>()
        val listeners = mutableListOf<View.OnClickListener?>()
        val themeResId: Int = R.style.group_manage_dialog

        /**
         * An empty title, the default, means no header row is added.
         */
        var title = ""
            private set

        fun addItem(iconResId: Int, label: String, listener: View.OnClickListener?): Builder {
            iconResIds.add(iconResId)
            labels.add(label)
            listeners.add(listener)
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * The builder's lists are only read when onCreate runs, so rows come from whatever the
         * builder holds at that point.
         */
        fun build() = BottomActionDialog(this)
    }

    private fun createContentView(): View {
        val ll = LinearLayout(context)
        ll.setBackgroundColor(context.resources.getColor(ThemeUtils.getBackgroundColor()))
        val padding = DisplayUtils.dpToPxDefault(8f)
        ll.setPadding(0, padding, 0, padding)
        ll.orientation = LinearLayout.VERTICAL

        // The header row is added only for a non-empty title.
        if (!TextUtils.isEmpty(builder.title)) {
            val textView = FontTextView(context)
            textView.text = builder.title
            val topPadding = DisplayUtils.dpToPxDefault(12f)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
            textView.setPadding(0, topPadding, 0, topPadding)
            textView.setTextColor(context.resources.getColor(ThemeUtils.getTextColor()))
            val layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParam.marginStart = DisplayUtils.dpToPxDefault(16f)
            ll.addView(textView, layoutParam)
        }

        // The row count comes from iconResIds. For example, two addItem calls give count 2, and
        // rows 0 and 1 each take the matching label and listener.
        val count = builder.iconResIds.size
        for (i in 0 until count) {
            val iconResId = builder.iconResIds[i]
            val label = builder.labels[i]
            val listener = builder.listeners[i]
            val item = createItemView(iconResId, label, listener)
            val layoutParam = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ll.addView(item, layoutParam)
            // Resolves the theme's pressed-state background for each row; getResourceId falls back
            // to 0 if the attribute is not found.
            val attr = intArrayOf(android.R.attr.selectableItemBackground)
            val typedArray = context.theme.obtainStyledAttributes(attr)
            item.setBackgroundResource(typedArray.getResourceId(0, 0))
        }

        return ll
    }

    private fun createItemView(iconResId: Int, content: String, listener: View.OnClickListener?): RelativeLayout {
        val layout = RelativeLayout(context)
        val padding = DisplayUtils.dpToPxDefault(12f)
        layout.setPadding(0, padding, 0, padding)

        val imageView = AppCompatImageView(context)
        imageView.id = viewId
        imageView.setImageResource(iconResId)
        imageView.scaleType = ImageView.ScaleType.CENTER
        val imageViewParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        imageViewParam.addRule(RelativeLayout.CENTER_VERTICAL)
        imageViewParam.addRule(RelativeLayout.ALIGN_PARENT_START)
        imageViewParam.marginStart = DisplayUtils.dpToPxDefault(16f)
        layout.addView(imageView, imageViewParam)

        val textView = FontTextView(context)
        textView.text = content
        textView.setTextColor(context.resources.getColor(ThemeUtils.getTextColor()))
        val textParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // Places the text after the icon, 32dp beyond its end, while the icon itself sits 16dp
        // from the row's start.
        textParam.addRule(RelativeLayout.END_OF, viewId)
        textParam.addRule(RelativeLayout.CENTER_VERTICAL)
        textParam.marginStart = DisplayUtils.dpToPxDefault(32f)
        layout.addView(textView, textParam)

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)

        // The dialog is dismissed before the listener runs. A null listener still dismisses the
        // dialog.
        layout.setOnClickListener {
            dismiss()
            listener?.onClick(it)
        }

        return layout
    }

}
