/*
 * Drives a real GeopolisRadar through the broadcasts, receiver calls and job runs that reach its
 * dispatcher, then checks the monitored ids, the current level and the events it handled. Each
 * test starts with the radar already started at the roots A and B, where A holds a1 and a2. A
 * subclass records every notified event and location but still calls the radar's own code, so
 * queue completion and logging work as they do in the app. Each delivery idles the main looper
 * before the assertions run.
 */
package it.near.sdk.geopolis.radar;

import static it.near.sdk.geopolis.radar.Fixtures.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.Node;
import it.near.sdk.geopolis.radar.events.EventQueue;
import it.near.sdk.geopolis.radar.events.NearGeofenceTransBroadcastReceiver;
import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;
import it.near.sdk.geopolis.radar.jobs.HealthCheckJobService;
import it.near.sdk.geopolis.radar.jobs.LocationSettingsCheckJobService;
import it.near.sdk.geopolis.radar.model.TreeManager;
import it.near.sdk.trackings.TrackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The radar as an app creates it, driven by the broadcasts and jobs that reach its dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class GeopolisRadarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events and locations in the order the radar handled them, as "id type" or "lat,lon".
     */
    private final List<String> handled = new ArrayList<>();
    private List<Node> roots;
    private GeopolisRadar radar;

    @Before
    public void setUp() {
        // roots A and B; A holds a1 and a2
        Node a = node("A", null);
        node("a1", a);
        node("a2", a);
        // A mutable copy, so a test can remove a root, and the TreeManager, which keeps this very
        // list, sees the removal.
        roots = new ArrayList<>(Arrays.asList(a, node("B", null)));
        radar = new GeopolisRadar(app, new TreeManager(roots), new TrackManager(), new GlobalConfig()) {
            @Override
            public void notifyEvent(String id, String geofenceTransitionType) {
                handled.add(id + " " + geofenceTransitionType);
                super.notifyEvent(id, geofenceTransitionType);
            }

            @Override
            public void handleLocation(double lat, double lon, EventQueue.OnComplete onComplete) {
                handled.add(lat + "," + lon);
                // Calling super completes the event; without that, every later queued event would
                // wait.
                super.handleLocation(lat, lon, onComplete);
            }
        };
        radar.start();
    }

    private void deliver(Intent intent) {
        // Restricted to this app's package, like the broadcasts the receiver and the jobs send.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Idling runs the registered receiver and any queued event handling before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent regionTransition(String id, String type) {
        return new Intent(TreeEventDispatcher.ACTION_REGION_TRANSITION)
                .putExtra(TreeEventDispatcher.REGION_TRANSITION_ID, id)
                .putExtra(TreeEventDispatcher.REGION_TRANSITION_TYPE, type);
    }

    private void enterA() {
        deliver(regionTransition("A", "gf_enter"));
    }

    @Test
    public void startMonitorsTheRoots() {
        // start puts the level at the roots, with no parent, and monitors them in tree order.
        assertEquals(Arrays.asList("A", "B"), radar.monitoredIds);
        assertNull(radar.currentLevel.getParent());
    }

    @Test
    public void geofenceTransitionHandlesEachIdInTurn() {
        // a1 is only in the level once A has been handled
        new NearGeofenceTransBroadcastReceiver().onReceive(app,
                Fixtures.geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER, "A", "a1"));
        shadowOf(Looper.getMainLooper()).idle();

        // A is entered first, which moves the level to A's children; entering a1 then drops its
        // sibling a2 and adds a1's children, of which there are none, leaving [A, a1].
        assertEquals(Arrays.asList("A gf_enter", "a1 gf_enter"), handled);
        assertEquals("a1", radar.currentLevel.getParent().identifier);
        assertEquals(Arrays.asList("A", "a1"), radar.monitoredIds);
    }

    @Test
    public void regionTransitionMovesTheLevelAndOutComesBack() {
        enterA();
        assertEquals("A", radar.currentLevel.getParent().identifier);
        // Entering A from the roots drops B and adds a1 and a2.
        assertEquals(Arrays.asList("A", "a1", "a2"), radar.monitoredIds);

        // Exiting A removes its children and brings B back, as at the start.
        deliver(regionTransition("A", "gf_exit"));
        assertNull(radar.currentLevel.getParent());
        assertEquals(Arrays.asList("A", "B"), radar.monitoredIds);
    }

    @Test
    public void transitionOutsideTheLevelIsNotifiedAndLeavesTheLevel() {
        // a1 is not a child at the root level, so the calculator throws, yet the radar still
        // notifies the event.
        deliver(regionTransition("a1", "gf_enter"));
        // the queue was completed: the next event is handled
        enterA();

        // Neither transition was dropped, and only A moved the level.
        assertEquals(Arrays.asList("a1 gf_enter", "A gf_enter"), handled);
        assertEquals("A", radar.currentLevel.getParent().identifier);
    }

    @Test
    public void rangingIsNotifiedWithoutMovingTheLevel() {
        // A proximity event is neither gf_enter nor gf_exit, so it is only notified.
        deliver(new Intent(TreeEventDispatcher.ACTION_RANGING)
                .putExtra(TreeEventDispatcher.RANGING_PROXIMITY_ID, "A")
                .putExtra(TreeEventDispatcher.RANGING_PROXIMITY_LEVEL, "near"));

        assertEquals(Arrays.asList("A near"), handled);
        assertNull(radar.currentLevel.getParent());
    }

    @Test
    public void newLocationNeedsBothCoordinates() {
        // With the latitude alone, no location reaches the radar.
        deliver(new Intent(TreeEventDispatcher.ACTION_NEW_LOCATION).putExtra(TreeEventDispatcher.NEW_LOCATION_LAT, 45.0));
        deliver(new Intent(TreeEventDispatcher.ACTION_NEW_LOCATION)
                .putExtra(TreeEventDispatcher.NEW_LOCATION_LAT, 45.0)
                .putExtra(TreeEventDispatcher.NEW_LOCATION_LON, 9.5));

        // Only the complete intent was handled, with the doubles printed as 45.0 and 9.5.
        assertEquals(Arrays.asList("45.0,9.5"), handled);
    }

    @Test
    public void locationBatchGoesToTheHistoryOnly() {
        Location location = new Location("fused");
        location.setLatitude(45.5);
        location.setLongitude(9.25);
        location.setTime(1000);
        // The batch sits under the extra Play services location uses for a LocationResult.
        deliver(new Intent(TreeEventDispatcher.ACTION_NEW_BATCH)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(location, location))));

        // Both fixes are appended, one line each, while handleLocation never sees them.
        assertEquals("45.5,9.25,1000\n45.5,9.25,1000\n",
                app.getSharedPreferences("near_location_history", Context.MODE_PRIVATE).getString("near_history", null));
        assertTrue(handled.isEmpty());
    }

    @Test
    public void locationSettingsChangesTurnTheRadarOffAndOn() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, location counts as off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        enterA();

        // the first check only records the setting
        Robolectric.setupService(LocationSettingsCheckJobService.class).onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", radar.currentLevel.getParent().identifier);

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With network now on, a geofence error restarts the radar from the roots.
        deliver(new Intent(TreeEventDispatcher.ACTION_GEOFENCE_ERROR));
        assertNull(radar.currentLevel.getParent());
        assertEquals(Arrays.asList("A", "B"), radar.monitoredIds);

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With location off again, the check turns the radar off, leaving no level and no ids.
        deliver(new Intent(TreeEventDispatcher.ACTION_LOCATION_SETTINGS_CHECK));
        assertNull(radar.currentLevel);
        assertTrue(radar.monitoredIds.isEmpty());
    }

    @Test
    public void resetRestartsFromTheRoots() {
        enterA();
        // A reset drops the level at A and starts over from the roots.
        deliver(new Intent(TreeEventDispatcher.ACTION_RESET_RADAR));

        assertNull(radar.currentLevel.getParent());
        assertEquals(Arrays.asList("A", "B"), radar.monitoredIds);
    }

    @Test
    public void healthCheckRestartsOnlyWhenTheParentIsGone() {
        enterA();
        HealthCheckJobService healthCheck = Robolectric.setupService(HealthCheckJobService.class);
        // The job only broadcasts, and idling lets the radar's check run; A is still in the tree,
        // so nothing changes.
        healthCheck.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A", radar.currentLevel.getParent().identifier);

        // Removing A from the list the TreeManager holds makes the parent impossible to find.
        roots.remove(0);
        healthCheck.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(radar.currentLevel.getParent());
        // Restarted from the only remaining root.
        assertEquals(Arrays.asList("B"), radar.monitoredIds);
    }

    @Test
    public void constructionSchedulesThePeriodicPersistedJobs() {
        // Construction alone scheduled these, since setUp built and started the radar.
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();

        Map<String, Long> periods = new HashMap<>();
        for (JobInfo job : jobs) {
            // Persisted jobs survive a device reboot.
            assertTrue(job.isPersisted());
            periods.put(job.getService().getClassName(), job.getIntervalMillis());
        }
        assertEquals(2, jobs.size());
        // 15 minutes is 900,000 ms for the health check; the settings check runs every hour, or
        // 3,600,000 ms.
        assertEquals(15 * 60 * 1000L, (long) periods.get(HealthCheckJobService.class.getName()));
        assertEquals(60 * 60 * 1000L, (long) periods.get(LocationSettingsCheckJobService.class.getName()));
    }

    @Test
    public void belowApi33OnlyThisAppsBroadcastsReachTheRadar() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // The radar's dispatcher is built as on a device below API 33; SDK_INT is restored in
        // finally so the other tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        GeopolisRadar oldDeviceRadar;
        try {
            oldDeviceRadar = new GeopolisRadar(app, new TreeManager(roots), new TrackManager(), new GlobalConfig());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        oldDeviceRadar.start();
        // the manifest's uses-permission
        shadowOf(app).grantPermissions(app.getPackageName() + ".NEAR_RADAR_EVENTS");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // A second installed package to send from.
        shadowOf(app.getPackageManager()).installPackage(other);
        Intent enterA = regionTransition("A", "gf_enter");

        // Sent from the other package, the enter does not reach the radar, which stays at the
        // roots.
        app.createPackageContext("com.example.other", 0).sendBroadcast(enterA);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(oldDeviceRadar.currentLevel.getParent());

        // The same enter sent by this app moves the level to A.
        deliver(enterA);
        assertEquals("A", oldDeviceRadar.currentLevel.getParent().identifier);
    }
}
