package app.call.support;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.renvovel.elias.Shell;

import java.io.File;

// Receives whether the page took what was shared. If it did not, the cached
// share is deleted and the original intent goes to the classic screen.
public final class ShareResultCallback implements ValueCallback {

	public final Shell shell;

	public final String path;
	
	public final Intent shareIntent;

	public ShareResultCallback( Shell shell, final String path, final Intent shareIntent ) {

		this.shell = shell;
		
		this.path = path;
	
		this.shareIntent = shareIntent;
	
	}

	public final void onReceiveValue( final Object raw ) {
		
		Shell shell = this.shell;
		String path = this.path;
		Intent intent = this.shareIntent;
		
		// Only the exact text "true" counts as taken.
		final String result = ( String ) raw;
		
		// The page took the share.
		if ( "true".equals( result ) ) {
			
			return;
		
		}

		// The cached copy is deleted even when there is no intent to forward.
		final File cached = ShareUtils.getShareCacheFile( shell,  path, null );
		
		if ( cached != null ) ShareUtils.deleteRecursively( cached );
		
		if ( intent == null ) {
			return;
		}
		
		// A copy, so the original intent stays unchanged.
		final Intent forward = new Intent( intent );
		
		forward.setComponent( new ComponentName( shell, "com.renvovel.elias.Classic" ) );
		// setFlags replaces any flags the original carried; read permission lets the classic
		// screen open the shared URIs.
		forward.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION );
		
		try {
			
			shell.startActivity( forward );
		
		} catch ( ActivityNotFoundException | SecurityException e ) {
			
			// The cached share is already gone, so the user has to share again.
			Toast.makeText( shell, "What was shared didn't come through: share it again", Toast.LENGTH_LONG ).show();
		
		}
		
		
	}
	
}
