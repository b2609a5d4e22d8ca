/*
 * Receives incoming-SMS broadcasts and, only when the AutoRestartService flag and the SMS announce
 * option are both on, no call is ringing or off hook, and the Bluetooth-only rule is met, joins
 * the message parts and hands the text and sender to SMSTalkingService. Each branch that refuses
 * writes a log line instead. The sender is also stored in PhoneCallState before the service is
 * started.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class TalkingSMS extends BroadcastReceiver {

	private Context mContext;
	private TelephonyManager mTelephonyManager=null;

	private static ArrayList<String> mMessages = new ArrayList<String>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// MyPreferences must be initialized with this context before isSMSCallerIdOn is read two
		// lines below.
		MyPreferences.getInstance().init(context);
		// Defaults to true when never written; the main screen's on/off toggle writes this key, so
		// it also switches SMS announcements.
		boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
		boolean isSMSOn = MyPreferences.getInstance().isSMSCallerIdOn();
		
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		MyLog.getInstance().WriteLog("SMS:: SMS TEXT MSG ARRIVED");		
		
		if(autoRestart && isSMSOn)
		{			
			
			// Only CALL_STATE_IDLE passes, so a text arriving during a ringing or active call is
			// never spoken.
			if( !( (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) || (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) ) )
			{						
				
				// Passes when the Bluetooth-only preference is off, or when either Bluetooth SCO
				// or A2DP audio is active.
				if(!MyPreferences.getInstance().SpeakOnlyOnBluetooth() || (audio.isBluetoothScoOn() || audio.isBluetoothA2dpOn()) )
				{

					Bundle b = intent.getExtras();
					// pdus holds one raw byte array per message part; each is decoded in the loop
					// below.
					Object[] messages = (Object[]) b.get("pdus");
					SmsMessage[] smsMessages = new SmsMessage[messages.length];
					String phone = "";
					String msg = "";
					// A long text arrives as several PDUs of one sender; their bodies are joined in
					// order.
					for(int i=0; i < messages.length; i++)
					{
						smsMessages[i] = SmsMessage.createFromPdu((byte[])messages[i]);
						// Overwritten on every part, so the last part's sender is the one
						// announced.
						phone = parsePhoneNumber(smsMessages[i]);
						msg += smsMessages[i].getMessageBody();
					}

	//Start the SMS talking service to announce the sender
	Intent callService = new Intent(mContext, SMSTalkingService.class);
	callService.putExtra("SMSMessage", msg);
	callService.putExtra("IncomingPhoneNumber", phone);
	// The sender is also stored in PhoneCallState, in addition to the intent extra.
	PhoneCallState.getInstance().setPhoneNumber(phone);
	mContext.startService(callService);
	
				}
				else
				{
					MyLog.getInstance().WriteLog("SMS:: SpeakOnlyOnlyBluetooth is set to ON but phone is not connected to a bluetooth.So caller id would not announce. **POTENTIAL ISSUE**");						
				}
			}
			else
			{
				MyLog.getInstance().WriteLog(">>SMS::Either phone is OFF hook or its ringing, so SMS caller id would not be announced.");
			}
			
			
		}
		else
		{
			MyLog.getInstance().WriteLog(">>SMS::SMS Option is set to OFF, so caller id would not be announced.");
		}
		
	}


	/*
	 * Parses phone number from SmsMessage, 
	 * removing a '+1' prefix. 
	 */
	private String parsePhoneNumber(SmsMessage sms) {
		// Falls back to the display address only when this is empty. Every "+1" is removed, not
		// just a leading one, then the result is trimmed: "+1 555 0100" becomes "555 0100".
		String retVal = sms.getOriginatingAddress();	
		
		if (retVal.length() > 0) {
			retVal = retVal.replace("+1", "").trim();
		}
		else {
			retVal = sms.getDisplayOriginatingAddress();
			if(retVal.length() > 0)
			{
				retVal = retVal.replace("+1", "").trim();
			}
		}
		return retVal;
	}

}
