/*
 * Lists group members with a name, an avatar and a role label, and reports taps and long presses
 * by position to an OnMemberChangeListener. updateMembers replaces the list but sends no change
 * notification, so the caller must notify the adapter itself. refreshMember only clears a member's
 * cached names. The members list is public, so callers can read the current contents.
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
import com.cyvabex.im.group.listener.OnMemberChangeListener
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils

class GroupMemberAdapter(private var context: Context) : RecyclerView.Adapter<GroupMemberViewHolder>() {

    val TAG = "[GroupMemberAdapter]"
    /**
     * Null until setListener is called; taps and long presses before then are ignored.
     */
    private var listener: OnMemberChangeListener? = null

    val members: MutableList<GroupMember> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupMemberViewHolder {
        return GroupMemberViewHolder(context, LayoutInflater.from(context).inflate(R.layout.groupinfo_member_item, null));
    }

    override fun onBindViewHolder(holder: GroupMemberViewHolder, position: Int) {
        val member = getMember(position)
        // sortKey is logged and shown as the member's display name.
        FriendiumLog.verbose(TAG + " [onBindViewHolder] position:" + position + " member name:" + member?.sortKey + " role:" + member?.role)
        // A null entry skips the view setup, though the listeners below are still attached.
        member?.let {
            EmojiUtils.setEmojiText(member.sortKey, holder.nameView)
            if (TextUtils.isEmpty(member.avatarUrlFromCache)) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatarView)
            } else {
                FrescoUtils.loadAvatarUrl(member.avatarUrlFromCache, holder.avatarView)
            }
            // Role 3 is an admin, 4 the owner; other roles get no label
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
                    // Hiding the label keeps a recycled row from showing an earlier member's admin
                    // or owner label.
                    holder.roleView?.visibility = View.GONE
                }
            }
        }

        // A click reports onMemberClick and a long press reports onMemberLongClick. Both pass the
        // holder's current adapterPosition, which is NO_POSITION (-1) during removal.
        holder.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                FriendiumLog.verbose(TAG + " [setOnClickListener] position:" + holder.adapterPosition)
                if (listener != null) {
                    listener?.onMemberClick(holder.adapterPosition)
                }
            }
        })

        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                FriendiumLog.verbose(TAG + " [setOnLongClickListener] position:" + holder.adapterPosition)
                if (listener != null) {
                    listener?.onMemberLongClick(holder.adapterPosition)
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true
            }
        })

    }

    fun setListener(listener: OnMemberChangeListener) {
        this.listener = listener
    }

    /**
     * Unlike the other adapters here, this does not call notifyDataSetChanged. A null list leaves
     * the members unchanged.
     */
    fun updateMembers(list: List<GroupMember>?) {
        if (list != null) {
            members.clear()
            members.addAll(list)
        }
    }

    /**
     * A position outside the list, including -1 from adapterPosition, throws
     * IndexOutOfBoundsException instead of returning null.
     */
    fun getMember(position: Int): GroupMember? {
        return members.get(position)
    }

    /**
     * Changes only the model and sends no notification, so the row shows its old name until it is
     * rebound.
     */
    fun refreshMember(position: Int) {
        getMember(position)?.clearCachedNames()
    }

    override fun getItemCount(): Int {
        return members.size
    }


}
