// Stand-in for three library pieces the app reaches through this one name, only the members it calls:
// a load-state listener (onStateChanged), the tasks library's await and done task, and edge to edge.
package e2;

import android.os.Build;
import android.view.View;
import android.view.Window;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import z1.o_2;

public abstract class b_2 {
    public abstract void onStateChanged(int state);

    /** Waits up to the given seconds: a failed task throws ExecutionException, a late one TimeoutException. */
    public static Object b(o_2 task, long seconds) throws InterruptedException, ExecutionException, TimeoutException {
        return task.get(seconds, TimeUnit.SECONDS);
    }

    /** A task already done with this value. */
    public static o_2 u(Object value) {
        o_2 task = new o_2();
        task.complete(value);
        return task;
    }

    /** Lets the window's content draw behind the system bars. */
    public static void r(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }
}
