/*
 * Drives whole account flows the way a user would. Helpers imported from AccountSupport start the
 * app, tap views, open intents, type passwords into dialogs and settle pending work. Each test
 * then checks the started intents, the stored welcome step, the key stores and the status line of
 * the main screen. Tests issue their own user and proxy certificates. The files written with
 * storage are the files the app is asked to open or pick.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/**
 * The jobs of sign-up and accounts, each from the app's start on the phone (MainTabView
 * under the host part, stubs/host) through its screens, service and engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The E-mail button on a fresh start builds a PKCS#10 request and sends it through a chooser.
     * The request must verify under its own public key, be signed with ECDSA and SHA-384, and
     * carry the key stored under registrationKey, so the reply can later be matched to that key.
     */
    @Test
    public void emailSendsASignedRequestForANewKeyAndWaitsForTheReply() throws Exception {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonLeft));

        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"signup@keywe.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // mailedRequest reads back the request attached to that mail.
        JcaPKCS10CertificationRequest request = mailedRequest();
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC")
                .build(request.getSubjectPublicKeyInfo())));
        assertEquals(X9ObjectIdentifiers.ecdsa_with_SHA384, request.getSignatureAlgorithm().getAlgorithm());
        // The subject includes the locale tag of the test run.
        assertEquals("CN=KeyWe User on Android [en-US]", request.getSubject().toString());
        assertArrayEquals(privateKeys().getEntry("registrationKey", "registrationKey").getCertificate().getPublicKey()
                .getEncoded(), request.getPublicKey().getEncoded());
        // The waiting step is stored in settings, not only shown on screen.
        assertEquals(Welcome.STEP_CHECK_REPLY, Settings.getWelcomeState(app()));
        assertEquals("Check your E-mail for the reply.", text(welcome.findViewById(R.id.actionText)));
    }

    /**
     * Opening the signed reply file turns the request into an account. The certificate issued for
     * the request key replaces registrationKey under the account alias, and sign-up moves to the
     * opt-in step. Choosing the public directory then finishes sign-up, and the main screen
     * reports the account as ready.
     */
    @Test
    public void thePkcs7ReplyMakesTheAccountWhichRegistersOnceThePublicDirectoryIsChosen() throws Exception {
        // A debug build with no SMS test server: sign-up offers E-mail only.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Settings.setStringPrefValue(app(), Settings.PREF_SMS_TEST_SERVER, "");
        Welcome welcome = (Welcome) start();
        // With no SMS route, the right button is disabled at the first step.
        assertFalse(welcome.findViewById(R.id.buttonRight).isEnabled());
        tap(welcome.findViewById(R.id.buttonLeft));
        // The user certificate is issued for exactly the key in the mailed request, so the reply
        // matches the waiting request.
        X509Certificate user = issue(mailedRequest().getPublicKey(), "alice");
        X509Certificate proxy = proxy();
        // reply bundles the user and proxy certificates into the file that another app hands over.
        File reply = storage("KeyWe.kw", reply(user, proxy));

        // Viewing the file from outside brings up the opt-in step of sign-up.
        Welcome optIn = (Welcome) open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(reply)));
        assertEquals(Welcome.STEP_OPTIN, Settings.getWelcomeState(app()));
        assertAccount("alice", proxy);
        assertArrayEquals(user.getEncoded(), privateKeys().getCertificate("alice@" + DOMAIN).getEncoded());
        // The registration key is gone once its certificate is stored under the account alias.
        assertFalse(privateKeys().hasEntry("registrationKey"));

        // Back shows the sign-up screen, now at the opt-in step with both its buttons.
        optIn.onBackPressed();
        // Phone.settle runs pending work, so the back navigation finishes before the front
        // activity is checked.
        Phone.settle();
        assertEquals(welcome, front(Welcome.class));
        assertTrue(welcome.findViewById(R.id.buttonLeft).isEnabled() && welcome.findViewById(R.id.buttonRight).isEnabled());
        // At this step the right button opts in to the public directory.
        tap(welcome.findViewById(R.id.buttonRight));
        assertEquals(Welcome.STEP_DONE, Settings.getWelcomeState(app()));
        assertTrue(Settings.getOptInPubDirMode(app()));
        assertEquals("Ready: alice@" + DOMAIN, callStatus(front(MainTabView.class)));
    }

    /**
     * The SMS button ends in an SMS composer intent for the configured number. Its body is the
     * code from the answer: eight upper-case hex digits after "Code: ".
     */
    @Test
    public void smsSendsTheRequestAndTheCodeOfTheAnswerGoesToTheSmsComposer() {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonRight));

        Intent sms = started(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("sms:5550100"), sms.getData());
        // The body is given as the failure message, so a wrong body shows in the report.
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("Code: [0-9A-F]{8}"));
        assertEquals(Welcome.STEP_CHECK_REPLY, Settings.getWelcomeState(app()));
        assertEquals("Check your SMS for the reply.", text(welcome.findViewById(R.id.actionText)));
    }

    /**
     * While a reply is awaited, the back button stays hidden for 30 seconds of main-looper time.
     * After that it returns the flow to the sign-up step, hiding itself again.
     */
    @Test
    public void whileWaitingForTheReplyBackAppearsAfter30SecondsAndReturnsToSignUp() {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonLeft));
        View back = welcome.findViewById(R.id.buttonBack);
        // At 29 seconds the delayed show has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(back.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(back);
        // Back resets the stored step, not only the screen.
        assertEquals(Welcome.STEP_SIGNUP, Settings.getWelcomeState(app()));
        assertTrue(welcome.findViewById(R.id.buttonLeft).isShown());
        assertFalse(back.isShown());
    }

    /**
     * Importing an account file asks for its password. After each wrong try the field is cleared
     * and the dialog stays open. The right password fills the account screen, and saving adds the
     * account, marks sign-up done and makes it ready.
     */
    @Test
    public void anAccountFileImportsWithItsPasswordAfterWrongOnesAndRegisters() throws Exception {
        start();
        X509Certificate proxy = proxy();
        storage("bob.kw", accountFile("bob", PASSWORD, proxy));
        // The import action of AccountView lists files to pick; item 0 is the only file written
        // here.
        AccountView view = (AccountView) open(new Intent("com.melletra.keywe.AccountView.import"));
        shadowOf(dialog()).clickOnItem(0);
        // Settling makes the password dialog the latest dialog.
        Phone.settle();
        AlertDialog password = dialog();
        for (String wrong : new String[] {"pass", "1234"}) {
            enter(password, R.id.password_edit, wrong);
            assertTrue(password.isShowing());
            assertEquals("", text(password.findViewById(R.id.password_edit)));
        }
        enter(password, R.id.password_edit, PASSWORD);
        assertFalse(password.isShowing());
        tap(view.findViewById(R.id.accountSaveButton));
        assertAccount("bob", proxy);
        assertEquals(Welcome.STEP_DONE, Settings.getWelcomeState(app()));

        // A fresh start now goes straight to the main screen, because the welcome step is done.
        assertEquals("Ready: bob@" + DOMAIN, callStatus((MainTabView) start()));
    }

    /**
     * Turns the accounts preference screen into title-and-summary strings in list order, so a test
     * can compare the whole list in one assertion.
     */
    private static List<String> rows(AccountsView accounts) {
        List<String> rows = new ArrayList<String>();
        PreferenceScreen list = (PreferenceScreen) accounts.findPreference("accounts");
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            rows.add(list.getPreference(i).getTitle() + ": " + list.getPreference(i).getSummary());
        }
        return rows;
    }

    /**
     * Adds, opens, activates and removes accounts through the accounts list. The main screen's
     * status follows the active account after each change.
     */
    @Test
    public void theAccountsListAddsOpensMakesActiveAndRemovesAnAccount() throws Exception {
        X509Certificate proxy = proxy();
        MainTabView main = signUp("alice", proxy);
        File file = storage("carol.kw", accountFile("carol", PASSWORD, proxy()));
        AccountsView accounts = accounts();
        // These are the rows of the two accounts while inactive; the active row has "Active, "
        // before the domain.
        String alice = "alice: Domain: localhost, Realm: " + REALM, carol = "carol: Domain: localhost, Realm: " + REALM;
        assertEquals(Arrays.asList("alice: Active, Domain: localhost, Realm: " + REALM), rows(accounts));

        // A newly added account becomes active, and its file is deleted after import.
        addAccount(accounts, "carol.kw");
        assertEquals(Arrays.asList(alice, "carol: Active, Domain: localhost, Realm: " + REALM), rows(front(AccountsView.class)));
        assertFalse(file.exists());
        assertEquals("Ready: carol@" + DOMAIN, callStatus(main));

        choose(accounts.getListView(), "alice@" + DOMAIN);
        // Choosing a row starts AccountView for that account.
        assertEquals(new ComponentName(app(), AccountView.class), shadowOf(app()).peekNextStartedActivity().getComponent());
        AccountView edit = front(AccountView.class);
        // Choosing this entry in the account screen and going back makes that account active
        // again.
        choose(edit.getListView(), AccountView.tmpActive);
        edit.onBackPressed();
        Phone.settle();
        assertEquals(Arrays.asList("alice: Active, Domain: localhost, Realm: " + REALM, carol), rows(front(AccountsView.class)));
        assertAccount("alice", proxy);
        assertEquals("Ready: alice@" + DOMAIN, callStatus(main));

        choose(accounts.getListView(), "alice@" + DOMAIN);
        // Cancel on an existing account asks whether to remove it, and the positive button
        // confirms.
        tap(front(AccountView.class).findViewById(R.id.accountCancelButton));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(carol), rows(front(AccountsView.class)));
        assertFalse(privateKeys().hasEntry("alice@" + DOMAIN));
        // Removing the active account leaves no account active, even though another one is still
        // listed.
        assertEquals("No account", callStatus(main));
    }

    /**
     * Saving an existing account exports it. The password must be typed twice the same, and then
     * the file is mailed through AttachmentProvider. After the account is removed, opening the
     * mailed URI with that password brings it back.
     */
    @Test
    public void anAccountIsExportedAsAPasswordProtectedFileByMailAndImportedBack() throws Exception {
        X509Certificate proxy = proxy();
        MainTabView main = signUp("alice", proxy);
        AccountsView accounts = accounts();
        choose(accounts.getListView(), "alice@" + DOMAIN);
        AccountView edit = front(AccountView.class);
        tap(edit.findViewById(R.id.accountSaveButton));
        AlertDialog password = dialog();
        ((TextView) password.findViewById(R.id.password_entry)).setText("export-1");
        enter(password, R.id.password_confirm, "export-2");
        // A mismatch shows a separate error dialog, and the password dialog stays open behind it.
        assertEquals("Wrong password", shadowOf(dialog()).getMessage().toString());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(password.isShowing());
        ((TextView) password.findViewById(R.id.password_entry)).setText("export-1");
        enter(password, R.id.password_confirm, "export-1");
        assertFalse(password.isShowing());
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is the provider URI of a file named after the account with a .kw ending.
        assertEquals("content://com.melletra.keywe.AttachmentProvider/alice.kw", file.toString());
        assertEquals("Account alice", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        tap(edit.findViewById(R.id.accountCancelButton));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AccountData.getInstance(app()).noAccount());
        // The content URI is opened the way a mail app would open the attachment, with the
        // provider's type.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream"));
        enter(dialog(), R.id.password_edit, "export-1");
        assertAccount("alice", proxy);
        assertEquals("Ready: alice@" + DOMAIN, callStatus(front(MainTabView.class)));
    }

    /**
     * A DER proxy certificate opened from another app is added to the proxy store and shows at the
     * end of the settings' proxy certificate list.
     */
    @Test
    public void aCertificateOrAnAccountFileOpenedFromAnotherAppIsImported() throws Exception {
        // The second certificate is a proxy that is not the account's own.
        X509Certificate proxy = proxy(), other = proxy();
        MainTabView main = signUp("alice", proxy);
        assertAccount("alice", proxy);
        assertEquals("Ready: alice@" + DOMAIN, callStatus(main));

        Settings settings = (Settings) open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(storage("other.der", other.getEncoded()))));
        // alias gives the store alias under which the certificate is looked up.
        assertArrayEquals(other.getEncoded(), proxyStore().getCertificate(alias(other)).getEncoded());
        PreferenceGroup shown = (PreferenceGroup) settings.findPreference("displayProxyCerts");
        assertEquals("proxy", shown.getPreference(shown.getPreferenceCount() - 1).getTitle().toString());
    }
}
