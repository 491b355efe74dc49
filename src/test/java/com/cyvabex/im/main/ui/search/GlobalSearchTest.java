/*
 * Gives a second server user the user name kyawgyi, opens global search from the main screen and
 * submits that name with the search IME action; the list must come to hold an addable SearchBuddy
 * for that uid. An empty search must then bring up the no-result tips. found does the scan of the
 * list adapter.
 */
package com.cyvabex.im.main.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.main.ui.MainActivity;
import com.cyvabex.im.proto.MixchatUser;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.Peer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search icon opens global search, its input and list on screen; searching a user name finds that user on the server, to be added. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    @Test
    public void searchFindsUserByUserName() throws Exception {
        Host.signUp("912100001", "Nilar");
        Peer other = MiLinkServer.get().signUp("+95", "912100002");
        other.send("mixchat.user.setuserinfo", MixchatUser.SetUserInfoReq.newBuilder()
                .setUserInfo(MixchatUser.UserInfo.newBuilder().setUid(other.uid).setUserName("kyawgyi")).build());
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_search).performClick();
        Activity search = Host.settle(main);
        assertEquals(GlobalSearchActivity.class, search.getClass());

        EditText text = search.findViewById(R.id.search_text);
        text.setText("kyawgyi");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.findViewById(R.id.listview);
        Host.waitFor(() -> found(list.getAdapter(), other.uid));
        // Once the match is in, the input and list must also have been laid out with a height.
        assertTrue(text.getHeight() > 0 && list.getHeight() > 0);

        // searching with an empty input ends its "searching" state
        text.setText("");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The tips text view sits inside the search_empty view; its text must become the
        // search_result_null string.
        TextView tips = search.findViewById(R.id.search_empty).findViewById(R.id.empty_tips);
        Host.waitFor(() -> search.getString(R.string.search_result_null).equals(tips.getText().toString()));
    }

    /**
     * Returns true at the first item that is a SearchBuddy with canAdd set and a non-null
     * userCache whose uuid equals uid; other item types are skipped, and an empty adapter gives
     * false.
     */
    private static boolean found(ListAdapter adapter, long uid) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SearchBuddy && ((SearchBuddy) item).canAdd && ((SearchBuddy) item).userCache != null
                    && ((SearchBuddy) item).userCache.getUuid() == uid) {
                return true;
            }
        }
        return false;
    }
}
