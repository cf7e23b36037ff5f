package app.call.support;

import android.widget.Toast;

import com.renvovel.elias.CallsActivity;
import com.renvovel.elias.Push;

import java.io.IOException;

// The jobs of the calls screen, picked by action:
// - 0: tells the user the sign-in did not come through;
// - 1: registers for push in the background, then shows the result;
// - 2: signs out on the server, then forgets the sign-in;
// - 3: resets the screen after signing out;
// - any other: a last check of a pending sign-in.
public final class CallsActionTask implements Runnable {

	// Which job this instance does (see the class comment).
	public final int action;

	public final CallsActivity activity;

	public CallsActionTask( final CallsActivity activity, final int action ) {

		this.action = action;
		this.activity = activity;

	}

	public final void run() {

		switch ( this.action ) {

			
			case 0 -> {
				
				CallsActivity activity = this.activity;
				
				Toast.makeText( activity, "Not signed in", Toast.LENGTH_SHORT ).show();
				activity.refreshStatus();
				
			}
			 
			case 1 -> {
				
				CallsActivity activity = this.activity;
		
				// Blocking network calls: this job must run off the UI thread, and its text is
				// handed back to it.
				final String state = Push.registerWithServer( activity );
				
				CompatCallHelper.syncCallsFromServer( activity );
				
				// Action 0 of CallsMessageTask makes the text the push state.
				activity.runOnUiThread( new CallsMessageTask( activity, state, 0 ) );
				
			}
			
			case 2 -> {
				
				CallsActivity activity = this.activity;

				// Best effort: the local sign-out happens even if these fail.
				try {
					// Sent before logout and before clearSession, while the session is still held.
					ApiClient.request( activity, "DELETE", "/v1/elias/push/fcm", null, 8000 );
				} catch ( IOException ignored ) {}
				
				try {
					ApiClient.request( activity, "POST", "/v1/elias/logout", null, 8000 );
				} catch ( IOException ignored ) {}

				ApiClient.clearSession( activity );
				// Action 3 touches the screen, so it goes to the UI thread.
				activity.runOnUiThread( new CallsActionTask( activity, 3 ) );
				
			}
			
			case 3 -> {
				
				CallsActivity activity = this.activity;
				
				// Back to a clean slate: no account.
				activity.pushState = "";
				activity.setupDone = false;
				activity.refreshStatus();
				
			}
			
			default -> {
				
				CallsActivity activity = this.activity;
				
				// One last check of the sign-in: if it still did not come
				// through, give up and let the user try again.
				try {
					// Blocks for 1.5 s, so this job must not run on the UI thread.
					Thread.sleep( 1500 );
				} catch ( InterruptedException e ) {
					return;
				}

				// Checked after the sleep, since the sign-in may have ended meanwhile.
				if ( activity.signingIn && ! activity.pollSignIn() ) {
					activity.signingIn = false;
					activity.runOnUiThread( new CallsActionTask( activity, 0 ) );
				}
				
			}
			
		}

	}

}
