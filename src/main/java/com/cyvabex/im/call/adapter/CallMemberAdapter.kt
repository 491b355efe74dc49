/*
 * Feeds a RecyclerView of call participants. updateMembers rebuilds the backing list with the
 * signed-in account, built from AccountManager3, at index 0 and the given members after it. The
 * binding methods read rows back through getMember. Each row shows an avatar (a default drawable
 * when the URL is empty), an emoji-aware display name, and a label visible only on the row whose
 * uuid matches the signed-in account. Tapping a row reports the position to the optional select
 * listener and then opens the user-info route for that row's uuid, while theme colors are applied
 * once when each member view holder is created.
 */
package com.cyvabex.im.call.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.call.bean.CallUserInfo
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.ThemeUtils

class CallMemberAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val logTag = "[SelectMemberAdapter]"
    /**
     * Backing list; it is empty until updateMembers first runs and holds at least the current-user
     * entry afterwards.
     */
    private var members = mutableListOf<CallUserInfo>()
    private val viewTypeMember = 1
    private val viewTypeFooter = 2
    private var selectListener: OnItemSelectListener? = null

    // The current user is always listed first, followed by the given members
    fun updateMembers(memberList: List<CallUserInfo>?) {
        // Clearing first means each call replaces the list rather than appending to it, so a null
        // memberList leaves just the single current-user entry.
        members.clear()
        val myInfo = CallUserInfo()
        myInfo.uuid = AccountManager3.getInstance().uuid
        myInfo.avatar = AccountManager3.getInstance().avatarUrl
        myInfo.firstName = AccountManager3.getInstance().firstName
        myInfo.lastName = AccountManager3.getInstance().lastName
        myInfo.userName = AccountManager3.getInstance().userName
        members.add(myInfo)
        memberList?.let {
            members.addAll(memberList)
        }
    }

    fun getMember(position: Int): CallUserInfo? {
        // Only the upper bound is checked: with three members, position 3 returns null instead of
        // throwing.
        if (members.size > position) {
            return members[position]
        }
        return null
    }

    override fun getItemCount(): Int {
        return members.size
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypeMember
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeMember) {
            MemberViewHolder(LayoutInflater.from(context).inflate(R.layout.item_call_member, null))
        } else {
            FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_call_member_footer, null))
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == viewTypeMember) {
            holder as MemberViewHolder
            val userData = getMember(position)
            userData?.let{
                // TextUtils.isEmpty treats both null and an empty string as missing, and either
                // case falls back to the bundled default avatar.
                if (TextUtils.isEmpty(userData.avatar)) {
                    FrescoUtils.setAvatarResource(R.drawable.all_avatar_user_default, holder.avatar)
                } else {
                    FrescoUtils.loadAvatarUrl(userData.avatar, holder.avatar)
                }
                EmojiUtils.setEmojiText(userData.getDisplayName(), holder.txtName)
                holder.txtMe?.let {
                    // Compared with the live account uuid, so the label follows the signed-in user
                    // rather than the row index.
                    it.visibility = if (userData.uuid == AccountManager3.getInstance().uuid) View.VISIBLE else View.GONE
                }
            }
            //用户条目点击
            holder.itemView.setOnClickListener { v ->
                FriendiumLog.verbose("$logTag [onItemClick] position:$position")
                // The listener is told first, and the navigation below runs whether or not a
                // listener is set.
                selectListener?.onItemSelect(v, position)

                val routePath = "/cyvabex_frienduim/user_info"
                // The row's uuid is passed as a Long under key_uin, using the position captured
                // when this row was bound.
                ARouter.getInstance().build(routePath).withLong("key_uin", userData!!.uuid).navigation()
            }
        } else {
            holder as FooterViewHolder
            val count = itemCount - 1
            holder.memberCount?.text = (count).toString()
        }
    }

    /**
     * Looks up the member-count label once at creation; the field stays null if the layout lacks
     * that id.
     */
    inner class FooterViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var memberCount: TextView? = null
            private set
        init {
            memberCount = view.findViewById(R.id.item_member_cnt)
        }
    }

    inner class MemberViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var avatar: MLDraweeView? = view.findViewById(R.id.item_avatar)
            private set
        var txtMe: TextView? = view.findViewById(R.id.item_txt_me)
            private set
        var txtName: TextView? = view.findViewById(R.id.item_txt_name)
            private set
        private var divider: View? = view.findViewById(R.id.divider_bottom)

        /**
         * These colors depend only on the theme, not on the row, so they are set once per holder
         * here rather than on every bind.
         */
        init {
            txtName?.let {
                it.setTextColor(context.resources.getColor(ThemeUtils.getTitleTextColor()))
            }
            divider?.let {
                it.setBackgroundColor(context.resources.getColor(ThemeUtils.getDividerColor()))
            }
            txtMe?.let {
                it.setTextColor(context.resources.getColor(ThemeUtils.getLabelTextColor()))
            }
        }
    }
}
