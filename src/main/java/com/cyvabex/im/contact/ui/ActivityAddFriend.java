/*
 * Runs a screen for saving a phone contact with first and last name and adding that number as a
 * friend. The number arrives in one of three ways, picked in loadInitialData: from a chat user
 * card, from region and number extras, or typed by the user with the country guessed from the
 * account region. Text watchers on the country code and phone fields share regionCode and
 * countryPicked with the country picker result, keep the country label in step, reformat the
 * number and warn about self or existing friends. submit validates the fields and hands off to
 * addFriend, whose pooled task writes local contacts, calls the server when needed, then opens a
 * follow-up screen, requests a contact sync and finishes.
 */
package com.cyvabex.im.contact.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.StringUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.extra.ExtUserCardMsg;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.contact.ContactManager;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.CountryCodes;
import com.cyvabex.im.contact.RawContactManager;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.model.ContactBuddy;
import com.cyvabex.im.contact.model.ContactDetail;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.library.phonenumbers.PhoneNumberFormatter;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.fragments.CountryActivity;
import com.cyvabex.im.notification.ContactNotificationUtils;
import com.cyvabex.im.sticker.picker.emoji.EmojiUtils;
import com.cyvabex.im.proto.MixchatRelation;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers this activity under a router path, so it can be opened by that path as well as through
 * the two static starters below.
 */
@Route(path = "/cyvabex_frienduim/contact_add")
public class ActivityAddFriend extends BaseActivity {

    private FTitleBar titleBar;

    private TextInputLayout countryCodeLayout;        // 国家区号控件
    private EditText countryCodeEdit;                    // 国家区号编辑框
    private TextView countryText;                        // 国家名称文本
    private TextView countryNameText;
    /**
     * Filled once in initData; the background lookup in loadInitialData loops over it, so that
     * lookup has to start after initData has run.
     */
    List<CountryInfo> countryList;               // 国家区号列表

    private TextInputLayout numberLayout;             // 手机号控件
    private EditText phoneEdit;                          // 手机号编辑框

    /**
     * Swapped between a day and a night drawable in applyTheme.
     */
    private ImageView numberPrefixIcon;

    private TextInputLayout firstNameLayout;          // 名控件
    private EditText firstNameEdit;                      // 名编辑框

    private TextInputLayout lastNameLayout;           // 姓控件
    private EditText lastNameEdit;                       // 姓编辑框

    //分享名片相关控件
    private View shareLayout;
    private View shareLine;
    /**
     * Checked by default; when it is still checked after a successful add and the screen was
     * opened with a positive uin, the user's own card is sent to that uin.
     */
    private FPreference sharePref;

    //号码区域
    private View numTextLayout;
    /**
     * When the number comes from outside (card or extras), loadInitialData hides the edit layout
     * and shows the read-only text layout in its place.
     */
    private View numEditLayout;
    private TextView numMobileLabel;
    private TextView numMobileText;

    /**
     * ISO region handed to the number formatter; both watchers clear it on every edit and refill
     * it when a country resolves, and the picker result and the initial lookup also set it.
     */
    private String regionCode;
    //将要保存的信息
    private String countryCode;            // 国家手机区号
    private String phoneNumber;            // 手机号码
    private String firstName;              // 名
    private String lastName;               // 姓

    /**
     * Non-null selects card mode in loadInitialData.
     */
    private ExtUserCardMsg userCardMsg;      //聊天名片信息
    /**
     * -1 when the extra is missing; a positive value is compared with the own uuid to spot self,
     * and is the target of the shared card.
     */
    private long uin;                        //发送个人名片要用到的

    private String region;                   //外部传进来的国家码
    /**
     * Used only when there is no card; both must be non-empty to select number mode.
     */
    private String number;                   //外部传进来的手机号

    /**
     * Holds the permission dialogs shown by submit and by a failed add; onResume and onDestroy
     * dismiss it, so it is gone after returning from settings and never outlives the activity.
     */
    private Dialog progressDialog;

    /**
     * Set true right after a country picker result; phoneNumberWatcher then matches only by prefix
     * and leaves the label alone on a miss, and any country-code edit that reaches
     * countryCodeWatcher sets it back to false.
     */
    boolean countryPicked = false;

    /**
     * Sends the own user card after a successful add; disposed in onDestroy. The override only
     * forwards to super.
     */
    private ChatMessageLoader cardSenderLoader = new ChatMessageLoader(new DefaultMessageListener() {

        @Override
        public void onMessageSent(long cid, boolean cross, int scene, long uin) {
            super.onMessageSent(cid, cross, scene, uin);
        }
    });



    /**
     * Opens the screen in card mode; the card travels as a Parcelable extra under the key read
     * back in initListeners.
     */
    public static void startWithCard(Context context, ExtUserCardMsg userCardMsg) {
        Intent intent = new Intent(context, ActivityAddFriend.class);
        intent.putExtra("extra_user_card", userCardMsg);
        context.startActivity(intent);
    }

    /**
     * Opens the screen in number mode; the three keys must match those read in initListeners, and
     * uin is later used both for the self check and as the card target.
     */
    public static void startWithNumber(Context context, long uin, String region, String number) {
        Intent intent = new Intent(context, ActivityAddFriend.class);
        intent.putExtra("extra_uin", uin);
        intent.putExtra("extra_region", region);
        intent.putExtra("extra_number", number);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-run on every resume so a theme change made while away shows up; the leftover
        // permission dialog is dismissed because the user may be returning from system settings.
        applyTheme();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_add_friend);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks permission 16 again after any result and only shows a toast if it is still
        // missing; nothing is submitted here, so the user has to tap OK again.
        if (!PermissionHelper.hasPermission(ActivityAddFriend.this, 16)) {
            ToastUtils.showShortToast(R.string.group_member_no_permission);
        }

    }

    /**
     * Looks up views and wires listeners. Watchers are attached at the end, so every setText that
     * happens later, including those in loadInitialData and the picker result, runs them unless
     * they are removed first.
     */
    @Override
    protected void initData() {
        titleBar = findViewById(R.id.add_friend_title);
        countryText = findViewById(R.id.add_friend_country);      //国家
        countryNameText = findViewById(R.id.add_friend_country_name);
        countryCodeEdit = findViewById(R.id.add_friend_numpre);        //手机号前缀
        phoneEdit = findViewById(R.id.add_friend_num);                //手机号
        firstNameEdit = findViewById(R.id.add_friend_firtname_edit);      //名
        lastNameEdit = findViewById(R.id.add_friend_lastname_edit);        //姓


        firstNameLayout = findViewById(R.id.first_layout);
        lastNameLayout = findViewById(R.id.last_layout);
        numberLayout = findViewById(R.id.number_layout);

        // The number field's messages (self, already a friend, missing number) all use this grey
        // error style.
        numberLayout.setErrorTextAppearance(R.style.TextErrorGreyAppearance);
        countryCodeLayout = findViewById(R.id.numpre_layout);
        numberPrefixIcon = findViewById(R.id.number_pre_add);

        shareLayout = findViewById(R.id.share_layout);
        shareLine = findViewById(R.id.share_line);
        sharePref = findViewById(R.id.share_pre);

        numTextLayout = findViewById(R.id.num_text_layout);
        numEditLayout = findViewById(R.id.num_edit_layout);
        numMobileLabel = findViewById(R.id.num_mobile_txt);
        numMobileText = findViewById(R.id.num_mobile_num);

        sharePref.setTitle(R.string.share_my_contact);
        sharePref.setCheckBoxVisiable(View.VISIBLE);
        sharePref.setChecked(true);
        sharePref.setLineVisiable(View.GONE);
        // Left empty; handleResult reads the state directly through isChecked.
        sharePref.setCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });

        // With the Burmese locale and myanmarMode of 1 or more, the four input layouts get the
        // Zawgyi typeface; showErrorFonts does the same for their error views.
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            firstNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            lastNameLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            numberLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
            countryCodeLayout.setTypeface(FriendiumApplication.getZawgyiTypeface());
        }

        titleBar.setTitle(R.string.add_friend);
        titleBar.onResume();
        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        // The OK button starts disabled; only updateRightButton, driven by the first-name watcher,
        // turns it on.
        titleBar.setRightBtn(R.drawable.action_button_ok_disable);
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnEnable(false);
        titleBar.setRightBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Without permission 16 the click only shows the permission dialog and returns;
                // confirming without going to settings requests the permission, and the user must
                // tap OK again once it is granted. submit repeats the check on its own.
                if (!PermissionHelper.hasPermission(ActivityAddFriend.this, 16)) {
                    PermissionHelper.showPermissionDialog(ActivityAddFriend.this, PermissionHelper.getPermissionDialogType(16), new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean setting) {
                            if (!setting) {
                                PermissionHelper.requestPermission(ActivityAddFriend.this, 16);
                            }
                        }

                        @Override
                        protected void onCancel() {
                        }
                    });
                    return;
                }
                submit();
            }
        });

        countryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent countryPage = new Intent(ActivityAddFriend.this, CountryActivity.class);
                // Request code 1101; onActivityResult accepts the picker's answer by checking for
                // a result code of 1101.
                startActivityForResult(countryPage, 1101);
            }
        });

        // Loaded before the watchers are attached and before loadInitialData starts its background
        // lookup over this list.
        countryList = CountryCodes.getAllCountries();
        countryCodeEdit.addTextChangedListener(countryCodeWatcher);
        phoneEdit.addTextChangedListener(phoneNumberWatcher);
        if (BidiUtils.isRtlLayout(this)) {
            countryText.setTextDirection(View.TEXT_DIRECTION_RTL);                  //右向左
        }

        firstNameEdit.addTextChangedListener(firstNameWatcher);
        lastNameEdit.addTextChangedListener(lastNameWatcher);
    }

    @Override
    protected void initListeners() {
        // The extras are read here rather than in initData, and loadInitialData then fills views
        // that initData must already have looked up.
        userCardMsg = getIntent().getParcelableExtra("extra_user_card");
        uin = getIntent().getLongExtra("extra_uin", -1L);
        region = getIntent().getStringExtra("extra_region");
        number = getIntent().getStringExtra("extra_number");

        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        // Disposes the card sender, drops any permission dialog, and pauses the title bar to match
        // the onResume call made on it in initData.
        if (cardSenderLoader != null)
            cardSenderLoader.dispose();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        titleBar.onPause();
        super.onDestroy();
    }

    /**
     * Chooses between three modes: card, region plus number, or manual entry with a guessed
     * country. In the first two, the values go into the hidden edit fields as well, because submit
     * reads the number from those fields.
     */
    private void loadInitialData() {

        if (userCardMsg != null) {
            numEditLayout.setVisibility(View.GONE);
            numTextLayout.setVisibility(View.VISIBLE);

            EmojiUtils.setEmojiText(userCardMsg.firstName, firstNameEdit);
            EmojiUtils.setEmojiText(userCardMsg.lastName, lastNameEdit);

            // A card with an empty region but a phone starting with "+" is split into region and
            // local number, and the first split is used; if splitting yields nothing, the raw
            // fields are used. A region such as "+95" set into the code field is turned into "95"
            // by countryCodeWatcher.afterTextChanged.
            if ((TextUtils.isEmpty(userCardMsg.regionCode) && !TextUtils.isEmpty(userCardMsg.phone) && userCardMsg.phone.startsWith("+"))) {
                List<CountryCodes.RegionNumber> numbers = CountryCodes.splitRegionNumbers(userCardMsg.phone);
                if (!numbers.isEmpty()) {
                    numMobileText.setText(AppUtils.formatPhoneNumber(numbers.get(0).region, numbers.get(0).number));
                    countryCodeEdit.setText(numbers.get(0).region);
                    phoneEdit.setText(numbers.get(0).number);
                } else {
                    numMobileText.setText(AppUtils.formatPhoneNumber(userCardMsg.regionCode, userCardMsg.phone));
                    countryCodeEdit.setText(userCardMsg.regionCode);
                    phoneEdit.setText(userCardMsg.phone);
                }
            } else {
                numMobileText.setText(AppUtils.formatPhoneNumber(userCardMsg.regionCode, userCardMsg.phone));
                countryCodeEdit.setText(userCardMsg.regionCode);
                phoneEdit.setText(userCardMsg.phone);
            }
            // Moves the cursor to the end of the prefilled first name after 200 ms, once the text
            // is in place; a null first name on the card is skipped.
            firstNameEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (firstNameEdit != null && userCardMsg.firstName != null) {
                        firstNameEdit.setSelection(userCardMsg.firstName.length());
                    }
                }
            }, 200);


        } else if (!TextUtils.isEmpty(region) && !TextUtils.isEmpty(number)) {
            numEditLayout.setVisibility(View.GONE);
            numTextLayout.setVisibility(View.VISIBLE);


            numMobileText.setText(AppUtils.formatPhoneNumber(region, number));
            countryCodeEdit.setText(region);
            phoneEdit.setText(number);

            // Only this mode makes the share row visible here, which is what lets the user untick
            // sending the card to uin.
            shareLayout.setVisibility(View.VISIBLE);
        } else  {
            // 根据账号设置获取国家码
            AsyncExecutor.executeOnPool(0, new AsyncTask<Void, Integer, CountryInfo>() {
                private final static int STATUS_INITIALIZED = 0;
                private final static int STATUS_COUNTRY_FINISHED = 2;        // 获取国家码完成了

                private int status = STATUS_INITIALIZED;

                @Override
                protected CountryInfo doInBackground(Void... params) {
                    // Runs on a pool thread and only reads countryList and the account region,
                    // leaving all view updates to onPostExecute.
                    return findCountry(params);
                }

                protected CountryInfo findCountry(Void... params) {
                    // Set before the loop, so applyCountry always sees the finished status once
                    // doInBackground has run, whether or not a country matched.
                    status = STATUS_COUNTRY_FINISHED;
                    // The first country in list order whose "+" plus code starts the account
                    // region wins; for example, a region of "+95" matches code "95". A shorter
                    // code earlier in the list that is also a prefix would be taken first.
                    for (CountryInfo country : countryList) {
                        // 账号号码以该国家区号开头
                        if (AccountManager3.getInstance().getRegion() != null
                                && AccountManager3.getInstance().getRegion().startsWith("+" + country.code)) {
                            return country;
                        }
                    }

                    return null;
                }


                @Override
                protected void onPostExecute(CountryInfo country) {
                    applyCountry(country);
                }

                // Runs on the UI thread. Setting the code field fires countryCodeWatcher, which
                // sets the label and regionCode and clears countryPicked; the next two lines then
                // overwrite the label and regionCode again.
                protected void applyCountry(CountryInfo country) {
                    if (country != null) {
                        if (status == STATUS_COUNTRY_FINISHED) {
                            countryCodeEdit.setText(country.code);

                            EmojiUtils.setEmojiText(country.flag + " " + " " + country.name, countryText);
                            regionCode = country.iso;
                        }
                    }
                }



            }, new Void[0]);
        }
    }


    //--  最后提交信息执行加好友的过程  --//
    private void submit() {

        // Unlike the OK-button path, this dialog uses type 14, and cancelling it closes the
        // screen. It is kept in progressDialog so onResume and onDestroy can dismiss it.
        if (!PermissionHelper.hasPermission(ActivityAddFriend.this, 16)) {
            progressDialog = PermissionHelper.showPermissionDialog(ActivityAddFriend.this, 14, new PermissionHelper.PermissionCallback() {
                @Override
                protected void onConfirm(boolean setting) {
                    if (!setting) {
                        PermissionHelper.requestPermission(ActivityAddFriend.this, 16);
                    }
                }

                @Override
                protected void onCancel() {
                    finish();
                }
            });
            return;
        }

        // The code field holds digits only, because countryCodeWatcher strips plus signs and
        // spaces; the "+" is added back before the add.
        countryCode = countryCodeEdit.getText().toString();
        phoneNumber = phoneEdit.getText().toString();
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();

        // Checks run in a fixed order and stop at the first failure: empty country code (toast),
        // empty number, empty or whitespace-only first name, trimmed first name longer than 32 GBK
        // units, then a non-empty last name longer than 32.
        if (TextUtils.isEmpty(countryCode)) {
            ToastUtils.showShortToast(R.string.country_code_cannot_Null);
            return;
        }

        if (TextUtils.isEmpty(phoneNumber)) {
            numberLayout.setError(getString(R.string.register_verify_phone));
            showErrorFonts();
            return;
        }

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(firstName.trim())) {
            firstNameLayout.setError(getString(R.string.login_edit_info_toast));
            showErrorFonts();
            return;
        }

        if (EmojiUtils.getGbkLength(firstName.trim()) > 32) {
            firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
            showErrorFonts();
            return;
        }

        if (!TextUtils.isEmpty(lastName) && EmojiUtils.getGbkLength(lastName.trim()) > 32) {
            lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
            showErrorFonts();
            return;
        }
        // For example, a field value of "95" is sent as "+95".
        countryCode = "+" + countryCode;
        // The 0L only reaches the debug log, because the parameter hides the field; the task reads
        // the real value through ActivityAddFriend.this.uin.
        addFriend(0L, countryCode, phoneNumber, firstName, lastName);
    }

    /**
     * Runs a pooled task: it saves the number to the device contacts, works out whether the target
     * is self, already known or new, calls the server only for the last case, and hands a code
     * plus uid to handleResult on the UI thread.
     */
    private void addFriend(final long uin, String countryCode, final String phoneNumber, String firstName, String lastName) {
        FriendiumLog.debug("startAddFriendTask uin:" + uin + "   countryCode = " + countryCode + "---number:" + phoneNumber + "---first:" + firstName + "---last:" + lastName);
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Long, Integer>() {
            // handleResult mainly tests whether uid is positive; of these codes, it only checks
            // CODE_UN_REGISTER directly. CODE_INITIALIZED remains when no local case matched.
            private final static int CODE_INITIALIZED = 0;               //retcode  初始状态
            private final static int CODE_ADD_SUCCESS = 1;
            private final static int CODE_IN_CONTACT = 2;
            private final static int CODE_IS_ADD = 3;
            private final static int CODE_UN_REGISTER = 4;
            private final static int CODE_IS_ME = 5;
            private final static int CODE_NET_ERROR = 6;

            private LoadingDialog loadingDialog;
            // uid stays -1 until some source yields a user id; rawId stays empty when the friend
            // branch adds raw contacts from the cache; success turns false only on an exception.
            private long uid = -1;
            private String rawId = "";
            private boolean success = true;

            @Override
            protected Integer doInBackground(Void... params) {
                return addFriendInBackground(params);
            }


            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected Integer addFriendInBackground(Void... voids) {

                int retCode = CODE_INITIALIZED;
                try {
                    // The contact is found by the local number alone, while the user cache is
                    // found by both country code and number.
                    ContactBuddy contactBuddy = ContactManager.findContactByPhone(phoneNumber);
                    UserCache userCache = UserCacheManager.findByPhone(countryCode, phoneNumber);

                    //如果是普通好友，添加到系统联系人
                    if (userCache != null && userCache.isFriend()) {
                        List<UserCache> userCaches = new ArrayList<UserCache>();
                        userCaches.add(userCache);
                        RawContactManager.getInstance().addRawContacts(userCaches, true);
                    } else {
                        rawId = RawContactManager.getInstance().addRawContact(countryCode, CountryCodes.normalizeNumber(phoneNumber), firstName, lastName, true);
                    }


                    //判断是否是自己
                    if (contactBuddy != null && contactBuddy.getUuid() == AccountManager3.getInstance().getUuid()
                            || userCache != null && userCache.getUuid() == AccountManager3.getInstance().getUuid()
                            || (ActivityAddFriend.this.uin > 0 && ActivityAddFriend.this.uin == AccountManager3.getInstance().getUuid())) {
                        retCode = CODE_IS_ME;
                        uid = AccountManager3.getInstance().getUuid();
                        FriendiumLog.debug("startAddFriendTask CODE_IS_ME");

                    } else if ((contactBuddy != null && contactBuddy.getUuid() > 0)
                            || (userCache != null && userCache.isFriend())) {
                        //加入手机联系人
                        if (contactBuddy != null) {
                            contactBuddy.setAvatar(firstName);
                            contactBuddy.setRegion(lastName);
                            contactBuddy.setMute(false);
                            ContactManager.saveContact(contactBuddy);
                            retCode = CODE_IS_ADD;
                            if (contactBuddy.getUuid() > 0) {
                                uid = contactBuddy.getUuid();
                            }
                            FriendiumLog.debug("startAddFriendTask phoneContact  insert");
                        }

                        //加入自己的好友，更新联系人
                        if (userCache != null) {
                            retCode = CODE_IS_ADD;
                            ContactDetail contactDetail = ContactManager2.getFriendBuddy(userCache.getUuid());
                            if (contactDetail != null) {
                                contactDetail.setName(firstName);
                                contactDetail.setAvatar(lastName);
                                contactDetail.setBio(AppUtils.formatPhoneNumber(countryCode, phoneNumber));
                                ContactManager2.saveFriendBuddy(contactDetail);
                                FriendiumLog.debug("startAddFriendTask insertFriend ");
                            }
                            userCache.setFirstRemark(firstName);
                            userCache.setLastRemark(lastName);
                            UserCacheManager.putCache(userCache);

                            ContactNotificationUtils.clearNotification(userCache.getUuid(), "");
                            uid = userCache.getUuid();
                            FriendiumLog.debug("startAddFriendTask updateUser ");

                            EventBus.getDefault().post(new EventParams.UserCacheEvent(userCache));
                        }

                    } else if (contactBuddy != null) {
                        retCode = CODE_IN_CONTACT;
                        FriendiumLog.debug("startAddFriendTask CODE_IN_CONTACT ");

                    }


                    if (retCode != CODE_IS_ME && retCode != CODE_IS_ADD) {
                        // Sends the activity's phoneNumber field (the same value as the parameter)
                        // and the current uid, which is still -1 here unless the contact block set
                        // one.
                        MixchatRelation.AddContactResponse rsp = ContactRelationApi.addContact(uid, ActivityAddFriend.this.phoneNumber, countryCode, firstName, lastName);
                        // Code 0 is success. The returned contact is stored only when it has a
                        // positive uid: friend detail, looked-up user buddy, cache update and a
                        // timestamp event. CODE_ADD_SUCCESS is set even without such a contact,
                        // which leaves uid at -1 and leads to the saved-to-contacts toast.
                        if (rsp != null && rsp.getCode() == 0) {
                            MixchatRelation.ContactInfo contact = rsp.getContact();
                            FriendiumLog.debug("startAddFriendTask  CODE_ADD_SUCCESS contact = " + (contact == null ? "null" : contact.getUid()));
                            if (contact != null && contact.getUid() > 0) {
                                uid = contact.getUid();
                                ContactDetail contactDetail = new ContactDetail();
                                contactDetail.setUuid(uid);
                                contactDetail.setName(firstName);
                                contactDetail.setAvatar(lastName);
                                contactDetail.setBio(AppUtils.formatPhoneNumber(countryCode, phoneNumber));
                                contactDetail.setRegion(UserInfoHelper.formatPhoneText(firstName, lastName, countryCode, phoneNumber));
                                ContactManager2.saveFriendBuddy(contactDetail);
                                UserBuddy userBuddy = UserInfoHelper.searchUser(contact.getUid(), null);
                                if (userBuddy != null) {
                                    ContactManager2.saveUserBuddy(userBuddy);
                                }
                                UserCacheManager.updateCache(contactDetail, userBuddy);

                                EventBus.getDefault().post(new EventParams.TimestampEvent(uid));
                            }
                            retCode = CODE_ADD_SUCCESS;
                        } else if (rsp != null && (rsp.getCode() == 3001 || rsp.getCode() == 110)) {
                            retCode = CODE_UN_REGISTER;
                            FriendiumLog.debug("startAddFriendTask CODE_UN_REGISTER");
                        } else {
                            retCode = CODE_NET_ERROR;
                            FriendiumLog.debug("startAddFriendTask rsp:" + (rsp == null ? "rsp=null" : rsp.getCode() + ""));
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    FriendiumLog.error("startAddFriendTask Exception:" + e.getMessage());
                }
                return retCode;
            }

            @Override
            protected void onPreExecute() {
                // Shown on the UI thread before the background work starts, and dismissed first
                // thing in handleResult.
                loadingDialog = LoadingDialog.showLoading(ActivityAddFriend.this, null, getString(R.string.sending_inviation));
            }

            // Checks uid before the result code, so self and every known or newly returned user
            // open their profile. Otherwise an unregistered number opens the invite screen with
            // the "+"-prefixed code and rawId, and any other case shows the saved-to-contacts
            // toast. Every successful path requests a contact sync and finishes.
            protected void handleResult(Integer result) {
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                if (success) {

                    if (uid > 0) {
                        // The card goes to the uin given at start only if it is positive and the
                        // share box is still checked; the card is built from the own user cache.
                        if (ActivityAddFriend.this.uin > 0 && sharePref.isChecked()) {
                            ContactCache contactCache = new ContactCache(AccountManager3.getInstance().getUserCache());
                            cardSenderLoader.sendContactUserCard(0, ActivityAddFriend.this.uin, contactCache, null, false);
                        }

                        Intent intent = new Intent(ActivityAddFriend.this, ActivityUserInfo.class);
                        intent.putExtra("key_uin", uid);
                        startActivity(intent);
                        ToastUtils.showShortToast(R.string.handle_success);
                    } else if (result != null && result == CODE_UN_REGISTER) {
                        Intent intent = new Intent(ActivityAddFriend.this, ActivityInvite.class);
                        intent.putExtra("first_name", firstName);
                        intent.putExtra("last_name", lastName);
                        intent.putExtra("region", countryCode);
                        intent.putExtra("number", phoneNumber);
                        intent.putExtra("rawid", rawId);
                        startActivity(intent);
                        ToastUtils.showShortToast(R.string.handle_success);
                    } else {
                        ToastUtils.showToast(R.string.saved_phone_number_to_mobile_contacts, true);
                    }

                    SyncContactManager.getInstance().requestSync();

                    finish();
                } else {
                    // On an exception the screen stays open behind a type 14 permission dialog;
                    // confirming does nothing, and cancelling finishes the screen.
                    progressDialog = PermissionHelper.showPermissionDialog(ActivityAddFriend.this, 14, new PermissionHelper.PermissionCallback() {
                        @Override
                        protected void onConfirm(boolean setting) {
                        }

                        @Override
                        protected void onCancel() {
                            finish();
                        }
                    });
                    return;
                }

            }

        }, new Void[0]);
    }

    /**
     * Written only by onActivityResult.
     */
    private String countryName ;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picker's "country" extra is expected to look like "Name(code)": the text between the
        // last "(" and the last ")" becomes the code, and the text before the last "(" becomes the
        // name, so "Myanmar(95)" yields "95" and "Myanmar".
        if(resultCode == 1101)
        {
            Bundle bundle =data.getExtras();

            if(bundle != null)
            {
                String temp = bundle.getString("country");
                String iso =  bundle.getString("iso");
                String mcode = bundle.getString("mc_code");
                Log.w("onActivityResult", "onActivityResult  temp = " + temp + " , iso = " +iso +" , mc = " +mcode);
                if (!TextUtils.isEmpty(temp)) {
                    // 从“国家名(区号)”中取出区号和国家名
                    String codeStr = temp.substring(temp.lastIndexOf("(") + 1, temp.lastIndexOf(")"));
                    countryName = temp.substring(0, temp.lastIndexOf("("));
                    EmojiUtils.setEmojiText(countryName,countryText);
                    // The watchers are removed while both fields are set, so the picked code and
                    // iso are not overwritten, countryPicked is not cleared, and no reformatting
                    // happens until the next edit.
                    countryCodeEdit.removeTextChangedListener(countryCodeWatcher);
                    phoneEdit.removeTextChangedListener(phoneNumberWatcher);
                    countryCodeEdit.setText(codeStr);
                    countryCodeEdit.setSelection(codeStr.length());
                    regionCode = iso;
                    // A non-empty mc_code replaces the whole phone field, with the cursor placed
                    // at its end.
                    if (!TextUtils.isEmpty(mcode)) {
                        phoneEdit.setText(mcode);
                        phoneEdit.setSelection(mcode.length());
                    }
                    countryCodeEdit.addTextChangedListener(countryCodeWatcher);
                    phoneEdit.addTextChangedListener(phoneNumberWatcher);
                    countryPicked = true;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Called from every onResume, so the colors follow the current night-mode setting each time
     * the screen comes back.
     */
    private void applyTheme() {
        View view = findViewById(R.id.add_friend_root);
        applyViewBackground(view);

        ThemeUtils.applyInputTheme(firstNameEdit, firstNameLayout);
        ThemeUtils.applyInputTheme(lastNameEdit, lastNameLayout);
        ThemeUtils.applyInputTheme(countryCodeEdit, countryCodeLayout);
        ThemeUtils.applyInputTheme(phoneEdit, numberLayout);

        // 夜间主题
        if (ThemeUtils.isNightMode()) {
            countryNameText.setTextColor(getResources().getColor(R.color.white));
            countryText.setTextColor(getResources().getColor(R.color.white));
            numberPrefixIcon.setImageResource(R.drawable.yplay_add);
            shareLine.setBackgroundColor(getResources().getColor(R.color.setting_divider_line_night));

            numMobileLabel.setTextColor(getResources().getColor(R.color.white));
            numMobileText.setTextColor(getResources().getColor(R.color.edit_text_unable_night));
        } else {
            countryNameText.setTextColor(getResources().getColor(R.color.class_text_7));
            countryText.setTextColor(getResources().getColor(R.color.black));
            numberPrefixIcon.setImageResource(R.drawable.number_pre_add);
            shareLine.setBackgroundColor(getResources().getColor(R.color.setting_divider_line));

            numMobileLabel.setTextColor(getResources().getColor(R.color.class_text_7));
            numMobileText.setTextColor(getResources().getColor(R.color.edit_text_unable));
        }

        sharePref.updateTextColors();
    }

    /**
     * Keeps the country label and regionCode in step with the code field, warns on the number
     * field when the number is self or already a friend, and normalizes the field text.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence countryCode, int start, int before, int count) {
            // 根据手机国家码，获取国家信息

            String number = countryCode == null ? "" : countryCode.toString();
            // Both the ASCII plus and the fullwidth plus U+FF0B are removed before the lookup, so
            // "+95" and "＋95" resolve the same way as "95".
            if(number.contains("+") || number.contains("\uFF0B")) {
                number = number.replace("+", "").replace("\uFF0B","");
            }
            CountryInfo country = CountryCodes.resolveCountry(number,phoneEdit.getText() == null?"":phoneEdit.getText().toString());
            regionCode = "";
            if (country != null) {
                EmojiUtils.setEmojiText(country.flag + "  " + country.name, countryText);
                regionCode = country.iso;
            }else if (TextUtils.isEmpty(countryCode)) {
                EmojiUtils.setEmojiText(AppEnv.getAppContext().getString(R.string.select_country_code), countryText);
            } else {
                EmojiUtils.setEmojiText(AppEnv.getAppContext().getString(R.string.invalid_country_code), countryText);
            }
        }

        @Override
        public void afterTextChanged(Editable countryCode) {
            // 检查该号码是否是自己或已是好友
            final String number = countryCodeEdit.getText().toString();
            final String localPhoneNumber = phoneEdit.getText().toString();
            UserCache userCache = UserCacheManager.findByPhone(number, localPhoneNumber);

            if (userCache != null && userCache.getUuid() == AccountManager3.getInstance().getUuid()) {
                numberLayout.setError(getResources().getString(R.string.add_friend_fail_me));
                showErrorFonts();
            } else if(userCache != null && userCache.isFriend()) {
                numberLayout.setError(getResources().getString(R.string.alread_friend));
                showErrorFonts();
            } else {
                numberLayout.setError("");
            }

            // The watcher removes itself before rewriting the text, which stops the rewrite from
            // calling it again. For example, " +95" becomes "95" with the cursor at the end.
            countryCodeEdit.removeTextChangedListener(this);
            if (TextUtils.isEmpty(countryCode)) {
                numberLayout.setError("");
            } else if(!TextUtils.isEmpty(countryCode) && (countryCode.toString().contains("+") || countryCode.toString().contains("\uFF0B") || countryCode.toString().contains(" "))){
                String numStr = countryCode.toString();
                numStr = numStr.replace("+", "").replace("\uFF0B","").replace(" ", "");
                countryCodeEdit.setText(numStr);
                countryCodeEdit.setSelection(numStr.length());
            }
            countryCodeEdit.addTextChangedListener(this);

            // Any code edit that reaches this watcher ends picker mode; the picker result avoids
            // this by removing the watcher while it sets the code.
            countryPicked = false;
        }
    };
    /**
     * Tracks the text before each change, where the cursor should end up and whether the edit was
     * a pure deletion, then re-formats the number and moves the cursor back to a matching spot.
     */
    private TextWatcher phoneNumberWatcher = new TextWatcher() {
        CharSequence previousText = "";
        int cursorIndex = 0;
        boolean isDeleting = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = phoneEdit.getText() == null?"":phoneEdit.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, inserting one digit at index 3 gives start 3 and count 1, so the cursor
            // target is 4; removing one character gives before 1 and count 0, which marks a
            // deletion.
            cursorIndex = start + count;
            if(before > 0 && count == 0) {
                isDeleting = true;
            }else{
                isDeleting = false;
            }

            String number = s.toString();
            String regionNumber = countryCodeEdit.getText() == null?"":countryCodeEdit.getText().toString();
            CountryInfo country = null;
            // After a pick, only a prefix match is accepted; on a miss the method returns early,
            // keeping the label and regionCode that the picker set.
            if(countryPicked) {
                country = CountryCodes.matchCountryByPrefix(regionNumber,number);
                if(country == null) {
                    return;
                }
            }else{
                country = CountryCodes.resolveCountry(regionNumber,number);
            }
            regionCode = "";
            if (country != null) {
                EmojiUtils.setEmojiText(country.flag + "  " + country.name, countryText);
                regionCode = country.iso;
            }else if (TextUtils.isEmpty(regionNumber)) {
                EmojiUtils.setEmojiText(AppEnv.getAppContext().getText(R.string.select_country_code), countryText);
            } else {
                EmojiUtils.setEmojiText(AppEnv.getAppContext().getText(R.string.invalid_country_code), countryText);
            }
        }

        @Override
        public void afterTextChanged(Editable number) {
            final String countryCodeStr = countryCodeEdit.getText().toString();
            final String numberStr = number.toString();
            UserCache userCache = UserCacheManager.findByPhone(countryCodeStr, numberStr);

            if (userCache != null && userCache.getUuid() == AccountManager3.getInstance().getUuid()) {
                numberLayout.setError(getResources().getString(R.string.add_friend_fail_me));
                showErrorFonts();
            } else if(userCache != null && userCache.isFriend()) {
                numberLayout.setError(getResources().getString(R.string.alread_friend));
                showErrorFonts();
            } else {
                numberLayout.setError("");
            }

            // The watcher is removed for the rest of this method because the setText calls below
            // would otherwise call it again.
            phoneEdit.removeTextChangedListener(this);
            String phoneNumber = number.toString();
            // A single typed character that brings a plus only removes the plus signs from the
            // working string; the field is corrected when the formatted text is written below.
            if(previousText.length() + 1 == number.length() && (number.toString().contains("+") || number.toString().contains("\uFF0B")) ){
                phoneNumber = phoneNumber.replace("+", "").replace("\uFF0B","");
            }else if(TextUtils.isEmpty(previousText) && (number.toString().startsWith("+") || number.toString().startsWith("\uFF0B"))){
                List<CountryCodes.RegionNumber> numbers = CountryCodes.splitRegionNumbers(number.toString());
                if (numbers != null && !numbers.isEmpty()) {
                    CountryCodes.RegionNumber regionNumber = numbers.get(0);
                    countryCodeEdit.setText(regionNumber.region.replace("+",""));
                    phoneEdit.setText(regionNumber.number);
                    phoneNumber = regionNumber.number;
                    regionCode = "";

                }
            }
            // When no country resolved, the region is looked up from the code text read at the
            // start of this method, so the formatter still gets an ISO value where one exists.
            if(TextUtils.isEmpty(regionCode)){
                CountryInfo country = CountryCodes.getCountryByRegion(countryCodeStr);
                if (country != null) {
                    regionCode = country.iso;
                }
            }
            // 删除字符且只少了空格时不重新格式化
            if(!(isDeleting && TextUtils.equals(previousText.toString().replace(" ",""), phoneNumber.replace(" " , "")))){
                String formatNumber = PhoneNumberFormatter.formatContactNumber("+"+countryCodeStr, phoneNumber, regionCode);
                phoneEdit.setText(formatNumber);
                FriendiumLog.debug("indexTest  index = " + cursorIndex+" , formatNumber = " + formatNumber + " , number = " + phoneNumber);
                // The cursor target is shifted to account for spaces the formatter added or
                // removed, and if the result falls outside the new text, the cursor goes to the
                // end.
                cursorIndex = StringUtils.adjustForSpaces(phoneNumber, formatNumber, cursorIndex);
                if(cursorIndex <= formatNumber.length() && cursorIndex >=0) {
                    phoneEdit.setSelection(cursorIndex);
                }else{
                    phoneEdit.setSelection(formatNumber.length());
                }
            }
            phoneEdit.addTextChangedListener(this);
        }
    };

    /**
     * Does nothing unless the locale is Burmese and myanmarMode is 1 or more; it then looks up
     * each layout's error view by the material library id and sets the Zawgyi typeface. Every
     * caller invokes it right after setError.
     */
    public void showErrorFonts() {
        if (LocaleUtils.isBurmese() && FriendiumApplication.myanmarMode >= 1) {
            View v_fl_error = firstNameLayout.findViewById(R.id.textinput_error);
            View v_ll_error = lastNameLayout.findViewById(R.id.textinput_error);
            View v_countryCode_error = countryCodeLayout.findViewById(R.id.textinput_error);
            View v_numbr_error = numberLayout.findViewById(R.id.textinput_error);
            if (v_fl_error != null && v_fl_error instanceof TextView)
                ((TextView) v_fl_error).setTypeface(FriendiumApplication.getZawgyiTypeface());
            if (v_ll_error != null && v_ll_error instanceof TextView)
                ((TextView) v_ll_error).setTypeface(FriendiumApplication.getZawgyiTypeface());
            if (v_countryCode_error != null && v_countryCode_error instanceof TextView)
                ((TextView) v_countryCode_error).setTypeface(FriendiumApplication.getZawgyiTypeface());
            if (v_numbr_error != null && v_numbr_error instanceof TextView)
                ((TextView) v_numbr_error).setTypeface(FriendiumApplication.getZawgyiTypeface());
        }
    }

    private TextWatcher firstNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // More than 32 GBK units shows the length error, and anything shorter clears it; the
            // same limit is checked again on the trimmed text in submit.
            if(EmojiUtils.getGbkLength(editable.toString()) > 32)
            {
                firstNameLayout.setError(getString(R.string.edit_info_lastname_note));
                showErrorFonts();
            }else{
                firstNameLayout.setError("");
            }

            // Only this watcher drives the OK button, so the button follows the first name alone.
            updateRightButton();
        }
    };

    private TextWatcher lastNameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same 32-unit limit as the first name, but the OK button is left unchanged; submit
            // blocks an overlong last name.
            if(EmojiUtils.getGbkLength(editable.toString()) > 32)
            {
                lastNameLayout.setError(getString(R.string.edit_info_lastname_note));
                showErrorFonts();
            }else{
                lastNameLayout.setError("");
            }
        }
    };

    /**
     * Enables the OK button for any non-empty first name, including one made only of spaces; for
     * example, "  " enables it, but submit then rejects it with the empty-name error.
     */
    private void updateRightButton() {
        String name =  firstNameEdit.getText().toString();

        if(!TextUtils.isEmpty(name))
        {
            titleBar.setRightBtn(R.drawable.action_button_ok);
            titleBar.setRightBtnEnable(true);
        }else{
            titleBar.setRightBtn(R.drawable.action_button_ok_disable);
            titleBar.setRightBtnEnable(false);
        }
    }


    @Override
    public void finish() {
        // Every exit goes through here (back button, a finished add, a cancelled dialog), so the
        // keyboard is always hidden before the screen closes.
        KeyboardUtils.hideKeyboard(this);
        super.finish();

    }
}
