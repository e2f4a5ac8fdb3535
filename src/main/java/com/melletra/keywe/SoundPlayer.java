/*
 * Plays one sound at a time on the ring stream through static synchronized methods. Every play
 * method calls stop() first, which stops and releases the current MediaPlayer and stops the
 * current Ringtone, so at most one of them is held. Errors while setting up a MediaPlayer are
 * printed and swallowed, and the player built so far stays in mSndPlayer until the next stop().
 */
package com.melletra.keywe;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundPlayer {

	private static MediaPlayer mSndPlayer = null;
	private static Ringtone mRingtonePlayer = null;
	
	/**
	 * A Uri source always loops, unlike the resource variant, which takes repeat.
	 */
	public synchronized static void playSound(Context context, Uri ringtone) {

		stop();

        try {
            mSndPlayer = new MediaPlayer();
            mSndPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mSndPlayer.setDataSource(context, ringtone);
            mSndPlayer.prepare();
            mSndPlayer.setLooping(true);
            mSndPlayer.start();
            
        } catch (Exception e) {
        	e.printStackTrace();
        }

	}
	
	public synchronized static void playSound(Context context, int res, boolean repeat) {
		
		stop();
		
		try {
			mSndPlayer = new MediaPlayer();
			mSndPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			// Raw resources are read through a descriptor with an offset and length, because they
			// sit inside the package file.
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(res);
			mSndPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mSndPlayer.prepare();
			mSndPlayer.setLooping(repeat);
			mSndPlayer.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void stop() {
		
		if (null != mSndPlayer) {
			if (mSndPlayer.isPlaying()) {
				mSndPlayer.stop();
			}
			
			// Released even if it was not playing; nulling the field makes a second stop() do
			// nothing.
			mSndPlayer.release();
			mSndPlayer = null;
		}
		
		if (null != mRingtonePlayer) {
			if (mRingtonePlayer.isPlaying()) {
				mRingtonePlayer.stop();
			}
			
			// The Ringtone is only stopped and its reference dropped.
			mRingtonePlayer = null;
		}
		
	}
	
	/**
	 * Like playSound, this calls stop() first, so the earlier ringtone or sound ends.
	 */
	public synchronized static void playRingtone(Context context, Uri snd) {
		stop();
		mRingtonePlayer = RingtoneManager.getRingtone(context, snd);
		mRingtonePlayer.setStreamType(AudioManager.STREAM_RING);
		mRingtonePlayer.play();
	}
}
