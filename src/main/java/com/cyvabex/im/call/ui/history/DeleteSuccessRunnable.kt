/*
 * Finishes a successful delete on the UI thread. It removes the selected rows and shows the empty
 * layout only if none remain. It then takes MainActivity and the adapter out of multi-select and
 * stops the spinner, and the activity must be a MainActivity.
 */
package com.cyvabex.im.call.ui.history

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.cyvabex.im.main.ui.MainActivity

internal class DeleteSuccessRunnable(private val activity: FragmentActivity, private val fragment: CallFragment) : Runnable {
    override fun run() {
        fragment.adapter?.also {
            it.removeSelectedInfos()
            if (it.getDataCount() == 0) {
                fragment.mLayoutEmpty?.visibility = View.VISIBLE
            } else {
                fragment.mLayoutEmpty?.visibility = View.GONE
            }
            fragment.mSwipeRefreshView?.isEnabled = false
        }
        (activity as MainActivity).enterMultiMode(false, 2)
        fragment.exitMultiSelect()
        fragment.mSwipeRefreshView?.isRefreshing = false
    }
}
