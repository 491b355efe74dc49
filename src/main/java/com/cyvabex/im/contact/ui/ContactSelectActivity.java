/*
 * Shows one contact picker whose list and result depend on an integer select mode. The mode
 * arrives as an intent extra from the static starters. initListeners reads the extras and calls
 * one loader, which fills ContactSelectAdapter and sets up the title bar. The adapter then calls
 * back into updateTitleAndButtons and the return* methods. Those keep a row of avatar chips and
 * the title counter in step, and finish with a result intent, an EventBus event, a share screen or
 * a call. The chip map, limit, mustUin and contactsEmpty are shared by the loaders, the click
 * handlers and onActivityResult. When the picked users need a group, CreateGroupPresenter reports
 * back through onRefresh and onConversationChanged.
 */
package com.cyvabex.im.contact.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.base.views.fastscroll.views.FRecyclerView;
import com.cyvabex.im.cache.contact.ContactCache;
import com.cyvabex.im.cache.contact.ContactCacheManager;
import com.cyvabex.im.cache.group.GroupCacheManager;
import com.cyvabex.im.cache.user.UserCache;
import com.cyvabex.im.cache.user.UserCacheManager;
import com.cyvabex.im.chat.ChatManager;
import com.cyvabex.im.chat.activity.SystemShareSendActivity;
import com.cyvabex.im.chat.bean.BuddyPair;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.MemberPair;
import com.cyvabex.im.chat.bean.SystemShareBean;
import com.cyvabex.im.chat.util.ChatStore;
import com.cyvabex.im.contact.SyncContactManager;
import com.cyvabex.im.contact.model.UserBuddy;
import com.cyvabex.im.group.GroupDbHelper;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.bean.GroupMember;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.fresco.FrescoUtils;
import com.cyvabex.im.library.fresco.MLDraweeView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.callback.ChatCallbacks;
import com.cyvabex.im.main.contract.CreateGroupPresenter;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.main.ui.search.SearchBuddy;
import com.cyvabex.im.voip.VoipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ARouter path for the picker. The activity is its own click listener for the title-bar buttons.
 * It is also the ConversationCallback that receives the outcome of group creation started from
 * returnUserCacheList.
 */
@Route(path = "/cyvabex_frienduim/select_friend")
public class ContactSelectActivity extends BaseActivity implements View.OnClickListener,
        ChatCallbacks.ConversationCallback {

    private FTitleBar titleBar;
    private FRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Created in initData. Loaders switch its mode and data. It receives this activity through
     * setActivity so rows can call back, and onDestroy clears that reference.
     */
    private ContactSelectAdapter adapter;

    /**
     * Holds one avatar chip per chosen item, in the same order as the keys of chosenViews.
     */
    private LinearLayout chooseLayout;
    private HorizontalScrollView chooseScroll;
    private TextView searchText;
    private ImageView searchIcon;

    /**
     * Only dismissed here, in onResume and onDestroy; nothing in this class assigns it.
     */
    private Dialog dialog;
    private LoadingDialog progressDialog;

    /**
     * Items passed in under system_share_select. When non-empty, a confirmed selection is sent on
     * to SystemShareSendActivity instead of being returned as a result.
     */
    private ArrayList<SystemShareBean> systemShareList;

    /**
     * Set from select_type in initListeners. Modes 0, 6 and 7 pick friends; 1 and 8 pick friends
     * with call buttons; 2 picks contact cards; 3 picks conversations; 4 picks group members; 5
     * picks from a passed-in list.
     */
    private int selectType = 0; // 选择作用

    /**
     * Built with this activity, so group-creation progress and results come back to onRefresh and
     * onConversationChanged.
     */
    private CreateGroupPresenter presenter = new CreateGroupPresenter(this);

    /**
     * Maps each chosen item's BuddyPair to its chip view. Insertion order keeps the keys aligned
     * with chooseLayout. Its size is the count checked against limit when a search result is
     * added.
     */
    private LinkedHashMap<BuddyPair, View> chosenViews = new LinkedHashMap<>();

    /**
     * Stays -1 until loadGroupMembers reads select_group_id, which defaults to 0. It is also
     * passed to the search screen in mode 4.
     */
    private long groupId = -1L;
    /**
     * Integer.MAX_VALUE means no cap. The adapter only gets a max count when a positive
     * select_limit is supplied, and the title omits the "/max" part in the unlimited case.
     */
    private int limit = Integer.MAX_VALUE;
    /**
     * A positive value names a friend who is preselected when the friend list loads. -1 means
     * none.
     */
    private long mustUin = -1;
    /**
     * Set by a loader when nothing was found. If a contact sync is running at that moment,
     * initListeners shows the refresh spinner, and onSyncEnd clears the flag and reloads.
     */
    private boolean contactsEmpty = false;
    /**
     * Nonzero only when started through startSelectForShare. In mode 3 it makes the confirm button
     * post a ConversationListEvent instead of returning a result.
     */
    private int shareDialogType = 0;
    /**
     * Written on the background thread in loadGroupMembers from the current user's member role. It
     * is read in the runnable posted afterwards.
     */
    private boolean isGroupAdmin = false;
    /**
     * Kept so onDestroy can remove exactly the listener added in initData.
     */
    private SyncContactManager.SyncListener syncListener;

    /**
     * Opens mode 4 (group member mention) for a fragment. It passes the ids to leave out, the
     * group, the cap and a custom title, and the result comes back under the given request code.
     */
    public static void startMentionSelect(BaseFragment fragment, ArrayList<Long> exclude, long groupId, int limit, int code) {
        Intent starter = new Intent(fragment.getActivity(), ContactSelectActivity.class);
        starter.putExtra("select_type", 4);
        starter.putExtra("select_exclude", exclude);
        starter.putExtra("select_group_id", groupId);
        starter.putExtra("select_limit", limit);
        starter.putExtra("select_show_member_all", true);
        starter.putExtra("select_title", AppEnv.getAppContext().getResources().getString(R.string.mention_select_member));
        fragment.startActivityWithResult(starter, code);
    }

    /**
     * Starts a picker in any mode for a result. Only mode 3 gets the forward title; the other
     * modes keep the title their loader sets.
     */
    public static void startSelectForResult(BaseActivity activity, int selectType, int code, int limit) {
        Intent starter = new Intent(activity, ContactSelectActivity.class);
        starter.putExtra("select_type", selectType);
        starter.putExtra("select_limit", limit);
        if(selectType == 3){
            starter.putExtra("select_title", AppEnv.getAppContext().getResources().getString(R.string.wall_menu_forward));
        }
        activity.startActivityForResult(starter, code);
    }
    /**
     * Same as startSelectWithMustUin with -1, so no friend is preselected.
     */
    public static void startSelectForFragment(BaseFragment fragment, int selectType, int code, int limit) {
        startSelectWithMustUin(fragment, selectType, code, limit, -1);
    }

    /**
     * Like startSelectForResult but for a fragment. A positive uin is preselected by the friend
     * loaders of modes 0, 6 and 7.
     */
    public static void startSelectWithMustUin(BaseFragment fragment, int selectType, int code, int limit, long uin) {
        Intent starter = new Intent(fragment.getActivity(), ContactSelectActivity.class);
        starter.putExtra("select_type", selectType);
        starter.putExtra("select_limit", limit);
        starter.putExtra("must_uin",uin);
        if(selectType == 3){
            starter.putExtra("select_title", AppEnv.getAppContext().getResources().getString(R.string.wall_menu_forward));
        }
        fragment.startActivityWithResult(starter, code);
        FriendiumLog.warn("startActivityTest  mustUin = " + uin) ;
    }

    /**
     * Launched without a result, so a mode 3 pick with a nonzero dialogType is delivered as an
     * EventBus ConversationListEvent carrying that type.
     */
    public static void startSelectForShare(Activity activity, int selectType, int limit, int dialogType) {
        Intent starter = new Intent(activity, ContactSelectActivity.class);
        starter.putExtra("select_type", selectType);
        starter.putExtra("select_limit", limit);
        starter.putExtra("must_uin", -1);
        if(selectType == 3){
            starter.putExtra("select_title", AppEnv.getAppContext().getResources().getString(R.string.wall_menu_forward));
        }
        starter.putExtra("share_dialog", dialogType);
        activity.startActivity(starter);
    }

    /**
     * Mode 5 lists the given buddies. Lists of up to three entries are preselected in full by
     * loadUserBuddies.
     */
    public static void startSelectUserBuddies(Activity activity, ArrayList<UserBuddy> contacts, int limit, int requestCode) {
        Intent starter = new Intent(activity, ContactSelectActivity.class);
        starter.putExtra("select_type", 5);
        starter.putExtra("select_limit", limit);
        starter.putParcelableArrayListExtra("select_userbuddy", contacts);
        activity.startActivityForResult(starter, requestCode);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 三个flag, 使页面在锁屏上也可以显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();
        // With permission 16 granted, a leftover dialog is closed. If the adapter is still showing
        // its empty hint, the extras and data are loaded again so the list can fill.
        if (PermissionHelper.hasPermission(this, 16)) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (adapter != null && adapter.isShowEmptyHint()) {
                initListeners();
            }
        }
    }

    @Override
    protected void initViews() {
        // Registered before the layout is set. The matching unregister is in onDestroy, and
        // LoginEvent delivery depends on this registration.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_contact_select);
    }

    @Override
    protected void initData() {

        titleBar = findViewById(R.id.activity_select_title);
        recyclerView = findViewById(R.id.activity_select_list);
        refreshLayout = findViewById(R.id.swipe_layout);
        // Pull-to-refresh stays off. The spinner only serves as a sync indicator switched on in
        // initListeners and off in onSyncEnd.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(getResources().getColor(ThemeUtils.getThemeColorRes()));

        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);
        titleBar.setRight2BtnListener(this);
        titleBar.setRightTextListener(this);
        titleBar.onResume();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is created with the current selectType. Each loader then calls setMode with
        // the mode it needs.
        adapter = new ContactSelectAdapter(this, selectType);
        adapter.setActivity(this);
        recyclerView.setAdapter(adapter);

        chooseLayout = findViewById(R.id.select_contact_choose_layout);
        chooseScroll = findViewById(R.id.select_contact_choose_scroll);

        // 查看全局搜索
        View layout = findViewById(R.id.select_contact_choose_search);
        searchText = findViewById(R.id.select_contact_choose_search_text);
        searchIcon = findViewById(R.id.search_icon);

        // The search bar opens GlobalSearchActivity with request code 0. It passes the items
        // currently listed so the search runs over the same set. When that set is null or empty,
        // the click returns and no search opens. The answer comes back in onActivityResult as
        // result_search_data.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ContactSelectActivity.this, GlobalSearchActivity.class);
                switch (selectType) {
                    case 0:
                    case 6:
                    case 7: {
                        // Friend modes search users (type 1). The pairs use buddy type 0 with each
                        // user's uuid.
                        intent.putExtra("extra_search_type", 1);

                        List<BuddyPair> pairs = new ArrayList<>();
                        List<UserCache> users = adapter.getUsers();
                        if (users == null || users.isEmpty()) {
                            return;
                        }
                        for (UserCache user : users) {
                            pairs.add(new BuddyPair(0, user.getUuid()));
                        }
                        intent.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<? extends Parcelable>) pairs);
                    }
                    break;
                    case 1:
                    case 8: {
                        // Mode 8 uses search type 6 and mode 1 uses type 1. The list of pairs is
                        // built the same way for both.
                        if (selectType == 8) {
                            intent.putExtra("extra_search_type", 6);
                        } else {
                            intent.putExtra("extra_search_type", 1);
                        }

                        List<BuddyPair> pairs = new ArrayList<>();
                        List<UserCache> users = adapter.getUsers();
                        if (users == null || users.isEmpty()) {
                            return;
                        }
                        for (UserCache user : users) {
                            pairs.add(new BuddyPair(0, user.getUuid()));
                        }
                        intent.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<? extends Parcelable>) pairs);
                    }
                    break;

                    case 2: {
                        // Contact cards use search type 5. Cards with a positive uuid become
                        // type-0 pairs. The others become type-2 pairs only if the first name
                        // parses as a long, for example "123" gives BuddyPair(2, 123). Names that
                        // fail to parse are skipped.
                        intent.putExtra("extra_search_type", 5);

                        List<BuddyPair> pairs = new ArrayList<>();
                        List<ContactCache> contacts = adapter.getContacts();
                        if (contacts == null || contacts.isEmpty()) {
                            return;
                        }
                        for (ContactCache contact : contacts) {
                            if (contact.getUuid() > 0) {
                                pairs.add(new BuddyPair(0, contact.getUuid()));
                            } else {
                                if (!TextUtils.isEmpty(contact.getFirstName())) {
                                    try {
                                        long cid = Long.valueOf(contact.getFirstName());
                                        pairs.add(new BuddyPair(2, cid));
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        intent.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<? extends Parcelable>) pairs);
                    }
                    break;
                    case 3: {
                        // Conversations use search type 2, keeping each conversation's own type
                        // and target id in the pair.
                        intent.putExtra("extra_search_type", 2);
                        List<BuddyPair> pairs = new ArrayList<>();
                        List<ChatConversation> contacts = adapter.getConversations();
                        if (contacts == null || contacts.isEmpty()) {
                            return;
                        }
                        for (ChatConversation contact : contacts) {
                            pairs.add(new BuddyPair(contact.getConversationType(), contact.getTargetId()));
                        }
                        intent.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<? extends Parcelable>) pairs);
                    }
                    break;

                    case 4: {
                        // Member search uses type 3 plus the group id, and sends MemberPair
                        // entries (group id, user id) under extra_member_pair instead of buddy
                        // pairs.
                        intent.putExtra("extra_search_type", 3);
                        intent.putExtra("extra_group_id", groupId);
                        List<MemberPair> pairs = new ArrayList<>();
                        List<GroupMember> members = adapter.getGroupMembers();
                        if (members == null || members.isEmpty()) {
                            return;
                        }
                        for (GroupMember member : members) {
                            pairs.add(new MemberPair(member.getGroupId(), member.getUserId()));
                        }
                        intent.putParcelableArrayListExtra("extra_member_pair", (ArrayList<? extends Parcelable>) pairs);
                    }
                    break;

                    case 5: {
                        intent.putExtra("extra_search_type", 1);

                        List<BuddyPair> pairs = new ArrayList<>();
                        List<UserCache> users = adapter.getUsers();
                        if (users == null || users.isEmpty()) {
                            return;
                        }
                        for (UserCache user : users) {
                            pairs.add(new BuddyPair(0, user.getUuid()));
                        }
                        intent.putParcelableArrayListExtra("extra_buddy_pair", (ArrayList<? extends Parcelable>) pairs);
                        break;
                    }
                    // Any other mode still opens the search, but with no search type or pairs.
                    default:
                        break;
                }
                startActivityForResult(intent, 0);
                overridePendingTransition(0, 0);
            }
        });

        // The listener only acts on sync end while the spinner is showing. That is the case where
        // this screen loaded an empty list during a running sync, so the reload then picks up the
        // synced data.
        SyncContactManager.getInstance().addListener(syncListener = new SyncContactManager.SyncListener() {
            @Override
            public void onSyncStart() {
            }

            @Override
            public void onSyncEnd() {
                if (!isFinishing() && refreshLayout != null && refreshLayout.isRefreshing()) {
                    contactsEmpty = false;
                    refreshLayout.setRefreshing(false);
                    initListeners();
                }
            }
        });
    }

    @Override
    protected void initListeners() {

        Intent intent = getIntent();
        // Missing extras keep the field defaults: mode 0, unlimited count, mustUin -1 and
        // shareDialogType 0.
        if (intent != null && intent.hasExtra("select_type")) {
            selectType = intent.getIntExtra("select_type", 0);
        }
        if (intent != null && intent.hasExtra("select_limit")) {
            limit = intent.getIntExtra("select_limit", Integer.MAX_VALUE);
            // A zero or negative limit is stored but never passed to the adapter.
            if (limit > 0) {
                adapter.setMaxCount(limit);
            }
        }

        if(intent.hasExtra("system_share_select")){
            systemShareList = intent.getParcelableArrayListExtra("system_share_select");
        }

        if(intent.hasExtra("must_uin")){
            mustUin = intent.getLongExtra("must_uin",-1);
            FriendiumLog.warn("startActivityTest  mMustUin = " + mustUin);
        }
        if(intent.hasExtra("share_dialog")){
            shareDialogType =  intent.getIntExtra("share_dialog", 0);
        }

        // Exactly one loader runs per call. Modes 1 and 8 share loadUserCaches, and unknown modes
        // load nothing.
        switch (selectType) {
            case 0:
                loadContacts();
                break;
            case 1:
                loadUserCaches();
                break;
            case 2:
                loadContactCards();
                break;
            case 3:
                loadConversations();
                break;
            case 4:
                loadGroupMembers();
                break;
            case 5:
                loadUserBuddies();
                break;

            case 6:
                loadContactsWithOkButton();
                break;

            case 7:
                loadContactsWithDisabledOk();
                break;
            case 8:
                loadUserCaches();
                break;
            default:
                break;
        }
        // 自定义TitleBar
        if (intent != null && intent.hasExtra("select_title")) {
            String title = getIntent().getStringExtra("select_title");
            titleBar.setTitle(title);
        }

        // contactsEmpty was just set by the loader. The spinner is shown only while a sync is
        // still running, and onSyncEnd clears it.
        if (contactsEmpty && SyncContactManager.getInstance().isSyncing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.base_title_bar_back_btn: {
                this.finish();
            }
            break;
            // The second button only acts in modes 1 and 5. It returns the selected users with
            // select_action 102, which onActivityResult compares against 101 when mode 8 starts a
            // call.
            case R.id.base_title_bar_right2_btn:
                if (selectType == 1) {
                    List<UserCache> users = adapter.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) users);
                    intent.putExtra("select_action", 102);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (selectType == 5) {
                    List<UserCache> users = adapter.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) users);
                    intent.putExtra("select_action", 102);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                }
                break;

            case R.id.base_title_bar_right_btn: {

                // Friend modes 0, 6 and 7 return the selected users without a select_action.
                if (selectType == 0 || selectType == 6 || selectType == 7) {
                    List<UserCache> users = adapter.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) users);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (selectType == 1) {
                    List<UserCache> caches = adapter.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) caches);
                    intent.putExtra("select_action", 101);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (selectType == 4) {
                    List<GroupMember> members = adapter.getSelectedGroupMembers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache"
                            , (ArrayList<? extends Parcelable>) members);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                } else if (selectType == 3) {
                    List<ChatConversation> chats = adapter.getSelectedConversations();
                    // A non-null selection with a share dialog type is posted as a copied list and
                    // the screen finishes. Otherwise the choice goes to the share send screen or
                    // back as a result.
                    if(shareDialogType !=0 && chats !=null ){
                        ArrayList<ChatConversation> forwardList = new ArrayList<>(chats);
                        EventBus.getDefault().post(new EventParams.ConversationListEvent(forwardList,shareDialogType));
                        finish();
                    }else {
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) chats);
                        if (systemShareList != null && !systemShareList.isEmpty()) {
                            intent.putParcelableArrayListExtra("system_share_select", systemShareList);
                            intent.setClass(ContactSelectActivity.this, SystemShareSendActivity.class);
                            startActivity(intent);
                        } else {
                            this.finishWithResult(Activity.RESULT_OK, intent);
                            this.finish();
                        }
                    }
                } else if (selectType == 5) {
                    List<UserCache> users = adapter.getSelectedUsers();
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_user_cache", (ArrayList<? extends Parcelable>) users);
                    intent.putExtra("select_action", 101);
                    this.finishWithResult(Activity.RESULT_OK, intent);
                    this.finish();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two kinds of result arrive here: a list from a nested picker under select_user_cache, or
        // a single hit from GlobalSearchActivity. An empty or missing list is ignored.
        if (data != null && data.hasExtra("select_user_cache")) {
            List<UserCache> caches = data.getParcelableArrayListExtra("select_user_cache");
            if (caches == null || caches.isEmpty()) {
                return;
            }

            // Mode 8 starts a call with the chosen users. The flag is true only when select_action
            // is 101, and a missing action also counts as 101. Other modes turn the users into a
            // chat or a new group.
            if(selectType == 8) {
                int action = data.getIntExtra("select_action", 101);
                VoipUtils.startCall(this, caches, action == 101);
            }else {
                returnUserCacheList(caches);
            }

        } else if (data != null && data.hasExtra("result_search_data") && data.hasExtra("result_search_type")) {
            int searchType = data.getIntExtra("result_search_type", 1);
            SearchBuddy searchBuddy = (SearchBuddy) data.getParcelableExtra("result_search_data");
            FriendiumLog.debug(simpleClassName + "searchType = " + searchType
                    + "   searchBuddy = " + ((searchBuddy == null ? "null" : searchBuddy.displayName)));
            if (adapter != null) {
                // A search hit is only handed to the adapter while the chip count is below limit.
                // With limit 3 and three chips, a fourth hit shows a toast instead of being added.
                if (chosenViews.size() < limit) {
                    adapter.setSearchData(searchType, searchBuddy);
                } else {
                    if (selectType == 4) {
                        // The mode 4 toast is formatted with a fixed 20, not with limit.
                        ToastUtils.showShortText(String.format(getString(R.string.select_muc_member_none_left), String.valueOf(20)));
                    } else {
                        ToastUtils.showShortText(String.format(getString(R.string.member_count_limit_hint), limit));
                    }
                }
            }
        }
    }

    private void loadContacts() {
        // Mode 0 uses the adapter in single-pick mode (second argument true), and the confirm
        // button is hidden.
        adapter.setMode(0, true);

        List<UserCache> users = UserCacheManager.getFriends();

        List<Long> excludeList = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("select_exclude")) {
            excludeList.addAll((List<Long>) getIntent().getSerializableExtra("select_exclude"));
        }
        FriendiumLog.verbose("[select] exclues size:" + excludeList.size());
        UserCache mustCache = null;
        if (users == null || users.isEmpty()) {
            contactsEmpty = true;
        } else {
            Iterator<UserCache> iterator = users.iterator();
            while (iterator.hasNext()) {
                UserCache cache = iterator.next();
                // Drops friends named in select_exclude and every friend whose uuid is 900000 or
                // below. While walking the list, it remembers the one matching mustUin.
                if (excludeList.contains(cache.getUuid()) || cache.getUuid() <= 900000L) {
                    FriendiumLog.verbose("[select] exclude id:" + cache.getUuid());
                    iterator.remove();
                } else {
                    if (mustUin > 0) {
                        if (cache.getUuid() == mustUin) {
                            mustCache = cache;
                        }
                    }
                }
            }
        }
        List<UserCache> chosenItems = new ArrayList<>();
        if (mustCache != null) {
            chosenItems.add(mustCache);
        }
        // The must-have friend, if found, is passed as already chosen. updateTitleAndButtons then
        // adds its chip and sets the title to "1" or "1/limit".
        adapter.setUserData(users, chosenItems);

        titleBar.setTitle(R.string.default_select_title);
        titleBar.setRightBtnVisiable(View.GONE);

        if (mustCache != null) {
            updateTitleAndButtons(1, limit, mustCache);
        }
    }

    private void loadContactsWithOkButton() {
        // Same filtering as loadContacts, but in multi-pick mode 6 with an OK button that starts
        // disabled until something is chosen.
        adapter.setMode(6, false);

        List<UserCache> users = UserCacheManager.getFriends();

        List<Long> excludeList = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("select_exclude")) {
            excludeList.addAll((List<Long>) getIntent().getSerializableExtra("select_exclude"));
        }
        FriendiumLog.verbose("[select] exclues size:" + excludeList.size());
        UserCache mustCache = null;
        if (users == null || users.isEmpty()) {
            contactsEmpty = true;
        } else {
            Iterator<UserCache> iterator = users.iterator();
            while (iterator.hasNext()) {
                UserCache cache = iterator.next();
                if (excludeList.contains(cache.getUuid()) ||
                        cache.getUuid() <= 900000L) {
                    FriendiumLog.verbose("[select] exclude id:" + cache.getUuid());
                    iterator.remove();
                } else {
                    if (mustUin > 0) {
                        if (cache.getUuid() == mustUin) {
                            mustCache = cache;
                        }
                    }
                }
            }
        }
        List<UserCache> chosenItems = new ArrayList<>();
        if (mustCache != null) {
            chosenItems.add(mustCache);
        }
        adapter.setUserData(users, chosenItems);

        titleBar.setTitle(R.string.default_select_title);
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setRightBtnEnable(false);

        if (mustCache != null) {
            updateTitleAndButtons(1, limit, mustCache);
        }
    }

    private void loadContactsWithDisabledOk() {
        // Only the uuid threshold removes entries here. Ids from select_exclude stay in the list
        // and go to setUsersWithExcluded, which receives them separately from the users.
        adapter.setMode(7, false);

        List<UserCache> users = UserCacheManager.getFriends();

        List<Long> excludeList = new ArrayList<>();
        if (getIntent() != null && getIntent().hasExtra("select_exclude")) {
            excludeList.addAll((List<Long>) getIntent().getSerializableExtra("select_exclude"));
        }
        FriendiumLog.verbose("[select] exclues size:" + excludeList.size());

        UserCache mustCache = null;
        if (users == null || users.isEmpty()) {
            contactsEmpty = true;
        } else {
            Iterator<UserCache> iterator = users.iterator();
            while (iterator.hasNext()) {
                UserCache cache = iterator.next();
                if (cache.getUuid() <= 900000L) {
                    FriendiumLog.verbose("[select] exclude id:" + cache.getUuid());
                    iterator.remove();
                } else {
                    if (mustUin > 0) {
                        if (cache.getUuid() == mustUin) {
                            mustCache = cache;
                        }
                    }
                }
            }
        }

        List<UserCache> chosenItems = new ArrayList<>();
        if (mustCache != null) {
            chosenItems.add(mustCache);
        }
        adapter.setUsersWithExcluded(users, chosenItems, excludeList);

        titleBar.setTitle(R.string.default_select_title);
        // Mode 7 swaps the OK drawable between disabled and enabled in updateTitleAndButtons as
        // the count moves between zero and non-zero.
        titleBar.setRightBtn(R.drawable.action_button_ok_disable);
        titleBar.setRightBtnEnable(false);
        if (mustCache != null) {
            updateTitleAndButtons(1, limit, mustCache);
        }
    }

    private void loadUserCaches() {
        adapter.setMode(selectType, false);
        List<UserCache> users = UserCacheManager.getFriends();

        // Filtering only happens when select_exclude is present. Without it, friends with a uuid
        // of 900000 or below also stay in the list.
        if (getIntent() != null && getIntent().hasExtra("select_exclude")) {
            List<Long> excludeList = new ArrayList<>();
            excludeList.addAll((List<Long>) getIntent().getSerializableExtra("select_exclude"));

            if (users != null && !users.isEmpty()) {
                Iterator<UserCache> iterator = users.iterator();
                while (iterator.hasNext()) {
                    UserCache u = iterator.next();
                    if (excludeList.contains(u.getUuid())
                            || u.getUuid() <= 900000L) {
                        iterator.remove();
                    }
                }
            }
        }

        if (users == null || users.isEmpty()) {
            contactsEmpty = true;
        }
        // No items start chosen in modes 1 and 8.
        adapter.setUserData(users, null);

        titleBar.setTitle(R.string.default_select_title);
        // Only mode 1 gets the two call buttons. They start disabled and are enabled once
        // something is picked.
        if (selectType == 1) {
            titleBar.setRightBtn(R.drawable.action_call);
            titleBar.setRight2Btn(R.drawable.action_video);
            titleBar.setRightBtnEnable(false);
            titleBar.setRight2BtnEnable(false);
        }
    }

    private void loadContactCards() {
        adapter.setMode(2, true);

        List<ContactCache> contacts = ContactCacheManager.getAll();

        if (contacts != null && !contacts.isEmpty()) {
            Iterator<ContactCache> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                ContactCache contact = iterator.next();
                // Only cards with a uuid from 1 to 900000 are removed. Cards with uuid 0 or below
                // stay, and the search click handles them through their first name.
                if (contact.getUuid() > 0 && contact.getUuid() <= 900000L) {
                    iterator.remove();
                }
            }
        } else {
            contactsEmpty = true;
        }
        Log.w("initForCard", "contacts = " + (contacts == null ? 0 : contacts.size()));
        adapter.setContacts(contacts);

        titleBar.setTitle(R.string.default_select_title);
    }

    private void loadConversations() {
        // The fast-scroll index is hidden for conversations, and the list fills asynchronously
        // once the query ends.
        recyclerView.setFastScrollVisiable(false);
        adapter.setMode(3, false);

        titleBar.setTitle(R.string.wall_menu_forward);
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setRightBtnEnable(false);

        AsyncExecutor.executeOnDefaultPool(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                // Runs off the main thread. onPostExecute passes the result to applyConversations
                // on the main thread.
                return queryConversations(objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyConversations((List<ChatConversation>) o);
            }

            protected List<ChatConversation> queryConversations(final Object... disPlays) {

                List<ChatConversation> conversations = ChatStore.getInstance().loadAllConversations();
                if (conversations != null && !conversations.isEmpty()) {
                    // 过滤不合法的conversation
                    Iterator<ChatConversation> iterator = conversations.iterator();
                    while (iterator.hasNext()) {
                        ChatConversation conversation = iterator.next();
                        // Only one-to-one conversations (type 0) with a target id of 900000 or
                        // below are dropped; other conversation types are kept whatever their id.
                        if (conversation.getConversationType() == 0
                                && conversation.getTargetId() <= 900000L) {
                            iterator.remove();
                        }
                    }
                }
                if (conversations != null && conversations.size() > 1) {
                    // Uses ChatConversation's natural order. Lists of zero or one entry are left
                    // as they are.
                    Collections.sort(conversations);
                }
                return conversations;
            }

            protected void applyConversations(List<ChatConversation> conversations) {
                // Calls AsyncTask's own onPostExecute before giving the list to the adapter.
                super.onPostExecute(conversations);
                adapter.setConversations(conversations);
            }
        });
    }

    private void loadGroupMembers() {
        adapter.setMode(4, true);

        titleBar.setTitle(R.string.default_select_title);
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setRightBtnEnable(false);

        // Without an intent, the title bar is set up but no members load.
        if (getIntent() == null) {
            return;
        }

        final Intent intent = getIntent();
        groupId = intent.getLongExtra("select_group_id", 0);
        final List<Long> excludeList = new ArrayList<>();
        if (intent.hasExtra("select_exclude")) {
            excludeList.addAll((List<Long>) intent.getSerializableExtra("select_exclude"));
        }

        // The member query and filtering run on a background task. The adapter is only touched in
        // the runnable posted to AppEnv's handler.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                final List<GroupMember> members = GroupDbHelper.INSTANCE.getGroupMembersAll(groupId);
                if (members != null && !members.isEmpty()) {
                    Iterator<GroupMember> iterator = members.iterator();
                    while (iterator.hasNext()) {
                        GroupMember member = iterator.next();
                        // The current user is always removed, and their role decides isGroupAdmin
                        // (role 4 or 3). When the exclude list is empty the loop stops here, so
                        // members after this entry are not checked against the uuid threshold.
                        if (member.getUserId() == (AccountManager3.getInstance().getUuid())) {
                            isGroupAdmin = member.getRole() == 4
                                    || member.getRole() == 3;
                            iterator.remove();

                            if( excludeList.isEmpty() ) {
                                break;
                            }
                            continue;
                        }
                        if (excludeList.contains(member.getUserId()) || member.getUserId() <= 900000L) {
                            iterator.remove();
                        }
                    }
                }

                if (!isFinishing() && members != null && !members.isEmpty()) {
                    Collections.sort(members);
                }
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at post time because the activity may have started
                        // finishing while the query ran. An empty result leaves the adapter
                        // unchanged.
                        if (!isFinishing() && members != null && !members.isEmpty()) {
                            adapter.setGroupMembers(groupId, isGroupAdmin, members);
                        }
                    }
                });
            }
        });
    }

    private void loadUserBuddies() {
        // Read as UserCache items from the select_userbuddy extra.
        List<UserCache> fromNewGroup = getIntent().getParcelableArrayListExtra("select_userbuddy");

        adapter.setMode(5, false);
        boolean flag = false;

        if (fromNewGroup != null) {
            // Up to three entries are all preselected. Each one gets a chip through
            // updateTitleAndButtons called with the full size. For two entries and limit 9 the
            // title reads "2/9" after both calls.
            if (fromNewGroup.size() <= 3) {
                adapter.setUserData(fromNewGroup, fromNewGroup);
                for (UserCache userCache : fromNewGroup) {
                    updateTitleAndButtons(fromNewGroup.size(), limit, userCache);
                }
                // The call buttons are enabled only for a non-empty preselected list. A null list
                // or one with more than three entries leaves them disabled.
                flag = !fromNewGroup.isEmpty() ? true : false;

            } else {
                adapter.setUserData(fromNewGroup, null);
                titleBar.setTitle(R.string.default_select_title);
            }
        }

        titleBar.setRightBtn(R.drawable.action_call);
        titleBar.setRight2Btn(R.drawable.action_video);
        titleBar.setRightBtnEnable(flag);
        titleBar.setRight2BtnEnable(flag);
    }

    public void returnUserCache(UserCache cache) {
        // A uuid of 0 is treated as no selection and nothing is returned.
        if (cache == null || cache.getUuid() == 0) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("select_user_cache", cache);
        this.finishWithResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    public void returnContactCache(ContactCache cache) {
        if (cache == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("select_user_cache", cache);
        this.finishWithResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    public void returnMemberAll(long groupId) {
        // Returns the group id under result_member_all when the everyone entry is picked; a
        // non-positive id returns nothing.
        if (groupId <= 0) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("result_member_all", groupId);
        this.finishWithResult(Activity.RESULT_OK, intent);
        this.finish();
    }


    public void returnConversation(ChatConversation conversation) {
        if (conversation == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("select_user_cache", conversation);
        this.finishWithResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    public void returnGroupMember(GroupMember member) {
        if (member == null) {
            return;
        }
        // Wrapped in a one-element list so the caller reads the same list format as a multi-member
        // pick.
        List<GroupMember> members = new ArrayList<>();
        members.add(member);
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("select_user_cache", (java.util.ArrayList<? extends Parcelable>) members);
        this.finishWithResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * size is the count supplied by the caller, not chosenViews.size(). For size 3 and maxCount 9
     * the title is "3/9"; with an unlimited cap it is "3". Every call also toggles the chip for
     * data.
     */
    public void updateTitleAndButtons(int size, int maxCount, Object data) {
        if (maxCount == Integer.MAX_VALUE) {
            titleBar.setTitle("" + size);
        } else {
            titleBar.setTitle(size + "/" + maxCount);
        }

        // With nothing chosen, both buttons are disabled and the search hint text is shown again;
        // any count above zero hides it.
        if (size == 0) {
            if (selectType == 7) {
                titleBar.setRightBtn(R.drawable.action_button_ok_disable);
            }
            titleBar.setRightBtnEnable(false);
            titleBar.setRight2BtnEnable(false);
            searchText.setVisibility(View.VISIBLE);
        } else {
            if (selectType == 7) {
                titleBar.setRightBtn(R.drawable.action_button_ok);
            }
            titleBar.setRightBtnEnable(true);
            titleBar.setRight2BtnEnable(true);
            searchText.setVisibility(View.GONE);
        }

        toggleChosenItem(data, maxCount);
    }

    /**
     * Turns the item into a BuddyPair key. A chat or user becomes type 0 and a group becomes type
     * 1, and for conversations the user or group is looked up only to load the avatar. Then the
     * chip is added if absent or removed if present. Any other item type is ignored.
     */
    private void toggleChosenItem(Object data, final int maxCount) {
        UserCache userCache = null;
        GroupInfo groupInfo = null;
        BuddyPair pair = null;
        GroupMember member = null;
        if (data instanceof GroupMember) {
            member = (GroupMember) data;
            pair = new BuddyPair(0, member.getUserId());
        } else if (data instanceof UserCache) {
            userCache = (UserCache) data;
            pair = new BuddyPair(0, userCache.getUuid());
        } else {
            if (data instanceof ChatConversation) {
                ChatConversation conversation = (ChatConversation) data;
                pair = new BuddyPair(conversation.getConversationType(), conversation.getTargetId());
                if (conversation.getConversationType() == 0) {
                    userCache = UserCacheManager.getOrLoad(conversation.getTargetId());
                } else if (conversation.getConversationType() == 1) {
                    groupInfo = GroupCacheManager.INSTANCE.getGroupInfo(conversation.getTargetId());
                }
            } else if (data instanceof GroupInfo) {
                groupInfo = (GroupInfo) data;
                pair = new BuddyPair(1, groupInfo.getGroupId());
            }
        }

        if (pair == null) {
            return;
        }

        // The key is a freshly built BuddyPair, so finding an existing chip depends on BuddyPair
        // comparing by value. A second call with the same item removes the chip instead of adding
        // another.
        if (chosenViews.containsKey(pair)) {
            chooseLayout.removeView(chosenViews.get(pair));
            chosenViews.remove(pair);
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.select_contact_choose_item, null, false);
            MLDraweeView avatar = view.findViewById(R.id.select_contact_choose_avatar);
            // Type 0 chips show a member avatar when the item was a GroupMember, otherwise a user
            // avatar, each sized to 45dp. Type 1 chips show the group avatar.
            if (pair.getBuddyType() == 0) {
                if (member != null) {
                    FrescoUtils.loadMemberAvatarSized(member, avatar, DisplayUtils.dpToPxDefault(45.0F));
                } else {
                    FrescoUtils.loadUserAvatarSized(userCache, avatar, DisplayUtils.dpToPxDefault(45.0F));
                }
            } else if (pair.getBuddyType() == 1) {
                FrescoUtils.loadGroupAvatar(groupInfo, avatar);
            }

            final BuddyPair chosenPair = pair;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击头像上的叉
                    chooseLayout.removeView(chosenViews.get(chosenPair));
                    chosenViews.remove(chosenPair);

                    // Tapping a chip deselects the item in the adapter as well. The title and
                    // buttons are then recomputed from the remaining chip count, because
                    // updateTitleAndButtons is not called on this path.
                    adapter.removePair(chosenPair);

                    int current = chosenViews.size();
                    if (maxCount == Integer.MAX_VALUE) {
                        titleBar.setTitle("" + current);
                    } else {
                        titleBar.setTitle(current + "/" + maxCount);
                    }
                    if (current == 0) {
                        titleBar.setRightBtnEnable(false);
                        titleBar.setRight2BtnEnable(false);
                        searchText.setVisibility(View.VISIBLE);
                    } else {
                        titleBar.setRightBtnEnable(true);
                        titleBar.setRight2BtnEnable(true);
                        searchText.setVisibility(View.GONE);
                    }
                }
            });
            chooseLayout.addView(view);
            chosenViews.put(pair, view);
            // Posted so the scroll runs after the new chip is laid out, which keeps the newest
            // chip in view at the right end.
            chooseScroll.post(new Runnable() {
                @Override
                public void run() {
                    chooseScroll.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    private void returnUserCacheList(List<UserCache> caches) {
        List<ChatConversation> conversations = new ArrayList<>();

        // One user opens or returns the one-to-one conversation. It is looked up first in
        // ChatManager's in-memory map and then in ChatStore.
        if (caches.size() == 1) {

            UserCache cache1 = caches.get(0);
            ChatConversation conversation = ChatManager.getInstance().conversations.get(new BuddyPair(0, cache1.getUuid()));
            if (conversation == null) {
                conversation = ChatStore.getInstance().findConversation(0, cache1.getUuid());
            }
            conversations.add(conversation);
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("select_user_cache", (java.util.ArrayList<? extends Parcelable>) conversations);
            if (systemShareList != null && !systemShareList.isEmpty()) {
                intent.putParcelableArrayListExtra("system_share_select", systemShareList);
                intent.setClass(ContactSelectActivity.this, SystemShareSendActivity.class);
                startActivity(intent);
            } else {
                this.finishWithResult(Activity.RESULT_OK, intent);
            }
            this.finish();

        } else if (caches.size() == 2) {
            // Two users, one of whom is the current account, also mean a one-to-one chat with the
            // other. For [self, A] the result is A's conversation.
            if (caches.get(0).getUuid() == AccountManager3.getInstance().getUuid()) {

                UserCache cache1 = caches.get(1);
                ChatConversation conversation = ChatManager.getInstance().conversations.get(new BuddyPair(0, cache1.getUuid()));
                if (null == conversation) {
                    conversation = ChatStore.getInstance().findConversation(0, cache1.getUuid());
                }
                conversations.add(conversation);
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("select_user_cache", (java.util.ArrayList<? extends Parcelable>) conversations);
                if (systemShareList != null && !systemShareList.isEmpty()) {
                    intent.putParcelableArrayListExtra("system_share_select", systemShareList);
                    intent.setClass(ContactSelectActivity.this, SystemShareSendActivity.class);
                    startActivity(intent);
                } else {
                    this.finishWithResult(Activity.RESULT_OK, intent);
                }
                this.finish();

            } else if (caches.get(1).getUuid() == AccountManager3.getInstance().getUuid()) {

                UserCache cache = caches.get(0);
                ChatConversation conversation = ChatManager.getInstance().conversations.get(new BuddyPair(0, cache.getUuid()));
                if (null == conversation) {
                    conversation = ChatStore.getInstance().findConversation(0, cache.getUuid());
                }
                conversations.add(conversation);
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("select_user_cache", (java.util.ArrayList<? extends Parcelable>) conversations);
                if (systemShareList != null && !systemShareList.isEmpty()) {
                    intent.putParcelableArrayListExtra("system_share_select", systemShareList);
                    intent.setClass(ContactSelectActivity.this, SystemShareSendActivity.class);
                    startActivity(intent);
                } else {
                    this.finishWithResult(Activity.RESULT_OK, intent);
                }
                this.finish();
            } else {
                Iterator<UserCache> iterator = caches.iterator();
                while (iterator.hasNext()) {
                    UserCache c = iterator.next();
                    if (c.getUuid() == AccountManager3.getInstance().getUuid()) {
                        iterator.remove();
                        break;
                    }
                }
                presenter.createGroup(caches);
            }
        } else {
            // Three or more users make a group after the first entry equal to the current account
            // is removed. For [A, B, self] the group is created with A and B. The outcome arrives
            // in onConversationChanged.
            Iterator<UserCache> iterator = caches.iterator();
            while (iterator.hasNext()) {
                UserCache c = iterator.next();
                if (c.getUuid() == AccountManager3.getInstance().getUuid()) {
                    iterator.remove();
                    break;
                }
            }
            presenter.createGroup(caches);
        }
    }

    /**
     * A LoginEvent closes the picker. It is delivered on the main thread while the registration
     * from initViews is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.LoginEvent loginEvent) {
        finish();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clears the adapter's reference to this activity and removes the sync and EventBus
        // registrations so neither can call back into a destroyed screen.
        adapter.setActivity((ContactSelectActivity) null);
        titleBar.onPause();
        SyncContactManager.getInstance().removeListener(syncListener);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Shows the creating-the-group loading dialog. onConversationChanged dismisses it when the
        // outcome arrives.
        progressDialog = LoadingDialog.showLoading(this, getString(R.string.creating_the_group));

    }

    @Override
    public void onConversationChanged(boolean isChanged, GroupInfo groupInfo, ChatConversation conversation) {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // On success, the new conversation goes through the same path as a single pick: to the
        // share send screen when share items exist, otherwise as the result. On failure, a toast
        // is shown and the screen closes without a result.
        if (isChanged) {

            List<ChatConversation> conversations = new ArrayList<>();
            conversations.add(conversation);
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("select_user_cache", (java.util.ArrayList<? extends Parcelable>) conversations);
            if (systemShareList != null && !systemShareList.isEmpty()) {
                intent.putParcelableArrayListExtra("system_share_select", systemShareList);
                intent.setClass(ContactSelectActivity.this, SystemShareSendActivity.class);
                startActivity(intent);
            } else {
                this.finishWithResult(Activity.RESULT_OK, intent);
            }
            this.finish();
        } else {
            ToastUtils.showShortToast(R.string.handle_failure);
            finish();
        }
    }

    /**
     * Called from onResume, so a theme change is applied on every return to the screen. Night mode
     * uses a white search icon, and day mode uses a tinted one.
     */
    private void updateTheme() {
        applyViewBackground(findViewById(R.id.activity_select_root));
        if (ThemeUtils.isNightMode()) {
            searchText.setTextColor(getResources().getColor(R.color.theme_color_night_list_sub));
            searchIcon.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_search_svg, R.color.white));
        } else {
            searchText.setTextColor(getResources().getColor(R.color.theme_color_blue_list_sub));
            searchIcon.setImageDrawable(ThemeUtils.getTintedDrawable(R.drawable.action_search_svg, R.color.theme_color_green_user_icon));
        }
    }
}
