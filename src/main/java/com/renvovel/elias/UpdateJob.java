package com.renvovel.elias;

import app.scheduling.CallbackTask;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the update check on a thread of its own.
 */
public class UpdateJob extends JobService {

    @Override
    public final boolean onStartJob(JobParameters params) {
        new Thread(new CallbackTask(this, params, 20), "elias-update").start();
        return true; // The work goes on in the thread
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning true asks for a reschedule, so only job 1003 is retried after a stop.
        return params.getJobId() == 1003;
    }
}
