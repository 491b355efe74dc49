/*
 * Shows a full-screen tip in the night theme, whose button text depends on the action type passed
 * in. Every open and close uses the silent animations, and leaving the screen posts a
 * TabSelectEvent carrying that action type on the default EventBus.
 */
package com.cyvabex.im.chat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.app.AppEnv;

import org.greenrobot.eventbus.EventBus;

public class SecretTipActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 0 selects the read-guide text; any other value selects the send-guide text.
     */
    public static final String EXTRA_ACTION = "extra_action";

    public static void start(Activity activity,int actionType){
        Intent intent = new Intent(activity, SecretTipActivity.class);
        intent.putExtra(EXTRA_ACTION,actionType);
        if(!(activity instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_silent_in,R.anim.anim_silent_out);
    }

    private TextView sendButton;
    private int actionType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // autoApplyTheme is cleared before super.onCreate and the night style is set after it.
        // This keeps the screen dark whatever the app theme is.
        setStatusBarColorRes(R.color.black);
        autoApplyTheme = false;
        super.onCreate(savedInstanceState);
        setThemeRes(R.style.FAppTheme_night);
        applyStatusBarColor(5);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_secret_tip);

        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_ACTION)) {
            actionType = intent.getIntExtra(EXTRA_ACTION, 0);
        }
    }

    @Override
    protected void initData() {
        sendButton = (TextView) findViewById(R.id.send_ok_btn);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void overridePendingTransition(int toEnterRes, int toExitRes) {
        // The arguments are ignored, so every call, including the ones in start, onClick and
        // onBackPressed, gets the silent animations.
        super.overridePendingTransition(R.anim.anim_silent_in,R.anim.anim_silent_out);
    }

    @Override
    protected void initListeners() {
        if(actionType==0){
            sendButton.setText(R.string.secret_msg_read_guide_title);
        }else {
            sendButton.setText(R.string.secret_msg_send_guide_title);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send_ok_btn) {
            finish();
            overridePendingTransition(R.anim.anim_silent_in,R.anim.anim_silent_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen the same way as the button.
        finish();
        overridePendingTransition(R.anim.anim_silent_in,R.anim.anim_silent_out);
    }

    @Override
    protected void onDestroy() {
        // Posted in onDestroy so that every way of leaving emits the event. Its second argument is
        // true only when AppEnv.hasFingerprint is false.
        if(!AppEnv.hasFingerprint){
            EventBus.getDefault().post(new EventParams.TabSelectEvent(actionType,true));
        }else{
            EventBus.getDefault().post(new EventParams.TabSelectEvent(actionType,false));
        }
        super.onDestroy();
    }
}
