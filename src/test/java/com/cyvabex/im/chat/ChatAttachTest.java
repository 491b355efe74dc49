/*
 * Drives the chat's add menu through the fragment that owns the message list. For the gallery and
 * location items it only checks that the right activity starts. It then writes the picked result
 * straight into MessageChatFragment.onActivityResult and waits for MiLinkServer to push the
 * message to the peer, whose packets pushed decodes in the order received. The last part lays out
 * the message list to reach the two new bubbles, opens each one, and then launches the place
 * picker intent recorded earlier to check its layout. menuItem and chatFragment are public, so
 * other chat tests can open menu items and reach the fragment the same way.
 */
package com.cyvabex.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.gallery.GalleryActivity;
import com.cyvabex.im.camera.gallery.PhotoPickerActivity;
import com.cyvabex.im.chat.fragment.MessageChatFragment;
import com.cyvabex.im.chat.views.InputPanelViewV6;
import com.cyvabex.im.location.activity.MapViewActivity;
import com.cyvabex.im.location.activity.PlacePickerActivity;
import com.cyvabex.im.proto.MiliaoChatMessage;
import com.cyvabex.im.proto.MiliaoMessageCommon;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Add menu: the gallery item opens the picker and the picked image reaches the peer, who downloads it; the
 * location item opens the place picker, and a picked place is sent as a location message whose bubble opens the map;
 * the sent photo's bubble opens it in the viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatAttachTest {
    @Test
    public void sendImageAndLocationFromAddMenu() throws Exception {
        Host.signUp("912300061", "Aye");
        Peer peer = MiLinkServer.get().signUp("+95", "912300062");
        Activity chat = Host.openChat(0, peer.uid);
        MessageChatFragment fragment = chatFragment(chat);
        InputPanelViewV6 panel = chat.findViewById(R.id.input_pannel);

        panel.getAddBtn().performClick();
        menuItem(chat, R.id.gallery_item).performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // A 40x30 PNG in the app's external cache dir is the picked image; the same size is
        // expected back in the pushed message and in the viewer.
        File png = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33cc66);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoPickerActivity.CursorItemData item = new PhotoPickerActivity.CursorItemData();
        item.path = png.getPath();
        ArrayList<PhotoPickerActivity.CursorItemData> picked = new ArrayList<>();
        picked.add(item);
        // The gallery activity is never run: its result, one CursorItemData holding the PNG's
        // path, goes straight to the fragment with request code 1001.
        fragment.onActivityResult(1001, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selected_cursor_list", picked));
        Host.waitFor(() -> peer.received().size() == 1);
        assertEquals(2, pushed(peer, 0).getMsgType());
        // sent once, after its upload: the peer gets the size, the url and md5, and downloads the same bytes
        MiliaoMessageCommon.ImageMessage image = MiliaoMessageCommon.ImageMessage.parseFrom(pushed(peer, 0).getMsgExt());
        assertEquals("40x30", image.getWidth() + "x" + image.getHeight());
        try (InputStream in = new URL(image.getUrl()).openStream()) {
            byte[] body = in.readAllBytes();
            // BigInteger with signum 1 keeps the digest positive, and %032x pads it to 32 hex
            // digits, so a digest with leading zero bytes still matches the md5 text.
            assertEquals(image.getMd5(), String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))));
        }

        panel.getAddBtn().performClick();
        menuItem(chat, R.id.location_item).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(PlacePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The place picker's result extras are built by hand and delivered with request code 1019.
        fragment.onActivityResult(1019, Activity.RESULT_OK, new Intent().putExtra("result_place_name", "Sule Pagoda")
                .putExtra("result_place_address", "Yangon").putExtra("result_place_latitude", 16.7747)
                .putExtra("result_place_longitude", 96.1588));
        Host.waitFor(() -> peer.received().size() == 2);
        assertEquals(7, pushed(peer, 1).getMsgType());

        RecyclerView list = chat.findViewById(R.id.recyclerView);
        // Measuring and laying out the list at 480x800 makes it bind view holders;
        // findViewHolderForAdapterPosition returns null for positions that have none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The last adapter item is the location bubble just sent; its pic_img must open
        // MapViewActivity.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView
                .findViewById(R.id.pic_img).performClick();
        assertEquals(MapViewActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The item before it is the image bubble; the viewer it opens is run, and its ImageView
        // must hold a drawable at the image's own 40x30 size.
        list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 2).itemView
                .findViewById(R.id.pic_img).performClick();
        Activity viewer = Host.settle(Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        Host.screenshot(viewer, "view-image-local");
        ImageView photo = viewer.findViewById(R.id.view_image_pager).findViewById(R.id.image_view);
        assertEquals("40x30", photo.getDrawable().getIntrinsicWidth() + "x" + photo.getDrawable().getIntrinsicHeight());

        // the place picker opens with its place sheet over the map
        Activity picker = Host.settle(Host.start(pick));
        assertTrue(!picker.isFinishing() && picker.findViewById(R.id.place_picker_place_layout).getHeight() > 0);
    }

    /** The add menu's item, in the popup window the menu adds to the chat's window. */
    public static View menuItem(Activity chat, int id) throws InterruptedException {
        // The popup's content is a separate root view in the window manager, so the search covers
        // the shadow's list of roots rather than the chat's own hierarchy.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(chat.getWindowManager())).getViews();
        // Waits until some root holds the id, then returns that view from the first root that has
        // it.
        Host.waitFor(() -> windows.stream().anyMatch(w -> w.findViewById(id) != null));
        return windows.stream().filter(w -> w.findViewById(id) != null).findFirst().get().findViewById(id);
    }

    /** The chat screen's fragment. */
    public static MessageChatFragment chatFragment(Activity chat) {
        // Returns the first MessageChatFragment among the activity's support fragments;
        // Optional.get throws NoSuchElementException if there is none.
        return (MessageChatFragment) ((FragmentActivity) chat).getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof MessageChatFragment).findFirst().get();
    }

    private static MiliaoChatMessage.ChatMessage pushed(Peer peer, int index) throws Exception {
        // Decodes the index-th packet the peer received as a ChatMessagePush and returns its chat
        // message.
        return MiliaoChatMessage.ChatMessagePush.parseFrom(peer.received().get(index).getData()).getChatMsg();
    }
}
