/*
 * On any broadcast it receives, it starts both the call-speaking service and the SMS-speaking
 * service by action name. Setting the package limits the resolution of those actions to this app's
 * own services.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneCallServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent phoneCallerIdServiceIntent = new Intent();  
		phoneCallerIdServiceIntent.setAction("com.weltatra.TalkingCallerID.PhoneCallService"); 
		phoneCallerIdServiceIntent.setPackage(context.getPackageName());
		context.startService(phoneCallerIdServiceIntent);
		
		
		Intent smsCallerIdServiceIntent = new Intent();  
		smsCallerIdServiceIntent.setAction("com.weltatra.TalkingCallerID.SMSTalkingService"); 
		smsCallerIdServiceIntent.setPackage(context.getPackageName());
		
		context.startService(smsCallerIdServiceIntent);
	}
	
	
}
