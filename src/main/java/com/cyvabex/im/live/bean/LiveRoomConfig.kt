/*
 * Editable live room settings such as title, tags, cover, notice, status and type.
 */
package com.cyvabex.im.live.bean

class LiveRoomConfig {
    var liveId = 0L
    var title = ""
    var tags: List<String> = ArrayList<String>()
    var cover = ""
    var notice = ""
    var url = ""
    var status = 0

    var type = 0

    //是否是免费档次
    var isFree = false
}
