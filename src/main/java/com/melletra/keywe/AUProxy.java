/*
 * Connects Android voice audio to a native session. startMedia builds an 8 kHz mono 16-bit
 * AudioRecord and AudioTrack, starts one background task for each, and then starts the native
 * session. The record task reads PCM bytes, zeroes them while muted and passes them to
 * enqueueSendBuffer. The play task pulls samples from dequeueReceiveBuffer and writes them to the
 * track. Stopping or pausing cancels both tasks and waits until each has released its audio object
 * and nulled its field; since the public methods are synchronized, that wait holds the instance
 * lock.
 */
package com.melletra.keywe;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;

import java.util.Arrays;

public class AUProxy {

	/**
	 * Handle passed as the aw argument of the native calls made by the tasks, startMedia and
	 * stopMedia.
	 */
	private long auWrapper = 0;

	private static final String TAG = AUProxy.class.getName();

	private int mCodec;
	private long mSession;
	/**
	 * True between pauseMedia and resumeMedia, so repeated pause or resume calls do nothing.
	 */
	private boolean mIsSuspended;
	/**
	 * Volatile because muteRecording writes it under the lock while the record task reads it on
	 * its own thread without the lock.
	 */
	private volatile boolean mIsMuted;

	private int mSampleRate;
	private int mChannelsPerFrame;
	private int mMinBufferSize;
	private int mMinRecordBufferSize;
	private int mMinTrackBufferSize;
	private int mAdjustedRecordBufferSize;
	private int mAdjustedTrackBufferSize;
	/**
	 * Volatile because each task nulls its object on exit while StopAudioUnit polls the same field
	 * from the caller's thread.
	 */
	private volatile AudioTrack mAudioTrack;
	private volatile AudioRecord mAudioRecord;

	private AudioRecordTask mRecordTask;
	private AudioTrackTask mPlayTask;

	public AUProxy() {
		mRecordTask = null;
		mPlayTask = null;
	}

	/**
	 * Runs until cancelled. Each round gathers received samples into audioPlayBuffer, writes them
	 * to the track in one call, carries any overflow into the next round, and sleeps 8 ms.
	 */
	private class AudioTrackTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				int bytesReceived;
				short recvBuffer[] = new short[mMinBufferSize];
				short audioPlayBuffer[] = new short[mMinBufferSize];
				int bytesLeft;
				int bytesCollected;
				int bytesFree;

				bytesCollected = 0;

				while (!isCancelled()) {
					// The return value is used as the count of samples placed in recvBuffer; zero
					// or less means nothing is ready this round.
					bytesReceived = dequeueReceiveBuffer(auWrapper, recvBuffer);
					bytesLeft = 0;
					// Collect received samples until the play buffer is full enough
					while (bytesReceived > 0) {
						// With mMinBufferSize 640, bytesCollected 600 and 80 new samples,
						// bytesFree is 40 and bytesLeft is 40. So 40 samples are copied, the loop
						// breaks, 640 samples are written, and the last 40 (from offset 80-40)
						// move to the front of the play buffer.
						bytesFree = mMinBufferSize - bytesCollected;
						if (bytesFree >= bytesReceived) {
							bytesFree = bytesReceived;
						} else {
							bytesLeft = bytesReceived - bytesFree;
						}
						System.arraycopy(recvBuffer, 0, audioPlayBuffer, bytesCollected, bytesFree);
						bytesCollected += bytesFree;
						if (bytesLeft > 0) {
							break;
						}
						// Stops gathering once at least mAdjustedTrackBufferSize samples are held
						// (80 when the minimum exceeds 160), which keeps each track write small.
						if (bytesCollected >= mAdjustedTrackBufferSize) {
							break;
						}
						bytesReceived = dequeueReceiveBuffer(auWrapper, recvBuffer);
					}
					if (bytesCollected > 0) {
						mAudioTrack.write(audioPlayBuffer, 0, bytesCollected);
						bytesCollected = 0;
					}
					// Keep the samples that did not fit for the next write
					if ((bytesReceived > 0) && (bytesLeft > 0)) {
						System.arraycopy(recvBuffer, bytesReceived - bytesLeft, audioPlayBuffer, 0, bytesLeft);
						bytesCollected = bytesLeft;
					}
					Thread.sleep(8);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Runs when the loop ends through cancellation or an exception; nulling mAudioTrack is
			// the signal that StopAudioUnit polls for.
			if (mAudioTrack != null) {
				mAudioTrack.flush();
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
			}
			return null;
		}
	}

	private class AudioRecordTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			int nSampleRead;

			try {
				byte[] byteAudioBuffer = new byte[mMinBufferSize];
				while (!isCancelled()) {
					// Reads at most mAdjustedRecordBufferSize bytes: 160 bytes is 80 16-bit mono
					// samples, or 10 ms at 8000 Hz. A negative return is an AudioRecord error code
					// and nothing is sent for it.
					nSampleRead = mAudioRecord.read(byteAudioBuffer, 0, mAdjustedRecordBufferSize);
					if (nSampleRead > 0) {
						if (mIsMuted) {
							// Only the bytes just read are zeroed, so while muted the native side
							// still receives a steady stream of silence.
							Arrays.fill(byteAudioBuffer, 0, nSampleRead, (byte) 0);
						}
						enqueueSendBuffer(auWrapper, byteAudioBuffer, nSampleRead);
					}
					Thread.sleep(8);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Nulling mAudioRecord here is what StopAudioUnit waits for.
			if (mAudioRecord != null) {
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
			}
			return null;

		}
	}

	/**
	 * dequeueReceiveBuffer's return value is treated by the play task as the number of samples
	 * written into its array.
	 */
	private native long makeBuffers(int maxBufSize, int channels);

	private native void startNetSession(long aw, long session, int codec);

	private native void stopNetSession(long aw);

	private native void enqueueSendBuffer(long aw, byte[] buffer, int len);

	private native int dequeueReceiveBuffer(long aw, short[] buffer);

	public synchronized void startMedia(long session, int codec) {
		// Fields are cleared before SetupAudioUnit assigns fresh objects. Session and codec are
		// kept so that resumeMedia can restart with them.
		mAudioTrack = null;
		mAudioRecord = null;
		mIsSuspended = false;
		mSession = session;
		mCodec = codec;

		StartAudioUnit(codec);
		startNetSession(auWrapper, session, codec);
	}

	public synchronized void muteRecording(boolean onOff) {
		mIsMuted = onOff;
	}

	public synchronized void stopMedia() {
		// The native session stops first, and StopAudioUnit then waits out both tasks. As a
		// result, no task is still making native buffer calls when makeBuffers is called with zero
		// sizes.
		stopNetSession(auWrapper);
		StopAudioUnit();
		makeBuffers(0, 0);
		mSession = 0;
		mCodec = 0;
		mIsSuspended = false;
	}

	public synchronized void pauseMedia() {
		if (!mIsSuspended) {
			// mSession and mCodec stay set so that resumeMedia can restart the same session and
			// codec.
			stopNetSession(0);
			StopAudioUnit();
			mIsSuspended = true;
		}
	}

	public synchronized void resumeMedia() {
		if (mIsSuspended) {
			StartAudioUnit(mCodec);
			startNetSession(0, mSession, mCodec);
			mIsSuspended = false;
		}
	}

	private void SetupAudioUnit(int codec) {

		mSampleRate = 8000;
		mChannelsPerFrame = 2;
		int recordStreamType;
		
		// Use record settings: sample rate=8000, CHANNEL_IN_MONO
		mMinRecordBufferSize = AudioRecord.getMinBufferSize(mSampleRate, 
										AudioFormat.CHANNEL_IN_MONO,
										AudioFormat.ENCODING_PCM_16BIT);
		// Use play settings: sample rate=8000, CHANNEL_OUT_MONO
		mMinTrackBufferSize = AudioTrack.getMinBufferSize(mSampleRate, 
										AudioFormat.CHANNEL_OUT_MONO,
										AudioFormat.ENCODING_PCM_16BIT);

		// Example: a record minimum of 1280 bytes and a track minimum of 640 give 1280, which
		// sizes both task arrays and the native buffers.
		mMinBufferSize = mMinRecordBufferSize > mMinTrackBufferSize ? mMinRecordBufferSize : mMinTrackBufferSize;
		makeBuffers(mMinBufferSize, mChannelsPerFrame);

		// Above 160 the chunks are 160 for reads and 80 for writes; with a minimum of 100 they
		// would be 100 and 50.
		mAdjustedRecordBufferSize = (mMinBufferSize > 160) ? 160 : mMinBufferSize;
		mAdjustedTrackBufferSize = (mMinBufferSize > 160) ? 80 : mMinBufferSize / 2;

		// VOICE_COMMUNICATION exists from API 11 (HONEYCOMB); older devices use VOICE_CALL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			recordStreamType = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		} else {
			recordStreamType = MediaRecorder.AudioSource.VOICE_CALL;
		}

		mAudioRecord = new AudioRecord(recordStreamType, 
										mSampleRate,
										AudioFormat.CHANNEL_IN_MONO, 
										AudioFormat.ENCODING_PCM_16BIT,
										mMinRecordBufferSize);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
										mSampleRate, 
										AudioFormat.CHANNEL_OUT_MONO,
										AudioFormat.ENCODING_PCM_16BIT, 
										mMinTrackBufferSize,
										AudioTrack.MODE_STREAM);
	}

	private void ShutdownAudioUnit() {
	}

	/**
	 * Starts each stream and then its task. If startRecording or play throws
	 * IllegalStateException, the rest of the block is skipped and the created object is left
	 * without a task.
	 */
	void StartAudioUnit(int codec) {
		SetupAudioUnit(codec);
		try {
			if (mAudioRecord != null) {
				mAudioRecord.startRecording();

				mRecordTask = new AudioRecordTask();
				mRecordTask.execute();
			}

			if (mAudioTrack != null) {
				mAudioTrack.play();

				mPlayTask = new AudioTrackTask();
				mPlayTask.execute();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cancel(false) does not interrupt, so each task stops at its next isCancelled check. This
	 * method then blocks, holding the caller's lock, until each task StartAudioUnit made has set its
	 * field to null; a recorder or track it made no task for is released here.
	 */
	void StopAudioUnit() {
		if (mRecordTask != null) {
			mRecordTask.cancel(false);
		}		
		if (mPlayTask != null) {
			mPlayTask.cancel(false);
		}

		// Wait until both tasks have released their audio resources
		while ((mAudioRecord != null && mRecordTask != null) ||
				(mAudioTrack != null && mPlayTask != null)) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		mRecordTask = null;
		mPlayTask = null;
	}

}
