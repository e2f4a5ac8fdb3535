/*
 * Helpers that let the tests drive the app as a user would and watch the engine's side of the
 * service. account() stores a key and certificate through AccountSupport. tab, menu, click, tap
 * and type act on the UI, and each calls Phone.settle() afterwards so the phone's queued work has
 * run before the test looks. events() swaps the service's engine proxy for a recording one, so the
 * service must already exist when it is called. fromEngine runs a call off the main thread and
 * hands back its result or failure.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melletra.keywelib.StateMachineProxy;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phone.Phone;

/**
 * Steps shared by ContactJobsTest, SettingsJobsTest and ServiceDutiesTest: their account, the tabs,
 * menus and preferences as a user taps them, the engine's side of the service.
 */
final class ContactSettingsSupport {

    /**
     * SELF is USER and DOMAIN joined with "@". It is the address the stored account answers to, so
     * tests that message or call SELF reach the same account.
     */
    static final String USER = "ann", DOMAIN = "127.0.0.1", SELF = USER + "@" + DOMAIN;

    private ContactSettingsSupport() {
    }

    /** The account as AccountView saves an imported one: its key under "user@domain" and the active row. */
    static void account(KeyPair key, X509Certificate cert) {
        // Only the private half of the pair is stored, next to the certificate; the public key
        // reaches the store only inside cert.
        storeAccount(USER, DOMAIN, key.getPrivate(), cert);
    }

    /** An account whose certificate the app's CA issued. */
    static void account() throws Exception {
        KeyPair key = keyPair();
        // The subject CN is SELF, so the certificate names the same address as the stored account
        // row.
        account(key, cert("CN=" + SELF, key.getPublic(), caCert(), caKey()));
    }

    /** Shows the tab and returns its activity. */
    static Activity tab(MainTabView main, String tag) {
        // Switching tabs only queues the change; settling first makes sure the tab's activity
        // exists before getActivity looks it up by tag.
        main.getTabHost().setCurrentTabByTag(tag);
        Phone.settle();
        return main.getLocalActivityManager().getActivity(tag);
    }

    /** Opens the options menu, as the menu key or button does, and picks the item with that title. */
    static void menu(Activity a, int title) {
        a.openOptionsMenu();
        // Activity gives no public handle to the menu that openOptionsMenu built, so it is read by
        // reflection from the window's options-panel state.
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        Menu m = ReflectionHelpers.getField(panel, "menu");
        // Titles are compared as text against the string resource, and the first match wins. If
        // nothing matches, the AssertionError names the missing title.
        for (int i = 0; i < m.size(); i++) {
            if (a.getString(title).equals(m.getItem(i).getTitle().toString())) {
                // Selecting the item through the panel makes the activity's own options-item
                // handling run, as a real tap would.
                a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, m.getItem(i).getItemId(), 0);
                Phone.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + a.getString(title));
    }

    /** Taps the shown view under root whose text is text. */
    static void click(View root, String text) {
        // A missing view fails at once with the text it looked for, rather than with a
        // NullPointerException at performClick.
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("nothing shows " + text);
        }
        v.performClick();
        Phone.settle();
    }

    /**
     * Depth-first, pre-order search. The first TextView whose text equals the given text exactly
     * and that is shown wins, so buttons count (they are TextViews) and copies in hidden layouts
     * are skipped.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(text(v)) && v.isShown()) {
            return v;
        }
        // The instanceof test in the condition makes leaves end the loop before any cast.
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
        // Precondition: the preference's context is a PreferenceActivity, otherwise the cast
        // throws ClassCastException.
        p.performClick(((PreferenceActivity) p.getContext()).getPreferenceScreen());
        Phone.settle();
    }

    /** Taps a text preference, types the text in its dialog and taps OK. */
    static void type(EditTextPreference p, String text) {
        tap(p);
        // The text goes in only after tap has opened the dialog. Pressing the positive button is
        // what makes the preference take the typed value.
        p.getEditText().setText(text);
        ((AlertDialog) p.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    /** From now on, the UI events the engine gets, as {event value, data}: a tap on the service's engine proxy. */
    static List<Object[]> events() {
        // Synchronized because onUIEvent can run on the service's threads while the test reads the
        // list.
        final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
        // Only events sent after this field is replaced are recorded. The call to super keeps the
        // engine receiving every event as before.
        ReflectionHelpers.setField(Phone.service(StateMachineService.class), "smProxy", new StateMachineProxy() {
            @Override
            public void onUIEvent(long h, int id, Object data) {
                events.add(new Object[] {id, data});
                super.onUIEvent(h, id, data);
            }
        });
        return events;
    }

    /** Runs the call on a thread of its own, as the engine calls the service, while the phone runs; its result. */
    @SuppressWarnings("unchecked")
    static <T> T fromEngine(Callable<T> call) {
        // Slot 0 holds the call's value and slot 1 anything it threw. Catching Throwable means
        // Errors come back to the test as well.
        Object[] result = new Object[2];
        Thread engine = new Thread(() -> {
            try {
                result[0] = call.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        engine.start();
        // The test waits through await until the thread has ended, rather than joining it.
        await(() -> !engine.isAlive());
        // A failure on the engine thread becomes an AssertionError on the test thread with the
        // cause attached. A null result is returned as null.
        if (result[1] != null) {
            throw new AssertionError(result[1]);
        }
        return (T) result[0];
    }
}
