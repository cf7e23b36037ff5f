// Stand-in for the browser helper's transition runner, only the member this app reads: its activity.
package app.transitions;

import android.app.Activity;

public final class TransitionRunner {
    public Activity activity;
}
