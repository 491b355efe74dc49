/*
 * Lets the signed-in user edit an anonymous profile (name, bio, gender, birthday and avatar) and
 * save it. On start it does two things separately: it loads the stored buddy for the current uuid,
 * and it asks the server which of gender and birthday may still change. These two tasks can finish
 * in either order. Gender and birthday choices are staged on the shared BuddyEditor singleton as
 * soon as their dialog is confirmed, while name, bio and the uploaded avatar url are staged only
 * at save time. Avatar uploads start from an EventBus TextEvent, and saving persists, caches and
 * broadcasts the merged buddy only when the editor reports a zero count.
 */
package com.cyvabex.im.meet.user.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FUserPreference;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.group.dialog.GroupCommonDialog;
import com.cyvabex.im.group.listener.OnItemSelectListener;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.meet.user.buddy.BuddyEditor;
import com.cyvabex.im.meet.user.buddy.BuddyStore;
import com.cyvabex.im.meet.user.buddy.MUserPbHelper;
import com.cyvabex.im.meet.user.bean.MUserBuddy;
import com.cyvabex.im.meet.user.cache.MeetUserManager;
import com.cyvabex.im.meet.user.ui.view.FEditPreference;
import com.cyvabex.im.proto.AnonymousUser;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class MUserEditActivity extends BaseActivity implements View.OnClickListener {
    private FTitleBar titleBar;
    private MLDraweeView avatarView;
    private FloatingActionButton cameraButton;
    private FEditPreference namePreference;
    private FEditPreference bioPreference;
    private FUserPreference genderPreference;
    private FUserPreference birthPreference;
    /**
     * Profile loaded by loadUserInfo. It stays null until that task finishes, or if no buddy is
     * stored, and the bio, gender and birthday handlers return early while it is null.
     */
    private MUserBuddy userBuddy;
    /**
     * Url returned by the last completed avatar upload, null until one completes. It is staged
     * with withAlias at save time, so saving mid-upload sends whatever value is held here then.
     */
    private String uploadedAvatarUrl;
    /**
     * Holds the most recently opened gender or birthday dialog so onDestroy can dismiss it;
     * opening another dialog replaces the reference.
     */
    private Dialog dialog;
    private LoadingDialog loadingDialog;
    /**
     * Set by upload callbacks other than cancel; the delayed loading dialog posted in cancel
     * checks it, so a quick finish never shows that dialog.
     */
    private boolean uploadEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusBarColorRes(R.color.m_user_status_color);
        super.onCreate(savedInstanceState);
        // The editor is a process-wide singleton, so it is reset here before this screen stages
        // its own edits on it.
        BuddyEditor.getInstance().reset();
        // Needed for onEvent to receive avatar TextEvents; paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides any soft keyboard the name field opened, so it does not stay up once the screen is
        // no longer visible.
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before destruction so their windows are not leaked by a
        // destroyed activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_muser_edit);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.m_edit_title);
        avatarView = findViewById(R.id.m_edit_avatar);
        cameraButton = findViewById(R.id.m_edit_camera);
        namePreference = findViewById(R.id.m_edit_name);
        bioPreference = findViewById(R.id.m_edit_bio);
        genderPreference = findViewById(R.id.m_edit_gender);
        birthPreference = findViewById(R.id.m_edit_birth);

        titleBar.setTitle(R.string.edit_anonymous_info);
        titleBar.setRightBtn(R.drawable.action_ok_white_svg);
        titleBar.setBackGroundColor(R.color.m_user_title_color);

        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);

        avatarView.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        genderPreference.setOnClickListener(this);
        birthPreference.setOnClickListener(this);
        bioPreference.setOnClickListener(this);
        // The bio is not edited inline. With focus off, a tap reaches onClick and opens
        // MEditTextActivity, whose result fills this field in onActivityResult.
        bioPreference.getEdit().setFocusable(false);
        bioPreference.getEdit().setOnClickListener(this);

        namePreference.setIcon(R.drawable.m_edit_name);
        bioPreference.setIcon(R.drawable.m_edit_bio);
        genderPreference.setIcon(R.drawable.m_edit_gender);
        birthPreference.setIcon(R.drawable.m_edit_birth);

        // Enabled once the server reports whether gender/birthday may still be changed
        genderPreference.setEnable(false);
        birthPreference.setEnable(false);

        // Restores the previous text when the name exceeds 32 length units
        namePreference.getEdit().addTextChangedListener(new TextWatcher() {
            private String previousText = "";
            int previousSelection;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before every change, so afterTextChanged can roll back to the text and
                // cursor position that were valid just before the edit.
                previousText = String.valueOf(s);
                previousSelection = namePreference.getEdit().getSelectionStart();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any single edit that pushes getGbkLength past 32 is undone as a whole. For
                // example, pasting onto a 30-unit name so it ends above 32 restores the 30-unit
                // name rather than truncating.
                if (EmojiUtils.getGbkLength(s.toString()) > 32) {
                    // The watcher detaches itself while restoring, because replacing the text
                    // would otherwise call afterTextChanged again from inside itself. It then
                    // reattaches so later edits are still checked.
                    namePreference.getEdit().removeTextChangedListener(this);
                    EmojiUtils.setEmojiText(previousText, namePreference.getEdit());
                    namePreference.getEdit().setSelection(previousSelection);
                    namePreference.getEdit().addTextChangedListener(this);
                }
            }
        });


        namePreference.getEdit().setFontHint(getString(R.string.your_anonymous_name));
        bioPreference.getEdit().setFontHint(getString(R.string.intro_yourself_to_others));
    }

    @Override
    protected void initListeners() {
        // Both loads run on the default pool independently. Gender and birthday stay disabled
        // until loadEditLimits reaches onPostExecute.
        loadUserInfo();
        loadEditLimits();
    }

    private void loadUserInfo() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, MUserBuddy>() {
            @Override
            protected MUserBuddy doInBackground(Object... params) {
                // Looked up off the main thread by the signed-in account's uuid.
                return MeetUserManager.getInstance().getBuddy(AccountManager3.getInstance().getUuid());
            }

            @Override
            protected void onPostExecute(MUserBuddy buddy) {
                // Stored even when the activity is finishing, but the views are filled only while
                // it is alive and a buddy was found.
                userBuddy = buddy;
                if (isFinishing()) return;
                if (userBuddy != null) {
                    fillUserInfo(buddy);
                }
            }
        });
    }

    /**
     * Asks the server whether gender and birthday may still be modified.
     */
    private void loadEditLimits() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Object>() {
            // Both default to false, so a null response or a non-zero retCode leaves gender and
            // birthday disabled.
            boolean genderEditable = false;
            boolean birthdayEditable = false;

            @Override
            protected Object doInBackground(Object... params) {
                AnonymousUser.GetAnonymousAttrLimitRsp limitRsp = MUserPbHelper.getAttrLimit();
                if (limitRsp != null && limitRsp.getRetCode() == 0) {
                    // A status of 2 locks the field. Any other status allows one more change,
                    // which the subtitle set in onPostExecute announces.
                    genderEditable = limitRsp.getGenderStatus() != 2;
                    birthdayEditable = limitRsp.getBirthdayStatus() != 2;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                genderPreference.setEnable(genderEditable);
                birthPreference.setEnable(birthdayEditable);

                if (genderEditable) {
                    genderPreference.setSubTitle(R.string.only_allow_modified_once_text);
                }
                if (birthdayEditable) {
                    birthPreference.setSubTitle(R.string.only_allow_modified_once_text);
                }
            }
        });
    }

    private void fillUserInfo(MUserBuddy userBuddy) {
        if (userBuddy == null) return;
        // The nickname is always written, while an empty note is skipped so the bio keeps its
        // hint.
        EmojiUtils.setEmojiText(userBuddy.getNickname(), namePreference.getEdit());
        if (!TextUtils.isEmpty(userBuddy.getNote())) {
            EmojiUtils.setEmojiText(userBuddy.getNote(), bioPreference.getEdit());
        }

        // Gender 2 shows female, and any other value, including 0, shows male. The same rule picks
        // the default avatar below.
        if (userBuddy.getGender() == 2) {
            genderPreference.setTitle(R.string.female);
        } else {
            genderPreference.setTitle(R.string.male);
        }

        if (userBuddy.getBirthday() > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Birthday is held in seconds and converted to millis, e.g. 1000000000 becomes
            // 1000000000000 ms, then formatted in the default locale and time zone.
            String strDate = format.format(userBuddy.getBirthday() * DateUtils.SECOND_IN_MILLIS);
            birthPreference.setTitle(strDate);
        } else {
            birthPreference.setTitle(R.string.your_birthday);
        }

        // A remote avatar url wins; the bundled male or female image is used only when none is
        // set.
        if (!TextUtils.isEmpty(userBuddy.getAvatar())) {
            FrescoUtils.loadAvatarUrl(userBuddy.getAvatar(), avatarView);
        } else if (userBuddy.getGender() == 2) {
            FrescoUtils.setResourceImage(R.drawable.m_avatar_female, avatarView);
        } else {
            FrescoUtils.setResourceImage(R.drawable.m_avatar_male, avatarView);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.base_title_bar_right_btn:
                saveUserInfo();
                break;

            case R.id.m_edit_avatar:
            case R.id.m_edit_camera:
                DialogHelper.showImagePickerSheet(this, 0);
                break;

            case R.id.m_edit_bio:
            case R.id.m_edit_pre_edit:
                // Ignored until the profile has loaded. 1101 is the request code matched in
                // onActivityResult, and 140 matches the bio limit checked in saveUserInfo.
                if (userBuddy == null) return;
                MEditTextActivity.start(this, 1101,
                        getString(R.string.about_me), bioPreference.getEdit().getText().toString(),
                        getString(R.string.intro_yourself_to_others), 140);
                break;

            case R.id.m_edit_birth:
                showBirthDialog();
                break;

            case R.id.m_edit_gender:
                showGenderDialog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bio editor result is handled. resultCode is not checked, so any returned intent
        // replaces the bio with its result_text extra, while a null intent keeps the current bio.
        if (requestCode == 1101) {
            if (data == null) return;
            String text = data.getStringExtra("result_text");
            EmojiUtils.setEmojiText(text, bioPreference.getEdit());
        }
    }

    /**
     * List index of the current gender choice: 0 for male, 1 for female. It is rewritten from the
     * profile each time the dialog opens.
     */
    int selectedGender = 0;
    private void showGenderDialog() {
        if (userBuddy == null) return;

        List<String> items = new ArrayList<>();
        items.add(getString(R.string.male));
        items.add(getString(R.string.female));
        // Maps the stored gender to a list index, e.g. stored 2 selects index 1 (female) and
        // anything else selects index 0.
        selectedGender = userBuddy.getGender() == 2 ? 1 : 0;

        dialog = new GroupCommonDialog.Builder(this)
                .setTitle(R.string.your_gender)
                .setItems(items, selectedGender, new OnItemSelectListener() {
                    @Override
                    public void onItemSelect(@NotNull View v, int position) {
                        selectedGender = position;
                    }
                })
                .setRightButton(R.string.ok_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Maps the index back to the editor's state value: index 0 stages 1 and
                        // index 1 stages 2. The title updates at once, but the profile changes
                        // only on save, and Cancel stages nothing.
                        if (selectedGender == 0) {
                            BuddyEditor.getInstance().withState(1);
                            genderPreference.setTitle(getString(R.string.male));
                        } else {
                            BuddyEditor.getInstance().withState(2);
                            genderPreference.setTitle(getString(R.string.female));
                        }
                    }
                })
                .setLeftButton(R.string.cancel_button, null)
                .build();
        dialog.show();
    }

    private void showBirthDialog() {
        if (userBuddy == null) return;

        final Calendar calendar = Calendar.getInstance();
        // Starts from the stored birthday, converted from seconds, or from a fixed fallback date
        // when none is set.
        if (userBuddy.getBirthday() > 0) {
            calendar.setTimeInMillis(userBuddy.getBirthday() * 1000);
        } else {
            // Calendar months are zero-based, the same convention DatePicker uses, so the month
            // value passes between them unchanged.
            calendar.set(1993, 3, 22);
        }

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        View view = LayoutInflater.from(this).inflate(R.layout.date_picker_layout, null);
        final DatePicker datePicker = view.findViewById(R.id.date_picker);
        // Future dates cannot be picked.
        datePicker.setMaxDate(System.currentTimeMillis());
        datePicker.updateDate(year, monthOfYear, dayOfMonth);
        datePicker.setCalendarViewShown(false);

        dialog = new AlertDialog.Builder(this).setView(view)
                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the time of day to local midnight. Any leftover milliseconds
                        // field is dropped by the division by 1000 below, so the staged value is
                        // whole seconds.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth(), 0, 0, 0);

                        // Staged in seconds, the same unit fillUserInfo reads the stored birthday
                        // in.
                        BuddyEditor.getInstance().withLastTime(calendar.getTimeInMillis() / 1000);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String strDate = sdf.format(calendar.getTimeInMillis());
                        birthPreference.setTitle(strDate);
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    private void saveUserInfo() {
        final String name = namePreference.getEdit().getText().toString();
        final String bio = bioPreference.getEdit().getText().toString();
        // Checks run in order and stop at the first failure: empty name, then name over 32 length
        // units, then bio over 140.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showShortToast(R.string.anonymous_name_cannot_empty);
            return;
        }
        if (EmojiUtils.getGbkLength(name) > 32) {
            ToastUtils.showShortToast(R.string.edit_info_lastname_note);
            return;
        }
        if (EmojiUtils.getGbkLength(bio) > 140) {
            ToastUtils.showShortToast(R.string.edit_info_bio);
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Object, Integer>() {
            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work. It stages name, bio and the
                // avatar url alongside any gender or birthday already staged by the dialogs.
                BuddyEditor.getInstance().withDisplayName(name)
                        .withRemark(bio).withAlias(uploadedAvatarUrl);
                loadingDialog = LoadingDialog.showLoading(MUserEditActivity.this, getString(R.string.is_upgrading));
            }

            @Override
            protected Integer doInBackground(Object... objects) {
                // Only a zero count leads to the merged buddy being written to the store, put in
                // the MeetUserManager cache and posted as a BuddyEvent. The count is returned so
                // the main thread picks between finish and the error toast.
                int count = BuddyEditor.getInstance().count();
                if (count == 0) {
                    MUserBuddy mUserBuddy = BuddyEditor.getInstance().merge();
                    if (mUserBuddy != null) {
                        BuddyStore.save(mUserBuddy);
                        MeetUserManager.getInstance().putBuddy(mUserBuddy.getUid(), mUserBuddy);
                        EventBus.getDefault().post(new EventParams.BuddyEvent(mUserBuddy));
                    }
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                // The dialog is dismissed only while the activity is alive.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (count == 0) {
                    finish();
                } else {
                    ToastUtils.showShortToast(R.string.save_image_failed);
                }
            }
        });
    }

    /**
     * Uploads the picked avatar image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TextEvent event) {
        if (isFinishing()) return;
        if (event == null) return;

        // event.text is the image passed to the upload, and on completion it is also shown locally
        // in the avatar view. The returned url is only kept for the next save.
        UploadManager.uploadAvatar(AccountManager3.getInstance().getUuid(), event.text, new TransferTask() {
            @Override
            public void start() {
                // start and pause both show the failure toast, dismiss any loading dialog and mark
                // the upload as ended.
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                uploadEnded = true;
            }

            @Override
            public void onProgress(long bytesWritten, long contentLength, float progress) {
            }

            @Override
            public void pause() {
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                uploadEnded = true;
            }

            @Override
            public void cancel() {
                // Marks the upload as in progress and shows the loading dialog only after 100 ms.
                // An upload that ends sooner sets uploadEnded, so the dialog never flashes.
                uploadEnded = false;
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uploadEnded || isFinishing()) {
                            return;
                        }
                        // A fresh non-cancelable dialog replaces loadingDialog, so the other
                        // callbacks and saveUserInfo dismiss this one.
                        loadingDialog = new LoadingDialog(MUserEditActivity.this);
                        loadingDialog.setTipText(AppEnv.getAppContext().getResources().getString(R.string.is_upgrading));
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                    }
                }, 100);
            }

            @Override
            public void onComplete(String url, String bucket) {
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (!isFinishing()) {
                    FrescoUtils.loadAvatarUrlMaybeDefault(event.text, avatarView, false);
                }
                // Kept for saveUserInfo, which stages it with withAlias. Setting uploadEnded also
                // stops a still-pending delayed loading dialog.
                uploadedAvatarUrl = url;
                uploadEnded = true;
            }
        });
    }
}
