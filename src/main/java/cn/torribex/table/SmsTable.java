/*
 * Stores SMS rows in a local table that adds sync columns (global_id, flag, is_pack, priority) to
 * the message fields. loadTable sets db and tableName and must come before every other call.
 * Messages come in from a cursor through insertRowAndPriority, either one at a time or inside one
 * transaction via insertAllRowAndPriority. These map each message's direction to address or sender
 * and to flag bits, and they assign a priority. A row can be deleted outright by _id, or marked
 * deleted by ORing the delete flag into flag and moving its _id above MAX_SMS_ID.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torribex.builder.Xms;
import cn.torribex.contacts.Sms;

public class SmsTable extends AbstractTable {
	/**
	 * 2^32 - 1; deleted rows are moved to this id plus their own when their id is below it.
	 */
	public static final long MAX_SMS_ID = 4294967295L;
	private static final String TAG = "SmsTable";
	
	public SmsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				 "address TEXT," +
				 "size INTEGER," +
				 "date INTEGER," +
				 "protocol INTEGER," +
				 "read INTEGER DEFAULT 0," +
				 "status INTEGER DEFAULT 0," + 
				 "type INTEGER," +
				 "source INTEGER," +
				 "subject TEXT," + 
				 "body TEXT," +
				 "thumbnail TEXT," + 
				 "duration INTEGER," + 
				 "checksum TEXT,"  + 
				  "rawId INTEGER," + 
				  " global_id INTEGER DEFAULT 0," +
				  " mid TEXT," +
				  "sender TEXT," +
				  "flag INTEGER," +
				  "is_pack INTEGER," +
				  "priority INTEGER" + 
				  ");");		
	}

	@Override
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}

	// copy to the same id
	public void copyRowFromSms(Cursor aCur) {
		if(aCur.getPosition() == -1)
			return;

		ContentValues cValues = new ContentValues();
		long lId = aCur.getLong(aCur.getColumnIndex("_id"));
		cValues.put("_id",lId);
		cValues.put("type", aCur.getInt(aCur.getColumnIndex("type")));
		String addr = aCur.getString(aCur.getColumnIndex("address"));
		cValues.put("address", addr);
		cValues.put("sender", "");
		cValues.put("date", aCur.getLong(aCur.getColumnIndex("date")));
		cValues.put("body", aCur.getString(aCur.getColumnIndex("body")));
		db.insert(tableName, null, cValues);
	}
	
	public void copyRowFromSms(ContentValues cValues) {
		db.insert(tableName, null, cValues);
	}
	
	public void printTable(){
		Log.d(TAG, "Print table: " + tableName);
		Cursor mCursor = db.query(tableName, null, null, null, null, null, null);
		if (mCursor.moveToFirst()) {
			for(int i = 0; i< mCursor.getCount(); i++){
				String str = "row " + i + " is: "
						+ mCursor.getString(mCursor.getColumnIndex("_id"))
						+ " " + mCursor.getString(mCursor.getColumnIndex("date"));
				Log.d(TAG, str);
				mCursor.moveToNext();
			}
		}
		
		mCursor.close();
	}
	
	@Override
	public int delete(String whereClause, String[] whereArgs){
		return db.delete(tableName, whereClause, whereArgs);
	}

	public void changeRowFlagToDel(long bId){
		String selection = "_id=" + bId;
		Cursor aCur = query(null, selection, null, null);
		try {
			if (aCur.moveToFirst()){
				changeCurFlgToDel(aCur);
			}
		} finally {
			aCur.close();
		}
	}
	
	public int update(ContentValues cv, String whereClause, String[] whereArgs){
		return db.update(tableName, cv, whereClause, whereArgs);			
	}
	
	/**
	 * The cursor must already sit on a valid row, because the current row is deleted before
	 * moving. Rows are deleted one by one until the cursor runs out.
	 */
	public void deleteAllRow(Cursor bCur){
		do {
			long id = bCur.getLong(bCur.getColumnIndex("_id"));
			String whereClause = "_id=" + id;				
			delete(whereClause, null);			
		} while (bCur.moveToNext());
	}
	
	public void changeCurFlgToDel(Cursor aCur){
		ContentValues cv = new ContentValues();
		
		// 4 marks the row as deleted
		cv.put("flag", aCur.getInt(aCur.getColumnIndex("flag")) | Xms.FLAG_MSG_DEL); 
		
		// For example, id 17 becomes 4294967295+17=4294967312. A second call on that row finds an
		// id that is not below MAX_SMS_ID, so only the flag is rewritten and the id stays put.
		long lId = aCur.getLong(aCur.getColumnIndex("_id"));
		// Moving the row to MAX_SMS_ID plus its id frees the original id and keeps each marked
		// row on an id of its own.
		if(lId < MAX_SMS_ID){
			cv.put("_id", MAX_SMS_ID + lId);
		}
		String whereClause = "_id=" + lId;			
		update(cv, whereClause, null);
	}
	
	/**
	 * Like deleteAllRow, this starts with the cursor's current row, so the cursor must already sit
	 * on one.
	 */
	public void changeAllFlgToDel(Cursor mCur){
		do {			
			changeCurFlgToDel(mCur);
		} while (mCur.moveToNext());
	}
	
	/**
	 * Deletes the row whose _id matches the cursor's current row.
	 */
	public void deleteRow(Cursor bCur){
		String whereClause = "_id=" + 
			bCur.getString(bCur.getColumnIndex("_id"));			
		delete(whereClause, null);			
	}
	
	public int getRowCount(){
		String mProjection[] = {"_id"};
		Cursor mCur = db.query(tableName, mProjection, null, null, null, null, null);
		int rcount = mCur.getCount();
		mCur.close();

		Log.d(TAG, tableName + " - getRowCount(): rowCount " + rcount);
		return rcount;
	}

	/**
	 * Counts the rows still marked with is_pack=0, which is the value insertRowAndPriority writes
	 * through DBConst.NO_PACK for new rows.
	 */
	public int getUnpackRowCount(){
		String selection = "is_pack=0";
		String mProjection[] = {"_id"};
		
		Cursor mCur = db.query(tableName, mProjection, selection, null, null, null, null);
		int rcount = mCur.getCount();
		mCur.close();
		
		Log.d(TAG, tableName + " - getUnpackRowCount(): unpack row count "
				+ rcount);
		return rcount;
	}

	/**
	 * All rows go in one transaction, so a failure rolls back every insert made by this call. The
	 * cursor must sit on its first row. The return value is the priority returned for the last row
	 * processed.
	 */
	public int insertAllRowAndPriority(Cursor allSmsCur, int priority) {
		int prio;
		try {
			db.beginTransaction();
			do {				
				prio = insertRowAndPriority(allSmsCur, priority);
			} while (allSmsCur.moveToNext());
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}		
		return prio;
	}
	
	/**
	 * Returns -1 when the cursor is before its first row. Rows with a null or empty address, or
	 * with a type other than inbox, sent, outbox or queued, are skipped and return the given
	 * priority unchanged.
	 */
	public int insertRowAndPriority(Cursor aCur, int priority) {
		if(aCur.getPosition() == -1) {
			Log.e(TAG, "insertRowAndPriority() in table: " + tableName + " failed");
			return -1;
		}
		
		ContentValues cValues = new ContentValues();
		long lId = aCur.getLong(aCur.getColumnIndex("_id"));
		cValues.put("_id",lId);
		int type = aCur.getInt(aCur.getColumnIndex("type"));
		cValues.put("type", type);
		String addr = aCur.getString(aCur.getColumnIndex("address"));
		if(addr == null) {
			Log.w(TAG, "null address " + lId);
			return priority;
		} else if(addr.length() == 0) {
			Log.w(TAG, "zero length address " + lId );
			return priority;			
		}

		int ifRead;
		String body = aCur.getString(aCur.getColumnIndex("body"));
		int flag;		
		
		// For a received message, the number moves into sender, address is cleared and the
		// caller's priority is kept. For sent, outbox or queued messages, the number stays in
		// address and the priority is forced to PR_SYNC_SMS. So a call with priority 3 stores and
		// returns 3 for an inbox message, and 6 for a sent one.
		switch(type){
		case Sms.MESSAGE_TYPE_INBOX: // received
			cValues.put("address", "");
			cValues.put("sender", addr);
			flag = Xms.FLAG_MSG_IN;
			
			cValues.put("priority", priority);	
			break;
		case Sms.MESSAGE_TYPE_SENT: // sent, outbox, queued
		case Sms.MESSAGE_TYPE_OUTBOX:
		case Sms.MESSAGE_TYPE_QUEUED:
			cValues.put("address", addr);
			cValues.put("sender", "");

			flag = Xms.FLAG_MSG_OUT;
			priority = Priority.PR_SYNC_SMS;
			cValues.put("priority", priority);
			break;
		default:
			return priority;
		}
		
		ifRead = aCur.getInt(aCur.getColumnIndex("read"));
		// The read bit is ORed on top of the direction bit, giving FLAG_MSG_IN|FLAG_MSG_READ for a
		// read incoming message.
		if (ifRead == DBConst.READ)
			flag |= Xms.FLAG_MSG_READ;
		
		cValues.put("date", aCur.getLong(aCur.getColumnIndex("date")));
		cValues.put("body", body);
		cValues.put("flag", flag);
		cValues.put("is_pack", DBConst.NO_PACK);
			
		db.insert(tableName, null, cValues);
		return priority;
	}

	/**
	 * Adds flag 0 when the caller gave no flag, and this changes the caller's ContentValues.
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(ContentValues cv) {
		if (!cv.containsKey("flag")) {
			cv.put("flag", 0);
		}
		return db.insert(tableName, null, cv);
	}
	
}
