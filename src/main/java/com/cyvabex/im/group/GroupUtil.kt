/*
 * Gathers group helpers used by screens and managers. Confirmation dialogs send mute or removal
 * requests through GroupManager, and BanMemberCallback or RemoveMemberCallback handle the replies.
 * Other parts compose a group avatar from member names and pictures, check group link text, and
 * turn protocol messages into GroupInfo and GroupMember objects. getGroupAvatar and
 * getGroupAvatarSync reuse a per-account PNG under external storage and build a new image only
 * when it is missing; refreshGroupAvatar always rebuilds from a supplied list. Display data comes
 * from UserCacheManager first and GroupCacheManager second, and the object keeps no mutable state
 * of its own.
 */
package com.cyvabex.im.group

import android.app.Activity
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Environment
import android.os.Message
import android.text.TextUtils
import android.view.View
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCacheManager
import com.cyvabex.im.call.bean.AvatarNamePair
import com.cyvabex.im.call.bean.PicSource
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupInfoExt
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.dialog.GroupCommonDialog
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.proto.GroupC2S
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.BitmapUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.StringUtils
import java.io.File
import java.util.ArrayList
import java.util.regex.Pattern

object GroupUtil {

    /**
     * Exposes the private TAG so the callback classes in this package log with the same prefix.
     */
    val tag: String
        get() = TAG


    private const val TAG = "[GroupUtil]"

    /**
     * Both fields stay null when neither cache knows the user; the dialog code swaps nulls for
     * empty text.
     */
    class MemberDisplayInfo constructor() {
        var icon: String? = null
        var name: String? = null
    }


   /**
    * Nothing is sent until the Add button is pressed, and the member's picture and name come from
    * buildMemberInfo.
    */
   @JvmStatic
   fun showBanDialog(activity: Activity, groupId: Long, userId: Long) {
        FriendiumLog.verbose("$TAG [showBanDialog] gorupId:$groupId userId:$userId")
        val info = buildMemberInfo(groupId, userId)
        // Starts at 0 to match the item preselected by setItems(..., 0, ...). The listener
        // overwrites this captured local and the Add button reads it, so confirming without
        // touching the list bans with mapRoleCode(0) = 1.
        var selectedTag = 0
        GroupCommonDialog.Builder(activity)
                .setTitle(R.string.group_opeation_add_ban)
                .setAvatarUrl(info.icon ?: "")
                .setUserName(info.name ?: "")
                .setItems(getNameCardForbiddenChoices(), 0, object : OnItemSelectListener{
                    override fun onItemSelect(view: View, position: Int) {
                        FriendiumLog.verbose("$TAG [onItemSelect] position:$position")
                        selectedTag = position
                    }
                })
                .setRightButton(R.string.action_button_add, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        FriendiumLog.verbose("$TAG add ban user")
                        banMember(groupId, userId, mapRoleCode(selectedTag))
                    }
                })
                .setLeftButton(R.string.cancel, null).build().show()
    }

    /**
     * The right button sends the removal straight away; there is no choice step as in the ban
     * dialog.
     */
    @JvmStatic
    fun showRemoveMemberDialog(activity: Activity, groupId: Long, userId: Long) {
        FriendiumLog.verbose("$TAG [showRemoveMemberDialog] gorupId:$groupId userId:$userId")
        val info = buildMemberInfo(groupId, userId)
        GroupCommonDialog.Builder(activity)
                .setTitle(R.string.group_remove_member_btn)
                .setAvatarUrl(StringUtils.emptyIfNull(info.icon))
                .setUserName(StringUtils.emptyIfNull(info.name))
                .setContent("")
                .setRightButton(R.string.group_manage_remove, object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        FriendiumLog.verbose("$TAG remove member")
                        removeMember(groupId, userId)
                    }
                })
                .setLeftButton(R.string.cancel, null).build().show()
    }

    /**
     * The reply arrives in RemoveMemberCallback, which on success also forces the user out of the
     * group's live session.
     */
    fun removeMember(groupId: Long, userId: Long) {
        GroupManager.removeGroupMember(groupId, userId, RemoveMemberCallback(groupId, userId))
    }

    /**
     * type is the mapped code from mapRoleCode, not the dialog position; BanMemberCallback only
     * shows a toast and logs failures.
     */
    fun banMember(groupId: Long, userId: Long, type: Int) {
        GroupManager.updateMemberMuteState(groupId, userId, type, BanMemberCallback())
    }

    /**
     * Prefers the user cache over the group member cache; in the group fallback the name is the
     * member's sortKey.
     */
    private fun buildMemberInfo(groupId: Long, userId: Long): MemberDisplayInfo {
        val info = MemberDisplayInfo()
        val userCache = UserCacheManager.getCached(userId)
        if (userCache != null) {
            info.icon = userCache.avatar
            info.name = userCache.displayName
        } else {
            val groupMember = GroupCacheManager.getCachedMember(groupId, userId)
            if (groupMember != null) {
                info.icon = groupMember.avatarUrlFromCache
                info.name = groupMember.sortKey
            }
        }

        return info
    }

    /**
     * Runs through AsyncExecutor because InviteFriendsRunnable reads all members from the database
     * before it opens the friend picker.
     */
    fun inviteFriends(groupId: Long, limit : Int ,activity: Activity) {
        AsyncExecutor.submitTask(InviteFriendsRunnable(groupId,limit,activity))
    }

    /**
     * Returns the file only if the avatar PNG already exists at getGroupAvatarPath; no image is
     * built here.
     */
    @JvmStatic
    fun getGroupAvatarFile(groupId: Long):File? {
        val file = File(getGroupAvatarPath(groupId))
        if (file.exists()) {
            return file
        }
        return null
    }

    /**
     * Returns the text after the last slash: "a/b/c" gives "c", "abc/" gives "", and text without
     * a slash comes back unchanged.
     */
    @JvmStatic
    fun extractLinkName(link : String) : String {
        if (TextUtils.isEmpty(link)) {
            return ""
        }
        if (!link.contains("/")) {
            return link
        }
        return link.substring(link.lastIndexOf("/") + 1)
    }

    /**
     * The result goes to the callback as what 0 with a PicSource, or as what 1 with "avatar is
     * null". The PicSource holds a file path when the image was already stored and a bitmap when
     * it was composed.
     */
    @JvmStatic
    fun getGroupAvatar(groupId: Long, callback: MessageCallback?) {
        FriendiumLog.verbose("$TAG [getGroupAvatar] groupid:$groupId")
        val file = File(getGroupAvatarPath(groupId))
        // Returns early when an earlier composition has already written the file, so the group
        // fetch is skipped.
        if (file.exists()) {
            AppUtils.dispatchWhat(callback, 0, PicSource(file.absolutePath, groupId))
            return
        }

        GroupCacheManager.fetchGroupInfo(groupId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Composition runs on the default pool so that member lookups and bitmap
                        // drawing stay off the callback's thread; onPostExecute hands the result
                        // back.
                        AsyncExecutor.executeOnDefaultPool(object : AsyncTask<Any?, Void?, Bitmap?>() {
                            override fun doInBackground(vararg params: Any?): Bitmap?  = loadAvatar(*params)
                            override fun onPostExecute(result: Bitmap?) = sendAvatarResult(result)

                            protected fun loadAvatar(vararg params: Any?): Bitmap? {
                                val info = msg.obj as GroupInfo
                                val list: ArrayList<AvatarNamePair> = ArrayList<AvatarNamePair>()
                                var members: List<GroupMember>? = info.members
                                // When the GroupInfo carries no members, they are requested from
                                // GroupManager with groupId and 4.
                                if (members == null || members?.size == 0) {
                                    members = GroupManager.getGroupMembers(groupId, 4)
                                }

                                if (members != null) {
                                    members?.forEach({
                                        val userId = it.userId
                                        // The current account's own entry uses the account's
                                        // profile. Every other member, including one with a null
                                        // userId, starts from sortKey and the cached avatar, which
                                        // user cache data replaces when getOrLoad returns a user.
                                        if (userId == null || userId != AccountManager3.getInstance().uuid) {
                                            var name = it.sortKey
                                            var avatar = it.avatarUrlFromCache
                                            val u = UserCacheManager.getOrLoad(userId)
                                            if (u != null) {
                                                name = u.displayName
                                                avatar = u.avatar
                                            }
                                            list.add(AvatarNamePair(avatar, name))
                                        } else {
                                            list.add(AvatarNamePair(AccountManager3.getInstance().avatarUrl, AccountManager3.getInstance().displayName))
                                        }
                                    })
                                }

                                return BitmapUtils.createAvatarBitmap(list, getGroupAvatarPath(groupId))
                            }

                            protected fun sendAvatarResult(result: Bitmap?) {
                                if (result == null) {
                                    AppUtils.dispatchWhat(callback, 1, "avatar is null")
                                } else {
                                    AppUtils.dispatchWhat(callback, 0, PicSource(result, groupId))
                                }
                            }
                        })
                    }

                    // A failed fetch only logs; the callback receives no message on this path.
                    1 -> {
                        FriendiumLog.error("$TAG [getGroupInfo] error, msg:" + msg.obj)
                    }
                }
            }
        })
    }

    /**
     * Takes the same steps as getGroupAvatar, but all on the calling thread. A stored file returns
     * a path-based PicSource; otherwise it uses the cached GroupInfo, then the server-sync lookup,
     * then composition. It returns null only when neither source yields a GroupInfo.
     */
    @JvmStatic
    fun getGroupAvatarSync(groupId : Long) : PicSource?{
        FriendiumLog.verbose("$TAG [getGroupAvatarSync] groupId:$groupId")
        val path = getGroupAvatarPath(groupId)
        val file = File(path)

        if (file.exists()) {
            return PicSource(file.absolutePath,groupId)
        }
        // The server-sync lookup runs only when the cache has no entry for the group.
        var groupInfo = GroupCacheManager.getGroupInfo(groupId)
        if (groupInfo == null) {
            groupInfo = GroupManager.getGroupInfoFromServerSync(groupId)
        }

        if (groupInfo != null) {
            var list: ArrayList<AvatarNamePair> = ArrayList<AvatarNamePair>()
            var members: List<GroupMember>? = groupInfo.members
            if (members == null || members?.size == 0) {
                members = GroupManager.getGroupMembers(groupId, 4)
            }
            if (members != null) {
                members?.forEach({
                    val userId = it.userId
                    if (userId == null || userId != AccountManager3.getInstance().uuid) {
                        var name = it.sortKey
                        var avatar = it.avatarUrlFromCache
                        val u = UserCacheManager.getOrLoad(userId)
                        if (u != null) {
                            name = u.displayName
                            avatar = u.avatar
                        }
                        list.add(AvatarNamePair(avatar, name))
                    } else {
                        list.add(AvatarNamePair(AccountManager3.getInstance().avatarUrl, AccountManager3.getInstance().displayName))
                    }
                })
            }
            // The bitmap is wrapped as createAvatarBitmap returns it, including when that is null.
            val bitmap = BitmapUtils.createAvatarBitmap(list, getGroupAvatarPath(groupId))
            return PicSource(bitmap,groupId)
        }

        return null
    }


    /**
     * 刷新群头像
     */
    fun refreshGroupAvatar(groupId: Long, members: java.util.ArrayList<GroupMember>, callback: MessageCallback?) {
        // Never checks for an existing file. The caller supplies the members, names and avatars
        // are resolved on the calling thread with the same self/other rule as above, and only
        // bitmap creation moves to GroupAvatarTask, which reports what 0 or 1.
        FriendiumLog.verbose("$TAG [getGroupAvatar] grouupId:$groupId members:$members")
        val path = getGroupAvatarPath(groupId)
        val file = File(path)
        file.deleteOnExit()
        val list: ArrayList<AvatarNamePair> = ArrayList<AvatarNamePair>()

        members.forEach({
            val userId = it.userId
            if (userId == null || userId != AccountManager3.getInstance().uuid) {
                var name = it.sortKey
                var avatar = it.avatarUrlFromCache
                val u = UserCacheManager.getOrLoad(userId)
                if (u != null) {
                    name = u.displayName
                    avatar = u.avatar
                }
                list.add(AvatarNamePair(avatar, name))
            } else {
                list.add(AvatarNamePair(AccountManager3.getInstance().avatarUrl, AccountManager3.getInstance().displayName))
            }
        })
        AsyncExecutor.executeOnDefaultPool(GroupAvatarTask(list, groupId, callback))
    }
    /**
        * 获取群头像文件路径
    */
    fun getGroupAvatarPath(groupId: Long): String {
        // The path depends on the account and the group: storage root, a fixed directory, then
        // "<uuid>_<groupId>.png". For uuid 5 and group 42 the name is "5_42.png", so accounts on
        // one device keep separate avatars.
        val sdcardRoot = Environment.getExternalStorageDirectory().toString()

        return sdcardRoot + "/friendium/images/avatar/" + "group_101187_1" + "/" + AccountManager3.getInstance().uuid + "_" + groupId + ".png"

    }

    fun getNameCardForbiddenChoices(): List<String>{
        val context = AppEnv.getAppContext()
        // Positions in this array are the values showBanDialog passes to mapRoleCode.
        val array = context.getResources().getStringArray(R.array.new_namecard_forbidden_choices);
        return array.toList();

    }

    /**
     * Empty input is accepted. Otherwise the length must lie between
     * GroupConfig.minLinkLength and GroupConfig.maxLinkLength inclusive, and the text must
     * be letters and digits only and must not start with a digit. For example, "abc123" passes and
     * "1abc" fails when within bounds.
     */
    fun isValidGroupLink(groupLink: String): Boolean {
        if (android.text.TextUtils.isEmpty(groupLink)) {
            return true
        } else if (groupLink.length < GroupConfig.minLinkLength || groupLink.length > GroupConfig.maxLinkLength) {
            return false
        }
        val p = Pattern.compile("^[a-zA-Z0-9]+$").matcher(groupLink)
        // matches() needs the whole input to match, so this pattern accepts exactly the strings
        // whose first character is a digit, "9x" as well as "9".
        val n = Pattern.compile("[0-9]+.*").matcher(groupLink)
        if (p.matches() && !n.matches()) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reports the first rule that fails, in a fixed order: empty, leading digit, non-alphanumeric,
     * too short, too long; "" means the link passes. "1a!" gets the leading-digit message. Empty
     * input gets the too-short text here, although isValidGroupLink accepts it.
     */
    fun getLinkErrorMessage(username: String): String {
        if (android.text.TextUtils.isEmpty(username)) {
            return AppEnv.getAppContext().getString(com.cyvabex.im.R.string.muc_link_least)
        }
        val n = Pattern.compile("[0-9]+.*").matcher(username)
        if (n.matches()) {
            return AppEnv.getAppContext().getString(com.cyvabex.im.R.string.please_input_valid_link_num)
        }
        val p = Pattern.compile("^[a-zA-Z0-9]+$").matcher(username)
        if (!p.matches()) {
            return AppEnv.getAppContext().getString(com.cyvabex.im.R.string.please_input_valid_link_only)
        }

        if (username.length < GroupConfig.minLinkLength) {
            return AppEnv.getAppContext().getString(com.cyvabex.im.R.string.muc_link_least)
        }
        return if (username.length > GroupConfig.maxLinkLength)
            AppEnv.getAppContext().getString(com.cyvabex.im.R.string.muc_link_most)
        else
            ""
    }

    fun toGroupInfo(groupBaseInfo: GroupC2S.GroupBaseInfo) : GroupInfo {
        // A cached entry supplies updateTime and ext so that local extension data carries over.
        // Without one, updateTime is 0 and a new GroupInfoExt is made below.
        var groupInfoFromCache = GroupCacheManager.getGroupInfo(groupBaseInfo.groupId)
        var groupInfo = GroupInfo()

        if (groupInfoFromCache == null) {
            groupInfo.updateTime = 0

        } else {
            groupInfo.updateTime = groupInfoFromCache.updateTime
            groupInfo.ext = groupInfoFromCache.ext
        }

        groupInfo.groupId = groupBaseInfo.groupId
        groupInfo.ownerId = groupBaseInfo.creatorId
        groupInfo.groupType = groupBaseInfo.getGroupCategory()
        groupInfo.groupName = groupBaseInfo.getGroupName()
        groupInfo.joinMode = groupBaseInfo.memberLimit
        groupInfo.memberCount = groupBaseInfo.memberCount
        groupInfo.status = groupBaseInfo.adminLimit
        groupInfo.seq = groupBaseInfo.createTime
        groupInfo.notice = groupBaseInfo.description
        groupInfo.introduction = groupBaseInfo.groupIcon
        groupInfo.customName = groupBaseInfo.url + groupBaseInfo.groupCode
        groupInfo.avatarUrl = groupBaseInfo.groupAnnounce  // 写入群公告

        // ext is filled in place from the protocol message, on top of whatever the cached ext
        // held.
        var groupInfoExt = groupInfo.ext
        if (groupInfoExt == null) {
            groupInfoExt = GroupInfoExt()
            groupInfo.ext = groupInfoExt
        }

        groupInfoExt.updateTime = if (groupBaseInfo.announceTs == 0L) 1 else groupBaseInfo.announceTs  // announceTs 为 0 时用 1 代替
        groupInfoExt.historyMsgUnVisible = groupBaseInfo.invisibleMsg
        groupInfoExt.showInLiveSquare  = groupBaseInfo.isLiveSquare
        groupInfoExt.groupNotice = groupBaseInfo.groupCode
        groupInfoExt.groupName = groupBaseInfo.url

        return groupInfo
    }


    /**
     * The current account is added with role 2, unmuted, with first and last name as nickName and
     * alias.
     */
    fun createSelfMember(groupId: Long): GroupMember {
        val groupMember = GroupMember()
        groupMember.groupId = groupId
        groupMember.userId = AccountManager3.getInstance().uuid
        groupMember.nickName = AccountManager3.getInstance().firstName
        groupMember.alias = AccountManager3.getInstance().lastName
        groupMember.setAvatarUrl(AccountManager3.getInstance().avatarUrl)
        groupMember.role = 2
        groupMember.isSilenced = false
        return groupMember
    }

    /**
     * Same fields and defaults as createSelfMember, taken from a contact record instead of the
     * account.
     */
    fun buddyToMember(buddy:UserBuddy, groupId: Long): GroupMember {
        val groupMember = GroupMember()
        groupMember.groupId = groupId
        groupMember.userId = buddy.uuid
        groupMember.nickName = buddy.firstName
        groupMember.alias = buddy.lastName
        groupMember.setAvatarUrl(buddy.avatar)
        groupMember.role = 2
        groupMember.isSilenced = false
        return groupMember
    }
    /**
     * Keeps the server role unless status is non-zero, which forces -1: memberRole 1 with status 3
     * gives role -1. disabledChatTime is stored as updateTime.
     */
    fun protoToMember(member: GroupC2S.GroupMemBaseInfo, groupId: Long): GroupMember {
        val groupMember = GroupMember()
        groupMember.groupId = groupId
        groupMember.userId = member.memberId
        groupMember.nickName =  member.fullname.firstName
        groupMember.alias = member.fullname.lastName
        groupMember.setAvatarUrl(member.accountIcon)
        groupMember.role = member.memberRole
        if (member.status != 0) {
            groupMember.role = -1
        }
        groupMember.isSilenced = member.isDisabledChat
        groupMember.joinTime = member.joinTime
        groupMember.updateTime = member.disabledChatTime
        return groupMember
    }

    /**
     * Turns the ban dialog's selected position into the type for updateMemberMuteState: position 1
     * gives 7, and any position above 2 falls back to 0.
     */
    fun mapRoleCode(role: Int): Int = when (role) {
        0 -> 1
        1 -> 7
        2 -> -1
        else -> 0
    }

}
