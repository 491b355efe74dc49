/*
 * Shows a shared contact, received as the Parcelable "extra_msg" (either an `ExtContactCard` or an
 * `ExtUserCardMsg`), with its name, phone and avatar. `initViews` decides which type it is and
 * finishes when it is neither. `initData` binds views and builds a `ContactListener`.
 * `initListeners` fills the name, phone and avatar. The invite button sends an SMS to the card's
 * raw phone number. The add button opens an action sheet whose listener launches the system
 * contacts editor, prefilled from the phone text as displayed.
 */
package com.cyvabex.im.chat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.im.R;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.holder.MessageBubbleBinder;
import com.cyvabex.im.chat.extra.ExtContactCard;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.sticker.StickerTextHelper;

/**
 * 通讯录朋友信息
 */

public class InviteContactActivity extends BaseActivity implements View.OnClickListener {

    // datas
    private ExtContactCard contactCard;
    /**
     * After `initViews`, at most one of `contactCard` and `userCardMsg` is non-null, chosen by
     * `instanceof`. A Parcelable of any other type leaves both null.
     */
    private ExtUserCardMsg userCardMsg;

    // views
    private FTitleBar titleBar;
    private View contentLayout;
    private TextView nameText;
    private TextView phoneText;
    private MLDraweeView avatarView;
    private TextView addButton;
    private TextView inviteButton;

    /**
     * Built in `initData` and handed to the action sheet that `add_btn` opens.
     */
    private DialogHelper.ContactListener contactListener;

    public static void launch(Context context, Parcelable msg) {
        Intent intent = new Intent(context, InviteContactActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("extra_msg", msg);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.invite_contact_activity);

        // Intent
        Intent intent = getIntent();
        if (intent.hasExtra("extra_msg")) {
            Parcelable data = intent.getParcelableExtra("extra_msg");
            if (data != null) {
                if (data instanceof ExtUserCardMsg) {
                    userCardMsg = (ExtUserCardMsg) data;
                } else if (data instanceof ExtContactCard) {
                    contactCard = (ExtContactCard) data;
                }
            }
        }
        // Reached when the extra is missing, null or of another type.
        if (contactCard == null && userCardMsg == null) {
            finish();
        }
    }

    @Override
    protected void initData() {
        titleBar = (FTitleBar) findViewById(R.id.title_bar);
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        addButton = (TextView) findViewById(R.id.add_btn);
        inviteButton = (TextView) findViewById(R.id.invite_btn);
        inviteButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.user_name);
        phoneText = (TextView) findViewById(R.id.phone_text);
        avatarView = (MLDraweeView) findViewById(R.id.user_icon);
        contentLayout = findViewById(R.id.content_layout);
        contentLayout.setOnClickListener(this);
        contactListener = new DialogHelper.ContactListener() {
            @Override
            public void onCreateNew() {
                // Both sheet callbacks return early when no card was parsed, so the fields below
                // can be dereferenced.
                if (contactCard == null && userCardMsg == null) {
                    return;
                }
                // If `PermissionHelper` reports permission 7 missing, dialog 5 is shown, and
                // `requestPermission` runs only when `onConfirm` gets `itemSelected` false. The
                // insert intent below is started in either case.
                if (!PermissionHelper.hasPermission((Context) InviteContactActivity.this, 7)) {
                    PermissionHelper.showPermissionDialog(InviteContactActivity.this,
                            5, new PermissionHelper.PermissionCallback() {
                                @Override
                                protected void onConfirm(boolean itemSelected) {
                                    if (!itemSelected) {
                                        PermissionHelper.requestPermission(InviteContactActivity.this, 7);
                                    }
                                }

                                @Override
                                protected void onCancel() {

                                }
                            });
                }
                // `setType` replaces any earlier type, so only `RawContacts.CONTENT_TYPE` is sent
                // with `ACTION_INSERT`, which opens the editor for a brand-new contact.
                Intent intent = new Intent(Intent.ACTION_INSERT);
                intent.setType("vnd.android.cursor.dir/person");
                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

                if (contactCard != null) {
                    // The name comes from the card's first and last names. The phone comes from
                    // `phoneText`, so it is the displayed form; for a user card that can be
                    // "regionCode phone", for example "+1 5550100".
                    intent.putExtra(ContactsContract.Intents.Insert.NAME,
                            AppUtils.joinNamesOrEmpty(contactCard.firstName, contactCard.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME,
                            AppUtils.joinNamesOrEmpty(userCardMsg.firstName, userCardMsg.lastName));
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                }
                // Marks the prefilled number as a mobile number in the new or edited contact.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

                // A device with no app handling the intent throws `ActivityNotFoundException`,
                // which is caught and only logged.
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onAddExisting() {
                if (contactCard == null && userCardMsg == null) {
                    return;
                }
                if (!PermissionHelper.hasPermission((Context) InviteContactActivity.this, 7)) {
                    PermissionHelper.showPermissionDialog(InviteContactActivity.this,
                            5, new PermissionHelper.PermissionCallback() {
                                @Override
                                protected void onConfirm(boolean itemSelected) {
                                    if (!itemSelected) {
                                        PermissionHelper.requestPermission(InviteContactActivity.this, 7);
                                    }
                                }

                                @Override
                                protected void onCancel() {

                                }
                            });
                }
                // `ACTION_INSERT_OR_EDIT` with `Contacts.CONTENT_ITEM_TYPE` lets the user pick an
                // existing contact or create one. Only the phone is passed here, not the name.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                if (contactCard != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                } else
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString());
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void initListeners() {
        if (contactCard != null) {
            // `wrapBidi` plus the LTR text direction keep the digits and any leading "+" in
            // left-to-right order under RTL locales.
            phoneText.setText(BidiUtils.wrapBidi(contactCard.getFirstPhone(), 0));
            phoneText.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Name fallback: the joined first and last names (nulls become ""), then
            // `contactCard.name`, then empty.
            String nickName = AppUtils.joinNames(contactCard.firstName == null ? "" : contactCard.firstName,
                    contactCard.lastName == null ? "" : contactCard.lastName);
            if (nickName.length() == 0) {
                nickName = (contactCard.name == null ? "" : contactCard.name);
            }
            // An empty name leaves the name text blank and loads the avatar from "#". Otherwise
            // the avatar is built from `getContactCardName`, with the same sizes and the white and
            // grey colours.
            if (nickName.length() == 0) {
                nameText.setText("");
                FrescoUtils.loadImageWithSize("#", DisplayUtils.dpToPxDefault(50.0F), DisplayUtils.dpToPxDefault(17.0F), avatarView, Color.parseColor("#ffffff"), Color.parseColor("#c6c6c6"));
            } else {
                nameText.setText(nickName);
                FrescoUtils.loadImageWithSize(MessageBubbleBinder.getContactCardName(contactCard), DisplayUtils.dpToPxDefault(50.0F), DisplayUtils.dpToPxDefault(17.0F), avatarView, Color.parseColor("#ffffff"), Color.parseColor("#c6c6c6"));
            }
        } else if (userCardMsg != null) {
            // The region code is prepended with a space only when both fields are non-empty and
            // the phone does not already start with it. For example, "+1" and "5550100" give "+1
            // 5550100", while "+15550100" is shown unchanged through `wrapBidi`.
            if (!TextUtils.isEmpty(userCardMsg.regionCode) && !TextUtils.isEmpty(userCardMsg.phone) && !userCardMsg.phone.startsWith(userCardMsg.regionCode)) {
                phoneText.setText(userCardMsg.regionCode + " " + userCardMsg.phone);
            } else {
                phoneText.setText(BidiUtils.wrapBidi(userCardMsg.phone, 0));
            }
            phoneText.setTextDirection(View.TEXT_DIRECTION_LTR);
            // Same fallback idea as the contact card: joined first and last names, else `name`,
            // with null turned into "".
            String name= AppUtils.joinNames(userCardMsg.firstName, userCardMsg.lastName);
            if(TextUtils.isEmpty(name)){
                name = StringUtils.emptyIfNull(userCardMsg.name);
            }
            StickerTextHelper.setStickerText(nameText, name);
            // With no icon URL, a generated avatar is built from `getUserCardName`, or from "#"
            // when that is empty. Otherwise the icon URL, after `addImageSuffix`, loads with the
            // default user avatar as its placeholder.
            if (TextUtils.isEmpty(userCardMsg.icon)) {
                String displayName = MessageBubbleBinder.getUserCardName(userCardMsg);
                FrescoUtils.loadImageSized(TextUtils.isEmpty(displayName) ? "#" : displayName, DisplayUtils.dpToPxDefault(50.0F), DisplayUtils.dpToPxDefault(17.0F), avatarView);
            } else {
                FrescoUtils.loadUrlWithPlaceholder(AppUtils.addImageSuffix(userCardMsg.icon, 0), R.drawable.all_avatar_user_default, avatarView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_btn: {
                // to invite
                String phone = null;
                // The SMS uses the raw number (the first phone of a contact card, or
                // `userCardMsg.phone`), not the formatted `phoneText`. No SMS is sent when the
                // number is null.
                if (contactCard != null) {
                    phone = contactCard.getFirstPhone();
                } else if (userCardMsg != null) {
                    phone = userCardMsg.phone;
                }
                if (phone != null) {
                    AppUtils.sendInviteSms(this, phone);
                }
                break;
            }
            case R.id.add_btn: {
                // to add
                DialogHelper.showAddContactSheet(this, contactListener);
                break;
            }
        }
    }
}
