/*
 * Lets the user pick the app language from a fixed list and applies the choice across the app.
 * initListeners builds the list of LocaleOption constants, marks the one that matches the stored
 * language, and hands the list to LanguageAdapter, which renders one FPreference row per option.
 * Clicking a row that is not selected calls setLanguage. That method switches the locale,
 * preferences and server setting on a background thread behind a loading dialog. Back on the main
 * thread it refreshes theme, font and format caches, restarts MainActivity in a fresh task and
 * then finishes this screen.
 */
package com.cyvabex.im.main.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.cyvabex.im.R;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.contact.model.LocaleOption;
import com.cyvabex.im.library.event.EventParams;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.FriendiumApplication;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.main.app.NavMenuStyler;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.chat.share.ShareDialog;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.DateFormatUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.ThemeUtils;
import com.cyvabex.im.util.UnicodeDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/cyvabex_frienduim/navigation_language")
public class ActivityLanguage extends BaseActivity {
    private FTitleBar titleBar;
    private ListView listView;
    /**
     * Filled in initListeners. A row's position in the adapter equals its index here, and
     * getItemId returns that position as the id.
     */
    private List<LocaleOption> languages = new ArrayList<>();
    /**
     * getView compares this by identity, so it must hold one of the same LocaleUtils constants
     * added to languages. It stays ENGLISH when no option matches the stored language.
     */
    private LocaleOption selectedLanguage = LocaleUtils.ENGLISH;

    @Override
    protected void onResume() {
        super.onResume();
        applyViewBackground(findViewById(R.id.activity_language_root));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_language);
    }

    @Override
    protected void initData() {
        titleBar = findViewById(R.id.activity_language_title);
        listView = findViewById(R.id.activity_language_list);
        titleBar.setTitle(R.string.left_language1);
        // Paired with titleBar.onPause in onDestroy.
        titleBar.onResume();
        titleBar.setBackBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        // 填充语言列表并选中当前语言

        languages.clear();
        // The list is cleared first so a repeated call does not add duplicate rows. The order of
        // the adds below is the order the rows are shown in.
        languages.add(LocaleUtils.AMHARIC);
        languages.add(LocaleUtils.ARABIC);
        languages.add(LocaleUtils.BURMESE);
        languages.add(LocaleUtils.CHINESE);
        languages.add(LocaleUtils.CHINESE_TAIWAN);
        languages.add(LocaleUtils.DANISH);
        languages.add(LocaleUtils.DUTCH);
        languages.add(LocaleUtils.ENGLISH);
        languages.add(LocaleUtils.FINNISH);
        languages.add(LocaleUtils.FRENCH);
        languages.add(LocaleUtils.GERMAN);
        languages.add(LocaleUtils.HINDI);
        languages.add(LocaleUtils.ITALIAN);
        languages.add(LocaleUtils.NORWEGIAN);
        languages.add(LocaleUtils.PERSIAN);
        languages.add(LocaleUtils.PORTUGUESE);
        languages.add(LocaleUtils.RUSSIAN);
        languages.add(LocaleUtils.SPANISH);
        languages.add(LocaleUtils.SWEDISH);
        languages.add(LocaleUtils.UKRAINIAN);

        String current = LocaleUtils.getLanguageOrDefault(this);

        // Each option is prefix-matched against the stored setting. An option with language "pt"
        // and no country matches "pt-BR", while an option for "zh" with country "TW" builds
        // "zh-TW" and matches only that. The loop does not break, so when several options match,
        // the last one in list order wins.
        for (LocaleOption option : languages) {
            String lang = option.locale.getLanguage();
            if (!TextUtils.isEmpty(option.locale.getCountry())) {
                lang = option.locale.getLanguage() + "-" + option.locale.getCountry();
            }

            if (current.startsWith(lang)) {
                selectedLanguage = option;
            }
        }

        // Relies on listView having already been looked up in initData.
        LanguageAdapter adapter = new LanguageAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        titleBar.onPause();
        super.onDestroy();
    }

    /**
     * Applies the locale to the running process and persists it. The background step blocks for at
     * least one second, so the non-cancelable dialog shown in onPreExecute stays up until
     * onPostExecute dismisses it.
     */
    private void setLanguage(final Locale locale) {
        AsyncExecutor.executeOnPool(1, new AsyncTask<Void, Void, Void>() {

            protected LoadingDialog loadingDialog = null;

            @Override
            protected void onPreExecute() {
                loadingDialog = LoadingDialog.showLoading(ActivityLanguage.this, null, getString(R.string.setting_language));
                //设置不可取消
                loadingDialog.setCancelable(false);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Both the JVM default locale and the application Resources configuration are
                // switched, so strings loaded later through AppEnv.getAppContext use the new
                // language.
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;

                AppEnv.getAppContext().getResources().updateConfiguration(config, AppEnv.getAppContext().getResources().getDisplayMetrics());

                SharedPreferences.Editor editor = AppEnv.getAppContext().getSharedPreferences("share_pre_name_yplay", Context.MODE_PRIVATE).edit();
                FriendiumLog.warn("langTest" + "  getLanguage = " + locale.getLanguage() + " , getCountry = " + locale.getCountry());
                // Saved as language-country, so a locale with an empty country is stored with a
                // trailing dash: French without a country becomes "fr-". commit writes
                // synchronously on this background thread, before the in-memory values below
                // change.
                String languageSetting = locale.getLanguage() + "-" + locale.getCountry();
                editor.putString("key_language_setting", languageSetting);
                editor.commit();

                // 将AppEnv当前的i18n值设置成新的值
                AppEnv.languageSetting = languageSetting;
                AppEnv.isChinese = LocaleUtils.isRtlLanguage(languageSetting);

                // The same string is passed to the account manager, and then updateServerLanguage
                // is called.
                AccountManager3.getInstance().setLanguage(languageSetting);
                AccountLogin.updateServerLanguage(false);
                // Holds the background step for one more second before onPostExecute runs.
                SystemClock.sleep(1000);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The dialog is dismissed only while it is still showing and the activity is not
                // finishing.
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                DateFormatUtils.updateTimeZone();

                // The theme cache is cleared and then reloaded after the configuration change.
                ThemeUtils.resetCache();
                ThemeUtils.reloadTheme();

                // 创建并立即销毁一个webview
                WebView wv = new WebView(ActivityLanguage.this);
                wv.destroy();

                // 重置主题模式
                NavMenuStyler.themeMode = -1;

                // 折腾zawgyi
                if (AppEnv.languageSetting != null && AppEnv.languageSetting.startsWith("my")) {
                    // For a Myanmar setting (code starting with "my"), the detector is reset and
                    // re-initialised with the app context. Any other language only turns its
                    // unicode flag off.
                    UnicodeDetector.reset();
                    UnicodeDetector.init(AppEnv.getAppContext());
                } else
                    UnicodeDetector.setUnicode(false);

                EventBus.getDefault().post(new EventParams.ResumeEvent());

                Intent intent = new Intent(ActivityLanguage.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK finishes every activity in the existing task
                // and starts MainActivity as the root of a new one, so earlier screens are
                // recreated rather than resumed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.act_fade_in, 0);

                // 本地存的分享词条也需要更新
                ShareDialog.loadShareItems();

                //更新时间格式Locale
                DateFormatUtils.reloadFormats();

                // This screen finishes last, after the new task has been started.
                ActivityLanguage.this.finish();
            }
        }, new Void[0]);
    }

    /**
     * Reads rows straight from languages. getView builds a new FPreference on every call and does
     * not reuse convertView.
     */
    class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FPreference pref = new FPreference(ActivityLanguage.this);

            final LocaleOption option = languages.get(position);

            pref.setTitle(option.titleRes);
            pref.setSubTitle(option.summaryRes);

            // Only the row whose summary is the Myanmar string gets the Zawgyi typeface.
            if (option.summaryRes == R.string.language_myanmar_EN) {
                pref.setTextTypeface(FriendiumApplication.getZawgyiTypeface());
            }

            // The current-language row is disabled, shows the check image and gets no click
            // listener, so choosing it again cannot call setLanguage. Every other row hides the
            // image and uses a debounced click listener.
            if (option == selectedLanguage) {
                pref.setEnabled(false);
                pref.setRightImg(R.drawable.action_ok_blue_svg);
            } else {
                pref.setEnabled(true);
                pref.setRightImgVisiable(View.INVISIBLE);
                pref.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        setLanguage(option.locale);
                    }
                });
            }

            // 5 为夜间主题
            if (ThemeUtils.isNightMode()) {
                pref.setTitleColor(R.color.theme_color_night_list_title);
                pref.setSubColor(R.color.theme_color_night_list_sub);
            } else {
                pref.setTitleColor(R.color.theme_color_blue_list_title);
                pref.setSubColor(R.color.theme_color_blue_list_sub);
            }

            return pref;
        }
    }
}
