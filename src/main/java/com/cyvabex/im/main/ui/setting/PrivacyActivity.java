/*
 * A privacy settings screen. It shows how many users are blocked, a passcode row for secret
 * messages only when AppEnv.hasFingerprint is false, and a choice of who can call. The call choice
 * is picked in a dialog into voipBlockType and saved to the server on a serial background
 * executor. On success it is stored in AccountManager3. Whatever the outcome, updateVoipLabel then
 * reloads the label and voipBlockType from AccountManager3 on the UI thread.
 */
package com.cyvabex.im.main.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.ui.BlockListActivity;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.SetFingerPwActivity;
import com.cyvabex.im.group.dialog.GroupCommonDialog;
import com.cyvabex.im.proto.MixchatUser;

import java.util.ArrayList;
import java.util.List;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener {

    private FTitleBar titleBar;
    private FPreference blockPref;
    private FPreference secretPref;
    private FPreference voipPref;
    private View divider;

    /**
     * Whether a user key exists. It decides whether SetFingerPwActivity opens in mode 1 or mode 0.
     */
    private boolean passcodeSet;

    // 0: everybody, 1: contacts only, 2: nobody
    int voipBlockType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounted on every resume, so the number is current after the user returns from the
        // block list.
        int blockNum = UserCacheManager.countBlocked();
        blockPref.setRightText("" + blockNum);

        // The passcode row is hidden in initData when a fingerprint is present, so its text is
        // only updated otherwise.
        if (!AppEnv.hasFingerprint) {
            String uKey = AppEnv.getUserKey();
            // Both a null key and the literal string "null" count as no passcode.
            if (uKey != null && !uKey.equals("null")) {
                secretPref.setRightText(getResources().getString(R.string.already_set));
                passcodeSet = true;
            } else {
                secretPref.setRightText("");
                passcodeSet = false;
            }
        }

        applyViewBackground(findViewById(R.id.activity_privacy_root));

        blockPref.updateTextColors();
        secretPref.updateTextColors();
        voipPref.updateTextColors();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_privacy);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.activity_privacy_title);
        blockPref = findViewById(R.id.activity_privacy_block);
        voipPref = findViewById(R.id.privacy_voip);
        voipPref.setLineVisiable(View.VISIBLE);
        secretPref = findViewById(R.id.secret_message);
        divider = findViewById(R.id.line);
        if (AppEnv.hasFingerprint) {
            divider.setVisibility(View.VISIBLE);
            secretPref.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.GONE);
            secretPref.setVisibility(View.VISIBLE);
        }

        titleBar.setBackBtnListener(this);

        blockPref.setOnClickListener(this);
        secretPref.setOnClickListener(this);
        voipPref.setOnClickListener(this);

        titleBar.setTitle(R.string.left_privacy);
        titleBar.onResume();
        blockPref.setTitle(R.string.friend_list_blocked);
        secretPref.setTitle(R.string.set_passcode_for_secret_msgs);
        voipPref.setTitle(R.string.who_can_call_me);

        // Loads the saved call setting into the label and into voipBlockType, so the dialog opens
        // with it preselected.
        updateVoipLabel();
    }

    @Override
    protected void initListeners() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_privacy_block: {
                startActivity(new Intent(this, BlockListActivity.class));
                break;
            }
            case R.id.privacy_voip: {
                showVoipDialog();
                break;
            }
            case R.id.secret_message: {
                SetFingerPwActivity.start(this, passcodeSet ? 1 : 0, false, 0);
                break;
            }
            case R.id.base_title_bar_back_btn: {
                finish();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The items are listed in the order of codes 0, 1 and 2, so the checked index is stored
     * directly as the type. Picking an item writes voipBlockType right away. If the dialog is
     * cancelled, that value stays preselected until updateVoipLabel next resets it.
     */
    private void showVoipDialog() {
        List<String> itemList = new ArrayList<>();
        itemList.add(getResources().getString(R.string.everybody_can_call_me));
        itemList.add(getResources().getString(R.string.my_contacts_can_call_me));
        itemList.add(getResources().getString(R.string.nobody_can_call_me));
        new GroupCommonDialog.Builder(this)
                .setTitle(R.string.who_can_call_me)
                .setItems(itemList, voipBlockType, (view, checkedItem) -> onVoipTypeSelected(view, checkedItem))
                .setRightButton(R.string.ok, this::onVoipConfirmed)
                .setLeftButton(R.string.cancel, null)
                .build().show();
    }

    private void onVoipTypeSelected(View view, int checkedItem) {
        this.voipBlockType = checkedItem;
    }

    private void onVoipConfirmed(View view) {
        saveVoipBlockTypeAsync();
    }

    private void saveVoipBlockTypeAsync() {
        // Runs the save on the serial executor, so repeated confirmations are sent one after
        // another, off the UI thread.
        AsyncExecutor.submitTaskSerial(() -> saveVoipBlockType());
    }

    /**
     * Sends voipBlockType to the server and stores it in AccountManager3 only when the response
     * has retCode 0. Example: stored 0, user picks 2, server fails. AccountManager3 keeps 0, so
     * the finally step shows "everybody" again and resets voipBlockType to 0.
     */
    private void saveVoipBlockType() {
        MixchatUser.UserConfig.Builder builder = MixchatUser.UserConfig.newBuilder();
        builder.setUid(AccountManager3.getInstance().getUuid());
        builder.setVoipConfig(voipBlockType);

        try {
            FriendiumLog.verbose(simpleClassName + " [saveVoipBlockType] save voip block type: type:" + voipBlockType);
            MixchatUser.SetUserConfigRsp setUserConfigRsp = UserInfoHelper.setUserConfig(builder.build());
            if (setUserConfigRsp == null || setUserConfigRsp.getRetCode() != 0) {
                ToastUtils.showShortToast(R.string.sync_failed);
                // A missing response is logged with code -1.
                FriendiumLog.error(simpleClassName
                        + "[saveVoipBlockType] failed, code:" + (setUserConfigRsp == null ? -1 : setUserConfigRsp.getRetCode()));
            } else {
                FriendiumLog.verbose(simpleClassName + "[saveVoipBlockType] succ");
                AccountManager3.getInstance().setVoipBlockType(voipBlockType);
            }
        } catch (Exception e) {
            FriendiumLog.error(simpleClassName + "[saveVoipBlockType] error," + e);
        } finally {
            // Always returns to the UI thread, whether the save succeeded, failed or threw, so the
            // label always reflects the stored value.
            runOnUiThread(() -> onVoipSaveFinished());
        }
    }

    private void onVoipSaveFinished() {
        updateVoipLabel();
    }

    /**
     * Only values 0 to 2 match a case. Any other stored value leaves the label empty and
     * voipBlockType unchanged.
     */
    private void updateVoipLabel() {
        int voipType = AccountManager3.getInstance().getVoipBlockType();
        String right = "";
        switch (voipType) {
            case 0:
                right = getResources().getString(R.string.everybody_can_call_me);
                voipBlockType = 0;
                break;
            case 1:
                right = getResources().getString(R.string.my_contacts_can_call_me);
                voipBlockType = 1;
                break;
            case 2:
                right = getResources().getString(R.string.nobody_can_call_me);
                voipBlockType = 2;
                break;

        }
        voipPref.setRightText(right);
    }

    @Override
    protected void onDestroy() {
        // Paired with titleBar.onResume in initData.
        titleBar.onPause();
        super.onDestroy();
    }
}
