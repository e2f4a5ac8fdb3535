package com.melletra.keywe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melletra.keywelib.StateMachineProxy;

import java.io.ByteArrayOutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.bcl.asn1.ASN1Encodable;
import org.bcl.asn1.ASN1ObjectIdentifier;
import org.bcl.asn1.x500.X500Name;
import org.bcl.asn1.x509.Extension;
import org.bcl.cert.X509v3CertificateBuilder;
import org.bcl.cert.jcajce.JcaX509CertificateConverter;
import org.bcl.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bcl.jce.provider.BouncyCastleProvider;
import org.bcl.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phone.Phone;

/** Steps shared by the issue-10 tests: an account, certificates, contacts and the app as a user starts it. */
final class Issue10Support {

    static final String USER = "ann", DOMAIN = "127.0.0.1", SELF = USER + "@" + DOMAIN;
    static final long DAY = 24 * 3600 * 1000L;

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private Issue10Support() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "BCL");
        g.initialize(new ECGenParameterSpec("P-256"));
        return g.generateKeyPair();
    }

    static X509Certificate caCert() {
        return CertUtil.certFromStream(app().getResources().openRawResource(R.raw.keywe_ca));
    }

    static PrivateKey caKey() throws Exception {
        InputStream in = Issue10Support.class.getResourceAsStream("/keywe_ca.key");
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            pem.write(b);
        }
        byte[] der = Base64.getMimeDecoder().decode(pem.toString("US-ASCII").replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance("EC", "BCL").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    static Extension ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws Exception {
        return new Extension(oid, critical, value.toASN1Primitive().getEncoded());
    }

    /** A certificate of subject's key valid from notBefore for a year, issued by issuer (null: self-signed). */
    static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
            long serial, Date notBefore, Extension... extensions) throws Exception {
        X500Name name = new X500Name(subject);
        X500Name by = issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(by, BigInteger.valueOf(serial), notBefore,
                new Date(notBefore.getTime() + 365 * DAY), name, key);
        for (Extension e : extensions) {
            b.addExtension(e);
        }
        return new JcaX509CertificateConverter().setProvider("BCL").getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("BCL").build(issuerKey)));
    }

    static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey)
            throws Exception {
        return cert(subject, key, issuer, issuerKey, 2, new Date(System.currentTimeMillis() - DAY));
    }

    /** The account as AccountView saves an imported one: its key under "user@domain" and the active row. */
    static void account(KeyPair key, X509Certificate cert) {
        KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE).storeEntry(USER, SELF,
                new KeyStore.PrivateKeyEntry(key.getPrivate(), new Certificate[] {cert}));
        Bundle row = new Bundle();
        row.putString("username", USER);
        row.putString("domain", DOMAIN);
        row.putString("password", "");
        row.putString("realm", "");
        row.putBoolean("active", true);
        AccountData.getInstance(app()).addAccount(row);
    }

    /** An account whose certificate the app's CA issued. */
    static void account() throws Exception {
        KeyPair key = keyPair();
        account(key, cert("CN=" + SELF, key.getPublic(), caCert(), caKey()));
    }

    /** A contact as the phone's contacts app saves it: a name and rows of {mimetype, DATA1}. */
    static void contact(String name, String[]... rows) throws Exception {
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
            if (Im.CONTENT_ITEM_TYPE.equals(row[0])) {
                b.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM).withValue(Im.CUSTOM_PROTOCOL, "KeyTone");
            }
            ops.add(b.build());
        }
        app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    static String[] kiwi(String address) {
        return new String[] {Im.CONTENT_ITEM_TYPE, "kiwi:" + address};
    }

    static String[] email(String address) {
        return new String[] {Email.CONTENT_ITEM_TYPE, address};
    }

    static KeyStoreManager proxyStore() {
        return KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
    }

    static String alias(X509Certificate c) throws Exception {
        return CertUtil.generateCertHash(c.getEncoded());
    }

    /** Whether the proxy store holds the certificate (under its hash, as the app stores it). */
    static boolean trusted(X509Certificate c) throws Exception {
        return proxyStore().hasEntry(alias(c));
    }

    static void trust(X509Certificate c) throws Exception {
        proxyStore().storeEntry(null, alias(c), new KeyStore.TrustedCertificateEntry(c));
    }

    /** Starts the app from the launcher and lets the phone settle. */
    static MainTabView launch() {
        String me = app().getPackageName();
        MainTabView main = (MainTabView) Phone.launch(app().getPackageManager().getLaunchIntentForPackage(me));
        Phone.settle();
        return main;
    }

    /** Shows the tab and returns its activity. */
    static Activity tab(MainTabView main, String tag) {
        main.getTabHost().setCurrentTabByTag(tag);
        Phone.settle();
        return main.getLocalActivityManager().getActivity(tag);
    }

    /** Opens the options menu, as the menu key or button does, and picks the item with that title. */
    static void menu(Activity a, int title) {
        a.openOptionsMenu();
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu m = ReflectionHelpers.getField(panel, "menu");
        for (int i = 0; i < m.size(); i++) {
            if (a.getString(title).equals(m.getItem(i).getTitle().toString())) {
                a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, m.getItem(i).getItemId(), 0);
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }

    /** Taps the shown view under root whose text is text. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        Phone.settle();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the preference, as its row in the settings list is tapped. */
    static void tap(Preference p) {
        p.performClick(((PreferenceActivity) p.getContext()).getPreferenceScreen());
        Phone.settle();
    }

    /** Taps a text preference, types the text in its dialog and taps OK. */
    static void type(EditTextPreference p, String text) {
        tap(p);
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    /** From now on, the UI events the engine gets, as {event value, data}: a tap on the service's engine proxy. */
    static List<Object[]> events() {
        final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
        ReflectionHelpers.setField(Phone.service(StateMachineService.class), "smProxy", new StateMachineProxy() {
            @Override
            public void onUIEvent(long h, int id, Object data) {
                events.add(new Object[] {id, data});
                super.onUIEvent(h, id, data);
            }
        });
        return events;
    }

    /** Lets the phone run until the condition holds, at most 20 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Phone.settle(500);
        }
    }

    /** Runs the call on a thread of its own, as the engine calls the service, while the phone runs; its result. */
    @SuppressWarnings("unchecked")
    static <T> T fromEngine(Callable<T> call) {
        Object[] result = new Object[2];
        Thread engine = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        engine.start();
        await(() -> !engine.isAlive());
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }

    /** Waits for the call tab's status line to show the text. */
    static void awaitStatus(MainTabView main, String text) {
        await(() -> text.equals(status(main)));
    }

    /** The call tab's status line. */
    static String status(MainTabView main) {
        return ((TextView) main.getLocalActivityManager().getActivity("call").findViewById(R.id.status)).getText()
                .toString();
    }
}
