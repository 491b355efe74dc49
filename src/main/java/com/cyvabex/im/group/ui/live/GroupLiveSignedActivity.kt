/*
 * Screen that inflates the layout for a group's live signing details and binds its group icon,
 * name, host and term views by id through ButterKnife.
 */
package com.cyvabex.im.group.ui.live

import android.widget.TextView

import butterknife.BindView

import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.group.widget.GroupSignedItem
import com.cyvabex.im.library.fresco.MLDraweeView

class GroupLiveSignedActivity : BaseActivity() {
    @BindView(R.id.img_group_icon)
    @JvmField
    var mImgGroupIcon: MLDraweeView? = null
    @BindView(R.id.txt_groupname)
    @JvmField
    var mTxtGroupName: TextView? = null
    @BindView(R.id.txt_signed_about)
    @JvmField
    var mTxtAbout: TextView? = null
    @BindView(R.id.img_host_avatar)
    @JvmField
    var mImgAvatar: MLDraweeView? = null
    @BindView(R.id.txt_host_name)
    @JvmField
    var mTxtHostName: TextView? = null
    @BindView(R.id.txt_host_action)
    @JvmField
    var mTxtHostAction: TextView? = null
    @BindView(R.id.item_signed_time)
    @JvmField
    var mItemTime: GroupSignedItem? = null
    @BindView(R.id.item_signed_way)
    @JvmField
    var mItemWay: GroupSignedItem? = null
    @BindView(R.id.item_signed_split)
    @JvmField
    var mItemSplit: GroupSignedItem? = null
    @BindView(R.id.item_signed_duration)
    @JvmField
    var mItemDuration: GroupSignedItem? = null
    @BindView(R.id.txt_send_live_signed)
    @JvmField
    var mTxtSendSigned: TextView? = null

    override fun initViews() {
        // The layout must contain every id bound above for the binding to find its view.
        setContentView(R.layout.activity_group_live_signed)
    }

    override fun initData() {
    }

    override fun initListeners() {
    }
}
