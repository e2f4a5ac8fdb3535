package com.melletra.keywe;

import static com.melletra.keywe.CallSupport.SELF;
import static com.melletra.keywe.CallSupport.app;
import static com.melletra.keywe.CallSupport.await;
import static com.melletra.keywe.CallSupport.callTab;
import static com.melletra.keywe.CallSupport.click;
import static com.melletra.keywe.CallSupport.dial;
import static com.melletra.keywe.CallSupport.dialog;
import static com.melletra.keywe.CallSupport.inCall;
import static com.melletra.keywe.CallSupport.speak;
import static com.melletra.keywe.CallSupport.start;
import static com.melletra.keywe.CallSupport.status;
import static com.melletra.keywe.CallSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Audio;
import phone.Phone;
import phone.Radio;

/** Rules the call jobs rest on: a call cut by the network, a call that rings while the app is hidden. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

	@Test
	public void aCallCutByTheNetworkIsLoggedItsScreenClosedAndItsMediaStopped() throws Exception {
		speak();
		MainTabView main = start();
		dial(main, "bob@example.com");
		InCallViewController screen = inCall("bob@example.com");
		Radio.network(null);
		await(status(main, app().getString(R.string.viewNoConnectivity)));
		assertFalse(screen.isShowing());
		Queue<HistoryRecord> log = CallRecordData.getInstance(app()).getHistory(false);
		assertEquals(1, log.size());
		assertEquals("bob@example.com", log.peek().address);
		assertEquals(CallRecordData.CALL_TYPE_OUTGOING, log.peek().type);
		await(earpieceStill());
		// With no call, the audio focus coming back resumes nothing.
		Audio.focus(AudioManager.AUDIOFOCUS_GAIN);
		await(earpieceStill());
	}

	@Test
	public void aCallRingingWhileTheAppIsHiddenBringsItBackUntilReadyAndMissedCallsAreCounted() throws Exception {
		final MainTabView main = start();
		dial(main, SELF);
		dialog(IncomingCallDialog.class);
		click(callTab(main).findViewById(R.id.callButton));
		await(status(main, "Ready: " + SELF));

		// The engine is held between Calling and IncomingCall (at the connecting tone) while the
		// user goes Home.
		synchronized (SoundPlayer.class) {
			dial(main, SELF);
			await(status(main, app().getString(R.string.viewCalling, SELF)));
			Phone.home();
			assertFalse(MainTabView.mViewIsVisible);
		}
		IncomingCallDialog ringing = dialog(IncomingCallDialog.class);
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return MainTabView.mViewIsVisible;
			}
		});
		assertTrue(MainTabView.mIsStartedFromService);
		final MainViewController call = callTab(main);
		click(call.findViewById(R.id.callButton));
		// Ready closes the tabs the service opened.
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return main.isFinishing();
			}
		});
		assertEquals("Ready: " + SELF, text(call, R.id.status));
		assertFalse(ringing.isShowing());

		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = shadowOf(notifications).getNotification(StateMachineService.NOTIFICATION_MISSED_ID);
		assertEquals(app().getString(R.string.notificationMissedCalls, 2),
				missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, Settings.getNumMissedCalls(app()));
	}

	private static BooleanSupplier earpieceStill() {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return Audio.played().length == 0;
			}
		};
	}
}
