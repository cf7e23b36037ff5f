/*
 * Robolectric tests that drive UpdateReceiver through broadcasts and check what it leaves behind:
 * the "updates" preferences, the cache's "updates" folder, notification 922021 and pending job
 * 1003. ready() stages a newer release and sets the clock, and answer() delivers one installer
 * status. @After resets the default time zone and the test server's release so no test leaks state
 * into the next.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.call.support.UpdateManager;

import java.io.File;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("updates", 0);
    final NotificationManager notices = app.getSystemService(NotificationManager.class);

    /** A verified newer release waits in the cache, as the update job leaves it; the phone's clock reads 23:00. */
    void ready() throws Exception {
        TestServer.release(app, "26.101", 2600101);
        // Fails setup early unless the check yields a non-null third value for the staged release.
        assertNotNull(UpdateManager.checkForUpdate(app, 0).third);
        TestServer.atHour(23);
    }

    /** The installer's answer for an install session, as the app's status PendingIntent brings it. */
    void answer(int status, String version) {
        app.sendBroadcast(new Intent(app, UpdateReceiver.class).setAction("com.renvovel.elias.action.UPDATE_INSTALLED")
                .putExtra("version", version).putExtra(PackageInstaller.EXTRA_STATUS, status));
        // Robolectric queues broadcasts, so the main looper is drained before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void clockBack() throws Exception {
        // Null makes the JVM fall back to the system time zone.
        TimeZone.setDefault(null);
        // Back to 26.100, so the next test does not find 26.101 as newer.
        TestServer.get().setRelease("26.100", null, null);
    }

    @Test
    public void afterTheAppsOwnUpdateItsCacheNoticeAndJob1003Go() throws Exception {
        ready();
        // Posts the notice and schedules the job first, so the replaced-package broadcast has
        // something to clear.
        UpdateManager.notifyUpdateReady(app);
        UpdateManager.scheduleUpdateJob(app, 0);
        assertNotNull(shadowOf(notices).getNotification(922021));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, new File(app.getCacheDir(), "updates").list().length);
        assertNull(shadowOf(notices).getNotification(922021));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(1003));
        assertNull(prefs.getString("ready", null));
    }

    @Test
    public void userActionIsAskedAndNoticedThenAnAbortIsNoAttempt() throws Exception {
        ready();
        // Stages an install of 26.101 already under way.
        prefs.edit().putString("installing_version", "26.101").putLong("installing", 1).apply();
        answer(PackageInstaller.STATUS_SUCCESS, "26.101");
        // A success answer keeps the installing flag as it was.
        assertEquals(1, prefs.getLong("installing", 0));
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, "26.101");
        assertEquals(0, prefs.getLong("installing", 0));
        assertEquals("26.101", prefs.getString("asked", null));
        assertNotNull(shadowOf(notices).getNotification(922021));
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, "26.101");
        // An abort after the user was asked counts neither a try nor a refusal.
        assertEquals(0, prefs.getInt("tries", 0));
        assertNull(prefs.getString("refused", null));
    }

    @Test
    public void attemptsAndRefusals() throws Exception {
        ready();
        // A conflict for another version, 26.105, is refused at once without counting a try.
        answer(PackageInstaller.STATUS_FAILURE_CONFLICT, "26.105");
        assertEquals("26.105", prefs.getString("refused", null));
        assertEquals(0, prefs.getInt("tries", 0));
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, "26.101");
        answer(PackageInstaller.STATUS_FAILURE_STORAGE, "26.101");
        // Here the abort and the storage failure each count a try: 0, 1, 2.
        assertEquals(2, prefs.getInt("tries", 0));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1003));
        assertNull(shadowOf(notices).getNotification(922021));
        // After two tries, a plain failure refuses 26.101 and posts the notice.
        answer(PackageInstaller.STATUS_FAILURE, "26.101");
        assertEquals("26.101", prefs.getString("refused", null));
        assertNotNull(shadowOf(notices).getNotification(922021));
    }
}
