/*
 * Loads the income summary and the contract notices through two separate LiveSignalManager
 * callbacks, keeps them here and pushes each result to the activity, then runs the withdrawal
 * request that the activity starts. loadIncome must run first. It sets incomeType, which
 * refreshIncomeDisplay and startWithdrawal read later, and fills incomeInfo, without which no
 * withdraw dialog opens. onDestroy clears view, so any callback that arrives after the screen is
 * gone changes only this presenter's fields.
 */
package com.cyvabex.im.live.ui.incom

import android.os.Message
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cyvabex.im.R
import com.cyvabex.im.base.LifecycleAware
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.live.bean.BannerItem
import com.cyvabex.im.live.bean.IncomeSummary
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils

class InComePresenter(view: LiveInComeActivity): LifecycleAware, DefaultLifecycleObserver {
    
    private val tag = "[InComePresenter]"
    
    /**
     * Nullable so onDestroy can drop the activity. Every callback goes through view?., so late
     * results never reach a destroyed screen.
     */
    private var view: LiveInComeActivity? = view
    
    // 2: host, 1: group owner
    var incomeType = 2
        private set
    
    /**
     * openNotice indexes this list by carousel position, so its order must match the list handed
     * to showNotices.
     */
    val noticeList: MutableList<BannerItem> = ArrayList()
    
    var incomeInfo: IncomeSummary? = null

    override fun onCreate(owner: LifecycleOwner) {
    
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        view = null
    }
    
    /**
     * The two requests are independent and their callbacks may arrive in either order. incomeType
     * is assigned before either request, so both callbacks and any later withdrawal use the new
     * type.
     */
    fun loadIncome(type: Int) {
        this.incomeType = type
        // msg.what: 0 on success, 1 on failure
        LiveSignalManager.getCreditInfo( object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Any other payload is ignored, which leaves incomeInfo unchanged and the
                        // screen unrefreshed.
                        if (msg.obj is IncomeSummary) {
                            val incomeSummary = msg.obj as IncomeSummary
                            incomeInfo = incomeSummary
                            view?.displayIncome(incomeType, incomeInfo)
               
                        }
                    }
                    1 -> {
                        ToastUtils.showShortToast(R.string.sync_failed)
                    }
                }
            }
        })
        LiveSignalManager.getContractNotices( object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        if (msg.obj is List<*>) {
                            val notices = msg.obj as List<LiveSquare.Notice>
                            for (notice in notices) {
                                val item = BannerItem()
                                item.setTitle(notice.title)
                                item.setUrl(notice.url)
                                noticeList.add(item)
                            }
                        }
                        // Runs on every success, even when obj is not a list, so the view then
                        // gets the current list unchanged.
                        view?.showNotices(noticeList)
                    }
                }
            }
        })
        
    }
    
    fun openNotice(index: Int?) {
        // A null index (the carousel has nothing to report) or one at or beyond the list size
        // opens nothing.
        if (index == null || index >= noticeList.size) {
            return
        }
        val item = noticeList[index]
        val url = MLWebViewActivity.appendUserInfo(item.getUrl())
        MLWebViewActivity.startUrl(view, url)
    }
    
    /**
     * Opens the withdraw dialog with the amount text for the current type: 2 uses creditText and 1
     * uses groupOwnerText. Any other type, or no summary loaded yet, does nothing.
     */
    fun refreshIncomeDisplay() {
        incomeInfo?.let {
            if (incomeType == 2) {
                view?.showWithdrawDialog(incomeType, it.creditText)
            }
            else if (incomeType == 1) {
                view?.showWithdrawDialog(incomeType, it.groupOwnerText)
            }
        }
    
    }
    
    /**
     * content is the trimmed account number from the dialog. what 0 reports success and 1 reports
     * failure; any other value gets no response.
     */
    fun startWithdrawal(content: String) {
        FriendiumLog.verbose("$tag [startWithdrawal] ")
        LiveSignalManager.withdrawMoney(content, incomeType, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        view?.onWithdrawResult(true)
                    }
                    1 -> {
                        view?.onWithdrawResult(false)
                    }
                }
            }
        })
    }
}
