/*
 * Callbacks through which the call history screen is driven; CallFragment implements them and
 * passes itself to CallHistoryPresenter.
 */
package com.cyvabex.im.call.ui.history

import com.cyvabex.im.call.bean.CallInfo

interface CallListView {
    fun onReset()
    fun onCallListLoaded(callInfos: List<CallInfo>?)
    fun onCallListRefreshed(callInfos: List<CallInfo>?)
    fun updateItemAvatar(position: Int)
    fun updateItem(position: Int, callInfo: CallInfo)
    fun onSelectCountChanged(count: Int)
    fun onThemeChanged()
    fun onEnterMultiSelect()
    fun showLoading()
    fun hideLoading()
    fun onUpdateAll()
    fun onDataLoaded()
    fun onDeleteSuccess()
}
