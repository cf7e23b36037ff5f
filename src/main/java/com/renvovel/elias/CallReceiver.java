/*
 * Routes call broadcasts by their action, always taking the call id from the host of the intent's
 * data URI. A decline ends the call notification at once and hands the server request to a
 * CallReceiverTask thread. A ring timeout ends the ring only when its token still matches the
 * stored one. A booked-call alarm and the boot or update broadcasts also start worker threads.
 * goAsync() keeps each broadcast alive after onReceive returns, and its PendingResult is passed to
 * the task.
 */
package com.renvovel.elias;

import app.scheduling.CallbackTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

import app.call.support.ApiClient;
import app.call.support.CallReceiverTask;
import app.call.support.CallNotifications;

/** Receives the call notification's decline and ring-timeout actions, the alarms
 * of booked calls, and the boot and app-update broadcasts.
 */
public class CallReceiver extends BroadcastReceiver {

    /** Declines the call on the server when the id is well-formed and this phone
     * is signed in; network errors are ignored.
     */
    public static void declineCall(Context context, String callId) {
        // Only ids matching the call-id pattern reach the request path. Unsigned phones send
        // nothing, and the request waits at most 8000 ms.
        if (callId != null && CallNotifications.CALL_ID_PATTERN.matcher(callId).matches()
            && ApiClient.isSignedIn(context)) {
            try {
                ApiClient.request(context, "POST", "/v1/elias/calls/" + callId + "/decline", null, 8000);
            } catch (IOException e) {
                // nothing more to do when the decline does not get through
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        // A null data URI gives a null id, which declineCall and the timeout branch both turn
        // away.
        String callId = data == null ? null : data.getHost();
        if ("com.renvovel.elias.action.DECLINE_CALL".equals(action)) {
            // The local ring stops before any network work, so a slow server does not delay it.
            CallNotifications.endCall(context, callId, true);
            // the decline goes over the network: off the main thread
            final PendingResult decline = goAsync();
            new Thread(new CallReceiverTask(context, callId, decline, 0), "elias-call-decline").start();
        } else if ("com.renvovel.elias.action.CALL_TIMEOUT".equals(action)) {
            // A missing "at" extra reads as 0.
            long token = intent.getLongExtra("at", 0);
            // the check and the ending of the ring count as one step
            synchronized (CallNotifications.class) {
                // The ring ends only when the stored "ringing_<id>" value equals this timeout's
                // token. A timeout carrying a different token leaves the ring alone. When both
                // values are absent, both read as 0 and the ring is ended.
                if (callId != null && context.getSharedPreferences("ringer", Context.MODE_PRIVATE)
                    .getLong("ringing_" + callId, 0) == token) {
                    CallNotifications.endCall(context, callId, false);
                }
            }
        } else if ("com.renvovel.elias.action.CALL_ALARM".equals(action)) {
            // a booked call's time has come: handled off the main thread
            final PendingResult ring = goAsync();
            // The same task class as the decline, given mode 1 instead of 0.
            new Thread(new CallReceiverTask(context, callId, ring, 1), "elias-call-alarm").start();
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // after a reboot or an app update
            final PendingResult sync = goAsync();
            new Thread(new CallbackTask(context, sync, 6), "elias-calls-boot").start();
        }
    }

}
