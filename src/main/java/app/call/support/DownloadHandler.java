/*
 * Routes WebView downloads. Only https sources are taken: those on the app's host go to the system
 * DownloadManager carrying the WebView's cookie and user agent, and those on other hosts go to
 * shell.handleUrl. A download that throws while being set up or enqueued also falls back to
 * handleUrl.
 */
package app.call.support;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

// Downloads from the app's own host go to the system DownloadManager, with the
// session cookie; other https links, and downloads that fail to start, are
// handed to the shell as external links.
public final class DownloadHandler implements DownloadListener {

	public final Shell shell;
	
	
	public DownloadHandler( Shell shell ) {

		this.shell = shell;

		
	}

	
	public final void onDownloadStart( final String source,
		final String userAgent, final String contentDisposition, final String mime,
		final long length ) {

		Shell shell = this.shell;
		
		// Sources that are not https are dropped silently.
		if ( ! "https".equals( Uri.parse( source ).getScheme() ) ) return;
		
		Uri uri = Uri.parse( source );
		
		// The host must equal the hostName resource exactly; a subdomain counts as foreign.
		if ( ! shell.getString( R.string.hostName ).equals( uri.getHost() ) ) {
			
			shell.handleUrl( uri );
			
			return;
			
		}

		String name;
		
		try {

			name = Shell.fileNameFromDisposition( contentDisposition );
			
			// An empty name from the Content-Disposition header falls back to URLUtil's guess from
			// the URL and MIME type.
			if ( name.isEmpty() ) name = URLUtil.guessFileName( source, contentDisposition, mime );
			
			// The WebView's cookie for this URL lets the download run in the same session as the
			// page.
			String cookie = CookieManager.getInstance().getCookie( source );
			
			DownloadManager.Request request = new DownloadManager.Request( uri )
				.addRequestHeader( "Cookie", cookie )
				.addRequestHeader( "User-Agent", userAgent )
				.setMimeType( mime )
				.setTitle( name )
				.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED )
				.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS, name );
			
			DownloadManager download = ( DownloadManager ) shell.getSystemService( Context.DOWNLOAD_SERVICE );

			download.enqueue( request );

			Toast.makeText( shell, "Downloading " + name, Toast.LENGTH_SHORT ).show();
			
		} catch ( RuntimeException e ) {
			
			// If the request cannot be built or enqueued, the link is handled like a foreign one
			// instead.
			shell.handleUrl( uri );
			
		}
		
	}

}
