package com.melletra.keywe;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MessageData extends ContentObservable {

	public static final String ID = "_id";
	public static final String PEER = "peer";
	public static final String IS_RECEIVED = "received";
	public static final String MESSAGE_ID = "message_id";
	public static final String TEXT = "text";
	public static final String ATTACHMENTS = "attachments";
	public static final String DATE = "date";
	public static final String STATUS = "status";
	
	public static final String BADGE_NUMBER = "badge_number";
	
	private static MessageData gMessageData = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
	
		private static final String DATABASE_NAME = "messages.db";
		private static final String MESSAGES_TABLE_NAME = "messages";
		private static final int DATABASE_VERSION = 4;
		private static final String MESSAGE_BADGE_TABLE_NAME = "message_badge";
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 3 && newVersion == 4) {
				String msg_table_v3 = MESSAGES_TABLE_NAME + "_v3";
				db.execSQL("DROP INDEX idx;");
				db.execSQL("DROP TABLE IF EXISTS '" + MESSAGE_BADGE_TABLE_NAME + "';");
				db.execSQL("ALTER TABLE " + MESSAGES_TABLE_NAME + " RENAME TO " + msg_table_v3 + ";");
				createTables(db);
				transferData3To4(db, msg_table_v3, MESSAGES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS '" + msg_table_v3 + "';");
			}
		}
		
		private static void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE_NAME + " (" +
					ID + " INTEGER PRIMARY KEY," +
					MESSAGE_ID + " TEXT," +
					PEER + " TEXT not null," +
					IS_RECEIVED + " INTEGER," +
					DATE + " INTEGER," +
					ATTACHMENTS + " TEXT," +
					TEXT + " TEXT," +
					STATUS + " INTEGER," +
					"UNIQUE ( "+ MESSAGE_ID + ", " + IS_RECEIVED + " )" +
					");");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS " + MESSAGE_BADGE_TABLE_NAME + " (" +
					ID + " INTEGER PRIMARY KEY," +
					PEER + " TEXT not null," +
					BADGE_NUMBER + " INTEGER" +
					");");
		}
		
		private static void transferData3To4(SQLiteDatabase db, String oldTable, String newTable) {
			Cursor c = db.rawQuery("SELECT * FROM " + oldTable, null);
			if (null == c) {
				return;
			}
			
			while (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(MessageData.PEER, c.getString(c.getColumnIndex("from_url")));
				values.put(MessageData.IS_RECEIVED, c.getInt(c.getColumnIndex("received")));
				values.put(MessageData.TEXT, c.getString(c.getColumnIndex("body")));
				// old dates are in seconds, convert to ms
				long date = 1000L * c.getInt(c.getColumnIndex("date"));
				values.put(MessageData.DATE, date);
				values.put(MessageData.MESSAGE_ID, c.getString(c.getColumnIndex("call_id")));
				values.put(MessageData.STATUS, c.getInt(c.getColumnIndex("status")));
				
				db.insert(newTable, null, values);
			}
			c.close();
		}
	}
	
	private Context mContext;
	private DatabaseHelper mMessageDataDbHelper;
	private HashMap<String,Integer> messageBadge;

	static int MESSAGE_HEADER_LISTENER = 1;
	static int MESSAGE_DETAIL_LISTENER = 2;

	private MessageData(Context context) {
		mContext = context.getApplicationContext();
		mMessageDataDbHelper = new DatabaseHelper(mContext);
		messageBadge = new HashMap<String, Integer>();
	        
		SQLiteDatabase db = mMessageDataDbHelper.getWritableDatabase();
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_peer_date ON messages (peer,date);");

		Cursor cursor = null;
		try {
		    String sql = "SELECT peer, badge_number" +
		    " FROM " + DatabaseHelper.MESSAGE_BADGE_TABLE_NAME;
        
		    cursor = db.rawQuery(sql, null);
		    while (cursor.moveToNext()) {
		    	int columnIndex = cursor.getColumnIndex(PEER);
		    	String url = cursor.getString(columnIndex);
		    	columnIndex = cursor.getColumnIndex(BADGE_NUMBER);
		    	int badge = cursor.getInt(columnIndex);
		    	messageBadge.put(url, badge);
		    }
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static synchronized MessageData getInstance(Context context) {
		if (gMessageData == null) {
			gMessageData = new MessageData(context);
			}

		return gMessageData;
	}

	public synchronized void close() {
		SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();		
		try {

			db.beginTransaction();
			db.delete(DatabaseHelper.MESSAGE_BADGE_TABLE_NAME, null, null);
			ContentValues values = new ContentValues();
			Set<Map.Entry<String, Integer>> set = messageBadge.entrySet();
			Iterator<Map.Entry<String, Integer>> itr = set.iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Integer> entry = itr.next();
				values.put(PEER, entry.getKey().toLowerCase());
				values.put(BADGE_NUMBER, entry.getValue());
				db.insert(DatabaseHelper.MESSAGE_BADGE_TABLE_NAME, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			db.close();
		}
		mMessageDataDbHelper.close();
	}

    public synchronized Cursor getMessageHeaders () {
        SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getReadableDatabase();
        
        String sql = "SELECT m." + ID + ", m." + PEER + ", m." + IS_RECEIVED + ", m." + TEXT + ", m." + DATE +
        	" FROM " + DatabaseHelper.MESSAGES_TABLE_NAME + " m" +
        	" WHERE m." + DATE + " == ( SELECT MAX(n." + DATE + ") FROM " + DatabaseHelper.MESSAGES_TABLE_NAME + " n" + " WHERE n." + PEER + " == m." + PEER + " )" + 
        	" GROUP BY m." + PEER +
        	" ORDER by m." + DATE + " desc";

        return db.rawQuery (sql,null);
    }

    public synchronized Message getMessageFromId (int id) {
    	SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getReadableDatabase();
        
    	String selection = ID + "=" + id;
        String []projection = new String[] { MESSAGE_ID, PEER, IS_RECEIVED, TEXT, ATTACHMENTS, DATE, STATUS };        
    	Cursor cursor = db.query(DatabaseHelper.MESSAGES_TABLE_NAME, projection, selection, null, null, null, null);

    	Message msg = null;
    	if (cursor != null) {
			if (cursor.moveToFirst()) {
				msg = new Message (
						cursor.getString(cursor.getColumnIndex(MESSAGE_ID)),
						cursor.getString(cursor.getColumnIndex(PEER)),
						1 == cursor.getInt(cursor.getColumnIndex(IS_RECEIVED)),
						cursor.getString(cursor.getColumnIndex(TEXT)),
						cursor.getLong(cursor.getColumnIndex(DATE)),
						cursor.getString(cursor.getColumnIndex(ATTACHMENTS)),
						cursor.getInt(cursor.getColumnIndex(STATUS))
				);
			}
	
			cursor.close();
		}
    	
    	return msg;
    }
    
    public synchronized Cursor getMessages (String url) {
    	SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getReadableDatabase();
    	
    	String selection = PEER + "=?";
    	String[] selectionArgs = new String[] { url.toLowerCase() };
    	String []projection = new String[] { ID, MESSAGE_ID, PEER, IS_RECEIVED, TEXT, ATTACHMENTS, DATE, STATUS };
    	String sortOrder = DATE + " ASC";
    	
    	Cursor cursor = db.query (DatabaseHelper.MESSAGES_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    	return cursor;
    }
    
    public synchronized boolean insertMessage(Message msg) {
    	SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();
    	
		ContentValues values = new ContentValues();
        values.put(PEER, msg.peer.toLowerCase());
        values.put(IS_RECEIVED, msg.isReceived ? 1 : 0);
        values.put(TEXT, msg.text);
        values.put(DATE, msg.date);
        values.put(MESSAGE_ID, msg.messageId);
        values.put(ATTACHMENTS, msg.attachments);
        values.put(STATUS, msg.status);
    
        boolean inserted = true;
		try {
			inserted = -1 != db.insertOrThrow(DatabaseHelper.MESSAGES_TABLE_NAME, null, values);
		}
		catch (SQLiteConstraintException sqle) {
			inserted = false;
		}
		
        if (inserted) {
        	if(msg.isReceived)
        	{
        		String url = msg.peer.toLowerCase();
        		Integer badge = messageBadge.get(url);
        		if(badge == null){
        			messageBadge.put(url, 1);
        		}
        		else{
        			messageBadge.put(url, badge+1);
        		}
        		MainTabView.updateTabBadge(MainTabView.TAB_MESSAGE);
        	}
        
        	notifyChange(false);
        }
        
        return inserted;
    }
    
    /**
     * Updates msg content.  Contents include the message text and the attachments string.
     *  
     * @param msg - the properly filled in message object.
     */
    public synchronized void updateMessageContent(Message msg) {
    	SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
        values.put(TEXT, msg.text);
        values.put(ATTACHMENTS, msg.attachments);
        
        String where = new StringBuilder()
        .append(PEER).append("=?").append(" AND ")
        .append(MESSAGE_ID).append("=?").append(" AND ")
        .append(IS_RECEIVED).append("=").append(msg.isReceived ? 1 : 0)
        .toString();

        db.update(DatabaseHelper.MESSAGES_TABLE_NAME, values, where,
        		new String[] { msg.peer.toLowerCase(), String.valueOf(msg.messageId) });
       
        notifyChange(false);
        
        // store peer and attachments for the incoming message notification
        Settings.setStringPrefValue(mContext,
			"msgIncomingNotify",
			new StringBuilder().append(msg.peer.toLowerCase()).append(":").append(msg.attachments).toString());
    }
    
    /**
     * Updates msg status.  
     * 
     * @param msg - the properly filled in message object.
     */
    public synchronized void updateMessageStatus(Message msg) {
    	SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();

    	ContentValues values = new ContentValues();
        values.put(STATUS, msg.status);
        
        String where = new StringBuilder()
        	.append(PEER).append("=?").append(" AND ")
        	.append(MESSAGE_ID).append("=?").append(" AND ")
        	.append(IS_RECEIVED).append("=").append(msg.isReceived ? 1 : 0)
        	.toString();

        db.update(DatabaseHelper.MESSAGES_TABLE_NAME, values, where,
        		new String[] { msg.peer.toLowerCase(), String.valueOf(msg.messageId) });
        notifyChange(false);
    }

	public synchronized void deleteMessages (int id) {
		SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();
		String where = ID + " = ?";
		db.delete (DatabaseHelper.MESSAGES_TABLE_NAME,where,new String[] {Integer.toString(id)});

		notifyChange(false);
	}
	
    public synchronized void deleteMessageThreads (ArrayList<String> urls) {
		SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();
		
		String where = PEER + "= ?";
		for( String url: urls){
			db.delete(DatabaseHelper.MESSAGES_TABLE_NAME, where,
				new String[] { url });
		}
		notifyChange(false);
	}
    
	public synchronized void deleteMessages (String url) {
		SQLiteDatabase db = gMessageData.mMessageDataDbHelper.getWritableDatabase();
		String where = PEER + "= ?";
		db.delete(DatabaseHelper.MESSAGES_TABLE_NAME, where, new String[] { url.toLowerCase() });
		
		resetBadgeNumber(url);
		notifyChange(false);
	}
	
	public synchronized void deleteAllMessages () {
		gMessageData.mMessageDataDbHelper.getWritableDatabase().delete(DatabaseHelper.MESSAGES_TABLE_NAME, null, null);
		messageBadge.clear();
		MainTabView.updateTabBadge(MainTabView.TAB_MESSAGE);
		notifyChange(false);
	}

	public Integer getBadgeNumber(String url)
	{
		return messageBadge.get(url.toLowerCase());
	}

	public void resetBadgeNumber(String url)
	{
		messageBadge.remove(url.toLowerCase());
	}
	
	public int getBadgeNumber()
	{
		return getTotalMessages();
		
	}

	private int getTotalMessages()
	{
		Integer total = 0;
		Collection<Integer> badges = messageBadge.values();
		if(badges != null)
		{
			for(Integer val: badges)
			{
				total += val;
			}
		}
		return total;
	}
}
