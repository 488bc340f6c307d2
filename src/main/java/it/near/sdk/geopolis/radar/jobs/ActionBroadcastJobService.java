/*
 * Runs as a job only to broadcast its action to this app's package, where the radar's dispatcher
 * does the actual work.
 */
package it.near.sdk.geopolis.radar.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * A periodic job that only sends its action to this app's radar, which does the work.
 */
abstract class ActionBroadcastJobService extends JobService {

    private final String action;

    ActionBroadcastJobService(String action) {
        this.action = action;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Returning false tells the system the job is already done, so it is not kept running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
