/*
 * Tests push handling: registering the device's messaging token with the server from the calls
 * screen, the schedule on which registration repeats, what each data message type (ring, calls,
 * note) does to notifications, and the reset when a message arrives after sign-out. Each test
 * starts from a newly created Push service and cleared static state, inspects the shared
 * EliasServer's device record and request log, and reads the "push" preferences holding the state,
 * the notes flag and the last registration time. putBack restores the server's push configuration
 * and the Shell statics so tests stay independent.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.call.support.ApiClient;

import com.google.firebase.messaging.FirebaseMessaging;

import e2.g_2;

import elias.server.EliasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    Application app;
    EliasServer server;
    NotificationManager nm;
    SharedPreferences prefs;
    Push push;

    @Before
    public void setUp() throws Exception {
        // A new process: no Firebase app, no token store, no shell on screen.
        for (Object o : g_2.c()) ((g_2) o).b();
        FirebaseMessaging.k = null;
        // Shell.resumed and pageInFront are static and decide whether a note for the page in front
        // is shown, so each test starts with no shell in front.
        Shell.resumed = false;
        Shell.pageInFront = "";
        app = RuntimeEnvironment.getApplication();
        server = TestServer.get();
        // Clearing the device record lets tests see that registration wrote a new one.
        server.device = null;
        nm = app.getSystemService(NotificationManager.class);
        prefs = app.getSharedPreferences("push", 0);
        // The service is built and created directly so its message and token callbacks can be
        // called by hand.
        push = Robolectric.buildService(Push.class).create().get();
    }

    @After
    public void putBack() {
        // Some tests turn the server's push configuration off; it is turned back on here.
        server.setPushConfig(true);
        Shell.resumed = false;
        Shell.pageInFront = "";
    }

    /** Delivers a data message as Firebase does. */
    void deliver(String... data) {
        Bundle extras = new Bundle();
        // A message id and sender are set as on a real delivery; the caller's data pairs follow.
        extras.putString("google.message_id", "0:1");
        extras.putString("from", "570000000000");
        // Arguments alternate key and value; an odd count throws on the last key, which has no
        // value.
        for (int i = 0; i < data.length; i += 2) extras.putString(data[i], data[i + 1]);
        push.onMessageReceived(new z2.v(extras));
    }

    int asked(String request) {
        int n = 0;
        // Iterates under the log's lock so requests the server records meanwhile cannot break the
        // loop.
        synchronized (server.log) {
            for (String line : server.log) if (line.startsWith(request)) n++;
        }
        return n;
    }

    @Test
    public void callsScreenRegistersPushAndANewTokenIsSent() throws Exception {
        TestServer.signIn(app);
        CallsActivity calls = Robolectric.buildActivity(CallsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("elias-link://calls"))).setup().get();
        // Opening the calls screen starts registration in the background; the test waits until the
        // screen reports "on".
        TestServer.until(() -> "on".equals(calls.pushState));
        String token = FirebaseMessaging.getInstance(g_2.d()).f();
        // The server must hold the same token the test reads back, with notes enabled.
        assertEquals(token, server.device.getString("token"));
        assertTrue(server.device.getBoolean("notes"));
        assertEquals("on", prefs.getString("state", null));
        // A new token is sent to the server at once and replaces the stored one.
        push.onNewToken("a-new-token");
        assertEquals("a-new-token", server.device.getString("token"));
    }

    @Test
    public void registerIfDueKeepsItsIntervals() throws Exception {
        TestServer.signIn(app);
        long now = System.currentTimeMillis();
        // Traced rows: "on" with notes off registers even after 1 minute; "on" with notes on waits
        // a day, so 1380 minutes does not register and 1500 does; an error state retries after an
        // hour, so 59 minutes does not and 61 does.
        Object[][] cases = { // state, notes, minutes since, registers
            {"on", false, 1L, true}, {"on", true, 23 * 60L, false}, {"on", true, 25 * 60L, true},
            {"the server said 503", true, 59L, false}, {"the server said 503", true, 61L, true}};
        for (Object[] c : cases) {
            prefs.edit().putString("state", (String) c[0]).putBoolean("notes", (Boolean) c[1])
                    .putLong("registered", now - (Long) c[2] * 60_000).commit();
            // Counting config requests before and after tells whether this call registered,
            // whatever earlier rows logged.
            int before = asked("GET /v1/elias/push/fcm");
            Push.registerIfDue(app);
            // The message names the state and minutes so a failing row can be told apart.
            assertEquals(c[0] + " " + c[2], c[3], asked("GET /v1/elias/push/fcm") > before);
        }
    }

    @Test
    public void noneForgetsTheConfigurationAndStateIsKeptOnlyWhileSignedIn() throws Exception {
        TestServer.signIn(app);
        // A successful registration returns "on" and keeps the app configuration under "app".
        assertEquals("on", Push.registerWithServer(app));
        assertTrue(prefs.contains("app"));
        server.setPushConfig(false);
        // With no push configuration on the server, the result is "none" and the saved
        // configuration is dropped.
        assertEquals("none", Push.registerWithServer(app));
        assertFalse(prefs.contains("app"));
        assertEquals("none", prefs.getString("state", null));
        ApiClient.clearSession(app);
        // Signed out, the server's 401 comes back as text, but the stored state stays "none":
        // state is only written while signed in.
        assertEquals("the server said 401", Push.registerWithServer(app));
        assertEquals("none", prefs.getString("state", null));
    }

    @Test
    public void ringMessageRingsTheCallUnlessItIsOver() throws Exception {
        TestServer.signIn(app);
        String id = server.addCall(0, "Time to stretch");
        deliver("t", "ring", "id", id, "name", "Elias");
        // A ring is tagged "elias-call" with the hashCode of the call id as its id.
        Notification ring = shadowOf(nm).getNotification("elias-call", id.hashCode());
        assertEquals("Elias", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time to stretch", ring.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(IncomingCallActivity.class.getName(),
                shadowOf(ring.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        String over = server.addCall(0, "Too late");
        // Declining first ends the call on the server, so a ring for it must post nothing.
        ApiClient.request(app, "POST", "/v1/elias/calls/" + over + "/decline", null, 5000);
        deliver("t", "ring", "id", over, "name", "Elias");
        assertNull(shadowOf(nm).getNotification("elias-call", over.hashCode()));
    }

    @Test
    public void callsMessageEndsTheCallThatIsOverAndSyncs() throws Exception {
        TestServer.signIn(app);
        String id = server.addCall(0, "Stretch");
        String later = server.addCall(30, "Water the plants");
        deliver("t", "ring", "id", id, "name", "Elias");
        assertTrue(shadowOf(nm).getNotification("elias-call", id.hashCode()) != null);
        // "over" ends the ring though the server still lists the call as ringing, and keeps it from ringing again.
        deliver("t", "calls", "over", id);
        assertNull(shadowOf(nm).getNotification("elias-call", id.hashCode()));
        deliver("t", "ring", "id", id, "name", "Elias");
        assertNull(shadowOf(nm).getNotification("elias-call", id.hashCode()));
        assertTrue(app.getSharedPreferences("calls", 0).contains("synced"));
        // After a calls message the "calls" preferences record the sync, and the armed set holds
        // the call still to come.
        assertTrue(app.getSharedPreferences("calls", 0).getStringSet("armed", null).contains(later));
    }

    @Test
    public void noteMessagePostsAndOpensItsChat() throws Exception {
        TestServer.signIn(app);
        deliver("t", "note", "chat", "42", "title", "Ada", "body", "Lunch?");
        // Notes here all use id 922021 and are told apart by tag, "chat-" plus the chat id; a note
        // with a tag already shown replaces it.
        Notification note = shadowOf(nm).getNotification("chat-42", 922021);
        assertEquals("elias_messages", note.getChannelId());
        assertEquals("Ada", note.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals("https://elias.chat/app/?chat=42", open.getDataString());
        // Tapping opens the chat's web page through the androidbrowserhelper trusted launcher.
        assertEquals("com.google.androidbrowserhelper.trusted.LauncherActivity", open.getComponent().getClassName());
    }

    @Test
    public void noteRulesChannelsWithdrawSilenceAndLinks() throws Exception {
        TestServer.signIn(app);
        deliver("t", "note", "tag", "t1", "sound", "frog", "body", "Ribbit");
        Notification note = shadowOf(nm).getNotification("t1", 922021);
        // A sound name selects a channel "elias_sound_" plus the name; this one is titled
        // "Messages (Guiro)".
        assertEquals("elias_sound_frog", note.getChannelId());
        assertEquals("Messages (Guiro)", nm.getNotificationChannel("elias_sound_frog").getName().toString());
        // soft adds "_soft" to the channel id, and link sets the address the tap opens.
        deliver("t", "note", "tag", "t2", "sound", "frog", "soft", "1", "link", "https://example.org/x");
        note = shadowOf(nm).getNotification("t2", 922021);
        assertEquals("elias_sound_frog_soft", note.getChannelId());
        assertEquals("https://example.org/x", shadowOf(note.contentIntent).getSavedIntent().getDataString());
        // decided withdraws the note already shown under the same tag.
        deliver("t", "note", "tag", "t1", "decided", "1");
        assertNull(shadowOf(nm).getNotification("t1", 922021));
        // With the shell resumed and chat 7 in front, a note for chat 7 is not posted.
        Shell.resumed = true;
        Shell.pageInFront = "7";
        deliver("t", "note", "chat", "7", "body", "seen");
        assertNull(shadowOf(nm).getNotification("chat-7", 922021));
        // A url beginning with "/" is resolved against the app's web host.
        deliver("t", "note", "chat", "8", "url", "/app/settings");
        assertEquals("https://elias.chat/app/settings",
                shadowOf(shadowOf(nm).getNotification("chat-8", 922021).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void signedOutMessageResetsRegistrationAndShowsNothing() throws Exception {
        TestServer.signIn(app);
        assertEquals("on", Push.registerWithServer(app));
        // The instance is taken while signed in so the wait below watches the same one.
        FirebaseMessaging fm = FirebaseMessaging.getInstance(g_2.d());
        ApiClient.clearSession(app);
        // A note arriving after sign-out shows nothing and removes the state and last registration
        // time.
        deliver("t", "note", "chat", "42", "body", "hello");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(prefs.contains("state") || prefs.contains("registered"));
        // The reset finishes after deliver returns, so the test polls for it.
        TestServer.until(() -> fm.f() == null);
    }
}
