package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import com.cyvabex.im.Host;
import com.cyvabex.im.call.ui.detail.CallDetailActivity;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.chat.webview.activity.MLWebViewActivity;
import com.cyvabex.im.proto.VoipC2S;
import com.mi.milink.sdk.server.MiLinkServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A signed-in user's tap on a vendor push (a cyvabex:// URI) opens the chat, the missed call or the link it names. */
@RunWith(RobolectricTestRunner.class)
public class PushUriRouteTest {
    /** Opens URI as the system does; returns the screen on top. */
    static Activity open(Intent intent) {
        return Host.settle(Host.start(intent));
    }

    @Test
    public void pushUriActions() throws Exception {
        long me = Host.signUp("912000031", "Aye");
        long peer = MiLinkServer.get().signUp("+95", "912000032").uid;
        String base = "cyvabex://com.cyvabex.im/notification?action=";

        Activity chat = open(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "1&extra_buddy_type=0&extra_target=" + peer)));
        assertEquals(MessageChatActivity.class, chat.getClass());
        assertEquals(peer, chat.getIntent().getLongExtra("extra_target", 0));

        // The push is serialized, Base64-encoded with NO_WRAP so no line breaks enter the URI, and
        // then passed through Uri.encode so characters such as '+', '/' and '=' are not misread in
        // the query string.
        byte[] missed = VoipC2S.MissedCallPush.newBuilder().setCaller(peer).setCallee(me).setRoom("room-7").setSeq(3)
                .build().toByteArray();
        Activity detail = open(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "2&cmd=voip.signal.missedCallPush&payload="
                + Uri.encode(Base64.encodeToString(missed, Base64.NO_WRAP)))));
        assertEquals(CallDetailActivity.class, detail.getClass());
        // The room string set in the push comes back as the room_seq extra, which shows the
        // payload was decoded.
        assertEquals("room-7", detail.getIntent().getStringExtra("room_seq"));

        Activity web = open(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "3&extra_type=1&extra_data="
                + Uri.encode("{\"url\":\"https://example.org/help\"}"))));
        assertEquals(MLWebViewActivity.class, web.getClass());
    }
}
