/*
 * Runs a fingerprint check with `FingerprintManager` and reflects each outcome in a
 * `FingerPrinterView` through `setViewState`. `initData` builds the callback and closes the screen
 * at once below API 23 or when `checkAvailable` fails. `initListeners` starts the first
 * `authenticate` 400 ms later. `onPause` cancels the scan and `onResume` restarts it only if a
 * scan has started and `authSucceeded` is false. Success and failure each show a toast, call
 * `reportResult`, and finish the activity.
 */
package com.cyvabex.im.chat.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvabex.im.R;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.chat.views.FingerPrinterView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

/**
 * 指纹识别页面
 */

public class FingerRecoderActivity extends BaseActivity {

    private int action;

    /**
     * Set only after the delayed first `authenticate`, so an `onResume` that arrives before the
     * 400 ms post does not start a second scan.
     */
    boolean authStarted = false;
    /**
     * Reset to false by each `authenticate` call; `onResume` re-authenticates only while it is
     * false.
     */
    private boolean authSucceeded;

    // views
    private FingerPrinterView fingerView;

    // Auth
    private FingerprintManager fingerprintManager;
    private FingerprintManager.AuthenticationCallback authCallback;
    private KeyguardManager keyguardManager;

    /**
     * A `CancellationSignal` cannot be reused after `cancel()`, so `authenticate` swaps in a new
     * one whenever the current one is null or cancelled.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();

    @Override
    protected void initViews() {
        setContentView(R.layout.finger_recoder_activity);

        // Intent
        Intent intent = getIntent();
        if (intent.hasExtra("extra_action")) {
            action = intent.getIntExtra("extra_action", 0);
        }
    }

    @Override
    protected void initData() {
        fingerView = findViewById(R.id.fpv);

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerView.setOnStateChangedListener(new FingerPrinterView.OnStateChangedListener() {
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            authCallback = new FingerprintManager.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    FriendiumLog.warn("---onAuthenticationError errorCode="
                            + errorCode + ",errString=" + errString);
                    // Cancelling on error marks the signal as used, so the next `authenticate`
                    // creates a fresh one.
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }
                    // Error only updates the view; the activity stays open, and the scan resumes
                    // on the next `onResume`.
                    setViewState(1);
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                }

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    ToastUtils.showShortText("指纹识别成功");
                    setViewState(2);
                    authSucceeded = true;
                    reportResult(true);
                    finish();
                }

                @Override
                public void onAuthenticationFailed() {
                    ToastUtils.showShortText("指纹识别失败");
                    setViewState(1);
                    authSucceeded = true;
                    reportResult(false);
                    finish();
                }
            };
            // The availability check runs after the callback is built; if it fails, the failure is
            // reported and the activity closes before any scan is scheduled.
            if (!checkAvailable()) {
                reportResult(false);
                finish();
                return;
            }
        } else {
            // `FingerprintManager` exists only from API 23, so older devices report failure and
            // close immediately.
            reportResult(false);
            finish();
            return;
        }
    }

    @Override
    protected void initListeners() {
        // The `isFinishing` check skips the scan when `initData` already closed the activity (old
        // API, unavailable sensor).
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                authenticate(null);
                authStarted = true;
            }
        }, 400);
    }

    /**
     * Checks run in this order: hardware present, at least one fingerprint enrolled, then a secure
     * lock screen. The first failing check shows its toast and returns false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkAvailable() {
        if (!fingerprintManager.isHardwareDetected()) {
            // 设备不支持指纹
            Toast.makeText(this, "没有找到指纹识别模块", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!fingerprintManager.hasEnrolledFingerprints()) { //没有录入指纹
            Toast.makeText(this, "你的手机还没有添加指纹，请在系统设置中至少添加一个指纹", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(this, "没有开启锁屏密码，不能使用指纹识别", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void authenticate(FingerprintManager.CryptoObject crypto) {
        // Without `USE_FINGERPRINT` the manager is never called; the view is set to state 1 and
        // the activity closes.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showShortText("没有指纹识别权限");
            setViewState(1);
            finish();
            return;
        }
        // Guards against the pre-M path, where these fields are never assigned, and against calls
        // after `onDestroy` has cleared `fingerprintManager`.
        if (authCallback == null || fingerprintManager == null) {
            return;
        }
        if (cancelSignal == null || cancelSignal.isCanceled())
            cancelSignal = new CancellationSignal();
        authSucceeded = false;
        // With a null handler, the callback methods run on the main thread, so they may touch
        // views and call `finish` directly.
        fingerprintManager.authenticate(crypto, cancelSignal, 0 /* flags */, authCallback, null);
        setViewState(3);
    }

    public void setViewState(int viewState) {
        fingerView.setState(viewState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!authStarted)
            return;
        // Restarts the scan that `onPause` cancelled, as long as no success has been recorded
        // since the last `authenticate`.
        if (!authSucceeded) {
            authenticate(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here, together with the restart in `onResume`, keeps the sensor listening
        // only while the screen is in the foreground.
        cancelAuth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After these are cleared, a late `authenticate` call returns at the null guard instead of
        // starting a scan.
        cancelSignal = null;
        fingerprintManager = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void cancelAuth() {
        // Safe to call repeatedly; cancelling an already-cancelled signal has no further effect.
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
    }

    private void reportResult(boolean success) {
    }
}
