/*
 * Edits one group's settings: it reads a GroupInfo from the launching intent, chooses which
 * sections and rows to show from its groupType and memberLimit, and fills the ban, admin, member
 * and live-host counts from the local database on worker threads. Row taps open other routed
 * screens. The two switches send field updates through GroupManager and flip back silently if an
 * update fails. A new avatar passes through the picker or camera result, an image clip screen, an
 * upload and an icon update. EventBus events for the same group reload the cached GroupInfo or
 * recount, and the registration in initViews is undone in onDestroy.
 */
package com.cyvabex.im.group.ui.edit

import android.content.Intent
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.camera.gallery.PhotoPickerActivity
import com.cyvabex.im.chat.info.TransferTask
import com.cyvabex.im.group.GroupConfig
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.ids.GroupIdHolders
import com.cyvabex.im.group.widget.GroupItem
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.fresco.FrescoUtils
import com.cyvabex.im.library.fresco.MLDraweeView
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.pay.ui.wallet.WalletCoinActivity
import com.cyvabex.im.library.upload.UploadManager
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.DialogHelper
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/cyvabex_frienduim/group_edit")
class GroupInfoEditActivity : BaseActivity() {

    /**
     * The group being edited, set from the "group_info" intent extra in initListeners and replaced
     * from GroupCacheManager when change events for the same group arrive. While it is null, the
     * event handlers' group checks let every event through, but loadMemberCounts then does
     * nothing.
     */
    private var mGroupInfo: GroupInfo? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null

    // ---- 分区标题 ----
    @BindView(R.id.txt_title_baseinfo)
    @JvmField
    var mTxtTitleBaseInfo: TextView? = null

    @BindView(R.id.txt_title_manage)
    @JvmField
    var mTxtTitleManage: TextView? = null

    @BindView(R.id.txt_title_promotion)
    @JvmField
    var mTxtTitlePromotion: TextView? = null

    @BindView(R.id.txt_title_live)
    @JvmField
    var mTxtTitleLive: TextView? = null

    @BindView(R.id.txt_title_member)
    @JvmField
    var mTxtTitleMember: TextView? = null

    // ---- 分区分割 ----
    @BindView(R.id.divider_member_10)
    @JvmField
    var mDividerMember10: View? = null

    @BindView(R.id.divider_manage_10)
    @JvmField
    var mDividerManage10: View? = null

    @BindView(R.id.divider_promotion_10)
    @JvmField
    var mDividerPromotion: View? = null

    @BindView(R.id.divider_live_10)
    @JvmField
    var mDividerLive10: View? = null

    // ---- 头像 ----
    @BindView(R.id.img_edit_avatar)
    @JvmField
    var mAvatar: MLDraweeView? = null
    /**
     * Avatar row; hidden for normal groups and left visible for super groups, where showGroupIcon
     * fills it.
     */
    @BindView(R.id.layout_avatar)
    @JvmField
    var mLayoutAvatar: View? = null

    /**
     * Promotion section, shown only for super groups with memberLimit 4 and groupType 2 or above;
     * every other path leaves it hidden from initData.
     */
    @BindView(R.id.layout_promotion)
    @JvmField
    var mLayoutPromotion: View? = null
    @BindView(R.id.item_group_name)
    @JvmField
    var mItemGroupName: GroupItem? = null
    @BindView(R.id.item_group_desc)
    @JvmField
    var mItemGroupDesc: GroupItem? = null
    @BindView(R.id.item_group_notice)
    @JvmField
    var mItemGroupNotice: GroupItem? = null
    @BindView(R.id.item_group_link)
    @JvmField
    var mItemGroupLink: GroupItem? = null
    @BindView(R.id.item_group_show_in_square)
    @JvmField
    var mItemShowInSquare: GroupItem? = null
    @BindView(R.id.item_group_transfer)
    @JvmField
    var mItemGroupTransfer: GroupItem? = null

    /**
     * Management section; it starts hidden in initData and is shown only when memberLimit is 4,
     * for both normal and super groups.
     */
    @BindView(R.id.layout_manage)
    @JvmField
    var mLayoutMange: View? = null
    @BindView(R.id.item_group_member)
    @JvmField
    var mItemMember: GroupItem? = null
    @BindView(R.id.item_group_ban)
    @JvmField
    var mItemBan: GroupItem? = null
    @BindView(R.id.item_group_Admin)
    @JvmField
    var mItemAdmin: GroupItem? = null
    @BindView(R.id.item_group_chat_history)
    @JvmField
    var mItemChatHistory: GroupItem? = null

    // ---- 直播 ----
    @BindView(R.id.layout_live)
    @JvmField
    var mLayoutLive: View? = null
    @BindView(R.id.item_group_live_switch)
    @JvmField
    var mItemLiveSwitch: GroupItem? = null
    /**
     * Live host row; setLiveHostCount writes its count into slot 3, and its icon and label depend
     * on groupType being 2 or 3.
     */
    @BindView(R.id.item_group_live_host)
    @JvmField
    var mItemLiveHost: GroupItem? = null
    @BindView(R.id.item_group_live_income)
    @JvmField
    var mItemLiveIncome: GroupItem? = null

    /**
     * Registration happens here, before initListeners reads the group, so events can reach the
     * handlers while mGroupInfo is still null; each handler accepts a null group for that reason.
     */
    override fun initViews() {
        setContentView(R.layout.activity_group_edit)
        EventBus.getDefault().register(this)
    }

    override fun initData() {
        // Theme colors are applied first, including the color of slot 3 on the count rows before
        // any count is written there.
        applyThemeColors()

        // Rows with a switch fill slots 2 and 4 and call showSwitch, while the others fill slot 1;
        // slot 3 is left for the counts set later by LoadCountsRunnable and setLiveHostCount.
        mItemGroupName?.setImageStart(R.drawable.ic_group_manage_name_svg)
        mItemGroupName?.setContentText(1, resources.getString(R.string.name_title))
        mItemGroupName?.setLineBottomVisible(true)

        mItemGroupDesc?.setImageStart(R.drawable.ic_group_manage_desc_svg)
        mItemGroupDesc?.setContentText(1, resources.getString(R.string.intput_group_description))
        mItemGroupDesc?.setLineBottomVisible(true)

        mItemGroupNotice?.setImageStart(R.drawable.ic_group_manage_notice_svg)
        mItemGroupNotice?.setContentText(1, resources.getString(R.string.group_announce))
        mItemGroupNotice?.setLineBottomVisible(true)

        mItemGroupLink?.setImageStart(R.drawable.ic_group_manage_link_svg)
        mItemGroupLink?.setContentText(1, resources.getString(R.string.muc_setting_link))

        mItemBan?.setImageStart(R.drawable.ic_group_manage_ban_svg)
        mItemBan?.setContentText(1, resources.getString(R.string.item_forbidden))
        mItemBan?.setLineBottomVisible(true)

        mItemAdmin?.setImageStart(R.drawable.ic_group_manage_admin_svg)
        mItemAdmin?.setContentText(1, resources.getString(R.string.admin))
        mItemAdmin?.setLineBottomVisible(true)

        mItemMember?.setImageStart(R.drawable.ic_group_member_manage_svg)
        mItemMember?.setContentText(1, resources.getString(R.string.group_member))
        mItemMember?.setLineBottomVisible(true)

        mItemChatHistory?.setImageStart(R.drawable.ic_group_manage_history_svg)
        mItemChatHistory?.setContentText(2, resources.getString(R.string.chat_history_for_new_members))
        mItemChatHistory?.setContentText(4, resources.getString(R.string.new_members_see_history))
        mItemChatHistory?.showSwitch()

        mItemShowInSquare?.setImageStart(R.drawable.ic_group_manage_show_in_square)
        mItemShowInSquare?.setContentText(2, resources.getString(R.string.show_in_discover_hot_groups))
        mItemShowInSquare?.setContentText(4, resources.getString(R.string.show_in_discover_hot_groups_note))
        mItemShowInSquare?.showSwitch()

        mItemLiveSwitch?.setImageStart(R.drawable.ic_group_manage_live_switch)
        mItemLiveSwitch?.setContentText(2, resources.getString(R.string.live_item))
        mItemLiveSwitch?.setContentText(4, "When abled, people allow start new live")
        mItemLiveSwitch?.showSwitch()
        mItemLiveSwitch?.setLineBottomVisible(true)

        // Only the bottom line is set here; applySuperGroupLayout sets this row's icon and label
        // later, for groupType 2 or 3 only.
        mItemLiveHost?.setLineBottomVisible(true)
        mItemLiveIncome?.setImageStart(R.drawable.ic_group_manage_live_income)
        mItemLiveIncome?.setContentText(1, resources.getString(R.string.income_title))

        mItemGroupTransfer?.setImageStart(R.drawable.ic_group_manage_transfer)
        mItemGroupTransfer?.setContentText(1, resources.getString(R.string.transfer_ownership))

        // 默认全部隐藏，按群类型显示
        mLayoutPromotion?.visibility = View.GONE
        mLayoutMange?.visibility = View.GONE
        mLayoutLive?.visibility = View.GONE
    }

    /**
     * All colors come from ThemeUtils. Titles and dividers resolve them through
     * resources.getColor, while setTextColorAt receives countTextColor() as it is. The switch rows
     * get applySecondaryTheme and the plain rows get applyPrimaryTheme.
     */
    private fun applyThemeColors() {
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.pageBackgroundColor()))

        // 标题
        mTxtTitleBaseInfo?.setTextColor(resources.getColor(ThemeUtils.sectionTitleColor()))
        mTxtTitleManage?.setTextColor(resources.getColor(ThemeUtils.sectionTitleColor()))
        mTxtTitlePromotion?.setTextColor(resources.getColor(ThemeUtils.sectionTitleColor()))
        mTxtTitleLive?.setTextColor(resources.getColor(ThemeUtils.sectionTitleColor()))
        mTxtTitleMember?.setTextColor(resources.getColor(ThemeUtils.sectionTitleColor()))

        // 分割线
        mDividerMember10?.setBackgroundColor(resources.getColor(ThemeUtils.dividerColor()))
        mDividerLive10?.setBackgroundColor(resources.getColor(ThemeUtils.dividerColor()))
        mDividerManage10?.setBackgroundColor(resources.getColor(ThemeUtils.dividerColor()))
        mDividerPromotion?.setBackgroundColor(resources.getColor(ThemeUtils.dividerColor()))

        // 成员计数 — GroupItem index 3
        mItemMember?.setTextColorAt(3, ThemeUtils.countTextColor())
        mItemBan?.setTextColorAt(3, ThemeUtils.countTextColor())
        mItemAdmin?.setTextColorAt(3, ThemeUtils.countTextColor())

        // Live 计数
        mItemLiveHost?.setTextColorAt(3, ThemeUtils.countTextColor())

        // GroupItem 公共颜色
        mItemGroupName?.applyPrimaryTheme()
        mItemGroupDesc?.applyPrimaryTheme()
        mItemGroupNotice?.applyPrimaryTheme()
        mItemGroupLink?.applyPrimaryTheme()
        mItemBan?.applyPrimaryTheme()
        mItemAdmin?.applyPrimaryTheme()
        mItemMember?.applyPrimaryTheme()
        mItemChatHistory?.applySecondaryTheme()
        mItemShowInSquare?.applySecondaryTheme()
        mItemLiveSwitch?.applySecondaryTheme()
        mItemLiveHost?.applyPrimaryTheme()
        mItemLiveIncome?.applyPrimaryTheme()
        mItemGroupTransfer?.applyPrimaryTheme()

    }

    /**
     * Without a "group_info" extra the method returns early: the title stays unset, the
     * default-hidden sections stay hidden and no counts load.
     */
    override fun initListeners() {
        mGroupInfo = intent.getParcelableExtra("group_info")
        val info = mGroupInfo ?: return

        // groupType 0 takes the normal layout, with memberLimit == 4 passed as isOwner. Every
        // other groupType, including negative values, takes the super group layout.
        if (info.groupType == 0) {
            // 普通群
            mTitleBar?.setTitle(R.string.edit_group)
            applyNormalGroupLayout(info.memberLimit == 4)
        } else {
            // 超级群
            mTitleBar?.setTitle(R.string.edit_supergroup)
            applySuperGroupLayout(info)
        }

        // 加载成员计数
        loadMemberCounts()
    }

    /**
     * Counting runs on AsyncExecutor because it queries GroupDbHelper; LoadCountsRunnable posts
     * the results back to the UI thread. Events that trigger this before the extra has been read
     * are dropped.
     */
    private fun loadMemberCounts() {
        val info = mGroupInfo ?: return
        AsyncExecutor.submitTask(LoadCountsRunnable(info, this@GroupInfoEditActivity))
    }

    // ---- 普通群布局 ----

    private fun applyNormalGroupLayout(isOwner: Boolean) {
        // 隐藏头像
        mLayoutAvatar?.visibility = View.GONE

        // 隐藏超群附加入口
        mItemGroupDesc?.visibility = View.GONE
        mItemGroupNotice?.visibility = View.GONE
        mItemGroupLink?.visibility = View.GONE
        mItemBan?.visibility = View.GONE
        mItemAdmin?.visibility = View.GONE
        mItemChatHistory?.visibility = View.GONE

        // 直播整区隐藏
        mLayoutLive?.visibility = View.GONE

        mItemGroupName?.setLineBottomVisible(false)
        mItemMember?.setLineBottomVisible(false)

        // With isOwner true, only the management section is revealed. With false, the member
        // title, member row, transfer row and both dividers are hidden, and the management section
        // stays hidden from initData. Promotion stays hidden in both cases.
        if (isOwner) {
            mLayoutMange?.visibility = View.VISIBLE
        } else {
            mDividerMember10?.visibility = View.GONE
            mDividerManage10?.visibility = View.GONE
            mItemGroupTransfer?.visibility = View.GONE
            mTxtTitleMember?.visibility = View.GONE
            mItemMember?.visibility = View.GONE
        }
    }

    // ---- 超级群布局 ----

    private fun applySuperGroupLayout(info: GroupInfo) {
        // memberLimit 4 reveals management and the history switch. groupType 2 or above also
        // reveals live and promotion, sets the square switch and starts the live host count. Any
        // other memberLimit keeps management hidden and hides the name, link, admin and history
        // rows.
        if (info.memberLimit == 4) {
            mLayoutMange?.visibility = View.VISIBLE
            // The switch shows the inverse of historyMsgUnVisible, so on means new members can
            // see history. It is set before the listener is bound, so this initial state sends no
            // update.
            mItemChatHistory?.setSwitch(!info.ext.historyMsgUnVisible)
            bindChatHistoryListener()
            // The host count is loaded two ways in parallel. refreshMemberCount(true) reads the
            // local anchor count, and loadGroupDetail fetches anchors through GroupManager.
            // MemberUpdateCallback sets isSuppressSwitchCallback, so a local read that finishes
            // after the fetch does not overwrite the fetched count.
            if (info.groupType >= 2) {
                mLayoutLive?.visibility = View.VISIBLE
                mLayoutPromotion?.visibility = View.VISIBLE
                // showInLiveSquare 1 means on. Any other value shows the switch off.
                mItemShowInSquare?.setSwitch(info.ext.showInLiveSquare == 1)
                bindShowInSquareListener()
                refreshMemberCount(true)
                loadGroupDetail()
            }
            // 类型标签
            when (info.groupType) {
                2 -> {
                    mItemLiveHost?.setImageStart(R.drawable.ic_group_manage_live_host)
                    mItemLiveHost?.setContentText(1, resources.getString(R.string.regular_host))
                }
                3 -> {
                    mItemLiveHost?.setImageStart(R.drawable.ic_group_manage_live_host_contract)
                    mItemLiveHost?.setContentText(1, resources.getString(R.string.contracted_host))
                }
            }
        } else {
            mItemGroupName?.visibility = View.GONE
            mItemGroupLink?.visibility = View.GONE
            mItemAdmin?.visibility = View.GONE
            mItemChatHistory?.visibility = View.GONE
            mItemGroupNotice?.setLineBottomVisible(false)
        }
        // Runs for both memberLimit branches. The path is read from introduction of mGroupInfo,
        // which is the same object as info at this point.
        showGroupIcon(mGroupInfo?.introduction)
    }

    /**
     * Posts to the UI thread so the icon update callback can call it. A null or empty path shows
     * the default group avatar; otherwise the URL loads with that default as fallback.
     */
    private fun showGroupIcon(localPath: String?) {
        FriendiumLog.verbose("${this.simpleClassName} [setGroupIcon] avatar:$localPath")
        runOnUiThread {
            if (localPath.isNullOrEmpty()) {
                FrescoUtils.setAvatarResource(R.drawable.all_avatar_group_default, mAvatar)
            } else {
                FrescoUtils.loadAvatarUrlWithDefault(localPath, R.drawable.all_avatar_group_default, mAvatar)
            }
        }
    }

    /**
     * refresh anchor count
     */
    private fun refreshMemberCount(isInit: Boolean) {
        // Reads the anchor count on a worker thread and writes it through setLiveHostCount, which
        // posts to the view. With isInit true, the write is skipped once isSuppressSwitchCallback
        // is set, so the server count wins. With false, as from GroupAnchorChangeEvent, the
        // database count replaces whatever is shown.
        AsyncExecutor.submitTask(Runnable {
            val info = groupInfo
            if (info != null) {
                val mCount = GroupDbHelper.getGroupAnchorSize(info.groupId)
                if (isInit) {
                    if (!isSuppressSwitchCallback)
                        setLiveHostCount(mCount.toInt())
                } else {
                    setLiveHostCount(mCount.toInt())
                }
            }
        })
    }

    /**
     * 加载群主播
     */
    private fun loadGroupDetail() {
        // Does nothing while mGroupInfo is null. MemberUpdateCallback receives the group and this
        // activity so it can store the anchors and update the count.
        mGroupInfo?.apply {
            GroupManager.getGroupAnchors(groupId, MemberUpdateCallback(this, this@GroupInfoEditActivity))
        }
    }

    /**
     * Only MemberUpdateCallback sets this, and nothing here resets it. After the first successful
     * anchor fetch, every later refreshMemberCount(true) therefore skips its write.
     */
    var isSuppressSwitchCallback: Boolean = false

    /**
     * Posting onto the row's message queue lets worker threads call this and still update the text
     * on the UI thread. If the row is not bound, nothing happens.
     */
    internal fun setLiveHostCount(count: Int) {
        mItemLiveHost?.post {
            mItemLiveHost?.setContentText(3, count.toString())
        }
    }

    @OnClick(R.id.img_back)
    fun onClickBack() {
        finish()
    }

    @OnClick(R.id.img_edit_avatar, R.id.layout_avatar)
    fun onClickAvatar() {
        DialogHelper.showImagePickerSheet(this, 0)
    }

    /*************
     * 群信息
     *************/
    @OnClick(R.id.item_group_name)
    fun onClickGroupName() {
        // All four info rows open the same route with the group passed as "group_info". Only
        // "edit_type" differs: 2 for name, 3 for description, 1 for notice and 20 for link.
        ARouter.getInstance().build("/cyvabex_frienduim/group_setting_SINGLE")
                .withParcelable("group_info", mGroupInfo)
                .withInt("edit_type", 2)
                .navigation()
    }

    @OnClick(R.id.item_group_desc)
    fun onClickGroupDesc() {
        ARouter.getInstance().build("/cyvabex_frienduim/group_setting_SINGLE")
                .withParcelable("group_info", mGroupInfo)
                .withInt("edit_type", 3)
                .navigation()
    }

    @OnClick(R.id.item_group_notice)
    fun onClickGroupNotice() {
        ARouter.getInstance().build("/cyvabex_frienduim/group_setting_SINGLE")
                .withParcelable("group_info", mGroupInfo)
                .withInt("edit_type", 1)
                .navigation()
    }

    @OnClick(R.id.item_group_link)
    fun onClickGroupLink() {
        ARouter.getInstance().build("/cyvabex_frienduim/group_setting_SINGLE")
                .withParcelable("group_info", mGroupInfo)
                .withInt("edit_type", 20)
                .navigation()
    }

    /*************
     * 群管理
     *************/
    @OnClick(R.id.item_group_ban)
    fun onClickBan() {
        // The member selection route serves the ban, admin, member, live host and transfer
        // screens, told apart by "select_type" 2, 4, 6, 8 and 10. These rows do nothing while the
        // group is null.
        groupInfo?.run {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupId)
                    .withInt("select_type", 2)
                    .navigation()
        }
    }

    @OnClick(R.id.item_group_Admin)
    fun onClickAdmin() {
        groupInfo?.run {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupId)
                    .withInt("select_type", 4)
                    .navigation()
        }
    }

    @OnClick(R.id.item_group_member)
    fun onClickMember() {
        groupInfo?.run {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                .withLong("group_id", groupId)
                .withInt("select_type", 6)
                .navigation()
        }
    }

    /*************
     * 曝光权限
     *************/
    @OnClick(R.id.item_group_show_in_square)
    fun onClickShowInSquare() {
        // Toggling the switch fires its checked listener, so tapping the row sends the same update
        // as sliding the switch. Before the listener is bound, a tap only changes the switch.
        mItemShowInSquare?.btnSwitch?.let { it.isChecked = !it.isChecked }
    }

    /**
     * Bound only after the initial setSwitch in applySuperGroupLayout, so loading the stored value
     * sends no update.
     */
    private fun bindShowInSquareListener() {
        mItemShowInSquare?.btnSwitch?.setOnCheckedChangeListener { _, isChecked ->
            changeShowInSquare(isChecked)
        }
    }

    private fun changeShowInSquare(isChecked: Boolean) {
        // Sends field 7 as 1 for on and 0 for off, and requires mGroupInfo to be non-null. A
        // msg.what of 0 posts GroupInfoUpdateWithoutViewChange for the group, 1 shows a toast and
        // flips the switch back, and any other code is ignored.
        GroupManager.updateGroupField(mGroupInfo!!, if (isChecked) 1 else 0,
                7, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose(simpleClassName + " [changeChatHistoryUnVisible] update succ")
                        groupInfo?.run {
                            EventBus.getDefault().post(GroupIdHolders.GroupInfoUpdateWithoutViewChange(groupId))
                        }
                    }
                    1 -> {
                        ToastUtils.showShortToast(R.string.sync_failed)
                        // revert
                        mItemShowInSquare?.btnSwitch?.setOnCheckedChangeListener(null)
                        onClickShowInSquare()
                        bindShowInSquareListener()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /*************
     * 权限管理：新成员查看历史消息
     *************/
    @OnClick(R.id.item_group_chat_history)
    fun onClickChatHistory() {
        mItemChatHistory?.btnSwitch?.let { it.isChecked = !it.isChecked }
    }

    /**
     * The switch shows visibility, but changeChatHistory takes the hidden flag, so the listener
     * passes !isChecked. Turning the switch on therefore sends false.
     */
    private fun bindChatHistoryListener() {
        mItemChatHistory?.btnSwitch?.setOnCheckedChangeListener { _, isChecked ->
            FriendiumLog.verbose("$simpleClassName [OnCheckedChangeListener] isChecked:$isChecked")
            changeChatHistory(!isChecked)
        }
    }

    private fun changeChatHistory(isChecked: Boolean) {
        // Field 6 takes the boolean directly, unlike field 7, which takes 1 or 0. msg.what is
        // handled as in changeShowInSquare.
        GroupManager.updateGroupField(mGroupInfo!!, isChecked,
                6, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        FriendiumLog.verbose(simpleClassName + " [changeChatHistoryUnVisible] update succ")
                        groupInfo?.run {
                            EventBus.getDefault().post(GroupIdHolders.GroupInfoUpdateWithoutViewChange(groupId))
                        }
                    }
                    1 -> {
                        ToastUtils.showShortToast(R.string.sync_failed)
                        // revert
                        mItemChatHistory?.btnSwitch?.setOnCheckedChangeListener(null)
                        onClickChatHistory()
                        bindChatHistoryListener()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /*************
     * 直播
     *************/
    @OnClick(R.id.item_group_live_host)
    fun onClickLiveHost() {
        groupInfo?.run {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withLong("group_id", groupId)
                    .withInt("select_type", 8)
                    .navigation()
        }
    }

    @OnClick(R.id.item_group_live_income)
    fun onClickLiveIncome() {
        groupInfo?.run {
            WalletCoinActivity.start(this@GroupInfoEditActivity, groupId)
        }
    }

    /*****
     * 转移群所有
     */
    @OnClick(R.id.item_group_transfer)
    fun onClickTransferOwnership() {
        FriendiumLog.verbose("$simpleClassName [onClickTransferOwnership] groupId:${mGroupInfo?.groupId}")
        // Logs before the null check, so a missing group appears in the log as groupId null.
        mGroupInfo?.run {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                    .withInt("select_type", 10)
                    .withLong("group_id", groupId).navigation()
        }
    }

    /******************
     * EventBus 监听 *
     ******************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: EventParams.AccountIdEvent?) {
        // Compares the event's accountId with groupId, so only an account event carrying this
        // group's id triggers a recount. The handlers below apply the same filter with their own
        // ids.
        if (e == null) return
        if (mGroupInfo != null && mGroupInfo!!.groupId != e.accountId) {
            return
        }
        loadMemberCounts()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: GroupIdHolders.GroupMemberChangeEvent?) {
        if (e == null) return
        if (mGroupInfo != null && mGroupInfo!!.groupId != e.groupId) {
            return
        }
        loadMemberCounts()
    }

    /**
     * BACKGROUND mode means this can run off the main thread, and it replaces mGroupInfo from
     * there. loadMemberCounts then submits counting for the reloaded group.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onEvent(e: EventParams.ConversationIdEvent?) {
        if (e == null) return
        if (mGroupInfo != null && mGroupInfo!!.groupId != e.conversationId) {
            return
        }
        mGroupInfo = GroupCacheManager.getCachedGroupInfo(e.conversationId)
        loadMemberCounts()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMeetAccount(holder: GroupIdHolders.GroupAnchorChangeEvent?) {
        if (holder == null) return
        if (mGroupInfo != null && mGroupInfo!!.groupId != holder.groupId) {
            return
        }
        // Passing isInit false means the suppress flag never blocks this recount.
        refreshMemberCount(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: EventParams.TextEvent?) {
        FriendiumLog.verbose("${this.simpleClassName} [onEvent] [TextEvent]")
        // The event's text is taken as the clipped image path and uploaded as the new group icon.
        // The event must not be null.
        handleClipIconResult(e!!.text)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: GroupIdHolders.GroupInfoChangeEvent?) {
        FriendiumLog.verbose("${this.simpleClassName} [onEvent] [GroupInfoChangeEvent]")
        e?.let {
            if (mGroupInfo != null && mGroupInfo!!.groupId != e.groupId) {
                return
            }
            // Only the stored GroupInfo is refreshed; rows, switches and the title are not
            // redrawn.
            mGroupInfo = GroupCacheManager.getCachedGroupInfo(e.groupId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: GroupIdHolders.GroupOwnerChangeEvent?) {
        FriendiumLog.verbose("${this.simpleClassName} [onEvent] [GroupOwnerChange]")
        e?.let {
            if (mGroupInfo != null && mGroupInfo!!.groupId != e.groupId) {
                return
            }
            // Reloading before the memberLimit check means the check sees the group as it is after
            // the owner change.
            mGroupInfo = GroupCacheManager.getCachedGroupInfo(e.groupId)
            /**
             * 群主变更后本人角色变化时退出页面
             */
            if (mGroupInfo?.memberLimit == 2) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FriendiumLog.verbose("$simpleClassName [handleActivityResult] requestCode: $requestCode  resultCode:$resultCode data:$data")
        // Only RESULT_OK results with data continue. Request codes 1102 and 1101 are the two image
        // sources; any other code is only logged.
        if (resultCode != RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }

        if (requestCode == 1102 || requestCode == 1101) {
            handleGetIconResult(this, requestCode, data)
        } else {
            FriendiumLog.verbose("$simpleClassName [onActivityResult] if you see me,there is a bug")
        }
    }

    private fun handleGetIconResult(activity: BaseActivity, requestCode: Int, data: Intent) {
        FriendiumLog.verbose("$simpleClassName [handleGetIconResult] requestCode:$requestCode data:$data")
        // For 1102, the first item of "selected_cursor_list" is used, and the method stops if its
        // type is 1. For 1101, "output_file_path" is read and must be present. An empty path, as
        // from an empty list, opens nothing; otherwise the clip route opens for
        // GroupConfig.REQUEST_CLIP_IMAGE.
        var path = ""
        if (requestCode == 1102) {
            val items = data.getParcelableArrayListExtra<PhotoPickerActivity.CursorItemData>("selected_cursor_list")
            if (items != null && items.isNotEmpty()) {
                val item: PhotoPickerActivity.CursorItemData = items[0]
                if (item.type == 1) {
                    return
                }
                path = item.path
            }
        } else if (requestCode == 1101) {
            path = data.getStringExtra("output_file_path")!!
        }
        FriendiumLog.verbose("$simpleClassName path:$path")
        if (!TextUtils.isEmpty(path)) {
            ARouter.getInstance().build("/cyvabex_frienduim/image_clip").withString(
                    "extra_image_path", path).navigation(activity, GroupConfig.REQUEST_CLIP_IMAGE)
        }
    }

    /**
     * A null path does nothing. The group id is captured before the upload starts. onComplete
     * stops on an empty URL; otherwise it calls updateGroupIcon. A msg.what of 0 shows the new
     * avatar and posts GroupIconChange, and 1 logs msg.obj.
     */
    private fun handleClipIconResult(path: String?) {
        FriendiumLog.verbose("$simpleClassName [handleClipIconResult] path:$path")
        if (path != null) {
            val groupId = mGroupInfo!!.groupId
            val task: TransferTask = object : TransferTask() {
                override fun onComplete(downloadUrl: String?, md5: String?) {
                    FriendiumLog.verbose("$simpleClassName downloadUrl:$downloadUrl  md5:$md5")
                    if (TextUtils.isEmpty(downloadUrl)) {
                        FriendiumLog.verbose("$simpleClassName downloadUrl is empty...")
                        return
                    }
                    GroupManager.updateGroupIcon(mGroupInfo!!, downloadUrl!!, object : MessageCallback {
                        override fun callBack(msg: Message) {
                            when (msg.what) {
                                0 -> {
                                    showGroupIcon(downloadUrl)
                                    val avatarFile = GroupUtil.getGroupAvatarFile(mGroupInfo!!.groupId)
                                    // Evicting the group's avatar file from Fresco's memory cache
                                    // stops an older copy cached for that file from being shown.
                                    FrescoUtils.evictFileFromMemory(avatarFile)
                                    EventBus.getDefault().post(GroupIdHolders.GroupIconChange(mGroupInfo!!.groupId))
                                }
                                1 -> {
                                    FriendiumLog.error("$simpleClassName updateGroupNormalIcon failed, msg:${msg.obj}")
                                }
                                else -> {
                                }
                            }
                        }
                    })
                }

                override fun start() {
                    ToastUtils.showShortToast(R.string.group_upload_picture_failed)
                }

                override fun onProgress(progress: Long, totalSize: Long, speed: Float) {

                }

                override fun pause() {

                }

                override fun cancel() {

                }

            }
            UploadManager.uploadGroupAvatar(groupId, path, task)
        }
    }

    /**
     * Read-only access to mGroupInfo for click handlers, callbacks and MemberUpdateCallback. It
     * returns whatever the events last stored.
     */
    val groupInfo: GroupInfo?
        get() = mGroupInfo
}
