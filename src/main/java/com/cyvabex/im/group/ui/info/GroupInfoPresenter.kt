/*
 * Presents one group's details screen: it reads the group from a cache, renders it through
 * GroupInfoView, and then refreshes it from the server, with both results going through the
 * synchronized updateGroupInfo. Members are paged out of the local database into the shared
 * members list. groupInfo holds the last rendered state, which later updates are compared against.
 * Member, admin, join and exit actions go to GroupManager with callbacks that toast, navigate or
 * post EventBus events. The presenter also receives those events itself, reloading members or
 * icons for its own group. Registration happens in init, so destroy must be called to unregister.
 */
package com.cyvabex.im.group.ui.info

import android.app.Activity
import android.content.Intent
import android.os.Message
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.chat.ChatManager
import com.cyvabex.im.chat.bean.ChatConversation
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.group.GroupConfig
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.ids.GroupIdHolders.GroupIconChange
import com.cyvabex.im.group.ids.GroupIdHolders.GroupInfoChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupInfoUpdateWithoutViewChange
import com.cyvabex.im.group.ids.GroupIdHolders.GroupMemberUpdate
import com.cyvabex.im.group.ids.GroupIdHolders.GroupOwnerChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupRoleChange
import com.cyvabex.im.group.ids.GroupIdHolders.GroupTypeChange
import com.cyvabex.im.group.ids.GroupIdHolders.GroupUpgrade
import com.cyvabex.im.library.event.EventParams as MLEvent
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.log.VoipLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils
import java.io.File
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GroupInfoPresenter(private val view: GroupInfoView) {

    /**
     * Page size for reading members out of GroupDbHelper. It is also the minimum row count reread
     * by updateGroupMembers.
     */
    private val pageSize = 50
    val tag = "[GroupPresenter]"
    /**
     * Rows currently shown in the member list, in page order. Its size is the offset for the next
     * page, and its indices are the positions passed to startMemberAction.
     */
    private val members = ArrayList<GroupMember>()
    val groupType = GroupConfig.okStatus
    private var firstLoad = true

    val isFirstLoad get() = firstLoad
    var groupInfo: GroupInfo? = null
        private set

    private var groupName: String? = null
    /**
     * Row last opened through openUserInfo, refreshed when a UserCacheChangeEvent arrives.
     */
    private var selectedPosition = 0

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Runs on AsyncExecutor. With no cached group, it goes straight to the server fetch.
     */
    fun loadGroupInfo(groupId: Long) {
        AsyncExecutor.submitTask {
            // groupInfo is set to the cached object before updateGroupInfo runs, so
            // handleGroupInfo sees equal old and new values and takes its full-render path. The
            // later server result is the one that gets diffed.
            groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
            groupInfo?.let {
                // For groupType 0 the cached member list is replaced by up to four members from
                // GroupManager, which feed the avatar collage.
                if (it.groupType == 0) {
                    val groupMembers = GroupManager.getGroupMembers(it.groupId, 4)
                    if (groupMembers != null) {
                        FriendiumLog.verbose("$tag [setGroupInfo] avatar members size:${groupMembers.size}")
                        it.members.clear()
                        it.members.addAll(groupMembers)
                    }
                }
                updateGroupInfo(it)

                // Skips the server fetch only when the cached memberLimit is -1 and this is not
                // the first load.
                if (it.memberLimit == -1 && !isFirstLoad) {
                    return@submitTask
                }
            }
            fetchGroupInfo(groupId)
        }
    }

    /**
     * Synchronized because the executor thread and the server callback can both deliver a
     * GroupInfo.
     */
    @Synchronized
    private fun updateGroupInfo(groupInfo: GroupInfo) {
        if (groupInfo.groupType == 0) {
            applyGroupInfo(groupInfo)
        } else {
            handleGroupInfo(groupInfo)
        }
        // Assigned last, so both handlers can still read the previous value through this.groupInfo
        // while they diff.
        this.groupInfo = groupInfo
    }

    /**
     * Handles every groupType other than 0. A memberLimit of -1 renders a reduced view and leaves
     * the member list alone.
     */
    private fun handleGroupInfo(groupInfo: GroupInfo) {
        if (groupInfo.memberLimit == -1) {
            if (firstLoad) {
                view.showMemberStateViews()
                view.showAdmins(groupInfo)
            } else {
                view.showNameOnly(groupInfo)
            }
            refreshGroupIcon(groupInfo)
            return
        }
        // A previous value that differs causes a partial update. The list is rebuilt from page one
        // if the groupType changed, or if the type is the same but memberLimit changed.
        this.groupInfo?.let { cacheGroupInfo ->
            if (cacheGroupInfo != groupInfo) {
                when {
                    cacheGroupInfo.groupType == groupInfo.groupType -> {
                        if (cacheGroupInfo.memberLimit != groupInfo.memberLimit) {
                            members.clear()
                            GroupDbHelper.detachAllMembers()
                            // loadAndShowMembers reads this.groupInfo, which still holds the
                            // previous object here, so its loading flag uses the previous
                            // memberCount.
                            loadAndShowMembers()
                        }
                    }
                    else -> {
                        members.clear()
                        GroupDbHelper.detachAllMembers()
                        loadAndShowMembers()
                    }
                }
                // For these group types, introduction carries the icon source passed to
                // showGroupIcon, so the icon is redrawn only when it changes.
                if (cacheGroupInfo.introduction != groupInfo.introduction) {
                    refreshGroupIcon(groupInfo)
                }
                view.showBanner(groupInfo)
                return
            }
        }
        // Full render, reached with no previous value or an equal one: views, icon, then the
        // member list rebuilt from offset 0.
        view.showNormalStateViews()
        view.setGroupSuperInfo(groupInfo)
        refreshGroupIcon(groupInfo)
        this.groupInfo = groupInfo
        members.clear()
        loadAndShowMembers()
    }

    /**
     * Handles groupType 0. It seeds this.groupInfo only when empty, so loadAndShowMembers has an
     * id and updateAvatarMembers can still compare the old and new values.
     */
    private fun applyGroupInfo(groupInfo: GroupInfo) {
        if (this.groupInfo == null) this.groupInfo = groupInfo
        if (groupInfo.memberLimit == -1) {
            view.showNameOnly(groupInfo)
        } else {
            view.showOwnerStateViews()
            view.showJoinSetting(groupInfo)
            loadAndShowMembers()
        }
        updateAvatarMembers(groupInfo)
    }

    private fun refreshGroupIcon(groupInfo: GroupInfo) {
        view.showGroupIcon(groupInfo.introduction)
    }

    /**
     * When a different previous value exists, the avatar is rebuilt only if the avatar member ids
     * changed. Otherwise, as on the first render where old and new are the same object, it always
     * shows the members and regenerates the avatar.
     */
    private fun updateAvatarMembers(groupInfo: GroupInfo) {
        val cacheGroupInfo = this.groupInfo
        if (cacheGroupInfo != null && groupInfo != cacheGroupInfo) {
            if (checkAvatarMembersHasChange(groupInfo.members)) {
                cacheGroupInfo.members = groupInfo.members
                view.showAvatarMembers(cacheGroupInfo.members)
                updateGroupAvatar()
            }
            return
        }
        this.groupInfo?.let { gp ->
            view.showAvatarMembers(gp.members)
            updateGroupAvatar()
        }
    }

    /**
     * Only acts for groupType 0. It refetches up to four members and regenerates the avatar when
     * their ids differ from groupInfo.members.
     */
    private fun updateGroupNormalIcon() {
        FriendiumLog.verbose("$tag [updateGroupNormalIcon]")
        groupInfo?.takeIf { it.groupType == 0 }?.run {
            GroupManager.getGroupMembers(groupId, 4)?.run {
                FriendiumLog.verbose("$tag [updateGroupNormalIcon] members size:${this.size}")
                if (checkAvatarMembersHasChange(this)) {
                    view.showAvatarMembers(this)
                    // This replaces the paged list with the avatar members. The event handlers
                    // that call this then run updateGroupMembers, which rereads at least pageSize
                    // rows.
                    members.clear()
                    members.addAll(this)
                    updateGroupAvatar()
                }
            }
        }
    }

    /**
     * Appends the next page, using offset members.size and limit pageSize. For 120 members, three
     * calls read 50, 50 and 20 rows, and setLoading turns false at 120. groupInfo must be set, and
     * a null page changes nothing.
     */
    fun loadAndShowMembers() {
        FriendiumLog.verbose("$tag [loadAndShowMembers]")
        GroupDbHelper.getGroupMembers(groupInfo!!.groupId, members.size, pageSize)?.let {
            members.addAll(it)
            FriendiumLog.verbose("$tag [loadAndShowMembers] groupMemberCnt:${groupInfo?.memberCount} " +
                    "loadListSize:${it.size} showMemberSize:${members.size}")
            view.showMembers(groupInfo!!, members)
            view.setLoading(members.size < groupInfo!!.memberCount)
        }
    }

    /**
     * Rereads from offset 0 so updated rows replace the old ones. The limit keeps the depth
     * already scrolled: with 120 rows shown it reads 120, and with 10 it reads 50.
     */
    private fun updateGroupMembers() {
        FriendiumLog.verbose("$tag [updateGroupMembers]")
        GroupDbHelper.detachAllMembers()
        val groupId = groupInfo!!.groupId
        val limit = max(members.size, pageSize)
        GroupDbHelper.getGroupMembers(groupId, 0, limit)?.let {
            members.clear()
            members.addAll(it)
            view.showMembers(groupInfo!!, members)
            view.setLoading(members.size < groupInfo!!.memberCount)
        }
    }

    /**
     * Asks GroupManager.updateGroupMembers first only when a group is already known. The server
     * result then goes through updateGroupInfo, and a failure is only logged.
     */
    private fun fetchGroupInfo(groupId: Long) {
        FriendiumLog.verbose("$tag [updateGroupInfo] groupId:$groupId")
        if (groupInfo != null) {
            GroupManager.updateGroupMembers(groupId, null)
        }
        GroupManager.getGroupInfoFromServer(groupId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> (msg.obj as GroupInfo?)?.let { updateGroupInfo(it) }
                    1 -> FriendiumLog.verbose("$tag [updateGroupInfo] get groupInfo failed, msg:${msg.obj}")
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Returns true when no group is loaded, the sizes differ, or any current id is missing from
     * the new list. Order is ignored: current [1,2,3] against new [3,1,2] gives false, while
     * against [1,2,4] it gives true because 3 is missing.
     */
    private fun checkAvatarMembersHasChange(newMembers: List<GroupMember>): Boolean {
        FriendiumLog.verbose("$tag [checkAvatarMembersHasChange] newMembers size:${newMembers.size} localmembers size:${groupInfo?.members?.size}")
        groupInfo?.let { groupInfo ->
            if (groupInfo.members.size == newMembers.size) {
                val membersId = LinkedHashSet<Long>()
                newMembers.forEach {
                    membersId.add(it.userId)
                }
                for (member in groupInfo.members) {
                    if (!membersId.contains(member.userId)) {
                        return true
                    }
                }
                return false
            }
        }
        return true
    }

    /**
     * Deletes the avatar file before regenerating it from groupInfo.members. On success, the
     * Fresco memory entry is evicted so the new file is decoded, and GroupIconChange is posted,
     * which this presenter also receives.
     */
    private fun updateGroupAvatar() {
        val callback = object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose("$tag create avatar succ")
                        FrescoUtils.evictFileFromMemory(GroupUtil.getGroupAvatarFile(groupInfo!!.groupId))
                        EventBus.getDefault().post(GroupIconChange(groupInfo!!.groupId))
                    }
                    1 -> FriendiumLog.verbose("$tag getGroupAvatar error, msg:${msg.obj}")
                }
            }
        }
        FriendiumLog.verbose("$tag [updateGroupAvatar] start to create avatar...")
        val avatar = File(GroupUtil.getGroupAvatarPath(groupInfo!!.groupId))
        avatar.delete()
        GroupUtil.refreshGroupAvatar(groupInfo!!.groupId,
                groupInfo!!.members, callback)
    }

    /**
     * Does nothing until groupInfo is loaded. It opens member selection for this group with
     * select_type 0.
     */
    fun openMemberSelect() {
        groupInfo?.run {
            ARouter.getInstance()
                    .build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupId)
                    .withInt("select_type", 0)
                    .navigation()
        }
    }

    /**
     * Requests to join through a GroupManager call chosen by groupType. On success the view
     * finishes, the own member row is stored locally, and the group chat opens.
     */
    fun addGroup() {
        FriendiumLog.verbose("$tag [addGroup]")
        val callback = object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        view.onFinish()
                        GroupDbHelper.addGroupMember(GroupUtil.createSelfMember(groupInfo!!.groupId))
                        if (groupType != GroupConfig.okStatus) {
                            groupInfo!!.memberLimit = 2
                            GroupCacheManager.putGroupInfo(groupInfo)
                            GroupDbHelper.updateGroup(groupInfo)
                        }
                        ARouter.getInstance()
                                .build("/cyvabex_frienduim/chat")
                                .withInt("extra_buddy_type", 1)
                                .withLong("extra_target", groupInfo!!.groupId)
                                .navigation()

                    }
                    1 -> {
                        FriendiumLog.error("$tag [addGroup] failed, msg:${msg.obj}")
                        // The failure payload is cast to Int, so it must be an Int. Code 30005
                        // means the group is full, and any other code shows the sync-failed toast.
                        if (msg.obj as Int == 30005) {
                            ToastUtils.showFreshToast(R.string.muc_setting_member_is_full)
                        } else {
                            ToastUtils.showShortToast(R.string.sync_failed)
                        }
                    }
                }
            }
        }
        if (groupType == 3) {
            GroupManager.verifyGroupCodeForGroup(AccountManager3.getInstance().uuid, groupName!!, callback)
        } else if (groupType == 2) {
            GroupManager.joinGroupByQrCode(AccountManager3.getInstance().uuid, groupName!!, callback)
        } else if (groupType == GroupConfig.okStatus
                || groupType == 4) {
            groupInfo?.run { GroupManager.joinGroupBySelf(groupId, callback) }
        }
    }

    fun showMoreMenu() {
        groupInfo?.run { view.showMoreMenu(this) }
    }

    fun reportGroup(type: Int) {
        GroupManager.reportGroup(groupInfo!!.groupId, type, null)
    }

    /**
     * On success, clears avatarUrl, removes the group id from the chat's ignoredIds, and opens the
     * main route. A failure code equal to cmdMemberKick gets its own explanatory dialog.
     */
    fun exitGroup() {
        GroupManager.leaveGroup(groupInfo!!.groupId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        LiveBusinessManager.exitGroup()
                        groupInfo?.avatarUrl = ""
                        ChatManager.getInstance().ignoredIds.remove(groupInfo?.groupId)
                        ARouter.getInstance().build("/cyvabex_frienduim/main").navigation()
                    }
                    1 -> {
                        FriendiumLog.error("$tag [exitGroup] failed, msg:${msg.obj}")
                        if (msg.obj == GroupConfig.cmdMemberKick) {
                            view.showTipDialog(R.string.failed_to_leave_gp, R.string.dismiss_before_leave_gp_toast)
                        } else {
                            view.showTipDialog(0, R.string.failed_to_leave_gp)
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Success only posts GroupUpgrade. The rerendering happens in this presenter's GroupUpgrade
     * handler.
     */
    fun upgradeGroup() {
        FriendiumLog.verbose("$tag [upgradeGroup]")
        groupInfo?.let { info ->
            GroupManager.upgradeGroupToSuper(info, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.verbose("$tag [upgradeGroup] succ")
                            EventBus.getDefault().post(GroupUpgrade(info.groupId))
                        }
                        1 -> FriendiumLog.error("$tag [upgradeGroup] error, msg:${msg.obj}")
                        else -> {
                        }
                    }
                }
            })
        }
    }

    fun openQrCode() {
        ARouter.getInstance().build("/cyvabex_frienduim/group_qrcode")
                .withParcelable("group_info", groupInfo)
                .navigation()
    }

    fun openGroupEdit() {
        groupInfo?.let {
            ARouter.getInstance().build("/cyvabex_frienduim/group_edit")
                    .withParcelable("group_info", it).navigation()
        }
    }

    /**
     * joinMode is treated as the member capacity. A group at or above it is refused, and otherwise
     * the free slots are passed on: joinMode 200 with memberCount 150 allows 50 invitations.
     */
    fun inviteMembers(activity: Activity) {
        groupInfo?.let {
            if (it.memberCount >= it.joinMode) {
                FriendiumLog.verbose("$tag group member limit:${it.joinMode}  memberCnt:${it.memberCount}")
                // Only memberLimit 4 with groupType 0 takes the showNormalGroupUpgradeTips path.
                // Every other full case shows the member-full toast.
                if (it.memberLimit == 4) {
                    if (it.groupType == 0) {
                        view.showNormalGroupUpgradeTips()
                    } else {
                        ToastUtils.showShortToast(R.string.muc_setting_member_is_full)
                    }
                } else {
                    ToastUtils.showShortToast(R.string.muc_setting_member_is_full)
                }
                return
            }
            GroupUtil.inviteFriends(it.groupId,
                    it.joinMode - it.memberCount, activity)
        }
    }

    /**
     * Records the row so the UserCacheChangeEvent handler can redraw it after the profile screen
     * changes cached user data.
     */
    fun openUserInfo(position: Int, member: GroupMember) {
        selectedPosition = position
        ARouter.getInstance()
                .build("/cyvabex_frienduim/user_info")
                .withLong("key_uin", member.userId)
                .navigation()
    }

    /**
     * Only acts when memberLimit is 3 or 4, and offers actions only on members whose role is
     * strictly below it. With memberLimit 4 a role-3 member qualifies, but with memberLimit 3 it
     * does not. position must index into members.
     */
    fun startMemberAction(position: Int) {
        FriendiumLog.verbose("$tag [startMemberAction] position:$position")
        groupInfo?.run {
            if (memberLimit != 4
                    && memberLimit != 3) {
                return
            }
            val member = this@GroupInfoPresenter.members[position]
            FriendiumLog.verbose("$tag [startMemberAction] member name:${member.sortKey} role:${member.role}")
            if (memberLimit > member.role) {
                view.showMemberAction(position,
                        this.groupType != 0,
                        member.isSilenced,
                        member.role == 3,
                        memberLimit == 4)
            }
        }
    }

    /**
     * Success only flips isSilenced on the given object and toasts, without redrawing. A
     * cmdNoticeSend failure goes to showNoPermission, which also refetches the group.
     */
    fun banMember(groupMember: GroupMember, muteType: Int) {
        GroupManager.updateMemberMuteState(groupInfo!!.groupId, groupMember.userId, muteType, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        groupMember.isSilenced = true
                        ToastUtils.showShortToast(R.string.operate_success_toast)
                    }
                    1 -> {
                        FriendiumLog.error("$tag [banMember] failed, msg:${msg.obj} ")
                        if (msg.obj == GroupConfig.cmdNoticeSend) {
                            showNoPermission()
                        } else {
                            ToastUtils.showShortToast(R.string.group_member_operation_failed)
                        }
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * A null member does nothing. Mute type 0 is sent, and success clears isSilenced locally.
     */
    fun unBanMember(groupMember: GroupMember?) {
        FriendiumLog.verbose("$tag [unBanMember] groupMember:$groupMember")
        groupMember?.let { member ->
            GroupManager.updateMemberMuteState(groupInfo!!.groupId, member.userId, 0,
                    object : MessageCallback {
                        override fun callBack(msg: Message) {
                            when (msg.what) {
                                0 -> {
                                    member.isSilenced = false
                                    ToastUtils.showShortToast(R.string.operate_success_toast)
                                }
                                1 -> {
                                    FriendiumLog.error("$tag [unBanMember] failed, msg:${msg.obj} ")
                                    if (msg.obj == GroupConfig.cmdNoticeSend) {
                                        showNoPermission()
                                    } else {
                                        ToastUtils.showShortToast(R.string.group_member_operation_failed)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    })
        }
    }

    /**
     * The string returned by createGroupQrCode is stored in ext.groupQrCode and the group is
     * persisted. The view then receives the channel argument passed in, not the returned string.
     */
    fun createQrCodeAndShare(channel: String) {
        groupInfo?.run {
            GroupManager.createGroupQrCode(groupId, object : MessageCallback {
                override fun callBack(msg: Message) {
                    // Only success is handled, and other results are dropped silently. The payload
                    // must be a String.
                    if (0 == msg.what) {
                        val data = msg.obj as String
                        ext.groupQrCode = data
                        GroupDbHelper.insertGroup(this@run)
                        view.showQrCodeImageDialog(this@run, channel)
                    }
                }

            })
        }
    }

    /**
     * Success posts GroupAdminChange with the member's groupId, which the handler below matches
     * against this group. A failure toasts only for code cmdGroupUpdate.
     */
    fun addAdmin(groupMember: GroupMember?) {
        FriendiumLog.verbose("$tag [addAdmin] groupMember:$groupMember")
        groupMember?.let {
            GroupManager.addOrRemoveAdmin(groupInfo!!.groupId,
                    it.userId,
                    GroupConfig.stateActive, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            EventBus.getDefault().post(MLEvent.GroupAdminChange(it.groupId))
                        }
                        1 -> {
                            val code = msg.obj as Int
                            if (code == GroupConfig.cmdGroupUpdate) {
                                ToastUtils.showShortToast(R.string.group_admin_max_)
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    /**
     * Sends stateInactive through the same call addAdmin uses. Every failure toasts.
     */
    fun removeAdmin(groupMember: GroupMember?) {
        FriendiumLog.verbose("$tag [removeAdmin] groupMember:$groupMember")
        groupMember?.let {
            GroupManager.addOrRemoveAdmin(groupInfo!!.groupId, it.userId,
                    GroupConfig.stateInactive, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            EventBus.getDefault().post(MLEvent.GroupAdminChange(it.groupId))
                        }
                        1 -> {
                            ToastUtils.showShortToast(R.string.group_member_operation_failed)
                            FriendiumLog.error("$tag [removeAdmin] failed, msg:${msg.obj} ")
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    /**
     * For groupType other than 0, a successful removal also forces the user out through
     * LiveBusinessManager. The ChangeGroupMember post then triggers the background reload below.
     */
    fun removeMember(groupMember: GroupMember?) {
        FriendiumLog.verbose("$tag [removeMember] groupMember:$groupMember")
        groupMember?.let {
            GroupManager.removeGroupMember(groupInfo!!.groupId, it.userId, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            if (groupInfo!!.groupType != 0) {
                                LiveBusinessManager.startKickOutForce(groupInfo!!.groupId.toString(), it.userId)
                            }
                            EventBus.getDefault().post(MLEvent.ChangeGroupMember(groupInfo!!.groupId))
                        }
                        1 -> {
                            FriendiumLog.error("$tag [removeMember] failed, msg:${msg.obj} ")
                            if (msg.obj == GroupConfig.cmdNoticeSend) {
                                showNoPermission()
                            } else {
                                ToastUtils.showShortToast(R.string.group_member_operation_failed)
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    /**
     * Reached from request code 102 in handleActivityResult. A null list sends nothing, and
     * success posts ChangeGroupMember to reload the list.
     */
    private fun addMembers(list: MutableList<GroupMember>?) {
        if (list != null) {
            GroupManager.joinGroupByInvite(AccountManager3.getInstance().uuid, groupInfo!!.groupId,
                    list, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> EventBus.getDefault().post(MLEvent.ChangeGroupMember(groupInfo!!.groupId))
                        1 -> {
                            val code = msg.obj as Int
                            if (code == GroupConfig.cmdGroupDelete) {
                                ToastUtils.showShortToast(R.string.group_invite_fail_blacklist)
                            } else if (code == 30005) {
                                ToastUtils.showShortToast(R.string.group_overflow_alarm)
                            } else {
                                ToastUtils.showShortToast(R.string.sync_failed)
                            }
                        }
                        else -> {
                        }
                    }
                }
            })
        }
    }

    /**
     * Toasts, then refetches the group so the screen is rerendered from the server's current data.
     */
    private fun showNoPermission() {
        ToastUtils.showShortToast(R.string.no_permission_plz_check)
        groupInfo?.let {
            fetchGroupInfo(it.groupId)
        }
    }

    /**
     * Ignores results that are not RESULT_OK or carry no Intent. Request 102 adds the selected
     * users as members, and 110 shares to them.
     */
    fun handleActivityResult(activity: BaseActivity, requestCode: Int,
                             resultCode: Int, data: Intent?) {
        FriendiumLog.verbose("$tag [handleActivityResult] requestCode: $requestCode  resultCode:$resultCode data:$data")
        when {
            resultCode != Activity.RESULT_OK -> return
            data == null -> return
        }
        when (requestCode) {
            102 -> {
                val userCache = data.getParcelableArrayListExtra<UserCache>("select_user_cache")
                if (userCache != null) {
                    val list = ArrayList<GroupMember>()
                    for (cache in userCache) {
                        // Each selected entry is cast to UserBuddy, so any other UserCache type
                        // throws here.
                        list.add(GroupUtil.buddyToMember(cache as UserBuddy, groupInfo!!.groupId))
                    }
                    addMembers(list)
                }
            }
            110 -> handleSelectedUsers(data)
            else -> FriendiumLog.verbose("$tag see me,this is a bug")
        }
    }

    /**
     * The select_user_cache extra must be present, because the cast to a non-null List fails on
     * null. customName is sent as the share channel.
     */
    fun handleSelectedUsers(data: Intent) {
        val list = data.getParcelableArrayListExtra<ChatConversation>("select_user_cache") as List<ChatConversation>
        val channel = groupInfo!!.customName
        EventBus.getDefault().post(MLEvent.ShareEvent(channel, list))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupRoleChange?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupRoleChange]")
        holder?.let {
            // Each handler below follows the same filter: events for another group are dropped,
            // but when no group is loaded yet, an event for any group is accepted.
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            fetchGroupInfo(it.groupId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupTypeChange?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupTypeChange]")
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            fetchGroupInfo(it.groupId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MLEvent.RangeEvent?) {
        FriendiumLog.verbose("$tag [onEvent] [MLEvent.RangeEvent]")
        event?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.start) {
                return
            }
            val target = members.find { member -> member.userId == it.end }
            target?.let { member ->
                updateGroupNormalIcon()
                members.remove(member)
                view.showMembers(groupInfo!!, members)
            }
        }
    }

    /**
     * Delivered on a background thread. It rereads the cache, then refreshes the avatar members
     * and reloads the member list.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(event: MLEvent.ChangeGroupMember?) {
        FriendiumLog.verbose("$tag [onEvent] ChangeGroupMember event:$event")
        event?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
            updateGroupNormalIcon()
            updateGroupMembers()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GroupMemberUpdate?) {
        FriendiumLog.verbose("$tag [onEvent] GroupMemberUpdate event:$event")
        // Requires a loaded group, since a null groupInfo never matches event.groupId.
        if (event != null && event.groupId == groupInfo?.groupId) {
            updateGroupNormalIcon()
            updateGroupMembers()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MLEvent.GroupAdminChange?) {
        FriendiumLog.verbose("$tag [onEvent] GroupAdminChange event:$event")
        // accountId is compared with the group id. This is the event that addAdmin and removeAdmin
        // post on success.
        if (event != null && event.accountId == groupInfo?.groupId) {
            updateGroupMembers()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MLEvent.UserCacheChangeEvent) {
        FriendiumLog.verbose("$tag [onEvent] [UserCacheChangeEvent]")
        view.refreshMember(selectedPosition)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupInfoChangeEvent?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupInfoChangeEvent]")
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            // The cached value may be null, and it is passed to showBanner as it is.
            groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
            view.showBanner(groupInfo)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupInfoUpdateWithoutViewChange?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupInfoUpdateWithoutViewChange]")
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            // Only replaces the stored value, with no view call.
            groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupIconChange?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupIconChange]")
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            // For groupType 0 the avatar is recomputed from members, which only regenerates it
            // again if the ids changed. For other types, the cached introduction is shown as the
            // icon.
            when (groupInfo?.groupType) {
                0 -> updateGroupNormalIcon()
                else -> {
                    groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
                    groupInfo?.let { groupInfo -> view.showGroupIcon(groupInfo.introduction) }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupOwnerChangeEvent?) {
        FriendiumLog.verbose("$tag [onEvent] [GroupOwnerChange]")
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            // The cache must hold the group, because the view calls below use groupInfo!!.
            groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
            when (groupInfo?.groupType) {
                0 -> view.showJoinSetting(groupInfo!!)
                else -> view.setGroupSuperInfo(groupInfo!!)
            }
            updateGroupMembers()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(holder: GroupUpgrade?) {
        holder?.let {
            if (groupInfo != null && groupInfo!!.groupId != it.groupId) {
                return
            }
            // Rereads the cache after the upgrade and moves the screen to normal-state views. The
            // cache must hold the group for groupInfo!! to succeed.
            groupInfo = GroupCacheManager.getCachedGroupInfo(it.groupId)
            VoipLog.log("$tag [onEvent] [GroupUpgrade] gorupId:${groupInfo?.groupType} type:${groupInfo?.groupType}")
            view.showGroupIcon(groupInfo?.introduction ?: "")
            view.showNormalStateViews()
            view.setGroupSuperInfo(groupInfo!!)
            updateGroupMembers()
        }
    }

    /**
     * Must be called when the screen goes away, or EventBus keeps this presenter registered and
     * delivering events.
     */
    fun destroy() {
        EventBus.getDefault().unregister(this)
    }
}
