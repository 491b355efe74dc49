package com.cyvabex.im.group.ui.info

import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember

/**
 * Screen contract for a group's info page.
 */
interface GroupInfoView {
    fun onFinish()

    fun updatePermissions(
        groupRole: Int,
        canEditGroupInfo: Boolean,
        canInvite: Boolean,
        canRemove: Boolean,
        canBan: Boolean
    )

    fun showGroupInfo(group: GroupInfo)

    fun showDetail(group: GroupInfo)

    fun showJoinSetting(group: GroupInfo)

    fun showAdmins(group: GroupInfo)

    fun showOwner(group: GroupInfo)

    /**
     * members may be null, so implementations must handle null as well as an empty list.
     */
    fun showMemberList(members: List<GroupMember>?)

    fun showError(errMsg: String)

    fun setLoading(isLoading: Boolean)

    fun onRefresh()

    /**
     * members may be null here too.
     */
    fun showMembers(groupInfo: GroupInfo, members: List<GroupMember>?)

    fun showStatus(groupRole: Int)

    fun hideLoading()

    /**
     * groupInfo may be null, so implementations must handle a group that has not loaded.
     */
    fun showBanner(groupInfo: GroupInfo?)

    fun showGroupAlias(groupInfo: GroupInfo, alias: String)

    fun showStatistics(groupMemberCount: Int, groupAdminCount: Int)

    fun showEmpty()

    fun showDialog()
}
