/*
 * Logs the key code of volume-up and volume-down presses delivered as media-button broadcasts;
 * other keys and actions are ignored.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
    {
        	
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
        {
        	 KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
 	         // Both branches log under the same tag, so only the logged key code tells which
 	         // button was pressed.
 	         if (KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode())
  	         {
 	        	 Log.d("SKIVOLUME", String.valueOf(event.getKeyCode()));

  	         }
 	         if (KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode())
  	         {
 	        	 Log.d("SKIVOLUME", String.valueOf(event.getKeyCode()));
  	         } 	         
        }
    } 

}
