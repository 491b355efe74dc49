/*
 * Builds the chat input bar, a vertical LinearLayout that holds one of two layouts, each inflated
 * once: the text-entry layout for mode 1 or the forbidden banner for mode 4. The constructor
 * inflates both and shows mode 1. Later, applyInputMode swaps the child with a short vertical
 * slide and notifies InputModeChangeListener. Secret mode restyles the text layout in place. The
 * quote panel (referPanel) is shown or hidden through setReferVisible, and its padding and style
 * depend on whether the secret banner is visible. Callers attach behaviour to the buttons returned
 * by the getters.
 */
package com.cyvabex.im.chat.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.views.GradientTextView;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.chat.bean.MessageDto;
import com.cyvabex.im.chat.holder.ReferenceHolder;
import com.cyvabex.im.chat.info.MediaStateListener;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

public class InputPanelViewV6 extends LinearLayout {

    public interface InputModeChangeListener {
        void onInputModeChanged(int mode);
    }

    private InputModeChangeListener modeListener;

    /**
     * Slide distance in pixels for mode changes. It stays 0, so the swap has no visible movement,
     * unless the view already has a background when the constructor runs; then it is 50dp.
     */
    private int translationDistance;

    /**
     * Only 1 (text input) and 4 (forbidden banner) are ever stored; getViewForMode returns null
     * for any other value.
     */
    private int inputMode;
    /**
     * Reason code that picks the banner text in mode 4 (see the switch in applyInputMode); it is
     * reset to 0 whenever mode 1 is applied.
     */
    private int forbiddenMode;

    private TranslationAnimator animator = new TranslationAnimator();

    private View forbiddenView;
    private TextView forbiddenText; //底部禁言的text

    //所有的输入元素
    private View newInputView;

    private ViewGroup inputRoot;
    private View secretBgView;
    private GradientTextView secretText;
    private ImageView secretCloseBtn;
    private View inputArea;

    private View textInputLayout;
    private EditText textEditor;
    private ImageView addBtn;
    private ImageView smilyOrKeyboardBtn;
    private ImageView sendBtn;
    private ImageView audioRecordBtn;
    private ImageView cameraBtn;

    /**
     * Built in initInputView from the include_refer view; setReferVisible, refreshReferCache and
     * enterSecretMode do nothing with it while it is null.
     */
    public ReferenceHolder referPanel;


    /**
     * Top padding (6dp in pixels) that setReferVisible puts on inputArea when a quote is shown
     * outside secret mode.
     */
    public int normalPadding;

    public int getCurrentInputMode() {
        return inputMode;
    }

    public int getCurrentForbiddenMode() {
        return forbiddenMode;
    }

    public EditText getTextEditor() {
        return textEditor;
    }

    public ImageView getAudioRecordBtn() {
        return audioRecordBtn;
    }

    public ImageView getSendBtn() {
        return sendBtn;
    }

    public ImageView getCameraBtn() {
        return cameraBtn;
    }

    public ImageView getAddBtn() {
        return addBtn;
    }

    public ImageView getSmilyOrKeyboradBtn() {
        return smilyOrKeyboardBtn;
    }

    public void setInputModeChangeListener(InputModeChangeListener l) {
        this.modeListener = l;
    }

    /**
     * The caret goes to the end of the new text, and a visible banner is replaced by the text
     * layout; that switch passes forbiddenMode -1, so it cannot change any banner text.
     */
    public void setText(CharSequence text) {
        textEditor.setText(text);
        textEditor.setSelection(textEditor.length());
        if (inputMode != 1) {
            setInputMode(1);
        }
    }


    /**
     * getBackground() here only sees a background set in the XML attributes, which the super
     * constructor reads, so a background set later leaves translationDistance at 0. The first
     * layout is added through setInputModeView, which skips the animation and does not call the
     * mode listener.
     */
    public InputPanelViewV6(Context context, AttributeSet attrs) {
        super(context, attrs);

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.VERTICAL);


        if (getBackground() != null) {
            translationDistance = DisplayUtils.dpToPxDefault(50.0f);
        }

        initForbiddenView();
        initInputView();
        setInputModeView(1);
    }

    /**
     * Passes forbiddenMode -1, so asking for the mode already shown does nothing at all.
     */
    public void setInputMode(int mode) {
        applyInputMode(mode, null, -1);
    }

    /**
     * Modes other than 1 and 4 are ignored. Any forbiddenMode other than -1 forces a re-apply even in
     * the same mode, so the forbidden text can change while staying in mode 4. The listener runs
     * before inputMode is updated, so getCurrentInputMode() inside the callback still returns the
     * old mode.
     */
    public void applyInputMode(int mode, View.OnClickListener listener, int forbiddenMode) {
        if (mode != 1 && mode != 4) {
            return;
        }
        if (inputMode != mode || (forbiddenMode != -1)) {
            if (modeListener != null) {
                modeListener.onInputModeChanged(mode);
            }
            inputMode = mode;

            // animateIn begins by cancelling whatever animator is current, so what shows is the
            // newly added child sliding from translationDistance pixels below its place back to 0
            // over 150 ms.
            animator.animateOut();
            removeAllViews();
            addView(getViewForMode(inputMode));
            animator.animateIn();

            if (mode == 4) {
                // A null listener leaves the banner's previous click listener in place.
                if (listener != null) {
                    forbiddenView.setOnClickListener(listener);
                }
                this.forbiddenMode = forbiddenMode;

                // Example: applyInputMode(4, l, 2) from mode 1 shows the banner with
                // bottom_forbidden. A later applyInputMode(4, null, 5) runs the swap animation
                // again and changes the text to join_group while keeping l. Passing -1 with mode 4
                // from mode 1 stores -1 and shows empty text.
                switch (forbiddenMode) {
                    case 2:
                        forbiddenText.setText(R.string.bottom_forbidden);
                        break;
                    case 4:
                        forbiddenText.setText(R.string.block_person_close_chat_text);
                        break;
                    case 3:
                        forbiddenText.setText(R.string.delete);
                        break;
                    case 5:
                        forbiddenText.setText(R.string.join_group);
                        break;
                    case 1:
                        forbiddenText.setText(R.string.UpperCase_unblock_button);
                        break;
                    default:
                        forbiddenText.setText("");
                }
            } else {
                this.forbiddenMode = 0;
            }
        }
    }

    /**
     * Only modes 1 and 4 are ever stored, so this is true exactly while the banner is shown.
     */
    public boolean isExtendedMode() {
        return inputMode != 0 && inputMode != 1;
    }


    private void initForbiddenView() {
        // Inflated once with a null root and kept; every switch to mode 4 adds this same instance
        // again. Night mode only changes the banner text's background and colour.
        forbiddenView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_forbidden_mode_views, null);
        forbiddenText = forbiddenView.findViewById(R.id.forbidden_text);
        if (ThemeUtils.isNightMode()) {
            forbiddenText.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_dialog_bg));
            forbiddenText.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.light_blue));
        }
    }

    private void initInputView() {
        // The text layout is also inflated once and kept. All button fields and referPanel point
        // into it, so they stay valid while the banner is shown instead.
        newInputView = LayoutInflater.from(getContext()).inflate(R.layout.input_pannel_new_input_mode_views, null);
        addBtn = newInputView.findViewById(R.id.more_button);
        inputRoot = newInputView.findViewById(R.id.input_root);

        secretBgView = newInputView.findViewById(R.id.secret_bg_view);
        secretText = newInputView.findViewById(R.id.secrity_text);
        secretCloseBtn = newInputView.findViewById(R.id.secret_close);
        inputArea = newInputView.findViewById(R.id.input_area_layout);

        normalPadding = DisplayUtils.dpToPxDefault(6.0f);

        //引用消息
        referPanel = new ReferenceHolder(getContext(), newInputView.findViewById(R.id.include_refer));

        //输入框
        textInputLayout = newInputView.findViewById(R.id.text_input_layout);
        textEditor = newInputView.findViewById(R.id.text_input_edit);
        smilyOrKeyboardBtn = newInputView.findViewById(R.id.text_input_smily);
        sendBtn = newInputView.findViewById(R.id.text_input_send);
        audioRecordBtn = newInputView.findViewById(R.id.text_input_voice);
        cameraBtn = newInputView.findViewById(R.id.carame_btn);

        // The secret close button only forwards setSelected(true) to quoteCloseListener; with no
        // listener set, a tap does nothing.
        secretCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quoteCloseListener != null) {
                    quoteCloseListener.setSelected(true);
                }
            }
        });
    }

    /**
     * Restyles the existing text layout in place: no view is swapped and inputMode is unchanged.
     * While secretText is visible, setReferVisible binds quotes with style 1 and no top padding,
     * so call this before binding a quote if it should get the secret styling.
     */
    public void enterSecretMode() {
        secretText.setVisibility(View.VISIBLE);
        secretCloseBtn.setVisibility(View.VISIBLE);
        secretBgView.setVisibility(View.VISIBLE);
        inputArea.setPadding(0, 0, 0, 0);
        inputArea.setBackgroundResource(R.drawable.chat_input_bg_secret);
        textEditor.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.white));
        if (referPanel != null && referPanel.itemView.getVisibility() == View.VISIBLE) {
            referPanel.applyDefaultStyle();
        }
        sendBtn.setImageResource(R.drawable.send_send_black);
        audioRecordBtn.setImageResource(R.drawable.send_voice_black);
        secretText.startAnimationDelayed(0);

    }

    /**
     * Leaving secret mode also hides any quote through setReferVisible(..., false), which resets
     * the inputArea padding to 0; stopAnimation runs before secretText is hidden.
     */
    public void exitSecretMode() {
        secretText.stopAnimation();
        secretText.setVisibility(View.GONE);
        secretCloseBtn.setVisibility(View.GONE);
        secretBgView.setVisibility(View.GONE);
        inputArea.setBackgroundResource(R.drawable.chat_input_bg_white);

        setReferVisible(0, 0, null, false);
        textEditor.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.msg_text_color));
        sendBtn.setImageResource(R.drawable.send_send);
        audioRecordBtn.setImageResource(R.drawable.send_voice);
    }

    /**
     * Receives setSelected(true) when the secret close button is tapped, and is also handed to
     * referPanel by the setter below.
     */
    public MediaStateListener quoteCloseListener;

    public void setQuoteCloseListener(MediaStateListener quoteCloseListener) {
        this.quoteCloseListener = quoteCloseListener;
        if (referPanel != null) {
            referPanel.setListener(quoteCloseListener);
        }
    }

    /**
     * With visible true and secretText hidden, inputArea gets normalPadding on top and the quote
     * is bound with last argument 0; with secretText visible the padding is 0 and the argument is
     * 1. With visible false the padding is zeroed, the quote view is hidden, and type, chatId and
     * item are not read.
     */
    public void setReferVisible(int type, long chatId, MessageDto item, boolean visible) {
        if (referPanel != null) {
            if (visible) {
                inputArea.setPadding(0, secretText.getVisibility() == VISIBLE ? 0 : normalPadding, 0, 0);
                referPanel.bind(type, chatId, item, secretText.getVisibility() == VISIBLE? 1:0);
            } else {
                inputArea.setPadding(0, 0, 0, 0);
                referPanel.itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a visible quote is refreshed with the new user data; a hidden one is left as it is.
     */
    public void refreshReferCache(UserCache userCache) {
        if (referPanel != null) {
            if (referPanel.itemView.getVisibility() == View.VISIBLE) {
                referPanel.refreshForUser(userCache);
            }
        }
    }

    /**
     * Used only by the constructor; adds the view directly, without animation, listener call or
     * forbiddenMode update.
     */
    private void setInputModeView(int mode) {
        inputMode = mode;
        addView(getViewForMode(inputMode));
    }


    /**
     * The switch reads the field inputMode rather than the argument, so every caller assigns
     * inputMode first; modes other than 1 and 4 give null.
     */
    private View getViewForMode(int mode) {
        switch (inputMode) {
            case 1:
                return newInputView;
            case 4:
                return forbiddenView;
        }
        return null;
    }

    /**
     * Slides every current child vertically. currentAnimator is kept up to date by the listener
     * callbacks, and it is the animator that a new animateIn or animateOut cancels before
     * starting.
     */
    private class TranslationAnimator implements Animator.AnimatorListener {
        ValueAnimator showAnimator;
        ValueAnimator hideAnimator;
        Animator currentAnimator;

        public void setTranslation(float value) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setTranslationY(value);
            }
        }

        void animateIn() {
            cancelAnimations();

            showAnimator = ValueAnimator.ofFloat(translationDistance, 0);
            showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is a Float; it is converted through its string form
                    // before being applied.
                    float val = Float.parseFloat(animation.getAnimatedValue().toString());
                    setTranslation(val);
                }
            });
            showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            showAnimator.setDuration(150);
            showAnimator.addListener(this);
            showAnimator.start();
        }

        void animateOut() {
            cancelAnimations();

            hideAnimator = ValueAnimator.ofFloat(0, translationDistance);
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = Float.parseFloat(animation.getAnimatedValue().toString());
                    setTranslation(val);
                }
            });
            hideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            hideAnimator.setDuration(150);
            hideAnimator.addListener(this);
            hideAnimator.start();
        }

        /**
         * Cancelling a running animator fires onAnimationEnd, which also clears currentAnimator;
         * the explicit null keeps the field empty in either case.
         */
        void cancelAnimations() {
            if (currentAnimator != null) {
                currentAnimator.cancel();
                currentAnimator = null;
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Each started show or hide animator reports here, so the most recently started one is
            // the one tracked.
            currentAnimator = animation;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            currentAnimator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
