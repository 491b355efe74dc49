/*
 * Shows one call-history conversation in a RecyclerView. Adapter position 0 is a header with the
 * avatars, room name, member count and unread missed-call count of headerCallInfo, plus audio and
 * video call buttons. Every later position shows one CallInfo from callInfos, shifted by one. The
 * owning activity supplies data through setCallInfos, prependCalls, appendCalls and updateHeader,
 * and bindItem picks each row's label, icon and duration from the call's duration and status. A
 * long press starts select mode, where taps toggle each CallInfo's isConnected flag and the
 * selectedCalls list.
 */
package com.cyvabex.im.call.adapter

import android.app.Activity
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.base.views.PicsView
import com.cyvabex.im.base.views.VectorCompatTextView
import com.cyvabex.im.call.CallUtil
import com.cyvabex.im.call.bean.AvatarNamePair
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.CallUserInfo
import com.cyvabex.im.call.CallModels.RoomPosition
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.call.ui.detail.CallDetailActivity
import com.cyvabex.im.contact.model.UserBuddy
import com.cyvabex.im.contact.ui.ContactSelectActivity
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.util.DateFormatUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.voip.VoipConfig
import com.cyvabex.im.voip.VoipUtils

import org.greenrobot.eventbus.EventBus

/**
 * The activity is cast to CallDetailActivity when the last selected row is deselected, so the
 * adapter must be created with that activity for select mode to end without a ClassCastException.
 */
class CallDetailAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val logTag = "[CallDetailAdapter]"
    /**
     * View type constants. getItemViewType returns headerViewType for position 0 and listViewType
     * for every other position.
     */
    private val listViewType: Int = 1
    private val headerViewType = 0
    /**
     * The call shown in the header. Direct calls take the peer uuid from its first user, and
     * contact selection takes its user list, so item and header clicks rely on updateHeader having
     * been called first.
     */
    private var headerCallInfo: CallInfo? = null
    private var selectMode: Boolean = false
    /**
     * Makes sure the room avatar is requested at most once per adapter, even though bindHeader
     * runs again on every rebind of position 0. A failed request is not retried, because the flag
     * stays true.
     */
    private var avatarRequested: Boolean = false
    /**
     * Set to true in bindHeader when the header call has exactly one user. Nothing in this class
     * sets it back to false. It decides between a direct call and contact selection.
     */
    var singleMember: Boolean = false
    /**
     * Stored by updateHeader and only read when the avatar request succeeds, where it is posted
     * inside a RoomPosition event.
     */
    var selectedPosition = 0
    private var unreadCount: Int = 0
    private var listener: OnItemSelectListener? = null
    var activity:Activity = activity

    /**
     * List rows in display order. The call at index i is bound at adapter position i + 1.
     */
    private val callInfos = mutableListOf<CallInfo>()
    /**
     * Calls whose isConnected flag was set through setItemSelected. In this adapter, isConnected
     * serves as the row's selection mark.
     */
    private val selectedCalls = mutableListOf<CallInfo>()

    /**
     * Views are inflated without a parent, so RecyclerView gives each one default layout params
     * instead of the layout root's own. Any view type other than the header gets a call row
     * holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            headerViewType -> {
                return HeaderViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_call_detail_top, null)
                )
            }
            listViewType -> {
                return CallItemViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_call_detail_list, null)
                )
            }
            else -> {
                return CallItemViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_call_detail_list, null)
                )
            }
        }
    }

    fun getHeaderCallInfo(): CallInfo? {
        return headerCallInfo
    }

    /**
     * Only position 0 is rebound. The position argument is not used for binding; it is kept for
     * the RoomPosition event posted after the room avatar is created.
     */
    fun updateHeader(callInfo: CallInfo?, unreadCount: Int, position: Int) {
        headerCallInfo = callInfo
        selectedPosition = position
        this.unreadCount = unreadCount
        notifyItemChanged(0)
    }

    /**
     * Replaces every row and redraws the whole list, the header included.
     */
    fun setCallInfos(infos: List<CallInfo>) {
        callInfos.clear()
        callInfos.addAll(infos)
        notifyDataSetChanged()
    }

    /**
     * Inserts infos ahead of the existing rows, keeping their given order, then redraws every row.
     */
    fun prependCalls(infos: List<CallInfo>) {
        callInfos.addAll(0, infos)
        notifyItemRangeInserted(0, infos.size)
        notifyDataSetChanged()
    }

    /**
     * last is the old row count, so the new calls start at list index last. Every row is redrawn
     * afterwards.
     */
    fun appendCalls(infos: List<CallInfo>) {
        var last = callInfos.size
        callInfos.addAll(infos)
        notifyItemRangeInserted(last, infos.size)
        notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, not a copy. clearSelection and deleteSelectedCalls empty
     * it, and callers holding the list will see that change.
     */
    fun getSelectedCalls(): List<CallInfo> {
        return selectedCalls
    }

    fun setListener(listener: OnItemSelectListener?) {
        this.listener = listener
    }

    /**
     * Only switches the flag. It does not change any row's isConnected value and does not redraw
     * anything.
     */
    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
    }

    fun isInSelectModel(): Boolean {
        return selectMode
    }

    /**
     * Clears each selected call's mark and rebinds its row. For example, the call at list index 2
     * is rebound at adapter position 3. The adapter then leaves select mode.
     */
    fun clearSelection() {
        for (info in selectedCalls) {
            info.isConnected = false
            notifyItemChanged(toAdapterPosition(callInfos.indexOf(info)))
        }
        this.selectMode = false
        selectedCalls.clear()
    }

    /**
     * Removes the selected calls from this adapter's list only. Each position is worked out before
     * remove(), because indexOf returns -1 once the call is gone. Rows from that position to the
     * end are rebound, because each row's click listeners hold the position captured when it was
     * bound.
     */
    fun deleteSelectedCalls() {
        FriendiumLog.verbose("$logTag [deleteSelectCallList]")
        for (info in selectedCalls) {
            if (callInfos.contains(info)) {
                val adapterPosition = toAdapterPosition(callInfos.indexOf(info))
                callInfos.remove(info)
                notifyItemRemoved(adapterPosition)
                notifyItemRangeChanged(adapterPosition, itemCount)
            }
        }
        selectedCalls.clear()
        selectMode = false
    }

    /**
     * postion is an adapter position, with the header at 0. Selecting adds the call to
     * selectedCalls. Deselecting removes it, and when that empties the list the adapter leaves
     * select mode and asks the activity to leave multi-select mode too.
     */
    private fun setItemSelected(isSelected: Boolean, postion: Int) {
        val info = getCallInfoAt(postion)
        if (info != null) {
            info.isConnected = isSelected
            notifyItemChanged(postion)
            if (info.isConnected) {
                selectedCalls.add(info)
            } else {
                if (selectedCalls.contains(info)) {
                    selectedCalls.remove(info)
                }
                if (selectedCalls.size == 0) {
                    selectMode = false
                    activity?.let {
                        (activity as CallDetailActivity).exitMultiMode()
                    }
                }
            }
        }
    }

    // position 0 is the header, list items start at 1
    fun getCallInfoAt(position: Int): CallInfo? {
        // Example: position 3 returns callInfos[2]. A position past the last row throws
        // IndexOutOfBoundsException instead of returning null.
        return when (position) {
            0 -> null
            else -> callInfos[position - 1]
        }
    }

    /**
     * The extra 1 is the header, so an empty call list still shows a header, with a count of 1.
     */
    override fun getItemCount(): Int {
        return callInfos.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return headerViewType
        }
        return listViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        when (viewType) {
            listViewType -> {
                bindItem(holder as CallItemViewHolder, position)
            }
            headerViewType -> {
                bindHeader(holder as HeaderViewHolder)
            }
        }
    }

    /**
     * Builds up to four avatars. For rooms with more than one user, the current account's avatar
     * comes first. Example: with 5 users, the list holds your own avatar and the first 3 users.
     * With 1 user, it holds that user's avatar under their full display name. The unread views and
     * click listeners below are set even when headerCallInfo is null.
     */
    private fun bindHeader(holder: HeaderViewHolder) {
        var callInfo = headerCallInfo
        if (callInfo != null) {
            val users = callInfo.users
            users?.let {
                val ifSingleMember = it.size == 1
                if (ifSingleMember) {
                    singleMember = true
                }
                var pics = ArrayList<AvatarNamePair>()

                // Your own avatar is added only for rooms with several users, so a single-user
                // room shows just the other person.
                if (it.size > 1) {
                    var account = AccountManager3.getInstance()
                    var avatarUrl = account.avatarUrl
                    var accountName = account.displayName
                    pics.add(AvatarNamePair(avatarUrl, accountName))
                }

                // Single-user rooms use displayName; larger rooms use the shorter
                // getDisplaySimpleName so that several names fit.
                for (user: CallUserInfo in it) {
                    FriendiumLog.verbose("$logTag user avatar:${user.avatar}");

                    // userName
                    var userName = if(ifSingleMember) user.displayName else user.getDisplaySimpleName()
                    pics.add(AvatarNamePair(user.avatar, userName))

                    // max 4 pics
                    if (pics.size == 4) {
                        // Stops the loop at four avatars, counting your own when it was added.
                        break
                    }
                }

                // The avatar area is square: its height is set to the screen width.
                var width = DisplayUtils.getScreenSize(activity).x
                var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width);
                holder.avatarsView
                    ?.setLayoutParams(params)
                holder.avatarsView?.setPlaceholder(R.drawable.main_avatar_default)?.setPics(pics)

                EmojiUtils.setEmojiText(callInfo.roomName, holder.memberNameText)
                // The +1 counts the current account. Example: 3 users show "4".
                holder.memberCountText?.setText((users.size + 1).toString())
                holder.memberCountText?.setVisibility(if (this.singleMember) View.GONE else View.VISIBLE)
                FriendiumLog.verbose("$logTag picsSize:${pics.size}");
                // 检查房间头像
                if (pics.size >= 2) {
                    // pics reaches 2 only when the room has more than one user, because a single
                    // user yields one avatar. A callback with what == 0 counts as success; any
                    // other value is ignored.
                    if (!avatarRequested) {
                        avatarRequested = true
                        CallUtil.createNewCallAvatar(headerCallInfo!!, object : MessageCallback {
                            override fun callBack(msg: Message) {
                                if (msg.what == 0) {
                                    FriendiumLog.verbose("$logTag [createNewCallAvatar] succ position:")
                                    EventBus.getDefault().post(RoomPosition(selectedPosition))
                                }
                            }
                        })
                    }

                }
            }

        }

        // Both the badge and the tip are hidden when unreadCount is 0 or less.
        holder.unreadTipText?.setVisibility(if (unreadCount > 0) View.VISIBLE else View.GONE)
        holder.unreadTagText?.setVisibility(if (unreadCount > 0) View.VISIBLE else View.GONE)
        holder.unreadTagText?.setText(unreadCount.toString())
        // unreadCount both selects the plural form and fills in the number.
        holder.unreadTipText?.setText(
                activity.getResources().getQuantityString(
                        R.plurals.unread_missed_call_count_plurals,
                        unreadCount, unreadCount
                )
        )

        // ClickThrottle drops rapid repeated taps. The member screen gets headerCallInfo under the
        // key "call_info".
        holder.memberCountText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!ClickThrottle.shouldAllowAction()) {
                    return
                }
                ARouter.getInstance().build("/cyvabex_frienduim/voip_call_member")
                        .withParcelable("call_info", headerCallInfo)
                        .navigation()
            }
        })
        // Passes false as the second argument, where the audio button passes true. With one member
        // this calls users[0] directly; otherwise it opens contact selection.
        holder.videoCallText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!ClickThrottle.shouldAllowAction()) {
                    return
                }
                // If the record permission check fails, the tap does nothing here.
                if (VoipUtils.checkRecordPermission(activity)) {
                    if (singleMember) {
                        VoipUtils.startCallP2p(
                            activity,
                            false,
                            true,
                            AccountManager3.getInstance().getUuid(),
                            headerCallInfo!!.users[0]!!.uuid
                        )
                    } else {
                        startContactSelect(false)
                    }
                }
            }
        })

        holder.audioCallText?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!ClickThrottle.shouldAllowAction()) {
                    return
                }
                if (VoipUtils.checkRecordPermission(activity)) {
                    if (singleMember) {
                        VoipUtils.startCallP2p(
                            activity,
                            true,
                            true,
                            AccountManager3.getInstance().getUuid(),
                            headerCallInfo!!.users[0]!!.uuid
                        )
                    } else {
                        startContactSelect(true)
                    }
                }
            }
        })
    }

    /**
     * Group calls with a duration of 0 show the outgoing label and elapsed time; other group calls
     * go to bindIncomingState. One-to-one calls with a duration of 0 go to bindOutgoingState;
     * others go to bindMissedState. The text color is reset first, because the missed branches
     * recolor the label and holders are reused.
     */
    private fun bindItem(holder: CallItemViewHolder, position: Int) {
        var itemCallInfo = getCallInfoAt(position)
        holder.callTypeText?.setTextColor(
            activity.resources.getColor(ThemeUtils.textColorRes())
        )
        itemCallInfo?.let { info ->

            if (CallUtil.isGroupCall(info)) {
                if (info.duration == 0L) {
                    holder.callTypeText?.setText(R.string.calllog_outgoing_type)
                    holder.callTypeIcon?.setImageResource(R.drawable.voip_item_call_out_svg)
                    setDurationText(info, holder.durationText!!)
                } else {
                    bindIncomingState(info, holder.callTypeText!!, holder.callTypeIcon!!, holder.durationText!!)
                }
            } else {
                if (info.duration == 0L) {
                    bindOutgoingState(info, holder.callTypeText!!, holder.durationText!!)
                    holder.callTypeIcon?.setImageResource(R.drawable.voip_item_call_out_svg)
                } else {
                    bindMissedState(info, holder.callTypeText!!, holder.callTypeIcon!!, holder.durationText!!)
                }
            }

            // The time shown is the call's createTime, not its updateTime.
            holder.timeText?.setText(
                DateFormatUtils.formatDateTime(
                    activity,
                    info.createTime
                )
            )
            holder.mediaTypeIcon?.setImageResource(
                if (CallUtil.isAudioCall(
                        info
                    )
                ) R.drawable.voip_type_audio_svg else R.drawable.voip_type_video_svg
            )

            // 多选
            holder.rootView?.setSelected(info.isConnected)
            // The click and long-press listeners capture this bind's position, so they need a
            // rebind after rows shift. Outside select mode, tapping a row calls again using that
            // row's media type.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    FriendiumLog.verbose("$logTag item onclick isSelectModel:${selectMode}")
                    if (selectMode) {
                        setItemSelected(!info.isConnected, position)
                    } else {
                        if (singleMember) {
                            val isAudioCall = CallUtil.isAudioCall(info)
                            VoipUtils.startCallP2p(
                                activity,
                                isAudioCall,
                                true,
                                AccountManager3.getInstance().getUuid(),
                                headerCallInfo!!.users[0]!!.uuid
                            )
                        } else {
                            startContactSelect(CallUtil.isAudioCall(info))
                        }
                    }
                }
            })
            // Only the first long press enters select mode and marks the row. During select mode
            // it returns false and leaves the event unconsumed.
            holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    FriendiumLog.verbose("$logTag item onlongclick isSelectModel:${selectMode}")
                    if (!selectMode) {
                        selectMode = true
                        setItemSelected(true, position)
                        listener?.let {
                            // The listener receives the pressed view and its adapter position.
                            it.onItemSelect(v!!, position)
                        }
                        return true;
                    }
                    return false;
                }
            })
        }

    }

    /**
     * Elapsed time is updateTime minus createTime, and negative values are clamped to 0. Example:
     * createTime 1000 and updateTime 61000 pass 60000 to formatTalkTime, while reversed times pass
     * 0.
     */
    private fun setDurationText(info: CallInfo, durationText: TextView) {
        var duration = info.updateTime - info.createTime
        duration = if (duration < 0) 0 else duration
        durationText.setText(
            VoipUtils
                .formatTalkTime(activity, duration)
        )
    }

    /**
     * Maps status to the label for one-to-one calls with a duration of 0. Only mediaTypeNone,
     * roleCallee and roleViewer show real elapsed time; every other status shows formatTalkTime of
     * 0. The caller sets the icon.
     */
    private fun bindOutgoingState(info: CallInfo, callTypeText: TextView, durationText: TextView) {
        var typeTex = 0

        when (info.status) {
            VoipConfig.CallAction.mediaTypeNone,
            VoipConfig.CallAction.roleCallee,
            VoipConfig.CallAction.roleViewer -> {
                typeTex = R.string.calllog_outgoing_type
                setDurationText(info, durationText)
            }
            VoipConfig.CallAction.roleCaller -> {
                typeTex = R.string.calllog_declined_type
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
            VoipConfig.CallAction.actionCallerCanceled,
            VoipConfig.CallAction.actionAccept,
            VoipConfig.CallAction.actionReject,
            VoipConfig.CallAction.actionHandup,
            VoipConfig.CallAction.actionTimeout,
            VoipConfig.CallAction.actionBusy -> {
                typeTex = R.string.calllog_canceled_type
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
            VoipConfig.CallAction.actionCancel -> {
                typeTex = R.string.this_person_version_not_support
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
            else -> {
                // Statuses not listed above are logged as errors and labeled unknown_version.
                FriendiumLog.error(logTag + " [setP2PIncomingState] bug!!! unExpect endCause:" + info.status)
                typeTex = R.string.unknown_version
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
        }
        if (typeTex == 0) {
            callTypeText.setText("")
        } else {
            callTypeText.setText(typeTex)
        }
    }

    /**
     * Maps status to the label and icon for one-to-one calls with a nonzero duration. The missed
     * cases also switch the label to the missed-call color. bindItem resets that color on the next
     * bind.
     */
    private fun bindMissedState(info: CallInfo, callTypeText: TextView, callTypeIcon: ImageView, durationText: TextView) {
        var typeTex = 0
        var icoId = R.drawable.voip_item_call_in_svg
        when (info.status) {
            VoipConfig.CallAction.mediaTypeNone,
            VoipConfig.CallAction.roleCallee,
            VoipConfig.CallAction.roleViewer -> {
                typeTex = R.string.calllog_incoming_type
                setDurationText(info, durationText)
            }
            VoipConfig.CallAction.roleCaller -> {
                typeTex = R.string.calllog_declined_type
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }

            VoipConfig.CallAction.actionAccept,
            VoipConfig.CallAction.actionCallerCanceled,
            VoipConfig.CallAction.actionReject,
            VoipConfig.CallAction.actionBusy -> {
                typeTex = R.string.calllog_missed_type
                icoId = R.drawable.voip_item_call_miss_svg
                callTypeText.setTextColor(activity.resources.getColor(R.color.voip_call_item_title_misscall))
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
            else -> {
                FriendiumLog.error(logTag + " [setP2PIncomingState] bug!!! unExpect endCause:" + info.status)
                typeTex = R.string.unknown_version
                // Unlisted statuses get the outgoing icon and the unknown_version label.
                icoId = R.drawable.voip_item_call_out_svg
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
        }
        if (typeTex == 0) {
            callTypeText.setText("")
        } else {
            callTypeText.setText(typeTex)
        }
        callTypeIcon.setImageResource(icoId)
    }

    /**
     * Used for group calls with a nonzero duration. Unlike the one-to-one mappings, it treats
     * roleCaller and actionTimeout as incoming calls with real elapsed time.
     */
    private fun bindIncomingState(
        info: CallInfo,
        callTypeText: TextView,
        callTypeIcon: ImageView,
        durationText: TextView
    ) {
        var typeTex = 0
        var icoId = R.drawable.voip_item_call_in_svg
        when (info.status) {
            VoipConfig.CallAction.mediaTypeNone,
            VoipConfig.CallAction.roleCaller,
            VoipConfig.CallAction.roleCallee,
            VoipConfig.CallAction.roleViewer,
            VoipConfig.CallAction.actionTimeout -> {
                typeTex = R.string.calllog_incoming_type
                setDurationText(info, durationText)
            }
            VoipConfig.CallAction.actionAccept,
            VoipConfig.CallAction.actionCallerCanceled,
            VoipConfig.CallAction.actionReject,
            VoipConfig.CallAction.actionBusy -> {
                typeTex = R.string.calllog_missed_type
                icoId = R.drawable.voip_item_call_miss_svg
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
                // This color stays on the reused label until bindItem resets it at the next bind.
                callTypeText.setTextColor(activity.resources.getColor(R.color.voip_call_item_title_misscall))
            }
            else -> {
                FriendiumLog.error(logTag + " [setP2PIncomingState] bug!!! unExpect endCause:" + info.status)
                typeTex = R.string.unknown_version
                durationText.setText(
                    VoipUtils
                        .formatTalkTime(activity, 0)
                )
            }
        }
        if (typeTex == 0) {
            callTypeText.setText("")
        } else {
            callTypeText.setText(typeTex)
        }
        callTypeIcon.setImageResource(icoId)
    }

    /**
     * Offers every header user except the current account to ContactSelectActivity. Example: users
     * A, self and B give the list [A, B]. Nothing opens if the permission check fails or
     * headerCallInfo is null.
     */
    private fun startContactSelect(isAudio: Boolean) {
        if (VoipUtils.checkRecordPermission(activity)) {
            headerCallInfo?.let {

                // The capacity is sized for all users, including the current account, which is
                // skipped.
                val selectUsers = ArrayList<UserBuddy>(it.users.size)
                for (user in it.users) {
                    if (user.uuid == AccountManager3.getInstance().getUuid()) {
                        continue
                    }
                    selectUsers.add(user)
                }

                ContactSelectActivity.startSelectUserBuddies(
                    activity,
                    selectUsers,
                    3,
                    1018
                )
            }

        }
    }

    // list index to adapter position, the header takes position 0
    private fun toAdapterPosition(position: Int): Int {
        // Example: list index 0 maps to adapter position 1.
        return position + 1
    }

    /**
     * Looks up each view once and applies theme colors at creation. A theme change after that is
     * only seen by holders created later.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatarsView: PicsView?
        var memberNameText: TextView?
        var memberCountText: VectorCompatTextView?
        var actionLayout: View?
        var audioCallText: VectorCompatTextView?
        var videoCallText: VectorCompatTextView?
        var unreadTipText: TextView?
        var unreadTagText: TextView?
        var divider: View?
        var dividerUnread: View?
        init {
            // A nullable cast: a missing view gives null, but a view of another type throws
            // ClassCastException.
            avatarsView = itemView.findViewById<View>(R.id.pics_view) as PicsView?
            memberNameText = itemView.findViewById<View>(R.id.txt_member_name) as TextView?
            memberCountText = itemView.findViewById<View>(R.id.txt_member) as VectorCompatTextView?
            actionLayout = itemView.findViewById<View>(R.id.layout_call_action)
            audioCallText = itemView.findViewById<View>(R.id.txt_call_audio) as VectorCompatTextView?
            videoCallText = itemView.findViewById<View>(R.id.txt_call_video) as VectorCompatTextView?
            unreadTipText = itemView.findViewById<View>(R.id.txt_unread_tip) as TextView?
            unreadTagText = itemView.findViewById<View>(R.id.item_unread_tag) as TextView?
            divider = itemView.findViewById<View>(R.id.divider)
            dividerUnread = itemView.findViewById<View>(R.id.divider_unread)

            unreadTipText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            audioCallText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            videoCallText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            divider?.setBackgroundColor(activity.getResources().getColor(ThemeUtils.dividerColorRes()))
            dividerUnread?.setBackgroundColor(
                activity.getResources().getColor(ThemeUtils.dividerColorRes())
            )

        }
    }

    /**
     * Looks up the row's views once and applies theme text and divider colors at creation.
     * callTypeText is recolored again on every bind.
     */
    inner class CallItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var callTypeText: TextView?
        var callTypeIcon: ImageView?
        var mediaTypeIcon: AppCompatImageView?
        var timeText: TextView?
        var durationText: TextView?
        var dividerBottom: View?
        var rootView: View?

        init {
            // Each lookup's view type is inferred from the property it is assigned to.
            callTypeText = itemView.findViewById(R.id.item_txt_call_type)
            callTypeIcon = itemView.findViewById(R.id.item_img_call_type)
            mediaTypeIcon = itemView.findViewById(R.id.item_img_voip_type)
            timeText = itemView.findViewById(R.id.item_txt_time)
            durationText = itemView.findViewById(R.id.item_txt_duration)
            dividerBottom = itemView.findViewById(R.id.divider_bottom)
            rootView = itemView.findViewById(R.id.root_view)

            callTypeText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            timeText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            durationText?.setTextColor(
                activity.getResources().getColor(ThemeUtils.textColorRes())
            )
            dividerBottom?.setBackgroundColor(
                activity.getResources().getColor(ThemeUtils.dividerColorRes())
            )
        }
    }

}
