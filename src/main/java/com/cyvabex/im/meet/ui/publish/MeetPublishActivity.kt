/*
 * Runs a screen for recording a short voice clip, with a swipeable stack of text cards shown above
 * the record button. A PublishPresenter is created in initListeners and handles recording,
 * playback and sending. It reports back through the MeetPublishView methods here, such as
 * updateRecordProgress, start/stopVoiceAnimation, onRecordComplete, resetView and closePage. Card
 * text comes in through updateItems and fills the PublishCardAdapter. Swiping a card removes it
 * and asks the presenter for more once fewer than five remain. initData places the card stack and
 * its related views from the real screen size.
 */
package com.cyvabex.im.meet.ui.publish

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.media.AudioManager
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import butterknife.BindView
import butterknife.OnClick

import com.alibaba.android.arouter.facade.annotation.Route
import com.gyf.immersionbar.ImmersionBar
import com.cyvabex.im.R
import com.cyvabex.im.base.BaseActivity
import com.cyvabex.im.library.log.FriendiumLog
import com.cyvabex.im.meet.adapter.PublishCardAdapter
import com.cyvabex.im.meet.adapter.PublishCardItem
import com.cyvabex.im.meet.view.VoiceRecordProgress
import com.cyvabex.im.meet.view.stackcardsview.StackCardsView
import com.cyvabex.im.util.DisplayUtils
import com.cyvabex.im.util.PermissionHelper

/**
 * Registers the activity with ARouter under this path, so it is opened by route rather than by
 * class.
 */
@Route(path = "/cyvabex_frienduim/meet_publish")
class MeetPublishActivity : BaseActivity(), MeetPublishView, StackCardsView.CardListener {

    companion object {
        /**
         * Optional Boolean extra; when true, the title shows the voice-recording prompt instead of
         * the mood prompt.
         */
        const val PARAM_FROM_CREATE = "from_create_user"
        /**
         * Optional String extra passed to the presenter's startLoad; it becomes an empty string
         * when absent or null.
         */
        const val INTENT_FROM_TAG = "tag"
    }

    /**
     * Stays null until initListeners runs, so every call goes through ?. and does nothing before
     * then.
     */
    private var presenter : PublishPresenter? = null
    fun getPresenter() = presenter

    private var cardAdapter : PublishCardAdapter? = null

    /**
     * Created on the first showPublishProgress call and reused for later publishes.
     */
    private var progressDialog : ProgressDialog? = null

    private var fromCreateUser : Boolean = false
    /**
     * A new animator is created each time recording animation starts; stopVoiceAnimation and the
     * playback branch cancel it.
     */
    private var recordAnimator : ValueAnimator? = null

    @BindView(R.id.cards_publish)
    @JvmField
    var mCardView : StackCardsView? = null

    @BindView(R.id.txt_record_time)
    @JvmField
    var mTxtRecordTime : TextView? = null

    @BindView(R.id.btn_meet_reset)
    @JvmField
    var mBtnReSetView : View? = null

    @BindView(R.id.btn_meet_publish)
    @JvmField
    var mBtnSendView : View? = null

    @BindView(R.id.txt_more)
    @JvmField
    var mTxtMore : View? = null

    @BindView(R.id.btn_close)
    @JvmField
    var mBtnClose : View? = null

    @BindView(R.id.view_progress)
    @JvmField
    var mProgressReminds: View? = null

    @BindView(R.id.img_record_point)
    @JvmField
    var mImgRecordPoint: ImageView? = null

    @BindView(R.id.audio_record)
    @JvmField
    var mVoiceRecordProgress : VoiceRecordProgress? = null

    @BindView(R.id.txt_publish_title)
    @JvmField
    var mTxtTitleTip : TextView? = null

    @BindView(R.id.txt_bottom_tips)
    @JvmField
    var mTxtBottomTips : TextView? = null

    /**
     * audio record
     */
    @BindView(R.id.img_record_state)
    @JvmField
    var mAudioRecordIcon: AppCompatImageView? = null

    /**
     * init views
     */
    override fun initViews() {
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        setContentView(R.layout.meet_publish)
    }

    override fun initData() {
        val screenSize = DisplayUtils.getRealScreenSize(this)
        // Cards are the screen width minus 48dp, with height width/1.77; e.g. 1080 px wide with
        // 48dp = 144 px gives 936 x 528 (936/1.77 = 528.8, truncated).
        val cardWidth = screenSize.x - DisplayUtils.dpToPxDefault(48f)
        var cardHeight = (cardWidth*1.0f/1.77).toInt()
        mCardView?.setItemSize(cardWidth, cardHeight)

        // The cards' top edge sits 116dp below the status bar; the reminder and "more" views are
        // positioned from this value.
        var cardTopMargin = ImmersionBar.getStatusBarHeight(this) + DisplayUtils.dpToPxDefault(116f)
        mCardView?.setItemMargin(0, cardTopMargin, 0, 0)

        // The cast requires these views to sit in a RelativeLayout; a null or different
        // LayoutParams throws here.
        val remindsParams = mProgressReminds?.layoutParams as RelativeLayout.LayoutParams
        // Places the reminder view's top at the vertical middle of the card.
        remindsParams.topMargin = cardTopMargin + cardHeight/2
        mProgressReminds?.layoutParams = remindsParams

        val moreParams = mTxtMore?.layoutParams as RelativeLayout.LayoutParams
        // Puts the "more" text 14dp below the card's bottom edge.
        moreParams.topMargin = cardTopMargin + cardHeight + DisplayUtils.dpToPxDefault(14f)
        mTxtMore?.layoutParams = moreParams

        val closeParams = mBtnClose?.layoutParams as RelativeLayout.LayoutParams
        // The close button is pushed below the status bar, because onResume makes the status bar
        // transparent over the content.
        closeParams.topMargin = ImmersionBar.getStatusBarHeight(this)
        mBtnClose?.layoutParams = closeParams

        // shrink the record button on small screens
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        // Shrinks the record control to 90dp when the real screen has fewer than 432,000 pixels;
        // e.g. 480x854 (409,920) shrinks, 720x1280 (921,600) does not.
        if (displayMetrics.widthPixels * displayMetrics.heightPixels < 480 * 900) {
            val recordParams = mVoiceRecordProgress?.layoutParams as RelativeLayout.LayoutParams
            recordParams.width = DisplayUtils.dpToPxDefault(90f)
            recordParams.height = DisplayUtils.dpToPxDefault(90f)
            mVoiceRecordProgress?.layoutParams = recordParams
        }

        if (ImmersionBar.hasNavigationBar(this)) {
            // Lifts the bottom tips above the navigation bar by padding equal to its height.
            mTxtBottomTips?.setPadding(0, 0, 0, ImmersionBar.getNavigationBarHeight(this))
        }

        cardAdapter = PublishCardAdapter()
        mCardView?.setAdapter(cardAdapter)
        // Registers this activity, so onCardSwiped runs after each swipe.
        mCardView?.addCardListener(this)
    }

    override fun initListeners() {
        // Read only when the extra exists; otherwise fromCreateUser keeps its default of false.
        if (intent.hasExtra(PARAM_FROM_CREATE)) {
            fromCreateUser = intent.getBooleanExtra(PARAM_FROM_CREATE, false)
        }
        val tag : String = if (intent.hasExtra(INTENT_FROM_TAG)) {
            intent.getStringExtra(INTENT_FROM_TAG) ?: ""
        } else {
            ""
        }

        mTxtTitleTip?.setText(if (fromCreateUser) R.string.record_your_voice else R.string.record_your_mood_text)
        presenter = PublishPresenter(this)
        // Starts loading card content for the given tag; the loaded strings are added to the stack
        // through updateItems.
        presenter?.startLoad(tag)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, so the transparent status bar is restored after returning to
        // the screen.
        ImmersionBar.with(this).transparentStatusBar().init()
    }

    @OnClick(R.id.btn_close )
    fun onClickBack() {
        presenter?.onAudioRelease()
    }

    override fun onBackPressed() {
        // super is not called, so the back key never finishes the activity directly; the
        // presenter's onAudioRelease is used instead, as with the close button.
        presenter?.onAudioRelease()
    }

    @OnClick(R.id.audio_record)
    fun onClickRecordView() {
        // If the permission check with code 4 fails, a dialog is shown and the request is made
        // only on confirm without "stop for a while". The tap itself is dropped, so the user must
        // tap again after granting.
        if (!PermissionHelper.checkPermission(this, 4, true)) {
            PermissionHelper.showPermissionDialog(
                this, PermissionHelper.getPermissionDialogType(4),
                object : PermissionHelper.PermissionCallback() {
                    override fun onConfirm(stopPopupForAWhile: Boolean) {
                        if (!stopPopupForAWhile) {
                            PermissionHelper.requestPermission(this@MeetPublishActivity, 4)
                        }
                    }

                    override fun onCancel() {
                    }
                }
            )
            return
        }
        presenter?.onAudioClick()
    }

    @OnClick(R.id.txt_more)
    fun onClickChangeContent() {
        // Swipes the top card programmatically; onCardSwiped then removes it from the adapter like
        // a manual swipe.
        mCardView?.swipeTopCard(1)
    }

    @OnClick(R.id.btn_meet_reset)
    fun onClickReset() {
        presenter?.giveUpRecord()
        // The presenter discards the recording first, then the controls return to the initial "tap
        // to start" state.
        resetView()
    }

    @OnClick(R.id.btn_meet_publish)
    fun onClickSend() {
        presenter?.sendRecord()
    }

    override fun updateRecordProgress(duration : Long, maxTime : Long, isRecord: Boolean) {
        mVoiceRecordProgress?.setMax(maxTime)
        mVoiceRecordProgress?.setProgress(duration)
        mAudioRecordIcon?.setImageResource(R.drawable.meet_audio_record_pause)
        // Shows whole seconds with truncation; e.g. 5999 ms displays "5s".
        mTxtRecordTime?.text = "${duration/1000}s"
        // Visibility is changed only on the first tick, not on every progress update.
        if (mTxtRecordTime?.visibility != View.VISIBLE) {
            mTxtRecordTime?.visibility = View.VISIBLE
            mImgRecordPoint?.visibility = View.VISIBLE
        }
    }

    override fun startVoiceAnimation(isRecord: Boolean) {
        FriendiumLog.verbose("${this.simpleClassName} [startVoiceAnimation] isRecord:$isRecord")
        mVoiceRecordProgress?.startVoiceAnimation()
        if (isRecord) {
            mImgRecordPoint?.visibility = View.VISIBLE
            mTxtRecordTime?.visibility = View.VISIBLE
            mTxtBottomTips?.setText(R.string.tap_finish_record)
            // The update listener captures forward, and each repeat flips it. Alpha therefore
            // rises 0→1 and then falls 1→0 over 600 ms each, a 1.2 s blink. ofInt(1) only supplies
            // the timing through animatedFraction.
            var forward = true
            recordAnimator = ValueAnimator.ofInt(1)
            recordAnimator?.addUpdateListener {
                mImgRecordPoint?.alpha = if (forward) { it.animatedFraction } else { 1 - it.animatedFraction }
            }
            recordAnimator?.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationRepeat(animation: Animator) {
                    forward = !forward
                }
            })
            recordAnimator?.duration = 600
            recordAnimator?.repeatCount = ValueAnimator.INFINITE
            recordAnimator?.start()
        } else {
            // The playback branch stops the blinking dot and shows the play tip instead of the
            // recording tips.
            recordAnimator?.cancel()
            mImgRecordPoint?.visibility = View.GONE
            mTxtBottomTips?.setText(R.string.play_now)
        }
    }

    override fun stopVoiceAnimation(isRecord: Boolean) {
        FriendiumLog.verbose("${this.simpleClassName} [stopVoiceAnimation] isRecord:$isRecord")
        mVoiceRecordProgress?.stopVoiceAnimation()
        // The icon returns to "play", so the next tap on the record control previews the clip.
        mAudioRecordIcon?.setImageResource(R.drawable.meet_audio_record_play)
        recordAnimator?.cancel()
        mImgRecordPoint?.visibility = View.GONE
        mTxtBottomTips?.setText(R.string.preview_voice)
    }

    override fun onRecordComplete() {
        FriendiumLog.verbose("${this.simpleClassName} [setRecordComplete]")
        // Reuses the stop path, then reveals reset and send, which resetView hides again.
        stopVoiceAnimation(true)
        mBtnReSetView?.visibility = View.VISIBLE
        mBtnSendView?.visibility = View.VISIBLE
    }

    override fun closeAfterPublish(isPublished: Boolean) {
        finish()
    }

    override fun closePage() {
        finish()
    }

    override fun showQuitConfirm() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.voice_not_published_quit_without_saving_toast)
            .setPositiveButton(R.string.tip_OK_button, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    getPresenter()?.giveUpRecord()
                    finish()
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .create()
            .show()
    }

    override fun showPublishProgress() {
        // The same non-cancelable dialog is shown again for each publish attempt.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
            progressDialog?.setMessage(resources.getString(R.string.publishing))
            progressDialog?.setCancelable(false)
        }
        progressDialog?.show()
    }

    override fun hidePublishProgress() {
        progressDialog?.dismiss()
    }

    override fun showReminds() {
        mProgressReminds?.visibility = View.VISIBLE
    }

    override fun hideReminds() {
        mProgressReminds?.visibility = View.GONE
    }

    override fun onCardSwiped(direction: Int) {
        cardAdapter?.let {
            // Index 0 is the top card. Once the count drops below five, e.g. from 5 to 4, more
            // content is requested, and each later swipe at a low count requests again.
            it.removeItem(0)
            if (it.getCount() < 5) {
                presenter?.loadReminders()
            }
        }
    }

    override fun onCardScrolled(view: View?, offset: Float, position: Int) {

    }

    override fun updateItems(data: List<String>?) {
        FriendiumLog.verbose("${simpleClassName} [updateItems] items size:${data?.size}")
        // A null list is ignored; each string becomes one PublishCardItem appended after the
        // existing cards.
        if (data != null) {
            val items = data.map { v ->
                val item = PublishCardItem(this)
                item.setContent(v)
                item
            }
            cardAdapter?.addItems(items)
        }
    }

    override fun onStop() {
        super.onStop()
        // Notifies the presenter whenever the screen is no longer visible, such as on Home or
        // another activity opening.
        presenter?.onUserLeave()
    }

    /**
     * Returns every recording control to its initial state; also called from onClickReset after
     * giveUpRecord.
     */
    override fun resetView() {
        FriendiumLog.verbose("${this.simpleClassName} [resetView]")
        mTxtBottomTips?.setText(R.string.tap_start_record)
        mBtnReSetView?.visibility = View.GONE
        mBtnSendView?.visibility = View.GONE
        mTxtRecordTime?.visibility = View.GONE
        mImgRecordPoint?.visibility = View.GONE
        mVoiceRecordProgress?.setProgress(0)
        mVoiceRecordProgress?.stopVoiceAnimation()
        mAudioRecordIcon?.setImageResource(R.drawable.meet_audio_record)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the presenter clean up after the activity's own teardown.
        presenter?.onDestroy()
    }
}
