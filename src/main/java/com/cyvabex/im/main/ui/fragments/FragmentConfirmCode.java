/*
 * Drives the verification-code step of phone sign-in. requestCode checks the country code and
 * number, then tries to sign in again with a stored history account's service token. If that
 * fails, it asks the server to send a code, limited to one request per 60 seconds per number by a
 * stored timestamp. Typed codes go to the login or register call depending on registerMode, which
 * the send reply sets. Progress and results return through one shared LoginCallback, and a
 * countdown task posts one message per second to a Handler that relabels the resend button.
 */
package com.cyvabex.im.main.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountHistory;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.edittext.FCodeEditText;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.BubbleState;
import com.cyvabex.im.main.ui.LoginActivity;
import com.cyvabex.im.milink.MiLinkChannelManager;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 登陆时验证码页面
 */
public class FragmentConfirmCode extends BaseFragment {

    /**
     * Filled from the fragment arguments and replaced by requestCode with the normalized number.
     * The server calls and the send-throttle preference key both read it.
     */
    private String phoneNumber;
    private String countryCode;
    /**
     * Set from the send reply's isTop flag and cleared after a successful registration. Every
     * submit path checks it to choose between verifyCodeRegister and verifyCodeLogin.
     */
    private boolean registerMode = false;
    private FCodeEditText codeInput;
    private TextView numberText;
    private TextView errorText;
    private TextView resendButton;
    private TextView phoneText;
    private ImageButton nextButton;
    /**
     * The running resend countdown. startCountdown cancels it before creating a new one, so only
     * one countdown drives the button at a time.
     */
    private AsyncTask countdownTask;
    private boolean unusedFlag = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Holds only the most recently started server task, either the send, history check, login or
     * register task. cancelTasks can therefore cancel only that one.
     */
    private AsyncTask requestTask = null;
    /**
     * The callback shared by every request. requestCode, verifyCodeLogin and verifyCodeRegister
     * replace it, and the resend paths read it back.
     */
    private AccountLogin.LoginCallback resultCallback;
    /**
     * Set at the end of initData. Until then submitCode does nothing, because the input views it
     * reads are not yet found.
     */
    private boolean viewReady = false;
    /**
     * Held weakly so this fragment does not keep the host's button alive. setFabEnabled does
     * nothing when it is unset or has been collected.
     */
    private WeakReference<FloatingActionButton> fabRef;
    /**
     * Tracks the last dialog this fragment showed so that onDestroy and the next resend dialog can
     * dismiss it.
     */
    private AlertDialog errorDialog;
    /**
     * Receives the countdown ticks. message.what carries the seconds left, not a message type, so
     * each tick uses its own what value.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message message) {
            // Ticks can still arrive after the fragment is detached or before its views exist.
            // This guard drops them.
            if (!isAdded() || resendButton == null) {
                return;
            }
            // Zero is the last tick the countdown sends. It turns the button back into an enabled
            // resend action.
            if (message.what == 0) {
                resendButton.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_login));
                resendButton.setText(AppEnv.getAppContext().getResources().getString(R.string.resend_btn));
                resendButton.setEnabled(true);
            } else {
                // Any other value is shown as the remaining time. For example, what = 42 is
                // formatted into the resend string as 42 seconds.
                resendButton.setText(String.format(AppEnv.getAppContext().getResources().getString(R.string.login_confirm_resend), message.what));
            }
        }
    };


    @Override
    public void initViews() {
        inflateLayout(R.layout.login_confirm_code);
    }

    /**
     * Reads the number and country from the arguments, finds the views, wires their listeners and
     * installs the layout listener. It sets viewReady last.
     */
    @Override
    public void initData() {
        // Without arguments both fields stay null until requestCode fills them.
        Bundle args = getArguments();
        if (args != null) {
            phoneNumber = args.getString("number");
            countryCode = args.getString("country");
        }


// 设置下一步事件响应
        nextButton = (ImageButton) findViewInRoot(R.id.login_confirm_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty code only shows a hint toast. The India-specific wording is used when
                // isIndiaNumber holds for the current country code.
                if (TextUtils.isEmpty(codeInput.getText())) {
                    if (isIndiaNumber(countryCode)) {
                        ToastUtils.showShortToast(R.string.login_check_code_toast_india);
                    } else {
                        ToastUtils.showShortToast(R.string.login_check_code_toast);
                    }
                    return;
                }
                // An offline device gets a toast instead of going on.
                if (!HostResolver.isOnline()) {
                    ToastUtils.showShortToast(R.string.no_connection_alert);
                    return;
                }
                boolean flag = registerMode;
            }
        });

// 设置验证码输入变化事件监听
        codeInput = (FCodeEditText) findViewInRoot(R.id.login_confirm_edit);
        // Runs on every change to the code field. It updates the floating button, clears the error
        // styling and may submit.
        codeInput.setCodeChangeListener(new FCodeEditText.OnCodeChangeListener() {
            @Override
            public void onCodeChange(String code) {
                FriendiumLog.warn("OnCodeChange   code = " + code);
                // The floating button is enabled only while the code has at least five characters.
                // For example, "1234" disables it and "12345" enables it.
                if (fabRef != null && fabRef.get() != null) {
                    setFabEnabled((!TextUtils.isEmpty(code) && code.length() >= 5));
                }
                // A new edit clears any earlier red line and error text, but only while the
                // fragment is attached, so the views are not touched after detach.
                if (isAdded()) {
                    codeInput.setLineColor(R.color.theme_color_blue);
                    errorText.setVisibility(View.INVISIBLE);
                }
                // 当输入的验证码够5位时自动提交
                if (!TextUtils.isEmpty(code) && code.length() >= 5) {
                    // Every change that leaves five or more characters starts another verify
                    // request, chosen by registerMode.
                    if (registerMode) {
                        verifyCodeRegister(getActivity(), resultCallback);
                    } else {
                        verifyCodeLogin(getActivity(), resultCallback);
                    }
                }
            }
        });
        // The keyboard's next action submits whatever has been typed, with no length check.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    if (registerMode) {
                        verifyCodeRegister(getActivity(), resultCallback);
                    } else {
                        verifyCodeLogin(getActivity(), resultCallback);
                    }
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });
// 设置错误提示的文字对象
        numberText = (TextView) findViewInRoot(R.id.login_confirm_number);
        errorText = (TextView) findViewInRoot(R.id.login_confirm_error);

        // In right-to-left locales the number text is forced left to right so its digits keep
        // their order.
        if (LocaleUtils.isRtl(getContext())) {
            numberText.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

// 设置重置验证码事件响应
        resendButton = (TextView) findViewInRoot(R.id.login_confirm_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resending uses the stored country code and number and passes false for
                // hideButton. It skips the history-account check that requestCode does.
                sendVerificationCode(getActivity(), resultCallback, countryCode, phoneNumber, false);
            }
        });

// 设置号码显示的文字对象
        phoneText = (TextView) findViewInRoot(R.id.login_confirm_phone);

// 设置本层UI监听布局
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getActivity() == null) {
                    return;
                }
                Rect r = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
                // The keyboard height is the screen height minus the visible frame height. For
                // example, a 2000 px screen with 1200 px visible gives 800, which is above 2000 /
                // 4 = 500.
                int keyboardHeight = screenHeight - (r.bottom - r.top);

// 当软键盘高度大于屏幕4分之一则认为软键盘出现
                if (keyboardHeight > screenHeight / 4) {
                    (( LoginActivity) getActivity()).setBackButtonVisible(true);
                } else {
                    (( LoginActivity) getActivity()).setBackButtonVisible(true);
                }
            }
        };
        // Registered on the activity's decor view, so it fires on every global layout of the whole
        // window.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        viewReady = true;
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes any dialog this fragment showed, so it does not outlive the destroyed fragment.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Counts down from time seconds on a background thread and posts one tick per second to
     * countdownHandler.
     */
    private void startCountdown(int time) {
        if (!isAdded() || resendButton == null) {
            return;
        }
        // Cancelling a running countdown first stops two tasks from posting different values to
        // the same button.
        if (countdownTask != null && countdownTask.getStatus() == AsyncTask.Status.RUNNING) {
            countdownTask.cancel(true);
        }
        countdownTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // Shows the starting value at once and disables the button before the first tick
                // arrives.
                resendButton.setText(String.format(AppEnv.getAppContext().getResources().getString(R.string.login_confirm_resend), time));
                resendButton.setEnabled(false);
                resendButton.setTextColor(Color.parseColor("#a4a4a4"));

            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The counter is decremented before each post. For time = 60 it posts 59, 58, … 0,
                // one per second, and 0 makes the handler restore the resend button.
                int curTime = time;
                while (curTime > 0) {
                    if (isCancelled()) {
                        return true;
                    }
                    curTime -= 1;
                    // Removes any pending message with the same value before sending, so a queued
                    // duplicate tick is not shown twice.
                    countdownHandler.removeMessages(curTime);
                    countdownHandler.sendEmptyMessage(curTime);
                    try {
                        // cancel(true) interrupts this sleep. The interrupt makes the task return
                        // false.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // AsyncTask calls onPostExecute only for tasks that were not cancelled. The guard
                // also drops results that arrive after the fragment is detached.
                if (!isAdded() || resendButton == null || numberText == null) {
                    return;
                }
                // True re-enables resend. False keeps the button disabled and shows the starting
                // time again.
                if (result) {
                    resendButton.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_login));
                    resendButton.setText(AppEnv.getAppContext().getResources().getString(R.string.resend_btn));
                    resendButton.setEnabled(true);
                } else {
                    resendButton.setTextColor(Color.parseColor("#a4a4a4"));
                    resendButton.setText(String.format(AppEnv.getAppContext().getResources().getString(R.string.login_confirm_resend), time));
                    resendButton.setEnabled(false);
                }
            }
        };
        // execute runs the task on AsyncTask's default serial executor. The server tasks in this
        // class go through AsyncExecutor's default pool instead.
        countdownTask.execute(new Void[0]);
    }

    /**
     * Entry point for asking for a code. It checks the inputs and the network, stores the
     * normalized number, country code and callback, and then tries the history account before
     * sending.
     */
    public void requestCode(Activity activity, AccountLogin.LoginCallback callback, String code, String number, boolean hideButton) {
        // Rejects a country code that is empty, only whitespace, or only plus signs. For example,
        // "+" becomes "" after the replace and shows the toast.
        if (TextUtils.isEmpty(code) || TextUtils.isEmpty(code.trim()) || TextUtils.isEmpty(code.replace("+", ""))) {
            ToastUtils.showShortToast(R.string.country_code_cannot_Null);
            return;
        }
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(number.trim())) {
            ToastUtils.showShortToast(R.string.register_verify_phone);
            return;
        }
        if (!HostResolver.isNetworkReachable()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            return;
        }
        // Normalized before storing, so the history lookup, the display and the throttle key all
        // use the same form.
        number = CountryCodes.normalizeNumber(number);
        this.countryCode = code;
        this.phoneNumber = number;
        this.resultCallback = callback;
        // A stored account for this number gets a token check and history login first. Without
        // one, the code is sent right away.
        AccountHistory accountHistory = AccountManager2.getInstance().getHistoryAccount(code, number);
        if (accountHistory != null) {
            checkAccountThenRequest(accountHistory, activity, callback, code, number, hideButton);
        } else {
            sendVerificationCode(activity, callback, code, number, hideButton);
        }
    }

    /**
     * The parameters hide the fields of the same names. The displayed number uses the fields
     * (this.), while the throttle key and the request use the arguments. Every caller in this
     * class passes the same values.
     */
    private void sendVerificationCode(Activity parentActivity, AccountLogin.LoginCallback resultCallback, String countryCode, String phoneNumber, boolean hideButton) {
        if (isIndiaNumber(countryCode)) {
            numberText.setText(String.format(getResources().getString(R.string.login_confirm_info_india), ""));
        } else {
            numberText.setText(String.format(getResources().getString(R.string.login_confirm_info), ""));
        }
        // The resolved country name only feeds the number formatting. When no country resolves, an
        // empty name is passed.
        CountryInfo country = CountryCodes.resolveCountry(this.countryCode, this.phoneNumber);
        String countryName = "";
        if (country != null) {
            countryName = country.name;
        }
        String text = this.countryCode + " " + PhoneNumberFormatter.formatContactNumber(this.countryCode, this.phoneNumber, countryName);
        // The country code and formatted number are wrapped in a bidi mark so they display
        // correctly in right-to-left layouts.
        phoneText.setText(LocaleUtils.wrapWithBidiMark(text, 0));
        long now = System.currentTimeMillis();
        // A missing timestamp reads as -1, which makes the gap far larger than a minute, so the
        // request goes ahead.
        long lastSend = PreferenceUtils.getMainLong("key_last_send_vcode_time_" + countryCode + "_" + phoneNumber, -1L);
        long gap = now - lastSend;
        // A send within the last minute is not repeated. For example, a gap of 20 s starts a
        // countdown of (60000 - 20000) / 1000 = 40 s and reports success without contacting the
        // server.
        if (gap < 60 * 1000) {
            startCountdown((int) ((60 * 1000 - gap) / 1000));
            if (resultCallback != null) {
                resultCallback.onLoginResult(true, true, 0);
            }
            return;
        }
        // The send request runs on AsyncExecutor's default pool. Its reply is handled on the main
        // thread in onPostExecute.
        requestTask = new AsyncTask<Object, Void, BubbleState>() {
            @Override
            protected void onPreExecute() {
                // Tells the callback a request is in progress before anything is sent.
                if (resultCallback != null) {
                    resultCallback.onStateChanged(true);
                }
                if (isAdded()) {
                    // The resend button is disabled while the request runs, so the same request
                    // cannot be started twice.
                    resendButton.setEnabled(false);
                    resendButton.setTextColor(Color.parseColor("#a4a4a4"));
                    resendButton.setText(R.string.sending_in_process);
                }
            }

            @Override
            protected BubbleState doInBackground(Object... objects) {
                // When the channel is not logged in, it polls up to five times, one second apart.
                // It then sends the request whatever the state.
                if (!MiLinkChannelManager.getInstance().isLoggedIn()) {
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1000);
                            if (MiLinkChannelManager.getInstance().isLoggedIn()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                // Returns the server reply, or null, which onPostExecute reports as an unstable
                // network.
                return AccountLogin.getVerificationCode(phoneNumber, countryCode);
            }

            protected void onPostExecute(BubbleState reply) {
                boolean success = false;
                if (reply == null) {
                    ToastUtils.showContextToast(parentActivity, R.string.unstable_network_plz_try_later);
                } else if (reply.getTs() == 1003) {
                    if (getActivity() == null) {
                        ToastUtils.showContextToast(parentActivity, R.string.check_mobile_num_or_area_code);
                    } else {
                        errorDialog = DialogHelper.showInvalidNumberDialog(getActivity());
                    }
                } else if (reply.getTs() == 1010) {
                    if (isIndiaNumber(countryCode)) {
                        ToastUtils.showContextToast(parentActivity, R.string.request_code_again_after_countdown_india);
                    } else {
                        ToastUtils.showContextToast(parentActivity, R.string.request_code_again_after_countdown);
                    }
                } else if (reply.getTs() == 1016) {
                    if (getActivity() == null) {
                        ToastUtils.showContextToast(parentActivity, R.string.check_mobile_num_or_area_code);
                    } else {
                        errorDialog = DialogHelper.showInvalidNumberDialog(getActivity());
                    }
                } else if (reply.getTs() == 1014) {
                    if (getActivity() == null) {
                        ToastUtils.showContextToast(parentActivity, R.string.check_mobile_num_or_area_code);
                    } else {
                        errorDialog = DialogHelper.showInvalidNumberAlert(getActivity());
                    }
                } else if (reply.getTs() == 1020) {
                    ToastUtils.showContextToast(parentActivity, R.string.operator_error);
                } else if (reply.getTs() == 1021) {
                    ToastUtils.showContextToast(parentActivity, R.string.mobile_service_suspended_by_operator);
                } else if (reply.getTs() == 1023) {
                    ToastUtils.showContextToast(parentActivity, R.string.weak_signal_restart_mobile_try_again);
                } else if (reply.getTs() == 1022) {
                    if (isIndiaNumber(countryCode)) {
                        ToastUtils.showContextToast(parentActivity, R.string.dnd_set_cannot_get_code_india);
                    } else {
                        ToastUtils.showContextToast(parentActivity, R.string.dnd_set_cannot_get_code);
                    }
                } else if (reply.getTs() == 1024) {
                    if (isIndiaNumber(countryCode)) {
                        ToastUtils.showContextToast(parentActivity, R.string.in_blacklist_cannot_get_code_india);
                    } else {
                        ToastUtils.showContextToast(parentActivity, R.string.in_blacklist_cannot_get_code);
                    }
                } else if (reply.getTs() == 1025) {
                    ToastUtils.showContextToast(parentActivity, R.string.try_again_after_1_min);
                } else if (reply.getTs() == 1026) {
                    ToastUtils.showContextToast(parentActivity, R.string.try_again_after_1_hr);
                } else if (reply.getTs() == 1027) {
                    ToastUtils.showContextToast(parentActivity, R.string.sms_sent_reach_threshold);
                } else if (reply.getTs() == 1101) {
                    if (getActivity() == null) {
                        ToastUtils.showShortToast(R.string.abuse_behavior_detected);
                    } else {
                        errorDialog = DialogHelper.showAbuseDialog(getActivity());
                    }
                } else if (reply.getTs() == -10234) {
                    // This code notifies the field callback's onCancel and returns early. It skips
                    // onLoginResult, the countdown and the resend-button restore.
                    FragmentConfirmCode.this.resultCallback.onCancel();
                    return;
                } else if (reply.getTs() == 0) {
                    success = true;
                    registerMode = reply.isTop();
                    if (isAdded()) {
                        resendButton.setEnabled(false);
                        resendButton.setTextColor(Color.parseColor("#a4a4a4"));
                    }
                    // A warn flag of 1 adds a toast even though the send succeeded.
                    if (reply.getWarnFlag() == 1) {
                        ToastUtils.showShortToast(R.string.maybe_mobile_wrong_note);
                    }
                } else {
                    if (isIndiaNumber(countryCode)) {
                        ToastUtils.showContextToast(parentActivity, R.string.vpa_get_code_no_network_india);
                    } else {
                        ToastUtils.showContextToast(parentActivity, R.string.vpa_get_code_no_network);
                    }
                }
                // Every outcome except the early return above reaches this callback with its
                // success value.
                if (resultCallback != null) {
                    resultCallback.onLoginResult(success, true, 0);
                }
                // On success the 60-second countdown starts and the send time is stored under the
                // key that the throttle check above reads.
                if (success) {
                    startCountdown(60);
                    PreferenceUtils.setMainLong("key_last_send_vcode_time_" + countryCode + "_" + phoneNumber, System.currentTimeMillis());
                    // With hideButton false, the floating button follows the current input length.
                    // For example, a field already holding five characters stays submittable.
                    if (!hideButton) {
                        setFabEnabled(codeInput.getText().length() >= 5);
                    }
                } else {
                    // After a failure, resend and the floating button are enabled again so the
                    // user can retry.
                    if (isAdded()) {
                        resendButton.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_blue_login));
                        resendButton.setText(AppEnv.getAppContext().getResources().getString(R.string.resend_btn));
                        resendButton.setEnabled(true);
                        setFabEnabled(true);
                    }
                }
            }
        };
        AsyncExecutor.executeOnDefaultPool(requestTask);
    }

    /**
     * Tries to sign in with a stored account's service token. It sends a code only when that
     * fails.
     */
    private void checkAccountThenRequest(AccountHistory account, Activity parentActivity, AccountLogin.LoginCallback resultCallback, String countryCode, String phoneNumber, boolean hideButton) {
        requestTask = new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                if (resultCallback != null) {
                    resultCallback.onStateChanged(true);
                }
            }

            @Override
            protected Boolean doInBackground(Object... objects) {
                // Uses the same five-second wait for the channel as the send task before checking
                // the token.
                boolean isConnected = MiLinkChannelManager.getInstance().isLoggedIn();
                if (!isConnected) {
                    for (int i = 0; i < 5; i++) {
                        try {
                            Thread.sleep(1000);
                            isConnected = MiLinkChannelManager.getInstance().isLoggedIn();
                            if (isConnected) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                // Only a token check returning zero goes on to loginByHistory. Any other result
                // counts as failure.
                int ts = AccountLogin.checkServiceToken(account.uin, account.serviceToken);
                if (ts == 0) {
                    return AccountLogin.loginByHistory(account);
                }
                return false;
            }

            protected void onPostExecute(Boolean result) {
                // A successful history login calls onCancel on the callback, and no code is
                // requested.
                if (result) {
                    if (resultCallback != null) {
                        resultCallback.onCancel();
                    }
                } else {
                    // A failed token check or history login falls back to a normal code request
                    // with the same arguments.
                    sendVerificationCode(parentActivity, resultCallback, countryCode, phoneNumber, hideButton);
                }
            }
        };
        AsyncExecutor.executeOnDefaultPool(requestTask);
    }

    /**
     * Sends the typed code to loginByPhone and shows the server's answer on the error line or in a
     * dialog.
     */
    private void verifyCodeLogin(Activity parentActivity, AccountLogin.LoginCallback resultCallback) {
        if (!HostResolver.isNetworkReachable()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            return;
        }

        // Without a logged-in channel it shows a toast and asks the channel to connect, then
        // stops. The user has to submit again.
        if (!MiLinkChannelManager.getInstance().isLoggedIn()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            MiLinkChannelManager.getInstance().ensureChannel();
            return;
        }

        // The code is read on the main thread before the background work starts.
        String verifyCode = codeInput.getText().toString();
        this.resultCallback = resultCallback;
        requestTask = new AsyncTask<Object, Void, BubbleState>() {
            @Override
            protected void onPreExecute() {
                if (resultCallback != null) {
                    resultCallback.onStateChanged(true);
                }

                if (isAdded()) {
                    // The input state is switched for the length of the request. Every failure
                    // path restores it with setInputState(true, false).
                    codeInput.setInputState(false, true);
                }
            }

            @Override
            protected BubbleState doInBackground(Object... objects) {
                return AccountLogin.loginByPhone(phoneNumber, countryCode, verifyCode);
            }

            protected void onPostExecute(BubbleState reply) {
                // A null reply, or any nonzero ts, is treated as failure.
                if (reply == null || reply.getTs() != 0) {
                    if (reply == null) {
                        ToastUtils.showShortToast(R.string.unstable_network_plz_try_later);
                    } else {
                        if (isAdded()) {
                            // Each known failure code has its own message on the error line. Codes
                            // not listed get the generic invalid-code text.
                            if (reply.getTs() == 1001) {
                                errorText.setText(R.string.temp_server_error);
                            } else if (reply.getTs() == 1030) {
                                errorText.setText(R.string.try_too_many_times_plz_send_again);
                            } else if (reply.getTs() == 1004) {
                                if (isIndiaNumber(countryCode)) {
                                    errorText.setText(R.string.wrong_input_india);
                                } else {
                                    errorText.setText(R.string.wrong_input);
                                }
                            } else if (reply.getTs() == 3001) {
                                // A dialog already showing is dismissed first, so only one dialog
                                // is up at a time.
                                if (errorDialog != null && errorDialog.isShowing()) {
                                    errorDialog.dismiss();
                                }
                                errorDialog = new AlertDialog.Builder(parentActivity)
                                        .setMessage(isIndiaNumber(countryCode) ? R.string.invalid_verification_code_india : R.string.invalid_verification_code)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.resend_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Resend from this dialog uses the field callback
                                                // and the current country code and number, and
                                                // passes false for hideButton.
                                                sendVerificationCode(getActivity(), FragmentConfirmCode.this.resultCallback, countryCode, phoneNumber, false);
                                            }
                                        }
                                        ).show();
                            } else if (isIndiaNumber(countryCode)) {
                                errorText.setText(R.string.invalid_verification_code_india);
                            } else {
                                errorText.setText(R.string.invalid_verification_code);
                            }
                            // The red line and visible error text stay until the next edit clears
                            // them.
                            codeInput.setLineColor(R.color.theme_color_red);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Failure is reported with zero as the third value.
                    if (resultCallback != null) {
                        resultCallback.onLoginResult(false, false, 0);
                    }

                    // Input is unlocked and the floating button re-evaluated so the user can fix
                    // the code.
                    if (isAdded()) {
                        codeInput.setInputState(true, false);
                        setFabEnabled(codeInput.getText().length() >= 5);
                    }
                } else if (reply.getSortOrder() == 2 || reply.getSortOrder() == 1) {
                    if (resultCallback != null) {
                        resultCallback.onLoginResult(true, true, reply.getSortOrder());
                    }
                } else {
                    // A success reply with any other sortOrder shows the temporary server-error
                    // message. The callback is not told.
                    if (isAdded()) {
                        errorText.setText(R.string.temp_server_error);
                        codeInput.setLineColor(R.color.theme_color_red);
                        errorText.setVisibility(View.VISIBLE);
                        codeInput.setInputState(true, false);
                        setFabEnabled(codeInput.getText().length() >= 5);
                    }
                }
            }
        };
        AsyncExecutor.executeOnDefaultPool(requestTask);
    }

    /**
     * Works like verifyCodeLogin but calls registerByPhone. It also handles the 1101 code and
     * always reports 2 as the third value.
     */
    private void verifyCodeRegister(Activity parentActivity, AccountLogin.LoginCallback resultCallback) {
        if (!HostResolver.isNetworkReachable()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            return;
        }

        if (!MiLinkChannelManager.getInstance().isLoggedIn()) {
            ToastUtils.showShortToast(R.string.network_unavailable);
            MiLinkChannelManager.getInstance().ensureChannel();
            return;
        }

        String verifyCode = codeInput.getText();
        this.resultCallback = resultCallback;
        requestTask = new AsyncTask<Object, Void, BubbleState>() {
            @Override
            protected void onPreExecute() {
                if (resultCallback != null) {
                    resultCallback.onStateChanged(true);
                }

                if (isAdded()) {
                    // Unlike the login path, the second argument here is false.
                    codeInput.setInputState(false, false);
                }
            }

            @Override
            protected BubbleState doInBackground(Object... objects) {
                return AccountLogin.registerByPhone(phoneNumber, countryCode, verifyCode);
            }

            protected void onPostExecute(BubbleState reply) {
                if (reply == null || reply.getTs() != 0) {
                    if (reply == null) {
                        ToastUtils.showShortToast(R.string.unstable_network_plz_try_later);
                    } else {
                        if (isAdded()) {
                            if (reply.getTs() == 1001) {
                                errorText.setText(R.string.temp_server_error);
                            } else if (reply.getTs() == 1030) {
                                errorText.setText(R.string.try_too_many_times_plz_send_again);
                            } else if (reply.getTs() == 1004) {
                                if (isIndiaNumber(countryCode)) {
                                    errorText.setText(R.string.wrong_input_india);
                                } else {
                                    errorText.setText(R.string.wrong_input);
                                }
                            } else if (reply.getTs() == 1101) {
                                if (getActivity() == null) {
                                    ToastUtils.showShortToast(R.string.abuse_behavior_detected);

                                } else {
                                    errorDialog = DialogHelper.showAbuseDialog(getActivity());
                                }
                            } else if (reply.getTs() == 3001) {
                                if (errorDialog != null && errorDialog.isShowing()) {
                                    errorDialog.dismiss();
                                }
                                errorDialog = new AlertDialog.Builder(parentActivity)
                                        .setMessage(isIndiaNumber(countryCode) ? R.string.invalid_verification_code_india : R.string.invalid_verification_code)
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(R.string.resend_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                sendVerificationCode(getActivity(), FragmentConfirmCode.this.resultCallback, countryCode, phoneNumber, false);
                                            }
                                        }
                                        ).show();
                            } else if (isIndiaNumber(countryCode)) {
                                errorText.setText(R.string.invalid_verification_code_india);
                            } else {
                                errorText.setText(R.string.invalid_verification_code);
                            }
                            codeInput.setLineColor(R.color.theme_color_red);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    }

                    if (resultCallback != null) {
                        resultCallback.onLoginResult(false, false, 2);
                    }

                    if (isAdded()) {
                        codeInput.setInputState(true, false);
                        setFabEnabled(codeInput.getText().length() >= 5);
                    }
                } else {
                    // After a successful registration registerMode is cleared, so later submits go
                    // to the login call.
                    registerMode = false;
                    if (resultCallback != null) {
                        resultCallback.onLoginResult(true, true, 2);
                    }
                }
            }
        };
        AsyncExecutor.executeOnDefaultPool(requestTask);
    }

    /**
     * Lets the host submit the typed code. It is ignored before initData has run, and registerMode
     * chooses the call.
     */
    public void submitCode(Activity activity, AccountLogin.LoginCallback callback) {
        if (!viewReady) {
            return;
        }
        if (registerMode) {
            verifyCodeRegister(activity, callback);
        } else {
            verifyCodeLogin(activity, callback);
        }
    }

    /**
     * Cancels the current server task and the countdown, and reports a failed result through the
     * callback. The resend button keeps whatever state it had.
     */
    public void cancelTasks() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
        if (resultCallback != null) {
            resultCallback.onLoginResult(false, false, 0);
        }
        if (countdownTask != null) {
            countdownTask.cancel(true);
        }
    }

    /**
     * Empties the code field and unlocks input, but only when the view exists and the fragment is
     * attached.
     */
    public void resetCodeInput() {
        if (codeInput != null && isAdded()) {
            codeInput.reset();
            codeInput.setInputState(true, false);
        }
    }

    /**
     * The host supplies its floating button here. Until it does, every setFabEnabled call does
     * nothing.
     */
    public void setFloatingButton(FloatingActionButton btn) {
        fabRef = new WeakReference<FloatingActionButton>(btn);
    }

    /**
     * Changes the tint and the enabled state together, so the button's look always matches whether
     * it can be pressed.
     */
    private void setFabEnabled(boolean enable) {
        if (fabRef == null || fabRef.get() == null) {
            return;
        }
        if (enable) {
            fabRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.theme_color_blue_fab));
            fabRef.get().setEnabled(true);
        } else {
            fabRef.get().setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(R.color.class_bg_19));
            fabRef.get().setEnabled(false);
        }
    }

    public void clearCodeInput() {
        if (codeInput != null && isAdded()) {
            codeInput.clear();
        }
    }

    /**
     * True only when the code is exactly "+91" or "91" and the app language matches id 101 or 118.
     * An empty or null code returns false. The result chooses the _india message variants
     * throughout this class.
     */
    private boolean isIndiaNumber(String countrycode) {
        if (TextUtils.isEmpty(countrycode)) {
            return false;
        }
        if ((TextUtils.equals(countrycode, "+91") || TextUtils.equals(countrycode, "91")) && (LocaleUtils.matchesLanguageId(AppEnv.getAppContext(), 101) || LocaleUtils.matchesLanguageId(AppEnv.getAppContext(), 118))) {
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.PauseEvent event) {
        if (event != null) {
            isAdded();
        }
    }

}
