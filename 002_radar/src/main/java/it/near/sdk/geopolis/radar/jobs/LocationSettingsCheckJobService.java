package it.near.sdk.geopolis.radar.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;

/**
 * Periodic job that asks the radar to compare the location settings with the last ones seen.
 */
public class LocationSettingsCheckJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(TreeEventDispatcher.ACTION_LOCATION_SETTINGS_CHECK);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
