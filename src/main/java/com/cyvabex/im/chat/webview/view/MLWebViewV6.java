/*
 * Wraps a WebView with a title bar, progress bar, error panels and a JavaScript bridge in one
 * embeddable layout that can show pages tied to a chat. The constructor inflates the layout and
 * installs a page client that tracks the current URL, title, errors and history clearing. It also
 * installs a chrome client that forwards titles, file choosers and progress to
 * DefaultChromeClient. Pages reach native features through dispatch, which the JsBridgeHandler
 * calls with an action name and JSON. The hosting activity forwards back keys, activity results
 * and teardown through handleBackKey, onActivityResultHandled and destroy, and must call
 * initVideoFullscreen before handleBackKey.
 */
package com.cyvabex.im.chat.webview.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.share.ShareDialog;
import com.cyvabex.im.chat.webview.JsBridgeHandler;
import com.cyvabex.im.chat.webview.WebViewUrlClient;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.bean.ChatConversation;
import com.cyvabex.im.chat.bean.ShareInfoBean;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.contact.ui.ActivityUserInfo;
import com.cyvabex.im.group.GroupManager;
import com.cyvabex.im.group.GroupUtil;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.AppUtils;
import com.cyvabex.im.util.DialogHelper;
import com.cyvabex.im.util.DisplayUtils;
import com.cyvabex.im.util.DrawableUtils;
import com.cyvabex.im.util.JsonUtils;
import com.cyvabex.im.util.LocaleUtils;
import com.cyvabex.im.util.MediaFileUtils;
import com.cyvabex.im.util.MessageCallback;
import com.cyvabex.im.util.NetworkStateUtil;
import com.cyvabex.im.util.PermissionHelper;
import com.cyvabex.im.util.ToastUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Compound view built from R.layout.ml_webview; it is also the host from which the JsBridgeHandler
 * reads the WebView and current URL, and to which it sends page actions.
 */
@SuppressLint({"NewApi"})
public class MLWebViewV6 extends RelativeLayout implements JsBridgeHandler.JsBridgeHost {

    // Inflated from the layout; set to null by destroy, after which any method touching it fails.
    private MLWebView webView;
    // Set only by initVideoFullscreen; the client installed by initWebView is not stored here, so
    // handleBackKey needs initVideoFullscreen to have run.
    private MLWebViewV6.VideoChromeClient chromeClient;
    private ViewGroup webViewContainer;
    // Text zoom percentage; the menu's font-size item toggles it between 100 and 150, and
    // applyTextZoom pushes it to the settings.
    private int textZoom = 100;
    private ProgressBar progressBar;
    private TextView errorTips;
    private TextView errorTipText;
    // Upper bound that the progress handler's ticks climb to, and the threshold onProgressChanged
    // compares against.
    private int maxProgress;
    private WebViewUrlClient webViewClient;
    // Last page URL seen at page start or finish, skipping javascript: URLs at finish; volatile,
    // so a read from any thread sees the newest value.
    private volatile String currentUrl;
    // True after a load error is reported, reset when a page finishes.
    private boolean loadFailed = false;
    // Chat the page belongs to; when set, the more button opens the chat target's profile instead
    // of the page menu.
    private ChatConversation conversation;
    private FTitleBar titleBar;
    // Title bar color from applyTheme; null selects the fixed theme 4.
    private String themeColor;
    // Last title accepted by DefaultChromeClient, meaning one that is not just the page URL.
    private String receivedTitle = "";
    private ShareDialog shareHelper;
    private String appName;
    private String appVersion;
    // Pending single-file chooser callback; at most one at a time, cleared once answered in
    // onActivityResultHandled.
    ValueCallback<Uri> uploadMessage;
    // Pending multi-file chooser callback from onShowFileChooser, under the same one-at-a-time
    // rule.
    ValueCallback<Uri[]> uploadMessageArray;
    // File the camera intent was told to write to, used as the result when the chooser returns no
    // data URI.
    String cameraPhotoPath;
    // Bridge attached to this view in initWebView and detached in destroy.
    private JsBridgeHandler webViewHelper;
    // Armed when a page under the outlink path finishes; the next non-javascript page to finish
    // then clears the back history.
    private boolean historyClearedOnce = false;
    private boolean clearHistoryPending = false;
    // Set when handleBack steps back in history, cleared by the next page start.
    private boolean goingBack = false;
    private String originalUrl = "";
    // True until the first page start, which is the only one that checks originalUrl.
    private boolean firstLoad = true;
    // One-shot request to clear history when the current page finishes.
    private boolean clearHistoryOnFinish = false;

    // The most recent download confirmation dialog, kept so its buttons can dismiss it.
    private AlertDialog downloadDialog;

    private View networkErrorArea;
    private View errorArea;

    private View openInSystemView;
    // Last share payload received from a page, kept while the share dialog shows it.
    private ShareInfoBean shareInfo;
    private View autoLoginView;

    // Callback through which VideoChromeClient reports entering (true) or leaving (false)
    // fullscreen video.
    private interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    // Everything is built in the constructor, so the view is usable right after inflation; theme
    // and fullscreen support come later through applyTheme and initVideoFullscreen.
    public MLWebViewV6(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public void setClickTitleLeftListener(OnClickListener listener) {
        titleBar.setBackBtnListener(listener);
    }

    // Both values are stored either way, but nothing is styled unless a conversation is given and
    // the title bar and progress bar exist.
    public void applyTheme(ChatConversation conversation, String themeColor) {
        this.conversation = conversation;
        this.themeColor = themeColor;
        if(conversation != null && titleBar != null && progressBar != null) {
            if(this.conversation == null) {
                return;
            }

            // No color means the fixed theme 4 with the red progress drawable; a color tints the
            // bar and uses the default progress drawable.
            if(this.themeColor == null) {
                this.titleBar.setFTheme(4);
                progressBar.setProgressDrawable(this.getContext().getResources().getDrawable(R.drawable.play_progress_red));
            } else {
                this.titleBar.setFThemeColor(this.themeColor);
                progressBar.setProgressDrawable(this.getContext().getResources().getDrawable(R.drawable.play_progress));
                // On a white bar, in either six- or eight-digit form and in any letter case, the
                // back and more icons switch to grey so they stay visible.
                if(this.themeColor.equalsIgnoreCase("#FFFFFF") || this.themeColor.equalsIgnoreCase("#FFFFFFFF")) {
                    this.titleBar.setBackBtn(R.drawable.action_back_grey_svg);
                    this.titleBar.setRightBtn(DrawableUtils.tintVectorDrawable(R.drawable.action_more_border_svg, R.color.color_a4a4a4));
                }
            }
        }

    }

    // A conversation short-circuits the menu: the more button then opens that chat target's
    // profile.
    public void showMoreMenu() {
        if(this.conversation != null) {
            ActivityUserInfo.start(this.getContext(), conversation.getTargetId());
            return;
        }
        final String[] mItems = LocaleUtils.getLocalizedStringArray(getContext(), R.array.ml_webview_more);
        // Item 2 is the font-size entry, and its label offers the opposite of the current zoom: at
        // 150 it reads "lessen", at 100 "largen".
        if (textZoom == 150) {
            mItems[2] = LocaleUtils.getLocalizedString(getContext(), R.string.bbs_detail_size_lessen);
        } else {
            mItems[2] = LocaleUtils.getLocalizedString(getContext(), R.string.bbs_detail_size_largen);
        }
        DialogHelper.showWebViewMenuSheet((Activity)this.getContext(), mItems, new DialogHelper.WebViewMenuListener() {
            @Override
            public void onCopyLink() {
                // The current URL fills two slots of the share payload; title and icon are left
                // empty.
                ShareInfoBean shareInfo = new ShareInfoBean("", webView.getUrl(), webView.getUrl(), "");

                // The share dialog is created on first use and reused until destroy releases it.
                if(shareHelper == null && getContext() != null && getContext() instanceof Activity) {
                    shareHelper = new ShareDialog((Activity)getContext());
                }
                shareHelper.showShare(shareInfo);
            }

            @Override
            public void onOpenInBroser() {
                openExternalUrl(webView.getUrl(), getContext());
            }

            @Override
            public void onFontSize() {
                // Toggles between exactly two sizes: 100 becomes 150, and any other value returns
                // to 100.
                if (textZoom == 100) {
                    textZoom = 150;
                } else {
                    textZoom = 100;
                }
                applyTextZoom();

            }
        });
    }

    // Either panel counts; showError shows the generic error panel and the offline panel one at a
    // time.
    private boolean isErrorVisible() {
        if ((errorArea != null && errorArea.getVisibility() == VISIBLE)
                || (networkErrorArea != null && networkErrorArea.getVisibility() == VISIBLE)) {
            return true;
        }
        return false;
    }

    // Back handling order: a visible error panel is dismissed first, keeping the page that failed;
    // only then does the WebView go back in its history. Returns false when neither applies, so
    // the caller can close the screen.
    public boolean handleBack() {
        if (isErrorVisible()) {
            errorArea.setVisibility(GONE);
            networkErrorArea.setVisibility(GONE);
            return true;
        } else {
            if (webView.canGoBack()) {
                // Marks the next page start as coming from a back step; onPageStarted clears it.
                goingBack = true;
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    // Teardown for the hosting screen. After it returns, webView and progressHandler are null, so
    // no other method of this view may be called.
    public void destroy() {
        titleBar.onPause();
        try {
            // WebView.onPause is looked up and called by reflection; any lookup or invocation
            // failure is only logged, and teardown continues.
            Method onPauseMethod = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
            onPauseMethod.invoke(this.webView, (Object[]) null);
        } catch (ClassNotFoundException ex) {
            FriendiumLog.logThrowable(ex);
        } catch (NoSuchMethodException ex) {
            FriendiumLog.logThrowable(ex);
        } catch (InvocationTargetException ex) {
            FriendiumLog.logThrowable(ex);
        } catch (IllegalAccessException ex) {
            FriendiumLog.logThrowable(ex);
        }
        if(shareHelper != null) {
            shareHelper.release();
            shareHelper = null;
        }
        // Detaches the bridge before the WebView is destroyed, so it no longer talks to it.
        if(this.webViewHelper != null) {
            this.webViewHelper.detach();
        }
        // The WebView is removed from its container first, so it is no longer attached when
        // destroyed.
        webViewContainer.removeAllViews();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        // Drops queued progress ticks; the handler and onProgressChanged both check
        // progressHandler for null, so later progress does nothing with it.
        progressHandler.removeCallbacksAndMessages(null);
        progressHandler = null;
    }

    private Bitmap getWebViewBmp() {
        this.webView.setDrawingCacheEnabled(true);
        this.webView.buildDrawingCache();
        this.webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        return this.webView.getDrawingCache();
    }

    // Looks up the error views; this must run after the layout is inflated, which initWebView does
    // at its start.
    private void initErrorViews() {
        errorArea = findViewById(R.id.ml_webview_error_area);
        errorTips = (TextView) findViewById(R.id.web_error_tips);
        errorTipText = (TextView) findViewById(R.id.ml_webview_error_tip_tv);
        openInSystemView = findViewById(R.id.ml_webview_open_insystem);
        networkErrorArea = findViewById(R.id.network_error_area);
    }


    // With a network, shows the generic error panel naming the failed URL and binds "open in
    // system" to that URL; without one, shows only the offline panel.
    private void showError(final String url) {
        if (NetworkStateUtil.isNetworkAvailable()) {
            errorArea.setVisibility(View.VISIBLE);
            networkErrorArea.setVisibility(GONE);
            errorTipText.setText(getContext().getString(R.string.open_link_download_forbidden_tips, url));
            openInSystemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExternalUrl(url, getContext());
                }
            });
        } else {
            errorArea.setVisibility(View.GONE);
            networkErrorArea.setVisibility(View.VISIBLE);
        }
    }

    // Hides both panels and drops the button listener, so it no longer holds the old URL.
    private void hideError() {
        errorArea.setVisibility(GONE);
        networkErrorArea.setVisibility(GONE);
        openInSystemView.setOnClickListener(null);
    }

    // True only when the view is alive, no error panel is up, and the WebView has history to go
    // back to.
    private boolean canGoBackInWeb() {
        return webView != null && !isErrorVisible() && webView.canGoBack();
    }


    // Called once from the constructor: inflates the layout, wires the views, configures settings,
    // installs the page client, chrome client, download listener and bridge, and finally looks up
    // the error views.
    private void initWebView() {
        View.inflate(this.getContext(), R.layout.ml_webview, this);
        webView = (MLWebView) this.findViewById(R.id.web_view);
        autoLoginView = this.findViewById(R.id.auto_login_forground_view);
        webViewContainer = (ViewGroup) this.findViewById(R.id.web_view_container);
        progressBar = (ProgressBar) this.findViewById(R.id.download_progress_1);
        progressBar.setIndeterminateDrawable(null);
        setupLongClickListener();
        titleBar = (FTitleBar) this.findViewById(R.id.title_bar);
        // The title bar starts resumed and is paused in destroy.
        titleBar.onResume();
        titleBar.getSubTitle().setVisibility(GONE);
        titleBar.setRightBtn(R.drawable.action_more_border_svg);
        // The right button opens the more menu through backClickListener.
        titleBar.setRightBtnListener(backClickListener);
        // 50 dp of end padding keeps long titles clear of the right button.
        titleBar.getTitle().setPaddingRelative(0, 0, DisplayUtils.dpToPxDefault(50.0F), 0);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript is on because the bridge and page actions run through it.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Wide viewport with overview mode lays the page out at its own viewport width, then zooms
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        try {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // http images only, no http scripts, inside https pages
        } catch (Exception e) {
            e.printStackTrace();
        }

        // false clears only the in-memory cache and keeps disk-cached files.
        webView.clearCache(false);
        applyTextZoom();
        if(conversation != null) {
            if(themeColor == null) {
                titleBar.setFTheme(4);
                progressBar.setProgressDrawable(this.getContext().getResources().getDrawable(R.drawable.play_progress_red));
            } else {
                titleBar.setFThemeColor(themeColor);
                progressBar.setProgressDrawable(this.getContext().getResources().getDrawable(R.drawable.play_progress));

            }
        }
        // The bridge is attached to this view, which supplies the WebView, the current URL and the
        // dispatch target.
        this.webViewHelper = new JsBridgeHandler();
        webViewHelper.attach(this);

        this.webViewClient = new WebViewUrlClient(getContext(), this.appName, this.appVersion) {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // javascript: URLs are script runs, not navigations, so they leave currentUrl
                // unchanged.
                if (!url.toLowerCase().startsWith("javascript:")) {
                    currentUrl = url;
                }

                loadFailed = false;
                String title = view.getTitle();
                // Only a non-empty page title replaces the title bar text.
                if (title != null && title.length() > 0) {
                    titleBar.setTitle(title);
                }
                // Two-step history reset: a finished page whose URL contains the outlink path arms
                // the flag, and the next finished non-javascript page clears history, so back
                // cannot return to the outlink page. Example: the outlink page finishes and the
                // flag is set; the target page finishes, history is cleared and the flag is reset.
                if (!url.toLowerCase().startsWith("javascript:") && historyClearedOnce && webView != null) {
                    webView.clearHistory();
                    historyClearedOnce = false;
                } else if (url.toLowerCase().contains("/s2/vip/outlinkwebview?")) {
                    historyClearedOnce = true;
                }

                // The one-shot clear requested at the first page start runs here, once the page
                // has loaded.
                if (clearHistoryOnFinish) {
                    clearHistoryOnFinish = false;
                    if (webView != null) {
                        webView.clearHistory();
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older callback: any reported error marks the load failed and shows the error
                // panel for the failing URL.
                loadFailed = true;
                showError(failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);
                // Only main-frame failures show the error panel, so a broken image or script does
                // not cover a page that loaded.
                if (req.isForMainFrame()) {
                    loadFailed = true;
                    showError(req.getUrl().toString());
                }
            }

            // Each new page start first hides the error panels and records the URL.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                hideError();
                currentUrl = url;

                super.onPageStarted(view, url, favicon);
                // Any page start ends the back step that handleBack began.
                goingBack = false;
                if (firstLoad) {
                    firstLoad = false;
                    // Only the very first page start checks originalUrl; a "url=" in it asks
                    // onPageFinished to clear history.
                    if (originalUrl.contains("url=")) {
                        clearHistoryOnFinish = true;
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // hand WeChat pay links to the external app
                if (!TextUtils.isEmpty(url) && url.startsWith("weixin://wap/pay?")) {
                    // Links with this payment scheme go to an external app through ACTION_VIEW and
                    // the hosting activity is finished; returning true keeps the WebView from
                    // loading them. In a non-Activity context they fall through to the base
                    // client.
                    Context context = MLWebViewV6.this.getContext();
                    if (context instanceof Activity) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                        ((Activity) context).finish();
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        String userAgent = webView.getSettings().getUserAgentString();
        // An app marker and the account's service token are appended to the user agent, separated
        // by semicolons, so pages can identify the app and the user.
        webView.getSettings().setUserAgentString(userAgent + ";Friendium;" + AccountManager3.getInstance().getServiceToken() + ";");
        // Default chrome client without fullscreen views; initVideoFullscreen later replaces it.
        MLWebViewV6.VideoChromeClient client = new MLWebViewV6.VideoChromeClient(new MLWebViewV6.DefaultChromeClient());
        webView.setWebChromeClient(client);
        webViewClient.setListener(new WebViewUrlClient.PageListener() {
            @Override
            public void onProgress(int i) {

            }

            @Override
            public boolean isActive() {
                return false;
            }
        });

        webView.setOnScrollListener(new MLWebView.ScrollListener() {
            @Override
            public void onScrolledUp() { }

            @Override
            public void onScrolledDown() {

            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimeType, long contentLength) {
                // The confirmation dialog needs an Activity window, so in other contexts the
                // download is ignored.
                Context context = getContext();
                if (!(context instanceof Activity)) {
                    return;
                }

                // The file name is derived from the URL and used both as the dialog message and as
                // the saved file name.
                final String fileName = MediaFileUtils.getFileName(url);
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.download_file)
                        .setPositiveButton(R.string.confirm_sptt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (downloadDialog != null) {
                                    downloadDialog.dismiss();
                                }
                                startDownload(url, fileName, mimeType);
                            }
                        })
                        .setNegativeButton(R.string.cancel_sptt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (downloadDialog != null) {
                                    downloadDialog.dismiss();
                                }
                            }
                        });
                // When no name can be derived, the dialog shows only its title.
                if (!TextUtils.isEmpty(fileName)) {
                    builder.setMessage(fileName);
                }
                downloadDialog = builder.create();
                downloadDialog.show();

            }
        });


        this.initErrorViews();
    }

    // Enqueues the file with the system DownloadManager into the public Downloads folder. Without
    // the permission PermissionHelper checks, the request is dropped silently.
    private void startDownload(String url, String fileName, String mimeType) {
        if (!PermissionHelper.hasPermission(getContext(), 2)) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The media scanner picks the file up; the notification stays after completion; Wi-Fi or
        // mobile data may be used, with metered and roaming connections allowed.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverMetered(true);
        request.setVisibleInDownloadsUi(true);
        request.setAllowedOverRoaming(true);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        // Creates the public Downloads folder if it is absent, since the destination set above
        // lies inside it.
        File filepath = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS);
        if (!filepath.exists()) {
            filepath.mkdirs();
        }
        DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the id the system uses for this download.
        long downloadId = dm.enqueue(request);

        Context context = getContext();
        // A hosting MLWebViewActivity gets the id-to-name mapping so it can find the file when the
        // download reports back; other hosts get none.
        if(context != null && context instanceof MLWebViewActivity) {
            ((MLWebViewActivity)context).putDownloadPath(downloadId, fileName);
        }
    }

    // Opens a URL in whichever app handles ACTION_VIEW for it. Empty URLs are ignored, an
    // unhandled URL shows an invalid-link toast, and exceptions are printed rather than thrown.
    public static void openExternalUrl(String url, Context context) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (AppUtils.canHandleIntent(context, intent)) {
                    // NEW_TASK allows starting from a non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    ToastUtils.showContextToast(context, R.string.invalidUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Installs a chrome client that shows fullscreen video in contentContainer while hiding
    // contentView, and switches window flags and orientation when it does. The host must call this
    // before handleBackKey, which uses the client stored here, and the view's context must be an
    // Activity for the orientation changes.
    public void initVideoFullscreen(final Window window, View contentView, ViewGroup contentContainer) {
        View loadingView = LayoutInflater.from(getContext()).inflate(R.layout.view_loading_video, null);
        this.chromeClient = new MLWebViewV6.VideoChromeClient(new MLWebViewV6.DefaultChromeClient(), contentView, contentContainer, loadingView, this);
        webView.setWebChromeClient(this.chromeClient);
        chromeClient.setFullscreenListener(new FullscreenListener() {
            public void onFullscreenChanged(boolean fullscreen) {
                if (fullscreen) {
                    // Entering fullscreen hides the status bar, keeps the screen on, dims the
                    // system bars and locks landscape.
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    setLandscape((Activity) getContext());
                } else {
                    // Leaving fullscreen clears both flags, restores the system UI and locks
                    // portrait.
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    window.setAttributes(attrs);
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    setPortrait((Activity) getContext());
                }
            }
        });
    }

    // Every path returns false, so the WebView's own long-press handling still runs.
    private void setupLongClickListener() {
        webView.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result == null) {
                    return false;
                }

                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    String url = result.getExtra();
                    if (TextUtils.isEmpty(url)) {
                        return false;
                    }
                }
                return false;
            }
        });

    }

    // Empty URLs are ignored; otherwise the page loads with no Referer.
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url) ) {
            webViewClient.onPageLoaded(webView, url);
            this.loadUrlWithReferer(url, null);
        }
    }

    /**
     * @param referer 防盗链, 网站会对referer做判断
     */
    public void loadUrlWithReferer(String url, String referer) {
        // Loads with the account's service token as a "token" header; a non-empty referer is added
        // as the Referer header and the request is logged. Empty URLs are ignored.
        if (!TextUtils.isEmpty(url) ) {
            webViewClient.onPageLoaded(webView, url);
            if (TextUtils.isEmpty(referer)) {
                Map<String, String> headers = new HashMap<>();
                headers.put("token", AccountManager3.getInstance().getServiceToken());
                webView.loadUrl(url, headers);
            } else {
                FriendiumLog.warn("WebTest  loadUrl = " + url + " , rerferer = " + referer);
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", referer);
                headers.put("token", AccountManager3.getInstance().getServiceToken());
                webView.loadUrl(url, headers);
            }
        }

    }

    // Converts mimeData to bytes with EncodingUtils under the named charset and posts them as the
    // request body.
    public void postUrl(String url, String mimeData) {
        webView.postUrl(url, EncodingUtils.getBytes(mimeData, "BASE64"));
    }


    // Chrome client that forwards almost every callback to a DefaultChromeClient and adds
    // fullscreen video: the page's custom view goes into contentContainer while contentView is
    // hidden, and the fullscreen listener is told of each switch. It also listens to the video's
    // MediaPlayer to hide the loading view and to leave fullscreen when playback ends.
    public class VideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        private View contentView;
        private ViewGroup contentContainer;
        private MLWebViewV6.DefaultChromeClient delegate;
        private CustomViewCallback customViewCallback;
        private FrameLayout customViewContainer;
        /**
         * True while a custom view sits in the container; guards onHideCustomView and
         * exitFullscreen.
         */
        private boolean customViewShown;
        private MLWebViewV6.FullscreenListener fullscreenListener;
        private View loadingView;
        private MLWebViewV6 owner;

        /**
         * Forwarding-only form; content view, container, loading view and owner stay null.
         */
        protected VideoChromeClient(MLWebViewV6.DefaultChromeClient delegate) {
            this.delegate = delegate;
        }

        /**
         * Full form, used by initVideoFullscreen.
         */
        public VideoChromeClient(MLWebViewV6.DefaultChromeClient delegate, View contentView, ViewGroup contentContainer, View loadingView, MLWebViewV6 owner) {
            this.delegate = delegate;
            this.contentView = contentView;
            this.contentContainer = contentContainer;
            this.loadingView = loadingView;
            this.owner = owner;
            this.customViewShown = false;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            this.delegate.onProgressChanged(view, newProgress);
        }

        public void onReceivedTitle(WebView view, String title) {
            this.delegate.onReceivedTitle(view, title);
        }

        public void onReceivedIcon(WebView view, Bitmap icon) {
            this.delegate.onReceivedIcon(view, icon);
        }

        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            this.delegate.onReceivedTouchIconUrl(view, url, precomposed);
        }

        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return this.delegate.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        }

        public void onRequestFocus(WebView view) {
            this.delegate.onRequestFocus(view);
        }

        public void onCloseWindow(WebView window) {
            this.delegate.onCloseWindow(window);
        }

        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return this.delegate.onJsAlert(view, url, message, result);
        }

        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return this.delegate.onJsConfirm(view, url, message, result);
        }

        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return this.delegate.onJsPrompt(view, url, message, defaultValue, result);
        }

        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return this.delegate.onJsBeforeUnload(view, url, message, result);
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            this.delegate.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
        }

        public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
            this.delegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }

        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            this.delegate.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        public void onGeolocationPermissionsHidePrompt() {
            this.delegate.onGeolocationPermissionsHidePrompt();
        }

        public boolean onJsTimeout() {
            return this.delegate.onJsTimeout();
        }

        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            this.delegate.onConsoleMessage(message, lineNumber, sourceID);
        }

        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return this.delegate.onConsoleMessage(consoleMessage);
        }

        public Bitmap getDefaultVideoPoster() {
            return this.delegate.getDefaultVideoPoster();
        }

        public void getVisitedHistory(ValueCallback<String[]> callback) {
            this.delegate.getVisitedHistory(callback);
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            this.delegate.openFileChooser(uploadFile, acceptType);
        }


        /**
         * The capture argument is dropped; the delegate gets only the file callback and the accept
         * type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            this.delegate.openFileChooser(uploadFile, acceptType);
        }

        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return this.delegate.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }

        public void setFullscreenListener(MLWebViewV6.FullscreenListener listener) {
            this.fullscreenListener = listener;
        }

        /**
         * Only FrameLayout custom views are shown; any other view is ignored, and the fullscreen
         * listener is not called.
         */
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                frameLayout.setBackgroundColor(Color.BLACK);
                // The focused child is read before the view is re-parented, to find a VideoView to
                // attach the MediaPlayer listeners to.
                View focusView = frameLayout.getFocusedChild();
                this.customViewShown = true;
                this.customViewContainer = (FrameLayout) view;
                this.customViewCallback = callback;
                // INVISIBLE rather than GONE keeps the page's layout in place while the video
                // covers it.
                this.contentView.setVisibility(INVISIBLE);
                this.contentContainer.addView(this.customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                this.contentContainer.setVisibility(VISIBLE);
                if (focusView instanceof VideoView) {
                    VideoView videoView = (VideoView) focusView;
                    videoView.setOnPreparedListener(this);
                    videoView.setOnCompletionListener(this);
                    videoView.setOnErrorListener(this);
                }
                if (this.fullscreenListener != null) {
                    this.fullscreenListener.onFullscreenChanged(true);
                }

            }
        }

        /**
         * The requested orientation is ignored; the fullscreen listener always picks landscape.
         */
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            this.onShowCustomView(view, callback);
        }

        /**
         * Undoes onShowCustomView only while a custom view is showing, then resets the state and
         * reports leaving fullscreen.
         */
        public void onHideCustomView() {
            if (this.customViewShown) {
                this.contentContainer.setVisibility(INVISIBLE);
                this.contentContainer.removeView(this.customViewContainer);
                this.contentView.setVisibility(VISIBLE);
                // onCustomViewHidden is skipped for callbacks whose class name contains that
                // package segment; for all others, the WebView is told the view is gone.
                if (this.customViewCallback != null && !this.customViewCallback.getClass().getName().contains(".chromium.")) {
                    this.customViewCallback.onCustomViewHidden();
                }

                this.customViewShown = false;
                this.customViewContainer = null;
                this.customViewCallback = null;
                if (this.fullscreenListener != null) {
                    this.fullscreenListener.onFullscreenChanged(false);
                }

            }
        }

        /**
         * A loading view, if present, is made visible and returned; without one, the delegate
         * decides.
         */
        public View getVideoLoadingProgressView() {
            if (this.loadingView != null) {
                this.loadingView.setVisibility(VISIBLE);
                return this.loadingView;
            } else {
                return this.delegate.getVideoLoadingProgressView();
            }
        }

        /**
         * Hides the loading view once the video is ready to play.
         */
        public void onPrepared(MediaPlayer mp) {
            if (this.loadingView != null) {
                this.loadingView.setVisibility(GONE);
            }

        }

        /**
         * When playback ends, fullscreen is left automatically.
         */
        public void onCompletion(MediaPlayer mp) {
            this.onHideCustomView();
        }

        /**
         * Returns false, leaving the error to the player's default handling.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }

        /**
         * Lets the back key leave fullscreen: returns true when a custom view was hidden, false
         * when none was showing.
         */
        public boolean exitFullscreen() {
            if(this.customViewShown) {
                this.onHideCustomView();
                return true;
            }

            return false;
        }
    }

    // Chrome client behind VideoChromeClient's forwarding: it updates the title bar, launches file
    // choosers and drives the progress bar. As an inner class, it reads and writes the view's
    // fields directly.
    class DefaultChromeClient extends WebChromeClient {
        DefaultChromeClient() {
        }

            /**
             * Two fixed pages keep whatever title the bar already shows. Titles equal to the
             * current or original URL are skipped, so the bar changes only once the page supplies
             * a real title.
             */
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (TextUtils.equals(view.getOriginalUrl(), "http://www.app-site.example/sticker/prosecute.html?en")) {
                    return;
                }
                if (TextUtils.equals(view.getOriginalUrl(), "http://www.app-site.example/sticker/prosecute.html?cn")) {
                    return;
                }
                if (!TextUtils.equals(title, view.getUrl()) && !TextUtils.equals(title, view.getOriginalUrl())) {
                    receivedTitle = title;
                    titleBar.setTitle(title);
                }

            }

            /**
             * Builds the chooser shown for file inputs: any openable file through GET_CONTENT as
             * the main option, with the camera intent listed as an extra choice.
             */
            private Intent createCameraIntentHolder() {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                // Create the chooser Intent
                Intent chooserIntent = createChooserIntent(createCameraIntent());
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                return chooserIntent;
            }

            /**
             * Creates and returns the chooser Intent.
             *
             * @param extraIntents
             *         One or more {@link Intent}s to show along with the
             *         default content pickers. I.e., an image capture or video
             *         recorder intent, so camera apps can optionally be
             *         selected (become visible) in the chooser UI.
             */
            private Intent createChooserIntent(Intent... extraIntents) {
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
                return chooserIntent;
            }

            /**
             * Creates and return an intent to capture image.
             */
            private Intent createCameraIntent() {
                // Each call picks a new timestamped JPEG path under DCIM/browser-photos and stores
                // it in cameraPhotoPath, which onActivityResultHandled uses when the result
                // carries no data URI. The camera gets the file through a FileProvider URI under
                // the app's authority.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File cameraDataDir = new File(externalDataDir.getAbsolutePath() +
                        File.separator + "browser-photos");
                cameraDataDir.mkdirs();
                cameraPhotoPath = cameraDataDir.getAbsolutePath() + File.separator +
                        System.currentTimeMillis() + ".jpg";
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(),
                        "com.cyvabex.im.selfupdate.fileprovider", new File(cameraPhotoPath)));
                return cameraIntent;
            }

            /**
             * A new request is ignored while one is pending, so the pending callback stays the
             * only one that will be answered.
             */
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String capture) {
                if (uploadMessage != null) {
                    return;
                }
                uploadMessage = uploadMsg;
                Activity activity = (Activity) getContext();
                if (activity != null) {
                    // 1020 is the request code onActivityResultHandled matches.
                    activity.startActivityForResult(createCameraIntentHolder(), 1020);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A second request while one is pending returns false, telling the WebView this
                // callback will not be invoked.
                if (uploadMessageArray != null) {
                    return false;
                }
                uploadMessageArray = filePathCallback;
                Activity activity = (Activity) getContext();
                if (activity != null) {
                    activity.startActivityForResult(createCameraIntentHolder(), 1020);
                }
                // true promises the WebView that the callback will be answered, which
                // onActivityResultHandled does with a URI or null.
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shows the bar, cancels any pending tick and only ever moves the bar forward,
                // with progress scaled by 1.1; scaled values over 99 are skipped. Example: 60
                // gives 66, 90 gives 99, and 91 would give 100, so it is not set.
                if (newProgress >= maxProgress) {
                    progressBar.setVisibility(VISIBLE);
                    if (progressHandler != null) {
                        progressHandler.removeMessages(1);
                        if (newProgress >= progressBar.getProgress()) {
                            int scaledProgress = (int) (newProgress * 1.1);
                            if (scaledProgress <= 99) {
                                progressBar.setProgress(scaledProgress);
                                progressBar.postInvalidate();
                            }
                        }
                    }
                }
                // From 90 on, the page counts as loaded: ticks stop and the bar is hidden, though
                // only while progressHandler still exists.
                if (newProgress >= 90) {
                    if (progressHandler != null) {
                        progressHandler.removeMessages(1);
                        progressBar.setVisibility(GONE);
                    }
                }
            }
        }

    // The back key goes to handleBack first; default handling runs only if that did nothing.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Applies the current textZoom percentage to the WebView settings.
    private void applyTextZoom() {
        //API level 14
        webView.getSettings().setTextZoom(textZoom);
    }

    //JsBridgeHandler
    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public String getCurrentUrl() {
        // Read by the bridge; null until the first page starts.
        return currentUrl;
    }

    public void onEmptyCallback(String callback, String result) {

    }

    public void setOriginGetUrlAndData(String url) {

    }

    // Entry point for page actions from the bridge. js_share, js_close_webview, copy and
    // go_activity are handled, and any other name is ignored. Actions that need data return early
    // when json is null.
    @Override
    public void dispatch(String name, JSONObject json) {
        if(name.equals("js_share")) {
            // h5 分享
            if(json == null) {
                return;
            }

            String title = JsonUtils.optString("title", json);
            String content = JsonUtils.optString("content", json);
            String url = JsonUtils.optString("url", json);
            String icon = JsonUtils.optString("iconUrl", json);
            String platform = JsonUtils.optString("platform", json);
            String fbContent = JsonUtils.optString("fbContent", json);

            // Content and URL are required; title, icon, platform and the extra content may be
            // empty. Without an Activity context, no dialog is created and nothing is shown.
            if(!TextUtils.isEmpty(content)  && !TextUtils.isEmpty(url)) {
                ShareInfoBean info = new ShareInfoBean(title, content, url, icon, platform, fbContent);
                if(shareHelper == null && getContext() != null && getContext() instanceof Activity) {
                    shareHelper = new ShareDialog((Activity)getContext());
                }
                if(shareHelper != null) {
                    shareInfo = info;
                    shareHelper.showShare(shareInfo);
                }
            }

        } else if(name.equals("js_close_webview")) {
            //关闭
            if(getContext() != null && getContext() instanceof Activity) {
                // Closing the page finishes the hosting activity.
                Activity topActivity = (Activity)getContext();
                topActivity.finish();
            }
        } else if(name.equals("copy")) {
            if(json == null) {
                return;
            }
            String content = JsonUtils.optString("content", json);
            // Empty content copies nothing and shows no toast.
            if(!TextUtils.isEmpty(content)) {
                AppUtils.copyToClipboard(content, false);
                ToastUtils.showShortToast(R.string.copied_to_clipboard);
            }

        } else if(name.equals("go_activity")) {
            //跳转到app页内
            if(json == null) {
                return;
            }
            // jump_act_type selects the target: 1 is a one-to-one chat and 2 a group chat with
            // targetId, 3 the profile of targetId, 4 a group link from url, and 5 the invite
            // screen with content; any other value does nothing.
            int activityType = JsonUtils.optInt("jump_act_type", json);
            long targetId = JsonUtils.optLong("targetId", json);
            if(activityType == 1) {
                //消息页
                MessageChatActivity.startSearchChat(this.getContext(), 0, targetId);
            } else if(activityType == 2) {
                //群聊
                MessageChatActivity.startSearchChat(this.getContext(), 1, targetId);
            } else if(activityType == 3) {
                //联系人
                ActivityUserInfo.start(this.getContext(), targetId);
            } else if(activityType == 4) {
                //私有群链接
                String url = JsonUtils.optString("url", json);
                if(!TextUtils.isEmpty(url)) {
                    String tmp = url;

                    // Web URLs are reduced to their link name by GroupUtil; other values are
                    // passed on unchanged. The "http" and "Http" prefixes already cover https, so
                    // a value starting with "Https:" matches too, while a bare code passes through
                    // as it is.
                    if (url.startsWith("https:") || url.startsWith("Https:") || url.startsWith("http") || url.startsWith("Http")) {
                        tmp = GroupUtil.extractLinkName(url);
                    }

                    // The context is cast to Activity, so this branch needs an Activity host.
                    openGroupLink((Activity)this.getContext(), tmp);
                }
            }else if (activityType == 5) {
                String invite = JsonUtils.optString("content", json);
                // Opens the invite screen by route, passing the page's content as the invite
                // string.
                ARouter.getInstance().build("/cyvabex_frienduim/invite_friends")
                        .withString("invite_string", invite)
                        .navigation();
            }

        }
    }


    // Checks the link code with GroupManager and opens the group's chat if it resolves to a group;
    // otherwise shows an invalid-link toast. The outcome is posted to the app handler from AppEnv
    // before any UI is touched.
    public void openGroupLink(Activity activity, String link) {
        GroupManager.INSTANCE.checkGroupUrlCode(link, new MessageCallback() {
            @Override
            public void callBack(@NotNull Message msg) {
                // A finishing activity drops the result, so no chat opens over a closing screen.
                if (activity.isFinishing())
                    return;

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs what 0 and a GroupInfo in obj; anything else counts as an
                        // invalid link.
                        if (msg.what == 0 && msg.obj != null && msg.obj instanceof GroupInfo) {
                            GroupInfo gb = (GroupInfo) msg.obj;
                            MessageChatActivity.startSearchChat(activity, 1, gb.getGroupId());
                        } else {
                            ToastUtils.showShortToast(R.string.muc_link_invalid);
                        }
                    }
                });
            }
        });
    }

    // Must be called from the host's onActivityResult. The share dialog sees every result first;
    // request 1020 then answers whichever chooser callback is pending.
    public void onActivityResultHandled(int requestCode, int resultCode, Intent data) {
        if(shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 1020) {
            // the chooser's pick, or the camera's photo at cameraPhotoPath; none when cancelled
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                result = data != null && data.getData() != null ? data.getData() : Uri.fromFile(new File(cameraPhotoPath));
            }
            // Each callback is answered once and then cleared, which lets the next file input open
            // the chooser again. On cancel the result is null, and the array callback gets null
            // rather than an empty array.
            if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(result == null ? null : new Uri[]{result});
                uploadMessageArray = null;
            }
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    // Back key order: leave fullscreen video first, then go back in web history, else return false
    // so the host handles the key. Requires initVideoFullscreen to have set chromeClient.
    public boolean handleBackKey() {
        if(!chromeClient.exitFullscreen()) {
            if(this.canGoBackInWeb()) {
                // canGoBackInWeb has ruled out a visible error panel, so handleBack here steps
                // back in history.
                handleBack();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void setPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    public void setLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // Bound to the title bar's right button; opens the more menu.
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMoreMenu();
        }
    };

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 1 advances the bar one step toward maxProgress and reschedules itself.
            // Delay: Math.random()*5 truncates to 0..4, plus 2 gives 2..6, and times 50 gives 100
            // to 300 ms. The handler uses the looper of the thread that constructed the view.
            if (message.what == 1) {
                // Stops once the bar reaches maxProgress, or after destroy has nulled the handler.
                if (progressBar.getProgress() < maxProgress && progressHandler != null) {
                    progressBar.setProgress(progressBar.getProgress() + 1);
                    progressHandler.sendEmptyMessageDelayed(1, ((int)(Math.random()*5) + 2) * 50);
                }
            }
        }
    };

}
