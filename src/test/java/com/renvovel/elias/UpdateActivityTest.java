/*
 * Checks the update window: it opens a dialog titled with the installed version, asks the shared
 * test server for the newest release, and then shows that the app is current, names a newer
 * release without a file, shows the check's error, or finishes and starts the package installer
 * for a downloaded APK. Each test sets the release the server offers before opening the window,
 * and an @After step sets it back to the installed version with no file.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /** Opens the window as the page's update() does and waits until the check has answered. */
    static UpdateActivity open(String waitingFor) throws Exception {
        // setup creates and shows the activity, and the dialog it opens is the latest one
        // Robolectric recorded.
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Elias 26.100", shadowOf(dialog).getTitle().toString());
        // The install path finishes the activity without changing the message, so either ends the
        // wait.
        TestServer.until(() -> activity.isFinishing() || !"Checking for a newer version…".contentEquals(shadowOf(dialog).getMessage()));
        // Passing null skips the message check, for the install case.
        if (waitingFor != null) assertEquals(waitingFor, shadowOf(dialog).getMessage().toString());
        return activity;
    }

    @After
    public void releaseBack() throws Exception {
        // The installed version with no file, so a later test finds no update unless it sets one.
        TestServer.get().setRelease("26.100", null, null);
    }

    @Test
    public void saysThisIsTheNewestAndCloses() throws Exception {
        TestServer.get().setRelease("26.100", null, null);
        UpdateActivity activity = open("This is the newest version. Elias updates itself when there's a newer one.");
        // Closing through the negative button must also finish the activity; idling runs the
        // dismissal.
        activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void namesANewerReleaseWithoutFileOrTheErrorAndCancelCloses() throws Exception {
        TestServer.get().setRelease("26.200", null, null);
        // Finished at once, since only its message is checked.
        open("Elias 26.200 is the newest release.").finish();
        // With no release, the server's 404 for latest.json becomes the dialog's message.
        TestServer.get().setRelease(null, null, null);
        UpdateActivity activity = open("Couldn't check for updates: /downloads/latest.json: HTTP 404");
        // Cancelling, as back does, finishes the activity the same way.
        activity.dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTheInstallerForADownloadedNewerApk() throws Exception {
        // The release's file reads on the phone as this app at a higher version code with the
        // installed key.
        TestServer.release(RuntimeEnvironment.getApplication(), "26.101", 2600101);
        UpdateActivity activity = open(null);
        assertTrue(activity.isFinishing());
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed over as a file provider URI with a read grant, not as a plain file
        // path.
        assertEquals("content://chat.elias.app.files/updates/Elias-26.101-android.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
