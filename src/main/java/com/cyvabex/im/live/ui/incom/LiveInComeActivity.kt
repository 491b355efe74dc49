/*
 * Shows the monthly income screen for a host (type 2) or a group owner (type 1), with a withdraw
 * button, a notice carousel and two bill entries. initListeners reads the type from the intent,
 * creates the presenter, registers it as a lifecycle observer and starts loading. The presenter
 * then calls back displayIncome and showNotices, which post their work with runOnUiThread.
 * Withdrawal runs as a chain: the button calls refreshIncomeDisplay, the presenter calls
 * showWithdrawDialog, confirming calls startWithdrawal, and the presenter finally calls
 * onWithdrawResult.
 */
package com.cyvabex.im.live.ui.incom

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity
import com.cyvabex.im.group.dialog.GroupCommonDialog
import com.cyvabex.im.group.widget.GroupSignedItem
import com.cyvabex.im.library.pay.WalletManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.applylist.WithdrawDialog
import com.cyvabex.im.live.bean.BannerItem
import com.cyvabex.im.live.bean.IncomeSummary
import com.cyvabex.im.live.widget.FDCarouselTxtView
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

@Route(path = "/cyvabex_frienduim/live_income")
class LiveInComeActivity: BaseActivity() {
    
    /**
     * Created in initListeners. Until then every call through presenter?. does nothing.
     */
    private var presenter: InComePresenter? = null
    
    /**
     * Replaced each time showWithdrawDialog runs, so onWithdrawResult only dismisses the most
     * recent dialog.
     */
    var withdrawDialog: WithdrawDialog? = null
        private set

    @BindView(R.id.item_bill_cash)
    @JvmField
    var mItemBillCash: GroupSignedItem? = null

    @BindView(R.id.item_bill_coin)
    @JvmField
    var mItemBillCoin: GroupSignedItem? = null

    @BindView(R.id.layout_income)
    @JvmField
    var mLayoutIncome: View? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null

    @BindView(R.id.txt_btn_withdraw)
    @JvmField
    var mTxtBtnWithdraw: TextView? = null

    @BindView(R.id.txt_income_title)
    @JvmField
    var mTxtIncomTitle: TextView? = null

    @BindView(R.id.txt_income)
    @JvmField
    var mTxtIncome: TextView? = null

    @BindView(R.id.txt_notice)
    @JvmField
    var mTxtNotice: FDCarouselTxtView? = null

    @BindView(R.id.txt_tips)
    @JvmField
    var mTxtTips: TextView? = null

    @BindView(R.id.txt_money)
    @JvmField
    var mTxtWithdraw: TextView? = null

    override fun initViews() {
        setContentView(R.layout.live_income)
    }

    override fun initData() {
        applyTheme()
        mTitleBar?.setRightBtn(R.drawable.ic_live_income_question)
        mItemBillCash?.setContentTop(resources.getString(R.string.cash_bill))
        mItemBillCash?.setContentBottom(resources.getString(R.string.withdrawable_cash_record))
        mItemBillCoin?.setContentTop(resources.getString(R.string.coin_bill))
        mItemBillCoin?.setContentBottom(resources.getString(R.string.coin_record))
    }

    override fun initListeners() {
        // 2: host, 1: group owner
        val type = intent.getIntExtra("income_type", 2)
        // Applies the owner card look before any data arrives. displayIncome applies it again once
        // the summary loads.
        if (type == 1) {
            setOwnerStyle()
        }
        presenter = InComePresenter(this)
        // Registering the presenter lets its onDestroy clear its reference to this activity.
        lifecycle.addObserver(presenter!!)
        presenter?.loadIncome(type)
        if (type == 2) {
            mTitleBar?.setTitle(R.string.host_toolkit)
        }
        else {
            mTitleBar?.setTitle(R.string.gp_owner_toolkit)
        }
    }
    
    fun displayIncome(incomeType: Int, income: IncomeSummary?) {
        // A null summary returns before any view is touched.
        val incentive = income ?: return
        runOnUiThread {
            // Owners show anchorText as the large figure and groupOwnerText as withdrawable. Hosts
            // show profitText and creditText, with background and title chosen by isEnabled. Any
            // other type skips both branches but still runs the button and tips logic below.
            if (incomeType == 1) {
                setOwnerStyle()
                mTxtIncome?.text = incentive.anchorText
                setWithdrawText(incentive.groupOwnerText)
            }
            else if (incomeType == 2) {
                val resid = if (incentive.isEnabled) R.drawable.live_bg_income_anchor_contract
                else R.drawable.live_bg_income_anchor_normal

                if (incentive.isEnabled) {
                    mLayoutIncome?.setBackgroundResource(resid)
                    mTxtIncomTitle?.setText(R.string.contracted_host_month_balance)
                }
                else {
                    mLayoutIncome?.setBackgroundResource(resid)
                    mTxtIncomTitle?.setText(R.string.regular_host_month_balance)
                }

                mLayoutIncome?.setBackgroundResource(resid)
                mTxtIncome?.text = incentive.profitText
                setWithdrawText(incentive.creditText)
                
            }
            
            // The button is enabled only when isPaidForSeat holds for this type, and the tip then
            // shows moneyGap formatted into the string. Otherwise the button is disabled and the
            // tip shows either a countdown built from getRemainingMoney or the minimum standard
            // message.
            if (incentive.isPaidForSeat(incomeType)) {
                mTxtBtnWithdraw?.isEnabled = true
                mTxtTips?.text = String.format(resources.getString(R.string.withdrawal_after_apply_toast), incentive.moneyGap)
            }
            else {
                mTxtBtnWithdraw?.isEnabled = false
                if (incentive.isMoneyOverLimit(incomeType)) {
                    mTxtTips?.text = LiveUtils.formatCountdown(this, incentive.getRemainingMoney(incomeType))
                }
                else {
                    mTxtTips?.setText(R.string.cash_withdrawal_minimum_standard_toast)
                }
            }
        }
    }
    
    /**
     * Replaces the carousel content and restarts it. Its current index later goes back to the
     * presenter's noticeList through onClickNotice.
     */
    fun showNotices(noticeList: List<BannerItem>) {
        runOnUiThread {
            mTxtNotice?.setCarouseList(noticeList)
            mTxtNotice?.startCarousel()
        }
    }
    
    private fun setOwnerStyle() {
        mLayoutIncome?.setBackgroundResource(R.drawable.live_bg_income_owner)
        mTxtIncomTitle?.setText(R.string.group_owner_month_balance)
    }
    
    private fun setWithdrawText(amount: String) {
        val ssb = SpannableStringBuilder()
        ssb.append(WalletManager.getInstance().currencyCode)
        // The span covers only the currency code, because the space and amount are appended
        // afterwards and an INCLUSIVE_EXCLUSIVE span does not grow at its end. For example, code
        // "USD" and amount "12.50" give "USD 12.50" with only "USD" at 13dp.
        ssb.setSpan(AbsoluteSizeSpan(DisplayUtils.dpToPxDefault(13f)), 0, ssb.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        ssb.append(" ").append(amount)
        mTxtWithdraw?.text = ssb
    }
    

    private fun applyTheme() {
        // Background follows the theme, and notice text is half-transparent white on dark themes
        // and half-transparent black otherwise.
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))
        if (ThemeUtils.isDarkTheme()) {
            mTxtNotice?.setContentColor(resources.getColor(R.color.white_50_transparent))
        }
        else {
            mTxtNotice?.setContentColor(resources.getColor(R.color.black_50_transparent))
        }
        
    }

    @OnClick(R.id.txt_btn_withdraw)
    fun onClickWithdrawal() {
        // The dialog opens only once the presenter holds a loaded summary.
        presenter?.refreshIncomeDisplay()
    }
    
    @OnClick(R.id.btn_back)
    fun onClickBack() {
        finish()
    }

    @OnClick(R.id.btn_base_right)
    fun onClickQuestion() {
        // User info is appended to the FAQ page address before it opens in the web view.
        val url = MLWebViewActivity.appendUserInfo("https://act.example/withdrawal/faq.html")
        MLWebViewActivity.startUrl(this, url)
    }
 
    @OnClick(R.id.item_bill_cash)
    fun onClickBillCash() {
        presenter?.run {
            // The cash bill always passes income_type 2, with user_type set to the presenter's
            // current type.
            ARouter.getInstance().build("/cyvabex_frienduim/live_credit_list").withInt("income_type", 2).withInt("user_type", incomeType).navigation()
        }

    }

    @OnClick(R.id.txt_notice)
    fun onClickNotice() {
        presenter?.openNotice(mTxtNotice?.getCurrentIndex())
    }
   
    @OnClick(R.id.item_bill_coin)
    fun onClickBillCoin() {
        presenter?.run {
            // Group owners go to the owner list. Every other type goes to the credit list with
            // income_type 1.
            if (incomeType == 1) {
                ARouter.getInstance().build("/cyvabex_frienduim/group_live_owner_list").navigation()
            }
            else {
                ARouter.getInstance().build("/cyvabex_frienduim/live_credit_list").withInt("income_type", 1).withInt("user_type", incomeType).navigation()
            }
        }
    }
    
    fun showWithdrawDialog(incomeType: Int, showMoney: String) {
        val builder = WithdrawDialog.WithdrawBuilder(this)
        builder.suffix = showMoney
        // A null or blank account number sends no request and leaves the dialog open.
        builder.confirmListener = View.OnClickListener {
            withdrawDialog?.getAccountNumber()?.trim()?.let {
                if (it.isNotEmpty()) {
                    presenter?.startWithdrawal(it)
                }
            }
        }
        withdrawDialog = builder.build()
        withdrawDialog?.show()
    }

    fun onWithdrawResult(success: Boolean) {
        // On success the shown withdrawable amount is reset to "0", the dialog closes and the
        // button is disabled. On failure the input dialog stays open for another attempt.
        if (success) {
            setWithdrawText("0")
            withdrawDialog?.dismiss()
            mTxtBtnWithdraw?.isEnabled = false
        }
        // The result dialog is shown in both cases, with title and text chosen by the outcome.
        val resultDialog = GroupCommonDialog.Builder(this)
        resultDialog.setTitle(if (success) R.string.application_was_successful else R.string.application_failed)
        resultDialog.setContent(if (success) R.string.already_receive_withdrawal_request_notice else R.string.failed_to_apply_withdrawal)
        resultDialog.setRightButton(R.string.ok_button, null)
        resultDialog.build().show()
    }
}
