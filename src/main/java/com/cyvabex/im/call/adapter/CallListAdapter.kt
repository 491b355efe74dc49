/*
 * Feeds a RecyclerView of call records in which adapter position 0 is always a notification notice
 * header and data item i sits at position i + 1. Data arrives through setData or addOldData, and
 * updateItem, removeItem and removeSelectedInfos edit it while notifying the matching positions.
 * Selection state lives in each CallInfo's isConnected flag, alongside the selectedInfos list.
 * selectItem, setEditMode and the row click listeners keep the flag and the list in step.
 * Deselecting the last row ends edit mode through MainActivity. Each row bind picks the avatar,
 * title, call-direction icon, unread badge and date header, and reads neighbouring rows to decide
 * where the date header goes.
 */
package com.cyvabex.im.call.adapter

import android.app.Activity
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.drawee.generic.RoundingParams
import com.cyvabex.im.R
import com.cyvabex.im.call.CallPrefKeys
import com.cyvabex.im.call.CallUtil
import com.cyvabex.im.call.listener.OnItemSelectListener
import com.cyvabex.im.call.bean.PicSource
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.call.bean.CallUserInfo
import com.cyvabex.im.cache.avatar.AvatarCache
import com.cyvabex.im.chat.bean.ShareInfo
import com.cyvabex.im.chat.holder.ConversationNoticeHolder
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.main.ui.MainActivity
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.ClickThrottle
import com.cyvabex.im.util.DateFormatUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.PreferenceUtils
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.voip.VoipConfig

class CallListAdapter constructor(context: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing data without the header; every index here is one less than its adapter position.
     */
    private var callInfos: MutableList<CallInfo> = ArrayList()
    /**
     * Rows currently selected in edit mode, kept in the order they were selected.
     */
    private var selectedInfos: MutableList<CallInfo> = ArrayList()
    private var itemListener: OnItemSelectListener? = null
    internal var activity: Activity = context

    private var showNotifyTips: Boolean = PreferenceUtils.canNotifyTips()
    private var tipListener: ConversationNoticeHolder.NoticeListener? = null // 开启通知提示监听器
    /**
     * Number of rows before the data, here the single notice header; toAdapterPosition, getItem,
     * getPosition and getItemCount all offset by it.
     */
    private val headerCount = 1
    private var tipText: String? = null // 网络异常提示语

    val logTag = "[CallAdapter]"
    private val viewTypeNetworkTip = 1  // 网络异常提示
    private val viewTypeNotifyTip = 2  // 开启系统通知提示
    private val viewTypeListItem = 3 // 通话item

    /**
     * Set by setEditMode and cleared by selectItem when the last selection is removed; read by the
     * row and icon click listeners and by bindListItem for the check mark.
     */
    internal var editMode: Boolean = false

    /**
     * Returns the live list, so later selection changes show through it.
     */
    fun getSelectedInfos(): List<CallInfo> {
        return selectedInfos
    }

    fun setTipListener(listener: ConversationNoticeHolder.NoticeListener?) {
        this.tipListener = listener
    }

    /**
     * 添加通话数据列表源
     * @param list 通话记录列表
     */
    fun setData(list: List<CallInfo>?) {
        // The old data is cleared even when list is null, but only a non-null list triggers a
        // refresh.
        callInfos.clear()
        if (list != null) {
            FriendiumLog.verbose(logTag + " [setData] list size:" + list!!.size)
            callInfos.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Appends after the existing rows and redraws everything rather than inserting a range.
     */
    fun addOldData(list: List<CallInfo>?) {
        if (list != null) {
            FriendiumLog.verbose(logTag + " [addOldData] list size:" + list!!.size)
            callInfos.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun setNotifyTipsShow(show: Boolean) {
        FriendiumLog.verbose(logTag + " [setNotifyTipsShow]")
        this.showNotifyTips = show
        // Position 0 is the notice header bound by bindNotifyTip, so only that row is rebound.
        notifyItemChanged(0)
    }

    /**
     * dataPosition is a data index, without the header; out-of-range indexes are logged and
     * ignored.
     */
    fun updateItem(dataPosition: Int, callInfo: CallInfo) {
        if (dataPosition >= 0 && dataPosition < callInfos.size) {
            callInfos[dataPosition] = callInfo
            notifyItemChanged(toAdapterPosition(dataPosition))
        } else {
            FriendiumLog.verbose(logTag + " [updateItem] error, dataPosition:" + dataPosition)
        }
    }

    private fun toAdapterPosition(dataPosition: Int): Int {
        return dataPosition + headerCount
    }

    /**
     * Turning edit mode off clears the flag on each selected row and redraws it before emptying
     * the list, so no check mark stays behind.
     */
    fun setEditMode(enabled: Boolean) {
        editMode = enabled
        if (!editMode) {
            for (info in selectedInfos) {
                info.isConnected = false
                notifyItemChanged(getPosition(info))
            }
            selectedInfos.clear()
        }
    }

    /**
     * Each position is computed before the remove, while the info is still in callInfos; from that
     * row to the end is then rebound so stored positions stay current.
     */
    fun removeSelectedInfos() {
        for (info in selectedInfos) {
            if (callInfos.contains(info)) {
                val pos = getPosition(info)
                callInfos.remove(info)
                notifyItemRemoved(pos)
                notifyItemRangeChanged(pos, itemCount)
            }
        }
    }

    /**
     * Takes a data index with no bounds check, so an index outside callInfos throws from removeAt.
     */
    fun removeItem(dataPosition: Int) {
        callInfos.removeAt(dataPosition)
        notifyItemRemoved(toAdapterPosition(dataPosition))
        notifyItemRangeChanged(toAdapterPosition(dataPosition), itemCount)
    }

    fun setItemListener(listener: OnItemSelectListener?) {
        this.itemListener = listener
    }

    /**
     * position is an adapter position, for example 3 maps to callInfos[2]; a position that maps to
     * no data is ignored.
     */
    fun selectItem(select: Boolean, position: Int) {
        FriendiumLog.verbose(logTag + " select:" + select + " position:" + position)
        val info = getItem(position)
        if (info != null) {
            info!!.isConnected = select
            notifyItemChanged(position)
            if (info!!.isConnected) { // 添加进选中列表
                selectedInfos.add(info!!)
            } else { // 从选中列表中移除
                if (selectedInfos.contains(info)) {
                    selectedInfos.remove(info)
                }
                // 选中列表没有的话，结束选择模式
                if (selectedInfos!!.size == 0) {
                    editMode = false
                    if (activity != null) {
                        val mainActivity = activity as MainActivity
                        mainActivity.enterMultiMode(false, 2)
                    }
                }
            }
        }
    }

    /**
     * Data rows only; getItemCount adds the header.
     */
    fun getDataCount(): Int {
        return callInfos?.size ?: 0
    }

    fun getItem(position: Int): CallInfo? {
        val pos = position - headerCount
        return if (callInfos != null && pos >= 0 && pos < callInfos!!.size) {
            callInfos!![pos]
        } else {
            null
        }
    }

    /**
     * Adds the header offset to the data index; an info not in the list gives -1 + 1 = 0, the
     * notice header's position.
     */
    fun getPosition(callInfo: CallInfo): Int {
        return headerCount + (callInfos?.indexOf(callInfo) ?: 0)
    }

    override fun getItemCount(): Int {
        return (callInfos?.size ?: 0) + headerCount
    }

    /**
     * Only two types come out here: the notice header at 0 and call rows everywhere else.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> viewTypeNotifyTip
            else -> viewTypeListItem
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any type not matched below falls back to the call-row layout.
        if (viewType == viewTypeNetworkTip) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_call_tips, parent, false)
            return NetworkTipViewHolder(view)
        } else if (viewType == viewTypeNotifyTip) {
            return ConversationNoticeHolder(
                activity,
                LayoutInflater.from(activity),
                parent,
                this.tipListener
            )
        } else if (viewType == viewTypeListItem) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_call_list, parent, false)
            return ItemViewHolder(view)
        } else {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_call_list, parent, false)
            return ItemViewHolder(view)
        }
    }

    /**
     * Dispatch uses getItemViewType again, so holder and position always agree on the type.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val viewType = getItemViewType(position)
        if (viewType == viewTypeNetworkTip) {
            bindNetworkTip(holder as NetworkTipViewHolder)
        } else if (viewType == viewTypeNotifyTip) {
            bindNotifyTip(holder as ConversationNoticeHolder)
        } else if (viewType == viewTypeListItem) {
            bindListItem(holder as ItemViewHolder, position)
        }
    }

    /**
     * With the notice hidden the header stays in the list at zero height, so the data offset of
     * one never changes.
     */
    private fun bindNotifyTip(holder: ConversationNoticeHolder) {
        FriendiumLog.verbose(logTag + " [bindNotifyTip] mFlagShowNotifyTips:" + showNotifyTips)
        FriendiumLog.verbose(logTag + " [bindNotifyTip] layoutParams:" + holder.itemView.layoutParams)
        if (!showNotifyTips) {
            holder.itemView.visibility = View.GONE
        }
        holder.itemView.visibility = View.VISIBLE
        if (holder.itemView.layoutParams != null) {
            val layoutParams =
                holder.itemView.layoutParams as RecyclerView.LayoutParams
            if (!showNotifyTips) {
                layoutParams.height = 0
                holder.itemView.layoutParams = layoutParams
                // A hidden notice skips building the notice content.
                return
            } else {
                layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT
                holder.itemView.layoutParams = layoutParams
            }
        }
        // ShareInfo carries the notice text: title is the heading, url holds the body text.
        val shareInfo = ShareInfo()
        shareInfo.title =
            AppEnv.getAppContext().getString(R.string.keep_call_notification_open)
        shareInfo.url =
            AppEnv.getAppContext().getString(R.string.allow_voip_notification_open_text)
        shareInfo.type = 4 // 固定系统通知提示
        shareInfo.imageUrl = AppEnv.getAppContext().getString(R.string.set_btn)// 按钮文案设置
        holder.bindNotice(shareInfo)
    }

    private fun bindNetworkTip(holder: NetworkTipViewHolder) {
        FriendiumLog.verbose(logTag + " [bindNetworkTip]")
        holder.itemView?.setBackgroundColor(activity.resources.getColor(ThemeUtils.getNetworkTipBgColor()))
        holder.tipTextView?.setTextColor(activity.resources.getColor(ThemeUtils.getNetworkTipTextColor()))
        // An empty or null tipText hides the text view; otherwise the text is shown.
        if (TextUtils.isEmpty(tipText)) {
            holder.tipTextView?.visibility = View.GONE
            holder.tipTextView?.invalidate()
        } else {
            holder.tipTextView?.visibility = View.VISIBLE
            holder.tipTextView?.text = tipText
        }
    }

    private fun bindListItem(
        holder: ItemViewHolder,
        position: Int
    ) {
        FriendiumLog.verbose(logTag + " [bindListItem] position:" + position)
        val element = getItem(position)
        // Holders are recycled, so the date header is hidden first and shown again only when
        // isDateHeader says so.
        holder.dateView?.visibility = View.GONE
        holder.dateDividerView?.visibility = View.GONE
        if (ThemeUtils.isNightMode()) {
            holder.dateView?.setTextColor(activity.resources.getColor(R.color.theme_color_night_sub))
        } else {
            holder.dateView?.setTextColor(activity.resources.getColor(R.color.color_9f9f9f))
        }
        holder.descView?.setTextColor(activity.resources.getColor(ThemeUtils.getDescColor()))
        holder.bottomDivider?.setBackgroundColor(activity.resources.getColor(ThemeUtils.getDividerColor()))
        holder.dateDividerView?.setBackgroundColor(activity.resources.getColor(ThemeUtils.getDividerColor()))

        if (element != null) {
            // The check mark shows only while edit mode is on and the row's isConnected flag is
            // set.
            holder.selectView?.visibility =
                if (element!!.isConnected && editMode) View.VISIBLE else View.GONE
            // A default group or user bitmap is shown at once, before any avatar load finishes.
            holder.avatarView?.setTextVisiable(false)
            if (CallUtil.isGroupCall(element)) {
                holder.avatarView?.setImageBitmap(AvatarCache.getInstance().groupAvatar)
            } else {
                holder.avatarView?.setImageBitmap(AvatarCache.getInstance().getUserAvatar(true))
            }
            // Cleared so a single-user row never matches a pending group-avatar callback from a
            // previous bind.
            holder.avatarView?.tag = null
            if (element!!.users.size >= 2) {
                // Tag of start and end time, for example 1000_5000; the callback applies its
                // result only if the holder still carries the same tag, so a late result for a
                // rebound holder is dropped.
                holder.avatarView?.tag = element.startTime.toString() + "_" + element.endTime
                CallUtil.loadCallAvatar(
                    element,
                    object : MessageCallback {
                        override fun callBack(msg: Message) {
                            when (msg.what) {
                                // Outcome 0 carries a PicSource: with no bitmap the image is
                                // loaded from picPath with square corners, otherwise the bitmap is
                                // set directly.
                                0 -> {
                                    val picSource = msg.obj as PicSource
                                    val tag = picSource.tag!!
                                    if (tag == holder.avatarView?.tag) {
                                        if (picSource.bitmap == null) {
                                            FriendiumLog.verbose("$logTag set avatar with local path:${picSource.picPath}")
                                            holder.avatarView?.hierarchy?.setRoundingParams(
                                                RoundingParams.fromCornersRadius(
                                                    0F
                                                )
                                            )
                                            FrescoUtils.loadUrlOrResource(
                                                picSource.picPath,
                                                R.drawable.all_avatar_group_default,
                                                holder.avatarView
                                            )
                                        } else {
                                            FriendiumLog.verbose("$logTag set avatar with bitmap")
                                            holder.avatarView?.setImageBitmap(picSource.bitmap)
                                        }
                                    }
                                }
                                // Outcome 1 falls back to the default group avatar.
                                1 -> {
                                    holder.avatarView?.setImageBitmap(AvatarCache.getInstance().groupAvatar)
                                }
                            }
                        }
                    })
            } else if (element!!.users.size == 1) {
                // The call-type icon is made visible only on this branch, for single-user rows.
                holder.callTypeIcon?.visibility = View.VISIBLE
                // Failures while reading or loading the single user's avatar are logged and the
                // placeholder stays.
                try {
                    val user = element!!.users[0] as CallUserInfo?
                    if (user != null) {
                        FriendiumLog.verbose(logTag + " user avatar:" + user!!.avatar)
                        if (TextUtils.isEmpty(user.avatar)) {
                            FrescoUtils.setAvatarResource(
                                R.drawable.all_avatar_user_default,
                                holder.avatarView
                            )
                        } else {
                            FrescoUtils.loadAvatarUrl(user.avatar, holder.avatarView)
                        }
                    }
                } catch (e: Exception) {
                    FriendiumLog.logThrowable(e)
                }
            }
            val roomName = element!!.roomName
            val callMode = element!!.callMode
            var callModeDesc = ""
            // A callMode above 1 is appended to the title, so roomName "Team" with callMode 3
            // shows "Team(3)"; 0 and 1 add nothing.
            if (callMode > 1) {
                callModeDesc = "(" + element!!.callMode + ")"
            }
            holder.titleView?.let { EmojiUtils.setEmojiText(roomName + callModeDesc, it) }
            holder.titleView?.setTextColor(activity.resources.getColor(ThemeUtils.getTitleColor()))
            holder.descView?.setText(DateFormatUtils.formatShortDate(activity, element!!.createTime))
            val showAudioSign = CallUtil.isAudioCall(element!!)
            holder.callTypeIcon?.setImageResource(if (showAudioSign) R.drawable.voip_item_sign_audio_svg else R.drawable.voip_item_sign_video_svg)
            // The icon gets its own listener, which selects in edit mode and otherwise places a
            // call, while the rest of the row opens the detail screen.
            holder.callTypeIcon?.setOnClickListener(
                AvatarClickListener(
                    showAudioSign,
                    this,
                    holder,
                    element,
                    position
                )
            )
            // A duration of 0 always shows the outgoing icon; otherwise group calls use
            // setIncomingCallIcon and one-to-one calls use setOutgoingCallIcon, both of which need
            // titleView and callTypeIcon1 to be present.
            if (CallUtil.isGroupCall(element!!)) {
                if (element!!.duration == 0.toLong()) {
                    holder.callTypeIcon1?.setImageResource(R.drawable.voip_item_call_out_svg)
                } else {
                    setIncomingCallIcon(
                        element!!,
                        holder.callTypeIcon1!!,
                        holder.titleView!!
                    )
                }
            } else {
                if (element!!.duration == 0.toLong()) {
                    holder.callTypeIcon1?.setImageResource(R.drawable.voip_item_call_out_svg)
                } else {
                    setOutgoingCallIcon(
                        element!!,
                        holder.callTypeIcon1!!,
                        holder.titleView!!
                    )
                }
            }
            // state is shown as the unread count, and only when above 0.
            holder.unreadTagView?.visibility = if (element!!.state > 0) View.VISIBLE else View.GONE
            holder.unreadTagView?.setText("" + element!!.state)
            // Date headers say "today" on the first data row when it is from today, and "earlier"
            // on the first non-today row right after a today row.
            if (isDateHeader(position)) {
                holder.dateView?.visibility = View.VISIBLE
                holder.dateDividerView?.visibility = View.VISIBLE
                holder.dateView?.setText(if (DateFormatUtils.isToday(element!!.createTime)) R.string.today else R.string.calllist_date_earlier)
            }
        }

        val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // Only the last adapter row gets a 75dp bottom margin; every other row is reset to 0
        // because holders are reused.
        if (position == itemCount - 1) {
            layoutParams.bottomMargin = DisplayUtils.dpToPxDefault(75f)
        } else {
            layoutParams.bottomMargin = DisplayUtils.dpToPxDefault(0f)
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (editMode) {
                    // position and element are captured at bind time, so a rebind is needed
                    // whenever rows shift, which is why the remove methods notify the following
                    // range.
                    selectItem(!element!!.isConnected, position)
                    return
                }

                if (!ClickThrottle.shouldAllowAction()) { // 避免快速点击
                    return
                }

                // Outside edit mode a throttled click opens the call detail route with the call,
                // its adapter position and its unread count.
                ARouter.getInstance().build("/cyvabex_frienduim/voip_call_detail")
                    .withParcelable(CallPrefKeys.callInfoKey, element)
                    .withInt(CallPrefKeys.callPositionKey, position)
                    .withInt(CallPrefKeys.callUnreadCountKey, element!!.state)
                    .navigation()
            }
        })

        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                // Returning false in edit mode leaves the long press unconsumed; otherwise the
                // listener is told and the press is consumed even without a listener.
                if (editMode) {
                    return false
                }
                if (itemListener != null) {
                    itemListener!!.onItemSelect(view, position)
                }
                return true
            }
        })
    }

    /**
     * Used for group calls with non-zero duration; hangup and timeout count as answered here,
     * view, accept, reject and busy count as missed and turn the title to the missed-call colour.
     */
    private fun setIncomingCallIcon(
        info: CallInfo,
        icon: ImageView,
        textView: TextView
    ) {
        var res: Int
        val status = info.status
        // An unknown status falls back to the outgoing icon and is logged as an error.
        if (status == VoipConfig.CallAction.mediaTypeNone || status == VoipConfig.CallAction.roleCaller || status == VoipConfig.CallAction.roleCallee || status == VoipConfig.CallAction.actionHangup || status == VoipConfig.CallAction.actionTimeout) {
            res = R.drawable.voip_item_call_in_svg
        } else if (status == VoipConfig.CallAction.roleViewer || status == VoipConfig.CallAction.actionAccept || status == VoipConfig.CallAction.actionReject || status == VoipConfig.CallAction.actionBusy) {
            res = R.drawable.voip_item_call_miss_svg
            textView.setTextColor(activity.resources.getColor(R.color.voip_call_item_title_misscall))
        } else {
            res = R.drawable.voip_item_call_out_svg
            FriendiumLog.error("$logTag [setP2PIncomingState] bug!!! unExpect endCause:${info.status}")
        }
        icon.setImageResource(res)
    }

    /**
     * Used for one-to-one calls; unlike the group version, actionTimeout is not matched here and
     * so falls through to the error branch.
     */
    private fun setOutgoingCallIcon(
        info: CallInfo,
        icon: ImageView,
        textView: TextView
    ) {
        var res: Int
        val status = info.status
        if (status == VoipConfig.CallAction.mediaTypeNone || status == VoipConfig.CallAction.roleCallee || status == VoipConfig.CallAction.actionHangup || status == VoipConfig.CallAction.roleCaller) {
            res = R.drawable.voip_item_call_in_svg
        } else if (status == VoipConfig.CallAction.roleViewer || status == VoipConfig.CallAction.actionAccept || status == VoipConfig.CallAction.actionReject || status == VoipConfig.CallAction.actionBusy) {
            res = R.drawable.voip_item_call_miss_svg
            textView.setTextColor(activity.resources.getColor(R.color.voip_call_item_title_misscall))
        } else {
            res = R.drawable.voip_item_call_out_svg
            FriendiumLog.error("$logTag [setP2PIncomingState] bug!!! unExpect endCause:${info.status}")
        }
        icon.setImageResource(res)
    }

    /**
     * Takes an adapter position; a today row is a header only at position 1, and a non-today row
     * is one only when the row above is from today.
     */
    private fun isDateHeader(adapterPosition: Int): Boolean {
        val info = getItem(adapterPosition)
        if (info != null) {
            if (DateFormatUtils.isToday(info!!.createTime)) {
                return adapterPosition == headerCount
            } else {
                return isPreviousDateHeader(adapterPosition)
            }
        }
        return false
    }

    /**
     * Returns false when the previous position is the notice header, so a list whose first row is
     * not from today shows no date header.
     */
    private fun isPreviousDateHeader(adapterPosition: Int): Boolean {
        val previous = adapterPosition - 1
        if (previous < headerCount) {
            return false
        } else {
            val info = getItem(previous)
            if (info != null) {
                return DateFormatUtils.isToday(info!!.createTime)
            }
        }
        return false
    }

    /**
     * View type viewTypeNetworkTip is bound by bindNetworkTip.
     */
    inner class NetworkTipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tipTextView: TextView? = view.findViewById(R.id.network_tip_text)
    }

    /**
     * Every view is looked up as nullable, so binds use safe calls, except for the title and
     * callTypeIcon1, which are forced.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val selectView: View? = view.findViewById(R.id.view_select)
        val dateView: TextView? = view.findViewById(R.id.item_txt_call_date)
        val dateDividerView: View? = view.findViewById(R.id.view_date_divider)
        val avatarView: MLDraweeView? = view.findViewById(R.id.item_avatar)
        val titleView: TextView? = view.findViewById(R.id.item_txt_title)
        val callTypeIcon: ImageView? = view.findViewById(R.id.item_img_voip_type)
        val callTypeIcon1: ImageView? = view.findViewById(R.id.item_img_call_type1)
        val callTypeIcon2: ImageView? = view.findViewById(R.id.item_img_call_type2)
        val callTypeIcon3: ImageView? = view.findViewById(R.id.item_img_call_type3)
        val descView: TextView? = view.findViewById(R.id.item_txt_desc)
        val bottomDivider: View? = view.findViewById(R.id.divider_bottom)
        val unreadTagView: TextView? = view.findViewById(R.id.item_unread_tag)
    }
}
