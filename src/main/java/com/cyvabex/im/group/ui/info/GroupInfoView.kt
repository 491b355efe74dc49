/*
 * Declares the calls a group-details screen must accept so other code can push group data, member
 * lists, dialogs and loading state into it without knowing the concrete view.
 */
package com.cyvabex.im.group.ui.info

import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember

interface GroupInfoView {
    fun onFinish()

    fun showMemberAction(
        index: Int,
        canMute: Boolean,
        targetIsMute: Boolean,
        targetIsAdmin: Boolean,
        isOwnerAction: Boolean
    )

    fun showMoreMenu(group: GroupInfo)

    fun setGroupSuperInfo(group: GroupInfo)

    fun showJoinSetting(group: GroupInfo)

    fun showAdmins(group: GroupInfo)

    fun showNameOnly(group: GroupInfo)

    /**
     * The member list is nullable here and in showMembers, so implementations must handle a null
     * list as well as an empty one.
     */
    fun showAvatarMembers(members: List<GroupMember>?)

    fun showGroupIcon(iconUrl: String)

    fun setLoading(isLoading: Boolean)

    fun showMemberStateViews()

    fun showMembers(groupInfo: GroupInfo, members: List<GroupMember>?)

    fun refreshMember(index: Int)

    fun showNormalGroupUpgradeTips()

    fun showBanner(groupInfo: GroupInfo?)

    fun showQrCodeImageDialog(groupInfo: GroupInfo, channel: String)

    /**
     * Title and content are passed as Ints, not text, so callers hand over identifiers that the
     * implementation must resolve.
     */
    fun showTipDialog(title: Int, content: Int)

    fun showOwnerStateViews()

    fun showNormalStateViews()
}
