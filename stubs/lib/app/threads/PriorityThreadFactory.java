// Stand-in for a priority thread factory, only the members this app reads: the thread priority and policy.
package app.threads;

import android.os.StrictMode;

public final class PriorityThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
