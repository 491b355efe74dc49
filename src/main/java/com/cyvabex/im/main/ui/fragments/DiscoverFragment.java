/*
 * Discover tab that hosts three pages in a non-swiping pager (a group discovery page and two
 * live-room lists) and binds them to the main activity's shared TabLayout. initData builds the
 * pages and custom tab views, installs the tab listener and the pull-to-refresh handler, then
 * picks the starting page from the activity's discover id. The two live-room pages load lazily the
 * first time their tab is selected. One scroll listener shared by all pages tracks a per-tab title
 * elevation, which is restored on each tab switch. onResume reapplies day or night colours to the
 * root, the tab strip and the tab labels.
 */
package com.cyvabex.im.main.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseFragment;
import com.cyvabex.im.base.views.NoScrollViewPager;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.live.ui.room.LiveRoomFragment;
import com.cyvabex.im.live.view.FragmentLiveRoom;
import com.cyvabex.im.live.view.GroupDiscoverFragment;
import com.cyvabex.im.live.widget.FDSwipeRefreshLayout;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.main.ui.MainPagerAdapter;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.ThemeUtils;

public class DiscoverFragment extends BaseFragment {

    private View discoverRoot;

    /**
     * Shared by all three pages: pulling it refreshes whichever page the pager currently shows.
     */
    public FDSwipeRefreshLayout swipeRefreshLayout;

    private NoScrollViewPager viewPager;

    private MainPagerAdapter pagerAdapter;

    private GroupDiscoverFragment groupFragment;

    private LiveRoomFragment popularFragment;

    private LiveRoomFragment newFragment;

    /**
     * Index of the selected tab (0 group, 1 popular, 2 new); it picks the slot in tabScrollOffsets
     * that scroll updates write to.
     */
    private int currentTab;
    /**
     * Time of the latest select or reselect, used to detect a quick second tap.
     */
    private long lastTabSelectTime;
    /**
     * These two flags make each live page's first load run only once.
     */
    private boolean popularLoaded = false;
    private boolean newLoaded = false;
    /**
     * Set from MainActivity.getDiscoverId in initData and from switchTab; a value above 0 makes
     * the group page the starting page.
     */
    private long lastRefreshTime = 0;

    /**
     * Label text for tabs 0 to 2, read from the application context when the fragment object is
     * created and indexed by tab position.
     */
    private String[] tabTitles = new String[]{
            AppEnv.getAppContext().getString(R.string.moments_title),
            AppEnv.getAppContext().getString(R.string.popular_title),
            AppEnv.getAppContext().getString(R.string.New_title)
    };

    /**
     * Title elevation in pixels remembered for each tab, either 0 or 3 dp. Switching tabs restores
     * the elevation that tab was scrolled to.
     */
    private int[] tabScrollOffsets = new int[]{0, 0, 0};

    /**
     * Returns the MainActivity's tab strip, or null when not attached to a MainActivity that is
     * still running; callers skip all tab work on null.
     */
    public TabLayout getTabLayout() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity && !activity.isFinishing()) {
            return ((MainActivity) activity).mTabLayout;
        }
        return null;
    }

    public DiscoverFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
    }

    @Override
    public void initViews() {
        // Hands this fragment to MainActivity when hosted there, before the layout is inflated.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setDiscoverFragment(this);
        }
        inflateLayout(R.layout.fragment_discover);
    }

    @Override
    public void initData() {
        discoverRoot = findViewInRoot(R.id.discover_root);
        swipeRefreshLayout = (FDSwipeRefreshLayout) findViewInRoot(R.id.discover_swipelayout);

        viewPager = (NoScrollViewPager) findViewInRoot(R.id.discover_viewpager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        groupFragment  = new GroupDiscoverFragment(this);
        groupFragment.setScrollListener(scrollListener);
            FriendiumLog.debug("DiscoverTest  findView = " + (popularFragment==null?"null":popularFragment.toString()));
            popularFragment = new LiveRoomFragment();
            popularFragment.setDiscoverFragment(this);
            popularFragment.setScrollListener(scrollListener);
            newFragment = new LiveRoomFragment();
            newFragment.setDiscoverFragment(this);
            newFragment.setScrollListener(scrollListener);
        // Pages are cleared before adding so the adapter holds exactly these three, in the order
        // that matches tabTitles and the 0/1/2 checks below.
        pagerAdapter.clearPages();
        pagerAdapter.addPage(groupFragment, parentActivity.getResources().getString(R.string.moments_title));
        pagerAdapter.addPage(popularFragment, parentActivity.getResources().getString(R.string.popular_title));
        pagerAdapter.addPage(newFragment, parentActivity.getResources().getString(R.string.New_title));
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = getTabLayout();
        if (tabLayout != null) {
            // setupWithViewPager creates tabs from the adapter's pages and keeps the tab selection
            // in step with the pager. The custom views set below then replace each tab's default
            // view.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicator(R.drawable.main_tab_indicator);

            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View tabViewLayout = LayoutInflater.from(getContext()).inflate(R.layout.main_tab_layout_text, null);
                    TextView tabTextView = tabViewLayout.findViewById(R.id.tab_text);
                    tabTextView.setText(tabTitles[tab.getPosition()]);
                    // At this point tab 0 is treated as selected and coloured dark (white at
                    // night); the other tabs get the muted colour.
                    if (i == 0) {
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white : R.color.color_212121));
                    } else {
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white_60_transparent : R.color.color_666666));
                    }
                    tab.setCustomView(tabViewLayout);
                }
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    currentTab = tab.getPosition();
                    lastTabSelectTime = System.currentTimeMillis();
                    // First visit to the popular tab initialises its adapter with type 1 and shows
                    // the spinner. If the page is not attached yet, the same work is posted 500 ms
                    // later on the app handler, and the flag is set when that work runs.
                    if (tab.getPosition() == 1 && !popularLoaded) {
                        if (popularFragment.getActivity() == null) {
                            AppEnv.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    popularFragment.initAdapter(1);
                                    popularLoaded = true;
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 500);
                        } else {
                            popularFragment.initAdapter(1);
                            popularLoaded = true;
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    } else if (tab.getPosition() == 2 && !newLoaded) {
                        // Same lazy first load for the new tab, with adapter type 2.
                        if (newFragment.getActivity() == null) {
                            // not attached yet, load after a short delay
                            AppEnv.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newFragment.initAdapter(2);
                                    newLoaded = true;
                                    swipeRefreshLayout.setRefreshing(true);
                                }
                            }, 500);
                        }else {
                            newFragment.initAdapter(2);
                            newLoaded = true;
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    }

                    View view = tab.getCustomView();
                    if (view != null) {
                        TextView tabTextView = view.findViewById(R.id.tab_text);
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white : R.color.color_212121));
                    }

                    // Restores the elevation this tab last recorded, so a scrolled page keeps its
                    // title shadow and a page at the top of its list has none.
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).setTitleElevation(tabScrollOffsets[currentTab]);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    View view = tab.getCustomView();
                    if (view != null) {
                        TextView tabTextView = view.findViewById(R.id.tab_text);
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white_60_transparent : R.color.color_666666));
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // A reselect within 1000 ms of the previous select or reselect scrolls the
                    // page to the top. For example, a select at t=0 and a reselect at t=700 ms
                    // scrolls; a further reselect at t=2000 ms only resets the timer.
                    if (tab.getPosition() == currentTab && (System.currentTimeMillis() - lastTabSelectTime) < 1000) {
                        scrollToTop();
                    }
                    lastTabSelectTime = System.currentTimeMillis();
                }
            });
        }

        swipeRefreshLayout.setColorSchemeResources(ThemeUtils.getThemeColor());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is routed by the pager's current page rather than currentTab: page 0
                // calls refreshData, and pages 1 and 2 call refreshList.
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 0) {
                    groupFragment.refreshData();
                } else if (currentItem == 1) {
                    popularFragment.refreshList();
                } else if(currentItem == 2){
                    newFragment.refreshList();
                }

            }
        });

        // Reads the discover id from the host; with no host, lastRefreshTime keeps its previous
        // value.
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null){
            lastRefreshTime = activity.getDiscoverId();
        }
        // A positive id opens the group page, otherwise the popular page. When the tab strip was
        // wired above, moving the pager to page 1 also selects tab 1 and so starts its lazy first
        // load.
        if (lastRefreshTime > 0) {
            viewPager.setCurrentItem(0);
            currentTab = 0;
        } else {
            viewPager.setCurrentItem(1);
            currentTab = 1;
        }
    }

    @Override
    public void initListeners() {
    }

    /**
     * Starts or stops the shared pull-to-refresh spinner and logs the new state at verbose level.
     */
    public void setRefreshing(boolean isRefreshing) {
        FriendiumLog.verbose(simpleClassName + "[setRefreshState] isRefreshing:" + isRefreshing);
        swipeRefreshLayout.setRefreshing(isRefreshing);
    }

    /**
     * Runs on every resume. It picks the night or day background for the root and tab strip and
     * sets the indicator colour. It then rewrites each tab label's text, and its colour from the
     * tab's selected state.
     */
    private void updateTheme() {
        TabLayout tabLayout = getTabLayout();
        if(ThemeUtils.isNightMode()){
            discoverRoot.setBackgroundColor(
                    getResources().getColor(R.color.theme_color_night_act_bg));
            if (tabLayout != null) {
                tabLayout.setBackgroundColor(
                        getResources().getColor(R.color.theme_color_night_act_bg));
                tabLayout.setSelectedTabIndicatorColor(
                        getResources().getColor(R.color.theme_color_green_user_fab));
            }
        }else{
            discoverRoot.setBackgroundColor(
                    getResources().getColor(R.color.white));
            if (tabLayout != null) {
                tabLayout.setBackgroundColor(
                        getResources().getColor(R.color.white));
                tabLayout.setSelectedTabIndicatorColor(
                        getResources().getColor(ThemeUtils.getThemeColor()));
            }
        }

        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null) {
                    View customView = tab.getCustomView();
                    TextView tabTextView = customView.findViewById(R.id.tab_text);
                    tabTextView.setText(tabTitles[tab.getPosition()]);
                    if (tab.isSelected()) {
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white : R.color.color_212121));
                    } else {
                        tabTextView.setTextColor(getResources().getColor(ThemeUtils.isNightMode() ? R.color.white_60_transparent : R.color.color_666666));
                    }
                }
            }
        }

    }

    /**
     * Only logs the given fragment and changes no state.
     */
    public void resetPopularFragment(FragmentLiveRoom fragmentLiveRoom) {
        FriendiumLog.debug("DiscoverTest  resetPopularFragment = " + (fragmentLiveRoom==null?"null":fragmentLiveRoom.toString()));
    }

    public void onGroupDiscoverAttached(GroupDiscoverFragment fragment) {
    }

    public void onLiveRoomAttached(FragmentLiveRoom fragment) {
    }

    /**
     * Moves the pager when it exists. The refresh time is stored only when positive, so 0 or a
     * negative value keeps the earlier one.
     */
    public void switchTab(int tab, long lastRefreshTime) {
        if (viewPager != null) {
            viewPager.setCurrentItem(tab);
        }
        if (lastRefreshTime > 0) {
            this.lastRefreshTime = lastRefreshTime;
        }
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }


    /**
     * One listener shared by all three pages that writes into the slot of currentTab, so it treats
     * the scrolling list as the selected tab's. Past 10 dp of vertical scroll the title gets 3 dp
     * of elevation, otherwise none.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int offset = recyclerView.computeVerticalScrollOffset();
            if (getActivity() instanceof MainActivity) {
                if (offset > DisplayUtils.dpToPxDefault(10)) {
                    int elevation = DisplayUtils.dpToPxDefault(3);
                    ((MainActivity)getActivity()).setTitleElevation(elevation);
                    tabScrollOffsets[currentTab] = elevation;
                } else {
                    ((MainActivity)getActivity()).setTitleElevation(0);
                    tabScrollOffsets[currentTab] = 0;
                }
            }
         }
    };

    /**
     * Scrolls whichever page the pager currently shows, and does nothing before initData has
     * created the pager.
     */
    public void scrollToTop() {
        if (viewPager == null) {
            return;
        }
        switch (viewPager.getCurrentItem()) {
            case 0:
                if (groupFragment != null) {
                    groupFragment.scrollToTop();
                }
                break;
            case 1:
                if (popularFragment != null) {
                    popularFragment.scrollToTop();
                }
                break;
            case 2:
                if (newFragment != null){
                    newFragment.scrollToTop();
                }
                break;
        }
    }

    /**
     * Returns the stored title elevation for the selected tab (0 or 3 dp in pixels), not the raw
     * scroll distance.
     */
    public int getScrollOffset() {
        return tabScrollOffsets[currentTab];
    }
}
