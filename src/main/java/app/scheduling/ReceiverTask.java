/*
 * Runnable whose only effect is reading a static field and discarding it: the alarm scheduler
 * receiver's for kind 0, Shell's current page for any other kind.
 */
package app.scheduling;

import com.renvovel.elias.Shell;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class ReceiverTask implements java.lang.Runnable {

	public final int kind;

	public ReceiverTask(int kind) {
		this.kind = kind;
	}

	// Only touches a static field of the chosen class.
	@Override
	public final void run() {
		switch (this.kind) {
			case 0: {
				// Reading a static field makes the JVM initialize its class if it isn't yet.
				int receiverFlag = AlarmManagerSchedulerBroadcastReceiver.a;
				return;
			}
			default: {
				String pageInFront = Shell.pageInFront;
				return;
			}
		}
	}
}
