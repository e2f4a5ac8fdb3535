/*
 * Calls StateMachineService's engine-facing callbacks from a separate thread through fromEngine,
 * after starting the app by launch or by a boot broadcast, and checks what they return or change.
 * Certificates come from the support helpers: an account leaf signed by caCert is accepted and its
 * path is built, while a self-signed leaf is refused. Other tests cover the user agent and file
 * paths, the background wake lock, entropy from the sensor and the camera, revocation of a proxy
 * certificate, a remote wipe, and whether a boot broadcast starts the service. Private fields and
 * static caches are reached with ReflectionHelpers.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.SELF;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;

import com.melletra.keywelib.CertDescriptor;
import com.melletra.keywelib.Credentials;
import com.melletra.keywelib.UIViewState;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import phone.CameraFrames;
import phone.Phone;

/**
 * What the engine asks of the service (StateMachineService's callbacks), asked as the engine asks:
 * from a thread of its own, with the app started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceDutiesTest {

    private static StateMachineService service() {
        return Phone.service(StateMachineService.class);
    }

    /**
     * Each descriptor holds one certificate's DER encoding and its length, in the order given,
     * leaf first.
     */
    private static CertDescriptor[] chain(X509Certificate... certs) throws Exception {
        CertDescriptor[] chain = new CertDescriptor[certs.length];
        for (int i = 0; i < certs.length; i++) {
            chain[i] = new CertDescriptor();
            chain[i].setPCertificate(certs[i].getEncoded());
            chain[i].setCertLength(certs[i].getEncoded().length);
        }
        return chain;
    }

    @Test
    public void registrationTakesTheCredentialsAndChecksTheirChainAgainstTheProxyStore() throws Exception {
        KeyPair key = keyPair();
        // The account's leaf is issued by caCert, so its chain can be built up to the CA.
        X509Certificate mine = cert("CN=" + SELF, key.getPublic(), caCert(), caKey());
        account(key, mine);
        MainTabView main = launch();
        awaitStatus(main, app().getString(R.string.viewReady, SELF));

        Credentials credentials = new Credentials();
        // retrieveCredentials fills the object passed in instead of returning one.
        fromEngine(() -> {
            service().retrieveCredentials(credentials);
            return null;
        });
        assertArrayEquals(mine.getEncoded(), credentials.getCertChain()[0]);
        assertArrayEquals(key.getPrivate().getEncoded(), credentials.getPrivateKey());

        CertDescriptor[] sent = chain(mine);
        Credentials path = new Credentials(), responders = new Credentials();
        // A verified chain fills path with the leaf, then the CA, and fills responders with the CA
        // alone; the entry of the sent array is expected to be null afterward.
        assertTrue(fromEngine(() -> service().certificateChainVerify(true, sent, path, responders)));
        assertNull(sent[0]);
        assertEquals(2, path.getCertChain().length);
        assertArrayEquals(mine.getEncoded(), path.getCertChain()[0]);
        assertArrayEquals(caCert().getEncoded(), path.getCertChain()[1]);
        assertEquals(1, responders.getCertChain().length);
        assertArrayEquals(caCert().getEncoded(), responders.getCertChain()[0]);
    }

    @Test
    public void aChainOrLeafTheProxyStoreDoesNotTrustIsRefused() throws Exception {
        KeyPair key = keyPair();
        // Passing no issuer certificate and the leaf's own private key makes the leaf self-signed,
        // so the account never becomes ready.
        X509Certificate stranger = cert("CN=" + SELF, key.getPublic(), null, key.getPrivate());
        account(key, stranger);
        MainTabView main = launch();
        assertEquals(app().getString(R.string.viewNoAccount), callStatus(main));

        assertFalse(fromEngine(() -> service().certificateChainVerify(true, chain(stranger), new Credentials(),
                new Credentials())));
        assertFalse(fromEngine(() -> service().leafCertificateValidate(stranger.getEncoded())));
        // caCert itself passes as a leaf, so the check accepts a certificate the store holds
        // directly.
        assertTrue(fromEngine(() -> service().leafCertificateValidate(caCert().getEncoded())));
    }

    @Test
    public void theServiceNamesTheAppItsFilesAndItsMessages() throws Exception {
        launch();
        // The agent is the app name and version, then the device model and the Android release,
        // joined by slashes.
        assertEquals("KeyWe 1.0/" + Build.MODEL + "/" + Build.VERSION.RELEASE,
                new String(fromEngine(() -> service().getUserAgent(0))));
        String messages = new String(service().getFilePath(0));
        // Path 0 is the messages folder under the external files directory, with a trailing slash,
        // and it exists once the service runs.
        assertEquals(new File(app().getExternalFilesDir(null), "messages").getAbsolutePath() + "/", messages);
        assertTrue(new File(messages).isDirectory());
        // Path 1 is the databases directory, taken as the parent of any database path.
        assertEquals(app().getDatabasePath("x").getParent(), new String(service().getFilePath(1)));
        assertEquals(app().getString(R.string.SM_INVALID_LOGIN),
                new String(service().formatLocalizedMessage(null, "SM_INVALID_LOGIN")));
        // A name with no string resource throws instead of returning text.
        try {
            service().formatLocalizedMessage(null, "SM_NO_SUCH_MESSAGE");
            throw new AssertionError("an unknown name has no text");
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void registrationHoldsTheBackgroundWakeLockOnlyWhileItRuns() throws Exception {
        account();
        MainTabView main = launch();
        awaitStatus(main, app().getString(R.string.viewReady, SELF));
        // The lock is a private field, reached by reflection; it must have been taken during
        // registration and released once registration ended.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(service(), "mPartialWakeLockBgTask");
        ShadowPowerManager.ShadowWakeLock shadow = shadowOf(lock);
        assertTrue(shadow.getTimesHeld() > 0);
        assertFalse(lock.isHeld());
    }

    /** The service started at boot, with no screen of the app shown. */
    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The pref name is read as spelled; the wait ends once the service has set it.
        await(() -> Settings.getBooleanPrefValue(app(), "smIntialized"));
    }

    @Test
    public void entropyComesFromTheAccelerometerAndTheCameraEvenWithNoScreenShown() throws Exception {
        boot();
        for (int device : new int[] {StateMachineService.LINEAR_ACCELERATION_DEVICE,
                StateMachineService.CAMERA_DEVICE}) {
            byte[] entropy = fromEngine(() -> service().getDeviceEntropy(device, 100));
            assertEquals(100, entropy.length);
            // An all-zero array would mean nothing was gathered.
            assertFalse(Arrays.equals(new byte[100], entropy));
        }
        // Every sensor listener registered for entropy has been removed again.
        assertTrue(shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        assertNull(Phone.front());
        // With no screen shown, a camera request for 32 bytes gives null; without a back camera,
        // the answer is an empty array.
        assertNull(fromEngine(() -> service().getDeviceEntropy(StateMachineService.CAMERA_DEVICE, 32)));
        CameraFrames.noBackCamera = true;
        assertArrayEquals(new byte[0], fromEngine(() -> service().getDeviceEntropy(StateMachineService.CAMERA_DEVICE, 100)));
    }

    @Test
    public void aRevokedProxyCertificateIsRemovedAndTheUserToldOnceTheAppShows() throws Exception {
        KeyPair key = keyPair();
        X509Certificate proxy = cert("CN=Proxy One", key.getPublic(), caCert(), caKey());
        trust(proxy);
        boot();
        fromEngine(() -> {
            // The first argument is null; only the certificate bytes identify what is revoked.
            service().ocspRevokedCertificate(null, proxy.getEncoded());
            return null;
        });
        assertFalse(trusted(proxy));
        // The store changes at once, but no alert shows while no screen is up.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        account();
        launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Once the app is launched, the alert names the certificate by its common name.
        assertEquals(app().getString(R.string.alertCertRevoked, "Proxy One"), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void aRemoteWipeLeavesTheAppAsNewlyInstalled() throws Exception {
        account();
        KeyPair key = keyPair();
        X509Certificate proxy = cert("CN=Proxy One", key.getPublic(), caCert(), caKey());
        trust(proxy);
        KeyStore.Entry ca = new KeyStore.TrustedCertificateEntry(caCert());
        // A CA entry is added before launch, and clearing gCAStore makes the app load that store
        // afresh and see the entry.
        assertTrue(caStore().storeEntry(null, "ca", ca));
        ReflectionHelpers.setStaticField(KeyStoreManager.class, "gCAStore", null);
        // Ghost mode is turned off first, so finding it on after the wipe shows that settings were
        // reset.
        Settings.setBooleanPrefValue(app(), Settings.PREF_GHOST_MODE, false);
        MainTabView main = launch();
        awaitStatus(main, app().getString(R.string.viewReady, SELF));

        fromEngine(() -> {
            // This UI state is how the engine asks for the app data to be cleared.
            service().setState(null, UIViewState.e_View_ClearAppData, null);
            return null;
        });
        // Settling lets the wipe and the screen change finish before the checks.
        Phone.settle();
        assertTrue(AccountData.getInstance(app()).noAccount());
        assertFalse(KeyStoreManager.hasPrivateKeyEntry(app(), SELF));
        assertFalse(trusted(proxy));
        // The wipe removes proxy trust and the account's key but keeps the CA certificate.
        assertTrue(trusted(caCert()));
        assertTrue(Settings.getGhostMode(app()));
        assertTrue(Settings.getEnabledCodecs(app()).length > 0);
        assertTrue(Phone.front() instanceof Welcome);

        // The next start of the app's process reads the stores afresh; the CA store takes certificates.
        ReflectionHelpers.setStaticField(KeyStoreManager.class, "gProxyStore", null);
        ReflectionHelpers.setStaticField(KeyStoreManager.class, "gCAStore", null);
        assertTrue(trusted(caCert()));
        assertTrue(caStore().storeEntry(null, "ca", ca));
    }

    private static KeyStoreManager caStore() {
        return KeyStoreManager.getInstance(app(), KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA);
    }

    @Test
    public void aBroadcastStartsTheServiceUnlessAutoRegisterIsOff() throws Exception {
        // With autoRegister off, the broadcast must start no service.
        Settings.setBooleanPrefValue(app(), "autoRegister", false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.settle();
        assertNull(service());

        Settings.setBooleanPrefValue(app(), "autoRegister", true);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.settle();
        // With autoRegister on, the broadcast starts the service, and the initialised pref is set.
        assertTrue(service() != null);
        assertTrue(Settings.getBooleanPrefValue(app(), "smIntialized"));
    }
}
