/*
 * Lets the user edit a group's notice, description and link, then submits them. Base-class hooks
 * set the layout, wire the title bar and live link checking, and fill the fields from the
 * "group_info" intent extra into groupInfo. The right title-bar button calls saveSetting, which
 * sends the three texts to GroupManager. The callback hops to the UI thread: on success it posts a
 * change event and closes, and on the invalid-link code it shows an error under the link field.
 */
package com.cyvabex.im.group.ui.setting

import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import butterknife.BindView

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.android.material.textfield.TextInputLayout
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.base.views.edittext.MLEditText
import com.cyvabex.im.group.GroupErrorCodes
import com.cyvabex.im.group.GroupManager
import com.cyvabex.im.group.LinkChecker
import com.cyvabex.im.group.bean.GroupInfo
import com.cyvabex.im.group.ids.GroupIdHolders.GroupInfoChangeEvent
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.main.FriendiumApplication
import com.cyvabex.im.main.app.AppEnv
import com.cyvabex.im.util.MessageCallback

import kotlin.jvm.JvmField

import org.greenrobot.eventbus.EventBus

@Route(path = "/cyvabex_frienduim/group_setting")
class GroupSettingActivity : BaseActivity(), View.OnClickListener {

    @JvmField
    @BindView(R.id.title_bar_layout)
    var mTitleBar: FTitleBar? = null

    @JvmField
    @BindView(R.id.edt_group_notice)
    var mEdtGroupNoticeView: MLEditText? = null

    @JvmField
    @BindView(R.id.edt_group_desc)
    var mEdtGroupDescView: MLEditText? = null

    @JvmField
    @BindView(R.id.edt_group_link)
    var mEdtGroupLinkView: MLEditText? = null

    @JvmField
    @BindView(R.id.link_layout)
    var mLayoutLink: TextInputLayout? = null

    /**
     * Taken from the intent in initData and read again in saveSetting and its callback; only this
     * class can reassign it.
     */
    var groupInfo: GroupInfo? = null
        private set

    override fun initLayout() {
        setContentView(R.layout.activity_group_setting)
    }

    /**
     * Both title-bar buttons share this activity as listener, so onClick tells them apart by view
     * id.
     */
    override fun initViews() {
        mTitleBar?.setTitle(R.string.ppl_pop_setting)
        mTitleBar?.setRightBtn(R.drawable.action_button_ok_preseed_light)
        mTitleBar?.setBackBtnListener(this)
        mTitleBar?.setRightBtnListener(this)

        // The "my" locale uses the application's custom typeface
        if ("my" == AppEnv.region && FriendiumApplication.myanmarMode >= 1) {
            mLayoutLink!!.setTypeface(FriendiumApplication.getTypeface())
        }

        mEdtGroupLinkView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Checks the link after each edit: empty text counts as valid and clears the error,
            // while non-empty text is checked by LinkChecker.
            override fun afterTextChanged(s: Editable?) {
                val link = mEdtGroupLinkView?.getText().toString()
                if (!TextUtils.isEmpty(link) && !LinkChecker.instance.isValid(link)) {
                    mLayoutLink?.error = LinkChecker.instance.getError(link)
                    updateErrorTypeface()
                } else {
                    mLayoutLink?.error = ""
                }
            }
        })
    }

    /**
     * Re-applies the custom typeface to the error text view of the link layout, found by the
     * Material library's id, so it is called after each non-empty error is set.
     */
    fun updateErrorTypeface() {
        if ("my" == AppEnv.region && FriendiumApplication.myanmarMode >= 1) {
            val textView = mLayoutLink?.findViewById<TextView>(R.id.textinput_error)
            textView?.typeface = FriendiumApplication.getTypeface()
        }
    }

    /**
     * Leaves every field empty when the intent has no "group_info" extra.
     */
    override fun initData() {
        groupInfo = getIntent().getParcelableExtra("group_info")
        if (groupInfo != null) {
            mEdtGroupDescView?.setText(groupInfo!!.notice)
            mEdtGroupNoticeView?.setText(groupInfo!!.avatarUrl)
            mEdtGroupLinkView?.setText(groupInfo!!.link)

            // The link field is made visible only when linkType equals 4; otherwise its visibility
            // stays as the layout file set it.
            if (groupInfo!!.linkType == 4) {
                mLayoutLink?.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        FriendiumLog.i("$TAG [onClick] view id:" + v?.id)
        if (v == null) return
        when (v.id) {
            R.id.base_title_bar_back_btn -> finish()
            R.id.base_title_bar_right_btn -> saveSetting()
        }
    }

    /**
     * Reads the three fields at click time, so the link is submitted even while the live check
     * shows an error.
     */
    fun saveSetting() {
        FriendiumLog.i("$TAG [saveSetting]")
        GroupManager.instance.updateMultiGroupInfo(groupInfo, mEdtGroupDescView?.text.toString(),
                mEdtGroupNoticeView?.text.toString(), mEdtGroupLinkView?.text.toString(), object : MessageCallback() {
            override fun callBack(msg: Message) {
                // The callback may run off the main thread, so the view and lifecycle calls are
                // posted to the UI thread.
                runOnUiThread(Runnable {
                    when (msg.what) {
                        0 -> {
                            FriendiumLog.i("$TAG [updateMultiGroupInfo] succ")
                            // Posts the group id so subscribers can reload the group before this
                            // screen closes.
                            EventBus.getDefault().post(GroupInfoChangeEvent(groupInfo!!.groupId))
                            finish()
                        }
                        1 -> {
                            FriendiumLog.e("$TAG [updateMultiGroupInfo] error, msg:" + msg.obj)
                            // For what == 1, msg.obj is read as an Int error code, and only the
                            // invalid-link code is shown to the user; any other code is just
                            // logged.
                            if (msg.obj as Int == GroupErrorCodes.instance.invalidLinkCode) {
                                mLayoutLink?.error = resources.getString(R.string.muc_link_invalid)
                                updateErrorTypeface()
                            }
                        }
                    }
                })
            }
        })
    }
}
