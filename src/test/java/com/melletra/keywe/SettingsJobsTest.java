/*
 * Drives the settings tab of a launched app under Robolectric and checks where each change lands:
 * stored preferences, preference summaries, events sent to the engine, the ICE info and wake lock
 * of StateMachineService, activities and services started or stopped, and the trusted certificate
 * store. Most tests begin with settings(), which sets up an account before launching, so the
 * account exists before the first screen starts. Taps and typing go through statically imported
 * helpers. After a dialog button is clicked, Phone.settle() is called before the outcome is
 * checked.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.SELF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melletra.keywelib.IceInfo;
import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/** The settings tab (Settings), started as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The account is created first and the app launched after it; the tab is then looked up on the
     * main screen by its tag "settings".
     */
    private static Settings settings() throws Exception {
        account();
        return (Settings) tab(launch(), "settings");
    }

    /**
     * Throws ClassCastException if the key names a preference that is not a check box.
     */
    private static CheckBoxPreference box(Settings tab, String key) {
        return (CheckBoxPreference) tab.findPreference(key);
    }

    @Test
    public void theReplyTextIsKeptAndShownOnOneLine() throws Exception {
        Settings tab = settings();
        EditTextPreference reply = (EditTextPreference) tab.findPreference(Settings.PREF_CALL_MESSAGE_REPLY);
        // Before anything is typed, the summary is the default reply text.
        assertEquals(app().getString(R.string.defaultMessageReply), reply.getSummary().toString());
        // The summary joins the two lines with a space, while the stored value keeps the newline.
        type(reply, "Busy.\nLater.");
        assertEquals("Busy. Later.", reply.getSummary().toString());
        assertEquals("Busy.\nLater.", Settings.getStringPrefValue(app(), Settings.PREF_CALL_MESSAGE_REPLY));
        // An empty reply does not give an empty summary; it shows the emptySummary text inside
        // angle brackets.
        type(reply, "");
        assertEquals("<" + app().getString(R.string.emptySummary) + ">", reply.getSummary().toString());
    }

    @Test
    public void theEngineGetsTheTickedCodecsAndNeverG729() throws Exception {
        // G.729 is stored as on before launch, yet its box comes up unticked.
        Settings.setBooleanPrefValue(app(), Settings.PREF_G729, true);
        Settings tab = settings();
        assertFalse(box(tab, Settings.PREF_G729).isChecked());
        assertArrayEquals(new int[] {4, 1, 2}, Settings.getEnabledCodecs(app()));
        // codecSettings opens the codec sub-screen, and each tap after it flips one box. The
        // summary then lists the codecs still ticked, in that order, and getEnabledCodecs changes
        // to match.
        tap(tab.findPreference("codecSettings"));
        tap(box(tab, Settings.PREF_ILBC));
        tap(box(tab, Settings.PREF_LPCM));
        assertEquals("G.711 u-law, G.711 A-law, Linear PCM", tab.findPreference("codecSettings").getSummary().toString());
        assertArrayEquals(new int[] {1, 2, 0}, Settings.getEnabledCodecs(app()));
    }

    @Test
    public void securityAndMessagingSwitchesAreSentToTheEngine() throws Exception {
        // OCSP is stored as on before launch, but the end of the test finds no OCSP box and
        // getOcspMode still false.
        Settings.setBooleanPrefValue(app(), Settings.PREF_OCSP_VALIDATION, true);
        Settings tab = settings();
        List<Object[]> events = events();
        // Each tap sends one e_UI_SettingsChanged event with the setting's id and its new int
        // value, in tap order. Four taps give four entries, and the second Wi-Fi-only tap repeats
        // that id with 0.
        tap(box(tab, Settings.PREF_CALL_PHASE));
        tap(box(tab, Settings.PREF_WIFI_ONLY));
        tap(box(tab, Settings.PREF_OPTIN_PUBDIR));
        tap(box(tab, Settings.PREF_WIFI_ONLY));
        List<String> sent = new ArrayList<String>();
        for (Object[] e : events) {
            assertEquals(UIEventID.e_UI_SettingsChanged.val, e[0]);
            sent.add(((SettingInfo) e[1]).getId() + "=" + ((SettingInfo) e[1]).getIntValue());
        }
        assertEquals("[1=1, 0=1, 3=1, 0=0]", sent.toString());
        assertTrue(Settings.getOptInPubDirMode(app()));
        assertNull(tab.findPreference(Settings.PREF_OCSP_VALIDATION));
        assertFalse(Settings.getOcspMode(app()));
    }

    @Test
    public void theIceFieldsAreWhatTheEngineReads() throws Exception {
        Settings tab = settings();
        // The TURN fields stay disabled until the ICE box is ticked.
        assertFalse(tab.findPreference(Settings.PREF_TURN_SERVER).isEnabled());
        tap(tab.findPreference("iceSetting"));
        tap(box(tab, Settings.PREF_ICE_ENABLED));
        assertTrue(tab.findPreference(Settings.PREF_TURN_SERVER).isEnabled());
        type((EditTextPreference) tab.findPreference(Settings.PREF_STUN_SERVER), "stun.example.org");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_SERVER), "turn.example.org");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_USER), "tu");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_PASSWORD), "secret");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_REALM), "r");
        // The password summary masks each character, so the six letters of "secret" show as six
        // stars.
        assertEquals("******", tab.findPreference(Settings.PREF_TURN_PASSWORD).getSummary().toString());
        // The iceSetting summary combines the STUN server with user@TURN server.
        assertEquals("STUN: stun.example.org; TURN: tu@turn.example.org",
                tab.findPreference("iceSetting").getSummary().toString());

        IceInfo ice = new IceInfo();
        // getIceInfo fills the IceInfo passed to it, and each value must equal what was typed.
        // Three fields are read by name through ReflectionHelpers.
        Phone.service(StateMachineService.class).getIceInfo(app(), ice);
        assertEquals(1, ice.getEnabled());
        assertEquals("stun.example.org", ReflectionHelpers.getField(ice, "stunServer"));
        assertEquals("turn.example.org", ReflectionHelpers.getField(ice, "turnServer"));
        assertEquals("tu", ReflectionHelpers.getField(ice, "turnUsername"));
        assertEquals("secret", ice.getTurnPassword());
        assertEquals("r", ice.getTurnRealm());
    }

    @Test
    public void fullThrottleWarnsFirstThenHoldsTheLocks() throws Exception {
        Settings tab = settings();
        CheckBoxPreference throttle = box(tab, Settings.PREF_FULL_THROTTLE);
        // The lock is fetched from the service before any tap, so the checks below watch the
        // service's own wake lock.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(Phone.service(StateMachineService.class),
                "mThrottleWakeLock");
        // Ticking does not take effect at once: it first opens the warning dialog.
        tap(throttle);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.fullThrottleWarning), shadowOf(warning).getMessage().toString());
        // The negative button leaves the box unticked and the lock not held.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertFalse(throttle.isChecked());
        assertFalse(lock.isHeld());

        tap(throttle);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(throttle.isChecked());
        assertTrue(lock.isHeld());
        // Unticking needs no dialog and no settle; the box and the lock both change at once.
        tap(throttle);
        assertFalse(throttle.isChecked());
        assertFalse(lock.isHeld());
    }

    @Test
    public void aboutShowsThePrivacyPolicyAndTheVersion() throws Exception {
        Settings tab = settings();
        assertEquals("1.0", tab.findPreference("appVersion").getSummary().toString());
        tap(tab.findPreference("privacy_link"));
        // The privacy link leaves the app as an ACTION_VIEW whose data is the privacy_policy_link
        // string.
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals(app().getString(R.string.privacy_policy_link), shown.getDataString());
    }

    @Test
    public void exitUnbindsAndStopsTheService() throws Exception {
        Settings tab = settings();
        // Settings runs as a child of MainTabView, so getParent() returns the main screen.
        MainTabView main = (MainTabView) tab.getParent();
        // exitApp stops StateMachineService, unbinds at least one connection and finishes the
        // whole main screen, not just the tab.
        tap(tab.findPreference("exitApp"));
        assertEquals(StateMachineService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app()).getUnboundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
    }

    /** A proxy CA's certificate and key, in the app's proxy store only once imported. */
    private static X509Certificate proxyCa(KeyPair key) throws Exception {
        // No issuer certificate is passed, and the pair's own private key signs it with serial 1.
        // Basic constraints mark it as a CA, and key usage allows only certificate signing.
        return cert("O=Example,CN=Proxy CA", key.getPublic(), null, key.getPrivate(), 1, new Date(), ext(Extension.basicConstraints,
                true, new BasicConstraints(true)), ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign)));
    }

    /** The titles of the rows under the proxy certificates. */
    private static List<String> rows(PreferenceActivity screen) {
        // The group holds one preference per certificate, and titles are read in the group's
        // order. If the group is missing, getPreferenceCount throws a NullPointerException.
        PreferenceGroup group = (PreferenceGroup) screen.findPreference(Settings.PREF_DISPLAY_PROXY);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            rows.add(group.getPreference(i).getTitle().toString());
        }
        return rows;
    }

    @Test
    public void aProxyCertificateImportedFromStorageLetsTheAccountRegister() throws Exception {
        KeyPair caKey = keyPair(), key = keyPair();
        X509Certificate ca = proxyCa(caKey);
        // The account's certificate is issued by ca, which the app does not trust yet.
        account(key, cert("CN=" + SELF, key.getPublic(), ca, caKey.getPrivate()));
        // There are two files under certs, but only the .kpc file is offered below; notes.txt is
        // left out of the list.
        file("certs/proxy.kpc", ca.getEncoded());
        file("certs/notes.txt", new byte[1]);
        MainTabView main = launch();
        // Until the CA is trusted, the call tab shows the no-account status even though an account
        // exists.
        assertEquals(app().getString(R.string.viewNoAccount), callStatus(main));

        Settings tab = (Settings) tab(main, "settings");
        tap(tab.findPreference(Settings.PREF_PROXY_CERT_SETTING));
        CertificateImporter importer = (CertificateImporter) tab.findPreference(Settings.PREF_PROXY_CERT);
        tap(importer);
        ListView files = ((AlertDialog) importer.getDialog()).getListView();
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("proxy.kpc", files.getAdapter().getItem(0).toString());
        // Clicking row 0 imports proxy.kpc.
        files.performItemClick(null, 0, 0);
        Phone.settle();

        assertTrue(trusted(ca));
        // The new row takes its title from the CA's CN.
        assertTrue(rows(tab).contains("Proxy CA"));
        // Once the CA is trusted, registration goes through and the status names SELF.
        awaitStatus(main, app().getString(R.string.viewReady, SELF));
    }

    @Test
    public void certificatesOpenedFromOtherAppsOrLinksAreTrusted() throws Exception {
        KeyPair key = keyPair();
        X509Certificate der = cert("CN=Der", key.getPublic(), null, key.getPrivate()),
                kpc = cert("CN=Kpc", key.getPublic(), null, key.getPrivate()),
                web = cert("CN=Web", key.getPublic(), null, key.getPrivate());
        byte[] served = web.getEncoded();
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free loopback port; site reads the chosen port back
        // later.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers only once the test lets it: a download made on the main thread would not get web.cer.
        server.createContext("/", exchange -> {
            boolean released;
            try {
                // The handler waits up to five seconds. If the test never releases it in that
                // time, released is false and the request gets a 404.
                released = release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = released && exchange.getRequestURI().getPath().equals("/web.cer") ? served : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            account();
            launch();
            // Opening a DER file with the x509 CA MIME type starts Settings and trusts the
            // certificate. The returned activity is kept to check later that it is reused.
            Settings opened = (Settings) Phone.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.fromFile(file("Download/der.der", der.getEncoded())), "application/x-x509-ca-cert"));
            // A .kpc file sent with the generic octet-stream type is accepted as well.
            Phone.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.fromFile(file("Download/kpc.kpc", kpc.getEncoded())), "application/octet-stream"));
            // Both certificates are already trusted when launch returns, with no settle in
            // between.
            assertTrue(trusted(der));
            assertTrue(trusted(kpc));
            // Another network scheme, sent to the screen by name, is downloaded off the main thread too.
            Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1:1/web.cer")).setClass(app(), Settings.class));
            // The https download fails, and the failure is shown as the download-error toast.
            await(() -> app().getString(R.string.alertDownloadError).equals(ShadowToast.getTextOfLatestToast()));

            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // The http link returns the Settings activity opened earlier, not a new one, while the
            // server is still holding its reply.
            assertSame(opened, Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/web.cer"))));
            // Only now does the server answer; the test waits until the row appears, then checks
            // that the certificate is trusted.
            release.countDown();
            await(() -> rows(opened).contains("Web"));
            assertTrue(trusted(web));

            // An unknown path gets a 404, which shows the same download-error toast.
            Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(site + "/gone.cer")));
            await(() -> app().getString(R.string.alertDownloadError).equals(ShadowToast.getTextOfLatestToast()));
            // Opening der.der a second time shows the file-exists alert naming it, and the Der row
            // is still listed only once.
            Phone.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(
                    Uri.fromFile(file("Download/der.der", der.getEncoded())), "application/x-x509-ca-cert"));
            assertEquals(app().getString(R.string.alertFileExist, "der.der"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals(1, Collections.frequency(rows(opened), "Der"));
        } finally {
            server.stop(0);
        }
    }

    /** The texts the certificate dialog shows, in order. */
    private static List<String> texts(View v, List<String> texts) {
        // The walk is depth-first, and a view's own text comes before its children's, so a label
        // comes just before the value that follows it in the layout.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), texts);
        }
        return texts;
    }

    @Test
    public void trustedCertificatesAreListedShownAndRemoved() throws Exception {
        KeyPair key = keyPair();
        long now = System.currentTimeMillis();
        // Issued by caCert() and signed with caKey(). Its serial 0x1A2B3C appears below as "1a 2b
        // 3c ": one lowercase hex pair and a space for each byte.
        X509Certificate proxy = cert("O=Example,CN=Proxy One", key.getPublic(), caCert(), caKey(), 0x1A2B3C,
                new Date(now - DAY), ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                | KeyUsage.keyCertSign)), ext(Extension.subjectAlternativeName, false, new GeneralNames(
                new GeneralName[] {new GeneralName(GeneralName.uniformResourceIdentifier, "kiwi:proxy@example.org"),
                new GeneralName(GeneralName.dNSName, "proxy.example.org")})), ext(Extension.authorityInfoAccess,
                false, new AuthorityInformationAccess(new AccessDescription[] {new AccessDescription(
                AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier,
                "http://ocsp.example.org")), new AccessDescription(AccessDescription.id_ad_caIssuers,
                new GeneralName(GeneralName.uniformResourceIdentifier, "http://ca.example.org/ca.crt"))})));
        // Self-signed, with serial 7 and dated 400 days back; this is the row expected in red.
        X509Certificate old = cert("CN=Old Proxy", key.getPublic(), null, key.getPrivate(), 7,
                new Date(now - 400 * DAY));
        // Both are trusted before launch, so the list is built with them already in it.
        trust(proxy);
        trust(old);
        Settings tab = settings();
        tap(tab.findPreference(Settings.PREF_PROXY_CERT_SETTING));
        // A set is used because only membership is checked. KeyWe CA is listed alongside the two
        // certificates added here.
        assertEquals(new HashSet<String>(Arrays.asList("KeyWe CA", "Proxy One", "Old Proxy")), new HashSet<String>(rows(tab)));
        PreferenceGroup group = (PreferenceGroup) tab.findPreference(Settings.PREF_DISPLAY_PROXY);
        Spanned oldTitle = (Spanned) group.getPreference(rows(tab).indexOf("Old Proxy")).getTitle();
        // The first ForegroundColorSpan on the old row's title must be red.
        assertEquals(Color.RED, oldTitle.getSpans(0, oldTitle.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        DisplayCertificate shown = (DisplayCertificate) group.getPreference(rows(tab).indexOf("Proxy One"));
        tap(shown);
        AlertDialog dialog = (AlertDialog) shown.getDialog();
        assertEquals(app().getString(R.string.certValid), shadowOf(dialog).getTitle().toString());
        List<String> texts = texts(dialog.findViewById(R.id.certificateView), new ArrayList<String>());
        String all = texts.toString();
        // Each multi-valued field is a single text, joined by newlines in the order the extension
        // lists its entries: key usage names, access descriptions as method and URI, and
        // alternative names as their values.
        for (String t : new String[] {"Proxy One", "Example", "KeyWe CA", "1a 2b 3c ", "3", "EC",
                "digitalSignature\nkeyCertSign", "OCSP URI:http://ocsp.example.org\nCA Issuers URI:http://ca.example.org/ca.crt",
                "kiwi:proxy@example.org\nproxy.example.org"}) {
            assertTrue(t + " in " + all, texts.contains(t));
        }
        // The certNameCN label is the text directly before the CN value.
        assertEquals(app().getString(R.string.certNameCN), texts.get(texts.indexOf("Proxy One") - 1));

        // The certificate dialog's positive button opens a removal confirmation.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alertRemoveCert), shadowOf(confirm).getMessage().toString());
        // Confirming removes the certificate from the store, from the rows and from the proxy-cert
        // summary.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(trusted(proxy));
        assertFalse(rows(tab).contains("Proxy One"));
        assertFalse(tab.findPreference(Settings.PREF_PROXY_CERT_SETTING).getSummary().toString().contains("Proxy One"));
    }
}
