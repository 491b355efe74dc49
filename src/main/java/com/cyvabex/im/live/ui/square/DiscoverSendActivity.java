/*
 * A screen for sharing one DiscoverInfo item with an added comment, launched through start, which
 * passes the item as the "ext_info" extra. initViews reads that extra and closes the screen when
 * it is missing. initData looks up the views, caps the comment length with a text watcher and
 * applies the theme. initListeners creates the loading dialog, loads the preview and group icon,
 * and sizes the preview from the item's type and dimensions. Tapping send shows the dialog and
 * calls the DiscoverPresenter, which reports back through onSendResult, and onDestroy disposes the
 * presenter.
 */
package com.cyvabex.im.live.ui.square;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.bean.DiscoverInfo;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;

import java.util.List;

public class DiscoverSendActivity extends BaseActivity implements View.OnClickListener, DiscoverCallbacks.DiscoverListener {

    private TextView wordCountText;
    private EditText contentEdit;
    private MLDraweeView iconView;
    private MLDraweeView picView;
    private TextView groupNameText;
    private ImageView backButton;
    private ImageView sendButton;
    private TextView titleText;
    private TextView memberCountText;
    private View titleBar;
    private View groupLayout;
    private DiscoverInfo discoverInfo;
    /**
     * The limit is compared against EmojiUtils.getGbkLength of the text, not String.length, so one
     * character can count for more than one unit.
     */
    private int maxLength = 140;
    private View playBgView;
    private ImageView playIconView;
    private DiscoverPresenter presenter;
    private LoadingDialog loadingDialog;

    /**
     * The presenter is created with this activity as its listener before onCreate runs, and
     * onDestroy disposes it.
     */
    public DiscoverSendActivity() {
        presenter = new DiscoverPresenter(this);
    }

    /**
     * The extra key must match the "ext_info" key that initViews reads.
     */
    public static void start(Context context, DiscoverInfo discoverInfo) {
        Intent intent = new Intent(context, DiscoverSendActivity.class);
        intent.putExtra("ext_info", discoverInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (ThemeUtils.isNightMode()) { // 夜间模式
            setStatusBarColorRes(R.color.theme_color_night_status);
        } else {
            setStatusBarColorRes(R.color.login_status_color);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_send_discover);

        if (getIntent().hasExtra("ext_info")) {
            discoverInfo = getIntent().getParcelableExtra("ext_info");
        }

        // finish() does not stop execution, so later setup has to cope with a null discoverInfo,
        // as initListeners does with its early return.
        if (discoverInfo == null) {
            finish();
        }
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.titlebar);
        backButton = findViewById(R.id.gallery_title_back);
        sendButton = findViewById(R.id.gallery_title_send);
        titleText = findViewById(R.id.gallery_title_title);
        wordCountText = findViewById(R.id.m_edit_num);
        contentEdit = findViewById(R.id.edit_input);
        iconView = findViewById(R.id.icon_group);
        picView = findViewById(R.id.pic_img);
        groupNameText = findViewById(R.id.txt_groupname);
        memberCountText = findViewById(R.id.group_member);
        groupLayout = findViewById(R.id.group_layout);
        playIconView = findViewById(R.id.play_icon);
        playBgView = findViewById(R.id.play_bg);

        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        /**
         * 限制输入
         */
        contentEdit.addTextChangedListener(new TextWatcher() {
            // The watcher keeps the text and caret position from before each edit so that an edit
            // over the limit can be rolled back to them.
            CharSequence before = "";
            int selectionStart;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                before = String.valueOf(s);
                selectionStart = contentEdit.getSelectionStart();
                FriendiumLog.warn("beforeTextChangedTest before = " + before);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, if the measured length reaches 141 against a limit of 140, the edit
                // is undone and the counter keeps its previous value; at 140 or less the counter
                // shows "len/140".
                int len = EmojiUtils.getGbkLength(s.toString());
                if (len > maxLength) {
                    // The watcher is detached while the old text is written back so that the
                    // rollback does not trigger this same watcher again.
                    contentEdit.removeTextChangedListener(this);
                    EmojiUtils.setEmojiText(before, contentEdit);

                    // Puts the caret back where it was before the rejected edit.
                    contentEdit.setSelection(selectionStart);

                    contentEdit.addTextChangedListener(this);

                    FriendiumLog.warn("beforeTextChangedTest 大于 before = " + before);
                } else {
                    wordCountText.setText(len + "/" + maxLength);
                }
            }
        });
        applyTheme();
    }

    @Override
    protected void initListeners() {
        if (discoverInfo == null) {
            return;
        }
        // The dialog is created only here, and the send click and onSendResult both use it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTipText(getString(R.string.doing_please_wait));
        // Focus is requested 100 ms later, and not at all if the activity has started finishing in
        // the meantime.
        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    contentEdit.requestFocus();
                }
            }
        }, 100);

        if (ThemeUtils.isNightMode()) { // 夜间模式
            FrescoUtils.loadUrlWithPlaceholder(discoverInfo.msgUrl, R.drawable.bg_loadfailed_rect_night, picView);
            FrescoUtils.loadUrlWithPlaceholder(discoverInfo.groupIcon, R.drawable.bg_loadfailed_radius_night, iconView);
        } else {
            FrescoUtils.loadUrlWithPlaceholder(discoverInfo.msgUrl, R.drawable.bg_loadfailed_rect, picView);
            FrescoUtils.loadUrlWithPlaceholder(discoverInfo.groupIcon, R.drawable.bg_loadfailed_radius, iconView);
        }

        StickerTextHelper.setStickerText(groupNameText, discoverInfo.groupName);
        memberCountText.setText(String.format(getResources().getString(R.string.how_many_members_have_joined_gp_chat),
                discoverInfo.groupMems));

        // Type 1 hides the play overlay, and every other type shows it.
        if (discoverInfo.msgType == 1) {
            playBgView.setVisibility(View.GONE);
            playIconView.setVisibility(View.GONE);
        } else {
            playBgView.setVisibility(View.VISIBLE);
            playIconView.setVisibility(View.VISIBLE);
        }

        ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();

        // For type 1, the preview is sized by computeSizes from the aspect ratio; for example,
        // 400x200 gives a ratio of 2.0. If either dimension is zero or negative, the ratio stays 0
        // and the layout params are left unchanged.
        if (discoverInfo.msgType == 1) {
            float whRatio = 0;
            if (discoverInfo.width > 0 && discoverInfo.height > 0) {
                whRatio = (discoverInfo.width * 1.0f) / discoverInfo.height;
            }
            if (whRatio > 0) {
                int[] wh = MessageBubbleBinder.computeSizes(discoverInfo.width, discoverInfo.height, whRatio);
                int width = wh[0];
                int height = wh[1];
                layoutParams.width = width;
                layoutParams.height = height;
                picView.setLayoutParams(layoutParams);
            }
        } else {
            // For other types, zero, landscape or square dimensions get avatarWidth by
            // avatarHeight; a portrait item, such as 300x600, gets the two values swapped.
            if (discoverInfo.width == 0 || discoverInfo.height == 0 || discoverInfo.height <= discoverInfo.width) {

                layoutParams.width = AppEnv.avatarWidth;
                layoutParams.height = AppEnv.avatarHeight;
            } else {
                layoutParams.width = AppEnv.avatarHeight;
                layoutParams.height = AppEnv.avatarWidth;
            }
            picView.setLayoutParams(layoutParams);
        }

        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewImageActivity.startWithDiscover(DiscoverSendActivity.this, picView, discoverInfo);
            }
        });


    }

    /**
     * The night branch recolors the root, text and group layout; the day branch only restyles the
     * title bar, so the other views keep their layout colors.
     */
    public void applyTheme() {
        if (ThemeUtils.isNightMode()) { // 夜间模式
            findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            contentEdit.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            contentEdit.setHintTextColor(getResources().getColor(R.color.white_30_transparent));
            groupNameText.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
            memberCountText.setTextColor(getResources().getColor(R.color.theme_color_night_sub));
            titleBar.setBackgroundColor(getResources().getColor(R.color.theme_color_night));
            backButton.setImageResource(R.drawable.action_back_light);
            titleText.setTextColor(getResources().getColor(R.color.white));
            sendButton.setImageResource(R.drawable.action_gallery_ok_white_svg);
            groupLayout.setBackgroundResource(R.drawable.bg_gray_night_corner8);
            wordCountText.setTextColor(getResources().getColor(R.color.white_30_transparent));
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.group_setting_bg));
            backButton.setImageResource(R.drawable.action_back_grey_svg);
            titleText.setTextColor(getResources().getColor(R.color.black));
            sendButton.setImageResource(R.drawable.action_gallery_ok_blue_svg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The dialog is shown before the request and is dismissed in onSendResult whether the
            // send succeeds or fails. The comment text is sent as typed and may be empty.
            case R.id.gallery_title_send:
                // 发送
                loadingDialog.show();
                presenter.sendMessage(discoverInfo.msgType, discoverInfo.groupId, contentEdit.getText().toString(),
                        discoverInfo.userId, discoverInfo.timestamp, discoverInfo);
                break;
            case R.id.gallery_title_back:
                // 返回
                finish();
                break;
        }
    }

    @Override
    public void onSendResult(boolean result) {
        if (result) {
            KeyboardUtils.hideEditTextKeyboard(this, contentEdit);
            ToastUtils.showShortToast(R.string.share_send_success);
            finish();
        } else {
            ToastUtils.showShortToast(R.string.send_failed);
        }
        loadingDialog.dismiss();
    }

    @Override
    public void onDiscoverListLoaded(boolean result, List<DiscoverInfo> discoverInfos, int offset, int count, boolean isLoadingMore) {

    }

    @Override
    public void onMemberIdsLoaded(boolean memberIds, List<Long> id) {

    }

    @Override
    public void onFlagChanged(boolean newGroupTag, boolean newGroupPrompt) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is disposed after the base class teardown.
        presenter.dispose();
    }
}
