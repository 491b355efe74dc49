/*
 * Counts one group's ban, admin and member entries through GroupDbHelper on the executing worker
 * thread, then writes them into slot 3 of the three management rows on the UI thread. memberLimit
 * == 4 is passed as a flag to the ban and member counts.
 */
package com.cyvabex.im.group.ui.edit

import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.bean.GroupInfo

internal class LoadCountsRunnable(
    private val info: GroupInfo,
    private val activity: GroupInfoEditActivity
) : Runnable {
    override fun run() {
        val banCount = GroupDbHelper.countGroupMembers(info.groupId, info.memberLimit == 4)
        val adminCount = GroupDbHelper.countGroupAdmins(info.groupId)
        val memberCount = GroupDbHelper.countGroupMembersFiltered(info.groupId, false, info.memberLimit == 4)
        activity.runOnUiThread {
            activity.mItemBan?.setContentText(3, banCount.toString())
            activity.mItemAdmin?.setContentText(3, adminCount.toString())
            activity.mItemMember?.setContentText(3, memberCount.toString())
        }
    }
}
