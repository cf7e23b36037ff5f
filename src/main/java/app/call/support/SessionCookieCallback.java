package app.call.support;

import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.renvovel.elias.Shell;

// Runs once the session cookie is set: stores until when the session lasts,
// schedules the next refresh of the shell and runs onDone.
public final class SessionCookieCallback implements ValueCallback {

	public final Shell shell;
	
	// The session's max age, in seconds.
	public final long maxAgeSeconds;
	
	public final SharedPreferences prefs;
	public final Runnable onDone;
	
	public SessionCookieCallback( Shell shell, long maxAgeSeconds, SharedPreferences prefs, Runnable onDone ) {
		
		this.shell = shell;
		
		this.maxAgeSeconds = maxAgeSeconds;
		
		this.prefs = prefs;
		this.onDone = onDone;
		
		
	}

	
	public final void onReceiveValue( final Object raw ) {
		
		Boolean ok = ( Boolean ) raw;
	
		Shell shell = this.shell;
		
		// Cleared whatever the cookie result was.
		shell.sessionRefreshing = false;
		
		CookieManager.getInstance().flush();
		
		long startedAt = System.currentTimeMillis();
		// Seconds to ms: a maxAge of 86400 gives until = now + 86,400,000.
		long until = startedAt + this.maxAgeSeconds * 1000;
	
		SharedPreferences prefs = this.prefs;
		
		prefs.edit()
			.putLong( "session_until", until )
			.putLong( "session_age", this.maxAgeSeconds * 1000 )
			.apply();
	
		Shell.logMark( "session" );
	
		// The deadline is stored even for a destroyed shell; only the scheduling and onDone are
		// skipped.
		if ( shell.isDestroyed() ) return;
		
		Handler handler = shell.handler;
		Runnable refresh = shell.sessionRefreshRunnable;
		
		// Replace any pending refresh with one before the new session ends,
		// at least a minute from now.
		handler.removeCallbacks( refresh );
		
		long age = shell.getSessionAgeMillis();
		// Fires getSessionAgeMillis before until, e.g. 24 h left with an age of 1 h runs in 23 h.
		long runScheduledIn = until - System.currentTimeMillis() - age;
	
		// Never sooner than 60 s, even when the difference is zero or negative.
		handler.postDelayed( refresh, Math.max( 60000, runScheduledIn ) );
		
		this.onDone.run();
		
	}
	
	
}
