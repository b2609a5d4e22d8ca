package com.weltatra.TalkingCallerID;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

/**
 * Process-wide holder for the app's default shared preferences. init() must run before any getter
 * or setter, because until then mSharedPreferences is null.
 */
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
	 * Each call replaces the context, preferences and audio manager, so the most recent caller's
	 * context wins.
	 */
	public void init(Context context) {
		mContext = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	    public boolean SpeakOnlyOnBluetooth() {
        boolean retVal = mSharedPreferences.getBoolean("TalkWhenBluetoothConnected", false);
        return retVal;
    }

   public  boolean speakNameAfter() {
        boolean retVal = mSharedPreferences.getBoolean("SpeakNameAfter", false);
        return retVal;
    }

	
	
	public String getCallerIdPrompt() {
		String prompt = mSharedPreferences.getString("CallerIDMessage", "Call from");
		return prompt;
	}

	public boolean isSMSCallerIdOn()
	{
	boolean isOn=mSharedPreferences.getBoolean("EnableSMSCallerID", false);
	return isOn;
	}

	public boolean isAutoRestartServiceOn()
	{
	boolean isAppOn=mSharedPreferences.getBoolean("AutoRestartService", true);
	return isAppOn;
	}
	
	  public boolean isSpeakSMSMessage()
	    {
	    boolean speakSMS=mSharedPreferences.getBoolean("SpeakTextMsg", false);
	    return speakSMS;
	    }
	  
	  public String getSMSCallerIDMessage() {
		  String msg= mSharedPreferences.getString("SMSCallerIDMessage", "Message from");  
		  return msg;
	  }
	  
	  /**
	   * The key's spelling must match getDontSpeakContacts exactly, or the list written here is
	   * never read back. commit() writes synchronously.
	   */
	  public void  setDontSpeakContacts(String value)
	  {
		  mSharedPreferences.edit().putString("DontSpeakConttacts", value).commit(); 
	  }
	  
	  public String getDontSpeakContacts() {
		  String retVal= mSharedPreferences.getString("DontSpeakConttacts", "");
		 return retVal;
	  }
	  
	  public void  setSpeakContacts(String value)
	  {
		  mSharedPreferences.edit().putString("SpeakConttacts", value).commit(); 
	  }
	  
	  public String getSpeakContacts() {
		  String retVal= mSharedPreferences.getString("SpeakConttacts", "");
		 return retVal;
	  }
	  // Checks the comma separated "don't speak" list for the given contact id
	  public boolean isDoNotSpeakContact(long contactId) {
		  boolean retVal=false;
		  String [] cons=getInstance().getDontSpeakContacts().split(",");
		  
		  	for(int i=0;i< cons.length;i++) {
		  		 if (cons[i].trim().length()>0){
		  		long conId=Long.parseLong(cons[i].trim());
		  		
		  		if(conId==contactId) 
		  			{
		  				
		  			return true;
		  			}
		  		 }
		  		}
		  return retVal;
	  }
	  
	  

	// for speaking caller id using phones volume level
	public boolean isUseSystemVolume() {
		boolean useSystemVolume = mSharedPreferences.getBoolean(
				"UseSystemVolume", false);
		return useSystemVolume;
	}
	
	// on ringer off
	public boolean isSpeakOnRingerOff() {
		boolean talkRingeroff = mSharedPreferences.getBoolean(
				"SpeakOnRingerOff", false);
		return talkRingeroff;
	}
	

	// Lower Ringer volume before speaking caller id
	public boolean isLowerRingerBeforeCallerID() {
		  boolean isOn= mSharedPreferences.getBoolean("LowerRingerBeforeCallerID", false);
		  return isOn;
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
	 * The default is the music stream's maximum, for example 15. If init has not supplied an audio
	 * manager, the fallback is 15.
	 */
	public int getDesiredVolume() {

		int mediaVolume = 15;

		if (audio != null) {
			mediaVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		return mSharedPreferences.getInt("Volume", mediaVolume);
	}

	public boolean isQuickTurnOffEnabled() {
		boolean result = mSharedPreferences.getBoolean("ProximityCheckBox",
				false);
		return result;
	}

	public void setIsTurnoffRinger(boolean value) {
		mSharedPreferences.edit().putBoolean("TurnoffRinger", value).commit();

	}

	public void setTalkingSpeed(int speed) {
		mSharedPreferences.edit().putInt("Talkingspeed", speed).commit();
	}

	public int getTalkingSpeed() {
		int speed = mSharedPreferences.getInt("Talkingspeed", 4);

		return speed;
	}

	 public boolean isShakeEnabled() {
			boolean result = mSharedPreferences.getBoolean("ShakeCheckBox", true);
			return result;
		}
	  
	  /**
	   * Maps a step from 0 to 12 onto a rate in quarter steps, so step 4 is 1.0 and step 8 is 2.0.
	   * Any other step returns 1.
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
