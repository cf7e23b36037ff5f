/*
 * Carries a step of a picked call to the activity, for running later on its thread.
 */
package app.call.support;

import com.renvovel.elias.PickedCallActivity;

// 0 greets; anything else releases the call and finishes the activity.
public final class PickedCallAction implements Runnable {
  public final int action;
  public final PickedCallActivity activity;

  public PickedCallAction(PickedCallActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void run() {
    switch (action) {
    case 0:
      activity.greet();
      break;
    default:
      activity.release();
      // The check keeps a second release run, or one after the user left, from finishing again.
      if (!activity.isFinishing()) activity.finish();
      break;
    }
  }
}
