/*
 * Starts and stops a recurring trigger for background provider work, using JobScheduler on
 * Lollipop and later and AlarmManager on earlier versions. The two methods must use the same
 * identifiers, the job id 0 and the broadcast PendingIntent to ProviderAlarmReceiver with
 * REQUEST_CODE. That shared identity is what lets stopProviderScheduler cancel what
 * startProviderScheduler set up.
 */
package com.zaldelin.tucky.providers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.concurrent.TimeUnit;

/**
 * The type Provider utils.
 */
public class ProviderUtils {

    /**
     * Both PendingIntent lookups use this request code. If it differed between them, the stop
     * method would not find the alarm.
     */
    private static final int REQUEST_CODE = 12345;

    /**
     * Start provider scheduler.
     *
     * @param context the context
     */
    public static void startProviderScheduler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ComponentName serviceName = new ComponentName(context, ProviderJobService.class);
            // Job id 0 needs any network and runs no sooner than 1 minute and no later than 2
            // minutes after scheduling. Without setPeriodic it runs once per schedule call, and
            // scheduling id 0 again replaces the pending job.
            JobInfo jobInfo = new JobInfo.Builder(0, serviceName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setMinimumLatency(TimeUnit.MINUTES.toMillis(1))
                        .setOverrideDeadline(TimeUnit.MINUTES.toMillis(2))
                        .build();

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.schedule(jobInfo);
            }
        } else {
            Intent intent = new Intent(context, ProviderAlarmReceiver.class);
            // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent instead of creating a
            // second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                long alarmTime = System.currentTimeMillis();
                long triggerTime = TimeUnit.MINUTES.toMillis(1);
                // The first alarm fires at the current time and then repeats every 60000 ms,
                // waking the device because of RTC_WAKEUP.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, triggerTime, pendingIntent);
            }
        }
    }

    /**
     * Stop provider scheduler.
     *
     * @param context the context
     */
    public static void stopProviderScheduler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null) {
                jobScheduler.cancel(0);
            }
        } else {
            Intent intent = new Intent(context, ProviderAlarmReceiver.class);
            // A PendingIntent with the same target component and request code matches the one made
            // at start, so cancel removes that alarm. Flags take no part in the match.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
