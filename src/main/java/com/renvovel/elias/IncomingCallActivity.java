/*
 * Full-screen incoming call screen that shows over the lock screen, fills itself from the start
 * intent and wires the decline and answer buttons. Each later intent replaces the shown call, and
 * the ANSWER_CALL action answers straight away. answer() calls CallNotifications.endCall. It then
 * either starts pickup on a background thread when signed in, or opens the web app, first asking
 * for keyguard dismissal when locked on API 26 and up. While resumed, a main-thread handler runs
 * ringTask after 3 s and pickupTask after 45 s; onDestroy drops all pending callbacks.
 */
package com.renvovel.elias;

import app.scheduling.CallbackTask;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.b_2;

import chat.elias.app.R;

import java.lang.ref.WeakReference;

import app.call.support.ApiClient;
import app.call.support.CallNotifications;
import app.call.support.CallPickupTask;
import app.call.support.IncomingCallClickListener;
import app.call.support.KeyguardDismissHandler;
import app.call.support.UpdateManager;
import app.call.support.WindowFlags;

import app.calls.CallInfo;

public class IncomingCallActivity extends Activity {

    // The screen showing a call right now, if any
    public static WeakReference activeInstance = new WeakReference(null);

    public CallInfo call;
    /**
     * Stays true for the rest of this screen's life, so repeated taps or answer intents do
     * nothing.
     */
    public boolean answering;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final b_2 ringTask = new b_2(10, this);
    /**
     * Kept as fields so removeCallbacks finds the same instances that were posted.
     */
    public final CallPickupTask pickupTask = new CallPickupTask(this, 0);

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        // O_MR1 is API 27; earlier versions fall back to the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 26 has no setter for these flags
            WindowFlags.showIncomingWhenLocked(this);
            WindowFlags.turnIncomingScreenOn(this);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        setContentView(R.layout.incoming_call);

        findViewById(R.id.decline).setOnClickListener(
            new IncomingCallClickListener(this, 0));
        findViewById(R.id.answer).setOnClickListener(
            new IncomingCallClickListener(this, 1));

        handleIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then return this intent instead of the one that started the
        // screen.
        setIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent start) {
        String id = start.getStringExtra("id");

        // Anything but a valid call id closes the screen
        if (id == null ||
            !CallNotifications.CALL_ID_PATTERN.matcher(id).matches()) {
            finish();
            return;
        }

        call = new CallInfo(
            id,
            start.getStringExtra("name"),
            start.getStringExtra("say"),
            start.getStringExtra("face")
        );
        // Reached only after the id matches, so an invalid intent leaves activeInstance as it was.
        activeInstance = new WeakReference(this);

        ((TextView) findViewById(R.id.name)).setText((String) call.name);
        TextView say = (TextView) findViewById(R.id.say);
        say.setText((String) call.say);
        // GONE also removes the line's space from the layout.
        say.setVisibility(((String) call.say).isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.status)).setText("Elias call");

        // The caller's picture is loaded in the background
        new Thread(
            new CallbackTask(this, call, 10),
            "elias-call-face"
        ).start();

        // Checked last so the screen is filled in before answering changes the status.
        if ("com.renvovel.elias.action.ANSWER_CALL".equals(start.getAction())) {
            answer();
        }
    }

    public final void answer() {
        if (call == null || answering) {
            return;
        }
        answering = true;

        // Runs before either branch, so it happens even if the keyguard is never dismissed.
        CallNotifications.endCall(this, (String) call.id, true);

        // Signed in, the call is picked up right here
        if (ApiClient.isSignedIn(this)) {
            ((TextView) findViewById(R.id.status)).setText("Connecting…");
            launchPickup();
            return;
        }

        // Otherwise the web app answers, once the keyguard is down
        KeyguardManager keyguard =
            getSystemService(KeyguardManager.class);

        // requestDismissKeyguard exists from API 26; below that, when unlocked, or without a
        // KeyguardManager, pickup starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && keyguard != null
            && keyguard.isKeyguardLocked()) {
            ((TextView) findViewById(R.id.status))
                .setText("Unlock to answer");
            keyguard.requestDismissKeyguard(
                this,
                new KeyguardDismissHandler(this)
            );
        } else {
            launchPickup();
        }
    }

    // Not signed in, the web app is opened to answer the call;
    // signed in, it is picked up on a background thread
    public final void launchPickup() {
        if (!ApiClient.isSignedIn(this)) {
            // The version name and package are URL-encoded; call.id goes in as is, having matched
            // CALL_ID_PATTERN in handleIntent.
            Uri launch = Uri.parse(
                "https://"
                    + getString(R.string.hostName)
                    + "/app/?call=" + call.id + "&answer=1"
                    + "&apk=" + Uri.encode(UpdateManager.getVersionName(this))
                    + "&pkg=" + Uri.encode(getPackageName())
            );

            // setClassName aims the view intent at this app's LauncherActivity rather than letting
            // the system choose a browser.
            startActivity(
                new Intent(Intent.ACTION_VIEW, launch)
                    .setClassName(
                        this,
                        "com.google.androidbrowserhelper.trusted.LauncherActivity"
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
            finish();
            return;
        }

        new Thread(
            new CallPickupTask(this, 1),
            "elias-call-pickup"
        ).start();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing before posting keeps a single pending copy of each task when onResume repeats.
        handler.removeCallbacks(ringTask);
        handler.postDelayed(ringTask, 3000);
        // pickupTask is not removed in onPause, so its timer keeps running while paused and
        // restarts from 45 s on each resume.
        handler.removeCallbacks(pickupTask);
        handler.postDelayed(pickupTask, 45000);
    }

    @Override
    public final void onPause() {
        handler.removeCallbacks(ringTask);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (activeInstance.get() == this) {
            activeInstance = new WeakReference(null);
        }
        super.onDestroy();
    }
}
