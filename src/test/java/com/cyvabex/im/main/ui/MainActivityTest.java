/*
 * Checks the main screen in one pass, and the order matters: click checks read the shadow
 * application's next started intent, so each click is followed by its own read before the next
 * click records another. After the tab, FAB, search and drawer checks, two fresh MainActivity
 * starts carry notification extras, one selecting a tab and one routing to a page. Last,
 * reflection on AccountManager2's private listeners list shows that a main screen built and
 * destroyed leaves that list's size as it was.
 */
package com.cyvabex.im.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager2;
import com.cyvabex.im.call.ui.history.CallFragment;
import com.cyvabex.im.contact.ui.ContactSelectActivity;
import com.cyvabex.im.main.ui.search.GlobalSearchActivity;
import com.cyvabex.im.main.ui.setting.ActivitySettings;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's tabs, FAB, search and drawer; notification intents open the Calls tab and a routed page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void tabsFabSearchDrawerPushIntentAndDestroy() throws Exception {
        Host.signUp("912060001", "Zaw");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = (MainActivity) Host.launch();
        TabLayout tabs = main.findViewById(R.id.activity_main_bottom_tablayout);
        // Three tabs, the first selected on a plain launch; index 2 is the Calls tab that the push
        // extra asks for below.
        assertEquals(3, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());

        main.findViewById(R.id.activity_main_floatbtn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactSelectActivity.class.getName(), next.getComponent().getClassName());
        // The FAB opens contact selection with select_type 0; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(0, next.getIntExtra("select_type", -1));

        main.findViewById(R.id.activity_main_btn_search).performClick();
        assertEquals(GlobalSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.activity_main_btn_back).performClick();
        // Settle runs pending work after the back button, before the drawer header's nickname is
        // read; trim allows for spaces around the name.
        Host.settle(main);
        View header = ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getHeaderView(0);
        assertEquals("Zaw", ((TextView) header.findViewById(R.id.left_head_nickname)).getText().toString().trim());
        // tabs and drawer read as words, not as their resource names
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[]{"Chats", "Discover", "Calls"}[i],
                    ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        }
        Menu drawer = ((NavigationView) main.findViewById(R.id.activity_main_navigationview)).getMenu();
        // Joining the five titles with spaces checks them all, in this order, in one assertion.
        assertEquals("Contacts Language Settings Feedback About", drawer.findItem(R.id.left_contacts).getTitle() + " "
                + drawer.findItem(R.id.left_language).getTitle() + " " + drawer.findItem(R.id.left_setting).getTitle() + " "
                + drawer.findItem(R.id.left_feedback).getTitle() + " " + drawer.findItem(R.id.left_about).getTitle());

        // intent_page_index 2 must select the third tab and show the fragment tagged
        // mCallFragment.
        MainActivity fromPush = (MainActivity) Host.settle(Host.start(
                new Intent(app, MainActivity.class).putExtra("intent_page_index", 2)));
        assertEquals(2, ((TabLayout) fromPush.findViewById(R.id.activity_main_bottom_tablayout)).getSelectedTabPosition());
        Fragment calls = fromPush.getSupportFragmentManager().findFragmentByTag("mCallFragment");
        assertTrue(calls instanceof CallFragment && calls.isVisible());

        // intent_action 102 with extra_type "3" routes by the url in extra_data's JSON; the
        // navigation_setting path must lead to ActivitySettings.
        Host.start(new Intent(app, MainActivity.class).putExtra("intent_action", 102)
                .putExtra("extra_type", "3").putExtra("extra_data", "{\"url\":\"/cyvabex_frienduim/navigation_setting\"}"));
        assertEquals(ActivitySettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a destroyed main screen no longer waits for the account sync
        Field f = AccountManager2.class.getDeclaredField("listeners");
        f.setAccessible(true);
        List<?> listeners = (List<?>) f.get(AccountManager2.getInstance());
        // The size is taken before a separate MainActivity goes from setup through destroy, so
        // that activity must remove any listener it added.
        int before = listeners.size();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(before, listeners.size());
    }
}
