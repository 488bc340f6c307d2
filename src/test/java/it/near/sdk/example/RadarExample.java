/*
 * Shows an app building a small tree and starting the radar on it, then receiving a geofence enter
 * and an exit for the root shop, with the logs printed to standard output.
 */
package it.near.sdk.example;

import static it.near.sdk.geopolis.radar.Fixtures.geofenceTransition;
import static it.near.sdk.geopolis.radar.Fixtures.node;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.location.Geofence;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.GeopolisRadar;
import it.near.sdk.geopolis.radar.events.NearGeofenceTransBroadcastReceiver;
import it.near.sdk.geopolis.radar.model.TreeManager;
import it.near.sdk.trackings.TrackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * The README's example: an app starts the radar on a small tree, and Robolectric, as the host,
 * delivers a Play services geofence enter and exit for the root "shop".
 */
@RunWith(RobolectricTestRunner.class)
public class RadarExample {

    @Test
    public void run() {
        // Sends the radar's log lines to standard output so the run can be followed.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // the app's part
        Node shop = node("shop", null);
        // node attaches each child to shop, so the tree is shop > entrance, checkout, plus the
        // root parking.
        node("entrance", shop);
        node("checkout", shop);
        List<Node> roots = Arrays.asList(shop, node("parking", null));
        GeopolisRadar radar = new GeopolisRadar(context, new TreeManager(roots), new TrackManager(), new GlobalConfig());
        // Monitors shop and parking at the root level.
        radar.start();

        // the host's part: Play services hands the geofence receiver its transitions
        NearGeofenceTransBroadcastReceiver receiver = new NearGeofenceTransBroadcastReceiver();
        // The receiver turns the Play services intent into the radar's own broadcast; idling the
        // main looper delivers it, and the radar then moves to shop and monitors shop, entrance
        // and checkout.
        receiver.onReceive(context, geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "shop"));
        shadowOf(Looper.getMainLooper()).idle();
        // Exiting shop brings the radar back to the roots.
        receiver.onReceive(context, geofenceTransition(Geofence.GEOFENCE_TRANSITION_EXIT, "shop"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
