/*
 * Stores call history in a SQLite table of at most 500 rows, shared through a lazily created
 * single instance. Each read or write takes mLock, opens the database, and closes it again before
 * unlocking. Inserts classify a CallRecord as incoming, outgoing or missed, and overwrite the
 * oldest row once the table is full. After a successful write, observers registered on this
 * ContentObservable are notified outside the lock.
 */
package com.melletra.keywe;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

public class CallRecordData extends ContentObservable {

	private static CallRecordData gCallRecordData = null;
	/**
	 * This lock serialises every database open/use/close cycle across threads; getDb is only
	 * called while it is held.
	 */
	private final ReentrantLock mLock = new ReentrantLock();
	DatabaseHelper mDatabaseHelper;

	/**
	 * constructor
	 */
	CallRecordData(Context context) {
		// The application context is used so the shared instance does not keep the calling
		// activity alive.
		this.mDatabaseHelper = new DatabaseHelper(
				context.getApplicationContext());
	}

	/**
	 * Get an instance
	 * 
	 * @param Context
	 * @return an instance
	 */
	public static synchronized CallRecordData getInstance(Context context) {
		// Because the method is synchronized, only one instance is ever made. Later callers'
		// contexts are ignored.
		if (null == gCallRecordData) {
			gCallRecordData = new CallRecordData(context);
		}
		return gCallRecordData;
	}

	/**
	 * close database
	 */
	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * get a reference to the database
	 * 
	 * @param forReading
	 * @return the database, or null if it cannot be opened
	 */
	private SQLiteDatabase getDb(boolean forReading) {
		SQLiteDatabase db = null;
		try {
			// A SQLiteException is swallowed, and callers see null and skip their work.
			if (forReading) {
				db = this.mDatabaseHelper.getReadableDatabase();
			} else {
				db = this.mDatabaseHelper.getWritableDatabase();
			}
		} catch (SQLiteException e) {
		}
		return db;
	}

	/**
	 * Return the call history, newest first
	 * 
	 * @return a queue of call records
	 */
	public Queue<HistoryRecord> getHistory(boolean missedOnly) {
		this.mLock.lock();
		SQLiteDatabase db = getDb(true);
		Queue<HistoryRecord> queue;
		// The result is null when the database cannot be opened or the query returns no cursor,
		// and an empty queue when the table has no rows.
		if (db != null) {
			queue = new LinkedList<HistoryRecord>();
			Cursor callRecords = getCallRecords(db, missedOnly);

			if (callRecords != null) {
				while (callRecords.moveToNext()) {
					String address = callRecords
							.getString(callRecords.getColumnIndex(ADDRESS));
					long date = callRecords.getLong(callRecords
							.getColumnIndex(DATE));
					long duration = callRecords.getLong(callRecords
							.getColumnIndex(DURATION));
					int type = callRecords.getInt(callRecords
							.getColumnIndex(TYPE));
					// Rows without an address are skipped rather than added to the queue.
					if (null == address) continue;
					HistoryRecord record = new HistoryRecord(type, address,
							null, null, date, duration);
					queue.add(record);
				}
				callRecords.close();
				// The database is closed only after the cursor over it has been closed.
				db.close();
			} else {
				queue = null;
				db.close();
			}
		} else {
			queue = null;
		}
		this.mLock.unlock();
		return queue;
	}

	private Cursor getCallRecords(SQLiteDatabase db, boolean missedOnly) {
		String selection = null;
		String[] projection = { ADDRESS, DATE, DURATION, TYPE };
		String sortOrder = DATE + " DESC";

		if (missedOnly) {
			// With the constants below, this selects rows whose type is "type=2", i.e. missed
			// calls.
			selection = TYPE + "=" + CALL_TYPE_MISSED;
		}

		// Rows come back newest first, so the queue's head is the latest call.
		return db.query(TABLE_NAME, projection, selection, null, null, null,
				sortOrder);
	}

	/**
	 * Insert a call record
	 */
	public void insertRecord(CallRecord record) {
		this.mLock.lock();
		SQLiteDatabase db = getDb(false);
		if (db != null) {
			ContentValues values = new ContentValues();
			int type = record.initiated() ? CALL_TYPE_OUTGOING
					: CALL_TYPE_INCOMING;

			values.put(ADDRESS, record.getAddress());
			values.put(DATE, record.getDate());
			values.put(DURATION, record.getDuration());
			// Only incoming calls can become missed. An outgoing record keeps CALL_TYPE_OUTGOING
			// whatever its missed flag says.
			if (type == CALL_TYPE_INCOMING && record.isMissed()) {
				type = CALL_TYPE_MISSED;
			}
			values.put(TYPE, type);
			// This query is used only to count the existing rows against MAX_NUM_RECORDS.
			Cursor c = getCallRecords(db, false);

			try {
				// With 500 or more rows, the new values are written over the row with the smallest
				// date instead of adding a row. For example, a 501st call replaces the oldest
				// entry, which keeps its _id.
				if ((c != null) && (MAX_NUM_RECORDS <= c.getCount())) {
					// overwrite the oldest record
					String whereClause = DATE
							+ "=(SELECT min(date) FROM callrecords)";
					db.update(TABLE_NAME, values, whereClause, null);
				} else
					db.insert(TABLE_NAME, null, values);
			} catch (Exception e) {
				// A failed write is only logged; the database is still closed and observers are
				// still notified.
				e.printStackTrace();
			}
			if (c != null)
				c.close();
			db.close();
			// The lock is released before observers are notified. Nobody is notified when the
			// database could not be opened.
			this.mLock.unlock();
			notifyChange(false);
		} else {
			this.mLock.unlock();
		}
	}

	public void deleteAllRecords() {
		this.mLock.lock();
		SQLiteDatabase db = getDb(false);
		if (db == null) {
			this.mLock.unlock();
		} else {
			// A null where-clause removes every row.
			db.delete(TABLE_NAME, null, null);
			db.close();
			this.mLock.unlock();
			notifyChange(false);
		}
	}

	/**
	 * inner class cover the table based on sqlite
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "callrecords.db";
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new table is created with address as NOT NULL; the date, duration and type columns
			// have no constraints.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY,address TEXT not null,date "
					+ "INTEGER," + DURATION + " INTEGER," + TYPE
					+ " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static final String TABLE_NAME = "callrecords";
	/**
	 * This is the row cap enforced in insertRecord.
	 */
	private static final int MAX_NUM_RECORDS = 500;
	public static final int CALL_TYPE_INCOMING = 0;
	public static final int CALL_TYPE_OUTGOING = 1;
	public static final int CALL_TYPE_MISSED = 2;

	public static final String ADDRESS = "address";
	public static final String DATE = "date";
	public static final String DURATION = "duration";
	public static final String TYPE = "type";
}
