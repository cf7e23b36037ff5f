package app.call.support;

import android.content.Context;
import android.view.View;

import app.calls.CallInfo;

import com.renvovel.elias.IncomingCallActivity;

// The buttons of the incoming call screen, picked by action:
// - 0: declines the call;
// - any other: answers it.
public final class IncomingCallClickListener implements View.OnClickListener {

    public final int action;
	public final IncomingCallActivity activity;
    
    public IncomingCallClickListener( final IncomingCallActivity activity, final int action ) {
    	
        this.action = action;
        this.activity = activity;

    }
    
    public final void onClick( final View button ) {
    	
        switch ( this.action ) {

            case 0 -> {
                IncomingCallActivity activity = this.activity;
                
                // Decline once, and only a known call.
                CallInfo call = activity.call;
                if ( call == null ) return;
                String callId = ( String ) call.id;
                // Set before the call ends, so a second tap returns here.
                if ( activity.answering ) return;
                activity.answering = true;

                // The call ends locally before the server is told.
                CallNotifications.endCall( activity, callId, true );

                // The request outlives this screen: give it the application context.
                final Context appContext = activity.getApplicationContext();
                
                // The decline still runs after finish(), on its own thread.
                new Thread( new CallTask( 0 , appContext, callId ), "elias-call-decline" ).start();
                activity.finish();

            }
            default -> {
                IncomingCallActivity activity = this.activity;
                activity.answer();
            }
        }
    }
}
