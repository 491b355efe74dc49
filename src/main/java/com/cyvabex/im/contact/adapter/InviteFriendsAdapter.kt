/*
 * Lists contacts for an invite screen, with each row showing a display name, an initial and the
 * contact's lastName. Tapping a row hands that lastName and the current keyword to
 * AppUtils.sendInviteSms. setData replaces and sorts the backing list. The fast-scroll
 * RecyclerView asks getSectionTitle for the section letter and getPositionForProgress to turn a
 * drag position into a row. Text colors follow the night or day theme in effect when each holder
 * is created.
 */
package com.cyvabex.im.contact.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.base.DebouncedClickListener
import com.cyvabex.im.base.views.FontTextView
import com.cyvabex.im.base.views.fastscroll.views.FRecyclerView
import com.cyvabex.im.contact.model.ContactBuddy
import com.cyvabex.im.library.pinyin.PinyinUtils
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AppUtils
import com.cyvabex.im.util.ThemeUtils

class InviteFriendsAdapter(private val activity: Activity)
    : RecyclerView.Adapter<InviteFriendsAdapter.InviteFriendViewHolder>(),
    FRecyclerView.SectionIndexer2 {
    private val TAG = "[InviteFriendsAdapter] "

    private val contacts: ArrayList<ContactBuddy> = ArrayList()

    // passed to the invite action, not displayed
    var keyword = ""

    /**
     * Copies the list and sorts it by ContactBuddy's natural ordering. It does not notify the
     * adapter, so the caller must trigger a refresh afterwards.
     */
    fun setData(list: List<ContactBuddy>){
        contacts.clear()
        contacts.addAll(list)
        contacts.sort()
    }

    /**
     * The inflated view must not be null, or the !! throws.
     */
    inner class InviteFriendViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {
         val avatarView : TextView?
        val nameView : FontTextView?
        val subView : FontTextView?
        private val inviteView : TextView?

        init {
            avatarView = itemView.findViewById(R.id.contact_list_contact_avatar)
            nameView = itemView.findViewById(R.id.contact_list_contact_name)
            subView = itemView.findViewById(R.id.contact_list_contact_sub)
            inviteView = itemView.findViewById(R.id.contact_list_contact_invite)


            // theme mode 5 is the night theme
            if (ThemeUtils.isNightMode()) {

                nameView?.setTextColor(activity.resources.getColor(R.color.theme_color_night_list_title))
                subView?.setTextColor(activity.resources.getColor(R.color.theme_color_night_list_sub))
            } else {

                nameView?.setTextColor(activity.resources.getColor(R.color.theme_color_blue_list_title))
                subView?.setTextColor(activity.resources.getColor(R.color.theme_color_blue_list_sub))
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteFriendViewHolder {
        return InviteFriendViewHolder(LayoutInflater.from(activity).inflate(R.layout.contact_list_contact_item,
                parent, false))
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: InviteFriendViewHolder, position: Int) {
        FriendiumLog.verbose("$TAG onBindViewHolder position:${position}")

        val contact = contacts[position]

        holder.nameView?.text = AppUtils.getDisplayName(contact)
        holder.avatarView?.text = AppUtils.getInitialLetter(contact)
        holder.subView?.text = contact.lastName

        // A new listener is set on every bind so the click uses this position's contact rather
        // than one from an earlier binding of the recycled row.
        holder.itemView.setOnClickListener(object : DebouncedClickListener() {
            override fun onSafeClick(v: View) {
                AppUtils.sendInviteSms(activity, contact.lastName, keyword)
            }
        })
    }

    override fun getSectionTitle(position: Int): String {
        var displayName = ""
        // Positions outside the list fall back to an empty name instead of throwing.
        if (position in 0 until contacts.size) {
            displayName = AppUtils.getDisplayName(contacts[position])
        }
        return PinyinUtils.getLetter(displayName)
    }

    override fun getPositionForProgress(progress: Float): Int {
        // Truncates toward zero. With 40 items, progress 0.5 gives row 20, and 0.99 gives 39.6,
        // which becomes row 39.
        return (itemCount * progress).toInt()
    }
}
