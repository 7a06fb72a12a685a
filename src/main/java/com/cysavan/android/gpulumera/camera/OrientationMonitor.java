package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elvaren.base.helper.log.Logger;

/**
 * Monitor the orientation changes.
 *
 */
public class OrientationMonitor {
	private SensorManager sensorManager;
	/**
	 * Sensor whose values shall be examined for significant changes.
	 */
	private Sensor sensor;
	/**
	 * Class that filters sensor changes.
	 */
	private OrientationFilter filter = new OrientationFilter();
	/**
	 * Flag whether the listener is allowed to fire when orientation
	 * changes.
	 */
	private boolean enabled = false;
	/**
	 * The internal sensor event listener.
	 */
	private SensorEventListener sensorListener;
	/**
	 * Flag whether the orientation changes are monitored.
	 */
	private boolean registered = false;
	/**
	 * Mode of this monitor.
	 */
	private OrientationMode mode = OrientationMode.NORMAL;

	/**
	 * Modes.
	 *
	 */
	public enum OrientationMode {
		NORMAL,
		FACE
	}

//region OrientationListener

	/**
	 * Interface definition for a callback to be invoked when the
	 * orientation changes.
	 */
	public interface OrientationListener {
		/**
		 * Called when the orientation has changed.
		 */
		void onOrientationChanged();
	}

	/**
	 * The listener that is notified when the orientation changes.
	 */
	private OrientationListener listener;
//endregion

	/**
	 * Constructor. Initialize the Sensor manager and the orientation
	 * sensor.
	 *
	 * @param sensorManager
	 *            Manager of available sensors.
	 */
	public OrientationMonitor(SensorManager sensorManager) {
		// initialize SENSORLISTENER
		initSensorListener();

		// The argument is dereferenced on the next line, so a null manager fails in the
		// constructor.
		this.sensorManager = sensorManager;
		// If the device has no such sensor this is null, and start() then registers nothing.
		sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	}

	private void initSensorListener() {
		sensorListener = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, final int accuracy) {
			}

			@Override
			public void onSensorChanged(final SensorEvent sensorEvent) {
				try {
					// Events are dropped without touching the baseline while disabled. After
					// re-enabling, readings are compared against the last saved values.
					if (enabled && filter != null) {
						// The first event after a reset only records a baseline and never
						// notifies.
						if (filter.onFirstSensorValues(sensorEvent.values)) {
							return;
						}
						// The baseline moves only when the threshold is crossed. Slow drift
						// therefore accumulates until it differs enough from the last notified
						// reading.
						if (filter.onSensorValues(sensorEvent.values)) {
							filter.saveValues(sensorEvent.values);
							if (listener != null) {
								listener.onOrientationChanged();
							}
						}
					}
				} catch (Exception e) {
					Logger.d("Dana", "Exception : " + e.toString());
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Reset filter states.
	 */
	public void resetFilter() {
		if (filter != null) {
			filter.reset();
		}
	}

	public boolean isRegistered() {
		return registered;
	}

//region Start and Stop
	/**
	 * Enable the monitor for listening for camera orientation changes.
	 */
	public void enable() {
		mode = OrientationMode.NORMAL;
		enabled = true;
	}

	/**
	 * Enable the monitor for listening for camera orientation changes.
	 */
	public void enableWithMode(OrientationMode mode) {
		// If mode is null, exceedsThreshold never reports a change, so no notifications fire.
		this.mode = mode;
		enabled = true;
	}

	/**
	 * Disable the monitor for listening for camera orientation changes.
	 */
	public void disable() {
		enabled = false;
	}

	/**
	 * Start monitoring the metrics.
	 */
	public void start() {
		// The flag prevents registering the same listener twice. It stays false if the sensor or
		// manager is missing.
		if (!registered) {
			try {
				if (sensorManager != null && sensor != null) {
					sensorManager.registerListener(sensorListener, sensor,
							SensorManager.SENSOR_DELAY_UI);
					this.registered = true;
				}
			} catch (Exception e) {
				Logger.d("Dana","Exception : " + e.toString());
				e.printStackTrace();
				registered = false;
			}
		}
	}

	/**
	 * Stop monitoring the metrics.
	 */
	public void stop() {
		// Cleared first so that start() can register again after any stop.
		registered = false;
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
	}
//endregion

	/**
	 * Set the listener that is notified when orientation changes occur.
	 *
	 * @param listener
	 *            The listener to set.
	 */
	public void setListener(final OrientationListener listener) {
		this.listener = listener;
	}

//region Filter Class
	/**
	 * Inner class for filtering the orientation sensor's values.
	 *
	 */
	private class OrientationFilter {
		/**
		 * The threshold when to consider a difference to be substantial
		 * and to fire the orientation changes has happened.
		 */
		private final float normalThreshold = 25f;
		/**
		 * The lower threshold makes face mode more sensitive than normal mode (20 versus 25
		 * degrees).
		 */
		private final float faceThreshold = 20f;
		private boolean initialized = false;
		private float[] lastValues;

		public void saveValues(final float[] values) {
			// Arrays with fewer than three values are not stored. The clone keeps later events
			// from changing the baseline through a shared array.
			if (values.length > 2) { // Make an array copy.
				lastValues = (float[]) values.clone();
			}
		}

		public void reset() {
			initialized = false;
		}

		// Return true if it's first
		public boolean onFirstSensorValues(final float[] values) {
			if (!initialized) {
				initialized = true;
				saveValues(values);
				return true;
			}
			return false;
		}

		public boolean onSensorValues(final float[] values) {
			if (!initialized) { // Check if first the values.
				initialized = true;
				return true;
			} else {
				if (values.length > 2 && exceedsThreshold(values)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Check whether the difference between the sensor values
		 * exceeds the defined threshold.
		 *
		 * @param values
		 * @return {@code true} if the threshold exceeds, otherwise
		 *         {@code false}.
		 */
		private boolean exceedsThreshold(final float[] values) {
			if (mode == null) {
				return false;
			}

			float threshold;
			if (mode == OrientationMode.FACE) {
				threshold = faceThreshold;
			} else {
				threshold = normalThreshold;
			}
			float bigValue;
			float smallValue;
			float delta;
			// Only the first three axes are compared. Angles wrap at 360, so a difference near 360
			// is measured the short way round. With threshold 25 and last 350: a new value of 10
			// gives 360-350+10 = 20, so no change; a new value of 20 gives 30, which is a change.
			for (int i = 0; i < 3; ++i) {
				bigValue = Math.max(lastValues[i], values[i]);
				smallValue = Math.min(lastValues[i], values[i]);
				delta = bigValue - smallValue;
				if (360f - threshold < delta) {
					if (360f - bigValue + smallValue > threshold) {
						return true;
					}
				} else if (delta > threshold) {
					return true;
				}
			}
			return false;
		}
	}
//endregion
}
