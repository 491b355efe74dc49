/*
 * Exercises MLWebViewActivity through ShadowWebView, which records loaded urls, clients and
 * JavaScript interfaces instead of rendering. The first test checks which url each start loads,
 * calls the bridge to open a chat, and answers the page's file chooser twice. The second checks
 * that the token call answers only after a page start on the app's own host. Started activities
 * are read from the application's shadow and launched through Host.start.
 */
package com.cyvabex.im.chat.webview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.webview.JsBridgeHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * A page of the app's own hosts loads as is, others through the url check; the page's JS bridge opens a chat and
 * gives the token to the app's own pages only.
 */
@RunWith(RobolectricTestRunner.class)
public class MLWebViewTest {
    @Test
    public void pageLoadsAndBridgeOpensChat() throws Exception {
        Host.signUp("912300051", "Aye");
        Application app = RuntimeEnvironment.getApplication();
        // A url on the app's own host is loaded unchanged.
        MLWebViewActivity.startWithTitleMode(app, "https://help.company.example/faq", true);
        Activity page = Host.start(shadowOf(app).getNextStartedActivity());
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://help.company.example/faq", shadow.getLastLoadedUrl());

        // An outside url is loaded through the url-check page, with the whole original url
        // percent-encoded as its src parameter.
        MLWebViewActivity.startWithTitleMode(app, "http://elsewhere.test/x?a=1", true);
        Activity other = Host.start(shadowOf(app).getNextStartedActivity());
        assertEquals("http://url-check.company.example/?src=http%3A%2F%2Felsewhere.test%2Fx%3Fa%3D1",
                shadowOf((WebView) other.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The object the activity registered under its JavaScript name; calls on it act as the
        // page's script would.
        JsBridgeHandler.JsInterface bridge = (JsBridgeHandler.JsInterface) shadow.getJavascriptInterface("FriendiumWave");
        // go_activity with jump_act_type 1 asks to open a chat with targetId.
        bridge.jsCallBack("{\"func_type\":\"go_activity\",\"js_param\":{\"jump_act_type\":1,\"targetId\":123456}}");
        Intent next = null;
        // Polls up to 50 rounds, each idling the main looper 100 ms and sleeping 20 ms of real
        // time, until a start is recorded; if none is, next stays null and the assertion below
        // fails.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MessageChatActivity.class.getName(), next.getComponent().getClassName());
        // Buddy type 0 and the target from targetId.
        assertEquals(0, next.getIntExtra("extra_buddy_type", -1));
        assertEquals(123456L, next.getLongExtra("extra_target", 0));

        // the page's file input gets the picked file, then the camera's photo
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a phone
        WebChromeClient chrome = shadow.getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // A true return means the activity takes the request; each Uri array it delivers is added
        // to picked.
        assertTrue(chrome.onShowFileChooser(web, picked::add, null));
        Uri file = Uri.parse("content://media/external/images/media/7");
        // The first chooser's result carries the file uri as data and comes back unchanged.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked.get(0)[0]);
        assertTrue(chrome.onShowFileChooser(web, picked::add, null));
        // The second chooser carries a camera intent in EXTRA_INITIAL_INTENTS whose EXTRA_OUTPUT
        // is where the photo goes.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An OK result with null data makes the activity deliver the camera's output uri, compared
        // by last path segment.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo.getLastPathSegment(), picked.get(1)[0].getLastPathSegment());
    }

    @Test
    public void bridgeGivesTokenToOwnPagesOnly() throws Exception {
        Host.signUp("912300052", "Aye");
        Application app = RuntimeEnvironment.getApplication();
        // openUrl with an outside host, so the loaded url is the url-check page.
        MLWebViewActivity.openUrl("http://elsewhere.test/x", app);
        WebView web = Host.start(shadowOf(app).getNextStartedActivity()).findViewById(R.id.web_view);
        JsBridgeHandler.JsInterface bridge = (JsBridgeHandler.JsInterface) shadowOf(web).getJavascriptInterface("FriendiumWave");
        String token = AccountManager3.getInstance().getServiceToken();
        // A non-empty token keeps the later empty answer distinguishable.
        assertFalse(token.isEmpty());
        // A page start on the url-check page counts as the app's own host, so get_token returns
        // the token.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(token, bridge.jsCallBackRetString("{\"func_type\":\"get_token\"}"));
        // the url check forwards to the outside page
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.test/x", null);
        // After a start on the outside url the bridge answers with an empty string.
        assertEquals("", bridge.jsCallBackRetString("{\"func_type\":\"get_token\"}"));
    }
}
