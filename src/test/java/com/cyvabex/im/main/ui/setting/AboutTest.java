package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Drawer -> About shows its rows; "check for updates" asks the server, which has nothing newer, and says so; FAQ shows its page. */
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
        assertFalse(about.findViewById(R.id.upload_log_button).isShown()); // the debug panel waits for debug mode

        about.findViewById(R.id.update_item).performClick();
        String none = RuntimeEnvironment.getApplication().getString(R.string.no_new_updates);
        Host.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));

        // FAQ opens the app's own page, as is, and its server serves it
        about.findViewById(R.id.faq_item).performClick();
        Activity faq = Host.settle(about);
        String url = ((ShadowWebView) shadowOf((WebView) faq.findViewById(R.id.web_view))).getLastLoadedUrl();
        assertEquals("http://messenger.example/faq.html", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>FAQ</h1>"));
        }
    }
}
