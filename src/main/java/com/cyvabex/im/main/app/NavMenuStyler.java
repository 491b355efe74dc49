/*
 * Applies theme-dependent titles, tinted vector icons, visibility and row text styling to the
 * items of a Material NavigationView drawer. applyMenuStyle first sets each known item's localized
 * title and an icon tinted with the night or normal color. It then reaches the drawer's internal
 * RecyclerView by reflection and registers an attach listener that restyles each row and separator
 * as it appears on screen. The static themeMode field is shared between the listener and later
 * calls, and lets a repeat call with an unchanged theme return at once.
 */
package com.cyvabex.im.main.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.internal.NavigationMenuPresenter;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.util.BidiUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;

import java.lang.reflect.Field;

public class NavMenuStyler {
    /**
     * Theme id of the last styled pass, or -1 before any row has attached. It is written only
     * inside the attach listener, so the early return in applyMenuStyle is reached only after at
     * least one menu row attached under the same theme.
     */
    public static int themeMode = -1;

    /**
     * Must run on the UI thread with the NavigationView already inflated. Any failure, including a
     * missing private field or a failed cast, is caught and logged, so items already updated keep
     * their new titles and icons while the later steps are skipped.
     */
    public static void applyMenuStyle(final NavigationView navigationView) {
        try {
            final int mode = ThemeUtils.getCurrentThemeId();
            // Skips all work when the theme matches the last pass. A call made before any row has
            // attached gets past this check again, and each call that gets past it registers one
            // more listener below.
            if (themeMode == mode) return;
            // The first child of a NavigationView is cast to its menu list; a different child type
            // throws ClassCastException, which the outer catch absorbs.
            final NavigationMenuView menuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (menuView != null) {
                menuView.setVerticalScrollBarEnabled(false);
            }
            // Sets the base text appearance for items. The attach listener below then overrides
            // typeface, color and size on every item row.
            navigationView.setItemTextAppearance(R.style.popmeuTextNormal);
            final Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); i ++) {
                final MenuItem menuItem = menu.getItem(i);
                // Items whose id matches no case below keep their menu-resource title and icon
                // unchanged.
                switch (menuItem.getItemId()) {
                    case R.id.left_sticker:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.setting_sticker));
                        VectorDrawableCompat stickerDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_sticker_svg, AppEnv.getAppContext().getTheme());
                        // mode is read once per call, so every icon in this pass uses the same
                        // tint even if the theme switches midway.
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            stickerDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            stickerDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(stickerDrawable);
                        break;
                    case R.id.left_setting:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.ppl_pop_setting));
                        VectorDrawableCompat settingDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_setting_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            settingDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            settingDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(settingDrawable);
                        break;
                    case R.id.left_feedback:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.left_feedback));
                        VectorDrawableCompat feedbackDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_feedback_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            feedbackDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            feedbackDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(feedbackDrawable);
                        break;
                    case R.id.left_about:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.left_about));
                        VectorDrawableCompat aboutDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_about_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            aboutDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            aboutDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(aboutDrawable);
                        break;
                    case R.id.left_theme:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.settings_themes));
                        VectorDrawableCompat themeDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_theme_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            themeDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            themeDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(themeDrawable);
                        break;
                    case R.id.left_language:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.left_language1));
                        VectorDrawableCompat languageDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_language_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            languageDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            languageDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(languageDrawable);
                        break;
                    // No title is set here, so the title defined in the menu resource stays. The
                    // item is shown only while isWalletOpen() returns true.
                    case R.id.left_wallet:                                              //钱包
                        menuItem.setVisible(AccountManager3.getInstance().isWalletOpen());
                        VectorDrawableCompat walletDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_wallet_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            walletDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            walletDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(walletDrawable);
                        break;
                    case R.id.left_contacts:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.left_contacts));
                        VectorDrawableCompat contactsDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_contact_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            contactsDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            contactsDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(contactsDrawable);
                        break;
                    case R.id.left_scan:
                        menuItem.setTitle(BidiUtils.getLocalizedString(AppEnv.getAppContext(), R.string.add_by_qr_code));
                        VectorDrawableCompat scanDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_scan_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            scanDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            scanDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(scanDrawable);
                        break;
                    case R.id.left_live: //直播
                        // Visibility depends on the same wallet flag as the wallet item, so both
                        // rows appear or disappear together.
                        menuItem.setVisible( AccountManager3.getInstance().isWalletOpen());
                        VectorDrawableCompat liveDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_live_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            liveDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            liveDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(liveDrawable);
                        break;
                    // Only the icon is replaced; the title and visibility stay as the menu
                    // resource defines them.
                    case R.id.left_recommen:
                        VectorDrawableCompat recommenDrawable = VectorDrawableCompat.create(AppEnv.getAppContext().getResources(), R.drawable.left_recommen_svg, AppEnv.getAppContext().getTheme());
                        if (mode == ThemeUtils.THEME_NIGHT) {
                            recommenDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_night_nav_icon));
                        } else {
                            recommenDrawable.setTint(AppEnv.getAppContext().getResources().getColor(R.color.theme_color_normal_nav_icon));
                        }
                        menuItem.setIcon(recommenDrawable);
                        break;
                }
            }

            //设置 分割线颜色
            Field presenterField = navigationView.getClass().getDeclaredField("presenter");
            // Reads the private presenter field of NavigationView and then the presenter's private
            // menuView field. If either name is absent in the Material library in use,
            // NoSuchFieldException goes to the outer catch and no row or separator styling is
            // registered.
            presenterField.setAccessible(true);
            final NavigationMenuPresenter presenter = (NavigationMenuPresenter) presenterField.get(navigationView);
            Field menuField = presenter.getClass().getDeclaredField("menuView");
            menuField.setAccessible(true);
            final NavigationMenuView navigationMenuView = (NavigationMenuView) menuField.get(presenter);
            // The listener fires for every row the RecyclerView attaches, including rows recycled
            // during scrolling, so styling is reapplied each time a view comes back on screen.
            navigationMenuView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Records the theme captured when this listener was registered, not the theme
                    // current at attach time.
                    themeMode = mode;
                    RecyclerView.ViewHolder vh = navigationMenuView.getChildViewHolder(view);
                    if (view instanceof NavigationMenuItemView) {
                        final CheckedTextView checkedTextView = view.findViewById(R.id.design_menu_item_text);
                        if (checkedTextView != null) {
                            // Uses the Zawgyi typeface only when the locale is Burmese and
                            // myanmarMode is 1 or higher. Otherwise the normal default typeface
                            // replaces whatever the row had before.
                            if (LocaleUtils.isBurmese() && (FriendiumApplication.myanmarMode >= 1)) {
                                checkedTextView.setTypeface(FriendiumApplication.getZawgyiTypeface());
                            } else {
                                checkedTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                            }
                            // Text color comes from the live night-mode check, while the icon tint
                            // used the mode captured at call time. The two can differ if the theme
                            // changes after the call.
                            if (ThemeUtils.isNightMode()) {
                                checkedTextView.setTextColor(Color.WHITE);
                            } else {
                                checkedTextView.setTextColor(AppEnv.getAppContext().getResources().getColor(R.color.color_212121));
                            }
                            // A fixed 16dp size on one line overrides the size from the text
                            // appearance set earlier.
                            checkedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            checkedTextView.setSingleLine(true);
                        }
                    }
                    // Separator rows are matched by the simple name of the library's internal
                    // ViewHolder class, because that class is not accessible here.
                    if (vh != null && "SeparatorViewHolder".equals(vh.getClass().getSimpleName())) {
                        if (vh != null && vh.itemView != null && vh.itemView instanceof FrameLayout) {
                            final FrameLayout fl = (FrameLayout) vh.itemView;
                            View separatorView = fl.getChildAt(0);
                            // Only one separator is drawn. It sits at adapter position 8 when the
                            // wallet is closed and at 12 when it is open. For example, with the
                            // wallet open, a separator at position 8 becomes transparent and the
                            // one at 12 gets the list line color.
                            int position = 8;
                            if (AccountManager3.getInstance().isWalletOpen()) {     //钱包打开 position = 12
                                position = 12;
                            }
                            if (vh.getAdapterPosition() != position) {
                                separatorView.setBackgroundColor(Color.TRANSPARENT);
                            } else {
                                separatorView.setBackgroundColor(AppEnv.getAppContext().getResources().getColor(ThemeUtils.getListLineColor()));
                            }
                            // Height is set in raw pixels, so the line is one physical pixel thick
                            // on every screen density.
                            separatorView.getLayoutParams().height = 1;
                            // Setting the same params object again requests a layout pass, so the
                            // new height takes effect.
                            separatorView.setLayoutParams(separatorView.getLayoutParams());
                        }
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
        } catch (Throwable e) {
            // The exception is both printed and logged. Execution simply ends and the method
            // returns normally.
            e.printStackTrace();
            FriendiumLog.error("MainUtils , getListLineColor Throwable = " + e.getMessage());
        }
    }
}
