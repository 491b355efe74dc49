/*
 * Signs up a user, opens the quick live-group form, types a group name and waits until the
 * category tags loaded from the server appear. It picks one tag by its text, submits, and waits
 * for the form to finish. It then reads the user's group from the server to check its name and
 * category.
 */
package com.cyvabex.im.group.ui.creat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.proto.GroupC2S;
import com.mi.milink.sdk.server.GroupArea;
import com.mi.milink.sdk.server.MiLinkServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Categories: the quick live-group form lists the server's categories; the one picked becomes the group's category. */
@RunWith(RobolectricTestRunner.class)
public class LiveCategoryTest {
    /**
     * Scans two levels: each child of tags is cast to a row ViewGroup whose children are all cast
     * to TextView; returns the first view with exactly matching text, or null when none matches,
     * which is what the wait below polls on.
     */
    private static TextView tag(ViewGroup tags, String name) {
        for (int r = 0; r < tags.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) tags.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (((TextView) v).getText().toString().equals(name)) {
                    return (TextView) v;
                }
            }
        }
        return null;
    }

    @Test
    public void pickedCategoryBecomesGroupCategory() throws Exception {
        long uin = Host.signUp("931000041", "Thiri");
        Activity quick = Host.settle(Host.start(new Intent(RuntimeEnvironment.getApplication(), LiveCreat2Activity.class)));
        ((EditText) quick.findViewById(R.id.creat_edit)).setText("Song room");
        ViewGroup tags = quick.findViewById(R.id.creat_tag);
        // The tags arrive asynchronously, so the test polls until the tag exists before looking up
        // the second one and clicking.
        Host.waitFor(() -> tag(tags, "Music") != null);
        assertNotNull(tag(tags, "Talk"));
        tag(tags, "Music").performClick();
        quick.findViewById(R.id.creat_float_btn).performClick();
        Host.waitFor(quick::isFinishing);
        // The first group returned by the server for this user is taken as the one the form just
        // created.
        GroupC2S.GroupBaseInfo group = MiLinkServer.get().area(GroupArea.class).groupsWhere(uin, true).get(0);
        assertEquals("Song room", group.getGroupName());
        // Picking the tag shown as Music is expected to store category 1.
        assertEquals(1, group.getGroupCategory());
    }
}
