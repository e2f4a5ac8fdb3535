package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bcl.asn1.x9.X9ObjectIdentifiers;
import org.bcl.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bcl.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
