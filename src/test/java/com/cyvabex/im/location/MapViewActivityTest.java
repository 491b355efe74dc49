/*
 * Signs a user up, grants both location permissions, then asks MapUtils.showMap for a place and
 * runs the activity it asked to start; the page must be the map page, still open, with the place
 * name and address in its two text views.
 */
package com.cyvabex.im.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.cyvabex.im.Host;
import com.cyvabex.im.R;
import com.cyvabex.im.location.activity.MapViewActivity;
import com.cyvabex.im.location.utils.MapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A location bubble's point opens the map page with its place name and address. */
@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

    @Test
    public void showLocation() throws Exception {
        Host.signUp("931000008", "Map");
        // Both fine and coarse location are granted on the shadow application before showMap, so
        // the map page already holds them when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        MapUtils.showMap(RuntimeEnvironment.getApplication(), 16.7983, 96.1497, "Shwedagon", "Yangon",
                "Shwedagon Pagoda", "Singuttara Hill, Yangon");
        // Under Robolectric, showMap only records the start request; getNextStartedActivity takes
        // that intent off the shadow application's list, and Host.start and Host.settle run it, so
        // the Activity checked is the one showMap asked for.
        Activity map = Host.settle(Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        assertEquals(MapViewActivity.class, map.getClass());
        assertFalse(map.isFinishing());
        assertEquals("Shwedagon Pagoda", ((TextView) map.findViewById(R.id.poi_name)).getText().toString());
        assertEquals("Singuttara Hill, Yangon", ((TextView) map.findViewById(R.id.poi_address)).getText().toString());
    }
}
