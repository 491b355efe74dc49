/*
 * Calls a publish presenter makes on the screen: recording or playback progress and animation,
 * publish progress, reminder items, and closing or quitting the page.
 */
package com.cyvabex.im.meet.ui.publish

/**
 * The publish screen as PublishPresenter drives it.
 */
interface MeetPublishView {
    fun updateRecordProgress(duration: Long, maxTime: Long, isRecord: Boolean)

    fun startVoiceAnimation(isRecord: Boolean)

    fun stopVoiceAnimation(isRecord: Boolean)

    fun onRecordComplete()

    fun closeAfterPublish(isPublished: Boolean)

    fun closePage()

    fun showQuitConfirm()

    fun showPublishProgress()

    fun hidePublishProgress()

    fun showReminds()

    fun hideReminds()

    fun updateItems(data: List<String>?)

    fun resetView()
}
