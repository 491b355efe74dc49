/*
 * Handles the anchor fetch result. On msg.what 0 it clears the group's anchors, marks the members
 * matching the returned ids, writes them back and shows the number of returned ids. Other codes
 * are ignored.
 */
package com.cyvabex.im.group.ui.edit

import android.os.Message
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.util.MessageCallback

class MemberUpdateCallback(private val info: GroupInfo, private val activity: GroupInfoEditActivity) : MessageCallback {
    override fun callBack(msg: Message) {
        msg.run {
            if (this.what == 0) {
                GroupDbHelper.clearGroupAnchors(info.groupId)
                @Suppress("UNCHECKED_CAST")
                val result = this.obj as MutableList<Long>
                val tMembers = GroupDbHelper.getGroupMembersByMemberIds(info.groupId, result)
                for (member in tMembers) {
                    member.isAnchor = true
                }
                GroupDbHelper.updateGroupMemberInfos(tMembers)

                // Setting the flag before posting the count stops a later refreshMemberCount(true)
                // from replacing it with the database count.
                activity.isSuppressSwitchCallback = true
                activity.setLiveHostCount(result.size)
            }
        }
    }
}
