/*
 * Two tests reach the notification settings through openNotificationSettings, which goes main
 * screen, drawer, Settings, Notifications. The first turns notification details and then
 * notifications off, checking the account manager at once and the server's stored user config
 * after a wait, then opens the keep-alive guide and presses its first row's button. The second
 * checks that one tap on an FPreference row calls its check listener once and flips its state.
 */
package com.cyvabex.im.main.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.FPreference;
import com.cyvabex.im.chat.activity.PushAliveSettingActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.mi.milink.sdk.server.MiLinkServer;
import com.mi.milink.sdk.server.UserArea;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Settings -> Notifications: switching notification details and then notifications off is stored and sent to the
 * server; the keep-alive guide's buttons open their settings pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationSettingTest {
    @Test
    public void switchNotificationsOff() throws Exception {
        long uin = Host.signUp("912480001", "May");
        Activity notification = openNotificationSettings();
        assertEquals(NotificationActivity.class, notification.getClass());
        assertTrue(AccountManager3.getInstance().isNotificationOn());
        assertFalse(notification.findViewById(R.id.notification_setting_sys_btn).isShown()); // its banner is hidden
        // me is the server's own record for this uin, so the waits below read what the app sent,
        // not the app's local state.
        UserArea.User me = MiLinkServer.get().area(UserArea.class).get(uin);

        notification.findViewById(R.id.notification_setting_nofi_detail).performClick();
        assertFalse(AccountManager3.getInstance().isNotiDetailOn());
        Host.waitFor(() -> !me.config.getIsShowNotificationDetails());
        // Turning details off leaves notifications on; the two switches are stored apart.
        assertTrue(AccountManager3.getInstance().isNotificationOn());

        notification.findViewById(R.id.notification_setting_nofi).performClick();
        assertFalse(AccountManager3.getInstance().isNotificationOn());
        // One switch must clear both the pushable and the show-notification flags on the server.
        Host.waitFor(() -> !me.config.getIsPushable() && !me.config.getIsShowNotification());

        // the keep-alive guide: the first row's "open" starts the app's settings page
        Thread.sleep(600); // the screen takes one tap per 0.5 s
        notification.findViewById(R.id.notification_setting_sys).performClick();
        Activity guide = Host.settle(notification);
        assertEquals(PushAliveSettingActivity.class, guide.getClass());
        Host.screenshot(guide, "push_alive");
        // The first row's open button must have a measured width, which relies on the native
        // graphics mode and screen size set on the class.
        assertTrue(((ListView) guide.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.open_btn).getWidth() > 0);
        ((ListView) guide.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.open_btn).performClick();
        // The started intent is read from the guide's shadow, so it is the one the open button
        // sent.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
    }

    @Test
    public void rowTapNotifiesOnce() throws Exception {
        Host.signUp("912480002", "Mya");
        Activity notification = openNotificationSettings();
        FPreference vibrate = notification.findViewById(R.id.notification_setting_call_vibrate);
        boolean before = vibrate.isChecked();
        // A one-element array lets the lambda count calls, since a local it captures must be
        // effectively final.
        int[] calls = {0};
        vibrate.setCheckListener((button, checked) -> calls[0]++);
        vibrate.performClick();
        // Exactly one callback per tap, and the checked state flips from what it was before.
        assertEquals(1, calls[0]);
        assertEquals(!before, vibrate.isChecked());
    }

    /** From the main screen's drawer: Settings, then Notifications. */
    private static Activity openNotificationSettings() {
        MainActivity main = (MainActivity) Host.launch();
        main.findViewById(R.id.activity_main_btn_back).performClick();
        ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu()
                .performIdentifierAction(R.id.left_setting, 0);
        Activity settings = Host.settle(main);
        settings.findViewById(R.id.activity_settings_notification).performClick();
        return Host.settle(settings);
    }
}
