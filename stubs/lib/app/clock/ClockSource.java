// Stand-in for datatransport's wall-time clock, only what this app uses.
package app.clock;

import app.timing.TimeSource;

public final class ClockSource implements TimeSource {
    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
