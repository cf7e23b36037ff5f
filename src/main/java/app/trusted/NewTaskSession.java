/*
 * TrustedActivityBase whose launches start a new task. configureIntent adds FLAG_ACTIVITY_NEW_TASK
 * to the Intent held in options.second and returns the same object it was given.
 */
package app.trusted;

import android.content.Context;
import android.content.Intent;

import app.scheduling.UpdateCheckResult;

public final class NewTaskSession extends TrustedActivityBase {
    @Override // app.trusted.TrustedActivityBase
    public final UpdateCheckResult configureIntent(UpdateCheckResult options) {
        ((Intent) options.second).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return options;
    }

    public NewTaskSession(Context context, String packageName, Integer sessionId, TrustedAppBootstrap trustedAppBootstrap) {
        super(context, packageName, sessionId, trustedAppBootstrap);
    }
}
