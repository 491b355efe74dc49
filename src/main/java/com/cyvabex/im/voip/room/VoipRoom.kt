/*
 * Holds the current call room: id, timing, caller flag and offer sequence, plus two maps keyed by
 * uid, roomUsers for members and inviteUsers for pending invitees. The isP2p and isAudioOnly flags
 * are turned into roomType by updateRoomType, which addUser and setIsAudioOnly call after changing
 * them. Lookups search the maps and skip the logged-in account's uuid, and clear() resets
 * everything but mode so the object can serve the next call.
 */
package com.cyvabex.im.voip.room

import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.voip.VoipConfig

class VoipRoom {

    private val tag = "[EtyRoomInfo]"

    var roomId = ""     // 如果为空说明会话未开启
    var mode =   0          // 呼叫类别
    var roomType = 0
        private set      // requestwaitinggroupaudio, requestwaitinggroupvideo, p2paudio, p2pvideo
    var startTime = 0L  // 会话开始时间戳
    var isAudioOnly = false
        private set

    /**
     * Both maps are keyed by uid, so adding a user whose uid is already present replaces the entry
     * without changing the count.
     */
    var roomUsers = HashMap<Long,RoomUser>()
        private set
    var inviteUsers = HashMap<Long,RoomUser>()
        private set

    var isP2p = true    // 推断标记
        private set

    var isCaller = false // 当前用户是否为主叫
    var seq = 0         // 房间内的呼叫序号（offer seq）
    val roomSeq: Int
        get() = seq

    // 房间中除当前用户以外的第一个用户
    val firstRoomUser: RoomUser?
        get() = otherUserInfo()

    fun getUserById(uid: Long): RoomUser? = findUser(uid)

    /**
     * Recomputes roomType from the current isP2p, e.g. a p2p room switching to audio only becomes
     * p2pAudio.
     */
    fun setIsAudioOnly(value:Boolean) {
        FriendiumLog.verbose("$tag [setIsAudioOnly] isAudioOnly:$value")

        isAudioOnly = value

        // 房间信息音视频类型发生切换，同时更新 roomType 记录的值
        updateRoomType()
    }

    /**
     * Maps a type code onto isP2p and isAudioOnly; a code matching none of the four leaves both
     * flags as they were.
     */
    fun setRoomType(rt:Int) {
        FriendiumLog.verbose("$tag [setRoomType] roomType:$rt")

        if (rt == VoipConfig.CallAction.p2pAudio()) {
            isP2p = true;
            isAudioOnly = true;
        } else if (rt == VoipConfig.CallAction.p2pVideo()) {
            isP2p = true;
            isAudioOnly = false;
        } else if (rt == VoipConfig.CallAction.groupAudio()) {
            isP2p = false;
            isAudioOnly = true;
        } else if (rt == VoipConfig.CallAction.groupVideo()) {
            isP2p = false;
            isAudioOnly = false;
        }
    }

    /**
     * Counts invitees as well as members: two in the room plus one invited gives 3, so this
     * returns false even while isP2p is still true.
     */
    fun isP2pWithInviteUser():Boolean {
        FriendiumLog.verbose("$tag [isp2pWithInviteUser] isp2p:$isP2p  roomUsers:${roomUsers.size}  inviteUsers:${inviteUsers.size}")
        if (!isP2p) {
            return false;
        }

        return totalUserCount() <= 2
    }

    fun addUser(user:RoomUser) {
        if (roomUsers == null) {
            roomUsers = HashMap()
        }

        roomUsers[user.uid] = user

        if (!isP2p) {
            return;
        }

        // Once isP2p is false the early return above skips this, so adding users never turns a
        // group room back to p2p; e.g. a third member makes size 3 and roomType switches to the
        // group variant.
        isP2p = roomUsers.size <= 2

        updateRoomType()
    }

    fun removeUser(uid:Long) {
        FriendiumLog.verbose("$tag [removeUser] uid:$uid")
        // 直接清理用户
        if (roomUsers.containsKey(uid)) {
            roomUsers.remove(uid)
        }

        if (inviteUsers.containsKey(uid)) {
            inviteUsers.remove(uid);
        }

        // Recomputes isP2p from roomUsers alone, so dropping from 3 members to 2 restores p2p, but
        // roomType is not recomputed here.
        isP2p = roomUsers.size <= 2
    }

    fun addUserToInvite(user:RoomUser) {
        FriendiumLog.verbose("$tag [addUserToInvite] uid:${user.uid}")
        if (inviteUsers == null) {
            inviteUsers = HashMap()
        }
        inviteUsers[user.uid] = user
    }

    /**
     * Adds to roomUsers first, so isP2p and roomType update before the invite entry is removed.
     */
    fun moveUserFromInviteToRoom(user:RoomUser) {
        FriendiumLog.verbose("$tag [moveUserFromInviteToRoom] uid:${user.uid}")
        addUser(user);

        inviteUsers.remove(user.uid);
    }

    /**
     * roomUsers wins when a uid is in both maps; a null or unknown uid returns null.
     */
    fun findUser(uid:Long?):RoomUser? {
        if (roomUsers.containsKey(uid))
            return roomUsers[uid]
        else if (inviteUsers.containsKey(uid))
            return inviteUsers[uid];
        else
            return null
    }

    fun toUserInfoWhenP2p():RoomUser? {
        if (!isP2p) {
            FriendiumLog.verbose("$tag [getToUserInfoWhenP2P] is not p2p");
            return null
        }

        // Returns the first member whose key is not the logged-in uuid; HashMap order is
        // unspecified, so with several others the choice is arbitrary.
        roomUsers.entries.forEach {
            if (it.key != AccountManager3.getInstance().uuid) {
                return it.value
            }
        }

        // 走到这里应当就是什么地方出错了
        FriendiumLog.verbose("$tag [getToUserInfoWhenP2P] did not find p2p user...");
        return null
    }

    fun otherUserInfo():RoomUser? {
        roomUsers.entries.forEach {
            if (it.key != AccountManager3.getInstance().uuid) {
                return it.value
            }
        }

        // Falls back to invitees, so before the other side joins this returns the invited user.
        inviteUsers.entries.forEach {
            if (it.key != AccountManager3.getInstance().uuid) {
                return it.value
            }
        }

        // 走到这里应当就是什么地方出错了
        FriendiumLog.verbose("$tag [getOtherUserInfo] did not find other user...");
        return null
    }

    fun totalUserCount():Int {
        return roomUsers.size + inviteUsers.size
    }

    /**
     * Example: roomUsers holds only the current user and inviteUsers is empty, giving true; one
     * invitee or a second member gives false.
     */
    fun isAloneOrAbsent():Boolean {
        // 当前登录用户不在房间中，直接标记为隐藏
        if (!roomUsers.containsKey(AccountManager3.getInstance().uuid)) {
            return true
        }

        if(roomUsers.size > 1) {
            return false;
        }

        if (inviteUsers.size > 0) {
            return false;
        }

        return true;
    }

    /**
     * Maps are emptied in place, so anyone holding roomUsers or inviteUsers sees them empty; mode
     * is not reset.
     */
    fun clear() {
        FriendiumLog.verbose("$tag [clear]")

        roomId = ""
        roomType = 0
        startTime = 0L
        isCaller = false
        seq = 0

        isP2p = true
        isAudioOnly = false

        roomUsers.clear()
        inviteUsers.clear()
    }

    /**
     * p2p with audio only gives p2pAudio, p2p with video gives p2pVideo, otherwise groupAudio or
     * groupVideo by the same flag.
     */
    private fun updateRoomType() {
        if (isP2p) {
            if (isAudioOnly) {
                roomType = VoipConfig.CallAction.p2pAudio()
            } else {
                roomType = VoipConfig.CallAction.p2pVideo()
            }
        } else {
            if (isAudioOnly) {
                roomType =  VoipConfig.CallAction.groupAudio()
            } else {
                roomType =  VoipConfig.CallAction.groupVideo()
            }
        }
    }
}
