/*
 * Decides whether an announcement should stop because the phone was turned face down or shaken.
 * The single shared instance is set up with init, which fetches the proximity and accelerometer
 * sensors. start then registers listeners as the preferences allow. The sensor callbacks set flags
 * that QuitTalking reads, and end unregisters the listeners and clears the flags through reset.
 */
package com.weltatra.TalkingCallerID.New;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.weltatra.TalkingCallerID.MyPreferences;
import com.weltatra.TalkingCallerID.ShakeDetector;

public class Silence implements SensorEventListener, ShakeDetector.OnShakeListener {

	private static Silence mInstance = null;
	private Context mContext;
	private Sensor mProximity = null;
	private boolean mPhoneFacedown = false;
	private SensorManager mSensorManager = null;
	private ShakeDetector mShakeDetector;
	private Sensor mAccelerometer;
	private boolean mShaken = false;
	private long mTimeFacedown = 0;
	/**
	 * Starts true so the first near proximity reading is skipped; only a second one sets
	 * mPhoneFacedown.
	 */
	private boolean mLastFacedown = true;

	private Silence() {

	}

	// initialize the sensors
	public void init(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);

		mProximity = mSensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/**
	 * end() removes the listeners registered here, even if those settings changed in between.
	 */
	public void start() {
		// register the proximity sensor
		if (MyPreferences.getInstance().isQuickTurnOffEnabled())
			mSensorManager.registerListener(this, mProximity,
					SensorManager.SENSOR_DELAY_UI);

		if (MyPreferences.getInstance().isShakeEnabled()) {
			// A new detector is made on each start; end unregisters it only if one was created
			// here.
			mShakeDetector = new ShakeDetector();
			mShakeDetector.setOnShakeListener(this);
			
			Log.d("Accelerometer MAX", String.valueOf(mAccelerometer.getMaximumRange()));
			Log.d("Accelero Resolution", String.valueOf(mAccelerometer.getResolution()));
			Log.d("Accelero Power", String.valueOf(mAccelerometer.getPower()));
			
			// register the accelerometer sensor
			mSensorManager.registerListener(mShakeDetector, mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
			Log.d("Shake Registered","");
		}
	}

	public void end() {

		// unregister the proximity sensor
		if (mSensorManager!=null)
			mSensorManager.unregisterListener(this, mProximity);

		// unregister the accelerometer sensor if start() registered it
		if (mShakeDetector != null) {
			mSensorManager.unregisterListener(mShakeDetector);
			Log.d("Shake Unregistered","");
		}

		// Clears the flags so the next start begins with QuitTalking false.
		reset();
	}

	public void reset() {
		mPhoneFacedown = false;
		mShaken = false;
		mTimeFacedown = 0;
		mLastFacedown = true;
	}

	public static Silence getInstance() {
		if (mInstance == null)
			mInstance = new Silence();

		return mInstance;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// for proximity there should be only one value
		if (event.values.length > 0) {
			// A reading from 0 up to just under the sensor's maximum range counts as near; with a
			// maximum of 5, a reading of 0 is near and 5 is far.
			if (event.values[0] >= 0
					&& event.values[0] < mProximity.getMaximumRange()) {
				// the first near reading is skipped; a later one means face down
				if (!mLastFacedown)
					mPhoneFacedown = true;
				else
					mLastFacedown = false;
			}			
		}
	}

	public boolean QuitTalking() {
		// Once either flag is set, this stays true until reset runs.
		return (mPhoneFacedown || mShaken);
	}

	public boolean IsShaken() {
		return mShaken;
	}

	@Override
	public void onShake(int cnt) {
		Log.d("Shake cnt", String.valueOf(cnt));
		// Only a count of at least three shakes sets mShaken; a count of 2 is logged and ignored.
		if (cnt >= 3) {
			mShaken = true;
			Log.d("Shake Occurred", String.valueOf(cnt));
		}
	}
}
