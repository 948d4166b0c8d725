/*
 * Runs one sync job on a worker thread: it merges the child list, uploads unsent alerts, then
 * other unsent data, marks the job finished without retry and restarts the provider scheduler.
 */
package com.zaldelin.tucky.providers;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class ProviderJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ChildProvider.mergeChildList(getApplicationContext());
                DataProvider.sendAlerts(getApplicationContext());
                DataProvider.sendData(getApplicationContext());

                jobFinished(jobParams, false);

                ProviderUtils.startProviderScheduler(getApplicationContext());
            }
        }).start();
        // True keeps the job alive until the thread calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParams) {
        return true;
    }
}
