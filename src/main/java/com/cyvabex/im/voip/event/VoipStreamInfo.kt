/*
 * Describes a media stream by its type, its id, and whether it carries voice.
 */
package com.cyvabex.im.voip.event

class VoipStreamInfo(type: Int, streamId: Long, hasVoice: Boolean) {
    val type = type
    val streamId = streamId
    val hasVoice = hasVoice

    companion object {}

    /**
     * The two-argument form records the stream as having no voice.
     */
    constructor(type: Int, streamId: Long) : this(type,streamId,false)
}
