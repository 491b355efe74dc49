/*
 * Blocking screen for the permission PermissionHelper identifies as 2. It closes itself as soon as
 * that permission is held and otherwise offers two choices, quit or grant. The first tap on the
 * setting button requests the permission through the system dialog. Any later tap, or a first tap
 * after a click recorded in an earlier run, opens the app's settings page instead. Quitting, or a
 * result without the permission, finishes MainActivity if one exists and kills the process.
 */
package com.cyvabex.im.main.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyvabex.im.R;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {

    private TextView quitBtn;
    private TextView settingBtn;
    private boolean settingMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setDarkStatusBar(true);
        setStatusBarColorRes(R.color.white);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including coming back from the settings page, so a
        // grant made there closes it.
        if (PermissionHelper.hasPermission(this, 2)) {
            finish();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_permission);
    }

    @Override
    protected void initData() {
        quitBtn = findViewById(R.id.per_quit_btn);
        settingBtn = findViewById(R.id.per_setting_btn);

        quitBtn.setOnClickListener(this);
        settingBtn.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        // settingBtn is assigned in initData, so that method must have run first; settingMode
        // reflects whether the button was pressed in an earlier visit.
        settingMode = PermissionHelper.isPermissionClicked(this, 2);
        settingBtn.setText(settingMode ? R.string.setting_option_button : R.string.allow_option_button);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.per_quit_btn: {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().finish();
                }
                finish();
                // The app is ended outright rather than left running without the permission.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                break;
            }
            case R.id.per_setting_btn: {
                if (settingMode) {
                    PermissionHelper.openAppSettings(this);
                    finish();
                } else {
                    PermissionHelper.requestPermission(this, 2);
                }
                // The click is recorded whichever branch ran, so this tap and later launches
                // switch the button to the settings mode.
                List<Integer> permissions = new ArrayList<>();
                permissions.add(2);
                PermissionHelper.savePermissionClicks(permissions);
                settingMode = true;
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The requestCode is not checked: any result without the permission ends the app the same
        // way the quit button does.
        if (PermissionHelper.hasPermission(this, 2)) {
            finish();
        } else {
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().finish();
            }
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Left empty so the back key cannot dismiss the screen without a choice.
     */
    @Override
    public void onBackPressed() {

    }
}
