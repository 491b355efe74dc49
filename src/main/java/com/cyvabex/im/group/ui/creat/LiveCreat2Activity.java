/*
 * Screen for creating a live group from a name and an optional tag. Each edit to the name re-runs
 * updateSubmitState, which tints the floating create button and enables or disables it. Tags load
 * on a background task, and the tag view writes the chosen tag into selectedTag. Tapping create
 * checks the name again, shows a loading dialog and calls LiveCreatPbHelper on a worker thread. On
 * success it opens the group's chat and finishes; otherwise it shows a failure toast.
 */
package com.cyvabex.im.group.ui.creat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.creat.tag.TagBean;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.List;

public class LiveCreat2Activity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until the user picks a tag; in that case createGroup sends type id 0.
     */
    private TagBean selectedTag = null;

    private View rootView;

    private ImageView backButton;

    private TextView titleView;

    private EditText editText;

    private View divider;

    private TextView tagTipView;

    private TagSelectView tagView;

    private FloatingActionButton createButton;

    private LoadingDialog loadingDialog;

    /**
     * Does nothing when given a null activity.
     */
    public static void start(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, LiveCreat2Activity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar color is set before the base onCreate; applyTheme sets it again later to
        // match night mode.
        super.setStatusBarColorRes(R.color.white);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_live_creat2);
    }

    @Override
    protected void initData() {
        // These lookups use the layout set in initViews, so they depend on initViews having run
        // first.
        rootView = findViewById(R.id.creat_root);
        backButton = findViewById(R.id.creat_back_btn);
        titleView = findViewById(R.id.creat_title);
        editText = findViewById(R.id.creat_edit);
        divider = findViewById(R.id.creat_line);
        tagTipView = findViewById(R.id.creat_tag_tip);
        tagView = findViewById(R.id.creat_tag);
        createButton = findViewById(R.id.creat_float_btn);

        backButton.setOnClickListener(this);
        createButton.setOnClickListener(this);

        // Runs once before the watcher is attached, so the button starts disabled while the field
        // is empty.
        updateSubmitState();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSubmitState();
            }
        });

        tagView.setOnSelectListener(new TagSelectView.OnSelectListener() {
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.creat_back_btn:
                finish();
                break;
            case R.id.creat_float_btn:
                createGroup();
                break;
        }
    }

    /**
     * A name is valid when it has at least one non-whitespace character and its getGbkLength is at
     * most 32. For example, "   " trims to empty, so the button is disabled with the class_bg_19
     * tint. "Chess" enables it with the color_fdb476 tint.
     */
    private void updateSubmitState() {
        String nameStr = editText.getText().toString();
        boolean isNormal = !TextUtils.isEmpty(nameStr)
                && !TextUtils.isEmpty(nameStr.trim());
        if (EmojiUtils.getGbkLength(nameStr) > 32) {
            isNormal = false;
        }
        if (isNormal) {
            applyFabTint(createButton, R.color.color_fdb476);
        } else {
            applyFabTint(createButton, R.color.class_bg_19);
        }
        createButton.setEnabled(isNormal);
    }

    /**
     * Fetches tags from GroupTagCache off the main thread and passes the raw result to showTags on
     * the main thread.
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

            // A null or empty list, or a finishing activity, leaves the tag view unchanged.
            // setTags receives null as its second argument.
            protected void showTags(List<TagBean> tagBeans) {
                if (tagBeans != null && !tagBeans.isEmpty()
                        && tagView != null && !isFinishing()) {
                    tagView.setTags(tagBeans, null);
                }
            }
        });
    }

    /**
     * Checks the name again when the user submits. A blank name and a name longer than 32 both
     * show the same invalid-name toast and start no request.
     */
    private void createGroup() {
        String nameStr = editText.getText().toString();
        boolean isNormal = !TextUtils.isEmpty(nameStr)
                && !TextUtils.isEmpty(nameStr.trim());
        if (isNormal) {
            if (EmojiUtils.getGbkLength(nameStr) > 32) {
                ToastUtils.showShortToast(R.string.group_setting_nickname_invalid_tips);
                return;
            }
            AsyncExecutor.executeOnDefaultPool(new AsyncTask() {
                @Override
                protected void onPreExecute() {
                    // Any dialog left from an earlier attempt is dismissed before the reference is
                    // replaced with a new one.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = LoadingDialog.showLoading(LiveCreat2Activity.this, getString(R.string.creating_the_group));
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    return createInBackground(params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    onCreated((GroupInfo) result);
                }

                // Runs on the worker thread. The name is trimmed, the avatar and description go as
                // empty strings, and the tag type id is 0 when no tag is chosen.
                protected GroupInfo createInBackground(Object... params) {
                    return LiveCreatPbHelper.createLiveGroup(nameStr.trim(), "",
                            "", selectedTag == null ? 0 : selectedTag.typeId);
                }

                // Runs on the main thread. The dialog is dismissed only while the activity is not
                // finishing. A null result counts as failure and keeps the form open.
                protected void onCreated(GroupInfo info) {
                    if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // Whatever type the returned info carries, it is set to 2 before the chat
                    // opens.
                    if (info != null && info.getGroupType() != 2) {
                        info.setGroupType(2);
                    }

                    if (info != null) {
                        // Opens the new group's chat with the fixed arguments shown, then finishes
                        // so that Back does not return to the form.
                        MessageChatActivity.startLiveSquareChat(LiveCreat2Activity.this, 1, info.getGroupId(), false, true);
                        finish();
                    } else {
                        ToastUtils.showShortToast(R.string.handle_failure);
                    }
                }
            });
        } else {
            ToastUtils.showShortToast(R.string.group_setting_nickname_invalid_tips);
        }
    }

    /**
     * Chooses text and status bar colors by night mode; in night mode the status bar call here
     * overrides the white set in onCreate.
     */
    private void applyTheme() {
        applyViewBackground(rootView);
        if (ThemeUtils.isNightMode()) {
            setStatusBarColorRes(R.color.theme_color_night_act_bg);
            titleView.setTextColor(getResources().getColor(R.color.white));
            tagTipView.setTextColor(getResources().getColor(R.color.white_60_transparent));
            editText.setTextColor(getResources().getColor(R.color.white));
        } else {
            setStatusBarColorRes(R.color.white);
            titleView.setTextColor(getResources().getColor(R.color.black_90_transparent));
            tagTipView.setTextColor(getResources().getColor(R.color.color_666666));
            editText.setTextColor(getResources().getColor(R.color.color_212121));
        }
    }
}
