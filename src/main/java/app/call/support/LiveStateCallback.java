package app.call.support;

import android.webkit.ValueCallback;

import com.renvovel.elias.Shell;

// Reads whether the page has settled. Once it reports a live height of at
// least 350, the snapshot over it fades out; else it is checked again soon.
public final class LiveStateCallback implements ValueCallback {

    public final Shell shell;

    public LiveStateCallback( Shell shell ) {

        this.shell = shell;

    }

    /** evaluateJavascript result: "live:" and a number, anything else, or null. */
    public final void onReceiveValue( Object raw ) {
        Shell shell = this.shell;
        // evaluateJavascript quotes the returned string: strip the quotes.
        String result = ( String ) raw;
        if ( result != null ) result = result.replace( "\"", "" );
        // A null result counts as not settled and is checked again.
        if ( result == null ) result = "";
        if ( result.startsWith( "live:" ) ) {
            boolean settled = false;
            try {
                // E.g. "live:420" settles; "live:300" or "live:x" does not.
                settled = Long.parseLong( result.substring( 5 ) ) >= 350;
            } catch ( NumberFormatException ignored ) {
            }
            if ( settled ) {
                Shell.logMark( "settled" );
                shell.fadeOutSnapshot(
                    60 );
                return;
            }
        }
        // Not settled yet: check again soon.
        shell.handler.postDelayed( new ShellActionTask( shell, 9 ), 50 );

    }
}
