/*
 * Passed to CallManager.markMissCallRead for each unread room by clearMissCallCount. On success it
 * zeroes that row's unread state, redraws the row and moves the room's read position in
 * CallRoomCache to the row's start and end times; failures are ignored.
 */
package com.cyvabex.im.call.ui.history

import android.os.Message
import com.cyvabex.im.call.CallRoomCache
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.MessageCallback

class MissCallReadCallback(
    private val info: CallInfo,
    private val presenter: CallHistoryPresenter
) : MessageCallback {
    override fun callBack(msg: Message) {
        when (msg.what) {
            0 -> {
                FriendiumLog.verbose("${presenter.logTag} [reportMissCallRead] succ, roomTag:${info.creator} roomSeq:${info.startTime} roomUserSeq:${info.endTime}")
                info.state = 0
                presenter.view?.updateItem(presenter.callList.indexOf(info), info)
                CallRoomCache.updateRoom(info.creator, info.startTime, info.endTime)
            }
        }
    }

}
