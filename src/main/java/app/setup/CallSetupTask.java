package app.setup;

import android.content.Context;

import app.call.support.CompatCallHelper;

import com.renvovel.elias.Push;

/**
 * Start-up work for calls, on its own thread. 3 and 5: this is the old install next to the new
 * one, so it stops ringing: its booked calls and its push go. 4 and 6: the app opened signed in,
 * so the calls and push are brought up to date when due. 7: just signed in, so both are set up now.
 */
public final class CallSetupTask implements Runnable {
    public final Context context;
    public final int mode;

    public CallSetupTask(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 3:
            case 5:
                CompatCallHelper.clearCalls(context);
                Push.resetRegistration(context);
                break;
            case 4:
            case 6:
                CompatCallHelper.syncCallsIfStale(context);
                Push.registerIfDue(context);
                break;
            case 7:
                Push.registerWithServer(context);
                CompatCallHelper.syncCallsFromServer(context);
                break;
        }
    }
}
