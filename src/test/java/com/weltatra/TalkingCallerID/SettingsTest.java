/*
 * Covers the settings screen and the screens it opens. The tests call onPreferenceTreeClick
 * directly and idle the looper after each click. For each screen they follow the activity the
 * settings screen starts, build it from that intent, and check what it stores in preferences,
 * applies to the audio streams or speaks. Several settings are expected to restart
 * PhoneCallService, seen as a stop followed by a start. The reset and diagnose tests compare the
 * stored values and dialog text against fixed expected strings.
 */
package com.weltatra.TalkingCallerID;

import static com.weltatra.TalkingCallerID.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Settings settings;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		PhoneHost.setUp();
		// The settings activity is built fresh for each test, after PhoneHost has reset the
		// singletons it reads.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void click(String key) {
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(key));
		idle();
	}

	private void check(String key, boolean checked) {
		((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
		click(key);
	}

	private <T extends Activity> ActivityController<T> openNext(Class<T> screen) {
		// Takes the next activity the settings screen started and fails if it is not the expected
		// one.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	private static void assertServiceRestarted() {
		// The stop is asserted before the start, so a restart shows up as both in that order.
		assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	private static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * Setting the progress alone is not enough; the change listener acts when the touch ends.
	 */
	private static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void volumeScreenSetsMusicVolumeAndStoresIt() {
		click("SoundAndVolume");
		VolumeActivity volume = openNext(VolumeActivity.class).get();
		// Releasing the bar applies the volume to the music stream and plays a sample phrase.
		release(volume.mSeekBar, 8);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("This is an example of speech synthesis.", waitForSpeech(1, 10000).get(0));
		volume.findViewById(R.id.save).performClick();
		assertEquals(8, prefs.getInt("Volume", 0));
		// Save stores the value and closes the screen.
		assertTrue(volume.isFinishing());
	}

	@Test
	public void talkingSpeedPlaysASampleAndStoresTheStep() {
		// the main screen has started the engine
		TextToSpeakEngine.getInstance().initialize(app);
		click("TalkingSpeed");
		TalkingSpeed speed = openNext(TalkingSpeed.class).get();
		// Step 8 is stored as the talking speed, and it maps to rate 2 (8 × 0.25).
		release((SeekBar) speed.findViewById(R.id.talkingspeedseekBar), 8);
		assertEquals("This is an example of speech synthesis.", waitForSpeech(1, 10000).get(0));
		speed.findViewById(R.id.savetalkingspeed).performClick();
		assertEquals(8, MyPreferences.getInstance().getTalkingSpeed());
		// steps of a quarter from 0; an unknown step is 1
		assertEquals(2f, MyPreferences.getInstance().getSpeechRate(8), 0);
		assertEquals(0f, MyPreferences.getInstance().getSpeechRate(0), 0);
		// 13 is an unknown step, so it gives rate 1.
		assertEquals(1f, MyPreferences.getInstance().getSpeechRate(13), 0);
	}

	@Test
	public void dontSpeakListShowsAddsAndRemovesContacts() {
		long ann = addContact("Ann", "1"), bob = addContact("Bob", "2"), cy = addContact("Cy", "3");
		// Worked: if the ids were 1, 2 and 3, this stores ",2,,1,".
		MyPreferences.getInstance().setDontSpeakContacts("," + bob + ",," + ann + ",");
		click("SpeakExceptContacts");
		ActivityController<AllContacts> controller = openNext(AllContacts.class);
		AllContacts contacts = controller.get();
		ListView list = contacts.getListView();
		assertEquals("Do not speak selected contacts", contacts.mTextView.getText().toString());
		// Two stored ids yield three rows, with Ann at position 1.
		assertEquals(3, list.getCount());
		assertEquals("Ann", ((AllContacts.ContactItem) list.getItemAtPosition(1)).Name);
		assertEquals(0, list.getCheckedItemCount());

		contacts.mAddButton.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(contacts).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(contacts).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cy)));
		// The picked contact is appended with a trailing comma; in the worked case the value
		// becomes ",2,,1,3,".
		assertEquals("," + bob + ",," + ann + "," + cy + ",", MyPreferences.getInstance().getDontSpeakContacts());

		// Resuming rebuilds the list from storage, now with the added contact, and clears any
		// checks.
		controller.pause().resume();
		assertEquals(4, list.getCount());
		assertEquals(0, list.getCheckedItemCount());
		// the user taps Ann's row
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		contacts.mRemoveButton.performClick();
		// Removing Ann leaves "2,3," in the worked case: her id and the leading and doubled commas
		// are gone.
		assertEquals(bob + "," + cy + ",", MyPreferences.getInstance().getDontSpeakContacts());
	}

	@Test
	public void statusBarNotificationOpensTheMainScreenAndIsCancelled() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		check("ShowStatusBarNotification", true);
		// The notification is posted with id 99 and marked ongoing.
		Notification notification = shadowOf(manager).getNotification(99);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(TextToSpeechActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		check("ShowStatusBarNotification", false);
		// Unchecking cancels it.
		assertNull(shadowOf(manager).getNotification(99));
	}

	@Test
	public void diagnoseReportsTheFirstProblemOrOffersTheInstaller() {
		click("Diagnose");
		Intent check = shadowOf(settings).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// A failing voice check shows a dialog whose positive button opens the installer.
		shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());

		// The message names the problem found first, in this order of precedence.
		String[] problems = { "No issue found!", "You've selected Turn Off ringer", "Caller ID is Turned off",
				"Media volume is too low", "Ringer volume is too low" };
		for (int i = 0; i < problems.length; i++) {
			// each step adds a problem that is checked before the last one
			if (i == 1) set("TurnoffRinger", true);
			if (i == 2) set("AutoRestartService", false);
			if (i == 3) set("Volume", 1);
			if (i == 4) {
				set("UseSystemVolume", true);
				// With UseSystemVolume on, the ringer volume is used, and 1 is judged too low.
				audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
			}
			// The same check result is delivered again after each change.
			shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
			assertTrue(dialogMessage(), dialogMessage().startsWith(problems[i]));
		}
	}

	@Test
	public void resetPutsTheSettingsBack() {
		set("Volume", 3);
		set("RepeatCount", "0");
		set("PlaybackInterval", "0");
		set("WorkingHours", "2");
		set("Language", "5");
		set("SpeakOnRingerOff", true);
		MyPreferences.getInstance().setTalkingSpeed(9);
		click("Reset");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// Reset restores a stored volume of 15 and applies it to the music stream.
		assertEquals(15, prefs.getInt("Volume", 0));
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("1", prefs.getString("RepeatCount", null));
		assertEquals("2", prefs.getString("PlaybackInterval", null));
		assertEquals("0", prefs.getString("WorkingHours", null));
		assertEquals("0", prefs.getString("Language", null));
		assertFalse(prefs.getBoolean("SpeakOnRingerOff", true));
		// The talking speed goes back to step 4.
		assertEquals(4, MyPreferences.getInstance().getTalkingSpeed());
		// Reset restarts PhoneCallService and closes the settings screen.
		assertServiceRestarted();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void sendErrorLogAttachesTheLogFile() throws Exception {
		click("SendErrorLog");
		Intent send = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The error report attaches the log file from external storage.
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("TalkingCallerID/Log.txt"));

		// with no writable storage there is no log file, and the report goes without it
		ShadowEnvironment.setExternalStorageDirectory(new File("/nonexistent/storage").toPath());
		Field dataFile = MyLog.class.getDeclaredField("mDataFile");
		dataFile.setAccessible(true);
		// The cached log file is cleared and the log closed, so that the next use looks for the
		// file again under the missing path.
		dataFile.set(MyLog.getInstance(), null);
		MyLog.getInstance().close();
		click("SendErrorLog");
		send = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The report is still sent, with no attachment.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void languageChangeAndProximityRestartTheService() {
		click("Language");
		android.preference.Preference language = settings.findPreference("Language");
		// The language listener accepts the new value and restarts the service.
		assertTrue(language.getOnPreferenceChangeListener().onPreferenceChange(language, "3"));
		assertServiceRestarted();
		// Turning the proximity option on also restarts the service.
		check("ProximityCheckBox", true);
		assertServiceRestarted();
	}
}
