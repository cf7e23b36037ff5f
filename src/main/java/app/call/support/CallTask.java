/*
 * Runs one call action chosen by its code. Code 0 declines the call through the receiver, and any
 * other code asks the server to hang the call up. I/O failures of the hangup request are
 * swallowed, so the task ends quietly; other exceptions still propagate.
 */
package app.call.support;

import android.content.Context;

import com.renvovel.elias.CallReceiver;

import java.io.IOException;

public final class CallTask implements Runnable {
    public final int action;
    public final Context context;
    public final String callId;

    public CallTask(int action, Context ctx, String callId) {
        this.action = action;
        this.context = ctx;
        this.callId = callId;
    }

    @Override
    public final void run() {
        int action = this.action;
        String callId = this.callId;
        Context ctx = this.context;
        switch (action) {
            case 0:
                CallReceiver.declineCall(ctx, callId);
                return;
            default:
                try {
                    // The request has no body and an 8000 ms timeout, and callId is placed in the
                    // path exactly as given.
                    ApiClient.request(ctx, "POST", "/v1/elias/calls/" + callId + "/hangup", null, 8000);
                } catch (IOException ignored) {
                }
                return;
        }
    }
}
