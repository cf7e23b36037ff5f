package app.call.support;

import android.widget.Toast;

import com.renvovel.elias.CallsActivity;

// Shows a text on the calls screen, on the UI thread:
// - 0: as the push state;
// - any other: as a toast.
// Either way the screen is refreshed after.
public final class CallsMessageTask implements Runnable {

	public final CallsActivity activity;

	// Which job this instance does (see the class comment).
	public final int action;
	
	public final String text;
	
	public CallsMessageTask( final CallsActivity activity, final String text, final int action ) {

		this.action = action;
		this.activity = activity;		
		this.text = text;

	}

	/**
	 * Must run on the UI thread: both branches touch the screen.
	 */
	public final void run() {
		
		int action = this.action;
		String text = this.text;
		CallsActivity activity = this.activity;
		
		switch ( action ) {

			case 0 -> {

				// Replaces the push state that refreshStatus shows.
				activity.pushState = text;
				activity.refreshStatus();

			}
			
			default -> {

				Toast.makeText( activity, text, Toast.LENGTH_LONG ).show();
				activity.refreshStatus();

			}
			
		}
		
	}
	
}
