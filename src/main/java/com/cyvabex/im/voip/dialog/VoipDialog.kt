/*
 * Shows a full-screen, non-cancellable confirmation dialog with a title and up to two buttons,
 * configured through a fluent Builder. The Builder stores the texts and listeners, build() hands
 * it to the private constructor, and onCreate reads it to fill the inflated layout. A click on
 * either button runs that button's listener, if one was set, and then dismisses the dialog.
 */
package com.cyvabex.im.voip.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.cyvabex.im.R

/**
 * The constructor is private, so instances come only from Builder.build(), which supplies the
 * context and theme.
 */
class VoipDialog private constructor(private val builder: Builder)
    : Dialog(builder.context, builder.themeRes), View.OnClickListener {

    private var yesButton:TextView?=null
    private var noButton:TextView?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_voip,null)
        this.yesButton = v.findViewById(R.id.txt_btn_yes)
        this.noButton = v.findViewById(R.id.txt_btn_no)

        yesButton?.setOnClickListener(this)
        noButton?.setOnClickListener(this)
        // 标题
        val titleTv:TextView = v.findViewById<TextView>(R.id.txt_dialog_title)!!
        titleTv.text = builder.title

        // 按钮
        if (TextUtils.isEmpty(builder.positiveText)) {
            // A button with null or empty text is hidden with GONE, so a dialog built without
            // negative() shows only the positive button.
            yesButton?.visibility = View.GONE
        }
        else {
            yesButton?.text = builder.positiveText
        }

        if (TextUtils.isEmpty(builder.negativeText)) {
            noButton?.visibility = View.GONE
        }
        else {
            noButton?.text = builder.negativeText
        }

        // requestFeature must run before setContentView, which would otherwise throw, so this call
        // has to stay above it.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.CENTER)
        window!!.decorView.setPadding(0, 0, 0, 0)
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(v)
        // Back presses and outside touches cannot close the dialog, so it closes only through a
        // button click or an explicit dismiss call.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

    override fun onClick(v: View?) {
        val id:Int? = v?.id
        if (id != null && id == R.id.txt_btn_yes) {
            builder.positiveListener?.onClick(v)
        }
        else if (id != null && id == R.id.txt_btn_no) {
            builder.negativeListener?.onClick(v)
        }
        // Dismisses after the listener runs, even when no listener was set for the clicked button.
        this.dismiss();
    }


    class Builder (val context: Activity) {
        /**
         * Setters are private, so these fields change only through title(), positive() and
         * negative(); themeRes always keeps its default.
         */
        var themeRes: Int = R.style.voip_dialog
            private set
        var title:String?=null
            private set

        var positiveText:String?=null
            private set
        var negativeText:String?=null
            private set

        var negativeListener: View.OnClickListener? = null
            private set
        var positiveListener: View.OnClickListener? = null
            private set

        fun title(title: String): Builder {
            this.title = title;
            return this
        }

        fun positive(positiveStr: String, listener: View.OnClickListener): Builder {
            this.positiveText = positiveStr
            this.positiveListener = listener
            return this
        }

        fun negative(negativeStr: String, listener: View.OnClickListener): Builder {
            this.negativeText = negativeStr
            this.negativeListener = listener
            return this
        }

        fun build(): VoipDialog {
            return VoipDialog(this);
        }
    }
}
