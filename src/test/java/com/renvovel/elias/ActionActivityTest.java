/*
 * Robolectric checks of ActionActivity for elias-link alarm and timer links. The activity finishes
 * at once and hands valid values to the clock app through AlarmClock intents. It starts nothing
 * for numbers that are out of range or malformed. It shows a toast when no clock app can take the
 * intent. open resolves the view link the way the manifest routes it, builds that activity with
 * the routed intent, and asserts it is already finishing.
 */
package com.renvovel.elias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {

    static Activity open(Class<? extends Activity> type, String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The component comes from resolveActivity, so a link that no activity handles fails here
        // with a null.
        Intent routed = new Intent(view).setComponent(
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        Activity activity = Robolectric.buildActivity(type, routed).create().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void alarmLinkAsksTheClockApp() {
        Intent alarm = shadowOf(open(ActionActivity.class, "elias-link://alarm?h=7&m=05&label=Tea")).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(5, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Tea", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void timerLabelCleanedAndCappedNumbersCheckedToastWithoutClock() {
        // "%0A" decodes to a newline, which the expected label shows as a space. Decoded, the
        // label is 103 characters: "a", newline, "b" and 100 c's. It is cut to 80, which is "a b"
        // plus 77 c's.
        String label = "a%0Ab" + "c".repeat(100);
        Intent timer = shadowOf(open(ActionActivity.class, "elias-link://timer?s=90&label=" + label)).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(90, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, -1));
        assertEquals("a b" + "c".repeat(77), timer.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // A timer link with no label starts a timer with no message extra.
        assertFalse(shadowOf(open(ActionActivity.class, "elias-link://timer?s=1")).getNextStartedActivity().hasExtra(AlarmClock.EXTRA_MESSAGE));

        // Rejected inputs: hour 24, minute 60, a missing minute, a hour that isn't a number, zero
        // seconds, 86401 seconds (one past a day), and negative seconds.
        for (String bad : new String[] {"alarm?h=24&m=0", "alarm?h=7&m=60", "alarm?h=7", "alarm?h=x&m=1",
                "timer?s=0", "timer?s=86401", "timer?s=-5"}) {
            assertNull(bad, shadowOf(open(ActionActivity.class, "elias-link://" + bad)).getNextStartedActivity());
        }
        // With activity checking on, Robolectric throws when a started intent resolves to no
        // activity, which stands in for a phone with no clock app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open(ActionActivity.class, "elias-link://alarm?h=23&m=59");
        assertEquals("This phone has no clock app that sets them", ShadowToast.getTextOfLatestToast());
    }
}
