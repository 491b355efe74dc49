/*
 * Runs a translucent search screen that sends the typed text to a GlobalSearchAdapter and switches
 * between a hint view, an empty/status view and the result list. Each edit schedules a delayed
 * search through a Handler message, so only the last edit in a burst searches. The keyboard's
 * search action cancels that pending message and searches at once. The adapter reports loading
 * changes back through searchCallback, which picks the status text when there are no rows. Pausing
 * cancels work and records whether a search was running so onResume can repeat it, and on Lollipop
 * and later the screen opens and closes with circular reveal animations.
 */
package com.cyvabex.im.main.ui.search;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.KeyboardUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.edittext.MLEditText;
import com.cyvabex.im.base.views.listview.MLBaseListView;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;

/**
 * Registered with ARouter under this path; intent extras read at the end of onCreate narrow the
 * search by type, group id, buddy pairs and member pairs.
 */
@Route(path = "/cyvabex_frienduim/global_search")
public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    // handler msg
    private final static int MSG_TRIGGER_SEARCH = 10;

    /**
     * Created in onCreate with no explicit Looper, so it binds to the main thread and
     * handleMessage may touch views directly.
     */
    private Handler searchHandler;

    private MLBaseListView listView;
    private MLEditText searchEditText;
    private View emptyView, emptyHintView;
    private TextView searchEmptyTipsText;
    private GlobalSearchAdapter searchAdapter;

    private final int maxItems = 10;

    /**
     * True between onResume and onPause.
     */
    boolean resumed = false;
    LinearLayout rootLayout;
    TextView emptyTipsText;
    View titleBar;
    /**
     * Stays 0 unless the intent carries extra_search_type; it reaches the adapter only in that
     * case.
     */
    private int searchType = 0;

    /**
     * Called by the adapter when loading starts or stops. With no rows, the status view shows
     * "searching" while loading. When loading stops it shows the no-result text after a full
     * search, or the prompt to tap search after a delayed one. With rows, the list is shown and
     * both status views are hidden. The isFinishing check keeps it from touching views of a
     * closing activity.
     */
    private GlobalSearchAdapter.SearchCallback searchCallback = new GlobalSearchAdapter.SearchCallback() {
        @Override
        public void onLoadingChanged(boolean isLoading, boolean fullSearch) {
            if (!isFinishing()) {
                if (searchAdapter.getCount() == 0) {
                    String text;
                    if (isLoading) {
                        text = getString(R.string.searching);
                    } else {
                        text = fullSearch? getString(R.string.search_result_null) : getString(R.string.tap_search_start_global_search);
                    }
                    emptyTipsText.setText(text);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyHintView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    emptyHintView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListeners() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setThemeRes(R.style.Theme_Translucent);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.global_search_activity);
        titleBar = findViewById(R.id.title_bar);
        listView = findViewById(R.id.listview);
        // The list only shows results, so pull-down is turned off.
        listView.setPullDownEnabled(false);
        searchEditText = findViewById(R.id.search_text);
        // Focus starts in the search box so the user can type at once.
        searchEditText.requestFocus();
        emptyView = findViewById(R.id.search_empty);
        emptyHintView = findViewById(R.id.search_empty_hint);
        searchEmptyTipsText = findViewById(R.id.search_empty_tips);
        // The callback's status text goes into this view, which sits inside emptyView.
        emptyTipsText = (TextView) emptyView.findViewById(R.id.empty_tips);

        searchAdapter = new GlobalSearchAdapter(this, searchCallback);

        // Handles only MSG_TRIGGER_SEARCH, which scheduleSearch posts after a delay.
        searchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TRIGGER_SEARCH) {
                    String text = getSearchText();
                    // Blank or whitespace-only input, trimmed by getSearchText, returns the screen
                    // to its first state: only the hint is visible.
                    if (TextUtils.isEmpty(text)) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        emptyHintView.setVisibility(View.VISIBLE);
                    } else {
                        searchAdapter.search(text);
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // The back image and the body container both go through onBackPressed, so either one plays
        // the reveal-out animation instead of closing at once.
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.body_container).setOnClickListener(this);

        emptyView.setVisibility(View.GONE);
        // First state: the hint is visible and the status view is hidden until a search reports.
        emptyHintView.setVisibility(View.VISIBLE);
        // The footer is added before setAdapter; ListView before API 19 rejects footers added
        // after an adapter is set.
        addListFooter();

        listView.setAdapter(searchAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state, including the start of a drag, hides the soft
                // keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the 300 ms wait. Typing "abc" quickly runs one search, about
                // 300 ms after the "c".
                scheduleSearch(300);
                // In Burmese locale the empty field uses the application's Zawgyi typeface, and
                // typed text goes back to the default typeface.
                if (LocaleUtils.isBurmese()) {
                    if (s != null && s.length() == 0) {
                        searchEditText.setTypeface(FriendiumApplication.getZawgyiTypeface());
                    } else {
                        searchEditText.setTypeface(null);
                    }
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_UNSPECIFIED is 0, the same value as EditorInfo.IME_NULL, so a
                // hardware Enter key also triggers this. Removing the pending message first stops
                // a delayed search from running after this direct one.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchHandler.removeMessages(MSG_TRIGGER_SEARCH);
                    searchAdapter.search(getSearchText(), true);
                    KeyboardUtils.hideKeyboard(GlobalSearchActivity.this);
                }
                // Returns true for every action id, so the editor never falls back to its default
                // handling.
                return true;
            }
        });

        rootLayout = (LinearLayout) findViewById(R.id.layout);
        rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself so the reveal runs once, on the first layout, when
                // the root has a size to animate.
                v.removeOnLayoutChangeListener(this);
                // ViewAnimationUtils.createCircularReveal needs API 21, so older devices skip the
                // entry animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    animateRevealIn(true, rootLayout);
            }
        });

        // get the search type
        if (getIntent() != null && getIntent().hasExtra("extra_search_type")) {
            searchType = getIntent().getIntExtra("extra_search_type", 0);
            searchAdapter.setSearchType(searchType);
        }

        // get the group id
        if (getIntent() != null && getIntent().hasExtra("extra_group_id")) {
            // The -1L default is never used, because the extra is checked with hasExtra first.
            searchAdapter.setGroupId(getIntent().getLongExtra("extra_group_id", -1L));
        }

        // get the buddy pair
        if (getIntent() != null && getIntent().hasExtra("extra_buddy_pair")) {
            searchAdapter.addBuddyPairs(getIntent().getParcelableArrayListExtra("extra_buddy_pair"));
        }

        // get the member pair
        if (getIntent() != null && getIntent().hasExtra("extra_member_pair")) {
            searchAdapter.addMemberPairs(getIntent().getParcelableArrayListExtra("extra_member_pair"));
        }
    }

    /**
     * Adds a blank 56 dp footer so the last result can scroll clear of the bottom edge. A failure
     * is only logged and the list works without the footer.
     */
    public void addListFooter() {
        View listFooter = new View(getApplicationContext());
        try {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dpToPxDefault(56));
            listFooter.setLayoutParams(layoutParams);
            listView.addFooterView(listFooter);
        } catch (Exception e) {
            FriendiumLog.error(simpleClassName + "[setAddFooter] error," + e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any search still running is cancelled when the screen is no longer visible.
        searchAdapter.cancelSearch(true);
    }

    /**
     * Removes any pending trigger before posting a new one, so only the most recent delay takes
     * effect.
     */
    private void scheduleSearch(int delay) {
        // send handler notification
        searchHandler.removeMessages(MSG_TRIGGER_SEARCH);
        Message msg = new Message();
        msg.what = MSG_TRIGGER_SEARCH;
        searchHandler.sendMessageDelayed(msg, delay);
    }

    private String getSearchText() {
        // Trimmed, so "  " becomes "" and the handler treats it as empty input.
        return searchEditText.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.body_container:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending triggers so the handler never touches views after destruction.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        // On Lollipop and later, white_view is shown in the theme's color and revealed over the
        // content, and finish runs when that animation ends. Older devices finish at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View whiteView = findViewById(R.id.white_view);
            whiteView.setVisibility(View.VISIBLE);

            // theme 5 is the night theme
            if (ThemeUtils.isNightMode()) {
                whiteView.setBackgroundColor(Color.parseColor("#0E1920"));
            } else {
                whiteView.setBackgroundColor(Color.parseColor("#FAFAFA"));
            }
            // Passing true makes animateRevealOut swap its radii, so the covering circle grows
            // from 0 to its full size.
            animateRevealOut(true, whiteView);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // cancelSearch(true) reports whether a search was running; that result becomes
        // needsRefresh so onResume can run it again.
        boolean hasSearching = searchAdapter.cancelSearch(true);
        searchHandler.removeMessages(MSG_TRIGGER_SEARCH);
        needsRefresh = hasSearching;
    }

    /**
     * Set only in onPause; when true, onResume schedules a new search for the current text.
     */
    boolean needsRefresh = false;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (needsRefresh) {
            scheduleSearch(500);
        }
        // Colors are applied on every resume so a theme change made elsewhere shows when
        // returning.
        applyTheme();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Ignores the requested animations and always passes 0, 0, so the circular reveals replace
        // the system window transitions, including the call in animateRevealOut.
        super.overridePendingTransition(0, 0);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateRevealIn(boolean finishOnEnd, View view) {
        // The circle is centered 30 dp in from the leading top corner and 50 dp down. Example at
        // 1080x1920 px and 3 px/dp in LTR: cx = 1080 - 90 = 990, cy = 150, final radius = 1920 *
        // 0.9 = 1728.
        float cx, cy;
        if (BidiUtils.isRtlLayout(this)) {
            // RTL: top - left corner
            cx = DisplayUtils.dpToPxDefault(30);
        } else {
            // LTR: top - right corner
            cx = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(30);
        }

        float finalRadius;

        cy = DisplayUtils.dpToPxDefault(50);
        finalRadius = (float)(AppEnv.getScreenLongSide() * 0.9);
        float startRadius = 0;
        // With finishOnEnd false the radii swap and the view shrinks away; the only call here
        // passes true, so it grows from 0.
        if (!finishOnEnd) {
            // swap
            float temp = startRadius;
            startRadius = finalRadius;
            finalRadius = temp;
        }
        Animator reveal = ViewAnimationUtils.createCircularReveal(
                view, (int) cx, (int) cy, startRadius, finalRadius);
        reveal.setDuration(300);
        reveal.setInterpolator(new AccelerateDecelerateInterpolator());
        reveal.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        reveal.start();
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateRevealOut(boolean finishOnEnd, View view) {
        // The center is the opposite bottom corner: 30 dp from the start edge in LTR, or 30 dp
        // from the end edge in RTL, and 50 dp above the bottom. At 1080x1920 px and 3 px/dp in
        // LTR: cx = 90, cy = 1920 - 150 = 1770.
        float cx, cy;
        if (BidiUtils.isRtlLayout(this)) {
            // RTL: bottom - right corner
            cx = AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(30);
        } else {
            // LTR: bottom - left corner
            cx = DisplayUtils.dpToPxDefault(30);
        }
        cy = AppEnv.getScreenLongSide() - DisplayUtils.dpToPxDefault(50);
        float startRadius, finalRadius;
        startRadius = (float)(AppEnv.getScreenLongSide() * 0.9);
        finalRadius = 0;
        // Called with true from onBackPressed, so the white view grows from radius 0 to 0.9 of the
        // long side and covers the screen before finish.
        if (finishOnEnd) {
            // swap
            float temp = startRadius;
            startRadius = finalRadius;
            finalRadius = temp;
        }
        Animator reveal = ViewAnimationUtils.createCircularReveal(
                view, (int) cx, (int) cy, startRadius, finalRadius);
        reveal.setDuration(300);
        reveal.setInterpolator(new DecelerateInterpolator());
        reveal.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // finish only runs once the covering circle is fully drawn, so the screen never
                // goes away mid-animation.
                GlobalSearchActivity.this.finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        reveal.start();
    }

    /**
     * Sets the title bar color from ThemeUtils and the body background, then uses night or blue
     * text colors for both status texts.
     */
    private void applyTheme() {
        titleBar.setBackgroundColor(getResources().getColor(ThemeUtils.getTitleBarColorRes()));
        applyViewBackground(findViewById(R.id.body_container));
        if (ThemeUtils.isNightMode()) {
            searchEmptyTipsText.setTextColor(getResources().getColor(R.color.theme_color_night_act_text));
            emptyTipsText.setTextColor(getResources().getColor(R.color.theme_color_night_act_text));
        } else {
            searchEmptyTipsText.setTextColor(getResources().getColor(R.color.theme_color_blue_act_text));
            emptyTipsText.setTextColor(getResources().getColor(R.color.theme_color_blue_act_text));
        }
    }
}
