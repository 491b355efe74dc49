/*
 * An alternative bubble picker that pages through large bubble previews in a ViewPager, with a
 * TabLayout of custom thumbnail tabs below. loadThemes fills the shared themes array in a fixed
 * order, and the array index serves as both the page index and the tab index. initData builds the
 * pager, reusing ThemeActivity.ScalePageTransformer, plus a tab listener that swaps each tab
 * between its small image and its highlighted big image. initListeners opens on the saved bubble
 * and scrolls its tab toward the centre. Confirm saves the current page's themeId through
 * ThemeUtils.setBubbleTheme.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.ThemeItem;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ThemeUtils;

public class ThemeMessageActivity extends BaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private FTitleBar titleBar;
    private FViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;

    /**
     * Static and rebuilt by loadThemes; index 0 is the default entry that initListeners falls back
     * to.
     */
    private static ThemeItem[] themes; // 可选的气泡主题

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Pairs with titleBar.onResume() in initData.
        titleBar.onPause();
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_theme_message);
    }

    @Override
    protected void initData() {
        // Must run first, because the adapter's getCount and the tab loop below read
        // themes.length.
        loadThemes();
        titleBar = findViewById(R.id.theme_msg_title);
        viewPager = findViewById(R.id.theme_msg_pager);
        tabLayout = findViewById(R.id.theme_msg_tab);

        titleBar.setTitle(R.string.settings_themes_message);
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);
        titleBar.onResume();

        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return themes.length;
            }

            @Override
            public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflating with a null parent means the item root's own layout_ attributes are
                // not applied.
                View itemView = getLayoutInflater().inflate(R.layout.theme_msg_look_item, null);
                ImageView ivMsgLook = itemView.findViewById(R.id.msg_image);
                ivMsgLook.setImageResource(themes[position].bubbleResId);
                TextView tvMsgTitle = itemView.findViewById(R.id.msg_title);
                tvMsgTitle.setText(themes[position].bubbleTitle);
                // The title colour is chosen when the page is created, so pages already built keep
                // their colour if night mode changes while the screen is open.
                if (ThemeUtils.isNightMode()) {
                    tvMsgTitle.setTextColor(getResources().getColor(R.color.white_90_transparent));
                } else {
                    tvMsgTitle.setTextColor(getResources().getColor(R.color.class_C));
                }
                container.addView(itemView);
                return itemView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        };
        viewPager.setPageMargin(0);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ThemeActivity.ScalePageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // Tabs come from setupWithViewPager, one per page. Each tab then gets a custom view
        // holding the same bubble image twice, and the listener below toggles which of the two is
        // visible.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < themes.length; i++) {
            View messageView = getLayoutInflater().inflate(R.layout.theme_tab_item, null);
            ImageView messageImage = messageView.findViewById(R.id.theme_tab_img);
            ImageView smallMessageImage = messageView.findViewById(R.id.small_tab_img);
            int id = themes[i].bubbleResId;
            smallMessageImage.setImageResource(id);
            messageImage.setImageResource(id);
            tabLayout.getTabAt(i).setCustomView(messageView);
        }
        // Added after the tabs exist. A selected tab shows its background highlight and fades in
        // the big image while hiding the small one; an unselected tab reverses this.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The loop above sets a custom view on every tab, so getCustomView is not null
                // here.
                View view = tab.getCustomView();
                View bg = view.findViewById(R.id.theme_item_bg);
                if (ThemeUtils.isNightMode()) {
                    // In day mode the highlight keeps whatever background the inflated tab layout
                    // gives it.
                    bg.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_tablayout));
                }
                bg.startAnimation(AnimationUtils.loadAnimation(ThemeMessageActivity.this, R.anim.call_fade_in));
                bg.setVisibility(View.VISIBLE);
                View bigImage = view.findViewById(R.id.theme_tab_img);
                bigImage.startAnimation(AnimationUtils.loadAnimation(ThemeMessageActivity.this, R.anim.theme_msg_fadein));
                bigImage.setVisibility(View.VISIBLE);
                view.findViewById(R.id.small_tab_img).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null) {
                    view.findViewById(R.id.theme_tab_img).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.small_tab_img).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.theme_item_bg).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    protected void initListeners() {
        // The saved bubble theme id, or 0 when nothing is stored.
        int id  = PreferenceUtils.getUserInt("key_user_msg_theme", 0);
        if (id == 1001) {   // 1001 按默认气泡处理
            id = 0;
        }
        // Linear search for the array index; an id that is not in themes leaves position at 0, the
        // default bubble.
        int position = 0;
        for (int i = 0; i < themes.length; i++) {
            if (themes[i].themeId == id) {
                position = i;
                break;
            }
        }
        // When position is 0, the first tab is already selected, so select() only reaches
        // onTabReselected, which does nothing. The lines below apply the highlight and the big
        // image directly so they show in that case too.
        viewPager.setCurrentItem(position);
        tabLayout.getTabAt(position).select();
        View view = tabLayout.getTabAt(position).getCustomView();
        View bg = view.findViewById(R.id.theme_item_bg);
        if (ThemeUtils.isNightMode()) {
            bg.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_tablayout));
        }
        View imageView = view.findViewById(R.id.theme_tab_img);
        imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.theme_msg_fadein));
        imageView.setVisibility(View.VISIBLE);
        bg.setVisibility(View.VISIBLE);

        // Scroll offset that centres the selected tab, taking each tab as 100dp wide: the tab's
        // left edge minus half of the remaining screen width. For example, with 3 px per dp and a
        // 1080 px short side, position 5 gives 1500 - (1080 - 300) / 2 = 1110 px, while position 1
        // gives 300 - 390 = -90, which is clamped to 0.
        int screenScroll = DisplayUtils.dpToPxDefault(100.0f) * position - (AppEnv.getScreenShortSide() - DisplayUtils.dpToPxDefault(100.0f)) / 2;
        int exactScroll = 0;
        if (screenScroll >= 0) exactScroll = screenScroll;
        int finalExactScroll = exactScroll;
        // Posted so the scroll runs after the current work in initListeners; the offset is copied
        // to a final local for the anonymous Runnable.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.smoothScrollTo(finalExactScroll, 0);
            }
        });
    }

    /**
     * The fixed order here is the page and tab order, and initThemeMap must run before these
     * lookups.
     */
    public void loadThemes() {
        ThemeUtils.initThemeMap();
        themes = new ThemeItem[]{ThemeUtils.themeMap.get(0), ThemeUtils.themeMap.get(1014), ThemeUtils.themeMap.get(1033), ThemeUtils.themeMap.get(1017), ThemeUtils.themeMap.get(1031), ThemeUtils.themeMap.get(1034), ThemeUtils.themeMap.get(1030), ThemeUtils.themeMap.get(1041),
            ThemeUtils.themeMap.get(1006), ThemeUtils.themeMap.get(1028), ThemeUtils.themeMap.get(1029), ThemeUtils.themeMap.get(1044), ThemeUtils.themeMap.get(1045), ThemeUtils.themeMap.get(1013), ThemeUtils.themeMap.get(1009),ThemeUtils.themeMap.get(1002), ThemeUtils.themeMap.get(1023),
            ThemeUtils.themeMap.get(1024), ThemeUtils.themeMap.get(1027), ThemeUtils.themeMap.get(1038), ThemeUtils.themeMap.get(1039), ThemeUtils.themeMap.get(1042), ThemeUtils.themeMap.get(1035), ThemeUtils.themeMap.get(1040), ThemeUtils.themeMap.get(1043), ThemeUtils.themeMap.get(1046),
            ThemeUtils.themeMap.get(1080), ThemeUtils.themeMap.get(1081), ThemeUtils.themeMap.get(1082), ThemeUtils.themeMap.get(1083), ThemeUtils.themeMap.get(1084), ThemeUtils.themeMap.get(1085), ThemeUtils.themeMap.get(1086), ThemeUtils.themeMap.get(1087),ThemeUtils.themeMap.get(1088),
            ThemeUtils.themeMap.get(1089), ThemeUtils.themeMap.get(1090), ThemeUtils.themeMap.get(1091), ThemeUtils.themeMap.get(1094), ThemeUtils.themeMap.get(1095), ThemeUtils.themeMap.get(1021), ThemeUtils.themeMap.get(1022), ThemeUtils.themeMap.get(1020),ThemeUtils.themeMap.get(1018),
            ThemeUtils.themeMap.get(1019), ThemeUtils.themeMap.get(1007), ThemeUtils.themeMap.get(1008), ThemeUtils.themeMap.get(1010),
            ThemeUtils.themeMap.get(1012), ThemeUtils.themeMap.get(1015), ThemeUtils.themeMap.get(1004), ThemeUtils.themeMap.get(1003), ThemeUtils.themeMap.get(1016), ThemeUtils.themeMap.get(1025), ThemeUtils.themeMap.get(1026),
            ThemeUtils.themeMap.get(1047), ThemeUtils.themeMap.get(1036), ThemeUtils.themeMap.get(1037), ThemeUtils.themeMap.get(1048), ThemeUtils.themeMap.get(1049), ThemeUtils.themeMap.get(1050), ThemeUtils.themeMap.get(1051), ThemeUtils.themeMap.get(1052), ThemeUtils.themeMap.get(1053),
            ThemeUtils.themeMap.get(1054), ThemeUtils.themeMap.get(1055), ThemeUtils.themeMap.get(1056), ThemeUtils.themeMap.get(1057), ThemeUtils.themeMap.get(1058), ThemeUtils.themeMap.get(1059), ThemeUtils.themeMap.get(1060), ThemeUtils.themeMap.get(1061), ThemeUtils.themeMap.get(1062),
            ThemeUtils.themeMap.get(1063), ThemeUtils.themeMap.get(1064), ThemeUtils.themeMap.get(1065), ThemeUtils.themeMap.get(1066), ThemeUtils.themeMap.get(1067), ThemeUtils.themeMap.get(1068), ThemeUtils.themeMap.get(1069), ThemeUtils.themeMap.get(1070), ThemeUtils.themeMap.get(1071),
            ThemeUtils.themeMap.get(1072), ThemeUtils.themeMap.get(1073), ThemeUtils.themeMap.get(1074), ThemeUtils.themeMap.get(1075), ThemeUtils.themeMap.get(1076), ThemeUtils.themeMap.get(1077), ThemeUtils.themeMap.get(1078), ThemeUtils.themeMap.get(1079), ThemeUtils.themeMap.get(1092), ThemeUtils.themeMap.get(1093)};
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.base_title_bar_right_btn:
                // Unlike ThemeActivity, which stores the page index, this maps the page back to
                // its themeId before saving.
                int position = viewPager.getCurrentItem();
                ThemeUtils.setBubbleTheme(themes[position].themeId);
                AccountLogin.updateServerLanguageAsync(true);
                finish();
        }
    }

    @Override
    protected void onResume() {
        // The tab strip colour follows the current night mode on every resume.
        super.onResume();
        applyViewBackground(findViewById(R.id.theme_msg_root));
        if (ThemeUtils.isNightMode()) {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.theme_color_night_line));
        } else {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.file_choose_item_color));
        }
    }

    /**
     * Page callbacks are left empty; the selection is read from viewPager when confirm is pressed.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
