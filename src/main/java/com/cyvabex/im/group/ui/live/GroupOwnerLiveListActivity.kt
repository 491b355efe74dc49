/*
 * Lists the groups returned by LiveSignalManager.getUserLiveGroup and lets the user open the
 * wallet screen for any of them. initData sets up the theme, title, recycler and click handling.
 * initListeners then starts the load. The callback turns each returned live group into a
 * GroupInfo, collects them in groupList, and updateEmptyState shows either the list or the empty
 * tip on the UI thread.
 */
package com.cyvabex.im.group.ui.live

import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.group.listener.OnItemSelectListener
import com.cyvabex.im.group.adapter.GroupInfoAdapter
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.library.pay.ui.wallet.WalletCoinActivity
import com.cyvabex.im.live.LiveSignalManager
import com.cyvabex.im.proto.LiveSquare
import com.cyvabex.im.util.MessageCallback
import com.cyvabex.im.util.ThemeUtils

@Route(path = "/cyvabex_frienduim/group_live_owner_list")
class GroupOwnerLiveListActivity : BaseActivity() {

    /**
     * Filled by loadLiveGroups and passed whole to the adapter each time the view state is
     * refreshed.
     */
    val groupList = mutableListOf<GroupInfo>()
    var adapter: GroupInfoAdapter? = null

    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null
    @BindView(R.id.txt_empty_tips)
    @JvmField
    var mTxtEmptyView: TextView? = null
    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null
    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    override fun initViews() {
        setContentView(R.layout.group_owner_live_list)
    }

    private fun applyTheme(){
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))
        // The empty-tip colour follows the theme, so the text stays readable on the background
        // colour set just above.
        if (ThemeUtils.isDarkMode()) {
            mTxtEmptyView?.setTextColor(resources.getColor(R.color.white_60_transparent))
        } else {
            mTxtEmptyView?.setTextColor(resources.getColor(R.color.black_50_transparent))
        }
    }

    override fun initData() {
        applyTheme()
        mTitleBar?.setTitle(R.string.group_income_title)
        mRecyclerView?.layoutManager = LinearLayoutManager(this)
        adapter = GroupInfoAdapter(this)
        mRecyclerView?.adapter = adapter
        adapter?.listener = (object : OnItemSelectListener {
            // A tap looks up the group at that position in the adapter and opens the wallet screen
            // with its id. If the adapter returns null, the tap does nothing.
            override fun onItemSelect(view: View, position: Int) {
                val info = adapter?.getGroup(position);
                info?.let {
                    WalletCoinActivity.start(this@GroupOwnerLiveListActivity, it.groupId)
                }
            }

        })
    }

    override fun initListeners() {
        loadLiveGroups()
    }

    fun loadLiveGroups() {
        LiveSignalManager.getUserLiveGroup(1, object : MessageCallback {
            override fun callBack(msg: Message) {
                when (msg.what) {
                    0 -> {
                        // Only a list payload is used. If what is 0 but obj is not a list, neither
                        // view's visibility is changed.
                        if (msg.obj is MutableList<*>) {
                            (msg.obj as MutableList<LiveSquare.LiveGroup>)
                                .forEach {
                                    var info = GroupInfo();
                                    info.groupId = it.groupId;
                                    info.groupName = it.name;
                                    // The live group's icon value is stored in the introduction
                                    // field of the GroupInfo handed to the adapter.
                                    info.introduction = it.icon;
                                    info.groupType = it.groupCategory;
                                    groupList.add(info);
                                }
                            updateEmptyState()
                        }
                    }
                    1 -> {
                        // On failure, groupList is normally still empty, so this shows the empty
                        // tip and hides the list.
                        updateEmptyState();
                    }
                }
            }

        })
    }

    /**
     * Runs its body through runOnUiThread because it is called from the network callback. With
     * zero groups, the list is hidden and the adapter is not updated. Otherwise the tip is hidden
     * and the adapter receives the full list.
     */
    private fun updateEmptyState() {
        runOnUiThread {
            if (groupList.size == 0) {
                mRecyclerView?.visibility = View.GONE
                mTxtEmptyView?.visibility = View.VISIBLE
            } else {
                mTxtEmptyView?.visibility = View.GONE
                mRecyclerView?.visibility = View.VISIBLE
                adapter?.updateGroups(groupList)
            }
        }

    }

    @OnClick(R.id.base_title_bar_back_btn)
    fun onClickBack() {
        finish()
    }
}
