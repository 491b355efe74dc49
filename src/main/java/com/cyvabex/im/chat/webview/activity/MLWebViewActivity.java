/*
 * Activity that hosts an MLWebViewV6 page and is opened through static starters, which pack the
 * URL and display options into intent extras. onCreate reads those extras and sends any URL whose
 * host is not in TRUSTED_HOSTS through buildCheckUrl. It then loads the URL by POST, by GET, or by
 * GET with a referer, and sets a theme and status bar color when a conversation extra is present.
 * A download-complete receiver lives from onCreate to onDestroy and shows a destination toast for
 * ids recorded with putDownloadPath. When titleLeftAsBack is set, back presses go to the page's
 * own history first.
 */
package com.cyvabex.im.chat.webview.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.webview.view.MLWebViewV6;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class MLWebViewActivity extends BaseActivity {

    /**
     * Entries read by isUntrustedUrl. A host matches an entry exactly or as a dot-separated
     * subdomain of it.
     */
    private static final String[] TRUSTED_HOSTS = {
            "company.example",
            "messenger.example",
            "short.example",
            "tenpay.com"
    };

    private MLWebViewV6 webView;
    private String url;
    private boolean usePost;
    private String postData;
    private boolean backToFinishMode;
    private boolean titleLeftAsBack = true;
    private ChatConversation conversation;
    private String activeColor;
    private String statusColor;
    private String referer;

    /**
     * Maps DownloadManager ids to paths, and the receiver reads only whether an id is present.
     */
    private HashMap<Long, String> downloadPaths = new HashMap<>(16);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ml_webview_activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered here and unregistered in onDestroy, so downloads started while the page is
        // open are seen.
        registerReceiver(downloadReceiver, filter);
        webView = findViewById(R.id.webview);

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

        // Passes the window and both layouts to the web view's fullscreen video setup before
        // anything loads.
        webView.initVideoFullscreen(getWindow(), nonVideoLayout, videoLayout);

        Intent intent = getIntent();
        // Colors are read only with a conversation extra, and applyTheme may receive a null
        // activeColor.
        if (intent.hasExtra("extra_chat_conversation")) {
            if (intent.hasExtra("extra_active_color")) {
                activeColor = intent.getStringExtra("extra_active_color");
            }
            if (intent.hasExtra("extra_status_color")) {
                statusColor = intent.getStringExtra("extra_status_color");
            }
            conversation = intent.getParcelableExtra("extra_chat_conversation");
            webView.applyTheme(conversation, activeColor);
        }
        url = intent.getStringExtra("extra_url");
        // A null, malformed or unlisted URL is replaced by the check address, with the original
        // URL encoded in src. An empty or null URL passes through unchanged and is never loaded.
        if (isUntrustedUrl(url)) {
            url = buildCheckUrl(url);
        }
        usePost = intent.getBooleanExtra("extra_use_post", false);
        postData = intent.getStringExtra("extra_post_data");
        backToFinishMode = intent.getBooleanExtra("extra_back_to_finish_mode", false);
        titleLeftAsBack = intent.getBooleanExtra("extra_title_left_as_back", true);
        referer = intent.getStringExtra("extra_http_rerferer");

        FriendiumLog.debug("WebTest  mLeftAsBack = " + titleLeftAsBack + " , mRerferer = " + referer);

        webView.setClickTitleLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendiumLog.debug("WebTest  onClick mLeftAsBack = " + titleLeftAsBack);
                if (titleLeftAsBack) {
                    onBackPressed();
                } else {
                    finish();
                }
            }
        });

        if (backToFinishMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (!TextUtils.isEmpty(url)) {
            if (this.usePost) {
                webView.onEmptyCallback(url, postData);
                webView.postUrl(url, postData);
            } else {
                webView.setOriginGetUrlAndData(url);
                if (TextUtils.isEmpty(referer)) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrlWithReferer(url, referer);
                }
            }
        }

        autoApplyTheme = false;
        // Only conversation launches are themed. With no active color the red theme and status bar
        // 4 are used. White in six- or eight-digit form gets the login status color. Otherwise
        // statusColor is used, or activeColor when no statusColor was given.
        if (conversation != null) {
            if (activeColor == null) {
                setThemeRes(R.style.FAppTheme_red);
                applyStatusBarColor(4);
            } else {
                setThemeRes(-1);
                if (activeColor.equalsIgnoreCase("#FFFFFF") || activeColor.equalsIgnoreCase("#FFFFFFFF")) {
                    applyStatusBarColorRes(R.color.login_status_color);
                } else if (statusColor != null) {
                    applyStatusBarColorHex(statusColor);
                } else {
                    applyStatusBarColorHex(activeColor);
                }
            }
        }
    }

    public void putDownloadPath(long id, String path) {
        downloadPaths.put(id, path);
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ids added through putDownloadPath trigger the toast, which names the public
            // Downloads directory rather than the stored path.
            if (intent != null && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != -1 && downloadPaths.containsKey(id)) {
                    ToastUtils.showShortText(String.format(AppEnv.getAppContext().getString(R.string.download_dest),
                            Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS));
                }
            }
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
    }

    public static void openUrl(String url, Context context) {
        Intent intent = new Intent(context, MLWebViewActivity.class);
        intent.putExtra("extra_url", url);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    private static String getAppVersion() {
        return TextUtils.isEmpty("2.0.0.2") ? "" : "2.0.0.2";
    }

    public static String appendUserInfo(String url) {
        if (TextUtils.isEmpty(url)) return "";
        // The first parameter uses ? or & depending on whether a query already exists, and the
        // others always use &. For example, a URL with no query gains
        // ?userId=uuid&version=…&lang=…. An empty URL yields an empty string.
        return (url.contains("?") ? url + "&userId=" + AccountManager3.getInstance().getUuid() : url + "?userId=" + AccountManager3.getInstance().getUuid()) +
                "&version=" + getAppVersion() + "&lang=" + AppEnv.languageSetting;
    }

    public static void startUrl(Context context, String url) {
        startWithOptions(context, url, false, false);
    }

    public static void startWithTitleMode(Context context, String url, boolean leftAsBack) {
        Intent i = new Intent(context, MLWebViewActivity.class);
        // Concatenating with an empty string turns a null url into the text null.
        i.putExtra("extra_url", "" + url);
        i.putExtra("extra_title_left_as_back", leftAsBack);
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public static void startWithOptions(Context context, String url, boolean stamp, boolean leftAsBack) {
        // Passes no conversation or colors, so onCreate skips theming.
        startFull(context, url, stamp, leftAsBack, null, null, null);
    }

    public static void startFull(Context context, String url, boolean stamp, boolean leftAsBack, ChatConversation conversation, String activeColor,
                                 String statusColor) {
        String st = "";
        // With stamp set, the current time is appended as mt. A URL without a query gets
        // ?&mt=millis, and one with a query gets &mt=millis.
        if (stamp) {
            st = url.contains("?") ? "" : "?";
            st += "&mt=" + System.currentTimeMillis();
        }
        Intent i = new Intent(context, MLWebViewActivity.class);
        i.putExtra("extra_url", url + st);
        if (conversation != null) {
            i.putExtra("extra_chat_conversation", conversation);
        }
        if (activeColor != null) {
            i.putExtra("extra_active_color", activeColor);
        }
        if (statusColor != null) {
            i.putExtra("extra_status_color", statusColor);
        }
        // The extra is written only when true. onCreate defaults a missing extra to true, so
        // passing false still leaves titleLeftAsBack true.
        if (leftAsBack) {
            i.putExtra("extra_title_left_as_back", leftAsBack);
        }
        if (!(context instanceof Activity)) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Without back-as-title mode the activity closes directly. Otherwise handleBackKey gets
        // the first chance, and the cache is cleared only when the activity is actually leaving.
        if (!titleLeftAsBack) {
            super.onBackPressed();
            return;
        }
        if (webView.handleBackKey()) return;
        webView.clearCache();
        super.onBackPressed();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResultHandled(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the superclass teardown, and the download receiver is
        // removed last.
        webView.destroy();
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    public static boolean isUntrustedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String host = null;
        try {
            // A malformed URL leaves host null, which returns true below.
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(host)) {
            return true;
        }
        // Lowercased so that mixed-case hosts match. For example, Sub.Messenger.Example matches
        // messenger.example through the dot suffix, while xmessenger.example matches no entry.
        String lowerCaseHost = host.toLowerCase();
        for (String trustedHost : TRUSTED_HOSTS) {
            // match the domain itself or one of its subdomains only
            if (lowerCaseHost.equals(trustedHost) || lowerCaseHost.endsWith("." + trustedHost)) {
                return false;
            }
        }
        return true;
    }

    public static String buildCheckUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            StringBuilder sb = new StringBuilder();
            // The original URL is percent-encoded as UTF-8 into src. An empty input, or an
            // encoding failure, returns the input unchanged.
            sb.append("http://url-check.company.example/?src=");
            try {
                String encodeUrl = URLEncoder.encode(url, "UTF-8");
                sb.append(encodeUrl);
                return sb.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
