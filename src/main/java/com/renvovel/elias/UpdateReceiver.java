package com.renvovel.elias;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import app.call.support.UpdateManager;

/**
 * Housekeeping after the app's own update, and the installer's results for an update.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        // Housekeeping after one's own update
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            UpdateManager.clearUpdateCache(ctx);
            // The update is in: the pending update job goes too.
            JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
            // Same job id that UpdateJob reschedules on a stop.
            if (scheduler != null) scheduler.cancel(1003);
        // The installer's result for an update
        } else if ("com.renvovel.elias.action.UPDATE_INSTALLED".equals(action)) {
            String ver = intent.getStringExtra("version");
            // -1 when the extra is missing; abandoning that fails and is ignored below.
            int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
            // A missing status counts as a failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i("EliasUpdates", "install of " + ver
                + ": status " + status + (message != null ? " " + message : ""));
            // Anything but success ends the install in progress.
            if (status != PackageInstaller.STATUS_SUCCESS)
                UpdateManager.getUpdatePrefs(ctx).edit()
                    .remove("installing")
                    .apply();
            switch (status) {
                case PackageInstaller.STATUS_SUCCESS:
                    break;
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    // The user has to confirm: drop this session, remember that this version
                    // was asked for and announce the update.
                    try {
                        // The session is dropped; the announcement lets the user start the install
                        // again.
                        ctx.getPackageManager().getPackageInstaller().abandonSession(session);
                    } catch (Exception ignored) { }
                    UpdateManager.getUpdatePrefs(ctx).edit().putString("asked", ver).apply();
                    UpdateManager.notifyUpdateReady(ctx);
                    break;
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                    // Aborted: counts as an attempt, unless the user was already asked about
                    // this version.
                    if (ver == null || !ver.equals(
                        UpdateManager.getUpdatePrefs(ctx).getString("asked", "")))
                        UpdateManager.recordInstallAttempt(ctx, ver);
                    break;
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    // This version cannot be installed: remember it as refused.
                    UpdateManager.getUpdatePrefs(ctx).edit().putString("refused", ver).apply();
                    break;
                default:
                    // Any other failure counts as an attempt.
                    UpdateManager.recordInstallAttempt(ctx, ver);
                    break;
            }
        }
    }

}
