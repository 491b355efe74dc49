/*
 * Exposes a JavaScript bridge named FriendiumWave on a host's WebView and routes calls from the
 * page back into the app. attach stores the JsBridgeHost and registers a JsInterface, and detach
 * removes the interface and clears the host, so attach must come first. Synchronous string
 * requests are answered inline, and they return the service token or clipboard text only when
 * isUntrustedUrl returns false for the host's current URL. Fire-and-forget calls to jsCallBack are
 * queued as message 100 on this Handler. handleMessage parses each one into func_type and js_param
 * and then posts it to the app handler, which calls bridgeHost.dispatch.
 */
package com.cyvabex.im.chat.webview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.util.JsonUtils;
import com.cyvabex.im.library.log.FriendiumLog;
import com.cyvabex.im.main.app.AppEnv;

import org.json.JSONObject;

/**
 * Being a Handler lets bridge calls, which arrive on a WebView worker thread, be queued onto the
 * looper of the thread that created this object.
 */
public class JsBridgeHandler extends Handler {

    /**
     * Supplies the WebView to bind, the URL that gates the token and clipboard calls, and the
     * receiver of dispatched page commands.
     */
    public interface JsBridgeHost {
        WebView getWebView();
        String getCurrentUrl();
        void dispatch(String func, JSONObject param);
    }

    /**
     * JS桥接接口
     */
    public class JsInterface {
        @JavascriptInterface
        public long jsCallBackRetNumber(final String msg) {
            FriendiumLog.debug("jsCallBackRetNumber=" + msg);
            try {
                JSONObject json = new JSONObject(msg);
                JsonUtils.optString("func_type", json);
                JsonUtils.optJSONObject("js_param", json);
            } catch (Exception ex) {
                FriendiumLog.logThrowable(ex);
            }
            return 0;
        }

        @JavascriptInterface
        public String jsCallBackRetString(final String msg) {
            FriendiumLog.debug("jsCallBackRetString=" + msg);
            try {
                JSONObject json = new JSONObject(msg);
                String type_func = JsonUtils.optString("func_type", json);
                // This runs after parsing, so invalid JSON reaches the catch first. An empty URL
                // or a host outside the list yields an empty string for every function type, and a
                // call after detach throws on the null host and also ends in an empty string.
                if (MLWebViewActivity.isUntrustedUrl(bridgeHost.getCurrentUrl())) {
                    return "";
                }
                // Unknown func_type values fall through to the final empty-string return.
                if ("get_token".equals(type_func)) {
                    return AccountManager3.getInstance().getServiceToken();
                } else if ("get_paste_content".equals(type_func)) {
                    return getClipboardText();
                }
            } catch (Exception ex) {
                FriendiumLog.logThrowable(ex);
            }
            return "";
        }

        @JavascriptInterface
        public void jsCallBack(final String msg) {
            FriendiumLog.debug("jsCallback=" + msg);
            Message message;
            // obtainMessage takes a pooled Message that already targets this handler, and
            // handleMessage acts only on what 100.
            message = obtainMessage();
            if (message == null) {
                message = new Message();
            }
            message.what = 100;
            message.obj = msg;
            sendMessage(message);
        }
    }

    private JsBridgeHost bridgeHost;

    public void attach(JsBridgeHost host) {
        bridgeHost = host;
        // bridgeHost is assigned before the interface is exposed because jsCallBackRetString reads
        // it on the very first page call.
        bridgeHost.getWebView().addJavascriptInterface(new JsInterface(), "FriendiumWave");
    }

    public void detach() {
        // Calling this twice, or before attach, throws NullPointerException because bridgeHost is
        // dereferenced before it is cleared.
        bridgeHost.getWebView().removeJavascriptInterface("FriendiumWave");
        bridgeHost = null;
    }

    public String getClipboardText() {
        // Tries ClipboardManager.getText first and falls back to the text of the primary clip's
        // first item. It returns an empty string, never null, when there is no service, no clip or
        // no text.
        String content = "";
        ClipboardManager cmb = (ClipboardManager) AppEnv.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            CharSequence text = cmb.getText();
            content = text == null ? "" : text.toString();
            if (TextUtils.isEmpty(content)) {
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        content = (item.getText() == null) ? "" : item.getText().toString();
                    }
                }
            }
        }
        return content;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 100: {
                final String jsonText = (String) msg.obj;
                // Empty or null payloads are dropped without logging, and invalid JSON is logged
                // by the catch.
                if (!TextUtils.isEmpty(jsonText)) {
                    try {
                        JSONObject json = new JSONObject(jsonText);
                        final String type_func = JsonUtils.optString("func_type", json);
                        final JSONObject final_json = JsonUtils.optJSONObject("js_param", json);
                        if (bridgeHost != null) {
                            // Dispatch is deferred to the app-wide handler, so run checks
                            // bridgeHost again because detach may clear it before the post
                            // executes.
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bridgeHost != null) {
                                        bridgeHost.dispatch(type_func, final_json);
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        FriendiumLog.logThrowable(ex);
                    }
                }
                break;
            }
        }
    }
}
