/*
 * Shows applicants as rows with an avatar, a name, and accept and reject buttons, reporting each
 * decision to actionListener. A caller fills the list with updateData, then removes or redraws
 * single rows by uid. bindItem resets each row and attaches a fresh accept listener and reject
 * listener. Each listener calls back into actionListener and then disables that row's buttons.
 */
package com.cyvabex.im.live.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.applylist.GuestApplyDialog.GuestActionListener
import com.cyvabex.im.live.bean.LiveUserInfo
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.ThemeUtils

class ApplyListAdapter(private var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var actionListener: GuestActionListener? = null
    private val tag = "[ApplyListAdapter]"

    /**
     * Backing list; positions in the RecyclerView equal indexes here.
     */
    private val items = mutableListOf<LiveUserInfo>()

    class ApplyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar = itemView.findViewById<MLDraweeView>(R.id.img_avatar)!!
        val nameText = itemView.findViewById<TextView>(R.id.txt_name)!!
        val acceptButton = itemView.findViewById<AppCompatImageView>(R.id.btn_accept)!!
        val rejectButton = itemView.findViewById<AppCompatImageView>(R.id.btn_reject)!!
    }

    /**
     * A null list leaves the current items as they are; no notify call is made here, so the caller
     * must refresh the view.
     */
    fun updateData(list: List<LiveUserInfo>?){
        FriendiumLog.verbose("$tag [updateData] list:$list")
        if(list != null) {
            items.clear()
            items.addAll(list)
        }
    }

    /**
     * Only the first row with a matching uid is removed; an unknown id does nothing.
     */
    fun removeItemById(id: Long) {
        val index = items.indexOfFirst { it.uid == id }
        if(index != -1) {
            items.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Rebinding the row also re-enables its buttons, since bindItem resets them.
     */
    fun refreshItemById(id: Long) {
        val index = items.indexOfFirst { it.uid == id }
        if(index != -1) {
            notifyItemChanged(index)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because createItemHolder only ever builds ApplyViewHolder.
        bindItem(holder as ApplyViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent, viewType)
    }

    /**
     * Returns null instead of throwing for a position outside 0 until items.size.
     */
    fun getItem(position: Int): LiveUserInfo? {
        if(position < 0 || position >= items.size) {
            return null
        }
        return items[position]
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ApplyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.live_apply_list_item, parent, false)
        return ApplyViewHolder(view)
    }

    /**
     * Holders are recycled, so alpha, enabled state and listeners left by an earlier tap are reset
     * on every bind.
     */
    fun bindItem(holder: ApplyViewHolder, position: Int) {
        val item = getItem(position)
        item?.let {
            if(TextUtils.isEmpty(it.avatar)) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatar)
            }else{
                FrescoUtils.loadAvatarUrl(it.avatar, holder.avatar)
            }
            EmojiUtils.setEmojiText(it.userName, holder.nameText)
            // The buttons' selected flag follows dark mode, alongside white or near-black name
            // text.
            if (ThemeUtils.isDarkMode()){
                holder.nameText.setTextColor(Color.parseColor("#ffffff"))
                holder.acceptButton.setSelected(true)
                holder.rejectButton.setSelected(true)
            } else {
                holder.nameText.setTextColor(Color.parseColor("#212121"))
                holder.acceptButton.setSelected(false)
                holder.rejectButton.setSelected(false)
            }
            holder.acceptButton.alpha = 1f
            holder.acceptButton.isEnabled = true
            holder.rejectButton.alpha = 1f
            holder.rejectButton.isEnabled = true
            // New listeners capture this item and holder, so a tap reports the uid bound at that
            // moment.
            holder.acceptButton.setOnClickListener(ApplyAcceptListener(it, this, holder))
            holder.rejectButton.setOnClickListener(ApplyRejectListener(it, this, holder))
        }
    }

}
