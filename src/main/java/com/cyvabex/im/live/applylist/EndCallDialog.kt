/*
 * Shows a bottom-sheet dialog for ending a live call, whose title text is picked from two flags on
 * the builder: whether the call has already ended and whether the user is the host. EndCallBuilder
 * collects the activity, theme, flags and hang-up listener, and build() passes that builder to the
 * private constructor. The builder is only read in onCreate, which runs when the dialog is first
 * shown. Tapping the hang-up text calls the listener and then dismisses the dialog.
 */
package com.cyvabex.im.live.applylist

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.cyvabex.im.R
import com.cyvabex.im.util.ThemeUtils

/**
 * The builder stays referenced and is read in onCreate, so builder changes made after the dialog
 * has been created are not picked up.
 */
class EndCallDialog private constructor(val builder: EndCallBuilder) :
    Dialog(builder.activity, builder.themeRes) {

    private val tag = "[LiveGuestApplyDialog]"
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var hangupView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val root = LayoutInflater.from(context)
            .inflate(R.layout.dialog_live_endcall, null)
        rootView = root.findViewById(R.id.root_view)
        titleView = root.findViewById(R.id.txt_title)
        hangupView = root.findViewById(R.id.txt_hangup)
        // The two flags choose one of four titles; for example, ended=true with host=false gives
        // ended_live_toast_2, and both false gives end_join_live_toast_2.
        if (builder.ended) {
            if (builder.host) {
                titleView?.setText(R.string.ended_live_toast_1)
            } else {
                titleView?.setText(R.string.ended_live_toast_2)
            }
        } else {
            if (builder.host) {
                titleView?.setText(R.string.end_join_live_toast_1)
            } else {
                titleView?.setText(R.string.end_join_live_toast_2)
            }
        }
        // The listener runs before dismiss, so it still sees the dialog showing; with no listener
        // set the tap only dismisses.
        root.findViewById<View>(R.id.txt_hangup)!!.setOnClickListener { v ->
            builder.hangupListener?.onClick(v)
            dismiss()
        }
        // requestFeature must come before setContentView below, otherwise the platform throws.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.anim_bottom_show)
        window!!.decorView.setPadding(0, 0, 0, 0)

        // Full width with wrapped height, together with bottom gravity, lays the dialog out as a
        // sheet along the bottom edge.
        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        setContentView(root)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // Runs after the view lookups above, since applyTheme colours those fields and skips any
        // that are null.
        applyTheme()
    }

    private fun applyTheme() {
        rootView?.setBackgroundColor(context.resources.getColor(ThemeUtils.getPageBackgroundColor()))

        if (ThemeUtils.isDarkTheme()) {
            titleView?.setTextColor(Color.parseColor("#99ffffff"))
            hangupView?.setTextColor(Color.parseColor("#ffffff"))
        } else {
            titleView?.setTextColor(Color.parseColor("#666666"))
            hangupView?.setTextColor(Color.parseColor("#212121"))
        }
    }

    /**
     * Both flags default to false, so a builder without setState shows the end_join_live_toast_2
     * title.
     */
    class EndCallBuilder(val activity: Activity) {
        var themeRes = R.style.group_manage_dialog
            private set
        var ended = false
            private set
        var host = false
            private set
        var hangupListener: View.OnClickListener? = null
            private set

        /**
         * Returns the builder itself so calls can be chained before build().
         */
        fun setState(ended: Boolean, host: Boolean): EndCallBuilder {
            this.ended = ended
            this.host = host
            return this
        }

        fun setHangupListener(hangupListener: View.OnClickListener?): EndCallBuilder {
            this.hangupListener = hangupListener
            return this
        }

        fun build(): EndCallDialog {
            return EndCallDialog(this)
        }
    }
}
