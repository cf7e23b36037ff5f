/*
 * Launch activity, extending d, that starts setup work and adjusts trusted web activity launches.
 * onCreate starts one CallSetupTask thread: argument 3 in a trusted session, otherwise argument 4
 * when signed in. startActivity may swap a trusted launch for an intent from TrustedWebHelper, or
 * add splash parameters and take a new number from Cover.splashCount. On API 29 and up the first
 * finish() is deferred to a CoverLauncher posted with a 2.5 s deadline; finishUncovered ends the
 * activity without that step.
 */
package com.renvovel.elias;

import app.trusted.d;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import chat.elias.app.R;

import e2.b_2;

import app.setup.CallSetupTask;

import launch.TrustedWebHelper;

import app.call.support.ApiClient;
import app.call.support.CoverLauncher;
import app.call.support.LaunchStateListener;

public class Launcher extends d {

    /**
     * Set only in the splash branch of startActivity; it is true on API 29 and up, and then the
     * first finish() waits.
     */
    public boolean splashSupported;
    /**
     * Holds the value this launch gave Cover.splashCount; each later qualifying launch stores one
     * more.
     */
    public int coverToken;
    public boolean coverHeld;
    public boolean stopped;

    public final Handler handler = new Handler(Looper.getMainLooper());

    // Finishes without waiting for the cover
    public static void finishUncovered(Launcher launcher) {
        // Calls super.finish() directly, skipping the override, so no CoverLauncher is posted.
        launcher.superFinish();
    }

    @Override
    public final b_2 a() {
        return new LaunchStateListener(this);
    }

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);

        // Work done at start, each on its own thread
        if (TrustedWebHelper.isTrustedSession(this)) {
            // The application context keeps the thread from holding this activity.
            Context app = getApplicationContext();
            new Thread(
                new CallSetupTask(app, 3),
                "elias-old-app"
            ).start();
        } else if (ApiClient.isSignedIn(this)) {
            Context app = getApplicationContext();
            new Thread(
                new CallSetupTask(app, 4),
                "elias-calls-open"
            ).start();
        }
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        boolean trusted = intent.getBooleanExtra(
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false);

        // A trusted launch may be replaced by another intent
        if (trusted && TrustedWebHelper.isTrustedSession(this)) {
            Intent carried =
                TrustedWebHelper.trustedIntent(this, intent.getData());

            if (carried != null) {
                super.startActivity(carried, null);
                finish();
                return;
            }
        }

        String targetPackage = intent.getPackage();

        // Only for a trusted package, from the root of the task
        if (trusted && targetPackage != null && isTaskRoot()
            && TrustedWebHelper.isTrustedPackage(this, targetPackage)) {
            if (!intent.hasExtra("androidx.browser.trusted.EXTRA_SPLASH_SCREEN_PARAMS")) {
                // Splash screen parameters, unless some were given
                Bundle splash = new Bundle();
                splash.putString(
                    "androidx.browser.trusted.KEY_SPLASH_SCREEN_VERSION",
                    "androidx.browser.trusted.category.TrustedWebActivitySplashScreensV1"
                );
                splash.putInt(
                    "androidx.browser.trusted.trusted.KEY_SPLASH_SCREEN_BACKGROUND_COLOR",
                    getColor(R.color.bar)
                );

                // A 0 ms fade-out removes the splash screen without animation.
                splash.putInt(
                    "androidx.browser.trusted.KEY_SPLASH_SCREEN_FADE_OUT_DURATION",
                    0
                );
                intent.putExtra(
                    "androidx.browser.trusted.EXTRA_SPLASH_SCREEN_PARAMS",
                    splash
                );
            }

            splashSupported =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

            // Each such launch takes a new cover number
            Cover.repeatSplash = false;
            Cover.splashCount++;
            coverToken = Cover.splashCount;
        }
        super.startActivity(intent, options);

        // overridePendingTransition applies to the start just requested, so it must follow
        // super.startActivity.
        if (trusted) {
            // No transition animation
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public final void finish() {
        // The first finish is handed to CoverLauncher, with a deadline
        // 2.5 s away
        if (splashSupported && !coverHeld) {
            // Set before posting, so any finish() while the cover is pending goes straight to
            // super.finish().
            coverHeld = true;

            // uptimeMillis is the clock Handler works with; for example, an uptime of 100,000
            // gives a deadline of 102,500.
            long deadline = SystemClock.uptimeMillis() + 2500;
            handler.post(
                new CoverLauncher(this, deadline)
            );
            return;
        }
        super.finish();
    }

    @Override
    public final void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public final void onStop() {
        stopped = true;
        super.onStop();
    }

    /**
     * Lets the static finishUncovered reach super.finish(), which only code inside this class can
     * call.
     */
    private void superFinish() {
        super.finish();
    }

}
