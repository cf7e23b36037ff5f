/*
 * Runs the UpdateJob service by hand with job ids 1001, 1002 and 1003, and judges it by the
 * server's request log, the package installer's sessions, posted notifications and pending jobs.
 * Tests offer a release through TestServer.release, and set the screen not interactive where the
 * phone must count as idle for an install. The server is shared by every test in the JVM, so an
 * @After step puts its flags, the default time zone and the offered release back after each test.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.PowerManager;

import elias.server.EliasServer;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    final Application app = RuntimeEnvironment.getApplication();

    /** The system runs the job with this id; returns once the job has said it is finished. */
    static ShadowJobService run(int id) throws Exception {
        UpdateJob job = Robolectric.buildService(UpdateJob.class).create().get();
        // Only the job id is set here; the other arguments are null, zero or false. onStartJob
        // returning true means the work goes on in the background.
        assertTrue(job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)));
        ShadowJobService done = shadowOf(job);
        // Waits until the job has called jobFinished, running the looper meanwhile.
        TestServer.until(done::getIsJobFinished);
        return done;
    }

    static List<String> asked() throws Exception {
        return TestServer.get().log;
    }

    List<PackageInstaller.SessionInfo> sessions() {
        // An install in progress shows up as a session here.
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    @After
    public void settingsBack() throws Exception {
        TestServer.get().noUpdatesMobile = false;
        TestServer.get().updatesAsleepTillMobile = 0;
        // setDefault(null) undoes the hour set by TestServer.atHour.
        TimeZone.setDefault(null);
        TestServer.get().setRelease("26.100", null, null);
    }

    @Test
    public void syncsAndInstallsANewerReleaseWhenIdle() throws Exception {
        // Signed in, so the job also syncs calls, push and account settings.
        TestServer.signIn(app);
        TestServer.release(app, "26.101", 2600101);
        // A screen that is not interactive lets the job install on its own.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        asked().clear();
        // The job finished without asking to run again.
        assertFalse(run(1001).getIsRescheduleNeeded());
        assertTrue(asked().toString(), asked().containsAll(List.of("GET /v1/elias/calls 200", "GET /v1/elias/push/fcm 200",
                "GET /v1/elias/settings/account 200", "GET /downloads/latest.json 200",
                "GET /downloads/26.101/Elias-app-android.apk 200")));
        // The downloaded release reached the installer as a session for this package.
        assertEquals("chat.elias.app", sessions().get(0).getAppPackageName());
    }

    @Test
    public void checksAtMostEveryTenMinutesAndNotWhileOffOrAsleep() throws Exception {
        TestServer.signIn(app);
        EliasServer server = TestServer.get();
        server.setRelease("26.100", null, null);
        // This setting stops the job from checking for updates at all.
        server.noUpdatesMobile = true;
        asked().clear();
        run(1002);
        server.noUpdatesMobile = false;
        // Updates asleep for another hour also stop the check.
        server.updatesAsleepTillMobile = System.currentTimeMillis() + 3_600_000;
        run(1002);
        assertFalse(asked().toString(), asked().contains("GET /downloads/latest.json 200"));
        // An expiry already passed lets the next run check.
        server.updatesAsleepTillMobile = System.currentTimeMillis() - 1;
        run(1002);
        // Run right after that check, this second check is skipped because ten minutes have not
        // passed, so the count below is exactly 1.
        run(1001);
        assertEquals(asked().toString(), 1, asked().stream().filter("GET /downloads/latest.json 200"::equals).count());
    }

    @Test
    public void belowApi31NotifiesInsteadOfInstalling() throws Exception {
        TestServer.release(app, "26.101", 2600101);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Sets the clock to read 23:00.
        TestServer.atHour(23);
        int sdk = Build.VERSION.SDK_INT;
        // Fakes an SDK level of 30; the finally block restores the real one even if the run fails,
        // so no other test sees it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            run(1001);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A notification with this id is posted instead, and no installer session is opened.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(922021));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void job1003InstallsWhenIdleElseAsksToRunAgain() throws Exception {
        TestServer.release(app, "26.101", 2600101);
        // Run with the screen interactive, the default here, job 1001 leaves job 1003 pending.
        run(1001);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(1003));
        // While the phone is in use, job 1003 installs nothing and asks to run again.
        assertTrue(run(1003).getIsRescheduleNeeded());
        assertTrue(sessions().isEmpty());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        // Once the screen is off, it installs and finishes without a reschedule.
        assertFalse(run(1003).getIsRescheduleNeeded());
        assertEquals(1, sessions().size());
    }
}
