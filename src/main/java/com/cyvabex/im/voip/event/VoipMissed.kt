package com.cyvabex.im.voip.event

/**
 * Posted on EventBus when the count of unread missed calls changes.
 */
class VoipMissed(val count: Int)
