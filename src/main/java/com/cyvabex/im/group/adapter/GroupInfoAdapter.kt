/*
 * Binds a list of GroupInfo rows, each with an avatar, an emoji-aware name and a type label, and
 * forwards row taps to an optional OnItemSelectListener. updateGroups replaces the list and
 * rebinds all rows. The listener gets only a position, which it can turn back into a GroupInfo
 * through getGroup.
 */
package com.cyvabex.im.group.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils

/**
 * Any group type other than 3 or 2 clears typeView, so a recycled row shows no stale type
 * label.
 */
class GroupInfoAdapter(private var context: Context) : RecyclerView.Adapter<GroupInfoViewHolder>() {

    private var groups: MutableList<GroupInfo> = ArrayList()
    var listener: OnItemSelectListener? = null

    /**
     * A null list is ignored and the rows already shown stay as they are.
     */
    fun updateGroups(list: List<GroupInfo>?) {
        if (list != null) {
            groups.clear()
            groups.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun getGroup(position: Int): GroupInfo {
        return groups[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupInfoViewHolder {
        // Inflating with a null parent means the item layout's root layout_ attributes are not
        // applied.
        return GroupInfoViewHolder(context, LayoutInflater.from(context).inflate(R.layout.item_group, null))
    }

    override fun onBindViewHolder(holder: GroupInfoViewHolder, position: Int) {
        val info = getGroup(position)

        // The avatar URL is read from the introduction field. An empty value falls back to the
        // default group drawable.
        if (TextUtils.isEmpty(info.introduction)) {
            FrescoUtils.setAvatarResource(R.drawable.all_avatar_group_default, holder.avatarView)
        } else {
            FrescoUtils.loadAvatarUrl(info.introduction, holder.avatarView)
        }
        EmojiUtils.setEmojiText(info.groupName, holder.nameView)
        // Group type 3 is a contracted group, 2 a regular live group
        when (info.groupType) {
            3 -> {
                holder.typeView?.setText(R.string.contracted_group)
            }
            2 -> {
                holder.typeView?.setText(R.string.regular_live_gp)
            }
            else -> {
                holder.typeView?.text = ""
            }
        }

        // A new listener is attached on each bind. It reads adapterPosition when the tap happens,
        // so the reported index reflects any moves since the bind and can be NO_POSITION (-1).
        // Taps are dropped while listener is null.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (listener != null) {
                    listener!!.onItemSelect(view, holder.adapterPosition)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return groups.size
    }
}
