/*
 * Tests the JavaScript bridge Shell gives its page: saving into Downloads and sharing or opening
 * only what was saved, update and sign-out requests honoured only from the app's own pages, the
 * twenty-second gap between session renewals, and how content shared from other apps is kept,
 * handed to the page and read or passed on. ShellTest's helpers launch the shell, fetch the bridge
 * and page shadow, run the main looper and answer the page's script; handed waits for a pending
 * share and checks it goes to the page once the page is in front.
 */
package com.renvovel.elias;

import static com.renvovel.elias.ShellTest.APP;
import static com.renvovel.elias.ShellTest.bridge;
import static com.renvovel.elias.ShellTest.idle;
import static com.renvovel.elias.ShellTest.launch;
import static com.renvovel.elias.ShellTest.open;
import static com.renvovel.elias.ShellTest.page;
import static com.renvovel.elias.ShellTest.reply;
import static com.renvovel.elias.ShellTest.sessions;
import static com.renvovel.elias.ShellTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import app.call.support.ApiClient;
import app.call.support.JsBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellBridgeTest {

    @Test
    public void thePageSavesToDownloadsAndSharesOrOpensWhatItSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsBridge bridge = bridge(open(launch()).get());
        ShadowContentResolver files = shadowOf(app.getContentResolver());
        // Robolectric's media store numbers its entries from 1; a stream plays the entry's file.
        Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        // The registered stream captures the bytes the bridge writes into the new entry.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        files.registerOutputStream(saved, written);
        String data = Base64.encodeToString("%PDF".getBytes("US-ASCII"), Base64.NO_WRAP);
        // save returns the new entry's content address.
        assertEquals(saved.toString(), bridge.save("Plan: B.pdf", "application/pdf", data));
        assertEquals("%PDF", written.toString("US-ASCII"));
        // The ':' in the name becomes '_': "Plan: B.pdf" is stored as "Plan_ B.pdf".
        assertEquals("Plan_ B.pdf", files.getInsertStatements().get(0).getContentValues().getAsString("_display_name"));
        // The entry is written while pending and then updated with is_pending 0.
        assertEquals(0, (int) files.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        // A package file is not saved, and save returns an empty string.
        assertEquals("", bridge.save("update.apk", "application/octet-stream", data));
        bridge.share(saved.toString(), "application/pdf");
        idle(0);
        // Sharing starts a chooser whose EXTRA_INTENT is the send intent carrying the saved entry
        // as its stream.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // From here an activity with no handler fails to start as on a device, so opening the PDF
        // ends in a toast instead.
        shadowOf(app).checkActivities(true);
        bridge.open(saved.toString(), "application/pdf");
        idle(0);
        assertEquals("No app opens it: it's in Downloads", ShadowToast.getTextOfLatestToast());
        // Only what the app saved or shares may leave through the bridge.
        shadowOf(app).clearNextStartedActivities();
        // A content address from another app and a package file under the app's own provider are
        // both turned away, so nothing starts.
        bridge.share("content://org.example.notes/1", "text/plain");
        bridge.open("content://chat.elias.app.files/shared/a.apk", "application/vnd.android.package-archive");
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updatesAndSigningOutAreAskedOnlyFromTheAppsOwnPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so the logout request found later comes from this test.
        TestServer.get().log.clear();
        ActivityController<Shell> controller = open(launch());
        Shell shell = controller.get();
        JsBridge bridge = bridge(shell);
        // The argument is a time in epoch milliseconds, stored under "off" in the "updates"
        // preferences.
        bridge.updatesOff("1800000000000");
        bridge.update();
        idle(0);
        assertEquals(1800000000000L, app.getSharedPreferences("updates", 0).getLong("off", 0));
        assertEquals(UpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        // Neither this unparsable value nor the "0" sent from the other page below changes the
        // stored time.
        bridge.updatesOff("soon");
        // The page has gone to a page that is not the app's.
        shell.webView.loadUrl("https://elias.chat/terms");
        bridge.updatesOff("0");
        bridge.update();
        bridge.signedOut();
        idle(0);
        assertEquals(1800000000000L, app.getSharedPreferences("updates", 0).getLong("off", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Sign-out asked from the other page is ignored, so the session stays.
        assertTrue(ApiClient.isSignedIn(app));
        // Signing out on the app's page forgets the session here and on the server.
        shell.webView.loadUrl(APP);
        bridge.signedOut();
        idle(0);
        assertNull(CookieManager.getInstance().getCookie(APP));
        assertFalse(app.getSharedPreferences("shell", 0).contains("session_until"));
        // After sign-out the shell shows its sign-in screen, found by the text "Sign in".
        TestServer.until(() -> text(controller.get(), "Sign in") != null);
        assertFalse(ApiClient.isSignedIn(app));
        assertTrue(TestServer.get().log.contains("POST /v1/elias/logout 200"));
    }

    @Test
    public void renewingTheSessionWaitsTwentySecondsBetweenRefreshes() throws Exception {
        Shell shell = open(launch()).get();
        List<String> asked = TestServer.get().log;
        // Taken before so only session requests made after launch are counted.
        int sessions = sessions(asked);
        // Moving the clock 20 s past the launch's session request makes the first renew due.
        idle(20_000);
        shell.webView.loadUrl(APP + "chats");
        bridge(shell).renew();
        // A renew reloads the app page once the session is refreshed, so the test waits for that
        // load.
        TestServer.until(() -> APP.equals(page(shell).getLastLoadedUrl()));
        assertEquals(sessions + 1, sessions(asked));
        bridge(shell).renew();
        // 19 s after the refresh is within the gap and sends nothing; one more second reaches 20 s
        // and the refresh goes out.
        idle(19_000);
        assertEquals(sessions + 1, sessions(asked));
        idle(1000);
        TestServer.until(() -> sessions(asked) == sessions + 2);
    }

    static Intent send(String text) {
        // A plain-text share aimed at the app's own package.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage("chat.elias.app");
    }

    /** The shell keeps the share and hands it to the page once the page is in front. */
    static String handed(Shell shell) throws Exception {
        TestServer.until(() -> Shell.pendingShareId != null);
        String id = Shell.pendingShareId;
        // Reporting the page in front makes the shell call the page's eliasShare with the pending
        // id.
        bridge(shell).inFront("chats");
        idle(0);
        assertEquals("typeof eliasShare == 'function' && eliasShare(\"" + id + "\")", page(shell).getLastEvaluatedJavascript());
        assertNull(Shell.pendingShareId);
        return id;
    }

    @Test
    public void aSharedFileIsKeptWithShareJsonAndReadByThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A share folder last changed 25 hours ago is old enough to be deleted when a new share is
        // kept.
        File old = new File(app.getCacheDir(), "shares/old");
        old.mkdirs();
        old.setLastModified(System.currentTimeMillis() - 25 * 3_600_000L);
        Uri photo = Uri.parse("content://org.example.gallery/photos/7");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream("JPEG".getBytes("US-ASCII")));
        Shell shell = open(send("Look").setAction(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(photo)))).get();
        String id = handed(shell);
        assertFalse(old.exists());
        JsBridge bridge = bridge(shell);
        JSONObject share = new JSONObject(bridge.shared(id));
        assertEquals("Look", share.getString("text"));
        // The file entry takes its name from the last path segment, with its type and size of 4
        // bytes.
        assertEquals("{\"name\":\"7\",\"type\":\"image\\/jpeg\",\"size\":4}", share.getJSONArray("files").get(0).toString());
        // Called with 0 and 1 it returns the file's bytes without the first: "JPEG" gives Base64
        // of "PEG".
        assertEquals(Base64.encodeToString("PEG".getBytes("US-ASCII"), Base64.NO_WRAP), bridge.sharedPart(id, 0, 1));
        // A path reaching out of the share folder reads as empty.
        assertEquals("", bridge.shared("../" + id));
        // The page accepts the share by answering true; sharedDone then deletes it, so it reads as
        // empty.
        reply(shell, "true");
        bridge.sharedDone(id);
        assertEquals("", bridge.shared(id));
    }

    @Test
    public void aShareThePageRefusesGoesToTheClassicLauncherAndAnEmptyOneIsNotKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Shell> controller = open(send("A note"));
        Shell shell = controller.get();
        String id = handed(shell);
        // Answering false passes the share to the Classic activity and discards the copy kept
        // here.
        reply(shell, "false");
        assertEquals("", bridge(shell).shared(id));
        Intent classic = shadowOf(app).getNextStartedActivity();
        assertEquals("com.renvovel.elias.Classic", classic.getComponent().getClassName());
        assertEquals("A note", classic.getStringExtra(Intent.EXTRA_TEXT));
        // Classic starts in a new task with read permission on any shared content.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, classic.getFlags());
        // Blank words and only the app's own file: nothing came.
        controller.newIntent(send(" ").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://chat.elias.app.files/shared/a.pdf")));
        // The toast comes asynchronously, so the test waits for it.
        TestServer.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("What was shared didn't come through: share it again", ShadowToast.getTextOfLatestToast());
        assertNull(Shell.pendingShareId);
    }
}
