// Stand-in for Firebase Messaging's notification delegation setup (API 29+), only what this app calls. No
// package outside the app posts notifications for it, so enabled or not there is nothing to hand over: it
// records that the setup is done, then completes the callback.
package app.core;

import android.content.Context;

import app.service.ExtraCommandService;
import app.tasks.DelegationCallback;

public final class DelegationTask implements Runnable {
    public final Context context;
    public final DelegationCallback callback;

    public DelegationTask(Context context, boolean enabled, DelegationCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            ExtraCommandService.getPreferences(context).edit().putBoolean("proxy_notification_initialized", true).apply();
        } finally {
            callback.complete(null);
        }
    }
}
