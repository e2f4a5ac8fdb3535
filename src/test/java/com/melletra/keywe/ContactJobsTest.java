/*
 * Robolectric tests that start the app as a user would and work the contacts tab and the contact
 * editor through their views, after writing accounts, groups, contacts and photos straight into
 * the contacts provider. The list adapter's items are Object[] rows whose element 0 is a contact
 * lookup key and element 1 the display name, and the helpers read them that way. Every action that
 * posts work is followed by Phone.settle(), so the list, dialogs and front activity have caught up
 * before anything is checked. Dialogs are read back through ShadowAlertDialog.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.*;
import static com.melletra.keywe.ContactSettingsSupport.SELF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

/** The contacts tab (ContactView) and its editor (ContactEditor), started as a user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /** A group of an account, as the account's sync adapter makes it. */
    private static void group(String account, String type, String title, String sourceId, int visible) {
        // GROUP_VISIBLE is passed as 1 or 0; the new-contact test gives the corp account only a
        // group with 0 and expects that account to be left out of the chooser.
        ContentValues g = new ContentValues();
        g.put(Groups.ACCOUNT_NAME, account);
        g.put(Groups.ACCOUNT_TYPE, type);
        g.put(Groups.TITLE, title);
        g.put(Groups.SOURCE_ID, sourceId);
        g.put(Groups.GROUP_VISIBLE, visible);
        app().getContentResolver().insert(Groups.CONTENT_URI, g);
    }

    /**
     * Rows are counted through the adapter, not the visible children, so rows scrolled off the
     * screen are still listed; element 1 of each row is its name.
     */
    private static List<String> names(ContactView tab) {
        ListView list = (ListView) tab.findViewById(R.id.contactList);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) ((Object[]) list.getAdapter().getItem(i))[1]);
        }
        return names;
    }

    private static void search(ContactView tab, String text) {
        ((EditText) tab.findViewById(R.id.searchEditText)).setText(text);
        // Typing filters the list; settling lets the filter finish before names are read.
        Phone.settle();
    }

    /** Taps the contact's row in the list. */
    private static void tap(ContactView tab, String name) {
        ListView list = (ListView) tab.findViewById(R.id.contactList);
        // The name must be in the list. indexOf gives its adapter position, while getChildAt
        // counts from the first visible row, hence the subtraction: for position 5 with row 3
        // first on screen, child 2 is clicked.
        int i = names(tab).indexOf(name);
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
        Phone.settle();
    }

    /** Long-presses the row (pressed, then held) and picks Edit from its menu. */
    private static ContactEditor edit(ListView list, int row) {
        list.setPressed(true);
        list.getChildAt(row).performLongClick();
        Phone.settle();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // The row's menu must hold exactly one action, Edit; picking it opens the editor, which is
        // then the front activity.
        assertEquals(1, actions.getListView().getAdapter().getCount());
        assertEquals(app().getString(R.string.menuEdit), actions.getListView().getAdapter().getItem(0).toString());
        actions.getListView().performItemClick(null, 0, 0);
        Phone.settle();
        return (ContactEditor) Phone.front();
    }

    /** The contact's photo, as the phone's contacts app keeps it: a square PNG of that side. */
    private static void photo(String name, int side) {
        // A solid blue square, so any pixel read back from the shown photo should be blue.
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect and the pixels come back exact.
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The photo goes on the raw contact of the first data row with that display name; the
        // contact must already exist or moveToFirst fails the test.
        Cursor c = app().getContentResolver().query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID},
                Data.DISPLAY_NAME + "=?", new String[] {name}, null);
        assertTrue(c.moveToFirst());
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, c.getLong(0));
        c.close();
        row.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        row.put(Photo.PHOTO, png.toByteArray());
        app().getContentResolver().insert(Data.CONTENT_URI, row);
    }

    private static String callAddress(MainTabView main) {
        return text(callTab(main).findViewById(R.id.calleeAddress));
    }

    @Test
    public void theListShowsCallableContactsThenAllAndFindsByName() throws Exception {
        account();
        contact("Ann Lee", kiwi("ann@example.com"));
        contact("Bob Roe", email("bob@example.com"));
        ContactView tab = (ContactView) tab(launch(), "contacts");
        // Only Ann, with a kiwi address, is listed at start; Bob has only an email address and
        // appears only under Show all.
        assertEquals(Arrays.asList("Ann Lee"), names(tab));

        tab.findViewById(R.id.contactMenu).performClick();
        menu(tab, R.string.menuShowAll);
        assertEquals(Arrays.asList("Ann Lee", "Bob Roe"), names(tab));
        // The lower-case query matches "Roe" in "Bob Roe".
        search(tab, "roe");
        assertEquals(Arrays.asList("Bob Roe"), names(tab));

        // The search is cleared before switching back, so the callable list is not filtered by the
        // old text.
        search(tab, "");
        menu(tab, R.string.menuShowCallable);
        assertEquals(Arrays.asList("Ann Lee"), names(tab));
        // With the callable filter and a query that only matches a non-callable contact, the list
        // is empty and the no-contact view shows instead.
        search(tab, "roe");
        assertEquals(Arrays.asList(), names(tab));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.noContact).getVisibility());
    }

    @Test
    public void tappingAContactPutsItsAddressInTheCallTab() throws Exception {
        account();
        contact("Ann Lee", kiwi("ann@example.com"));
        MainTabView main = launch();
        tap((ContactView) tab(main, "contacts"), "Ann Lee");
        // With one address, the tap skips any chooser: the address goes straight into the call tab
        // and that tab is brought forward.
        assertEquals("ann@example.com", callAddress(main));
        assertEquals("call", main.getTabHost().getCurrentTabTag());
    }

    @Test
    public void severalAddressesOfferAChooser() throws Exception {
        account();
        contact("Cy Doe", kiwi("cy@example.com"), kiwi("+442079460000"));
        MainTabView main = launch();
        tap((ContactView) tab(main, "contacts"), "Cy Doe");
        // Two addresses bring up a chooser titled with the contact's name, listing the addresses
        // in the order they were given, so item 1 is the phone number.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = chooser.getListView();
        assertEquals("Cy Doe", shadowOf(chooser).getTitle().toString());
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("+442079460000", items.getAdapter().getItem(1).toString());
        items.performItemClick(null, 1, 1);
        Phone.settle();
        assertEquals("+442079460000", callAddress(main));
    }

    @Test
    public void aMessageCanPickItsAddressFromTheContacts() throws Exception {
        account();
        contact("Ann Lee", kiwi("ann@example.com"));
        MainTabView main = launch();
        // From the message tab's compose screen, the address picker opens the contacts list in a
        // picking mode with no search box.
        tab(main, "message").findViewById(R.id.composeMsg).performClick();
        Phone.settle();
        MessageComposeView compose = (MessageComposeView) Phone.front();
        compose.findViewById(R.id.addressPicker).performClick();
        Phone.settle();
        ContactView pick = (ContactView) Phone.front();
        assertEquals(View.GONE, pick.findViewById(R.id.searchEditText).getVisibility());
        tap(pick, "Ann Lee");
        // assertSame checks that tapping returns to the same compose activity, not a new one, with
        // the address filled in.
        assertSame(compose, Phone.front());
        assertEquals("ann@example.com", text(compose.findViewById(R.id.address)));
    }

    @Test
    public void aNewContactIsSavedInTheChosenAccountWithItsKiwiAddress() throws Exception {
        account();
        // Two more accounts beside the app's own: a Google one with a visible group and a corp one
        // whose only group is hidden.
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app())).addAccount(new Account("hidden@corp", "com.corp"));
        group("ann@gmail.com", "com.google", "System Group: My Contacts", "6", 1);
        group("hidden@corp", "com.corp", "Contacts", "1", 0);
        MainTabView main = launch();
        ContactView tab = (ContactView) tab(main, "contacts");
        tab.findViewById(R.id.contactMenu).performClick();
        menu(tab, R.string.menuNewContact);

        ContactEditor editor = (ContactEditor) Phone.front();
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = accounts.getListView();
        // The chooser lists the Google account and an unsynced entry; hidden@corp, whose only
        // group has GROUP_VISIBLE 0, is not offered.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("ann@gmail.com", items.getAdapter().getItem(0).toString());
        assertEquals(app().getString(R.string.contactTypeUnsynced), items.getAdapter().getItem(1).toString());
        items.performItemClick(null, 0, 0);
        Phone.settle();
        ((EditText) editor.findViewById(R.id.contactEditNameEnter)).setText("Dee Poe");
        ((EditText) editor.findViewById(R.id.contactPhoneEditText)).setText("+44 20 7946 0123");
        click(editor.getWindow().getDecorView(), app().getString(R.string.buttonSave));

        // The saved contact is callable at once: the toast says created and the default list shows
        // it.
        assertEquals(app().getString(R.string.contactCreated), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Dee Poe"), names(tab));
        Cursor c = app().getContentResolver().query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
                new String[] {Im.CONTENT_ITEM_TYPE}, null);
        assertTrue(c.moveToFirst());
        // The number is stored without its spaces and with a kiwi: prefix, so "+44 20 7946 0123"
        // becomes "kiwi:+442079460123", in an Im row of custom protocol KeyTone.
        assertEquals("kiwi:+442079460123", c.getString(c.getColumnIndex(Im.DATA)));
        assertEquals("KeyTone", c.getString(c.getColumnIndex(Im.CUSTOM_PROTOCOL)));
        assertEquals(Im.PROTOCOL_CUSTOM, c.getInt(c.getColumnIndex(Im.PROTOCOL)));
        // The raw contact belongs to the account picked in the chooser.
        assertEquals("ann@gmail.com", c.getString(c.getColumnIndex(RawContacts.ACCOUNT_NAME)));
        c.close();
        c = app().getContentResolver().query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
                new String[] {GroupMembership.CONTENT_ITEM_TYPE}, null);
        // Exactly one group membership row exists after the save.
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void editingAContactRewritesItsKiwiAddresses() throws Exception {
        account();
        contact("Cy Doe", kiwi("cy@example.com"), kiwi("+442079460000"));
        MainTabView main = launch();
        ContactView tab = (ContactView) tab(main, "contacts");
        ListView list = (ListView) tab.findViewById(R.id.contactList);
        ContactEditor editor = edit(list, 0);
        assertEquals("Cy Doe", text(editor.findViewById(R.id.contactEditName)));
        ListView rows = (ListView) editor.findViewById(R.id.contactAddList);
        // The first delete button found removes one of the two addresses; the first remaining
        // address field then gets the new address.
        rows.findViewById(R.id.buttonRowDelete).performClick();
        Phone.settle();
        ((EditText) rows.findViewById(R.id.contactPhoneEditText)).setText("cy@example.org");
        click(editor.getWindow().getDecorView(), app().getString(R.string.buttonSave));

        assertEquals(app().getString(R.string.contactSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("cy@example.org"), ContactUtil.getKiwiFromKey(app().getContentResolver(),
                (String) ((Object[]) list.getAdapter().getItem(0))[0]));
    }

    @Test
    public void aContactWithoutAddressOffersTheEditor() throws Exception {
        account();
        contact("Bob Roe", email("bob@example.com"));
        ContactView tab = (ContactView) tab(launch(), "contacts");
        tab.findViewById(R.id.contactMenu).performClick();
        menu(tab, R.string.menuShowAll);
        tap(tab, "Bob Roe");
        // A contact with no callable address gets an offer naming the contact; its positive button
        // opens the editor.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alertAddrMissing, "Bob Roe"), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();

        ContactEditor editor = (ContactEditor) Phone.front();
        ((EditText) editor.findViewById(R.id.contactPhoneEditText)).setText(" bob@example.com ");
        click(editor.getWindow().getDecorView(), app().getString(R.string.buttonSave));
        // Back in the callable view, Bob now appears because of the address just added.
        menu(tab, R.string.menuShowCallable);
        assertEquals(Arrays.asList("Bob Roe"), names(tab));
        tap(tab, "Bob Roe");
        assertEquals("bob@example.com", callAddress((MainTabView) Phone.front()));
    }

    @Test
    public void findFriendsAddsTheAddressesTheServiceKnows() throws Exception {
        account();
        contact("Me", email(SELF));
        contact("Zed", email("zed@example.com"));
        ContactView tab = (ContactView) tab(launch(), "contacts");
        // Neither contact has a callable address at first, so the default list is empty.
        assertEquals(Arrays.asList(), names(tab));
        tab.findViewById(R.id.contactMenu).performClick();
        menu(tab, R.string.menuFindFriends);
        assertEquals(app().getString(R.string.contactAdded), ShadowToast.getTextOfLatestToast());
        // Only Me, whose email is SELF's address, is added; Zed's address is not known to the
        // service.
        assertEquals(Arrays.asList("Me"), names(tab));
    }

    @Test
    public void findFriendsSendsAllTheAddressesInBatchesOf500() throws Exception {
        account();
        // 500 contacts plus Me make 501 addresses, one more than a batch of 500, so at least two
        // batches must go out; Me, added last, is still found.
        for (int i = 0; i < 500; i++) {
            contact("F" + i, email("f" + i + "@example.com"));
        }
        contact("Me", email(SELF));
        ContactView tab = (ContactView) tab(launch(), "contacts");
        tab.findViewById(R.id.contactMenu).performClick();
        menu(tab, R.string.menuFindFriends);
        assertEquals(Arrays.asList("Me"), names(tab));
    }

    @Test
    public void theOtherFieldsAreEditedInThePhonesContactsApp() throws Exception {
        account();
        contact("Cy Doe", kiwi("cy@example.com"));
        ListView list = (ListView) tab(launch(), "contacts").findViewById(R.id.contactList);
        ContactEditor editor = edit(list, 0);
        ((EditText) editor.findViewById(R.id.contactPhoneEditText)).setText("cy@example.org");
        // Going to the phone's contacts app first saves the address typed in the editor, then
        // starts ACTION_EDIT on the contact and finishes the editor.
        click(editor.getWindow().getDecorView(), app().getString(R.string.buttonEditContactOther));
        Intent other = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, other.getAction());
        String key = (String) ((Object[]) list.getAdapter().getItem(0))[0];
        // The expected data is the contact URI that Contacts.lookupContact resolves from the row's
        // lookup key.
        assertEquals(Contacts.lookupContact(app().getContentResolver(),
                Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key)), other.getData());
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("cy@example.org"), ContactUtil.getKiwiFromKey(app().getContentResolver(), key));
    }

    @Test
    public void aCallersPhotoOfTheThumbnailSizeShowsOnTheRingingScreen() throws Exception {
        MainTabView main = startRegistered();
        // The caller is the app's own account, stored under a contact with a photo, so the
        // self-call below rings with that contact's picture.
        contact("Alice", kiwi(AccountSupport.SELF));
        photo("Alice", 200);    // the size the ringing screen asks for
        dial(main, AccountSupport.SELF);
        IncomingCallDialog ringing = dialog(IncomingCallDialog.class);
        ImageView shown = (ImageView) ringing.findViewById(R.id.peerPhoto);
        // Polls until the view holds a BitmapDrawable exactly 200 wide, the photo's own size,
        // rather than some other or rescaled image.
        await(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 200);
        View screen = ringing.getWindow().getDecorView();
        // The whole ringing screen is drawn once onto a bitmap of its size before the photo's
        // centre pixel is read.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // (100, 100) is the centre of the 200-pixel square and must still be the blue written by
        // photo().
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(100, 100));
        // Rejecting ends the call, so the test finishes back at Ready.
        click(ringing.findViewById(R.id.reject));
        ready(main);
    }
}
