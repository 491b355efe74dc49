/*
 * Drives a group member picker screen whose behaviour depends on a select type passed to
 * startLoad. It fetches the group, loads a page of members from GroupDbHelper for that type and
 * hands the list to GroupMemberSelectActivity. search, loadMore and onItemClick branch on the same
 * select type, so every type needs matching cases in each of them. Member actions call
 * GroupManager. On success they post an EventBus event and drop the member from the shown list,
 * and some of them also record the member in selectedMembers. finish returns those picks to the
 * screen that opened this one, and handleActivityResult there merges them into its own list after
 * startAddAction opened the picker.
 */
package com.cyvabex.im.group.ui.select

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.cache.user.UserCache
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity
import com.cyvabex.im.contact.ContactManager2
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.group.GroupConfig
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.ids.GroupIdHolders.GroupAnchorChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupMemberUpdate
import com.cyvabex.im.group.ids.GroupIdHolders.GroupOwnerChangeEvent
import com.cyvabex.im.group.ids.GroupIdHolders.GroupRoleChange
import com.cyvabex.im.group.ids.GroupIdHolders.GroupTypeChange
import com.cyvabex.im.library.event.EventParams.AccountIdEvent
import com.cyvabex.im.library.event.EventParams.ConversationIdEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.LiveBusinessManager
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.live.LiveUtils
import com.cyvabex.im.live.bean.LiveStatistics
import com.cyvabex.im.proto.MiliaoContractC2S
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ToastUtils
import org.greenrobot.eventbus.EventBus

/**
 * Every view call goes back to the activity passed in. groupInfo stays null until the fetch in
 * startLoad succeeds, so the actions that use groupInfo!! depend on that fetch having finished.
 */
class GroupMemberSelectPresenter(val view: GroupMemberSelectActivity) {
    val tag = "[SelectPresenter]"
    /**
     * Page size for the paged queries. loadMore uses the current list size as the offset, so with
     * 50 the second page starts at offset 50 and the third at 100.
     */
    val pageSize = 50
    var groupInfo: GroupInfo? = null
    /**
     * Replaced by startLoad. Until then it holds 5, which applySelectType and search have no case
     * for and which finish treats as a type that returns picks.
     */
    private var selectType = 5

    /**
     * The list the view shows. setMembers replaces it with a query result, while loadMore,
     * handleActivityResult and removeFromList change it in place.
     */
    private var members = mutableListOf<GroupMember>()
    /**
     * Filled only by successful banMember, promoteToAdmin and addAdmin calls; finish sends these
     * members back to the caller.
     */
    val selectedMembers = mutableListOf<GroupMember>() //被选中的成员
    /**
     * Contract statistics keyed by totalTime and filled by loadContracts. The map is never
     * cleared, and two contracts with the same totalTime keep only the last one.
     */
    val contracts = HashMap<Long, LiveStatistics>()//直播合约数据

    /**
     * Sets the type first, because applySelectType reads it once the group info arrives.
     */
    fun startLoad(groupId: Long, selectType: Int) {
        FriendiumLog.verbose("$tag [startLoad] groupId:$groupId selectType:$selectType")
        this.selectType = selectType
        GroupCacheManager.fetchGroupInfo(groupId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    // Code 0 carries the GroupInfo in obj; it is stored before applySelectType,
                    // which reads groupId and groupType from it.
                    0 -> {
                        groupInfo = msg.obj as GroupInfo

                        applySelectType()
                    }
                    // On failure only an error is logged, so no list is loaded and groupInfo keeps
                    // its previous value.
                    1 -> {
                        FriendiumLog.error("$tag getGroupInfo failed,msg:${msg.obj}")
                    }
                }
            }
        })
    }

    /**
     * Submits a task to AsyncExecutor that sets the title and right button for the current type,
     * replaces the shown list with the first page and shows it. search with empty text also calls
     * this to restore the default list.
     */
    private fun applySelectType() {
        FriendiumLog.verbose("$tag [handleGroupInfo] mSelectType:$selectType gorupInfo:${groupInfo}")
        AsyncExecutor.submitTask(Runnable {
            // Nothing happens while groupInfo is null, so the list is left as it was.
            groupInfo?.run {
                when (selectType) {
                    0 -> {//全部成员
                        view.setRightBtnVisible(false)
                        view.setTitle(R.string.group_member)
                        // Offset 0 and one page. loadMore repeats this query with the list size as
                        // offset.
                        val infos = GroupDbHelper.getGroupMembersWithRole(groupId, true, true, 0, pageSize)
                        setMembers(infos)
                    }
                    1 -> {//禁言
                        view.setRightBtnVisible(false)
                        view.setTitle(R.string.group_opeation_add_ban)
                        // Type 4 is treated as a live group in every query of this class.
                        val isLive = groupType == 4
                        // Called with empty text and null ids, whereas search calls the same query
                        // with the typed text and the matched user ids.
                        val infos = GroupDbHelper.searchGroupUnBanMembers(groupId, isLive, false, "", null, 0,
                                pageSize)
                        setMembers(infos)
                    }
                    2 -> {//已禁言
                        view.setTitle(R.string.item_forbidden)
                        val isLive = groupType == 4
                        // Not paged: the whole banned list is read, and loadMore has no case for
                        // type 2.
                        val infos = GroupDbHelper.searchGroupBanMembers(groupId, isLive, "", null)
                        setMembers(infos)
                    }
                    3 -> {//添加管理员
                        view.setTitle(R.string.group_opeation_add_admin)
                        view.setRightBtnVisible(false)
                        setMembers(GroupDbHelper.getGroupMembersNormal(groupId, 0, pageSize))
                    }
                    4 -> {//管理员列表
                        view.setTitle(R.string.admin)
                        // Also read whole; loadMore has no case for type 4.
                        setMembers(GroupDbHelper.searchGroupAdmins(groupId, "", null))
                    }
                    6 -> {//直播间成员
                        view.setTitle(R.string.group_member)
                        val isLive = groupType == 4
                        setMembers(GroupDbHelper.getGroupMembersWithRole(groupId, isLive, false, 0, pageSize))
                    }
                    7 -> {//添加主播
                        view.setTitle(R.string.add_host)
                        view.setRightBtnVisible(false)
                        setMembers(GroupDbHelper.getGroupWithAnchor(groupId, false, 0, pageSize))
                        // Contract data is requested next to the candidate list and reaches the
                        // view separately through updateLiveUsers.
                        loadContracts(groupId)
                    }
                    8 -> {//主播列表
                        view.setTitle(R.string.host_item)
                        view.setRightBtnVisible(true)
                        // Passes -1 for offset and count instead of a page, and loadMore has no
                        // case for type 8.
                        setMembers(GroupDbHelper.getGroupWithAnchor(groupId, true, -1, -1))
                    }
                    10 -> {//转让群主给成员
                        view.setTitle(R.string.transfer_ownership)
                        view.setRightBtnVisible(false)

                        setMembers(GroupDbHelper.getTransGroupMembers(groupId, 0, pageSize))
                    }
                    else -> {
                    }
                }
                // Runs after the switch, so an unknown type still shows the current list. The flag
                // is false here, while search passes true.
                view.showMembers(this@GroupMemberSelectPresenter.getMembers(), false, selectType)
            }

        })
    }

    /**
     * Replaces the list with members matching the text for the current type. Empty or null text
     * falls back to the default first page.
     */
    fun search(searchContent: String?) {
        FriendiumLog.verbose("$tag [search] searchContent:$searchContent")
        if (TextUtils.isEmpty(searchContent)) {
            applySelectType()
            return
        }

        // Resolves the text to user ids through ContactManager2 first; each type then runs its
        // query with both the text and those ids.
        AsyncExecutor.submitTask(Runnable {
            val userIds = ContactManager2.searchUserIds(searchContent)
            // The signed-in account's uuid joins the ids when the text is part of its phone
            // number, so a search by a run of those digits can match the user's own entry.
            if (AccountManager3.getInstance().getPhoneNumber().contains(searchContent.toString())) {
                userIds.add(AccountManager3.getInstance().uuid)
            }
            groupInfo?.run {
                when (selectType) {
                    0 -> {
                        // Search results replace the list without paging, except type 1, which
                        // still asks for offset 0 and one page.
                        setMembers(GroupDbHelper.searchGroupMembers(groupId, true, true, searchContent!!, userIds))
                    }
                    1 -> {
                        val isLive = groupType == 4
                        setMembers(GroupDbHelper.searchGroupUnBanMembers(groupId,
                                isLive, false, searchContent!!, userIds, 0, pageSize))
                    }
                    2 -> {
                        val isLive = groupType == 4
                        setMembers(GroupDbHelper.searchGroupBanMembers(groupId, isLive, searchContent!!, userIds))
                    }
                    3 -> {
                        // Type 3 searches with searchGroupMembers and both flags false, while its
                        // first page comes from getGroupMembersNormal.
                        setMembers(GroupDbHelper.searchGroupMembers(groupId, false, false, searchContent!!, userIds))
                    }
                    4 -> {
                        setMembers(GroupDbHelper.searchGroupAdmins(groupId, searchContent!!, userIds))
                    }
                    6 -> {
                        val isLive = groupType == 4
                        setMembers(GroupDbHelper.searchGroupMembers(groupId, isLive, false, searchContent!!, userIds))
                    }
                    7 -> {
                        setMembers(GroupDbHelper.searchGroupWithAnchor(groupId, false, searchContent!!, userIds))
                    }
                    8 -> {
                        setMembers(GroupDbHelper.searchGroupWithAnchor(groupId, true, searchContent!!, userIds))
                    }
                    10 -> {
                        // Type 10 uses the filtered search, while its unsearched list comes from
                        // getTransGroupMembers.
                        setMembers(GroupDbHelper.searchGroupMembersFiltered(groupId,
                                false, true, false, searchContent!!, userIds))
                    }
                    else -> {
                    }
                }
                view.showMembers(this@GroupMemberSelectPresenter.getMembers(), true, selectType)
            }
        })
    }

    /**
     * Appends the next page for paged types, using the number of members already shown as the
     * offset. With nothing shown, it returns at once.
     */
    fun loadMore() {
        FriendiumLog.verbose("$tag [loadMore]")
        if (members.isNullOrEmpty()) return
        AsyncExecutor.submitTask(Runnable {
            groupInfo?.run {
                var infos: MutableList<GroupMember>? = null
                when (selectType) {
                    0 -> {
                        infos = GroupDbHelper.getGroupMembersWithRole(groupId, true, true, this@GroupMemberSelectPresenter.getMembers().size,
                                pageSize)
                    }
                    1 -> {
                        // Types 1, 3, 6, 7 and 10 set the title again as applySelectType does, and
                        // all of them except 6 also hide the right button.
                        view.setRightBtnVisible(false)
                        view.setTitle(R.string.group_opeation_add_ban)
                        val isLive = groupType == 4
                        infos = GroupDbHelper.searchGroupUnBanMembers(groupId, isLive, false, "", null,
                                this@GroupMemberSelectPresenter.getMembers().size, pageSize)
                    }
                    3 -> {
                        view.setTitle(R.string.group_opeation_add_admin)
                        view.setRightBtnVisible(false)
                        infos = GroupDbHelper.getGroupMembersNormal(groupId, this@GroupMemberSelectPresenter.getMembers().size, pageSize)
                    }
                    6 -> {
                        view.setTitle(R.string.group_member)
                        val isLive = groupType == 4
                        infos = GroupDbHelper.getGroupMembersWithRole(groupId, isLive, false, this@GroupMemberSelectPresenter.getMembers().size,
                                pageSize)
                    }
                    7 -> {
                        view.setTitle(R.string.add_host)
                        view.setRightBtnVisible(false)
                        infos = GroupDbHelper.getGroupWithAnchor(groupId, false, this@GroupMemberSelectPresenter.getMembers().size, pageSize)
                    }
                    10 -> {
                        view.setTitle(R.string.transfer_ownership)
                        view.setRightBtnVisible(false)

                        infos = GroupDbHelper.getTransGroupMembers(groupId, this@GroupMemberSelectPresenter.getMembers().size, pageSize)
                    }
                    else -> {
                        // Types 2, 4 and 8 land here. infos stays null, so nothing is appended.
                        FriendiumLog.verbose("$tag [loadMore] type:$selectType do not support load more !!!")
                    }
                }
                // The page is appended to the same list, and only the new rows go to
                // showMoreMembers. An empty page appends nothing but is still passed on.
                if (infos != null) {
                    this@GroupMemberSelectPresenter.getMembers().addAll(infos!!)
                    view.showMoreMembers(infos, selectType)
                }
            }
        })
    }

    /**
     * Called only for type 7. It asks LiveSignalManager for the group's contract list.
     */
    private fun loadContracts(groupId: Long) {
        LiveSignalManager.getContractList(groupId, 1,
                object : MessageCallback {
                    override fun callBack(msg: Message) {
                        // Only a success whose obj is a GetContractListRsp is handled; any other
                        // reply is ignored without logging.
                        if (msg.what == 0 && msg.obj != null && msg.obj is MiliaoContractC2S.GetContractListRsp) {
                            val rsp = msg.obj as MiliaoContractC2S.GetContractListRsp
                            val list = rsp.contractList
                            list?.forEach {
                                // Entries that transContract turns into null are skipped, and each
                                // kept entry gets the response timestamp as waitStart.
                                LiveUtils.transContract(it)?.let {
                                    it.waitStart = rsp.timestamp
                                    contracts.put(it.totalTime, it)
                                }
                            }
                            // The whole map, including entries from earlier calls, is sent to the
                            // view.
                            view.updateLiveUsers(contracts, selectType)
                        }
                    }
                })
    }

    /**
     * Maps a tap to the action for the current type. Positions outside the list are ignored.
     */
    fun onItemClick(position: Int) {
        FriendiumLog.verbose("$tag [onItemClick] position:$position")
        if (position < 0 || position >= members.size) return
        val member = members[position]
        when (selectType) {
            0 -> {
                // Opens the user profile route with the member's id under key_uin.
                ARouter.getInstance().build("/cyvabex_frienduim/user_info")
                        .withLong("key_uin", member.userId)
                        .navigation()
            }
            1 -> {
                view.showBanDialog(member, selectType == 2)
            }
            2 -> {
                view.showBannedMemberMenu(member)
            }
            3 -> {
                // Compares the database admin count with the cap before showing the dialog.
                if (canAddAdmin()) {
                    view.showAddAdminDialog(member)
                } else {
                    ToastUtils.showShortToast(R.string.group_admin_max_)
                }
            }
            4 -> {
                view.showRemoveAdminDialog(member)
            }
            6 -> {
                //直播间成员
                view.showRemoveMemberDialog(member)
            }
            7 -> {
                groupInfo?.let {
                    // 签约群通过网页邀请主播
                    if (it.groupType == 3) {
                        // Contracted groups open an invite page with gid and to set to the
                        // member's group and user ids, then return so no dialog is shown. Nothing
                        // happens at all while groupInfo is null.
                        val url = MLWebViewActivity.appendUserInfo("https://act.service.example/contract/invite.html")
                        MLWebViewActivity.startUrl(view, "$url&gid=${member.groupId}&to=${member.userId}")
                        return
                    }
                    view.showAddHostDialog(member)
                }
            }
            8 -> {
                groupInfo?.let {
                    if (it.groupType == 3) {
                        // Same web-page path for contracted groups. Unlike type 7, a null
                        // groupInfo falls through to the remove-host dialog.
                        val url = MLWebViewActivity.appendUserInfo("https://act.service.example/contract/gContract.html")
                        MLWebViewActivity.startUrl(view, "$url&gid=${member.groupId}&to=${member.userId}")
                        return
                    }
                }
                view.showRemoveHostDialog(member)
            }
            10 -> {
                view.showTransferOwnerDialog(member)
            }
            else -> FriendiumLog.error("$tag [onItemClick] error type:$selectType")
        }
    }

    /**
     * An admin can be added only while countGroupAdmins is below groupInfo.status. groupInfo must
     * already be loaded.
     */
    private fun canAddAdmin(): Boolean {
        return GroupDbHelper.countGroupAdmins(groupInfo!!.groupId) < groupInfo!!.status
    }

    fun finish() {
        FriendiumLog.verbose("$tag [finish] mSelectType:$selectType banlist size:${selectedMembers.size}")
        when (selectType) {
            // Only types 1, 3, 5 and 7 return members. With at least one pick, they go back with
            // RESULT_OK under select_members, which handleActivityResult on the opening screen
            // reads; every other case ends with RESULT_CANCELED.
            1, 3, 5, 7 -> {
                if (selectedMembers.size > 0) {
                    val bundle = Intent()
                    // Copied into an ArrayList because putParcelableArrayListExtra takes that
                    // type.
                    val list = ArrayList(selectedMembers)
                    bundle.putParcelableArrayListExtra("select_members", list)
                    view.setResultAndFinish(Activity.RESULT_OK, bundle)
                } else {
                    view.setResultAndFinish(Activity.RESULT_CANCELED, null)
                }
            }
            else -> {
                view.setResultAndFinish(Activity.RESULT_CANCELED, null)
            }
        }
    }

    fun transferOwner(groupMember: GroupMember) {
        // On success, posts GroupOwnerChangeEvent and closes with RESULT_CANCELED, so
        // handleActivityResult on the opening screen ignores the result. On failure, a toast is
        // shown and the screen stays open.
        GroupManager.transGroupOwner(groupInfo!!.groupId, groupMember.userId, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        //转移群主成功
                        EventBus.getDefault().post(GroupOwnerChangeEvent(groupInfo!!.groupId))
                        view.setResultAndFinish(Activity.RESULT_CANCELED, null)
                    }
                    1 -> {
                        ToastUtils.showShortToast(R.string.group_member_operation_failed)
                        FriendiumLog.error("$tag [transGroupOwner] failed, msg:${msg.obj}")
                    }
                }
            }
        })
    }

    /**
     * 禁言操作
     */
    fun banMember(groupMember: GroupMember, time: Int) {
        // Mutes the member for the given time. On success, the member leaves the shown list and is
        // kept in selectedMembers, so finish returns it to the banned-list screen.
        GroupManager.updateMemberMuteState(groupInfo!!.groupId, groupMember.userId, time, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(GroupMemberUpdate(groupMember.groupId))
                        removeFromList(groupMember)
                        selectedMembers.add(groupMember)
                    }
                    1 -> {
                        FriendiumLog.error("$tag [banMember] failed, msg:${msg.obj} ")
                        // A cmdNoticeSend failure means this user lacks the right: a toast is
                        // shown and GroupRoleChange is posted.
                        if (msg.obj == GroupConfig.cmdNoticeSend)
                            notifyNoPermission()
                        else
                            ToastUtils.showShortToast(R.string.group_member_operation_failed)
                    }
                }
            }
        })
    }
    fun updateMemberBan(groupMember: GroupMember, time: Int){
        // Sends a new mute time like banMember, but on success it leaves the list unchanged and
        // only shows a success toast; failures are handled the same way.
        GroupManager.updateMemberMuteState(groupInfo!!.groupId, groupMember.userId, time, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(GroupMemberUpdate(groupMember.groupId))
                        ToastUtils.showShortToast(R.string.operate_success_toast)
                    }

            1 -> {
                FriendiumLog.error("$tag [banMember] failed, msg:${msg.obj} ")
                if (msg.obj == GroupConfig.cmdNoticeSend)
                    notifyNoPermission()
                else
                    ToastUtils.showShortToast(R.string.group_member_operation_failed)
            }
        }
    }
})
    }


fun unBanMember(groupMember: GroupMember){
        // Sends a mute time of 0. On success, it drops the member from the shown list without
        // recording it in selectedMembers.
        GroupManager.updateMemberMuteState(groupInfo!!.groupId, groupMember.userId, 0, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(GroupMemberUpdate(groupMember.groupId))
                        removeFromList(groupMember)
                    }
                    1 -> {
                        FriendiumLog.error("$tag [unBanMember] failed, msg:${msg.obj} ")
                        if (msg.obj == GroupConfig.cmdNoticeSend)
                            notifyNoPermission()
                        else
                            ToastUtils.showShortToast(R.string.group_member_operation_failed)
                    }
                }
            }
        })
    }

/**
 * 添加主播
 */
fun addAdmin(groupMember: GroupMember){
        // Calls addLiveAnchor with stateDefault. On success, it posts GroupAnchorChangeEvent and
        // moves the member from the list into selectedMembers, which finish returns to the host
        // list.
        GroupManager.addLiveAnchor(groupInfo!!.groupId, groupMember.userId, GroupConfig.stateDefault,
                object : MessageCallback {
                    override fun callBack(msg: Message) {
                        when (msg.what) {
                            0 -> {
                                EventBus.getDefault().post(GroupAnchorChangeEvent(groupMember.groupId))
                                removeFromList(groupMember)
                                selectedMembers.add(groupMember)
                            }
                            1 -> {
                                // Only Int error codes are handled, each mapped to its own toast
                                // or tip dialog. A failure with any other obj shows nothing.
                                if (msg.obj != null && msg.obj is Int) {
                                    val error = msg.obj as Int
                                    when (error) {
                                        GroupConfig.cmdMemberLeave -> {
                                            ToastUtils.showShortToast(R.string.host_limit_toast)
                                        }
                                        GroupConfig.cmdNoticeSend, GroupConfig.cmdMemberJoin -> {
                                            ToastUtils.showShortToast(R.string.no_permission_plz_check)
                                        }
                                        GroupConfig.cmdGroupTransfer -> {
                                            view.showTipDialog(R.string.create_group_add_member_failed,
                                                    R.string.user_already_signed_toast)
                                        }
                                        // This code means the group has become a contracted group,
                                        // so GroupTypeChange is posted for listeners to
                                        // reload it.
                                        GroupConfig.cmdMemberInvite -> {
                                            view.showTipDialog(R.string.create_group_add_member_failed,
                                                    R.string.become_contracted_gp_plz_check_then_add_host)
                                            groupInfo?.run {
                                                EventBus.getDefault().post(GroupTypeChange(groupId))
                                            }
                                        }
                                        else -> {
                                            ToastUtils.showShortToast(R.string.system_busy_toast)
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
    }

    /**
     * 移除主播
     * @param groupMember remove host
     */
    fun setMemberRole(groupMember: GroupMember) {
        // Calls addLiveAnchor with stateNone. The loading indicator is hidden for any reply, and a
        // failure shows nothing.
        GroupManager.addLiveAnchor(groupInfo!!.groupId, groupMember.userId, GroupConfig.stateNone,
                object : MessageCallback {
                    override fun callBack(msg: Message) {
                        view.hideLoading()
                        when (msg.what) {
                            0 -> {
                                // A host on the live is also hung up in LiveBusinessManager before the list
                                // is updated.
                                LiveBusinessManager.startKickOutAnchor(groupInfo!!.groupId.toString(),
                                        groupMember.userId)
                                EventBus.getDefault().post(GroupAnchorChangeEvent(groupMember.groupId))
                                removeFromList(groupMember)
                            }
                        }
                    }
                })
    }
    fun promoteToAdmin(groupMember: GroupMember){
        // On success, posts AccountIdEvent and sets the member's role to 3 before recording it in
        // selectedMembers, so the member returned by finish carries that role.
        GroupManager.addOrRemoveAdmin(groupInfo!!.groupId, groupMember.userId,
                GroupConfig.stateActive, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(AccountIdEvent(groupMember.groupId))
                        groupMember.setRole(3)
                        removeFromList(groupMember)
                        selectedMembers.add(groupMember)
                    }
                    1 -> {
                        // Only cmdGroupUpdate shows the admin-limit toast; other codes show
                        // nothing.
                        if (msg.obj as Int == GroupConfig.cmdGroupUpdate)
                            ToastUtils.showShortToast(R.string.group_admin_max_)
                    }
                }
            }
        })
    }

fun removeAdmin(groupMember: GroupMember){
        // Passes stateInactive to the same call promoteToAdmin uses. Success removes the member
        // from the list; failure shows a toast and logs.
        GroupManager.addOrRemoveAdmin(groupInfo!!.groupId, groupMember.userId,
                GroupConfig.stateInactive, object : MessageCallback {
            override fun callBack(msg: Message) {
                view.hideLoading()
                when (msg.what) {
                    0 -> {
                        EventBus.getDefault().post(AccountIdEvent(groupMember.groupId))
                        removeFromList(groupMember)
                    }
                    1 -> {
                        ToastUtils.showShortToast(R.string.group_member_operation_failed)
                        FriendiumLog.error("$tag [removeAdmin] failed, msg:${msg.obj} ")
                    }
                }
            }
        })
    }

fun addMembers(membersToAdd: MutableList<GroupMember>) {
        // Invites the given members as the signed-in user. On success, the list is reloaded from
        // offset 0, which also restarts loadMore's paging; only a cmdGroupDelete failure shows a
        // toast.
        GroupManager.joinGroupByInvite(AccountManager3.getInstance().uuid, groupInfo!!.groupId, membersToAdd,
                object : MessageCallback {
                    override fun callBack(msg: Message) {
                        when (msg.what) {
                            0 -> {
                                EventBus.getDefault().post(ConversationIdEvent(groupInfo!!.groupId))
                                setMembers(GroupDbHelper.getGroupMembersWithRole(groupInfo!!.groupId,
                                        groupInfo!!.groupType == 4, false, 0, pageSize))
                                view.showMembers(getMembers(), false, selectType)
                            }

                            1 -> {
                                if (msg.obj as Int == GroupConfig.cmdGroupDelete)
                                    ToastUtils.showShortToast(R.string.group_invite_fail_blacklist)
                            }
                        }
                    }
                })
    }

    fun removeMember(groupMember: GroupMember){
        // Removes the member from the group. On success, it also starts a forced kick in
        // LiveBusinessManager, then updates the list and posts ConversationIdEvent.
        GroupManager.removeGroupMember(groupInfo!!.groupId, groupMember.userId,
                object : MessageCallback {
                    override fun callBack(msg: Message) {
                        view.hideLoading()
                        when (msg.what) {
                            0 -> {
                                LiveBusinessManager.startKickOutForce(groupInfo!!.groupId.toString(),
                                        groupMember.userId)
                                removeFromList(groupMember)
                                EventBus.getDefault().post(ConversationIdEvent(groupInfo!!.groupId))
                            }
                            1 -> {
                                FriendiumLog.error("$tag [removeMember] failed, msg:${msg.obj} ")
                                // cmdNoticeSend goes to notifyNoPermission, cmdMemberKick shows a
                                // tip dialog, and any other code shows a generic toast.
                                when (msg.obj) {
                                    GroupConfig.cmdNoticeSend -> {
                                        notifyNoPermission()
                                    }
                                    GroupConfig.cmdMemberKick -> {
                                        view.showTipDialog(R.string.failed_to_leave_gp, R.string.dismiss_before_leave_gp_toast)
                                    }
                                    else -> {
                                        ToastUtils.showShortToast(R.string.group_member_operation_failed)
                                    }
                                }
                            }
                        }
                    }
                })
    }

private fun notifyNoPermission()
{
    // Shared by the ban, unban and remove failures. When the group is loaded, GroupRoleChange is
    // posted with its id.
    ToastUtils.showShortToast(R.string.no_permission_plz_check)
    groupInfo?.let {
        EventBus.getDefault().post(GroupRoleChange(it.groupId))
    }

}

/**
 * 从列表中移除成员
 */
private fun removeFromList(member: GroupMember) {
    // The index is read before removal so the view can refresh that row. indexOf and remove match
    // by GroupMember equality, and a member not in the list gives -1, which is still passed on.
    val pos = getMembers().indexOf(member)
    getMembers().remove(member)
    view.refreshItemState(pos)
}

/**
 * 开始添加的相关操作
 */
fun startAddAction(activity: Activity) {
    // The banned list opens this picker as type 1 with request 100, the admin list as type 3 with
    // request 101 when below the cap, and the host list as type 7 with request 103. Type 6 invites
    // friends instead, and other types do nothing.
    FriendiumLog.verbose("$tag [startAddAction]")
    when (selectType) {
        2 -> {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupInfo!!.groupId)
                    .withInt("select_type", 1).navigation(activity, 100)
        }
        4 -> {
            if (!canAddAdmin()) {
                ToastUtils.showShortToast(R.string.group_admin_max_)
            } else {
                ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                        .withLong("group_id", groupInfo!!.groupId)
                        .withInt("select_type", 3).navigation(activity, 101)
            }
        }
        6 -> {
            // Invites are limited to the free seats, e.g. joinMode (the member limit) 500 minus
            // memberCount 480 allows 20.
            GroupUtil.inviteFriends(groupInfo!!.groupId, groupInfo!!.joinMode - groupInfo!!.memberCount, activity)
        }
        8 -> {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupInfo!!.groupId)
                    .withInt("select_type", 7).navigation(activity, 103)
        }
    }
}

fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    FriendiumLog.verbose("$tag [handleActivityResult] requestCode: $requestCode  resultCode:$resultCode data:$data")
    // Anything other than RESULT_OK is ignored, and so is a null data Intent.
    if(resultCode != Activity.RESULT_OK) return
    if (data != null) {
        when (requestCode) {
            100, 101, 103 -> {
                // Picks from the pickers opened by startAddAction go to the top of the list, so
                // two newly banned members appear above the existing ones. The whole list is then
                // shown again.
                val list = data.getParcelableArrayListExtra<GroupMember>("select_members")
                getMembers()!!.addAll(0, list!!)
                view.showMembers(getMembers(), false, selectType)
            }
            102 -> {
                // Request 102 carries UserCache entries. Each is cast to UserBuddy and turned into
                // a GroupMember for this group before addMembers sends the invite.
                val userCaches = data.getParcelableArrayListExtra<UserCache>("select_user_cache") as List<UserCache>
                val members = mutableListOf<GroupMember>()
                userCaches.forEach {
                    members.add(GroupUtil.buddyToMember(it as UserBuddy, groupInfo!!.groupId))
                }
                addMembers(members)
            }
            else -> {
                FriendiumLog.verbose("$tag see me,this is a bug")
            }
        }
    }
}


fun getSelectType(): Int {
    return selectType
}

/**
 * Returns the field itself, so appends made through it by loadMore and handleActivityResult change
 * the presenter's list directly.
 */
fun getMembers(): MutableList < GroupMember > {
    return members
}

fun setMembers(members: MutableList<GroupMember>) {
    // Replaces the list reference, so a list handed out earlier by getMembers no longer follows
    // it.
    this.members = members
}
}
