/*
 * Drives the calls settings screen through its deep link and checks what it shows and does across
 * sign-in, sign-out, a test call and the phone's permission rows. Helpers open the screen, sign in
 * through the shared TestServer and read a view's text or visibility. Most tests then wait with
 * TestServer.until, because the screen's network and setup work finishes off the main thread. The
 * sign-in tests follow the browser round trip: tapping the button starts the login link, the test
 * server completes it with that link's state and challenge, and the app's next started activity
 * carries the result back.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.call.support.ApiClient;
import app.call.support.CompatCallHelper;

import chat.elias.app.R;

import elias.server.EliasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallsActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's current text as a plain String; the cast fails at once if the id is not a
     * TextView.
     */
    static String text(CallsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    static boolean shown(CallsActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks that the manifest routes the calls deep link to CallsActivity, then builds the screen
     * with that intent; setup() brings it up to resumed.
     */
    ActivityController<CallsActivity> open() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("elias-link://calls"));
        assertEquals(CallsActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(CallsActivity.class, link).setup();
    }

    /** Signed in and set up (push line, booked calls): no setup thread is left running. */
    CallsActivity openSignedIn() throws Exception {
        TestServer.signIn(app);
        CallsActivity a = open().get();
        // pushState stays empty until the screen's setup work is done, so waiting on it keeps that
        // work from overlapping the test's own steps.
        TestServer.until(() -> !a.pushState.isEmpty());
        return a;
    }

    /** Taps "Sign in"; returns the link the tab opened. */
    Uri tapSignIn(CallsActivity a) {
        a.findViewById(R.id.sign_in).performClick();
        // Takes and consumes the activity the click started; its data is the login link, whose
        // query holds the state and challenge the server checks later.
        Uri login = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("/auth/elias/login", login.getPath());
        return login;
    }

    @Test
    public void signInInTheTabEvenAfterTheScreenIsRecreated() throws Exception {
        ActivityController<CallsActivity> screen = open();
        Uri login = tapSignIn(screen.get());
        assertEquals("Signing in\u2026 (in the tab that opened)", text(screen.get(), R.id.account));
        // Recreating after stop checks that the pending sign-in survives the loss of the activity
        // instance.
        screen.pause().stop().recreate(); // the tab covers the screen, and the system recreates it
        // Completes the sign-in with the link's own state and challenge, as a successful browser
        // login would.
        TestServer.get().signIn(login.getQueryParameter("state"), login.getQueryParameter("challenge"));
        TestServer.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The redirect back into the app reaches the recreated screen as a new intent, followed by
        // restart and resume.
        CallsActivity a = screen.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume().get();
        assertEquals("Signed in as " + EliasServer.EMAIL + " on this phone", text(a, R.id.account));
        TestServer.until(() -> !a.pushState.isEmpty());
        assertEquals("\u2713 Rings at once, the phone asleep or not", text(a, R.id.wake));
        assertTrue(shown(a, R.id.sign_out) && shown(a, R.id.try_call) && !shown(a, R.id.sign_in));
    }

    @Test
    public void aRefusedSignInShowsTheServersMessage() throws Exception {
        CallsActivity a = open().get();
        Uri login = tapSignIn(a);
        // A challenge that differs from the one in the link makes the server refuse the sign-in,
        // and the refusal text reaches the user as a toast.
        TestServer.get().signIn(login.getQueryParameter("state"), "not-this-challenge");
        TestServer.until(() -> "This sign-in was started by another app".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ApiClient.isSignedIn(app));
        assertTrue(shown(a, R.id.sign_in));
    }

    @Test
    public void signOutTellsTheServerAndForgetsSessionAndAlarms() throws Exception {
        EliasServer server = TestServer.get();
        // Cleared so that the logout line found below can only come from this test.
        server.log.clear();
        // A booked call means signing in schedules at least one alarm, which sign-out must then
        // remove.
        server.addCall(20, "later");
        CallsActivity a = openSignedIn();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        a.findViewById(R.id.sign_out).performClick();
        TestServer.until(() -> "Not signed in on this phone".equals(text(a, R.id.account)));
        assertTrue(server.log.contains("POST /v1/elias/logout 200"));
        assertFalse(ApiClient.isSignedIn(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Sign-out must also leave no booked calls stored on the phone.
        assertEquals(0, CompatCallHelper.loadCalls(app).length());
        assertTrue(shown(a, R.id.sign_in) && !shown(a, R.id.sign_out) && !shown(a, R.id.notifications));
    }

    @Test
    public void tryACallSaysWhenItRingsOrWhatTheServerSaid() throws Exception {
        View button = openSignedIn().findViewById(R.id.try_call);
        button.performClick();
        // The button stays disabled while the request runs and is enabled again when the answer
        // arrives, so its enabled state marks completion.
        assertFalse(button.isEnabled());
        TestServer.until(button::isEnabled);
        assertEquals("Elias calls you in 30 seconds: lock the phone to see it ring.", ShadowToast.getTextOfLatestToast());
        // Overwrites the stored account with a token the server does not know, using commit so the
        // next click already sees it; the refused request then asks the user to sign in.
        app.getSharedPreferences("account", 0).edit().putString("account", "{\"token\":\"forgotten\"}").commit();
        button.performClick();
        TestServer.until(button::isEnabled);
        assertEquals("Sign in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsShowWhatThePhoneAllowsAndTheirButtonsOpenItsSettings() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        // With notifications off and exact alarms refused, the rows show their warning texts; the
        // notification permission itself is granted, so the notification warning comes from the
        // switch being off.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        CallsActivity a = openSignedIn();
        assertEquals("Calls can't ring: notifications are off for Elias", text(a, R.id.notifications));
        assertEquals("Booked calls may ring some minutes late", text(a, R.id.alarms));
        // Whether the full-screen row shows follows what NotificationManager reports, so the test
        // compares against it instead of fixing a value.
        assertEquals(!nm.canUseFullScreenIntent(), shown(a, R.id.allow_full_screen));
        // Each row pairs a button id with the settings action its click must start; the
        // notification button and the ring settings button both lead to the channel notification
        // settings.
        for (Object[] row : new Object[][] {{R.id.allow_notifications, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS},
                {R.id.allow_full_screen, "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"},
                {R.id.allow_alarms, "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"}, {R.id.ring_settings, Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS}}) {
            a.findViewById((int) row[0]).performClick();
            assertEquals(row[1], shadowOf(app).getNextStartedActivity().getAction());
        }
        shadowOf(nm).setNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // refreshStatus reads the settings changed above again; without it the rows would still
        // show the old state.
        a.refreshStatus();
        assertEquals("\u2713 Notifications on", text(a, R.id.notifications));
        assertEquals("\u2713 Booked calls ring on the minute", text(a, R.id.alarms));
        assertFalse(shown(a, R.id.allow_notifications) || shown(a, R.id.allow_alarms));
        a.findViewById(R.id.done).performClick();
        assertTrue(a.isFinishing());
    }
}
