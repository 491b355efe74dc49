/*
 * Screen for creating a live group with a name, a description, a required avatar and an optional
 * tag. The two FEditPreference2 fields show inline errors as the user types and refresh the title
 * bar's confirm button through updateSubmitState. Tapping the avatar or the camera button opens an
 * image picker sheet. A TextEvent delivered on the main thread is uploaded as the avatar, shown in
 * the avatar view, and its upload result is kept in avatarUrl. Confirm runs createGroup, which
 * validates the input, calls LiveCreatPbHelper in the background and opens the new group's chat on
 * success.
 */
package com.cyvabex.im.group.ui.creat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.info.TransferTask;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.creat.tag.TagBean;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.upload.UploadManager;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveCreatActivity extends BaseActivity implements View.OnClickListener {

    private TagBean selectedTag;

    /**
     * Set only by the upload's onComplete; createGroup refuses to submit while it is empty.
     */
    private String avatarUrl;

    /**
     * The start, pause and complete callbacks set this and cancel clears it. The runnable posted
     * in cancel reads it.
     */
    private boolean uploadFailed = false;

    /**
     * Shared by the create flow and the upload callbacks. Each one replaces the reference, so the
     * dialog shown most recently is the one later dismissed here or in onDestroy.
     */
    private LoadingDialog loadingDialog;

    @BindView(R.id.live_creat_root)
    View mRoot;

    @BindView(R.id.live_creat_title)
    FTitleBar mTitleBar;

    @BindView(R.id.live_creat_avatar)
    MLDraweeView mAvatar;

    @BindView(R.id.live_creat_camera)
    FloatingActionButton mCamera;

    @BindView(R.id.live_creat_name)
    FEditPreference2 mNamePre;

    @BindView(R.id.live_creat_intro)
    FEditPreference2 mIntroPre;

    @BindView(R.id.live_creat_tag_title)
    TextView mTagTxt;

    @BindView(R.id.live_creat_tag)
    TagSelectView mTagView;

    @BindView(R.id.live_creat_bottom_txt)
    TextView mBottomTxt;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LiveCreatActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onEvent receives TextEvents only
        // during that span.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog first keeps it from outliving the activity's window.
        // mTitleBar.onPause pairs with the onResume call in initData.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        mTitleBar.onPause();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_live_creat);
    }

    @Override
    protected void initData() {
        mTitleBar.setTitle(R.string.creat_live_gp);
        mTitleBar.setBackBtnListener(this);
        mTitleBar.setRightBtnListener(this);
        // Called before the watchers exist, so the confirm button starts disabled while the name
        // is empty.
        updateSubmitState();

        mTitleBar.onResume();

        // Shows the default group avatar until an uploaded image replaces it.
        FrescoUtils.setAvatarResourceFlagged(R.drawable.all_avatar_group_default,
                mAvatar, false);
        mAvatar.setOnClickListener(this);
        mCamera.setOnClickListener(this);

        mNamePre.setHint(getString(R.string.group_setting_group_name_key));
        mNamePre.setIcon(R.drawable.group_creat_intro);
        // A blank error turns the wrapper's error line on, and the empty one then clears its text,
        // leaving the error line enabled but blank.
        mNamePre.setError(" ");
        mNamePre.setError("");

        mIntroPre.setHint(getString(R.string.intput_group_description));
        mIntroPre.setIcon(R.drawable.group_creat_name);
        mIntroPre.setError(" ");
        mIntroPre.setError("");

        mNamePre.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            // An empty name and a name whose getGbkLength exceeds 32 show the same message. A name
            // of only spaces shows no error here, but updateSubmitState still keeps the confirm
            // button disabled.
            @Override
            public void afterTextChanged(Editable editable) {
                String nameStr = editable.toString();
                if (TextUtils.isEmpty(nameStr)) {
                    mNamePre.setError(getString(R.string.group_setting_nickname_invalid_tips));
                } else if (EmojiUtils.getGbkLength(nameStr) > 32) {
                    mNamePre.setError(getString(R.string.group_setting_nickname_invalid_tips));
                } else {
                    mNamePre.setError("");
                }
                updateSubmitState();
            }
        });

        mIntroPre.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String introStr = editable.toString();
                // The limit of 200 is formatted into the message with Locale.US, so the number
                // uses ASCII digits whatever the device locale.
                if (EmojiUtils.getGbkLength(introStr) > 200) {
                    mIntroPre.setError(String.format(Locale.US,
                            getString(R.string.input_text_max_toast), 200));
                } else {
                    mIntroPre.setError("");
                }
                updateSubmitState();
            }
        });

        mTagView.setOnSelectListener(new TagSelectView.OnSelectListener() {
            @Override
            public void onSelect(TagBean tag, int position) {
                selectedTag = tag;
            }
        });

        applyTheme();
    }

    @Override
    protected void initListeners() {
        loadTags();
    }

    /**
     * Enables confirm only when the name has a non-whitespace character with getGbkLength at most
     * 32 and the description measures at most 200. For example, the name "Run" with a 250-unit
     * description disables it. The avatar is not part of this check; createGroup enforces it on
     * submit.
     */
    private void updateSubmitState() {
        boolean isNormal = true;
        String nameStr = mNamePre.getText();
        String introStr = mIntroPre.getText();

        isNormal = !TextUtils.isEmpty(nameStr)
                && EmojiUtils.getGbkLength(nameStr) <= 32;

        if (nameStr == null || TextUtils.isEmpty(nameStr.trim())) {
            isNormal = false;
        }

        if (EmojiUtils.getGbkLength(introStr) > 200) {
            isNormal = false;
        }

        if (isNormal) {
            mTitleBar.setRightBtn(R.drawable.action_button_ok);
            mTitleBar.setRightBtnEnable(true);
        } else {
            mTitleBar.setRightBtn(R.drawable.action_button_ok_disable);
            mTitleBar.setRightBtnEnable(false);
        }
    }

    /**
     * Same background fetch from GroupTagCache as the other create screen. A null or empty list,
     * or a finishing activity, leaves the tag view as it is.
     */
    private void loadTags() {
        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadTagsInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showTags((List) result);
            }

            protected List<TagBean> loadTagsInBackground(Object... params) {
                return GroupTagCache.getInstance().fetchTags();
            }

            protected void showTags(List<TagBean> tagBeans) {
                if (tagBeans != null && !tagBeans.isEmpty()
                        && mTagView != null && !isFinishing()) {
                    mTagView.setTags(tagBeans, null);
                }
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure: blank name, name over 32, description
     * over 200 (each shown as a field error), then missing avatar (shown as a toast). Only after
     * all pass is the group created, with the trimmed name and the untrimmed description.
     */
    private void createGroup() {
        String nameStr = mNamePre.getText();
        String introStr = mIntroPre.getText();
        boolean isNormal = !TextUtils.isEmpty(nameStr)
                && !TextUtils.isEmpty(nameStr.trim());
        if (isNormal) {
            if (EmojiUtils.getGbkLength(nameStr) > 32) {
                mNamePre.setError(getString(R.string.group_setting_nickname_invalid_tips));
                return;
            }

            if (EmojiUtils.getGbkLength(introStr) > 200) {
                mIntroPre.setError(String.format(Locale.US,
                        getString(R.string.input_text_max_toast), 200));
                return;
            }

            if (TextUtils.isEmpty(avatarUrl)) {
                ToastUtils.showShortToast(R.string.gp_profile_pic_cannot_empty);
                return;
            }

            AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = LoadingDialog.showLoading(LiveCreatActivity.this, getString(R.string.creating_the_group));
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return createInBackground(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onCreated((GroupInfo) result);
                }

                // Runs on the worker thread and sends tag type id 0 when no tag is chosen.
                protected GroupInfo createInBackground(Object... params) {
                    return LiveCreatPbHelper.createLiveGroup(nameStr.trim(), avatarUrl, introStr,
                            selectedTag == null ? 0 : selectedTag.typeId);
                }

                // Runs on the main thread. The returned info is forced to type 2. Success opens
                // the chat and finishes; a null result shows a failure toast and keeps the form.
                protected void onCreated(GroupInfo info) {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    if (info != null && info.getGroupType() != 2) {
                        info.setGroupType(2);
                    }

                    if (info != null) {
                        MessageChatActivity.startLiveSquareChat(LiveCreatActivity.this, 1, info.getGroupId(), false, true);
                        finish();
                    } else {
                        ToastUtils.showShortToast(R.string.handle_failure);
                    }
                }
            });
        } else {
            mNamePre.setError(getString(R.string.group_setting_nickname_invalid_tips));
        }
    }

    private void applyTheme() {
        applyViewBackground(mRoot);
        // Night and day modes use different colors for the tag title and the footer text; the
        // footer colors are parsed strings rather than resources.
        if (ThemeUtils.isNightMode()) {
            mTagTxt.setTextColor(getResources().getColor(R.color.white_60_transparent));

            mBottomTxt.setTextColor(Color.parseColor("#666666"));
        } else {
            mTagTxt.setTextColor(getResources().getColor(R.color.color_9f9f9f));
            mBottomTxt.setTextColor(Color.parseColor("#80666666"));
        }
    }

    @Override
    public void onClick(View v) {
        // Back finishes and the title bar's right button submits. Both the avatar and the camera
        // button hide the keyboard before opening the picker sheet with argument 0.
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.base_title_bar_right_btn:
                createGroup();
                break;
            case R.id.live_creat_avatar:
            case R.id.live_creat_camera:
                KeyboardUtils.hideKeyboard(LiveCreatActivity.this);
                DialogHelper.showImagePickerSheet(LiveCreatActivity.this, 0);
                break;
        }
    }

    /**
     * 事件回调处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.TextEvent event) {
        // Ignored once the activity is finishing, or when the event is null.
        if (isFinishing() || null == event) {
            return;
        }

        //上传头像
        UploadManager.uploadAvatar(AccountManager3.getInstance().getUuid(), event.text, new TransferTask() {
            @Override
            public void onProgress(long progress, long max, float rate) {

            }

            @Override
            public void onComplete(String result, String extra) {
                // Clears any dialog that cancel may have shown. The avatar view then loads from
                // the event's text, not from the returned result.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // 设置头像
                if (!isFinishing()) {
                    FrescoUtils.loadAvatarUrlMaybeDefault(event.text, mAvatar, false);
                }
                // The returned result becomes the avatar URL that createGroup sends. Setting the
                // flag next stops cancel's delayed runnable from opening a dialog.
                avatarUrl = result;
                uploadFailed = true;
                updateSubmitState();
            }

            @Override
            public void start() {
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                uploadFailed = true;
            }

            @Override
            public void pause() {
                ToastUtils.showShortToast(R.string.group_upload_picture_failed);
                if (loadingDialog != null && loadingDialog.isShowing()
                        && !LiveCreatActivity.this.isFinishing()) {
                    loadingDialog.dismiss();
                }
                uploadFailed = true;
            }

            @Override
            public void cancel() {
                // cancel clears the flag and waits 100 ms. The blocking dialog appears only if
                // none of start, pause or onComplete has set the flag by then and the activity is
                // not finishing, so a quick failure or completion shows no dialog.
                uploadFailed = false;
                AppEnv.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!uploadFailed && !isFinishing()) {
                            // Because this dialog replaces the shared reference, a later callback
                            // or onDestroy dismisses it; it is not cancelable, so Back cannot
                            // close it.
                            loadingDialog = new LoadingDialog(LiveCreatActivity.this);
                            loadingDialog.setTipText(AppEnv.getAppContext().getResources().getString(R.string.is_upgrading));
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        }
                    }
                }, 100);
            }
        });
    }

}
