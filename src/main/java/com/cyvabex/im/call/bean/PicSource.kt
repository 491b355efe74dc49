/*
 * Carries an image either as an in-memory bitmap or as a file path, plus an arbitrary tag. The
 * source the chosen constructor does not set stays null, and all fields are read-only outside the
 * class.
 */
package com.cyvabex.im.call.bean

import android.graphics.Bitmap

class PicSource {
    var bitmap: Bitmap? = null
        private set
    var tag: Any? = null
        private set
    var picPath: String? = null
        private set

    constructor(bitmap: Bitmap?, tag: Any?) {
        this.bitmap = bitmap
        this.tag = tag
    }

    constructor(path: String?, tag: Any?) {
        this.picPath = path
        this.tag = tag
    }
}
