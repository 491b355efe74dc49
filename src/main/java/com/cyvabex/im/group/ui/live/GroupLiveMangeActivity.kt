/*
 * Screen for managing a group's live features: host count, income entry and an on/off switch for
 * the live room. On start it reads the group from the cache, shows the host count stored in the
 * local database, then asks the server for the host list, marks those members as anchors in the
 * database and shows the server count. Anchor-change events on EventBus trigger a fresh count from
 * the database. The switch sends a toggle request on each user change and reverts itself when the
 * request fails.
 */
package com.cyvabex.im.group.ui.live

import android.os.Message
import android.view.View
import android.widget.CompoundButton

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FPreference
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.cache.group.GroupCacheManager
import com.cyvabex.im.group.GroupDbHelper
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.ids.GroupIdHolders
import com.cyvabex.im.library.pay.ui.wallet.WalletCoinActivity
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ThemeUtils
import com.cyvabex.im.util.ToastUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/cyvabex_frienduim/group_live_manage")
class GroupLiveMangeActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Intent extra key under which the caller passes the group id.
         */
        private var groupIdExtra = "group_id"

    }

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null
    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null
    @BindView(R.id.live_host_manage)
    @JvmField
    var mPreHostManage: FPreference? = null
    @BindView(R.id.live_income)
    @JvmField
    var mPreIncome: FPreference? = null
    @BindView(R.id.live_open_switch)
    @JvmField
    var mPreOpenSwitch: FPreference? = null

    var groupInfo: GroupInfo? = null

    // Set once the host list from the server has been shown, so the cached count no longer overwrites it
    var hostsLoaded = false
    private var groupId: Long? = null
    // Cleared while the switch is reverted after a failed request, so the revert sends no new request
    var liveSwitchReady = true
    override fun initViews() {
        setContentView(R.layout.activity_group_live_mange)
        // Registered here and unregistered in onDestroy, so anchor-change events reach this screen
        // for its whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun initData() {
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))
        mTitleBar?.setTitle(R.string.manage_live)
        mTitleBar?.setBackBtnListener(this)
        mTitleBar?.setFTheme(ThemeUtils.getFTheme())
        mPreOpenSwitch?.setTitle(R.string.live_room)
        mPreOpenSwitch?.setSubTitle(R.string.enabled_new_live_allowed)
        mPreOpenSwitch?.setCheckBoxVisiable(View.VISIBLE)

        // Because the flag is set back to true after every change, it suppresses exactly one
        // change: the revert made in applyLiveSwitch after a failure.
        mPreOpenSwitch?.setCheckListener(CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (liveSwitchReady) {
                applyLiveSwitch(isChecked)
            }
            liveSwitchReady = true
        })
        mPreOpenSwitch?.setVisibility(View.GONE)

        mPreHostManage?.setTitle(R.string.manage_host)

        mPreHostManage?.updateTextColors()
        mPreOpenSwitch?.updateTextColors()
        mPreIncome?.updateTextColors()

        mPreIncome?.setTitle(R.string.group_income_title)
        mPreIncome?.setLineVisiable(View.VISIBLE)
        mPreIncome?.setOnClickListener(this)
    }

    override fun initListeners() {
        // A missing extra yields 0 rather than null, so the let block always runs. If the cache
        // has no entry, groupInfo stays null, the switch keeps its default state, and
        // refreshHostCount and the click handlers do nothing.
        groupId = intent.getLongExtra(groupIdExtra, 0)
        groupId?.let {
            groupInfo = GroupCacheManager.getCachedGroupInfo(it)
            groupInfo?.let {
                mPreOpenSwitch?.setChecked(it.isFlagSet)
            }
        }

        // The database count is shown first as a quick value. The server result from
        // loadHostMembers then replaces it.
        refreshHostCount(true)
        loadHostMembers()
    }

    private fun loadHostMembers() {
        groupId?.let { it ->
            GroupManager.getGroupAnchors(it, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                            // On what 0, obj holds the ids of the group's hosts. Any other what
                            // value is ignored and the database count stays on screen.
                            var hosts = msg.obj as MutableList<Long>
                            var members =
                                GroupDbHelper.getGroupMembersByMemberIds(it, hosts)
                            for (member in  members) {
                                member.setAnchor(true)
                            }
                            // Writing the anchor flag back keeps the database in step with the
                            // server, so later calls to refreshHostCount count the same hosts.
                            GroupDbHelper.updateGroupMemberInfos(members)
                            // The text is set and hostsLoaded raised in the same posted block. A
                            // database count posted later with load=true then sees the flag and
                            // leaves the server number alone.
                            mPreHostManage?.post { synchronized(this) { mPreHostManage?.setRightText(hosts.size.toString())
                                hostsLoaded = true
                                } }
                        }
                    }
                }

            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMeetAccount(event: GroupIdHolders.GroupAnchorChangeEvent?) {
        // Passes load=false, so the fresh database count always replaces the shown value, even
        // after the server list has loaded.
        refreshHostCount(false)
    }


    /**
     * Reads the anchor count from the database on a background task, then posts the UI update to
     * the view. With load=true the count is written only if the server list has not arrived. For
     * example, if the server posts 3 first and the database read returns 2 later, the screen keeps
     * 3.
     */
    private fun refreshHostCount(load: Boolean) {
        AsyncExecutor.submitTask {
            groupInfo?.let {
                var hostCount = GroupDbHelper.getGroupAnchorSize(it.groupId)
                mPreHostManage?.post {
                    if (load) {
                        synchronized(this) {
                            if (!hostsLoaded)
                                mPreHostManage?.setRightText(hostCount.toString())
                        }

                    } else {
                        mPreHostManage?.setRightText(hostCount.toString())
                    }


                }
            }
        }
    }

    @OnClick(R.id.live_host_manage)
    fun onClickHost() {
        // Opens the member-select screen for this group with select_type 8 as the route requires.
        groupInfo?.let {
            ARouter.getInstance().build("/cyvabex_frienduim/group_member_select")
                .withLong("group_id", it.groupId).withInt(
                    "select_type", 8
                ).navigation()
        }

    }

    /**
     * Handles both the title-bar back button and the income row. The income row opens the wallet
     * screen for this group's id.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.base_title_bar_back_btn -> finish()
            R.id.live_income -> {
                groupInfo?.let { WalletCoinActivity.start(this, it.groupId) }
            }
        }
    }


    private fun applyLiveSwitch(open: Boolean) {
        groupInfo?.let {
            // What 0 needs no action because the switch already shows the requested state.
            GroupManager.toggleGroupLive(it.groupId, open, object : MessageCallback {
                override fun callBack(msg: Message) {
                    when (msg.what) {
                        0 -> {
                        }
                        1 -> {
                            // The flag is cleared before setChecked so the listener skips the
                            // revert and sends no opposite request. The listener then sets the
                            // flag back to true.
                            liveSwitchReady = false
                            mPreOpenSwitch?.setChecked(!open)
                            ToastUtils.showShortText("开启或者关闭直播失败")
                        }
                    }
                }

            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this);
    }

}
