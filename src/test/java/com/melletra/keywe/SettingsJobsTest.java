package com.melletra.keywe;

import static com.melletra.keywe.Issue10Support.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.melletra.keywelib.IceInfo;
import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;

/** The settings tab (Settings), started as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static Settings settings() throws Exception {
        account();
        return (Settings) tab(launch(), "settings");
    }

    private static CheckBoxPreference box(Settings tab, String key) {
        return (CheckBoxPreference) tab.findPreference(key);
    }

    @Test
    public void theReplyTextIsKeptAndShownOnOneLine() throws Exception {
        Settings tab = settings();
        EditTextPreference reply = (EditTextPreference) tab.findPreference(Settings.PREF_CALL_MESSAGE_REPLY);
        assertEquals(app().getString(R.string.defaultMessageReply), reply.getSummary().toString());
        type(reply, "Busy.\nLater.");
        assertEquals("Busy. Later.", reply.getSummary().toString());
        assertEquals("Busy.\nLater.", Settings.getStringPrefValue(app(), Settings.PREF_CALL_MESSAGE_REPLY));
        type(reply, "");
        assertEquals("<" + app().getString(R.string.emptySummary) + ">", reply.getSummary().toString());
    }

    @Test
    public void theEngineGetsTheTickedCodecsAndNeverG729() throws Exception {
        Settings.setBooleanPrefValue(app(), Settings.PREF_G729, true);
        Settings tab = settings();
        assertFalse(box(tab, Settings.PREF_G729).isChecked());
        assertArrayEquals(new int[] {4, 1, 2}, Settings.getEnabledCodecs(app()));
        tap(tab.findPreference("codecSettings"));
        tap(box(tab, Settings.PREF_ILBC));
        tap(box(tab, Settings.PREF_LPCM));
        assertEquals("G.711 u-law, G.711 A-law, Linear PCM", tab.findPreference("codecSettings").getSummary().toString());
        assertArrayEquals(new int[] {1, 2, 0}, Settings.getEnabledCodecs(app()));
    }

    @Test
    public void securityAndMessagingSwitchesAreSentToTheEngine() throws Exception {
        Settings.setBooleanPrefValue(app(), Settings.PREF_OCSP_VALIDATION, true);
        Settings tab = settings();
        List<Object[]> events = events();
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
        assertFalse(tab.findPreference(Settings.PREF_TURN_SERVER).isEnabled());
        tap(tab.findPreference("iceSetting"));
        tap(box(tab, Settings.PREF_ICE_ENABLED));
        assertTrue(tab.findPreference(Settings.PREF_TURN_SERVER).isEnabled());
        type((EditTextPreference) tab.findPreference(Settings.PREF_STUN_SERVER), "stun.example.org");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_SERVER), "turn.example.org");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_USER), "tu");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_PASSWORD), "secret");
        type((EditTextPreference) tab.findPreference(Settings.PREF_TURN_REALM), "r");
        assertEquals("******", tab.findPreference(Settings.PREF_TURN_PASSWORD).getSummary().toString());
        assertEquals("STUN: stun.example.org; TURN: tu@turn.example.org",
                tab.findPreference("iceSetting").getSummary().toString());

        IceInfo ice = new IceInfo();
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
        PowerManager.WakeLock lock = ReflectionHelpers.getField(Phone.service(StateMachineService.class),
                "mThrottleWakeLock");
        tap(throttle);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.fullThrottleWarning), shadowOf(warning).getMessage().toString());
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertFalse(throttle.isChecked());
        assertFalse(lock.isHeld());

        tap(throttle);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(throttle.isChecked());
        assertTrue(lock.isHeld());
        tap(throttle);
        assertFalse(throttle.isChecked());
        assertFalse(lock.isHeld());
    }

    @Test
    public void aboutShowsThePrivacyPolicyAndTheVersion() throws Exception {
        Settings tab = settings();
        assertEquals("1.0", tab.findPreference("appVersion").getSummary().toString());
        tap(tab.findPreference("privacy_link"));
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals(app().getString(R.string.privacy_policy_link), shown.getDataString());
    }

    @Test
    public void exitUnbindsAndStopsTheService() throws Exception {
        Settings tab = settings();
        MainTabView main = (MainTabView) tab.getParent();
        tap(tab.findPreference("exitApp"));
        assertEquals(StateMachineService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app()).getUnboundServiceConnections().isEmpty());
        assertTrue(main.isFinishing());
    }
}
