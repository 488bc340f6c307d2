/*
 * Turns Google Play services geofencing broadcasts into this app's own broadcasts for
 * TreeEventDispatcher. A valid enter, exit or dwell event becomes one ACTION_GEOFENCE_TRANSITION
 * intent carrying the simplified event name and the request ids of all triggering geofences. An
 * error becomes ACTION_GEOFENCE_ERROR, which the dispatcher answers with a location settings
 * check.
 */
package it.near.sdk.geopolis.radar.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import it.near.sdk.logging.NearLog;
import it.near.sdk.utils.lang.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for geofence transition changes.
 */
public class NearGeofenceTransBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "NearGeofenceTransIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent == null) return;

        // Handling errors
        if ( geofencingEvent.hasError() ) {
            NearLog.d(TAG, "Geofence error: code " + geofencingEvent.getErrorCode());
            sendGeofenceErrorIntent(context);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Any other transition value is only logged and dropped. eventFromInt is therefore reached
        // only with these three values and never returns its null fallback from here.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
            List<String> gfIdentifiers = new ArrayList<>();
            // Each triggering geofence contributes its request id, which the dispatcher later uses
            // as the transition id in EventQueue.
            for (Geofence triggeringGeofence : Lang.safe(triggeringGeofences)) {
                gfIdentifiers.add(triggeringGeofence.getRequestId());
            }

            sendTransitionIntent(context, geofenceTransition, gfIdentifiers);
        } else {
            NearLog.d(TAG, "Geofence transition error");
        }
    }

    private void sendTransitionIntent(Context context, int geofenceTransition, List<String> gfIdentifiers) {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.setAction(TreeEventDispatcher.ACTION_GEOFENCE_TRANSITION);
        String transEvent = eventFromInt(geofenceTransition);
        intent.putExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_TYPE, transEvent);
        // The extra requires an ArrayList, so the identifiers are copied into one.
        intent.putStringArrayListExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_GS_LIST, new ArrayList<String>(gfIdentifiers));
        context.sendBroadcast(intent);
    }

    private void sendGeofenceErrorIntent(Context context) {
        Intent intent = new Intent();
        intent.setPackage(context.getPackageName());
        intent.setAction(TreeEventDispatcher.ACTION_GEOFENCE_ERROR);
        context.sendBroadcast(intent);
    }

    private String eventFromInt(int geofenceTransition) {
        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_DWELL: //DWELL is treated as an enter
                return "gf_enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "gf_exit";
        }

        return null;
    }
}
