/*
 * Reacts to phone-state broadcasts to announce incoming callers and put audio back afterwards. On
 * a ringing state it saves the ringer mode and music volume, may silence the ringer, and starts
 * PhoneCallService with the caller's number. If the broadcast lacks the number, it registers a
 * listener that starts the service once the number arrives. On idle, onCallEnd restores the saved
 * ringer mode and volume, releases bluetooth routing and stops the service. State that must
 * outlast a broadcast sits in static fields; instance fields are set afresh in each onReceive.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class PhoneStateReceiver extends BroadcastReceiver {
    AudioManager audio;
	TelephonyManager mTelephony;
	Context mContext;
	boolean ringing = false;
	public String name = "";
	SharedPreferences defaultPrefs = null;
	
	/**
	 * -1 means no music volume is saved; the first ringing broadcast of a call saves it and
	 * onCallEnd restores it and sets -1 again.
	 */
	static int mediaVolume=-1;
	/**
	 * State of the previous broadcast, written in onReceive's finally block; OFFHOOK here when a
	 * new ring arrives marks a waiting call.
	 */
	static String lastState=TelephonyManager.EXTRA_STATE_IDLE;
	static boolean speakOnRingerOff=false;
	private int mRingerVolume;
	/**
	 * Ringer mode captured at the first ring of a call and written back by setRingerMode and
	 * onCallEnd.
	 */
	static int ringerMode=AudioManager.RINGER_MODE_NORMAL; //2
	/**
	 * True from the first ringing broadcast until onCallEnd; it keeps a second ring from
	 * overwriting ringerMode and lets onCallEnd know there is something to restore.
	 */
	static boolean itDidRing=false;
	/**
	 * True only when setRingerMode turned SpeakOnRingerOff on by itself, so onCallEnd turns it
	 * back off.
	 */
	static boolean forcedSetSpeakOnRingerOff=false;
	Intent mIntent;
	String incomingNumber="";
	Intent phoneIntent=null;
	
	/**
	 * EXTRA_STATE of the current broadcast, set by logCallState before anything else reads it.
	 */
	static String callState=TelephonyManager.EXTRA_STATE_IDLE;
	/**
	 * Shared with the listener registered in startServiceFindPhoneNumberFirst so that only one
	 * start request is sent per ringing period.
	 */
	static boolean mAlreadySentRequestToSpeak=false;
	
	public static String getCallState()
	{
		return callState;
	}
	
	
	/**
	 * Changed only by that listener, so it stays IDLE while broadcasts carry the number
	 * themselves.
	 */
	static int phoneCallState = TelephonyManager.CALL_STATE_IDLE;

	public static int getPhoneCallState()
	{
		return phoneCallState;
	}
	
	
	
	
	
	/**
	 * Order matters: logCallState sets callState and Initialize sets defaultPrefs and audio before
	 * either is read. Any exception is logged and clears the ringing flag. The finally block
	 * records this broadcast's state in lastState even after the early returns.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		mContext=context;
		mIntent=intent;
		try
		{
			logCallState(intent);
			
			Initialize();
			
			// Once the call is answered, both ringing flags are cleared.
			if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				MyGlobals.setRinging(false);
				PhoneCallState.getInstance().setIsPhoneRinging(false);
	        }

			boolean speakOnCallWaiting = defaultPrefs.getBoolean("SpeakCallWaiting", false);
			// Unless the user wants call-waiting announcements, answering a call cuts off any
			// speech in progress.
			if (callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) &&  !speakOnCallWaiting) 
			{
				TextToSpeakEngine.getInstance().stop();
				Log.d("SKI:Stopping TTS", "");
			}

			
			
			
			
			MyLog.getInstance().setGuid(UUID.randomUUID());
			MyLog.getInstance().WritePreference(audio.isBluetoothA2dpOn(), audio.isBluetoothScoOn(), audio.getStreamVolume(AudioManager.STREAM_RING));
			
			
			// Let's get our prefence for for auto startup
			if (!MyPreferences.getInstance().isAutoRestartServiceOn())
			{
				MyLog.getInstance().WriteLog("Talking Caller ID is turned OFF, so i will it not speak the caller id. **POTENTIAL ISSUE**");
				return;
			}
			
	    	// if it doesnt have a phone call, it shouldn't execute any other codes
	    	mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			
	    	if ((intent != null) && (intent.getExtras() != null)) {
	    	    String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
	    	  
	    		// A broadcast without EXTRA_STATE leaves state null, so this comparison throws and
	    		// the catch block handles it.
	    		if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
	    		{
	    	       // Let the app know that a call is incoming so that it can talk 
	                 PhoneCallState.getInstance().setIsPhoneRinging(true);
	                 
					// Remember the ringer mode so it can be restored when the call ends; a waiting
					// call's ring keeps the mode saved at the first ring.
					 if (!itDidRing)
						 ringerMode=audio.getRingerMode();
					 itDidRing=true;
	                 MyLog.getInstance().WriteLog("=========RECEIVED NEW CALL======");
	                 
	                 // Only the first ring of a call saves the music volume, so a later ringing
	                 // broadcast cannot replace it.
	                 if (mediaVolume==-1)
	                 {
		                 mediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	                 }
	                 // A ring arriving while the previous state was OFFHOOK is a second call
	                 // during an active one; with announcements for that turned off, nothing more
	                 // is done.
	                 if (!speakOnCallWaiting && lastState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))
	                 {
	                	 lastState=intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
	     				 MyLog.getInstance().WriteLog("Call waiting is set to OFF and last state is OFF HOOK, So caller id would not announce. **WOULD NOT SPEAK CALLER ID**");
	                	 return;
	                 }
	                 
	                 if (MyPreferences.getInstance().SpeakOnlyOnBluetooth())
	                 {
	                	 if(!audio.isBluetoothScoOn() && !audio.isBluetoothA2dpOn())
	                	 {
		     				MyLog.getInstance().WriteLog("SpeakOnlyOnlyBluetooth is set to ON but phone is not connected to a bluetooth.So caller id would not announce. **POTENTIAL ISSUE**");
	                		 return;
	                	 }
	                 }

	                 // Reached only when the announcement will go ahead, so the ringer is changed
	                 // only for calls that will be spoken.
	                 setRingerMode();
	                 
	                 // Without this extra, incomingNumber keeps its earlier value, which starts as
	                 // empty.
	                 if (intent.getExtras().containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER))
	                 {
	                 	 incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
	                 	 // Update Phone Ringing
	             		PhoneCallState.getInstance().setPhoneNumber(incomingNumber);

	                 }
	                 
	                 // An empty or null number means the broadcast did not carry it, so a listener
	                 // waits for the call-state callback that supplies it.
	                 if (incomingNumber == null || incomingNumber.length()==0 )
	                 {
	                	 // Let the service find it
	                	 startServiceFindPhoneNumberFirst(incomingNumber);
	                 }
	                 else
	                 {
	                	// start the service that will announce the caller id
		     			startTalkingService(incomingNumber);
	                 }
	       	    } 
	    	    else
	    	    {
	    	    	// Only IDLE ends the call; an OFFHOOK broadcast gets just the handling at the
	    	    	// top of onReceive.
	    	    	if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
	    	    	{
	    	    		MyLog.getInstance().WriteLog("=========CALL ENDED======");
	    	    		MyLog.getInstance().WriteLog("Call State = "+intent.getExtras().getString(TelephonyManager.EXTRA_STATE));
	    	    	    onCallEnd();
	    	    	}
	    	    }
	    	}
		}
		catch (Exception exp)
		{
			MyLog.getInstance().WriteLog("ERROR IN OnReceive() phone call. Error="+exp.getMessage());
			PhoneCallState.getInstance().setIsPhoneRinging(false);
		}
		finally
		{
    		if (intent != null)
    		{
    			if (intent.getExtras() != null)
    			{
    				lastState=intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
    			}
    		}
		}
	}
	 
	 
 

	/**
	 * Clears the one-shot flag, then hands the number to PhoneCallService under the
	 * "IncomingPhoneNumber" extra. phoneIntent is kept so onCallEnd can stop the same service.
	 * Audio is then routed to bluetooth if it is connected.
	 */
	private void startTalkingService(String incomingNumber) {
			mAlreadySentRequestToSpeak=false;
	        // Lets start the process
			phoneIntent = new Intent(mContext, PhoneCallService.class);
			phoneIntent.putExtra("IncomingPhoneNumber", incomingNumber);
			mContext.startService(phoneIntent);
				
			MyLog.getInstance().WriteLog("Started Talking Phone Caller ID FOR Phone #"+incomingNumber);
			
			startBluetooth();
	}
	
	private void startServiceFindPhoneNumberFirst(String incomingNumber)
	{
		if (incomingNumber == null || incomingNumber.length()==0 )
        {
			// The callback's incomingNumber supplies the number the broadcast lacked; each call to
			// this method registers another listener, and this method never unregisters it.
			mTelephony.listen(new PhoneStateListener() {
			    @Override
			    public void onCallStateChanged(int state, String incomingNumber) {
			        super.onCallStateChanged(state, incomingNumber);
			        
			        // Let the app know that a call is incoming so that it can talk 
			        if (state == TelephonyManager.CALL_STATE_RINGING)
			        {
	        			phoneCallState=state;
	       				MyLog.getInstance().WriteLog("Call state changed to Ringing");

			        	// RINGING can be reported more than once for a call, and the flag lets
			        	// only the first report start the service.
			        	if(mAlreadySentRequestToSpeak)
				    	{
				    		MyLog.getInstance().WriteLog("I HAVE ALREADY SENT A REQUEST TO SPEAK CALLER ID");
				    		return; // Already it has send a request
				    	}
		        		mAlreadySentRequestToSpeak=true;
		        		PhoneCallState.getInstance().setPhoneNumber(incomingNumber);

						// Lets start the process
						phoneIntent = new Intent(mContext, PhoneCallService.class);
						phoneIntent.putExtra("IncomingPhoneNumber", incomingNumber);
						mContext.startService(phoneIntent);
							
						MyLog.getInstance().WriteLog("Started Talking Phone Caller ID FOR Phone #"+incomingNumber);
						
						startBluetooth();
			        }
			        else
			        {
		        		// Any state other than ringing rearms the flag for the next call.
		        		mAlreadySentRequestToSpeak=false;
		        		
		        		phoneCallState=state;
						
		        		MyLog.getInstance().WriteLog("Call state changed to NOT Ringing");
			        }
			    }
			},     PhoneStateListener.LISTEN_CALL_STATE);
        }
	}	
		



	
	/**
	 * When TurnoffRinger is on and the saved mode is normal, the ringer is silenced and
	 * SpeakOnRingerOff is forced on if it was off, so the caller is still spoken. Otherwise the
	 * saved mode is written back unchanged; for example a saved vibrate mode of 1 is applied
	 * again. Either way the global ringing flag is then set.
	 */
	private void setRingerMode()
	{
        
        // Read before any forced change, so onCallEnd can tell the user's own setting from one set
        // here.
        speakOnRingerOff = defaultPrefs.getBoolean("SpeakOnRingerOff", false);
        boolean turnOffRinger = defaultPrefs.getBoolean("TurnoffRinger", false);
		if (turnOffRinger && ringerMode == AudioManager.RINGER_MODE_NORMAL)
		{
			if (!speakOnRingerOff)
			{
				forcedSetSpeakOnRingerOff=true;
				defaultPrefs.edit().putBoolean("SpeakOnRingerOff", true).commit();
			}
			audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			MyLog.getInstance().WriteLog("setRingerMode() Setting Ringer Mode Silent");
			Log.d("Ringer","SKI: Setting Mode - Silent" );
		}
		else
		{
			audio.setRingerMode(ringerMode);
			MyLog.getInstance().WriteLog("setRingerMode() Setting Ringer Mode="+String.valueOf(ringerMode));
			Log.d("Ringer","SKI: Setting Mode "+String.valueOf(ringerMode) );
			logRingerMode(ringerMode);
		}
		
		MyGlobals.setRinging(true);
	}	
		
		
    /**
     * With no extras, callState keeps the value from the previous broadcast.
     */
    private void logCallState(Intent intent)
    {
	    if ((intent != null) && (intent.getExtras() != null)) {
	    	callState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		    Log.d("SKI:StateChange(intent)", callState);
		    MyLog.getInstance().WriteLog("Call State Changed, Old State="+lastState+", New State="+callState);

	    }
        
    }
	
	/**
	 * On API 10 and below, either an SCO or an A2DP connection starts SCO audio. On newer versions
	 * only A2DP is acted on, by making the voice-call stream solo, which mutes the other streams.
	 */
	private void startBluetooth()
	{
		
		if (audio.isBluetoothScoOn())
		{
	        int ver = Build.VERSION.SDK_INT;
	        if (ver <= Build.VERSION_CODES.GINGERBREAD_MR1)
	        {
	        	audio.startBluetoothSco();
	        }
		}
		if (audio.isBluetoothA2dpOn())
		{
	        int ver = Build.VERSION.SDK_INT;
	        if (ver <= Build.VERSION_CODES.GINGERBREAD_MR1)
	        {
	        	audio.startBluetoothSco();
	        }
	        else
	        {
	    		audio.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
	        }			
		}
		

		}
	
	/**
	 * Only the normal and silent modes are logged; vibrate and other modes log nothing.
	 */
	private void logRingerMode(int ringerMode)
	{
		switch (ringerMode)
		{
			case AudioManager.RINGER_MODE_NORMAL:
				Log.d("Ringer","SKI: Setting Mode - Normal" );
				Log.d("SKI: Setting Mode", "Normal");
				break;
			case AudioManager.RINGER_MODE_SILENT:
				Log.d("Ringer","SKI: Setting Mode - Silent" );
				break;
		}			
	}
	
	/**
	 * Must run before defaultPrefs, audio, MyLog or MyPreferences are used. With false as the last
	 * argument, setDefaultValues fills in defaults from the settings XML only if that has not been
	 * done before.
	 */
	private void Initialize()
	{
		PreferenceManager.setDefaultValues(mContext, R.xml.settings, false);
		defaultPrefs =PreferenceManager.getDefaultSharedPreferences(mContext);
		
		MyLog.getInstance().setContext(mContext);
		MyPreferences.getInstance().init(mContext);
		audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		
	}
	
	protected void onCallStarted() {
		
	}
	
	/**
	 * Clears the ringing flags and stops speech. Then, only if a ring was recorded, it restores
	 * what was saved at the first ring, in order: ringer mode, bluetooth routing, the talking
	 * service, music volume, and the SpeakOnRingerOff preference.
	 */
	public void onCallEnd()	 
	{
		MyGlobals.setRinging(false);
		PhoneCallState.getInstance().setIsPhoneRinging(false);
		MyLog.getInstance().WriteLog("Call ended.");
		
		if (TextToSpeakEngine.getInstance()!=null)
			TextToSpeakEngine.getInstance().stop();
		
		MyLog.getInstance().WriteLog("Call ended. Setting RingerMode="+String.valueOf(ringerMode));
		Log.d("Ringer:onEndCall","SKI: Setting Mode"+String.valueOf(ringerMode) );

		MyLog.getInstance().WriteLog("Call ended. Start of Method");
		// Without a recorded ring, the ringer mode, bluetooth, service and music volume are left
		// as they are.
		if (itDidRing == false)
		{
			MyLog.getInstance().WriteLog("Call ended. It did not ring so it will exit from this method.**POTENSIAL ISSUE**");
			return;
		}
		itDidRing=false;
		
		// Ringer mode was grabbed before the media was turned off 
		// because of the turn off setting
		audio.setRingerMode(ringerMode);
		
		// turn off blue tooth speaker
		if (audio != null)
		{
			/* blue tooth speaker to speakers */
			
	        int ver = Build.VERSION.SDK_INT;

			if (audio.isBluetoothA2dpOn())
			{
				if (ver > Build.VERSION_CODES.GINGERBREAD_MR1)
				{
					audio.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
				}
			}
			// SCO is stopped whether or not it was started for this call.
			audio.stopBluetoothSco();
		}
		if (phoneIntent!=null)
		{
			mContext.stopService(phoneIntent);
		}

		
		// A negative value means no volume was saved; after restoring, -1 is stored so the next
		// call saves a fresh value.
		if (mediaVolume>=0)
		{
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
			MyLog.getInstance().WriteLog("Call ended. Setting Music Volume="+String.valueOf(mediaVolume));
			
			mediaVolume=-1;
		}
		
		logRingerMode(ringerMode);


		// SpeakOnRingerOff is cleared after the call when setRingerMode forced it on; a user's own
		// setting stays.
		if (speakOnRingerOff == false || forcedSetSpeakOnRingerOff == true)
		{
			defaultPrefs.edit().putBoolean("SpeakOnRingerOff", false).commit();
		}
		// Cleared so the next call decides afresh whether it forced the setting.
		forcedSetSpeakOnRingerOff=false;
		
		if (mIntent!=null && mIntent.getExtras()!=null)
		{
			lastState=mIntent.getExtras().getString(TelephonyManager.EXTRA_STATE);
		}
		ringing=false;
		MyLog.getInstance().WriteLog("Call ended. End of Method.");
		// The log is closed after the last entries for the call are written.
		MyLog.getInstance().close();
	}
	
	protected void onCallEnded() { }

	
}
