/*
 * Handles a tap on an applicant's accept button: reports acceptance for that uid, then locks the
 * row.
 */
package com.cyvabex.im.live.adapter

import android.view.View
import com.cyvabex.im.live.bean.LiveUserInfo

internal class ApplyAcceptListener(
    private val item: LiveUserInfo,
    private val adapter: ApplyListAdapter,
    private val holder: ApplyListAdapter.ApplyViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.actionListener?.onGuestAction(item.uid, true)
        // Both buttons stay disabled until bindItem rebinds this holder.
        holder.acceptButton.isEnabled = false
        holder.rejectButton.isEnabled = false
        holder.rejectButton.alpha = 0.2f
    }
}
