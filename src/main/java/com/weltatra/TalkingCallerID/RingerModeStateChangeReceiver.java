/*
 * For a volume-change broadcast, reads the new and previous volume, the ringer mode and the stream
 * type, and checks whether the phone is ringing, but acts on none of it.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class RingerModeStateChangeReceiver extends BroadcastReceiver {
	TelephonyManager mTelephony;
	
	@Override
	public void onReceive(Context context, Intent intent) {
        mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
		// Missing extras default to 0 for the two volumes and to -1 for the ringer mode and stream
		// type.
		int newVolume 			= intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
		int oldVolume 			= intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
		int newRingtoneMode 	= intent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1);
		int volumeStreamType 	= intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
		
		// The ringing branch is empty, so the values read above have no effect.
		if ( mTelephony.getCallState() == TelephonyManager.CALL_STATE_RINGING ) {
		}
	 }
  }

}
