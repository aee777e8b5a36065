/*
 * Turns accelerometer readings into shake counts. start registers this object with the system
 * sensor service and stop unregisters it. onSensorChanged counts readings above the threshold on
 * any axis that arrive within 600 ms of the previous strong one. The first quiet reading at least
 * 600 ms after the last strong one reports the count to the listener and resets it.
 */
package cn.fensadex.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import cn.fensadex.common.CommonTool;

public class SensorManager implements SensorEventListener
{	
	/**
	 * Per-axis limit in m/s²; gravity alone (about 9.8) stays below it, so a resting device never
	 * triggers.
	 */
	public static final float APP_ACCELEROMETER = 18.0f;
	
	public interface ShakeListener {
		public void OnShaked(int repeats);
	}
	
	private int _shakedCount = 0;
	private long _lastShaked = 0;
	private ShakeListener _shakeListener = null;
	
	public void start()
	{
		android.hardware.SensorManager mSM = (android.hardware.SensorManager) CommonTool.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = mSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSM.registerListener(this, accelerometer, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stop()
	{
		android.hardware.SensorManager mSM = (android.hardware.SensorManager) CommonTool.getSystemService(Context.SENSOR_SERVICE);
		mSM.unregisterListener(this);
	}
	
	public void setListener(ShakeListener listener)
	{
		_shakeListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean accuGreater = false;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			float[] fArray = event.values;
			accuGreater = Math.abs(fArray[0])>APP_ACCELEROMETER || Math.abs(fArray[1])>APP_ACCELEROMETER || Math.abs(fArray[2])>APP_ACCELEROMETER;
			// Quiet readings are ignored unless a shake burst is pending.
			if (accuGreater || _shakedCount != 0) {
				long theCurr = System.currentTimeMillis();
				if (!accuGreater) {
					// report the shakes once the device has been still for 600 ms
					if (theCurr >= _lastShaked+600) {
						if (_shakeListener != null) {
							_shakeListener.OnShaked(_shakedCount);
							// The counter is reset only when a listener has received it.
							_shakedCount = 0;
							_lastShaked = 0;
						}
					}
				}
				else {
					// Example: strong readings at 0, 300 and 700 ms give a count of 3; the next
					// strong one at 1400 ms starts again at 1.
					if (theCurr < _lastShaked+600)
						++_shakedCount;
					else
						_shakedCount = 1;
					_lastShaked = theCurr;
				}
			}
		}
	}
}
