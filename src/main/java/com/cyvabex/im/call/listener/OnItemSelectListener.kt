/*
 * Callback contract reporting which view was selected and its adapter position.
 */
package com.cyvabex.im.call.listener

import android.view.View

interface OnItemSelectListener {
    fun onItemSelect(view: View, position: Int)
}
