/*
 * Starts the messaging service when the job scheduler runs this job, then keeps the job open until
 * the service reports it is done. onStartJob keeps the JobParameters and sends a login intent to
 * the subclass's service class, with the profile's username, password, address and those same
 * parameters. It then registers a local receiver for the finished broadcast. When that broadcast
 * arrives, the receiver unregisters itself and calls jobFinished.
 */
package com.welsanor.messaging.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.welsanor.frsiplibrary.profile.Profile;

import unnamed.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@TargetApi(21)
public abstract class FrsipMessagingJobService extends JobService {

    /**
     * Overwritten on every onStartJob; the finished receiver reads it back through
     * getJobParameters when it calls jobFinished.
     */
    public JobParameters jobParameters;


    public static final Companion companion = new Companion();

    public abstract Class<? extends FrsipMessagingService> getServiceClass();

    public final JobParameters getJobParameters() {
        return this.jobParameters;
    }


    /**
     * FrsipMessagingService sends the broadcast this receiver waits for from its
     * jobFinishedRunnable. Unregistering before jobFinished stops a later broadcast from finishing
     * the job a second time. Passing false for reschedule means the completed job is not queued
     * again.
     */
    public final BroadcastReceiver messagingFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("doze", "messaging received broadcast finished");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            jobFinished(getJobParameters(), false);
        }
    };

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        this.jobParameters = jobParameters;
        Logger.info("messaging job started!");
        try {
            Intent intent = new Intent(this, getServiceClass());
            intent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            intent.putExtra("com.welsanor.messaging.services.MessagingService.username", Profile.getUsername(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.password", Profile.getPassword(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.address", Profile.getAddress(this));
            // The service reads this extra on Android O and later, and uses it to post the delayed
            // finished broadcast once XMPP has logged in.
            intent.putExtra("com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE", jobParameters);
            startService(intent);
            // Registered only after startService succeeds. If startService throws
            // IllegalStateException, the catch jumps past this line.
            LocalBroadcastManager.getInstance(this).registerReceiver(messagingFinishedReceiver, new IntentFilter("com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED"));
        } catch (IllegalStateException e) {
            Logger.info("messaging experienced crash but just ignore this");
        }
        // Returning true tells JobScheduler the work goes on asynchronously, so the job stays
        // active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("doze", "messagingjob finished!");
        // Returning true asks the scheduler to reschedule the job when the system stops it before
        // jobFinished.
        return true;
    }

    public static final class Companion {
        public Companion() {
        }
    }


}
