/*
 * Shows an About screen with the app version and entries that open the privacy, agreement and FAQ
 * pages in a web view, a rate entry that opens a market page, and an update check. Tapping the
 * version entry repeatedly turns on a debug mode flag stored under "key_is_debug_mode".
 * refreshDebugView reads that flag to show or hide a debug panel and to set the log levels. The
 * panel resolves server host addresses on a background task and can copy the current log file. The
 * update check calls AccountLogin.checkVersion off the main thread and shows a dialog only for a
 * usable response.
 */
package com.cyvabex.im.main.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.mi.milink.sdk.client.ipc.MiLinkClientIpc;
import com.mi.milink.sdk.debug.MiLinkLog;
import com.mi.milink.sdk.session.persistent.SessionManager;
import com.cyvabex.im.R;
import com.cyvabex.im.util.AsyncExecutor;
import com.cyvabex.im.util.PreferenceUtils;
import com.cyvabex.im.util.ToastUtils;
import com.cyvabex.im.util.IOUtils;
import com.cyvabex.im.util.HostResolver;
import com.cyvabex.im.base.BaseActivity;
import com.cyvabex.im.base.DebouncedClickListener;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.base.views.FTitleBar;
import com.cyvabex.im.base.views.LoadingDialog;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AccountLogin;
import com.cyvabex.im.proto.MixchatAccount;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The two dialogs are kept in fields so onDestroy can dismiss any that are still showing.
 */
@Route(path = "/cyvabex_frienduim/navigation_about")
public class AboutActivity extends BaseActivity {

    private FTitleBar titleBar;
    private FPreference versionItem;
    private FPreference privacyItem;
    private FPreference protocolItem;
    private FPreference faqItem;
    private FPreference evaluateItem;
    private FPreference updateItem;

    /**
     * Dismissed in onDestroy if still showing, so the dialog does not outlive its window.
     */
    private AlertDialog updateDialog;

    private LoadingDialog loadingDialog;

    LinearLayout debugView;
    TextView accIpText;
    TextView fileIpText;
    TextView imageIpText;
    TextView avatarIpText;
    Button uploadLogButton;
    Button exitDebugButton;
    TextView logFileUrlText;

    /**
     * Counts version-entry taps toward debug mode; reset to 0 when debug mode turns on.
     */
    private int debugClickCount = 0;
    /**
     * True from the start of a log copy until its result is shown; the upload button ignores taps
     * while it is true.
     */
    private boolean uploading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_us);

        titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.settings_pref_item_about);
        // Paired with the titleBar.onPause call in onDestroy.
        titleBar.onResume();

        versionItem = findViewById(R.id.version_item);
        privacyItem = findViewById(R.id.privacy_item);
        protocolItem = findViewById(R.id.protocol_item);
        faqItem = findViewById(R.id.faq_item);
        evaluateItem = findViewById(R.id.evaluate_item);
        updateItem = findViewById(R.id.update_item);

        versionItem.setTitle(R.string.version);
        privacyItem.setTitle(R.string.about_privacy);
        protocolItem.setTitle(R.string.about_protocol);
        faqItem.setTitle(R.string.about_faq);
        evaluateItem.setTitle(R.string.rate_now);
        updateItem.setTitle(R.string.check_for_updates);

        versionItem.setRightText(getVersionName());
        versionItem.setLineVisiable(View.GONE);

        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MLWebViewActivity.startUrl(AboutActivity.this, getString(R.string.login_privacy_url));
            }
        });
        protocolItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MLWebViewActivity.startUrl(AboutActivity.this, getString(R.string.user_agreement_url));
            }
        });

        faqItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MLWebViewActivity.startUrl(AboutActivity.this, getString(R.string.faq_url));
            }
        });

        evaluateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // startActivity throws ActivityNotFoundException when no app handles market:
                    // URIs; the catch keeps the tap from crashing the screen.
                    Uri uri = Uri.parse("market://details?id=com.example.chatapp");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        updateItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                checkForUpdates();
            }
        });

        titleBar.setBackBtnListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                AboutActivity.this.finish();
            }
        });

        // Also calls refreshDebugView, so the panel and log levels match the stored flag when the
        // screen opens.
        initVersionItem();
    }


    @Override
    protected void onDestroy() {
        if (updateDialog != null && updateDialog.isShowing()) updateDialog.dismiss();
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();

        titleBar.onPause();
        super.onDestroy();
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

    @Override
    protected void onResume() {
        super.onResume();
        // Background and item text colors are reapplied on every resume so theme changes show.
        applyViewBackground(findViewById(R.id.about_root));
        versionItem.updateTextColors();
        privacyItem.updateTextColors();
        protocolItem.updateTextColors();
        faqItem.updateTextColors();
        evaluateItem.updateTextColors();
        updateItem.updateTextColors();
    }

    private String getVersionName() {
        final String verName = "2.0.0.2";
        return TextUtils.isEmpty(verName) ? "" : verName;
    }

    private void initVersionItem() {
        versionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once debug mode is on, further taps do nothing.
                if (PreferenceUtils.getMainBoolean("key_is_debug_mode", false)) {
                    return;
                }

                // Trace from 0: taps 1 to 3 only count up to 3. Tap 4 shows a toast with 2 left
                // and tap 5 shows one with 1 left, taking the count to 5. Tap 6 reaches the else
                // branch and turns debug mode on.
                if (debugClickCount < 5) {
                    if (debugClickCount > 2) {
                        ToastUtils.showShortText("再点击" + (5 - debugClickCount) + "次,进入debug模式");
                    }

                    debugClickCount++;
                } else {
                    debugClickCount = 0;
                    ToastUtils.showShortText("进入debug模式");

                    // The flag is stored before refreshDebugView runs, because that method decides
                    // what to show from the stored value.
                    PreferenceUtils.setMainBoolean("key_is_debug_mode", true);
                    FriendiumLog.setLevel(1);
                    MiLinkLog.setLogcatTraceLevel(56);
                    MiLinkClientIpc.setMilinkLogLevel(62);

                    refreshDebugView();
                }
            }
        });

        refreshDebugView();
    }

    private void refreshDebugView() {
        // Looked up on each call because this method runs both on entry and on every mode change.
        debugView = (LinearLayout) findViewById(R.id.debug_view);
        // Outside debug mode the panel is hidden and the log levels are set to their non-debug
        // values.
        if (!PreferenceUtils.getMainBoolean("key_is_debug_mode", false)) {
            // 不是debug模式，则隐藏调试视图
            debugView.setVisibility(View.GONE);
            FriendiumLog.setLevel(4);
            MiLinkLog.setLogcatTraceLevel(48);
            MiLinkClientIpc.setMilinkLogLevel(48);
            return;
        }

        debugView.setVisibility(View.VISIBLE);
        accIpText = (TextView) findViewById(R.id.acc_ip_address);
        fileIpText = (TextView) findViewById(R.id.file_ip_address);
        imageIpText = (TextView) findViewById(R.id.image_ip_address);
        avatarIpText = (TextView) findViewById(R.id.avatar_ip_address);

        uploadLogButton = (Button) findViewById(R.id.upload_log_button);
        exitDebugButton = (Button) findViewById(R.id.exit_debug_button);
        logFileUrlText = (TextView) findViewById(R.id.log_file_url);

        // Listeners are attached again each time the panel is shown; each set replaces the one
        // before.
        uploadLogButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (uploading) {
                    return;
                }

                uploadLog();
            }
        });

        exitDebugButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clearing the flag and refreshing hides the panel and resets the log levels.
                PreferenceUtils.setMainBoolean("key_is_debug_mode", false);

                refreshDebugView();
            }
        });

        // onPreExecute shows bare labels at once. The session IP and DNS lookups run in
        // doInBackground, because network calls on the main thread throw
        // NetworkOnMainThreadException.
        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, Void>() {
            String accIp = "";
            String fileIp = "";
            String imageIp = "";
            String avatarIp = "";

            @Override
            protected void onPreExecute() {
                accIpText.setText("ACC IP: ");
                fileIpText.setText("File IP: ");
                imageIpText.setText("Image IP: ");
                avatarIpText.setText("Avatar IP: ");
            }

            @Override
            protected Void doInBackground(Void... params) {
                accIp = SessionManager.getInstance().getCurrentIP();
                fileIp = resolveHostIps("file.server.example");
                imageIp = resolveHostIps("image.server.example");
                avatarIp = resolveHostIps("avatar.server.example");
                return null;
            }

            @Override
            protected void onPostExecute(Void avoid) {
                // Checked again because the user may have left debug mode while the lookups ran.
                if (PreferenceUtils.getMainBoolean("key_is_debug_mode", false)) {
                    debugView.setVisibility(android.view.View.VISIBLE);
                    accIpText.setText("ACC IP: " + accIp);
                    fileIpText.setText("File IP: " + fileIp);
                    imageIpText.setText("Image IP: " + imageIp);
                    avatarIpText.setText("Avatar IP: " + avatarIp);
                }

            }
        });
    }


    /**
     * Joins every resolved address with a ";" after each one; two addresses give "a;b;". An
     * unknown host returns "".
     */
    public String resolveHostIps(String acHostName) {
        try {
            // 根据主机名称取得相应的IP地址
            String ips = "";
            InetAddress[] ipsAddress = InetAddress.getAllByName(acHostName);

            if (ipsAddress != null && ipsAddress.length > 0) {
                for (int i = 0; i < ipsAddress.length; i++) {
                    ips += ipsAddress[i].getHostAddress() + ";";
                }
            }

            return ips;
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            return "";
        }
    }


    private void uploadLog() {
        // The path is the external storage root joined directly to the log file name.
        final String logPath = Environment.getExternalStorageDirectory() + FriendiumLog.getLogFileName();
        if (TextUtils.isEmpty(logPath)) {
            ToastUtils.showShortText("log文件不存在！");
            return;
        }

        final File logFile = new File(logPath);
        // The log must exist as a regular file; a directory at that path counts as missing.
        if (!logFile.exists() || !logFile.isFile()) {
            ToastUtils.showShortText("log文件不存在！");
            return;
        }

        AsyncExecutor.executeOnDefaultPool(new AsyncTask<Void, Void, String>() {
            LoadingDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = LoadingDialog.showLoading(AboutActivity.this, "上传ing...");
                uploading = true;
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Every ".txt" in the path becomes "_upload.txt"; for example ".../log.txt"
                    // becomes ".../log_upload.txt".
                    String uploadLogPath = logPath.replace(".txt", "_upload.txt");

                    final File uploadLogFile = new File(uploadLogPath);
                    if (!uploadLogFile.exists()) {
                        uploadLogFile.createNewFile();
                    }

                    IOUtils.copyFile(logFile, uploadLogFile);
                } catch (Exception e) {

                }

                return "";
            }


            @Override
            protected void onPostExecute(String result) {
                onUploadResult(result);
            }


            private void onUploadResult(String logFileName) {
                // The dialog is dismissed only while the activity is still alive, to avoid
                // touching a window that is going away.
                if (dialog != null && dialog.isShowing() && !isFinishing()) {
                    dialog.dismiss();
                }

                if (!isFinishing()) {
                    if (!TextUtils.isEmpty(logFileName)) {
                        logFileUrlText.setText("upload success: " + logFileName);
                    } else {
                        logFileUrlText.setText("upload fail");
                    }
                }

                // Cleared whatever the outcome, so the upload button works again.
                uploading = false;
            }
        });
    }

    private void checkForUpdates() {
        // Going offline shows the no-network toast at once and skips the request.
        if (!HostResolver.isOnline()) {
            ToastUtils.showShortToast(R.string.sticker_no_network);
        } else {
            AsyncExecutor.executeOnDefaultPool(new AsyncTask<Object, Void, MixchatAccount.UpdateVersionRsp>() {
                @Override
                protected void onPreExecute() {
                    // Stored in the field so onDestroy can dismiss it if the activity closes
                    // during the check.
                    loadingDialog = LoadingDialog.showLoading(AboutActivity.this, getString(R.string.checking));
                }

                @Override
                protected MixchatAccount.UpdateVersionRsp doInBackground(Object... params) {
                    return AccountLogin.checkVersion();
                }

                @Override
                protected void onPostExecute(MixchatAccount.UpdateVersionRsp updateVersionRsp) {
                    // A finishing activity shows nothing; onDestroy dismisses the loading dialog.
                    if (isFinishing()) return;
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    // A null response gets the same no-network toast as being offline.
                    if (updateVersionRsp == null) {
                        ToastUtils.showShortToast(R.string.sticker_no_network);
                    } else {
                        String title = updateVersionRsp.getTitle();
                        String content = updateVersionRsp.getContent();

                        // A nonzero ret code, a blank title or blank content all count as "no new
                        // updates".
                        if (updateVersionRsp.getRetCode() != 0 || TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
                            ToastUtils.showShortToast(R.string.no_new_updates);
                        } else {
                            updateDialog = new AlertDialog.Builder(AboutActivity.this)
                                    .setTitle(title)
                                    .setMessage(content)
                                    .setPositiveButton(R.string.update_btn, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // Opens the same market page as the rate entry.
                                                Uri uri = Uri.parse("market://details?id=com.example.chatapp");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button, null)
                                    .show();
                        }
                    }
                }
            });
        }
    }
}
