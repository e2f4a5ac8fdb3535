/*
 * Runs the engine's jobs end to end through ServiceMessenger. start() creates the service and
 * registers a messenger as the main view. Each SetStateParams it is sent is appended to shown, and
 * next() waits for a given state while settling the phone. Tests send UI events with event(), then
 * wait on the states, stored messages, toasts or settings that result. addAccount must run before
 * start so the service finds an account when it registers.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.activeAccount;
import static com.melletra.keywe.AccountSupport.await;
import static com.melletra.keywe.AccountSupport.contact;
import static com.melletra.keywe.AccountSupport.email;
import static com.melletra.keywe.AccountSupport.loadEngine;
import static com.melletra.keywe.AccountSupport.trust;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.melletra.keywelib.CallInfo;
import com.melletra.keywelib.CallerInfo;
import com.melletra.keywelib.InCallInfo;
import com.melletra.keywelib.MessageInfo;
import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;
import com.melletra.keywelib.UIViewState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import phone.Audio;
import phone.Phone;

/**
 * The engine's jobs (the dtlssrtp stand-in, stubs/dtlssrtp), each from its Java entry point to its
 * callback: the service is created and this test registers as its main view, then sends it UI
 * events as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * ALICE is the account these tests register, so events addressed to it come back to the same
     * engine. BOB is a peer, reached in calls and messages.
     */
    private static final String ALICE = "alice@example.org", BOB = "bob@example.org";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the service showed the main view (this test), in order; next() takes from here. */
    private final List<SetStateParams> shown = new ArrayList<SetStateParams>();
    /**
     * Index into shown of the next state next() will look at. States already passed, including
     * skipped ones, are never seen again.
     */
    private int seen;
    /**
     * Null until start() runs; event() needs it.
     */
    private ServiceMessenger service;

    /**
     * Starts the service as the main view does, so the phone creates it (and never destroys it: its
     * onDestroy ends the process), and registers this test as the main view.
     */
    private void start() {
        // Defaults are written before the service starts, so it reads known settings, such as
        // opt-in off.
        Settings.setDefaults(app);
        // The handler sits on the main looper, so states arrive only while the phone is settled.
        // Anything other than MSG_SET_STATE is ignored.
        service = new ServiceMessenger(app, null, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.what == MainViewController.MSG_SET_STATE) {
                    shown.add((SetStateParams) msg.obj);
                }
            }
        }));
        // The bind is retried every 50 ms until the service accepts it, giving the phone time to
        // create the service.
        while (!service.msgToService(ServiceMessenger.TYPE_MAIN_VIEW_BIND, null)) {
            Phone.settle(50);
        }
    }

    /** An account whose key pair the engine made (KeyStoreManager.generateECCKey), its certificate pinned. */
    private void addAccount() throws Exception {
        // The engine must be loaded before its key can be read. The certificate is pinned before
        // the account row is made active.
        loadEngine();
        trust(KeyStoreManager.getPrivateKey(app, ALICE).getCertificate());
        activeAccount("alice", "example.org");
    }

    private void startRegistered() throws Exception {
        addAccount();
        start();
        // The Ready state's extra carries the registered address.
        assertEquals(ALICE, next(UIViewState.e_View_Ready).extra);
    }

    private void event(UIEventID id, Object extra) {
        // A false return means the service did not take the event, and the test fails at that
        // point.
        assertTrue(service.onUIEvent(id, extra));
    }

    private static CallInfo call(String address) {
        CallInfo call = new CallInfo();
        call.setCalleeAddress(address);
        call.setEncryptionLevel(1);
        return call;
    }

    /** The next state the main view is shown of the given kind, skipping others; the phone runs meanwhile. */
    private SetStateParams next(UIViewState state) {
        // Waits at most 20 seconds. For example, with shown = [Calling, InCall] and seen = 0,
        // next(InCall) passes over Calling and returns InCall with seen = 2, so a later
        // next(Calling) will not find that Calling.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            while (seen < shown.size()) {
                SetStateParams p = shown.get(seen++);
                if (p.state == state) {
                    return p;
                }
            }
            Phone.settle(50);
        }
        throw new AssertionError("no " + state + " after " + shown.size() + " states");
    }

    /**
     * The call goes on for a second. (Hanging up at once can stop the app: AUProxy.StopAudioUnit
     * waits for its audio tasks to end, and one cancelled before it started never does.)
     */
    private static void talk() {
        // Wall-clock wait of one second, settling in 50 ms steps so the call's work keeps running.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            Phone.settle(50);
        }
    }

    /** The stored message of the peer's thread with that direction and status, once there is one. */
    private Message message(String peer, boolean received, int status) {
        // Each pass opens a fresh cursor because rows are added while the test waits. A row
        // matches when its IS_RECEIVED value (1 = received) and its status equal the ones asked
        // for.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Cursor c = MessageData.getInstance(app).getMessages(peer);
            while (c.moveToNext()) {
                if ((c.getInt(c.getColumnIndex(MessageData.IS_RECEIVED)) == 1) == received
                        && c.getInt(c.getColumnIndex(MessageData.STATUS)) == status) {
                    // The cursor is closed before returning the match; on a miss it is closed
                    // before the next settle.
                    Message m = MessageData.getInstance(app).getMessageFromId(c.getInt(c.getColumnIndex(MessageData.ID)));
                    c.close();
                    return m;
                }
            }
            c.close();
            Phone.settle(50);
        }
        throw new AssertionError("no message");
    }

    @Test
    public void noAccountRegistersAsNoAccount() {
        start();
        next(UIViewState.e_View_NoAccount);
    }

    @Test
    public void accountRegistersAsReady() throws Exception {
        addAccount();
        start();
        assertEquals(ALICE, next(UIViewState.e_View_Ready).extra);
    }

    @Test
    public void callIsAnsweredAndHungUp() throws Exception {
        startRegistered();
        event(UIEventID.e_UI_ButtonClicked, call(BOB));
        assertEquals(BOB, next(UIViewState.e_View_Calling).extra);
        InCallInfo in = (InCallInfo) next(UIViewState.e_View_InCall).extra;
        assertEquals(BOB, in.getCallerName());
        // The codec name the engine reports for the call.
        assertEquals("iLBC 20 ms", in.getCodecName());
        assertEquals(0, in.getPhase());
        assertTrue(in.getInitiated());
        talk();
        event(UIEventID.e_UI_ButtonClicked, null);
        next(UIViewState.e_View_Ready);
    }

    @Test
    public void callToOneselfComesInAndIsAccepted() throws Exception {
        startRegistered();
        MainTabView.mViewIsVisible = true;   // the main view (this test) is in front
        // A ProgramCall to the account's own "kiwi:" address makes the same engine both place the
        // call and receive it.
        event(UIEventID.e_UI_ProgramCall, call("kiwi:" + ALICE));
        next(UIViewState.e_View_Calling);
        assertEquals(ALICE, ((CallerInfo) next(UIViewState.e_View_IncomingCall).extra).getCallerAddress());
        event(UIEventID.e_UI_CallAccepted, Boolean.TRUE);
        // On the answering side the call is not the initiated one.
        assertFalse(((InCallInfo) next(UIViewState.e_View_InCall).extra).getInitiated());
        talk();
        event(UIEventID.e_UI_ButtonClicked, null);
        next(UIViewState.e_View_Ready);
    }

    @Test
    public void callAudioLoopsBack() throws Exception {
        // An 80-sample ramp from -16000 to 15363 in steps of 397; every sample differs, so silence
        // or noise cannot match it.
        final short[] tone = new short[80];
        final byte[] pcm = new byte[2 * tone.length];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (i * 397 - 16000);
            // Little-endian PCM, low byte first. For example, tone[0] = -16000 = 0xC180 gives
            // pcm[0] = (byte) 0x80 and pcm[1] = (byte) 0xC1.
            pcm[2 * i] = (byte) tone[i];
            pcm[2 * i + 1] = (byte) (tone[i] >> 8);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                // Every read copies from the start of pcm, capped at the requested size, so the
                // microphone repeats the same ramp.
                int n = Math.min(size, pcm.length);
                System.arraycopy(pcm, 0, buf, offset, n);
                return n;
            }
        });
        try {
            startRegistered();
            event(UIEventID.e_UI_ButtonClicked, call(BOB));
            next(UIViewState.e_View_InCall);
            boolean heard = false;
            long end = System.currentTimeMillis() + 10000;
            while (!heard && System.currentTimeMillis() < end) {
                Phone.settle(50);
                heard = contains(Audio.played(), tone);
            }
            // The call is hung up, and Ready awaited, before heard is asserted, so the service is
            // back to Ready even when the tone never arrived.
            event(UIEventID.e_UI_ButtonClicked, null);
            next(UIViewState.e_View_Ready);
            assertTrue("the microphone's tone was not played back", heard);
        } finally {
            // The source is cleared in finally so other tests record the default input even if
            // this one fails.
            ShadowAudioRecord.clearSource();
        }
    }

    /**
     * Naive search for run as one contiguous stretch of samples, trying each start from left to
     * right. An empty run matches at index 0.
     */
    private static boolean contains(short[] samples, short[] run) {
        for (int i = 0; i + run.length <= samples.length; i++) {
            int n = 0;
            while (n < run.length && samples[i + n] == run[n]) {
                n++;
            }
            if (n == run.length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void messageIsSentAndDelivered() throws Exception {
        startRegistered();
        event(UIEventID.e_UI_SendMessage, new MessageInfo("m-1", BOB, "hello", ""));
        // The sent copy (IS_RECEIVED false) must reach delivered status.
        assertEquals("hello", message(BOB, false, Constants.MESSAGE_STATUS_DELIVERED).text);
    }

    @Test
    public void messageToOneselfIsReceived() throws Exception {
        startRegistered();
        event(UIEventID.e_UI_SendMessage, new MessageInfo("m-2", ALICE, "note to self", ""));
        Message received = message(ALICE, true, Constants.MESSAGE_STATUS_RECEIVED);
        assertEquals("note to self", received.text);
        // The received copy gets a message id of its own rather than the sender's "m-2".
        assertFalse("m-2".equals(received.messageId));
    }

    @Test
    public void friendsListNamesTheAddressesMet() throws Exception {
        contact("Bob", email(BOB));
        startRegistered();
        event(UIEventID.e_UI_SendMessage, new MessageInfo("m-3", BOB, "hi", ""));
        message(BOB, false, Constants.MESSAGE_STATUS_DELIVERED);
        // The extra is a comma-separated list of addresses; only the second has a contact, and the
        // toast must report the contact added.
        event(UIEventID.e_UI_GetFriendsList, "carol@example.org," + BOB);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.contactAdded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optInSettingIsAnswered() throws Exception {
        startRegistered();
        // Off because start() wrote the defaults.
        assertFalse(Settings.getOptInPubDirMode(app));
        SettingInfo optIn = new SettingInfo();
        optIn.setId(Constants.mSettingOptInPubDir);
        // An int value of 1 switches the opt-in on.
        optIn.setIntValue(1);
        event(UIEventID.e_UI_SettingsChanged, optIn);
        await(() -> Settings.getOptInPubDirMode(app));
        assertTrue(Settings.getOptInPubDirMode(app));
    }

    @Test
    public void generatedKeyPairMatchesItsCertificate() throws Exception {
        loadEngine();
        // pair[0] is the private key in PKCS#8 form and pair[1] the DER certificate. The
        // certificate verifies with its own public key, and its curve's field is 256 bits.
        byte[][] pair = KeyStoreManager.generateECCKey(app);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                .generateCertificate(new ByteArrayInputStream(pair[1]));
        cert.verify(cert.getPublicKey());
        assertEquals(256, ((ECPublicKey) cert.getPublicKey()).getParams().getCurve().getField().getFieldSize());
        // Signing with the private key and verifying with the certificate's key proves the two
        // halves belong together; the certificate bytes are simply handy data to sign.
        Signature s = Signature.getInstance("SHA256withECDSA", "BC");
        s.initSign(KeyFactory.getInstance("EC", "BC").generatePrivate(new PKCS8EncodedKeySpec(pair[0])));
        s.update(pair[1]);
        byte[] signature = s.sign();
        s.initVerify(cert.getPublicKey());
        s.update(pair[1]);
        assertTrue(s.verify(signature));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decryptingWhatIsNotCmsThrows() throws Exception {
        loadEngine();
        // Input that is not CMS is rejected with IllegalArgumentException before anything is
        // imported.
        new PKCS7Importer(app).importFromStream(new BufferedInputStream(new ByteArrayInputStream("not CMS".getBytes())));
    }

    @Test
    public void smsAccountRequestIsAnsweredWithACode() {
        // The right button on Welcome starts the account request. Each pass drains every started
        // activity and keeps the one with the "sms" scheme.
        Phone.launch(new Intent(app, Welcome.class)).findViewById(R.id.buttonRight).performClick();
        long end = System.currentTimeMillis() + 20000;
        Intent sms = null;
        while (sms == null && System.currentTimeMillis() < end) {
            Phone.settle(50);
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if ("sms".equals(i.getScheme())) {
                    sms = i;
                }
            }
        }
        assertNotNull("no SMS", sms);
        String body = sms.getStringExtra("sms_body");
        // Pattern.quote keeps the resource text literal; after it must come a space and eight
        // uppercase hex digits.
        assertTrue(body, body.matches(java.util.regex.Pattern.quote(app.getString(R.string.confirmationCode)) + " [0-9A-F]{8}"));
    }
}
