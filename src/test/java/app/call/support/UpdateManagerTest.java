/*
 * Robolectric checks of UpdateManager against the test server's release. One test covers how a
 * downloaded APK that fails any check is refused and removed. The other covers when the ready
 * notice is posted and what it opens. refused runs the check with 0 and expects no ready file, the
 * given error text and an empty updates folder. clockBack resets the default time zone and sets
 * the server's release back to 26.100 after each test.
 */
package app.call.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import app.scheduling.UpdateCheckResult;

import com.renvovel.elias.TestServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    final Application app = RuntimeEnvironment.getApplication();
    final File updates = new File(app.getCacheDir(), "updates");
    final NotificationManager notices = app.getSystemService(NotificationManager.class);

    @After
    public void clockBack() throws Exception {
        // Passing null restores the JVM's own default zone and undoes any default set during a
        // test.
        TimeZone.setDefault(null);
        TestServer.get().setRelease("26.100", null, null);
    }

    /** The check as the jobs run it keeps no file and offers none, and says why. */
    void refused(String why) {
        UpdateCheckResult result = UpdateManager.checkForUpdate(app, 0);
        assertNull(result.third);
        assertEquals(why, result.fourth);
        assertEquals(0, updates.list().length);
        assertNull(UpdateManager.getReadyApk(app));
    }

    @Test
    public void aBadFileNeverStays() throws Exception {
        // The test changes this PackageInfo afterwards to alter what the check finds in the
        // downloaded file, as the refused cases below show.
        PackageInfo apk = TestServer.release(app, "26.101", 2600101);
        updates.mkdirs();
        // Takes the release JSON's first file entry, so each bad case changes just one field of an
        // otherwise valid asset.
        JSONObject asset = new JSONObject(new String(UpdateManager.fetchLatestJson(app), StandardCharsets.UTF_8))
                .getJSONArray("files").getJSONObject(0);
        long size = asset.getLong("size");
        // Each row holds the field, its bad value, and text the IOException message must contain.
        // A size one below the real one gives "is bigger", one above gives "isn't what", and so
        // does a hash that doesn't match.
        String[][] bad = {{"name", "../Elias-app-android.apk", "names no .apk"}, {"size", "" + (size - 1), "is bigger"},
                {"size", "" + (size + 1), "isn't what"}, {"sha256", "0".repeat(64), "isn't what"}};
        for (String[] b : bad) {
            try {
                // Each case works on a fresh copy of the asset, so only that one field differs
                // from the valid entry.
                UpdateManager.downloadUpdate(app, "26.101", 2600101, new JSONObject(asset.toString()).put(b[0], b[1]));
                fail(b[0] + " " + b[1]);
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(b[2]));
                // After any failure, no file with the release's name is left in updates.
                assertFalse(new File(updates, "Elias-26.101-android.apk").exists());
            }
        }
        apk.packageName = "other.app";
        refused("Elias-26.101-android.apk is another app: other.app");
        apk.packageName = app.getPackageName();
        // Version code 2600102 no longer matches the name 26.101, so the check refuses it.
        apk.setLongVersionCode(2600102);
        refused("Elias-26.101-android.apk says it's version 26.101");
        apk.setLongVersionCode(2600101);
        SigningInfo rotated = new SigningInfo();
        // The file is now signed with a single certificate that differs from the app's, so the
        // check refuses it.
        shadowOf(rotated).setSignatures(new Signature[] {new Signature("0b1e55")});
        apk.signingInfo = rotated;
        refused("Elias-26.101-android.apk is signed with another key than this app");
        // Once the signer's history lists past certificates, the same file is accepted and offered
        // as the ready APK.
        shadowOf(rotated).setPastSigningCertificates(new Signature[] {new Signature("e11a50"), new Signature("0b1e55")});
        assertNotNull(UpdateManager.checkForUpdate(app, 0).third);
    }

    @Test
    public void readyNoticeOncePerVersionOnlyAtNightOpensTheInstaller() throws Exception {
        TestServer.release(app, "26.101", 2600101);
        // The check downloads and readies 26.101 before any notice is asked for.
        UpdateManager.checkForUpdate(app, 0);
        TestServer.atHour(7);
        UpdateManager.notifyUpdateReady(app);
        TestServer.atHour(21);
        UpdateManager.notifyUpdateReady(app);
        // Neither hour 7 nor hour 21 gets a notice.
        assertNull(shadowOf(notices).getNotification(922021));
        TestServer.atHour(22);
        UpdateManager.notifyUpdateReady(app);
        Notification notice = shadowOf(notices).getNotification(922021);
        assertEquals("Elias 26.101 is ready", notice.extras.getString(Notification.EXTRA_TITLE));
        // The notice sits on a channel of low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notices.getNotificationChannel(notice.getChannelId()).getImportance());
        Intent installer = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The notice opens the APK through a content URI with the package-archive type, so the
        // installer can read it.
        assertEquals("content://chat.elias.app.files/updates/Elias-26.101-android.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        notices.cancelAll();
        TestServer.atHour(6);
        UpdateManager.notifyUpdateReady(app);
        // Cleared and asked again, 26.101 gets no second notice.
        assertNull(shadowOf(notices).getNotification(922021));
        TestServer.release(app, "26.102", 2600102);
        UpdateManager.checkForUpdate(app, 0);
        UpdateManager.notifyUpdateReady(app);
        // Still at hour 6, the new version 26.102 is posted. So hour 6 is allowed, and the earlier
        // refusal came from the once-per-version rule.
        assertEquals("Elias 26.102 is ready", shadowOf(notices).getNotification(922021).extras.getString(Notification.EXTRA_TITLE));
    }
}
