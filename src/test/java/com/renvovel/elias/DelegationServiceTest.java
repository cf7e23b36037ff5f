/*
 * Feeds the notification delegation service notifications as the browser would hand them over, and
 * checks where each one ends up. The tag decides the route. A call tag rings through the app's
 * call notification when signed in, or as an insistent full-screen notification otherwise. A chat
 * tag is dropped when that chat is on screen, and a snd= part picks a per-sound channel. The crash
 * command must throw its reason on the main thread, and each test starts from a fresh service with
 * the shell's front-page state reset.
 */
package com.renvovel.elias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.call.support.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    DelegationService service;
    NotificationManager nm;

    @Before
    public void setUp() {
        // Shell keeps the page in front in static fields, so they are reset before each test;
        // otherwise an earlier test could hide notifications here.
        Shell.resumed = false;
        Shell.pageInFront = "";
        service = Robolectric.buildService(DelegationService.class).create().get();
        nm = service.getSystemService(NotificationManager.class);
    }

    /** What the browser hands over: the site's notification on the browser's channel. */
    Notification site(String title, String text) {
        // A notification needs an existing channel id to build on; here that channel has the
        // site's name.
        nm.createNotificationChannel(new NotificationChannel("browser", "elias.chat", NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(service, "browser").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(text).build();
    }

    @Test
    public void callTagRingsThroughTheAppWhenSignedIn() throws Exception {
        TestServer.signIn(service);
        // Signed in, a call tag is reposted as the app's own ring under the elias-call tag, with
        // the call id's hashCode as id, and nothing remains under the site's tag and id 7.
        assertTrue(service.b("https://elias.chat;call-abcdefabcdef", 7, site("Elias is calling", "Stretch"), "General"));
        Notification ring = shadowOf(nm).getNotification("elias-call", "abcdefabcdef".hashCode());
        assertEquals("Elias", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stretch", ring.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(nm).getNotification("https://elias.chat;call-abcdefabcdef", 7));
    }

    @Test
    public void callTagSignedOutRingsFullScreenAndOpensTheCallPage() {
        String tag = "https://elias.chat;call-abcdefabcdef";
        // Signed out, the notification keeps the site's tag and id but moves to the calls channel
        // and keeps ringing (FLAG_INSISTENT).
        assertTrue(service.b(tag, 7, site("Elias is calling", "Stretch"), "General"));
        Notification call = shadowOf(nm).getNotification(tag, 7);
        assertEquals("elias_calls", call.getChannelId());
        assertEquals(Notification.FLAG_INSISTENT, call.flags & Notification.FLAG_INSISTENT);
        Intent open = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), open.getComponent().getClassName());
        // The full-screen intent opens Launcher on the web app's call page with the call id; the
        // assertion message shows the actual link if it fails.
        assertTrue(open.getDataString(), open.getDataString().startsWith("https://elias.chat/app/?call=abcdefabcdef&apk="));
    }

    @Test
    public void chatTagForTheChatOnScreenIsDropped() throws Exception {
        // The shell is in front and its page tells which chat it shows.
        TestServer.signIn(service);
        Shell shell = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("chat.elias.app")).setup().get();
        TestServer.until(() -> shell.webReady);
        ((JsBridge) shadowOf(shell.webView).getJavascriptInterface("EliasAndroid")).inFront("42");
        // The method still returns true though nothing is posted; the chat on screen gets no
        // notification while chat 43 does.
        assertTrue(service.b("chat-42|snd=frog", 1, site("Ada", "Lunch?"), "General"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(service.b("chat-43|snd=frog", 1, site("Ada", "Lunch?"), "General"));
        assertEquals("elias_sound_frog", shadowOf(nm).getNotification("chat-43|snd=frog", 1).getChannelId());
    }

    @Test
    public void soundTagsGoOnTheirSoundsChannels() {
        // A known sound gets its own channel, with a _soft suffix and a "Workflow runs" name when
        // the tag has a soft part, and none gives a silent channel; an unknown sound such as bell,
        // or no sound part, falls back to the channel passed in.
        String[][] cases = { // tag, channel, its name
            {"chat-1|snd=frog", "elias_sound_frog", "Messages (Guiro)"},
            {"chat-2|soft|snd=frog", "elias_sound_frog_soft", "Workflow runs (Guiro)"},
            {"chat-3|snd=none", "elias_sound_none", "Messages (silent)"},
            {"chat-4|snd=bell", "General", "General"},
            {"chat-5", "General", "General"}};
        for (String[] c : cases) {
            assertTrue(c[0], service.b(c[0], 1, site("Ada", "Lunch?"), "General"));
            Notification note = shadowOf(nm).getNotification(c[0], 1);
            assertEquals(c[0], c[1], note.getChannelId());
            assertEquals(c[2], nm.getNotificationChannel(c[1]).getName().toString());
        }
        // The frog channel plays the app's raw frog resource, and the silent one has no sound at
        // all.
        assertTrue(nm.getNotificationChannel("elias_sound_frog").getSound().toString().endsWith("/raw/frog"));
        assertNull(nm.getNotificationChannel("elias_sound_none").getSound());
    }

    @Test
    public void crashCommandReachesCrashReasonProvider() {
        Bundle args = new Bundle();
        args.putString("crash_reason", "quality enforcement");
        // The command itself reports success; the crash comes later, when the main looper runs the
        // queued task.
        assertTrue(service.extraCommand("quality_enforcement.crash", args).getBoolean("success"));
        RuntimeException crash = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertEquals("quality enforcement", crash.getMessage());
    }
}
