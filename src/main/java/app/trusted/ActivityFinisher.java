/*
 * Runnable with two behaviours chosen by kind. Kind 0 throws a RuntimeException carrying the text.
 * Any other kind finishes the current incoming-call screen when that screen's call id equals the
 * text.
 */
package app.trusted;

import app.calls.CallInfo;

import com.renvovel.elias.IncomingCallActivity;

public final class ActivityFinisher implements Runnable {
    public final int kind;
    public final String text;

    public ActivityFinisher(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Crashes on purpose, with the given reason as the message.
                throw new RuntimeException(this.text);
            default:
                IncomingCallActivity incomingCallActivity = (IncomingCallActivity) IncomingCallActivity.activeInstance.get();
                if (incomingCallActivity != null) {
                    CallInfo callInfo = incomingCallActivity.call;
                    // All three checks must pass: the call id matches, answering has not begun,
                    // and finish() was not already called. Otherwise nothing happens, so a stale
                    // id leaves a newer call's screen open.
                    if (callInfo != null && ((String) callInfo.id).equals(this.text) && !incomingCallActivity.answering && !incomingCallActivity.isFinishing()) {
                        incomingCallActivity.finish();
                    }
                }
                return;
        }
    }
}
