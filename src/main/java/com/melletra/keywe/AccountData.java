/*
 * Persists accounts (username, password, domain, realm, active flag) in one SQLite table, reached
 * through a single shared instance from getInstance. An account is identified by its username and
 * domain: addAccount and updateAccount write onto an existing row with the same pair instead of
 * creating a second one. Before a row is marked active, clearActive zeroes the flag on every row,
 * and readers that select active=1 take the first match. validateAccounts and deleteOldAccounts
 * tie rows to private key store entries named username@domain. Only getInstance and close are
 * synchronized.
 */
package com.melletra.keywe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class AccountData {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process; later calls
	 * ignore their context argument.
	 */
	private static AccountData gAccountData = null;
	
	DatabaseHelper mAccountDB;
	private Context mContext;
	
	public static synchronized AccountData getInstance(Context context) {
		if (gAccountData == null) {
			gAccountData = new AccountData(context);
		}
		return gAccountData;
	}

	/**
	 * Its column-name constants also serve as the Bundle keys that addAccount and updateAccount
	 * read.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		private static final String DATABASE_NAME = "accounts.db";
		private static final int DATABASE_VERSION = 1;
		private static final String ACCOUNTS_TABLE_NAME = "accounts";
		private static final String USERNAME = "username";
		private static final String PASSWORD = "password";
		private static final String DOMAIN = "domain";
		private static final String REALM = "realm";
		private static final String ACTIVE = "active";
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _ID is INTEGER PRIMARY KEY, so SQLite assigns it on insert, starting from 1 in an
			// empty table. The realm and active columns may be null.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ USERNAME + " TEXT not null,"
					+ PASSWORD + " TEXT not null,"
					+ DOMAIN + " TEXT not null,"
					+ REALM + " TEXT,"
					+ ACTIVE + " INTEGER"
					+ ");");
		}

		/**
		 * Does nothing, so raising DATABASE_VERSION leaves the existing table unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
	AccountData(Context context) {
		// Keeps the application context rather than the caller's, since this instance lives as
		// long as the process.
		mContext = context.getApplicationContext();
		mAccountDB = new DatabaseHelper(mContext);
	}
	
	public synchronized void close() {
		mAccountDB.close();
	}

	/**
	 * True when a row other than id has the same username and domain. addAccount passes "0", which
	 * no row inserted here receives, so any row with that pair counts. An exception while reading
	 * the cursor is swallowed and yields false.
	 */
	public boolean isDuplicateAccount(String id, String user, String domain) {
	    boolean result = false;
		SQLiteDatabase db = mAccountDB.getReadableDatabase();
		String selection = BaseColumns._ID + "!=? AND " + DatabaseHelper.USERNAME + "=? AND " + DatabaseHelper.DOMAIN + "=?";
		String[] selectionArgs = {id, user, domain};
		Cursor cursor = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, selection, selectionArgs, null, null, null);
		try {
		    if (cursor.moveToFirst()) {
		        result = true;
		    }
		} catch (Exception e) {
		} finally {
		    cursor.close();
		}
		return result;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAccounts() {
		SQLiteDatabase db = mAccountDB.getReadableDatabase();
		return db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, null, null, null, null, null);
	}

	private void deleteAccount(String acctId) {
		SQLiteDatabase db = mAccountDB.getWritableDatabase();
		String selection = BaseColumns._ID + "=?";
		String[] selectionArgs = { acctId };
		db.delete(DatabaseHelper.ACCOUNTS_TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Collects the ids of rows that have no private key entry for username@domain. It deletes them
	 * only after the cursor is closed, so no row is removed while the cursor is being read.
	 */
	public void validateAccounts() {
		ArrayList<String> invalidAccts = new ArrayList<String>();
		
		SQLiteDatabase db = mAccountDB.getReadableDatabase();
		
		KeyStoreManager privateKeyStore = KeyStoreManager.getInstance(mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);

		Cursor c = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext()) {
			String acctid = c.getString(c.getColumnIndex(BaseColumns._ID));
			String username = c.getString(c.getColumnIndex(DatabaseHelper.USERNAME));
			String domainname = c.getString(c.getColumnIndex(DatabaseHelper.DOMAIN));
			String subjectCN = username + '@' + domainname;
			if (!privateKeyStore.hasEntry(subjectCN)) {
				invalidAccts.add(acctid);
			}
		}
		c.close();

		for (String acctid : invalidAccts) {
			deleteAccount(acctid);
		}
	}

	/**
	 * Uses the first row with active=1. With no active row, all four values are empty strings; a
	 * stored null realm comes back as null.
	 */
	public Bundle getActiveAccount() {
		Bundle account = new Bundle();
		SQLiteDatabase db = mAccountDB.getReadableDatabase();

		String selection = DatabaseHelper.ACTIVE + "=1";
		Cursor c = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, selection, null, null, null, null);
		if (c.moveToFirst()) {
			account.putString("username", c.getString(c.getColumnIndex(DatabaseHelper.USERNAME)));
			account.putString("domain", c.getString(c.getColumnIndex(DatabaseHelper.DOMAIN)));
			account.putString("password", c.getString(c.getColumnIndex(DatabaseHelper.PASSWORD)));
			account.putString("realm", c.getString(c.getColumnIndex(DatabaseHelper.REALM)));
		} else {
			account.putString("username", "");
			account.putString("domain", "");
			account.putString("password", "");
			account.putString("realm", "");
		}
		c.close();
		return account;
	}

	/**
	 * Null when no row is active; otherwise username@domain.
	 */
	public String getActiveAccountUri() {
		String uri = null;
		SQLiteDatabase db = mAccountDB.getReadableDatabase();

		String selection = DatabaseHelper.ACTIVE + "=1";
		Cursor c = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, selection, null, null, null, null);
		if (c.moveToFirst()) {
			uri = c.getString(c.getColumnIndex(DatabaseHelper.USERNAME));
			uri += "@";
			uri += c.getString(c.getColumnIndex(DatabaseHelper.DOMAIN));
		}
		c.close();
		return uri;
	}

	/**
	 * True only when the table has no rows at all, active or not.
	 */
	public boolean noAccount() {
		boolean hasAccount = false;
		SQLiteDatabase db = mAccountDB.getReadableDatabase();

		Cursor c = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, null, null, null, null, null);
		if (c.moveToFirst()) {
			hasAccount = true;
		}
		c.close();

		return !hasAccount;
	}

	/**
	 * Example: username u, domain d and a null realm give "u, <acctDomain text>: d, <acctRealm
	 * text>: null", because string concatenation prints null.
	 */
	public String getActiveAccountSummary(Context ctx) {
		String result;

		SQLiteDatabase db = mAccountDB.getReadableDatabase();
		String selection = DatabaseHelper.ACTIVE + "=1";
		Cursor c = db.query(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, selection, null, null, null, null);
		if (c.moveToFirst()) {
			result = c.getString(c.getColumnIndex(DatabaseHelper.USERNAME))
							+ ", " + ctx.getString(R.string.acctDomain) + ": "
							+ c.getString(c.getColumnIndex(DatabaseHelper.DOMAIN))
							+ ", " + ctx.getString(R.string.acctRealm) + ": " 
							+ c.getString(c.getColumnIndex(DatabaseHelper.REALM));
		} else {
			result = "<" + ctx.getString(R.string.viewNoAccount) + ">";
		}
		c.close();
		return result;
	}

	/**
	 * Sets active to 0 on every row, including rows where it was null.
	 */
	private void clearActive() {
		SQLiteDatabase db = mAccountDB.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.ACTIVE, 0);
		db.update(DatabaseHelper.ACCOUNTS_TABLE_NAME, values, null, null);
	}

	/**
	 * Reads the row id under key "ID" and the other fields under the column names. If another row
	 * has the same username and domain, that row takes the new password, realm and active flag and
	 * the edited row is deleted, merging the two. Otherwise the edited row is overwritten in
	 * place. Example: editing row 3 to u@d while row 5 holds u@d leaves only row 5.
	 */
	public void updateAccount(Bundle acctData) {
		String curId = acctData.getString("ID");
		String username = acctData.getString(DatabaseHelper.USERNAME);
		String password = acctData.getString(DatabaseHelper.PASSWORD);
		String domain = acctData.getString(DatabaseHelper.DOMAIN);
		String realm = acctData.getString(DatabaseHelper.REALM);
		boolean bActive = acctData.getBoolean(DatabaseHelper.ACTIVE);

		// Cleared before the write, so when bActive is true the updated row ends as the only
		// active one.
		if (bActive) {
			clearActive();
		}
		
		SQLiteDatabase db = mAccountDB.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.ACTIVE, bActive ? 1 : 0);
		if (isDuplicateAccount(curId, username, domain)) {
			values.put(DatabaseHelper.PASSWORD, password);
			values.put(DatabaseHelper.REALM, realm);
			String selection = DatabaseHelper.USERNAME + "=? AND " + DatabaseHelper.DOMAIN + "=?";
			String[] selectionArgs = { username, domain };
			// Matches every row with the pair, including curId's row if it already had the pair;
			// that row is deleted next anyway.
			db.update(DatabaseHelper.ACCOUNTS_TABLE_NAME, values, selection, selectionArgs);
			// delete old account
			selection = BaseColumns._ID + "=?";
			String[] selectionArgsId = { curId };
			db.delete(DatabaseHelper.ACCOUNTS_TABLE_NAME, selection, selectionArgsId);
		} else {
			String selection = BaseColumns._ID + "=?";
			String[] selectionArgs = { curId };
			values.put(DatabaseHelper.USERNAME, username);
			values.put(DatabaseHelper.PASSWORD, password);
			values.put(DatabaseHelper.DOMAIN, domain);
			values.put(DatabaseHelper.REALM, realm);
			db.update(DatabaseHelper.ACCOUNTS_TABLE_NAME, values, selection, selectionArgs);
		}
	}
	
	public void deleteAccount(Bundle acctData) {
		String curId = acctData.getString("ID");
		SQLiteDatabase db = mAccountDB.getWritableDatabase();
		String selection = BaseColumns._ID + "=?";
		String[] selectionArgsId = { curId };
		db.delete(DatabaseHelper.ACCOUNTS_TABLE_NAME, selection, selectionArgsId);
	}

	/**
	 * Treats rows whose username has no '@' as old ones, deleting each such row and its private
	 * key entry named username@domain. For example, username u with domain d removes entry u@d,
	 * while username u@x is kept. Ids are gathered first, so the cursor is closed before any
	 * delete.
	 */
	public void deleteOldAccounts(Context ctx) {
		ArrayList<String[]> oldAccounts = new ArrayList<String[]>();
		Cursor cursor;
		cursor = getAccounts();
		while (cursor.moveToNext()) {
			String acctId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			String username = cursor.getString(cursor.getColumnIndex(DatabaseHelper.USERNAME));
			String domain = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DOMAIN));
			String subjectCN;
			// Accounts whose user name lacks a domain part are from the old format
			if (-1 == username.indexOf('@')) {
				subjectCN = username + '@' + domain;
				oldAccounts.add(new String[]{ acctId, subjectCN });
			}
		}
		cursor.close();

		SQLiteDatabase db = mAccountDB.getWritableDatabase();
		String selection = BaseColumns._ID + "=?";
		String[] selectionArgs = new String[1];

		KeyStoreManager keystore = KeyStoreManager.getInstance(ctx, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		for (String[] acct : oldAccounts) {
			selectionArgs[0] = acct[0];
			db.delete(DatabaseHelper.ACCOUNTS_TABLE_NAME, selection, selectionArgs);
			keystore.deleteEntry(acct[1]);
		}
	}

	public void deleteAllAccount() {
		SQLiteDatabase db = mAccountDB.getWritableDatabase();
		db.delete(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, null);
	}

	/**
	 * If the username and domain pair exists, only the password, the realm and, when bActive is
	 * true, the active flag are updated; an existing active row therefore stays active when
	 * bActive is false. Otherwise a row is inserted, and without bActive its active column stays
	 * null, which the active=1 queries treat as inactive.
	 */
	public void addAccount(Bundle acctData) {
		String username = acctData.getString(DatabaseHelper.USERNAME);
		String password = acctData.getString(DatabaseHelper.PASSWORD);
		String domain = acctData.getString(DatabaseHelper.DOMAIN);
		String realm = acctData.getString(DatabaseHelper.REALM);
		boolean bActive = acctData.getBoolean(DatabaseHelper.ACTIVE);

		if (isDuplicateAccount("0", username, domain)) {
			if (bActive) {
				clearActive();
			}
			
			SQLiteDatabase db = mAccountDB.getWritableDatabase();

			ContentValues values = new ContentValues();
			if (bActive) {
				values.put(DatabaseHelper.ACTIVE, bActive ? 1 : 0);
			}
			values.put(DatabaseHelper.PASSWORD, password);
			values.put(DatabaseHelper.REALM, realm);
			String selection = DatabaseHelper.USERNAME + "=? AND " + DatabaseHelper.DOMAIN + "=?";
			String[] selectionArgs = { username, domain };
			db.update(DatabaseHelper.ACCOUNTS_TABLE_NAME, values, selection, selectionArgs);
		} else {
			if (bActive) {
				clearActive();
			}
			
			SQLiteDatabase db = mAccountDB.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			if (bActive) {
				values.put(DatabaseHelper.ACTIVE, bActive ? 1 : 0);
			}
			values.put(DatabaseHelper.USERNAME, username);
			values.put(DatabaseHelper.PASSWORD, password);
			values.put(DatabaseHelper.DOMAIN, domain);
			values.put(DatabaseHelper.REALM, realm);
			db.insert(DatabaseHelper.ACCOUNTS_TABLE_NAME, null, values);
		}
	}
	
}
