/*
 * Shows a passcode entry dialog and reports a correct entry as a VerifyPrivacyModeEvent, with the
 * current mode, on the default EventBus. show() clears the PasswordView, resets the tip and forces
 * the soft keyboard open through a hidden EditText, then moves focus to the PasswordView after 200
 * ms. verifyPassword compares the entry with AppEnv.getUserKey(). A match posts 1 and dismisses. A
 * mismatch clears the entry, plays the error animation, vibrates and turns the tip red, and posts
 * nothing. dismiss() hides the keyboard before closing.
 */
package com.cyvabex.im.chat.views;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.ScreenDialog;
import com.cyvabex.im.base.views.PasswordView;
import com.cyvabex.im.chat.activity.SecretTipActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class PasscodeVerifyDialog extends ScreenDialog implements PasswordView.PasswordListener {
    private PasswordView passwordView;
    private EditText inputEdit;
    private TextView titleText;

    private TextView tipText;
    /**
     * Starts at -1 and becomes 1 only after a matching passcode.
     */
    private int result = -1;
    private InputMethodManager inputMethodManager;

    private ImageView helpIcon;

    private int mode;

    /**
     * Taken from the application context rather than the activity; verifyPassword checks it for
     * null before use.
     */
    protected Vibrator vibrator;

    public PasscodeVerifyDialog(Activity activity) {
        super(activity, true);
        setFullWidth();
        vibrator = (Vibrator) AppEnv.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void initViews() {
        setContentView(R.layout.dialog_check_finger_pwd);
    }

    @Override
    public void initData() {
        super.initData();
        passwordView = (PasswordView) findViewById(R.id.passwordView);
        inputEdit = (EditText) findViewById(R.id.test_edit);
        tipText = (TextView) findViewById(R.id.tip_txt);
        titleText = (TextView) findViewById(R.id.title_txt);

        helpIcon = (ImageView) findViewById(R.id.help_icon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppUtils.isSameKeyRecently(helpIcon.getId())) {
                    SecretTipActivity.start(activity, mode);
                }
            }
        });

        passwordView.setPasswordListener(this);

        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Sets the tip from whatever mode is stored at this point; refreshTip sets it again on
        // each show, after showWithMode has stored the mode.
        if (mode == 0) {
            tipText.setText(R.string.verify_passcode_to_read_secret);
        } else {
            tipText.setText(R.string.verify_passcode_to_enable_secret_mode);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    public void showWithMode(int mode) {
        this.mode = mode;
        show();
    }

    @Override
    public void show() {
        super.show();

        passwordView.clearPassword();

        refreshTip();

        // A keyboard opened with SHOW_FORCED stays up until it is hidden explicitly, which is why
        // dismiss() hides it.
        inputMethodManager.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);

        // After 200 ms focus moves from the hidden edit field to the PasswordView so that typed
        // digits reach the passcode view.
        inputEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputEdit.clearFocus();
                passwordView.requestInputFocus();
            }
        }, 200);

    }

    @Override
    public void dismiss() {
        // The window token is read from the PasswordView while the dialog window is still
        // attached, before super.dismiss() closes it.
        inputMethodManager.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

        super.dismiss();
    }

    @Override
    public void onPasswordChanged(String password) {

    }

    @Override
    public void onPasswordComplete(String complete, boolean matchIndex) {

    }


    private void postResult(int type) {
        EventBus.getDefault().post(new EventParams.VerifyPrivacyModeEvent(type, mode));
    }

    @Override
    public void refreshTip() {
        if (mode == 0) {
            tipText.setText(R.string.verify_passcode_to_read_secret);
        } else {
            tipText.setText(R.string.verify_passcode_to_enable_secret_mode);
        }

        // Resets any red error colour left by a wrong entry.
        setTipColor(false);
    }

    @Override
    public void verifyPassword() {
        String pswEnter = passwordView.getPassword();
        String gesturePsw = AppEnv.getUserKey();
        // A null entry fails. A null user key also fails, because equals returns false for null.
        if (pswEnter != null && pswEnter.equals(gesturePsw)) {
            result = 1;
            postResult(1);
            dismiss();
        } else {
            result = -1;
            tipText.setText(R.string.passcode_was_wrong);
            passwordView.clearPassword();
            passwordView.showErrorAnimation();

            if (vibrator != null) {
                // A wrong entry gives a 120 ms vibration, in addition to the error animation.
                vibrator.vibrate(120);
            }

            setTipColor(true);
        }
    }

    /**
     * Red for an error, blue otherwise, using colours from the host activity's resources.
     */
    public void setTipColor(boolean isError) {
        if (isError) {
            tipText.setTextColor(activity.getResources().getColor(R.color.theme_color_red));
        } else {
            tipText.setTextColor(activity.getResources().getColor(R.color.theme_color_blue_fab));
        }
    }
}
