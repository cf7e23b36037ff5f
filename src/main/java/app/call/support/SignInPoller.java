package app.call.support;

import android.content.Context;

import app.scheduling.CallbackTask;
import app.setup.CallSetupTask;
import app.trusted.ApiResponse;

import com.renvovel.elias.Shell;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Polls /auth/elias/poll every 2 s until the sign-in is done, refused, replaced
// or past its deadline.
// - On success the login is saved, the calls setup starts and the shell is told.
// - On refusal the server's message goes to the shell.
public final class SignInPoller implements Runnable {

	public final Shell shell;

    /**
     * The shell's signInGeneration when polling began; once it changes, polling stops.
     */
    public final int generation;
	public final long deadline;

	/**
	 * Sets the shell to poll for, the sign-in it polls for and the deadline
	 * until when this should be kept up.
	 */
	public SignInPoller( Shell shell, final int generation, final long deadline ) {

		this.shell = shell;


        this.generation = generation;
		this.deadline = deadline;

	}

	public final void run() {

		Shell shell = this.shell;

		while ( this.generation == shell.signInGeneration
			&& System.currentTimeMillis() < this.deadline ) {

			try {
				Thread.sleep( 2000 );
			} catch ( InterruptedException e ) {
				return;
			}

            // The sign-in may have been replaced while sleeping.
            if ( this.generation != shell.signInGeneration ) return;

            ApiResponse response;
			
			// The shell's lock is held for the whole request, up to 15 s.
			synchronized ( shell ) {
				
				JSONObject poll = new JSONObject();

				try {
					poll.put( "state", shell.signInState ).put( "verifier", shell.signInVerifier );
				} catch ( JSONException e ) {
					// Back to the loop check, which sleeps 2 s before trying again.
					continue;
				}
				
				try {
					response = ApiClient.request( shell, "POST", "/auth/elias/poll", poll, 15000 );
				} catch ( IOException e ) {
					continue;
				}
				
				int status = response.status;
				
				// 202, 429 and any 5xx are retried after the next sleep.
				if ( status == 202 || status == 429 || status >= 500 ) continue;
				
				// Any other non-200 status ends polling; the server's message, or a default, goes
				// to the shell.
				if ( status != 200 ) {
					String detail = ( ( JSONObject ) response.body ).optString( "message", "The sign-in was refused" );
					shell.handler.post( new CallbackTask( shell, detail, 17 ) );
					
					return;
				}

				
				try {
					ApiClient.saveSession( shell, ( JSONObject ) response.body );
				} catch ( IOException e ) {
					
					shell.handler.post( new CallbackTask( shell, e, 16 ) );
					
					return;
					
				}

				
				Context context = shell.getApplicationContext();
				// Setup gets the application context and its own thread, so it is not tied to the
				// shell.
				new Thread( new CallSetupTask( context, 7 ), "elias-calls-setup" ).start();
				shell.handler.post( new ShellActionTask( shell, 8 ) );

			}
			
			// Reached only after a 200 and a saved login, so the loop never repeats from here.
			return;
			
		}

	}

}
