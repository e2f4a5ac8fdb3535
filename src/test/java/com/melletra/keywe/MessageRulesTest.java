/*
 * Drives the message screens through Robolectric to check the rules beneath sending: drafts with
 * no address or no text, failure while unregistered, attachment size and naming, push-to-talk clip
 * length, ghost mode and contact lookup. Each test starts the app registered through
 * MessageSupport.startMessageTab and acts by clicking real views. Sending and status changes land
 * asynchronously, so each test then waits with await on the message store or on the shown rows.
 * thread(peer) reads the stored messages directly, so counts and statuses are checked against the
 * database and not only on screen.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static com.melletra.keywe.MessageSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.keywelib.MessageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.Radio;

/** The rules, branches and error paths the message jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@Test
	public void composeSendsNothingWithoutAddressOrText() throws Exception {
		MessageView tab = startMessageTab();
		click(tab.findViewById(R.id.composeMsg));
		MessageComposeView compose = awaitFront(MessageComposeView.class);
		((EditText) compose.findViewById(R.id.messageBody)).setText("nobody");
		// The body has text but the address is blank, so this first send must store nothing.
		click(compose.findViewById(R.id.sendButton));
		((EditText) compose.findViewById(R.id.messageBody)).setText("");
		((EditText) compose.findViewById(R.id.address)).setText(SELF);
		// Now the address is set but the body is empty; the toast asserted next comes from this
		// click.
		click(compose.findViewById(R.id.sendButton));
		assertEquals("The message is empty.", ShadowToast.getTextOfLatestToast());
		Phone.settle();
		// Phone.settle lets any pending work run before checking that the compose screen is still
		// in front.
		assertSame(compose, Phone.front());
		assertEquals(0, thread(SELF).size());
	}

	@Test
	public void aMessageSentWhileNotRegisteredShowsFailed() throws Exception {
		MessageView tab = startMessageTab();
		// Taking the network away and waiting for the call status to begin with "No " ensures the
		// message below is sent while the account is not registered.
		Radio.network(null);
		await(() -> callStatus((MainTabView) tab.getParent()).startsWith("No "));
		MessageDetailView detail = converse(tab, "bob@example.com", "lost");
		// The first stored message is the one just sent, and its status must turn to failed.
		await(() -> thread("bob@example.com").get(0).status == Constants.MESSAGE_STATUS_FAILED_TO_SEND);
		View row = row(detail.getListView(), 1, 0);
		await(shows(row.findViewById(R.id.msgStatus), "Failed"));
		// A failed row shows both the "Failed" label and an overlay image.
		assertNotNull(((ImageView) row.findViewById(R.id.overlayRightImage)).getDrawable());
	}

	@Test
	public void aFileOver128MBIsNotAttached() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "big");
		thread(SELF, 2);
		// 128000001 is one byte past 128,000,000, so the file is just over the limit; both a
		// dialog and a toast must say so, and nothing lands in the body.
		recorder(detail, attach(detail, "Record video"), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "big.mp4",
				"video/mp4", 128000001);
		assertEquals("File too large", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals("File too large", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(detail.findViewById(R.id.messageBody)));
	}

	@Test
	public void aClipUnder2SecondsOrCancelledIsNotSent() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), SELF, "talk");
		thread(SELF, 2);
		// With the body empty, the send button leads into the record controls; the back press at
		// the end must hide pushToTalkView again.
		click(detail.findViewById(R.id.sendButton));
		View record = detail.findViewById(R.id.recordButton);
		// The first click starts a clip and the second stops it before two seconds; the third
		// starts a new clip, which is cancelled at 00:01.
		click(record);
		click(record);
		click(record);
		await(shows(record, "00:01"));
		click(detail.findViewById(R.id.recordCancelButton));
		assertEquals("Record", text(record));
		// Waiting two more seconds gives a late send from either clip time to appear; the thread
		// must still hold only the two earlier messages.
		long end = System.currentTimeMillis() + 2000;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(2, thread(SELF).size());
		detail.onBackPressed();
		assertEquals(View.GONE, detail.findViewById(R.id.pushToTalkView).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.msgTextAndButton).getVisibility());
	}

	@Test
	public void aClipStoppedJustBeforeLeavingTheScreenIsStillSent() throws Exception {
		// Robolectric otherwise calls onServiceDisconnected on unbind, which a real device does
		// not, and the recording must survive that unbind.
		shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false);	// as on a phone
		MessageDetailView detail = converse(startMessageTab(), SELF, "talk");
		thread(SELF, 2);
		click(detail.findViewById(R.id.sendButton));
		View record = detail.findViewById(R.id.recordButton);
		click(record);
		await(shows(record, "00:02"));
		click(record);
		// Leaving for the home screen right after stopping must not lose the clip: the thread
		// grows to four, and the third entry carries the recorded file.
		Phone.home();
		assertTrue(thread(SELF, 4).get(2).attachments.endsWith("/recorded.mp4,0,x-audio/mp4"));
	}

	@Test
	public void anAttachmentWithACommaAndASemicolonInItsNameShowsAndForwards() throws Exception {
		MessageDetailView detail = converse(startMessageTab(), "bob@example.com", "first");
		thread("bob@example.com", 1);
		((EditText) detail.findViewById(R.id.messageBody)).setText("look");
		// The comma and semicolon in the name must survive the attachment string, whose fields are
		// joined by commas.
		recorder(detail, attach(detail, "Record video"), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "a,b;c.mp4",
				"video/mp4", 3000);
		click(detail.findViewById(R.id.sendButton));
		String sent = thread("bob@example.com", 2).get(1).attachments;
		// The stored string keeps the name intact and ends with the number field and the type.
		assertTrue(sent, sent.endsWith("/a,b;c.mp4,4,video/mp4"));
		await(() -> thread("bob@example.com").get(1).status == Constants.MESSAGE_STATUS_DELIVERED);	// the file sent
		View row = row(detail.getListView(), 2, 1);
		await(() -> attachments((TextView) row.findViewById(R.id.msgBodyRight)).length == 1);
		// Forwarding from the long-press menu must put the identical attachment string into the
		// new draft.
		longPress(row.findViewById(R.id.overlayRight), "Forward");
		MessageComposeView compose = awaitFront(MessageComposeView.class);
		assertEquals(sent, ((SpanEditText) compose.findViewById(R.id.messageBody)).getAttachmentString());
	}

	@Test
	public void aMessageGivesBackTheTextItWasMadeWith() throws Exception {
		loadEngine();
		assertEquals("hi", new MessageInfo("1", SELF, "hi", "").getText());
		MessageInfo message = new MessageInfo();
		assertEquals("", message.getText());
		// Non-ASCII text checks that setText and getText keep characters beyond ASCII unchanged.
		message.setText("grüß ✓");
		assertEquals("grüß ✓", message.getText());
	}

	@Test
	public void withGhostModeOffBodiesShowAndNoOverlayIsAdded() throws Exception {
		Settings.setBooleanPrefValue(app(), "ghostMode", false);
		MessageView tab = startMessageTab();
		converse(tab, SELF, "seen").onBackPressed();
		View row = row(tab.getListView(), 1, 0);
		await(shows(row.findViewById(R.id.msgBody), "seen"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.msgBody).getVisibility());
		tap(tab.getListView(), 1, 0);
		MessageDetailView detail = awaitFront(MessageDetailView.class);
		// With ghost mode off, opening the conversation adds no view to surface_view.
		assertEquals(0, ((ViewGroup) detail.findViewById(R.id.surface_view)).getChildCount());
	}

	@Test
	public void contactInfoOfAKnownPeerOpensTheContact() throws Exception {
		contact("Bob", email("bob@example.com"));
		MessageDetailView detail = converse(startMessageTab(), "bob@example.com", "hi");
		// Item 1 of the options menu opens the contact for a known peer and finishes the
		// conversation.
		menu(detail, R.id.menuButton, 1);
		Intent view = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString()));
		assertTrue(detail.isFinishing());
	}
}
