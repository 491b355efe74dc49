/*
 * Compares two member lists for DiffUtil. Rows match by userId, and a matched row counts as
 * unchanged only when sortKey, avatarUrlFromCache and role are all equal, which are the three
 * fields GroupMemberAdapter displays.
 */
package com.cyvabex.im.group.adapter

import androidx.recyclerview.widget.DiffUtil
import com.cyvabex.im.group.bean.GroupMember

class GroupMemberDiffCallback(
    private val oldList: List<GroupMember>, private val newList: List<GroupMember>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].userId == newList[newItemPosition].userId
    }

    /**
     * Returns false at the first field that differs, checking name, then avatar, then role.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldMember = oldList[oldItemPosition]
        val newMember = newList[newItemPosition]
        if (oldMember.sortKey != newMember.sortKey) {
            return false
        }
        if (oldMember.avatarUrlFromCache != newMember.avatarUrlFromCache) {
            return false
        }
        return oldMember.role == newMember.role
    }
}
