/*
 * Singleton around the platform TextToSpeech. initialize builds the engine and sets the stored
 * speed; the asynchronous onInit then records the engine's default language and applies the chosen
 * one. Before every utterance the Language preference is applied again, so a change takes effect
 * on the next sentence. mIsInitialized is set only by setLanguage and gates the blocking waits,
 * stop and shutdown. initialize must run before any speak call or getLocale, since both the engine
 * and the context come from it.
 */
package com.weltatra.TalkingCallerID;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeakEngine implements TextToSpeech.OnInitListener {

	private TextToSpeech mTextToSpeech;
	private static TextToSpeakEngine instance;	
	private Locale mDefaultLanguage;
	/**
	 * Reset by initialize, onInit and shutdown; set again only when setLanguage completes without
	 * throwing.
	 */
	private boolean mIsInitialized;
	private Object mLocker = new Object();
	private Context mContext;

	private TextToSpeakEngine() {

	}

	/**
	 * Returns null after logging on API levels below DONUT. Otherwise it creates the instance on
	 * first use and returns the same one every time after that.
	 */
	public static TextToSpeakEngine getInstance() {
		int ver = Build.VERSION.SDK_INT;
		
		//Just to make sure Android OS is supported.
        if(ver >= Build.VERSION_CODES.DONUT) {
        	if(instance == null) 
        		instance = new TextToSpeakEngine();        				
        
        	return instance;
        }
        else {
        	MyLog.getInstance().WriteLog("ERROR ANDROID OS IS NOT SUPPORTED: " + String.valueOf(ver) + "**POTENTIAL ISSUE**");
        	return null;
        }
        
		
	}
	
	/*
	 * OnInitListener. Remembers the engine's default language and
	 * applies the language chosen in the preferences.
	 */
	@Override
	public void onInit(int status) {
		// Cleared first, so a failed init leaves the waits, stop and shutdown skipped.
		mIsInitialized = false;
		if (status == TextToSpeech.SUCCESS) {
			// Saved before setLanguage, so getLocale can fall back to it when no language is
			// chosen.
			mDefaultLanguage = mTextToSpeech.getLanguage();
			setLanguage();
		} 
		else if (status == TextToSpeech.ERROR) {
			MyLog.getInstance()
					.WriteLog("Failed to initialize TextToSpeech.");
		}
	}

	/**
	 * Each call replaces the engine. The old one is shut down first, and the language is applied
	 * only once the new one reports back in onInit.
	 */
	public void initialize(Context con) {
		try {
			mIsInitialized = false;
			mContext = con;
			// the engine this one replaces lets go of its service
			if (mTextToSpeech != null)
				mTextToSpeech.shutdown();
			mTextToSpeech = new TextToSpeech(con, this);
			// Preferences are initialized here before getTalkingSpeed is read.
			MyPreferences.getInstance().init(mContext);
			int speed = MyPreferences.getInstance().getTalkingSpeed();
			mTextToSpeech.setSpeechRate(MyPreferences.getInstance().getSpeechRate(speed));
		} catch (Exception exp) {
			MyLog.getInstance().WriteLog(
					"Failed to create TextToSpeech instance. " + exp.getMessage());
		}
	}

	public void speak(String value, HashMap<String, String> hashmap) {
		try {
			// Applying the language first picks up a Language preference changed since the last
			// utterance.
			setLanguage();
			mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);

			// Before initialization the call returns at once. After it, the method polls every 100
			// ms and blocks the caller until the queue is silent.
			if(mIsInitialized) {
				while (mTextToSpeech.isSpeaking()) {
					Thread.sleep(100);
				}
			}
		} catch (Exception exp) {
			MyLog.getInstance().WriteLog("Text to speech error. " + exp.getMessage());
		}
	}
	
	public void speakSync(String value, HashMap<String, String> hashmap) {
		try {
			setLanguage();
			//Speaks and waits even if the engine is not marked as initialized.
				mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);
					
				// Unlike speak, this waits whether or not the engine is marked initialized. That
				// is why screens call it through speakInBackground.
				while (mTextToSpeech.isSpeaking()) {
					Thread.sleep(100);
				}
		}catch(Exception exp) {
			MyLog.getInstance().WriteLog("speakSync() TextToSpeech Error: " + exp.getMessage() + "**POTENTIAL ISSUE**");
		}
	}

	/**
	 * speakSync on a thread of its own, so a screen's main thread does not wait for the sentence.
	 */
	public void speakInBackground(final String value) {
		// Each call starts a new thread. Because utterances use QUEUE_ADD, repeated previews play
		// one after another.
		new Thread(new Runnable() {
			@Override
			public void run() {
				speakSync(value, null);
			}
		}).start();
	}

	public TextToSpeech Speech()
	{
		return mTextToSpeech;
	}
	
	public void shutdown() {
		if (mTextToSpeech != null) {
			// The engine is released only if initialized; otherwise only the flag is cleared.
			if(mIsInitialized) {
				mTextToSpeech.shutdown();
				Log.d("TALKING CALLER ID > TTS", "shutdown");
			}
			mIsInitialized = false;
		}
	}
	
	public void stop() {
		 
		if (mTextToSpeech != null && mIsInitialized) {
			Log.d("TALKING CALLER ID > TTS", "stop");
			mTextToSpeech.stop();
		}
	}

	private void printLocales()
	{
		Locale[] availableLocales = Locale.getAvailableLocales();
		for(Locale locale : availableLocales) 
		{
			MyLog.getInstance().WriteLog("Language=" + locale.getLanguage() + "Country=" +locale.getCountry());
		}
	}
	
	private void setLanguage() {
		
		
		Locale loc = getLocale();

		try {
			// The result codes below mean missing voice data or an unsupported language, and US
			// English is used instead. Both branches mark the engine initialized.
			int langAvail = mTextToSpeech.setLanguage(loc);
			//Fall back to US English if the chosen language is unavailable
			if(langAvail == TextToSpeech.LANG_MISSING_DATA || langAvail == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				mTextToSpeech.setLanguage(Locale.US);	
				mIsInitialized = true;
			}
			else {			
				mIsInitialized = true;
			}
		}
		catch(Exception exp)
		{
			MyLog.getInstance().WriteLog("Failed to initialize TextToSpeech engine:" + exp.getMessage() + " **POTENTIAL ISSUE**");
		}
		
	}

	
	/**
	 * Behaves the same as speak but also writes errors to Logcat.
	 */
	public void speakNumber(String value, HashMap<String, String> hashmap) {
		try {
			setLanguage();
			mTextToSpeech.speak(value, TextToSpeech.QUEUE_ADD, hashmap);

			if(mIsInitialized) {
				while (mTextToSpeech.isSpeaking()) {
					Thread.sleep(100);
				}
			}
		} catch (Exception exp) {
			Log.d("ERR:TCI TTS>speakNumber", exp.getMessage());
			MyLog.getInstance().WriteLog("Text to speech error. " + exp.getMessage());
		}
	}
	
	
	 
	public Locale getLocale() {
		
		
        Locale myLocale = mDefaultLanguage;
       
       // The language is stored as a string index; the default "-1" reaches the default branch.
       // For example, "3" gives Locale.FRANCE.
       String lang = PreferenceManager.getDefaultSharedPreferences(mContext).getString("Language", "-1");
       
       int index = Integer.parseInt(lang);
       
       switch(index)
       {
       	case 0: myLocale = Locale.US; break;
       	case 1: myLocale = Locale.UK; break;
       	case 2: myLocale = Locale.CHINA; break;
       	case 3: myLocale = Locale.FRANCE; break;
       	case 4: myLocale = Locale.GERMANY; break;
       	case 5: myLocale = Locale.ITALY; break;
       	case 6: myLocale = Locale.JAPAN; break;
       	case 7: myLocale = Locale.KOREA; break;
       	case 8: myLocale = new Locale("spa", "MEX"); break;
       	case 9: myLocale = new Locale("spa", "ESP"); break;
       	case 10: myLocale = new Locale("spa", "USA"); break;
       	case 11: myLocale = new Locale("nld", "NLD"); break;
       	case 12: myLocale = new Locale("eng", "IND"); break;
       	case 13: myLocale = new Locale("pol", "POL"); break;
       	case 14: myLocale = new Locale("por", "BRA"); break;
       	case 15: myLocale = new Locale("rus", "RUS"); break;
       	case 16: myLocale = new Locale("hi", "IN"); break;
       	case 17: myLocale = new Locale("ind", "IDN"); break;
       	// mDefaultLanguage stays null until onInit succeeds, hence the US English fallback.
       	default:
       		//No language chosen: keep the engine's default, or US English
       		if(myLocale == null)
       			myLocale = Locale.US;
       		break;
       }

    return myLocale;
}

}
