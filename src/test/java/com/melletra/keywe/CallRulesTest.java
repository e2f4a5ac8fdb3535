/*
 * Robolectric tests of the call rules, each starting from a registered account through the shared
 * steps of AccountSupport and CallSupport and then checking screens, the call log, audio and
 * notifications. One outside condition is changed per test: Radio takes the network away, Audio
 * hands back focus, the shadow AudioTrack refuses to play, Phone presses Home, and Settings
 * unticks codecs.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.SELF;
import static com.melletra.keywe.AccountSupport.app;
import static com.melletra.keywe.AccountSupport.await;
import static com.melletra.keywe.AccountSupport.awaitStatus;
import static com.melletra.keywe.AccountSupport.callStatus;
import static com.melletra.keywe.AccountSupport.callTab;
import static com.melletra.keywe.AccountSupport.click;
import static com.melletra.keywe.AccountSupport.dial;
import static com.melletra.keywe.AccountSupport.dialog;
import static com.melletra.keywe.AccountSupport.notification;
import static com.melletra.keywe.AccountSupport.startRegistered;
import static com.melletra.keywe.AccountSupport.text;
import static com.melletra.keywe.CallSupport.earpieceStill;
import static com.melletra.keywe.CallSupport.hangUp;
import static com.melletra.keywe.CallSupport.inCall;
import static com.melletra.keywe.CallSupport.missedCall;
import static com.melletra.keywe.CallSupport.speak;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.media.AudioManager;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import phone.Audio;
import phone.Phone;
import phone.Radio;

/**
 * Rules the call jobs rest on: a call cut by the network, a call whose earpiece will not play, a call
 * that rings while the app is hidden, a call with no codec ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

	@Test
	public void aCallCutByTheNetworkIsLoggedItsScreenClosedAndItsMediaStopped() throws Exception {
		// The microphone source is set before dialling, so the call has live audio when the
		// network drops.
		speak();
		MainTabView main = startRegistered();
		dial(main, "bob@example.com");
		InCallViewController screen = inCall("bob@example.com");
		// Passing null takes the network away mid-call; the app must then show the no-connectivity
		// status, close the in-call screen and log the call.
		Radio.network(null);
		awaitStatus(main, app().getString(R.string.viewNoConnectivity));
		assertFalse(screen.isShowing());
		// Exactly one history record is expected, the outgoing call to bob, so the cut call is
		// neither lost nor logged twice.
		Queue<HistoryRecord> log = CallRecordData.getInstance(app()).getHistory(false);
		assertEquals(1, log.size());
		assertEquals("bob@example.com", log.peek().address);
		assertEquals(CallRecordData.CALL_TYPE_OUTGOING, log.peek().type);
		// await polls until nothing is being played, which shows the call's media stopped.
		await(earpieceStill());
		// With no call, the audio focus coming back resumes nothing.
		Audio.focus(AudioManager.AUDIOFOCUS_GAIN);
		await(earpieceStill());
	}

	@Test
	public void aCallWhoseEarpieceWillNotPlayStillHangsUp() throws Exception {
		// From here the shadow AudioTrack throws IllegalStateException on play, so the earpiece
		// cannot start; hanging up must still reach Ready and close the screen.
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		MainTabView main = startRegistered();
		dial(main, "bob@example.com");
		hangUp(main, "bob@example.com");
	}

	@Test
	public void aCallRingingWhileTheAppIsHiddenBringsItBackUntilReadyAndMissedCallsAreCounted() throws Exception {
		final MainTabView main = startRegistered();
		// One call is missed before the test proper; with the one missed below, the count reaches
		// 2.
		missedCall(main);

		// The engine is held between Calling and IncomingCall (at the connecting tone) while the
		// user goes Home.
		synchronized (SoundPlayer.class) {
			dial(main, SELF);
			awaitStatus(main, app().getString(R.string.viewCalling, SELF));
			// Home is pressed while the lock is still held, so the app is already hidden when the
			// incoming call is let through.
			Phone.home();
			assertFalse(MainTabView.mViewIsVisible);
		}
		// Leaving the block releases the lock; the ringing dialog then appears and must bring the
		// main view back to the front, started from the service.
		IncomingCallDialog ringing = dialog(IncomingCallDialog.class);
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return MainTabView.mViewIsVisible;
			}
		});
		assertTrue(MainTabView.mIsStartedFromService);
		final MainViewController call = callTab(main);
		// As in missedCall, the call tab's button ends the ringing call before it is answered,
		// which makes the second missed call.
		click(call.findViewById(R.id.callButton));
		// Ready closes the tabs the service opened.
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return main.isFinishing();
			}
		});
		assertEquals("Ready: " + SELF, text(call.findViewById(R.id.status)));
		assertFalse(ringing.isShowing());

		// The missed-calls notification and the stored count must agree on 2: the call from
		// missedCall and the one just made.
		Notification missed = notification(StateMachineService.NOTIFICATION_MISSED_ID);
		assertEquals(app().getString(R.string.notificationMissedCalls, 2),
				missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, Settings.getNumMissedCalls(app()));
	}

	@Test
	public void aCallWithNoCodecTickedDoesNotStartAndTheUserReadsWhy() throws Exception {
		MainTabView main = startRegistered();
		// All four codec preferences are set false, so no codec is left for the call.
		for (String codec : new String[] {Settings.PREF_ILBC, Settings.PREF_G711U, Settings.PREF_G711A, Settings.PREF_LPCM}) {
			Settings.setBooleanPrefValue(app(), codec, false);
		}
		dial(main, "bob@example.com");
		// Settling lets the call attempt fail before the call tab's status is read.
		Phone.settle();
		assertEquals(app().getString(R.string.SM_NO_CODEC), callStatus(main));
	}
}
