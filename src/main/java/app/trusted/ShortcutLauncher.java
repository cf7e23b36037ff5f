/*
 * Runs NewTaskSession.launch() on the main thread. Kind 0 may run on any thread and posts a kind-1
 * copy to the main looper; kind 1 calls launch directly.
 */
package app.trusted;

import android.os.Handler;
import android.os.Looper;

public final class ShortcutLauncher implements Runnable {
    public final int kind;
    public final NewTaskSession owner;

    public ShortcutLauncher(NewTaskSession newTaskSession, int kind) {
        this.kind = kind;
        this.owner = newTaskSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        NewTaskSession newTaskSession = this.owner;
        switch (kind) {
            case 0:
                new Handler(Looper.getMainLooper()).post(new ShortcutLauncher(newTaskSession, 1));
                return;
            default:
                newTaskSession.launch();
                return;
        }
    }
}
