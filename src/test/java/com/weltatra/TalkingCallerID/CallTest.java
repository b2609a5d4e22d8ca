/*
 * Drives the app end to end through simulated phone broadcasts, checking what it speaks and what
 * it does to the ringer, the volumes and its settings. Each test rings through PhoneHost, which
 * sends the phone-state broadcast and runs any service the receiver started, then waits for the
 * background threads and reads the spoken list. The app's singletons are reset in setUp because
 * they outlive a test. tearDown always ends the call with IDLE so that no announcement loop
 * carries into the next test. Times and counts come from the simulated clock or from sensor event
 * timestamps.
 */
package com.weltatra.TalkingCallerID;

import static com.weltatra.TalkingCallerID.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.weltatra.TalkingCallerID.New.MyTimeOfDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import android.os.Environment;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;
	private static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;

	@Before
	public void setUp() {
		// RepeatCount "0" is the baseline that makes a ring produce a single utterance in the
		// tests below.
		PhoneHost.setUp();
		set("RepeatCount", "0");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Ending the call first lets any running announcement loop stop, so the join in
		// awaitBackground does not hit its timeout.
		callState(IDLE, null);
		awaitBackground();
	}

	private static String log() throws java.io.IOException {
		// Reads the whole log file that the app writes under external storage, for tests that
		// inspect logged lines.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "TalkingCallerID/Log.txt").toPath()));
	}

	/**
	 * Rings, waits for every background thread to finish, and returns everything spoken since
	 * setUp.
	 */
	private List<String> ringAndWait(String number) throws InterruptedException {
		ring(number);
		awaitBackground();
		return spoken();
	}

	@Test
	public void announcesTheContactNameOrElseTheNumber() throws InterruptedException {
		addContact("Jane Doe", "5551234");
		// A known contact is spoken by name.
		assertEquals("[Call from Jane Doe]", ringAndWait("5551234").toString());
		callState(IDLE, null);
		// An unknown number is spoken one digit at a time, with spaces around the digits.
		assertEquals("[Call from  5 5 5 9 9 9 9 ]", ringAndWait("5559999").toString());
	}

	@Test
	public void speakNameOnlyWithoutContactSpeaksNothing() throws InterruptedException {
		set("SpeakNameOnly", true);
		// With SpeakNameOnly set, an unknown caller produces no speech at all.
		assertTrue(ringAndWait("5559999").isEmpty());
	}

	@Test
	public void speakNameAfterPutsTheNameFirst() throws InterruptedException {
		set("SpeakNameAfter", true);
		addContact("Jane Doe", "5551234");
		assertEquals("[Jane Doe, Call from ]", ringAndWait("5551234").toString());
	}

	@Test
	public void repeatCountOneSpeaksThreeTimes() throws InterruptedException {
		set("RepeatCount", "1");
		// The stored "1" yields three utterances, while the baseline "0" yields one.
		assertEquals(3, ringAndWait("5559999").size());
	}

	@Test
	public void callWaitingIsAnnouncedOnlyWithSpeakCallWaiting() {
		// Setting lastState to OFFHOOK makes the next ring look like a second call arriving during
		// an active one.
		PhoneStateReceiver.lastState = OFFHOOK;
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertNull(shadowOf(app).getNextStartedService());
		set("SpeakCallWaiting", true);
		// The second ring must start from the same OFFHOOK state as the first.
		PhoneStateReceiver.lastState = OFFHOOK;
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void nothingStartsWithoutBluetoothWhenAskedOrWhenTurnedOff() {
		set("TalkWhenBluetoothConnected", true);
		// No Bluetooth device is connected, so with TalkWhenBluetoothConnected on no service
		// starts.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertNull(shadowOf(app).getNextStartedService());
		set("TalkWhenBluetoothConnected", false);
		set("AutoRestartService", false);
		// With the service switched off, a ring starts nothing.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void silentOrVibrateSpeaksOnlyWithSpeakOnRingerOff() throws InterruptedException {
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Vibrate without SpeakOnRingerOff keeps the call silent.
		assertTrue(ringAndWait("5559999").isEmpty());
		callState(IDLE, null);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		set("SpeakOnRingerOff", true);
		// Silent mode with SpeakOnRingerOff gives exactly one announcement.
		assertEquals(1, ringAndWait("5559999").size());
		callState(IDLE, null);
		// the user's own setting outlives the call
		assertTrue(MyPreferences.getInstance().isSpeakOnRingerOff());
	}

	@Test
	public void volumeIsTheAppsOrFollowsTheRinger() throws InterruptedException {
		set("Volume", 7);
		ringAndWait("5559999");
		// Without UseSystemVolume, the stored Volume is applied to the music stream during the
		// call.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		callState(IDLE, null);
		set("UseSystemVolume", true);
		// Worked: 5 / 7 × 15 is about 10.71, which the assertion expects to come out as 11.
		ringAndWait("5559999");
		// ringer 5 of 7 against a music maximum of 15
		assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void workingHoursAcrossMidnight() {
		// The expected result depends on the current hour, so both calls are built around it to
		// cover a window that wraps past midnight.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// At hour 10 this asks about 10 to 9, a window that wraps and starts at the current hour,
		// so it must include now. At hour 0 the window 23 to 1 is used instead.
		assertTrue(hour == 0 ? MyTimeOfDay.isTimeBetween(23, 1) : MyTimeOfDay.isTimeBetween(hour, hour - 1));
		// At hour 10 this asks about 11 to 10, a window that starts at the next hour, so it must
		// not include now.
		assertFalse(hour == 23 ? MyTimeOfDay.isTimeBetween(23, 22) : MyTimeOfDay.isTimeBetween(hour + 1, hour));
	}

	@Test
	public void doesNotSpeakListedContacts() throws InterruptedException {
		long id = addContact("Jane Doe", "5551234");
		// The list holds contact ids, each framed by commas.
		MyPreferences.getInstance().setDontSpeakContacts("," + id + ",");
		assertTrue(ringAndWait("5551234").isEmpty());
	}

	@Test
	public void speaksTheNumberThatThePhoneReportsLater() throws InterruptedException {
		// The broadcast carries no number, so the service has to get it from the telephony state
		// set on the next lines.
		callState(TelephonyManager.EXTRA_STATE_RINGING, null);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5557777");
		// The service is run only after the telephony shadow reports the number.
		runStartedServices();
		awaitBackground();
		assertEquals("[Call from  5 5 5 7 7 7 7 ]", spoken().toString());
	}

	@Test
	public void answeringStopsSpeechAndIdleRestoresRingerAndVolume() throws InterruptedException {
		set("RepeatCount", "3");
		set("TurnoffRinger", true);
		ring("5559999");
		// TurnoffRinger silences the ringer as soon as the ring comes in.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// RepeatCount "3" keeps the announcement looping, so answering arrives while it is still
		// speaking.
		waitForSpeech(1, 10000);
		callState(OFFHOOK, null);
		// the announcement loop ends
		awaitBackground();
		// Answering stops the engine.
		assertTrue(shadowOf(TextToSpeakEngine.getInstance().Speech()).isStopped());
		callState(IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// 10 is the music volume from PhoneHost.setUp, restored after the call.
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The setting the app turned on by itself during the call is turned off again at idle.
		assertFalse(MyPreferences.getInstance().isSpeakOnRingerOff());
	}

	@Test
	public void idleRestoresTheRingerOfTheFirstRingOnlyAfterARing() {
		set("TurnoffRinger", true);
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		callState(OFFHOOK, null);
		// a waiting call rings while the ringer is silenced
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5558888");
		callState(IDLE, null);
		// Idle restores the ringer state from the first ring, not the silenced state seen by the
		// waiting call.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// the owner silences the phone, then makes a call
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		callState(OFFHOOK, null);
		callState(IDLE, null);
		// With no ring before the outgoing call, idle leaves the owner's silent mode as it is.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void theRingMutedWhileSpeakingIsUnmutedAfterARingerModeChange() throws InterruptedException {
		set("LowerRingerBeforeCallerID", true);
		addContact("Jane Doe", "5551234");
		ring("5551234");
		waitForSpeech(1, 10000);
		// LowerRingerBeforeCallerID mutes the ring stream while the name is spoken.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		awaitBackground();
		// A ringer-mode change ends the mute.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
	}

	@Test
	public void threeShakesWhileAnnouncingSilenceTheRinger() throws Exception {
		set("RepeatCount", "3");
		ring("5559999");
		waitForSpeech(1, 10000);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 40 m/s² along x is about 4.1 g, past the 2.7 g threshold. Timestamps one second apart
		// fall outside the 0.5 s slop, so these count as three separate shakes.
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 40, 0, 0 }).setTimestamp(i * 1000000000L).build());
		// The silencing happens on the app's own thread, so the test polls for it instead of
		// asserting right away.
		waitUntil(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT, 10000);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// while it rings on, the silenced announcement keeps its pace and does not spin
		Thread.sleep(500);
		// split gives roughly one more piece than there are markers, so this caps the number of
		// announcement starts logged in the window.
		assertTrue(log().split("speakNameNumber Start").length < 20);
		callState(IDLE, null);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void shakeDetectorCountsShakesOnceAndStartsAgainAfterAPause() {
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		ShakeDetector detector = new ShakeDetector();
		// A one-element array lets the lambda store the last count it was given.
		int[] count = new int[1];
		detector.setOnShakeListener(c -> count[0] = c);
		// Worked: 0 gives count 1. At 0.1 s the gap is 0.1 s, under the 0.5 s slop, so it is the
		// same shake and only the timestamp moves. At 1 s the gap from 0.1 s is 0.9 s, giving
		// count 2. At 2 s the count is 3.
		long[] times = { 0, 100000000L, 1000000000L, 2000000000L };
		for (long time : times)
			detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 40, 0 }).setTimestamp(time).build());
		assertEquals(3, count[0]);
		// 9.8 m/s² is about 1 g, at or under the threshold, so the event is ignored and the last
		// shake timestamp stays at 2 s.
		detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 9.8f, 0 }).setTimestamp(2600000000L).build());
		assertEquals(3, count[0]);
		// The gap from 2 s is 7 s, past the 3 s reset, so the count drops to 0 and this shake
		// reports 1.
		detector.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 40, 0 }).setTimestamp(9000000000L).build());
		assertEquals(1, count[0]);
	}

	@Test
	public void theChosenLanguageIsUsedForTheNextUtterance() throws InterruptedException {
		// The shadow engine accepts only languages added here; France is added so that setting "3"
		// can take effect.
		ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
		set("Language", "3");
		ringAndWait("5559999");
		// Setting "3" maps to Locale.FRANCE on the engine.
		assertEquals(Locale.FRANCE, shadowOf(TextToSpeakEngine.getInstance().Speech()).getCurrentLanguage());
		callState(IDLE, null);
		// a language that the engine lacks falls back to US English
		set("Language", "7");
		ringAndWait("5559999");
		// Setting "7" names a language that was never made available.
		assertEquals(Locale.US, shadowOf(TextToSpeakEngine.getInstance().Speech()).getCurrentLanguage());
	}

	@Test
	public void theLogFileGetsLinesAndTheSettings() throws Exception {
		set("CallerIDMessage", "Incoming call from");
		ringAndWait("5559999");
		callState(IDLE, null);
		String log = log();
		assertTrue(log.contains("=========RECEIVED NEW CALL======"));
		// The settings are written to the log as key=value lines.
		assertTrue(log.contains("CallerIDMessage=Incoming call from"));
	}

	@Test
	public void numbersAreGroupedByTheCountrysFormatWhenTheLengthFits() throws InterruptedException {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimCountryIso("us");
		// With a US SIM, ten digits are grouped 3-3-4, with a period after each group.
		assertEquals("[Call from  5 5 5. 1 2 3. 4 5 6 7.]", ringAndWait("5551234567").toString());
		callState(IDLE, null);
		// Seven digits do not fit the US grouping, so they are spoken ungrouped.
		assertEquals("[Call from  5 5 5 1 2 3 4 ]", ringAndWait("5551234").toString());
	}
}
