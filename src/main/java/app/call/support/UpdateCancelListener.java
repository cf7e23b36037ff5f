/*
 * Finishes the host UpdateActivity whenever its dialog is cancelled, for example by the back key
 * or a touch outside it.
 */
package app.call.support;

import android.content.DialogInterface;

import com.renvovel.elias.UpdateActivity;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
	public final UpdateActivity activity;
	public UpdateCancelListener(UpdateActivity activity) { this.activity = activity; }
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
