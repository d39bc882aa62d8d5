/*
 * Runs once per scheduled job: it builds an explicit ACTION_START intent for the subclass's
 * service and starts it, logging rather than rethrowing if that start is refused again.
 */
package org.linphone;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import unnamed.Logger;

/**
 * Started by the job scheduler when the SIP service could not be started from the background
 * (Android O and later): it starts the service, whose own start no longer counts as background.
 */
public abstract class RootJobService extends JobService {

    public abstract Class<? extends RootService> getServiceClass();

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Logger.info("root job started");
        Intent intent = new Intent(this, getServiceClass());
        intent.setAction(RootService.ACTION_START);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            Logger.w(e, "root job could not start the service");
        }
        // The work is done: the service runs on its own from here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the scheduler not to reschedule the job if it is stopped early.
        return false;
    }
}
