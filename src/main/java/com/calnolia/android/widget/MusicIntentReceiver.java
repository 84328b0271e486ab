/*
 * Turns headset and media button broadcasts into MixPlayerService commands. onReceive takes the
 * KeyEvent, processKey maps a key press to a service action and starts the service, and a consumed
 * event aborts an ordered broadcast. Static fields keep the call state and the last click time
 * across receiver instances.
 */
package com.calnolia.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.calnolia.android.mixes.MixPlayerService;

public class MusicIntentReceiver extends BroadcastReceiver {
	private static final int DOUBLE_CLICK_DELAY = 400;
	/**
	 * -1 means unknown, 0 idle and 1 in a call; after the first lookup only setInCall changes it.
	 */
	private static int sInCall = -1;
	private static long sLastClickTime = 0;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            
        	
        	KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            boolean consumed = processKey(context, event);
            if (consumed && isOrderedBroadcast()) {
                abortBroadcast();
            }
        	
        }
    }
    
    public static void setInCall( boolean inCall )
    {
    	sInCall = inCall ? 1 : 0;
    }
    /**
     * Queries TelephonyManager only while the state is unknown; any non-idle state, such as
     * ringing or off-hook, counts as a call.
     */
    private static boolean isInCall( Context context )
    {
    	if (sInCall == -1) {
	    	TelephonyManager tmgr =
	             (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    	
	        int phoneState = tmgr.getCallState();
	        
	        sInCall = (phoneState == TelephonyManager.CALL_STATE_IDLE) ? 0 : 1;
        }
    	return sInCall == 1 ? true : false;
    }
	public static boolean processKey(Context context, KeyEvent event) {
		// A missing event or an active call leaves the key unconsumed, so the broadcast continues
		// to other receivers.
		if (event == null || isInCall(context)) {
			return false;
		}

		int keycode = event.getKeyCode();
		int action = event.getAction();
		String command = null;
		
		// Only ACTION_DOWN is handled; the matching ACTION_UP returns false even for mapped keys.
		if ( action == KeyEvent.ACTION_DOWN ) {
			switch( keycode ) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// A second press within the delay skips to the next track
				long now = SystemClock.uptimeMillis();
				// Presses at 1000 and 1300 ms are 300 ms apart, under 400, so the second skips to
				// the next track. The time is updated even then, so a third press at 1600 also
				// skips.
				if ( ( now - sLastClickTime) < DOUBLE_CLICK_DELAY) {
					command = MixPlayerService.MIX_NEXT;
				} else {
					command = MixPlayerService.ACTION_TOGGLE_PLAYBACK_NOTIFICATION;
				}
				sLastClickTime = now;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				command = MixPlayerService.MIX_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = MixPlayerService.MIX_PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = MixPlayerService.MIX_PREV;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = MixPlayerService.MIX_NEXT;
				break;
			}

			if (command != null) {
				
				Intent i = new Intent( context, MixPlayerService.class );
				i.setAction( command );
				context.startService( i );
				
				// Returning true tells onReceive the key was consumed, so it may abort the ordered
				// broadcast.
				return true;
			}
		}
		return false;
	}
}
