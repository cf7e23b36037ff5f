/*
 * Checks what the application's onCreate sets up each time it runs: the update check jobs, push
 * setup from stored settings, and a monthly offer to remove an older install. The tests change
 * prefs or package info and call onCreate again, then read the pending jobs and posted
 * notifications.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import e2.g_2;
import e2.i_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EliasAppTest {

    final EliasApp app = (EliasApp) RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final NotificationManager notes = app.getSystemService(NotificationManager.class);

    @Test
    public void startSchedulesUpdatesAndStartsPush() {
        // Job 1001 is the periodic check, running every 6 hours (6 × 60 × 60 × 1000 = 21,600,000
        // ms) and kept across reboots; 1002 is a one-off.
        JobInfo every = jobs.getPendingJob(1001);
        assertEquals(6L * 60 * 60 * 1000, every.getIntervalMillis());
        assertTrue(every.isPersisted());
        assertFalse(jobs.getPendingJob(1002).isPeriodic());

        // Calls b on each g_2.c() entry, then stores push settings as JSON and reruns onCreate;
        // the assertion expects the stored appId in the first entry.
        for (Object o : g_2.c()) ((g_2) o).b();
        app.getSharedPreferences("push", 0).edit().putString("app",
                "{\"appId\":\"1:2:android:3\",\"apiKey\":\"k\",\"projectId\":\"p\",\"senderId\":\"2\"}").apply();
        app.onCreate();
        assertEquals("1:2:android:3", ((i_2) ((g_2) g_2.c().get(0)).c).b);
    }

    @Test
    public void oneOffCheckAtMostHourlyAndOnlyForAParsableVersion() {
        SharedPreferences updates = app.getSharedPreferences("updates", 0);
        long now = System.currentTimeMillis();
        // A last check 30 minutes ago is too recent; 61 minutes ago, or a time an hour in the
        // future, makes the one-off job due.
        long[] checked = {now - 30 * 60 * 1000, now - 61 * 60 * 1000, now + 60 * 60 * 1000};
        boolean[] due = {false, true, true};
        for (int i = 0; i < 3; i++) {
            // Cancelled first, so each round shows only what this onCreate scheduled.
            jobs.cancel(1002);
            updates.edit().putLong("checked", checked[i]).apply();
            app.onCreate();
            assertEquals(due[i], jobs.getPendingJob(1002) != null);
        }
        jobs.cancelAll();
        // A version name that does not parse, here "dev", schedules neither job.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "dev";
        app.onCreate();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void removalOfferedOnceAMonthWithNotificationsOn() {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.renvovel.elias";
        shadowOf(app.getPackageManager()).installPackage(old);
        SharedPreferences offered = app.getSharedPreferences("oldapp", 0);
        // With notifications off nothing is offered and no offer time is stored, so the offer is
        // not used up.
        shadowOf(notes).setNotificationsEnabled(false);
        app.onCreate();
        assertNull(shadowOf(notes).getNotification(922022));
        assertFalse(offered.contains("offered"));
        shadowOf(notes).setNotificationsEnabled(true);
        long now = System.currentTimeMillis();
        // 29 days since the last offer is too soon, while 31 days brings the offer back.
        long[] last = {now - 29L * 24 * 60 * 60 * 1000, now - 31L * 24 * 60 * 60 * 1000};
        for (int i = 0; i < 2; i++) {
            offered.edit().putLong("offered", last[i]).apply();
            app.onCreate();
            assertEquals(i == 1, shadowOf(notes).getNotification(922022) != null);
        }
        // Posting the offer stores its time, so the next one waits another month.
        assertTrue(offered.getLong("offered", 0) >= now);
        Notification offer = shadowOf(notes).getNotification(922022);
        assertEquals("elias_updates", offer.getChannelId());
        Intent remove = shadowOf(offer.contentIntent).getSavedIntent();
        // Tapping the offer asks the system to uninstall the old package.
        assertEquals(Intent.ACTION_DELETE, remove.getAction());
        assertEquals("package:com.renvovel.elias", remove.getDataString());
    }
}
