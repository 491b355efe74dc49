package com.cyvabex.im.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.base.views.StickerPreviewDialog;
import com.cyvabex.im.proto.MixchatStickerC2S;
import com.cyvabex.im.sticker.smileypick.AnimemojiManager;
import com.cyvabex.im.sticker.smileypick.anime.AnimeInfo;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeDetailActivity;
import com.cyvabex.im.sticker.smileypick.anime.activity.AnimeListActivity;
import com.cyvabex.im.sticker.ui.ActivityMySticker;

import com.mi.milink.sdk.server.MiLinkServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The store lists the server's groups; a pack downloads from its detail page, where a sticker opens its preview (a held one its popup) and a new intent shows another pack,
 * and shows in my stickers, where the groups can be reordered and removed. */
@RunWith(RobolectricTestRunner.class)
public class StickerStoreTest {

    @Test
    public void storeDownloadShowsInMyStickers() throws Exception {
        long me = Host.signUp("931000001", "Sticker");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity store = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), AnimeListActivity.class)));
        ListView list = store.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Activity detail = Host.settle(store);
        assertTrue(detail instanceof AnimeDetailActivity);
        long groupId = ((AnimeInfo) detail.getIntent().getParcelableExtra("anime")).getId();

        detail.findViewById(R.id.bottom_layout).performClick();
        Host.waitFor(() -> AnimemojiManager.getPackageState(detail, groupId) == AnimemojiManager.PackageState.COMPLETE);
        assertTrue(Math.abs(StickerYplayUtils.getDownloadList().get(0).getDownloadTime() - System.currentTimeMillis() / 1000) < 600);
        // a tap on a sticker of the pack opens its preview
        ((GridView) detail.findViewById(R.id.panel)).performItemClick(null, 0, 0);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof StickerPreviewDialog);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sticker_preview_img).isShown());
        ShadowDialog.getLatestDialog().dismiss();
        // a finger held on the right edge of the first row's last sticker opens that sticker's popup
        GridView grid = detail.findViewById(R.id.panel);
        View last = grid.getChildAt(3);
        int[] at = new int[2];
        last.getLocationInWindow(at);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + last.getWidth() - 2, at[1] + last.getHeight() / 2f, 0);
        detail.getWindow().getDecorView().dispatchTouchEvent(down);
        down.recycle(); // as the window does once the event is handled
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        detail.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + last.getWidth() - 2, at[1] + last.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // a new intent for the second pack, delivered to the open page, shows that pack
        AnimeInfo other = (AnimeInfo) list.getAdapter().getItem(1);
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        ins.callActivityOnPause(detail);
        ins.callActivityOnNewIntent(detail, new Intent(detail, AnimeDetailActivity.class).putExtra("anime", other));
        ins.callActivityOnResume(detail);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StickerYplayUtils.getGroupName(other), ((TextView) detail.findViewById(R.id.author)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.bottom_text)).getText().toString().startsWith(detail.getString(R.string.download_button)));
        // a second pack, so that my stickers has two groups to reorder
        list.performItemClick(null, 1, 1);
        Activity detail2 = Host.settle(store);
        long groupId2 = ((AnimeInfo) detail2.getIntent().getParcelableExtra("anime")).getId();
        Thread.sleep(700); // the page takes one tap per 0.6 s
        detail2.findViewById(R.id.bottom_layout).performClick();
        Host.waitFor(() -> AnimemojiManager.getPackageState(detail2, groupId2) == AnimemojiManager.PackageState.COMPLETE);

        Activity mine = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityMySticker.class)));
        ListView myList = mine.findViewById(R.id.listview);
        assertEquals(mine.getString(R.string.fav_sticker_list), ((TextView) mine.findViewById(R.id.sticker_header_favorites_name)).getText().toString());
        boolean shown = false;
        for (int i = 0; i < myList.getAdapter().getCount(); i++) {
            Object item = myList.getAdapter().getItem(i);
            shown |= item instanceof AnimeInfo && ((AnimeInfo) item).getId() == groupId;
        }
        assertTrue(shown);

        // the first row's handle dragged onto the second row swaps them; leaving saves the order on the server
        long first = group(myList, 0);
        long second = group(myList, 1);
        touch(myList, 0, R.id.progress_img, MotionEvent.ACTION_DOWN);
        touch(myList, 1, R.id.progress_img, MotionEvent.ACTION_MOVE);
        touch(myList, 1, R.id.progress_img, MotionEvent.ACTION_UP);
        assertEquals(second, group(myList, 0));
        mine.onBackPressed();
        Host.waitFor(mine::isFinishing);
        assertEquals(Arrays.asList(second, first), myGroups(me));

        // a tap on a row's delete view, confirmed, removes that group from the list and the server
        ListView again = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), ActivityMySticker.class)))
                .findViewById(R.id.listview);
        assertEquals(second, group(again, 0));
        touch(again, 0, R.id.delete_img, MotionEvent.ACTION_DOWN);
        touch(again, 0, R.id.delete_img, MotionEvent.ACTION_UP);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> group(again, 0) == first);
        assertEquals(Arrays.asList(first), myGroups(me));
    }

    private static long group(ListView list, int position) {
        return ((AnimeInfo) list.getItemAtPosition(position + list.getHeaderViewsCount())).getId();
    }

    /** A finger on the view ID of the row at the adapter POSITION. */
    private static void touch(ListView list, int position, int id, int action) {
        View target = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(id);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - origin[0] + target.getWidth() / 2f,
                at[1] - origin[1] + target.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Long> myGroups(long uin) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (MixchatStickerC2S.StickerGroup g : MixchatStickerC2S.GetMyStickerGroupListRsp.parseFrom(MiLinkServer.get().as(uin)
                .send("mixchat.sticker.getMyGroupList", MixchatStickerC2S.GetMyStickerGroupListReq.newBuilder().setUin(uin).build())
                .getData()).getStickerGroupList()) {
            ids.add(g.getGroupId());
        }
        return ids;
    }
}
