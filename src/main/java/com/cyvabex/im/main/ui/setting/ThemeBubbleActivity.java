/*
 * Bubble-style picker with a four-column grid of bubble choices (MessageAdapter) above a ListView
 * that previews two sample messages in the selected bubble (ChatAdapter). loadBubbles fills the
 * shared bubbles list with the default entry, then qualifying cached online bubbles, then a fixed
 * run of built-in ids. initListeners maps the saved bubble id to a list index, points both
 * adapters at it and starts a background refresh of BubbleManager's cache. Tapping a grid item
 * changes only the preview; confirm saves the adapter's value through ThemeUtils.setBubbleTheme.
 * The screen stays registered on EventBus from onCreate to onDestroy, so a KeywordEvent redraws
 * both lists.
 */
package com.cyvabex.im.main.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.bean.ChatMessage;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.app.BubbleManager;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.main.ui.adapter.ChatAdapter;
import com.cyvabex.im.main.ui.adapter.MessageAdapter;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/cyvabex_frienduim/setting_bubble")
public class ThemeBubbleActivity extends BaseActivity implements View.OnClickListener, MessageAdapter.OnItemClickListener {
    private FTitleBar titleBar;
    private TextView tipView;
    private RecyclerView recyclerView;
    private MessageAdapter bubbleAdapter;
    private ListView listView;
    private ChatAdapter messageAdapter;
    private View rootView;
    /**
     * Static, so every instance shares it. loadBubbles replaces it on each initData, and index 0
     * always holds the default themeMap entry that initListeners falls back to.
     */
    private static List<ThemeItem> bubbles = new ArrayList<>();
    
    /**
     * Starting an Activity from a non-Activity context such as an Application or Service requires
     * FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, ThemeBubbleActivity.class);
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is matched by unregister in onDestroy; onEvent below receives
        // KeywordEvent on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_theme_bubble);
    }

    @Override
    protected void initData() {
        // Fills bubbles first; initListeners later reads it by index to find and show the saved
        // bubble.
        loadBubbles();
        rootView = findViewById(R.id.theme_msg_root);
        titleBar = findViewById(R.id.theme_msg_title);
        titleBar.setTitle(R.string.settings_themes_message);
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);

        tipView = findViewById(R.id.bubble_tip);
        listView = findViewById(R.id.listview);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        bubbleAdapter = new MessageAdapter(this, this);
        messageAdapter = new ChatAdapter(this);

        // Two empty TextViews, each 10dp high, are added as header and footer to leave space above
        // and below the two preview messages.
        int px10dp = DisplayUtils.dpToPxDefault(10.0f);
        TextView tvTop = new TextView(getApplicationContext());
        tvTop.setHeight(px10dp);
        TextView tvBottom = new TextView(getApplicationContext());
        tvBottom.setHeight(px10dp);
        listView.addHeaderView(tvTop);
        listView.addFooterView(tvBottom);
    }

    @Override
    protected void initListeners() {
        int position = 0;
        // The saved value is a bubble theme id, not a list index, and it defaults to 0 when
        // nothing is stored.
        int id = PreferenceUtils.getUserInt("key_user_msg_theme", 0);
        if (id < 1000) {   // 小于1000的旧值重置为默认气泡
            // The reset is written back through setBubbleTheme, so this also runs for a stored 0.
            // For example, a stored 5 becomes 0 and the default entry at index 0 is selected.
            ThemeUtils.setBubbleTheme(0);
            id = 0;
        }
        // Linear search for the list index of the saved id. If no entry matches, for example an
        // online bubble that is missing from the cache, position stays 0 and the default bubble is
        // shown.
        for (int i = 0; i < bubbles.size(); i++) {
            if (bubbles.get(i).themeId == id) {
                position = i;
                break;
            }
        }
        tipView.setText(bubbles.get(position).bubbleTitle);
        messageAdapter.setSelectedChat(bubbles.get(position));
        // setPosition receives the theme id rather than the list index, and onClick later passes
        // getPosition() straight to setBubbleTheme, so the adapter's value is handled as a theme
        // id.
        bubbleAdapter.setPosition(id);
        // The preview items are set before the ListView gets its adapter, so the first layout
        // already shows both messages.
        messageAdapter.setItems(createMessages());
        listView.setAdapter(messageAdapter);
        recyclerView.setAdapter(bubbleAdapter);
        bubbleAdapter.setItems(bubbles);
        // Scrolls the grid so the saved bubble is in view when it sits far down the list.
        if (recyclerView.getLayoutManager() != null) {
            recyclerView.getLayoutManager().scrollToPosition(position);
        }
        // Refreshes BubbleManager's cache off the main thread: an empty cache is loaded in full,
        // otherwise syncBubbleInfo is called from BubbleManager.maxId. The on-screen bubbles list
        // is not rebuilt here; loadBubbles picks up the cache the next time initData runs.
        AsyncExecutor.submitTask(new Runnable() {
            @Override
            public void run() {
                if (BubbleManager.bubbleCache.size() == 0) BubbleManager.initBubbleList();
                else BubbleManager.syncBubbleInfo(BubbleManager.maxId, 0, new ArrayList<>());
            }
        });
    }

    /**
     * Builds the two fixed preview messages for the ListView. Only their bodies are set, each
     * wrapped by BidiUtils.wrapBidi with 0, and the list order is the display order.
     */
    public List<ChatMessage> createMessages() {
        List<ChatMessage> messageList = new ArrayList<>();
        ChatMessage msgIn  =  new ChatMessage();
        msgIn.setBody(BidiUtils.wrapBidi("I love Friendium! Instantaneous, and very intuitive.", 0));
        ChatMessage msgOut =  new ChatMessage();
        msgOut.setBody(BidiUtils.wrapBidi("Yes! Brilliant!", 0));
        messageList.add(msgIn);
        messageList.add(msgOut);
        return messageList;
    }
    
    public void loadBubbles() {
        // themeMap has to be filled before the lookups below, which read it by bubble id.
        ThemeUtils.initThemeMap();
        // clear() empties the old list object before a new one replaces it, so anything still
        // holding the previous list sees it empty.
        bubbles.clear();
        bubbles = new ArrayList<>();

        bubbles.add(ThemeUtils.themeMap.get(0));
        // Cached online bubbles come right after the default; when there are two or more, they are
        // sorted by ThemeItem's own ordering.
        if (BubbleManager.bubbleCache.size() > 0) { // 有缓存的在线气泡
            List<ThemeItem> list = new ArrayList<>(BubbleManager.bubbleCache.values());
            if (list.size() > 1) {
                Collections.sort(list);
            }
            for (ThemeItem t : list) {
                // Keeps entries with status 0 and ids of 1000 or more. 1118 is skipped here
                // because the fixed list below always appends themeMap's 1118 entry last.
                if (t.status == 0 && t.getThemeId() != 1118 && t.getThemeId() >= 1000) {
                    bubbles.add(t);
                }
            }
        }
        // Built-in bubbles by id, in the order the grid shows them after the online ones. To add,
        // remove or reorder one, change both the variable and its place in the Arrays.asList call.
        ThemeItem bubble1 = ThemeUtils.themeMap.get(1108);
        ThemeItem bubble2 = ThemeUtils.themeMap.get(1017);
        ThemeItem bubble3 = ThemeUtils.themeMap.get(1033);
        ThemeItem bubble4 = ThemeUtils.themeMap.get(1044);
        ThemeItem bubble5 = ThemeUtils.themeMap.get(1031);
        ThemeItem bubble6 = ThemeUtils.themeMap.get(1034);
        ThemeItem bubble7 = ThemeUtils.themeMap.get(1030);
        ThemeItem bubble8 = ThemeUtils.themeMap.get(1041);
        ThemeItem bubble9 = ThemeUtils.themeMap.get(1014);
        ThemeItem bubble10 = ThemeUtils.themeMap.get(1006);
        ThemeItem bubble11 = ThemeUtils.themeMap.get(1028);
        ThemeItem bubble12 = ThemeUtils.themeMap.get(1029);
        ThemeItem bubble13 = ThemeUtils.themeMap.get(1045);
        ThemeItem bubble14 = ThemeUtils.themeMap.get(1102);
        ThemeItem bubble15 = ThemeUtils.themeMap.get(1103);
        ThemeItem bubble16 = ThemeUtils.themeMap.get(1013);
        ThemeItem bubble17 = ThemeUtils.themeMap.get(1027);
        ThemeItem bubble18 = ThemeUtils.themeMap.get(1018);
        ThemeItem bubble19 = ThemeUtils.themeMap.get(1022);
        ThemeItem bubble20 = ThemeUtils.themeMap.get(1020);
        ThemeItem bubble21 = ThemeUtils.themeMap.get(1021);
        ThemeItem bubble22 = ThemeUtils.themeMap.get(1081);
        ThemeItem bubble23 = ThemeUtils.themeMap.get(1080);
        ThemeItem bubble24 = ThemeUtils.themeMap.get(1082);
        ThemeItem bubble25 = ThemeUtils.themeMap.get(1087);
        ThemeItem bubble26 = ThemeUtils.themeMap.get(1085);
        ThemeItem bubble27 = ThemeUtils.themeMap.get(1104);
        ThemeItem bubble28 = ThemeUtils.themeMap.get(1105);
        ThemeItem bubble29 = ThemeUtils.themeMap.get(1083);
        ThemeItem bubble30 = ThemeUtils.themeMap.get(1089);
        ThemeItem bubble31 = ThemeUtils.themeMap.get(1091);
        ThemeItem bubble32 = ThemeUtils.themeMap.get(1088);
        ThemeItem bubble33 = ThemeUtils.themeMap.get(1084);
        ThemeItem bubble34 = ThemeUtils.themeMap.get(1106);
        ThemeItem bubble35 = ThemeUtils.themeMap.get(1002);
        ThemeItem bubble36 = ThemeUtils.themeMap.get(1100);
        ThemeItem bubble37 = ThemeUtils.themeMap.get(1109);
        ThemeItem bubble38 = ThemeUtils.themeMap.get(1110);
        ThemeItem bubble39 = ThemeUtils.themeMap.get(1111);
        ThemeItem bubble40 = ThemeUtils.themeMap.get(1112);
        ThemeItem bubble41 = ThemeUtils.themeMap.get(1114);
        ThemeItem bubble42 = ThemeUtils.themeMap.get(1115);
        ThemeItem bubble43 = ThemeUtils.themeMap.get(1116);
        ThemeItem bubble44 = ThemeUtils.themeMap.get(1043);
        ThemeItem bubble45 = ThemeUtils.themeMap.get(1090);
        ThemeItem bubble46 = ThemeUtils.themeMap.get(1025);
        ThemeItem bubble47 = ThemeUtils.themeMap.get(1026);
        ThemeItem bubble48 = ThemeUtils.themeMap.get(1094);
        ThemeItem bubble49 = ThemeUtils.themeMap.get(1086);
        ThemeItem bubble50 = ThemeUtils.themeMap.get(1095);
        ThemeItem bubble51 = ThemeUtils.themeMap.get(1099);
        ThemeItem bubble52 = ThemeUtils.themeMap.get(1042);
        ThemeItem bubble53 = ThemeUtils.themeMap.get(1046);
        ThemeItem bubble54 = ThemeUtils.themeMap.get(1098);
        ThemeItem bubble55 = ThemeUtils.themeMap.get(1009);
        ThemeItem bubble56 = ThemeUtils.themeMap.get(1096);
        ThemeItem bubble57 = ThemeUtils.themeMap.get(1039);
        ThemeItem bubble58 = ThemeUtils.themeMap.get(1016);
        ThemeItem bubble59 = ThemeUtils.themeMap.get(1101);
        ThemeItem bubble60 = ThemeUtils.themeMap.get(1097);
        ThemeItem bubble61 = ThemeUtils.themeMap.get(1007);
        ThemeItem bubble62 = ThemeUtils.themeMap.get(1008);
        ThemeItem bubble63 = ThemeUtils.themeMap.get(1010);
        ThemeItem bubble64 = ThemeUtils.themeMap.get(1038);
        ThemeItem bubble65 = ThemeUtils.themeMap.get(1004);
        ThemeItem bubble66 = ThemeUtils.themeMap.get(1015);
        ThemeItem bubble67 = ThemeUtils.themeMap.get(1024);
        ThemeItem bubble68 = ThemeUtils.themeMap.get(1012);
        ThemeItem bubble69 = ThemeUtils.themeMap.get(1035);
        ThemeItem bubble70 = ThemeUtils.themeMap.get(1023);
        ThemeItem bubble71 = ThemeUtils.themeMap.get(1107);
        ThemeItem bubble72 = ThemeUtils.themeMap.get(1113);
        ThemeItem bubble73 = ThemeUtils.themeMap.get(1019);
        ThemeItem bubble74 = ThemeUtils.themeMap.get(1003);
        ThemeItem bubble75 = ThemeUtils.themeMap.get(1040);
        ThemeItem bubble76 = ThemeUtils.themeMap.get(1047);
        ThemeItem bubble77 = ThemeUtils.themeMap.get(1036);
        ThemeItem bubble78 = ThemeUtils.themeMap.get(1037);
        ThemeItem bubble79 = ThemeUtils.themeMap.get(1048);
        ThemeItem bubble80 = ThemeUtils.themeMap.get(1049);
        ThemeItem bubble81 = ThemeUtils.themeMap.get(1050);
        ThemeItem bubble82 = ThemeUtils.themeMap.get(1051);
        ThemeItem bubble83 = ThemeUtils.themeMap.get(1052);
        ThemeItem bubble84 = ThemeUtils.themeMap.get(1053);
        ThemeItem bubble85 = ThemeUtils.themeMap.get(1054);
        ThemeItem bubble86 = ThemeUtils.themeMap.get(1055);
        ThemeItem bubble87 = ThemeUtils.themeMap.get(1056);
        ThemeItem bubble88 = ThemeUtils.themeMap.get(1057);
        ThemeItem bubble89 = ThemeUtils.themeMap.get(1058);
        ThemeItem bubble90 = ThemeUtils.themeMap.get(1059);
        ThemeItem bubble91 = ThemeUtils.themeMap.get(1060);
        ThemeItem bubble92 = ThemeUtils.themeMap.get(1061);
        ThemeItem bubble93 = ThemeUtils.themeMap.get(1062);
        ThemeItem bubble94 = ThemeUtils.themeMap.get(1063);
        ThemeItem bubble95 = ThemeUtils.themeMap.get(1064);
        ThemeItem bubble96 = ThemeUtils.themeMap.get(1065);
        ThemeItem bubble97 = ThemeUtils.themeMap.get(1066);
        ThemeItem bubble98 = ThemeUtils.themeMap.get(1067);
        ThemeItem bubble99 = ThemeUtils.themeMap.get(1068);
        ThemeItem bubble100 = ThemeUtils.themeMap.get(1069);
        ThemeItem bubble101 = ThemeUtils.themeMap.get(1070);
        ThemeItem bubble102 = ThemeUtils.themeMap.get(1071);
        ThemeItem bubble103 = ThemeUtils.themeMap.get(1072);
        ThemeItem bubble104 = ThemeUtils.themeMap.get(1073);
        ThemeItem bubble105 = ThemeUtils.themeMap.get(1074);
        ThemeItem bubble106 = ThemeUtils.themeMap.get(1075);
        ThemeItem bubble107 = ThemeUtils.themeMap.get(1076);
        ThemeItem bubble108 = ThemeUtils.themeMap.get(1077);
        ThemeItem bubble109 = ThemeUtils.themeMap.get(1078);
        ThemeItem bubble110 = ThemeUtils.themeMap.get(1079);
        ThemeItem bubble111 = ThemeUtils.themeMap.get(1092);
        ThemeItem bubble112 = ThemeUtils.themeMap.get(1093);
         ThemeItem bubble113 = ThemeUtils.themeMap.get(1118);
        List<ThemeItem> themeItems = Arrays.asList(bubble1, bubble2, bubble3, bubble4, bubble5, bubble6, bubble7, bubble8, bubble9, bubble10, bubble11, bubble12, bubble13, bubble14, bubble15, bubble16, bubble17, bubble18, bubble19, bubble20,
                bubble21, bubble22, bubble23, bubble24, bubble25, bubble26, bubble27, bubble28, bubble29, bubble30, bubble31, bubble32, bubble33, bubble34, bubble35, bubble36, bubble37, bubble38, bubble39, bubble40, bubble41, bubble42, bubble43, bubble44, bubble45, bubble46, bubble47, bubble48,
                bubble49, bubble50, bubble51, bubble52, bubble53, bubble54, bubble55, bubble56, bubble57, bubble58, bubble59, bubble60, bubble61, bubble62, bubble63, bubble64, bubble65, bubble66, bubble67, bubble68,
                bubble69, bubble70, bubble71, bubble72, bubble73, bubble74, bubble75, bubble76, bubble77, bubble78, bubble79, bubble80, bubble81, bubble82, bubble83, bubble84, bubble85, bubble86, bubble87, bubble88,
                bubble89, bubble90, bubble91, bubble92, bubble93, bubble94, bubble95, bubble96, bubble97, bubble98, bubble99, bubble100, bubble101, bubble102, bubble103, bubble104, bubble105, bubble106, bubble107, bubble108,
                bubble109, bubble110, bubble111, bubble112 ,bubble113);
        // Appends all 113 built-in entries after the default and online ones.
        bubbles.addAll(themeItems);
    }

    /**
     * Back leaves the saved bubble untouched even if the preview changed; confirm stores the
     * adapter's value, calls AccountLogin.updateServerLanguageAsync(true) and closes.
     */
    @Override 
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:  // 进入页时选择的气泡
                finish();
                return;
            case R.id.base_title_bar_right_btn:
                ThemeUtils.setBubbleTheme(bubbleAdapter.getPosition());
                AccountLogin.updateServerLanguageAsync(true);
                finish();
                return;
        }
    }

    @Override
    protected void onResume() {
        // Colours are reapplied from the current night mode on every resume. The root uses
        // hard-coded colours, while the grid and the tip use colour resources.
        super.onResume();
        if (ThemeUtils.isNightMode()) {
            tipView.setTextColor(getResources().getColor(R.color.white));
            rootView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#071720")));
            recyclerView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
            tipView.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
        } else {
            tipView.setTextColor(getResources().getColor(R.color.color_636e72));
            rootView.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E5EFF6")));
            recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
            tipView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Redraws both the grid and the preview on the main thread whenever a KeywordEvent is posted;
     * onDestroy unregisters before it clears the adapters.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventParams.KeywordEvent event) {
        bubbleAdapter.notifyDataSetChanged();
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // After unregistering, detaches both adapters from their views and drops the fields, so
        // neither list keeps referencing them once the screen is gone.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        listView.setAdapter(null);
        recyclerView.setAdapter(null);
        bubbleAdapter = null;
        messageAdapter = null;
    }

    /**
     * Updates only the preview and the tip text; nothing is saved until confirm. The scroll is
     * posted to the grid's message queue so it runs after the current click handling, and it is
     * skipped if the screen is already finishing.
     */
    @Override
    public void onItemClick(ThemeItem bubble, int position) {
        messageAdapter.setSelectedChat(bubble);
        messageAdapter.notifyDataSetChanged();
        tipView.setText(bubble.bubbleTitle);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                recyclerView.scrollToPosition(position);
            }
        });
        
    }
}
