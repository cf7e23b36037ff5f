// Stand-in for datatransport's scheduler config value, only the members this app reads: the base delay and
// the longest delay.
package app.scheduling;

public final class CallDeclineTask {
    public final long delta;
    public final long maxDelay;

    public CallDeclineTask(long delta, long maxDelay) {
        this.delta = delta;
        this.maxDelay = maxDelay;
    }
}
