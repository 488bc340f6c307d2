/*
 * Checks that location counts as on when the GPS or the network provider is enabled, and as off
 * only when both are disabled. One checker is read after each change to the shadow
 * LocationManager, so isLocationOn reflects the providers at the time of the call, not at the time
 * obtain ran.
 */
package it.near.sdk.geopolis.radar.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingCheckerTest {

    @Test
    public void onWhenGpsOrNetworkIsEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLocationManager locationManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        LocationSettingChecker checker = LocationSettingChecker.obtain(context);

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(checker.isLocationOn());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS alone is enough.
        assertTrue(checker.isLocationOn());

        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network alone is enough too.
        assertTrue(checker.isLocationOn());
    }
}
