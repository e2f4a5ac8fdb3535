/*
 * Each test forces one failure or edge case of sign-up and account files, often by changing a
 * stored setting or clearing a static field by reflection. It then checks what the user sees: a
 * toast, an alert message, the stored welcome step, and whether accounts, keys and files were
 * kept. The same AccountSupport helpers as in the flow tests start the app and drive its screens.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phone.Phone;

/** The rules and error paths that sign-up and the account files rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Writes the file to storage, opens it as a viewed file, and returns the dialog that the open
     * shows.
     */
    private static AlertDialog openFile(String name, byte[] data) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(storage(name, data))));
        return dialog();
    }

    @Test
    public void aRequestTheServiceRefusesGivesNoCodeAndTheSmsErrorShows() {
        Welcome welcome = (Welcome) start();
        // Calls the private SMS request handler directly, with a null first argument, the welcome
        // screen's SMS URI and a bare request header, so the refusal path runs at once.
        ReflectionHelpers.callInstanceMethod(welcome, "sendSmsAccountRequest", ClassParameter.from(Object.class, null),
                ClassParameter.from(byte[].class, welcome.mSmsUri.getBytes()),
                ClassParameter.from(byte[].class, "-----BEGIN CERTIFICATE REQUEST-----\n".getBytes()));
        Phone.settle();
        assertEquals(app().getString(R.string.alertSmsError), ShadowToast.getTextOfLatestToast());
        // No composer intent is started when no code comes back.
        assertEquals(null, started(Intent.ACTION_VIEW));
    }

    @Test
    public void aReplyThatIsNotForTheRequestIsRefusedWithTheReasonAndNoAccount() throws Exception {
        Welcome welcome = (Welcome) start();
        // The reply's certificate is for an unrelated key, not the request's.
        byte[] reply = reply(issue(keyPair().getPublic(), "eve"), proxy());
        // With no request sent yet, the file is simply invalid.
        assertEquals("The account file is not valid.", shadowOf(openFile("eve.kw", reply)).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        tap(welcome.findViewById(R.id.buttonLeft));
        // After a request, the same reply gives the set-up error instead, and no account is made.
        assertEquals("The account could not be set up.", shadowOf(openFile("eve.kw", reply)).getMessage().toString());
        assertTrue(AccountData.getInstance(app()).noAccount());
    }

    @Test
    public void theFourthWrongPasswordGivesUp() throws Exception {
        start();
        AlertDialog password = openFile("bob.kw", accountFile("bob", PASSWORD, proxy()));
        // Three wrong passwords keep the dialog open.
        for (int i = 0; i < 3; i++) {
            enter(password, R.id.password_edit, "wrong");
            assertTrue(password.isShowing());
        }
        // The fourth one closes it and the import is abandoned.
        enter(password, R.id.password_edit, "wrong");
        assertFalse(password.isShowing());
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
        assertTrue(AccountData.getInstance(app()).noAccount());
    }

    @Test
    public void anAccountFileOver8KbIsStillReadAsPkcs12AfterThePkcs7Attempt() throws Exception {
        start();
        // Thirty proxy certificates make the PKCS#12 file larger than 8 KB.
        X509Certificate[] many = new X509Certificate[30];
        for (int i = 0; i < many.length; i++) {
            many[i] = proxy();
        }
        byte[] file = accountFile("dave", PASSWORD, many);
        // Checks that the file really passes the 8192-byte size the test is about.
        assertTrue(file.length > 8192);
        AlertDialog password = openFile("dave.kw", file);
        assertNotNull(password);
        enter(password, R.id.password_edit, PASSWORD);
        // The account's proxy is checked against the last of the certificates.
        assertAccount("dave", many[many.length - 1]);
    }

    @Test
    public void aProxyCertificateFileIsTakenAsOneWhetherPickedOrOpened() throws Exception {
        MainTabView main = signUp("alice", proxy());
        X509Certificate picked = proxy(), opened = proxy();
        storage("picked.kpc", picked.getEncoded());
        // The first certificate arrives through the settings file picker.
        pickProxyCertificate(main, "picked.kpc");
        assertTrue(trusted(picked));

        File file = storage("opened.kpc", opened.getEncoded());
        // The second is opened as a file from another app, and both paths must trust it.
        open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTrue(trusted(opened));
    }

    @Test
    public void aKeyStoreItsPasswordDoesNotOpenKeepsItsKeysAndTakesNoCertificateOrAccountFile() throws Exception {
        X509Certificate proxy = proxy();
        MainTabView main = signUp("alice", proxy);
        storage("picked.kpc", proxy().getEncoded());
        File bob = storage("bob.kw", accountFile("bob", PASSWORD, proxy()));
        String uuid = Settings.getUUID(app());
        // A different uuid setting, together with the cleared cache below, leaves the stored keys
        // unreadable, as the next assertion shows.
        Settings.setStringPrefValue(app(), "uuid", "\"<urn:uuid:another>\"");
        // The static cache is cleared so the store is opened again under the changed setting.
        ReflectionHelpers.setStaticField(KeyStoreManager.class, "gProxyStore", null);
        assertFalse(privateKeys().hasEntry("alice@" + DOMAIN));
        Settings settings = pickProxyCertificate(main, "picked.kpc");
        // The picked certificate is not added, so the list stays empty.
        assertEquals(0, ((PreferenceGroup) settings.findPreference("displayProxyCerts")).getPreferenceCount());

        // an account file whose key is not saved adds no account, and the file stays
        AccountsView accounts = accounts();
        addAccount(accounts, "bob.kw");
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
        // The file is kept because no account was added.
        assertTrue(bob.exists());

        Settings.setStringPrefValue(app(), "uuid", uuid);
        ReflectionHelpers.setStaticField(KeyStoreManager.class, "gProxyStore", null);
        // With the uuid restored and the cache cleared, the old keys are readable again.
        assertAccount("alice", proxy);

        // removing the account leaves the file's keys as they are
        Settings.setStringPrefValue(app(), "uuid", "\"<urn:uuid:another>\"");
        choose(accounts.getListView(), "alice@" + DOMAIN);
        tap(front(AccountView.class).findViewById(R.id.accountCancelButton));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Settings.setStringPrefValue(app(), "uuid", uuid);
        // The key is still there once the uuid is back.
        assertTrue(privateKeys().hasEntry("alice@" + DOMAIN));
    }

    @Test
    public void signUpWithAKeyThatCannotBeSavedSendsNoRequestAndSaysSo() {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonLeft));
        // From here the keystore cannot be opened, so saving the key for the next request fails.
        Settings.setStringPrefValue(app(), "uuid", "\"<urn:uuid:another>\"");
        // This waits out the 30 seconds until back appears; back then returns to sign-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        tap(welcome.findViewById(R.id.buttonBack));
        tap(welcome.findViewById(R.id.buttonRight));
        assertEquals(null, started(Intent.ACTION_VIEW));
        assertEquals("The account could not be set up.", shadowOf(dialog()).getMessage().toString());
        // The step stays at sign-up.
        assertEquals(Welcome.STEP_SIGNUP, Settings.getWelcomeState(app()));
    }

    /** The settings tab's trusted proxy certificates, with the file of that name picked from storage. */
    private static Settings pickProxyCertificate(MainTabView main, String name) {
        // Tab 4 opens the settings activity, which is then found by its tag.
        tap(main.getTabWidget().getChildTabViewAt(4));
        Settings settings = (Settings) main.getLocalActivityManager().getActivity("settings");
        choose(settings.getListView(), "trustedProxySettings");
        PreferenceScreen trusted = (PreferenceScreen) settings.findPreference("trustedProxySettings");
        // The nested screen shows as a dialog, and its list holds the proxyCertPref row that
        // starts the file picker.
        choose((ListView) trusted.getDialog().findViewById(android.R.id.list), "proxyCertPref");
        pick(name);
        return settings;
    }

    /**
     * Writes an old BKS keystore file under an old password. One key is under a password that the
     * move does not open it with. After a new key is stored, all three keys must still be found.
     */
    @Test
    public void anOlderKeyStoreWhoseMoveStopsStaysInUseWithAllItsKeys() throws Exception {
        KeyPair carol = keyPair();
        KeyStore old = KeyStore.getInstance("BKS", "BC");
        old.load(null, null);
        for (String user : new String[] {"alice", "zed"}) {
            KeyPair k = keyPair();
            // zed's key is under a password other than the one the move opens it with
            old.setEntry(user + "@" + DOMAIN, new KeyStore.PrivateKeyEntry(k.getPrivate(), new Certificate[] {issue(k.getPublic(), user)}),
                    new KeyStore.PasswordProtection((user.equals("alice") ? user : "other").toCharArray()));
        }
        FileOutputStream out = app().openFileOutput("keystore", 0);
        old.store(out, "old-password".toCharArray());
        out.close();
        // This setting points the app at the old store password.
        Settings.setStringPrefValue(app(), "keystoreProtectionString", "old-password");

        // storeEntry must still succeed even though one old entry cannot be opened.
        assertTrue(privateKeys().storeEntry("carol", "carol@" + DOMAIN, new KeyStore.PrivateKeyEntry(carol.getPrivate(),
                new Certificate[] {issue(carol.getPublic(), "carol")})));
        for (String user : new String[] {"alice", "zed", "carol"}) {
            assertTrue(user, privateKeys().hasEntry(user + "@" + DOMAIN));
        }
    }

    @Test
    public void anAccountThatExistsIsUpdatedOnlyWhenConfirmedAndThePickerSaysWhenThereIsNoFile() throws Exception {
        signUp("alice", proxy());
        AlertDialog password = openFile("alice.kw", accountFile("alice", PASSWORD, proxy()));
        enter(password, R.id.password_edit, PASSWORD);
        // Importing a file for an account that already exists asks before updating it.
        assertEquals("The account exists. Update it?", shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Cursor accounts = AccountData.getInstance(app()).getAccounts();
        // There is still one account after the update, not a second.
        assertEquals(1, accounts.getCount());
        accounts.close();
        front(MainTabView.class);

        // Removes the file, so nothing is left to import.
        new File(Environment.getExternalStorageDirectory(), "Download/alice.kw").delete();
        open(new Intent("com.melletra.keywe.AccountView.import"));
        // With no file, the picker shows a message instead of a list.
        assertEquals("No file to import.", shadowOf(dialog()).getMessage().toString());
    }
}
