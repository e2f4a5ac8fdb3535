/*
 * Runs the app end to end under Robolectric: each test calls startRegistered, then acts as a user
 * or as the system through AccountSupport, CallSupport and the Radio and Audio hooks. It asserts
 * on status lines, dialogs, notifications, the call log, locks and audio. Every step awaits the
 * app's reaction before the next one, since the app reacts on its own threads and looper. The
 * private helpers at the end turn checks into BooleanSuppliers for await and replay touch gestures
 * on the slide lock.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.SELF;
import static com.melletra.keywe.AccountSupport.app;
import static com.melletra.keywe.AccountSupport.await;
import static com.melletra.keywe.AccountSupport.awaitFront;
import static com.melletra.keywe.AccountSupport.awaitStatus;
import static com.melletra.keywe.AccountSupport.callStatus;
import static com.melletra.keywe.AccountSupport.callTab;
import static com.melletra.keywe.AccountSupport.click;
import static com.melletra.keywe.AccountSupport.contact;
import static com.melletra.keywe.AccountSupport.dial;
import static com.melletra.keywe.AccountSupport.dialog;
import static com.melletra.keywe.AccountSupport.email;
import static com.melletra.keywe.AccountSupport.kiwi;
import static com.melletra.keywe.AccountSupport.notification;
import static com.melletra.keywe.AccountSupport.ready;
import static com.melletra.keywe.AccountSupport.shows;
import static com.melletra.keywe.AccountSupport.startRegistered;
import static com.melletra.keywe.AccountSupport.text;
import static com.melletra.keywe.CallSupport.earpieceStill;
import static com.melletra.keywe.CallSupport.hangUp;
import static com.melletra.keywe.CallSupport.inCall;
import static com.melletra.keywe.CallSupport.missedCall;
import static com.melletra.keywe.CallSupport.speak;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.Audio;
import phone.Phone;
import phone.Radio;

/** The call jobs, each from the start of the app under the host part. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	@Test
	public void callTabShowsTheRegistrationStateTheEngineReports() throws Exception {
		MainTabView main = startRegistered();
		MainViewController call = callTab(main);
		assertEquals(call.getString(R.string.buttonPlaceCall), text(call.findViewById(R.id.callButton)));

		// A null network gives the NoConnectivity status; network(true) brings back registration
		// and Ready.
		Radio.network(null);
		awaitStatus(main, call.getString(R.string.viewNoConnectivity));
		Radio.network(true);
		ready(main);

		// A registration that hangs (the engine held just after it reported Registering) offers
		// Refresh after 15 s.
		StateMachineService service = Phone.service(StateMachineService.class);
		View refresh = call.findViewById(R.id.registrationRefresh);
		// Holding the service's monitor keeps the engine right after it reports Registering, so
		// the status stays Registering while the main looper's clock moves on.
		synchronized (service) {
			Radio.network(false);
			awaitStatus(main, call.getString(R.string.viewRegistering));
			assertEquals(View.GONE, refresh.getVisibility());
			// idleFor advances the main looper 15 s of simulated time without real waiting; the
			// Refresh button must be hidden before and shown after.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			assertEquals(View.VISIBLE, refresh.getVisibility());
			click(refresh);
			assertEquals(View.GONE, refresh.getVisibility());
		}
		// Once the monitor is released, the held registration finishes and Ready comes back with
		// Refresh hidden.
		ready(main);
		assertEquals(View.GONE, refresh.getVisibility());

		// The account goes: NoAccount, and the call button can't call.
		AccountData.getInstance(app()).deleteAllAccount();
		// Accounts are deleted in storage, and the service learns of it through the
		// TYPE_ACCOUNT_CHANGE message.
		ServiceMessenger.getInstance(app()).msgToService(ServiceMessenger.TYPE_ACCOUNT_CHANGE, null);
		awaitStatus(main, call.getString(R.string.viewNoAccount));
		assertEquals(call.getString(R.string.buttonCannotCall), text(call.findViewById(R.id.callButton)));
		assertFalse(call.findViewById(R.id.callButton).isClickable());
	}

	@Test
	public void placeACallFromTheCallTabOrAnIntentHangUpAndTheCallIsLogged() throws Exception {
		MainTabView main = startRegistered();
		dial(main, "bob@example.com");
		hangUp(main, "bob@example.com");
		dial(main, "(650) 253-0000");
		// The dialled number is logged in international form: "(650) 253-0000" becomes
		// "+16502530000".
		hangUp(main, "+16502530000");

		Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("kiwi:carol@example.com")));
		hangUp(main, "carol@example.com");
		Phone.launch(new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://keytone/kiwi:dave@example.com")));
		hangUp(main, "dave@example.com");
		Phone.launch(new Intent(app(), MainTabView.class).setData(Uri.parse("tel:kiwi:erin@example.com")));
		hangUp(main, "erin@example.com");
		Phone.launch(new Intent(app(), MainTabView.class).setData(Uri.parse("sip:kiwi:fay@example.com")));
		hangUp(main, "fay@example.com");

		Phone.launch(new Intent(app(), MainTabView.class).setData(Uri.parse("sip:gus@example.com")));
		assertEquals(app().getString(R.string.addressNotFound), ShadowToast.getTextOfLatestToast());
		assertEquals("Ready: " + SELF, callStatus(main));

		List<String> logged = new ArrayList<String>();
		// The history comes newest first, so the list is the dialling order reversed, all
		// outgoing.
		for (HistoryRecord r : CallRecordData.getInstance(app()).getHistory(false)) {
			assertEquals(CallRecordData.CALL_TYPE_OUTGOING, r.type);
			logged.add(r.address);
		}
		assertEquals(Arrays.asList("fay@example.com", "erin@example.com", "dave@example.com", "carol@example.com",
				"+16502530000", "bob@example.com"), logged);
	}

	@Test
	public void aCallToOneselfRingsAndIsAcceptedRejectedAnsweredWithAMessageOrMissed() throws Exception {
		MainTabView main = startRegistered();
		// The contact's kiwi row for SELF makes the incoming dialog show "Alice" instead of the
		// address.
		contact("Alice", kiwi(SELF));
		dial(main, SELF);
		IncomingCallDialog ringing = dialog(IncomingCallDialog.class);
		await(shows(ringing.findViewById(R.id.peerName), "Alice"));
		// A null player field means the connecting tone has stopped by the time the ringing dialog
		// shows.
		assertNull(ReflectionHelpers.getStaticField(SoundPlayer.class, "mSndPlayer"));	// the ringtone ends the connecting tone
		click(ringing.findViewById(R.id.accept));
		hangUp(main, "Alice");

		dial(main, SELF);
		ringing = dialog(IncomingCallDialog.class);
		click(ringing.findViewById(R.id.reject));
		ready(main);
		assertFalse(ringing.isShowing());
		ringing.dismiss();	// closing it again does nothing

		// Reply with a message: the call is rejected and the reply sent (to oneself, so it arrives too).
		dial(main, SELF);
		click(dialog(IncomingCallDialog.class).findViewById(R.id.messageReply));
		ready(main);
		// A reply message ends with ":\n" and the default reply text.
		final String reply = ":\n" + app().getString(R.string.defaultMessageReply);
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Cursor c = MessageData.getInstance(app()).getMessages(SELF);
				int n = 0;
				while (c.moveToNext()) {
					n += c.getString(c.getColumnIndex(MessageData.TEXT)).endsWith(reply) ? 1 : 0;
				}
				c.close();
				// Two matches: the sent copy and the received copy of the same reply, since the
				// call went to oneself.
				return n == 2;
			}
		});

		// Missed: the caller hangs up (the call tab's button) before it is answered.
		missedCall(main);
		Notification missed = notification(StateMachineService.NOTIFICATION_MISSED_ID);
		assertEquals(SELF, missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, Settings.getNumMissedCalls(app()));
		List<Integer> types = new ArrayList<Integer>();
		for (HistoryRecord r : CallRecordData.getInstance(app()).getHistory(false)) {
			types.add(r.type);
		}
		// Newest first: the missed call, then three incoming ones for the accepted, rejected and
		// message-reply calls.
		assertEquals(Arrays.asList(CallRecordData.CALL_TYPE_MISSED, CallRecordData.CALL_TYPE_INCOMING,
				CallRecordData.CALL_TYPE_INCOMING, CallRecordData.CALL_TYPE_INCOMING), types);

		// The notification opens the recent tab, which clears the count and the notification.
		Phone.launch(shadowOf(missed.contentIntent).getSavedIntent());
		assertEquals(MainTabView.TAB_HISTORY, main.getTabHost().getCurrentTab());
		// The count and the notification are checked only after settle, so the recent tab has had
		// time to clear them.
		Phone.settle();
		assertEquals(0, Settings.getNumMissedCalls(app()));
		assertNull(notification(StateMachineService.NOTIFICATION_MISSED_ID));
	}

	@Test
	public void theInCallScreenShowsTheCallMutesFlipsAndUpgradesToASecureCall() throws Exception {
		speak();
		Settings.setBooleanPrefValue(app(), "iceEnabled", true);	// calls go through a TURN relay
		Settings.setStringPrefValue(app(), "turnServer", "turn.example.com");
		MainTabView main = startRegistered();
		dial(main, "bob@example.com");
		InCallViewController screen = inCall("bob@example.com");
		// The cipher name stays invisible until the secure phase begins; the relay label shows
		// because ICE and a TURN server were set above.
		assertEquals("iLBC 20 ms", text(screen.findViewById(R.id.codecName)));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.cipherName).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relayLabel).getVisibility());

		// What the microphone hears comes back through the engine's loopback to the earpiece.
		await(earpiece(false));
		ViewGroup info = (ViewGroup) screen.findViewById(R.id.callInfoLayout);
		// The button panel is the last child of callInfoLayout; the asserts below show child 1
		// toggles mute and child 2 the speaker.
		ViewGroup panel = (ViewGroup) info.getChildAt(info.getChildCount() - 1);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		click(panel.getChildAt(1));
		await(earpiece(true));
		assertTrue(audio.isMicrophoneMute());
		click(panel.getChildAt(1));
		await(earpiece(false));
		click(panel.getChildAt(2));
		// The phone runs briefly before the speaker state is read.
		Phone.settle(100);
		assertTrue(audio.isSpeakerphoneOn());

		// The info button turns the panel over to the call's table, and a tap on it turns it back.
		final View table = screen.findViewById(R.id.incall_table_import);
		click(panel.getChildAt(0));
		await(visible(table));
		assertEquals(View.GONE, panel.getVisibility());
		click(table);
		await(visible(panel));

		// The lock slid to the top asks for the secure phase; the peer's certificate then shows.
		// The call's info told again leaves one lock.
		screen.updateDialog((Bundle) ReflectionHelpers.getField(screen, "mCallInfo"));
		SliderView slider = null;
		int sliders = 0;
		ViewGroup lock = (ViewGroup) screen.findViewById(R.id.photoAndLock);
		for (int i = 0; i < lock.getChildCount(); i++) {
			// Keeps the last SliderView found and counts them all.
			slider = lock.getChildAt(i) instanceof SliderView ? (SliderView) lock.getChildAt(i) : slider;
			sliders += lock.getChildAt(i) instanceof SliderView ? 1 : 0;
		}
		assertEquals(1, sliders);
		await(visible(slider));
		slideToTheTop(slider);
		await(visible(screen.findViewById(R.id.cipherName)));
		// Once the secure phase starts, the cipher name shows and the slider hides; the lock
		// button then opens the certificate dialog.
		assertEquals(View.INVISIBLE, slider.getVisibility());
		click(screen.findViewById(R.id.lockButton));
		assertEquals(app().getString(R.string.certValid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		hangUp(main, screen);
		// After hang-up, mute and speaker are off and the audio mode is normal again.
		assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		screen.dismiss();	// closing it again does nothing
	}

	@Test
	public void theSlideLockTakesAPressOnItsIconInATallerParentAndDrawsFromALayoutFile() {
		final boolean[] reached = {false};
		// A 40x40 icon in a 200x400 parent; the callback only sets a flag that proves the slide
		// reached the top.
		SliderView slider = new SliderView(app(), 40, 40, () -> reached[0] = true);
		FrameLayout parent = new FrameLayout(app());
		parent.addView(slider);
		parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 200, 400);
		slideToTheTop(slider);
		assertTrue(reached[0]);

		// The lock built from an attribute set only has to draw onto a 40x40 bitmap without
		// throwing.
		new SliderView(app(), Robolectric.buildAttributeSet().build())
				.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void theCallLogGroupsFiltersAndClearsAndARecordLeadsOn() throws Exception {
		MainTabView main = startRegistered();
		contact("Bob", email("bob@example.com"));
		contact("Dora", email("dora@example.com"));
		dial(main, "bob@example.com");
		hangUp(main, "bob@example.com");
		dial(main, "bob@example.com");
		hangUp(main, "Bob");	// the first call added his kiwi address to his contact
		dial(main, "carol@example.com");
		hangUp(main, "carol@example.com");
		missedCall(main);

		click(main.getTabWidget().getChildTabViewAt(MainTabView.TAB_HISTORY));
		HistoryView history = (HistoryView) main.getLocalActivityManager().getActivity("recent");
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.expandable_listview);
		// Three groups, newest first: SELF (the missed call), carol, and Bob with two records.
		await(rows(list, 3));
		assertEquals(SELF, row(list, 0, R.id.callNameOrAddress));
		assertEquals("carol@example.com", row(list, 1, R.id.callNameOrAddress));
		assertEquals("Bob", row(list, 2, R.id.callNameOrAddress));
		assertEquals("bob@example.com", row(list, 2, R.id.callAddress));
		assertEquals("(2)", row(list, 2, R.id.recordsInGroup));
		// Menu.FIRST + 1 toggles to missed calls only (one row) and back again (three rows).
		shadowOf(history).clickMenuItem(Menu.FIRST + 1);
		await(rows(list, 1));
		assertEquals(SELF, row(list, 0, R.id.callNameOrAddress));
		shadowOf(history).clickMenuItem(Menu.FIRST + 1);
		await(rows(list, 3));
		// Expanding Bob's group adds his two records as rows, for five in all; row 3 is then the
		// first of them.
		click(list.getChildAt(2));
		await(rows(list, 5));

		// A record of a known contact offers to edit him.
		CallRecordView record = open(list.getChildAt(3));
		assertEquals("Bob", text(record.findViewById(R.id.callRecordName)));
		assertEquals(View.GONE, record.findViewById(R.id.addExistingButton).getVisibility());
		click(record.findViewById(R.id.addOrEditButton));
		// The editor gets the contact key the test expects for Bob.
		assertEquals("0r1", leadsTo(ContactEditor.class).getStringExtra("ContactKey"));

		// One of an unknown address: message, create a contact, add to a picked one, call back.
		record = open(list.getChildAt(1));
		assertEquals(app().getString(R.string.callOutgoing), text(record.findViewById(R.id.callType)));
		click(record.findViewById(R.id.sendMsgButton));
		assertEquals("carol@example.com", leadsTo(MessageComposeView.class)
				.getStringExtra("com.melletra.keywe.MessageComposeView.sendto"));
		click(open(list.getChildAt(1)).findViewById(R.id.addOrEditButton));
		assertEquals("carol@example.com", leadsTo(ContactEditor.class).getStringExtra("ContactNewAddress"));
		record = open(list.getChildAt(1));
		click(record.findViewById(R.id.addExistingButton));
		Intent pick = shadowOf(record).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(record).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2)));
		Intent edit = leadsTo(ContactEditor.class);
		assertEquals("0r2", edit.getStringExtra("ContactKey"));
		assertEquals("Dora", edit.getStringExtra("ContactDisplayName"));
		assertEquals("carol@example.com", edit.getStringExtra("ContactNewAddress"));
		click(open(list.getChildAt(1)).findViewById(R.id.callButton));
		hangUp(main, "carol@example.com");

		click(main.getTabWidget().getChildTabViewAt(MainTabView.TAB_HISTORY));
		// Menu.FIRST clears the log after the confirmation's positive button, leaving the
		// noHistory view.
		shadowOf(history).clickMenuItem(Menu.FIRST);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		await(rows(list, 0));
		assertEquals(View.VISIBLE, history.findViewById(R.id.noHistory).getVisibility());
	}

	@Test
	public void aReloadOfTheCallLogShowsEachRecordOnceAndEachAsItArrives() throws Exception {
		MainTabView main = startRegistered();
		missedCall(main);
		dial(main, "bob@example.com");
		hangUp(main, "bob@example.com");
		click(main.getTabWidget().getChildTabViewAt(MainTabView.TAB_HISTORY));
		HistoryView history = (HistoryView) main.getLocalActivityManager().getActivity("recent");
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.expandable_listview);
		await(rows(list, 2));

		// Missed calls only, then all calls again while the first reload's rows still wait on the main thread.
		shadowOf(history).clickMenuItem(Menu.FIRST + 1);
		// loaded waits only for the background query; its rows still wait as a task on the main
		// looper.
		loaded(history);
		shadowOf(history).clickMenuItem(Menu.FIRST + 1);
		loaded(history);
		// Main-looper tasks run one at a time until the first reload's rows arrive: one group, the
		// missed-only view.
		while (list.getExpandableListAdapter().getGroupCount() == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, list.getCount());
		Phone.settle();
		// After settle the second reload's rows replace them, two groups, each record once.
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void theServiceNotifiesHoldsLocksAndPausesTheCallForTheAudioFocusAndAGsmCall() throws Exception {
		speak();
		MainTabView main = startRegistered();
		StateMachineService service = Phone.service(StateMachineService.class);
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Both wake locks are read from the service by reflection, to check when they are held.
		PowerManager.WakeLock wake = ReflectionHelpers.getField(service, "mPartialWakeLock");
		PowerManager.WakeLock bgTask = ReflectionHelpers.getField(service, "mPartialWakeLockBgTask");
		assertEquals("Ready: " + SELF, statusText());
		assertFalse(wake.isHeld() || bgTask.isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());

		dial(main, "bob@example.com");
		InCallViewController screen = inCall("bob@example.com");
		String inCall = app().getString(R.string.viewIncall, "bob@example.com");
		assertEquals(inCall, statusText());
		// During the call the partial wake lock and exactly one WiFi lock are held.
		assertTrue(wake.isHeld());
		assertEquals(1, shadowOf(wifi).getActiveLockCount());
		await(earpiece(false));

		// Another app takes the audio focus, then a GSM call goes off hook: the call is on hold
		// (no sound either way) until the focus comes back or the GSM call ends.
		Audio.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(R.drawable.stat_sys_phone_call_on_hold, statusBar().icon);
		assertEquals(inCall, statusText());
		await(earpieceStill());
		Audio.focus(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(R.drawable.stat_sys_phone_call, statusBar().icon);
		await(earpiece(false));
		// An off-hook GSM call holds the call the same way; the GSM call going idle resumes it.
		Radio.gsmCall(TelephonyManager.CALL_STATE_OFFHOOK);
		await(earpieceStill());
		assertEquals(R.drawable.stat_sys_phone_call_on_hold, statusBar().icon);
		Radio.gsmCall(TelephonyManager.CALL_STATE_IDLE);
		await(earpiece(false));
		assertEquals(R.drawable.stat_sys_phone_call, statusBar().icon);

		hangUp(main, screen);
		assertEquals("Ready: " + SELF, statusText());
		assertFalse(wake.isHeld());
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// After hang-up the service itself is the focus listener that was abandoned.
		assertSame(service, shadowOf(audio).getLastAbandonedAudioFocusListener());

		Radio.network(null);
		awaitStatus(main, app().getString(R.string.viewNoConnectivity));
		// Without connectivity the notification shows the viewConnectivity text, and after the
		// account goes it shows viewOffline.
		assertEquals(app().getString(R.string.viewConnectivity), statusText());
		Radio.network(false);
		ready(main);
		AccountData.getInstance(app()).deleteAllAccount();
		ServiceMessenger.getInstance(app()).msgToService(ServiceMessenger.TYPE_ACCOUNT_CHANGE, null);
		awaitStatus(main, app().getString(R.string.viewNoAccount));
		assertEquals(app().getString(R.string.viewOffline), statusText());
		assertFalse(wake.isHeld() || bgTask.isHeld());
	}

	/** The call log's latest load has read every record; its rows then wait on the main thread. */
	private static void loaded(HistoryView history) throws Exception {
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(history, "mCallLogQuery")).get();
	}

	/** A press on the lock's icon at the bottom, slid up past the top. */
	private static void slideToTheTop(SliderView slider) {
		// For a 40-pixel-high slider, bottom is 39 and the moves go to 19 (integer division) and
		// 0, then up at 0.
		int bottom = slider.getHeight() - 1;
		float[] ys = {bottom, bottom / 2, 0, 0};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			// Events are 50 ms apart at x = 1, each built with MotionEvent.obtain.
			slider.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 1, ys[i], 0));
		}
	}

	private static Notification statusBar() {
		return notification(StateMachineService.NOTIFICATION_STATUS_ID);
	}

	private static String statusText() {
		return statusBar().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static BooleanSupplier rows(final ExpandableListView list, final int n) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// The child count counts shown row views, including the records of an expanded
				// group, while the group count must not exceed n. For example, three groups with
				// one of them expanded to two records give five rows.
				return list.getChildCount() == n && list.getExpandableListAdapter().getGroupCount() <= n;
			}
		};
	}

	private static String row(ExpandableListView list, int position, int id) {
		return text(list.getChildAt(position).findViewById(id));
	}

	/** A tap on a call log row opens its record. */
	private static CallRecordView open(View row) {
		click(row);
		// Waits for the record screen, since the click starts it asynchronously.
		return awaitFront(CallRecordView.class);
	}

	/** The screen of that class came to the front; it is closed again (Back) and its intent returned. */
	private static Intent leadsTo(Class<? extends Activity> screen) {
		Activity shown = awaitFront(screen);
		// The screen is finished as Back would, and the tabs must come to the front again; its
		// intent stays readable afterwards.
		shown.finish();
		awaitFront(MainTabView.class);
		return shown.getIntent();
	}

	/** The earpiece plays the microphone's square wave, or only silence. */
	private static BooleanSupplier earpiece(final boolean silent) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				short[] played = Audio.played();
				int loud = 0;
				for (short s : played) {
					// Only samples of exactly ±1000 count as the microphone's wave.
					loud += s == 1000 || s == -1000 ? 1 : 0;
				}
				// At least 401 samples are needed, so a short buffer decides nothing; loud means
				// every sample is ±1000, silent means none is.
				return played.length > 400 && loud == (silent ? 0 : played.length);
			}
		};
	}

	private static BooleanSupplier visible(final View view) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				// Visibility alone is not enough: a view shown but not yet laid out has height 0.
				return view.getVisibility() == View.VISIBLE && view.getHeight() > 0;
			}
		};
	}
}
