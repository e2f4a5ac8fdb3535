package com.melletra.keywe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import phone.Phone;

/** Shared steps of CallJobsTest: an account on the phone, the app started, waiting for it. */
final class CallSupport {

	static final String SELF = "alice@localhost";

	private CallSupport() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Leaves on the phone what an account import leaves (key and certificate under "user@domain",
	 * the certificate trusted as a proxy certificate, the active account row), then starts the app
	 * from the launcher and waits for the call tab to be Ready.
	 */
	static MainTabView start() throws Exception {
		Context app = app();
		Class.forName(StateMachineService.class.getName());
		byte[][] made = KeyStoreManager.generateECCKey(app);
		PrivateKey key = KeyFactory.getInstance("EC", "BCL").generatePrivate(new PKCS8EncodedKeySpec(made[0]));
		Certificate cert = CertificateFactory.getInstance("X.509", "BCL")
				.generateCertificate(new ByteArrayInputStream(made[1]));
		KeyStoreManager.getInstance(app, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE)
				.storeEntry("alice", SELF, new KeyStore.PrivateKeyEntry(key, new Certificate[] {cert}));
		KeyStoreManager.getInstance(app, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY)
				.storeEntry(null, CertUtil.generateCertHash(made[1]), new KeyStore.TrustedCertificateEntry(cert));
		Bundle account = new Bundle();
		account.putString("username", "alice");
		account.putString("domain", "localhost");
		account.putString("password", "");
		account.putString("realm", "");
		account.putBoolean("active", true);
		AccountData.getInstance(app).addAccount(account);
		MainTabView main = (MainTabView) Phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		await(status(main, "Ready: " + SELF));
		return main;
	}

	static MainViewController callTab(MainTabView main) {
		return (MainViewController) main.getLocalActivityManager().getActivity("call");
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static BooleanSupplier status(final MainTabView main, final String text) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return text.equals(text(callTab(main), R.id.status));
			}
		};
	}

	/** Lets the phone run until the condition holds (at most 20 s). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Dialog d = ShadowDialog.getLatestDialog();
				String m = "timed out; status " + Phone.front()
						+ ", dialog " + d + (d == null ? "" : " showing " + d.isShowing());
				new Throwable(m).printStackTrace();
				throw new AssertionError(m);
			}
			Phone.settle(300);
		}
	}

	static void click(View view) {
		assertTrue(view.performClick());
	}

	/** The user speaks into the phone: a 500 Hz square wave of amplitude 1000. */
	static void speak() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {	// 16-bit little-endian samples
					short v = (short) ((i / 2) % 16 < 8 ? 1000 : -1000);
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
	}

	/** Types the address on the call tab and taps Call. */
	static void dial(MainTabView main, String address) {
		MainViewController call = callTab(main);
		((EditText) call.findViewById(R.id.calleeAddress)).setText(address);
		click(call.findViewById(R.id.callButton));
	}

	/** The dialog of that type once it shows. */
	static <T extends Dialog> T dialog(final Class<T> type) {
		await(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				Dialog d = ShadowDialog.getLatestDialog();
				return type.isInstance(d) && d.isShowing();
			}
		});
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** The in-call screen once it shows that peer. */
	static InCallViewController inCall(String peer) {
		InCallViewController screen = dialog(InCallViewController.class);
		await(shows(screen.findViewById(R.id.peerName), peer));
		return screen;
	}

	/** Hangs up on the in-call screen: Ready again, the screen gone. */
	static void hangUp(MainTabView main, InCallViewController screen) {
		click(screen.findViewById(R.id.hangup));
		await(status(main, "Ready: " + SELF));
		assertFalse(screen.isShowing());
	}

	static void hangUp(MainTabView main, String peer) {
		hangUp(main, inCall(peer));
	}

	static BooleanSupplier shows(final View view, final String text) {
		return new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				return text.equals(((TextView) view).getText().toString());
			}
		};
	}

	/** A contact as the phone's contacts app saves it: a name and one row of that kind. */
	static void addContact(String name, String mimetype, String address) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimetype).withValue(Data.DATA1, address).build());
		app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}
}
