/*
 * Helpers that let tests act both as a user and as other apps around the message screens. Screen
 * helpers click real views and then await the next screen in front. List helpers wait for an
 * adapter of the expected size before they reach a row, and dialog helpers act on the latest
 * dialog Robolectric recorded. Attachment helpers stand in for camera and recorder apps: they take
 * the intent the app started for a result, write a file and deliver the result back. Store helpers
 * read messages and open file descriptors straight from the database and from /proc.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of MessageJobsTest and MessageRulesTest: the message tab, threads, attachments, notifications. */
final class MessageSupport {

	private MessageSupport() {
	}

	/** Starts the app with an account (AccountSupport.startRegistered) and returns the message tab. */
	static MessageView startMessageTab() throws Exception {
		return (MessageView) startRegistered().getLocalActivityManager().getActivity("message");
	}

	/** The stored messages with that peer, oldest first. */
	static List<Message> thread(String peer) {
		List<Message> list = new ArrayList<Message>();
		// Columns are read by position, so this mapping holds only while the cursor from
		// getMessages keeps its column order; the cursor is closed before returning.
		Cursor c = MessageData.getInstance(app()).getMessages(peer);
		while (c.moveToNext()) {
			list.add(new Message(c.getString(1), c.getString(2), c.getInt(3) != 0, c.getString(4), c.getLong(6),
					c.getString(5), c.getInt(7)));
		}
		c.close();
		return list;
	}

	/** Waits until the thread with that peer holds n messages, and returns them. */
	static List<Message> thread(final String peer, final int n) {
		// Reads the thread again after the wait instead of keeping the list from the last check.
		await(() -> thread(peer).size() == n);
		return thread(peer);
	}

	/** Composes the first message to that address from the thread list; the conversation opens. */
	static MessageDetailView converse(MessageView tab, String address, String text) {
		click(tab.findViewById(R.id.composeMsg));
		MessageComposeView compose = awaitFront(MessageComposeView.class);
		((EditText) compose.findViewById(R.id.address)).setText(address);
		((EditText) compose.findViewById(R.id.messageBody)).setText(text);
		click(compose.findViewById(R.id.sendButton));
		// Once the first message is sent, the conversation screen comes to the front in place of
		// the compose screen.
		return awaitFront(MessageDetailView.class);
	}

	/** The row at that position of a list of n rows, scrolled into view. */
	static View row(final ListView list, final int n, final int position) {
		// The adapter may be set or refilled later, so the wait also checks that it holds exactly
		// n rows.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
		list.setSelection(position);
		// getChildAt counts only laid-out rows, starting from the first visible one, so position
		// is shifted by getFirstVisiblePosition; after setSelection the row may need a layout pass
		// before it exists.
		await(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at that position of a list of n rows. */
	static void tap(ListView list, int n, int position) {
		// Goes through row first, so the list has n rows and the target row is laid out before the
		// click.
		assertTrue(list.performItemClick(row(list, n, position), position, list.getAdapter().getItemId(position)));
	}

	/** Taps the button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog in front. */
	static void confirm(int button) {
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
	}

	/** Taps the item with that title in the menu or list dialog in front. */
	static void choose(String title) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their string form, so any adapter item type works as long as
			// its text equals title.
			if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		// Reaching this line means no item carried that title.
		throw new AssertionError("no item " + title);
	}

	/** Long-presses the view and taps that item of its context menu. */
	static void longPress(View view, String item) {
		assertTrue(view.performLongClick());
		choose(item);
	}

	/** Taps the item of the options menu with that id (the screen's menu button opens it). */
	static void menu(Activity screen, int buttonId, int itemId) {
		click(screen.findViewById(buttonId));
		// The menu button is clicked first because the screen opens its menu from it; the item is
		// then clicked through the shadow.
		shadowOf(screen).clickMenuItem(itemId);
	}

	/** Picks that item of the attach menu; returns what the app asked another app to do. */
	static ShadowActivity.IntentForResult attach(Activity screen, String item) {
		click(screen.findViewById(R.id.attachButton));
		choose(item);
		// Returns the intent the screen started for a result, which camera or recorder then
		// answer.
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** The camera app: takes a photo into the output the app gave it and returns. */
	static void camera(Activity screen, ShadowActivity.IntentForResult asked) throws Exception {
		Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 64 by 48 red bitmap is compressed as JPEG at quality 90 into the file behind the
		// output URI the app supplied.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(path(output));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result carries no data intent, so the photo exists only in the output the app chose.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	/** A recorder or gallery app: saves size bytes as a file of that type in the media store and returns it. */
	static void recorder(Activity screen, ShadowActivity.IntentForResult asked, Uri store, String name, String type,
			long size) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		// setLength makes a file of exactly size bytes without writing them, so a large size costs
		// little to create.
		out.setLength(size);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getPath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, type);
		// Registering the file in the media store with its path and type gives the app a content
		// URI to query, which is returned as the result's data.
		Uri saved = app().getContentResolver().insert(store, values);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(saved));
	}

	/** The file behind a media store URI. */
	static String path(Uri uri) {
		// Assumes the URI has a row; only the first row's DATA column is read.
		Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		c.moveToFirst();
		String path = c.getString(0);
		c.close();
		return path;
	}

	/** The attachments shown in a bubble, in order; tapping one is onClick. */
	static ClickableSpan[] attachments(TextView bubble) {
		Spanned text = (Spanned) bubble.getText();
		// Each ClickableSpan over the bubble's text is one attachment, in text order.
		return text.getSpans(0, text.length(), ClickableSpan.class);
	}

	/** Calls the account's own address from the call tab and answers the incoming call with a message. */
	static void replyWithMessage(MainTabView main) {
		assertSame(main, awaitFront(MainTabView.class));
		main.getTabHost().setCurrentTabByTag("call");
		ready(main);
		// Dialing the account's own address rings this phone, so the incoming call dialog appears.
		dial(main, SELF);
		click(dialog(IncomingCallDialog.class).findViewById(R.id.messageReply));
	}

	/** How many files whose paths end so the app holds open for writing only (as a FileOutputStream does). */
	static int writing(String end) throws Exception {
		int n = 0;
		// Each entry in /proc/self/fd stands for one open file; getCanonicalPath resolves it to
		// the file's path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().endsWith(end)
					&& new String(Files.readAllBytes(Paths.get("/proc/self/fdinfo", fd.getName()))).matches("(?s).*flags:\\s*\\d*1\n.*")) {
				n++;
			}
		}
		return n;
	}

	/** The missed-message notification, or null. */
	static Notification missed() {
		// Null when no notification with that id is posted.
		return notification(StateMachineService.NOTIFICATION_MISSED_IM_ID);
	}
}
