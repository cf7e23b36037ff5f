/*
 * Finishes the host UpdateActivity when any dialog button using this listener is clicked; which is
 * ignored, so every button acts alike.
 */
package app.call.support;

import android.content.DialogInterface;

import com.renvovel.elias.UpdateActivity;

public final class UpdateDismissListener implements DialogInterface.OnClickListener {
	public final UpdateActivity activity;
	public UpdateDismissListener(UpdateActivity activity) { this.activity = activity; }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
