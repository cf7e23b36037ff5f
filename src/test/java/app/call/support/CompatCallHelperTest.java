/*
 * Robolectric checks of how CompatCallHelper.syncCallsFromServer keeps the phone's booked calls in
 * step with the test server. They cover how many calls are stored, whether each stored call has an
 * alarm, whether an out-of-order sync is dropped, and whether rings the server no longer reports
 * are ended. The helpers read three views of state: the ids in the stored calls list, the id held
 * as the host of each scheduled alarm's saved intent, and whether a notice is posted under tag
 * "elias-call" with the id's hashCode.
 */
package app.call.support;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;

import app.calls.CallInfo;

import com.renvovel.elias.TestServer;

import elias.server.EliasServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CompatCallHelperTest {

    final Application app = RuntimeEnvironment.getApplication();

    Set<String> stored() {
        Set<String> ids = new HashSet<>();
        JSONArray calls = CompatCallHelper.loadCalls(app);
        for (int i = 0; i < calls.length(); i++) ids.add(calls.optJSONObject(i).optString("id"));
        return ids;
    }

    Set<String> armed() {
        Set<String> ids = new HashSet<>();
        // An alarm's call id is taken from the host of its intent's data URI, so this relies on
        // alarms being built that way.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            ids.add(shadowOf(alarm.operation).getSavedIntent().getData().getHost());
        return ids;
    }

    boolean ringing(String id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification("elias-call", id.hashCode()) != null;
    }

    @Test
    public void syncStoresAtMost50WithOneAlarmEachAndCancelsStaleOnes() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        List<String> mine = new ArrayList<>();
        // Adds 51 calls, one more than the 50 that a sync may keep.
        for (int i = 0; i < 51; i++) mine.add(server.addCall(30 + i, ""));
        CompatCallHelper.syncCallsFromServer(app);
        assertEquals(50, stored().size());
        // Equal sets mean every stored call has an alarm and no alarm is left for a call that
        // isn't stored.
        assertEquals(stored(), armed());
        // Declines every call on the server, so the next sync must drop all of them from storage
        // and cancel their alarms.
        for (String id : mine) ApiClient.request(app, "POST", "/v1/elias/calls/" + id + "/decline", null, 5000);
        CompatCallHelper.syncCallsFromServer(app);
        for (String id : mine) assertFalse(stored().contains(id) || armed().contains(id));
    }

    @Test
    public void anOlderSyncFinishingLastIsDropped() throws Exception {
        TestServer.signIn(app);
        String id = TestServer.get().addCall(20, "");
        // Sets the applied counter two ahead of the current request, as if a newer sync had landed
        // first. This sync then counts as older, so its result must not be stored. The counter is
        // reset right after, so the next sync applies.
        CompatCallHelper.appliedSyncRequest = CompatCallHelper.syncRequest + 2; // a later sync was applied first
        CompatCallHelper.syncCallsFromServer(app);
        CompatCallHelper.appliedSyncRequest = CompatCallHelper.syncRequest;
        assertFalse(stored().contains(id));
        CompatCallHelper.syncCallsFromServer(app);
        assertTrue(stored().contains(id) && armed().contains(id));
    }

    @Test
    public void syncEndsRingsTheServerNoLongerReports() throws Exception {
        EliasServer server = TestServer.get();
        TestServer.signIn(app);
        // The third id was never added to the server, so a sync finds no record of it.
        String declined = server.addCall(0, ""), ringing = server.addCall(0, ""), unknown = "zzzzzzzzzzzz";
        for (String id : new String[] {declined, ringing, unknown})
            CallNotifications.showIncomingCall(app, new CallInfo(id, "Elias", "", ""));
        ApiClient.request(app, "POST", "/v1/elias/calls/" + declined + "/decline", null, 5000);
        CompatCallHelper.syncCallsFromServer(app);
        assertTrue(ringing(ringing));
        // After the sync, the declined call and the unknown one stop ringing, and the call that is
        // still ringing stays.
        assertFalse(ringing(declined) || ringing(unknown));
        CallNotifications.showIncomingCall(app, new CallInfo(unknown, "Elias", "", "")); // ended as done: not again
        assertFalse(ringing(unknown));
    }
}
