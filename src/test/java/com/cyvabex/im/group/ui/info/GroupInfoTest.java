/*
 * Two tests of the group info screen against the in-process server. The first creates a group of
 * the signed-in user and two peers, checks the name and member count, and opens the link share
 * dialog. It then opens the QR page and decodes the shown bitmap with ZXing. A fourth account
 * joins with the code's payload, and the same bitmap is fed to the album scanner to check that it
 * opens the group chat. The second creates a group by another owner that the device holds no copy
 * of, and waits until the presenter has fetched it before checking the shown name.
 */
package com.cyvabex.im.group.ui.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.camera.qrcode.CaptureActivityTest;
import com.cyvabex.im.chat.activity.MessageChatActivity;
import com.cyvabex.im.group.GroupSetup;
import com.cyvabex.im.group.bean.GroupInfo;
import com.cyvabex.im.group.ui.qrcode.GroupQrCodeActivity;
import com.cyvabex.im.proto.GroupC2S;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Group info shows the group from the server; its QR code page shows a code a third user can join by
 * and the scanner opens the group by. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {
    @Test
    public void infoAndQrCode() throws Exception {
        Host.signUp("912340031", "Aye");
        List<Peer> peers = new ArrayList<>();
        GroupInfo created = GroupSetup.createGroup(peers, "912340032", "912340033");
        Peer c = MiLinkServer.get().signUp("+95", "912340034");
        long gid = created.getGroupId();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class);
        intent.putExtra("group_id", gid);
        Activity info = Host.settle(Host.start(intent));
        assertEquals(created.getGroupName(), ((TextView) info.findViewById(R.id.txt_groupname)).getText().toString());
        // Three members are the signed-in user plus the two peers; contains only checks that the
        // digit appears somewhere in the text.
        assertTrue(((TextView) info.findViewById(R.id.txt_member_count)).getText().toString().contains("3"));
        // the group link's share sheet lays its apps out in rows of four
        info.findViewById(R.id.item_link).performClick();
        Host.settle(info);
        assertEquals(4, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).getNumColumns());

        info.findViewById(R.id.item_qrcode).performClick();
        Activity qr = Host.settle(info);
        assertEquals(GroupQrCodeActivity.class, qr.getClass());
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.capture_code_img)).getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer reduces the luminance to black and white, and QRCodeReader throws when
        // it finds no code, which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The prefix is checked here and stripped below, so only the rest is sent as the join
        // code.
        assertTrue(text.startsWith("friendium_qrcode:"));

        // The fourth account, not a member until now, sends the code, and a ret code of 0 is
        // expected back.
        PacketData rsp = c.send("mixchat.groupmanage.joinGroupByQrcode", GroupC2S.JoinGroupByQrcodeReq.newBuilder()
                .setQrcode(text.substring("friendium_qrcode:".length())).build());
        assertEquals(0, GroupC2S.JoinGroupByInviterRsp.parseFrom(rsp.getData()).getRetCode());

        // the code, scanned from the album, opens the group's chat
        Intent opened = CaptureActivityTest.scanFromAlbum(bitmap);
        assertEquals(MessageChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(gid, opened.getLongExtra("extra_target", 0));
    }

    /** A group the phone does not hold yet: the info screen asks the server and shows it. */
    @Test
    public void infoOfGroupNotYetHeld() throws Exception {
        Host.signUp("912340041", "Aye");
        Peer owner = MiLinkServer.get().signUp("+95", "912340042");
        // The owner creates the group with no other members, so nothing about it was loaded on
        // this device before the screen opens.
        long gid = GroupSetup.createGroupAs(owner, "Book club").getGroupId();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class);
        intent.putExtra("group_id", gid);
        Activity info = Host.settle(Host.start(intent));
        // the server's answer is queued behind sign-up's delayed hello on the app's serial executor
        Host.waitFor(() -> ((GroupInfoActivity) info).getPresenter().getGroupInfo() != null);
        assertEquals("Book club", ((TextView) info.findViewById(R.id.txt_groupname)).getText().toString());
    }
}
