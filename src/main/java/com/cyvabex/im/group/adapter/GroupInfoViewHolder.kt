/*
 * Holds the views of one group row and colours them once, when the holder is built. Night mode
 * gives a night title colour and half-transparent white; otherwise fixed grey tones are used.
 * Because this runs only in init, a reused holder keeps the colours it was created with.
 */
package com.cyvabex.im.group.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.util.ThemeUtils

/**
 * itemView is asserted non-null, so a null view throws at construction.
 */
class GroupInfoViewHolder(mContext: Context, itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

    val avatarView: MLDraweeView? = itemView!!.findViewById(R.id.item_avatar)
    val nameView: TextView? = itemView!!.findViewById(R.id.item_txt_name)
    val typeView: TextView? = itemView!!.findViewById(R.id.item_txt_type)
    private val dividerView: View? = itemView!!.findViewById(R.id.divider_bottom)

    init {
        if (ThemeUtils.isNightMode()) {
            nameView?.setTextColor(mContext.resources.getColor(R.color.theme_color_night_title))
            typeView?.setTextColor(mContext.resources.getColor(R.color.white_50_transparent))
        } else {
            nameView?.setTextColor(mContext.resources.getColor(R.color.color_212121))
            typeView?.setTextColor(mContext.resources.getColor(R.color.color_7f7f7f))
        }

        // The divider takes its colour resource from ThemeUtils.dividerColor in both themes.
        dividerView?.setBackgroundColor(mContext.resources.getColor(ThemeUtils.dividerColor()))
    }
}
