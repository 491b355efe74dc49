/*
 * Shows one group's profile screen: a square avatar header, the group name, description, notice,
 * link and QR code rows, member avatars or a member list, and actions for chatting, sharing,
 * reporting, leaving and moderating members. initListeners reads the "group_id" extra and passes
 * it to a GroupInfoPresenter, which later calls back the GroupInfoView methods here. Many of those
 * callbacks wrap their view changes in runOnUiThread or a main-looper post, so the presenter can
 * call them from any thread. initData fills three view lists, and the show*StateViews methods
 * switch between them as whole sets. Taps in dialogs and menus go back to the presenter, which is
 * null until initListeners runs, so nearly every presenter call is null-safe.
 */
package com.cyvabex.im.group.ui.info

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.OnClick
import butterknife.OnLongClick
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.account.AccountManager3
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.PicsView
import com.cyvabex.im.call.bean.AvatarNamePair
import com.cyvabex.im.camera.gallery.ViewImageActivity
import com.cyvabex.im.chat.activity.MessageChatActivity
import com.cyvabex.im.chat.bean.ShareInfoBean
import com.cyvabex.im.chat.share.ShareCallback
import com.cyvabex.im.chat.share.ShareDialog
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.adapter.GroupAvatarAdapter
import com.cyvabex.im.group.adapter.GroupMemberAdapter
import com.cyvabex.im.group.adapter.GroupMemberDiffCallback
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.dialog.BottomActionDialog
import com.cyvabex.im.group.dialog.GroupCommonDialog
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.group.listener.OnMemberChangeListener
import com.cyvabex.im.group.widget.GroupItem
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.library.share.ShareImageDialog
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.StoragePaths
import com.cyvabex.im.util.StringUtils
import com.cyvabex.im.util.ThemeUtils
import java.util.Locale

/**
 * Registers this screen with ARouter under this path, so other screens can open it by path rather
 * than by class.
 */
@Route(path = "/cyvabex_frienduim/group_info")
class GroupInfoActivity : BaseActivity(), GroupInfoView {
    /**
     * Views shown when showNormalStateViews runs; the two lists below belong to the owner and
     * member states. Some views sit in more than one list, for example mImgChat in normal and
     * owner, and mItemDesc in normal and member.
     */
    private val normalStateViews = mutableListOf<View>()
    private val ownerStateViews = mutableListOf<View>()
    private val memberStateViews = mutableListOf<View>()
    /**
     * Created on the first share and then reused; onDestroy releases it and sets it back to null.
     */
    private var shareHelper: ShareDialog? = null
    /**
     * Replaced with a new menu each time showMoreMenu runs.
     */
    private var popupMenu: PopupMenu? = null

    /**
     * Created in initData; showAdmins sets its maxCount and member ids.
     */
    var avatarAdapter: GroupAvatarAdapter? = null
    private set

    /**
     * Created in initData; showMembers, refreshMember and the member click listener all use this
     * one instance.
     */
    var memberAdapter: GroupMemberAdapter? = null
    private set

    /**
     * Null until initListeners runs, so taps before then fall through the safe calls and do
     * nothing.
     */
    var presenter: GroupInfoPresenter? = null
    private set

    @BindView(R.id.status_bar_view)
    @JvmField
    var mStatusBarView: View? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.view_bg)
    @JvmField
    var mTitleBgView: View? = null

    @BindView(R.id.shadow_top)
    @JvmField
    var mShadowTop: View? = null

    @BindView(R.id.pics_view)
    @JvmField
    var mPicsView: PicsView? = null

    @BindView(R.id.item_join_group)
    @JvmField
    var mItemJoinGroup: GroupItem? = null

    @BindView(R.id.item_upgrade)
    @JvmField
    var mItemUpgrade: GroupItem? = null

    @BindView(R.id.item_notice)
    @JvmField
    var mItemNotice: GroupItem? = null

    @BindView(R.id.item_desc)
    @JvmField
    var mItemDesc: GroupItem? = null

    @BindView(R.id.item_link)
    @JvmField
    var mItemLink: GroupItem? = null

    @BindView(R.id.item_qrcode)
    @JvmField
    var mItemQrcode: GroupItem? = null

    @BindView(R.id.img_title_edit)
    @JvmField
    var mImgEditView: View? = null

    @BindView(R.id.img_title_right)
    @JvmField
    var mImgActionMore: View? = null

    @BindView(R.id.txt_groupname)
    @JvmField
    var mTxtGroupName: TextView? = null

    @BindView(R.id.txt_member_count)
    @JvmField
    var mTxtGroupMemberCnt: TextView? = null

    @BindView(R.id.txt_member_count_add)
    @JvmField
    var mTxtGroupMemberCntAdd: TextView? = null

    @BindView(R.id.nested_scrollview)
    @JvmField
    var mScrollView: NestedScrollView? = null

    @BindView(R.id.txt_all_members)
    @JvmField
    var mTxtMemberAllView: TextView? = null

    @BindView(R.id.txt_item_add)
    @JvmField
    var mTxtMemberAdd: TextView? = null

    @BindView(R.id.img_add_person)
    @JvmField
    var mImgAddPerson: AppCompatImageView? = null

    @BindView(R.id.layout_member_add)
    @JvmField
    var mLayoutMemberAdd: View? = null

    @BindView(R.id.layout_member_head)
    @JvmField
    var mLayoutMemberHead: View? = null

    @BindView(R.id.recyclerView_avatar)
    @JvmField
    var mRecyclerAvatarView: RecyclerView? = null

    @BindView(R.id.recyclerView_member)
    @JvmField
    var mRecyclerMemberView: RecyclerView? = null

    @BindView(R.id.txt_btn_chat)
    @JvmField
    var mImgChat: FloatingActionButton? = null

    @BindView(R.id.txt_title)
    @JvmField
    var mTxtTitle: TextView? = null

    @BindView(R.id.btn_search)
    @JvmField
    var mImgSearch: AppCompatImageView? = null

    @BindView(R.id.menu_depend)
    @JvmField
    var mMenuDepend: View? = null

    @BindView(R.id.item_add_divider_bottom)
    @JvmField
    var mDividerAddItem: View? = null

    @BindView(R.id.divider_join_group_10)
    @JvmField
    var mDividerJoinGroup10: View? = null
    @BindView(R.id.divider_baseinfo_10)
    @JvmField
    var mDividerBaseInfo10: View? = null
    @BindView(R.id.divider_recyclerView_10)
    @JvmField
    var mDividerRecycler10: View? = null

    /**
     * The theme and the transparent status bar are set before super.onCreate, which is the usual
     * point for a theme to reach views inflated afterwards.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        applyNightOrBlueTheme()
        setStatusBarColorRes(R.color.transparent)
        super.onCreate(savedInstanceState)
    }

    /**
     * 初始化View控件
     */
    override fun initViews() {
        // The layout is inflated first so the immersion bar setup has a window with content to
        // work on.
        setContentView(R.layout.activity_group_info)
        ImmersionBar.with(this).init() // 使用沉浸栏工具类初始化沉浸式状态栏
    }

    /**
     * Reads each color from a ThemeUtils resource id and applies it to the bound views. Safe calls
     * skip any view that is not bound. The link row gets the secondary theme while the other rows
     * get the primary one; on the join and upgrade rows only the child at index 1 gets the action
     * text color.
     */
    fun applyThemeColors() {
        mStatusBarView?.setBackgroundColor(resources.getColor(ThemeUtils.getStatusBarColorRes()))
        mTitleBgView?.setBackgroundColor(resources.getColor(ThemeUtils.getTitleBarColorRes()))
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getRootBgColorRes()))
        mItemDesc?.applyPrimaryTheme()
        mItemNotice?.applyPrimaryTheme()
        mItemJoinGroup?.applyPrimaryTheme()
        mItemUpgrade?.applyPrimaryTheme()
        mItemLink?.applySecondaryTheme()
        mItemQrcode?.applyPrimaryTheme()

        mTxtGroupName?.setTextColor(resources.getColor(ThemeUtils.getTitleTextColorRes()))
        mTxtGroupMemberCnt?.setTextColor(resources.getColor(ThemeUtils.getSubTextColorRes()))
        mTxtGroupMemberCntAdd?.setTextColor(resources.getColor(ThemeUtils.getSubTextColorRes()))
        mTxtMemberAdd?.setTextColor(resources.getColor(ThemeUtils.getActionTextColorRes()))
        mImgAddPerson?.setImageResource(if (ThemeUtils.isNightTheme()) R.drawable.ic_group_add_member_night else R.drawable.ic_group_add_member)
        mItemJoinGroup?.setTextColorAt(1, ThemeUtils.getActionTextColorRes())
        mItemUpgrade?.setTextColorAt(1, ThemeUtils.getActionTextColorRes())
        mImgSearch?.setImageResource(if (ThemeUtils.isNightTheme()) R.drawable.action_search_white_svg else R.drawable.action_search_svg)
        mDividerAddItem?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerAddColorRes()))
        mDividerBaseInfo10?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColorRes()))
        mDividerJoinGroup10?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColorRes()))
        mDividerRecycler10?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColorRes()))
        applyFabTint(mImgChat, ThemeUtils.getFabColorRes())
    }

    /**
     * 初始化要显示的数据
     */
    override fun initData() {
        // Colors go on before the view lists are built; the lists below use non-null assertions,
        // so all of these views must already be bound or initData throws.
        applyThemeColors()

        // The member state shows the description, the member count with the avatar grid, and the
        // join row, but not the chat button.
        memberStateViews.add(mItemDesc!!)
        memberStateViews.add(mTxtGroupMemberCntAdd!!)
        memberStateViews.add(mRecyclerAvatarView!!)
        memberStateViews.add(mItemJoinGroup!!)
        memberStateViews.add(mDividerJoinGroup10!!)

        // The owner state shows the chat button, the upgrade row and the full member list with its
        // header and invite row.
        ownerStateViews.add(mImgChat as View)
        ownerStateViews.add(mItemUpgrade!!)
        ownerStateViews.add(mRecyclerMemberView!!)
        ownerStateViews.add(mTxtMemberAllView!!)
        ownerStateViews.add(mLayoutMemberAdd!!)
        ownerStateViews.add(mLayoutMemberHead!!)
        ownerStateViews.add(mDividerBaseInfo10!!)

        // The normal state shows the member list like the owner state, plus the description,
        // notice, link and QR code rows, but not the upgrade row.
        normalStateViews.add(mImgChat as View)
        normalStateViews.add(mItemDesc!!)
        normalStateViews.add(mItemNotice!!)
        normalStateViews.add(mItemLink!!)
        normalStateViews.add(mItemQrcode!!)
        normalStateViews.add(mRecyclerMemberView!!)
        normalStateViews.add(mTxtMemberAllView!!)
        normalStateViews.add(mLayoutMemberAdd!!)
        normalStateViews.add(mLayoutMemberHead!!)
        normalStateViews.add(mDividerBaseInfo10!!)

        // These texts are the starting labels. showBanner and showAdmins later overwrite the
        // description, notice and link content when the group has that data.
        mItemDesc?.setContentText(type = 2, content = resources.getString(R.string.intput_group_description))
        mItemNotice?.setContentText(type = 2, content = resources.getString(R.string.group_announce))
        mItemNotice?.setMaxLinesAt(4, 3)
        mItemLink?.setContentText(type = 4, content = resources.getString(R.string.muc_setting_link))
        mItemQrcode?.setContentText(type = 1, content = resources.getString(R.string.muc_setting_bar_code))
        mItemUpgrade?.setContentText(type = 1, content = resources.getString(R.string.upgrade_to_supergroup))
        mItemJoinGroup?.setContentText(type = 1, content = resources.getString(R.string.join_group))

        mItemLink?.setImageStart(R.drawable.ic_group_link_svg)
        mItemQrcode?.setImageStart(R.drawable.ic_group_qrcode_svg)

        // 初始化头像 picsview
        val context = this
        // The header is made square: its width matches the parent and its height equals the screen
        // width, so a 1080 px wide screen gets a 1080 by 1080 header.
        val screenWidth = DisplayUtils.getScreenSize(context).x
        val params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            screenWidth
        )

        mPicsView?.setLayoutParams(params)

        // The placeholder status bar view is given the real status bar height, so the title bar
        // under it starts below the system bar.
        val statusBarParams = (mStatusBarView!!.getLayoutParams() as RelativeLayout.LayoutParams)
        statusBarParams.height = ImmersionBar.getStatusBarHeight(this)
        mStatusBarView!!.setLayoutParams(statusBarParams)

        // 头像集合 recyclerView
        avatarAdapter = GroupAvatarAdapter(context)
        // The avatar grid shows five avatars per row.
        var layoutManager: RecyclerView.LayoutManager = GridLayoutManager(context, 5)
        mRecyclerAvatarView?.setLayoutManager(layoutManager)
        mRecyclerAvatarView?.setAdapter(avatarAdapter)

        // 成员列表 recyclerView
        memberAdapter = GroupMemberAdapter(context)
        layoutManager = LinearLayoutManager(context)
        mRecyclerMemberView?.setLayoutManager(layoutManager)
        mRecyclerMemberView?.setAdapter(memberAdapter)

        // The scroll offset at which the bottom of the square header reaches the bottom of the
        // title bar. For example, a 1080 px screen with a 72 px status bar and a 168 px title bar
        // gives 1080 - 72 - 168 = 840.
        var titleBarHeight: Float = screenWidth - ImmersionBar.getStatusBarHeight(this) - resources.getDimension(R.dimen.title_bar_height)

        mScrollView?.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                if (mPicsView != null) {
                    // The title bar fades in over the last 10% of that distance. With 840, alpha
                    // stays 0 up to scrollY 756, is (798 - 756) / 84 = 0.5 at scrollY 798, and
                    // reaches 1 at 840. The two lines after this clamp the value to the range 0 to
                    // 1.
                    var alpha: Float = (scrollY - (titleBarHeight * 0.9f)) / (titleBarHeight * 0.1f)
                    alpha = if (alpha < 0) 0f else alpha
                    alpha = if (alpha > 1) 1f else alpha
                    mTitleBgView?.setAlpha(alpha)
                    mStatusBarView?.setAlpha(alpha)
                    mTxtTitle?.setAlpha(alpha)

                    // The top shadow shows only while the title bar is fully transparent; any fade
                    // above 0 hides it.
                    mShadowTop?.setVisibility(if (0f != alpha) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    })
                }
            }
        })

        // 成员点击事件监听器
        memberAdapter?.setListener(object : OnMemberChangeListener {
            // Only the list position is passed here. showMemberAction later looks the member up
            // again by that index.
            override fun onMemberLongClick(position: Int) {
                // The presenter decides which actions apply and answers by calling
                // showMemberAction with the same position.
                presenter?.startMemberAction(position)
            }

            override fun onMemberClick(position: Int) {
                // The member is looked up at click time and passed along with its position; if
                // getMember returns null the click is ignored.
                val member = memberAdapter?.getMember(position)
                if (member != null) {
                    presenter?.openUserInfo(position, member)
                }
            }
        })

        // The notice row's suffix uses the same handler as a tap on the whole notice row, which
        // opens the notice editor.
        mItemNotice?.suffixClickListener = (object : View.OnClickListener {
            override fun onClick(view: View) {
                onClickNotice()
            }
        })
    }

    override fun initListeners() {
        // 初始化 数据提供者 和视图层
        var groupId = intent.getLongExtra("group_id", 0L)
        presenter = GroupInfoPresenter(this)
        // Loading starts as soon as the presenter exists; the presenter then drives the screen
        // through the GroupInfoView callbacks.
        presenter?.loadGroupInfo(groupId)
    }

    @OnClick(R.id.img_title_right)
    fun onClickMoreAction() {
        // The presenter answers by calling showMoreMenu with the loaded group.
        presenter?.showMoreMenu()
    }

    @OnClick(R.id.img_title_edit)
    fun onClickEdit() {
        presenter?.openGroupEdit()
    }

    /**
     * 显示操作 dialog (只负责显示, 具体认证放在 presenter 里)
     * @param index: 被操作的成员在列表中的位置
     * @param canMute: 是否可以禁言/升降管理员
     * @param targetIsMute: 目标用户是否已经禁言
     * @param targetIsAdmin: 目标用户是否已经是管理员
     * @param isOwnerAction: 是否为群主操作
     *
     * */
    override fun showMemberAction(
        index: Int,
        canMute: Boolean,
        targetIsMute: Boolean,
        targetIsAdmin: Boolean,
        isOwnerAction: Boolean
    ) {
        // Builds a bottom action sheet for one member. Ban or unban appears only when canMute is
        // true. The admin toggle also needs isOwnerAction. Remove always appears. For example,
        // canMute true, targetIsMute false, targetIsAdmin true and isOwnerAction true gives ban,
        // remove admin and remove member. With canMute false, only remove member is listed.
        FriendiumLog.verbose("${simpleClassName} [showMemberAction] targetIsMute:$targetIsMute targetIsAdmin:$targetIsAdmin isOwnerAction:$isOwnerAction")
        // The member is looked up again by index in the current adapter list; if the adapter or
        // the member is missing, no sheet is shown.
        val groupMember: GroupMember = memberAdapter?.getMember(index) ?: return
        val builder = BottomActionDialog.Builder(this)

        if (canMute) {
            // 禁言/解禁 操作
            if (targetIsMute) {
                // 该成员已经被禁言
                builder.addItem(
                    R.drawable.ic_group_manage_ban_svg,
                    resources.getString(R.string.cancel_ban)
                ) { presenter?.unBanMember(groupMember) }
            } else {
                // 该成员没有被禁言
                builder.addItem(
                    R.drawable.ic_group_manage_ban_svg,
                    resources.getString(R.string.item_forbidden)
                ) { showBanDialog(groupMember) }
            }

            // 降级/升级为管理员操作
            if (isOwnerAction) {
                // This check is nested inside canMute, so the owner only sees admin actions when
                // muting is allowed as well.
                if (targetIsAdmin) {
                    // 已经是管理员，点击可以 降级为普通成员
                    builder.addItem(
                        R.drawable.ic_group_manage_remove_admin,
                        resources.getString(R.string.group_member_cancel_admin)
                    ) {
                        // Removing and adding admin go straight to the presenter with no
                        // confirmation, unlike ban and remove.
                        presenter?.removeAdmin(groupMember)
                    }
                } else {
                    // 点击可以升级为管理员
                    builder.addItem(
                        R.drawable.ic_group_manage_admin_svg,
                        resources.getString(R.string.group_opeation_add_admin)
                    ) {
                        presenter?.addAdmin(groupMember)
                    }
                }
            }
        }

        // 移出群聊
        builder.addItem(R.drawable.ic_action_remove_svg, resources.getString(R.string.remove_member)) {
            // Removal goes through a confirmation dialog first; unban and the admin toggles act
            // right away.
            showRemoveMemberDialog(groupMember)
        }

        // The member's sortKey is used as the sheet title.
        builder.setTitle(groupMember.sortKey).build().show()
    }

    /**
     * 展示删除成员确认对话框
     * @param targetMember: 目标成员
     *
     * */
    private fun showRemoveMemberDialog(targetMember: GroupMember) {
        // Null avatar URLs and names become empty strings before they reach the dialog. Only the
        // right button acts; the cancel button has no listener.
        FriendiumLog.verbose("${GroupUtil.tag} [showRemoveMemberDialog]")
        GroupCommonDialog.Builder(this)
            .setTitle(R.string.group_remove_member_btn)
            .setAvatarUrl(StringUtils.emptyIfNull(targetMember.avatarUrlFromCache))
            .setUserName(StringUtils.emptyIfNull(targetMember.sortKey))
            .setContent("")
            .setRightButton(R.string.group_manage_remove, View.OnClickListener { view ->
                FriendiumLog.verbose("${GroupUtil.tag} remove member")
                presenter?.removeMember(targetMember)
            }).setLeftButton(R.string.cancel, null).build().show()
    }

    /**
     * 显示禁言对话框
     *
     * @param groupMember: 即将被禁言的用户
     * */
    private fun showBanDialog(groupMember: GroupMember?) {
        FriendiumLog.verbose("${simpleClassName} [showBanDialog] groupMember:$groupMember")
        // Returns quietly on a null member, after logging it.
        if (groupMember == null) return

        val builder = GroupCommonDialog.Builder(this)
            .setTitle(R.string.group_opeation_add_ban)
            .setAvatarUrl(groupMember.avatarUrlFromCache)
            .setUserName(groupMember.sortKey)

        // Shared by both listeners below. It starts at 0, the same index passed to setItems as the
        // default, so confirming without touching a choice bans with choice 0.
        var selectIndex = 0

        builder.setItems(GroupUtil.getNameCardForbiddenChoices(), 0, object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                FriendiumLog.verbose("${simpleClassName} [onItemSelect] position:$position")
                selectIndex = position
            }
        }).setRightButton(R.string.action_button_add, View.OnClickListener { view ->
            FriendiumLog.verbose("${simpleClassName} add ban user")
            // The raw list position is turned into a code by GroupUtil.mapRoleCode before it
            // reaches the presenter.
            presenter?.banMember(groupMember, GroupUtil.mapRoleCode(selectIndex))
        })
            .setLeftButton(R.string.cancel, null)
            .build()
            .show()
    }

    /**
     *
     * 分享
     */
    private fun shareGroupToChat() {
        // Does nothing until the presenter has loaded group info.
        val groupInfo: GroupInfo? = presenter?.groupInfo
        if (groupInfo != null) {
            if (shareHelper == null) {
                shareHelper = ShareDialog(this)
            }
            // The callback is set again on every share, so it always captures the groupInfo loaded
            // at the time of this call.
            shareHelper?.setShareCallback(object : ShareCallback {
                override fun onPackageSelected(channel: String) {
                    // With no QR code yet, the presenter's createQrCodeAndShare is called.
                    // Otherwise the share image dialog opens directly.
                    if (TextUtils.isEmpty(groupInfo.ext.groupQrCode)) {
                        // 第一次 不存在 group 别名
                        presenter?.createQrCodeAndShare(channel)
                    } else {
                        // 不是第一次， 分享自定义二维码
                        showQrCodeImageDialog(groupInfo, channel)
                    }
                }
            })

            // 设置分享文字
            var shareText: String = String.format(
                resources.getString(R.string.recommend_live_group_to_join),
                groupInfo.groupName,
                groupInfo.customName
            )
            // Only the text field of the share bean is filled; the text comes from groupName and
            // customName.
            var bean = ShareInfoBean("", shareText, "", "")
            bean.shareType = 4
            // StoragePaths.cacheEnabled is passed to the share dialog.
            shareHelper?.showShare(bean, StoragePaths.cacheEnabled)
        }
    }

    /**
     * 分享二维码内容
     *
     * @param groupInfo: 群聊数据
     * @param channel: 分享所用的 app
     * */
    override fun showQrCodeImageDialog(groupInfo: GroupInfo, channel: String) {
        // The dialog is built on the UI thread, so the presenter may call this from a background
        // thread after making a QR code. The avatar comes from introduction, the description from
        // notice and the QR content from shownName.
        FriendiumLog.verbose("${simpleClassName} [showQrCodeImageDialog] channel:$channel")
        runOnUiThread(object : Runnable {
            override fun run() {
                val shareImageDialog = ShareImageDialog.Builder(this@GroupInfoActivity)
                    .setAvatarUrl(groupInfo.introduction)
                    .setName(groupInfo.groupName)
                    .setDesc(groupInfo.notice)
                    .setQrcodeContent(groupInfo.shownName)
                    .setChannel(channel).build()
                shareImageDialog.show()
            }
        })
    }

    override fun showNormalGroupUpgradeTips() {
        FriendiumLog.verbose("${simpleClassName} [showNormalGroupUpgradeTips]")
        // A single OK button with no listener just dismisses the tip.
        GroupCommonDialog.Builder(this)
            .setContent(R.string.group_full_upgrade_to_supergroup_toast)
            .setRightButton(R.string.tip_OK_button, null).build().show()
    }

    /**
     * 显示 群管理/举报/退出本群 menu
     * */
    override fun showMoreMenu(groupInfo: GroupInfo) {
        // The constructor that takes a gravity and a style is used only from LOLLIPOP_MR1 up;
        // older devices get a menu with the default style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val context = this
            popupMenu = PopupMenu(
                context, mMenuDepend, Gravity.RIGHT, 0, R.style.PopupMenuMoreCentralized)
            // The night variant of the popup style is picked when ThemeUtils reports night mode.
            if (ThemeUtils.isNightMode()) {
                    popupMenu = PopupMenu(
                        context,
                        mMenuDepend,
                        Gravity.RIGHT,
                        0,
                        R.style.PopupMenuMoreCentralized_Night
                    )
            } else {
                popupMenu = PopupMenu(
                    context, mMenuDepend,
                    Gravity.RIGHT, 0, R.style.PopupMenuMoreCentralized
                )
            }
        } else {
            popupMenu = PopupMenu(this, mMenuDepend)
        }

        val menuInflater: MenuInflater = popupMenu!!.getMenuInflater()
        menuInflater.inflate(R.menu.group_info_menu, popupMenu!!.getMenu())
        // When memberLimit equals 4, the first item of group_info_menu is hidden; which item that
        // is depends on the order in the menu resource.
        if (groupInfo.memberLimit == 4) {
            val groupManageItem: MenuItem = popupMenu!!.getMenu().getItem(0)
            groupManageItem.setVisible(false)
        }

        popupMenu!!.setOnMenuItemClickListener(
            object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    val resId = item?.itemId
                    // Only report and exit are handled here; any other item is consumed without
                    // doing anything, since the listener returns true in all cases.
                    when (resId) {
                        R.id.group_report -> // 举报
                            showReportDialog()
                        R.id.group_exit -> // 退出本群
                            showExitUnionDialog()
                    }

                    return true
                }
            })
        popupMenu!!.show()
    }

    /**
     * 展示举报对话框
     */
    private fun showReportDialog() {
        // Same pattern as the ban dialog: index 0 is preselected, and the chosen index into
        // new_namecard_inform_choices goes to reportGroup unchanged.
        var selectIndex = 0

        GroupCommonDialog.Builder(this)
            .setTitle(R.string.name_card_blacklist_inform)
            .setItems(resources.getStringArray(R.array.new_namecard_inform_choices).asList(), 0, object : OnItemSelectListener {
                override fun onItemSelect(view: View, position: Int) {
                    selectIndex = position
                }
            })
            .setRightButton(R.string.UpperCase_report_button, View.OnClickListener { view ->
                presenter?.reportGroup(selectIndex)
            }).setLeftButton(R.string.cancel, null).build().show()
    }

    /**
     * 显示退出群 dialog
     * */
    private fun showExitUnionDialog() {
        // The presenter's exitGroup runs only after the user confirms.
        GroupCommonDialog.Builder(this)
            .setTitle(R.string.exit_group_union)
            .setContent(R.string.group_setting_confirm_exit_union)
            .setRightButton(R.string.confirm_sptt, View.OnClickListener { view ->
                presenter?.exitGroup()
            }).setLeftButton(R.string.cancel, null).build().show()
    }

    /**
     * 显示提示对话框
     *
     * @param title 标题
     * @param content 内容
     */
    override fun showTipDialog(title: Int, content: Int) {
        // Skips the dialog while the activity is finishing; showing a dialog on a window that is
        // going away can fail.
        if (isFinishing) return

        GroupCommonDialog.Builder(this).setTitle(title).setContent(content)
            .setRightButton(R.string.confirm_sptt, null).build().show()
    }

    @OnClick(R.id.back_btn)
    fun onClickBack() {
        finish()
    }

    @OnClick(R.id.pics_view)
    fun onClickPic() {
        val groupInfo: GroupInfo? = presenter?.groupInfo
        if (groupInfo == null) return
        // Nothing opens for groupType 0. Otherwise the viewer gets the image URL in introduction,
        // or the large default group avatar when that is empty; the header view is passed to the
        // viewer along with it.
        if (groupInfo.groupType == 0) return

        if (TextUtils.isEmpty(groupInfo.introduction)) {
            ViewImageActivity.startWithResource(this, mPicsView, R.drawable.all_avatar_group_default_big)
        } else {
            ViewImageActivity.startWithUrl(this, mPicsView, groupInfo.introduction)
        }
    }

    @OnClick(R.id.txt_btn_chat)
    fun onClickChat() {
        // The chat screen opens only when the presenter's groupType is 4. finish runs in every
        // case, so a tap with any other type just closes this screen.
        val groupInfo: GroupInfo? = presenter?.groupInfo
        if (groupInfo != null) {
            // 进入群聊聊天页
            if (presenter!!.groupType == 4) {
                MessageChatActivity.startSearchChat(this, 1, groupInfo.groupId)
            }
        }
        finish()
    }

    // 点击和长按群进群链接
    @OnClick(R.id.item_link)
    fun onClickGroupLink() = shareGroupToChat()

    @OnLongClick(R.id.item_link)
    fun onLongClickGroupLink(): Boolean {
        // Returning true consumes the long press, so a long press does not also fire the click
        // handler, which would share a second time.
        shareGroupToChat()
        return true
    }

    @OnClick(R.id.item_notice)
    fun onClickNotice() {
        // Opens the single-setting editor with edit_type 1 and whatever group info the presenter
        // holds, which is null before loading finishes.
        val postcard = ARouter.getInstance().build("/cyvabex_frienduim/group_setting_SINGLE")
        postcard.withParcelable("group_info", presenter?.groupInfo)
            .withInt("edit_type", 1)
            .navigation()
    }

    @OnClick(R.id.layout_member_add)
    fun onclickInviteMember() {
        // The activity is passed along, so the presenter can start other screens from it; results
        // come back through onActivityResult.
        presenter?.inviteMembers(this)
    }

    // 点击加群
    @OnClick(R.id.item_join_group)
    fun onClickAddGroup() {
        // Joining is left to the presenter; the join row appears in the member state list.
        presenter?.addGroup()
    }

    @OnClick(R.id.item_upgrade)
    fun onClickUpgrade() {
        // The upgrade only runs after the user confirms in this dialog.
        GroupCommonDialog.Builder(this)
            .setContent(R.string.group_upgrade_to_uniun) // 群聊升级对话框内容
            .setRightButton(R.string.upgrade_confirm_uppercase_button, object : View.OnClickListener {
                override fun onClick(view: View?) {
                    presenter?.upgradeGroup()
                }
            }).setLeftButton(R.string.cancel, null).build().show()
    }

    @OnClick(R.id.btn_search)
    fun onClickSearch() {
        // The search button opens the presenter's member picker rather than filtering this list.
        presenter?.openMemberSelect()
    }

    @OnClick(R.id.txt_all_members)
    fun onClickAllMembers() {
        // The "all members" link is hidden before loading starts; setLoading then shows or hides
        // it as loading runs.
        mTxtMemberAllView?.setVisibility(View.INVISIBLE)
        presenter?.loadAndShowMembers()
    }

    @OnClick(R.id.item_qrcode)
    fun onClickQrCode() {
        // The presenter opens the QR code screen.
        presenter?.openQrCode()
    }

    /**
     * All three sets are hidden and only the name is set, so the screen is reduced to the header
     * and name.
     */
    override fun showNameOnly(groupInfo: GroupInfo) {
        setViewsVisible(normalStateViews, false)
        setViewsVisible(memberStateViews, false)
        setViewsVisible(ownerStateViews, false)
        mTxtGroupName?.setText(groupInfo.groupName)
    }

    override fun showOwnerStateViews() {
        // The target set is shown last, so views shared with a hidden set end up visible. Each
        // list posts its own runnable, and these run in call order.
        setViewsVisible(normalStateViews, false)
        setViewsVisible(memberStateViews, false)
        setViewsVisible(ownerStateViews, true)
    }

    override fun showMemberStateViews() {
        setViewsVisible(normalStateViews, false)
        setViewsVisible(ownerStateViews, false)
        setViewsVisible(memberStateViews, true)
    }

    override fun showNormalStateViews() {
        setViewsVisible(ownerStateViews, false)
        setViewsVisible(memberStateViews, false)
        setViewsVisible(normalStateViews, true)
    }

    /**
     * The row shows only when GroupUtil.extractLinkName finds a non-empty name in the link; the
     * full link string is shown as its text.
     */
    private fun updateGroupLink(groupLink: String) {
        if (!TextUtils.isEmpty(GroupUtil.extractLinkName(groupLink))) {
            mItemLink?.setVisibility(View.VISIBLE)
            mItemLink?.setContentText(type = 2, content = groupLink)
            mItemLink?.setLineBottomVisible(true)
        } else {
            mItemLink?.setVisibility(View.GONE)
        }
    }

    /**
     * Posts to the UI thread, so the change runs later when called from another thread. Hidden
     * views use GONE, so they take no space in the layout.
     */
    private fun setViewsVisible(views: MutableList<View>, visible: Boolean) {
        runOnUiThread(object: Runnable {
            override fun run() {
                for (view in views) {
                    view.setVisibility(if (visible) View.VISIBLE else View.GONE)
                }
            }
        })
    }

    override fun showMembers(groupInfo: GroupInfo, members: List<GroupMember>?) {
        FriendiumLog.verbose("${simpleClassName} [showGroupMembers] memberCnt:" + groupInfo.memberCount + "...size:" + members?.size)
        // A null or empty list leaves the current rows and count unchanged.
        if (members == null) return
        if (members.size == 0) return

        runOnUiThread(object : Runnable {
            override fun run() {
                if (mTxtGroupMemberCnt != null) {
                    // The count uses Locale.US, so its digits do not change with the device
                    // language.
                    mTxtGroupMemberCnt?.setText(String.format(Locale.US, resources.getString(R.string.miliao_muc_memeber_count), groupInfo.memberCount))
                }

                val adapter = memberAdapter
                if (adapter != null) {
                    // The diff compares the rows the adapter holds now with the new list, with
                    // move detection on. The old list has to be read before updateMembers replaces
                    // it.
                    val result = DiffUtil.calculateDiff(GroupMemberDiffCallback(adapter.members, members), true)
                    result.dispatchUpdatesTo(adapter)
                    adapter.updateMembers(members)
                }
            }
        })
    }

    override fun refreshMember(index: Int) {
        // The adapter refreshes its data at that index, and then only that row is redrawn.
        memberAdapter?.refreshMember(index)
        memberAdapter?.notifyItemChanged(index)
    }

    override fun setLoading(loading: Boolean) {
        // Always posts to the main looper, even when already on the main thread, so the change
        // happens after the current message.
        Handler(Looper.getMainLooper()).post {
            mTxtMemberAllView?.setVisibility(if (loading) View.VISIBLE else View.GONE)
        }
    }

    /**
     * The members are turned into avatar and name pairs for the header collage; a null list shows
     * the large default group avatar.
     */
    override fun showAvatarMembers(members: List<GroupMember>?) {
        if (members != null) {
            val pairList = mutableListOf<AvatarNamePair>()
            for (member in members) {
                var name = member.sortKey
                var icon = member.avatarUrlFromCache
                // For the signed-in user's own entry, the account's display name and avatar are
                // used in place of the member's cached values.
                if (member.userId == AccountManager3.getInstance().uuid) {
                    name = AccountManager3.getInstance().displayName
                    icon = AccountManager3.getInstance().avatarUrl
                }
                pairList.add(AvatarNamePair(icon, name))
            }

            runOnUiThread(object : Runnable {
                override fun run() {
                    // 展示新的头像内容
                    val builder = mPicsView?.setPlaceholder(R.drawable.main_avatar_default)
                    builder?.setPics(pairList)
                }
            })
        } else {
            // 无成员时显示默认群头像
            mPicsView?.setPlaceholder(R.drawable.all_avatar_group_default_big)
        }
    }

    /**
     * Shows one picture with an empty name over the large default group placeholder; both null
     * checks skip the update if the view is missing.
     */
    override fun showGroupIcon(iconUrl: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // 展示新的头像内容
                val builder: PicsView? = mPicsView
                if (builder != null) {
                    val builder2 = builder.setPlaceholder(R.drawable.all_avatar_group_default_big)
                    if (builder2 != null) {
                        builder2.setPic(AvatarNamePair(iconUrl, ""))
                    }
                }
            }
        })
    }

    override fun showAdmins(groupInfo: GroupInfo) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Hides the more button. The description row shows notice text, the count row
                // shows memberCount, and the avatar grid gets memberCount as its maximum along
                // with memberIds.
                mImgActionMore?.setVisibility(View.GONE)
                EmojiUtils.setEmojiText(groupInfo.groupName, mTxtGroupName)
                mTxtTitle?.setText(R.string.group_info_title)

                if (TextUtils.isEmpty(groupInfo.notice)) {
                    mItemDesc?.setVisibility(View.GONE)
                } else {
                    mItemDesc?.setVisibility(View.VISIBLE)
                    mItemDesc?.setContentText(type = 4, content = groupInfo.notice)
                    mItemDesc?.setLineBottomVisible(true)
                }

                if (mTxtGroupMemberCntAdd != null) {
                    mTxtGroupMemberCntAdd?.setText(String.format(Locale.US, resources.getString(R.string.miliao_muc_memeber_count), groupInfo.memberCount))
                }

                val adapter = avatarAdapter
                if (adapter != null) {
                    // maxCount is set before updateUrls, so the grid knows its limit when the new
                    // ids arrive.
                    adapter.maxCount = groupInfo.memberCount
                    adapter.updateUrls(groupInfo.memberIds)
                }
            }
        })
    }

    override fun showJoinSetting(groupInfo: GroupInfo) {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Shows the edit icon, and shows the upgrade row only when memberLimit equals 4.
                mImgEditView?.setVisibility(View.VISIBLE)
                EmojiUtils.setEmojiText(groupInfo.groupName, mTxtGroupName)
                mTxtTitle?.setText(R.string.group_info_title)
                mItemUpgrade?.setVisibility(if (groupInfo.memberLimit == 4) View.VISIBLE else View.GONE)
            }
        })
    }

    override fun setGroupSuperInfo(groupInfo: GroupInfo) {
        // On the UI thread showBanner's own runOnUiThread runs at once, so the banner is filled
        // first and the supergroup title is set after it.
        FriendiumLog.verbose("${simpleClassName} [setGroupSuperInfo] groupType:" + groupInfo.groupType + " currentUserRole:" + groupInfo.memberLimit)
        runOnUiThread(object : Runnable {
            override fun run() {
                showBanner(groupInfo)
                mTxtTitle?.setText(R.string.supergroup_info_title)
            }
        })
    }

    // 更新 group banner 数据
    override fun showBanner(groupInfo: GroupInfo?) {
        // The null check happens inside the runnable, so a null group is logged and then ignored.
        FriendiumLog.verbose("${simpleClassName} [updateGroupBaseInfo] groupInfo:$groupInfo")
        runOnUiThread(object : Runnable {
            override fun run() {
                if (null == groupInfo) return
                // The edit icon shows when memberLimit is 3 or more, or when groupType is 0. For
                // example, memberLimit 2 with groupType 1 hides it.
                if (groupInfo.memberLimit >= 3 || groupInfo.groupType == 0) {
                    mImgEditView?.setVisibility(View.VISIBLE)
                } else {
                    mImgEditView?.setVisibility(View.GONE)
                }

                EmojiUtils.setEmojiText(groupInfo.groupName, mTxtGroupName)


                if (TextUtils.isEmpty(groupInfo.notice)) {
                    mItemDesc?.setVisibility(View.GONE)
                } else {
                    mItemDesc?.setVisibility(View.VISIBLE)
                    mItemDesc?.setContentText(type = 4, content = groupInfo.notice)
                    mItemDesc?.setLineBottomVisible(true)
                }

                // The notice row takes its text from avatarUrl. When that is empty, the notice row
                // hides and the description row loses its bottom line, since nothing follows it.
                if (TextUtils.isEmpty(groupInfo.avatarUrl)) {
                    mItemNotice?.setVisibility(View.GONE)
                    mItemDesc?.setLineBottomVisible(false)
                } else {
                    mItemNotice?.setContentText(type = 4, content = groupInfo.avatarUrl)
                    mItemNotice?.setContentWithSuffix(4, groupInfo.avatarUrl)
                    mItemNotice?.setVisibility(View.VISIBLE)
                }

                // When customName is empty, the link row keeps whatever visibility it had.
                if (!TextUtils.isEmpty(groupInfo.customName)) {
                    updateGroupLink(groupInfo.customName)
                }
            }
        })
    }

    override fun onFinish() {
        // Lets the presenter close the screen, for example after leaving the group.
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the presenter after the base class has handled it; the requests are
        // started by presenter actions such as inviteMembers.
        presenter?.handleActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is torn down and the share dialog released; clearing shareHelper stops a
        // later share call from reusing the released dialog.
        presenter?.destroy()
        shareHelper?.release()
        shareHelper = null
    }
}
