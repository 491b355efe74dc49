/*
 * Shows a bottom-sheet list of guest applications, with an empty-state message when there are
 * none. GuestApplyBuilder supplies the activity and a GuestActionListener; setupList creates an
 * ApplyListAdapter and hands it that listener. Callers then push changes through updateData,
 * removeGuest and refreshGuest, which switch between the list and the empty message. Those three
 * calls only take effect after onCreate has run, because until then the adapter and views are null
 * and the safe calls do nothing.
 */
package com.cyvabex.im.live.applylist

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cyvabex.im.R
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.live.adapter.ApplyListAdapter
import com.cyvabex.im.live.bean.LiveUserInfo
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.ThemeUtils

class GuestApplyDialog private constructor(private val builder: GuestApplyBuilder) :
    Dialog(builder.activity, builder.themeRes) {

    private val tag = "[LiveGuestApplyDialog]"
    private var rootView: View? = null
    private var emptyTipsView: TextView? = null
    private var titleView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ApplyListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val root = LayoutInflater.from(context)
            .inflate(R.layout.live_dialog_guest_apply, null)
        rootView = root.findViewById(R.id.root_view)
        titleView = root.findViewById(R.id.txt_title)
        recyclerView = root.findViewById(R.id.recyclerView)
        emptyTipsView = root.findViewById(R.id.txt_empty_tips)
        // The RecyclerView must be looked up before this call, or the layout manager and adapter
        // are set on null and skipped.
        setupList()
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.anim_bottom_show)
        window!!.decorView.setPadding(0, 0, 0, 0)

        val layoutParams = window!!.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // The height is fixed at 344dp converted to pixels rather than wrapping, so long lists
        // scroll inside the sheet.
        layoutParams.height = DisplayUtils.dpToPxDefault(344f)

        setContentView(root)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        applyTheme()
    }

    private fun applyTheme() {
        rootView?.setBackgroundColor(context.resources.getColor(ThemeUtils.getPageBackgroundColor()))

        if (ThemeUtils.isDarkTheme()) {
            titleView?.setTextColor(Color.parseColor("#99ffffff"))
            emptyTipsView?.setTextColor(Color.parseColor("#ffffff"))
        } else {
            titleView?.setTextColor(Color.parseColor("#666666"))
            emptyTipsView?.setTextColor(Color.parseColor("#212121"))
        }
    }


    /**
     * A null or empty list shows the empty message and hides the list without touching the
     * adapter, so its old items remain. A list of three users shows the list, replaces the adapter
     * data and redraws every row.
     */
    fun updateData(list: List<LiveUserInfo>?) {
        FriendiumLog.verbose("$tag [updateData] list size:${list?.size}")
        if (list == null || list.size == 0) {
            emptyTipsView?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            emptyTipsView?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
            adapter?.updateData(list)
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * After the removal the adapter's remaining count decides the view. At zero the empty message
     * replaces the list; otherwise visibility is left as it was.
     */
    fun removeGuest(uid: Long) {
        adapter?.let {
            it.removeItemById(uid)
            val count = it.itemCount
            if (count == 0) {
                emptyTipsView?.visibility = View.VISIBLE
                recyclerView?.visibility = View.GONE
            }
        }
    }

    /**
     * Only asks the adapter to redraw that user's row; the visibility of the list and the empty
     * message is unchanged.
     */
    fun refreshGuest(uid: Long) {
        adapter?.refreshItemById(uid)
    }

    private fun setupList() {
        adapter = ApplyListAdapter(builder.activity)
        // The builder's listener goes to the adapter, so guest actions from list rows reach the
        // caller through it.
        adapter?.actionListener = builder.listener
        recyclerView?.layoutManager = LinearLayoutManager(builder.activity)
        recyclerView?.adapter = adapter
    }

    /**
     * Reports a guest by uid together with the agree flag.
     */
    interface GuestActionListener {
        fun onGuestAction(uid: Long, agree: Boolean)
    }

    /**
     * The listener defaults to null when setListener is never called.
     */
    class GuestApplyBuilder(val activity: Activity) {
        var themeRes = R.style.group_manage_dialog
            private set
        var listener: GuestActionListener? = null
            private set

        fun setListener(listener: GuestActionListener?): GuestApplyBuilder {
            this.listener = listener
            return this
        }

        fun build(): GuestApplyDialog {
            return GuestApplyDialog(this)
        }
    }
}
