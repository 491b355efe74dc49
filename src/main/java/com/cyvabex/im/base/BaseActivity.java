/*
 * Base for the app's AppCompat activities. onCreate installs an optional Zawgyi font factory, sets
 * the status bar flags and color, then runs the subclass hooks initViews, initData and
 * initListeners in that order, with ButterKnife bound between the first two. The values given to
 * setStatusBarColorRes, setThemeRes and setDarkStatusBar steer applyStatusBarColor, which runs
 * again on every onResume while autoApplyTheme is true. finishWithResult works with
 * BaseFragment.startActivityWithResult: when the launching intent carries a token, the result is
 * posted on EventBus instead of set on the activity. replaceFont walks a view tree to switch
 * TextView fonts after the views exist.
 */
package com.cyvabex.im.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.LayoutInflaterCompat;
import androidx.core.view.LayoutInflaterFactory;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.FontTextView;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Taken from the runtime class at construction, so a subclass sees its own name, not
     * BaseActivity.
     */
    public String simpleClassName = getClass().getSimpleName();
    protected String canonicalClassName = getClass().getCanonicalName();

    private Unbinder butterKnifeUnbinder; // 用于 butterKnife 使用
    /**
     * Color resource override for the status bar; -1 means none, because applyStatusBarColor only
     * uses values above 0. themeRes follows the same rule.
     */
    private int statusBarColorRes = -1;
    private int themeRes = -1;
    /**
     * Read in onCreate, so a subclass must call setDarkStatusBar before super.onCreate for the
     * fullscreen flags to take effect.
     */
    private boolean darkStatusBar = false;

    /**
     * Subclasses may clear these before super.onCreate: with bindButterKnife off, ButterKnife.bind
     * is skipped; with autoApplyTheme off, the status bar color is not applied in onCreate or
     * onResume.
     */
    protected boolean bindButterKnife = true;
    protected boolean autoApplyTheme = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Must run before super.onCreate, because AppCompat installs its own inflater factory
        // there and a LayoutInflater accepts only one factory.
        applyFontFactory();

        super.onCreate(savedInstanceState);

        if (autoApplyTheme) {
            applyStatusBarColor(ThemeUtils.getCurrentTheme());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // The translucent flags must be cleared, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added
            // below, for the color set through setStatusBarColor to show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // With the dark setting the status bar is hidden; otherwise content is laid out behind
            // both system bars while they stay visible.
            if (darkStatusBar) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // initViews runs before ButterKnife.bind, so it must set the content view and cannot use
        // bound fields; initData and initListeners can use them.
        initViews();

        if (bindButterKnife) {
            butterKnifeUnbinder = ButterKnife.bind(this);
        }

        initData();

        initListeners();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped with the saved locale only once the application instance exists;
        // before that the plain context is used.
        if (FriendiumApplication.getInstance() != null)
            super.attachBaseContext(LocaleUtils.createLocalizedContext(newBase));
        else
            super.attachBaseContext(newBase);
    }

    protected void applyFontFactory() {
        // The factory is only installed for a Burmese locale with myanmarMode of 1 or more.
        if (!LocaleUtils.isBurmese() || (FriendiumApplication.myanmarMode < 1)) 
            return;

        LayoutInflaterCompat.setFactory(LayoutInflater.from(this), new LayoutInflaterFactory() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                // Delegating to AppCompat keeps its widget substitution. The result then gets the
                // Zawgyi typeface unless it is a FontTextView, which is left alone. Buttons and
                // EditTexts are TextViews too, so they are covered.
                AppCompatDelegate delegate = getDelegate();
                View view = delegate.createView(parent, name, context, attrs);

                if (view != null && !(view instanceof FontTextView) && (view instanceof TextView)) {
                    TextView tv = (TextView) view;
                    tv.setTypeface(FriendiumApplication.getZawgyiTypeface());
                }

                return view;
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (autoApplyTheme) {
            applyStatusBarColor(ThemeUtils.getCurrentTheme());
        }
    }

    protected void setStatusBarColorRes(int colorRes) {
        statusBarColorRes = colorRes;
    }

    protected void setThemeRes(int styleRes) {
        themeRes = styleRes;
    }

    protected void setDarkStatusBar(boolean dark) {
        this.darkStatusBar = dark;
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    public void finishWithResult(int resultCode, Intent data) {
        // Without a token, the activity was started normally and the result is just set. With one,
        // it was started by BaseFragment.startActivityWithResult: the token, the request code (0
        // if absent) and the result code go into data, and the event is posted so the fragment
        // with the matching token handles it.
        if (!getIntent().hasExtra("activity_token")) {
            setResult(resultCode, data);
        } else {
            if (data == null) {
                // A null result still needs an Intent to carry the routing extras.
                data = new Intent();
            }

            data.putExtra("activity_token"
                    , getIntent().getStringExtra("activity_token"));
            data.putExtra("activity_request_code"
                    , getIntent().getIntExtra("activity_request_code", 0));
            data.putExtra("activity_result_code", resultCode);

            EventParams.ActivityResultEvent evt = new EventParams.ActivityResultEvent(data);
            EventBus.getDefault().post(evt);
        }
    }

    protected void applyStatusBarColor(int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Priority: an explicit color resource first, then the theme's status bar color. With
            // darkStatusBar and no override, the color is left unchanged.
            if (statusBarColorRes > 0) {
                getWindow().setStatusBarColor(getResources().getColor(statusBarColorRes));
            } else if (!this.darkStatusBar) {
                getWindow().setStatusBarColor(getResources().getColor(ThemeUtils.getStatusBarColorRes(theme)));
            }
        }

        // Only applies when a style was set through setThemeRes, for example by
        // applyNightOrBlueTheme.
        if (themeRes > 0) {
            setTheme(themeRes);
        }
    }

    protected void applyStatusBarColorRes(@ColorRes int resColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(resColor));
        }
    }

    protected void applyStatusBarColorHex(String hexColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(hexColor));
        }
    }

    protected void applyFabTheme(FloatingActionButton fab) {
        if (fab == null) {
            return;
        }

        // The tint comes from the application context's resources, chosen by
        // ThemeUtils.getThemeColorRes.
        fab.setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(ThemeUtils.getThemeColorRes()));
    }

    protected void applyFabTint(FloatingActionButton fab, int resColor) {
        if (fab == null) {
            return;
        }

        fab.setBackgroundTintList(AppEnv.getAppContext().getResources().getColorStateList(resColor));
    }

    protected void applyViewBackground(View view) {
        if (view == null) {
            return;
        }

        // Night mode uses the night background color; otherwise the background is white.
        if (ThemeUtils.isNightMode()) {
            view.setBackgroundColor(getResources().getColor(R.color.theme_color_night_act_bg));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Only records the style. It takes effect the next time applyStatusBarColor runs, as in
     * onCreate or onResume when autoApplyTheme is true.
     */
    protected void applyNightOrBlueTheme() {
        if (ThemeUtils.isNightMode()) {
            setThemeRes(R.style.FAppTheme_night);
        } else {
            setThemeRes(R.style.FAppTheme_blue);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Null when bindButterKnife was false.
        if (butterKnifeUnbinder != null) {
            butterKnifeUnbinder.unbind();
        }
    }

    /**
     * Applies the Zawgyi typeface, or resets the typeface, on every TextView under the given view.
     */
    public void replaceFont(@NonNull View view) {

        if (view == null) return;

        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Keeps the current bold or italic style so that swapping the face does not drop it; a
            // null typeface counts as normal (0).
            int style = (tv.getTypeface() == null ? 0 : tv.getTypeface().getStyle());

            // With myanmarMode of 1 or more, a FontTextView refreshes itself and other TextViews
            // get Zawgyi; otherwise the default face is restored. ViewGroups are walked
            // depth-first.
            if (FriendiumApplication.myanmarMode >= 1) {
                if (tv instanceof FontTextView) {
                    ((FontTextView) tv).refresh();
                } else {
                    tv.setTypeface(FriendiumApplication.getZawgyiTypeface(), style);
                }
            } else {
                tv.setTypeface(null, style);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                replaceFont(vg.getChildAt(i));
            }
        }
    }

    public void replaceFontInContent() {
        replaceFont(getContentView());
    }

    public View getContentView() {
        // The first child of the android.R.id.content frame, which is the root of the layout given
        // to setContentView; null before any layout is set.
        return ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
    }
}
