/*
 * Runs each message job from app start as a user does, using the MessageSupport and AccountSupport
 * helpers: starting the message tab, composing, tapping rows and menus, and attaching media. A
 * message to SELF comes back through the engine as a received copy, so each send to self adds two
 * rows, sent then received, and the counts given to thread() follow that doubling. Assertions read
 * the stored Message rows as well as the views of the conversation and thread lists.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static com.melletra.keywe.MessageSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.Radio;

/** The message jobs, each from the start of the app as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/**
	 * Positions of the conversation menu's entries as the menu helper takes them: 0 calls the
	 * peer, 1 shows contact options.
	 */
	private static final int MENU_CALL = 0, MENU_CONTACT = 1;

	@Test
	public void composeSendsStoresAddsKiwiEntryAndOpensConversation() throws Exception {
		contact("Bob", email("bob@example.com"));
		MessageDetailView detail = converse(startMessageTab(), "bob@example.com", "Hello Bob");
		// The conversation header shows the contact's name, not the address.
		assertEquals("Bob", text(detail.findViewById(R.id.fromUrl)));
		Message sent = thread("bob@example.com", 1).get(0);
		assertEquals("Hello Bob", sent.text);
		assertFalse(sent.isReceived);
		// Sending to an address that belongs to a contact adds a kiwi entry for it.
		Cursor kiwi = ContactUtil.getContactFromSipAddress(app().getContentResolver(), "bob@example.com");
		assertTrue(kiwi.moveToFirst());
		kiwi.close();
	}

	@Test
	public void conversationSendsTextShowsDeliveredAndOwnAddressComesBackReceived() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "one");
		thread(SELF, 2);
		EditText body = (EditText) detail.findViewById(R.id.messageBody);
		// Non-ASCII letters and a symbol must come back unchanged in the received copy.
		body.setText("grüß ✓");
		click(detail.findViewById(R.id.sendButton));
		List<Message> messages = thread(SELF, 4);
		// The body is cleared once the text is sent.
		assertEquals("", body.getText().toString());
		assertEquals("grüß ✓", messages.get(3).text);
		assertTrue(messages.get(3).isReceived);
		// Row 2 is the second sent message and row 3 its received copy. Sent rows carry a status;
		// received rows fill the left bubble and hide the right container.
		View sent = row(detail.getListView(), 4, 2);
		assertEquals("Delivered", text(sent.findViewById(R.id.msgStatus)));
		View received = row(detail.getListView(), 4, 3);
		assertEquals("grüß ✓", text(received.findViewById(R.id.msgBodyLeft)));
		assertEquals(View.GONE, received.findViewById(R.id.msgBodyRightContainer).getVisibility());
		// No missed-message notification is posted while the conversation is open.
		assertNull(missed());
	}

	@Test
	public void conversationCopiesForwardsAndDeletesOneOrSeveral() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "first");
		thread(SELF, 2);
		((EditText) detail.findViewById(R.id.messageBody)).setText("second");
		click(detail.findViewById(R.id.sendButton));
		ListView list = detail.getListView();
		// Sent rows are long-pressed on overlayRight, received rows on overlayLeft.
		longPress(row(list, 4, 0).findViewById(R.id.overlayRight), "Copy");
		assertEquals("first", ((ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE))
				.getText().toString());
		longPress(row(list, 4, 0).findViewById(R.id.overlayRight), "Delete");
		// After row 0 is deleted, three rows remain, with the first message's received copy now at
		// index 0.
		assertEquals("first", thread(SELF, 3).get(0).text);
		click(detail.findViewById(R.id.msgEditButton));
		// Rows now: 0 received "first", 1 sent "second", 2 received "second". Ticking 2, selecting
		// all, then unticking 2 leaves 0 and 1 ticked, so only the received "second" survives the
		// delete.
		click(row(list, 3, 2).findViewById(R.id.checkBox));
		click(detail.findViewById(R.id.selectAllCheckBox).findViewById(R.id.checkBox));
		click(row(list, 3, 2).findViewById(R.id.checkBox));	// ticked before select-all, then unticked
		click(detail.findViewById(R.id.delete));
		assertTrue(thread(SELF, 1).get(0).isReceived);
		longPress(row(list, 1, 0).findViewById(R.id.overlayLeft), "Forward");
		MessageComposeView compose = awaitFront(MessageComposeView.class);
		assertEquals("second", text(compose.findViewById(R.id.messageBody)));
		// Forwarding fills the body but leaves the address empty.
		assertEquals("", text(compose.findViewById(R.id.address)));
	}

	@Test
	public void conversationCallsThePeerAndShowsContactInfo() throws Exception {
		MessageView tab = startMessageTab();
		MessageDetailView detail = converse(tab, SELF, "hi");
		menu(detail, R.id.menuButton, MENU_CONTACT);
		// SELF has no contact, so the contact menu offers to create one and passes the address to
		// the editor.
		choose("Create contact");
		ContactEditor editor = awaitFront(ContactEditor.class);
		assertEquals(SELF, editor.getIntent().getStringExtra("ContactNewAddress"));
		editor.finish();
		tap(tab.getListView(), 1, 0);
		detail = awaitFront(MessageDetailView.class);
		// Calling from the conversation finishes it, switches the main view to the call tab, and
		// shows the calling status.
		menu(detail, R.id.menuButton, MENU_CALL);
		MainTabView main = awaitFront(MainTabView.class);
		assertEquals("call", main.getTabHost().getCurrentTabTag());
		assertTrue(detail.isFinishing());
		awaitStatus(main, "Calling " + SELF);
	}

	@Test
	public void attachmentsAreSentWithProgressOpenedInTheirViewersAndSaved() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "first");
		thread(SELF, 2);
		((EditText) detail.findViewById(R.id.messageBody)).setText("look");
		// Photo, video and audio all go on one message, together with the text "look".
		camera(detail, attach(detail, "Take photo"));
		recorder(detail, attach(detail, "Record video"), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4",
				"video/mp4", 3000);
		recorder(detail, attach(detail, "Record audio"), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "note.amr",
				"audio/amr", 2000);
		click(detail.findViewById(R.id.sendButton));
		List<Message> messages = thread(SELF, 4);
		assertEquals("look", messages.get(2).text);
		String[] sent = messages.get(2).attachments.split(";");
		// Attachments are stored as "path,number,type" entries joined by ";". The recorded AMR
		// note is listed with type audio/3gpp.
		assertTrue(sent[0], sent[0].endsWith("camera.jpg,4,image/jpeg"));
		assertTrue(sent[1], sent[1].endsWith("clip.mp4,4,video/mp4"));
		assertTrue(sent[2], sent[2].endsWith("note.amr,4,audio/3gpp"));
		TextView bubble = (TextView) row(detail.getListView(), 4, 3).findViewById(R.id.msgBodyLeft);
		// The received bubble gets one clickable span per attachment once its copies are in place;
		// by then the progress bar is gone.
		await(() -> attachments(bubble).length == 3);
		assertEquals(View.GONE, ((ProgressBar) detail.findViewById(R.id.progress_horizontal)).getVisibility());
		ClickableSpan[] copies = attachments(bubble);
		String dir = Utils.getMessageFilePath(app()) + SELF + "/";
		// The received copies live under the message file path, in a folder named after the peer.
		for (String copy : thread(SELF).get(3).attachments.split(";")) {
			assertTrue(copy, copy.startsWith(dir) && new File(copy.split(",")[0]).exists());
		}

		copies[0].onClick(bubble);
		choose("Open");
		ImageViewer image = awaitFront(ImageViewer.class);
		assertTrue(image.mImagePath.startsWith(dir));
		assertEquals(64, image.mImageView.getDrawable().getIntrinsicWidth());
		image.onBackPressed();
		copies[1].onClick(awaitFront(MessageDetailView.class).getListView());
		choose("Open");
		VideoPlayer video = awaitFront(VideoPlayer.class);
		assertTrue(video.getIntent().getStringExtra(VideoPlayer.FILE_PATH_KEY).startsWith(dir));
		await(() -> ((android.widget.VideoView) video.findViewById(R.id.videoView)).isPlaying());
		video.onBackPressed();
		copies[2].onClick(awaitFront(MessageDetailView.class).getListView());
		choose("Open");
		AudioPlayer audio = awaitFront(AudioPlayer.class);
		assertTrue(audio.getIntent().getStringExtra(AudioPlayer.FILE_PATH_KEY).startsWith(dir));
		await(() -> ((android.widget.VideoView) audio.findViewById(R.id.audioView)).isPlaying());
		audio.onBackPressed();

		// Saving writes one file to Downloads, named "image", eight digits, "_", six digits,
		// ".jpeg", and toasts "File saved".
		copies[0].onClick(awaitFront(MessageDetailView.class).getListView());
		choose("Save");
		Phone.settle();
		assertEquals("File saved", ShadowToast.getTextOfLatestToast());
		String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches("image\\d{8}_\\d{6}\\.jpeg"));
	}

	@Test
	public void pushToTalkSendsATwoSecondClipAndQueuesTheReceivedClipForListen() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "talk");
		thread(SELF, 2);
		// With the body empty, the send button opens the push-to-talk panel instead of sending.
		click(detail.findViewById(R.id.sendButton));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.pushToTalkView).getVisibility());
		click(detail.findViewById(R.id.pttSpeakerButton));
		TextView record = (TextView) detail.findViewById(R.id.recordButton);
		click(record);
		// Recording runs until the timer shows 00:02; the second click stops it and sends the clip
		// as an attachment with no text.
		await(shows(record, "00:02"));
		click(record);
		TextView listen = (TextView) detail.findViewById(R.id.listenButton);
		click(listen);
		// The sent clip is "recorded.mp4" with type x-audio/mp4, and the received copy is kept in
		// the peer's folder.
		List<Message> messages = thread(SELF, 4);
		assertTrue(messages.get(2).attachments, messages.get(2).attachments.endsWith("/recorded.mp4,0,x-audio/mp4"));
		assertEquals("", messages.get(2).text);
		await(shows(listen, "Playing"));
		assertTrue(thread(SELF).get(3).attachments.startsWith(Utils.getMessageFilePath(app()) + SELF + "/"));
	}

	@Test
	public void threadListShowsARowPerPeerWithBadgeHidesBodiesAndOpensAThread() throws Exception {
		contact("Bob", email("bob@example.com"));
		MessageView tab = startMessageTab();
		// The message tab is hosted by MainTabView, its parent.
		MainTabView main = (MainTabView) tab.getParent();
		converse(tab, "bob@example.com", "Hello Bob").onBackPressed();
		replyWithMessage(main);
		main.getTabHost().setCurrentTabByTag("message");
		ListView list = tab.getListView();
		// The thread with the newest message comes first, so the self thread is row 0 and the
		// contact's thread row 1.
		View self = row(list, 2, 0);
		await(shows(self.findViewById(R.id.msgNameOrAddress), SELF));
		assertEquals(thread(SELF, 2).get(1).text, text(self.findViewById(R.id.msgBody)));
		// The unread reply gives the self row a badge of 1 and hides its body; the other thread
		// shows its body and no badge.
		assertEquals("1", text(self.findViewById(R.id.badgeNumber)));
		assertEquals(View.VISIBLE, self.findViewById(R.id.badgeNumber).getVisibility());
		assertFalse(text(self.findViewById(R.id.msgTime)).isEmpty());
		assertEquals(View.INVISIBLE, self.findViewById(R.id.msgBody).getVisibility());
		View bob = row(list, 2, 1);
		assertEquals("Bob", text(bob.findViewById(R.id.msgNameOrAddress)));
		assertEquals("Hello Bob", text(bob.findViewById(R.id.msgBody)));
		assertEquals(View.INVISIBLE, bob.findViewById(R.id.badgeNumber).getVisibility());
		tap(list, 2, 0);
		MessageDetailView detail = awaitFront(MessageDetailView.class);
		assertEquals(SELF, detail.getIntent().getStringExtra("fromUrl"));
		assertTrue(((android.view.ViewGroup) detail.findViewById(R.id.surface_view)).getChildAt(0) instanceof ParticleView);
		// Opening the thread clears its badge.
		assertNull(MessageData.getInstance(app()).getBadgeNumber(SELF));
	}

	@Test
	public void threadListDeletesThreadsAndAllMessagesWithTheirAttachments() throws Exception {
		MessageView tab = startMessageTab();
		MessageDetailView detail = converse(tab, SELF, "photo");
		camera(detail, attach(detail, "Take photo"));
		click(detail.findViewById(R.id.sendButton));
		File dir = new File(Utils.getMessageFilePath(app()) + SELF);
		// The photo leaves two files in the peer's folder: the copy and its preview.
		await(() -> dir.list() != null && dir.list().length == 2);	// the copy and its preview
		assertEquals(0, writing(".thumb"));
		detail.onBackPressed();
		converse(tab, "bob@example.com", "Hello Bob").onBackPressed();
		converse(tab, "carol@example.com", "Hello Carol").onBackPressed();
		ListView list = tab.getListView();
		click(tab.findViewById(R.id.edit));
		// Threads are newest first, so the third conversation's thread is row 0; edit mode deletes
		// it.
		click(row(list, 3, 0).findViewById(R.id.checkBox));
		click(tab.findViewById(R.id.delete));
		assertEquals(0, thread("carol@example.com").size());
		// Deleting the self thread by long-press removes its messages and the files in its folder.
		longPress(row(list, 2, 1), "Delete thread");
		await(() -> dir.list().length == 0);
		assertEquals(0, thread(SELF).size());
		// The first options-menu item, once confirmed, deletes every thread, and the peer folder
		// itself goes too.
		shadowOf(tab).clickMenuItem(android.view.Menu.FIRST);
		confirm(AlertDialog.BUTTON_POSITIVE);
		await(() -> list.getAdapter().getCount() == 0 && !dir.exists());
		assertEquals(0, thread("bob@example.com").size());
	}

	@Test
	public void missedMessagesAreNotifiedWithTheirCountAndSoundAtMostEvery5Seconds() throws Exception {
		MainTabView main = (MainTabView) startMessageTab().getParent();
		replyWithMessage(main);
		await(() -> missed() != null);
		Notification first = missed();
		// The first missed message is notified with default sound, vibration and light, and its
		// intent carries the missed-IM action.
		assertEquals(Notification.DEFAULT_ALL, first.defaults & Notification.DEFAULT_ALL);
		assertEquals("com.melletra.keywe.ACTION_MISSED_IM",
				shadowOf(first.contentIntent).getSavedIntent().getAction());
		replyWithMessage(main);
		await(() -> missed() != first);
		assertEquals("New messages: 2", missed().extras.getString(Notification.EXTRA_TEXT));
		// A second message within 5 seconds updates the count to 2 silently (defaults 0).
		assertEquals(0, missed().defaults);
		Notification second = missed();
		long shown = System.currentTimeMillis();
		// Once more than 5.1 seconds have passed, the next message sounds again with a count of 3;
		// showing the message tab clears the notification.
		await(() -> System.currentTimeMillis() - shown > 5100);
		replyWithMessage(main);
		await(() -> missed() != second);
		assertEquals("New messages: 3", missed().extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_ALL, missed().defaults & Notification.DEFAULT_ALL);
		main.getTabHost().setCurrentTabByTag("message");
		await(() -> missed() == null);
	}

	@Test
	public void heldForWifiMessagesAreSentAndFetchedOnRequest() throws Exception {
		// With Wi-Fi-only on and the network off, a message with an attachment is held as pending.
		Settings.setBooleanPrefValue(app(), Settings.PREF_WIFI_ONLY, true);
		MessageView tab = startMessageTab();
		Radio.network(false);
		Phone.settle();
		ready((MainTabView) tab.getParent());
		MessageDetailView detail = converse(tab, SELF, "first");
		thread(SELF, 2);
		camera(detail, attach(detail, "Take photo"));
		click(detail.findViewById(R.id.sendButton));
		ListView list = detail.getListView();
		await(() -> thread(SELF).size() == 3 && thread(SELF).get(2).status == Constants.MESSAGE_STATUS_PENDING);
		View held = row(list, 3, 2);
		await(shows(held.findViewById(R.id.msgStatus), "Waiting for Wi-Fi"));
		// Tapping the held row and confirming sends it: it becomes delivered, and its received
		// copy arrives as pending.
		click(held.findViewById(R.id.overlayRight));
		confirm(AlertDialog.BUTTON_POSITIVE);
		await(() -> thread(SELF).size() == 4 && thread(SELF).get(3).status == Constants.MESSAGE_STATUS_PENDING);
		assertEquals(Constants.MESSAGE_STATUS_DELIVERED, thread(SELF).get(2).status);
		// The received copy's file is fetched only after its row is tapped and confirmed. It then
		// becomes received, with the file stored in the peer's folder.
		click(row(list, 4, 3).findViewById(R.id.overlayLeft));
		confirm(AlertDialog.BUTTON_POSITIVE);
		await(() -> thread(SELF).get(3).status == Constants.MESSAGE_STATUS_RECEIVED);
		String copy = thread(SELF).get(3).attachments.split(",")[0];
		assertTrue(copy, copy.startsWith(Utils.getMessageFilePath(app()) + SELF + "/") && new File(copy).exists());
	}
}
