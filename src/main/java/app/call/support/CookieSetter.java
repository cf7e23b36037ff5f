package app.call.support;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.renvovel.elias.Shell;

// Sets the session cookie on the UI thread, if the shell still wants it and is
// still signed in; else it ends the session refresh.
public final class CookieSetter implements Runnable {

	public final Shell shell;

	/**
	 * The cookie is set only while shell.sessionStart has not passed this value.
	 */
	public final long startedAt;
	public final String host;
	
	public final String cookie;
	public final long maxAge;
	
	public final SharedPreferences prefs;
	public final Runnable onDone;
	
	public CookieSetter( Shell shell, final long startedAt, final String host, final String cookie, final long maxAge, final SharedPreferences prefs, final Runnable onDone ) {

		this.shell = shell;
		
		this.startedAt = startedAt;
		this.host = host;
		
		this.cookie = cookie;
		this.maxAge = maxAge;
		
		this.prefs = prefs;
		this.onDone = onDone;
		
		
	}

	public final void run() {
		
		Shell shell = this.shell;
		
		// Skips a destroyed shell, a signed-out one, or one whose sessionStart moved past
		// startedAt.
		if ( shell.sessionStart <= this.startedAt && ! shell.isDestroyed() && ApiClient.isSignedIn( shell ) ) {
			
			final String url = "https://" + this.host;
			
			CookieManager cookies = CookieManager.getInstance();
		
			ValueCallback< Boolean > callback = new SessionCookieCallback( shell, this.maxAge, this.prefs, this.onDone );
		
			// sessionRefreshing stays set until SessionCookieCallback clears it.
			cookies.setCookie( url, this.cookie, callback );
		
			return;
			
		}
		
		// Every path ends the refresh: here, or in SessionCookieCallback.
		shell.sessionRefreshing = false;
		
	}
}
