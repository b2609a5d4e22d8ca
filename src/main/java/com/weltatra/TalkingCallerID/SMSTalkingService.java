/*
 * Speaks an incoming SMS aloud, using the message text from the start intent and the sender number
 * held by PhoneCallState. onStart builds a MessageHolder, runs initialize, and checks the on/off
 * preference and the ringer or media volume. onCallStart then resolves the contact, stops when the
 * ringer is silent or on vibrate or when the contact is excluded, and runs a Playback task.
 * Playback reads its settings off the main thread and repeats each utterance through SpeakSmart,
 * which raises the media volume, may mute or silence the ringer, and restores both through
 * resetVolume. The service and its Playback tasks share the static volumes captured in onStart.
 */
package com.weltatra.TalkingCallerID;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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

import java.util.HashMap;

public class SMSTalkingService extends Service
{
	Intent				intent;
	AudioManager		audio;
	private SharedPreferences	defaultPref		= null;

	/**
	 * Filled from string preferences by Playback.initPreferences on the background thread each
	 * time a playback runs, then read by announceCaller, addPreferedDelay and doInBackground.
	 */
	int					mRepeatCount;
	int					mInterval;
	int					mWorkingHours;

	Context				mContext;

	/**
	 * Most recently started playback; onStart checks its status to decide whether to capture the
	 * media volume again.
	 */
	private Playback	mPlayback		= null;

	/**
	 * Written in onStart and read by resetVolume after every utterance of every Playback, so a
	 * newer message changes the level that a running playback restores to.
	 */
	static int	originalVolume;
	static int	originalMediaVolume;

	private  MessageHolder mMessageHolder;
	
	/**
	 * Binding is not supported: the intent is kept in a field and null is returned.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		this.intent = intent;
		return null;
	}

	/**
	 * Sets up the singletons that Playback relies on, along with audio and defaultPref. onStart
	 * calls it for each message before it reads any preference, because defaultPref stays null
	 * until this runs.
	 */
	private void initialize()
	{
		mContext = getApplicationContext();
		MyLog.getInstance().setContext(mContext);
		MyPreferences.getInstance().init(mContext);
		TextToSpeakEngine.getInstance().initialize(mContext);
		PhoneNumberFormatter.Instance().Init(mContext);

		audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		defaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		Silence.getInstance().init(mContext);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Stops any speech in progress and shuts down the shared text-to-speech engine.
	 */
	@Override
	public void onDestroy()
	{
		if (TextToSpeakEngine.getInstance() != null)
		{
			TextToSpeakEngine.getInstance().stop();
			TextToSpeakEngine.getInstance().shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		String phone = null;
		String msg = null;

		// A null intent leads to no work at all, and nothing is spoken.
		if (intent != null)
		{
			if (intent.hasExtra("SMSMessage"))
				msg = intent.getStringExtra("SMSMessage");

			// The number comes from the shared call-state singleton, not from the intent. The
			// service returns early when either the number or the text is null or empty.
			PhoneCallState phoneCallState = PhoneCallState.getInstance();
			phone = phoneCallState.getPhoneNumber();

			if (msg == null || msg.length() == 0 || phone == null || phone.length() == 0)
				MyLog.getInstance().WriteLog("ATTENTION! THERE IS NO PHONE NUMBER OR MSG TO SPEAK.");
			else
			{
				// set the message
				MessageInfo info = new SMSMessageInfo(phone, msg);
				mMessageHolder = new MessageHolder();
				mMessageHolder.setMessageInfo(info);
			
				// Runs after the holder is built and before defaultPref is read on the next line.
				initialize();

				boolean autoRestart = defaultPref.getBoolean("AutoRestartService", true);
				if (!autoRestart)
					MyLog.getInstance()
							.WriteLog(
									"Application is set to OFF, caller id will not speak the caller name. **POTENTIAL ISSUE**");
				else
				{
					// Both volumes are read before anything changes them, so they hold the user's
					// own levels for the restore; while an earlier message is still spoken, the
					// media level it found stays.
					originalVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

					if (mPlayback == null || mPlayback.getStatus() == AsyncTask.Status.FINISHED)
						originalMediaVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

					// Clears any earlier quit request so that this message's checks of QuitTalking
					// start from a fresh state.
					Silence.getInstance().reset();

					// The stream that gates speech follows the system-volume setting: with it on,
					// a ringer at 0 blocks speech; with it off, a media volume at 0 blocks it.
					if (MyPreferences.getInstance().isUseSystemVolume() && originalVolume <= 0)
						MyLog.getInstance().WriteLog("Your phone ringer volume is ZERO. So I will not speak the message");
					else if (!MyPreferences.getInstance().isUseSystemVolume() && originalMediaVolume <= 0)
						MyLog.getInstance().WriteLog("Your phone media volume is ZERO. So I will not speak the message.");
					else
						onCallStart();
				}
			}
		}
	}

	private void onCallStart()
	{
		try
		{

			// Clears the global mute flag before each new announcement.
			MyGlobals.setMuteIt(false);
			boolean talkIfOnSilient = defaultPref.getBoolean("SpeakOnRingerOff", false);
			// With SpeakOnRingerOff false, silent and vibrate modes only show a toast and log a
			// line, and no Playback is started.
			if (talkIfOnSilient == false
					&& (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))
			{
				MyLog.getInstance()
						.WriteLog(
								"Your phone is on silent or on vibrate. However Talk on Ringer OFF is NOT set. Caller id will not speak. **POTENTIAL ISSUE**");

				Toast.makeText(mContext, "Talking Caller ID - Your phone is on silent or on vibrate.", Toast.LENGTH_LONG)
						.show();
			}
			else
			{
				// Looks up the contact by the sender's number; ContactID feeds the do-not-speak
				// check and Name feeds the task.
				MyContact contact = new MyContact(mMessageHolder.getMessageInfo().getIncomingPhoneNumber());
				contact.initialize(mContext);

				// is contact in Do Not Call list?
				if (MyPreferences.getInstance().isDoNotSpeakContact(contact.ContactID))
					MyLog.getInstance().WriteLog(
							"Caller id will NOT speak because contact is in DO NOT CALL List. **POTENTIAL ISSUE**");
				else
				{
					MyTask task = getIncomingCallContactAsTask(contact);
					MyLog.getInstance().WriteLog("Caller Name= " + task.Name + "Caller Phone # = " + task.Phone);
					// Each call starts a fresh AsyncTask, because a task can run only once;
					// mPlayback then points at it for onStart's status check.
					mPlayback = new Playback();
					mPlayback.execute(task);
				}
			}
		}
		catch (Exception exp)
		{
			MyLog.getInstance().WriteLog("ERROR in OnCallStart(). **POTENTIAL ISSUE** " + exp.getMessage());
		}

	}

	/**
	 * Copies the contact name into the task and formats the number. It stores the contact name in
	 * the message info, or the formatted number when there is no name, so the prompt and message
	 * can use it.
	 */
	private MyTask getIncomingCallContactAsTask(MyContact contact)
	{
		MyTask task = new MyTask();
		task.Name = contact.Name;
		String pNumber = mMessageHolder.getMessageInfo().getIncomingPhoneNumber();
		task.Phone = PhoneNumberFormatter.Instance().format(pNumber);

		// set the Name
		mMessageHolder.getMessageInfo().setName((contact.Name != null ? contact.Name : task.Phone));
		return task;
	}

	class Playback extends AsyncTask<MyTask, MyTask, MyTask>
	{
		// Each playback keeps the message it was started for, so a later SMS does not replace it.
		private final MessageHolder mMessageHolder = SMSTalkingService.this.mMessageHolder;

		@Override
		protected MyTask doInBackground(final MyTask... params)
		{

			// Loaded on each run, so changes saved in Settings take effect for the next SMS
			// without restarting the service.
			initPreferences();

			boolean workingHours = true;
			try
			{
				// WorkingHours "1" allows speech only between hours 9 and 17, and "2" only between
				// 17 and 9. Any other value leaves workingHours true, so speech is always allowed.
				if (mWorkingHours == 1)
				{
					workingHours = MyTimeOfDay.isTimeBetween(9, 17);
				}
				else if (mWorkingHours == 2)
				{
					workingHours = MyTimeOfDay.isTimeBetween(17, 9);
				}
				if (!workingHours)
				{
					MyLog.getInstance().WriteLog(
							"Will NOT speak caller name/number because it is not the working hours.");
				}
				else
				{
					Silence.getInstance().start();
					announceCaller(params[0]);
				}

			}
			finally
			{
				// end runs even when speech was skipped or threw, so each start is matched with an
				// end.
				Silence.getInstance().end();
			}
			return params[0];
		}

		private void announceCaller(final MyTask task)
		{
			// RepeatCount "0" and "3" speak once, "1" three times and "2" five times. Any other
			// number speaks nothing.
			switch (mRepeatCount)
			{
			case 0:
			case 3:
				speakNameNumber(task.Name, task.Phone);
				break;
			case 1:
				for (int i = 0; i < 3; i++)
					speakNameNumber(task.Name, task.Phone);
				break;
			case 2:
				for (int i = 0; i < 5; i++)
					speakNameNumber(task.Name, task.Phone);
				break;
			default:
				break;
			}
		}

		/**
		 * Each setting is stored as a numeric string; the defaults are "3" for repeats (one
		 * utterance), "0" for the interval and "0" for working hours.
		 */
		private void initPreferences()
		{
			// get user's preference for repeat count
			String repeatCountStr = defaultPref.getString("RepeatCount", "3");
			mRepeatCount = Integer.parseInt(repeatCountStr);

			// get user's preference for repeat interval
			String interval = defaultPref.getString("PlaybackInterval", "0");
			mInterval = Integer.parseInt(interval);

			// get user's preference for working hours
			String workingHours = defaultPref.getString("WorkingHours", "0");
			mWorkingHours = Integer.parseInt(workingHours);
		}

		private void addPreferedDelay()
		{
			try
			{
				// Interval 0 waits 100 ms, while 1 and 2 each wait 2000 ms. Other values add no
				// wait.
				switch (mInterval)
				{
				case 0:
					Thread.sleep(100);
					break;
				case 1:
					Thread.sleep(2000);
					break;
				case 2:
					Thread.sleep(2000);
					break;
				}
			}
			catch (final InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		private void speakNameNumber(final String callerName, final String number)
		{
			// Checked before every repeat, so a silence request raised during playback stops the
			// remaining utterances.
			if (Silence.getInstance().QuitTalking())
				return;

					boolean speakNameOnly = defaultPref.getBoolean("SpeakNameOnly", false);
					String callerIdPrompt = mMessageHolder.getMessageInfo().getPrompt();
					callerIdPrompt = callerIdPrompt + " ";

					try
					{
						addPreferedDelay();

						// A known name is spoken first. Without one, the number is spoken unless
						// SpeakNameOnly is set. With neither, a fixed phrase is spoken instead.
						if (callerName != null && callerName.length() > 0)
							speakName(callerName, callerIdPrompt);
						else if (number != null && number.length() > 0)
						{
							if (speakNameOnly)
								MyLog.getInstance()
										.WriteLog(
												"Speak Name only setting was set however app could not find contact for phone number. So App will NOT speak caller id. ** POTENTIAL ISSUE**");
							else
								speakPhoneNumber(number, callerIdPrompt);
						}
						else
						{
							SpeakSmart(audio,"Call from name not unavailable", false, true);
							MyLog.getInstance().WriteLog("Phone number and name was not found. So App will speak call from unavailable. ** POTENTIAL ISSUE**");
						}
					}

					catch (final Exception exp)
					{
						MyLog.getInstance().WriteLog("Failed to Speak name because an error has occurred." + exp.getMessage());
					}
			
		}

		

		private void speakPhoneNumber(final String phoneNumber, final String callerIdPrompt)
		{
			
			// Speaks the message text through the number path of SpeakSmart. The number passed in
			// is not used.
			SpeakSmart(audio,mMessageHolder.getMessageInfo().getMessage(), false, false);			
		}

		private void speakName(final String callerName, final String prompt)
		{
			// Speaks the message text through the name path of SpeakSmart.
			SpeakSmart(audio,mMessageHolder.getMessageInfo().getMessage(), false, true);
		}

		
		private void addDelay(boolean shortDelay)
		{
			// Only a long delay is ever inserted; shortDelay true means no wait at all.
			if (!shortDelay)
			{
				try
				{
					Thread.sleep(MyConstants.LongInterval);
				}
				catch (final InterruptedException e)
				{
				}
			}
		}

		/**
		 * Sets STREAM_MUSIC for one utterance, which resetVolume later undoes. With system volume
		 * on and the ringer audible, the music level is scaled from the ringer level; otherwise
		 * the stored "Volume" preference is used, which defaults to the stream maximum.
		 */
		private void setCallerIdVolume()
		{
			int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int volume = defaultPref.getInt("Volume", maxVolume);
			
			if (MyPreferences.getInstance().isUseSystemVolume() && 
				audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT && 
				audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE)
			{
				int maxMusicVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int selectedRingerVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
				int maxRingerVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

				float ratio = (float)selectedRingerVolume / maxRingerVolume;

				// Ringer 5 of 7 with a music maximum of 15 gives a ratio of about 0.714, so the
				// music level becomes round(10.71) = 11.
				int cv = Math.round(maxMusicVolume * ratio);

				audio.setStreamVolume(AudioManager.STREAM_MUSIC, cv, 0);
				MyLog.getInstance().WriteLog("setCallerIdVolume # 1 Setting Music Volume=" + String.valueOf(cv));
			}
			else
			{
				
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				MyLog.getInstance().WriteLog("setCallerIdVolume # 2 Setting Music Volume=" + String.valueOf(volume));
			}
		}
		
		private void SpeakSmart(AudioManager audio,String value,boolean shortDelay,boolean isName)
		{
			boolean setmute = false;
			boolean setsilent = false;
			// Captured before any change, so resetVolume can put back the mode that a wired
			// headset caused to be silenced.
			int ringerMode = audio.getRingerMode();
			if (Silence.getInstance().QuitTalking())
				return;
			
			setCallerIdVolume();
			
			try
			{
				// With a wired headset, the ringer is silenced so that only the speech is heard;
				// setsilent tells resetVolume to restore the mode.
				if (audio.isWiredHeadsetOn()) 
				{
					//do nothing but disable ringer at this time 
					audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					setsilent = true;
				}
				    
				// On Bluetooth A2DP, a long pause is placed before and after the speech. Names go
				// to the voice-call stream; numbers are spoken with no stream parameters.
				if (audio.isBluetoothA2dpOn()) 
				{
					   
					//stop any previously playing ringtone, then speak
					addDelay(shortDelay);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					{
						RingtoneManager rm = new RingtoneManager(mContext);
						rm.setStopPreviousRingtone(true);
					}
					HashMap<String, String> streamTypeParam = new HashMap<String, String>();
					streamTypeParam.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
						if(! isName)
							TextToSpeakEngine.getInstance().speakNumber(value, null);
						else
							TextToSpeakEngine.getInstance().speak(value+ " . ", streamTypeParam);
						
					addDelay(shortDelay);						
				}
				else
				{
					// The ringer is muted only when LowerRingerBeforeCallerID is on and the ringer
					// is audible; setmute makes resetVolume unmute it.
					if (shouldAdjustRingerVolume(shortDelay))
					{
						audio.setStreamMute(AudioManager.STREAM_RING, true);
						MyLog.getInstance().WriteLog("SpeakSmart Setting Ringer Mute");
						setmute = true;
					}
					
					HashMap<String, String> streamTypeHash = getStreamType();
					if(! isName)
						TextToSpeakEngine.getInstance().speakNumber(value, streamTypeHash);
					else
						TextToSpeakEngine.getInstance().speak(value, streamTypeHash);
					
					MyLog.getInstance().WriteLog("Speaking Caller ID= " + value);	
					Log.d("SKI: Speaking", value);
						
				    addDelay(shortDelay);
				}
				
			
						
			}
			catch (final Exception exp)
			{
				MyLog.getInstance().WriteLog("Failed to speak caller id because there was an error.#2 "+exp.getMessage());
			}
			finally
			{
				// Runs on every path after the volume was raised, including failures, so the
				// ringer and media volume are always restored.
				resetVolume(ringerMode, shortDelay, setmute, setsilent);
			}
			
		}
		
		
		/**
		 * With TurnoffRinger set, speech plays on the media stream; otherwise it plays on the
		 * notification stream.
		 */
		private HashMap<String, String> getStreamType() 
		{
			HashMap<String, String> streamTypeHash = new HashMap<String, String>();

			if (MyPreferences.getInstance().isTurnoffRinger()) 
			{
				streamTypeHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));					
			}
			else 
				streamTypeHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));		
			return streamTypeHash;
		}
		

		/**
		 * Media volume always returns to the level captured in onStart, so setCallerIdVolume lasts
		 * for one utterance only. The ringer mode is restored if SpeakSmart silenced it for a wired
		 * headset, even if the headset is unplugged meanwhile.
		 */
		private void resetVolume(int ringerMode, boolean shortDelay, boolean setMute, boolean setSilent)
		{
			// Reset the ringer that SpeakSmart muted, even if the ringer mode changed meanwhile
			if (setMute)
			{
				audio.setStreamMute(AudioManager.STREAM_RING, false);
				MyLog.getInstance().WriteLog("resetVolume # 1 Setting Ringer Mute");
			}
			if (setSilent) 
			{
				audio.setRingerMode(ringerMode);
				MyLog.getInstance().WriteLog("resetVolume # 2 Ringer Mode="+String.valueOf(ringerMode));
			}
			// Reset the volume
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalMediaVolume, 0);
			MyLog.getInstance().WriteLog("resetVolume # 3 Setting Music Volume="+String.valueOf(originalMediaVolume));
		}

		private boolean shouldAdjustRingerVolume(boolean shortDelay)
		{
			return !shortDelay && MyPreferences.getInstance().isLowerRingerBeforeCallerID()
					&& audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT
					&& audio.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE;
		}

	}

	/**
	 * Carries the caller name and the formatted number from onCallStart into Playback.
	 */
	class MyTask
	{
		public String		Name;
		public String		Phone;
		public TextToSpeech	mSpeech;
	}
}
