package app.call.support;

import androidx.fragment.app.b_2;

import app.calls.CallInfo;

import com.renvovel.elias.IncomingCallActivity;

// Unless the incoming call screen is answering or closing: either ends the call
// and closes the screen, or schedules its ring task again.
public final class IncomingCallRunnable implements Runnable {

	public final boolean finishNow;
	public final CallInfo call;
	public final boolean declined;
	public final b_2 prompt;
	
	public IncomingCallRunnable( final b_2 prompt, final boolean finishNow,
		final CallInfo call, final boolean declined ) {

		this.finishNow = finishNow;
		this.call = call;
		this.declined = declined;
		this.prompt = prompt;

	}

	public final void run() {

		final IncomingCallActivity activity = ( IncomingCallActivity ) this.prompt.b;

		// Once answering or closing, nothing happens: no end and no new ring.
		if ( activity.answering || activity.isFinishing() ) return;
		
		// Otherwise the ring task runs again in 3 s while the screen stays up.
		if ( this.finishNow ) {
			CallNotifications.endCall( activity, ( String ) this.call.id, this.declined );
			activity.finish();
		}
		else activity.handler.postDelayed( activity.ringTask, 3000L );
		
	}
	
}
