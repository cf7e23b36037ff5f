/*
 * A screen for signing in to calls and checking what the phone allows for them. Signing in happens
 * in another tab, and this activity polls the server for the result. The sign-in state lives in
 * signingIn, pendingState, pendingVerifier and signInUntil. onSaveInstanceState stores those
 * fields and onCreate restores them, so a recreated activity keeps polling. pollPending and
 * settingsOpened make onResume poll once more when the user comes back from another screen.
 * refreshStatus redraws every row from the sign-in state, pushState and live permission checks.
 */
package com.renvovel.elias;

import app.scheduling.CallbackTask;

import app.trusted.ApiResponse;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import chat.elias.app.R;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.call.support.CallsActionTask;
import app.call.support.CallsClickListener;
import app.call.support.CallsMessageTask;
import app.call.support.TimedAction;

/** Signing in and reporting what the phone is allowed to do for calls.
 */
public class CallsActivity extends Activity {

    /**
     * The request code given to requestPermissions; onRequestPermissionsResult ignores it and just
     * redraws.
     */
    public static final int NOTIFICATIONS_REQUEST = 1;

    /** The push wake-up state stored under "push": "on", "none", empty while
     * unknown, or a Google Play services status.
     */
    public String pushState = "";

    /**
     * Set by onPause after settings were opened, and by a restored sign-in. onResume reads it and
     * clears it, so each setting yields one poll.
     */
    public boolean pollPending;

    /**
     * Guards the first-time setup in onResume. It is reset whenever the phone is not signed in, so
     * a later sign-in runs setup again.
     */
    public boolean setupDone;

    /**
     * Volatile because it is cleared on the main thread in onDestroy and read and cleared by
     * pollSignIn on background threads.
     */
    public volatile boolean signingIn;

    /** When set, leaving the screen makes a sign-in poll due on return.
     */
    public boolean settingsOpened;

    /**
     * Sent to the server as "state" with each poll and kept across recreation.
     */
    public String pendingState;

    /**
     * Sent to the server as "verifier" alongside pendingState.
     */
    public String pendingVerifier;

    /**
     * A wall-clock deadline in milliseconds; a restored sign-in resumes only while the current
     * time is before it.
     */
    public long signInUntil;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls);
        // Each button gets a CallsClickListener with its own index, 0 to 7, in the order of the
        // buttons below.
        findViewById(R.id.sign_in).setOnClickListener(new CallsClickListener(this, 0));
        findViewById(R.id.sign_out).setOnClickListener(new CallsClickListener(this, 1));
        findViewById(R.id.try_call).setOnClickListener(new CallsClickListener(this, 2));
        findViewById(R.id.done).setOnClickListener(new CallsClickListener(this, 3));
        findViewById(R.id.allow_notifications).setOnClickListener(new CallsClickListener(this, 4));
        findViewById(R.id.allow_full_screen).setOnClickListener(new CallsClickListener(this, 5));
        findViewById(R.id.allow_alarms).setOnClickListener(new CallsClickListener(this, 6));
        findViewById(R.id.ring_settings).setOnClickListener(new CallsClickListener(this, 7));
        CallNotifications.ensureChannel(this);
        // Read once here; later changes to the stored value reach the screen only through this
        // field.
        pushState = getSharedPreferences("push", MODE_PRIVATE).getString("state", "");
        // a sign-in under way is picked up again after the activity was recreated
        if (savedInstanceState != null && savedInstanceState.getBoolean("signingIn") && !ApiClient.isSignedIn(this)) {
            pendingState = savedInstanceState.getString("state");
            pendingVerifier = savedInstanceState.getString("verifier");
            signInUntil = savedInstanceState.getLong("until");
            // Both values and an unexpired deadline are needed. Otherwise signingIn stays false
            // and the sign-in button is offered again.
            if (pendingState != null && pendingVerifier != null
                && System.currentTimeMillis() < signInUntil) {
                signingIn = true;
                // onResume follows onCreate, so this also makes one immediate poll besides the
                // timed thread.
                pollPending = true;
                new Thread(new TimedAction(this, signInUntil, 0), "elias-sign-in").start();
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() then returns the newest intent. That includes the "signed_in" one that
        // pollSignIn sends to this single-top activity.
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (pollPending) {
            pollPending = false;
            // Only when a sign-in is still under way; otherwise the due poll is simply dropped.
            if (signingIn) new Thread(new CallsActionTask(this, 4), "elias-sign-in-last").start();
        }
        if (!ApiClient.isSignedIn(this)) {
            setupDone = false;
        } else if (!setupDone) {
            // the first time this screen sees the phone signed in
            setupDone = true;
            refreshStatus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                // The notification permission is asked for at run time only on API 33 and up;
                // older phones grant it with the install.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_REQUEST);
            }
            // Setup runs on a thread once per signed-in period, as setupDone allows.
            new Thread(new CallsActionTask(this, 1), "elias-calls-setup").start();
        }
        // Runs on every resume; on the first signed-in resume it runs a second time, after the
        // permission request.
        refreshStatus();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when false; onCreate reads the other values only when this is true.
        outState.putBoolean("signingIn", signingIn);
        outState.putString("state", pendingState);
        outState.putString("verifier", pendingVerifier);
        outState.putLong("until", signInUntil);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (settingsOpened) {
            settingsOpened = false;
            // Leaving for a settings page makes the next onResume poll the sign-in once.
            pollPending = true;
        }
    }

    @Override
    public final void onDestroy() {
        // stops the sign-in polling
        signingIn = false;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        refreshStatus();
    }

    /** Shows the sign-in state and whether the phone allows what calls need.
     */
    public final void refreshStatus() {
        boolean signedIn = ApiClient.isSignedIn(this);
        // The account object is read only in the signed-in branch, for its "email".
        JSONObject me = ApiClient.loadAccount(this);
        TextView account = (TextView) findViewById(R.id.account);
        if (signedIn) {
            String email = me.optString("email");
            account.setText(email.isEmpty() ? "Signed in on this phone"
                : "Signed in as " + email + " on this phone");
        } else {
            account.setText(signingIn ? "Signing in\u2026 (in the tab that opened)" : "Not signed in on this phone");
        }
        // while a sign-in is under way, no second one is offered
        setViewVisible(R.id.sign_in, !signedIn && !signingIn);
        setViewVisible(R.id.sign_out, signedIn);
        setViewVisible(R.id.try_call, signedIn);
        TextView wake = (TextView) findViewById(R.id.wake);
        setViewVisible(R.id.wake, signedIn);
        // For example, "on" shows the instant-ring line, "none" says the server does not wake
        // phones, and any other value is shown as the status text.
        if ("on".equals(pushState)) {
            wake.setText("\u2713 Rings at once, the phone asleep or not");
        } else if ("none".equals(pushState)) {
            wake.setText("Booked calls ring at their time; others when Chrome brings them (this server doesn't wake phones yet)");
        } else if (pushState.isEmpty()) {
            wake.setText("Setting up\u2026");
        } else {
            wake.setText("Booked calls ring at their time; others when Chrome brings them (Google Play services: "
                + pushState + ")");
        }
        // Each row is hidden while signed out, and its button appears only when the permission is
        // missing.
        setRowState(R.id.notifications, R.id.allow_notifications, signedIn,
            CallNotifications.canShowNotifications(this),
            "\u2713 Notifications on", "Calls can't ring: notifications are off for Elias");
        boolean fullScreenOk = true;
        // Before API 34 full-screen intents need no grant, so the row reads as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            fullScreenOk = manager != null && manager.canUseFullScreenIntent();
        }
        setRowState(R.id.full_screen, R.id.allow_full_screen, signedIn, fullScreenOk,
            "\u2713 Full screen on a locked phone", "A locked phone shows the call as a notification only");
        boolean alarmsOk = true;
        // Before API 31 exact alarms need no grant, so the row reads as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarms = getSystemService(AlarmManager.class);
            alarmsOk = alarms != null && alarms.canScheduleExactAlarms();
        }
        setRowState(R.id.alarms, R.id.allow_alarms, signedIn, alarmsOk,
            "\u2713 Booked calls ring on the minute", "Booked calls may ring some minutes late");
        setViewVisible(R.id.ring_settings, signedIn);
    }

    /** Shows a status row with the text for allowed or not, and its button only
     * when the thing is not allowed; both only when the row is relevant.
     */
    public final void setRowState(int textId, int buttonId, boolean relevant, boolean allowed,
        String okText, String offText) {
        ((TextView) findViewById(textId)).setText(allowed ? okText : offText);
        // When relevant is false, both the text and the button are hidden, whatever allowed says.
        setViewVisible(textId, relevant);
        setViewVisible(buttonId, relevant && !allowed);
    }

    public final void setViewVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Opens a settings page, or the app's details page when the phone cannot
     * open that one.
     */
    public final void startSettingsSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        }
    }

    /** Opens this app's settings page for the given action; nothing when there is none.
     */
    public final void launchSettingsAction(String action) {
        // A null action opens nothing.
        if (action == null) return;
        startSettingsSafely(new Intent(action, Uri.parse("package:" + getPackageName())));
    }

    /** The phone's notification settings of our own ring channel, or of the whole
     * app where channels did not exist yet.
     */
    public final void openChannelSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "elias_calls");
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        }
        // The package extra is added for both the channel page and the details page.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startSettingsSafely(intent);
    }

    /** Asks the server once for the result of the sign-in. Returns false when it
     * should be asked again: on errors, "pending" (202), throttling (429) and
     * server errors.
     */
    public final synchronized boolean pollSignIn() {
        // A sign-in already ended, by onDestroy or an earlier final answer, reports true so the
        // caller stops polling.
        if (!signingIn) return true;
        JSONObject data = new JSONObject();
        try {
            data.put("state", pendingState).put("verifier", pendingVerifier);
        } catch (JSONException e) {
            // Returning false lets the next poll try again.
            return false;
        }
        ApiResponse response;
        try {
            response = ApiClient.request(this, "POST", "/auth/elias/poll", data, 15000);
        } catch (IOException e) {
            return false;
        }
        // Example: 202 (not yet), 429 or 503 return false to be asked again. Any other status,
        // such as 200, 400 or 401, is final.
        if (response.status == HttpURLConnection.HTTP_ACCEPTED
            || response.status == 429 || response.status >= 500) {
            return false;
        }
        // a final answer: the sign-in is over either way
        signingIn = false;
        JSONObject body = (JSONObject) response.body;
        if (response.status == HttpURLConnection.HTTP_OK) {
            try {
                ApiClient.saveSession(this, body);
            } catch (IOException e) {
                // A session that cannot be saved is reported on the UI thread through CallbackTask
                // mode 8. True is returned so polling stops.
                runOnUiThread(new CallbackTask(this, e, 8));
                return true;
            }
            // CLEAR_TOP with SINGLE_TOP brings back this activity through onNewIntent. Its
            // onResume then sees the phone signed in and runs the first-time setup.
            startActivity(new Intent(this, CallsActivity.class).putExtra("signed_in", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        } else {
            // Uses the server's "message" when present, else a fixed refusal text, shown on the UI
            // thread.
            String message = body.optString("message", "The sign-in was refused");
            runOnUiThread(new CallsMessageTask(this, message, 1));
        }
        return true;
    }

}
