/*
 * Lets the user set a remark first and last name for the contact whose uin arrives in the intent.
 * initData finds the views and wires the title bar and length watchers; initListeners then reads
 * the extras and prefills the fields, so it needs initData to have run first. The OK button runs
 * saveName, which validates the input and sends the remark to the server on a background
 * AsyncTask. On server success it updates local contact data, posts a user-cache event and
 * finishes with RESULT_OK; otherwise a failure toast is shown and the screen stays open.
 */
package com.cyvabex.im.contact.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.proto.MixchatRelation;
import com.cyvabex.im.notification.ContactNotificationUtils;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 【编辑备注姓名】界面
 */

public class ActivityEditName extends BaseActivity {

    /**
     * Its onResume in initData is paired with the onPause call in onDestroy.
     */
    private FTitleBar titleBar;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;

    // 用户的UIN
    private long uin;
    // 姓名
    private String firstName;
    private String lastName;
    /**
     * Raw extra_first value, which may be null, unlike firstName, which has null replaced by an
     * empty string.
     */
    private String originalFirstName;
    /**
     * Non-empty value selects the remark branch in initListeners.
     */
    private String remarkName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Backgrounds and input themes are reapplied on every resume, not once at creation.
        applyViewBackground(findViewById(R.id.edit_name_root));
        ThemeUtils.applyInputTheme(firstNameEdit, firstNameLayout);
        ThemeUtils.applyInputTheme(lastNameEdit, lastNameLayout);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_edit_name);
    }

    @Override
    protected void initListeners() {
        Intent intent = getIntent();
        // Defaults to -1 when the extra is missing; saveName refuses to save for any uin of zero
        // or less.
        uin = intent.getLongExtra("extra_uin", -1L);
        originalFirstName = intent.getStringExtra("extra_first");
        remarkName = intent.getStringExtra("extra_last_remark");

        firstName = intent.getStringExtra("extra_first");
        lastName = intent.getStringExtra("extra_last");
        // The null-to-empty replacement lets setSelection(firstName.length()) below run without a
        // null check.
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;
        // When the remark extra is non-empty, the fields come from extra_first and the remark, and
        // an empty one is left blank. Otherwise the plain extra_first and extra_last names are
        // shown (the caller puts the server names there when the contact has no remark). E.g.
        // extra_first empty, remark "Bo", extra_last "Li": the first field stays empty and the
        // last field shows "Bo".
        boolean haven = !TextUtils.isEmpty(remarkName);

        if (!haven){//没有备注时用传过来的名字去显示
            firstNameEdit.setText(firstName);
            // 光标在名字的尾部
            firstNameEdit.setSelection(firstName.length());
            lastNameEdit.setText(lastName);

        }else {//有备注时就用有值的显示
            // originalFirstName can be null here, so isEmpty guards both setText and the length
            // used for the cursor.
            if (!TextUtils.isEmpty(originalFirstName)) {
                firstNameEdit.setText(originalFirstName);
                // 光标在名字的尾部
                firstNameEdit.setSelection(originalFirstName.length());
            }
            if (!TextUtils.isEmpty(remarkName)) {
                lastNameEdit.setText(remarkName);
                // 光标在名字的尾部
                lastNameEdit.setSelection(remarkName.length());
            }
        }
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.edit_name_title);
        // The title bar gets OK and back buttons; back simply finishes without saving or setting a
        // result.
        titleBar.setTitle(R.string.click_add_comments);
        titleBar.onResume();
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setRightBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                saveName();
            }
        });
        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });


        firstNameEdit = findViewById(R.id.edit_name_firtname_edit);
        lastNameEdit = findViewById(R.id.edit_name_lastname_edit);
        firstNameLayout = findViewById(R.id.first_layout);
        lastNameLayout = findViewById(R.id.last_layout);

        // The Zawgyi typeface is used only when both conditions hold; applyErrorTypeface checks
        // the same pair for the error text.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            firstNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            lastNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
        }

        //增加文本监听事件，当输入的长度大于32时，就显示字长超出的提醒
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher only shows or clears the warning and does not block typing, so
                // saveName repeats the same over-32 check before saving.
                if (s != null && EmojiUtils.getGbkLength(s.toString()) > 32) {
                    firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
                    applyErrorTypeface();
                } else {
                    // An empty message clears any error previously shown on this field.
                    firstNameLayout.setError("");
                }
            }
        });

        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && EmojiUtils.getGbkLength(s.toString()) > 32) {
                    lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
                    applyErrorTypeface();
                } else {
                    lastNameLayout.setError("");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        this.titleBar.onPause();
        super.onDestroy();
    }

    private void saveName() {
        final String firstName = this.firstNameEdit.getText().toString();
        final String lastName = this.lastNameEdit.getText().toString();

        // An empty or whitespace-only first name, or a uin that is zero or less, all show the same
        // message on the first-name field; an empty last name is accepted.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(firstName.trim()) || this.uin <= 0) {
            this.firstNameLayout.setError(getString(R.string.login_edit_info_toast));
            applyErrorTypeface();
            return;
        }

        // Length checks run in order, first name then last name, and the first failure stops the
        // save.
        if (EmojiUtils.getGbkLength(firstName) > 32) {
            firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
            applyErrorTypeface();
            return;
        }

        if (EmojiUtils.getGbkLength(lastName) > 32) {
            lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
            applyErrorTypeface();
            return;
        }

        // 备注保存到服务器，然后更新本地数据
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Boolean>() {
            LoadingDialog loadingDialog;

            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // The request carries the current account's uuid, the contact uin and both
                    // names as typed.
                    MixchatRelation.RemarkContactResponse remarkResp
                            = ContactRelationApi.remarkContact(AccountManager3.getInstance().getUuid(), uin, firstName, lastName);
                    // Only a non-null response with code 0 counts as success; only then are the
                    // local remark, the notification remark and the user cache event updated.
                    if (remarkResp != null && remarkResp.getCode() == 0) {
                        ContactManager2.updateFriendRemark(uin, firstName, lastName);
                        ContactNotificationUtils.updateRemark(uin,"");
                        EventBus.getDefault().post(new EventParams.UserCacheEvent(UserCacheManager.getCached(uin)));
                        return true;
                    }
                } catch (Exception e) {
                    FriendiumLog.error("setRemark Exception:" + e.getMessage());
                }

                // A null response, a non-zero code or any caught exception all end here as false,
                // which shows the failure toast.
                return false;
            }

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(ActivityEditName.this, null, getString(R.string.is_upgrading));
            }

            @Override
            protected void onPostExecute(Boolean res) {
                showResult(res);
            }

            protected void showResult(Boolean res) {
                // The dialog is dismissed only while it is still showing and the activity is not
                // finishing.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (res) {
                    // RESULT_OK lets the caller know the remark was saved.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }
            }
        });

    }

    /**
     * Sets the Zawgyi typeface on each layout's error text, which the layouts do not take from
     * setTypeface; it is looked up by the material library id textinput_error. Both layouts are
     * updated whichever one has the error, and a missing view or one that is not a TextView is
     * skipped.
     */
    public void applyErrorTypeface(){
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            View firstErrorView = firstNameLayout.findViewById(R.id.textinput_error);
            View lastErrorView = lastNameLayout.findViewById(R.id.textinput_error);
            if (firstErrorView != null && firstErrorView instanceof TextView){
                ((TextView)firstErrorView).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }

            if (lastErrorView != null && lastErrorView instanceof TextView){
                ((TextView)lastErrorView).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }

        }
    }
}
