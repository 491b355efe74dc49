/*
 * Records and plays a voice message in a one-to-one chat. Permissions are granted and every
 * ShadowMediaPlayer source reports 1500 ms. The mic is pressed, held for 1.5 s of main-looper time
 * and released, then the sent packet is checked. After that the message's play icon is clicked and
 * its SeekBar dragged to the middle. Time moves only through idleFor on the main looper, so each
 * wait is explicit. touch sends one event at a view's centre in screen coordinates.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Voice: holding the mic in the open 1:1 chat shows the record panel; releasing it after a second sends the
 * voice message to the peer; its bar, dragged to the middle while it plays, plays on from there. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
    @Test
    public void holdMicSendsVoiceToPeer() throws Exception {
        long me = Host.signUp("912300081", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300082");
        // the user allows the microphone and storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MediaInfo takes a duration and a preparation delay: 1500 ms long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0)); // the phone plays the 1.5 s take
        Activity chat = Host.openChat(0, peer.uid);

        View mic = ((InputPanelViewV6) chat.findViewById(R.id.input_pannel)).getAudioRecordBtn();
        touch(mic, MotionEvent.ACTION_DOWN);
        // Holds the press for 1500 ms of looper time before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(chat.findViewById(R.id.recoder_root).isShown());
        // The height check makes sure the record panel is laid out, not only marked visible.
        assertTrue(chat.findViewById(R.id.recoder_root).getHeight() > 0);
        touch(mic, MotionEvent.ACTION_UP);

        Host.waitFor(() -> !peer.received().isEmpty());
        MiliaoChatMessage.ChatMessage got = MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(0).getData()).getChatMsg();
        assertEquals(me, got.getFrom());
        // Expects message type 23; only the value is compared.
        assertEquals(23, got.getMsgType());
        assertTrue(!chat.findViewById(R.id.recoder_root).isShown());

        chat.findViewById(R.id.audio_icon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        SeekBar bar = chat.findViewById(R.id.progress);
        // Middle of the track: left padding plus half the width inside the paddings; for width 200
        // with paddings 10 and 10 that is 10 + 180 / 2 = 100.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // Down at the track's left edge, move to the middle, then up, together form one drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, middle, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The bar's progress must stand at 50 or more after the drag and 500 ms more of play.
        assertTrue(bar.getProgress() >= 50);
    }

    private static void touch(View view, int action) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Centre in screen coordinates: a view at (40, 900) sized 100 by 60 gets the event at (90,
        // 930).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
    }
}
