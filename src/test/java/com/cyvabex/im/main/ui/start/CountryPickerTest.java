/*
 * Opens the login screen, taps its country row to reach the picker, finds the Myanmar entry by its
 * iso code and taps it, then checks the login screen's dial-code field and country label once the
 * picker finishes.
 */
package com.cyvabex.im.main.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.contact.model.CountryInfo;
import com.cyvabex.im.main.ui.LoginActivity;
import com.cyvabex.im.main.ui.fragments.CountryActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The country row of the phone page opens the picker; the tapped country sets the dial code (the region) and the country label. */
@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {
    @Test
    public void pickedCountrySetsTheRegion() throws Exception {
        Host.ready();
        Activity login = Host.launch();
        assertEquals(LoginActivity.class, login.getClass());

        login.findViewById(R.id.login_mobile_country).performClick();
        Activity picker = Host.settle(login);
        assertEquals(CountryActivity.class, picker.getClass());
        ListView list = picker.findViewById(R.id.login_country_list);
        int row = 0;
        // The scan has no end check, so the picker's list must contain an entry with iso "mm"
        // (compared ignoring case).
        while (!"mm".equalsIgnoreCase(((CountryInfo) list.getItemAtPosition(row)).iso)) {
            row++;
        }
        CountryInfo myanmar = (CountryInfo) list.getItemAtPosition(row);
        list.performItemClick(null, row, row);
        Host.waitFor(picker::isFinishing);
        Host.settle(login);

        // The dial-code field shows the code without its plus sign: a code of "+95" is expected as
        // "95".
        assertEquals(myanmar.code.replace("+", ""), ((TextView) login.findViewById(R.id.login_mobile_numpre)).getText().toString());
        assertTrue(((TextView) login.findViewById(R.id.login_mobile_country)).getText().toString().contains(myanmar.name));
    }
}
