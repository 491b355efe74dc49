/*
 * Shows a bottom-sheet withdrawal form with the amount, an account input field, a confirm button
 * and a close icon. The amount text is the wallet's currency code followed by the builder's
 * suffix. The confirm button is enabled only while the account field holds non-blank text. Confirm
 * only calls the builder's listener and does not dismiss, so the caller reads getAccountNumber and
 * decides when to close. WithdrawBuilder's suffix and confirmListener are public vars that must be
 * set before the dialog is first shown, because onCreate reads them then.
 */
package com.cyvabex.im.live.applylist

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import com.cyvabex.im.R
import com.cyvabex.im.library.pay.WalletManager
import com.cyvabex.im.util.ThemeUtils

/**
 * The builder is read in onCreate, so suffix and confirmListener changes made after creation are
 * not applied.
 */
class WithdrawDialog private constructor(val builder: WithdrawBuilder) :
    Dialog(builder.activity, builder.themeRes) {

    private var rootView: View? = null
    private var moneyView: TextView? = null
    private var accountEdit: EditText? = null
    private var confirmButton: TextView? = null
    private var titleView: TextView? = null
    private var withdrawWayTitleView: TextView? = null
    private var promptView: TextView? = null
    private var closeView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val root = LayoutInflater.from(context)
            .inflate(R.layout.dialog_live_withdrawale, null)
        rootView = root.findViewById(R.id.root_view)
        moneyView = root.findViewById(R.id.txt_money)
        accountEdit = root.findViewById(R.id.edt_withdrawable_way)
        confirmButton = root.findViewById(R.id.txt_btn_confirm)
        closeView = root.findViewById(R.id.img_close)
        titleView = root.findViewById(R.id.txt_title)
        withdrawWayTitleView = root.findViewById(R.id.txt_withdrawable_way_title)
        promptView = root.findViewById(R.id.txt_withdrawable_prompt)

        // For example, currency code "USD" with suffix "10.00" displays "USD 10.00". With the
        // default empty suffix, only the code and a trailing space show.
        moneyView?.let {
            val instance: WalletManager = WalletManager.getInstance()
            it.setText("${instance.currencyCode} ${builder.suffix}")
        }
        // Confirm does not dismiss the dialog; closing after a successful withdrawal is left to
        // the listener.
        confirmButton?.setOnClickListener {
            builder.confirmListener?.onClick(it)
        }

        // Closing dismisses without calling the confirm listener.
        closeView?.setOnClickListener {
            dismiss()
        }

        // The confirm button is enabled only while the account field holds non-blank text
        accountEdit?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                accountEdit
                    ?.let { edit ->
                        confirmButton?.let { btn ->
                            val text = edit.text.toString()
                            // Whitespace-only input such as "   " trims to empty and disables the
                            // button, while " a" enables it. The watcher fires only on edits, so
                            // the state before any typing comes from the layout.
                            btn.isEnabled = text.trim().isEmpty() .not()
                        }
                    }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // requestFeature must precede setContentView below, or the platform throws.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.anim_bottom_show)
        window!!.decorView.setPadding(0, 0, 0, 0)

        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        setContentView(root)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        applyTheme()
    }

    private fun applyTheme() {
        rootView?.setBackgroundColor(context.resources.getColor(ThemeUtils.getPageBackgroundColor()))
        if (ThemeUtils.isDarkTheme()) {
            // Both branches colour the same four views from colour resources, 50%-transparent for
            // the two titles and solid for the amount and input.
            withdrawWayTitleView?.setTextColor(context.resources.getColor(R.color.white_50_transparent))
            moneyView?.setTextColor(context.resources.getColor(R.color.white))
            titleView?.setTextColor(context.resources.getColor(R.color.white_50_transparent))
            accountEdit?.setTextColor(context.resources.getColor(R.color.white))
        } else {
            withdrawWayTitleView?.setTextColor(context.resources.getColor(R.color.black_50_transparent))
            moneyView?.setTextColor(context.resources.getColor(R.color.black))
            titleView?.setTextColor(context.resources.getColor(R.color.black_50_transparent))
            accountEdit?.setTextColor(context.resources.getColor(R.color.black))
        }
    }

    /**
     * Returns the field text untrimmed, so surrounding spaces that the watcher ignored are still
     * included.
     */
    fun getAccountNumber(): String? {
        return accountEdit?.text.toString()
    }

    /**
     * themeRes cannot be changed from outside and stays group_manage_dialog, while suffix and
     * confirmListener are set directly before build().
     */
    class WithdrawBuilder(val activity: Activity) {
        var themeRes = R.style.group_manage_dialog
            private set
        var suffix = ""
        var confirmListener: View.OnClickListener? = null

        fun build(): WithdrawDialog {
            return WithdrawDialog(this)
        }
    }
}
