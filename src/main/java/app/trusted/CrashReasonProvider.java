/*
 * Answers extra commands. When the bundle carries a crash_reason and the command is
 * quality_enforcement.crash, it replies success and posts a crash with that reason to the main
 * thread, after the reply returns.
 */
package app.trusted;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.service.ExtraCommandService;

public class CrashReasonProvider extends ExtraCommandService {
    @Override // app.service.ExtraCommandService
    public final Bundle handleExtraCommand(Bundle bundle, String command) {
        String stringFromBundle;
        if (bundle != null) {
            stringFromBundle = bundle.getString("crash_reason");
        } else {
            stringFromBundle = null;
        }
        // Without a reason the shared empty Bundle is returned whatever the command. An unknown
        // command with a reason gets a new, empty bundle.
        if (stringFromBundle == null) {
            return Bundle.EMPTY;
        }
        Bundle reply = new Bundle();
        if (command.equals("quality_enforcement.crash")) {
            reply.putBoolean("success", true);
            new Handler(Looper.getMainLooper()).post(new ActivityFinisher(0, stringFromBundle));
        }
        return reply;
    }
}
