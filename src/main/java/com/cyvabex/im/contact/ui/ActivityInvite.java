/*
 * Shows a phone-book contact's name, avatar and formatted number taken from intent extras and
 * offers to invite them by SMS. initData finds the views, sets the title and applies theme colors;
 * initListeners then reads the extras and fills those views, so it relies on initData having run
 * first. One onClick handles all three clickable views by id. The invite button always sends the
 * SMS, while tapping the content area opens the system contact entry when a raw contact id is
 * present and falls back to the SMS otherwise.
 */
package com.cyvabex.im.contact.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

public class ActivityInvite extends BaseActivity implements View.OnClickListener {
    private FTitleBar titleBar;
    private MLDraweeView avatarView;
    private TextView nameText, phoneText, inviteButton;
    private View contentLayout;
    private View rootLayout;
    private TextView bottomText;

    private String firstName;
    private String lastName;
    private String region;
    private String phoneNumber;
    /**
     * String form of a raw contact id; it is parsed to a long only when the content area is
     * tapped.
     */
    private String rawId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_invite);
    }

    @Override
    protected void initListeners() {
        firstName = getIntent().getStringExtra("first_name");
        lastName = getIntent().getStringExtra("last_name");
        region = getIntent().getStringExtra("region");
        phoneNumber = getIntent().getStringExtra("number");
        rawId = getIntent().getStringExtra("rawid");

        // The avatar is loaded from the names' joined pinyin string, with sizes converted from dp
        // and white on picker grey as its colors.
        FrescoUtils.loadImageWithSize(AppUtils.getPinyinJoined(firstName, lastName),
                DisplayUtils.dpToPxDefault(50.0F),
                DisplayUtils.dpToPxDefault(17.0F),
                avatarView,
                getResources().getColor(R.color.white),
                getResources().getColor(R.color.picker_grey));

        nameText.setText(AppUtils.joinNamesOrEmpty(firstName, lastName));
        // The raw region and number are passed to formatPhoneNumber, and the same formatted value
        // is used for the SMS.
        phoneText.setText(AppUtils.formatPhoneNumber(region, phoneNumber));
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.act_invite_title);
        avatarView = findViewById(R.id.user_icon);
        nameText = findViewById(R.id.user_name);
        phoneText = findViewById(R.id.phone_text);
        inviteButton = findViewById(R.id.invite_btn);
        contentLayout = findViewById(R.id.content_layout);
        rootLayout = findViewById(R.id.act_invite_root);
        bottomText = findViewById(R.id.bottom_text);


        // The activity is the single listener for back, content area and invite button; onClick
        // tells them apart by view id.
        titleBar.setBackBtnListener(this);
        contentLayout.setOnClickListener(this);
        inviteButton.setOnClickListener(this);

        titleBar.setTitle(R.string.invite_friends);

        applyViewBackground(rootLayout);

        // Only the night theme overrides colors here; otherwise the layout's own colors stay.
        if (ThemeUtils.isNightMode()) {
            nameText.setTextColor(Color.WHITE);
            phoneText.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
            bottomText.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.content_layout:
                FriendiumLog.error("【ActivityInvite】   mRawId = " + rawId);
                // Without a raw id there is no contact entry to open, so the tap behaves like the
                // invite button.
                if (TextUtils.isEmpty(rawId)) {
                    AppUtils.sendInviteSms(this,
                            AppUtils.formatPhoneNumber(region, phoneNumber));
                } else {
                    try {
                        long id = Long.valueOf(rawId);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = ContentUris.withAppendedId(
                                ContactsContract.RawContacts.CONTENT_URI, id);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        FriendiumLog.error("【ActivityInvite】   Exception = " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.invite_btn:
                AppUtils.sendInviteSms(this,
                        AppUtils.formatPhoneNumber(region, phoneNumber));
                break;
        }
    }

}
