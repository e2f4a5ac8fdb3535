/*
 * Gives the Robolectric tests shared steps for driving the app through the Phone harness, for
 * putting an account on the phone, and for acting as a test CA. An account can be put there
 * directly: startRegistered generates a key with the app's KeyStoreManager, stores and trusts it,
 * launches the app and waits for Ready. It can also be put there as a user would: signUp builds a
 * PKCS#12 file through accountFile, issue and cert, writes it to Download/, opens it and types its
 * password. Every wait goes through await, which runs the phone until a condition holds. All "BC"
 * lookups depend on the provider registered in the static block.
 */
package com.melletra.keywe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/**
 * Steps the tests share: the app started and used as on a phone, an account on it (signed up, or
 * stored as an import leaves it), contacts, waiting for the app; and a test CA
 * (src/test/resources/keywe_ca.key with the app's raw/keywe_ca.der) that issues certificates,
 * answers account requests with PKCS#7 replies and makes PKCS#12 account files.
 */
final class AccountSupport {

	/**
	 * These fixtures are what the tests compare against: SELF is the address that follows "Ready:
	 * " on the call tab. reply and accountFile append a number to OID to tag each setting, so for
	 * the same setting both must use the same number.
	 */
	static final String DOMAIN = "localhost", REALM = "sip.keywe.example", SIP_PASSWORD = "sip-secret",
			STUN = "stun.keywe.example", TURN = "turn.keywe.example", TURN_USER = "turnuser",
			TURN_REALM = "turn-realm", TURN_PASSWORD = "turn-secret", PASSWORD = "pass-1234", OID = "1.3.6.1.4.1.14421.2.",
			SELF = "alice@" + DOMAIN;
	/**
	 * 24 * 3600 is int arithmetic (86,400), and the long factor makes the rest long; cert needs
	 * long because 365 * DAY is 31,536,000,000, past the int range.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	static {
		// Position 1 puts BouncyCastle ahead of the platform providers; the KeyFactory,
		// CertificateFactory and builder calls below also ask for "BC" by name and would fail
		// without this registration.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	/**
	 * Only static helpers; no instances.
	 */
	private AccountSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a tap on the app's icon sends. */
	static Intent launchIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** Taps the app's icon and lets the phone settle; returns the screen in front. */
	static Activity start() {
		// Same as launch, but it returns whatever activity is in front instead of casting it to
		// MainTabView.
		return open(launchIntent());
	}

	/** Taps the app's icon and lets the phone settle; returns the app's tabs. */
	static MainTabView launch() {
		// The cast throws ClassCastException if the launcher activity is not MainTabView.
		MainTabView main = (MainTabView) Phone.launch(launchIntent());
		Phone.settle();
		return main;
	}

	/** Starts what the intent names as another app (or the user) would, and lets the phone settle. */
	static Activity open(Intent intent) {
		Phone.launch(intent);
		Phone.settle();
		// front is read only after settle, so it is the screen the intent finally brought forward,
		// which may belong to another app.
		return Phone.front();
	}

	/**
	 * Leaves on the phone what an account import leaves (key and certificate under "user@domain",
	 * the certificate trusted as a proxy certificate, the active account row), then starts the app
	 * from the launcher and waits for the call tab to be Ready.
	 */
	static MainTabView startRegistered() throws Exception {
		// The key is generated below before the app, and so the service, has started, so the
		// engine's library must be loaded first.
		loadEngine();
		// made[0] is a PKCS#8 private key and made[1] a DER certificate, as the two decodings
		// below read them.
		byte[][] made = KeyStoreManager.generateECCKey(app());
		PrivateKey key = KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(made[0]));
		Certificate cert = CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(made[1]));
		// User "alice" at DOMAIN is exactly SELF, so the ready() wait below matches this account.
		storeAccount("alice", DOMAIN, key, cert);
		trust(cert);
		// No settle here: ready() runs the phone itself until the status line shows Ready.
		MainTabView main = (MainTabView) Phone.launch(launchIntent());
		ready(main);
		return main;
	}

	/** The engine's library comes with the service class, which runs before any account is made. */
	static void loadEngine() throws Exception {
		// Class.forName initializes the class, running its static initializer; a mere class
		// literal reference would not.
		Class.forName(StateMachineService.class.getName());
	}

	/** The account as AccountView saves an imported one: its key under "user@domain" and the active row. */
	static void storeAccount(String user, String domain, PrivateKey key, Certificate cert) {
		// The alias "user@domain" is what assertAccount checks later with hasEntry; the chain
		// holds only the one certificate.
		privateKeys().storeEntry(user, user + "@" + domain, new KeyStore.PrivateKeyEntry(key, new Certificate[] {cert}));
		activeAccount(user, domain);
	}

	/** The active account's row (no SIP password or realm). */
	static void activeAccount(String user, String domain) {
		Bundle account = new Bundle();
		account.putString("username", user);
		account.putString("domain", domain);
		account.putString("password", "");
		account.putString("realm", "");
		account.putBoolean("active", true);
		// The row carries active=true, so getActiveAccount (read by assertAccount) returns it.
		AccountData.getInstance(app()).addAccount(account);
	}

	static KeyStoreManager privateKeys() {
		return KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
	}

	static KeyStoreManager proxyStore() {
		return KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
	}

	static String alias(Certificate c) throws Exception {
		// The alias is the app's hash of the DER encoding, so trust, trusted and assertAccount all
		// find one certificate under the same key.
		return CertUtil.generateCertHash(c.getEncoded());
	}

	/** Whether the proxy store holds the certificate (under its hash, as the app stores it). */
	static boolean trusted(Certificate c) throws Exception {
		return proxyStore().hasEntry(alias(c));
	}

	static void trust(Certificate c) throws Exception {
		// Trusted entries are stored with no user, unlike the private entries of storeAccount.
		proxyStore().storeEntry(null, alias(c), new KeyStore.TrustedCertificateEntry(c));
	}

	// ---- waiting for the app ----

	/** Lets the phone run until the condition holds (at most 20 s). */
	static void await(BooleanSupplier condition) {
		// The 20 s deadline is wall-clock time, not the phone's simulated clock, so it bounds how
		// long the test really spins.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// On timeout the message names the front activity and the latest dialog, to show
				// where the app stopped.
				Dialog d = ShadowDialog.getLatestDialog();
				throw new AssertionError("timed out; in front: " + Phone.front() + ", dialog " + d
						+ (d == null ? "" : " showing " + d.isShowing()));
			}
			// Between checks the phone runs via settle, so the condition is tested again only
			// after the app has had a chance to move.
			Phone.settle(300);
		}
	}

	static MainViewController callTab(MainTabView main) {
		// The call tab is the tab activity registered under "call"; the cast fails if something
		// else is there.
		return (MainViewController) main.getLocalActivityManager().getActivity("call");
	}

	/** The call tab's status line. */
	static String callStatus(MainTabView main) {
		return text(callTab(main).findViewById(R.id.status));
	}

	/** Waits for the call tab's status line to show the text. */
	static void awaitStatus(MainTabView main, String text) {
		await(() -> text.equals(callStatus(main)));
	}

	/** Waits until the call tab shows the account (SELF) Ready. */
	static void ready(MainTabView main) {
		awaitStatus(main, "Ready: " + SELF);
	}

	static BooleanSupplier shows(View view, String text) {
		// The text is read again at every check, so the supplier suits await while the view
		// changes.
		return () -> text.equals(text(view));
	}

	/** Waits for a screen of that type in front. */
	static <T extends Activity> T awaitFront(Class<T> type) {
		await(() -> type.isInstance(Phone.front()));
		return type.cast(Phone.front());
	}

	/** The dialog of that type once it shows. */
	static <T extends Dialog> T dialog(Class<T> type) {
		// Both the type and isShowing are required, because a dismissed dialog stays the latest
		// dialog.
		await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** The app's notification with that id, or null. */
	static Notification notification(int id) {
		// Reads the shadow notification manager; the result is null after the notification is
		// cancelled, which the tests assert.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	// ---- using the app ----

	static String text(View view) {
		// Throws ClassCastException for a view that is not a TextView.
		return ((TextView) view).getText().toString();
	}

	static void click(View view) {
		// performClick returns true only if a click listener ran, so this fails on a view nothing
		// listens to.
		assertTrue(view.performClick());
	}

	/** Types the address on the call tab and taps Call. */
	static void dial(MainTabView main, String address) {
		MainViewController call = callTab(main);
		((EditText) call.findViewById(R.id.calleeAddress)).setText(address);
		click(call.findViewById(R.id.callButton));
	}

	static void tap(View view) {
		// Unlike click, tap requires the view to be shown, ignores whether a listener ran, and
		// settles afterwards.
		assertTrue(view.isShown());
		view.performClick();
		Phone.settle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		tap(dialog.getButton(button));
	}

	/** Types the text into the dialog's field and presses OK. */
	static void enter(AlertDialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Clicks the row of the preference with that key in a preference list. */
	static void choose(ListView list, String key) {
		// Only Preference rows with an equal key match; the first match is clicked and the phone
		// settles; no match fails the test.
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			Object row = rows.getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				// getView with a null convertView builds a fresh row view to pass as the clicked
				// view.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				Phone.settle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Picks the file from the list of the account (or certificate) picker in front. */
	static void pick(String name) {
		// Items are compared by their exact text; the dialog is fetched again for the click, which
		// assumes it is still the latest alert dialog.
		CharSequence[] files = shadowOf(dialog()).getItems();
		for (int i = 0; i < files.length; i++) {
			if (name.equals(files[i].toString())) {
				shadowOf(dialog()).clickOnItem(i);
				Phone.settle();
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** A contact as the phone's contacts app saves it: a name and rows of {mimetype, DATA1}. */
	static void contact(String name, String[]... rows) throws Exception {
		// The raw contact has no account type or name; it must stay the first operation, because
		// every data row below points back to result 0.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		for (String[] row : rows) {
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, row[0])
					.withValue(Data.DATA1, row[1]);
			// Only Im rows also get a custom protocol label; other rows are just mimetype and
			// DATA1.
			if (Im.CONTENT_ITEM_TYPE.equals(row[0])) {
				b.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM).withValue(Im.CUSTOM_PROTOCOL, "KeyTone");
			}
			ops.add(b.build());
		}
		app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	static String[] kiwi(String address) {
		// Builds an Im row whose data is the address with a "kiwi:" prefix, e.g.
		// "kiwi:alice@localhost".
		return new String[] {Im.CONTENT_ITEM_TYPE, "kiwi:" + address};
	}

	static String[] email(String address) {
		return new String[] {Email.CONTENT_ITEM_TYPE, address};
	}

	/**
	 * Signs up as a user with an account file does: opens it from another app and gives its
	 * password; then the app is in front. The file holds the proxy certificate.
	 */
	static MainTabView signUp(String user, X509Certificate proxy) throws Exception {
		// The app is started first, so the file is opened while it runs; the file is "<user>.kw"
		// in Download/ and contains the given proxy certificate.
		start();
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(storage(user + ".kw", accountFile(user, PASSWORD, proxy)))));
		enter(dialog(), R.id.password_edit, PASSWORD);
		// Fails unless the tabs, not a dialog's owner or an error screen, are in front after the
		// password.
		return front(MainTabView.class);
	}

	static X509Certificate proxy() throws Exception {
		// A fresh key each time; the null user makes issue produce a "CN=proxy" certificate
		// without a SAN.
		return issue(keyPair().getPublic(), null);
	}

	/** Opens the settings tab and in it the list of accounts. */
	static AccountsView accounts() {
		MainTabView main = front(MainTabView.class);
		// Tab child 4 is tapped, and the code then expects the tab activity registered as
		// "settings" and its "acctSettings" row.
		tap(main.getTabWidget().getChildTabViewAt(4));
		choose(((Settings) main.getLocalActivityManager().getActivity("settings")).getListView(), "acctSettings");
		return front(AccountsView.class);
	}

	/** Adds an account in the list of accounts: Add, the account file picked, its password, Save. */
	static void addAccount(AccountsView accounts, String file) {
		tap(accounts.findViewById(R.id.accountAddButton));
		AccountView add = front(AccountView.class);
		// In the account form, the row keyed AccountView.tmpUsername opens the file picker that
		// pick then answers.
		choose(add.getListView(), AccountView.tmpUsername);
		pick(file);
		enter(dialog(), R.id.password_edit, PASSWORD);
		tap(add.findViewById(R.id.accountSaveButton));
	}

	/** The last activity started with this action, also those for other apps; null if none. */
	static Intent started(String action) {
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		// Robolectric keeps every started activity intent in a private list, including ones meant
		// for other apps; it is read by reflection.
		List<Intent> started = ReflectionHelpers.getField(instrumentation, "startedActivities");
		// The search runs from the end, so the newest matching intent wins.
		for (int i = started.size() - 1; i >= 0; i--) {
			if (action.equals(started.get(i).getAction())) {
				return started.get(i);
			}
		}
		return null;
	}

	static <T extends Activity> T front(Class<T> type) {
		assertEquals(type, Phone.front().getClass());
		return type.cast(Phone.front());
	}

	/** Writes a file where the account picker looks (external storage, Download/). */
	static File storage(String name, byte[] data) throws IOException {
		return file("Download/" + name, data);
	}

	/** Writes a file at that path on external storage. */
	static File file(String path, byte[] data) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates Download/ and other parents on fresh storage; the result of mkdirs is not
		// checked.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** The account request (PKCS#10) in the body of the last mail the app sent. */
	static JcaPKCS10CertificationRequest mailedRequest() throws IOException {
		// The app sends the mail through a chooser, so the mail intent itself is the chooser's
		// EXTRA_INTENT; this throws NullPointerException if no chooser was started.
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		String pem = body.substring(body.indexOf("-----BEGIN CERTIFICATE REQUEST-----"));
		// After the text before BEGIN is cut off, the regex strips the BEGIN and END lines and the
		// MIME decoder skips line breaks. For example, "Hi\n-----BEGIN CERTIFICATE
		// REQUEST-----\nMIIB\n-----END CERTIFICATE REQUEST-----" decodes "\nMIIB\n".
		return new JcaPKCS10CertificationRequest(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "")));
	}

	// ---- the test CA ----

	static X509Certificate caCert() throws Exception {
		// The CA certificate is the app's own raw resource, so certificates issued here chain to
		// what the app ships.
		InputStream in = app().getResources().openRawResource(R.raw.keywe_ca);
		return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(in);
	}

	static PrivateKey caKey() throws Exception {
		InputStream in = AccountSupport.class.getResourceAsStream("/keywe_ca.key");
		// The PEM armour lines are stripped before the PKCS#8 bytes are decoded.
		String pem = new String(in.readAllBytes(), "US-ASCII").replaceAll("-----[A-Z ]+-----", "");
		return KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem)));
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", "BC");
		// A 256-bit EC key from BC; cert signs with SHA256withECDSA, so the issuer's key must be
		// EC too.
		gen.initialize(256);
		return gen.generateKeyPair();
	}

	static Extension ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
		// Extension takes the DER bytes of its value, which toASN1Primitive().getEncoded()
		// supplies.
		return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
	}

	/** A certificate of subject's key valid from notBefore for a year, issued by issuer (null: self-signed). */
	static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
			long serial, Date notBefore, Extension... extensions) throws Exception {
		X500Name name = new X500Name(subject);
		// With a null issuer, issuer name and subject are the same, and issuerKey must then be the
		// private half of key for the certificate to verify.
		X500Name by = issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(by, BigInteger.valueOf(serial), notBefore,
				new Date(notBefore.getTime() + 365 * DAY), name, key);
		for (Extension e : extensions) {
			b.addExtension(e);
		}
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BC").build(issuerKey)));
	}

	static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey)
			throws Exception {
		// Serial 2 and a start one day back, so the certificate is valid now and for about 364
		// more days.
		return cert(subject, key, issuer, issuerKey, 2, new Date(System.currentTimeMillis() - DAY));
	}

	/**
	 * A certificate of the test CA for the key; with a user it names the account as the service
	 * does (SAN URI kiwi:base64(user)@domain), without one it is a proxy's.
	 */
	static X509Certificate issue(PublicKey key, String user) throws Exception {
		long now = System.currentTimeMillis();
		Extension[] san = {};
		if (user != null) {
			// For example, user "bob" has UTF-8 bytes whose base64 is "Ym9i", giving the URI
			// "kiwi:Ym9i@localhost".
			String uri = "kiwi:" + Base64.getEncoder().encodeToString(user.getBytes("UTF-8")) + "@" + DOMAIN;
			san = new Extension[] {ext(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri)))};
		}
		// The serial is the time XOR nanoTime, so repeated calls get different serials; the start
		// is one minute back, so the certificate is already valid.
		return cert("CN=" + (user == null ? "proxy" : user), key, caCert(), caKey(), now ^ System.nanoTime(),
				new Date(now - 60000), san);
	}

	/**
	 * The service's reply to an account request: CMS enveloped data for the request's key holding
	 * the account's settings, proxy certificate and the user's certificate.
	 */
	static byte[] reply(X509Certificate user, X509Certificate proxy) throws Exception {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Each setting is a SEQUENCE of its numbered OID and a value; the certificates go in as
		// octet strings of their DER encoding, and setting 4 is a boolean true.
		setting(v, 1, new DERUTF8String(REALM));
		setting(v, 2, new DERUTF8String(SIP_PASSWORD));
		setting(v, 3, new DEROctetString(proxy.getEncoded()));
		setting(v, 4, ASN1Boolean.TRUE);
		setting(v, 5, new DERIA5String(STUN));
		setting(v, 6, new DERUTF8String(TURN));
		setting(v, 7, new DERUTF8String(TURN_USER));
		setting(v, 8, new DERUTF8String(TURN_REALM));
		setting(v, 9, new DERUTF8String(TURN_PASSWORD));
		setting(v, 10, new DEROctetString(user.getEncoded()));
		// The ephemeral EC key is used for ECDH with the user certificate's public key, so only
		// the holder of the request's private key can open the envelope.
		KeyPair ephemeral = keyPair();
		JceKeyAgreeRecipientInfoGenerator recipient = new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF,
				ephemeral.getPrivate(), ephemeral.getPublic(), CMSAlgorithm.AES128_WRAP).setProvider("BC");
		recipient.addRecipient(user);
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(recipient);
		// The content is the DER SEQUENCE of all settings, encrypted with AES-128-CBC under a key
		// wrapped for that recipient.
		return gen.generate(new CMSProcessableByteArray(new DERSequence(v).getEncoded()),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded();
	}

	private static void setting(ASN1EncodableVector v, int n, ASN1Encodable value) {
		// The OID is the OID prefix followed by n, as accountFile's bundle keys are.
		v.add(new DERSequence(new ASN1Encodable[] {new ASN1ObjectIdentifier(OID + n), value}));
	}

	/** An account file (.kw) as the app exports it: the user's key and certificate, the settings, proxies. */
	static byte[] accountFile(String user, String password, X509Certificate... proxies) throws Exception {
		KeyPair keys = keyPair();
		AccountInfo info = new AccountInfo();
		// The user key is new on each call, and its certificate comes from the test CA with the
		// SAN for user.
		info.privEntry = new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] {issue(keys.getPublic(), user)});
		info.proxyCerts = new ArrayList<byte[]>();
		for (X509Certificate proxy : proxies) {
			info.proxyCerts.add(proxy.getEncoded());
		}
		// The bundle keys are the OID strings that reply uses; setting 4 is the only boolean, and
		// this bundle has no entries 3 or 10.
		Bundle s = info.extraSettings = new Bundle();
		s.putString(OID + 1, REALM);
		s.putString(OID + 2, SIP_PASSWORD);
		s.putBoolean(OID + 4, true);
		s.putString(OID + 5, STUN);
		s.putString(OID + 6, TURN);
		s.putString(OID + 7, TURN_USER);
		s.putString(OID + 8, TURN_REALM);
		s.putString(OID + 9, TURN_PASSWORD);
		// The export is protected by password; signUp and addAccount type PASSWORD, so files for
		// those must be made with it.
		return new PKCS12Exporter(app()).export(info, password.toCharArray());
	}

	/**
	 * The account's row, key and certificate, settings and proxy certificate are stored, and it is
	 * the active account.
	 */
	static void assertAccount(String user, X509Certificate proxy) throws Exception {
		Application app = app();
		// The active account must carry the realm and SIP password from the account's settings,
		// not the empty ones activeAccount writes.
		Bundle active = AccountData.getInstance(app).getActiveAccount();
		assertEquals(user, active.getString("username"));
		assertEquals(DOMAIN, active.getString("domain"));
		assertEquals(SIP_PASSWORD, active.getString("password"));
		assertEquals(REALM, active.getString("realm"));
		assertTrue(privateKeys().hasEntry(user + "@" + DOMAIN));
		// The STUN/TURN settings of accountFile and reply must have reached the app's preferences,
		// with ICE on.
		assertTrue(Settings.getBooleanPrefValue(app, "iceEnabled"));
		String[][] prefs = {{"stunServer", STUN}, {"turnServer", TURN}, {"turnUsername", TURN_USER},
				{"turnRealm", TURN_REALM}, {"turnPassword", TURN_PASSWORD}};
		for (String[] p : prefs) {
			assertEquals(p[1], Settings.getStringPrefValue(app, p[0]));
		}
		// The proxy certificate must sit in the proxy store under its hash, byte for byte.
		assertArrayEquals(proxy.getEncoded(), proxyStore().getCertificate(alias(proxy)).getEncoded());
	}
}
