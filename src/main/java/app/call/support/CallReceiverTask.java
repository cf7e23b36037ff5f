/*
 * Runs deferred work for a broadcast. Action 0 declines the call with the given id, and any other
 * action shows that call as incoming. In both branches the broadcast's PendingResult is finished
 * in a finally block, so it is released even when the work throws.
 */
package app.call.support;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.renvovel.elias.CallReceiver;

public final class CallReceiverTask implements Runnable {
    public final int action;
    public final Context context;
    public final String callId;
    public final BroadcastReceiver.PendingResult pendingResult;

    public CallReceiverTask(Context context, String callId, BroadcastReceiver.PendingResult pendingResult, int action) {
        this.action = action;
        this.context = context;
        this.callId = callId;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        int action = this.action;
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;
        String callId = this.callId;
        Context context = this.context;
        switch (action) {
            case 0:
                try {
                    CallReceiver.declineCall(context, callId);
                    return;
                } finally {
                    pendingResult.finish();
                }
            // Every code other than 0 reaches this branch, including negative ones.
            default:
                try {
                    CompatCallHelper.showCallById(context, callId);
                    return;
                } finally {
                    pendingResult.finish();
                }
        }
    }
}
