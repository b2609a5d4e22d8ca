/*
 * Typed access to the app's default SharedPreferences, each getter pairing a fixed key with its
 * own default value. One lazily created instance is shared through getInstance(), and init() must
 * run before any getter or setter, since it supplies the preferences object and the AudioManager
 * used for the volume default. Setters write through commit(), so the value is stored before the
 * call returns. getSpeechRate() is the only method that reads no stored value; it turns a speed
 * step into a speech-rate multiplier.
 */
package com.weltatra.TalkingCallerID;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

public class MyPreferences {
	private static MyPreferences mInstance;
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	private AudioManager audio;

	private MyPreferences() {
	}

	public static MyPreferences getInstance() {
		if (mInstance == null) {
			mInstance = new MyPreferences();
		}
		return mInstance;
	}

	/**
	 * Called again on each PhoneCallService start, so the context, preferences and AudioManager
	 * are replaced every time. Until the first call, mSharedPreferences is null and every accessor
	 * would fail.
	 */
	public void init(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	    public boolean SpeakOnlyOnBluetooth() {
        return mSharedPreferences.getBoolean("TalkWhenBluetoothConnected", false);
    }

   public  boolean speakNameAfter() {
        return mSharedPreferences.getBoolean("SpeakNameAfter", false);
    }

	
	
	public String getCallerIdPrompt() {
		return mSharedPreferences.getString("CallerIDMessage", "Call from");
	}

	public boolean isSMSCallerIdOn()
	{
	return mSharedPreferences.getBoolean("EnableSMSCallerID", false);
	}

	public boolean isAutoRestartServiceOn()
	{
	return mSharedPreferences.getBoolean("AutoRestartService", true);
	}
	
	  public boolean isSpeakSMSMessage()
	    {
	    return mSharedPreferences.getBoolean("SpeakTextMsg", false);
	    }
	  
	  public String getSMSCallerIDMessage() {
		  return mSharedPreferences.getString("SMSCallerIDMessage", "Message from");
	  }
	  
	  public void  setDontSpeakContacts(String value)
	  {
		  mSharedPreferences.edit().putString("DontSpeakConttacts", value).commit(); 
	  }
	  
	  public String getDontSpeakContacts() {
		  return mSharedPreferences.getString("DontSpeakConttacts", "");
	  }
	  
	  public void  setSpeakContacts(String value)
	  {
		  mSharedPreferences.edit().putString("SpeakConttacts", value).commit(); 
	  }
	  
	  public String getSpeakContacts() {
		  return mSharedPreferences.getString("SpeakConttacts", "");
	  }
	  // Checks the comma separated "don't speak" list for the given contact id
	  public boolean isDoNotSpeakContact(long contactId) {
		  // The stored list is split on commas and each entry is trimmed. Blank entries are
		  // skipped, so "12, ,34" checks 12 and then 34. The empty default gives no usable
		  // entries, so the method returns false. A non-numeric entry makes Long.parseLong throw
		  // NumberFormatException to the caller. The loop returns at the first match.
		  String [] cons=getDontSpeakContacts().split(",");
		  
		  	for(int i=0;i< cons.length;i++) {
		  		 if (cons[i].trim().length()>0){
		  		long conId=Long.parseLong(cons[i].trim());
		  		
		  		if(conId==contactId) 
		  			{
		  				
		  			return true;
		  			}
		  		 }
		  		}
		  return false;
	  }
	  
	  

	// for speaking caller id using phones volume level
	public boolean isUseSystemVolume() {
		return mSharedPreferences.getBoolean("UseSystemVolume", false);
	}
	
	// on ringer off
	public boolean isSpeakOnRingerOff() {
		return mSharedPreferences.getBoolean("SpeakOnRingerOff", false);
	}
	

	// Lower Ringer volume before speaking caller id
	public boolean isLowerRingerBeforeCallerID() {
		  return mSharedPreferences.getBoolean("LowerRingerBeforeCallerID", false);
	  }

	  public  void setIsBatteryHealthEnabled(boolean value) {
		  mSharedPreferences.edit().putBoolean("IsBatteryHealthEnabled", value).commit(); 
	  }

	  public  boolean getIsBatteryHealthEnabled() {
		  return mSharedPreferences.getBoolean("IsBatteryHealthEnabled", false);
	  }


	  public  int getBatteryHealthLevel() {
		  return mSharedPreferences.getInt("BatteryHealthLevel", 5);
	  }


	  public  void setBatteryHealthLevel(int value) {
		  mSharedPreferences.edit().putInt("BatteryHealthLevel", value).commit(); 
	  }

	 public String getBatteryHealthLevelPrompt() {
		  return mSharedPreferences.getString("BatteryHealthLevelPrompt", "Please charge your phone");
	  }

	  public void setBatteryHealthLevelPrompt(String value) {
		  mSharedPreferences.edit().putString("BatteryHealthLevelPrompt", value).commit(); 
	  }

	

	public boolean isTurnoffRinger() {
		return mSharedPreferences.getBoolean("TurnoffRinger", false);
	}

	/**
	 * Falls back to the device's maximum music-stream level when no "Volume" value is stored. If
	 * init() received no AudioManager, the fallback is 15.
	 */
	public int getDesiredVolume() {

		// Fallback used only when audio is null.
		int mediaVolume = 15;

		if (audio != null) {
			mediaVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		return mSharedPreferences.getInt("Volume", mediaVolume);
	}

	public boolean isQuickTurnOffEnabled() {
		return mSharedPreferences.getBoolean("ProximityCheckBox", false);
	}

	public void setIsTurnoffRinger(boolean value) {
		mSharedPreferences.edit().putBoolean("TurnoffRinger", value).commit();

	}

	public void setTalkingSpeed(int speed) {
		mSharedPreferences.edit().putInt("Talkingspeed", speed).commit();
	}

	public int getTalkingSpeed() {
		return mSharedPreferences.getInt("Talkingspeed", 4);
	}

	 public boolean isShakeEnabled() {
			return mSharedPreferences.getBoolean("ShakeCheckBox", true);
		}
	  
	  /**
	   * Each step adds 0.25, so the multiplier equals speed × 0.25. The stored default of 4 gives
	   * 1.0 and 12 gives 3.0. Any speed outside 0–12 matches no case and keeps the initial 1.
	   */
	  public float getSpeechRate(int speed){
	  float rate=1;
		  switch(speed) {
		  case 0:
		   rate = 0F;
		   break;
		  case 1:
		   rate = .25F;
		   break;
		  case 2:
		   rate = .50F;
		   break;
		  case 3:
		   rate = .75F;
		   break;
		  case 4:
		   rate = 1;
		   break;
		  case 5:
		   rate = 1.25F;
		   break;
		  case 6:
		   rate = 1.50F;
		   break;
		  case 7:
		   rate = 1.75F;
		   break;
		  case 8 :
		   rate = 2F;
		   break;
		  case 9 :
		   rate = 2.25F;
		   break;
		  case 10:
		   rate = 2.50F;
		   break;
		  case 11:
		   rate = 2.75F;
		   break;
		  case 12:
		   rate = 3F;
		   break;
		  }
		  return rate;
	}

	
}
