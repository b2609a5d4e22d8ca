/*
 * Speaks a low-battery warning when a battery broadcast shows the charge below the user's
 * threshold and the phone is not charging. Nothing happens when the feature is off or the ring
 * volume is zero. The prompt is spoken on an AsyncTask that speaks at most once per five-minute
 * interval, tracked by a static timestamp that all instances share.
 */
package com.weltatra.TalkingCallerID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;

import java.util.Calendar;

public class PowerMonitorBroadcastReceiver extends BroadcastReceiver {

	private static Object mLocker= new Object(); 
	/**
	 * Set when the class loads, so no warning is spoken until five minutes after that.
	 */
	private static Calendar mLastReminderCalendar=Calendar.getInstance();
	
	/**
	 * 300000 ms is five minutes.
	 */
	private static long mInterval=300000; 
	private Context mContext;
	@Override
	public void onReceive(Context context, Intent intent) {

		if (MyPreferences.getInstance().getIsBatteryHealthEnabled() == false)
		{
			return;
		}
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int vol = audio.getStreamVolume(AudioManager.STREAM_RING);
		
		if (vol <= 0)
		{
			// ringer going to be silent, let's not do and mess with anything
			return;
		}
		mContext=context;
	    int rawlevel = intent.getIntExtra("level", -1);
	    int scale = intent.getIntExtra("scale", -1);
	    int status = intent.getIntExtra("status", -1);
	    boolean isCharging = false;
	    if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
	    {
	    	isCharging = true;
	    }
	    // For example level 14 with scale 100 gives 0.14; if both extras are missing, -1 / -1
	    // gives 1.0 and no warning follows.
	    float level = (float)rawlevel / scale;
	    
	    // The preference is a percentage, so 15 becomes 0.15, and 0.14 from the example above is
	    // below it.
	    float batteryLevelToAlert = ((float)MyPreferences.getInstance().getBatteryHealthLevel())/100;
	    
	    if (level < batteryLevelToAlert && isCharging == false)
	    {
	    	new Playback().execute(MyPreferences.getInstance().getBatteryHealthLevelPrompt());
	    } 
	}

	/**
	 * Returns the prompt whether or not it spoke; the timestamp moves only after speech is
	 * started, so a skipped reminder does not push back the next one.
	 */
	class Playback extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... s) 
		{
			Calendar today = Calendar.getInstance();
			long diff=0;
			if (mLastReminderCalendar!=null)
			{
				diff=today.getTimeInMillis()-mLastReminderCalendar.getTimeInMillis();

				if (diff < mInterval)  
				{ 
					// 5 min ...
					return s[0];
				}				
			}
			
			synchronized (mLocker)
			{
				// The engine is initialized with the receiver's context before each spoken prompt.
				TextToSpeakEngine.getInstance().initialize(mContext);
				TextToSpeakEngine.getInstance().speak(s[0], null);
				mLastReminderCalendar=Calendar.getInstance();
			}
			
			return s[0];
		}
		
		
	}



	
	
}
