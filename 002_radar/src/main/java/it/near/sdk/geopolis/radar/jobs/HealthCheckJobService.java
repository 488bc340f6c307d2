package it.near.sdk.geopolis.radar.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import it.near.sdk.geopolis.radar.events.TreeEventDispatcher;

/**
 * Periodic job that asks the radar to check that its current parent node still exists.
 */
public class HealthCheckJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(TreeEventDispatcher.ACTION_HEALTH_CHECK);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
