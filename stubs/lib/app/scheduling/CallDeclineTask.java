// Stand-in for datatransport's scheduler config value, only the members this app reads: the base delay and
// the longest delay.
package app.scheduling;

public final class CallDeclineTask {
    public long delta;
    public long maxDelay;
}
