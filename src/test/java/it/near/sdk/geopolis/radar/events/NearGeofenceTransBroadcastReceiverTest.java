/*
 * Calls the geofence receiver directly with intents shaped like Play services ones and checks the
 * broadcasts it sends. A transition gives one broadcast for the app's package carrying the type
 * and all triggering ids, an error gives an error broadcast, and an empty intent or an unknown
 * transition gives none.
 */
package it.near.sdk.geopolis.radar.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import it.near.sdk.geopolis.radar.Fixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearGeofenceTransBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns every broadcast the app has sent so far, not only this call's, so later calls in a
     * test also see the earlier ones.
     */
    private List<Intent> receive(Intent intent) {
        new NearGeofenceTransBroadcastReceiver().onReceive(app, intent);
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void enterBecomesTransitionBroadcastWithTheTriggeringIds() {
        // Two geofences in one intent give one broadcast that lists both ids in order.
        List<Intent> sent = receive(Fixtures.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "a", "b"));

        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(TreeEventDispatcher.ACTION_GEOFENCE_TRANSITION, intent.getAction());
        // The broadcast is limited to this app's package.
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals("gf_enter", intent.getStringExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_TYPE));
        assertEquals(Arrays.asList("a", "b"), intent.getStringArrayListExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_GS_LIST));
    }

    @Test
    public void dwellIsAnEnterAndExitAnExit() {
        receive(Fixtures.geofenceTransition(Geofence.GEOFENCE_TRANSITION_DWELL, "a"));
        // Index 0 is the dwell's broadcast and index 1 the exit's, since the list accumulates.
        List<Intent> sent = receive(Fixtures.geofenceTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "a"));

        // A dwell is reported as gf_enter.
        assertEquals("gf_enter", sent.get(0).getStringExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_TYPE));
        assertEquals("gf_exit", sent.get(1).getStringExtra(TreeEventDispatcher.GEOFENCE_TRANSITION_TYPE));
    }

    @Test
    public void errorBecomesErrorBroadcast() {
        List<Intent> sent = receive(Fixtures.geofenceError(1000));

        assertEquals(1, sent.size());
        assertEquals(TreeEventDispatcher.ACTION_GEOFENCE_ERROR, sent.get(0).getAction());
    }

    @Test
    public void noGeofencingDataOrUnknownTransitionSendsNothing() {
        assertTrue(receive(new Intent()).isEmpty());
        // 0 is not a transition type the receiver maps, so nothing is sent.
        assertTrue(receive(Fixtures.geofenceTransition(0, "a")).isEmpty());
    }
}
