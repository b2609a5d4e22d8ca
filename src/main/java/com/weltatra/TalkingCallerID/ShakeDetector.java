package com.weltatra.TalkingCallerID;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts shakes from the accelerometer and reports the running count to its listener. A shake is
 * an acceleration well past gravity; the events of one shake count once, and the count starts
 * again after a pause. Times come from the events' timestamps (nanoseconds).
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake(int count);
	}

	/** Acceleration, in units of gravity, that counts as a shake. */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
	/** Strong events closer than this to the last one belong to the same shake. */
	private static final long SHAKE_SLOP_NS = 500000000L;
	/** A pause this long starts the count again. */
	private static final long SHAKE_COUNT_RESET_NS = 3000000000L;

	private OnShakeListener mListener;
	private long mShakeTimestamp;
	private int mShakeCount;

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

		if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		long now = event.timestamp;
		boolean sameShake = mShakeCount > 0 && now - mShakeTimestamp < SHAKE_SLOP_NS;
		if (mShakeCount > 0 && now - mShakeTimestamp > SHAKE_COUNT_RESET_NS) {
			mShakeCount = 0;
		}
		// every strong event carries the current shake on
		mShakeTimestamp = now;
		if (sameShake) {
			return;
		}
		mShakeCount++;
		if (mListener != null) {
			mListener.onShake(mShakeCount);
		}
	}
}
