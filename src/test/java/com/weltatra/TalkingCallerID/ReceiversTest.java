/*
 * Checks the app's broadcast receivers: incoming SMS, boot, battery changes, media buttons and
 * volume changes. Most tests send a broadcast, let PhoneHost run the started services and
 * background threads, then read what was spoken or the state the receiver changed. One SMS test
 * drives the service directly to make two messages overlap. The battery test saves its settings
 * through the battery screen and moves a private timestamp back by reflection, so that a reminder
 * is due.
 */
package com.weltatra.TalkingCallerID;

import static com.weltatra.TalkingCallerID.PhoneHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	/** An SMS-DELIVER PDU from 5551234 with the body "Hello". */
	private static final String PDU = "00040781551532F400006221612143000005C8329BFD06";

	@Before
	public void setUp() {
		PhoneHost.setUp();
	}

	/** Sends an SMS of the given number of parts, each with the body "Hello". */
	private static void receiveSms(int parts) {
		// The PDU is stored as hex text, so each pair of characters becomes one byte.
		byte[] pdu = new byte[PDU.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
		Object[] pdus = new Object[parts];
		// Every slot holds the same bytes, so a multi-part message repeats the same body once per
		// part.
		java.util.Arrays.fill(pdus, pdu);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		idle();
	}

	private static void receiveSms() {
		receiveSms(1);
	}

	@Test
	public void announcesTheSenderAndWithSpeakTextMsgTheBody() throws InterruptedException {
		set("EnableSMSCallerID", true);
		receiveSms();
		runStartedServices();
		awaitBackground();
		// An unknown sender is spoken digit by digit, and without SpeakTextMsg the body is left
		// out.
		assertEquals("[Message from 5 5 5 1 2 3 4 . ]", spoken().toString());
		addContact("Jane Doe", "5551234");
		set("SpeakTextMsg", true);
		receiveSms();
		runStartedServices();
		awaitBackground();
		// Once the sender is a contact and SpeakTextMsg is on, the name is followed by the body.
		assertEquals("[Message from Jane Doe.  Hello]", spoken().toString());
		// a long text comes in parts, and all of them are read
		receiveSms(2);
		runStartedServices();
		awaitBackground();
		// Two parts are joined into one body before it is spoken.
		assertEquals("[Message from Jane Doe.  HelloHello]", spoken().toString());
	}

	@Test
	public void anSmsArrivingWhileAnotherIsSpokenKeepsBothMessagesAndTheVolume() throws InterruptedException {
		set("EnableSMSCallerID", true);
		set("RepeatCount", "1");
		// The service reads the sender from the PhoneCallState singleton instead of from the
		// intent.
		PhoneCallState.getInstance().setPhoneNumber("5551234");
		org.robolectric.android.controller.ServiceController<SMSTalkingService> service = Robolectric
				.buildService(SMSTalkingService.class, new Intent().putExtra("SMSMessage", "Hello")).create().startCommand(0, 1);
		String first = waitForSpeech(1, 10000).get(0);
		PhoneCallState.getInstance().setPhoneNumber("5559999");
		// startId 2 marks a new start on the same running service.
		service.withIntent(new Intent().putExtra("SMSMessage", "Bye")).startCommand(0, 2);
		awaitBackground();
		// the first message is still read after the second one arrives
		assertTrue(spoken().toString(), spoken().contains(first));
		// The music volume ends at setUp's 10, after both messages.
		assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void theRingerSilencedForAHeadsetComesBackWhenItIsUnplugged() throws InterruptedException {
		set("EnableSMSCallerID", true);
		// With a wired headset in, the ringer is silenced while the message is read.
		audio.setWiredHeadsetOn(true);
		receiveSms();
		runStartedServices();
		waitForSpeech(1, 10000);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		// Unplugging is what brings the ringer back.
		audio.setWiredHeadsetOn(false);
		awaitBackground();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void noSmsAnnouncementDuringACallOrWhenSwitchedOff() {
		// EnableSMSCallerID is still off, so nothing starts.
		receiveSms();
		assertNull(shadowOf(app).getNextStartedService());
		set("EnableSMSCallerID", true);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Both a ringing and an active call suppress SMS announcements.
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			shadowOf(telephony).setCallState(state);
			receiveSms();
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void bootStartsBothServicesByTheirActions() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		for (Class<?> service : new Class<?>[] { PhoneCallService.class, SMSTalkingService.class }) {
			Intent started = shadowOf(app).getNextStartedService();
			// Each service is started by an action equal to its class name, resolved through the
			// manifest to that same class.
			assertEquals(service.getName(), started.getAction());
			assertEquals(service.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		}
	}

	private static void battery(int level, int status) {
		// With a scale of 100, the level is a percentage.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("status", status));
		idle();
	}

	@Test
	public void batteryAlertIsSavedAndSpokenWhenLowAndNotCharging() throws Exception {
		// The screen is set up and saved, then opened again, to check that the three values
		// survive in storage.
		BatteryHealthActivity screen = Robolectric.buildActivity(BatteryHealthActivity.class).setup().get();
		((CheckBox) screen.findViewById(R.id.enableBatteryAlert)).setChecked(true);
		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(20);
		((EditText) screen.findViewById(R.id.batteryPrompt)).setText("Charge me");
		screen.findViewById(R.id.save).performClick();
		screen = Robolectric.buildActivity(BatteryHealthActivity.class).setup().get();
		assertTrue(((CheckBox) screen.findViewById(R.id.enableBatteryAlert)).isChecked());
		assertEquals(20, ((SeekBar) screen.findViewById(R.id.seekBar1)).getProgress());
		assertEquals("Charge me", ((EditText) screen.findViewById(R.id.batteryPrompt)).getText().toString());

		// Save started the service, with no call waiting
		runStartedServices();
		// The last reminder is moved 6 minutes into the past, so the next low reading is not held
		// back as too recent.
		Field last = PowerMonitorBroadcastReceiver.class.getDeclaredField("mLastReminderCalendar");
		last.setAccessible(true);
		Calendar longAgo = Calendar.getInstance();
		longAgo.add(Calendar.MINUTE, -6);
		last.set(null, longAgo);
		// Charging at 10% is not announced.
		battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
		// 20% equals the saved threshold, so it does not count as low.
		battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// With the ring volume at 0, even a low, discharging battery starts no background speech.
		audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// None of the three readings above started background work.
		assertTrue(background.isEmpty());
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Low, discharging and with the ringer audible, the saved prompt is spoken.
		battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		awaitBackground();
		assertEquals("[Charge me]", spoken().toString());
		// An immediate repeat reading adds nothing to the spoken list.
		battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		awaitBackground();
		assertEquals("[Charge me]", spoken().toString());
	}

	@Test
	public void mediaButtonsAreLoggedAndVolumeChangesRead() {
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3);
		app.sendBroadcast(volume);
		idle();
		// The key code of the media button is logged under this tag.
		assertEquals(String.valueOf(KeyEvent.KEYCODE_VOLUME_UP), ShadowLog.getLogsForTag("SKIVOLUME").get(0).msg);
		// The volume-changed broadcast is handled by the ringer-mode receiver.
		assertEquals(RingerModeStateChangeReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(volume, 0).get(0).activityInfo.name);
	}
}
