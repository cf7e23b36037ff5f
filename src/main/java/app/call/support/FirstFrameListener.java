package app.call.support;

import android.view.ViewTreeObserver;

import com.renvovel.elias.Shell;

// Logs the first frame the shell draws, once.
public final class FirstFrameListener implements ViewTreeObserver.OnPreDrawListener {

	public final Shell shell;
	
	public FirstFrameListener( Shell shell ) {
		
		this.shell = shell;
		
	}

	// Removes itself, so it runs once, and returns true so the frame is drawn.
	public final boolean onPreDraw() {
		
		this.shell.rootLayout.getViewTreeObserver().removeOnPreDrawListener( this );
		
		// Runs just before that first frame is drawn.
		Shell.logMark( "first frame: the last screen" );
		
		return true;
		
	}
}
