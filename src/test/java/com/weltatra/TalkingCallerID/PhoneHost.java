package com.weltatra.TalkingCallerID;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.weltatra.TalkingCallerID.New.Silence;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.ContactsProvider;

/**
 * The phone's part, shared by the tests and the start: sensors, contacts, volumes, calls, and what
 * the app spoke.
 */
public final class PhoneHost {
	public static Application app;
	public static AudioManager audio;
	public static SensorManager sensors;

	/** A phone as its owner keeps it: sensors, an empty contacts list, audible volumes, no call. */
	public static void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// the app's singletons outlive a test
		PhoneCallState.getInstance().setIsPhoneRinging(false);
		PhoneCallState.getInstance().setPhoneNumber(null);
		PhoneStateReceiver.lastState = TelephonyManager.EXTRA_STATE_IDLE;
		PhoneStateReceiver.mediaVolume = -1;
		PhoneStateReceiver.itDidRing = false;
		PhoneStateReceiver.forcedSetSpeakOnRingerOff = false;
		PhoneStateReceiver.mAlreadySentRequestToSpeak = false;
		Silence.getInstance().reset();
		MyLog.getInstance().close();
		MyPreferences.getInstance().init(app);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			background.add(thread);
			thread.start();
		});
	}

	/** The app's background work (AsyncTask), each on a thread of its own. */
	public static final List<Thread> background = new CopyOnWriteArrayList<>();

	/** Waits for the app's background work to end. */
	public static void awaitBackground() throws InterruptedException {
		for (Thread thread : background) {
			thread.join(30000);
			if (thread.isAlive())
				throw new AssertionError("the app's background work did not end");
		}
		background.clear();
		idle();
	}

	public static long addContact(String name, String number) {
		ContentValues row = new ContentValues();
		row.put("display_name", name);
		row.put("number", number);
		return Long.parseLong(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row)
				.getLastPathSegment());
	}

	public static void set(String key, Object value) {
		android.content.SharedPreferences.Editor edit = android.preference.PreferenceManager
				.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean)
			edit.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			edit.putInt(key, (Integer) value);
		else
			edit.putString(key, String.valueOf(value));
		edit.commit();
	}

	/** Sends the phone-state broadcast to the app; a null number sends none. */
	public static void callState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		idle();
	}

	/** Runs each service that the app started since the last call, as Android would. */
	public static void runStartedServices() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() == null)
				started.setComponent(app.getPackageManager().resolveService(started, 0).getComponentInfo()
						.getComponentName());
			if (started.getComponent().getClassName().equals(PhoneCallService.class.getName()))
				Robolectric.buildService(PhoneCallService.class, started).create().startCommand(0, 1);
			else
				Robolectric.buildService(SMSTalkingService.class, started).create().startCommand(0, 1);
		}
	}

	/** Rings with a number and runs the service that the app's receiver started. */
	public static void ring(String number) {
		callState(TelephonyManager.EXTRA_STATE_RINGING, number);
		runStartedServices();
	}

	public static List<String> spoken() {
		return shadowOf(TextToSpeakEngine.getInstance().Speech()).getSpokenTextList();
	}

	/** Waits up to the given time for the app to have spoken at least count times. */
	public static List<String> waitForSpeech(int count, long millis) {
		waitUntil(() -> spoken().size() >= count, millis);
		return spoken();
	}

	/** Waits up to the given time for what the app does on its own threads. */
	public static void waitUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public static void clickDialog(int button) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
