/*
 * Plain holder for a notice's count, label and value, all defaulted.
 */
package com.cyvabex.im.live.bean

class LiveNotice {
    var count: Int = 0
    var label: String = ""
    var value: String = ""
}
