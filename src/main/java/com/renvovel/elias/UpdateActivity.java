/*
 * Shows a dialog titled with the installed version name and a checking message, then starts a
 * named background thread that runs a CoverTask given this activity. The dialog stays in a field
 * until the activity is destroyed, when it is dismissed.
 */
package com.renvovel.elias;

import app.scheduling.CoverTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.call.support.UpdateCancelListener;
import app.call.support.UpdateDismissListener;
import app.call.support.UpdateManager;

/**
 * The 'Elias version and updates' window: shows the installed version and checks the
 * server for a newer one.
 */
public class UpdateActivity extends Activity {

    /**
     * Null until onCreate builds and shows the dialog; public, so code holding this activity can
     * reach it.
     */
    public AlertDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Elias " + UpdateManager.getVersionName(this))
                .setMessage("Checking for a newer version…")
                .setNegativeButton("Close", new UpdateDismissListener(this))
                .setOnCancelListener(new UpdateCancelListener(this))
                .show();
        // Running the task off the main thread keeps the dialog responsive while it works.
        new Thread(new CoverTask(6, this), "elias-update-check").start();
    }

    @Override
    public final void onDestroy() {
        // A dialog still showing when its activity is destroyed would leak that activity's window,
        // so it is dismissed first.
        if (dialog != null) dialog.dismiss();
        super.onDestroy();
    }
}
