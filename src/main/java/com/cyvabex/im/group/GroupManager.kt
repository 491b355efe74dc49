/*
 * Drives group-chat operations against the server and keeps the local group cache and database in
 * step with the replies. Each public method sends a request through GroupServerHelper with an
 * anonymous MessageCallback. On what 0 it converts protobuf replies with GroupUtil, writes
 * GroupCacheManager and GroupDbHelper, and then reports to the caller's callback; what 1 is mostly
 * forwarded unchanged. Several methods chain into each other: joinGroupBySelf and
 * upgradeGroupToSuper fall through to getGroupInfoFromServer, updateGroupInfoAndMembers follows it
 * with updateGroupMembersFromServer, and the batch and member fetches re-issue themselves until a
 * stop condition is met. The memberLimit field of GroupInfo carries the current user's privilege,
 * and -1 marks that the user is not, or no longer, in the group.
 */
package com.cyvabex.im.group

import android.os.Message
import android.text.TextUtils
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.chat.util.ChatStore
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupInfoExt
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.ids.GroupIdHolders.GroupInfoChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupMemberChangeEvent
import com.cyvabex.im.library.event.EventParams.CidEvent
import com.cyvabex.im.library.event.EventParams.ConversationIdEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.proto.GroupC2S
import com.cyvabex.im.util.AppUtils.dispatchMessage
import com.cyvabex.im.util.AppUtils.dispatchWhat
import com.cyvabex.im.util.HostResolver
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.StoragePaths
import com.cyvabex.im.util.ToastUtils
import java.util.concurrent.CopyOnWriteArrayList
import org.greenrobot.eventbus.EventBus

/**
 * 对群的相关操作进行封装
 * - 小群相关的操作
 */
object GroupManager {
    @JvmField val instance = this
    /**
     * Prefix put in front of every log line from this object.
     */
    private var tag = "[GroupManager]"

    /**
     * Asks the server, as the current user, to switch live mode for the group. On success the
     * cached GroupInfo, if present, gets its flag set to isOpen and is written back to the
     * database before code 0 is reported. A group missing from the cache still reports success,
     * only without a local update. Failure reports code 1 without the server's payload.
     */
    fun toggleGroupLive(groupId: Long, isOpen: Boolean, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [toggleGroupLive] groupId:$groupId isOpen:$isOpen")
        GroupServerHelper.setLiveOpen(groupId, AccountManager3.getInstance().uuid, isOpen, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
                        if (groupInfo != null) {
                            groupInfo.setFlagSet(isOpen)
                            GroupDbHelper.updateGroup(groupInfo)
                        }

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchWhat(callback, 1)
                    }
                }
            }
        })
    }

    /**
     * Fetches the group's live anchor list and reports code 0 with the anchors from
     * GetLiveAnchorListRsp. A success message whose obj is not that response type is reported as
     * failure code 1, so callers receive a list only with code 0.
     */
    fun getGroupAnchors(groupId: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [getGroupAnchors] groupId:$groupId")
        GroupServerHelper.getLiveAnchorList(groupId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        if (msg.obj is GroupC2S.GetLiveAnchorListRsp) {
                            var rsp = msg.obj as GroupC2S.GetLiveAnchorListRsp
                            dispatchWhat(callback, 0, rsp.anchorsList)
                        } else {
                            dispatchWhat(callback, 1)
                        }
                    }
                    1 -> {
                        dispatchWhat(callback, 1)
                    }
                }
            }
        })
    }

    /**
     * Adds or removes anchorId as a live anchor, depending on action. After success the cached
     * member's anchor flag becomes true exactly when action equals GroupConfig.stateDefault; any
     * other action clears it. Unlike toggleGroupLive, the failure branch forwards the server's obj
     * to the caller.
     */
    fun addLiveAnchor(groupId: Long, anchorId: Long, action: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [addLiveAnchor] groupId:$groupId anchorId:$anchorId action:$action")
        GroupServerHelper.addLiveAnchor(groupId, AccountManager3.getInstance().uuid, anchorId, action, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var member = GroupCacheManager.getMember(groupId, anchorId)
                        if (member != null) {
                            member.setAnchor(action == GroupConfig.stateDefault)
                            GroupDbHelper.updateGroupMemberInfo(member)
                        }

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchWhat(callback, 1, msg.obj)
                    }
                }
            }
        })
    }

    /**
     * Creates a group from the selected users. The server reply is converted to GroupInfo and
     * given local defaults (memberLimit 4, not muted) and a name built from the user list. It is
     * then inserted into the database and the cache, so the code 0 payload the caller receives is
     * already persisted.
     */
    fun createGroup(list: List<UserCache>?, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [createGroup]")
        // A null list or one with fewer than two users returns immediately and the callback is
        // never called, so callers must not wait on it in that case.
        if (list == null || list.size < 2) {
            FriendiumLog.verbose("$tag [createGroup] failed, users is null or usersize <= 2, ${list?.size}")
            return
        }

        GroupServerHelper.createGroup(list, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // The success obj is cast to CreateGroupResp without a type check, so the
                        // helper must deliver that type with code 0.
                        var rsp = msg.obj as GroupC2S.CreateGroupResp
                        var groupProto = rsp.groupInfo
                        var group = GroupUtil.toGroupInfo(groupProto)
                        group.memberLimit = 4
                        group.isMuted = false
                        // build group name from user cache list
                        var groupName = buildGroupNameFromUsers(list)
                        group.groupName = groupName
                        GroupDbHelper.insertGroup(group)
                        GroupCacheManager.putGroupInfo(group)
                        FriendiumLog.verbose("$tag [createGroup] groupName:${group.groupName}")

                        dispatchWhat(callback, 0, group)
                    }
                    1 -> {
                        FriendiumLog.error("$tag [createGroup] failed, error:${msg.obj}")

                        // The failure obj is cast to Int, so the helper must deliver an error code
                        // there. Code 30005 selects the member-full toast and any other code the
                        // generic failure toast; the original message is then forwarded unchanged.
                        var errorCode = msg.obj as Int
                        if(errorCode == 30005) {
                            ToastUtils.showShortToast(R.string.muc_setting_member_is_full)
                        } else {
                            ToastUtils.showShortToast(R.string.handle_failure)
                        }

                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Checks the current user's standing in a cached group. If the group is not cached, the method
     * returns without calling the callback. A memberLimit of -1 triggers a full reload through
     * getGroupInfoFromServer, and a muted flag is rechecked with the server; otherwise the cached
     * info is reported at once.
     */
    fun checkCurrentUserStateInGroupInfo(groupId: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [checkCurrentUserStateInGroupInfo] groupId:$groupId")
        val groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
        if (groupInfo == null) return

        FriendiumLog.verbose("$tag [checkCurrentUserStateInGroupInfo] currentUserRole:${groupInfo.memberLimit} isCurrentUserShutUp:${groupInfo.isMuted}")
        // 如果当前用户已离开该群
        if (groupInfo.memberLimit == -1) {
            getGroupInfoFromServer(groupId, callback)
        } else if (groupInfo.isMuted) {
            GroupServerHelper.checkUserIsShutUpInGroup(AccountManager3.getInstance().uuid, groupId, object : MessageCallback {
                override fun callBack(msg: Message) {
                    // Only a successful reply of the expected type updates isMuted. On any failure
                    // the old value stays, and the callback still receives code 0 with the
                    // groupInfo, so this path never reports failure.
                    if (msg.what == 0 && msg.obj is GroupC2S.GetMemberDisabledChatStatusRsp) {
                        var rsp = msg.obj as GroupC2S.GetMemberDisabledChatStatusRsp
                        var isMutedFromServer = rsp.status
                        groupInfo.isMuted = isMutedFromServer
                        // The row is rewritten only when the server says the user is no longer
                        // muted; a still-muted result changes nothing in the database.
                        if (!groupInfo.isMuted) {
                            GroupDbHelper.insertGroup(groupInfo)
                        }
                    }

                    dispatchWhat(callback, 0, groupInfo)
                }
            })
        } else {
            dispatchWhat(callback, 0, groupInfo)
        }
    }

    /**
     * Starts the batched fetch with a first window of at most 50 ids. A null list returns without
     * notifying the callback. An empty list still sends one request with an empty sub-list, and
     * that zero-size batch ends with code 0.
     */
    fun getMultiGroupInfos(groupids: List<Long>?, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [getMultiGroupInfos] groupids:${groupids?.size}")
        if (groupids == null) {
            return
        }
        var size = groupids.size
        var maxCount = 50
        var end = if (size <= maxCount) size else maxCount
        fetchMultiGroupInfos(groupids, 0, end, callback)
    }

    /**
     * 从服务器获取多个群的详细信息以及群成员信息
     * 每次请求 50 个群, 上一批返回后再请求下一批
     */
    private fun fetchMultiGroupInfos(groupids: List<Long>,
                                     startIndex: Int,
                                     endIndex: Int,
                                     callback: MessageCallback) {
        FriendiumLog.verbose("$tag [getMultiGroupInfos] size:${groupids.size} startIndex:$startIndex  endIndex:$endIndex")
        // A zero uuid fails the batch with code 1 before any request is made. The check repeats on
        // every batch, so a chain stops at the first batch where the uuid is 0.
        if (AccountManager3.getInstance().uuid == 0L) {
            FriendiumLog.error("$tag [getMultiGroupInfos] uid is 0...")
            dispatchWhat(callback, 1)
            return
        }
        // Each request sends subList(startIndex, endIndex), which is a view onto the caller's
        // list, so that list must not change while batches are in flight.
        GroupServerHelper.getMultiGroupInfo(AccountManager3.getInstance().uuid, groupids.subList(startIndex, endIndex), true, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.GetMultiGroupInfoRsp
                        // 将 群信息 以及 成员信息 写入缓存以及数据库
                        var infos = rsp.infosList
                        handleMultiGroupInfoResult(infos)

                        // A batch shorter than 50 must be the last one, so success is reported.
                        // Example with 120 ids: the windows are [0,50), [50,100) and [100,120),
                        // and the third holds 20 entries, which ends the loop. With exactly 100
                        // ids a third request is sent for the empty window [100,100), and its size
                        // of 0 ends the loop.
                        if (endIndex - startIndex < 50) {
                            dispatchWhat(callback, 0)
                        } else {
                            var nextStart = endIndex
                            // nextEnd is clamped to the list size, so subList never runs past the
                            // end.
                            var nextEnd = if (groupids.size <= nextStart + 50) groupids.size else nextStart + 50
                            fetchMultiGroupInfos(groupids, nextStart, nextEnd, callback)
                        }
                    }
                    // A failed batch stops the chain. Batches already handled stay in the cache
                    // and database, and the caller only sees code 1.
                    1 -> {
                        dispatchWhat(callback, 1)
                    }
                }
            }
        })
    }

    /**
     * 处理获取多群信息的请求返回结果
     * @param infos 获取多群信息返回的结果
     */
    private fun handleMultiGroupInfoResult(infos: List<GroupC2S.MemberGroupInfo>) {
        // Converts each MemberGroupInfo into a GroupInfo with its members. Every group and member
        // is cached as it is built. Each group's members are written to the database per group,
        // and all groups are written in one addGroups call at the end.
        FriendiumLog.verbose("$tag [handleMultiGroupInfoResult] size:${infos.size}")
        if (infos == null) {
            return
        }

        var groupLists = mutableListOf<GroupInfo>()
        for (groupResult in infos) {
            var groupInfo = groupResult.info
            var newGroupInfo = GroupUtil.toGroupInfo(groupInfo)
            // The user's privilege is stored in memberLimit. Privileges 1 and 51 are both mapped
            // to -1, the same marker that handleMemberRemoved sets when the current user leaves.
            newGroupInfo.memberLimit = groupResult.privilege
            if (newGroupInfo.memberLimit == 1 || newGroupInfo.memberLimit == 51) {
                newGroupInfo.memberLimit = -1
            }
            groupLists.add(newGroupInfo)
            GroupCacheManager.putGroupInfo(newGroupInfo)
            // build member list
            var members = arrayListOf<GroupMember>()
            var membersList = groupResult.membersList
            if (membersList != null) {
                var newMembersList = mutableListOf<GroupMember>()
                for (member in membersList) {
                    var memberInfo = GroupUtil.protoToMember(member, groupResult.gid)
                    GroupCacheManager.putMember(memberInfo)
                    members.add(memberInfo)
                    newMembersList.add(memberInfo)
                }
                GroupDbHelper.addGroupMembers(newMembersList)

                // An unnamed group gets a name built from its members' sortKey values. This
                // happens before addGroups, so the generated name is persisted. A null member list
                // leaves the name empty and attaches an empty members list.
                if(newGroupInfo.groupName.isEmpty()) {
                    var groupName = buildGroupNameFromMembers(newMembersList)
                    newGroupInfo.groupName = groupName
                }
            }
            newGroupInfo.members = members
        }
        GroupDbHelper.addGroups(groupLists)
    }

    /**
     * Loads one group with its members and reports the converted GroupInfo.
     * handleGroupInfoFromServer also writes the cache and database. A nonzero retCode inside a
     * successful reply yields code 0 with a null payload, so callers must handle null.
     */
    fun getGroupInfoFromServer(groupid: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [getGroupInfoFromServer] groupid:$groupid")
        GroupServerHelper.getGroupInfo(AccountManager3.getInstance().uuid, groupid, 1, object : MessageCallback {
            override fun callBack(msg: Message) {
                // After logout the reply is dropped and the callback is never invoked, whatever
                // the reply's outcome.
                if (!AccountManager3.getInstance().isLoggedIn) return
                when (msg.what) {
                    0 -> {
                        // The previous cache entry is read before handleGroupInfoFromServer
                        // replaces it, so the comparison below sees old values against new ones.
                        var group = GroupCacheManager.getCachedGroupInfo(groupid)
                        var rsp = msg.obj as GroupC2S.GetGroupInfoResp
                        var groupInfo = handleGroupInfoFromServer(groupid, rsp)
                        VoipLog.log("$tag [getGroupInfoFromServer] groupId:${groupInfo?.groupId} ownerId:${groupInfo?.ownerId} groupType:${groupInfo?.groupType} memberCnt:${groupInfo?.memberCount}")
                        dispatchWhat(callback, 0, groupInfo)
                        // GroupInfoChangeEvent is posted only when there was no earlier cache
                        // entry or when the member count or name changed. It is posted after the
                        // callback has run.
                        if (groupInfo != null && (group == null || group.memberCount != groupInfo.memberCount
                                || group.groupName != groupInfo.groupName))
                            EventBus.getDefault().post(GroupInfoChangeEvent(groupid))
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Blocking-style variant that shares handleGroupInfoFromServer, so it has the same cache and
     * database side effects. A null result means either no response or a nonzero retCode.
     */
    fun getGroupInfoFromServerSync(groupid: Long) : GroupInfo? {
        FriendiumLog.verbose("$tag [getGroupInfoFromServerSync] groupId:$groupid")

        var rsp = GroupServerHelper.getGroupInfoSync(AccountManager3.getInstance().uuid, groupid, 1)
        if(rsp != null) {
            return handleGroupInfoFromServer(groupid, rsp)
        }
        return null
    }

    /**
     * 处理获取服务器返回的 GroupInfo 数据
     */
    private fun handleGroupInfoFromServer(groupid: Long, rsp: GroupC2S.GetGroupInfoResp) : GroupInfo? {
        // A nonzero retCode returns null before any cache or database write.
        if (rsp.retCode != 0) {
            FriendiumLog.verbose("$tag [handleGroupInfoFromServer] failed, code:${rsp.retCode} msg:${rsp.retMsg}")
            return null
        }

        FriendiumLog.verbose("$tag [handleGroupInfoFromServer] last update time:${rsp.groupInfo.lastUpdateTime} current role:${rsp.privilege}")
        var group = rsp.groupInfo

        var groupInfo = GroupUtil.toGroupInfo(group)
        groupInfo.memberLimit = rsp.privilege
        // Same privilege mapping as in handleMultiGroupInfoResult: 1 and 51 become -1, and any
        // other value is stored as is.
        if (rsp.privilege == 1 || rsp.privilege == 51) {
            groupInfo.memberLimit = -1
        }
        // The current user's member entry is read before the loop below refreshes the member
        // cache, so isMuted comes from the previously cached member. With no cached member, the
        // value set by GroupUtil.toGroupInfo stays.
        var currentUserMember = GroupCacheManager.getMember(groupid, AccountManager3.getInstance().uuid)
        if (currentUserMember != null) {
            groupInfo.isMuted = currentUserMember.isSilenced
        }
        var members = arrayListOf<GroupMember>()
        var membersList = rsp.membersList
        if (membersList != null) {
            var newMembersList = mutableListOf<GroupMember>()
            for (member in membersList) {
                var fromServer = GroupUtil.protoToMember(member, groupid)
                var fromCache = GroupCacheManager.getMember(groupid, member.memberId)
                // For a member that is already cached, its isAnchor value overrides the converted
                // one, so anchor state set through addLiveAnchor survives a reload. Members not
                // yet cached keep the value from protoToMember.
                if (fromCache != null)
                    fromServer.isAnchor = fromCache.isAnchor
                GroupCacheManager.putMember(fromServer)
                members.add(fromServer)
                newMembersList.add(fromServer)
            }
            GroupDbHelper.addGroupMembers(newMembersList)
            var groupName = groupInfo.groupName
            if (groupName.isEmpty()) {
                groupName = buildGroupNameFromMembers(newMembersList)
                groupInfo.groupName = groupName
            }
        }

        groupInfo.members = members

        // The avatarsList strings are copied into a new memberIds list; an empty reply list yields
        // an empty memberIds.
        var memberIds = arrayListOf<String>()
        for (v in rsp.avatarsList) {
            memberIds.add(v)
        }

        groupInfo.memberIds = memberIds

        // When a previous entry exists, its ext.closeTime is carried over (0 if it had no ext), so
        // a value set by refreshGroupExt survives the reload. Its name also fills in a name that
        // is still empty at this point.
        var exist = GroupCacheManager.getGroupInfo(groupid)
        if (exist != null) {
            groupInfo.ext!!.closeTime = exist.ext?.closeTime ?: 0L
            if(TextUtils.isEmpty(groupInfo.groupName)) {
                groupInfo.groupName = exist.groupName
            }
        }

        // The merged object goes to both the database and the cache before it is returned.
        GroupDbHelper.insertGroup(groupInfo)
        GroupCacheManager.putGroupInfo(groupInfo)

        return groupInfo
    }

    /**
     * Joins the sortKey of every member except the current user with commas and drops the trailing
     * comma. For members self, b and c with sortKeys "b" and "c", the result is "b,c". With no
     * other member it returns an empty string.
     */
    private fun buildGroupNameFromMembers(members: List<GroupMember>): String {
        FriendiumLog.verbose("$tag [buildGroupName] size:${members.size}")
        val sb = StringBuilder()

        for (member in members) {
            if (member.userId == null || member.userId != AccountManager3.getInstance().uuid) {
                sb.append(member.sortKey).append(",")
            }
        }

        if (sb.isEmpty())
            return ""
        else
            return sb.toString().substring(0, sb.toString().length - 1)
    }

    /**
     * Joins displayName values with commas, skipping the current user. The counter is incremented
     * before the self check, so only the first four list entries are examined, self included. For
     * [self, u1, u2, u3, u4] the name is "u1,u2,u3".
     */
    private fun buildGroupNameFromUsers(users: List<UserCache>): String {
        val sb = StringBuilder()

        var count = 0
        for (user in users) {
            if(++count > 4) break;
            if (user.uuid == AccountManager3.getInstance().uuid) {
                continue
            }
            sb.append(user.displayName).append(",")
        }

        if (sb.isEmpty())
            return ""
        else
            return sb.toString().substring(0, sb.toString().length - 1)
    }

    /**
     * Reads members from the local database only, passing 0 and needShutupUser through; no server
     * request is made.
     */
    fun getGroupMembers(groupid: Long, needShutupUser: Int): List<GroupMember>? {
        return GroupDbHelper.getGroupMembers(groupid, 0, needShutupUser)
    }

    /**
     * Kicks the listed users as the current user. On success only the database rows are deleted,
     * since this method does not touch the member cache or the member count. The caller then gets
     * code 0 with no payload.
     */
    fun removeGroupMembers(groupid: Long, userIds: List<Long>, callback: MessageCallback) {
        GroupServerHelper.removeGroupMember(userIds, AccountManager3.getInstance().uuid, groupid, GroupConfig.removeTypeKick, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$tag [removeGroupMembers] succ")
                        GroupDbHelper.deleteGroupMembers(groupid, userIds)

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Single-user wrapper around removeGroupMembers.
     */
    fun removeGroupMember(groupid: Long, userid: Long, callback: MessageCallback) {
        var userids = mutableListOf<Long>()
        userids.add(userid)
        removeGroupMembers(groupid, userids, callback)
    }

    //群主转让
    fun transGroupOwner(groupid: Long, uid: Long, callback: MessageCallback) {
        // Transfers ownership to uid. On success the current user's cached member gets role 2 and
        // the new owner gets role 4, and the cached group gets ownerId uid and memberLimit 2; each
        // is written to the database. The caller receives the original message for both success
        // and failure, except after logout, when nothing is reported.
        FriendiumLog.verbose("$tag [transGroupOwner] groupId:$groupid toId:$uid ")
        GroupServerHelper.transferGroup(groupid, AccountManager3.getInstance().uuid, uid, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$tag [transGroupOwner] succ")
                        var cachedMember = GroupCacheManager.getMember(groupid,  AccountManager3.getInstance().uuid)
                        cachedMember?.setRole(2)
                        GroupDbHelper.updateGroupMemberInfo(cachedMember)

                        cachedMember = GroupCacheManager.getMember(groupid, uid)
                        cachedMember?.setRole(4)
                        GroupDbHelper.updateGroupMemberInfo(cachedMember)

                        var cachedInfo = GroupCacheManager.getGroupInfo(groupid)
                        cachedInfo?.ownerId = uid
                        cachedInfo?.memberLimit = 2
                        GroupDbHelper.updateGroup(cachedInfo)
                    }
                }
                dispatchMessage(callback, msg)
            }
        })
    }

    /**
     * Removes the current user with the quit type. Success runs the same local cleanup as any
     * removal through handleMemberRemoved. It then deletes the group's conversation and messages
     * from ChatStore and posts CidEvent before reporting code 0.
     */
    fun leaveGroup(groupid: Long, callback: MessageCallback?) {
        var userids = mutableListOf<Long>()
        userids.add(AccountManager3.getInstance().uuid)
        GroupServerHelper.removeGroupMember(userids, AccountManager3.getInstance().uuid, groupid, GroupConfig.removeTypeQuit, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        handleMemberRemoved(groupid, AccountManager3.getInstance().uuid)

                        // Both ChatStore calls use conversation type 1 with the group id, and they
                        // run only after the server has confirmed the quit.
                        ChatStore.getInstance().deleteConversation(1, groupid)
                        ChatStore.getInstance().deleteMessages(1, groupid)
                        EventBus.getDefault().post(CidEvent(groupid))
                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Applies a removal locally by deleting the member's database row. When the removed user is
     * the current user, the cached group's memberLimit is set to -1 and saved, and
     * checkCurrentUserStateInGroupInfo later treats that as a reason to reload from the server.
     * The member cache is not changed here.
     */
    fun handleMemberRemoved(groupid: Long, userid: Long) {
        GroupDbHelper.deleteGroupMember(groupid, userid)
        if (userid == AccountManager3.getInstance().uuid) {

            var cachedGroupInfo = GroupCacheManager.getGroupInfo(groupid)
            if (cachedGroupInfo != null) {
                cachedGroupInfo.memberLimit = -1
                GroupDbHelper.updateGroup(cachedGroupInfo)
            }
        }
    }

    /**
     * Passes the caller's callback straight to the server helper, so no local state changes and
     * the reply reaches the caller as delivered.
     */
    fun reportGroup(groupid: Long, type: Int, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [reportGroup] groupId:$groupid type:$type")
        GroupServerHelper.reportGroup(AccountManager3.getInstance().uuid, groupid, type, callback)
    }

    /**
     * Single-user wrapper around addOrRemoveAdmins.
     */
    fun addOrRemoveAdmin(groupid: Long, uid: Long, event: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [addOrRemoveAdmin] groupId:$groupid uid:$uid event:$event")
        var userids = mutableListOf<Long>()
        userids.add(uid)
        addOrRemoveAdmins(groupid, userids, event, callback)
    }

    /**
     * 增加或删除 管理员
     * @param groupid 群id
     * @param userIds 成员列表
     * @param event 添加或删除
     * @param callback
     */
    fun addOrRemoveAdmins(groupid: Long, userIds: List<Long>, event: Int, callback: MessageCallback) {
        // Grants or revokes admin for each listed user. On success every cached member gets role 3
        // when event equals GroupConfig.stateActive and role 2 otherwise, and is saved; failures
        // are only logged. The original message is forwarded in both cases, except after logout,
        // when nothing is reported.
        FriendiumLog.verbose("$tag [addOrRemoveAdmins] groupId:$groupid event:$event")
        GroupServerHelper.addOrRemoveAdmin(groupid, AccountManager3.getInstance().uuid, userIds, event, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        userIds.forEach {
                            var member = GroupCacheManager.getMember(groupid, it)
                            member?.setRole(if (event == GroupConfig.stateActive) 3 else 2)
                            GroupDbHelper.updateGroupMemberInfo(member)
                        }
                    }
                    1 -> {
                        FriendiumLog.error("$tag [addOrRemoveAdmins] failed, msg:${msg.obj}")
                    }
                }
                dispatchMessage(callback, msg)
            }
        })
    }

    /**
     * Joins as the current user. On success the caller's callback is handed to
     * getGroupInfoFromServer, so the caller finally receives the loaded GroupInfo, or its failure,
     * instead of the join reply.
     */
    fun joinGroupBySelf(groupid: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$tag [joinGroupBySelf] groupId:$groupid")
        GroupServerHelper.joinGroupBySelf(AccountManager3.getInstance().uuid, groupid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        getGroupInfoFromServer(groupid, callback)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * 被群邀请进群
     * @param groupid 群id
     * @param members 被邀请的成员列表
     */
    fun joinGroupByInvite(uid: Long, groupid: Long, members: MutableList<GroupMember>, callback: MessageCallback) {
        // An empty invite list fails at once with code 1 and a text reason, and no request is
        // sent.
        FriendiumLog.verbose("$tag [joinGroupByInvite] uid:$uid groupId:$groupid inviteUids:$members")
        if (members.size == 0) {
            FriendiumLog.verbose("$tag [joinGroupByInvite] there is no invited users...")
            dispatchWhat(callback, 1, "has no invited users...")
            return
        }

        var userids = mutableListOf<Long>()
        for (member in members) {
            userids.add(member.userId)
        }

        GroupServerHelper.joinGroupByInviter(uid, groupid, userids, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return
                when (msg.what) {
                    0 -> {
                        var msgObj = msg.obj as GroupC2S.JoinGroupByInviterRsp
                        FriendiumLog.verbose("$tag block inviteUids:${msgObj.uidsList}")
                        var blockUids = msgObj.uidsList
                        // Users named in the reply's uids list are removed from the caller's own
                        // members list, so after success the passed list holds only the accepted
                        // members. Example: inviting A, B and C with B in the reply leaves [A, C],
                        // and 2 is passed to updateGroupMembersCntByAddOrDelete.
                        if (blockUids != null) {
                            var needRemoveUserList = mutableListOf<GroupMember>()
                            for (member in members) {
                                if (blockUids.contains(member.userId)) {
                                    needRemoveUserList.add(member)
                                }
                            }
                            // 移除黑名单用户列表中的用户
                            members.removeAll(needRemoveUserList)
                        }
                        GroupDbHelper.addGroupMembers(members)


                        GroupCacheManager.putMembers(members)

                        GroupDbHelper.updateGroupMembersCntByAddOrDelete(groupid, members.size)


                        // The code 0 payload is the same list object, now filtered, that the
                        // caller passed in.
                        dispatchWhat(callback, 0, members)
                    }
                    1 -> {
                        FriendiumLog.error("$tag [joinGroupByInvite] failed, error:${msg.obj}")
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Requests a QR code string for the group and reports it with code 0; nothing is cached or
     * saved.
     */
    fun createGroupQrCode(groupid: Long, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [createGroupQrCode] groupId:$groupid")
        GroupServerHelper.createGroupQrcode(AccountManager3.getInstance().uuid, groupid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.CreateGroupQrcodeResp
                        FriendiumLog.verbose("$tag qrcode:${rsp.qrcode}")
                        dispatchWhat(callback, 0, rsp.qrcode)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Verifies a scanned code. A valid code yields a GroupInfo built from the reply, with
     * memberLimit -1 when the current user is not a member and avatars copied into memberIds. That
     * GroupInfo is cached but not written to the database. A successful reply whose status is
     * false is reported as code 1 with a text reason.
     */
    fun checkGroupQrCode(qrCode: String, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [checkGroupQrCode] qrCode:$qrCode")
        GroupServerHelper.checkGroupQrcode(AccountManager3.getInstance().uuid, qrCode, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.VerifyGroupQrcodeRsp
                        if (rsp.status) {
                            var group = rsp.groupInfo
                            var groupInfoOfServer = GroupUtil.toGroupInfo(group)

                            if (!rsp.isMember) {
                                groupInfoOfServer.memberLimit = -1
                            }

                            var memberIds = arrayListOf<String>()
                            for (v in rsp.avatarsList) {
                                memberIds.add(v)
                            }
                            groupInfoOfServer.memberIds = memberIds

                            GroupCacheManager.putGroupInfo(groupInfoOfServer)
                            dispatchWhat(callback, 0, groupInfoOfServer)
                        } else {
                            dispatchWhat(callback, 1, "qrCode is not available")
                        }
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Pass-through: the server reply goes to the caller unchanged and no local state is touched.
     */
    fun joinGroupByQrCode(groupid: Long, qrCode: String, callback: MessageCallback) {
        GroupServerHelper.joinGroupByQrcode(groupid, qrCode, callback)
    }

    /**
     * Fetches the group's link and reports rsp.url with code 0. As a side effect it replaces
     * StoragePaths.pendingPaths with a CopyOnWriteArrayList copy of minorUrlsList when that list
     * is non-null. It also sets StoragePaths.cacheEnabled to the negation of isInitialized, which
     * is state shared outside any GroupInfo.
     */
    fun getGroupUrlCode(groupid: Long, callback: MessageCallback) {
        GroupServerHelper.getGroupUrlCode(AccountManager3.getInstance().uuid, groupid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.GetGroupUrlCodeRsp
                        var pendingPaths = rsp.minorUrlsList
                        pendingPaths?.let { StoragePaths.pendingPaths = CopyOnWriteArrayList(pendingPaths) }
                        StoragePaths.cacheEnabled = !rsp.isInitialized
                        dispatchWhat(callback, 0, rsp.url)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Sets a custom group link code. Without network it fails immediately with code 1 and a toast,
     * and no request is sent. On success url plus groupCode go through setCustomName, url goes
     * into ext.groupName and groupCode into ext.groupNotice, and the group is saved to the
     * database and cache. The reply is forwarded in all cases except after logout.
     */
    fun updateGroupLink(groupInfo: GroupInfo, link: String, callback: MessageCallback) {
        if (!HostResolver.isOnline()) {
            dispatchWhat(callback, 1, "no network")
            ToastUtils.showShortToast(R.string.search_fri_failed_network)
            return
        }
        GroupServerHelper.setGroupUrlCode(AccountManager3.getInstance().uuid, groupInfo.groupId, link, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$tag editLink succ...")
                        var rsp = msg.obj as GroupC2S.UpdateGroupUrlCodeRsp
                        groupInfo.setCustomName(rsp.url + rsp.groupCode)

                        groupInfo.ext.groupName = rsp.url
                        groupInfo.ext.groupNotice = rsp.groupCode
                        GroupDbHelper.updateGroup(groupInfo)
                        GroupCacheManager.putGroupInfo(groupInfo)
                    }
                    1 -> {
                        FriendiumLog.error("$tag editLink failed, msg:${msg.obj}")
                    }
                }
                dispatchMessage(callback, msg)
            }
        })
    }

    /**
     * Same flow as checkGroupQrCode for a link code. A valid code produces a cached but not
     * persisted GroupInfo, with memberLimit -1 for non-members. An invalid code reports code 1
     * with a text reason.
     */
    fun checkGroupUrlCode(groupCode: String, callback: MessageCallback) {
        GroupServerHelper.checkGroupUrlCode(AccountManager3.getInstance().uuid, groupCode, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.VerifyGroupCodeRsp
                        if (rsp.status) {
                            var group = rsp.groupInfo
                            var groupInfoOfServer = GroupUtil.toGroupInfo(group)

                            if (!rsp.isMember) {
                                groupInfoOfServer.memberLimit = -1
                            }

                            var memberIds = arrayListOf<String>()
                            for (v in rsp.avatarsList) {
                                memberIds.add(v)
                            }
                            groupInfoOfServer.memberIds = memberIds

                            GroupCacheManager.putGroupInfo(groupInfoOfServer)
                            dispatchWhat(callback, 0, groupInfoOfServer)
                        } else {
                            dispatchWhat(callback, 1, "group url code is not available")
                        }
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Blocking-style form of checkGroupUrlCode that returns the cached GroupInfo for a valid code.
     * It returns null both when there is no response and when the code is invalid, so callers
     * cannot tell these two cases apart.
     */
    fun checkGroupLinkSync(groupCode: String) : GroupInfo? {
        FriendiumLog.verbose("$tag [checkGroupLinkSync] groupCode:$groupCode")
        var rsp = GroupServerHelper.checkGroupUrlCodeSync(AccountManager3.getInstance().uuid, groupCode)
        if(rsp != null) {
            // The cast throws if the helper returns anything other than VerifyGroupCodeRsp.
            var rsp = rsp as GroupC2S.VerifyGroupCodeRsp
            if (rsp.status) {
                var group = rsp.groupInfo
                var groupInfoOfServer = GroupUtil.toGroupInfo(group)

                if (!rsp.isMember) {
                    groupInfoOfServer.memberLimit = -1
                }

                var memberIds = arrayListOf<String>()
                for (v in rsp.avatarsList) {
                    memberIds.add(v)
                }
                groupInfoOfServer.memberIds = memberIds

                GroupCacheManager.putGroupInfo(groupInfoOfServer)
                return groupInfoOfServer
            } else {
                FriendiumLog.verbose("$tag group status is not available")
            }
        }
        return null
    }

    /**
     * Pass-through to joinGroupByGroupCode; no local state changes here.
     */
    fun verifyGroupCodeForGroup(groupId: Long, groupCode: String, callback: MessageCallback) {
        GroupServerHelper.joinGroupByGroupCode(groupId, groupCode, callback)
    }


    /**
     * 获取单个群信息以及群成员信息 并更新本地数据库和缓存
     * @param groupid 群id
     */
    fun updateGroupInfoAndMembers(groupid: Long) {
        // Refreshes one group in two steps: getGroupInfoFromServer, then
        // updateGroupMembersFromServer with no callback, run only if a GroupInfo came back.
        // ConversationIdEvent is posted on any code 0 reply, even one with a null payload.
        // Failures are ignored and nothing is reported.
        FriendiumLog.verbose("$tag [updateGroupInfoAndMembers] groupId:$groupid")
        var groupInfo : GroupInfo? = null
        getGroupInfoFromServer(groupid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(ConversationIdEvent(groupid))
                        var resp = msg.obj
                        if (resp != null && resp is GroupInfo) {
                            groupInfo = resp
                            updateGroupMembersFromServer(groupInfo!!, null)
                        }
                    }
                }
            }
        })
    }

    /**
     * 更新群成员数据
     * @param groupid 群id
     * @param callback
     */
    fun updateGroupMembers(groupid: Long, callback: MessageCallback?) {
        // Gets the GroupInfo through GroupCacheManager.fetchGroupInfo first, because
        // updateGroupMembersFromServer needs a full GroupInfo, and then passes the caller's
        // callback along. A failed lookup is forwarded as is.
        FriendiumLog.verbose("$tag [updateGroupMembers] groupId:$groupid")
        GroupCacheManager.fetchGroupInfo(groupid, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // The cast assumes fetchGroupInfo delivers a non-null GroupInfo with code
                        // 0.
                        var groupInfo = msg.obj as GroupInfo
                        updateGroupMembersFromServer(groupInfo, callback)
                    }
                    1 -> {
                        FriendiumLog.verbose("$tag getGroupInfo failed, msg:${msg.obj}")
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * 从服务器拉取当前 group 的成员数据并更新
     */
    fun updateGroupMembersFromServer(groupInfo: GroupInfo, callback: MessageCallback?) {
        // Pages through member updates. Each page converts and caches members, saves them to the
        // database, stores a nonzero lastUpdateTime as the group's updateTime, and posts
        // GroupMemberChangeEvent if the page is non-empty. A nonzero lastUpdateTime triggers
        // another request with the same GroupInfo, so the callback fires only once, with code 0
        // and the group, on the page whose lastUpdateTime is 0.
        FriendiumLog.verbose("$tag [updateGroupMembers] groupInfo.groupId:${groupInfo.groupId} memberCnt:${groupInfo.memberCount}")
        GroupServerHelper.getGroupMembers(groupInfo, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        var rsp = msg.obj as GroupC2S.GetGroupMemInfoListResp
                        FriendiumLog.verbose("$tag [updateGroupMembers] succ, get list size:${rsp.memberInfoListList.size}  lastupdateTime:${rsp.lastUpdateTime}")
                        // Because updateTime is written before the recursive call, the next
                        // request is made with a GroupInfo that already carries this page's
                        // timestamp.
                        if (rsp.lastUpdateTime != 0L) {
                            // 更新最后群更新时间
                            groupInfo.updateTime = rsp.lastUpdateTime
                            GroupDbHelper.updateGroup(groupInfo)
                            GroupCacheManager.putGroupInfo(groupInfo)
                        }

                        if (rsp.memberInfoListList != null) {
                            var members = mutableListOf<GroupMember>()
                            for (memberProto: GroupC2S.GroupMemBaseInfo in rsp.memberInfoListList) {
                                var member = GroupUtil.protoToMember(memberProto, groupInfo.groupId)
                                GroupCacheManager.putMember(member)
                                members.add(member)
                            }

                            FriendiumLog.verbose("$tag [updateGroupMembers] insert to db size:${members.size}")
                            GroupDbHelper.addGroupMembers(members)
                        }

                        // The event fires once per non-empty page, so listeners may receive
                        // several events during one refresh.
                        if (rsp.memberInfoListList.size > 0)
                            EventBus.getDefault().post(GroupMemberChangeEvent(groupInfo.groupId))

                        // lastUpdateTime 不为 0 时继续拉取
                        if (rsp.lastUpdateTime != 0L)
                            updateGroupMembersFromServer(groupInfo, callback)
                        else
                            dispatchWhat(callback, 0, groupInfo)
                    }
                    // A failure partway through stops paging; pages already received stay in the
                    // cache and database.
                    1 -> {
                        FriendiumLog.error("$tag [updateGroupMembers] failed, msg:${msg.obj}")
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * 当好友信息更新时, 对群成员数据中的好友信息进行更新
     */
    fun updateBuddyInfoInGroups(friend: UserBuddy?) {
        // Copies a friend's names into that user's member rows across all groups: firstName
        // becomes the nick name and lastName the alias. Each member is re-cached, and all rows are
        // saved in one call. A null friend or a null list does nothing.
        if(friend != null) {
            var list = GroupDbHelper.getAssignMembersInAllGroup(friend.uuid)
            if(list != null) {
                for(groupMember in list) {
                    groupMember.setNickName(friend.firstName)
                    groupMember.setAlias(friend.lastName)
                    GroupCacheManager.putMember(groupMember)
                }
                GroupDbHelper.updateGroupMemberInfos(list)
            }
        }
    }

    /**
     * 群升级
     */
    fun upgradeGroupToSuper(groupInfo: GroupInfo, callback: MessageCallback) {
        // Sends an update that carries only the groupId, with field type 5. On success it reloads
        // the group through getGroupInfoFromServer with the caller's callback, so the caller
        // receives the refreshed GroupInfo rather than the update reply.
        FriendiumLog.verbose("$tag [upgradeGroupToSuper]")
        var builder = GroupC2S.GroupBaseInfo.newBuilder()
        builder.groupId = groupInfo.groupId

        GroupServerHelper.updateGroupInfo(AccountManager3.getInstance().uuid, builder.build(), 5, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        getGroupInfoFromServer(groupInfo.groupId, callback)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * 刷新群扩展信息中的时间并写入数据库
     */
    fun refreshGroupExt(groupId: Long) {
        // Works locally only: copies ext.updateTime into ext.closeTime and saves the group, and
        // does nothing when the group is not cached or has no ext. updateGroupField sets
        // ext.updateTime from the announcement timestamp, and handleGroupInfoFromServer carries
        // closeTime across reloads.
        FriendiumLog.verbose("$tag ")

        var groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
        if (groupInfo != null) {
            var ext = groupInfo.ext
            if (ext != null) {
                ext.closeTime = ext.updateTime
                GroupDbHelper.updateGroup(groupInfo)
            }
        }
    }

    /**
     * 更新群头像
     */
    fun updateGroupIcon(groupInfo: GroupInfo, icon: String, callback: MessageCallback?) {
        // Sends the new icon with field type 4. On success the icon string is stored in
        // groupInfo.introduction, the group is saved to the database and cache, and code 0 is
        // reported. Nothing is reported after logout.
        var builder = GroupC2S.GroupBaseInfo.newBuilder()
        builder.groupId = groupInfo.groupId
        builder.groupIcon = icon

        GroupServerHelper.updateGroupInfo(AccountManager3.getInstance().uuid, builder.build(), 4, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        groupInfo.introduction = icon

                        GroupDbHelper.updateGroup(groupInfo)
                        GroupCacheManager.putGroupInfo(groupInfo)

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * 更新群信息
     * @param groupInfo 老的群信息
     * @param value 新群信息
     * @param fieldType 更新内容
     * @param callback
     */
    fun updateGroupField(groupInfo: GroupInfo, value: Any, fieldType: Int, callback: MessageCallback) {
        // fieldType picks both the request field and the local field, so value must have the
        // matching type: String for 1, 2 and 3, Boolean for 6, and Int for 7; a mismatch makes the
        // cast throw ClassCastException. Any other fieldType sends a request carrying only groupId
        // and, on success, saves the group unchanged.
        var builder = GroupC2S.GroupBaseInfo.newBuilder()
        builder.groupId = groupInfo.groupId

        when (fieldType) {
            2 -> builder.groupName = value as String
            1 -> builder.groupAnnounce = value as String
            3 -> builder.description = value as String
            // 是否开启 “不显示历史聊天记录”
            6 -> builder.invisibleMsg = value as Boolean
            // 是否显示在热门群聊中
            7 -> builder.isLiveSquare = value as Int
        }

        GroupServerHelper.updateGroupInfo(AccountManager3.getInstance().uuid, builder.build(), fieldType, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        when (fieldType) {
                            2 -> groupInfo.groupName = value as String
                            1 -> {
                                groupInfo.avatarUrl = value as String
                                // For type 1 the reply's announceTs becomes ext.updateTime, and
                                // ext is created first if absent; refreshGroupExt later copies
                                // this value into closeTime.
                                var resp = msg.obj as GroupC2S.UpdateGroupInfoResp
                                if (groupInfo.ext == null) {
                                    groupInfo.ext = GroupInfoExt()
                                }
                                groupInfo.ext!!.updateTime = resp.announceTs
                            }
                            3 -> {
                                groupInfo.notice = value as String
                            }
                            // 是否开启 “不显示历史聊天记录”
                            6 -> {
                                // Types 6 and 7 need ext to be non-null already, because only type
                                // 1 creates it here.
                                groupInfo.ext!!.historyMsgUnVisible = value as Boolean
                            }
                            7 -> {
                                groupInfo.ext!!.showInLiveSquare = value as Int
                            }
                        }
                        GroupDbHelper.updateGroup(groupInfo)
                        GroupCacheManager.putGroupInfo(groupInfo)

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

    /**
     * Single-user wrapper around setMembersMuted.
     */
    fun updateMemberMuteState(groupid: Long, uid: Long, disabledTime: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [updateMemberMuteState] groupId:$groupid uid:$uid disabledTime:$disabledTime")
        var uids = mutableListOf<Long>()
        uids.add(uid)
        setMembersMuted(groupid, uids, disabledTime, callback)
    }

    /**
     * Mutes or unmutes the listed users. On success the database receives the flag disabledTime !=
     * 0, so 0 stores false and any other value, such as 3600, stores true. The member cache is not
     * updated here, and nothing is reported after logout.
     */
    fun setMembersMuted(groupid: Long, muteUids: List<Long>, disabledTime: Int, callback: MessageCallback) {
        FriendiumLog.verbose("$tag [updateMemberMuteState] groupId:$groupid, disabledTime:$disabledTime")
        GroupServerHelper.updateMemberMuteState(AccountManager3.getInstance().uuid, groupid, muteUids, disabledTime, object : MessageCallback {
            override fun callBack(msg: Message) {
                if (!AccountManager3.getInstance().isLoggedIn) return

                when (msg.what) {
                    0 -> {
                        GroupDbHelper.updateMembersMuteInfo(groupid, muteUids, disabledTime != 0)

                        dispatchWhat(callback, 0)
                    }
                    1 -> {
                        dispatchMessage(callback, msg)
                    }
                }
            }
        })
    }

}
