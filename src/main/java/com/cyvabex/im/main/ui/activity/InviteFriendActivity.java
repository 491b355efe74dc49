/*
 * Shows a list of invite options and turns each tap into an invite action. A tap can open a routed
 * page for phone-number invites, send the invite text to a specific app by package name, copy it
 * to the clipboard, or open the system share chooser. initData finds the option rows and gives
 * each a title, icon, theme and padding, then registers this activity as their click listener.
 * initListeners loads the invite text and creates the Facebook callback manager. onClick reads
 * that text and onActivityResult forwards results to the callback manager, so both rely on
 * initListeners having run first.
 */
package com.cyvabex.im.main.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.facebook.CallbackManager;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FImagePreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.share.ShareIntents;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.UnicodeDetector;

/**
 * 好友邀请页面Activity
 */

public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {
    private FTitleBar titleBar; // 标题栏
    private FImagePreference numberOption; // 手机号
    private FImagePreference facebookOption; // Facebook
    private FImagePreference whatsappOption; // WhatsApp
    private FImagePreference messengerOption; // Messenger
    private FImagePreference instagramOption; // Instagram
    private FImagePreference linkOption; // 复制链接
    private FImagePreference moreOption; // 更多分享
    private View rootView; // 根布局
    /**
     * Created in initListeners; onActivityResult forwards every result to it, so it must exist
     * before any result arrives.
     */
    private CallbackManager callbackManager; // facebook回调

    /**
     * Starts empty and is replaced by the localized invite message in initListeners; every share,
     * copy and chooser action sends whatever this holds at click time.
     */
    private String inviteText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_invite_friend);
    }

    @Override
    protected void initData() {
        // Each option row is looked up in the layout and cast to FImagePreference, so these layout
        // ids must point at views of that type.
        rootView = findViewById(R.id.invite_root);
        titleBar = (FTitleBar) findViewById(R.id.invite_title);
        numberOption = (FImagePreference) findViewById(R.id.invite_number);
        facebookOption = (FImagePreference) findViewById(R.id.invite_facebook);
        whatsappOption = (FImagePreference) findViewById(R.id.invite_whatsapp);
        messengerOption = (FImagePreference) findViewById(R.id.invite_messenger);
        instagramOption = (FImagePreference) findViewById(R.id.invite_instagram);
        linkOption = (FImagePreference) findViewById(R.id.invite_link);
        moreOption = (FImagePreference) findViewById(R.id.invite_more);

        titleBar.setTitle(R.string.invite_friends_title);
        numberOption.setTitle(R.string.invite_by_mobile_num);
        facebookOption.setTitle(R.string.invite_by_facebook);
        whatsappOption.setTitle(R.string.invite_by_whatsapp);
        messengerOption.setTitle(R.string.invite_by_messenger);
        instagramOption.setTitle(R.string.invite_by_instagram);
        linkOption.setTitle(R.string.copy_invitation_link);
        moreOption.setTitle(R.string.app_center_more);

        numberOption.setIcon(R.drawable.contact_invite_by_phone_svg);
        facebookOption.setIcon(R.drawable.contact_invite_by_facebook);
        whatsappOption.setIcon(R.drawable.contact_invite_by_whatsapp);
        messengerOption.setIcon(R.drawable.contact_invite_by_messenger);
        instagramOption.setIcon(R.drawable.contact_invite_by_instagram);
        linkOption.setIcon(R.drawable.contact_invite_by_link_svg);
        moreOption.setIcon(R.drawable.contact_invite_by_more_svg);

        numberOption.applyTheme(false);
        facebookOption.applyTheme(false);
        whatsappOption.applyTheme(false);
        messengerOption.applyTheme(false);
        instagramOption.applyTheme(false);
        linkOption.applyTheme(false);
        moreOption.applyTheme(false);

        applyViewBackground(rootView);

        // Converted once from 16dp to pixels and shared by all seven rows, so the icon spacing
        // matches across rows on any screen density.
        final int iconPadding = DisplayUtils.dpToPxDefault(16.0F);
        numberOption.setIconPadding(iconPadding);
        facebookOption.setIconPadding(iconPadding);
        messengerOption.setIconPadding(iconPadding);
        linkOption.setIconPadding(iconPadding);
        moreOption.setIconPadding(iconPadding);
        whatsappOption.setIconPadding(iconPadding);
        instagramOption.setIconPadding(iconPadding);

        // The back button and the option rows share this activity as their listener; onClick tells
        // them apart by the clicked view's id.
        titleBar.setBackBtnListener(this);

        numberOption.setClickListener(this);
        facebookOption.setClickListener(this);
        whatsappOption.setOnClickListener(this);
        messengerOption.setClickListener(this);
        instagramOption.setOnClickListener(this);
        linkOption.setClickListener(this);
        moreOption.setClickListener(this);
    }

    @Override
    protected void initListeners() {
        // Resources are read here because the activity has no usable context while its fields are
        // being initialized.
        inviteText = getString(R.string.invite_other_message_yplay);
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; any id not listed falls to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.invite_number:
                // Phone-number invites are handled by another page reached through ARouter by
                // path, with no extras passed.
                ARouter.getInstance().build("/cyvabex_frienduim/invite_friends") // 手机号
                        .navigation();
                break;
            case R.id.invite_facebook:
                // Each app-specific option passes the invite text and a fixed package name to
                // ShareIntents.shareText, which aims the share at that app.
                ShareIntents.shareText(this, inviteText, "com.facebook.katana");
                break;
            case R.id.invite_whatsapp:
                ShareIntents.shareText(this, inviteText, "com.whatsapp");
                break;
            case R.id.invite_messenger:
                ShareIntents.shareText(this, inviteText, "com.facebook.orca");
                break;
            case R.id.invite_instagram:
                ShareIntents.shareText(this, inviteText, "com.instagram.android");
                break;
            case R.id.invite_link:
                // Copies the current invite text, then confirms with a short toast.
                AppUtils.copyToClipboard(inviteText, false);
                ToastUtils.showShortToast(R.string.copied_to_clipboard);
                break;
            case R.id.invite_more:
                // A plain-text ACTION_SEND intent lets any installed app that accepts text receive
                // the invite through the system chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
                // The unicode_share_with title is used only when UnicodeDetector.isUnicode() and
                // LocaleUtils.isBurmese() are both true; otherwise share_with is used. Example: a
                // Burmese locale with isUnicode() false gives share_with.
                String share = UnicodeDetector.isUnicode() && LocaleUtils.isBurmese() ?
                        AppEnv.getAppContext().getString(R.string.unicode_share_with) :
                        AppEnv.getAppContext().getString(R.string.share_with);
                startActivity(Intent.createChooser(shareIntent, share));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The superclass handles the result first, then it goes to the Facebook callback manager
        // so a Facebook SDK flow started from this screen can complete.
        super.onActivityResult(requestCode, resultCode, data);
        FriendiumLog.verbose("$TAG [onActivityResult] requestCode:$requestCode resultCode:$resultCode");
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
