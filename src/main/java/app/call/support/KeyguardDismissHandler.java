/*
 * Reacts to the end of a lock-screen dismissal for the incoming call screen. Success and error
 * both go on to launchPickup; a cancel clears answering and asks the user to unlock.
 */
package app.call.support;

import android.app.KeyguardManager;
import android.widget.TextView;

import chat.elias.app.R;

import com.renvovel.elias.IncomingCallActivity;

// Answers the call once the lock screen is dismissed, or asks to unlock again
// if the user cancelled.
public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
	
    public final IncomingCallActivity activity;

    public KeyguardDismissHandler( IncomingCallActivity activity ) {
    	
        this.activity = activity;
        
        
    }

    /**
     * An error still proceeds to pickup, the same as success.
     */
    public final void onDismissError() {
    	
    	this.activity.launchPickup();
    	
    }

    public final void onDismissSucceeded() {
    	
    	this.activity.launchPickup();
    	
    	
    }

    public final void onDismissCancelled() {
    	
    	IncomingCallActivity activity = this.activity;
    	
        // Clearing answering lets IncomingCallRunnable keep ringing and lets a later tap act
        // again.
        activity.answering = false;
        ((TextView) activity.findViewById( R.id.status )).setText( "Unlock to answer" );
        
        
    }
}
