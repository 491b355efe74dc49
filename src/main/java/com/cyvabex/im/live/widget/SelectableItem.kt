package com.cyvabex.im.live.widget

/**
 * An entry the carousel can show: it displays the title.
 */
interface SelectableItem {
    fun getTitle(): String
}
