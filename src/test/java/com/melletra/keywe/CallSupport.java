/*
 * Shared steps for the call tests: a fake microphone signal, waiting on the in-call screen,
 * hanging up, a missed call to oneself, and a poll that the earpiece is silent. The hang-up and
 * missed-call steps wait for the Ready state they lead to before returning.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.SELF;
import static com.melletra.keywe.AccountSupport.await;
import static com.melletra.keywe.AccountSupport.callTab;
import static com.melletra.keywe.AccountSupport.click;
import static com.melletra.keywe.AccountSupport.dial;
import static com.melletra.keywe.AccountSupport.dialog;
import static com.melletra.keywe.AccountSupport.ready;
import static com.melletra.keywe.AccountSupport.shows;
import static org.junit.Assert.assertFalse;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

import phone.Audio;

/** Steps of CallJobsTest and CallRulesTest: speaking, the in-call screen, hanging up, a missed call. */
final class CallSupport {

	private CallSupport() {
	}

	/** The user speaks into the phone: a 500 Hz square wave of amplitude 1000. */
	static void speak() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every 2 bytes are one sample; sample i/2 is +1000 for the first 8 of each 16 and
				// -1000 for the rest, so one period is 16 samples, which is 500 Hz at 8000 samples
				// a second.
				for (int i = 0; i + 1 < size; i += 2) {	// 16-bit little-endian samples
					short v = (short) ((i / 2) % 16 < 8 ? 1000 : -1000);
					// Low byte first, then high: -1000 is 0xFC18, written as 0x18 then 0xFC.
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				// The whole request is reported as read, so the recorder never gets a short read.
				return size;
			}
		});
	}

	/** The in-call screen once it shows that peer. */
	static InCallViewController inCall(String peer) {
		InCallViewController screen = dialog(InCallViewController.class);
		// Waits until the name field shows the peer, not just until the dialog exists.
		await(shows(screen.findViewById(R.id.peerName), peer));
		return screen;
	}

	/** Hangs up on the in-call screen: Ready again, the screen gone. */
	static void hangUp(MainTabView main, InCallViewController screen) {
		click(screen.findViewById(R.id.hangup));
		// ready waits for the Ready status before the screen is checked.
		ready(main);
		assertFalse(screen.isShowing());
	}

	static void hangUp(MainTabView main, String peer) {
		hangUp(main, inCall(peer));
	}

	/** Calls oneself and hangs up (the call tab's button) before the call is answered: Ready again, a call missed. */
	static void missedCall(MainTabView main) {
		// Dialling SELF makes the same account ring, so the incoming dialog appears; pressing the
		// call tab's button before answering leaves the call missed.
		dial(main, SELF);
		dialog(IncomingCallDialog.class);
		click(callTab(main).findViewById(R.id.callButton));
		ready(main);
	}

	/** The earpiece plays nothing (the call's media paused). */
	static BooleanSupplier earpieceStill() {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// An empty array from Audio.played() counts as silence.
				return Audio.played().length == 0;
			}
		};
	}
}
