/*
 * Runs on the main looper 60 s after checkNewestCallList posts it, and asks CallManager for the
 * current state of one call by its start and end times. On success it swaps the fresh CallInfo
 * into the presenter's callList at the old entry's index and redraws that row. Any result other
 * than 0 is ignored.
 */
package com.cyvabex.im.call.ui.history

import android.os.Message
import com.cyvabex.im.call.CallManager
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.MessageCallback

internal class CallInfoRefresher(
    private val info: CallInfo,
    private val presenter: CallHistoryPresenter
) : Runnable {
    override fun run() {
        CallManager.updateCallInfo(info.startTime, info.endTime.toInt(),
            object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            val callInfo = msg.obj as CallInfo
                            // Returns -1 when callList no longer holds an entry equal to the
                            // original; the fresh data is then dropped.
                            val realPosition = presenter.callList.indexOf(info)
                            if (realPosition == -1) {
                                return
                            }
                            FriendiumLog.verbose(
                                "${presenter.logTag} callList size:" + presenter.callList.size +
                                        " index:" + realPosition + "   callInfo:" + callInfo
                            )
                            presenter.callList[realPosition] = callInfo
                            presenter.view?.updateItem(realPosition, callInfo)
                        }
                    }
                }
            })
    }

}
