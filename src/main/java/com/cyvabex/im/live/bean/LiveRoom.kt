/*
 * Keeps one live room's state: ids and timing, the anchor, a two-way seat mapping between index
 * and uid, and a queue of seat applicants. Apply-queue methods lock on the instance, while seat
 * methods do not. reset keeps the room identity for reuse, while clear returns every field to its
 * initial value.
 */
package com.cyvabex.im.live.bean

import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog

/**
 * desc 直播间的一些必要信息
 */
class LiveRoom {

    var roomId = 0L

    var ownerId = 0L
    var seq = 0
    var timeStart = 0L
    var timeEnd = 0L
    var duration = 0L

    var lastActiveTime = 0L

    var lastEventTime = 0L

    // 房间标记
    private var roomType = 1


    private val logTag = "[EtyLiveInfo]"

    var anchor: LiveUserInfo? = null


    //uid对应的seatIndex
    private val uidToSeat = HashMap<Long, Int>()

    // 麦位和index 的对应
    private val seatMap = HashMap<Int, LiveUserInfo>()

    //申请用户列表
    val applyList = mutableListOf<LiveUserInfo>()

    //Long对应{userInfo}
    val applyMap = HashMap<Long, LiveUserInfo?>()

    val seatCount get() = seatMap.size


    val roomIdText get() = roomId.toString()

    val roomKey get() = "live_$roomId"


    /**
     * 移除list中的申请用户
     */
    fun removeApplyUids(list: List<Long>?) {
        // Every removal runs under one lock; the lock taken again inside removeApplyUid is
        // reentrant. A null list only logs.
        synchronized(this) {

            VoipLog.log("$logTag [removeApplyUserList] remove list size:" + list?.size + " list:" + list)
            list?.forEach {
                removeApplyUid(it)
            }
        }
    }


    //申请队列中的UserInfo
    fun getApplyUser(uid: Long) = synchronized(this) {
        // Returns null both for an unknown uid and for one registered by addApplyUid without user
        // info; hasApplyUid tells the two apart.
        if (applyMap.containsKey(uid))
            return@synchronized applyMap[uid]
        else return@synchronized null
    }

    fun hasApplyUid(uid: Long) =
        synchronized(this) { applyMap.containsKey(uid) }


    fun putSeat(index: Int, userInfo: LiveUserInfo) {
        seatMap[index] = userInfo
        uidToSeat[userInfo.uid] = index
    }

    fun removeSeat(index: Int) {
        if (seatMap.containsKey(index)) {
            seatMap[index]?.let {
                uidToSeat.remove(it.uid)
            }
            seatMap.remove(index)
        }
    }

    fun removeSeatByUid(uid: Long) {
        if (uidToSeat.containsKey(uid)) {
            uidToSeat[uid]?.let {
                seatMap.remove(it)
            }
            uidToSeat.remove(uid)
        }
    }

    fun getSeat(index: Int) = seatMap[index]

    /**
     * 主播返回0，未在麦上返回-1
     */
    fun getSeatIndex(uid: Long) = if (isAnchor(uid)) 0
    else if (uidToSeat.containsKey(uid)) uidToSeat[uid]!!
    else -1

    fun isSeatEmpty(index: Int) = !seatMap.containsKey(index)

    /**
     * @param index seat的值
     */
    fun isUidInSeat(index: Int, uid: Long) =
        if (index == 0 && anchor != null && anchor!!.uid == uid) true else uidToSeat.containsKey(
            uid
        ) &&
                uidToSeat[uid] == index


    /**
     * 需要注意 主播的uid和是否在麦上 分开判断
     */
    fun isAnchor(uid: Long) = anchor != null && anchor!!.uid == uid


    fun isSeated(uid: Long) = uidToSeat.containsKey(uid)

    fun addApplyUid(uid: Long) {
        synchronized(this) {
            VoipLog.log("$logTag [addApplyWithUid] add apply uid:$uid")
            // Stores the uid with a null entry and leaves applyList untouched; an existing entry,
            // even one with user info, is kept.
            if (!applyMap.containsKey(uid)) applyMap[uid] = null
        }
    }

    fun addApplyUser(userInfo: LiveUserInfo) {
        synchronized(this) {
            VoipLog.log("$logTag [addApplyWithUserInfo] add apply user:$userInfo")
            // Only uids already registered by addApplyUid get their info stored and appended to
            // applyList; other uids are ignored.
            if (applyMap.containsKey(userInfo.uid)) {
                applyMap[userInfo.uid] = userInfo
                applyList.add(userInfo)
            }

        }
    }

    fun removeApplyUser(userInfo: LiveUserInfo) {
        removeApplyUid(userInfo.uid)
    }

    fun removeApplyUid(uid: Long) {
        synchronized(this) {
            VoipLog.log("$logTag [removeApplyUser] remove apply uid:$uid")
            if (applyMap.containsKey(uid)) {
                // Removes the stored user object from applyList first, since once the map entry is
                // gone it could no longer be found.
                applyMap[uid]?.apply {
                    applyList.remove(this)
                }
                applyMap.remove(uid)
            }
        }
    }

    val liveTime: Long get() {
        // Converts the millisecond span to seconds; if the result is not positive, as when timeEnd
        // is still 0, duration is used instead.
        var time = (timeEnd - timeStart) / 1000
        if (time <= 0) time = duration
        FriendiumLog.verbose("$logTag [getLiveTime] time:$time")
        return time
    }

    /**
     * 重置除去房间ID、房主和房间类型之外的所有信息
     */
    fun reset() {
        VoipLog.log("$logTag [reset]")
        seq = 0
        timeStart = 0
        timeEnd = 0
        duration = 0
        anchor = null
        lastEventTime = 0
        lastActiveTime = 0
        seatMap.clear()
        uidToSeat.clear()
        applyList.clear()
        applyMap.clear()
    }


    /**
     * 清空所有数据
     */
    fun clear() {
        VoipLog.log("$logTag [clear]")
        // Unlike reset, this also zeroes roomId and ownerId and restores roomType to its initial
        // 1.
        roomId = 0
        seq = 0
        ownerId = 0
        roomType = 1
        timeEnd = 0
        timeStart = 0
        duration = 0
        lastEventTime = 0
        lastActiveTime = 0
        anchor = null
        seatMap.clear()
        uidToSeat.clear()
        applyList.clear()
        applyMap.clear()


    }


    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("roomId:$roomIdText seq:$seq owner:$ownerId type:$roomType timeStart:$timeStart timeEnd:$timeEnd")
        sb.append("\n")
        sb.append("anchor:$anchor")
        sb.append("\n")
        sb.append("guest:")
        // Seats print in HashMap key order, which need not follow seat index.
        for (seat in seatMap.keys) {
            seatMap[seat]?.apply {
                sb.append(this)
                sb.append("\n")
            }

        }
        return sb.toString()

    }


}
