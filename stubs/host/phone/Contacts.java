/*
 * An in-memory SQLite database holds three tables and three views. contacts derives each contact's
 * id, lookup key and display name from raw_contacts and data; view_data joins each data row to its
 * contact; phone_lookup keeps only phone rows. query maps each matched URI to one of these, adds
 * an optional where clause and appends the caller's selection. insert and delete notify
 * Contacts.CONTENT_URI after each change.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts): the part of
 * ContactsContract the app uses, on SQLite, holding only what is inserted. A contact is its one raw
 * contact (nothing is joined), its lookup key is "0r" and the raw contact's id, and its name is the
 * structured name, else a phone number, else an email address. Photos: none are stored.
 */
public class Contacts extends ContentProvider {

	private static final int CONTACTS = 1, CONTACT = 2, LOOKUP = 3, LOOKUP_ID = 4, RAW_CONTACTS = 5,
			DATA = 6, EMAILS = 7, PHONES = 8, PHONE_LOOKUP = 9, GROUPS = 10;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = ContactsContract.AUTHORITY;
		URIS.addURI(authority, "contacts", CONTACTS);
		URIS.addURI(authority, "contacts/#", CONTACT);
		URIS.addURI(authority, "contacts/lookup/*", LOOKUP);
		URIS.addURI(authority, "contacts/lookup/*/#", LOOKUP_ID);
		URIS.addURI(authority, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(authority, "data", DATA);
		URIS.addURI(authority, "data/emails", EMAILS);
		URIS.addURI(authority, "data/phones", PHONES);
		URIS.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
		URIS.addURI(authority, "groups", GROUPS);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, custom_ringtone TEXT)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(", data15 BLOB)").toString());
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, title TEXT, sourceid TEXT, group_visible INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW contacts AS SELECT _id, '0r' || _id AS lookup, coalesce("
				+ name(StructuredName.CONTENT_ITEM_TYPE) + ", " + name(Phone.CONTENT_ITEM_TYPE) + ", "
				+ name(Email.CONTENT_ITEM_TYPE) + ") AS display_name, custom_ringtone FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id, c.lookup,"
				+ " c.display_name, c.custom_ringtone, r.account_name, r.account_type FROM data d"
				+ " JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN contacts c ON c._id = d.raw_contact_id");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT _id AS data_id, contact_id AS _id, lookup, display_name,"
				+ " custom_ringtone, data1 AS number, data4 AS normalized_number FROM view_data"
				+ " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** The first non-empty DATA1 of the raw contact's rows of that type. */
	private static String name(String mimetype) {
		return "(SELECT nullif(data1, '') FROM data WHERE raw_contact_id = r._id AND mimetype = '" + mimetype
				+ "' AND nullif(data1, '') IS NOT NULL ORDER BY _id LIMIT 1)";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String table;
		String where = null;
		String[] whereArgs = null;
		switch (URIS.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACT:
			table = "contacts";
			where = "_id = ?";
			whereArgs = new String[] {uri.getLastPathSegment()};
			break;
		case LOOKUP:
		case LOOKUP_ID:
			table = "contacts";
			where = "lookup = ?";
			whereArgs = new String[] {uri.getPathSegments().get(2)};
			break;
		case DATA:
			table = "view_data";
			break;
		case EMAILS:
		case PHONES:
			table = "view_data";
			where = "mimetype = ?";
			whereArgs = new String[] {URIS.match(uri) == EMAILS ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE};
			break;
		case PHONE_LOOKUP:
			table = "phone_lookup";
			where = sameNumber(uri.getLastPathSegment());
			break;
		case GROUPS:
			table = "groups";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return db.query(table, projection, DatabaseUtils.concatenateWhere(where, selection),
				args == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, args), null, null, sortOrder);
	}

	/** A selection of the phone rows whose number is the same as the given one, as the phone compares them. */
	private String sameNumber(String number) {
		StringBuilder ids = new StringBuilder();
		Cursor c = db.rawQuery("SELECT data_id, number FROM phone_lookup", null);
		try {
			while (c.moveToNext()) {
				if (PhoneNumberUtils.compare(number, c.getString(1))) {
					ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return "data_id IN (" + ids + ")";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result;
		switch (URIS.match(uri)) {
		case RAW_CONTACTS:
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
					db.insertOrThrow("raw_contacts", null, values));
			break;
		case DATA:
			values = new ContentValues(values);
			String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
			if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype) && values.containsKey(GroupMembership.GROUP_SOURCE_ID)) {
				// The group is named by its source id; the row keeps the group's row id.
				String sourceId = values.getAsString(GroupMembership.GROUP_SOURCE_ID);
				values.remove(GroupMembership.GROUP_SOURCE_ID);
				values.put(GroupMembership.GROUP_ROW_ID, DatabaseUtils.longForQuery(db,
						"SELECT g._id FROM groups g JOIN raw_contacts r ON r._id = ? AND g.sourceid = ?"
						+ " AND g.account_name IS r.account_name AND g.account_type IS r.account_type",
						new String[] {values.getAsString(ContactsContract.Data.RAW_CONTACT_ID), sourceId}));
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
				values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(
						values.getAsString(Phone.NUMBER), Locale.getDefault().getCountry()));
			}
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
			break;
		case GROUPS:
			result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		changed();
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		// Only the data URI can delete; any other URI throws, whereas the phone's provider also
		// deletes raw contacts and contacts.
		if (URIS.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = db.delete("data", "_id IN (SELECT _id FROM view_data"
				+ (selection == null ? "" : " WHERE " + selection) + ")", args);
		changed();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Every update throws, whereas the phone's provider changes the matching rows.
		throw new UnsupportedOperationException("update " + uri);
	}

	/** All or nothing, as on the phone. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is returned for any URI, whereas the phone's provider returns the type of
		// contact, data or group rows.
		return null;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
