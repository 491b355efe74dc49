/*
 * Builds group-management requests from the GroupC2S protobuf builders, serializes them and sends
 * them over the MiLink client, each under its own command string. Most public methods log the
 * call, fill a builder and pass the bytes to sendPacket, which attaches a private listener that
 * parses the matching response type. Most listeners report through AppUtils.dispatchWhat: what 0
 * with the parsed response when retCode is 0, and what 1 with a code or message otherwise. The two
 * Sync methods skip the listeners and return the parsed response, or null. Apart from constant
 * strings the object holds no state, so calls need no fixed order.
 */
package com.cyvabex.im.group

import com.mi.milink.sdk.aidl.PacketData
import com.mi.milink.sdk.client.SendPacketListener
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.chat.util.ChatMessageUtils
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.listener.LiveEventListener
import com.cyvabex.im.milink.MiLinkClientAdapter
import com.cyvabex.im.proto.GroupC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.MessageCallback

/**
 * A Kotlin object, so there is a single shared instance; it holds only constant strings, and every
 * send goes through MiLinkClientAdapter.getInstance().
 */
object GroupServerHelper {

    /**
     * The nested listener classes also use this prefix, so all log lines from this file, sent or
     * received, can be filtered by it.
     */
    private val LOG_TAG = "[GroupServerHelper]"

    // 群管理
    private val CREATE_GROUP_COMMAND = "mixchat.groupmanage.createGroup"
    /**
     * The command string is the only thing that tells the far side which message type the bytes
     * hold. Each constant must stay paired with the request builder used to fill it and the
     * response type its listener parses.
     */
    private val UPDATE_GROUP_INFO_COMMAND = "mixchat.groupmanage.updateGroupInfo"
    private val GET_GROUP_INFO_COMMAND = "mixchat.groupmanage.getGroupInfo"
    private val GET_MULTI_GROUP_INFO_COMMAND = "mixchat.groupmanage.getMultiGroupInfo"
    private val UPDATE_GROUP_SETTING_COMMAND = "mixchat.groupmanage.updateGroupSetting"

    // 群成员
    private val JOIN_GROUP_COMMAND = "mixchat.groupmanage.joinGroup"//直接加入群
    /**
     * joinGroupBySelf sends under this command with a JoinLiveGroupReq, not under
     * JOIN_GROUP_COMMAND.
     */
    private val JOIN_LIVE_GROUP_COMMAND = "mixchat.groupmanage.joinLiveGroup"
    private val JOIN_GROUP_BY_INVITER_COMMAND = "mixchat.groupmanage.joinGroupByInviter"//用于邀请好友加入群
    private val JOIN_GROUP_BY_QRCODE_COMMAND = "mixchat.groupmanage.joinGroupByQrcode"
    private val JOIN_GROUP_BY_GROUP_CODE_COMMAND = "mixchat.groupmanage.joinGroupByGroupCode"
    private val REMOVE_GROUP_MEMBER_COMMAND = "mixchat.groupmanage.removeGroupMember"
    private val UPDATE_GROUP_MEM_NICK_COMMAND = "mixchat.groupmanage.updateGroupMemNick"

    /**
     * Used by both getGroupMembers overloads; the request also carries a limit and the group's
     * last update time.
     */
    private val GET_GROUP_MEMBER_LIST_COMMAND = "mixchat.groupmanage.getGroupMemberList"
    private val GET_MEMBER_GROUP_LIST_COMMAND = "mixchat.groupmanage.getMemberGroupList"
    private val UPDATE_MEMBER_DISABLED_CHAT_COMMAND = "mixchat.groupmanage.updateMemberDisabledChatStatus"
    private val GET_MEMBER_DISABLED_CHAT_COMMAND = "mixchat.groupmanage.getMemberDisabledChatStatus"
    private val GET_DISABLED_CHAT_MEMBER_LIST_COMMAND = "mixchat.groupmanage.getDisabledChatMemberList"
    private val PROMOTE_OR_DISMISS_ADMIN_COMMAND = "mixchat.groupmanage.promoteOrDismissAdmin"
    private val TRANSFER_GROUP_COMMAND = "mixchat.groupmanage.transferGroup"
    private val GET_MEMBER_INFO_IN_GROUPS_COMMAND = "mixchat.groupmanage.getMemberInfoInGroups"

    // 群关系链
    private val CREATE_GROUP_QRCODE_COMMAND = "mixchat.groupmanage.createGroupQrcode"
    /**
     * checkGroupQrcode sends under this command; the request also asks for GroupConfig.pageSize
     * entries.
     */
    private val VERIFY_GROUP_QRCODE_COMMAND = "mixchat.groupmanage.verifyGroupQrcode"


    // 举报群
    private val ACCUSATION_GROUP_COMMAND = "mixchat.groupmanage.accusationGroup"

    //群 link码
    private val UPDATE_GROUP_URL_CODE_COMMAND = "mixchat.groupmanage.updateGroupUrlCode"
    private val GET_GROUP_URL_CODE_COMMAND = "mixchat.groupmanage.getGroupUrlCode"
    /**
     * Shared by checkGroupUrlCode and checkGroupUrlCodeSync, which build the same
     * VerifyGroupCodeReq and differ only in how they check the code first and how the reply comes
     * back.
     */
    private val VERIFY_GROUP_CODE_COMMAND = "mixchat.groupmanage.verifyGroupCode"
    private val SEARCH_GROUP_BY_GROUP_CODE_COMMAND = "mixchat.groupmanage.searchGroupByGroupCode"

    /**
     * These four live-group commands back the four methods that follow; their path segments are
     * lower case, unlike the commands above, and must be sent exactly as written.
     */
    private val SET_LIVE_ANCHOR_COMMAND = "mixchat.groupmanage.setliveanchor"
    private val GET_LIVE_ANCHOR_LIST_COMMAND = "mixchat.groupmanage.getliveanchorlist"
    private val GET_LIVE_ANCHOR_STATUS_COMMAND = "mixchat.groupmanage.getliveanchorstatus"
    private val SET_LIVE_GROUP_COMMAND = "mixchat.groupmanage.setlivegroup"

    /**
     * The Boolean is sent as an integer status: true becomes 1 and false becomes 0. The callback
     * may be null; SetLiveGroupListener passes it to dispatchWhat either way.
     */
    fun setLiveOpen(groupId: Long, uid: Long, isOpen: Boolean, callback: MessageCallback?) {
        FriendiumLog.verbose("$LOG_TAG [liveSetOpen] groupId:$groupId isOpen:$isOpen")
        val req = GroupC2S.SetLiveGroupReq.newBuilder()
                .setGid(groupId)
                .setUid(uid)
                .setStatus(if (isOpen) 1 else 0)
        sendPacket(SET_LIVE_GROUP_COMMAND, req.build().toByteArray(), SetLiveGroupListener(callback))
    }

    /**
     * The action value is sent unchanged as the request status, so the caller must pass a value
     * the server accepts; no range check happens here.
     */
    fun addLiveAnchor(groupId: Long, uid: Long, anchorId: Long, action: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$LOG_TAG [liveAddAnchor] groupId:$groupId anchorId:$anchorId action:$action")
        val req = GroupC2S.SetLiveAnchorReq.newBuilder()
                .setGid(groupId)
                .setUid(uid)
                .setAnchor(anchorId)
                .setStatus(action)
        // On a transport failure SetLiveAnchorListener reports -1 rather than the code it
        // received, so callers cannot tell failures apart by that code.
        sendPacket(SET_LIVE_ANCHOR_COMMAND, req.build().toByteArray(), SetLiveAnchorListener(callback))
    }

    /**
     * The requesting uid is read from AccountManager3 when the call is made, not taken from a
     * parameter, so the list is always asked for as the signed-in account.
     */
    fun getLiveAnchorList(groupId: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$LOG_TAG [liveGetAnchorList] groupId:$groupId")
        val req = GroupC2S.GetLiveAnchorListReq.newBuilder()
                .setUid(AccountManager3.getInstance().uuid)
                .setGid(groupId)
        sendPacket(GET_LIVE_ANCHOR_LIST_COMMAND, req.build().toByteArray(), GetLiveAnchorListListener(callback))
    }

    /**
     * Unlike the other requests, the result goes to a LiveEventListener rather than a
     * MessageCallback. The listener gets the groupId as a string key, so one listener can tell
     * apart replies for several groups.
     */
    fun checkIsLiveAnchor(groupId: Long, uid: Long, listener: LiveEventListener?) {
        FriendiumLog.verbose("$LOG_TAG [liveCheckIsAnchor] groupId:$groupId uid:$uid")
        val req = GroupC2S.GetLiveAnchorStatusReq.newBuilder()
                .setGid(groupId)
                .setUid(uid)
        sendPacket(GET_LIVE_ANCHOR_STATUS_COMMAND, req.build().toByteArray(), GetLiveAnchorStatusListener(groupId, listener))
    }

    /**
     * Builds one CreateGroupReq that names the signed-in account as creator and lists every other
     * chosen user as a member; only the listener's callback reports the outcome.
     */
    fun createGroup(groupUsers: List<UserCache>, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [createGroup]")
        val createReq = GroupC2S.CreateGroupReq.newBuilder()
        val groupInfo = GroupC2S.GroupBaseInfo.newBuilder()
                .setCreatorId(AccountManager3.getInstance().uuid)
        createReq.setGroupInfo(groupInfo)
        // The signed-in user is left out of the member list, since the request already names them
        // as creator. For users with uuids [10 (self), 20, 30] the request carries userIds [20,
        // 30]. Duplicates are not removed, and an empty or self-only list still sends a request
        // with no userIds.
        for (user in groupUsers) {
            if (user.uuid == AccountManager3.getInstance().uuid) {
                continue
            }
            createReq.addUserIds(user.uuid)
        }

        sendPacket(CREATE_GROUP_COMMAND, createReq.build().toByteArray(), CreateGroupListener(callback))
    }

    /**
     * One request covers every id in userIds. The event value is sent unchanged and picks between
     * promoting and dismissing on the server side; it is not checked here.
     */
    fun addOrRemoveAdmin(groupId: Long, handlerId: Long, userIds: List<Long>, event: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [addOrRemoveAdmin] groupId:$groupId handlerId:$handlerId event:$event")
        val req = GroupC2S.PromoteOrDismissAdminReq.newBuilder()
                .setGroupId(groupId)
                .setOperateorId(handlerId)
                .addAllUserIds(userIds)
                .setEvent(event)
        sendPacket(PROMOTE_OR_DISMISS_ADMIN_COMMAND, req.build().toByteArray(), PromoteAdminListener(callback))
    }

    /**
     * The group id travels inside groupInfo. The flag is sent unchanged next to it, and this
     * method does not read or check which fields of groupInfo are set.
     */
    fun updateGroupInfo(uid: Long, groupInfo: GroupC2S.GroupBaseInfo, flag: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG uid:$uid groupId:${groupInfo.groupId}  flag:$flag")
        val req = GroupC2S.UpdateGroupInfoReq.newBuilder()
                .setUserId(uid)
                .setInfo(groupInfo)
                .setFlag(flag)

        sendPacket(UPDATE_GROUP_INFO_COMMAND, req.build().toByteArray(), UpdateGroupInfoListener(callback))
    }

    /**
     * Returns the reply directly rather than through a listener. The result is returned whatever
     * its retCode, so callers must check retCode themselves; null means sendSync gave back no
     * packet.
     */
    fun getGroupInfoSync(uid: Long, groupId: Long, needMember: Int): GroupC2S.GetGroupInfoResp? {
        FriendiumLog.verbose("$LOG_TAG [getGroupInfoSync] uid:$uid groupId:$groupId needMember:$needMember")
        // lastUpdateTime and version are fixed here and cannot be set by callers; getGroupInfo
        // sends the same values.
        val req = GroupC2S.GetGroupInfoReq.newBuilder()
                .setUserId(uid)
                .setGroupId(groupId)
                .setNeedMember(needMember)
                .setLastUpdateTime(0)
                .setVersion(1)
        val packet = sendPacketSync(GET_GROUP_INFO_COMMAND, req.build().toByteArray())
        if (packet != null) {
            // parseFrom throws InvalidProtocolBufferException if the bytes are not a valid
            // GetGroupInfoResp; nothing here catches it.
            return GroupC2S.GetGroupInfoResp.parseFrom(packet.data)
        }
        return null
    }

    /**
     * The async form of getGroupInfoSync with the same request; GetGroupInfoListener dispatches
     * what 0 with the response, or what 1 with retCode or the transport code.
     */
    fun getGroupInfo(uid: Long, groupId: Long, needMember: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [getGroupInfo] uid:$uid groupId:$groupId needMember:$needMember")
        val req = GroupC2S.GetGroupInfoReq.newBuilder()
                .setUserId(uid)
                .setGroupId(groupId)
                .setNeedMember(needMember)
                .setLastUpdateTime(0)
                .setVersion(1)
        sendPacket(GET_GROUP_INFO_COMMAND, req.build().toByteArray(), GetGroupInfoListener(callback))
    }

    /**
     * The Boolean is sent as needMember 1 or 0, whereas getGroupInfo takes the integer directly.
     */
    fun getMultiGroupInfo(uid: Long, groupIds: List<Long>, needMember: Boolean, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [getMultiGroupInfo] uid:$uid needMember:$needMember  groupIds:$groupIds")
        val req = GroupC2S.GetMultiGroupInfoReq.newBuilder()
                .setUid(uid)
                .setNeedMember(if (needMember) 1 else 0)
                .setVersion(1)
        // The flag records whether the loop added at least one id. For groupIds [] it stays false;
        // for [5, 7] it ends true and the request carries gids [5, 7] in list order.
        var has_group_id = false
        for (groupId in groupIds) {
            req.addGids(groupId)
            has_group_id = true
        }
        // With no ids the method logs an error and returns before sending, so the callback is
        // never called; callers waiting on it must handle the empty case themselves.
        if (!has_group_id) {
            FriendiumLog.error("$LOG_TAG [getMultiGroupInfo] has no groupId...")
            return
        }
        sendPacket(GET_MULTI_GROUP_INFO_COMMAND, req.build().toByteArray(), GetMultiGroupInfoListener(callback))
    }

    /**
     * uid is the user doing the inviting and inviteUids are the users to add; all of them go in
     * one request.
     */
    fun joinGroupByInviter(uid: Long, groupId: Long, inviteUids: List<Long>, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [joinGroupByInvite] uid:$uid groupId:$groupId")
        val req = GroupC2S.JoinGroupByInviterReq.newBuilder()
                .setUid(uid)
                .setGid(groupId)
                .addAllUids(inviteUids)
        sendPacket(JOIN_GROUP_BY_INVITER_COMMAND, req.build().toByteArray(), JoinGroupByInviterListener(callback))
    }

    /**
     * Sends a JoinLiveGroupReq under the live-group join command despite the method name. The log
     * line prints the signed-in account's uuid, which may differ from the uid that is sent.
     */
    fun joinGroupBySelf(uid: Long, groupId: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$LOG_TAG [joinGroupBySelf] groupId:$groupId uin:${AccountManager3.getInstance().uuid}")
        // A uid of 0 stops the call before anything is sent, and the callback is not called.
        if (uid == 0L) {
            return
        }
        val req = GroupC2S.JoinLiveGroupReq.newBuilder()
                .setUid(uid)
                .setGid(groupId)
        sendPacket(JOIN_LIVE_GROUP_COMMAND, req.build().toByteArray(), JoinLiveGroupListener(callback))
    }

    /**
     * The QR code string is sent as given, with no local check, unlike checkGroupUrlCode.
     */
    fun joinGroupByQrcode(uid: Long, qrCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [joinGroupByQRCode] uid:$uid qrCode:$qrCode")
        val req = GroupC2S.JoinGroupByQrcodeReq.newBuilder()
                .setUid(uid)
                .setQrcode(qrCode)
        sendPacket(JOIN_GROUP_BY_QRCODE_COMMAND, req.build().toByteArray(), JoinGroupByQrcodeListener(callback))
    }

    /**
     * The group code is sent as given; only the check methods validate a code locally.
     */
    fun joinGroupByGroupCode(uid: Long,  groupCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [joinGroupByUrlCode] uid:$uid groupCode:$groupCode")
        val req = GroupC2S.JoinGroupByGroupCodeReq.newBuilder()
                .setUid(uid)
                .setGroupCode(groupCode)
        sendPacket(JOIN_GROUP_BY_GROUP_CODE_COMMAND, req.build().toByteArray(), JoinGroupByGroupCodeListener(callback))
    }

    /**
     * handlerId is the member doing the removal and userIds are the members removed, all in one
     * request.
     */
    fun removeGroupMember(userIds: List<Long>, handlerId: Long, groupId: Long, existWay: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [removeGroupMember] handlerId:$handlerId  remove users:$userIds")
        val req = GroupC2S.RemoveGroupMemReq.newBuilder()
                .setGroupId(groupId)
                .setHandlerId(handlerId)
                .addAllUserIds(userIds)
        // Set through the builder's property setter after the chain, so it lands in the same
        // builder that is built on the next line.
        req.existWay = existWay
        sendPacket(REMOVE_GROUP_MEMBER_COMMAND, req.build().toByteArray(), RemoveGroupMemberListener(callback))
    }

    /**
     * Uses GroupConfig.memberListLimit as the page size; call the three-argument form to ask for a
     * different limit.
     */
    fun getGroupMembers(groupInfo: GroupInfo, callback: MessageCallback) {
        getGroupMembers(groupInfo, com.cyvabex.im.group.GroupConfig.memberListLimit, callback)
    }

    /**
     * The request carries groupInfo.updateTime as lastUpdateTime, so the reply depends on how
     * current the caller's GroupInfo is; the limit is sent unchanged.
     */
    fun getGroupMembers(groupInfo: GroupInfo, limit: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [getGroupMembers] groupId:${groupInfo.groupId}  lastUpdateTime:${groupInfo.updateTime} limite:$limit")
        val req = GroupC2S.GetGroupMemInfoListReq.newBuilder()
                .setGroupId(groupInfo.groupId)
                .setLastUpdateTime(groupInfo.updateTime)
                .setLimit(limit)
        sendPacket(GET_GROUP_MEMBER_LIST_COMMAND, req.build().toByteArray(), GetGroupMembersListener(callback))
    }

    /**
     * uid is the member making the change and muteUids are the targets. disabledTime is sent
     * unchanged for all of them, and no range check happens here.
     */
    fun updateMemberMuteState(uid: Long, groupId: Long, muteUids: List<Long>, disabledTime: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [updateMemberMuteState] uid:$uid groupId:$groupId disabledTime:$disabledTime")
        val req = GroupC2S.UpdateMemberDisabledChatReq.newBuilder()
                .setUid(uid)
                .addAllUids(muteUids)
                .setGid(groupId)
                .setDisabledTime(disabledTime)
        sendPacket(UPDATE_MEMBER_DISABLED_CHAT_COMMAND, req.build().toByteArray(), UpdateMemberMuteListener(callback))
    }

    /**
     * ownerId is the current owner and newUserId the member who receives the group; both go in one
     * TransferGroupReq.
     */
    fun transferGroup(groupId: Long, ownerId: Long, newUserId: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [transferGroup] groupId:$groupId ownerId:$ownerId newUserId:$newUserId")
        val req = GroupC2S.TransferGroupReq.newBuilder()
                .setGroupId(groupId)
                .setOwnerId(ownerId)
                .setUserId(newUserId)
        sendPacket(TRANSFER_GROUP_COMMAND, req.build().toByteArray(), TransferGroupListener(callback))
    }

    /**
     * On success CreateGroupQrcodeListener passes the whole CreateGroupQrcodeResp, and on failure
     * a message string rather than a code.
     */
    fun createGroupQrcode(uid: Long, groupId: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [createGroupQRCode] uid:$uid groupId:$groupId")
        val req = GroupC2S.CreateGroupQrcodeReq.newBuilder()
                .setUserId(uid)
                .setGroupId(groupId)

        sendPacket(CREATE_GROUP_QRCODE_COMMAND, req.build().toByteArray(), CreateGroupQrcodeListener(callback))
    }

    /**
     * The qrCode is sent unchanged, with GroupConfig.pageSize as the count, the same count the
     * group-code checks send.
     */
    fun checkGroupQrcode(uid: Long, qrCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [checkoutGroupQRCode] uid:$uid qrCode:$qrCode")
        val req = GroupC2S.VerifyGroupQrcodeReq.newBuilder()
                .setUid(uid)
                .setQrcode(qrCode)
                .setCount(com.cyvabex.im.group.GroupConfig.pageSize)
        sendPacket(VERIFY_GROUP_QRCODE_COMMAND, req.build().toByteArray(), VerifyQrcodeListener(callback))
    }

    /**
     * The callback may be null. The type value is sent unchanged, and a failed report comes back
     * as retMsg rather than retCode.
     */
    fun reportGroup(uid: Long, groupId: Long, type: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$LOG_TAG [reportGroup] uid:$uid groupId:$groupId type:$type")
        val req = GroupC2S.AccusationGroupReq.newBuilder()
                .setGid(groupId)
                .setUid(uid)
                .setType(type)
        sendPacket(ACCUSATION_GROUP_COMMAND, req.build().toByteArray(), ReportGroupListener(callback))
    }

    /**
     * Only the group id appears in the log line, but the request sends both uid and groupId.
     */
    fun getGroupUrlCode(uid: Long, groupId: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [getGroupUrlCode] groupId:$groupId")

        val req = GroupC2S.GetGroupUrlCodeReq.newBuilder()
                .setUid(uid)
                .setGid(groupId)
        sendPacket(GET_GROUP_URL_CODE_COMMAND, req.build().toByteArray(), GetGroupUrlCodeListener(callback))
    }

    /**
     * The new group code is sent without a local format check; the server's answer arrives through
     * UpdateGroupUrlCodeListener as retCode on failure.
     */
    fun setGroupUrlCode(uid: Long, groupId: Long, groupCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [setGroupUrlCode] uid:$uid groupId:$groupId groupCode:$groupCode")
        val req = GroupC2S.UpdateGroupUrlCodeReq.newBuilder()
                .setUid(uid)
                .setGid(groupId)
                .setGroupCode(groupCode)
        sendPacket(UPDATE_GROUP_URL_CODE_COMMAND, req.build().toByteArray(), UpdateGroupUrlCodeListener(callback))
    }

    /**
     * Runs a local check first and only then asks the server to verify the code.
     */
    fun checkGroupUrlCode(uid: Long, groupCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [checkGroupUrlCode] uid:$uid groupCode:$groupCode")
        // A code passes if it is all digits or is a valid group link. "12345" passes through
        // isNumeric; a string that is neither fails and never reaches the server.
        if (!ChatMessageUtils.isNumeric(groupCode) && !GroupUtil.isValidGroupLink(groupCode)) {
            // The rejection goes to the callback as what 1 with a message string, the same what a
            // server-side failure uses.
            AppUtils.dispatchWhat(callback, 1, "group link is Illegal")
            return
        }
        val req = GroupC2S.VerifyGroupCodeReq.newBuilder()
                .setUid(uid)
                .setGroupCode(groupCode)
                .setCount(com.cyvabex.im.group.GroupConfig.pageSize)
        sendPacket(VERIFY_GROUP_CODE_COMMAND, req.build().toByteArray(), VerifyGroupCodeListener(callback))
    }

    /**
     * The return type is Any?, but a non-null result is always a VerifyGroupCodeRsp; callers must
     * cast it and check retCode themselves.
     */
    fun checkGroupUrlCodeSync(uid: Long, groupCode: String): Any? {
        FriendiumLog.verbose("$LOG_TAG [checkGroupUrlCode] uid:$uid groupCode:$groupCode")
        // Only isValidGroupLink is checked here, so an all-digit code that checkGroupUrlCode would
        // accept returns null here unless isValidGroupLink also accepts it.
        if (!GroupUtil.isValidGroupLink(groupCode)) {
            FriendiumLog.error("$LOG_TAG [checkGroupUrlCode] groupCode is Illegal:$groupCode")
            return null
        }
        val req = GroupC2S.VerifyGroupCodeReq.newBuilder()
                .setUid(uid)
                .setGroupCode(groupCode)
                .setCount(com.cyvabex.im.group.GroupConfig.pageSize)
        // As in getGroupInfoSync, a null packet gives null and a malformed one makes parseFrom
        // throw.
        val packet = sendPacketSync(VERIFY_GROUP_CODE_COMMAND, req.build().toByteArray())
        if (packet != null) {
            return GroupC2S.VerifyGroupCodeRsp.parseFrom(packet.data)
        }
        return null
    }

    /**
     * memberId is sent as the request uid; the reply's retCode decides whether the callback gets
     * the response or the code.
     */
    fun checkUserIsShutUpInGroup(memberId: Long, groupId: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$LOG_TAG [checkUserIsShutUpInGroup] memberId:$memberId groupId:$groupId")
        val req = GroupC2S.GetMemberDisabledChatStatusReq.newBuilder()
                .setUid(memberId)
                .setGid(groupId)
        sendPacket(GET_MEMBER_DISABLED_CHAT_COMMAND, req.build().toByteArray(), GetDisabledChatStatusListener(callback))
    }


    /**
     * Wraps the command and bytes the same way sendPacket does, but returns the reply packet from
     * sendSync instead of taking a listener.
     */
    private fun sendPacketSync(command: String, bytes: ByteArray): PacketData? {
        val data = PacketData()
        data.command = command
        data.setData(bytes)
        return MiLinkClientAdapter.getInstance().sendSync(data)
    }

    /**
     * Every async request passes through here; it fills the PacketData and hands it on with the
     * listener that will parse the reply.
     */
    private fun sendPacket(command: String, bytes: ByteArray, listener: SendPacketListener) {
        val data = PacketData()
        data.command = command
        data.setData(bytes)
        dispatchPacket(data, listener)
    }

    /**
     * The listener receives either onResponse with the reply packet or onFailed with a code and
     * message.
     */
    private fun dispatchPacket(data: PacketData, listener: SendPacketListener) {
        MiLinkClientAdapter.getInstance().sendAsync(data, listener)
    }

    /**
     * Reports what 0 with the CreateGroupResp on retCode 0, and otherwise what 1 with an integer:
     * the retCode or the transport failure code.
     */
    private class CreateGroupListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            // The packet is unwrapped with !!, so a null packet throws here instead of reaching
            // the callback.
            val resp = GroupC2S.CreateGroupResp.parseFrom(packet!!.data)
            if (resp.retCode == 0) {
                AppUtils.dispatchWhat(callback, 0, resp)
            } else {
                AppUtils.dispatchWhat(callback, 1, resp.retCode)
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [createGroup] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Failures reach the callback as strings: retMsg from the response or msg from the transport.
     * A null packet dispatches nothing.
     */
    private class ReportGroupListener constructor(private val callback: MessageCallback?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.AccusationGroupRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    FriendiumLog.verbose("$LOG_TAG [reportGroup] report group succ")
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [reportGroup] report failed, code:${rsp.retCode}  msg:${rsp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, rsp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [reportGroup] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Shared with getGroupInfo only; getGroupInfoSync never uses it. Error values are integers,
     * and a null packet dispatches nothing.
     */
    private class GetGroupInfoListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.GetGroupInfoResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [getGroupInfo] failed, code:${resp.retCode} msg:${resp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, resp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [getGroupInfo] failed, code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * A server-side failure passes retMsg, so the callback receives a string both here and in
     * onFailed.
     */
    private class GetGroupUrlCodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.GetGroupUrlCodeRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [getGroupUrlCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Handles replies to checkGroupUrlCode; checkGroupUrlCodeSync parses the same type itself.
     * Failures pass strings, and a null packet dispatches nothing.
     */
    private class VerifyGroupCodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.VerifyGroupCodeRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [checkGroupUrlCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Passes the whole VerifyGroupQrcodeRsp on success and a message string on either kind of
     * failure.
     */
    private class VerifyQrcodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.VerifyGroupQrcodeRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [checkGroupQRCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Takes a nullable callback, as joinGroupBySelf does. The packet is unwrapped with !!, and
     * both failure paths pass integers.
     */
    private class JoinLiveGroupListener constructor(private val callback: MessageCallback?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.JoinLiveGroupRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                AppUtils.dispatchWhat(callback, 0, rsp)
            } else {
                FriendiumLog.verbose("$LOG_TAG [joinGroupBySelf] faield, code:${rsp.retCode} msg:${rsp.retMsg}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [joinGroupBySelf] faield, code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Parses the reply as a JoinGroupByInviterRsp and passes it on as is; failures pass integers,
     * retCode or the transport code.
     */
    private class JoinGroupByQrcodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.JoinGroupByInviterRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                AppUtils.dispatchWhat(callback, 0, rsp)
            } else {
                FriendiumLog.verbose("$LOG_TAG [joinGroupByQRCode] faield, code:${rsp.retCode} msg:${rsp.retMsg}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [joinGroupByQRCode] faield, code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Checks the packet for null, unlike the QR-code join listener, and reports failures as
     * integer codes.
     */
    private class JoinGroupByGroupCodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.JoinGroupByGroupCodeRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [joinGroupByUrlCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Parses JoinGroupByInviterRsp with !! on the packet; a non-zero retCode is logged with its
     * message, but only the code goes to the callback.
     */
    private class JoinGroupByInviterListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.JoinGroupByInviterRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                AppUtils.dispatchWhat(callback, 0, rsp)
            } else {
                FriendiumLog.verbose("$LOG_TAG [joinGroupByInvite] [onResponse] error, code:${rsp.retCode} msg:${rsp.retMsg}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [joinGroupByInvite] [onFailed] code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Runs only when getMultiGroupInfo actually sent a request, so an empty id list never reaches
     * this listener.
     */
    private class GetMultiGroupInfoListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.GetMultiGroupInfoRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [getMultiGroupInfo] [onResponse] error, code:${rsp.retCode} msg:${rsp.retMsg} ")
                    AppUtils.dispatchWhat(callback, 1, rsp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [getMultiGroupInfo] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Logs failures at error level rather than verbose, and passes integer codes for both server
     * and transport failures.
     */
    private class PromoteAdminListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.PromoteOrDismissAdminResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.error("$LOG_TAG [addOrRemoveAdmin] failed, code:${resp.retCode}  msg:${resp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, resp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.error("$LOG_TAG [addOrRemoveAdmin] failed, code:$code  msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Passes retMsg for a server-side failure and msg for a transport failure, so the callback's
     * failure value is a string.
     */
    private class TransferGroupListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.TransferGroupResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [transferGroup] failed, code:${resp.retCode} msg:${resp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, resp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [transferGroup] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Success passes the full GetMemberDisabledChatStatusRsp; callers read the status from it, and
     * this listener does not read it.
     */
    private class GetDisabledChatStatusListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.GetMemberDisabledChatStatusRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [checkUserIsShutUpInGroup] onResponse code:${rsp.retCode}")
                    AppUtils.dispatchWhat(callback, 1, rsp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [checkGroupUrlCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * A server-side rejection is dispatched without a log line; only transport failures are logged
     * here.
     */
    private class UpdateMemberMuteListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.UpdateMemberDisabledChatRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    AppUtils.dispatchWhat(callback, 1, rsp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [updateMemberMuteState] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Failures pass strings, retMsg or msg, while the response goes through whole on success.
     */
    private class CreateGroupQrcodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.CreateGroupQrcodeResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [createGroupQRCode] [onResponse] failed code:${resp.retCode} msg:${resp.retMsg} ")
                    AppUtils.dispatchWhat(callback, 1, resp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [createGroupQRCode] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Logs both failure kinds at error level and passes integer codes.
     */
    private class UpdateGroupInfoListener constructor(private val callback: MessageCallback) : SendPacketListener {
        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.UpdateGroupInfoResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.error("$LOG_TAG [updateGroupInfo] code:${resp.retCode} msg:${resp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, resp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.error("$LOG_TAG [updateGroupInfo] code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * The two failure paths give different types: retCode is an integer while the transport msg is
     * a string, so callers must handle both.
     */
    private class RemoveGroupMemberListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.RemoveGroupMemResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [removeGroupMember] [onResponse] code:${resp.retCode} msg:${resp.retMsg} ")
                    AppUtils.dispatchWhat(callback, 1, resp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [removeGroupMember] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Success passes the GetGroupMemInfoListResp for the page the request asked for; failures pass
     * strings.
     */
    private class GetGroupMembersListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val resp = GroupC2S.GetGroupMemInfoListResp.parseFrom(packet.data)
                if (resp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, resp)
                } else {
                    FriendiumLog.verbose("$LOG_TAG [getGroupMembers] [onResponse] error code:${resp.retCode} msg:${resp.retMsg} ")
                    AppUtils.dispatchWhat(callback, 1, resp.retMsg)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.verbose("$LOG_TAG [getGroupMembers] [onFailed] code:$code msg:$msg ")
            AppUtils.dispatchWhat(callback, 1, msg)
        }
    }

    /**
     * Failures reach the callback as integer codes; the log lines hold the server's retMsg too.
     */
    private class UpdateGroupUrlCodeListener constructor(private val callback: MessageCallback) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            if (packet != null) {
                val rsp = GroupC2S.UpdateGroupUrlCodeRsp.parseFrom(packet.data)
                if (rsp.retCode == 0) {
                    AppUtils.dispatchWhat(callback, 0, rsp)
                } else {
                    FriendiumLog.error("$LOG_TAG [setGroupUrlCode] failed, 111 code:${rsp.retCode} msg:${rsp.retMsg}")
                    AppUtils.dispatchWhat(callback, 1, rsp.retCode)
                }
            }
        }

        override fun onFailed(code: Int, msg: String?) {
            FriendiumLog.error("$LOG_TAG [setGroupUrlCode] failed, 222 code:$code msg:$msg")
            AppUtils.dispatchWhat(callback, 1, code)
        }
    }

    /**
     * Both outcomes are logged at error level. The packet is unwrapped with !!.
     */
    private class SetLiveAnchorListener constructor(private val callback: MessageCallback?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.SetLiveGroupRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                FriendiumLog.error("$LOG_TAG [liveAddAnchor] request [onResponse] succ")
                AppUtils.dispatchWhat(callback, 0, rsp)
            } else {
                FriendiumLog.error("$LOG_TAG [liveAddAnchor] [onResponse] error code:${rsp.retCode}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            FriendiumLog.error("$LOG_TAG [liveAddAnchor] [onFailed] code:$errCode msg:$errMsg ")
            // The transport's errCode is logged but not passed on; the callback always gets -1 on
            // this path.
            AppUtils.dispatchWhat(callback, 1, -1)
        }
    }

    /**
     * Keeps the groupId so each reply can be matched to its group when several checks are running
     * at once.
     */
    private class GetLiveAnchorStatusListener constructor(private val groupId: Long, private val liveListener: LiveEventListener?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.GetLiveAnchorStatusRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                VoipLog.log("$LOG_TAG [liveCheckIsAnchor] [onResponse] groupId:$groupId isAnchor:${rsp.status}")
                // A status of 1 is reported as true and any other status as false; for status 0
                // the listener gets code 0 with false.
                liveListener?.onObject(groupId.toString(), 0, rsp.status == 1)
            } else {
                VoipLog.log("$LOG_TAG [liveCheckIsAnchor] [onResponse] groupId:$groupId error code:${rsp.retCode}")
                // The value type changes with the outcome: a Boolean on success, an empty string
                // on error, so the listener must check the code before casting.
                liveListener?.onObject(groupId.toString(), rsp.retCode, "")
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            FriendiumLog.error("$LOG_TAG [liveCheckIsAnchor] [onFailed] groupId:$groupId code:$errCode msg:$errMsg ")
            // A transport failure is reported as code -1 with an empty string and no message.
            liveListener?.onObject(groupId.toString(), -1, "")
        }
    }

    /**
     * Like the other live listeners it accepts a null callback and unwraps the packet with !!.
     */
    private class GetLiveAnchorListListener constructor(private val callback: MessageCallback?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.GetLiveAnchorListRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                // The success dispatch runs before the log line, so the anchor count is logged
                // after the callback is called.
                AppUtils.dispatchWhat(callback, 0, rsp)
                FriendiumLog.verbose("$LOG_TAG [liveGetAnchorList] list:${rsp.anchorsList.size}")
            } else {
                FriendiumLog.error("$LOG_TAG [liveGetAnchorList] [onResponse] error code:${rsp.retCode}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            FriendiumLog.error("$LOG_TAG [liveGetAnchorList] [onFailed] code:$errCode msg:$errMsg ")
            AppUtils.dispatchWhat(callback, 1, errCode)
        }
    }

    /**
     * Handles setLiveOpen replies; unlike SetLiveAnchorListener it passes the transport's errCode
     * through unchanged.
     */
    private class SetLiveGroupListener constructor(private val callback: MessageCallback?) : SendPacketListener {

        override fun onResponse(packet: PacketData?) {
            val rsp = GroupC2S.SetLiveGroupRsp.parseFrom(packet!!.data)
            if (rsp.retCode == 0) {
                AppUtils.dispatchWhat(callback, 0, rsp)
            } else {
                FriendiumLog.error("$LOG_TAG [liveSetOpen] [onResponse] error code:${rsp.retCode}")
                AppUtils.dispatchWhat(callback, 1, rsp.retCode)
            }
        }

        override fun onFailed(errCode: Int, errMsg: String?) {
            FriendiumLog.error("$LOG_TAG [liveSetOpen] [onFailed] code:$errCode msg:$errMsg ")
            AppUtils.dispatchWhat(callback, 1, errCode)
        }
    }
}
