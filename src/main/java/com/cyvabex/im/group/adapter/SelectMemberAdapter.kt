/*
 * Shows group members in a RecyclerView for picking; each row has a name, an avatar, a role badge
 * and a description line whose content depends on selectType. Callers fill the private members
 * list through setData or addData and can drop rows with removeMember. onCreateViewHolder inflates
 * a row, and onBindViewHolder fills it from the member at that position. selectType and
 * liveUserMap are read only at bind time, so changing them affects only rows bound afterwards. Row
 * taps go to itemSelectListener with the holder's current adapter position.
 */
package com.cyvabex.im.group.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.bean.LiveStatistics
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DateFormatUtils

class SelectMemberAdapter(private val context: Context) : RecyclerView.Adapter<GroupMemberViewHolder>() {

    /**
     * Prefix put in front of every log line from this adapter.
     */
    val tag = "[SelectMemberAdapter]"

    /**
     * Backing list for every position-based lookup; only setData, addData and removeMember change
     * it.
     */
    private val members = mutableListOf<GroupMember>()
    /**
     * Chooses the description line in bindMemberView: 2 and 7 have their own branches, and any
     * other value hides the line.
     */
    var selectType = 0
    /**
     * Live statistics keyed by user id, read only when selectType is 7 to show a waiting time.
     */
    var liveUserMap: Map<Long, LiveStatistics>? = null

    var itemSelectListener: OnItemSelectListener? = null

    /**
     * Replaces the whole list, or empties it when list is null, without sending any change notice,
     * so the caller must refresh the view afterwards.
     */
    fun setData(list: MutableList<GroupMember>?) {
        FriendiumLog.verbose("$tag [setData] list:${list?.size}")
        members.clear()
        list?.let { members.addAll(it) }
    }

    /**
     * Appends and announces only the new range; a null or empty list returns without a notice.
     */
    fun addData(list: MutableList<GroupMember>?) {
        FriendiumLog.verbose("$tag [addData] list:${list?.size}")
        list?.let {
            if (list.size <= 0) {
                return
            }
            // Captured before addAll so the range starts at the old end, e.g. 5 members plus 3 new
            // gives notifyItemRangeInserted(5, 3).
            val start = members.size
            members.addAll(list)
            notifyItemRangeInserted(start, it.size)
        }
    }

    /**
     * Ignores positions outside the list; otherwise removes the row and asks rows from that
     * position onward to rebind.
     */
    fun removeMember(position: Int) {
        if (position in members.indices) {
            members.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, itemCount)
        }
    }

    /**
     * Returns null when position is at or past the end, which lets bindMemberView skip filling a
     * row.
     */
    fun getMember(position: Int) = if (members.size > position) members[position] else null
    fun getMemberCount() = members.size

    override fun getItemCount() = members.size

    override fun onBindViewHolder(holder: GroupMemberViewHolder, position: Int) {
        bindMemberView(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupMemberViewHolder {
        return createMemberViewHolder(parent, viewType)
    }

    private fun createMemberViewHolder(parent: ViewGroup, viewType: Int): GroupMemberViewHolder {
        return GroupMemberViewHolder(context,
            LayoutInflater.from(context).inflate(R.layout.item_group_member_select, null)
        )
    }

    private fun bindMemberView(holder: GroupMemberViewHolder, position: Int) {
        // If the member is null, no row fields are filled; only the click listener is set.
        val member = getMember(position)
        FriendiumLog.verbose("$tag [onBindViewHolder] position:$position member name:${member?.sortKey} role:${member?.role} selectType:$selectType")
        member?.let {
            EmojiUtils.setEmojiText(member.sortKey, holder.nameView)
            // Falls back to the default avatar drawable when the cached avatar URL is null or
            // empty.
            if (TextUtils.isEmpty(member.getAvatarUrlFromCache())) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatarView)
            } else {
                FrescoUtils.loadAvatarUrl(member.getAvatarUrlFromCache(), holder.avatarView)
            }

            // role 3 is admin, role 4 is owner
            when (member.role) {
                3 -> {
                    holder.roleView?.visibility = View.VISIBLE
                    holder.roleView?.setText(R.string.admin)
                }
                4 -> {
                    holder.roleView?.visibility = View.VISIBLE
                    holder.roleView?.setText(R.string.owner)
                }
                else -> {
                    holder.roleView?.visibility = View.GONE
                }
            }

            when (selectType) {
                2 -> {
                    // The formatted update time is written but the line stays hidden for this
                    // type.
                    holder.descView?.text = DateFormatUtils.formatDateTime(context, member.updateTime)
                    holder.descView?.visibility = View.GONE
                }
                7 -> {
                    // A member not in the map has the line hidden; a member in the map has its
                    // wait duration formatted by formatWaitTime.
                    if (liveUserMap != null) {
                        if (liveUserMap!!.containsKey(member.userId)) {
                            holder.descView?.visibility = View.VISIBLE
                            val item = liveUserMap!![member.userId]
                            holder.descView?.text = formatWaitTime(item!!.getWaitDuration())
                        } else {
                            holder.descView?.visibility = View.GONE
                        }
                    }
                }
                else -> {
                    holder.descView?.visibility = View.GONE
                }
            }
        }

        // Reads adapterPosition at click time instead of the bound position, so the listener gets
        // the row's place after any later insertions or removals.
        holder.itemView.setOnClickListener {
            FriendiumLog.verbose("$tag [onItemClick] position:${holder.adapterPosition}")
            itemSelectListener?.onItemSelect(it, holder.adapterPosition)
        }
    }

    /**
     * Turns milliseconds into seconds, then picks the largest unit: 90,061,000 ms gives 1 day;
     * 5,400,000 ms gives 1 hr 30 min; 150,000 ms gives 2 min; anything under 60 s gives 0 min.
     */
    private fun formatWaitTime(waitDuration: Long): String {
        var millTime = waitDuration
        millTime /= 1000
        val days = millTime / (24 * 3600)
        if (days > 0) {
            return String.format(context.resources.getString(R.string.will_replied_in_x_day),
                days)

        } else {
            val hours = millTime / 3600
            // Minutes within the current hour, e.g. 5400 s gives 90 % 60 = 30.
            var minutes = millTime / 60 % 60
            if (hours > 0) {
                return String.format(
                    context.resources.getString(R.string.will_replied_in_x_hr_y_min), hours,
                    minutes
                )

            } else {
                return String.format(context.resources.getString(R.string.will_replied_in_x_min),
                    minutes)
            }

        }
    }


}
