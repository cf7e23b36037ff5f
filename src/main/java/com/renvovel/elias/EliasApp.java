/*
 * Sets up background work each time the process starts: update-check jobs, push start-up from
 * saved options, and an offer to remove an older package. Both update jobs run UpdateJob: 1001
 * repeats every six hours and persists, while 1002 runs once and is throttled by the "checked"
 * time in the "updates" preferences. The removal notice is throttled by the "offered" time in the
 * "oldapp" preferences and needs notifications to be enabled. The steps are independent; a
 * RuntimeException during push start-up is logged and the rest still runs.
 */
package com.renvovel.elias;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import chat.elias.app.R;

import e2.g_2;
import e2.i_2;

import app.call.support.NotificationHelper;
import app.call.support.UpdateManager;

public class EliasApp extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Keep checking for updates every few hours, as long as the
        // version name parses to something
        if (UpdateManager.parseVersionCode(
            UpdateManager.getVersionName(this)
        ) != 0) {
            // getSystemService may return null, in which case both jobs are skipped.
            JobScheduler jobs = getSystemService(JobScheduler.class);

            if (jobs != null) {
                ComponentName job = new ComponentName(
                    this, UpdateJob.class
                );

                // Only scheduled when it isn't pending already
                if (jobs.getPendingJob(1001) == null) {
                    // The period is 6 × 60 × 60 × 1000 = 21,600,000 ms; a persisted job is kept
                    // across reboots, which requires the RECEIVE_BOOT_COMPLETED permission.
                    jobs.schedule(new JobInfo.Builder(
                        1001, job
                    )
                        .setRequiredNetworkType(
                            JobInfo.NETWORK_TYPE_ANY
                        )
                        .setPeriodic(6L * 60 * 60 * 1000)
                        .setPersisted(true)
                        .build());
                }

                // A one-off check too, but not more than once an hour
                SharedPreferences checked =
                    getSharedPreferences(
                        "updates", MODE_PRIVATE
                    );
                // With no saved time the default 0 makes the gap the full epoch time, so a first
                // run is always due.
                long since = System.currentTimeMillis()
                    - checked.getLong("checked", 0);

                // A negative gap, from the clock moving back past the saved time, counts as due.
                // Example: saved at 10:00 and now 10:40 gives 2,400,000 ms, under 3,600,000, so no
                // one-off job is scheduled.
                if ((since < 0 || since >= 60L * 60 * 1000)
                    && jobs.getPendingJob(1002)
                       == null) {
                    jobs.schedule(new JobInfo.Builder(
                        1002, job
                    )
                        .setRequiredNetworkType(
                            JobInfo.NETWORK_TYPE_ANY
                        )
                        .build());
                }
            }
        }

        // Start Firebase from the saved options when it isn't running
        // yet
        try {
            if (g_2.c().isEmpty()) {
                // The "app" string may be missing, so parseFirebaseOptions can be handed null.
                i_2 options =
                    Push.parseFirebaseOptions(
                        getSharedPreferences("push", MODE_PRIVATE)
                            .getString("app", null)
                    );

                if (options != null) {
                    g_2.h(this, options);
                }
            }
        } catch (RuntimeException e) {
            // Only logged, so onCreate still reaches the old-package check.
            Log.w("EliasPush", "Firebase not started: " + e);
        }

        // When the old package is still installed next to this one,
        // offer to remove it, at most once a month
        if (!"com.renvovel.elias".equals(getPackageName())) {
            boolean oldInstalled;
            try {
                // Throws NameNotFoundException when the old package is absent, which is how the
                // flag becomes false.
                getPackageManager().getPackageInfo(
                    "com.renvovel.elias", 0
                );
                oldInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                oldInstalled = false;
            }

            if (oldInstalled) {
                SharedPreferences prefs =
                    getSharedPreferences("oldapp", MODE_PRIVATE);
                long now = System.currentTimeMillis();
                // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms exceeds the int range, hence the
                // long literal; a missing saved time (0) makes the offer due at once.
                boolean due = now
                    - prefs.getLong("offered", 0)
                    >= 30L * 24 * 60 * 60 * 1000;

                NotificationManager notes =
                    getSystemService(NotificationManager.class);

                // The time is saved only after posting, so while notifications are off the offer
                // stays due and appears once they are turned on.
                if (due && notes != null
                    && notes.areNotificationsEnabled()) {
                    Notification.Builder builder;
                    // Channels exist from API 26; older versions build the notice without one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (NotificationHelper.getUpdatesChannel(notes) == null) {
                            NotificationChannel channel =
                                NotificationHelper.updatesChannel();
                            NotificationHelper.describeUpdateChannel(channel);
                            notes.createNotificationChannel(channel);
                        }
                        builder = NotificationHelper.updateNotification(this);
                    } else {
                        builder = new Notification.Builder(this);
                    }

                    // Asks the system to uninstall the old package
                    Intent remove = new Intent(
                        Intent.ACTION_DELETE,
                        Uri.parse("package:com.renvovel.elias")
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        );

                    // With request code 0 and FLAG_UPDATE_CURRENT, an earlier matching
                    // PendingIntent is reused and given this intent's extras.
                    PendingIntent intent = PendingIntent.getActivity(
                        this, 0, remove,
                        PendingIntent.FLAG_IMMUTABLE
                            | PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    // The fixed id 922022 makes a repeat offer replace the earlier notice;
                    // auto-cancel removes it on tap.
                    notes.notify(
                        922022,
                        builder.setSmallIcon(
                            R.drawable.ic_notification
                        )
                            .setContentTitle(
                                "The old Elias is still installed"
                            )
                            .setContentText(
                                "Tap to remove it: this one has your "
                                    + "chats, and gets the updates"
                            )
                            .setContentIntent(intent)
                            .setAutoCancel(true)
                            .build()
                    );
                    prefs.edit().putLong("offered", now).apply();
                }
            }
        }
    }
}
