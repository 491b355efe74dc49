/*
 * Shows a strip of group avatars in a RecyclerView, capped at ten slots, where the tenth slot
 * shows an action icon instead of a photo. updateUrls replaces the URL list and rebinds
 * everything. getItemCount limits the list size by maxCount and by ten. Each bind then uses
 * getItemViewType to show either the action view or the avatar view for that position.
 */
package com.cyvabex.im.group.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.util.ThemeUtils

class GroupAvatarAdapter(private var context: Context) : RecyclerView.Adapter<GroupAvatarAdapter.AvatarViewHolder>() {

    private val typeNormal = 1
    private val typeAction = 2
    private val urls: MutableList<String> = ArrayList()

    /**
     * Defaults to 0, so getItemCount returns 0 and nothing shows until a caller sets it.
     */
    var maxCount:Int = 0
    /**
     * A null list is ignored and the current URLs stay on screen.
     */
    fun updateUrls(list: List<String>?) {
        if (list != null) {
            urls.clear()
            urls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
        return AvatarViewHolder(LayoutInflater.from(context).inflate(R.layout.groupinfo_avatar_item, null))
    }

    override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
        if (getItemViewType(position) == typeAction) {
            holder.actionView?.visibility = View.VISIBLE
            // The action icon's selected state is set from night mode on each bind, not once per
            // holder.
            holder.actionView?.isSelected = ThemeUtils.isNightMode()
            holder.avatarView?.visibility = View.GONE
            return
        }
        holder.actionView?.visibility = View.GONE
        holder.avatarView?.visibility = View.VISIBLE
        // Only positions below 9 reach this line, and the count never exceeds urls.size, so the
        // index is within the list.
        val s = urls[position]
        if (TextUtils.isEmpty(s)) {
            FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatarView)
        } else {
            FrescoUtils.loadAvatarUrl(s, holder.avatarView)
        }
    }

    override fun getItemCount(): Int {
        // Example: 15 URLs with maxCount 12 give min(10, 12) = 10 slots, so slot 9 is the action
        // icon. 5 URLs with maxCount 20 give 5 slots and no action icon.
        return Math.min(10, Math.min(urls.size, maxCount))
    }

    // The tenth slot shows the action icon instead of an avatar
    override fun getItemViewType(position: Int): Int {
        return if (position >= 9) {
            typeAction
        } else {
            typeNormal
        }
    }


    inner class AvatarViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
        val avatarView: MLDraweeView? = view!!.findViewById(R.id.item_avatar)
        val actionView: ImageView? = view!!.findViewById(R.id.item_img_action);

    }
}
