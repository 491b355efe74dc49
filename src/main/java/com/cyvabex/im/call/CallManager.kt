/*
 * Keeps the call history in the local greenDAO tables in step with the VoIP signalling server,
 * which is reached through MiLink packets. Each server request is built as a VoipC2S protobuf
 * message and sent through sendPacket, which retries failures; results come back through a
 * MessageCallback, with what 0 for success and 1 for failure. Server call records pass through
 * handleServerCallInfo, which maps them onto reused CallInfo fields and resolves peer profiles
 * from UserCacheManager. Calls stored by insertCallFailedHistory get a roomId starting with
 * localCallPrefix, so deletion can tell them apart from server records. Records are grouped by a
 * room tag kept in creator, and per-tag read marks live as CallParticipant rows in the
 * CallInfoTagDao table.
 */
package com.cyvabex.im.call

import android.os.Message
import android.text.TextUtils
import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.CallParticipant
import com.cyvabex.im.db.core.DbManager
import com.cyvabex.im.db.dao.CallInfoDao
import com.cyvabex.im.db.dao.CallInfoTagDao
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.VoipC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.GsonUtils
import com.cyvabex.im.util.Md5Util
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.event.VoipType
import com.cyvabex.im.voip.room.RoomUser
import org.greenrobot.eventbus.EventBus

object CallManager {

    /**
     * Exposes the object itself as a static field, so Java callers can write CallManager.instance.
     */
    @JvmField val instance = this

    /**
     * Read from preferences on every access; nothing in this object changes the stored count.
     */
    val unReadCount: Int
        get() = PreferenceUtils.getMissCallCount()

    /**
     * Both DAOs are getters rather than cached fields, so each access asks DbManager for the
     * current session's DAO.
     */
    val callInfoDao: CallInfoDao
        get() = DbManager.getInstance().daoSession.callInfoDao

    val callInfoTagDao: CallInfoTagDao
        get() = DbManager.getInstance().daoSession.callInfoTagDao

    val tag = "[CallManager]"

    /**
     * Command names sent as PacketData.command; each reply is parsed as the matching VoipC2S
     * response type.
     */
    private val getCallListCommand = "voip.signal.getCallList"

    private val syncCallListCommand = "voip.signal.syncCallList"

    private val getCallInfoCommand = "voip.signal.getCallInfo"

    private val readCommand = "voip.signal.read"

    private val getWatermarkCommand = "voip.signal.getWatermark"

    private val delCallRecordCommand = "voip.signal.delCallRecord"

    /**
     * Marks the roomId of records that insertCallFailedHistory creates locally; deleteCallList
     * removes such records only from the database and never puts them in a server request.
     */
    val localCallPrefix = "local_"

    /**
     * Number of records sent per delete request by deleteCallListGroup; each batch waits for the
     * server's reply to the previous one.
     */
    val batchSize = 50

    /**
     * Picks the row with the smallest startTime among rows matching the callId filter; returns
     * null when no row matches.
     */
    fun getOldestUnreadCall(): CallInfo? {
        val calls = callInfoDao.queryBuilder().where(CallInfoDao.Properties.callId.eq(""))
                .orderAsc(CallInfoDao.Properties.startTime)
                .limit(1).list()
        if (calls != null && calls.size == 1) {
            return calls[0]
        }
        return null
    }

    /**
     * Same filter as getOldestUnreadCall but sorted descending, so it returns the newest matching
     * row.
     */
    fun getLatestUnreadCall(): CallInfo? {
        val calls = callInfoDao.queryBuilder().where(CallInfoDao.Properties.callId.eq(""))
                .orderDesc(CallInfoDao.Properties.startTime)
                .limit(1).list()
        if (calls != null && calls.size == 1) {
            return calls[0]
        }
        return null
    }

    /**
     * Requests a page of the call list with the sync command; roomSN and roomUserSeq are passed
     * unchanged as base and seq. On success, the callback's obj is the parsed SyncCallListRsp
     * itself, and the caller reads the records from it.
     */
    fun pullCallListOld(uid: Long, roomSN: Long, roomUserSeq: Int, limit: Int, callback: MessageCallback) {
        VoipLog.log("$tag [pullCallListOld] uid:$uid  roomSn:$roomSN roomUserSn:$roomUserSeq limit:$limit")
        val entity = VoipC2S.SyncCallListReq.newBuilder()
        // A zero uid is refused before anything is sent; the callback gets what 1 with a text
        // reason.
        if (uid == 0L) {
            AppUtils.dispatchWhat(callback, 1, "uid is 0")
            return
        }
        entity.uid = uid
        entity.base = roomSN
        entity.seq = roomUserSeq
        entity.limit = limit
        val packetData = PacketData()
        packetData.command = syncCallListCommand
        packetData.data = entity.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                val rsp = VoipC2S.SyncCallListRsp.parseFrom(packetData?.data)
                // A parsed reply with a non-zero code counts as a server error: only its msg is
                // passed on, not the response.
                if (rsp.code == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.msg)
                }
            }

            // Runs only after sendPacket has used up its retries.
            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag getCallList failed,code:$errCode  msg:$errMsg")
                AppUtils.dispatchWhat(callback, 1, errMsg)
            }
        })
    }

    /**
     * Same request shape and callback contract as pullCallListOld, but uses the getCallList
     * command with GetCallListReq and GetCallListRsp.
     */
    fun pullCallListNew(uid: Long, roomSN: Long, roomUserSeq: Int, limit: Int, callback: MessageCallback) {
        VoipLog.log("$tag [pullCallListNew] uid:$uid  roomSn:$roomSN roomUserSn:$roomUserSeq limit:$limit")
        val entity = VoipC2S.GetCallListReq.newBuilder()
        if (uid == 0L) {
            VoipLog.error("[pullCallListNew] uid is 0")
            AppUtils.dispatchWhat(callback, 1, "uid is 0")
            return
        }
        entity.uid = uid
        entity.base = roomSN
        entity.seq = roomUserSeq
        entity.limit = limit
        val packetData = PacketData()
        packetData.command = getCallListCommand
        packetData.data = entity.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                val rsp = VoipC2S.GetCallListRsp.parseFrom(packetData?.data)
                if (rsp.code == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    VoipLog.log("$tag [pullCallListNew] [onResponse] code:${rsp.code}  msg:${rsp.msg} ")
                    AppUtils.dispatchWhat(callback, 1, rsp.msg)
                }
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag [getCallList] [onFailed],code:$errCode  msg:$errMsg")
                AppUtils.dispatchWhat(callback, 1, errMsg)
            }
        })
    }

    /**
     * Fetches one call by room SN and seq for the logged-in account, converts it with
     * handleServerCallInfo and stores it. The callback gets a message only on the success path; a
     * non-zero code or a send failure is only logged.
     */
    fun updateCallInfo(roomSN: Long, roomUserSeq: Int, callback: MessageCallback?) {
        VoipLog.log("$tag [updateCallInfo] roomSn:$roomSN roomUserSn:$roomUserSeq")
        val entity = VoipC2S.GetCallInfoReq.newBuilder()
        entity.uid = AccountManager3.getInstance().uuid
        entity.room = roomSN
        entity.seq = roomUserSeq
        val packetData = PacketData()
        packetData.command = getCallInfoCommand
        packetData.data = entity.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                val rsp = VoipC2S.GetCallInfoRsp.parseFrom(packetData?.data)
                if (rsp.code == 0) {
                    VoipLog.log("$tag [updateCallInfo] get call info succ")
                    // The reply's time is passed in as the watermark, which decides how
                    // handleServerCallInfo sets updateTime and isVideo.
                    val watermark = rsp.time
                    val callInfo = rsp.call
                    handleServerCallInfo(callInfo, watermark, object : MessageCallback {
                        override fun callBack(message: Message) {
                            when (message.what) {
                                0 -> {
                                    val info = message.obj as CallInfo
                                    // The record is saved before the message is forwarded, so the
                                    // callback can read it back from the database.
                                    saveCallInfo(info)
                                }
                                1 -> VoipLog.log("$tag [transCallInfo] error, msg:" + message.obj)
                            }
                            AppUtils.dispatchMessage(callback, message)
                        }
                    })
                } else {
                    VoipLog.log("$tag [updateCallInfo] [onResponse] code:${rsp.code}  msg:${rsp.msg} ")
                }
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag [updateCallInfo] [onFailed],code:$errCode  msg:$errMsg")
            }
        })
    }

    /**
     * Returns rows of one room tag that come strictly after the read mark in (roomSeq,
     * roomUserSeq) order, have a non-zero callerUid and an endCause from the list. With a mark of
     * (10, 3), the rows (10, 4) and (11, 0) match, while (10, 3) and (9, 99) do not.
     */
    fun getUnReadMissCallListByRoomTag(roomTag: String?, roomSN: Long, roomUserSeq: Int): List<CallInfo> {
        VoipLog.log("$tag [getUnReadMissCallListByRoomTag] roomTag:$roomTag  roomSn:$roomSN roomUserSn:$roomUserSeq")
        val endCauseList = listOf(VoipConfig.CallAction.roleViewer,
                VoipConfig.CallAction.actionAccept,
                VoipConfig.CallAction.actionReject,
                VoipConfig.CallAction.actionBusy)
        val builder = callInfoDao.queryBuilder()
        builder.where(CallInfoDao.Properties.roomTag.eq(roomTag)).where(CallInfoDao.Properties.callerUid.notEq(0))
        // whereOr and and build (roomSeq > roomSN) OR (roomSeq = roomSN AND roomUserSeq >
        // roomUserSeq); greenDAO joins this with the other where clauses by AND.
        builder.whereOr(CallInfoDao.Properties.roomSeq.gt(roomSN),
                builder.and(CallInfoDao.Properties.roomSeq.eq(roomSN),
                        CallInfoDao.Properties.roomUserSeq.gt(roomUserSeq)))
        builder.where(CallInfoDao.Properties.endCause.`in`(endCauseList))
        return builder.list()
    }

    /**
     * Null input is ignored; an existing row with the same key is replaced.
     */
    fun saveCallInfo(callInfo: CallInfo?) {
        if (callInfo != null) {
            callInfoDao.insertOrReplace(callInfo)
        }
    }

    /**
     * Local read marks take priority: the server is asked only when the tag table yields nothing,
     * and its answer is then stored so later calls stay local. On success the callback gets a map
     * from room tag to CallParticipant.
     */
    fun getLastReadCall(callback: MessageCallback) {
        VoipLog.log("$tag [getLastReadCall]")
        val localCall = getLastReadCallFromDb()
        VoipLog.log("$tag [getLastReadCall] localSize:${localCall?.size}")
        // An empty local map is handled the same as a missing one.
        if (localCall != null && localCall.size > 0) {
            AppUtils.dispatchWhat(callback, 0, localCall)
        } else {
            getLastReadCallFromServer(callback)
        }
    }

    private fun getLastReadCallFromDb(): HashMap<String, CallParticipant>? {
        VoipLog.log("$tag [getLastReadCallFromDb]")
        // Rows come in descending roomSeq order; if two rows share a userName, the one read later
        // (the lower roomSeq) is the one left in the map.
        val list = callInfoTagDao.queryBuilder().orderDesc(CallInfoTagDao.Properties.roomSeq).list()
        if (list != null) {
            val map = HashMap<String, CallParticipant>()
            for (callInfoTag in list) {
                map[callInfoTag.userName] = callInfoTag
            }
            return map
        }
        return null
    }

    /**
     * Gets the read mark of every room tag from the server and converts each one to the same
     * CallParticipant layout that markMissCallRead writes.
     */
    private fun getLastReadCallFromServer(callback: MessageCallback) {
        VoipLog.log("$tag [getLastReadCallFromServer]")
        val entity = VoipC2S.GetWatermarkReq.newBuilder()
        entity.uid = AccountManager3.getInstance().uuid
        val packetData = PacketData()
        packetData.command = getWatermarkCommand
        packetData.data = entity.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                val rsp = VoipC2S.GetWatermarkRsp.parseFrom(packetData?.data)
                if (rsp.code == 0) {
                    val result = HashMap<String, CallParticipant>()
                    val infoTags = ArrayList<CallParticipant>()
                    VoipLog.log("$tag [getLastReadCall] threadListSize:${rsp.threadList.size}")
                    for (thread in rsp.threadList) {
                        VoipLog.log("$tag [getLastReadCall] roomTag:" + thread.hash +
                                "  roomSeq:" + thread.readRoom +
                                " roomUserSeq:" + thread.readSeq +
                                " updateTime:" + thread.timestamp)
                        val callInfoTag = CallParticipant()
                        // readRoom goes into joinTime, readSeq into role and the hash into
                        // userName, the same field layout markMissCallRead uses.
                        callInfoTag.joinTime = thread.readRoom
                        callInfoTag.role = thread.readSeq.toInt()
                        callInfoTag.userName = thread.hash
                        infoTags.add(callInfoTag)
                        result[callInfoTag.userName] = callInfoTag
                    }
                    // All marks are written in one transaction before the callback runs.
                    saveCallInfoTagsToDb(infoTags)
                    AppUtils.dispatchWhat(callback, 0, result)
                } else {
                    VoipLog.log("$tag [getLastReadCall] [onResponse] code:${rsp.code} msg:$")
                    AppUtils.dispatchWhat(callback, 1, "code:" + rsp.code + " msg:" + rsp.msg)
                }
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag [getLastReadCall] [onFailed] code:$errCode msg:$errMsg")
                // Unlike the other failure paths here, obj is the numeric errCode rather than a
                // message.
                AppUtils.dispatchWhat(callback, 1, errCode)
            }
        })
    }

    /**
     * The read mark is stored in reused CallParticipant fields: userName holds the room tag, joinTime
     * the roomSN and role the seq. It is saved and the callback runs before the server report. The
     * report's result is only logged.
     */
    fun markMissCallRead(roomTag: String, roomSN: Long, roomUserSeq: Int, callback: MessageCallback?) {
        val callInfoTag = CallParticipant()
        callInfoTag.userName = roomTag
        callInfoTag.joinTime = roomSN
        callInfoTag.role = roomUserSeq
        saveCallInfoTag(callInfoTag)
        AppUtils.dispatchWhat(callback, 0)
        // report to server
        reportMissCallToServer(roomTag, roomSN, roomUserSeq)
    }

    /**
     * Sends the read mark for one room tag; the reply and any final failure are only logged and
     * never reach a caller.
     */
    private fun reportMissCallToServer(roomTag: String, roomSn: Long, roomUserSeq: Int) {
        VoipLog.log("$tag [reportMissCallReadToServer] roomTag:$roomTag roomSn:$roomSn roomUserSn:$roomUserSeq")
        val entity = VoipC2S.ReadReq.newBuilder()
        entity.uid = AccountManager3.getInstance().uuid
        entity.room = roomSn
        entity.seq = roomUserSeq
        entity.hash = roomTag
        val packetData = PacketData()
        packetData.command = readCommand
        packetData.data = entity.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                val rsp = VoipC2S.ReadRsp.parseFrom(packetData?.data)
                VoipLog.log("$tag [reportMissCallRead][onResponse] result, code:${rsp.code} msg:${rsp.msg}")
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag [reportMissCallRead] [onFailed]code:$errCode  msg:$errMsg")
            }
        })
    }

    private fun saveCallInfoTagsToDb(infoTags: List<CallParticipant>) {
        VoipLog.log("$tag [saveCallInfoTagsToDb] list size:" + infoTags.size)
        // Writes the whole list in one transaction, replacing rows with matching keys.
        callInfoTagDao.insertOrReplaceInTx(infoTags)
    }

    fun saveCallInfoTag(callInfoTag: CallParticipant) {
        callInfoTagDao.insertOrReplace(callInfoTag)
    }

    /**
     * Builds a local call record, with roomId marked by localCallPrefix, from the room's users.
     * The current account is removed from roomUsers itself, so the caller's map changes. The
     * record is saved and VoipType(1) is posted once every peer has a UserCache, whether from the
     * cache right away or from loadAsync later.
     */
    fun insertCallFailedHistory(roomType: Int, endCause: Int, roomUsers: HashMap<Long, RoomUser>) {
        VoipLog.log("$tag [insertCallFailedHistory] roomType:$roomType endCause:$endCause roomUsersSize:${roomUsers.size}")
        val callInfo = CallInfo()
        callInfo.callType = roomType
        callInfo.status = endCause
        val currentTimeMillis = System.currentTimeMillis()
        callInfo.createTime = currentTimeMillis
        callInfo.updateTime = currentTimeMillis
        // Here startTime holds the wall clock, while records from handleServerCallInfo carry the
        // room SN in that field.
        callInfo.startTime = System.currentTimeMillis()
        callInfo.endTime = 0L
        val sb = StringBuilder()
        sb.append(localCallPrefix)
        // count ends up as the number of peers other than the current account; the record is
        // stored once that many users have been collected.
        var count = roomUsers.size
        if (roomUsers.containsKey(AccountManager3.getInstance().uuid)) {
            roomUsers.remove(AccountManager3.getInstance().uuid)
            count -= 1
        }
        // A room containing only the current account produces no record.
        if (roomUsers.size == 0) {
            VoipLog.log("$tag [insertCallFailedHistory] roomUsers is empty")
            return
        }
        val peels = ArrayList<Long>()
        for (uuid in roomUsers.keys) {
            if (!peels.contains(uuid)) {
                peels.add(uuid)
            }
        }
        callInfo.creator = getPeerListHash(peels)
        FriendiumLog.log("$tag [insertCallFailedHistory] pees:$peels  roomTag:" + callInfo.creator)
        val users = ArrayList<UserCache>()
        var requestSuccessCount = 0
        // Each uid is appended to roomId followed by an underscore, in the map's iteration order:
        // peers 7 and 9 give local_7_9_ followed by the current millis.
        for (next in roomUsers) {
            sb.append(next.key).append("_")
            val userCache = UserCacheManager.getCached(next.key)
            if (userCache == null) {
                // Missing users are loaded asynchronously; when loading returns nothing, the
                // callback stores a UserCache holding only the uuid, so count is still reached.
                UserCacheManager.loadAsync(next.key, object : UserCacheManager.LoadCallback {
                    override fun onResult(userCache: UserCache?, uid: Long) {
                        if (userCache == null) {
                            val friendinfo = UserCache()
                            friendinfo.uuid = next.key
                            users.add(friendinfo)
                        } else {
                            users.add(userCache)
                        }
                        requestSuccessCount++
                        if (requestSuccessCount == count) {
                            callInfo.usersJson = GsonUtils.toJson(users)
                            sb.append(System.currentTimeMillis())
                            callInfo.roomId = sb.toString()
                            addCallInfoIntoDb(callInfo)
                            EventBus.getDefault().post(VoipType(1))
                        }
                    }
                })
                continue
            } else {
                requestSuccessCount++
                users.add(userCache)
            }
        }
        if (requestSuccessCount == count) {
            callInfo.usersJson = GsonUtils.toJson(users)
            sb.append(System.currentTimeMillis())
            callInfo.roomId = sb.toString()
            addCallInfoIntoDb(callInfo)
            EventBus.getDefault().post(VoipType(1))
        }
    }

    /**
     * Returns one row per room tag, newest group first, paged by offset and limit; with limit 20,
     * offset 40 gives the third page. In SQLite, with max(start_time) as the only min/max
     * aggregate, each group's bare columns come from its row with the latest start_time.
     */
    fun getCallListFromDbPage(offset: Int, limit: Int): MutableList<CallInfo> {
        VoipLog.log("$tag [getCallListFromDb] offset:$offset limit:$limit")
        val callInfoList = ArrayList<CallInfo>()
        val query = "select *,count(*), max(start_time) from call_info group by room_tag order by start_time desc limit $limit offset $offset"
        val sqLiteDatabase = callInfoDao.getDatabase()
        val cursor = sqLiteDatabase.rawQuery(query, null)
        while (cursor.moveToNext()) {
            // Columns are read by position 0 to 12, so the table's column order must match this
            // CallInfo constructor; the count and max columns appended to the query are not read.
            val callInfo = CallInfo(cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getLong(3),
                    if (cursor.isNull(4)) null else cursor.getString(4),
                    cursor.getLong(5),
                    if (cursor.isNull(6)) null else cursor.getString(6),
                    cursor.getLong(7),
                    cursor.getLong(8),
                    cursor.getInt(9),
                    cursor.getLong(10),
                    cursor.getString(11),
                    cursor.getInt(12))
            callInfoList.add(callInfo)
        }
        cursor.close()
        VoipLog.log("$tag [getCallListFromDb] listSize:" + callInfoList.size)
        return callInfoList
    }

    /**
     * A limit of zero or less returns every row of the tag and ignores offset;
     * deleteCallListWithGroup relies on this by passing -1.
     */
    fun getCallListFromDbByRoomTag(roomTag: String, offset: Int, limit: Int): MutableList<CallInfo>? {
        VoipLog.log("$tag [getCallListFromDbByRoomTag] offset:$offset limit:$limit")
        val queryBuilder = callInfoDao.queryBuilder()
                .where(CallInfoDao.Properties.roomTag.eq(roomTag))
                .orderDesc(CallInfoDao.Properties.startTime)
        if (limit > 0) {
            queryBuilder.offset(offset).limit(limit)
        }
        return queryBuilder.build().list()
    }

    /**
     * Returns rows of the item's room tag (its creator) whose startTime property is greater than
     * the item's createTime, newest first.
     */
    fun getCallListFromDbByRoomTagAndItem(itemCallInfo: CallInfo): MutableList<CallInfo> {
        VoipLog.log("$tag [getCallListFromDbByRoomTagAndItem] roomTag:" + itemCallInfo.creator + " itemStartTime:" + itemCallInfo.createTime)
        return callInfoDao.queryBuilder()
                .where(CallInfoDao.Properties.roomTag.eq(itemCallInfo.creator))
                .where(CallInfoDao.Properties.startTime.gt(itemCallInfo.createTime))
                .orderDesc(CallInfoDao.Properties.startTime).build().list()
    }

    fun countCallListByRoomTag(roomTag: String): Int {
        return callInfoDao.queryBuilder().where(CallInfoDao.Properties.roomTag.eq(roomTag)).count().toInt()
    }

    /**
     * Each item stands for one group, identified by the room tag in its creator. All rows with
     * that tag are deleted on the server in batches and then locally. The callback fires when
     * every group has finished, with what 1 if any group failed.
     */
    fun deleteCallListWithGroup(groupList: List<CallInfo>, callback: MessageCallback) {
        VoipLog.log(tag + " [deleteCallListWithGroup] listSize:" + groupList.size)
        var successCount: Int = 0
        var errCount: Int = 0
        // An empty list completes at once with success.
        if (groupList.isEmpty()) {
            AppUtils.dispatchWhat(callback, 0)
            return
        }
        for (itemInfo in groupList) {
            // An item without a room tag counts as finished without any delete, so the total can
            // still reach groupList.size.
            if (TextUtils.isEmpty(itemInfo.creator)) {
                VoipLog.error("$tag [deleteCallListWithGroup] callInfo roomTag is empty...")
                // The counters are shared with the delete callbacks, so every update and check is
                // made while holding the groupList lock.
                synchronized(groupList) {
                    successCount++
                    if (successCount == groupList.size) {
                        AppUtils.dispatchWhat(callback, if (errCount > 0) 1 else 0)
                    }
                }
                continue
            }
            val roomTag = itemInfo.creator
            // Passing -1 as limit loads every row of the tag.
            val groupInfoList = getCallListFromDbByRoomTag(roomTag, 0, -1)
            if (groupInfoList != null) {
                deleteCallListGroup(groupInfoList, 0, batchSize, object : MessageCallback {
                    override fun callBack(message: Message) {
                        synchronized(groupList) {
                            successCount++
                            if (message.what == 1) {
                                errCount++
                            }
                            if (successCount == groupList.size) {
                                AppUtils.dispatchWhat(callback, if (errCount > 0) 1 else 0)
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Deletes groupInfoList from start up to min(end, size) on the server, then recurses on the
     * next batchSize rows after each success. With 120 rows the batches are 0-50, 50-100 and
     * 100-120, after which all local rows of the group's room tag go in one statement. A failed
     * batch stops the chain: batches the server already acknowledged stay deleted there, while the
     * local rows remain.
     */
    private fun deleteCallListGroup(groupInfoList: List<CallInfo>, start: Int, end: Int, callback: MessageCallback) {
        val endIndex = if (end > groupInfoList.size) groupInfoList.size else end
        VoipLog.log("$tag [deleteCallListGroup] start:$start end:$endIndex")
        val list = groupInfoList.subList(start, endIndex)
        // deleteLocal is false because the local rows are removed together after the last batch.
        deleteCallList(list, false, object : MessageCallback {
            override fun callBack(message: Message) {
                when (message.what) {
                    0 -> {
                        if (endIndex < groupInfoList.size) {
                            deleteCallListGroup(groupInfoList, endIndex, endIndex + batchSize, callback)
                        } else {
                            VoipLog.log("$tag delete callListGroup from server succ, start to delete calllist local...")
                            val roomTag = getFirstRoomTag(groupInfoList)
                            // Deletes by room tag rather than by the listed rows, so every row of
                            // that tag goes, including rows added after the list was read.
                            callInfoDao.queryBuilder().where(CallInfoDao.Properties.roomTag.eq(roomTag)).buildDelete()
                                    .executeDeleteWithoutDetachingEntities()
                            AppUtils.dispatchWhat(callback, 0)
                        }
                    }
                    1 -> {
                        VoipLog.log("$tag [deleteCallListGroup] delete failed, start:$start end:$endIndex msg:" + message.obj)
                        AppUtils.dispatchWhat(callback, 1, message.obj)
                    }
                }
            }
        })
    }

    /**
     * Returns the creator of the first item that has a non-empty one, in list order.
     */
    private fun getFirstRoomTag(groupList: List<CallInfo>): String {
        var roomTag = ""
        for (itemInfo in groupList) {
            if (!TextUtils.isEmpty(itemInfo.creator)) {
                roomTag = itemInfo.creator
                break
            }
        }
        return roomTag
    }

    /**
     * Splits the items: those whose roomId starts with localCallPrefix exist only locally, and the
     * rest become server RecordIds built from startTime as room and endTime as seq. The callback
     * gets what 0 on success, or what 1 with a message on failure.
     */
    fun deleteCallList(itemCallInfoList: List<CallInfo>, deleteLocal: Boolean, callback: MessageCallback?) {
        VoipLog.log("$tag [deleteCallList] list:$itemCallInfoList listsize:" + itemCallInfoList.size)
        val remoteRecordIdBuilder = VoipC2S.DelCallRecordReq.newBuilder()
        val localCallInfoList = ArrayList<CallInfo>()
        for (itemInfo in itemCallInfoList) {
            if (itemInfo.roomId.startsWith(localCallPrefix)) {
                localCallInfoList.add(itemInfo)
            } else {
                val recordId = VoipC2S.RecordId.newBuilder()
                recordId.room = itemInfo.startTime
                // endTime carries the call's seq (see handleServerCallInfo) and is narrowed to Int
                // for the request.
                recordId.seq = itemInfo.endTime.toInt()
                remoteRecordIdBuilder.addRecord(recordId)
            }
        }
        // With nothing to send to the server, local items are deleted by callId and success is
        // reported without a request. When any server record exists, this branch is skipped, and
        // local items are then removed only through the deleteLocal path below.
        if (remoteRecordIdBuilder.recordBuilderList.size == 0) {
            for (itemInfo in localCallInfoList) {
                callInfoDao.queryBuilder().where(CallInfoDao.Properties.callId.eq(itemInfo.callId))
                        .buildDelete()
                        .executeDeleteWithoutDetachingEntities()
            }
            AppUtils.dispatchWhat(callback, 0)
            return
        }
        remoteRecordIdBuilder.uid = AccountManager3.getInstance().uuid
        val packetData = PacketData()
        packetData.command = delCallRecordCommand
        packetData.data = remoteRecordIdBuilder.build().toByteArray()

        sendPacket(packetData, object : SendPacketListener {
            override fun onResponse(packetData: PacketData?) {
                // Only the code and msg of the reply are read.
                val rsp = VoipC2S.GetCallListRsp.parseFrom(packetData?.data)
                VoipLog.log("$tag [deleteCallList] code:" + rsp.code + " ")
                if (rsp.code == 0) {
                    if (deleteLocal) {
                        for (itemInfo in itemCallInfoList) {
                            // Local rows are matched the same way the RecordId was built: roomSeq
                            // against startTime and roomUserSeq against endTime.
                            callInfoDao.queryBuilder().where(CallInfoDao.Properties.roomSeq.eq(itemInfo.startTime))
                                    .where(CallInfoDao.Properties.roomUserSeq.eq(itemInfo.endTime))
                                    .buildDelete()
                                    .executeDeleteWithoutDetachingEntities()
                        }
                    }
                    AppUtils.dispatchWhat(callback, 0)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.msg)
                }
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                VoipLog.log("$tag getCallList failed,code:$errCode  msg:$errMsg")
                AppUtils.dispatchWhat(callback, 1, errMsg)
            }
        })
    }


    /**
     * Writes only while an account is logged in; null is ignored.
     */
    fun addCallInfoIntoDb(callInfo: CallInfo?) {
        VoipLog.log("$tag [addCallInfoIntoDb]...")
        if (!AccountManager3.getInstance().isLoggedIn) {
            return
        }
        if (callInfo != null) {
            callInfoDao.insertOrReplace(callInfo)
        }
    }

    /**
     * Drops the list when no account is logged in or when currentAccId is no longer the logged-in
     * account, so a list fetched for one account is not written after a switch. Otherwise all rows
     * go in one transaction.
     */
    fun addCallListIntoDb(currentAccId: Long, callList: List<CallInfo>) {
        VoipLog.log("$tag [addCallListIntoDb]...account:$currentAccId  currentAccount:" + AccountManager3.getInstance().uuid)
        if (!AccountManager3.getInstance().isLoggedIn) {
            return
        }
        if (currentAccId != AccountManager3.getInstance().uuid) {
            return
        }
        callInfoDao.insertOrReplaceInTx(callList)
    }

    /**
     * Returns a record only when exactly one row has this roomSeq and roomUserSeq; no match or
     * several matches give null plus a log line.
     */
    fun getCallInfoFromDb(roomSN: Long, roomUserSeq: Int): CallInfo? {
        VoipLog.log("$tag [getCallInfoFromDb] roomSn:$roomSN  roomUserSn:$roomUserSeq")
        val callInfoList = callInfoDao.queryBuilder().where(CallInfoDao.Properties.roomSeq.eq(roomSN))
                .where(CallInfoDao.Properties.roomUserSeq.eq(roomUserSeq))
                .list()
        if (callInfoList != null && callInfoList.size == 1) {
            return callInfoList[0]
        }
        VoipLog.log("$tag [getCallInfoFromDb] return null, list:$callInfoList  size:" + callInfoList.size)
        return null
    }

    /**
     * Converts a server call into a CallInfo whose fields are reused: startTime gets roomSN,
     * createTime the server start time, endTime the seq, status the cause, duration the caller,
     * and creator the room tag hash of the peers. Once every peer other than the current account
     * has a UserCache, setPeersAndNotify dispatches what 0 with the record; nothing is saved here.
     */
    fun handleServerCallInfo(serverCallInfo: VoipC2S.CallInfo, watermark: Long, callback: MessageCallback) {
        logCallInfo(serverCallInfo)
        val callInfo = CallInfo()
        callInfo.roomId = ""
        callInfo.startTime = serverCallInfo.roomSN
        callInfo.callType = serverCallInfo.type
        callInfo.createTime = serverCallInfo.startTime
        // With watermark 0, an open call (endTime 0) gets updateTime 1 and isVideo true, and an
        // ended call gets its endTime and false. With a non-zero watermark, isVideo is false and
        // updateTime is assigned only when endTime is non-zero.
        if (watermark == 0L) {
            if (serverCallInfo.endTime == 0L) {
                callInfo.updateTime = 1L
                callInfo.isVideo = true
            } else {
                callInfo.updateTime = serverCallInfo.endTime
                callInfo.isVideo = false
            }
        } else {
            callInfo.isVideo = false
            if (serverCallInfo.endTime == 0L) {
                val compare = when {
                    (callInfo.updateTime < watermark) -> -1
                    (callInfo.updateTime == watermark) -> 0
                    else -> 1
                }
            } else {
                callInfo.updateTime = serverCallInfo.endTime
            }
        }
        callInfo.status = serverCallInfo.cause
        callInfo.duration = serverCallInfo.caller
        callInfo.endTime = serverCallInfo.seq.toLong()
        // add all peers uid to call info, except self
        var needRequestInfoCount = serverCallInfo.peerList.size
        // An empty peer list overrides the branches above and sets isVideo to true.
        if (serverCallInfo.peerList.size == 0) {
            callInfo.isVideo = true
        }
        // The target count leaves out the current account, which the loop below skips; with peers
        // [self, 5, 8] the target is 2.
        if (serverCallInfo.peerList.contains(AccountManager3.getInstance().uuid)) {
            needRequestInfoCount--
        }
        val users = HashMap<Long, UserCache>()
        val peels = ArrayList<Long>()
        for (uuid in serverCallInfo.peerList) {
            if (!peels.contains(uuid)) {
                peels.add(uuid)
            }
        }
        callInfo.creator = getPeerListHash(peels)
        FriendiumLog.log("$tag [getcallfromServer] pees:$peels  roomTag:" + callInfo.creator)
        var requestSuccessCount = 0
        for (uuid in serverCallInfo.peerList) {
            // get user infos
            if (uuid == AccountManager3.getInstance().uuid) {
                continue
            }
            // With 5 cached and 8 not, 5 raises the count to 1 at once; 8 is loaded, and its
            // callback raises the count to 2 and notifies.
            val userCache = UserCacheManager.getCached(uuid)
            if (userCache == null) {
                UserCacheManager.loadAsync(uuid, object : UserCacheManager.LoadCallback {
                    override fun onResult(userCache: UserCache?, uid: Long) {
                        if (userCache == null) {
                            // if no user info found, add a placeholder holding only the uuid
                            val friendinfo = UserCache()
                            friendinfo.uuid = uuid
                            users[uuid] = friendinfo
                        } else {
                            users[uuid] = userCache
                        }
                        requestSuccessCount++
                        VoipLog.log("$tag [getFromCacheAndDbAndNetAsync] user displayName:${userCache?.displayName} succCount:$requestSuccessCount total:$needRequestInfoCount")
                        if (requestSuccessCount == needRequestInfoCount) {
                            setPeersAndNotify(callInfo, callback, serverCallInfo.peerList, users)
                        }
                    }
                })
                continue
            } else {
                // increase success count and keep the cached user
                requestSuccessCount++
                VoipLog.log("$tag [getFromCacheAndDbAndNetAsync] userBuddy  displayName:${userCache.displayName}, succCount:$requestSuccessCount  total:$needRequestInfoCount")
                users[uuid] = userCache
                // if all success, set friends to call info
                if (requestSuccessCount == needRequestInfoCount) {
                    setPeersAndNotify(callInfo, callback, serverCallInfo.peerList, users)
                    // Returning here stops the check after the loop from notifying a second time.
                    return
                }
            }
        }
        // Reached when the loop never hit the target. With no peers besides the current account,
        // the target is 0 and the record is dispatched with an empty users list.
        if (requestSuccessCount == needRequestInfoCount) {
            setPeersAndNotify(callInfo, callback, serverCallInfo.peerList, users)
        }
    }

    /**
     * Lists users in peerList order; removing each entry once found makes a repeated peer appear
     * only once, and the current account never appears because it was never added to users.
     */
    private fun setPeersAndNotify(callInfo: CallInfo, callback: MessageCallback?, peerList: List<Long>, users: HashMap<Long, UserCache>) {
        val usersList = ArrayList<UserCache>()
        for (peerId in peerList) {
            val friendinfo = users[peerId]
            if (friendinfo != null) {
                usersList.add(friendinfo)
                users.remove(peerId)
            }
        }
        callInfo.usersJson = GsonUtils.toJson(usersList)
        AppUtils.dispatchWhat(callback, 0, callInfo)
    }

    /**
     * Builds the room tag: the peers without the current account, sorted ascending, their decimal
     * ids concatenated and MD5-hashed. [12, self, 9] and [9, 12] both hash the text 912, so order
     * and the current account's presence do not change the tag. With no peers left, no hash is
     * computed.
     */
    private fun getPeerListHash(roomUsers: List<Long>): String {
        val uidList = ArrayList<Long>()
        uidList.addAll(roomUsers)
        if (uidList.contains(AccountManager3.getInstance().uuid)) {
            uidList.remove(AccountManager3.getInstance().uuid)
        }
        uidList.sort()
        val sb = StringBuilder()
        for (uuid in uidList) {
            sb.append(uuid)
        }
        if (!TextUtils.isEmpty(sb.toString())) {
            return Md5Util.md5(sb.toString())
        }
        return ""
    }

    private fun logCallInfo(serverCallInfo: VoipC2S.CallInfo) {
        VoipLog.log("$tag roomSn:" + serverCallInfo.roomSN +
                " roomUserSeq:" + serverCallInfo.seq +
                " type:" + serverCallInfo.type +
                " caller:" + serverCallInfo.caller +
                " startTime:" + serverCallInfo.startTime +
                " endtime:" + serverCallInfo.endTime +
                " peer:" + serverCallInfo.peerList +
                " cause:" + serverCallInfo.cause)
    }

    /**
     * Every request gets up to three retries, so at most four sends.
     */
    private fun sendPacket(packetData: PacketData, listener: SendPacketListener?) {
        sendPacketWithRetry(packetData, 3, listener)
    }

    /**
     * retryTimes lives in the listener object, so each request counts its own failures. A failure
     * with retryTimes 1, 2 or 3 resends the same packet at once with the same listener; the fourth
     * failure, when retryTimes 4 exceeds maxRetry 3, goes to the caller with only that last error.
     * Any response, even one with a non-zero code inside, is passed on without retry.
     */
    private fun sendPacketWithRetry(packetData: PacketData, maxRetry: Int, listener: SendPacketListener?) {
        val retryListener = object : SendPacketListener {
            private var retryTimes = 1
            override fun onResponse(response: PacketData?) {
                listener?.onResponse(response)
            }

            override fun onFailed(errCode: Int, errMsg: String?) {
                if (retryTimes > maxRetry) {
                    listener?.onFailed(errCode, errMsg)
                    return
                }
                VoipLog.log("$tag, send signal:##" + packetData.command + "##  failed,code:" + errCode + "..msg:" + errMsg + " , retry count:" + retryTimes)
                retryTimes++
                MiLinkClientAdapter.getInstance().sendAsync(packetData, this)
            }
        }
        MiLinkClientAdapter.getInstance().sendAsync(packetData, retryListener)
    }
}
