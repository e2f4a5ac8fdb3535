/*
 * Fills a caller-supplied byte array with bytes from accelerometer readings and wakes a thread
 * waiting on this object once the array is full. start registers for the fastest delivery rate and
 * stop unregisters. Each event value becomes three bytes, appended at mBytesWritten.
 */
package com.melletra.keywe;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorEntropy implements SensorEventListener {

	SensorManager mSensorManager;
	byte[] mEntropyBuffer;
	int mBytesWritten;
	
	public SensorEntropy(Context ctx, byte[] buf) {
		mSensorManager = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
		mEntropyBuffer = buf;
		mBytesWritten = 0;
	}
	
	public void start() {
	    mSensorManager.registerListener(this, 
	    							mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
	    							SensorManager.SENSOR_DELAY_FASTEST);		
	}
	
	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			addEntropyBytes(event.values);
		}
	}
	
	private byte[] bytesFromFloat(float num) {
		byte[] bytes = new byte[3];
		int bits = Float.floatToRawIntBits(num);
		// Keeps the low 24 bits of the raw float bits, dropping the sign and the top seven
		// exponent bits.
		bytes[0] = (byte)(bits >>> 16);
		bytes[1] = (byte)(bits >>> 8);
		bytes[2] = (byte)(bits);
		
		return bytes;
	}
	
	private void addEntropyBytes(float[] values) {
		for (int i = 0; i < values.length; i++) {
			byte[] bytes = bytesFromFloat(values[i]);
			addBytesToBuffer(bytes);
		}
	}
	
	private void addBytesToBuffer(byte[] bytes) {
		
		int bufferLength = mEntropyBuffer.length;
		int addbytes = bytes.length;
		
		// With a 32-byte buffer holding 30, a 3-byte chunk writes 2 and every later chunk writes
		// 0.
		if (addbytes > (bufferLength - mBytesWritten)) {
			addbytes = bufferLength - mBytesWritten; 
		}
		
		System.arraycopy(bytes, 0, mEntropyBuffer, mBytesWritten, addbytes);
		mBytesWritten += addbytes;
		
		// Once full, this notifies again for every further chunk, since the count stays at the
		// length.
		if (mBytesWritten == bufferLength) {
			synchronized (this) {
				this.notify();
			}
		}
	}
}
