/*
 * Shows a themed, scrollable list of group members to pick from, with a search box and an add
 * button in the title bar, and loads further pages as the list scrolls. Each user action, such as
 * a row tap, a search, load more, back, add or a dialog confirmation, is forwarded to
 * GroupMemberSelectPresenter, which is created in initListeners from the intent's select_type and
 * group_id extras. The presenter pushes results back through the public show, update and refresh
 * methods, which switch to the UI thread before touching the adapter or views. The dialogs confirm
 * a ban, admin, host, ownership or removal change and then hand the member back to the presenter.
 * The three removal dialogs also raise a shared loading dialog first.
 */
package com.cyvabex.im.group.ui.select

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.alibaba.android.arouter.facade.annotation.Route
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.base.views.LoadingDialog
import com.cyvabex.im.base.views.listview.EndlessScrollListener
import com.cyvabex.im.group.GroupUtil
import com.cyvabex.im.group.adapter.SelectMemberAdapter
import com.cyvabex.im.group.bean.GroupMember
import com.cyvabex.im.group.dialog.BottomActionDialog
import com.cyvabex.im.group.dialog.GroupCommonDialog
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.bean.LiveStatistics
import com.cyvabex.im.util.StringUtils
import com.cyvabex.im.util.ThemeUtils
import kotlin.jvm.JvmField

/**
 * Registered with ARouter under this path, so the screen can be opened by path. It reads group_id
 * and select_type from the launching intent.
 */
@Route(path = "/cyvabex_frienduim/group_member_select")
class GroupMemberSelectActivity : BaseActivity(), View.OnClickListener {

    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.txt_empty_tips)
    @JvmField
    var mEmptyView: TextView? = null

    @BindView(R.id.divider_top)
    @JvmField
    var mDividerTop: View? = null

    @BindView(R.id.edt_input)
    @JvmField
    var mEdtSearchView: EditText? = null

    // 搜索按钮
    @BindView(R.id.img_search_icon)
    @JvmField
    var mImgSearch: AppCompatImageView? = null

    /**
     * Built on the first showLoading call and reused afterwards, so repeated calls show the same
     * dialog instead of stacking new ones.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * Other classes can read it, but it is only assigned in initData.
     */
    var adapter: SelectMemberAdapter? = null
        private set
    /**
     * Only assigned in initListeners. Any call made through it before then is skipped by the
     * safe-call operator.
     */
    var presenter: GroupMemberSelectPresenter? = null
        private set
    /**
     * Set by showMembers from its isSearchResult flag. While it is true, reaching the end of the
     * list does not request another page.
     */
    var isSearchMode = false

    override fun initViews() {
        setContentView(R.layout.activity_group_member_select)
    }

    override fun initData() {
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColor()))
        mImgSearch?.setImageDrawable(
            ThemeUtils.tintDrawable(
                R.drawable.action_search_svg,
                ThemeUtils.getIconTint()
            )
        )
        ThemeUtils.applyEditTextTheme(mEdtSearchView)
        mDividerTop?.setBackgroundColor(resources.getColor(ThemeUtils.getDividerColor()))
        mEmptyView?.setTextColor(resources.getColor(if (ThemeUtils.isDarkTheme()) R.color.white_60_transparent else R.color.color_666666))

        mTitleBar?.setTitle(R.string.admin)
        mTitleBar?.setRightBtn(R.drawable.ic_group_add_svg)
        mTitleBar?.setBackBtnListener(this)
        mTitleBar?.setRightBtnListener(this)
        // Paired with the onPause call in onDestroy.
        mTitleBar?.onResume()

        val layoutManager = LinearLayoutManager(this)
        mRecyclerView?.layoutManager = layoutManager
        adapter = SelectMemberAdapter(this)
        mRecyclerView?.adapter = adapter

        // EndlessScrollListener calls onLoadMore as the list nears its end. Paging is requested
        // only for the plain member list, not for search results.
        mRecyclerView?.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore() {
                FriendiumLog.verbose("$simpleClassName [onLoadMore]")
                if (!isSearchMode) {
                    presenter?.loadMore()
                }
            }
        })

        // A row tap passes only its adapter position to the presenter.
        adapter?.itemSelectListener = (object : OnItemSelectListener {
            override fun onItemSelect(view: View, position: Int) {
                FriendiumLog.verbose("$simpleClassName [onItemSelect] position:$position")
                presenter?.onItemClick(position)
            }
        })

        mEdtSearchView?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action starts a query, and returning true consumes
                // it. Any other action returns false, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    presenter?.search(mEdtSearchView?.text.toString())
                    return true
                }
                return false
            }
        })

        mEdtSearchView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Emptying the box sends an empty query to the presenter without waiting for the
            // search key. Non-empty edits do nothing until the search action fires.
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(mEdtSearchView?.text.toString())) {
                    presenter?.search("")
                }
            }
        })
    }

    override fun initListeners() {
        // Without extras, the select type falls back to 5 and the group id to 0.
        val selectType = intent.getIntExtra("select_type", 5)
        val groupId = intent.getLongExtra("group_id", 0L)
        // This is the only place the presenter is created, so the listeners wired in initData have
        // no effect until this line runs.
        presenter = GroupMemberSelectPresenter(this)
        presenter?.startLoad(groupId, selectType)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.base_title_bar_back_btn -> {
                presenter?.finish()
            }
            R.id.base_title_bar_right_btn -> {
                presenter?.startAddAction(this)
            }
        }
    }

    /**
     * The system back key is routed like the title bar back button, and super is not called, so
     * the presenter decides how the screen closes.
     */
    override fun onBackPressed() {
        presenter?.finish()
    }

    /**
     * A result is recorded only for RESULT_OK. Any other code finishes without calling setResult,
     * and data is dropped. For example, (RESULT_CANCELED, intent) closes the screen, but the
     * caller gets Android's default canceled result and no intent.
     */
    fun setResultAndFinish(resultCode: Int, data: Intent?) {
        FriendiumLog.verbose("$simpleClassName [finishWithResult] result:$resultCode data:$data")
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data)
        }
        finish()
    }

    /**
     * Overrides Activity.setTitle so the title can be changed from any thread. The text goes to
     * the custom title bar.
     */
    override fun setTitle(titleRes: Int) {
        runOnUiThread {
            mTitleBar?.setTitle(titleRes)
        }
    }

    /**
     * A hidden button uses GONE rather than INVISIBLE, so it takes no space.
     */
    fun setRightBtnVisible(visible: Boolean) {
        runOnUiThread {
            mTitleBar?.setRightBtnVisiable(if (visible) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Replaces the whole list. The search flag, select type and data are all set in one UI-thread
     * block, so the scroll listener never sees a new list with a stale flag. The empty view
     * appears only when this batch has no members.
     */
    fun showMembers(members: MutableList<GroupMember>, isSearchResult: Boolean, selectType: Int) {
        FriendiumLog.verbose("$simpleClassName [showMembers] members size:${members.size} isSearchResult:$isSearchResult")
        runOnUiThread {
            isSearchMode = isSearchResult
            adapter?.selectType = selectType
            adapter?.setData(members)
            adapter?.notifyDataSetChanged()
            applyEmptyState(members.size == 0)
        }
    }

    /**
     * Replaces the adapter's live-statistics map and redraws every row. The member list and empty
     * state are left unchanged.
     */
    fun updateLiveUsers(liveUserMap: MutableMap<Long, LiveStatistics>, selectType: Int) {
        runOnUiThread {
            adapter?.selectType = selectType
            adapter?.liveUserMap = liveUserMap
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Appends a page and judges emptiness from the adapter's total count, not from this page. For
     * example, with 20 rows loaded, an empty page gives a count of 20, so the list stays visible.
     * A null adapter shows the empty view.
     */
    fun showMoreMembers(members: MutableList<GroupMember>, selectType: Int) {
        FriendiumLog.verbose("$simpleClassName [showMembers] members size:${members.size} ")
        runOnUiThread {
            adapter?.selectType = selectType
            adapter?.addData(members)
            applyEmptyState(adapter == null || adapter?.getMemberCount() == 0)
        }
    }

    /**
     * Switches between the list and the empty tip. It touches views, so its callers run it inside
     * runOnUiThread.
     */
    private fun applyEmptyState(empty: Boolean) {
        if (empty) {
            mRecyclerView?.visibility = View.GONE
            mEmptyView?.visibility = View.VISIBLE
        } else {
            mRecyclerView?.visibility = View.VISIBLE
            mEmptyView?.visibility = View.GONE
        }
    }

    /**
     * Removes the row at this position from the adapter.
     */
    fun refreshItemState(position: Int) {
        runOnUiThread {
            adapter?.removeMember(position)
        }
    }

    /**
     * Informational only, with a single confirm button that has no action attached.
     */
    fun showTipDialog(titleRes: Int, contentRes: Int) {
        GroupCommonDialog.Builder(this)
                .setTitle(titleRes)
                .setContent(contentRes)
                .setRightButton(R.string.confirm_sptt, null)
                .build()
                .show()
    }

    fun showBanDialog(member: GroupMember, update: Boolean) {
        // Both lambdas capture selectIndex. It starts at 0 to match the initial selection given to
        // setItems, changes as the user picks an option, and is read when Add is pressed.
        var selectIndex = 0
        val avatarUrl = member.avatarUrlFromCache ?: ""
        val name = member.sortKey
        GroupCommonDialog.Builder(this).setTitle(R.string.group_opeation_add_ban)
                .setAvatarUrl(avatarUrl)
                .setUserName(name)
                .setItems(GroupUtil.getNameCardForbiddenChoices(), 0, object : OnItemSelectListener {
                    override fun onItemSelect(view: View, position: Int) {
                        FriendiumLog.verbose("$simpleClassName [onItemSelect] position:$position")
                        selectIndex = position
                    }
                })
                .setRightButton(R.string.action_button_add) {
                    FriendiumLog.verbose("$simpleClassName add ban user")
                    // update chooses between editing an existing ban and creating a new one. Both
                    // calls receive the picked index mapped through GroupUtil.mapRoleCode.
                    if (update) {
                        presenter?.updateMemberBan(member, GroupUtil.mapRoleCode(selectIndex))
                    } else {
                        presenter?.banMember(member, GroupUtil.mapRoleCode(selectIndex))
                    }
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Bottom menu for a banned member. The user can lift the ban, or reopen the ban dialog in
     * update mode to change its option.
     */
    fun showBannedMemberMenu(member: GroupMember) {
        BottomActionDialog.Builder(this)
                .addItem(R.drawable.ic_action_remove_svg, resources.getString(R.string.cancel_ban)) {
                    FriendiumLog.verbose("$simpleClassName unBan ")
                    presenter?.unBanMember(member)
                }
                .addItem(R.drawable.ic_group_manage_ban_svg, resources.getString(R.string.edit_ban)) {
                    showBanDialog(member, true)
                }
                .setTitle(member.sortKey)
                .build().show()
    }

    /**
     * Transfers ownership only after the user confirms. Cancel does nothing.
     */
    fun showTransferOwnerDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.transfer_ownership)
                .setContent(R.string.group_setting_transfer_dialog_content)
                .setRightButton(R.string.transfer_confirm_uppercase_button) {
                    presenter?.transferOwner(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Unlike the removal dialogs, confirming here does not raise the loading dialog first.
     */
    fun showAddAdminDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.group_opeation_add_admin)
                .setAvatarUrl(member.avatarUrlFromCache ?: "")
                .setUserName(member.sortKey)
                .setContent("")
                .setRightButton(R.string.assign_btn) {
                    FriendiumLog.verbose("$simpleClassName add admin")
                    presenter?.promoteToAdmin(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Confirming shows the loading dialog before the request. Closing it is left to hideLoading.
     */
    fun showRemoveAdminDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.group_member_cancel_admin)
                .setAvatarUrl(member.avatarUrlFromCache ?: "")
                .setUserName(member.sortKey)
                .setContent("")
                .setRightButton(R.string.dismiss_btn) {
                    FriendiumLog.verbose("$simpleClassName remove admin")
                    showLoading()
                    presenter?.removeAdmin(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Null avatar and name values are turned into empty strings before they reach the dialog.
     */
    fun showRemoveMemberDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.remove_member)
                .setAvatarUrl(StringUtils.emptyIfNull(member.avatarUrlFromCache))
                .setUserName(StringUtils.emptyIfNull(member.sortKey))
                .setContent("")
                .setRightButton(R.string.group_manage_remove) {
                    FriendiumLog.verbose("$simpleClassName remove member")
                    showLoading()
                    presenter?.removeMember(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Creates the dialog once, cancelable and with the updating tip, then shows the same instance
     * on every call. The user can dismiss it with back.
     */
    fun showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this)
            loadingDialog!!.setCancelable(true)
            loadingDialog!!.setTipText(resources.getString(R.string.group_list_updating))
        }
        loadingDialog?.show()
    }

    /**
     * Safe to call before any showLoading, because the safe call skips a dialog that was never
     * created.
     */
    fun hideLoading() {
        loadingDialog?.dismiss()
    }

    /**
     * Confirming asks the presenter to addAdmin for this member, with no loading dialog.
     */
    fun showAddHostDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.add_host)
                .setAvatarUrl(StringUtils.emptyIfNull(member.avatarUrlFromCache))
                .setUserName(StringUtils.emptyIfNull(member.sortKey))
                .setContent("")
                .setRightButton(R.string.action_button_add) {
                    FriendiumLog.verbose("$simpleClassName add anchor")
                    presenter?.addAdmin(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Confirming shows the loading dialog and then calls setMemberRole for this member.
     */
    fun showRemoveHostDialog(member: GroupMember) {
        GroupCommonDialog.Builder(this)
                .setTitle(R.string.remove_host)
                .setAvatarUrl(StringUtils.emptyIfNull(member.avatarUrlFromCache))
                .setUserName(StringUtils.emptyIfNull(member.sortKey))
                .setContent("")
                .setRightButton(R.string.dismiss_btn) {
                    FriendiumLog.verbose("$simpleClassName remove anchor")
                    showLoading()
                    presenter?.setMemberRole(member)
                }
                .setLeftButton(R.string.cancel, null)
                .build()
                .show()
    }

    /**
     * Results from activities started on this screen are passed to the presenter after the default
     * handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Balances the title bar onResume call made in initData.
     */
    override fun onDestroy() {
        super.onDestroy()
        mTitleBar?.onPause()
    }

}
