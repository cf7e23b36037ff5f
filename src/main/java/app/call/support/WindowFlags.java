package app.call.support;

import com.renvovel.elias.IncomingCallActivity;
import com.renvovel.elias.PickedCallActivity;

// Lets the call screens wake the device and show over the lock screen.
public abstract class WindowFlags {

	// Turns the screen on when the incoming call screen shows.
	public static void turnIncomingScreenOn( IncomingCallActivity activity ) {
		// setTurnScreenOn exists only from API 27; callers must check the version first.
		activity.setTurnScreenOn( true );
	}
	
	// Turns the screen on when the picked call screen shows.
	public static void turnPickedScreenOn( final PickedCallActivity activity ) {
		activity.setTurnScreenOn( true );
	}
	
	// Shows the incoming call screen over the lock screen.
	public static void showIncomingWhenLocked( IncomingCallActivity activity ) {
		// setShowWhenLocked also exists only from API 27.
		activity.setShowWhenLocked( true );
	}
	
	// Shows the picked call screen over the lock screen.
	public static void showPickedWhenLocked( final PickedCallActivity activity ) {
		activity.setShowWhenLocked( true );
	}

}
