/*
 * Lets the user type a greeting for the user `uid` and sends it through a `ChatMessageLoader` when
 * the title bar's confirm button is tapped. Callers start it with `launch` or `launchForResult`,
 * and both put the id under "extra_uid". `initViews` reads that id, and `initData` finds the views
 * and wires both title-bar buttons. Confirm finishes with `RESULT_OK` and back finishes with
 * `RESULT_CANCELED`; both go through the overridden `finish`, which hides the keyboard first.
 */
package com.cyvabex.im.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;

import org.greenrobot.eventbus.EventBus;

/**
 * 编辑请求添加友名片页面
 */

public class EditAskFriendcardActivity extends BaseActivity {

    /**
     * Stays 0 when the intent has no "extra_uid"; it is both the `isCurrentChat` target and the
     * greeting's recipient.
     */
    private long uid;

    // views
    private TextView tipText;
    private EditText inputEdit;
    private FTitleBar titleBar;
    private View rootView;

    public static void launch(Context context, long uid) {
        Intent intent = new Intent(context, EditAskFriendcardActivity.class);
        // Starting an activity from a non-Activity context such as an Application or Service needs
        // `FLAG_ACTIVITY_NEW_TASK`, or Android rejects the call.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_uid", uid);
        context.startActivity(intent);
    }

    /**
     * The caller's `onActivityResult` receives `RESULT_OK` after a greeting is sent and
     * `RESULT_CANCELED` from the title-bar back button.
     */
    public static void launchForResult(Activity context, long uid, int requestCode) {
        Intent intent = new Intent(context, EditAskFriendcardActivity.class);
        intent.putExtra("extra_uid", uid);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initViews() {
        // The view lookups in `initData` only find their views once this layout has been set.
        setContentView(R.layout.edit_request_usercard_activity);

        // Intent
        Intent intent = getIntent();
        if (intent.hasExtra("extra_uid")) {
            uid = intent.getLongExtra("extra_uid", 0);
        }
    }

    @Override
    protected void initData() {
        rootView = findViewById(R.id.root_view);
        tipText = (TextView) findViewById(R.id.tip_text);
        inputEdit = (EditText) findViewById(R.id.edit_input);

        titleBar = (FTitleBar) findViewById(R.id.title_bar);
        // Adds 50dp of end padding to the title text.
        titleBar.getTitle().setPaddingRelative(0, 0, DisplayUtils.dpToPxDefault(50.0F), 0);
        titleBar.setTitle(R.string.action_button_addfriends);
        titleBar.setRightBtn(R.drawable.action_gallery_ok_white_svg);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessageLoader loader = null;
                // When the chat with `uid` is the one currently open, its existing loader is
                // reused if present; otherwise a fresh loader with a `DefaultMessageListener`
                // sends the greeting.
                if (ChatManager.getInstance().isCurrentChat(0, uid)) {
                    loader = ChatManager.getInstance().getCurrentLoader();
                    if (loader == null)
                        loader = new ChatMessageLoader(new DefaultMessageListener());
                } else {
                    loader = new ChatMessageLoader(new DefaultMessageListener());
                }
                if (loader != null)
                    loader.sendGreeting(0, uid, inputEdit.getText().toString());
                else {
                    EventBus.getDefault().post(new EventParams.NamedIdEvent(uid, inputEdit.getText().toString()));
                }
                // The result is set before `finish` so that a `launchForResult` caller sees
                // `RESULT_OK`.
                setResult(RESULT_OK);
                finish();
            }
        });
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // theme mode 5 is the night theme
        if (ThemeUtils.isNightMode()) {
            tipText.setTextColor(getResources().getColor(R.color.white));
            rootView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
        } else {
            tipText.setTextColor(getResources().getColor(R.color.color_212121));
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void finish() {
        // Both buttons end here, so the keyboard opened for the `EditText` is closed before the
        // activity goes away.
        KeyboardUtils.hideKeyboard(this);
        super.finish();
    }
}
