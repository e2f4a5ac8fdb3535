package com.melletra.keywe;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Helpers over ContactsContract.Data. A contact counts as a kiwi contact when it has an IM row
 * whose DATA1 holds "kiwi:" followed by an email address or phone number.
 */
public class ContactUtil {
    // These parameters are used when adding a new Contact
    public static final int CONTACT_PROTOCOL_TYPE = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
    /**
     * Queries find kiwi rows by CONTACT_DATA_TYPE and the "kiwi:" prefix in DATA1; changing these
     * values leaves rows written earlier unmatched.
     */
    public static final String CONTACT_PROTOCOL = "KeyTone";
    public static final String CONTACT_DATA_TYPE = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
    public static final String CONTACT_DATA_ALIAS = ContactsContract.Data.DATA1;  // uri data
    public static final String CONTACT_PROTOCOL_TYPE_ALIAS = ContactsContract.Data.DATA5;
    public static final String CONTACT_PROTOCOL_ALIAS = ContactsContract.Data.DATA6;

    /**
     * Always sets callerName: to the display name when the caller is known, otherwise to the raw
     * uri. Returns the contact's lookup key, or null for an unknown caller. The cursor is closed
     * in finally on every path.
     */
    public static String setContactNameAndTone(Context context, String uri, TextView callerName, boolean playRingtone) {
        String lookupKey = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = getContactFromSipAddress(cr, uri);
        try {
            // A null cursor means the query threw inside getContactFromSipAddress.
            if (cursor == null || cursor.getCount() == 0 || cursor.moveToFirst() == false) {   // unknown caller
                // If not found in contacts list, just use the sip address (user could still
                // use full email or phone number address as a pseudo human-readable name)
                if (playRingtone) {
                    SoundPlayer.playRingtone(context, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
                }
                callerName.setText(uri);
                return lookupKey;
            }

            // If we have found our caller in contact's list, use contact name as caller name by default
            int index = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
            if (-1 != index) {
                callerName.setText(cursor.getString(index));
            }

            if (playRingtone) {
                // Play the custom ringtone if one is associated with that caller
                index = cursor.getColumnIndex(ContactsContract.RawContacts.CUSTOM_RINGTONE);
                // CUSTOM_RINGTONE and LOOKUP_KEY are in the projection of
                // getContactFromSipAddress, so these indexes are valid; dropping them there breaks
                // these reads.
                String contactRing = cursor.getString(index);
                if (contactRing != null) {
                    SoundPlayer.playRingtone(context, Uri.parse(contactRing));
                } else {
                    SoundPlayer.playRingtone(context, android.provider.Settings.System.DEFAULT_RINGTONE_URI);
                }
            }

            // Also grab the contact lookup key
            index = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
            lookupKey = cursor.getString(index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lookupKey;
    }

    /**
     * Returns null when lookupKey is null or no photo blob is found. A thumbnailSize of 0 keeps
     * the decoded size; otherwise the result is a square of that side, so aspect ratio is not
     * kept.
     */
    public static Bitmap getContactPhoto(ContentResolver cr, String lookupKey, int thumbnailSize) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        byte[] photoBytes = null;
        Bitmap photo = null;
        Cursor cursor =null;

        if (null == lookupKey) {
            return photo;
        }

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Photo.PHOTO
        };
        String[] whereParams = new String[] {
                lookupKey
        };
        final String photoWhere = ContactsContract.Data.LOOKUP_KEY + "=?";

        try {
            cursor = cr.query(uri, projection, photoWhere, whereParams, null);
            // Rows of every type for the contact are read; the first non-null blob is used.
            while (cursor.moveToNext()) {
                photoBytes = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                //Check if the picture is there, if its there then break the while
                if (photoBytes != null)
                    break;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (photoBytes != null) {
            photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, null);
        }
        if (null != photo && thumbnailSize != 0) {
            // create the desired thumbnail to use
            Bitmap bitmapToScale = photo;
            photo = Bitmap.createScaledBitmap(bitmapToScale, thumbnailSize, thumbnailSize, false);
            // A photo already of that size comes back as the same bitmap, which stays in use
            if (photo != bitmapToScale) {
                bitmapToScale.recycle();
            }
        }
        return photo;
    }

    // Obtain the raw photos from the database and store them in the matching contact entries
    public static void getPhotos(Context ctx, TreeMap<String, Object[]> contactList) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor =null;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Photo.PHOTO
        };
        String photoWhere = ContactsContract.CommonDataKinds.Photo.MIMETYPE + "='" +
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
        String lookupKey;
        byte[] photo;
        Object[] contactDetails;

        try {
            cursor = cr.query(uri, projection, photoWhere, null, null);
            while (cursor.moveToNext()) {
                lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                photo = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                if (photo != null && contactList.containsKey(lookupKey)) {
                    contactDetails = contactList.get(lookupKey);
                    // Each value array needs at least three slots; slot 2 gets the raw photo
                    // bytes, undecoded. A later photo row for the same key overwrites an earlier
                    // one, and keys absent from contactList are skipped.
                    contactDetails[2] = photo;
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    // Find the cursor that contains the info for the contact from its sip address
    public static Cursor getContactFromSipAddress(ContentResolver cr, String sipAddress) {
        // The caller owns the returned cursor and must close it. It is null when the query threw,
        // so callers check for null before use.
        Cursor cursor = null;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Data.LOOKUP_KEY, // Unique key for a contact
                ContactsContract.Data.DISPLAY_NAME, // Human readable name that we want to use
                ContactsContract.RawContacts.CUSTOM_RINGTONE // User choice for that contact
        };
        // Matching is case-insensitive: DATA1 is lowered in SQL and the parameter is lowered in
        // Java. Only rows of the kiwi IM type are considered.
        String where = "lower(" + CONTACT_DATA_ALIAS + ")=? AND " + ContactsContract.Data.MIMETYPE + "='" + CONTACT_DATA_TYPE + "'";
        String[] whereParams = null;

        if (null != sipAddress) {
            whereParams = new String[] {
                    ("kiwi:" + sipAddress).toLowerCase()
            };
        }

        try {
            cursor = cr.query(uri, projection, where, whereParams, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Three modes. With a search term, display names containing it match, narrowed to kiwi rows
     * when onlyKiwiContacts is set. Without a term, onlyKiwiContacts returns every kiwi row.
     * Without a term or the flag the selection stays null, so every data row of any type is
     * returned. The caller closes the cursor.
     */
    public static Cursor getAllContacts(ContentResolver cr, boolean onlyKiwiContacts, final String searchTerm) {
        String searchPattern = null;
        String[] whereParams = null;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.Data.LOOKUP_KEY, // Unique key for a contact
                ContactsContract.Data.DISPLAY_NAME, // Human readable name that we want to use
                CONTACT_DATA_ALIAS // This is the uri address for that contact
        };

        final String where = ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
        if (searchTerm != null && searchTerm.length() != 0) {   // Search phrase only
            // The search will actually filter on anything that contains the search phrase in display name.
            searchPattern = "%" + searchTerm.toLowerCase() + "%";
            String needle = where + (onlyKiwiContacts ? " AND " + CONTACT_DATA_ALIAS + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + "='" + CONTACT_DATA_TYPE + "'" : "");
            if (onlyKiwiContacts) {
                whereParams = new String[] { searchPattern, "kiwi:%" };
            } else {
                whereParams = new String[] { searchPattern };
            }
            // From here searchPattern carries the whole selection string passed to query, not the
            // LIKE pattern.
            searchPattern = needle;
        }
        else if (onlyKiwiContacts) {    // All contacts with prefix kiwi
            whereParams = new String[] { "kiwi:%" };
            searchPattern = CONTACT_DATA_ALIAS + " LIKE ? AND " + ContactsContract.Data.MIMETYPE + "='" + CONTACT_DATA_TYPE + "'";  // only kiwi: uri
        }
        String sortOrder = ContactsContract.Data.DISPLAY_NAME + " " + "COLLATE LOCALIZED ASC";

        return cr.query(uri, projection, searchPattern, whereParams, sortOrder);
    }

    /**
     * Returns the addresses of the contact's kiwi rows without the prefix, so "kiwi:name" yields
     * "name". The list is empty when lookupKey is null or the query fails.
     */
    public static ArrayList<String> getKiwiFromKey(ContentResolver cr, String lookupKey) {
        Cursor cursor =null;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        ArrayList<String> result = new ArrayList<String>();
        if (lookupKey == null) {
            return result;
        }
        String[] projection = new String[] {
                ContactsContract.Data.CONTACT_ID, // Unique id for the contact
                ContactsContract.Data.DISPLAY_NAME, // Human readable name that we want to use, make sure both the data table and raw contacts tables have the information
                ContactsContract.Data.DATA1 // This is the uri address for that contact, NOT custom ringtone
        };
        final String where = ContactsContract.Data.LOOKUP_KEY + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + CONTACT_DATA_TYPE + "'";
        String[] whereParams = new String[] {lookupKey};

        try {
            cursor = cr.query(uri, projection, where, whereParams, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String uriString = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
                    String kiwi = getAddressFromUri(Uri.parse(uriString));
                    if (null != kiwi) {
                        result.add(kiwi);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first non-null display name among the contact's data rows, or null when there is
     * none or the query failed.
     */
    public static String getNameFromKey(ContentResolver cr, String lookupKey) {
        Cursor cursor =null;

        Uri uri = ContactsContract.Data.CONTENT_URI;
        String result = null;
        String[] projection = new String[] {
                ContactsContract.Data.DISPLAY_NAME // Human readable name that we want to use, make sure both the data table and raw contacts tables have the information
        };
        final String where = ContactsContract.Data.LOOKUP_KEY + "=?";
        String[] whereParams = new String[] {lookupKey};

        try {
            cursor = cr.query(uri, projection, where, whereParams, null);
            if (cursor != null) {
                while(null == result && cursor.moveToNext()) {
                    result = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The scheme must be exactly "kiwi" in lower case; getSchemeSpecificPart returns the decoded
     * text after the colon.
     */
    public static String getAddressFromUri(Uri uri) {
        String result = null;
        if (null != uri && null != uri.getScheme() && uri.getScheme().equals("kiwi")) {
            result = uri.getSchemeSpecificPart();
        }
        return result;
    }
    
    private static boolean kiwiContactExists(ContentResolver cr, String keyEmailOrPhone) {
        boolean exists = false;
        Cursor c = getContactFromSipAddress(cr, keyEmailOrPhone);
        if (c != null) {
            exists =  c.moveToFirst();
            c.close();
        }
        return exists;
    }

    /**
     * Resolves an email or a '+'-prefixed number to the lookup key of the first matching contact,
     * or null.
     */
    private static String getContactLookup(ContentResolver cr, String key) {
        String lookupKey = null;
        Uri baseUri = null;
        Cursor cursor = null;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;

        if (Patterns.EMAIL_ADDRESS.matcher(key).matches()) {  // it may be an email address
            baseUri = ContactsContract.Data.CONTENT_URI;
            selection = "lower(" + ContactsContract.Data.DATA1 + ")=? AND " + ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
            selectionArgs = new String[] {key.toLowerCase()};
            projection = new String[] {ContactsContract.Data.LOOKUP_KEY};
        } else if (Patterns.PHONE.matcher(key).matches() && '+' == key.charAt(0)) {  // it may be a phone number
            baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
            projection = new String[] {ContactsContract.PhoneLookup.LOOKUP_KEY};
        } else {    // it is neither; no lookup key
            return lookupKey;
        }

        cursor = cr.query(baseUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                lookupKey = cursor.getString(cursor.getColumnIndex(projection[0]));
            }
            cursor.close();
        }
        return lookupKey;
    }

    // contactsList is an array of either email addresses or phone numbers
    public static int addKiwiContacts(ContentResolver cr, String[] contactList) {
        // Existence is checked against the provider before any insert runs, so an address repeated
        // in contactList is queued once per occurrence. The returned count is the number of queued
        // inserts, or 0 when applyBatch threw.
        int numberAdded = 0;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        String lookup;

        for (String addressOrNumber : contactList) {
            if (!kiwiContactExists(cr, addressOrNumber)) {
                lookup = getContactLookup(cr, addressOrNumber);
                // Only existing contacts get a kiwi entry
                if (lookup != null) {
                    // The new IM row hangs off the first raw contact found for the lookup key.
                    // DATA1 keeps the address as given, after the "kiwi:" prefix; lookups lower
                    // both sides, so case does not matter when matching.
                    operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, getRawContactId(cr, lookup))
                            .withValue(ContactsContract.Data.MIMETYPE, CONTACT_DATA_TYPE)
                            .withValue(CONTACT_PROTOCOL_TYPE_ALIAS, CONTACT_PROTOCOL_TYPE)
                            .withValue(CONTACT_PROTOCOL_ALIAS, CONTACT_PROTOCOL)
                            .withValue(CONTACT_DATA_ALIAS, "kiwi:" + addressOrNumber).build());
                }
            }
        }
        if (0 != operationList.size()) {
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, operationList);
                numberAdded = operationList.size();
            } catch (Exception e) {
            }
        }
        return numberAdded;
    }

    /**
     * The parameter holds a lookup key; the first raw contact id for it is returned, or null.
     */
    private static String getRawContactId(ContentResolver cr, String lookupKey) {
        String id = null;
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                ContactsContract.Data.LOOKUP_KEY + " =?",
                new String[]{lookupKey}, null);
        if (cursor.moveToFirst()) {
            id = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        }
        cursor.close();
        return id;
    }

    // Use phone number provided by the user to get default region (for E164 conversion purposes)
    public static void setDefaultRegionCode(Context ctx, String phoneNumber) {
        // Check that the number is valid prior to storing it.
        if (Patterns.PHONE.matcher(phoneNumber).matches()) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number;
            try {
                // With a null region only numbers starting with '+' parse; anything else throws
                // and the locale's region is stored. Country code 44, for example, maps to "GB".
                number = phoneUtil.parse(phoneNumber, null);
            } catch (NumberParseException e) {
                e.printStackTrace();
                Settings.setDefaultRegion(ctx, ctx.getResources().getConfiguration().locale.getCountry());
                return;
            }
            // stores region based on phone number
            Settings.setDefaultRegion(ctx, phoneUtil.getRegionCodeForCountryCode(number.getCountryCode()));
        }
        else {
            // stores region based on locale (not guaranteed to be accurate)
            Locale currentLocale = ctx.getResources().getConfiguration().locale;
            Settings.setDefaultRegion(ctx, currentLocale.getCountry());
        }
    }

    private static String getDefaultRegionCode(Context ctx) {
        return Settings.getDefaultRegion(ctx);
    }

    // takes phone number and converts to E164 format
    private static String convertToE164(Context ctx, String preformat) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;

        try {
            // The default region is used only for numbers without a leading '+'. Unparsable or
            // invalid numbers come back unchanged, so callers may get text that is not E164.
            number = phoneUtil.parse(preformat, getDefaultRegionCode(ctx));
        } catch (NumberParseException e) {
            e.printStackTrace();
            return preformat;
        }

        if (phoneUtil.isValidNumber(number)) {
            return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return preformat;
    }

    // takes phone number in E164 format and converts to International (if international) or National (if same country code)
    private static String e164ToReadable(Context ctx, String e164) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;

        try {
            // A null region means only '+'-prefixed input parses; other text is returned as is.
            number = phoneUtil.parse(e164, null);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return e164;
        }

        if (phoneUtil.isValidNumber(number)) {
            // Default format is international (includes +CC)
            PhoneNumberUtil.PhoneNumberFormat format = PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;

            // If phone number country code is the same, the format is drawn without country code
            if (getDefaultRegionCode(ctx).equals(phoneUtil.getRegionCodeForCountryCode(number.getCountryCode()))) {
                format = PhoneNumberUtil.PhoneNumberFormat.NATIONAL;
            }
            return phoneUtil.format(number, format);
        }
        return e164;
    }

    /*
     * Returns the formatted version of the supplied address.  If the supplied address is a phone number, the number will
     * be formatted into the E164 format.  Otherwise, the same address will be returned.
     */
    public static String formatAddress(Context ctx, String address) {
        if (Patterns.PHONE.matcher(address).matches()) {
            // Email addresses never match PHONE, so they pass through unchanged.
            return convertToE164(ctx, address);
        }
        return address;
    }

    /*
     * Returns the formatted version of the supplied address, for readability.  If the supplied address is a phone
     * number in E164, the number will be formatted into either:
     * - an international format, if country code is different from default region code
     * - a national format, if country code is the same as default region code
     *
     * Otherwise, the same address will be returned.
     */
    public static String formatReadable(Context ctx, String address) {
        if (Patterns.PHONE.matcher(address).matches()) {
            return e164ToReadable(ctx, address);
        }
        return address;
    }

    /**
     * Emails are trimmed and empty ones dropped. Phone numbers are kept only when they start with
     * '+', so numbers that could not be turned into E164 are left out. Duplicates are not removed.
     */
    public static ArrayList<String> getFriendsList(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        ArrayList<String> friendsList = new ArrayList<String>();
        // Email-based data
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        Cursor c = cr.query(uri, null, null, null, null);
        String string = null;
        if (c != null) {
            while (c.moveToNext()) {
                string = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
                if (null != string) {
                    string = string.trim();
                }
                if (null != string && 0 < string.length()) {
                    friendsList.add(string);
                }
            }
            c.close();
        }
        // Phone-based data
        uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        c = cr.query(uri, null, null, null, null);
        if (c != null) {
            String phoneNumber = null;
            while (c.moveToNext()) {
                phoneNumber = null;
                // NORMALIZED_NUMBER exists from API 16; older devices and rows without it fall
                // back to formatting NUMBER.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
                }
                if (null == phoneNumber) {
                    string =
                            c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNumber = formatAddress(ctx, string);
                }
                if (null != phoneNumber && 0 < phoneNumber.length() && '+' == phoneNumber.charAt(0)) {
                    friendsList.add(phoneNumber);
                }
            }
            c.close();
        }
        return friendsList;
    }

    // Adds kiwi entries for the given comma-separated addresses and tells the user how many were added
    public static void updateContacts(final Context ctx, final String emailsAndPhoneNumbers) {
        String msgAdded = null;
        ContentResolver cr = ctx.getContentResolver();
        int nAdded = 0;
        // split keeps spaces around commas as part of an address. Empty entries match neither
        // pattern in getContactLookup and are never added.
        nAdded = addKiwiContacts(cr, emailsAndPhoneNumbers.split(","));
        if (1 == nAdded) {
            msgAdded = ctx.getString(R.string.contactAdded);
        } else if (1 < nAdded) {
            msgAdded = String.format(ctx.getString(R.string.contactsAdded), nAdded);
        }
        if (null != msgAdded) {
            final String toastText = msgAdded;
            // Posting to the main looper lets this be called from a worker thread while the toast
            // still shows on the UI thread. No toast appears when nothing was added.
            new Handler(ctx.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, toastText, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
