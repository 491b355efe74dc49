/*
 * Shows one user's profile screen for the uin passed in the "key_uin" extra, and offers chat,
 * call, friend-request and relationship actions on it. After the views are looked up, two
 * background tasks run side by side: one reads the local user cache and one fetches from the
 * server and refreshes that cache. Each result goes through computeMenuType and then bindUserInfo
 * on the main thread. The shared userCache and menuType fields then decide which buttons and
 * preferences show and which items the more menu offers. Relationship actions and returning
 * sub-screens reload from the local cache. The activity stays registered with EventBus from
 * onCreate to onDestroy so it can show or hide the VoIP float bar.
 */
package com.cyvabex.im.contact.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.facebook.drawee.drawable.ScalingUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FScrollView;
import com.cyvabex.im.base.views.FUserPreference;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.camera.gallery.ViewImageActivity;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.EditAskFriendcardActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.history.ChatMessageLoader;
import com.cyvabex.im.chat.history.MuteSettingHelper;
import com.cyvabex.im.chat.listener.DefaultMessageListener;
import com.cyvabex.im.chat.listener.ProgressCallbacks;
import com.cyvabex.im.contact.ContactManager2;
import com.cyvabex.im.contact.ContactRelationApi;
import com.cyvabex.im.contact.UserInfoHelper;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.fresco.image.ImageOptions;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.notification.ContactNotificationUtils;
import com.cyvabex.im.sticker.StickerTextHelper;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.voip.VoipUtils;
import com.cyvabex.im.voip.event.VoipCommand;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Routed screen that can also be opened directly through start(); the uin is the only input it
 * needs.
 */
@Route(path = "/cyvabex_frienduim/user_info")
public class ActivityUserInfo extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, FScrollView.ScrollListener {

    ImageView backButton;

    ImageView moreButton;

    FloatingActionButton chatButton;

    ImageView callButton;

    ImageView videoCallButton;

    MLDraweeView avatarView;

    TextView nicknameView;

    TextView blockTextView;

    RelativeLayout titleLayout;

    /**
     * This field and the next two are bound through ButterKnife annotations rather than
     * findViewById, and are passed together to VoipUtils to show or hide the ongoing-call bar.
     */
    @BindView(R.id.layout_voip)
    View mVoipLayout;

    @BindView(R.id.txt_call_icon)
    ImageView mVoipingIconView;

    @BindView(R.id.txt_call_name)
    TextView mVoipingTitleView;

    /**
     * Despite its name, bindUserInfo titles this row as the add-friend entry, and clicking it
     * opens the friend-request screen with request code 1102.
     */
    FPreference mutePreference;

    /**
     * Divider that starts hidden and is faded in by bindUserInfo for users who are neither friends
     * nor blocked and are not official accounts; nothing here hides it again.
     */
    View muteLine;

    FScrollView scrollView;

    LinearLayout topLayout;

    FUserPreference usernamePreference;

    FUserPreference phonePreference;

    FUserPreference bioPreference;

    /**
     * Invisible anchor the more popup is attached to, so the menu opens at a fixed spot rather
     * than on the button.
     */
    View menuIndexView;

    /**
     * Latest cache for the shown user; written by both loading tasks and read by the menus, the
     * avatar viewer and the share flow. It stays null until a load succeeds, and most handlers
     * return early on null.
     */
    private UserCache userCache;

    /**
     * Index of the report reason picked in the report dialog, reset to 0 each time the dialog
     * opens.
     */
    private int reportChoice;

    /**
     * Starts at -1 as "no user"; both loaders return early for any negative uin, so a missing
     * extra leaves the screen unbound.
     */
    private long uin = -1;

    /**
     * Written only by computeMenuType; showMoreMenu picks the item set from it, bindUserInfo shows
     * the blocked label for 1 and 3, and the block dialog switches wording for 6.
     */
    private int menuType = 0;   //0：好友 1：加黑好友 2：非好友 3：加黑非好友 4：官方账号 5：自己 6：类型为2的官方账号

    /**
     * Becomes true once loadUser returns any non-null cache. The more button of official accounts
     * waits for it.
     */
    private boolean netSuccess = false;

    /**
     * Builds the launch intent with the uin under "key_uin", the same key and type initListeners
     * reads back with -1 as default.
     */
    public static void start(Context c, long uin) {

        Intent i = new Intent(c, ActivityUserInfo.class);

        i.putExtra("key_uin", uin);

        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme and transparent status bar are set before super.onCreate so they are in place
        // before views are inflated; applying a theme afterwards would not restyle views that
        // already exist.
        applyNightOrBlueTheme();

        setStatusBarColorRes(R.color.transparent);

        super.onCreate(savedInstanceState);

        // Registration lasts until onDestroy, so VoipCommand events arrive even while the screen
        // is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Theme-dependent colours are reapplied on every resume, so a night-mode change made on
        // another screen shows when the user returns.
        refreshTheme();
        applyViewBackground(findViewById(R.id.activity_user_info_root));
        usernamePreference.applyTheme();
        bioPreference.applyTheme();
        phonePreference.applyTheme();
        
        mutePreference.updateTextColors();

        if (ThemeUtils.isNightMode()) {
            muteLine.setBackgroundColor(Color.parseColor("#09151c"));
            nicknameView.setTextColor(getResources().getColor(R.color.theme_color_night_list_title));
        } else {
            muteLine.setBackgroundColor(Color.parseColor("#f5f5f5"));
            nicknameView.setTextColor(getResources().getColor(R.color.theme_color_blue_list_title));
        }
        
        // Re-syncs the call bar with the current VoIP state each time the screen comes back.
        updateVoipBar();
    }

    @Override
    protected void initViews() {
        // initData relies on this layout being set first; otherwise every findViewById there
        // returns null.
        setContentView(R.layout.activity_user_info);
    }

    @Override
    protected void initData() {

        avatarView = findViewById(R.id.avatar);

        // The avatar is forced square, with its side equal to the screen's short side, so it fills
        // the full width in portrait.
        int imgSize = AppEnv.getScreenShortSide();

        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
        linearParams.width = imgSize;// 控件的宽强制设成屏幕短边
        linearParams.height = imgSize;// 控件的高强制设成屏幕短边

        avatarView.setLayoutParams(linearParams);

        backButton = findViewById(R.id.back_btn);

        moreButton = findViewById(R.id.more_btn);

        chatButton = findViewById(R.id.chat_btn);

        callButton = findViewById(R.id.call_btn);

        videoCallButton = findViewById(R.id.video_call_btn);

        nicknameView = findViewById(R.id.nickname_text);

        blockTextView = findViewById(R.id.block_text);

        titleLayout = findViewById(R.id.title_layout);

        mutePreference = findViewById(R.id.mute_preference);

        muteLine = findViewById(R.id.mute_line);
        muteLine.setVisibility(View.GONE);

        topLayout = findViewById(R.id.top_layout);

        scrollView = findViewById(R.id.scroll_view);

        menuIndexView = findViewById(R.id.menu_index);

        mutePreference.setLineVisiable(View.GONE);

        scrollView.setScrollListener(this);

        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        videoCallButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        mutePreference.setOnClickListener(this);

        usernamePreference = findViewById(R.id.ll_username);
        phonePreference = findViewById(R.id.ll_phone_number);
        bioPreference = findViewById(R.id.ll_bio);

        usernamePreference.setIcon(R.drawable.user_userinfo_svg);
        usernamePreference.setSubTitle(R.string.edit_info_username);
        usernamePreference.setVisibility(View.GONE);

        phonePreference.setIcon(R.drawable.user_phone_svg);
        phonePreference.setSubTitle(R.string.edit_info_phone);
        phonePreference.setVisibility(View.GONE);
        // The long press opens the copy menu; returning false leaves the event unconsumed.
        phonePreference.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                showPhoneMenu();

                return false;
            }
        });

        bioPreference.setIcon(R.drawable.user_bio_svg);
        bioPreference.setSubTitle(R.string.edit_info_bio);
        bioPreference.setVisibility(View.GONE);

        RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) chatButton.getLayoutParams();

        // From Lollipop on, the title bar is made tall enough to cover the status bar as well,
        // because the status bar is transparent and the content draws beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) this.titleLayout.getLayoutParams();

            int titleHeight = (int) getResources().getDimension(R.dimen.title_bar_height) + DisplayUtils.getStatusBarHeight();

            titleLayoutParams.height = titleHeight;

            this.titleLayout.setLayoutParams(titleLayoutParams);
            // The chat button's top margin is the avatar height minus an offset: 28dp when the
            // title covers the status bar, 51dp otherwise. For example, with a 1080px short side
            // and 28dp equal to 84px, the margin is 996px.
            fabParams.topMargin = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(28);

        } else {

            fabParams.topMargin = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(51);
        }

        chatButton.setLayoutParams(fabParams);

    }

    @Override
    protected void initListeners() {

        // The uin is read here and then used by both loads. The local read usually finishes first
        // and gives a quick display; the network result rebinds afterwards, and whichever finishes
        // last is what stays shown.
        uin = getIntent().getLongExtra("key_uin", -1);

        loadUserFromDb(uin);

        loadUser(uin);
    }

    /**
     * Shows the small call bar when VoipUtils reports recording disabled and hides it otherwise;
     * the same view trio is used by the VoipCommand handler.
     */
    public void updateVoipBar() {

        if (VoipUtils.isRecordDisabled()) {
            VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout);
        } else {
            VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout);
        }
    }

    private void bindUserInfo(UserCache userCache) {

        // A null cache leaves every view as it was, except that ids at or below 900000, which the
        // code treats as official accounts, lose the chat button.
        if (userCache == null) {

            FriendiumLog.error("ActivityUserInfo: " + " bindView userBuddy = null" + "    return");

            if (uin <= 900000L) {

                chatButton.setVisibility(View.GONE);
            }

            return;
        }

        // Id 10000 always gets a bundled drawable as its avatar. Other users get a display request
        // with the default avatar as placeholder and failure image when their avatar string is
        // empty, and a URL load otherwise.
        if (userCache.getUuid() == 10000) {

            FrescoUtils.setResourceImageNoDefault(R.drawable.feedback_square, avatarView);

        } else if (TextUtils.isEmpty(userCache.getAvatar())) {

            ImageOptions avatarImgOptions = new ImageOptions();
            avatarImgOptions.url = userCache.getAvatar();
            avatarImgOptions.placeholderResId = R.drawable.main_avatar_default;
            avatarImgOptions.failureResId = R.drawable.main_avatar_default;
            avatarImgOptions.actualScaleType = ScalingUtils.ScaleType.FIT_END;

            FrescoUtils.displayRequest(avatarImgOptions, avatarView);

        } else {

            FrescoUtils.loadUrlWithPlaceholder(userCache.getAvatar(), R.drawable.main_avatar_default, avatarView);
        }

        // The title prefers what AppUtils.getDisplayName returns for this cache, and the text is
        // set through the sticker helper so any sticker codes in the name render.
        StickerTextHelper.setStickerText(nicknameView, AppUtils.getDisplayName(userCache));

        if (!TextUtils.isEmpty(userCache.getUserName())) {

            // Each row fades in only when it turns visible. The second bind, from the network,
            // therefore does not replay the animation on rows the first bind already showed.
            if (usernamePreference.getVisibility() != View.VISIBLE) {

                usernamePreference.startAnimation(AnimationUtils.loadAnimation(this, R.anim.call_fade_in));
            }
            usernamePreference.setVisibility(View.VISIBLE);

            usernamePreference.setTitle(userCache.getUserName());

        } else {

            usernamePreference.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(userCache.getPhoneNumber())) {

            // The phone row shows the user's alias rather than the raw number. Its fade-in is
            // limited to non-official ids, because the official branch further down hides the row
            // again.
            if (phonePreference.getVisibility() != View.VISIBLE && userCache.getUuid() > 900000L) {

                phonePreference.startAnimation(AnimationUtils.loadAnimation(this, R.anim.call_fade_in));
            }

            phonePreference.setVisibility(View.VISIBLE);

            phonePreference.setTitle(AppUtils.getUserAlias(userCache));

        } else {

            phonePreference.setVisibility(View.GONE);
        }

        String bio = userCache.getBio();

        if (!TextUtils.isEmpty(bio)) {

            if (bioPreference.getVisibility() != View.VISIBLE) {

                bioPreference.startAnimation(AnimationUtils.loadAnimation(ActivityUserInfo.this, R.anim.call_fade_in));
            }

            bioPreference.setVisibility(View.VISIBLE);
            bioPreference.setTitle(bio);

        } else {

            bioPreference.setVisibility(View.GONE);
        }

        if (menuType == 1 || menuType == 3) {

            blockTextView.setVisibility(View.VISIBLE);

        } else {

            blockTextView.setVisibility(View.GONE);
        }

        mutePreference.setTitle(R.string.action_button_addfriends);

        // The add-friend row appears only for someone other than the signed-in user who is not a
        // friend, is not blocked and has an id above 900000.
        if (userCache.getUuid() != AccountManager3.getInstance().getUuid() && !userCache.isFriend() && !userCache.isBlocked()&& userCache.getUuid() > 900000L) {

            mutePreference.setVisibility(View.VISIBLE);

        } else {

            mutePreference.setVisibility(View.GONE);
        }

        if (!userCache.isFriend() && !userCache.isBlocked() && userCache.getUuid() > 900000L) {

            if (muteLine.getVisibility() != View.VISIBLE) {

                muteLine.startAnimation(AnimationUtils.loadAnimation(this, R.anim.call_fade_in));
            }

            muteLine.setVisibility(View.VISIBLE);
        }

        // Call buttons are hidden for the signed-in user, for id 10000 and for official ids. For
        // example, official id 500 with user type 2 and no friendship keeps the more button but
        // loses calls, phone and, just below, chat. For regular users the more button's visibility
        // is not changed here.
        if (userCache.getUuid() == AccountManager3.getInstance().getUuid()) {    //我自己

            callButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);

        } else if (userCache.getUuid() == 10000) {   //友聊小助理

            callButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);

        } else if (userCache.getUuid() <= 900000L) {   //官方账号

            callButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            phonePreference.setVisibility(View.GONE);

            if (userCache.isFriend() || userCache.getUserType() == 2) {

                moreButton.setVisibility(View.VISIBLE);

            } else {

                moreButton.setVisibility(View.GONE);
            }
        }

        if (userCache.getUserType() == 2 && userCache.getUuid() <= 900000L) {

            chatButton.setVisibility(View.GONE);
        }
    }

    private void loadUserFromDb(final long uin) {

        // Returns early for a missing uin. The task below reads the field this.uin rather than
        // this parameter; every caller passes that same field.
        if (uin < 0) {

            FriendiumLog.error("ActivityUserInfo:  " + "refreshFromDB uin < 0" + "   return");
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, UserCache>() {
            @Override
            protected UserCache doInBackground(Void... voids) {

                return loadFromDb(voids);
            }

            @Override
            protected void onPostExecute(UserCache userCache) {
                bindCache(userCache);
            }

            protected UserCache loadFromDb(Void... voids) {

                // Runs on the worker thread. menuType and userCache are set here before
                // onPostExecute binds on the main thread, so bindUserInfo already sees the new
                // menuType.
                UserCache userCache = UserCacheManager.getOrLoad(ActivityUserInfo.this.uin);

                if (userCache != null) {

                    ActivityUserInfo.this.computeMenuType(userCache);
                }

                ActivityUserInfo.this.userCache = userCache;

                return userCache;
            }

            protected void bindCache(UserCache userCache) {

                ActivityUserInfo.this.bindUserInfo(userCache);
            }
        }, new Void[0]);
    }

    private void loadUser(final long uin) {

        if (uin < 0) {

            FriendiumLog.error("ActivityUserInfo:  " + "refreshFromDB uin < 0" + "   return");
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, UserCache>() {
            @Override
            protected UserCache doInBackground(Void... voids) {
                return fetchUser(voids);
            }

            @Override
            protected void onPostExecute(UserCache userCache) {
                bindUser(userCache);
            }

            protected UserCache fetchUser(Void... params) {

                // Asks the server for the user with an empty second argument. The avatar held
                // before the lookup is kept so a change can be detected once the fresh data has
                // been cached.
                UserBuddy fetchUser = UserInfoHelper.searchUser(uin, "");

                UserCache cache = UserCacheManager.getOrLoad(uin);

                String oldAvatar = "";
                if (cache != null) {

                    oldAvatar = cache.getAvatar();
                }

                // On a server hit, the buddy replaces the cached entry and its info is pushed into
                // the groups it belongs to. On a miss, the locally cached entry, or null, is
                // returned unchanged.
                if (fetchUser != null) {
                    cache = ContactManager2.cacheUserBuddy(fetchUser);
                    GroupManager.instance.updateBuddyInfoInGroups(fetchUser);
                }
                if (cache != null) {
                    // If no cache existed, oldAvatar stays "", so a first fetch with any non-empty
                    // avatar also sends the avatar-changed notice, with an empty old value.
                    if (!TextUtils.equals(oldAvatar, cache.getAvatar())) {
                        //头像更新消息
                        ContactNotificationUtils.notifyAvatarChanged(cache.getUuid(), oldAvatar);
                    }


                    // Other listeners get the refreshed cache through EventBus; this happens even
                    // when the server returned nothing and the cache is only the local copy.
                    EventBus.getDefault().post(new EventParams.UserCacheEvent(cache));
                }
                return cache;
            }

            protected void bindUser(UserCache userCache) {


                if (userCache != null) {

                    ActivityUserInfo.this.userCache = userCache;
                    ActivityUserInfo.this.computeMenuType(ActivityUserInfo.this.userCache);

                    // Set whenever any cache comes back, including the local one after a failed
                    // server lookup.
                    netSuccess = true;

                    FriendiumLog.warn("MMTest type = " + userCache.getUserType());

                }

                // Called even for null, so a failed load still applies the null branch of
                // bindUserInfo to the chat button.
                ActivityUserInfo.this.bindUserInfo(userCache);

            }
        }, new Void[0]);
    }

    private void computeMenuType(UserCache cache) {
        // The official-id test comes before the self test, so a signed-in user with an id at or
        // below 900000 gets 4 or 6, not 5. Outside that range, blocking and friendship combine:
        // for example, a blocked friend gives 1 and an unblocked non-friend gives 2.
        if (uin <= 900000L)  //官方账号
        {

            if (cache.getUserType() == 2) {

                menuType = 6;

            } else {

                menuType = 4;
            }

        } else if (uin == AccountManager3.getInstance().getUuid()) {

            menuType = 5;

        } else if (!cache.isBlocked()) {
            //非黑名单

            if (!cache.isFriend()) {
                //非好友

                menuType = 2;

            } else {

                menuType = 0;
            }
        } else {
            //黑名单
            if (!cache.isFriend()) {
                //非好友

                menuType = 3;

            } else {

                menuType = 1;

            }
        }
    }

    //0：好友 1：加黑好友 2：非好友 3：加黑非好友 4：官方账号 5：自己 6：类型为2的官方账号

    private void showMoreMenu() {

        // Without a loaded user there is nothing to act on, and several handlers below dereference
        // userCache.
        if (userCache == null) {
            return;
        }

        PopupMenu popup = null;

        // The five-argument constructor, which takes a style, needs API 22; older devices get the
        // default-styled popup with no end gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            if (ThemeUtils.isNightMode()) {

                popup = new PopupMenu(this, menuIndexView, Gravity.END, 0, R.style.PopupMenuMoreCentralized_Night);

            } else {

                popup = new PopupMenu(this, menuIndexView, Gravity.END, 0, R.style.PopupMenuMoreCentralized);

            }


        } else {

            popup = new PopupMenu(this, menuIndexView);
        }

        Menu menu = popup.getMenu();

        // The third argument of each add sets the item's order. Types 2 and 3 start at 1 and type
        // 6 reuses the block and unblock ids, so the same handlers below serve them with
        // event-push labels.
        switch (menuType) {

            case 0:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_share, 0, getResources().getString(R.string.share));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_rename, 1, getResources().getString(R.string.namecard_pop_menu_add_comments));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_block, 2, getResources().getString(R.string.chats_menu_block_title));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_report, 3, getResources().getString(R.string.report));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_delete, 4, getResources().getString(R.string.user_info_menu_delete_title));

                break;

            case 1:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_share, 0, getResources().getString(R.string.share));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_rename, 1, getResources().getString(R.string.namecard_pop_menu_add_comments));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_unblock, 2, getResources().getString(R.string.remove_from_blacklist));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_report, 3, getResources().getString(R.string.report));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_delete, 4, getResources().getString(R.string.user_info_menu_delete_title));

                break;

            case 2:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_block, 1, getResources().getString(R.string.chats_menu_block_title));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_report, 2, getResources().getString(R.string.report));

                break;

            case 3:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_unblock, 1, getResources().getString(R.string.remove_from_blacklist));

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_report, 2, getResources().getString(R.string.report));

                break;

            case 4:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_delete, 0, getResources().getString(R.string.user_info_menu_delete_title));

                break;

            case 5:

                menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_share, 0, getResources().getString(R.string.share));

                break;

            case 6:
                if (userCache.isBlocked()) {

                    menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_unblock, 0, getResources().getString(R.string.open_event_push));

                } else {

                    menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_menu_block, 0, getResources().getString(R.string.close_event_push));

                }
                break;
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {


                    case R.id.user_info_menu_rename:

                        // Remarks are passed as they are. Only when both are empty is
                        // "extra_first" overwritten with the server first name, and the server
                        // last name added under "extra_last"; "extra_last_remark" stays set either
                        // way.
                        String first = userCache.getFirstRemark();
                        String last = userCache.getLastRemark();
                        String serverFirst = userCache.getFirstName();
                        String serverLast = userCache.getLastName();

                        Intent intent = new Intent(ActivityUserInfo.this, ActivityEditName.class);
                        intent.putExtra("extra_first", first);
                        intent.putExtra("extra_last_remark", last);

                        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last)) {

                            intent.putExtra("extra_first", serverFirst);
                            intent.putExtra("extra_last", serverLast);
                        }

                        intent.putExtra("extra_uin", userCache.getUuid());

                        // Request code 0 has no case in onActivityResult, but the reload from the
                        // local cache there still picks up the edited remark.
                        ActivityUserInfo.this.startActivityForResult(intent, 0);

                        break;

                    case R.id.user_info_menu_unblock:

                        // On success only the local cache is reread, which assumes the
                        // relationship call has already updated it; on failure a toast is shown
                        // and the screen stays as it was.
                        ContactRelationApi.unblockUserAsync(ActivityUserInfo.this, uin, new ContactRelationApi.ResultCallback() {
                            @Override
                            public void onResult(boolean result) {

                                if (result) {

                                    ActivityUserInfo.this.loadUserFromDb(uin);

                                } else {

                                    ToastUtils.showShortToast(R.string.handle_failure);
                                }
                            }
                        });

                        break;

                    case R.id.user_info_menu_block:

                        // For menu type 6 the same block call is worded as closing event pushes.
                        new AlertDialog.Builder(ActivityUserInfo.this)

                                .setMessage(menuType == 6 ? R.string.make_sure_close_event_push : R.string.name_card_blacklist_block_msg)

                                .setPositiveButton(menuType == 6 ? R.string.close_btn : R.string.chats_menu_block_title, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ContactRelationApi.blockUserAsync(ActivityUserInfo.this, AccountManager3.getInstance().getUuid(),
                                                uin, new ContactRelationApi.ResultCallback() {
                                                    @Override
                                                    public void onResult(boolean result) {

                                                        if (result) {

                                                            ActivityUserInfo.this.loadUserFromDb(uin);

                                                        } else {

                                                            ToastUtils.showShortToast(R.string.handle_failure);
                                                        }
                                                    }
                                                });

                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                        break;

                    case R.id.user_info_menu_report:

                        showReportDialog();

                        break;

                    case R.id.user_info_menu_delete:

                        new AlertDialog.Builder(ActivityUserInfo.this)

                                .setMessage(String.format(getString(R.string.delete_friend_alert), AppUtils.getDisplayName(userCache)))

                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        ContactRelationApi.deleteContactAsync(ActivityUserInfo.this,
                                                uin, new ContactRelationApi.ResultCallback() {

                                                    public void onResult(boolean result) {

                                                        if (result) {

                                                            // After a deletion the profile closes instead of
                                                            // rebinding.
                                                            finish();

                                                        } else {

                                                            ToastUtils.showShortToast(R.string.handle_failure);
                                                        }
                                                    }
                                                });

                                    }
                                }).setNegativeButton(R.string.cancel, null).show();

                        break;

                    case R.id.user_info_menu_share:

                        // Its result comes back under request code 1101, where a user card is sent
                        // to each picked conversation.
                        ContactSelectActivity.startSelectForShare(ActivityUserInfo.this, 3,
                                1101, 5);

                        break;

                    case R.id.user_info_menu_logout:

                        boolean isOnline = HostResolver.isOnline();
                        if(!isOnline)
                        {
                            ToastUtils.showShortToast(R.string.no_connection_alert);
                            break;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUserInfo.this)
                                .setTitle(R.string.logoff)
                                .setMessage(R.string.logoff_tips)
                                .setPositiveButton(R.string.logoff_now, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setNegativeButton(R.string.logoff_cancel, null);
                        builder.show();
                        break;
                    default:
                        break;
                }

                // Returning true marks every item, including unknown ids, as handled.
                return true;
            }
        });

        popup.show();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregistered after super so the subscription covers the whole lifetime started in
        // onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.avatar:

                // Quick repeated taps are ignored so the image viewer is not opened twice.
                if (AppUtils.isRapidClick()) {
                    break;
                }

                if (userCache != null) {

                    // The viewer gets the same fallback drawable the avatar view shows: the
                    // bundled image for id 10000 and the default avatar for others with no URL.
                    if (TextUtils.isEmpty(userCache.getAvatar())) {

                        if (userCache.getUuid() == 10000) {

                            ViewImageActivity.startWithResource(ActivityUserInfo.this, avatarView, R.drawable.feedback_square);

                        } else {

                            ViewImageActivity.startWithResource(ActivityUserInfo.this, avatarView, R.drawable.main_avatar_default);
                        }

                    } else {

                        ViewImageActivity.startWithUrl(this, avatarView, userCache.getAvatar());
                    }
                }

                break;

            case R.id.chat_btn:

                MessageChatActivity.startSearchChat(this, 0, uin);

                // The profile closes once the chat opens, so backing out of the chat does not
                // return here.
                finish();

                break;

            case R.id.back_btn:

                finish();

                break;

            case R.id.more_btn:

                if(userCache == null)
                {
                    return;
                }
                FriendiumLog.warn("MMTest  more_btn mUin= "+uin+" , isNetSuccess = "+netSuccess);

                // For official ids, the more menu waits for netSuccess, because types 4 and 6
                // depend on the user type and the local cache alone is not trusted for that.
                if(uin <= 900000L && !netSuccess)
                {
                    return;
                }

                showMoreMenu();

                break;

            case R.id.call_btn:

                // Both call buttons start a one-to-one call from the signed-in user to this uin
                // once the recording permission check passes; the second argument is true for the
                // call button and false for the video button.
                if (VoipUtils.checkRecordPermission(ActivityUserInfo.this)) {
                    VoipUtils.startCallP2p(ActivityUserInfo.this, true, true, AccountManager3.getInstance().getUuid(), uin);
                }

                break;

            case R.id.video_call_btn:

                if (VoipUtils.checkRecordPermission(ActivityUserInfo.this)) {

                    VoipUtils.startCallP2p(ActivityUserInfo.this, false, true, AccountManager3.getInstance().getUuid(), uin);
                }

                break;

            case R.id.mute_preference: {
                // Returns rather than breaks; the effect is the same because nothing follows the
                // switch.
                EditAskFriendcardActivity.launchForResult(this, uin , 1102);
            } return;

            default:

                break;
        }
    }

    @OnClick({R.id.layout_info})
    public void onClickVoip() {
        VoipUtils.showVoip();
    }

    /**
     * Delivered on the main thread because the handlers touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VoipCommand event) {
        switch (event.getAction()) {
            case 100: {     // post 悬浮条
                VoipUtils.showFloatSmall(this, mVoipingIconView, mVoipingTitleView, mVoipLayout);

                break;
            }
            case 101: {       // 解绑悬浮条

                VoipUtils.dismissFloatSmall(mVoipingIconView, mVoipingTitleView, mVoipLayout);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every returning screen triggers a local reload, whatever its request code or result, so
        // edits made there show at once.
        loadUserFromDb(uin);

        switch (requestCode) {

            case 1101:

                if (data != null && data.hasExtra("select_user_cache")) {

                    List<ChatConversation> chatList = data.getParcelableArrayListExtra("select_user_cache");

                    FriendiumLog.warn("onActivityResult   chatList = " + (chatList == null ? "null" : chatList.size()));

                    if (chatList != null && !chatList.isEmpty()) {

                        // The currently open chat window's loader, if any, is reused for
                        // conversations that ChatManager reports as a pending pair. All other
                        // sends, and pending pairs when no window is open, go through one
                        // temporary loader.
                        ChatMessageLoader chatMessageLoader = ChatManager.getInstance().getChatWindow();

                        final ChatMessageLoader messageLoader = new ChatMessageLoader(new DefaultMessageListener());

                        for (ChatConversation chatConversation : chatList) {

                            if (chatConversation == null) {
                                continue;
                            }

                            if (ChatManager.getInstance().isPendingPair(chatConversation.getConversationType(), chatConversation.getTargetId())) {

                                if (chatMessageLoader == null) {
                                    messageLoader.sendUserCardFromCache(chatConversation.getConversationType(), chatConversation.getTargetId(), userCache);
                                } else {
                                    chatMessageLoader.sendUserCardFromCache(chatConversation.getConversationType(), chatConversation.getTargetId(), userCache);
                                }

                            } else {

                                messageLoader.sendUserCardFromCache(chatConversation.getConversationType(), chatConversation.getTargetId(), userCache);
                            }
                        }

                        // The temporary loader is disposed 400ms later instead of immediately,
                        // which gives the queued sends time to start first.
                        AppEnv.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                messageLoader.dispose();

                            }
                        }, 400);

                        // One success toast is shown after the loop, whatever happens to the
                        // individual sends.
                        ToastUtils.showShortToast(R.string.send_success);

                        break;
                    }

                }

                break;

            case 1102:

                if(resultCode == Activity.RESULT_OK) {
                    ToastUtils.showShortToast(R.string.send_success);
                }

                break;
        }
    }

    private void setMuteStatus(boolean mute) {

        MuteSettingHelper muteSettingHelper = new MuteSettingHelper(new ProgressCallbacks.ProgressListener() {
            @Override
            public void onProgressChanged(boolean sucess, int conversationType, long target, int newMuteStatus) {

                // The failure toast is skipped once the screen is finishing, and the local mute
                // flag changes only on success, so a failed request leaves the cached state
                // unchanged.
                if (!sucess && !isFinishing()) {
                    ToastUtils.showShortToast(R.string.handle_failure);
                }

                if (sucess && ActivityUserInfo.this.userCache != null) {
                    ActivityUserInfo.this.userCache.setMute(mute);
                }

                FriendiumLog.debug("ActivityUserInfo:  " + "onMuteStatus" + "  isSuccess = " + sucess +
                        "   converType = " + conversationType + "   target = " + target + "   newMuteStatus = " + newMuteStatus);
            }
        });

        // The request is made for conversation type 0 with this uin as target, encoding mute as 1
        // and unmute as 0.
        muteSettingHelper.updateMuteSetting(false, 0, uin, mute ? 1 : 0);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Each toggle sends its own request to the server, with no batching.
        setMuteStatus(isChecked);
    }

    @Override
    public void onScrolled(int scrollY) {
        int height = DisplayUtils.dpToPxDefault(272);
        int height2 = DisplayUtils.dpToPxDefault(150);
        FriendiumLog.debug("onScrollTest  scrollY = " + scrollY);
        // Above 150dp of scroll, the title and status bars fade from transparent to the theme
        // colours, reaching full colour at 272dp. For example, at a density of 3 the bounds are
        // 450px and 816px, so a scrollY of 633 gives a = 183/366 = 0.5.
        if (scrollY < height2) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
            }

            // Near the top, the gradient mask keeps the title icons readable over the avatar.
            titleLayout.setBackgroundResource(R.drawable.user_info_mask_top);

        } else if (scrollY <= height) {

            float alpha = scrollY - height2;

            float offset = height - height2;

            float a = alpha / offset;

            int colorTo = DisplayUtils.blendColors(getResources().getColor(R.color.transparent), getResources().getColor(ThemeUtils.getTitleBarColorRes()), a);

            int colorTo2 = DisplayUtils.blendColors(getResources().getColor(R.color.transparent), getResources().getColor(ThemeUtils.getStatusBarColorRes()), a);

            if (scrollY == 0) {

                titleLayout.setBackgroundResource(R.drawable.user_info_mask_top);

            } else {

                titleLayout.setBackgroundColor(colorTo);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setStatusBarColor(colorTo2);
            }
        }
    }

    private void showReportDialog() {

        if (userCache == null) {
            return;
        }

        // The reset matches the preselected item 0, so pressing Report without touching the list
        // reports the first reason.
        reportChoice = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.report_and_block_title);

        builder.setPositiveButton(R.string.UpperCase_report_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                ContactRelationApi.reportUserAsync(ActivityUserInfo.this, AccountManager3.getInstance().getUuid(),
                        ActivityUserInfo.this.userCache.getUuid(), reportChoice, new ContactRelationApi.ResultCallback() {

                    @Override
                    public void onResult(boolean result) {

                        if (result) {

                            ActivityUserInfo.this.loadUserFromDb(uin);

                        } else {

                            ToastUtils.showShortToast(R.string.handle_failure);
                        }
                    }
                });
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.setSingleChoiceItems(R.array.new_namecard_inform_choices, 0,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Only records the pick; nothing is sent until the positive button is
                        // pressed.
                        reportChoice = whichButton;
                    }
                });

        builder.show();
    }

    private void refreshTheme() {
        applyFabTint(chatButton, ThemeUtils.getFabTintColor());
        if (ThemeUtils.isNightMode()) {
            // Only the add-friend row's title colour depends on night mode here; the other rows
            // style themselves through applyTheme in onResume.
            mutePreference.setTitleColor(R.color.theme_color_night_setting);
        } else {
            mutePreference.setTitleColor(R.color.miworld_title_color);
        }
    }

    private void showPhoneMenu() {

        // The phone row only becomes visible after a bind with a non-null cache, and userCache is
        // set before each bind, so it is populated whenever this menu can open.
        PopupMenu popup = new PopupMenu(this, phonePreference.getTitleView());

        final Menu menu = popup.getMenu();

        menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_copy_phone, 1, AppUtils.getUserAlias(userCache));

        menu.add(Menu.CATEGORY_SYSTEM, R.id.user_info_copy_copy, 2, getResources().getString(R.string.copy));

        // The first item repeats the alias as a disabled header, so only Copy can be picked.
        menu.getItem(0).setEnabled(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.user_info_copy_phone:

                        break;

                    case R.id.user_info_copy_copy:

                        AppUtils.copyToClipboard(AppUtils.getUserAlias(userCache), false);

                        ToastUtils.showShortToast(R.string.wall_copy_text_succeed);

                        break;
                }

                return false;
            }
        });

        popup.show();
    }
}
