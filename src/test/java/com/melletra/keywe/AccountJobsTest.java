package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.security.cert.X509Certificate;
import java.time.Duration;

import org.bcl.asn1.x9.X9ObjectIdentifiers;
import org.bcl.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bcl.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/**
 * The jobs of sign-up and accounts (issue 7), each from the app's start on the phone (MainTabView
 * under the host part, stubs/host) through its screens, service and engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static KeyStoreManager privateKeys() {
        return KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
    }

    @Test
    public void emailSendsASignedRequestForANewKeyAndWaitsForTheReply() throws Exception {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonLeft));

        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"signup@keywe.invalid"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        JcaPKCS10CertificationRequest request = mailedRequest();
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BCL")
                .build(request.getSubjectPublicKeyInfo())));
        assertEquals(X9ObjectIdentifiers.ecdsa_with_SHA384, request.getSignatureAlgorithm().getAlgorithm());
        assertEquals("CN=KeyWe User on Android [en-US]", request.getSubject().toString());
        assertArrayEquals(privateKeys().getEntry("registrationKey", "registrationKey").getCertificate().getPublicKey()
                .getEncoded(), request.getPublicKey().getEncoded());
        assertEquals(Welcome.STEP_CHECK_REPLY, Settings.getWelcomeState(app()));
        assertEquals("Check your E-mail for the reply.",
                ((TextView) welcome.findViewById(R.id.actionText)).getText().toString());
    }

    @Test
    public void thePkcs7ReplyMakesTheAccountWhichRegistersOnceThePublicDirectoryIsChosen() throws Exception {
        tap(((Welcome) start()).findViewById(R.id.buttonLeft));
        X509Certificate user = issue(mailedRequest().getPublicKey(), "alice");
        X509Certificate proxy = issue(keyPair().getPublic(), null);
        File reply = storage("KeyWe.kw", reply(user, proxy));

        Welcome optIn = (Welcome) open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(reply)));
        assertEquals(Welcome.STEP_OPTIN, Settings.getWelcomeState(app()));
        assertAccount("alice", proxy);
        assertArrayEquals(user.getEncoded(), privateKeys().getCertificate("alice@" + DOMAIN).getEncoded());
        assertFalse(privateKeys().hasEntry("registrationKey"));

        tap(optIn.findViewById(R.id.buttonRight));
        front(MainTabView.class);
        assertEquals(Welcome.STEP_DONE, Settings.getWelcomeState(app()));
        assertTrue(Settings.getOptInPubDirMode(app()));
        assertEquals("Ready: alice@" + DOMAIN, callStatus());
    }

    @Test
    public void smsSendsTheRequestAndTheCodeOfTheAnswerGoesToTheSmsComposer() {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonRight));

        Intent sms = started(Intent.ACTION_VIEW);
        assertEquals(Uri.parse("sms:5550100"), sms.getData());
        assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").matches("Code: [0-9A-F]{8}"));
        assertEquals(Welcome.STEP_CHECK_REPLY, Settings.getWelcomeState(app()));
        assertEquals("Check your SMS for the reply.", ((TextView) welcome.findViewById(R.id.actionText)).getText().toString());
    }

    @Test
    public void whileWaitingForTheReplyBackAppearsAfter30SecondsAndReturnsToSignUp() {
        Welcome welcome = (Welcome) start();
        tap(welcome.findViewById(R.id.buttonLeft));
        View back = welcome.findViewById(R.id.buttonBack);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(back.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(back);
        assertEquals(Welcome.STEP_SIGNUP, Settings.getWelcomeState(app()));
        assertTrue(welcome.findViewById(R.id.buttonLeft).isShown());
        assertFalse(back.isShown());
    }

    @Test
    public void anAccountFileImportsWithItsPasswordAfterWrongOnesAndRegisters() throws Exception {
        start();
        X509Certificate proxy = issue(keyPair().getPublic(), null);
        storage("bob.kw", accountFile("bob", "pass-1234", proxy));
        AccountView view = (AccountView) open(new Intent("com.melletra.keywe.AccountView.import"));
        shadowOf(dialog()).clickOnItem(0);
        Phone.settle();
        AlertDialog password = dialog();
        for (String wrong : new String[] {"pass", "1234"}) {
            enter(password, R.id.password_edit, wrong);
            assertTrue(password.isShowing());
            assertEquals("", ((TextView) password.findViewById(R.id.password_edit)).getText().toString());
        }
        enter(password, R.id.password_edit, "pass-1234");
        assertFalse(password.isShowing());
        tap(view.findViewById(R.id.accountSaveButton));
        assertAccount("bob", proxy);
        assertEquals(Welcome.STEP_DONE, Settings.getWelcomeState(app()));

        start();
        assertEquals("Ready: bob@" + DOMAIN, callStatus());
    }
}
