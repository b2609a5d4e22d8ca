/*
 * Speaks the caller's name or number aloud for an incoming call. Each start request reruns
 * initialize(), reads the number from PhoneCallState, and stops early when there is no number or
 * the service is switched off. Otherwise onCallStart() checks the ringer mode and the don't-speak
 * list, looks up the contact and hands a MyTask to the Playback AsyncTask. Playback reads the
 * repeat and working-hour settings on a background thread, arms Silence, and calls
 * speakNameNumber() as often as RepeatCount asks; each utterance goes through SpeakSmart(), which
 * sets the volume, may mute or silence the ringer, speaks and restores. The fields defaultPref,
 * audio, mMessageHolder, mRepeatCount and mWorkingHours are shared between the main thread and
 * that background task.
 */
package com.weltatra.TalkingCallerID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import com.weltatra.TalkingCallerID.New.MyContact;
import com.weltatra.TalkingCallerID.New.MyTimeOfDay;
import com.weltatra.TalkingCallerID.New.Silence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class PhoneCallService extends Service {

    static int originalVolume;
    AudioManager audio;
    /**
     * Filled by initPreferences from "WorkingHours". A value of 1 speaks only between 9 and 17, 2
     * passes the bounds 17 and 9, and any other value speaks at any time.
     */
    int mWorkingHours;
    Intent intent;
    Context mContext;
    private SharedPreferences defaultPref = null;
    /**
     * Selects the sleep in addPreferedDelay; initPreferences sets it to 1, which means 1000 ms.
     */
    int mInterval;
    /**
     * Filled from "RepeatCount". A value of 0 speaks once, 1 three times, 2 five times and 3 for
     * as long as the phone rings. Any other value matches no case in announceCaller and nothing is
     * spoken.
     */
    int mRepeatCount;
    private Playback mPlayback = null;
    private PowerMonitorBroadcastReceiver mBatteryHealthBroadcastReciever;
    private MessageHolder mMessageHolder;
    
    /**
     * Returning null means clients cannot bind; the service only works through start requests.
     */
    @Override
    public IBinder onBind(Intent serviceIntent) {
        intent = serviceIntent;
        return null;
    }

    /**
     * Runs at the start of every onStart, so the singletons are re-bound to the current context on
     * each call. setDefaultValues with false writes the settings.xml defaults only if they have
     * not been applied before.
     */
    private void initialize() {
        mContext = getBaseContext();

        PreferenceManager.setDefaultValues(mContext, R.xml.settings, false);
        MyLog.getInstance().setContext(mContext);
        MyPreferences.getInstance().init(mContext);

        PhoneNumberFormatter.Instance().Init(mContext);


        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Clears the stored TurnoffRinger flag at every start so it cannot carry over from an
        // earlier call; logLowVolume and getStreamType read it.
        MyPreferences.getInstance().setIsTurnoffRinger(false);

        // With the service switched on and battery alerts enabled, the receiver is registered.
        // With the service off, any receiver still held is unregistered and dropped, so onDestroy
        // will not unregister it again.
        if (MyPreferences.getInstance().isAutoRestartServiceOn()) {
            if (MyPreferences.getInstance().getIsBatteryHealthEnabled()) {
                // drop the receiver of an earlier start before registering a new one
                if(mBatteryHealthBroadcastReciever != null) {
                    mContext.unregisterReceiver(mBatteryHealthBroadcastReciever);
                }
                // BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
                // battery state at once.
                IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                mBatteryHealthBroadcastReciever = new PowerMonitorBroadcastReceiver();
                mContext.registerReceiver(mBatteryHealthBroadcastReciever, filter);
            }
        } else {
            if(mBatteryHealthBroadcastReciever != null) {
                mContext.unregisterReceiver(mBatteryHealthBroadcastReciever);
                mBatteryHealthBroadcastReciever = null;
            }
        }

        Silence.getInstance().init(mContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TextToSpeakEngine.getInstance().initialize(getBaseContext());
        Log.d("SKI-SERVICE", "Started");
    }

    /**
     * The receiver only becomes non-null inside initialize(), which also sets mContext, so the
     * null check covers both.
     */
    @Override
    public void onDestroy() {
        if (TextToSpeakEngine.getInstance() != null) {
            TextToSpeakEngine.getInstance().stop();
            TextToSpeakEngine.getInstance().shutdown();
        }
        if(mBatteryHealthBroadcastReciever != null) {
            mContext.unregisterReceiver(mBatteryHealthBroadcastReciever);
        }
        super.onDestroy();
    }

    @Override
	public void onStart(Intent intent, int startId) {
        // This must run before defaultPref is read below, since defaultPref stays null until
        // initialize() sets it. It also starts the battery alert, which needs no number.
        initialize();
	    // The number is read from shared call state that another component fills in; the start
	    // intent does not carry it.
	    String phoneNumber = PhoneCallState.getInstance().getPhoneNumber();

	    //check to see if there is a phone number
	    if(phoneNumber == null || phoneNumber.length() == 0) {
	        //well there is no number so nothing to talk about
	        MyLog.getInstance().WriteLog("ATTENTION! THERE IS NO PHONE NUMBER TO SPEAK.");
	        return;
	    }
	    //okay we have a phone number so first log to the log file
	    MyLog.getInstance().WriteLog("FYI! SERVICE RECEIVED THE REQUEST TO SPEAK.");
        MessageInfo callerInfo = new PhoneMessageInfo(phoneNumber);
        // A new holder for each call; Playback and the speak methods read the prompt, message and
        // name from it later on the background thread.
        mMessageHolder = new MessageHolder();
        mMessageHolder.setMessageInfo(callerInfo);
	    //now check to see that the user wants to continue with this
	    boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
	    if (!autoRestart) {
	        //The user has set the application to off so do nothing
	        MyLog.getInstance().WriteLog("Application is set to OFF, caller id will not speak the caller name. **POTENTIAL ISSUE**");
	        return;
	    }
	    //now okay so now check the volume
	    logLowVolume();
		originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
		
		// setup & start the code that catches quick turn off
		Silence.getInstance().reset();

	        onCallStart();
	    }

	/**
	 * Only warns, by Toast and log, and never stops the caller ID. With system volume in use it
	 * checks the ring stream, unless the TurnoffRinger flag is set. Otherwise it checks both the
	 * stored desired level and the current music level; for example, a desired level of 7 with the
	 * music stream at 1 still warns.
	 */
	private void logLowVolume() {
	    if (defaultPref != null && audio != null) {
	        int desiredVolume = defaultPref.getInt("Volume", audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

	        int ringerVolume= audio.getStreamVolume(AudioManager.STREAM_RING);
	        int mediaVolume=audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	        
	        String out="Talking Caller ID - Ringer/media volume is too low to hear the talking caller id. Adjust ringer/media volume to hear the talking caller id.";
	        
	    if (MyPreferences.getInstance().isUseSystemVolume()) {
	    	// for speaking caller id using phones volume
	    	if ((ringerVolume <= 1 &&!(MyPreferences.getInstance().isTurnoffRinger()))) {
	  	        Toast.makeText(mContext, out, Toast.LENGTH_LONG).show();
	            MyLog.getInstance().WriteLog("WARNING! Ringer volume is too low to hear the talking caller id. Adjust ringer volume to hear the talking caller id.");
	    		
	    	}
	    }
	    else {
	        if(desiredVolume <= 1 || mediaVolume <= 1) {
	            Toast.makeText(mContext, out, Toast.LENGTH_LONG).show();
	            MyLog.getInstance().WriteLog("WARNING! Media volume is too low to hear the talking caller id. Adjust volume in app''s settings screen.");
	        }
	    	
	    }
	    }
	}

	     private void onCallStart() {
	        try {
	            MyGlobals.setMuteIt(false);

	            
	            //First check to see if the phone is in silent or vibrate
	            boolean talkIfOnSilient = defaultPref.getBoolean("SpeakOnRingerOff", false);
	            // Silent or vibrate mode ends the call handling here unless "SpeakOnRingerOff" is
	            // set.
	            if (!talkIfOnSilient && (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)) {
	                MyLog.getInstance().WriteLog("Your phone is on silent or on vibrate. However Talk on Ringer OFF is NOT set. Caller id will not speak. **POTENTIAL ISSUE**");
	                Toast.makeText(mContext, "Talking Caller ID - Your phone is on silent or on vibrate so cannot speak the caller id.", Toast.LENGTH_LONG).show();
	                return;
	            }

	            //check to see that this isn't a number that we shouldn't be speaking
	            MyContact contact = new MyContact(mMessageHolder.getMessageInfo().getIncomingPhoneNumber());
	            contact.initialize(mContext);
	            if(MyPreferences.getInstance().isDoNotSpeakContact(contact.ContactID)) {
	                MyLog.getInstance().WriteLog("Caller id will NOT speak because contact is in DO NOT CALL List. **POTENTIAL ISSUE**");
	                return;
	            }
	            //now we are about to speak so get the contact info
	            MyTask task = getIncomingCallContactAsTask(contact);
	            MyLog.getInstance().WriteLog("Caller Name= " + task.Name + "Caller Phone # = " + task.Phone);
	            mPlayback = new Playback();
	            // doInBackground runs on a worker thread, so the repeat loop and its sleeps do not
	            // block the service's main thread.
	            mPlayback.execute(task);
	        } catch (Exception exp) {
	            MyLog.getInstance().WriteLog("ERROR in OnCallStart(). **POTENTIAL ISSUE** " + exp.getMessage());
	        }
	    }

	     /**
	      * The message info receives the contact name, or the formatted number when no contact
	      * name exists, so the prompt message always has something to say. task.Name stays null in
	      * that case, which makes speakNameNumber fall through to the number branch.
	      */
	     private MyTask getIncomingCallContactAsTask(MyContact contact) {
	    MyTask task = new MyTask();
	    task.Name = contact.Name;
	    String pNumber = mMessageHolder.getMessageInfo().getIncomingPhoneNumber();
	    task.Phone = PhoneNumberFormatter.Instance().format(pNumber);
	    mMessageHolder.getMessageInfo().setName(contact.Name != null ? contact.Name : task.Phone);
	    return task;
	}

	class MyTask {
		public TextToSpeech mSpeech;
		public String Name;
		public String Phone;
	}

	/**
	 * All three type parameters are MyTask; the task passed in is returned unchanged on every
	 * path.
	 */
	class Playback extends AsyncTask<MyTask, MyTask, MyTask> {
		@Override
		protected MyTask doInBackground(MyTask... params) {
		    // Must run first, because the working-hours check and announceCaller read the fields
		    // it fills. A non-numeric stored value makes parseInt throw here, before Silence is
		    // armed.
		    initPreferences();
						
		    //now check the working hours
		    boolean workingHours=true;
		    try {
		        if (mWorkingHours == 1) {
		            workingHours = MyTimeOfDay.isTimeBetween(9, 17);
		        } else if (mWorkingHours == 2) {
		            workingHours = MyTimeOfDay.isTimeBetween(17, 9);
		        }

		        if (!workingHours) {
		            MyLog.getInstance().WriteLog("Will NOT speak caller name/number because it is not the working hours.");
		            return params[0];
		        }

		        // watch for a quick turn off (proximity or shake) while speaking
		        if (MyPreferences.getInstance().isQuickTurnOffEnabled() || MyPreferences.getInstance().isShakeEnabled()) {
		            Silence.getInstance().start();
		        }

		        announceCaller(params[0]);

		    } finally {
		        Silence.getInstance().end();
		    }

		    return params[0];
		}

		private void announceCaller(MyTask task) {
		    MyLog.getInstance().WriteLog("announceCaller Start");

		    //Now talk as many times as there are repeat counts
		    try {
		        // Cases 0–2 stop early in effect once ringing ends, because speakNameNumber then
		        // only logs. Case 3 loops on the ringing state itself, paced by the delays inside
		        // speakNameNumber.
		        switch (mRepeatCount) {
		            case 0:
		                speakNameNumber(task.Name, task.Phone);
		                break;
		            case 1:
		                for(int i = 0; i < 3; i ++) {
		                    speakNameNumber(task.Name, task.Phone);
		                }
		                break;
		            case 2:
		                for(int i = 0; i < 5; i ++) {
		                    speakNameNumber(task.Name, task.Phone);
		                }
		                break;
		            case 3:
		                while (isPhoneRinging()) {
		                    speakNameNumber(task.Name, task.Phone);
		                }
		                break;
		        }
		    } finally {
		        // Stops any queued speech once the repeats end or an exception leaves the loop.
		        TextToSpeakEngine.getInstance().stop();
		    }

		    MyLog.getInstance().WriteLog("announceCaller END");
		}

		private void initPreferences() {
		    String repeatCountStr = defaultPref.getString("RepeatCount", "3");
		    mRepeatCount = Integer.parseInt(repeatCountStr);

		    mInterval = 1;
		    
		    
		 // Get working hours
		    String workingHours = defaultPref.getString("WorkingHours", "0");
		    mWorkingHours = Integer.parseInt(workingHours);
		}

		/**
		 * Sleeps only while the phone still rings, so a call that was answered or ended is not
		 * held up. With mInterval at 1 each pass waits one second.
		 */
		private void addPreferedDelay() {
		    try {
		        if(isPhoneRinging()) {
		            switch (mInterval) {
		                case 0:
		                    Thread.sleep(100);
		                    break;
		                case 1:
		                    Thread.sleep(1000);
		                    break;
		                case 2:
		                    Thread.sleep(2000);
		                    break;
		            }
		        }
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		        MyLog.getInstance().WriteLog("addPreferedDelay ERROR" + e.getMessage());
		    }
		}

		private boolean isPhoneRinging() {
		    return PhoneCallState.getInstance().getIsPhoneRinging();
		}

		private void speakNameNumber(String callerName, String number) {
		    MyLog.getInstance().WriteLog("speakNameNumber Start");
		    // Once ringing stops, each remaining repeat only logs.
		    if (!isPhoneRinging()){
		        MyLog.getInstance().WriteLog("Currently Phone is no longer ringing. So App will NOT speak caller id Current state is " + PhoneStateReceiver.getCallState() + " ** POTENTIAL ISSUE**");
		    }
		    else if (Silence.getInstance().QuitTalking()) {
		    	    // Once Silence reports QuitTalking, each pass silences the ringer instead of
		    	    // speaking.
		    	    turnoffRinger();
		    	    // the loop that repeats while ringing keeps its pace instead of spinning
		    	    addPreferedDelay();
		    }
		    else {
		        // With "SpeakNameOnly" set, a caller without a contact name gets nothing spoken.
		        boolean speakNameOnly = defaultPref.getBoolean("SpeakNameOnly", false);

		        //okay now lets build the message and start speaking
		        String callerIdPrompt = mMessageHolder.getMessageInfo().getPrompt();
		        // The trailing space separates the prompt from the name or number that follows.
		        callerIdPrompt = callerIdPrompt + " ";
		       
		        try {
		            addPreferedDelay();
		        if (callerName != null && callerName.length() > 0) {
		            speakName(callerName, callerIdPrompt);

		        } else if (number != null && number.length() > 0) {
		            //now check to see if the speak name only is set
		            // if so then we can't speak this anymore
		            if (speakNameOnly) {
		                MyLog.getInstance().WriteLog("Speak Name only setting was set however app could not find contact for phone number. So App will NOT speak caller id. ** POTENTIAL ISSUE**");
		                return;
		            }
		            speakPhoneNumber(number, callerIdPrompt);
		        } else {
		            // Reached when both name and number are empty.
		            SpeakSmart(audio, "Call from name not unavailable", false, true);
		            MyLog.getInstance().WriteLog("Phone number and name was not found. So App will speak call from unavailable. ** POTENTIAL ISSUE**");
		            
		        }
		        } catch(Exception exp) {
		            MyLog.getInstance().WriteLog("Failed to Speak name because an error has occurred." + exp.getMessage());
		        }

		        MyLog.getInstance().WriteLog("speakNameNumber END");
		    }
		}

	/**
	 * The prompt comes before the number unless "SpeakNameAfter" is set. shortDelay true skips the
	 * long pause, and isName false makes SpeakSmart use speakNumber.
	 */
	private void speakPhoneNumber(String phoneNumber, String callerIdPrompt) {
		if (!MyPreferences.getInstance().speakNameAfter()) {
			SpeakSmart(audio,
					callerIdPrompt + " " + phoneNumber,
					true, false);
		} else {
			SpeakSmart(audio, phoneNumber + " "
					+ callerIdPrompt, true, false);
		}
	}

	/**
	 * By default one utterance speaks the prepared caller-ID message. With "SpeakNameAfter" set,
	 * the name and the prompt are spoken as two utterances, and each is followed by the long
	 * pause.
	 */
	private void speakName(String callerName, String callerIdPrompt) {
		if (!MyPreferences.getInstance().speakNameAfter()) {
			SpeakSmart(audio, mMessageHolder.getMessageInfo().getMessage(), false, true);			

		} else {
			SpeakSmart(audio, callerName, false, true);

			SpeakSmart(audio, callerIdPrompt, false, true);
		}
	}

	/**
	 * Sleeps MyConstants.LongInterval only for long-delay calls; an interruption ends the pause
	 * early without a log.
	 */
	private void addDelay(boolean shortDelay) {
		try {
		    if (!shortDelay) {
		        Thread.sleep(MyConstants.LongInterval);
		    }
		} catch (InterruptedException e) {

		}
	}

	/**
	 * The stored level is applied first. When system volume is used and the ringer is in normal
	 * mode, it is replaced by the music maximum scaled by the ring level. For example, a music max
	 * of 15 with the ring at 5 of 7 gives 15 × 0.714 = 10.7, rounded to 11.
	 */
	private void setCallerIdVolume() {
	    int volume = MyPreferences.getInstance().getDesiredVolume();
	    audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);


	    if (MyPreferences.getInstance().isUseSystemVolume()) {
	        if(audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {

	            // Scale the max music volume by the ratio of current ringer level to max ringer level
	            int maxMusicVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	            int selectedRingerVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
	            int maxRingerVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

	            float ratio = (float) selectedRingerVolume / maxRingerVolume;

	            int cv = Math.round(maxMusicVolume * ratio);

	            audio.setStreamVolume(AudioManager.STREAM_MUSIC, cv, 0);
	        }
	    }
	}
	
	// Silences the ringer for the rest of the call; PhoneStateReceiver.onCallEnd puts back the
	// mode saved at ring time.
	private void turnoffRinger() {
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	/**
	 * shortDelay true (numbers) skips the pauses and the ring muting, and isName picks speak over
	 * speakNumber. The ringer mode is captured before any change so the finally block can restore
	 * it.
	 */
	private void SpeakSmart(AudioManager audio, String value,
			boolean shortDelay, boolean isName) {
		boolean setmute=false; // whether the ringer was muted here
		int ringerMode = audio.getRingerMode();

	        if (!isPhoneRinging())
	        {
	            MyLog.getInstance().WriteLog("Currently Phone is no longer ringing. So now App will NOT speak caller id Current state is " + PhoneStateReceiver.getCallState() + " ** POTENTIAL ISSUE**");
	            // This return and the QuitTalking one below leave before anything is changed, so
	            // no restore is needed.
	            return;
			 }
	        if (Silence.getInstance().QuitTalking()) {
			    	    turnoffRinger(); 
			    	    return;
	        }
	    else {
	        setCallerIdVolume();

	        Log.d("Speak Smart", value);

	        try {
	            // Put the audio manager into silent mode while a wired headset is on
	            if (audio.isWiredHeadsetOn()) {
	                audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	                Log.d("Ringer Mode", String.valueOf(AudioManager.RINGER_MODE_SILENT));
	            }

	            // With Bluetooth A2DP audio on, the utterance sits between two pauses. Names go to
	            // the voice-call stream with a trailing " . ", and numbers are spoken with no
	            // stream parameter.
	            if (audio.isBluetoothA2dpOn()) {
	                   addDelay(shortDelay);
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	                            RingtoneManager rm = new RingtoneManager(mContext);
	                            rm.setStopPreviousRingtone(true);

	                    } 
	            	HashMap<String, String> streamTypeParam = new HashMap<String,String>();

	            	streamTypeParam.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
	          
	            	if (!isName) {  
	            		TextToSpeakEngine.getInstance().speakNumber(value, null);
	            		
	            	} else {
	            		TextToSpeakEngine.getInstance().speak(value + " . ", streamTypeParam);
	        					    		
	            	}
	            addDelay(shortDelay);
	        } else {
	            // Ring muting is applied only on the non-Bluetooth path.
	            if (shouldAdjustRingerVolume(shortDelay)) {
	                audio.setStreamMute(AudioManager.STREAM_RING, true);
	                Log.d("Ringer", "Mute");
	                setmute=true;
	            }
	            HashMap<String, String> streamTypeHash = getStreamType();

	            if (!isName) {
	                TextToSpeakEngine.getInstance().speakNumber(value, streamTypeHash);
	            } else {
	                TextToSpeakEngine.getInstance().speak(value, streamTypeHash);
	            }

	            MyLog.getInstance().WriteLog("Speaking Caller ID= " + value);

	            Log.d("SKI: Speaking", value);
	            addDelay(shortDelay);

	        }
	    } catch (Exception exp) {
	        StringWriter stackTrace = new StringWriter();
	        exp.printStackTrace(new PrintWriter(stackTrace));

	        MyLog.getInstance().WriteLog("Failed to speak caller id because there was an error.#2 " + exp.getMessage() + ";Stack Trace=" + stackTrace.toString());
	    } finally {
	        // Runs after success or a logged exception, undoing the mute and the headset
	        // silencing.
	        resetRingerVolume(ringerMode, shortDelay, setmute);

	        MyLog.getInstance().WriteLog("SpeakSmart END");
	    }
	}
	 }
	
	// map for setting music stream type
	private HashMap<String, String> getStreamType() {
		HashMap<String, String> streamTypeHash = new HashMap<String, String>();
		if (MyPreferences.getInstance().isTurnoffRinger()) {
		streamTypeHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_MUSIC));
		}
		else
		{
			streamTypeHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
					String.valueOf(AudioManager.STREAM_MUSIC));
		}
	

		return streamTypeHash;
	}

	// set the ringer back after speaking; what was muted is unmuted even if the ringer mode
	// changed meanwhile
	private void resetRingerVolume(int ringerMode, boolean shortDelay, boolean setmute) {
		if (setmute) {
			
			audio.setStreamMute(AudioManager.STREAM_RING, false); // reset
			Log.d("Ringer", "Un-mute");
			
		}
		// Restores the ringer mode saved at the start of SpeakSmart, which the wired-headset
		// branch changed to silent.
		if (audio.isWiredHeadsetOn()) {
			audio.setRingerMode(ringerMode);
			Log.d("Ringer", String.valueOf(ringerMode));
		}
	}
	
	// Lower Ringer volume before speaking caller id
	private boolean shouldAdjustRingerVolume(boolean shortDelay) {
		return (!shortDelay && MyPreferences.getInstance().isLowerRingerBeforeCallerID() && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE);
	}
	}
}
