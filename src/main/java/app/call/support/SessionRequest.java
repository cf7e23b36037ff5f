package app.call.support;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.scheduling.CallbackTask;
import app.trusted.ApiResponse;

import com.renvovel.elias.Shell;

import java.io.IOException;

import org.json.JSONObject;

// Asks the server for a web session for the shell.
// - On success, the session cookie is handed to CookieSetter on the UI thread.
// - On 401, the sign-in is forgotten.
// - Otherwise, or when the request fails, the fallback task gets onDone.
public final class SessionRequest implements Runnable {

	public final Shell shell;

	/**
	 * Passed on to CookieSetter, which sets the cookie only while shell.sessionStart has not
	 * passed it.
	 */
	public final long startedAt;
	public final String host;
	
	public final SharedPreferences prefs;
	public final Runnable onDone;

	public SessionRequest( Shell shell, final long startedAt, final String host, final SharedPreferences prefs, final Runnable onDone ) {

		this.shell = shell;
		
		this.startedAt = startedAt;
		this.host = host;
	
		this.prefs = prefs;
		this.onDone = onDone;
	
	}

	public final void run() {
		
		long startedAt = this.startedAt;
		String host = this.host;
		Runnable onDone = this.onDone;
		Shell shell = this.shell;
		
		// The request blocks this thread; every result is posted back through the shell's handler.
		Handler handler = shell.handler;

		try {
			
			ApiResponse response = ApiClient.request( shell, "POST", "/auth/elias/web-session", null, 15000 );

			int status = response.status;
			JSONObject body = ( JSONObject ) response.body;
			String session = body.optString( "session" );
			
			SharedPreferences prefs = this.prefs;
			
			if ( status == 200 && ! session.isEmpty() ) {

				// One day by default: 24 * 60 * 60 = 86400 seconds when the body has no maxAge.
				long maxAgeSeconds = body.optLong( "maxAge", 24 * 60 * 60 );
				// Max-Age is in seconds, the same value CookieSetter gets to work out the stored
				// deadline.
				String cookie = "session=" + session
					+ "; Path=/; Max-Age=" + maxAgeSeconds
					+ "; Secure; HttpOnly; SameSite=Lax";

				handler.post( new CookieSetter( shell, startedAt, host, cookie, maxAgeSeconds, prefs, onDone ) );

			} else if ( status == 401 ) {

				// The account is signed out on the server: forget it here too.
				ApiClient.clearSession( shell );
				// Removed along with the API session, so the stored deadline does not outlive it.
				prefs.edit().remove( "session_until" ).apply();
				handler.post( new ShellActionTask( shell, 6 ) );

			} else {
				handler.post( new CallbackTask( shell, onDone, 15 ) );
			}
			
		} catch ( IOException e ) {
			Log.w( "EliasShell", "no session: " + e.getMessage() );
			// A failed request ends the same way as an unexpected status.
			handler.post( new CallbackTask( shell, onDone, 15 ) );
			
		}
		
	}

}
