/*
 * Shows a full-screen fingerprint prompt and reports its outcome as a VerifyPrivacyModeEvent on
 * the default EventBus, paired with the mode stored by startWithMode. On API 23 and up, show()
 * first checks for hardware, enrolled fingerprints and a secure lock screen; a passing check
 * starts authentication, and a failing one posts the check's code and closes. Below API 23, show()
 * posts -2 and closes. The AuthenticationCallback built in initData posts 1 on success, or -1 on
 * an error other than code 5, and then dismisses. One CancellationSignal is shared:
 * startAuthentication replaces it once it has been cancelled, and dismiss() cancels it.
 */
package com.cyvabex.im.chat.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;

import com.cyvabex.im.R;
import com.cyvabex.im.base.ScreenDialog;
import com.cyvabex.im.chat.activity.SecretTipActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class FingerprintDialog extends ScreenDialog {
    private FingerPrinterView fingerView;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;

    private TextView tipText;
    private ImageView helpIcon;
    private boolean authenticated;
    /**
     * A cancelled signal cannot be reused, so startAuthentication swaps in a fresh one whenever
     * this one has been cancelled or is null.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    private FingerprintManager.AuthenticationCallback authCallback;

    /**
     * Sent to SecretTipActivity and with every posted event, and chooses the tip text;
     * startWithMode stores it before showing.
     */
    private int mode;

    /**
     * Holds the latest outcome set by the callbacks: 1 on success, -1 otherwise.
     */
    private int result = 0;

    /**
     * Kept in a field so that the positive button handler and release() can close it.
     */
    private AlertDialog settingsDialog;

    public FingerprintDialog(Activity activity) {
        super(activity, false);
        setFullWidthAndHeight();
    }

    @Override
    public void initViews() {
        setContentView(R.layout.finger_recoder_activity);
    }

    @Override
    public void initData() {
        super.initData();
        fingerView = (FingerPrinterView) findViewById(R.id.fpv);
        tipText = (TextView) findViewById(R.id.tip_text);

        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        fingerView.setOnStateChangedListener(new FingerPrinterView.OnStateChangedListener() {
        });

        helpIcon = (ImageView) findViewById(R.id.help_icon);
        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip screen opens only when AppUtils.isSameKeyRecently returns false for this
                // view's id.
                if (!AppUtils.isSameKeyRecently(helpIcon.getId())) {
                    SecretTipActivity.start(activity, mode);
                }
            }
        });

        // FingerprintManager exists only from API 23. On older versions fingerprintManager and
        // authCallback stay null, and startAuthentication treats that as a failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

            authCallback = new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    FriendiumLog.warn("---onAuthenticationError errorCode=" + errorCode + ",errString=" + errString);
                    // Both branches show state 1. A cancel (code 5) posts nothing; any other error posts -1 and closes.
                    if (errorCode == 5) {
                        updateViewState(1);
                    } else {
                        updateViewState(1);
                        FingerprintDialog.this.result = -1;
                        postResult(-1);
                        dismiss();
                    }
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // On success the view goes to state 2, 1 is posted and the dialog closes,
                    // which also cancels the signal.
                    updateViewState(2);
                    authenticated = true;
                    FingerprintDialog.this.result = 1;
                    postResult(1);
                    dismiss();
                }

                @Override
                public void onAuthenticationFailed() {
                    // A rejected finger does not end the platform's authentication, so only the
                    // tip text changes here and no event is posted.
                    tipText.setText(R.string.failed_to_recognize_fingerprint);
                    FingerprintDialog.this.authenticated = true;
                    FingerprintDialog.this.result = -1;
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

                }
            };
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    /**
     * The positive button closes this prompt and opens system settings; the negative button only
     * closes it.
     */
    public void showSettingsDialog(@StringRes int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(msg);
        builder.setPositiveButton(R.string.set_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                settingsDialog.dismiss();
                settingsDialog = null;
                // A failure to launch the settings screen is printed and ignored, so the tap
                // cannot crash the dialog.
                try {
                    // On devices for which AppUtils.isVivo returns true, the general settings
                    // screen opens instead of the security screen.
                    if (AppUtils.isVivo()) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(R.string.not_now_option_button, null);

        settingsDialog = builder.create();
        settingsDialog.show();
        // getButton returns the button only after show() has built the dialog, so the colour is
        // set after showing.
        settingsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#a4a4a4"));
    }

    public void startWithMode(int mode) {
        this.mode = mode;
        show();
    }

    @Override
    public void show() {
        super.show();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Example: with no enrolled fingerprint the check returns -1, so -1 is posted and this
            // dialog closes while the settings prompt stays up.
            int state = checkFingerprintAvailable();

            if (state == 1) {
                startAuthentication(null);
            } else {
                postResult(state);
                dismiss();
            }
        } else {
            ToastUtils.showShortToast(R.string.cannot_find_fingerprint_module);
            postResult(-2);
            dismiss();
        }
    }

    @TargetApi(23)
    public int checkFingerprintAvailable() {
        if (fingerprintManager != null && !fingerprintManager.isHardwareDetected()) {
            ToastUtils.showShortToast(R.string.cannot_find_fingerprint_module);
            return -2;
        } else if (fingerprintManager != null && !fingerprintManager.hasEnrolledFingerprints()) {
            showSettingsDialog(R.string.not_added_fingerprint_toast);
            return -1;
        } else if (!keyguardManager.isKeyguardSecure()) {
            showSettingsDialog(R.string.screen_locking_pwd_not_enabled_toast);
            return -1;
        }
        return 1;
    }

    @TargetApi(23)
    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            if (authCallback != null && fingerprintManager != null) {

                // A signal cancelled by an earlier dismiss() or cancelAuthentication(), or set to
                // null by release(), is replaced here.
                if (cancelSignal == null || cancelSignal.isCanceled()) {
                    cancelSignal = new CancellationSignal();
                }

                if (mode == 0) {
                    tipText.setText(R.string.recognize_fingerprint_read_secret_msg);
                } else {
                    tipText.setText(R.string.recognize_fingerprint_enable_secret_mode);
                }

                // Cleared so that retryIfNotAuthenticated restarts the scan until a callback sets
                // the flag again.
                authenticated = false;

                // A null handler makes the platform deliver the callbacks on the main thread, so
                // they can touch the views directly.
                fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, authCallback, null);
                updateViewState(3);
            } else {
                postResult(-1);
                dismiss();
            }
        } else {
            ToastUtils.showShortToast(R.string.no_fingerprint_permission);
            updateViewState(1);
            postResult(-1);
            dismiss();
        }
    }

    /**
     * Passes the given state to FingerPrinterView. This class uses 1 on errors, 2 on success and 3
     * while scanning.
     */
    public void updateViewState(int state) {
        fingerView.setState(state);
    }

    public void retryIfNotAuthenticated() {
        if (!authenticated) {
            startAuthentication(null);
        }
    }

    public void cancelAuthentication() {
        stopFingerprintListening();
    }

    @Override
    public void dismiss() {
        // Stopping after super.dismiss() means every close, including those started from the
        // callbacks, cancels the sensor and the view's animation.
        super.dismiss();

        stopFingerprintListening();
    }


    private void postResult(int status) {
        EventBus.getDefault().post(new EventParams.VerifyPrivacyModeEvent(status, mode));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void stopFingerprintListening() {
        if (fingerView != null) {
            fingerView.cancelAnimation();
        }
        if (cancelSignal != null && !cancelSignal.isCanceled()) {
            cancelSignal.cancel();
        }
    }

    /**
     * Once the manager is cleared, a later startAuthentication posts -1 and closes without
     * scanning. Any settings prompt still showing is also closed.
     */
    public void release() {
        cancelSignal = null;
        fingerprintManager = null;

        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        }
    }

}
