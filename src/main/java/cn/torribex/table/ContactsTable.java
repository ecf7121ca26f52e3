/*
 * Tracks which local contacts need syncing. Each row holds a contact's _id, its last update time,
 * a priority, a pack marker and a flag that tells new, updated and deleted entries apart.
 * Cursor-based methods read column 0 as the contact id and column 1 as the update time, and the
 * bulk methods walk the cursor from its current row with do-while loops that call the per-row
 * insert or delete. Updated contacts are upserted after checking for an existing _id; the other
 * inserts add rows directly, and SQLite rejects them when the _id already exists.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torribex.builder.Xms;

public class ContactsTable extends AbstractTable {
	private static final String TAG = "ContactsTable";
	/**
	 * Static projection that lists every column of this table in schema order.
	 */
	public static String[] projection = new String[]{DBConst.COLUMN_LOCAL_ID,DBConst.COLUMN_LAST_UPDATE_TIME,
		DBConst.COLUMN_ISPACK
		,DBConst.COLUMN_PRIORITY
		,DBConst.COLUMN_FLAG};
	protected ContactsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		db = sdb;
		tableName = tbName;
		// Most insert methods here set _id explicitly from the contact id instead of letting
		// AUTOINCREMENT pick it.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "last_update_time TEXT ,"
		+ "is_pack INTEGER,priority INTEGER,flag INTEGER" 
		+ ",UNIQUE(_id)"
		+ ");");
	}
	
	@Override
	public Cursor query(String[] projection1, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection1, selection, selectionArgs, null,
				null, orderBy);
	}

	/**
	 * Precondition: the cursor must already sit on a valid row, because the do-while deletes the
	 * current row before calling moveToNext; the loop stops when moveToNext returns false.
	 */
	public void deleteAllContacts(Cursor unSyncPeopleCur) {
		do {
			deleteContact(unSyncPeopleCur);
		}while(unSyncPeopleCur.moveToNext());
	}
	
	public void deleteContact(Cursor unSyncPeopleCur) {
		    // Column 0 of the given cursor is read as the contact id; for example, 17 gives the
		    // filter _id=17.
		    String whereClause = "_id=" + unSyncPeopleCur.getLong(0);
		    db.delete(tableName, whereClause, null);
	}
	

	public void deleteContact(long localId) {
	    String whereClause = "_id=" + localId;
	    db.delete(tableName, whereClause, null);
    }

	public void insertDeletedAllContacts(
			Cursor lastSyncPeopleCur,int priority) {
		do
		{
			insertDeletedContact(lastSyncPeopleCur,priority);
		}while(lastSyncPeopleCur.moveToNext());

	}

	/**
	 * The whole batch runs in one transaction. setTransactionSuccessful is reached only if every
	 * insert returns without throwing, so an exception rolls back all rows, and endTransaction in
	 * finally always closes the transaction. The cursor must already sit on its first row to
	 * insert.
	 */
	public void insertAllContacts(Cursor allPeopleCur, int priority,int noPack) {
		try{
			db.beginTransaction();
		do
		{
			insertContact(allPeopleCur,priority,noPack);
		}while(allPeopleCur.moveToNext());
		db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
	}
	/**
	 * New contacts get flag Xms.FLAG_CNT_NEW plus the given priority and pack marker, with the
	 * update time taken from column 1.
	 */
	public void insertContact(Cursor aCur,int priority,int pack)
	{
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, aCur.getLong(0));
	    cv.put(DBConst.COLUMN_LAST_UPDATE_TIME, aCur.getString(1));
	    cv.put(DBConst.COLUMN_PRIORITY, priority);
	    cv.put(DBConst.COLUMN_ISPACK, pack);
	    cv.put(DBConst.COLUMN_FLAG, Xms.FLAG_CNT_NEW);
		db.insert(tableName, null, cv);
	}
	/**
	 * Deleted contacts are stored with no update time, flagged FLAG_NOT_DOWNLOAD and marked
	 * NO_PACK whatever the caller passes.
	 */
	public void insertDeletedContact(Cursor cur,int prio)
	{
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, cur.getLong(0));
	    cv.put(DBConst.COLUMN_FLAG, DBConst.FLAG_NOT_DOWNLOAD);
		cv.put(DBConst.COLUMN_PRIORITY, prio);
	    cv.put(DBConst.COLUMN_ISPACK, DBConst.NO_PACK);
		db.insert(tableName, null, cv);
	}
	public void insertUpdatedContact(Cursor aCur,long aId,int priority,int pack) {
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, aCur.getLong(0));
	    cv.put(DBConst.COLUMN_LAST_UPDATE_TIME, aCur.getString(1));
	    cv.put(DBConst.COLUMN_PRIORITY, priority);
	    cv.put(DBConst.COLUMN_ISPACK, pack);
	    cv.put(DBConst.COLUMN_FLAG, Xms.FLAG_CNT_UPD);
	    Log.d(TAG,"insertUpdatedContact()2: insert updated id " + aCur.getLong(0));
	    
	    String selection = "_id=" + aCur.getLong(0);
		// The row count from this lookup decides between update and insert, so repeated updates of
		// one contact keep a single row whose flag becomes FLAG_CNT_UPD.
		Cursor cur = query( new String[] { DBConst.COLUMN_LOCAL_ID}, selection, null, null);
		// update the row if it already exists, otherwise insert it
		if(cur.getCount() > 0){
			db.update(tableName, cv, selection, null);
	    }
	    else{
	    	db.insert(tableName, null, cv);
	    }
		cur.close();
	}
	/**
	 * Only last_update_time changes; the id goes in as a bound argument rather than being
	 * concatenated into the filter.
	 */
	public void updateContact(String timestamp,long localId) {
		String whereClause = "_id=?";
		String[] whereArgs = new String[]{Long.toString(localId)};
		ContentValues cv = new ContentValues();
		cv.put(DBConst.COLUMN_LAST_UPDATE_TIME, timestamp);
		db.update(tableName, cv, whereClause, whereArgs);
	}
	public void insertContact(ContentValues cv,int localId) {
		db.insert(tableName, null, cv);
	}
	public void deleteContact(String where, String[] selectionArgs) {
		db.delete(tableName, where, selectionArgs);		
	}
	/**
	 * Builds the same row as the cursor-based insertContact, but takes the id and update time
	 * directly.
	 */
	public void insertContact(long localId,int prio,int noPack,String lasttime) {
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, localId);
	    cv.put(DBConst.COLUMN_PRIORITY, prio);
	    cv.put(DBConst.COLUMN_ISPACK, noPack);
	    cv.put(DBConst.COLUMN_FLAG, Xms.FLAG_CNT_NEW);
	    cv.put(DBConst.COLUMN_LAST_UPDATE_TIME, lasttime);
		db.insert(tableName, null, cv);
	}

	public void update(ContentValues cv, String whereClause, String[] whereArgs) {
		db.update(tableName, cv, whereClause, whereArgs);
	}
	/**
	 * Counts rows by fetching every _id and reading the cursor's size.
	 */
	public int getRowCount() {
        Cursor mCur = db.query(tableName, new String[] { DBConst.COLUMN_LOCAL_ID}, null, null, null, null, null);
        int rcount = mCur.getCount();
        mCur.close();
        Log.d(TAG,tableName + " - getRowCount(): rowCount is: " + rcount);
        return rcount;
	}
	public void insertDeletedContact(long lId, int prio) {
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, lId);
	    cv.put(DBConst.COLUMN_FLAG, DBConst.FLAG_NOT_DOWNLOAD);
		cv.put(DBConst.COLUMN_PRIORITY, prio);
	    cv.put(DBConst.COLUMN_ISPACK, DBConst.NO_PACK);
		db.insert(tableName, null, cv);
	}
	/**
	 * Same upsert as the cursor-based variant, with the id and time passed directly.
	 */
	public void insertUpdatedContact(String lastUpdateTime,long lId, int prio, int pack) {
		ContentValues cv = new ContentValues();
	    cv.put(DBConst.COLUMN_LOCAL_ID, lId);
	    cv.put(DBConst.COLUMN_LAST_UPDATE_TIME, lastUpdateTime);
	    cv.put(DBConst.COLUMN_PRIORITY, prio);
	    cv.put(DBConst.COLUMN_ISPACK, pack);
	    cv.put(DBConst.COLUMN_FLAG, Xms.FLAG_CNT_UPD);
	    Log.d(TAG,"insertUpdatedContact(): insert updated id " + lId);
	    
	    String selection = "_id=" + lId;
		Cursor cur = query(new String[] { DBConst.COLUMN_LOCAL_ID}, selection, null, null);
		// update the row if it already exists, otherwise insert it
		if(cur.getCount() > 0){
			db.update(tableName, cv, selection, null);
	    }
	    else{
	    	db.insert(tableName, null, cv);
	    }
		cur.close();
	}
	/**
	 * Like insertDeletedContact, but with FLAG_DEFAULT, so the row carries no flag bits.
	 */
	public void insertDeletedNewContact(long lId, int prio) {
			ContentValues cv = new ContentValues();
		    cv.put(DBConst.COLUMN_LOCAL_ID, lId);
		    cv.put(DBConst.COLUMN_FLAG, DBConst.FLAG_DEFAULT);
			cv.put(DBConst.COLUMN_PRIORITY, prio);
		    cv.put(DBConst.COLUMN_ISPACK, DBConst.NO_PACK);
			db.insert(tableName, null, cv);
	}
	
	/**
	 * _id is rewritten to its own value along with the flag, so in effect only the flag changes;
	 * if no row matches, nothing is written.
	 */
	public void changeRowFlagToDel(int bId){
		ContentValues cv = new ContentValues();
		cv.put(DBConst.COLUMN_LOCAL_ID, bId);
		cv.put(DBConst.COLUMN_FLAG, DBConst.FLAG_NOT_DOWNLOAD);
		String whereClause = DBConst.COLUMN_LOCAL_ID + "=" + bId;
		update(cv, whereClause, null);
	}
	
	public int getUnpackRowCount()
	{
		// Counts rows whose is_pack equals NO_PACK; the filter becomes is_pack=0.
		String selection = DBConst.COLUMN_ISPACK + "=" + DBConst.NO_PACK;
        Cursor mCur = db.query(tableName, new String[] { DBConst.COLUMN_LOCAL_ID}, selection, null, null, null, null);
        int rcount = mCur.getCount();
        mCur.close();
        return rcount;
	}
}
