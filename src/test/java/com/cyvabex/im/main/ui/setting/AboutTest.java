package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J51: drawer -> About shows its rows; "check for updates" asks the server, which has nothing newer, and says so. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void checkForUpdatesFindsNone() throws Exception {
        Host.signUp("912510001", "Khin");
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_about, 0);
        Activity about = Host.settle(main);
        assertEquals(AboutActivity.class, about.getClass());
        // every row is drawn, the last one too
        assertTrue(about.findViewById(R.id.update_item).getHeight() > 0);

        about.findViewById(R.id.update_item).performClick();
        String none = RuntimeEnvironment.getApplication().getString(R.string.no_new_updates);
        Host.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
    }
}
