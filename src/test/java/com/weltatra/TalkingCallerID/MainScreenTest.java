/*
 * Exercises the main screen through a Robolectric activity. The tests check the stored on/off
 * state, the voice-data check handshake with the speech engine, the service toggle with its
 * confirmation dialog, the buttons that open other screens and store pages, and the rating
 * reminder shown on return. open must be called after any preference is set, because the screen
 * reads the preferences when it is created. click and clickDialog idle the main looper, so any
 * work the click posted has run before the next assertion.
 */
package com.weltatra.TalkingCallerID;

import static com.weltatra.TalkingCallerID.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<TextToSpeechActivity> controller;
	private TextToSpeechActivity screen;

	@Before
	public void setUp() {
		PhoneHost.setUp();
	}

	private void open() {
		// setup runs the activity through create, start and resume, as opening the screen would.
		controller = Robolectric.buildActivity(TextToSpeechActivity.class).setup();
		screen = controller.get();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private Intent nextStarted() {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void opensWithTheStoredStateAndAsksForTheVoiceDataCheck() {
		set("AutoRestartService", false);
		open();
		// The toggle reflects the stored AutoRestartService value.
		assertFalse(((ToggleButton) screen.findViewById(R.id.onOff)).isChecked());
		// On opening, the screen asks for a result from the engine's voice-data check.
		ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		TextToSpeech engine = TextToSpeakEngine.getInstance().Speech();
		// A passing check replaces the engine singleton with a new instance.
		shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertNotSame(engine, TextToSpeakEngine.getInstance().Speech());
		// the engine it replaces lets go of its service
		assertTrue(shadowOf(engine).isShutdown());
		// A failing check sends the user to install voice data.
		shadowOf(screen).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
	}

	@Test
	public void theToggleTurnsTalkingCallerIdOnAndOff() {
		set("AutoRestartService", false);
		open();
		// Turning the toggle on needs no confirmation; it stores the setting and starts
		// PhoneCallService.
		click(R.id.onOff);
		assertTrue(MyPreferences.getInstance().isAutoRestartServiceOn());
		assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Turning it off asks for confirmation first, and the positive button stores off and stops
		// the service.
		click(R.id.onOff);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertFalse(MyPreferences.getInstance().isAutoRestartServiceOn());
		assertEquals(PhoneCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		click(R.id.onOff);
		click(R.id.onOff);
		// Declining the dialog leaves the toggle checked and the setting on.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(((ToggleButton) screen.findViewById(R.id.onOff)).isChecked());
		assertTrue(MyPreferences.getInstance().isAutoRestartServiceOn());
	}

	@Test
	public void settingsButtonOpensTheSettingsScreen() {
		open();
		click(R.id.settings);
		Intent settings = nextStarted();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		PreferenceActivity activity = Robolectric.buildActivity(Settings.class, settings).setup().get();
		// Each key must exist in the settings screen's preference tree.
		for (String key : new String[] { "SoundAndVolume", "ShowStatusBarNotification", "ProximityCheckBox", "Language",
				"SendErrorLog", "Diagnose", "Reset", "SpeakExceptContacts", "BatteryHealthAlert", "TalkingSpeed",
				"RepeatCount", "WorkingHours", "CallerIDMessage", "EnableSMSCallerID" })
			assertNotNull(key, activity.findPreference(key));
	}

	@Test
	public void buyButtonsOpenTheirStorePages() {
		open();
		click(R.id.buyApp);
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The first button opens the paid app's page through the store's market scheme.
		assertEquals("market://details?id=com.weltatra.TalkingCallerIDPro", page.getDataString());
		click(R.id.buyAppTalkingBattery);
		page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("details?id=com.weltatra.talkingcalendarplus"));
	}

	@Test
	public void everyFifthReturnRemindsToRateUntilRated() {
		set("AppUseCounter", 5);
		open();
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The positive button opens this app's store page.
		assertEquals("market://details?id=com.weltatra.TalkingCallerID", nextStarted().getDataString());
		set("AppUseCounter", 10);
		// Pausing and resuming counts as a return, with the counter now at 10.
		controller.pause().resume();
		AlertDialog reminder = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		set("AppUseCounter", 15);
		controller.pause().resume();
		// The latest dialog is the same object as before, so no new reminder was built at 15, and
		// the earlier one is closed.
		assertSame(reminder, ShadowAlertDialog.getLatestDialog());
		assertFalse(reminder.isShowing());
	}
}
