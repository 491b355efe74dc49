/*
 * Lets the signed-in user edit their profile (first name, last name, username, bio and avatar) and
 * save it to the server. initListeners loads the current account into the fields, and TextWatchers
 * check each field as the user types. Picking an image arrives as an EventBus TextEvent, which
 * uploads the avatar and keeps the returned key in avatarUrl. saveUserInfo repeats the field
 * checks, sends a UserInfo proto on a background pool, and on success updates the local account,
 * the user cache and the history account before it finishes.
 */
package com.cyvabex.im.contact.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountInfo;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.ContactNotificationUtils;
import com.cyvabex.im.proto.MixchatCommon;
import com.cyvabex.im.proto.MixchatUser;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/cyvabex_frienduim/navigation_edit")
public class ActivityEditInfo extends BaseActivity {

    private MLDraweeView avatarView;
    private FloatingActionButton cameraButton;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText bioEdit;
    private EditText numberEdit;
    private EditText usernameEdit;

    private FTitleBar titleBar;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout bioLayout;
    private TextInputLayout numberLayout;
    private TextInputLayout usernameLayout;
    /**
     * Account shown in the form; saveUserInfo fetches it again if it is still null.
     */
    private AccountInfo mMe;
    /**
     * Set once in initData from the app locale; when true, every edit field is forced to
     * right-to-left text direction.
     */
    private boolean isRtlLayout = false;

    /**
     * Upload key from the last completed avatar upload; it stays empty until then, and
     * saveUserInfo only sends an avatar when it is non-empty.
     */
    private String avatarUrl = "";

    /**
     * Created by the upload callback's delayed task and dismissed by the other upload callbacks or
     * onDestroy, so it may stay null for the whole activity.
     */
    private LoadingDialog loadingDialog;
    /**
     * Shared between the upload callbacks and the 100 ms delayed task: when true, the delayed task
     * does not show the loading dialog.
     */
    private boolean uploadFailed = false;
    /**
     * Debounced handler shared by the avatar, the camera button and the five input layouts; the
     * number layout falls through to the default case and does nothing.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.edit_info_avatar:
                case R.id.edit_info_camera:
                    // When the keyboard is up, it is hidden first and the picker sheet opens 120
                    // ms later, so the sheet does not open while the keyboard is still going down.
                    if (isKeyboardShown()) {
                        InputMethodManager imm = (InputMethodManager) AppEnv.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);

                        AppEnv.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showImagePickerSheet(ActivityEditInfo.this, 0);
                            }
                        }, 120);
                    } else {
                        DialogHelper.showImagePickerSheet(ActivityEditInfo.this, 0);
                    }
                    break;
                // A tap on a layout's padding goes to that layout's EditText, which gets focus and
                // the keyboard through hideKeyboard.
                case R.id.edit_info_first_layout:
                    hideKeyboard(firstNameEdit);
                    break;
                case R.id.edit_info_last_layout:
                    hideKeyboard(lastNameEdit);
                    break;
                case R.id.edit_info_username_layout:
                    hideKeyboard(usernameEdit);
                    break;
                case R.id.edit_info_bio_layout:
                    hideKeyboard(bioEdit);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * The theme is applied before super.onCreate, which is where the base class can inflate views;
     * the activity registers for EventBus here and unregisters in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyNightOrBlueTheme();
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the background and the field bindings are applied again after
        // each return to the screen.
        applyViewBackground(findViewById(R.id.edit_info_root));
        bindFieldLayouts();
    }


    @Override
    protected void initViews() {
        setContentView(R.layout.activity_edit_info);
    }

    @Override
    protected void onStop() {
        KeyboardUtils.hideKeyboard(this);
        super.onStop();
    }

    /**
     * Looks up every view and attaches the listeners; initListeners and showUserInfo write into
     * these fields, so they rely on this lookup having run first.
     */
    @Override
    protected void initData() {
        avatarView = findViewById(R.id.edit_info_avatar);
        cameraButton = findViewById(R.id.edit_info_camera);

        titleBar = findViewById(R.id.edit_info_title);
        titleBar.setTitle(R.string.edit_info_title);
        titleBar.onResume();
        // Back hides the keyboard and finishes with RESULT_OK without saving anything.
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(ActivityEditInfo.this);
                setResult(RESULT_OK);
                finish();
            }
        });
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setRightBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveUserInfo();
            }
        });

        firstNameEdit = findViewById(R.id.edit_info_first_edit);
        lastNameEdit = findViewById(R.id.edit_info_last_edit);
        bioEdit = findViewById(R.id.edit_info_bio_edit);
        numberEdit = findViewById(R.id.edit_info_number_edit);
        usernameEdit = findViewById(R.id.edit_info_username_edit);

        firstNameLayout = findViewById(R.id.edit_info_first_layout);
        lastNameLayout = findViewById(R.id.edit_info_last_layout);
        bioLayout = findViewById(R.id.edit_info_bio_layout);
        numberLayout = findViewById(R.id.edit_info_number_layout);
        usernameLayout = findViewById(R.id.edit_info_username_layout);

        // The non-blank error turns on each layout's error area and the empty one hides the text
        // again, so the error view exists before applyErrorTypeface looks it up by id.
        firstNameLayout.setError(" ");
        lastNameLayout.setError(" ");
        usernameLayout.setError(" ");
        bioLayout.setError(" ");
        firstNameLayout.setError("");
        lastNameLayout.setError("");
        usernameLayout.setError("");
        bioLayout.setError("");

        // The Zawgyi typeface is applied only when the locale is Burmese and myanmarMode is at
        // least 1; applyErrorTypeface uses the same test.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            firstNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            lastNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            bioLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            numberLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            usernameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
        }

        firstNameLayout.setOnClickListener(clickListener);
        lastNameLayout.setOnClickListener(clickListener);
        bioLayout.setOnClickListener(clickListener);
        numberLayout.setOnClickListener(clickListener);
        usernameLayout.setOnClickListener(clickListener);
        cameraButton.setOnClickListener(clickListener);
        usernameEdit.addTextChangedListener(usernameWatcher);
        avatarView.setOnClickListener(clickListener);

        isRtlLayout = LocaleUtils.isRtl(AppEnv.getAppContext());

        if (isRtlLayout) {
            initTextDirection();
        }

        // These watchers are added after showUserInfo cannot yet have run, so loading the account
        // later also runs them once and sets or clears the errors for the loaded text.
        firstNameEdit.addTextChangedListener(firstNameWatcher);
        lastNameEdit.addTextChangedListener(lastNameWatcher);
        bioEdit.addTextChangedListener(bioWatcher);
    }

    /**
     * Error labels are created inside each TextInputLayout, so they are found by the
     * textinput_error id and given the Zawgyi typeface after each setError; views that are missing
     * or not TextViews are skipped.
     */
    public void applyErrorTypeface() {
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            View firstError = firstNameLayout.findViewById(R.id.textinput_error);
            View lastError = lastNameLayout.findViewById(R.id.textinput_error);
            View bioError = bioLayout.findViewById(R.id.textinput_error);
            View numberError = numberLayout.findViewById(R.id.textinput_error);
            View usernameError = usernameLayout.findViewById(R.id.textinput_error);
            if (firstError != null && firstError instanceof TextView) {
                ((TextView) firstError).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
            if (lastError != null && lastError instanceof TextView) {
                ((TextView) lastError).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
            if (bioError != null && bioError instanceof TextView) {
                ((TextView) bioError).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
            if (numberError != null && numberError instanceof TextView) {
                ((TextView) numberError).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
            if (usernameError != null && usernameError instanceof TextView) {
                ((TextView) usernameError).setTypeface(FriendiumApplication.getZawgyiTypeface());
            }
        }
    }

    /**
     * Reads the account from AccountManager3 and fills the form with it.
     */
    @Override
    protected void initListeners() {
        mMe = AccountManager3.getInstance().getAccount();
        showUserInfo(mMe);
    }

    /**
     * Only called for right-to-left locales; START gravity together with RTL direction puts text
     * on the right edge of each field.
     */
    private void initTextDirection() {
        firstNameEdit.setGravity(Gravity.START);
        firstNameEdit.setTextDirection(View.TEXT_DIRECTION_RTL);

        lastNameEdit.setGravity(Gravity.START);
        lastNameEdit.setTextDirection(View.TEXT_DIRECTION_RTL);

        bioEdit.setGravity(Gravity.START);
        bioEdit.setTextDirection(View.TEXT_DIRECTION_RTL);

        numberEdit.setGravity(Gravity.START);
        numberEdit.setTextDirection(View.TEXT_DIRECTION_RTL);

        usernameEdit.setGravity(Gravity.START);
        usernameEdit.setTextDirection(View.TEXT_DIRECTION_RTL);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The title bar is paused to match the onResume call made in initData, and an open loading
     * dialog is dismissed so the window is not leaked.
     */
    @Override
    protected void onDestroy() {
        titleBar.onPause();
		setResult(12345);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Despite its name, it focuses the given field and shows the keyboard for it.
     */
    private void hideKeyboard(EditText text) {
        KeyboardUtils.focusAndShowKeyboard(getApplicationContext(), text);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, setting that layout's
     * error; only when all checks pass is the proto built and sent.
     */
    private void saveUserInfo() {
        long mUin = AccountManager3.getInstance().getUuid();
        if (mMe == null) {
            mMe = AccountManager3.getInstance().getAccount();
        }
        FriendiumLog.debug("updateUserInfo mUin:" + mUin + "---mMe:" + (mMe == null));
        // A zero or negative uid, or no account at all, stops the save with a generic failure
        // toast.
        if (mUin <= 0 || mMe == null) {
            ToastUtils.showContextToast(this, R.string.handle_failure);
            return;
        }
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String bio = bioEdit.getText().toString();
        String userName = usernameEdit.getText().toString();

        FriendiumLog.debug("updateUserInfo " + "firstName:" + firstName.length() + "---lastName:" + lastName.length());

        // The first name is required: an empty field or one with only whitespace fails, for
        // example "   " trims to "" and gets the required-field error.
        if (TextUtils.isEmpty(firstName)) {
            firstNameLayout.setError(getString(R.string.edit_info_toast));
            applyErrorTypeface();
            return;
        } else {
            String newFirstName = firstName.trim();
            if (TextUtils.isEmpty(newFirstName)) {
                firstNameLayout.setError(getString(R.string.edit_info_toast));
                applyErrorTypeface();
                return;
            } else if (EmojiUtils.getGbkLength(newFirstName) > 32) {
                firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
                applyErrorTypeface();
                return;
            }
        }

        // The last name is optional: an empty or whitespace-only value skips the check, and only a
        // trimmed value whose GBK length is over 32 fails.
        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(lastName.trim())
                && (EmojiUtils.getGbkLength(lastName.trim()) > 32)) {
            lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
            applyErrorTypeface();
            return;
        }

        // AppUtils decides whether the username is valid, and the same call supplies the error
        // text shown under the field.
        if (!AppUtils.isValidLinkName(userName)) {
            usernameLayout.setError(AppUtils.getLinkErrorMessage(userName));
            usernameLayout.setErrorTextAppearance(R.style.TextErrorRedAppearance);
            applyErrorTypeface();
            return;
        }

        // The bio is optional and is limited to a GBK length of 70, measured without trimming.
        if (!TextUtils.isEmpty(bio) && EmojiUtils.getGbkLength(bio) > 70) {
            bioLayout.setError(getString(R.string.edit_bio_info_toast));
            bioLayout.setErrorTextAppearance(R.style.TextErrorRedAppearance);
            applyErrorTypeface();
            return;
        }



        // The proto always carries the bio, the full name, the uid and the username; the avatar is
        // added only after a successful upload.
        MixchatUser.UserInfo.Builder builder = MixchatUser.UserInfo.newBuilder();
        builder.setBio(bio);

        MixchatCommon.FullName.Builder nameBuilder = MixchatCommon.FullName.newBuilder();
        nameBuilder.setFirstName(firstName);
        nameBuilder.setLastName(lastName);

        builder.setFullName(nameBuilder);
        builder.setUid(mUin);
        builder.setUserName(userName);

        if (!TextUtils.isEmpty(avatarUrl)) {
            builder.setAvatar(avatarUrl);
        }

        // Runs the network call off the main thread; a loading dialog is shown before it starts
        // and is dismissed in handleResult.
        AsyncTask<Void, Void, MixchatUser.SetUserInfoRsp> asyncTask = new AsyncTask<Void, Void, MixchatUser.SetUserInfoRsp>() {
            private LoadingDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = LoadingDialog.showLoading(ActivityEditInfo.this, null, getString(R.string.is_upgrading));
            }

            protected MixchatUser.SetUserInfoRsp doInBackground(Void... params) {
                try {
                    // Any exception from the call or from the local update turns into a null
                    // result, which handleResult shows as a generic failure.
                    MixchatUser.SetUserInfoRsp rsp = UserInfoHelper.setUserInfo(builder.build());
                    if (rsp != null && rsp.getRetCode() == 0) {
                        // Local state changes only when the server returns code 0; the bio is kept
                        // in the account's device id field, which showUserInfo reads back into the
                        // bio box.
                        AccountInfo me = AccountManager3.getInstance().getAccount();

                        me.setDeviceId(bio);
                        me.setFirstName(firstName);
                        me.setLastName(lastName);
                        me.setNickname(userName);
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            // The notification is updated with AccountManager3's avatar URL, read
                            // before me.setAvatar stores the new key.
                            ContactNotificationUtils.updateNotification(AccountManager3.getInstance().getUuid(), AccountManager3.getInstance().getAvatarUrl());
                            me.setAvatar(avatarUrl);
                        }
                        // The account is stored before the user cache is built from
                        // AccountManager3, so the cache and the history account both get the new
                        // values.
                        AccountManager3.getInstance().storeAccount(me);
                        UserCacheManager.putCache(AccountManager3.getInstance().getUserCache());
                        AccountManager2.getInstance().updateHistoryAccount(me);
                    }
                    return rsp;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MixchatUser.SetUserInfoRsp rsp) {
                handleResult(rsp);
            }

            protected void handleResult(final MixchatUser.SetUserInfoRsp rsp) {
                // The dialog is dismissed only when it is still showing and the activity is not
                // finishing.
                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.dismiss();
                }
                // Code 0 finishes with RESULT_OK and posts a UserCacheEvent, 113 puts the
                // username-taken message on the username field, and a null result or any other
                // code shows a failure toast.
                if (rsp != null && rsp.getRetCode() == 0) {
                    setResult(RESULT_OK);
                    EventBus.getDefault().post(new EventParams.UserCacheEvent(AccountManager3.getInstance().getUserCache()));
                    finish();
                } else if (rsp != null && rsp.getRetCode() == 113) {
                    usernameLayout.setError(getString(R.string.edit_info_user_toast));
                    usernameLayout.setErrorTextAppearance(R.style.TextErrorRedAppearance);
                    applyErrorTypeface();
                } else {
                    ToastUtils.showContextToast(ActivityEditInfo.this, R.string.handle_failure);
                }
            }
        };
        // Runs the task on AsyncExecutor's pool with no arguments.
        AsyncExecutor.executeOnPool(1, asyncTask, new Void[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (!PermissionHelper.hasPermission(this, 3)) {
            ToastUtils.showShortToast(R.string.group_member_no_permission);
        }
    }


    /**
     * Fills each field from the account; a null account leaves the form unchanged.
     */
    private void showUserInfo(AccountInfo mMe) {
        if (null != mMe) {
            this.mMe = mMe;
            // The first name is cleared first and set again below, so its watcher runs for the
            // loaded value and the cursor can then be put at its end.
            firstNameEdit.setText("");
            StickerTextHelper.setStickerText(lastNameEdit, this.mMe.getLastName());
            String displayName = AccountManager3.getInstance().getEncodedName();
            numberEdit.setText(displayName);
            // The stored nickname is shown in lower case, matching the rule that usernameWatcher
            // enforces while typing.
            if(!TextUtils.isEmpty(this.mMe.getNickname())){
                usernameEdit.setText(this.mMe.getNickname().toLowerCase());
            }
            StickerTextHelper.setStickerText(bioEdit, this.mMe.getDeviceId());
            StickerTextHelper.setStickerText(firstNameEdit, this.mMe.getFirstName());
            firstNameEdit.setSelection(firstNameEdit.getText().length());
            if(TextUtils.isEmpty(this.mMe.getAvatar())){
                FrescoUtils.setAvatarResource(R.drawable.edit_user_icon, avatarView);
            }else {
                // An empty avatar URL shows the built-in user icon instead of loading from the
                // network.
                FrescoUtils.loadAvatarUrl(this.mMe.getAvatar(),avatarView); //加载用户头像
            }
        }
    }

    /**
     * Rewrites the username while the user types: spaces or line breaks are removed, upper case is
     * lowered, and the cursor is moved back by the number of removed characters before it.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final String input = s.toString();
            if (!isInputAllowed(input)) {
                // The watcher removes itself before setText and adds itself back afterwards, so
                // its own rewrite does not call it again.
                usernameEdit.removeTextChangedListener(this);
                int end = usernameEdit.getSelectionStart();
                String lowercase;
                int deleteCount = 0;
                // Spaces are handled before line breaks; for each one before the cursor the cursor
                // moves back by one. Example: "ab c" with the cursor at 4 has one space at index
                // 2, so the text becomes "abc" and the cursor 3.
                if (input.contains(" ")) {
                    for (int i = 0; i < input.length(); i++) {
                        String c = input.substring(i, i + 1);
                        if (TextUtils.equals(c, " ")) {
                            if (i < end) {
                                deleteCount++;
                            }
                        }
                    }
                    lowercase = input.replace(" ", "");
                    end = end - deleteCount;
                } else if (input.contains("\n")) {
                    for (int i = 0; i < input.length(); i++) {
                        String c = input.substring(i, i + 1);
                        if (TextUtils.equals(c, "\n")) {
                            if (i < end) {
                                deleteCount++;
                            }
                        }
                    }
                    lowercase = input.replace("\n", "");
                    end = end - deleteCount;
                } else {
                    lowercase = input;
                }
                // For input that only has upper-case letters, no character is removed and the
                // cursor stays where it was, for example "AbC" becomes "abc".
                usernameEdit.setText(lowercase.toLowerCase());
                usernameEdit.setSelection(end);
                usernameEdit.addTextChangedListener(this);
            }
        }

        // Checks the text with spaces removed, so a space that was just typed does not show its
        // own error before it is stripped.
        @Override
        public void afterTextChanged(Editable s) {
            final String input = s.toString().replace(" ", "");
            final String error = AppUtils.getLinkErrorMessage(input);
            if (!TextUtils.isEmpty(error)) {
                usernameLayout.setError(error);
                usernameLayout.setErrorTextAppearance(R.style.TextErrorRedAppearance);
                applyErrorTypeface();
            } else {
                usernameLayout.setError("");
            }
        }
    };

    /**
     * Empty input counts as allowed; a space, a line break or any upper-case letter (as
     * StringUtils decides) makes onTextChanged rewrite the text.
     */
    private boolean isInputAllowed(String input) {

        if (TextUtils.isEmpty(input)) {
            return true;
        }

        if (input.contains(" ")) {
            return false;
        }

        if (input.contains("\n")) {
            return false;
        }

        return !StringUtils.containsUppercase(input);
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }

            if (msg != null) {
                if (msg.what == 1) {
                    String lowercase = (String) msg.obj;
                    if (!TextUtils.isEmpty(lowercase) && usernameWatcher != null) {
                        int end = usernameEdit.getSelectionStart();
                        if (lowercase.contains(" ")) {
                            end = lowercase.indexOf(" ");
                        }
                        lowercase = lowercase.replace(" ", "");
                        usernameEdit.removeTextChangedListener(usernameWatcher);
                        usernameEdit.setText(lowercase.toLowerCase());
                        usernameEdit.setSelection(end);
                        usernameEdit.addTextChangedListener(usernameWatcher);
                    }
                }
            }
        }
    };

    /**
     * The first name's error is set after every edit: over 32 gives the length message, empty
     * gives the required message, and anything else clears it.
     */
    private TextWatcher firstNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            // The length check comes before the empty check, so a blank field shows the required
            // message only when it is within the limit.
            if (EmojiUtils.getGbkLength(content) > 32) {
                firstNameLayout.setError(getResources().getString(R.string.edit_info_lastname_note));
                applyErrorTypeface();
            } else if (TextUtils.isEmpty(content)) {
                firstNameLayout.setError(getResources().getString(R.string.edit_info_toast));
                applyErrorTypeface();
            } else {
                firstNameLayout.setError("");
            }
        }
    };

    /**
     * Same limit of 70 as saveUserInfo; an empty bio always clears the error.
     */
    private TextWatcher bioWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            if (!TextUtils.isEmpty(content) && (EmojiUtils.getGbkLength(content) > 70)) {
                bioLayout.setError(getResources().getString(R.string.edit_bio_info_toast));
                applyErrorTypeface();
            } else {
                bioLayout.setError("");
            }
        }
    };

    /**
     * The last name has no required check, so only a GBK length over 32 sets an error.
     */
    private TextWatcher lastNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int len = EmojiUtils.getGbkLength(s.toString());
            if (len > 32) {
                lastNameLayout.setError(getResources().getString(R.string.edit_info_lastname_note));
                applyErrorTypeface();
            } else {
                lastNameLayout.setError("");
            }
        }
    };

    /**
     * Rebinds each EditText to its TextInputLayout through ThemeUtils; onResume calls it every
     * time.
     */
    private void bindFieldLayouts() {

        ThemeUtils.bindLayout(this.firstNameEdit, this.firstNameLayout);
        ThemeUtils.bindLayout(this.lastNameEdit, this.lastNameLayout);
        ThemeUtils.bindLayout(this.usernameEdit, this.usernameLayout);
        ThemeUtils.bindLayout(this.bioEdit, this.bioLayout);
        ThemeUtils.bindLayout(this.numberEdit, this.numberLayout);
    }

    /**
     * Treats the keyboard as shown when the visible frame ends below 70% of the window height.
     * Example: a 2000 px window whose visible bottom is at 1200 gives 1200 < 1400, so the keyboard
     * counts as shown.
     */
    private boolean isKeyboardShown() {
        int rootViewHeight = getWindow().getDecorView().getHeight();

        Rect viewRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);

        return (viewRect.bottom < rootViewHeight * 0.7);
    }

    /**
     * Runs on the main thread; event.text is used both as the file passed to uploadAvatar and as
     * the image shown after the upload completes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EventParams.TextEvent event) {
        if (isFinishing() || event == null) {
            return;
        }

        UploadManager.uploadAvatar(AccountManager3.getInstance().getUuid(), event.text, new TransferTask() {
            @Override
            public void onProgress(long progress, long total, float rate) {
            }

            // The preview is loaded from event.text rather than the upload key, and setting the
            // flag stops the pending delayed task from opening the dialog.
            @Override
            public void onComplete(final String uploadKey, final String localPath) {
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (!isFinishing()) {
                    FrescoUtils.loadAvatarUrlMaybeDefault(event.text, avatarView, false);
                }
                // This key is what saveUserInfo sends as the avatar; saving before this point
                // sends no avatar.
                avatarUrl = uploadKey;
                uploadFailed = true;
            }

            // Shows the upload-failed toast and dismisses the dialog if it is up.
            @Override
            public void start() {
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // The delayed task in cancel checks this flag and skips showing the dialog.
                uploadFailed = true;
            }

            @Override
            public void pause() {
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                uploadFailed = true;
            }

            @Override
            public void cancel() {
                // Reset the flag so each upload starts clean. The loading dialog appears only if
                // the upload has not ended within 100 ms and the activity is not finishing.
                uploadFailed = false;
                // The dialog is created here, not before the upload, so an upload that ends within
                // 100 ms never shows it.
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadFailed || isFinishing()) {
                            return;
                        }
                        loadingDialog = new LoadingDialog(ActivityEditInfo.this);
                        loadingDialog.setTipText(AppEnv
                                .getAppContext().getResources()
                                .getString(R.string.is_upgrading));
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                    }
                }, 100);
            }
        });

    }
}
