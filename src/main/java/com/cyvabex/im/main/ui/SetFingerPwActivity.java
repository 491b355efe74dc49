/*
 * Collects a passcode through PasswordView and saves it with PreferenceUtils.setFingerPassword
 * under the current account's uuid. With type 0, the user enters the new code twice. With any
 * other type, the old code is first checked against AppEnv.getUserKey(), and then the new code is
 * entered twice. Progress is kept in step: onInputFinish advances it, and onDelete reads it to
 * restore the right prompt after an error. firstPassword carries the first new entry through to
 * the confirmation. Leaving by back or by the title bar goes through a confirmation dialog, and
 * finish always hides the keyboard.
 */
package com.cyvabex.im.main.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.PasswordView;
import com.cyvabex.im.chat.activity.SecretTipActivity;
import com.cyvabex.im.main.app.AppEnv;

/**
 * description: 默认是修改状态 到输入原密码界面  extra_type = 0 设置密码
 */

public class SetFingerPwActivity extends BaseActivity implements View.OnClickListener, PasswordView.PasswordListener {

    private String tag = getClass().getSimpleName();

    private View rootView;
    private FTitleBar titleBar;

    private TextView tipText;
    private PasswordView passwordView;
    private EditText hiddenEditText;

    private InputMethodManager inputMethodManager;

    private AlertDialog dialog;
    private Vibrator vibrator;
    /**
     * Stays 1 when the intent has no extra_type, so the change flow is the default.
     */
    private int type = 1; // 0表示设置密码 1表示修改密码
    /**
     * Only used to show SecretTipActivity once on arrival from chat; readWriteType is passed
     * straight through to it.
     */
    private boolean fromChat;
    private int readWriteType;

    /**
     * Not cleared on a mismatch, so a retry only repeats the confirmation entry and never the
     * first one.
     */
    private String firstPassword;   // 用户第一次设置密码的临时记录
    /**
     * Both flows start at 0; the set flow jumps from 0 directly to 102 and never uses 101.
     */
    private int step = 0;          // 标注第一步输入原密码 101表示新密码输入 102表示再次输入密码 103表示设置成功

    /**
     * FLAG_ACTIVITY_NEW_TASK is added for non-Activity contexts, because starting an activity from
     * one of those requires it.
     */
    public static void start(Context context, int type, boolean fromChat, int readWriteType){
        Intent intent = new Intent(context, SetFingerPwActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_type", type);
        intent.putExtra("is_chatactivity", fromChat);
        intent.putExtra("read_write_type", readWriteType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vibrator = (Vibrator) AppEnv.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_set_finger_pwd);

        Intent intent = getIntent();
        // The other two extras are read only when extra_type is present; otherwise fromChat stays
        // false and readWriteType stays 0.
        if (intent.hasExtra("extra_type")) {
            type = intent.getIntExtra("extra_type", 0);
            fromChat = intent.getBooleanExtra("is_chatactivity", false);
            readWriteType = intent.getIntExtra("read_write_type", 0);
        }
    }

    @Override
    protected void initData() {
        rootView = findViewById(R.id.root_view);

        passwordView = findViewById(R.id.passwordView);
        hiddenEditText = findViewById(R.id.test_edit);
        tipText = findViewById(R.id.tip_txt);

        passwordView.setPasswordListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open on the hidden field, and then, 300 ms later, focus moves to
        // PasswordView.
        inputMethodManager.showSoftInput(hiddenEditText, InputMethodManager.SHOW_FORCED);
        hiddenEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hiddenEditText == null || passwordView == null)
                    return;
                hiddenEditText.clearFocus();
                passwordView.requestInputFocus();
            }
        }, 300);

        if (type == 0) {       // 设置密码
            tipText.setText(R.string.set_passcode_for_secret_msgs_text);
        } else {
            tipText.setText(R.string.plz_enter_passcode);
        }

        titleBar = findViewById(R.id.title_bar);
        titleBar.getTitle().setPaddingRelative(0, 0, DisplayUtils.dpToPxDefault(50.0f), 0);
        if (type == 1) {
            titleBar.setTitle(R.string.change_passcode);
        } else {
            titleBar.setTitle(R.string.set_passcode_title);
        }

        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog();
            }
        });

    }

    @Override
    protected void initListeners() {
        if (fromChat) {
            // The flag is written before the tip is started, so the tip appears at most once for
            // as long as the preference persists.
            if (!PreferenceUtils.getMainBoolean("show_secret_usertip", false)) {
                PreferenceUtils.setMainBoolean("show_secret_usertip", true);
                SecretTipActivity.start(this, readWriteType);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 5: night theme
        if (ThemeUtils.isNightMode()) {
            rootView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
        } else {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * The dialog is kept in a field so the positive button can dismiss and clear it before
     * finishing; the negative button only closes the dialog.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type == 0) {
            builder.setMessage(R.string.quit_without_saving_setting_toast);
        } else {
            builder.setMessage(R.string.quit_without_saving_modification_toast);
        }
        builder.setPositiveButton(R.string.quit_confirm_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SetFingerPwActivity.this.dialog.dismiss();
                SetFingerPwActivity.this.dialog = null;
                finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        dialog = builder.create();
        dialog.show();
        // AlertDialog.getButton returns a button only after show(), which is why the colour is set
        // afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#a4a4a4"));
    }

    @Override
    public void onInput(String input) {

    }

    @Override
    public void onInputChanged(String input, boolean finished) {

    }

    /**
     * Restores the prompt for the current step and sets the tip back to the normal colour, so red
     * error text clears on the first deletion; steps without a prompt keep their text.
     */
    @Override
    public void onDelete() {
        if (type == 0) { // 设置密码
            if (step == 0) {
                tipText.setText(R.string.set_passcode_for_secret_msgs_text);
            } else if (step == 102) {
                tipText.setText(R.string.plz_enter_passcode_again);
            }
        } else {        // 修改密码
            if (step == 0) {
                tipText.setText(R.string.plz_enter_passcode);
            } else if (step == 101) {
                tipText.setText(R.string.set_passcode_for_secret_msgs_text);
            } else if (step == 102){
                tipText.setText(R.string.plz_enter_passcode_again);
            }
        }

        setTipColor(false);
    }

    @Override
    public void onInputFinish() {
        // Starts as true, and only the wrong-old-code and mismatch branches leave it true.
        // Example: in the set flow, entering A stores it and moves to step 102; entering B then
        // leaves error true and the tip turns red; entering A again saves the code.
        boolean error = true;
        if (type == 0) {                    // 设置密码界面
            if (step == 0) {                // 第一次输入
                firstPassword = passwordView.getPassword();

                passwordView.clearPassword();
                tipText.setText(R.string.plz_enter_passcode_again);
                step = 102;

                error = false;
            } else if (step == 102){
                String secondPassword = passwordView.getPassword();
                // A null first entry is treated as no error and leaves step at 102.
                if (firstPassword == null) {
                    error = false;
                } else if (!firstPassword.equals(secondPassword)) {
                    passwordView.clearPassword();
                    passwordView.showError();
                    vibrate();
                    tipText.setText(R.string.passcodes_did_not_match);
                } else { // 设置密码成功
                    ToastUtils.showShortToast(R.string.setting_succeeded);

                    step = 103;
                    // The code is saved for the current account's uuid, and finish() then hides
                    // the keyboard.
                    PreferenceUtils.setFingerPassword(AccountManager3.getInstance().getUuid(), secondPassword);
                    finish();

                    error = false;
                }
            } else {
                error = false;
            }
        } else {    // 修改密码界面

            String input = passwordView.getPassword();
            if (step == 0) {
                // On a wrong old code step stays 0, so every full entry is checked again until one
                // matches.
                if (!input.equals(AppEnv.getUserKey())) {       // 输入原密码
                    tipText.setText(R.string.passcode_was_wrong);
                    passwordView.clearPassword();
                    passwordView.showError();
                    vibrate();
                } else {
                    passwordView.clearPassword();
                    tipText.setText(R.string.set_passcode_for_secret_msgs_text);
                    step = 101;
                    error = false;
                }


            } else if (step == 101) {        // 输入新密码
                firstPassword = passwordView.getPassword();

                passwordView.clearPassword();
                tipText.setText(R.string.plz_enter_passcode_again);
                step = 102;

                error = false;

            } else if (step == 102){        // 再次输入新密码
                if (firstPassword == null) {
                    error = false;
                } else if (!firstPassword.equals(input)) {
                    passwordView.clearPassword();
                    passwordView.showError();
                    vibrate();
                    tipText.setText(R.string.passcodes_did_not_match);
                } else { // 设置密码成功
                    ToastUtils.showShortToast(R.string.setting_succeeded);

                    step = 103;
                    PreferenceUtils.setFingerPassword(AccountManager3.getInstance().getUuid(), input);
                    finish();

                    error = false;
                }
            } else {
                error = false;
            }
        }
        setTipColor(error);
    }

    private void vibrate() {
        if (vibrator != null) {
            // Gives a fixed 120 ms buzz for each wrong or mismatched entry.
            vibrator.vibrate(120);
        }
    }

    /**
     * Red marks an error and blue marks normal state; called after each finished entry and each
     * deletion.
     */
    public void setTipColor(boolean error) {
        if (error) {
            tipText.setTextColor(getResources().getColor(R.color.theme_color_red));
        } else {
            tipText.setTextColor(getResources().getColor(R.color.theme_color_blue));
        }
    }

    @Override
    public void finish() {
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }

}
