/*
 * Stores a mapping from each local id, which is the primary key, to a global id, with lookups in
 * both directions. loadTable must be called first, because it sets db and tableName and creates
 * the table. addNewPair writes or overwrites the pair for a local id after asking isLocalIdExist,
 * and removePair deletes the pair. Both getters return -1 when no row matches.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LocalIdGlobalMap extends AbstractTable{
	private static final String TAG = "LocalIdGlobalMap";
	private String mProjection[] = {
		"_id",
		"global_id"
	};
	
	public LocalIdGlobalMap(Context ct) {
		super(ct);
	}
	
	public int getRowCount(){		
		Cursor mCursor = db.query(tableName, new String[]{"_id"}, null, null, null, null, null);
		int count = mCursor.getCount();
		mCursor.close();
		return count;
	}
	
	public void addNewPair(long lId, long gId){
		// if localId is not exist, insert a pair,
		// else update existed pair, with new globalId
		ContentValues cv = new ContentValues();
		cv.put("_id", lId);
		cv.put("global_id", gId);
		
		// This checks whether the local id already has a pair.
		if(isLocalIdExist(lId)){
			// The id is written straight into the where clause; being a long, it is always a plain
			// number.
			String whereClause = mProjection[0] + '=' + lId;
			db.update(tableName, cv, whereClause, null);
		}else{
			db.insert(tableName, null, cv);			
		}
		
	}
		
	/**
	 * True when a row with this local id exists. The count is taken only after moveToFirst
	 * succeeds, so an empty result gives false.
	 */
	public boolean isLocalIdExist(long lId){		
		String selection = mProjection[0] + '=' + lId;
		
		Cursor mCur = db.query(tableName, mProjection, selection, null, null, null, null);
		int count = 0;
		if(mCur.moveToFirst())
			count = mCur.getCount();
		
		mCur.close();
		return count>0;
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 or 1 because _id is the primary key.
	 */
	public int removePair(long lId){
		String whereClause = mProjection[0] + '=' + lId;
		return db.delete(tableName, whereClause, null);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY,"
				+ "global_id INTEGER,"
				+ "UNIQUE(_id)"
				+ ");");
	}
	
	public void printTable(){
        Log.d(TAG, TAG + " - printTable(): " + tableName);
		Cursor mCursor = db.query(tableName, null, null, null, null, null, null);
		if (mCursor.moveToFirst()) {
			// With a null projection, columns 0 and 1 are _id and global_id, in table order.
			for(int i = 0; i< mCursor.getCount(); i++){
				String str = "row " + i + " is: "
						+ mCursor.getString(0)
						+ " " + mCursor.getString(1);
				Log.d(TAG, str);
				mCursor.moveToNext();
			}
		}
		
		mCursor.close();
	}
	
	/**
	 * global_id is not unique, so when several local ids share one global id, the first row the
	 * query returns is used.
	 */
	public long getLocalId(long globalId){
		// returns -1 if this globalId has no mapped local id
		long retId;
		String selection = mProjection[1] + '=' + globalId;
		Cursor mCursor = db.query(tableName, mProjection, selection, null, null, null, null);
		if (mCursor.moveToFirst()) {
			retId = mCursor.getInt(mCursor.getColumnIndex(mProjection[0]));
			mCursor.close();
		} else {			
			mCursor.close();
			Log.w(TAG, tableName + " - getIntLocalId(): "
					+ "find local id failed, globalId is "
					+ globalId);	
			retId = -1;
		}
		
		return retId;
	}

	public long getGlobalId(long localId) {
		long retId;
		String selection = mProjection[0] + '=' + localId;
		Cursor mCur = db.query(tableName, mProjection, selection, null, null, null, null);
		if (mCur.moveToFirst()){
			retId = mCur.getInt(mCur.getColumnIndex(mProjection[1]));
			mCur.close();
		} else {
			mCur.close();
			Log.w(TAG, tableName + " - getGlobalId(): "
					+ "find global id failed! localId " + localId);
			retId = -1;
		}
		
		return retId;
	}
}
