/*
 * Routes every radar-related broadcast to the right consumer. Geofence and region transitions and
 * single location fixes go into EventQueue for one-at-a-time handling, and batched fixes go to
 * LocationHistory. Ranging events and the settings, reset and health-check signals go directly to
 * GeoEventReceiver. A single BroadcastReceiver is registered at construction, and from Lollipop on
 * two persisted periodic jobs are also scheduled. The last known location-setting state is kept in
 * private SharedPreferences so that a change can be told apart from a repeat, and obtain picks the
 * constructor by API level.
 */
package it.near.sdk.geopolis.radar.events;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.google.android.gms.location.LocationResult;

import it.near.sdk.GlobalConfig;
import it.near.sdk.geopolis.radar.GeopolisRadar;
import it.near.sdk.geopolis.radar.history.LocationHistory;
import it.near.sdk.geopolis.radar.jobs.HealthCheckJobService;
import it.near.sdk.geopolis.radar.jobs.LocationSettingsCheckJobService;
import it.near.sdk.logging.NearLog;
import it.near.sdk.trackings.TrackManager;
import it.near.sdk.utils.lang.Lang;

import java.util.List;

/**
 * Listen to all the events and parse them
 */
public class TreeEventDispatcher {

    /**
     * These action names form the contract between the senders of these broadcasts and the filter
     * built in registerReceivers; each must appear both there and in the switch in receiver.
     */
    public static final String ACTION_NEW_LOCATION = "near_new_loc";
    public static final String ACTION_NEW_BATCH = "near_batch_loc";
    public static final String ACTION_GEOFENCE_TRANSITION = "near_geofence_transition_action";
    public static final String ACTION_GEOFENCE_ERROR = "near_geofence_transition_error";
    public static final String ACTION_REGION_TRANSITION = "near_region_transition_action";
    public static final String ACTION_RESET_RADAR = "near_reset_radar_action";
    public static final String ACTION_LOCATION_SETTINGS_CHECK = "near_location_status_check";
    public static final String ACTION_HEALTH_CHECK = "near_parent_gf_health_check";
    public static final String ACTION_RANGING = "near_ranging_action";


    /**
     * Package-private; NearGeofenceTransBroadcastReceiver writes these extras and
     * handleGeofenceTransitionIntent reads them.
     */
    static final String GEOFENCE_TRANSITION_TYPE = "near_geof_trans_type";
    static final String GEOFENCE_TRANSITION_GS_LIST = "near_geof_trans_list";

    /**
     * Read by handleRegionTransition, which ignores the intent unless both are present.
     */
    public static final String REGION_TRANSITION_TYPE = "near_region_transition_type";
    public static final String REGION_TRANSITION_ID = "near_region_transition_id";

    /**
     * Read by handleRangingEvent and passed unchanged to notifyEvent.
     */
    public static final String RANGING_PROXIMITY_LEVEL = "near_ranging_proximity_level";
    public static final String RANGING_PROXIMITY_ID = "near_ranging_proximity_id";

    /**
     * Read as doubles by handleNewLocIntent.
     */
    public static final String NEW_LOCATION_LAT = "near_nl_lat";
    public static final String NEW_LOCATION_LON = "near_nl_lon";

    private static final String TAG = "TreeEventDispatcher";

    private Context context;

    private final GeoEventReceiver geoEventReceiver;

    private final LocationSettingChecker locationSettingChecker;

    private final LocationHistory locationHistory;

    private final EventQueue eventQueue;

    private final SharedPreferences sp;
    private static final int HEALTH_CHECK_JOB_ID = 985643;
    private static final int LOCATION_CHECK_JOB_ID = 8763243;
    /**
     * Computed in int arithmetic, 15 × 60 × 1000 = 900,000 ms, then widened to long; the 60-minute
     * period likewise gives 3,600,000 ms.
     */
    private static final long HEALTH_CHECK_PERIOD_MILLIS = 15 * 60 * 1000; //15 min
    private static final long LOCATION_CHECK_PERIOD_MILLIS = 60 * 60 * 1000; //60 min
    private static final String PREFS_NAME = "near_tree_event_prefs";
    /**
     * Key holding the location-setting state seen by the last checkLocationSettings call.
     */
    private static final String LOCATION_SETTINGS = "near_loc_setting";
    /**
     * From this level on, the flags overload is used so broadcasts from other apps are not
     * accepted. Earlier levels require the signature permission below instead.
     */
    private static final int API_LEVEL_RECEIVER_FLAGS = Build.VERSION_CODES.TIRAMISU;
    // declared in the manifest as <package>.NEAR_RADAR_EVENTS, held only by apps with this app's signature
    private static final String RECEIVER_PERMISSION_SUFFIX = ".NEAR_RADAR_EVENTS";
    /**
     * Stays null on the pre-Lollipop path; scheduleJobs skips scheduling when it is null.
     */
    @Nullable
    private JobScheduler jobScheduler;

    /**
     * Runs the six-argument constructor first, which already registers the receiver. jobScheduler
     * must be assigned before scheduleJobs runs, because scheduleJobs reads it.
     */
    private TreeEventDispatcher(GeoEventReceiver geoEventReceiver, Context context, LocationSettingChecker locationSettingChecker,
                            LocationHistory locationHistory, SharedPreferences sp, EventQueue eventQueue, @Nullable JobScheduler jobScheduler) {
        this(geoEventReceiver, context, locationSettingChecker, locationHistory, sp, eventQueue);

        this.jobScheduler = jobScheduler;

        // scheduleJobs needs the Lollipop JobInfo API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scheduleJobs();
        }
    }

    private TreeEventDispatcher(GeoEventReceiver geoEventReceiver, Context context, LocationSettingChecker locationSettingChecker,
                            LocationHistory locationHistory, SharedPreferences sp, EventQueue eventQueue) {
        this.geoEventReceiver = geoEventReceiver;
        this.context = context;
        this.locationSettingChecker = locationSettingChecker;
        this.locationHistory = locationHistory;
        this.sp = sp;
        this.eventQueue = eventQueue;
        // Field initializers, including receiver, run before this body, so the receiver handed to
        // registerReceiver already exists.
        registerReceivers();
    }

    /**
     * Register the listener
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_NEW_LOCATION);
        intentFilter.addAction(ACTION_NEW_BATCH);
        intentFilter.addAction(ACTION_GEOFENCE_TRANSITION);
        intentFilter.addAction(ACTION_GEOFENCE_ERROR);
        intentFilter.addAction(ACTION_REGION_TRANSITION);
        intentFilter.addAction(ACTION_RANGING);
        intentFilter.addAction(ACTION_RESET_RADAR);
        intentFilter.addAction(ACTION_LOCATION_SETTINGS_CHECK);
        intentFilter.addAction(ACTION_HEALTH_CHECK);

        // Neither overload passes a Handler, so onReceive runs on the main thread; the handlers
        // below, and the EventQueue enqueues they make, therefore start there.
        if (Build.VERSION.SDK_INT >= API_LEVEL_RECEIVER_FLAGS) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter, context.getPackageName() + RECEIVER_PERMISSION_SUFFIX, null);
        }
    }

    /**
     * Schedule the jobs
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scheduleJobs() {
        ComponentName healthCheck = new ComponentName(context, HealthCheckJobService.class);
        // Both jobs are persisted across reboots. Scheduling with an id already in use replaces
        // that job, so building a new dispatcher reschedules the jobs rather than adding more.
        JobInfo healthCheckJobInfo = new JobInfo.Builder(HEALTH_CHECK_JOB_ID, healthCheck)
                .setPeriodic(HEALTH_CHECK_PERIOD_MILLIS)
                .setPersisted(true)
                .build();

        ComponentName locationSettingsCheck = new ComponentName(context, LocationSettingsCheckJobService.class);
        JobInfo locationSettingsJobInfo = new JobInfo.Builder(LOCATION_CHECK_JOB_ID, locationSettingsCheck)
                .setPeriodic(LOCATION_CHECK_PERIOD_MILLIS)
                .setPersisted(true)
                .build();

        // With a null scheduler the job infos are built but nothing is scheduled; each logged
        // result is the scheduler's success or failure code.
        if(jobScheduler != null) {
            int hCResult = jobScheduler.schedule(healthCheckJobInfo);
            NearLog.v(TAG, "Health check job result: "+hCResult);

            int lSCResult = jobScheduler.schedule(locationSettingsJobInfo);
            NearLog.v(TAG, "Location setting job result: "+lSCResult);
        }
    }

    /**
     * The listener
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null) {
                String action = intent.getAction();
                if(action == null) return;

                // Actions not listed are ignored. A geofence error and a settings check both end
                // in checkLocationSettings.
                switch (action) {
                    case ACTION_NEW_LOCATION:
                        handleNewLocIntent(intent);
                        break;
                    case ACTION_NEW_BATCH:
                        handleBatchLocation(intent);
                        break;
                    case ACTION_GEOFENCE_TRANSITION:
                        handleGeofenceTransitionIntent(intent);
                        break;
                    case ACTION_GEOFENCE_ERROR:
                        checkLocationSettings();
                        break;
                    case ACTION_REGION_TRANSITION:
                        handleRegionTransition(intent);
                        break;
                    case ACTION_RANGING:
                        handleRangingEvent(intent);
                        break;
                    case ACTION_RESET_RADAR:
                        reset();
                        break;
                    case ACTION_LOCATION_SETTINGS_CHECK:
                        checkLocationSettings();
                        break;
                    case ACTION_HEALTH_CHECK:
                        parentCheck();
                        break;
                }
            }
        }
    };

    /**
     * A radar reset is reported as location turned on, without checking the actual setting.
     */
    private void reset() {
        geoEventReceiver.locationOn();
    }

    private void parentCheck() {
        geoEventReceiver.parentHealthCheck();
    }

    /**
     * On location/setting status changes, check its status and notify the receiver
     */
    private void checkLocationSettings() {
        // Callbacks fire only on a change against a stored state. Example: stored true and now
        // false, so false is saved and locationOff is called. On the very first check nothing is
        // stored, so no callback fires and the current state is only saved for next time.
        boolean isLocationOn = locationSettingChecker.isLocationOn();

        //compare with the last known status, if any
        if(sp.contains(LOCATION_SETTINGS)) {
            boolean lastKnownStatus = sp.getBoolean(LOCATION_SETTINGS, false);
            if(isLocationOn != lastKnownStatus) {
                NearLog.d(TAG, "Location settings changed: " + isLocationOn);
                sp.edit().putBoolean(LOCATION_SETTINGS, isLocationOn).commit();
                if(isLocationOn) {
                    geoEventReceiver.locationOn();
                } else {
                    geoEventReceiver.locationOff();
                }
            } else {
                NearLog.d(TAG, "Location settings not changed");
            }
        }

        // Runs in every case, including the first check, so the stored state always matches the
        // latest reading.
        sp.edit().putBoolean(LOCATION_SETTINGS, isLocationOn).commit();
    }


    /**
     * Handling fused location updates
     */
    private void handleNewLocIntent(@NonNull Intent intent) {
        // Both coordinates must be present, so the 0 defaults below are never used.
        if(!intent.hasExtra(NEW_LOCATION_LAT)
                || !intent.hasExtra(NEW_LOCATION_LON)) {
            return;
        }

        double latitude = intent.getDoubleExtra(NEW_LOCATION_LAT, 0);
        double longitude = intent.getDoubleExtra(NEW_LOCATION_LON, 0);

        eventQueue.enqueueLocation(latitude, longitude);
    }

    /**
     * Handle fused location batch updates
     */
    private void handleBatchLocation(Intent intent) {
        // Batched fixes are stored in LocationHistory and are not queued as location events; an
        // intent without a result is ignored.
        LocationResult result = LocationResult.extractResult(intent);
        if(result != null) {
            List<Location> locations = result.getLocations();
            if(locations.isEmpty()) {
                NearLog.v(TAG, "no updates");
            } else {
                locationHistory.addLocations(locations);
                NearLog.v(TAG, "number of locations: "+locations.size());
            }
        }
    }

    /**
     * Handle ranging events and pass them to the system
     */
    private void handleRangingEvent(Intent intent){
        if(!intent.hasExtra(RANGING_PROXIMITY_ID)
                || !intent.hasExtra(RANGING_PROXIMITY_LEVEL)) {
            return;
        }
        // Ranging bypasses EventQueue, so these notifications can interleave with queued
        // transitions that are still in progress.
        String id = intent.getStringExtra(RANGING_PROXIMITY_ID);
        String event = intent.getStringExtra(RANGING_PROXIMITY_LEVEL);

        geoEventReceiver.notifyEvent(id, event);
    }

    /**
     * Handle Geofence transition events and pass them to the system
     */
    private void handleGeofenceTransitionIntent(@NonNull Intent intent) {
        if(!intent.hasExtra(GEOFENCE_TRANSITION_TYPE)
                || !intent.hasExtra(GEOFENCE_TRANSITION_GS_LIST)) {
            return;
        }

        String event = intent.getStringExtra(GEOFENCE_TRANSITION_TYPE);

        // One transition is queued per geofence id, all with the same event string, in list order.
        List<String> geoIdsList = intent.getStringArrayListExtra(GEOFENCE_TRANSITION_GS_LIST);
        for (String gfId : Lang.safe(geoIdsList)) {
            eventQueue.enqueueTransition(gfId, event);
        }
    }

    /**
     * Handling region transition and pass them to the system
     */
    private void handleRegionTransition(Intent intent) {
        if(!intent.hasExtra(REGION_TRANSITION_ID)
                || !intent.hasExtra(REGION_TRANSITION_TYPE)) {
            return;
        }

        String event = intent.getStringExtra(REGION_TRANSITION_TYPE);
        String id = intent.getStringExtra(REGION_TRANSITION_ID);

        // Region transitions share the queue with geofence transitions, so both are handled
        // strictly in arrival order.
        eventQueue.enqueueTransition(id, event);
    }



    /**
     * Generate a new TreeEventDispatcher
     */
    @NonNull
    public static TreeEventDispatcher obtain(GeopolisRadar geopolisRadar, Context context, TrackManager
            trackManager, GlobalConfig globalConfig, EventQueue eventQueue) {
        // The GeopolisRadar argument is the GeoEventReceiver that gets all callbacks.
        LocationSettingChecker locationSettingChecker = LocationSettingChecker.obtain(context);
        // Before Lollipop there is no JobScheduler, so the constructor without it is used and no
        // jobs are scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return new TreeEventDispatcher(geopolisRadar, context, locationSettingChecker,
                    LocationHistory.obtain(context, trackManager, globalConfig),
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                    eventQueue,
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE));
        } else {
            return new TreeEventDispatcher(geopolisRadar, context, locationSettingChecker,
                    LocationHistory.obtain(context, trackManager, globalConfig),
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
                    eventQueue);
        }
    }
}
