/*
 * Robolectric checks of CallReceiver and CallNotifications against the test server. They cover
 * re-arming booked calls at boot, what an alarm rings, how often a call may ring, declining, and
 * timeouts. send delivers a broadcast with the call id as the host of an elias-call URI and an
 * "at" extra. It then idles the main looper so the receiver's main-thread work has run. The tests
 * wait on the "synced" key in the "calls" preferences as the sign that a sync has finished.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.call.support.CallNotifications;
import app.call.support.CompatCallHelper;
import app.calls.CallInfo;

import elias.server.EliasServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    Notification ring(String id) {
        return shadowOf(nm).getNotification("elias-call", id.hashCode());
    }

    /** Rings the call afresh; whether it was posted. */
    boolean rings(String id) {
        // Clears every notice first, so the result speaks only for this one post.
        nm.cancelAll();
        CallNotifications.showIncomingCall(app, new CallInfo(id, "Elias", "", ""));
        return ring(id) != null;
    }

    void send(String action, String id, long at) {
        app.sendBroadcast(new Intent(action, Uri.parse("elias-call://" + id)).setClass(app, CallReceiver.class).putExtra("at", at));
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean synced() {
        return app.getSharedPreferences("calls", 0).contains("synced");
    }

    ShadowAlarmManager.ScheduledAlarm alarmOf(String id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getData().getHost())) return alarm;
        return null;
    }

    static JSONObject call(String id, long at) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("name", "Elias").put("say", "Time for the kids");
    }

    @Test
    public void bootRearmsTheBookedCallsThenSyncsAndTheAlarmRingsIt() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        String id = server.addCall(0.5, "Time for the kids");
        // Stores a call due in 30 seconds, so boot can arm it from the phone's list alone.
        CompatCallHelper.saveCalls(app, new JSONArray().put(call(id, System.currentTimeMillis() + 30_000)));
        synchronized (server) { // re-armed from what the phone keeps, before the server answers
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            TestServer.until(() -> alarmOf(id) != null);
        }
        TestServer.until(this::synced);
        // Fires the armed PendingIntent directly instead of waiting for its time.
        alarmOf(id).operation.send();
        TestServer.until(() -> ring(id) != null);
        assertEquals("Time for the kids", ring(id).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Elias", ring(id).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anAlarmShowsTheStoredCallOnlyWithin15MinutesUnlessTheServerSays() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        long now = System.currentTimeMillis();
        // One call is 14 minutes past and the other 16, on either side of the 15-minute window.
        CompatCallHelper.saveCalls(app, new JSONArray().put(call("recent000001", now - 14 * 60_000)).put(call("stale0000001", now - 16 * 60_000)));
        synchronized (server) { // the server answers nothing meanwhile
            send("com.renvovel.elias.action.CALL_ALARM", "stale0000001", 0);
            send("com.renvovel.elias.action.CALL_ALARM", "recent000001", 0);
            // While the server is held, only the recent call rings; the stored time alone decides.
            TestServer.until(() -> ring("recent000001") != null);
        }
        TestServer.until(this::synced); // the stale one's sync
        // Once the server has answered, the stale call still does not ring.
        assertNull(ring("stale0000001"));
        String later = server.addCall(20, ""); // the server says it is not due now
        // Stored as due now, although the server has it 20 later.
        CompatCallHelper.saveCalls(app, new JSONArray().put(call(later, now)));
        // Removes the marker, so the wait below sees this alarm's sync and not an earlier one.
        app.getSharedPreferences("calls", 0).edit().remove("synced").commit();
        send("com.renvovel.elias.action.CALL_ALARM", later, 0);
        TestServer.until(this::synced);
        // The server's answer wins over the stored due time, so nothing rings.
        assertNull(ring(later));
    }

    @Test
    public void aCallRingsOnceNotWithin45sNorWithin60sAfterItEnded() {
        // The server has no record of this id, and the test needs no sign-in.
        String id = "abcdefabcdef";
        assertTrue(rings(id));
        // A second post within 45 seconds of the first is refused.
        assertFalse(rings(id));
        // Moves the ring's start back 46 seconds, just past the 45-second window, so the next post
        // rings.
        app.getSharedPreferences("ringer", 0).edit().putLong("ringing_" + id, System.currentTimeMillis() - 46_000).commit();
        assertTrue(rings(id));
        // Ending the call records done_ for it, which blocks ringing for 60 seconds.
        CallNotifications.endCall(app, id, true);
        assertFalse(rings(id));
        // Moves the end back 61 seconds, past the 60-second window, so it may ring again.
        app.getSharedPreferences("ringer", 0).edit().putLong("done_" + id, System.currentTimeMillis() - 61_000).commit();
        assertTrue(rings(id));
    }

    @Test
    public void declineEndsTheRingAtOnceAndTellsTheServer() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        String id = server.addCall(0, "");
        assertTrue(rings(id));
        send("com.renvovel.elias.action.DECLINE_CALL", id, 0);
        // The ring is already gone once the looper is idle; only the server's "declined" state is
        // waited on.
        assertNull(ring(id));
        TestServer.until(() -> "declined".equals(server.callState(id)));
    }

    @Test
    public void aTimeoutEndsTheRingOnlyWithItsToken() {
        String id = "abcdefabcdef";
        assertTrue(rings(id));
        // The ring stores its start time under ringing_ plus the id; a timeout must carry that
        // same value as "at".
        long token = app.getSharedPreferences("ringer", 0).getLong("ringing_" + id, 0);
        // A value one lower stands for an earlier ring's timeout and leaves this ring in place.
        send("com.renvovel.elias.action.CALL_TIMEOUT", id, token - 1);
        assertNotNull(ring(id));
        send("com.renvovel.elias.action.CALL_TIMEOUT", id, token);
        assertNull(ring(id));
        assertTrue(rings(id)); // a call that timed out may ring again
    }
}
