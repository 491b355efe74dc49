/*
 * Walks a new number through the login pager's three pages by their views: number on page 0, code
 * on page 1, first name on page 2. It then checks the resulting account and the main screen that
 * opens. Each step waits on the pager's current item, because the page change does not follow the
 * input at once. The final drawer check uses the main screen's back button and a settled layout.
 */
package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.viewpager.widget.ViewPager;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.account.AccountManager3;
import com.cyvabex.im.base.views.edittext.FNumberEditText;
import com.cyvabex.im.main.ui.LoginActivity;
import com.cyvabex.im.main.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The three login pages, driven by their views: a new phone gets a code, is registered, names itself and reaches the main screen, whose drawer offers Wallet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignUpPagesTest {
    @Test
    public void newPhoneThroughThePages() throws Exception {
        Host.ready();
        Activity login = Host.launch();
        assertEquals(LoginActivity.class, login.getClass());
        ViewPager pager = login.findViewById(R.id.activity_login_pager);

        ((EditText) login.findViewById(R.id.login_mobile_numpre)).setText("95");
        ((FNumberEditText) login.findViewById(R.id.login_mobile_edittext)).getEditText().setText("912345678");
        login.findViewById(R.id.activity_login_next).performClick();
        Host.waitFor(() -> pager.getCurrentItem() == 1);
        // a 9-digit Myanmar number is no "too long" number; the code page has its back button
        assertEquals(View.GONE, login.findViewById(R.id.login_mobile_error).getVisibility());
        // A width above zero means the back button was laid out visibly on the code page.
        assertTrue(login.findViewById(R.id.activity_login_back).getWidth() > 0);

        ViewGroup code = login.findViewById(R.id.login_confirm_edit);
        ((EditText) code.getChildAt(0)).setText("12345");
        Host.waitFor(() -> pager.getCurrentItem() == 2);
        assertTrue(login.findViewById(R.id.login_edit_first_layout).getWidth() > 0);

        ((EditText) login.findViewById(R.id.login_edit_firtname_edit)).setText("Aye");
        Thread.sleep(400); // the page takes one tap per 0.3 s
        login.findViewById(R.id.activity_login_next).performClick();
        Host.waitFor(login::isFinishing);
        Activity main = Host.settle(login);
        assertEquals(MainActivity.class, main.getClass());
        // With a default of 0, the assertion needs the extra to be present and set to 1.
        assertEquals(1, main.getIntent().getIntExtra("intent_page_index", 0));
        assertTrue(AccountManager3.getInstance().isLoggedIn());
        assertEquals("Aye", AccountManager3.getInstance().getFirstName());
        // The region keeps its plus sign even though only "95" was typed into the prefix field.
        assertEquals("+95", AccountManager3.getInstance().getRegion());

        // Tapping this button opens the drawer; settle lets it lay out before its menu is checked.
        main.findViewById(R.id.activity_main_btn_back).performClick();
        Host.settle(main);
        assertTrue("no Wallet in the drawer", ((NavigationView) main.findViewById(R.id.activity_main_navigationview))
                .getMenu().findItem(R.id.left_wallet).isVisible());
        Host.screenshot(main, "drawer-wallet");
    }
}
