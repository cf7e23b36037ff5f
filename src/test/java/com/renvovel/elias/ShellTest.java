/*
 * Drives the Shell activity under Robolectric against the shared test server, checking sign-in,
 * session renewal, page restoration, the kept launch screen, back handling, renderer loss, theme
 * changes, timer pausing, the file chooser and media permissions. The helpers at the top find a
 * view by its exact text, open a signed-in shell and wait until it reports its page ready, and
 * reach the shadow WebView, its EliasAndroid bridge and the callback of its last evaluated script.
 * Several tests clear the server's request log first and then look up or count exact "METHOD path
 * status" entries in it. Time moves only when the paused main looper is idled, so hour-long delays
 * run without real waiting.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import app.call.support.ApiClient;
import app.call.support.JsBridge;

import chat.elias.app.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * APP is the page root the shell loads, and TAGS is the suffix every loaded app URL carries in
     * these assertions, so an expected URL is built as APP + path + TAGS.
     */
    static final String APP = "https://elias.chat/app/", TAGS = "&apk=26.100&pkg=chat.elias.app";
    /**
     * Shorthands for the permission results that answer() hands back to the shell.
     */
    static final int YES = PackageManager.PERMISSION_GRANTED, NO = PackageManager.PERMISSION_DENIED;

    /** The view of the shell's screen that shows this text, or null. */
    static TextView text(Shell shell, String text) {
        ArrayList<View> found = new ArrayList<>();
        // This search may also return views whose text only contains the given text; searching
        // "Sign in" can also find "Sign in with your Elias account", so the loop below keeps only
        // an exact match.
        shell.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // The cast assumes every view found is a TextView.
            if (text.contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        return null;
    }

    static Intent launch() {
        // The same intent a home-screen launch sends to the app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("chat.elias.app");
    }

    /** Signs in, starts the shell with the intent and waits until its page is loaded behind a fresh session. */
    public static ActivityController<Shell> open(Intent intent) throws Exception {
        // The session is saved before the activity is built, so setup starts the shell already
        // signed in.
        TestServer.signIn(RuntimeEnvironment.getApplication());
        ActivityController<Shell> shell = Robolectric.buildActivity(Shell.class, intent).setup();
        // Polls until the shell sets webReady, while the main looper keeps running the posts that
        // background threads send back to it.
        TestServer.until(() -> shell.get().webReady);
        return shell;
    }

    public static ShadowWebView page(Shell shell) {
        // Reads shell.webView at each call, because after a renderer loss the shell holds a new
        // view or none.
        return shadowOf(shell.webView);
    }

    /** What the page calls: its EliasAndroid object. */
    public static JsBridge bridge(Shell shell) {
        // The cast assumes the shell registered its bridge under exactly this name.
        return (JsBridge) page(shell).getJavascriptInterface("EliasAndroid");
    }

    public static void idle(long ms) {
        // Advances the paused looper's clock by ms and runs every task that falls due within that
        // span; idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The page answers the last script the shell ran in it. */
    public static void reply(Shell shell, String value) {
        // The value is JSON-encoded as a page would return it, so a string result arrives quoted,
        // as in "\"live:400\"".
        page(shell).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    static int sessions(List<String> asked) {
        // Counts only the successful session renewals; a refused one is logged with 401 and is not
        // counted.
        return Collections.frequency(asked, "POST /auth/elias/web-session 200");
    }

    @Test
    public void signInOpensTheLinkInATabAndComesBackSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = TestServer.get().log;
        // Clearing the shared log makes the later contains checks see only this test's requests.
        asked.clear();
        // Nothing is saved before this, so the shell starts on its signed-out screen.
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class, launch()).setup();
        Shell signedOut = controller.get();
        assertNotNull(text(signedOut, "Sign in with your Elias account"));
        // A sign-in finished for another challenge is refused with the server's words.
        text(signedOut, "Sign in").performClick();
        // The click starts a browser view whose data is the login link; its state parameter names
        // this attempt on the server.
        Uri link = shadowOf(app).getNextStartedActivity().getData();
        TestServer.get().signIn(link.getQueryParameter("state"), "another-challenge");
        TestServer.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This sign-in was started by another app", ShadowToast.getTextOfLatestToast());
        text(signedOut, "Sign in").performClick();
        link = shadowOf(app).getNextStartedActivity().getData();
        // clearQuery drops state and the other parameters, so only the scheme, host and path are
        // compared.
        assertEquals("https://elias.chat/auth/elias/login", link.buildUpon().clearQuery().build().toString());
        // The person signs in in the tab; the app's poll keeps the session and comes back signed in.
        new URL(link.toString()).openStream().close();
        // Signing in recreates the shell, so controller.get() returns a new instance once it has
        // happened.
        TestServer.until(() -> controller.get() != signedOut);
        assertTrue(ApiClient.isSignedIn(app));
        assertNull(text(controller.get(), "Sign in"));
        // Calls are set up: the phone is kept for push and the booked calls are fetched.
        TestServer.until(() -> APP.equals(page(controller.get()).getLastLoadedUrl())
                && asked.contains("POST /v1/elias/push/fcm 200") && asked.contains("GET /v1/elias/calls 200"));
    }

    @Test
    public void signedInShellOpensTheLinkedPageAndKeepsItsSession() throws Exception {
        List<String> asked = TestServer.get().log;
        asked.clear();
        // A deep link into a chat, carrying its own query.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(APP + "chats?chat=7")).setPackage("chat.elias.app");
        ActivityController<Shell> controller = open(link);
        Shell shell = controller.get();
        // The loaded URL keeps the link's path and query and adds TAGS after them.
        assertEquals(APP + "chats?chat=7" + TAGS, page(shell).getLastLoadedUrl());
        // The shell has put its session into the WebView's cookie store for the app origin.
        assertTrue(CookieManager.getInstance().getCookie(APP).startsWith("session="));
        // Renewed two hours before the day ends, and at a start that finds it nearly over.
        int sessions = sessions(asked);
        // Twenty-one hours idle makes no renewal; one more hour, twenty-two in all, makes exactly
        // one.
        idle(21 * 3_600_000L);
        assertEquals(sessions, sessions(asked));
        idle(3_600_000L);
        // Waiting for sessionRefreshing to clear ensures the renewal has finished before the next
        // step changes its stored expiry.
        TestServer.until(() -> sessions(asked) == sessions + 1 && !shell.sessionRefreshing);
        // An expiry one minute away counts as nearly over, so the next start renews again.
        shell.getSharedPreferences("shell", 0).edit().putLong("session_until", System.currentTimeMillis() + 60_000).commit();
        // Pause, stop and restart plays the app leaving and coming back to the foreground.
        controller.pause().stop().restart();
        TestServer.until(() -> sessions(asked) == sessions + 2 && !shell.sessionRefreshing);
        // Made again, the shell opens the page it showed.
        page(shell).getWebViewClient().doUpdateVisitedHistory(shell.webView, "https://elias.renvovel.com/app/chats?chat=9", false);
        // Recreating destroys and rebuilds the activity, so later steps use controller.get()
        // rather than shell.
        controller.resume().recreate();
        assertEquals(APP + "chats?chat=9" + TAGS, page(controller.get()).getLastLoadedUrl());
        // A session the server has ended signs the shell out at the next renewal.
        ApiClient.request(shell, "POST", "/v1/elias/logout", null, 8000);
        // Without a stored expiry the next start renews at once and receives the server's 401.
        controller.get().getSharedPreferences("shell", 0).edit().remove("session_until").commit();
        controller.pause().stop().restart();
        TestServer.until(() -> text(controller.get(), "Sign in") != null && asked.contains("POST /auth/elias/web-session 401"));
        // The old shell is only a Context here, and the sign-in state it reads is the app's own.
        assertFalse(ApiClient.isSignedIn(shell));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // PixelCopy copies only what is really drawn
    public void pausingKeepsTheScreenAndItsColourForTheNextStart() throws Exception {
        // This mode runs in a sandbox of its own, without the server: a session still fresh needs none.
        Application app = RuntimeEnvironment.getApplication();
        // A session saved without a server, with an expiry one day (86,400,000 ms) ahead, so the
        // start makes no renewal request.
        ApiClient.saveSession(app, new JSONObject().put("token", "kept"));
        app.getSharedPreferences("shell", 0).edit().putLong("session_until", System.currentTimeMillis() + 86_400_000L).commit();
        ActivityController<Shell> controller = Robolectric.buildActivity(Shell.class, launch()).setup();
        Shell shell = controller.get();
        // Marks the page visible without loading anything, since this mode has no server.
        page(shell).getWebViewClient().onPageCommitVisible(shell.webView, APP);
        // The page asks for #102030, which the shell holds as the opaque int 0xff102030.
        bridge(shell).statusBar("#102030");
        idle(0);
        // Robolectric's WebView takes no size of its own: give it the room the shell gave it.
        shell.webView.setRight(shell.contentLayout.getWidth());
        // Without these bounds the WebView has zero size and the pause would copy nothing.
        shell.webView.setBottom(shell.contentLayout.getHeight());
        controller.pause();
        // Pausing saves the screen to a file and its colour in the "shell" preferences under the
        // file's name; the wait covers the copy finishing off the main thread.
        TestServer.until(() -> shell.getSharedPreferences("shell", 0).getInt("last-screen-light.jpg", 0) == 0xff102030);
        assertTrue(shell.getSnapshotFile().length() > 0);
    }

    @Test
    public void theNextStartShowsAKeptScreenThatFitsUntilThePageSettles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The light-theme file as the pause above writes it: as wide as the display and 400 pixels
        // high.
        File kept = new File(app.getNoBackupFilesDir(), "last-screen-light.jpg");
        int width = app.getResources().getDisplayMetrics().widthPixels;
        ImageIO.write(new BufferedImage(width, 400, BufferedImage.TYPE_INT_RGB), "jpg", kept);
        // The colour is keyed by the file name, matching what pausing stores.
        app.getSharedPreferences("shell", 0).edit().putInt(kept.getName(), 0xff102030).commit();
        Shell shell = open(launch()).get();
        // The shell starts with the kept colour, not its default.
        assertEquals(0xff102030, shell.statusBarColor);
        // The page's colour waits until the kept screen gives way to the settled page.
        bridge(shell).statusBar("#f0f0f0");
        page(shell).getWebViewClient().onPageCommitVisible(shell.webView, APP);
        // While the page answers "boot:900", the kept screen stays up and the page's colour stays
        // held, even after 40 ms.
        reply(shell, "\"boot:900\"");
        idle(40);
        assertEquals(0xff102030, shell.statusBarColor);
        assertNotNull(shell.snapshotView);
        // After "live:400" and a second of idling, the kept screen's view is gone, leaving one
        // child, and the held colour #f0f0f0 is applied.
        reply(shell, "\"live:400\"");
        idle(1000);
        assertEquals(1, shell.contentLayout.getChildCount());
        assertEquals(0xfff0f0f0, shell.statusBarColor);
        // An image 10 pixels narrower than the display no longer fits, so the next start shows no
        // kept screen.
        ImageIO.write(new BufferedImage(width - 10, 400, BufferedImage.TYPE_INT_RGB), "jpg", kept);
        assertNull(Robolectric.buildActivity(Shell.class, launch()).setup().get().snapshotView);
    }

    @Test
    public void backGoesToThePageThenHistoryThenTheBackground() throws Exception {
        Shell shell = open(launch()).get();
        ShadowWebView page = page(shell);
        // The WebView now reports history to go back to.
        page.setCanGoBack(true);
        shell.onBackPressed();
        // Back first asks the page; a page without an eliasBack function returns null.
        assertEquals("typeof eliasBack == 'function' ? eliasBack() : null", page.getLastEvaluatedJavascript());
        // The page answering true has handled back itself, so the WebView's history is left alone.
        reply(shell, "true");
        idle(1000);
        assertEquals(0, page.getGoBackInvocations());
        // Left unanswered this time, the press still reaches the history within the 1000 ms idled,
        // going back once.
        shell.onBackPressed();
        idle(1000);
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        shell.onBackPressed();
        // With no history and no handler in the page, back sends the task to the background
        // instead of finishing.
        reply(shell, "null");
        assertTrue(shadowOf(shell).isTaskMovedToBack());
    }

    @Test
    public void aLostRendererReopensThePageOrOffersReloadAfterThreeInAMinute() throws Exception {
        ActivityController<Shell> controller = open(launch());
        Shell shell = controller.get();
        // A detail that reports a crash rather than the system ending the renderer.
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        // Trace of the 61 s idle before loss 2: loss 1 falls near 1 s, losses 2 to 4 near 62, 63
        // and 64 s; loss 3 sees only two losses within 60 s, loss 4 sees three and offers reload.
        // Without that idle, loss 3 would already be the third.
        for (int loss = 1; loss <= 4; loss++) {
            WebView lost = shell.webView;
            // Records the visited page each round, so a reopen can return to it.
            page(shell).getWebViewClient().doUpdateVisitedHistory(lost, APP + "chats?chat=" + loss, false);
            bridge(shell).statusBar("#102030");
            idle(loss == 2 ? 61_000 : 1000);
            // Returning true keeps the app process alive, and the shell destroys the lost view.
            assertTrue(page(shell).getWebViewClient().onRenderProcessGone(lost, crash));
            assertTrue(shadowOf(lost).wasDestroyCalled());
            // The page's colour is dropped with the lost page and the shell's own status colour
            // comes back.
            assertEquals(shell.getColor(R.color.shell_status), shell.statusBarColor);
            // After losses 1 to 3 a new view loads the last visited page; after the fourth
            // shell.webView is null and nothing loads.
            assertEquals(loss < 4 ? APP + "chats?chat=" + loss + TAGS : null, shell.webView == null ? null : page(shell).getLastLoadedUrl());
        }
        // Reload opens the app root, not the last visited page.
        text(shell, "Reload").performClick();
        assertNull(text(shell, "Reload"));
        assertEquals(APP, page(shell).getLastLoadedUrl());
        // Lost while stopped, the page comes back at the next start.
        controller.pause().stop();
        // A loss while stopped only drops the view.
        page(shell).getWebViewClient().onRenderProcessGone(shell.webView, crash);
        assertNull(shell.webView);
        controller.restart();
        // The page visited last in the loop, chat 4, is what the start reopens.
        assertEquals(APP + "chats?chat=4" + TAGS, page(shell).getLastLoadedUrl());
    }

    @Test
    public void aThemeChangeWaitsWhileTheMicrophoneIsHeld() throws Exception {
        ActivityController<Shell> controller = open(launch());
        Shell shell = controller.get();
        // Tells the shell the page now holds the microphone.
        bridge(shell).media(true);
        idle(0);
        Configuration dark = new Configuration(shell.getResources().getConfiguration());
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // A switch to night mode, which would normally rebuild the activity.
        controller.configurationChange(dark);
        // The same instance stays, with the rebuild only noted as pending.
        assertTrue(controller.get() == shell && shell.recreatePending);
        bridge(shell).media(false);
        idle(0);
        // Releasing the microphone carries out the pending rebuild, giving a new instance.
        assertTrue(controller.get() != shell);
    }

    @Test
    public void fiveMinutesStoppedPausesThePageTimers() throws Exception {
        ActivityController<Shell> controller = open(launch());
        WebView view = controller.get().webView;
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        List<String> timers = new ArrayList<>();
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> timers.add(method.getName()) ? method.invoke(provider, args) : null));
        controller.pause().stop();
        // Two stretches of 240 s stopped, 480 s in all, pause nothing, since the restart between
        // them starts the count again.
        idle(240_000);
        controller.restart().resume().pause().stop();
        idle(240_000);
        assertFalse(timers.contains("pauseTimers"));
        idle(60_000);
        // Another 60 s brings the second stretch to 300 s, five minutes, and the timers are
        // paused.
        assertTrue(timers.contains("pauseTimers"));
        controller.restart();
        // Starting again resumes them, as the last call made.
        assertEquals("resumeTimers", timers.get(timers.size() - 1));
    }

    /**
     * mode is a FileChooserParams MODE_ value: 0 opens one file and 1 opens several.
     */
    static WebChromeClient.FileChooserParams chooser(int mode, boolean capture, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The person answers the permission dialog the shell put up last (granting the permissions said yes to). */
    static void answer(Shell shell, int... results) {
        Intent dialog = started(shell);
        // The names come from the dialog's request, and results must give one value per name in
        // the same order.
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = 0; i < names.length; i++) {
            // Granting before the result arrives makes the shell's own permission checks agree
            // with the answers.
            if (results[i] == YES) shadowOf(shell.getApplication()).grantPermissions(names[i]);
        }
        // Delivers names and results in the extras a real permission dialog returns.
        shadowOf(shell).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    static Intent started(Shell shell) {
        // Each call takes the next started intent in order, so each one must be taken before a
        // later one can be read.
        return shadowOf(shell).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theFileChooserTakesThePageTypesSeveralFilesAndAsksForTheCameraOnce() throws Exception {
        Shell shell = open(launch()).get();
        // Taking this dialog first keeps the chooser's intent next in line for started().
        answer(shell, NO); // notifications, asked at the first start
        WebChromeClient chrome = page(shell).getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        // Trace: ".pdf" maps to application/pdf, and "image/png, IMAGE/JPEG" is split at the
        // comma, trimmed and lowercased into image/png and image/jpeg.
        assertTrue(chrome.onShowFileChooser(shell.webView, uris -> picked[0] = uris, chooser(1, false, ".pdf", "image/png, IMAGE/JPEG")));
        Intent files = started(shell);
        assertEquals("*/*", files.getType());
        assertArrayEquals(new String[] {"application/pdf", "image/png", "image/jpeg"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Mode 1 lets the picker return several files.
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent two = new Intent();
        two.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
        two.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        // The two URIs in the result's ClipData arrive at the page as two picks.
        shadowOf(shell).receiveResult(files, Activity.RESULT_OK, two);
        assertEquals(2, picked[0].length);
        // A photo input asks for the camera once; refused, it picks among files, and is not asked again.
        chrome.onShowFileChooser(shell.webView, uris -> picked[0] = uris, chooser(0, true, "image/*"));
        answer(shell, NO);
        // With the camera refused, the capture input opens the file picker for its own type.
        assertEquals("image/*", started(shell).getType());
        chrome.onShowFileChooser(shell.webView, uris -> picked[0] = uris, chooser(0, true, ".unknown"));
        assertEquals("*/*", started(shell).getType());
        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(shell.webView, uris -> picked[0] = uris, chooser(0, true, "image/*"));
        Intent capture = started(shell);
        // The camera writes the photo to this content URI of the app's file provider.
        Uri photo = capture.getParcelableExtra("output", Uri.class);
        assertTrue(photo.toString().startsWith("content://chat.elias.app.files/camera/photo-"));
        // No data comes back with the result; the page still receives the URI handed to the
        // camera.
        shadowOf(shell).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, picked[0]);
    }

    /**
     * Records what the shell does with a page's media request: grant keeps the resources granted,
     * deny sets denied.
     */
    static class Asked extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Asked(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void theMicrophoneAndCameraAreGrantedOnlyToTheAppHost() throws Exception {
        Shell shell = open(launch()).get();
        answer(shell, NO); // notifications, asked at the first start
        WebChromeClient chrome = page(shell).getWebChromeClient();
        String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        // A host that only begins with the app host is refused outright, with no dialog.
        Asked other = new Asked("https://elias.chat.example.org/", both);
        chrome.onPermissionRequest(other);
        assertTrue(other.denied);
        Asked call = new Asked("https://elias.chat/", both);
        chrome.onPermissionRequest(call);
        // Only the first permission in the dialog is allowed, which the grant shows to be the
        // microphone, so only audio is passed on.
        answer(shell, YES, NO);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, call.granted);
        // With the microphone already allowed, an audio-only request is granted without a dialog.
        chrome.onPermissionRequest(call = new Asked("https://elias.chat/", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertArrayEquals(call.resources, call.granted);
    }
}
