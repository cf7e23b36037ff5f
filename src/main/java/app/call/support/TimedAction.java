package app.call.support;

import android.content.Context;
import android.net.Uri;

import com.renvovel.elias.CallsActivity;

// Runs one of two timed jobs, picked by kind:
// - 0: waits for the sign-in of the calls screen, polling every 2 s until the
//   deadline, then clears its signing-in flag;
// - any other: stores until when updates are off in the "updates" preferences,
//   if the shell still shows one of its own pages.
public final class TimedAction implements Runnable {

	// Which job this instance does (see the class comment).
	public final int kind;
	/**
	 * A CallsActivity for kind 0, a JsBridge for any other kind; the cast in run fails if they
	 * don't match.
	 */
	public final Object target;
	
	/**
	 * For kind 0, when polling stops, in ms since 1970; for any other kind, the value stored as
	 * "off".
	 */
	public final long deadline;

	/**
	 * Sets up the work's target and the deadline, in ms since 1970.
	 */
	public TimedAction( Object target, long deadline, final int kind ) {
		
		this.kind = kind;
		this.target = target;
		this.deadline = deadline;
		
	}

	public final void run () {

		switch ( this.kind ) {

			case 0 -> {
	          CallsActivity me = ( CallsActivity ) this.target;
	          long deadline = this.deadline;

				while ( me.signingIn && System.currentTimeMillis() < deadline ) {

					try {
						Thread.sleep( 2000 );
					} catch ( InterruptedException e ) {
						// An interrupt ends the thread without clearing signingIn.
						return;
					}

					// A finished sign-in returns here, leaving signingIn to whoever ended it.
					if ( me.pollSignIn() ) return;

				}

				me.signingIn = false;
	        }
	        default -> {
	          JsBridge me = ( JsBridge ) this.target;
	          long updatesOffUntil = this.deadline;

				// Nothing is written once the shell is gone or has left its own pages.
				if ( me.shell.isDestroyed() ) return;
				if ( me.shell.webView == null
					|| me.shell.webView.getUrl() == null
					|| ! me.shell.isAppLink( Uri.parse( me.shell.webView.getUrl() ) ) ) return;

				me.shell.getSharedPreferences( "updates", Context.MODE_PRIVATE ).edit()
					.putLong( "off", updatesOffUntil ).apply();
	        }

		}
		
	}
	
}
