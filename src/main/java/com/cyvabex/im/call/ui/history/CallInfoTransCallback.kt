package com.cyvabex.im.call.ui.history

import android.os.Message
import com.cyvabex.im.call.CallManager
import com.cyvabex.im.call.CallModels
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.MessageCallback
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

/**
 * One instance is created per server item, and all of them share the same counter, result list and
 * hasMore refs. Only the callback that brings the count to callList.size saves the batch and
 * reloads the list.
 */
class CallInfoTransCallback(
    private val resultList: Ref.ObjectRef<MutableList<CallInfo>>,
    private val currentCount: Ref.IntRef,
    private val callList: List<VoipC2S.CallInfo>,
    private val presenter: CallHistoryPresenter,
    private val pullNew: Boolean,
    private val uuid: Ref.LongRef,
    private val hasMore: Ref.BooleanRef
    ): MessageCallback{
    override fun callBack(msg: Message) {
        when (msg.what) {
            else -> {
                if (msg.what == 0) {
                    val completeCallInfo = msg.obj as CallInfo
                    resultList.element.add(completeCallInfo)
                }
                currentCount.element++
                FriendiumLog.verbose("${presenter.logTag} transCallinfo succ...totalCount:" + callList.size + " currentCount:" + currentCount.element)
                // For example, with 50 items, the 50th callback writes all resolved items at once.
                if (currentCount.element == callList.size) {
                    CallManager.addCallListIntoDb(uuid.element, resultList.element)
                    presenter.updateCallList()
                    FriendiumLog.verbose("${presenter.logTag} [handleCallListResult] has more call list ??? " + hasMore.element + " succCount:" + currentCount.element)
                    // New pulls keep paging until hasMore is false. The last page posts
                    // EmptyMarker and schedules the status check.
                    if (pullNew) {
                        if (hasMore.element && currentCount.element > 0) {
                            presenter.loadNewCalls()
                        } else {
                            FriendiumLog.verbose("${presenter.logTag} [handleCallListResult] update call list finish")
                            EventBus.getDefault().post(CallModels.EmptyMarker())
                            presenter.checkNewestCallList()
                        }
                    } else {
                        // pulling must be cleared before loadOldCalls, or the next pull would
                        // return at once.
                        presenter.pulling = false
                        if (hasMore.element && currentCount.element > 0) {
                            presenter.loadOldCalls()
                        }
                    }
                }
            }
        }
    }
}
