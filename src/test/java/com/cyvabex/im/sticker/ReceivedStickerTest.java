/*
 * Checks that a sticker received in a normal chat can be saved to favourites from its detail
 * screen. A green 120 by 120 PNG is served by the in-process HTTP area. A peer sends a sticker
 * message whose extension carries that URL and the image's size. The test opens the chat, taps the
 * sticker, and adds it from the detail screen. The collection list must then hold one entry with
 * the served URL.
 */
package com.cyvabex.im.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.sticker.ui.ActivityCollectDetail;

import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import com.mi.milink.sdk.server.http.HttpArea;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A sticker someone sent, tapped in the chat, becomes a favourite sticker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivedStickerTest {
    @Test
    public void receivedStickerToFavourites() throws Exception {
        long me = Host.signUp("931000007", "Fav");
        Peer peer = MiLinkServer.get().signUp("+95", "931000008");
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // HttpArea.put returns the URL the message carries, so the detail screen and the saved
        // favourite both point at this image.
        String url = HttpArea.put("their-sticker.png", png.toByteArray());
        // The sticker details travel in msgExt as serialized StickerMessage bytes: size is the
        // PNG's byte count, and width and length are its 120-pixel sides.
        peer.send("miliao.chat.sendMsg", MiliaoChatMessage.SendChatMessageRequest.newBuilder()
                .setMsgType(61).setFrom(peer.uid).setTo(me).setCid(7701)
                .setMsgExt(MiliaoMessageCommon.StickerMessage.newBuilder().setSticker(MixchatStickerC2S.Sticker.newBuilder()
                        .setStickerId(77).setSrc(1).setStickerUrl(url).setSize(png.size()).setWidth(120).setLength(120))
                        .build().toByteString())
                .build());

        Activity chat = Host.openChat(0, peer.uid);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // Measuring and laying out the list by hand gives it rows, so findViewById can reach the
        // sticker's content view to tap.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewById(R.id.content_layout).performClick();
        Activity detail = Host.settle(chat);
        assertTrue(detail instanceof ActivityCollectDetail);
        View add = detail.findViewById(R.id.base_title_bar_right2_btn);
        // The add button is polled until it is visible before it is tapped, since the detail
        // screen is still loading when it first opens.
        Host.waitFor(() -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        Host.waitFor(() -> StickerYplayUtils.getCollectionList().size() == 1);
        Host.screenshot(detail, "sticker-detail");
        // The saved favourite keeps the URL the server served, not a copy made on the device.
        assertEquals(url, StickerYplayUtils.getCollectionList().get(0).getUrl());
    }
}
