/*
 * Handles a tap on an applicant's reject button: reports rejection for that uid, then locks the
 * row.
 */
package com.cyvabex.im.live.adapter

import android.view.View
import com.cyvabex.im.live.bean.LiveUserInfo

internal class ApplyRejectListener(
    private val item: LiveUserInfo,
    private val adapter: ApplyListAdapter,
    private val holder: ApplyListAdapter.ApplyViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.actionListener?.onGuestAction(item.uid, false)
        // Mirrors the accept listener, but dims the accept button instead.
        holder.acceptButton.alpha = 0.2f
        holder.acceptButton.isEnabled = false
        holder.rejectButton.isEnabled = false
    }
}
