package com.cyvabex.im.live.listener

import com.cyvabex.im.proto.LiveC2S

interface LiveEventListener {

    //连接状态
    fun onStatus(roomKey: String, status: Int)

    //请求的回调详情
    fun onDetail(roomId: String, role: Int, checkType: Int, respCode: Int, errInfo: String?, respData: Any?)

    //房间的value类型通知
    fun onValue(roomKey: String, type: Int, code: Long)

    //房间的对象类型通知
    fun onObject(roomKey: String, type: Int, data: Any?)

    //房间的文本类型通知
    fun onText(roomKey: String, keyType: Int, text: String?)

    /**
     * requestID here is a nullable String, and isAnchor is a Long, not a Boolean.
     */
    fun onAnchorProfit(
        roomKey: String,
        isAnchor: Long,
        isEnter: Boolean,
        data: LiveC2S.AnchorProfitPush?,
        reqType: Int,
        requestID: String?
    )

    //房间的各类型事件回调
    fun onEvent(
        roomKey: String,
        from: Long,
        enter: Boolean,
        eventType: Int,
        eventId: Int,
        extend: String?
    )

    //房间的各类型通知
    fun onNotice(roomKey: String, pushType: Int, text: String?)

    //房间的各类型错误回调
    fun onError(roomKey: String, errorType: Int, text: String?)
}
