/*
 * Lets the user pick one of six app themes from a paging carousel of preview images, with a
 * matching icon tab strip below, and saves the chosen page index as the theme mode. initData binds
 * the views and builds the pager, its scaling transformer and the tabs. initListeners then reads
 * the stored mode and jumps to that page, so it relies on viewPager already being set. Confirm
 * writes the current page index with ThemeUtils.setThemeMode, posts a LogoutEvent, calls
 * AccountLogin.updateServerLanguageAsync(true), deletes the cached barcode and closes the screen;
 * back closes without saving.
 */
package com.cyvabex.im.main.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.material.tabs.TabLayout;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.FViewPager;
import com.cyvabex.im.camera.qrcode.QrCodeUtils;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.NavMenuStyler;
import com.cyvabex.im.util.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/cyvabex_frienduim/setting_theme")
public class ThemeActivity extends BaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private FTitleBar titleBar;
    private FViewPager viewPager;
    private TabLayout tabLayout;
    private PagerAdapter pagerAdapter;

    /**
     * Page previews. The array index is the theme mode value, because confirm saves
     * viewPager.getCurrentItem() and initListeners opens on ThemeUtils.getThemeMode() as a page
     * index, so reordering changes which mode each preview stands for.
     */
    private int[] themeIcons = {
        R.drawable.theme_blue,
        R.drawable.theme_green,
        R.drawable.theme_yellow,
        R.drawable.theme_pink,
        R.drawable.theme_red,
        R.drawable.theme_night,
    };

    /**
     * Tab icons, parallel to themeIcons; the tab loop indexes this array up to themeIcons.length,
     * so it must be at least as long and in the same order.
     */
    private int[] tabIcons = {
        R.drawable.theme_tab_blue,
        R.drawable.theme_tab_green,
        R.drawable.theme_tab_yellow,
        R.drawable.theme_tab_pink,
        R.drawable.theme_tab_red,
        R.drawable.theme_tab_night,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_theme);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.theme_title);
        viewPager = findViewById(R.id.theme_pager);
        tabLayout = findViewById(R.id.theme_tab);

        titleBar.setTitle(R.string.settings_themes_theme);
        titleBar.onResume();
        titleBar.setRightBtn(R.drawable.action_button_ok);
        titleBar.setBackBtnListener(this);
        titleBar.setRightBtnListener(this);

        // Each page is a new ImageView that is also returned as the page key, which is why
        // isViewFromObject compares by identity and destroyItem can cast the key back to a View to
        // remove it.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return themeIcons.length;
            }

            @Override
            public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView iv = new ImageView(ThemeActivity.this);
                iv.setImageResource(themeIcons[position]);
                container.addView(iv);
                return iv;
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
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) below exists for
        // every index up to the page count.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < themeIcons.length; i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }
    }

    @Override
    protected void initListeners() {
        int theme = ThemeUtils.getThemeMode();
        // The stored mode is used directly as a page index; false jumps without the slide
        // animation so the screen opens on the current theme.
        viewPager.setCurrentItem(theme, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.base_title_bar_back_btn:
                finish();
                break;
            case R.id.base_title_bar_right_btn:
                NavMenuStyler.themeMode = -1;
                ThemeUtils.setThemeMode(viewPager.getCurrentItem());    // 设置新主题
                EventBus.getDefault().post(new EventParams.LogoutEvent());
                AccountLogin.updateServerLanguageAsync(true);
                QrCodeUtils.deleteCachedBarcode();

                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyViewBackground(findViewById(R.id.theme_root));
        if (ThemeUtils.isNightMode()) {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.theme_color_night_line));
        } else {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.file_choose_item_color));
        }
    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    // 缩小视图
    public static class ScalePageTransformer implements ViewPager.PageTransformer {

        /**
         * position is the page's offset from the centred page: 0 is centred, -1 is one page to the
         * left and 1 is one page to the right. Pages further than one page away sit at 80% scale
         * and alpha. Within that range scale falls linearly from 1.0 to 0.8, e.g. position 0.5 or
         * -0.5 gives 0.9.
         */
        @Override
        public void transformPage(@NonNull View page, float position) {        // 滑出左屏
            if (position < -1.0f) {
                page.setAlpha(0.8f);
                page.setScaleX(0.8f);
                page.setScaleY(0.8f);
                return;
            }
            if (position > 1.0f) {
                page.setAlpha(0.8f);
                page.setScaleX(0.8f);
                page.setScaleY(0.8f);
                return;
            }
            if (position <= 1.0f) {
                // Alpha drops faster than scale and bottoms out at 0.8 once the offset reaches
                // 0.2: an offset of 0.1 gives 0.9, and an offset of 0.5 gives max(0.8, 0.5) = 0.8.
                float alpha = Math.max(0.8f, 1 - Math.abs(position));
                // 需要缩放
                if (position < 0) {
                    float scale = 1.0f + position * 0.19999999f;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                } else {
                    float scale =  1.0f - position * 0.19999999f;
                    page.setScaleX(scale);
                    page.setScaleY(scale);
                }
                // Dividing and multiplying by the same factor cancel out, so this sets the alpha
                // computed above, which stays between 0.8 and 1.0.
                page.setAlpha((alpha - 0.8f) / 0.19999999f * 0.19999999f + 0.8f);
            }
        }
    }

    /**
     * Page callbacks do nothing; the chosen page is read from viewPager.getCurrentItem() only when
     * confirm is pressed.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) { }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
