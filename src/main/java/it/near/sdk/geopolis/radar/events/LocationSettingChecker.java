/*
 * Reports whether location is available by asking the system LocationManager about its GPS and
 * network providers.
 */
package it.near.sdk.geopolis.radar.events;

import android.content.Context;
import android.location.LocationManager;

public class LocationSettingChecker {
    private final LocationManager locationManager;

    public LocationSettingChecker(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /**
     * Check for location setting
     * @return true if any location provider is enabled
     */
    public boolean isLocationOn() {
        boolean anyLocationProv=false;
        // The non-short-circuit |= queries both providers every time; a single enabled provider is
        // enough for true.
        anyLocationProv |= locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        anyLocationProv |= locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return anyLocationProv;
    }

    public static LocationSettingChecker obtain(Context context) {
        // Builds the checker from the context's location system service.
        return new LocationSettingChecker((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }
}
