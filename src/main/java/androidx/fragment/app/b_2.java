package androidx.fragment.app;

import android.webkit.WebView;

import app.scheduling.CallbackTask;

import com.renvovel.elias.IncomingCallActivity;
import com.renvovel.elias.Shell;

/**
 * Kind 10 is the incoming call screen's ring task: unless it is answering or closing, asks the
 * server on a thread whether the call still rings (CallbackTask 12, then IncomingCallRunnable).
 * Kind 11 is the Shell's delayed stop: pauses the WebView's timers, which onStart resumes.
 */
public final class b_2 implements Runnable {
    public final int a;
    public final Object b;

    public b_2(int kind, Object b) {
        this.a = kind;
        this.b = b;
    }

    @Override
    public final void run() {
        if (a == 10) {
            IncomingCallActivity activity = (IncomingCallActivity) b;
            if (activity.answering || activity.isFinishing()) return;
            new Thread(new CallbackTask(this, activity.call, 12), "elias-call-check").start();
        } else {
            WebView page = ((Shell) b).webView;
            if (page != null) page.pauseTimers();
        }
    }
}
