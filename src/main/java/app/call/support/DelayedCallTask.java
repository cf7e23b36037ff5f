package app.call.support;

import com.renvovel.elias.PickedCallActivity;

/** Hangs up the picked call of its holder with a 1.5 second delay. Both
    {@code mode} values do the same. */
public final class DelayedCallTask implements Runnable {
	public final int mode;
	public final PickedCallSpeechListener holder;
	public DelayedCallTask(PickedCallSpeechListener holder, int mode) { this.mode = mode; this.holder = holder; }
	@Override
	public void run() {
		// Any mode value, not only 0, hangs up the same way after the same delay.
		switch (mode) {
		case 0: holder.activity.hangUp(1500L); break;
		default: holder.activity.hangUp(1500L); break;
		}
	}
}
