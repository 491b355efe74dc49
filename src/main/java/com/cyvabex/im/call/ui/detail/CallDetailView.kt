/*
 * These callbacks let CallDetailPresenter render call details and list pages. They also report the
 * outcomes of syncs, call updates and call-state changes.
 */
package com.cyvabex.im.call.ui.detail

import com.cyvabex.im.call.bean.CallInfo

interface CallDetailView {

    fun showCallInfo(callInfo: CallInfo?, unreadCount: Int, position: Int)
    fun showCallInfoList(callInfoList: List<CallInfo>?)
    fun prependCallInfo(callInfoList: List<CallInfo>?)
    fun appendCallInfo(callInfoList: List<CallInfo>?)
    fun onSyncSucceeded()
    fun onSyncFailed()
    fun onUpdateFailed()

    fun onCallConnected()
    fun onCallEnded()
}
