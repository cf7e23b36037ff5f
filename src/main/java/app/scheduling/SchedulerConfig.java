/*
 * Holds a clock and a per-priority map of backoff settings and turns a retry attempt into a delay.
 * Equality, hashing and toString use both fields.
 */
package app.scheduling;

import app.events.EventPriority;
import app.timing.TimeSource;

import java.util.HashMap;

public final class SchedulerConfig {

	public final TimeSource clock;

	public final HashMap values;

	public SchedulerConfig(TimeSource clock, HashMap values) {
		this.clock = clock;
		this.values = values;
	}

	public final long computeBackoffDelay(EventPriority priority, long time, int attempt) {
		long remaining = time - this.clock.now();
		CallDeclineTask configValue = (CallDeclineTask) this.values.get(priority);
		long delta = configValue.delta;
		int previousAttempts = attempt - 1;
		long base = delta > 1L ? delta : 2L;
		// Example: delta 1000 and attempt 2 give base 1000 and factor log(10000)/log(1000) ≈ 1.33,
		// so 3 × 1000 × 1.33 ≈ 4000 ms, then raised to remaining and capped by maxDelay. For
		// attempt 1, log(0) is negative infinity, so factor is 1 and the delay is delta.
		double factor = Math.max(1.0, Math.log(10000.0) / Math.log(base * previousAttempts));
		return Math.min(Math.max((long) (Math.pow(3.0, previousAttempts) * delta * factor), remaining), configValue.maxDelay);
	}

	@Override
	public final boolean equals(Object obj) {
		SchedulerConfig other;
		if (obj == this) {
			return true;
		}
		if (obj instanceof SchedulerConfig) {
			other = (SchedulerConfig) obj;
			if (this.clock.equals(other.clock)) {
				if (this.values.equals(other.values)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return ((this.clock.hashCode() ^ 1000003) * 1000003) ^ this.values.hashCode();
	}

	@Override
	public final String toString() {
		return "SchedulerConfig{clock=" + this.clock + ", values=" + this.values + "}";
	}
}
