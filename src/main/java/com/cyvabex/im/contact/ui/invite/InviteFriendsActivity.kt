/*
 * Shows the device contacts that have no uuid, one per lastName, in a RecyclerView whose adapter
 * gets the "invite_string" extra as its keyword. Contacts load only when the permission check with
 * code 16 passes or the user has closed the permission bar. Both initListeners and onResume can
 * start loading, but the synchronized loadContacts and the mLoadingStarted flag let only the first
 * call run. Contacts are read on a serial background pool and handed to mAdapter on the main
 * thread, so the adapter must exist before results arrive.
 */
package com.cyvabex.im.contact.ui.invite

import android.os.AsyncTask
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import com.alibaba.android.arouter.facade.annotation.Route
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.base.views.FPermissionBar
import com.cyvabex.im.base.views.FTitleBar
import com.cyvabex.im.contact.adapter.InviteFriendsAdapter
import com.cyvabex.im.contact.ContactManager
import com.cyvabex.im.contact.model.ContactBuddy
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.util.AsyncExecutor
import com.cyvabex.im.util.PermissionHelper
import kotlin.jvm.JvmField

@Route(path = "/cyvabex_frienduim/invite_friends")
class InviteFriendsActivity : BaseActivity(), View.OnClickListener {
    @BindView(R.id.root_view)
    @JvmField
    var mRootView: View? = null

    @BindView(R.id.layout_title)
    @JvmField
    var mTitleBar: FTitleBar? = null

    @BindView(R.id.recyclerView)
    @JvmField
    var mRecyclerView: RecyclerView? = null

    @BindView(R.id.layout_permission)
    @JvmField
    var mLayoutPermission: View? = null

    @BindView(R.id.permission_bar)
    @JvmField
    var mPermissionBar: FPermissionBar? = null

    /**
     * Set only when the user closes the permission bar, and then counts the same as passing the
     * permission check; it is held in memory and is not saved.
     */
    private var mPermissionGranted: Boolean = false

    /**
     * Read from the "invite_string" extra in initViews, falling back to empty when the extra is
     * absent, then given to the adapter as its keyword.
     */
    private var mInviteString = ""

    /**
     * Created in initListeners; if it is still null when results arrive, the loaded contacts are
     * dropped.
     */
    var mAdapter: InviteFriendsAdapter? = null
        private set

    fun setPermissionGranted(granted: Boolean) {
        mPermissionGranted = granted
    }

    override fun initViews() {
        setContentView(R.layout.activity_invite_friends)
        mInviteString = intent.getStringExtra("invite_string") ?: ""
    }

    override fun initData() {
        mTitleBar?.setTitle(R.string.invite_friends)
        mTitleBar?.setBackBtnListener(this)

        applyViewBackground(mRootView)
        // Closing the bar hides the permission layout but neither shows the list nor loads
        // contacts; that happens on the next onResume.
        mPermissionBar?.setOnPermissionBarListener(object : FPermissionBar.PermissionBarListener() {
            override fun onClose() {
                setPermissionGranted(true)
                mLayoutPermission?.visibility = View.GONE
            }
        })
    }

    override fun initListeners() {
        mAdapter = InviteFriendsAdapter(this)
        mAdapter?.keyword = mInviteString
        mRecyclerView?.layoutManager = LinearLayoutManager(this)
        mRecyclerView?.adapter = mAdapter
        // Loading starts only after the adapter is attached, so results have a target; the same
        // check in onResume then finds mLoadingStarted set and returns at once.
        if (PermissionHelper.hasPermission(this, 16) || mPermissionGranted) {
            loadContacts()
        }
    }

    override fun onResume() {
        super.onResume()

        // Checked again on every resume so that a permission granted while the screen was away is
        // picked up; the permission layout and the list are always shown in opposite states.
        val hasPermission = PermissionHelper.hasPermission(this, 16) || mPermissionGranted
        mLayoutPermission?.visibility = if (hasPermission) View.GONE else View.VISIBLE
        mRecyclerView?.visibility = if (hasPermission) View.VISIBLE else View.GONE
        if (hasPermission) {
            loadContacts()
        }
    }

    /**
     * The lock on the activity keeps two callers from both passing the flag check; the flag is
     * never cleared here, so contacts load at most once per activity instance.
     */
    @Synchronized
    private fun loadContacts()   {
        if (mLoadingStarted) {
            return
        }
        mLoadingStarted = true
        AsyncExecutor.executeOnSerialPool(object : AsyncTask<Any?, Any?, Any?>() {
            public override fun doInBackground(vararg params: Any?): Any? {
               return loadBuddies(*params)
            }

            public override fun onPostExecute(result: Any?) {
                showContacts(result as List<ContactBuddy>?)
            }

            protected fun loadBuddies(vararg params: Any?): List<ContactBuddy> {
                val contactBuddies: List<ContactBuddy>? = ContactManager.loadAllContacts()
                val numberMap: MutableMap<String, ContactBuddy> = HashMap()
                if (contactBuddies != null && contactBuddies.isNotEmpty()) {
                    // Skip buddies with a uuid and keep one buddy per phone number
                    for (buddy in contactBuddies) {
                        // Example: A(uuid 0, lastName "x"), B(uuid 5), C(uuid 0, lastName "x")
                        // yields only A, because the first match wins; the returned list follows
                        // HashMap order, not input order.
                        if (buddy.uuid > 0 || numberMap.containsKey(buddy.lastName)) {
                            continue
                        }
                        numberMap[buddy.lastName] = buddy
                    }
                }
                return ArrayList(numberMap.values)
            }

            protected fun showContacts(contactBuddies: List<ContactBuddy>?) {
                FriendiumLog.warn(simpleClassName +
                        "loadAllContact:" + (contactBuddies?.size ?: "null"))
                // Results that arrive after the activity has begun finishing are dropped.
                if (isFinishing) {
                    return
                }
                // A null or empty result leaves the adapter's current data as it was.
                if (contactBuddies == null || contactBuddies.isEmpty()) {
                    return
                }
                mAdapter?.setData(contactBuddies)
                mAdapter?.notifyDataSetChanged()
            }
        })
    }

    override fun onClick(v: View?) {
        val vid = v?.id
        if (vid == R.id.base_title_bar_back_btn) {
            finish()
        } else if (vid == R.id.activity_contact_add) {
            // Code 14 opens the dialog; the system request with code 16 is issued only when
            // onConfirm reports userClick as false, and cancelling does nothing.
            PermissionHelper.showPermissionDialog(this,
                    14,
                    object : PermissionHelper.PermissionCallback() {
                        override fun onConfirm(userClick: Boolean) {
                            if (!userClick) {
                                PermissionHelper.requestPermission(this@InviteFriendsActivity,
                                        16)
                            }
                        }

                        override fun onCancel() {}
                    })
        }
    }

    private var mLoadingStarted = false
}
