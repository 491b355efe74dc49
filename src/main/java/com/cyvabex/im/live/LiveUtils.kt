/*
 * Turns protobuf messages from the live square, contract and payment services into the app's live
 * beans, and opens share dialogs, web pages or group chats for share and banner actions. It also
 * checks LiveBusinessManager state to decide whether the microphone and camera may be used, and
 * formats coin amounts, ratios and withdrawal countdowns for display. The only mutable state is
 * savedMicState: suspendMic writes it and resumeMic reads it, so they are meant to be called as a
 * pair in that order.
 */
package com.cyvabex.im.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import com.cyvabex.im.R
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.chat.activity.MessageChatActivity
import com.cyvabex.im.chat.bean.ShareInfoBean
import com.cyvabex.im.chat.share.ShareCallback
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.share.ShareImageDialog
import com.cyvabex.im.live.bean.LiveNotice
import com.cyvabex.im.live.bean.LiveRoomConfig
import com.cyvabex.im.live.bean.LiveStatistics
import com.cyvabex.im.live.bean.IncomeSummary
import com.cyvabex.im.live.bean.MoneyRecord
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.proto.MiliaoContractC2S
import com.cyvabex.im.proto.PayC2S
import com.cyvabex.im.util.KeyboardUtils
import com.cyvabex.im.util.StoragePaths
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object LiveUtils {

    private val TAG = "[LiveUtils]"

    /**
     * Hides the keyboard first, then works only if the group is already in GroupCacheManager; for
     * an uncached group it does nothing and shows no dialog. Picking a channel shows the QR image
     * dialog for that channel and then dismisses the share dialog.
     */
    fun shareGroupInvite(mShareDialog: ShareDialog, groupId: Long, activity: Activity) {
        KeyboardUtils.hideKeyboard(activity)
        //显示分享
        val groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
        if (groupInfo != null) {
            //用于处理分享的结果
            mShareDialog.setShareCallback(object : ShareCallback {
                override fun onPackageSelected(channel: String) {
                    showChannelDialog(activity, groupInfo, channel)
                    mShareDialog.dismiss()
                }
            })
            // The format string is filled with groupName first and shownName second, so the
            // resource's placeholders must follow that order.
            val desc = String.format(activity.resources.getString(R.string.recommend_live_group_to_join),
                    groupInfo.groupName, groupInfo.shownName)
            val shareInfo = ShareInfoBean("", desc, "", "")
            shareInfo.shareType = 4
            //打开分享的弹窗
            mShareDialog.showShare(shareInfo, StoragePaths.cacheEnabled)
        }
    }

    /**
     * 显示二维码小图弹窗
     * @param activity 上下文
     * @param groupInfo 分享的数据
     * @param channel 具体的渠道
     */
    fun showChannelDialog(activity: Activity, groupInfo: GroupInfo, channel: String) {
        // Runs on the UI thread so it can be called from the share callback. The dialog takes its
        // avatar from introduction, its description from notice and its QR content from shownName.
        activity.runOnUiThread {
            ShareImageDialog.Builder(activity)
                    .setAvatarUrl(groupInfo.introduction)
                    .setName(groupInfo.groupName)
                    .setDesc(groupInfo.notice)
                    .setQrcodeContent(groupInfo.shownName)
                    .setChannel(channel)
                    .build()
                    .show()
        }
    }

    /**
     * Copies the room fields one to one into LiveRoomConfig and logs the source values at verbose
     * level.
     */
    fun transRoomInfo(room: LiveSquare.SquareRoom): LiveRoomConfig {
        FriendiumLog.verbose("$TAG [transRoomInfo] roomid:${room.groupId} " +
                "name:${room.groupName} icon:${room.groupIcon} iconList:${room.iconsList.size}")

        return LiveRoomConfig().also {
            it.liveId = room.groupId
            it.title = room.groupName
            it.cover = room.groupIcon
            it.status = room.type
            it.type = room.weight
            it.isFree = room.liveOn
            it.url = room.label
            it.tags = room.iconsList
            // Keeps only the first four icons, so a room with 6 icons gets tags for indexes 0 to
            // 3. subList returns a view of the original list, not a new list.
            if (it.tags.size > 4) {
                it.tags = it.tags.subList(0, 4)
            }
        }
    }

    /**
     * The banner type goes into count, and handleBannerClick branches on count.
     */
    fun transBannerInfo(banner: LiveSquare.Banner): LiveNotice {
        FriendiumLog.verbose("$TAG [transBannerInfo] banner pic:${banner.pic} url:${banner.url} type:${banner.type}")
        return LiveNotice().also {
            it.label = banner.pic
            it.value = banner.url
            it.count = banner.type
        }
    }

    /**
     * Returns null for a null contract, otherwise a LiveStatistics with each contract field copied
     * into one field. The two rates are converted to Float.
     */
    fun transContract(contract: MiliaoContractC2S.Contract?): LiveStatistics? {
        return contract?.let {
            LiveStatistics().also { stat ->
                stat.startTime = it.contractId
                stat.endTime = it.groupId
                stat.lastTime = it.from
                stat.totalTime = it.to
                stat.speed = it.anchorRate.toFloat()
                stat.rate = it.ownerRate.toFloat()
                stat.isActive = it.contractExpire
                stat.count = it.cashType
                stat.startMoney = it.startTime
                stat.endMoney = it.endTime
                stat.bonus = it.inviteTime
                stat.penalty = it.replyTime
                stat.income = it.applyTime
                stat.expense = it.cancelTime
                stat.balance = it.lastModifyTime
                stat.rank = it.step
                stat.tier = it.status
                stat.waitEnd = it.deadline
            }
        }
    }

    /**
     * Returns null for a null detail. seq is widened to Long, and the amount is the profit of the
     * nested credit.
     */
    fun transCreditDetail(detail: PayC2S.CreditDetail?): MoneyRecord? {
        return detail?.let {
            MoneyRecord().also { rec ->
                rec.seq = it.seq.toLong()
                rec.type = it.type
                rec.amount = it.credit.profit
                rec.time = it.timestamp
                rec.msg = it.msg
                rec.rsp = it.rsp
                rec.isIncrease = it.inDetail
            }
        }
    }

    /**
     * Returns null for a null response. Each profit value is read from its nested message, and
     * isEnabled is set to the negation of the public flag.
     */
    fun transCreditRsp(rsp: PayC2S.GetCreditRsp?): IncomeSummary? {
        return rsp?.let {
            IncomeSummary().also { summary ->
                summary.credit = it.credit.profit
                summary.profit = it.profit.profit
                summary.groupOwnerIncome = it.owner.profit
                summary.groupOwnerMoney = it.ownerMoney
                summary.anchorIncome = it.anchor.profit
                summary.anchorMoney = it.anchorMoney
                summary.moneyLimit = it.moneyLimit
                summary.moneyGapMs = it.moneyGap
                summary.isEnabled = !it.public
                summary.seatCount = it.ownerTimes
                summary.guestCount = it.ownerLimit
                summary.waitCount = it.anchorTimes
                summary.micCount = it.anchorLimit
                summary.balance = it.ownerWithdrawTimestamp
                summary.endMoney = it.anchorWithdrawTimestamp
                summary.groupPaid = it.ownerEnable
                summary.anchorPaid = it.anchorEnable
                summary.startMoney = it.curTimestamp
            }
        }
    }

    /**
     * For a count of 0 or 1, the banner value is used as a URL with user info appended. For 2, the
     * group is cached and the chat opens only if the value parses. Any other count does nothing.
     */
    fun handleBannerClick(context: Context, bannerInfo: LiveNotice) {
        FriendiumLog.verbose("$TAG [handleBannerClick] bannerInfo:$bannerInfo")
        // 0 and 1 open a web page, 2 opens a group chat
        when (bannerInfo.count) {
            0, 1 -> {
                MLWebViewActivity.startFull(context, buildActiveUrl(bannerInfo.value),
                        false, false, null,
                        null, null)
            }
            2 -> {
                val groupInfo = parseGroupInfo(bannerInfo.value)
                if (groupInfo != null) {
                    saveGroupInfo(groupInfo.groupId, groupInfo.introduction, groupInfo.groupName)
                    MessageChatActivity.startLiveSquareChat(context, 1,
                            groupInfo.groupId, false, true)
                }
            }
        }
    }

    /**
     * A null URL stays null and is passed on as null to startFull.
     */
    private fun buildActiveUrl(url: String?): String?{
        return url?.let {
            MLWebViewActivity.appendUserInfo(it)
        }
    }

    /**
     * Reads id, icon and name from the query after a single "?". For "a?id=12&icon=p&name=n" it
     * returns groupId 12, introduction "p" and groupName "n". Unknown keys are skipped, and absent
     * keys keep the GroupInfo defaults.
     */
    private fun parseGroupInfo(url: String?) : GroupInfo? {
        if (TextUtils.isEmpty(url)) return null

        val groupInfo = GroupInfo()
        val parts = url?.split("?")
        // Zero or more than one "?" gives a size other than 2, so the result is null.
        if (parts?.size == 2) {
            val pairs = parts!![1].split("&")
            for(pair in pairs) {
                // Only the part after the first "=" is used, so "name=a=b" yields "a". A known key
                // with no value, or an id that is not a number, makes the whole parse return null.
                val key = pair.split("=")
                when (key[0]) {
                    "id" -> groupInfo.groupId = key.getOrNull(1)?.toLongOrNull() ?: return null
                    "icon" -> groupInfo.introduction = key.getOrNull(1) ?: return null
                    "name" -> groupInfo.groupName = key.getOrNull(1) ?: return null
                }
            }
            return groupInfo
        }
        return null
    }

    /**
     * Creates and caches a GroupInfo of type 2 with zero members when none is cached. A cached
     * entry of type 0 gets its icon, name and type changed on the object returned by the cache,
     * without calling putGroupInfo. Entries of any other type are left as they are.
     */
    fun saveGroupInfo(groupId: Long, groupIcon: String?, groupName: String?) {
        var groupInfo = GroupCacheManager.getCachedGroupInfo(groupId)
        if (groupInfo == null) {
            groupInfo = GroupInfo().also {
                it.groupId = groupId
                it.introduction = groupIcon
                it.groupName = groupName
                it.groupType = 2
                it.memberCount = 0
            }
            GroupCacheManager.putGroupInfo(groupInfo)
        } else if (groupInfo.groupType == 0) {
            groupInfo.introduction = groupIcon
            groupInfo.groupName = groupName
            groupInfo.groupType = 2
        }
    }

    @JvmStatic
    fun isLiveMode(): Boolean {
        return LiveBusinessManager.isLiving
    }

    /**
     * Returns true when the user is neither anchor nor guest. Otherwise it shows an alert and
     * returns false, so callers must stop the mic or camera action on false.
     */
    @JvmStatic
    fun checkMicCameraUsable(activity: Activity) : Boolean {
        return if (!LiveBusinessManager.isAnchorOrGuest) true
        else {
            AlertDialog.Builder(activity)
                    .setMessage(R.string.in_live_cannot_use_microphone_and_camera)
                    .setPositiveButton(R.string.tip_OK_button, null)
                    .show()
            false
        }
    }

    /**
     * Same check as checkMicCameraUsable, but with no dialog.
     */
    @JvmStatic
    fun isMicCameraFree(): Boolean {
        return !LiveBusinessManager.isAnchorOrGuest
    }

    /**
     * Holds the publish-success flag recorded by the last suspendMic. It starts as false, so
     * resumeMic without an earlier suspendMic turns the engine flag off.
     */
    private var savedMicState: Boolean = false

    /**
     * Records the current publish state before forcing the engine flag off, so resumeMic can
     * restore that state.
     */
    @JvmStatic
    fun suspendMic() {
        savedMicState = LiveBusinessManager.isPublishStreamSucc
        LiveBusinessManager.setEngineFlag(false)
    }

    @JvmStatic
    fun resumeMic() {
        LiveBusinessManager.setEngineFlag(savedMicState)
    }

    @JvmStatic
    fun formatCoin(coin: Long): String {
        val fmt = DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US))
        return fmt.format(coin / 1000f)
    }

    /**
     * Divides in Double and keeps up to six decimals, so 1 over ratio 3 gives "0.333333". A ratio
     * of 0 gives infinity instead of throwing an exception.
     */
    fun formatRatio(ratio: Int, value: Long): String {
        val fmt = DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US))
        return fmt.format(value.toDouble() / ratio)
    }

    /**
     * span is in milliseconds and every unit is truncated: 90,061,000 ms shows 1 day, 5,400,000 ms
     * shows 1 hr 30 min, and 30,000 ms shows 1 min because 0 minutes is raised to 1. The
     * withdrawal prefix is then put before the result.
     */
    fun formatCountdown(context: Context, span: Long): String {
        val sec: Long = span / 1000
        val day: Long = sec / 86400
        var countdown: String = if (day > 0) {
            String.format(context.resources.getString(R.string.countdown_in_day), day)
        } else {
            val hrs = sec / 3600
            var min = sec % 3600 / 60
            if (hrs > 0) {
                String.format(context.resources.getString(R.string.countdown_in_hr_min), hrs, min)
            } else {
                if (min == 0L) {
                    min = 1
                }
                String.format(context.resources.getString(R.string.countdown_in_min), min)
            }
        }
        countdown = context.resources.getString(R.string.countdown_cash_withdrawal) + countdown
        return countdown
    }

}
