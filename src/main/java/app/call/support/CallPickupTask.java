package app.call.support;

import app.scheduling.CallbackTask;
import app.trusted.ApiResponse;

import com.renvovel.elias.IncomingCallActivity;

import java.io.IOException;

import org.json.JSONObject;

// The jobs of the incoming call screen, picked by action:
// - 0: closes the screen unless the call is being answered;
// - any other: picks up the call on the server and hands the greeting to the
//   screen, keeping the one it had if the request fails.
public final class CallPickupTask implements Runnable {
    	
		// Which job this instance does (see the class comment).
    	public final int action;
    	public final IncomingCallActivity activity;
    	
    	public CallPickupTask( final IncomingCallActivity activity, final int action ) {
    		
    		this.action = action;
    		this.activity = activity;
    		
    	}
    	
		public void run() {
			
			switch ( this.action ) {
			
				case 0 -> {
					
					IncomingCallActivity activity = this.activity;

					// A call being answered keeps the screen open.
					if ( ! activity.answering ) activity.finish();
					
	            }
	            default -> {
	            	
	            	IncomingCallActivity activity = this.activity;
					
					// The greeting the call came with, kept unless the server sends a new one.
					String text = ( String ) activity.call.say;
					
					try {
						
						// Blocks for up to 8 s, so this branch must run off the UI thread.
						ApiResponse response = ApiClient.request( activity, "POST", "/v1/elias/calls/" + activity.call.id
								+ "/pick-up", null, 8000 );
						JSONObject body = ( JSONObject ) response.body;
						int status = response.status;
						
						JSONObject call = body.optJSONObject( "call" );
						
						// An error status or a missing call counts as a failed request, so the
						// catch keeps the old greeting.
						if ( status >= 400 || call == null ) {
							
							throw new IOException( "HTTP " + status );

						}
						
						// A call without hello keeps the current text.
						text = call.optString( "hello", text );
						
					} catch ( IOException e ) {
						// Keep the greeting the call came with.
					}
					
					final String greeting = text;
					
					// Back on the UI thread to show the greeting.
					activity.runOnUiThread( new CallbackTask( activity, greeting, 9 ) );
					
	            }
	            
			}
			
		}

    	
    }
