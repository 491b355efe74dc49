/*
 * Shows the participants of a call in a scrolling list. The activity inflates its layout and
 * registers with EventBus in initViews. In initData it sets the theme background, the title, the
 * back button listener and a CallMemberAdapter. In initListeners it reads the CallInfo parcelable
 * from the "call_info" extra and passes its users to the adapter, or logs when the extra is
 * missing. User cache events redraw the list until onDestroy unregisters the activity.
 */
package com.cyvabex.im.call.ui.members

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.alibaba.android.arouter.facade.annotation.Route
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.call.adapter.CallMemberAdapter
import com.cyvabex.im.call.bean.CallInfo
import com.cyvabex.im.library.event.EventParams
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.ThemeUtils
import android.view.View
import kotlin.jvm.JvmField
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/cyvabex_frienduim/voip_call_member")
class CallMemberActivity : BaseActivity(), View.OnClickListener {
    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.title_bar_layout)
    @JvmField
    var mTitleBar: FTitleBar? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    /**
     * Null until initData builds it, and the safe calls in initListeners and onEvent do nothing
     * while it is null.
     */
    private var memberAdapter: CallMemberAdapter? = null
    private var callInfo: CallInfo? = null

    override fun initViews() {
        setContentView(R.layout.activity_call_member)
        EventBus.getDefault().register(this@CallMemberActivity)
    }

    override fun initData() {
        mRootView?.setBackgroundColor(resources.getColor(ThemeUtils.getBackgroundColorRes()))
        mTitleBar?.setTitle(R.string.all_members)
        mTitleBar?.setBackBtnListener(this@CallMemberActivity)
        mRecyclerView?.layoutManager = LinearLayoutManager(this@CallMemberActivity)
        memberAdapter = CallMemberAdapter(this@CallMemberActivity)
        mRecyclerView?.adapter = memberAdapter
    }

    override fun initListeners() {
        callInfo = intent.getParcelableExtra("call_info")
        if (callInfo != null) {
            // callInfo is a mutable property, so the null check does not smart-cast it and the !!
            // is still required.
            memberAdapter?.updateMembers(callInfo!!.users)
            memberAdapter?.notifyDataSetChanged()
        } else {
            FriendiumLog.verbose("$simpleClassName callinfo is null")
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.base_title_bar_back_btn -> finish()
            }
        }
    }

    /**
     * Delivered on the main thread, so notifying the adapter here is done on the UI thread. It
     * only redraws the rows and leaves the member list as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventParams.UserCacheEvent) {
        FriendiumLog.verbose("$simpleClassName [onEvent] UserCacheChangeEvent")
        memberAdapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initViews. Without it, EventBus would keep a reference
        // to the destroyed activity and keep delivering events to it.
        EventBus.getDefault().unregister(this@CallMemberActivity)
    }
}
