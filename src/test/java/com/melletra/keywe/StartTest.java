/*
 * Launches MainTabView from the launcher intent and checks that each tab hosts its own screen as a
 * child of the main screen. It also checks that, once the phone settles, a fresh install shows
 * Welcome and the no-account status.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.launchIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

/** The app started from the launcher, as the README's start command does it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static MainTabView launch() {
        return (MainTabView) Phone.launch(launchIntent());
    }

    @Test
    public void everyTabRunsUnderMainTabViewAndAFreshInstallGoesToWelcome() {
        MainTabView main = launch();
        // Tags and screen classes pair up by index, and the same index selects the tab through
        // setCurrentTab.
        String[] tags = {"call", "message", "contacts", "recent", "settings"};
        Class<?>[] screens = {MainViewController.class, MessageView.class, ContactView.class, HistoryView.class,
                Settings.class};
        for (int i = 0; i < tags.length; i++) {
            main.getTabHost().setCurrentTab(i);
            Activity tab = main.getLocalActivityManager().getActivity(tags[i]);
            assertEquals(screens[i], tab.getClass());
            assertSame(main, tab.getParent());
        }
        // Welcome reaches the front only after settling; nothing sets up an account in this test.
        Phone.settle();
        assertEquals(Welcome.class, Phone.front().getClass());
    }

    @Test
    public void theServiceTellsTheCallTabThereIsNoAccount() {
        Activity call = launch().getLocalActivityManager().getActivity("call");
        Phone.settle();
        // With no account set up, the service's status on the call tab reads "No account".
        assertEquals("No account", ((TextView) call.findViewById(R.id.status)).getText().toString());
    }
}
