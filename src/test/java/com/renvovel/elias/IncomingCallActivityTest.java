/*
 * Drives the incoming-call screen from the notification that rings a call, and checks answering,
 * declining and the two ways the screen closes by itself. Calls are created on the shared
 * TestServer and rung with CallNotifications. The screen is then built from the intent that the
 * notification's full-screen or answer PendingIntent holds. Signed in, answering picks up through
 * the API and opens the picked-call screen; signed out, the web app answers once the phone is
 * unlocked. The last test checks which face image paths may be loaded.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.calls.CallInfo;

import chat.elias.app.R;

import elias.server.EliasServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    Notification ring(String id) {
        // Rings are posted under the elias-call tag with the call id's hashCode as id; null means
        // nothing rings for that call.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("elias-call", id.hashCode());
    }

    /** Rings the call and opens the screen its notification starts (full screen, or its answer action). */
    IncomingCallActivity open(String id, String say, boolean answer) {
        CallNotifications.showIncomingCall(app, new CallInfo(id, "Elias", say, "/app/faces/png/elias.png"));
        // The answer action lives in the notification's extras, and the full-screen intent is what
        // the system starts to show the call.
        PendingIntent start = answer ? ring(id).extras.getParcelable(Notification.EXTRA_ANSWER_INTENT) : ring(id).fullScreenIntent;
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(start).getSavedIntent()).setup().get();
    }

    IncomingCallActivity ringing() throws Exception {
        TestServer.signIn(app);
        // Signs in and rings a fresh server call with an empty text, so later requests use a call
        // id the server knows.
        return open(TestServer.get().addCall(0, ""), "", false);
    }

    static String text(IncomingCallActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void answeringSignedInPicksUpAndOpensThePickedCallWithItsGreeting() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        String id = server.addCall(0, "Pick up the kids");
        IncomingCallActivity a = open(id, "About the kids", false);
        assertEquals("Elias", text(a, R.id.name));
        assertEquals("About the kids", text(a, R.id.say));
        // The face image loads in the background, so the test waits for it.
        TestServer.until(() -> ((ImageView) a.findViewById(R.id.face)).getDrawable() != null);
        a.findViewById(R.id.answer).performClick();
        // "Connecting…" shows at once, and the ring stops before the pick-up request has finished.
        assertEquals("Connecting\u2026", text(a, R.id.status));
        assertNull(ring(id));
        TestServer.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent picked = shadowOf(app).getNextStartedActivity();
        assertEquals(PickedCallActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(id, picked.getStringExtra("id"));
        // The greeting passed on is the server's text for the call, not the say text the
        // notification rang with.
        assertEquals("Pick up the kids", picked.getStringExtra("hello"));
        assertEquals("answered", server.callState(id));
        assertTrue(a.isFinishing());
    }

    @Test
    public void notSignedInTheWebAppAnswersOnceThePhoneIsUnlocked() {
        String id = "abcdefabcdef";
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        // Signed out with the phone locked, the answer action shows "Unlock to answer" and starts
        // nothing yet; an empty say text hides its row.
        IncomingCallActivity a = open(id, "", true);
        assertEquals(View.GONE, a.findViewById(R.id.say).getVisibility());
        assertEquals("Unlock to answer", text(a, R.id.status));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unlocking makes the screen hand the call to the web app through the browser helper's
        // launcher, with call and answer=1 in the link, and then finish.
        shadowOf(keyguard).setKeyguardLocked(false);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.androidbrowserhelper.trusted.LauncherActivity", web.getComponent().getClassName());
        assertEquals("/app/", web.getData().getPath());
        assertEquals(id, web.getData().getQueryParameter("call"));
        assertEquals("1", web.getData().getQueryParameter("answer"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void declineEndsTheCallHereAndAtTheServer() throws Exception {
        IncomingCallActivity a = ringing();
        String id = (String) a.call.id;
        a.findViewById(R.id.decline).performClick();
        assertTrue(a.isFinishing());
        assertNull(ring(id));
        EliasServer server = TestServer.get();
        // The decline request runs in the background, so the test waits for the server state.
        TestServer.until(() -> "declined".equals(server.callState(id)));
    }

    @Test
    public void theRingCheckEvery3sClosesTheScreenOnceTheCallEnded() throws Exception {
        IncomingCallActivity a = ringing();
        // Picks up the call directly through the API, as another device would.
        ApiClient.request(app, "POST", "/v1/elias/calls/" + a.call.id + "/pick-up", null, 5000); // answered elsewhere
        // Three seconds of main-looper time let the ring check run once and see that the call is
        // no longer ringing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestServer.until(a::isFinishing);
    }

    @Test
    public void unansweredFor45sTheScreenCloses() throws Exception {
        IncomingCallActivity a = ringing();
        // Idling 44 s and then 1 s pins the timeout to exactly 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void facesComeOnlyFromTheTwoAllowedPaths() throws Exception {
        // Called only so the test server exists before any face is fetched.
        TestServer.get();
        assertNotNull(CallNotifications.loadFaceBitmap(app, "/app/faces/png/elias.png"));
        assertNotNull(CallNotifications.loadFaceBitmap(app, "/api/persona-faces/12/0123456789abcdef.png"));
        // Each rejected path breaks one rule of the allowed shapes: persona number 0, a
        // 17-character name, a .gif and a 33-character name; the server has them, so a null result
        // comes from the app's own check.
        for (String path : new String[] {"/api/persona-faces/0/0123456789abcdef.png", "/api/persona-faces/1/0123456789abcdef0.png",
                "/api/persona-faces/1/0123456789abcdef.gif", "/app/faces/png/" + "a".repeat(33) + ".png"}) // the server has these
            assertNull(path, CallNotifications.loadFaceBitmap(app, path));
    }
}
