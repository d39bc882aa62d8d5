/*
 * Schedules a periodic JobScheduler job that posts a token refresh request through RequestManager
 * and stores the token in the answer. schedule and cancel use the same job id, so scheduling again
 * replaces the pending job and cancel removes it. Each run stays open until the request answers,
 * then tells the scheduler whether to retry.
 */
package com.welsanor.frsiplibrary.jobservices;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.android.volley.Request;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Renews the app token the server gave at login, twice a day while the user stays signed in.
 */
public class RefreshTokenWorker extends JobService {

    private static final int JOB_ID = 0x7e7;

    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, RefreshTokenWorker.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setPersisted(false)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final RequestManager requestManager = RequestManager.getInstance(this);
        requestManager.add(new FrsipRequest(requestManager, Request.Method.POST,
                FrsipRequest.getBaseUrl(this) + "post/api/token/refresh", new HashMap<>(),
                response -> {
                    String token = response.optString("token");
                    // An empty token leaves the stored app token unchanged.
                    if (!token.isEmpty()) {
                        requestManager.setAppToken(token);
                    }
                    // An answer without a token asks for a retry, as the error path below does.
                    jobFinished(params, token.isEmpty());
                },
                error -> {
                    Logger.error("token refresh failed: %s", error.toString());
                    jobFinished(params, true);
                }));
        // True tells the scheduler the work goes on asynchronously until jobFinished is called
        // from one of the listeners.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // When the system stops the job before the answer arrives, returning true asks for the job
        // to be rescheduled.
        return true;
    }
}
