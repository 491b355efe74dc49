/*
 * Holds a banner's title and url as a SelectableItem; both start empty and are filled through the
 * setters, not a constructor.
 */
package com.cyvabex.im.live.bean

import com.cyvabex.im.live.widget.SelectableItem

class BannerItem : SelectableItem {
    private var title = ""
    private var url = ""

    fun getUrl() = url

    override fun getTitle() = title

    fun setTitle(title: String) {
        this.title = title
    }

    fun setUrl(url: String) {
        this.url = url
    }

    override fun toString() = "title:$title  url:$url"

}
