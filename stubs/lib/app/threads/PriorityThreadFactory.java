// Stand-in for Firebase's custom thread factory (com.google.firebase.concurrent.CustomThreadFactory), only the members
// this app reads: the thread priority and policy.
package app.threads;

import android.os.StrictMode;

public final class PriorityThreadFactory {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
