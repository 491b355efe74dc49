/*
 * Callback that receives the tapped row view and its list position.
 */
package com.cyvabex.im.group.listener

import android.view.View

interface OnItemSelectListener {

    fun onItemSelect(view: View, position: Int)

}
