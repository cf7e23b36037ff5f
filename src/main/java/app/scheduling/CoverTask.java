package app.scheduling;

import android.app.Activity;

import app.call.support.UpdateManager;

/**
 * Kind 5 lets the Cover go, without an animation, unless it is already going. Kind 6 checks for
 * an update, off the main thread, and hands the result to the update window.
 */
public final class CoverTask implements Runnable {
	public final int kind;
	public final Object target;

	public CoverTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		Activity activity = (Activity) target;
		if (kind == 5) {
			if (activity.isFinishing()) return;
			activity.finish();
			activity.overridePendingTransition(0, 0);
		} else {
			// 0 forces a fresh check: a person asked for it.
			UpdateCheckResult result = UpdateManager.checkForUpdate(activity, 0);
			activity.runOnUiThread(new CallbackTask(activity, result, 19));
		}
	}
}
