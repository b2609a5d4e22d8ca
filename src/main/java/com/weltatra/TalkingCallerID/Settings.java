/*
 * Settings screen built from R.xml.settings whose clicks are routed by preference key. Some keys
 * open other screens, some restart PhoneCallService so it reloads its settings, one toggles a
 * persistent notification, and one resets stored values after a confirmation. Diagnose asks the
 * text-to-speech engine to check its voice data; onActivityResult then offers to install the data
 * or runs diagnose, which reports the first settings problem it finds. Each dialog is kept in
 * ttsNotInstalledDialog so that onPause can dismiss it.
 */
package com.weltatra.TalkingCallerID;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

public class Settings extends PreferenceActivity
{
	AudioManager	mAudioManager;
	Context			mContext;
	/**
	 * Holds the most recently shown dialog of any kind, whether the reset, install or diagnose
	 * dialog, and not only the install prompt.
	 */
	AlertDialog		ttsNotInstalledDialog	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mContext = this;
		// Gives the logger a context so that the writes made from this screen work even when the
		// service has not started.
		MyLog.getInstance().setContext(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		if (preference.getKey().equals("SoundAndVolume"))
		{
			Intent vol = new Intent(this, VolumeActivity.class);
			startActivity(vol);
		}
		else if (preference.getKey().equals("ShowStatusBarNotification"))
		{
			// The checkbox has already toggled its stored value by the time this runs, so
			// handleNotification acts on the new state.
			handleNotification();
		}
		else if (preference.getKey().equals("ProximityCheckBox"))
		{
			// Restarts the service so it reads the changed setting when it starts again.
			stopService(new Intent(mContext, PhoneCallService.class));
			startService(new Intent(mContext, PhoneCallService.class));
		}
		else if (preference.getKey().equals("Language"))
		{
			// The listener is attached when the item is clicked, so the restart happens when a new
			// language is chosen. Returning true lets the new value be saved.
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					stopService(new Intent(mContext, PhoneCallService.class));
					startService(new Intent(mContext, PhoneCallService.class));
					return true;
				}
			});
		}

		else if (preference.getKey().equals("SendErrorLog"))
		{
			MyLog.getInstance().ReportError();
		}
		else if (preference.getKey().equals("Diagnose"))
		{
			testTextToSpeech();
		}

		else if (preference.getKey().equals("Reset"))
		{
			// Are you sure do you want to reset
			ttsNotInstalledDialog = new AlertDialog.Builder(this).setTitle("Reset")
					.setMessage("Are you sure you want to Reset the settings to default settings?").setNegativeButton("No", null)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							// The media stream is set to its maximum now, and the same level is
							// stored as "Volume" for SMSTalkingService.setCallerIdVolume.
							int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
							mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

							// To change values of shared preferences
							SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor edit = defaultPref.edit();
							edit.putInt("Volume", max);
							edit.commit();

							// Set Play on Ringer Off to false
							defaultPref.edit().putBoolean("SpeakOnRingerOff", false).commit();

							// set the repeat count to 1
							defaultPref.edit().putString("RepeatCount", "1").commit();

							// set the playback interval to 2
							defaultPref.edit().putString("PlaybackInterval", "2").commit();

							// set the working hours
							defaultPref.edit().putString("WorkingHours", "0").commit();

							// reset the language
							defaultPref.edit().putString("Language", "0").commit();

							// set the talking speed
							MyPreferences.getInstance().setTalkingSpeed(4);

							// Restarts the service so the reset values are loaded, then closes
							// this screen.
							stopService(new Intent(mContext, PhoneCallService.class));
							startService(new Intent(mContext, PhoneCallService.class));

							Toast.makeText(mContext, "Talking Caller ID settings have been reset to original settings.",
									Toast.LENGTH_LONG).show();
							finish();
						}
					}).show();
		}

		else if (preference.getKey().equals("SpeakExceptContacts"))
		{
			Intent i = new Intent(this, AllContacts.class);
			i.putExtra("Msg", "Do not speak selected contacts");
			i.putExtra("Type", "1");
			startActivity(i);
		}
		else if (preference.getKey().equals("BatteryHealthAlert"))
		{
			Intent batteryIntent = new Intent(this, BatteryHealthActivity.class);
			startActivity(batteryIntent);
		}
		else if (preference.getKey().equals("TalkingSpeed"))
		{
			Intent talkingSpeed = new Intent(this, TalkingSpeed.class);
			startActivity(talkingSpeed);
		}
		// Every click is reported as handled, including keys that match no branch.
		return true;
	}

	private void handleNotification()
	{
		// Posts or cancels notification 99 according to the stored checkbox value; the value
		// written back is the same one just read.
		SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean showNotification = defaultPref.getBoolean("ShowStatusBarNotification", true);
		if (showNotification)
			setNotification("Select to go to Talking Caller ID.", R.drawable.alerton);
		else
			// cancel
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(99);
		defaultPref.edit().putBoolean("ShowStatusBarNotification", showNotification).commit();
	}

	private void setNotification(final String msg, int icon)
	{
		Intent notificationItent = new Intent(this, TextToSpeechActivity.class);

		// Tapping the notification opens TextToSpeechActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationItent, 0);
		Notification notification = new Notification(icon, msg, 0);
		notification.contentIntent = contentIntent;

		// The ongoing flag keeps the notification from being cleared by a swipe, so it stays until
		// handleNotification cancels id 99.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		NotificationManager mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMgr.notify(99, notification);
	}

	/**
	 * Request code for the voice-data check. Its value matches the notification id, but the two
	 * are used in unrelated APIs.
	 */
	private final int	My_Check_Data		= 99;

	private void testTextToSpeech()
	{
		Intent i = new Intent();
		i.setAction("android.speech.tts.engine.CHECK_TTS_DATA");
		// The engine's check activity replies through onActivityResult with the same request code.
		startActivityForResult(i, My_Check_Data);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any result other than CHECK_VOICE_DATA_PASS offers the install activity; a pass runs
		// diagnose.
		if (requestCode == My_Check_Data)
		{
			MyLog.getInstance().WriteLog(
					"TextToSpeechActivity:onActivityResult requestCode=" + String.valueOf(requestCode) + " resultCode="
							+ String.valueOf(resultCode));

			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				MyLog.getInstance().WriteLog("Settings:: Text To Speech is not installed.");

				ttsNotInstalledDialog = new AlertDialog.Builder(this)
						.setTitle("Talking Caller ID")
						.setMessage(
								"Text To Speech is not installed or missing Voice data. After installing Text To Speech/Data you MUST restart your phone. Install?")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// install it.
								MyLog.getInstance().WriteLog("Settings:: User selected the option to download TTS data.");
								Intent instIntent = new Intent();
								instIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
								startActivity(instIntent);
								dialog.dismiss();
							}
						}).setNegativeButton("No", null).create();
				ttsNotInstalledDialog.show();
			}
			else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				diagnose();
			}

		}
	}

	private void diagnose()
	{
		// Ringer level is read before any test, so diagnose reports the state as the user left it.
		int normalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

		// check if use system volume
		MyPreferences.getInstance().init(mContext);
		// The checks run in order and only the first failing one is shown: ringer at 1 or below
		// with system volume, stored volume at 1 or below without it, service turned off, then
		// ringer off without SpeakOnRingerOff.
		if (MyPreferences.getInstance().isUseSystemVolume() && normalVolume <= 1)
		{
			MyLog.getInstance().WriteLog("diagnose::Ringer volume is too low. Increase ringer volume and then try again.");

			ttsNotInstalledDialog = new AlertDialog.Builder(this).setTitle("ATTENTION - Talking Caller ID")
					.setMessage("Ringer volume is too low. Increase ringer volume and then try again.")
					.setPositiveButton("Ok", null).show();
		}
		else if (!MyPreferences.getInstance().isUseSystemVolume()
				&& MyPreferences.getInstance().getDesiredVolume() <= 1)
		{
			MyLog.getInstance().WriteLog(
					"diagnose::Media volume is too low. Increase volume in app's settings screen and then try again.");
			ttsNotInstalledDialog = new AlertDialog.Builder(this)
					.setTitle("ATTENTION - Talking Caller ID")
					.setMessage(
							"Media volume is too low. Increase volume in app's settings screen and then try again.")
					.setPositiveButton("Ok", null).show();
		}
		else if (!MyPreferences.getInstance().isAutoRestartServiceOn())
		{
			MyLog.getInstance().WriteLog("Caller ID is Turned off. Turn On the caller id in app's main screen.");
			ttsNotInstalledDialog = new AlertDialog.Builder(this).setTitle("ATTENTION - Talking Caller ID")
					.setMessage("Caller ID is Turned off. Turn On the caller id in app's main screen.")
					.setPositiveButton("Ok", null).show();
		}
		else if (MyPreferences.getInstance().isTurnoffRinger()
				&& !MyPreferences.getInstance().isSpeakOnRingerOff())
		{
			// Warns about TurnoffRinger when SpeakOnRingerOff is not set.
			ttsNotInstalledDialog = new AlertDialog.Builder(this)
					.setTitle("ATTENTION - Talking Caller ID")
					.setMessage(
							"You've selected Turn Off ringer but Play on Ringer off option is not checked off in app's settings. Check off Play on Ringer off option.")
					.setPositiveButton("Ok", null).show();
		}
		else
		{
			// everything looks ok
			ttsNotInstalledDialog = new AlertDialog.Builder(this).setTitle("Talking Caller ID")
					.setMessage("No issue found!").setPositiveButton("Ok", null).show();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Dismisses whichever dialog is open so that it does not outlive the visible activity.
		if (ttsNotInstalledDialog != null)
			ttsNotInstalledDialog.dismiss();
	}
}
