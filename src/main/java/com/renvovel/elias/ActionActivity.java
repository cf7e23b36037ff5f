/*
 * Turns an "elias-link" deep link into a request to the phone's clock app. The "alarm" host with h
 * and m query values sets an alarm, and the "timer" host with s sets a timer. An optional label
 * goes along as the message. parseInRange checks each number, and onCreate builds at most one
 * clock intent and starts it. The activity always finishes itself and never shows a screen of its
 * own.
 */
package com.renvovel.elias;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.widget.Toast;

public class ActionActivity extends Activity {

    /** Returns the number in a clock-action parameter, or -1 when it is missing,
     *  longer than six characters, not a whole number or outside `[min, max]`.
     */
    public static int parseInRange(int min, int max, String value) {
        // Anything longer than six characters is rejected before parsing; the widest range used
        // here, up to 86400, needs only five.
        if (value == null || value.isEmpty() || value.length() > 6) return -1;
        try {
            int number = Integer.parseInt(value);
            // Example: parseInRange(0, 23, "07") gives 7, while "24" or "x" gives -1. The callers
            // use minimums of 0 and 1, so -1 can only mean failure.
            return (number < min || number > max) ? -1 : number;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or a link without data skips straight to finish().
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && uri.isHierarchical() && "elias-link".equals(uri.getScheme())) {
            String label = uri.getQueryParameter("label");
            if (label == null) {
                label = "";
            } else {
                // the label is plain text: control characters become spaces, and it is capped
                label = label.replaceAll("[\\p{Cntrl}]", " ").trim();
                // A label of 100 printable characters keeps its first 80; an empty label later
                // adds no message extra.
                if (label.length() > 80) label = label.substring(0, 80);
            }
            Intent action = null;
            if ("alarm".equals(uri.getHost())) {
                // hour and minute must both be whole numbers in range
                int hour = parseInRange(0, 23, uri.getQueryParameter("h"));
                int minute = parseInRange(0, 59, uri.getQueryParameter("m"));
                // Both values must pass: "h=7&m=99" gives minute -1, and no alarm is set.
                if (hour >= 0 && minute >= 0) {
                    action = new Intent(AlarmClock.ACTION_SET_ALARM)
                        .putExtra(AlarmClock.EXTRA_HOUR, hour)
                        .putExtra(AlarmClock.EXTRA_MINUTES, minute)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
                    if (!label.isEmpty()) {
                        action.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                    }
                }
            } else if ("timer".equals(uri.getHost())) {
                // The range runs from one second to 86400 seconds, one day; "s=0" or "s=90000"
                // gives -1 and no timer.
                int seconds = parseInRange(1, 86400, uri.getQueryParameter("s"));
                if (seconds >= 0) {
                    action = new Intent(AlarmClock.ACTION_SET_TIMER)
                        .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, false);
                    if (!label.isEmpty()) {
                        action.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                    }
                }
            }
            // An unknown host or failed numbers leave action null, so nothing is started.
            if (action != null) {
                try {
                    // The clock app opens in a task of its own, which outlives this activity's
                    // finish() below.
                    startActivity(action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException | SecurityException e) {
                    Toast.makeText(getApplicationContext(), "This phone has no clock app that sets them",
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs on every path, valid link or not, so this activity never stays on screen.
        finish();
    }

}
