/*
 * When the banner is tapped, it removes the banner from the content layout, empties the shell's
 * rendererLossTimes and opens the launchUrl resource.
 */
package app.call.support;

import android.view.View;
import android.widget.LinearLayout;

import chat.elias.app.R;

import com.renvovel.elias.Shell;

// Removes the shell's banner, drops its pending tasks and reloads the launch page.
public final class OfflineDismissListener implements View.OnClickListener {

	public final Shell shell;
	
	public final LinearLayout banner;

	public OfflineDismissListener( Shell shell, LinearLayout banner ) {
		this.shell = shell;
		this.banner = banner;
	}

	public final void onClick( final View button ) {
		
		LinearLayout banner = this.banner;
		
		Shell shell = this.shell;
		shell.contentLayout.removeView( banner );
	
		// Recorded renderer-loss times start over empty after the user retries.
		shell.rendererLossTimes.clear();
	
		shell.openPage( shell.getString( R.string.launchUrl ), false );
		
		
	}
	
}
