/*
 * Checks how ContactUtil keeps kiwi addresses in the phone's contacts provider, using the
 * Robolectric resolver. AccountSupport.contact seeds a contact with an email or phone row.
 * addKiwiContacts returns how many kiwi entries it added. The list, lookup-key and SIP-address
 * queries then read those entries back.
 */
package com.melletra.keywe;

import static com.melletra.keywe.AccountSupport.contact;
import static com.melletra.keywe.AccountSupport.email;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Kiwi addresses kept in the phone's contacts through ContactUtil. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {

    /**
     * The Robolectric application's resolver; each test starts with an empty contacts store.
     */
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void aKiwiAddressAddedByContactUtilIsListedByContactViewsQuery() throws Exception {
        contact("Ann Lee", email("ann@example.com"));

        // The address differs in case from the seeded email yet still matches. It is stored with
        // the case it was given, under the "kiwi:" prefix checked below.
        assertEquals(1, ContactUtil.addKiwiContacts(cr, new String[] {"Ann@Example.com"}));

        Cursor c = ContactUtil.getAllContacts(cr, true, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Ann Lee", c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)));
        assertEquals("kiwi:Ann@Example.com", c.getString(c.getColumnIndex(Phone.NUMBER)));
        // The lookup key from the listing is what ties the name and kiwi queries back to this
        // contact.
        String key = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        c.close();
        assertEquals("Ann Lee", ContactUtil.getNameFromKey(cr, key));
        assertEquals("Ann@Example.com", ContactUtil.getKiwiFromKey(cr, key).get(0));
    }

    @Test
    public void aPhoneNumberIsFoundThroughPhoneLookupAndAnAddressTwiceIsAddedOnce() throws Exception {
        contact("Bo", new String[] {Phone.CONTENT_ITEM_TYPE, "+44 20 7946 0000"});

        // The spaced number in the contact matches the digits-only form. The second add returns 0
        // because the entry already exists.
        assertEquals(1, ContactUtil.addKiwiContacts(cr, new String[] {"+442079460000"}));
        assertEquals(0, ContactUtil.addKiwiContacts(cr, new String[] {"+442079460000"}));

        Cursor c = ContactUtil.getContactFromSipAddress(cr, "+442079460000");
        assertTrue(c.moveToFirst());
        assertEquals("Bo", c.getString(c.getColumnIndex(Data.DISPLAY_NAME)));
        c.close();
    }

    @Test
    public void anAddressOfNoContactIsNotAdded() throws Exception {
        contact("Cy", email("cy@example.com"));

        // Neither an address that no contact has nor text that is not an address gets an entry, so
        // the count is 0 and the listing is empty.
        assertEquals(0, ContactUtil.addKiwiContacts(cr, new String[] {"dee@example.com", "not an address"}));
        Cursor c = ContactUtil.getAllContacts(cr, true, null);
        assertFalse(c.moveToFirst());
        c.close();
        // A key that names no contact gives a null name rather than throwing.
        assertNull(ContactUtil.getNameFromKey(cr, "0r99"));
    }
}
