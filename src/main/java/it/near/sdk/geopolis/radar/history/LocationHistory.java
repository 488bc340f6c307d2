/*
 * Appends location fixes to one string in the app's private preferences, one line per fix.
 */
package it.near.sdk.geopolis.radar.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import it.near.sdk.GlobalConfig;
import it.near.sdk.trackings.TrackManager;

import java.util.List;

/**
 * Keeps the history of location fixes in its own preferences file, one line a fix:
 * latitude,longitude,time.
 */
public class LocationHistory {
    private static final String PREFS_NAME = "near_location_history";
    private static final String HISTORY = "near_history";

    private final SharedPreferences sp;

    private LocationHistory(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * Reads the whole stored string and rewrites it with the new lines at the end, so the history
     * grows with every call; an empty list rewrites it unchanged. Example: a fix at 45.5, 9.25
     * with time 1000 adds "45.5,9.25,1000\n".
     */
    public void addLocations(List<Location> locations) {
        StringBuilder history = new StringBuilder(sp.getString(HISTORY, ""));
        for (Location location : locations) {
            history.append(location.getLatitude()).append(',')
                    .append(location.getLongitude()).append(',')
                    .append(location.getTime()).append('\n');
        }
        // commit writes synchronously, so the history is stored by the time this returns.
        sp.edit().putString(HISTORY, history.toString()).commit();
    }

    public static LocationHistory obtain(Context context, TrackManager trackManager, GlobalConfig globalConfig) {
        return new LocationHistory(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }
}
