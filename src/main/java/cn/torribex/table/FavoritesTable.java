/*
 * Stores favorite accounts in a table keyed by the COLUMN_WEIBO_ID text column, with profile,
 * status, avatar, relation and verification columns named in DBConst. loadTable creates the table
 * and sets the handle, and insert and update then act on it.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class FavoritesTable extends AbstractTable{

	protected FavoritesTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase db, String tbName) {
		tableName = tbName;
		this.db = db;
		// _id is a plain INTEGER here, not the key, so two rows may share an _id; a second insert
		// with an existing COLUMN_WEIBO_ID fails, and insert then returns -1.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER,"
				+ DBConst.COLUMN_NAME + " TEXT,"
				+ DBConst.COLUMN_PINYIN + " TEXT,"
				+ DBConst.COLUMN_WEIBO_ID + " TEXT PRIMARY KEY,"
				+ DBConst.COLUMN_NICK + " TEXT,"
				+ DBConst.COLUMN_ACCOUNTID + " INTEGER,"
				+ DBConst.COLUMN_NUMBER + " TEXT,"
				+ DBConst.COLUMN_SIGNATURE + " TEXT,"
				+ DBConst.COLUMN_STATUS + " INTEGER,"
				+ DBConst.COLUMN_STATUS_TEXT + " TEXT,"
				+ DBConst.COLUMN_GENDER + " INTEGER,"
				+ DBConst.COLUMN_ADDRESS + " TEXT,"
				+ DBConst.COLUMN_INTRO + " TEXT,"
				+ DBConst.COLUMN_AVATAR_URL + " TEXT,"
				+ DBConst.COLUMN_AVATAR_FILE + " TEXT,"
				+ DBConst.COLUMN_RELATION + " INTEGER,"
				+ DBConst.COLUMN_VERIFIED + " INTEGER,"
				+ DBConst.COLUMN_VERIFIED_TYPE + " INTEGER,"
				+ DBConst.COLUMN_VERIFIED_REASON + " TEXT,"
				+ DBConst.COLUMN_FLAG + " INTEGER"
				+ ");");
		
	}	public long insert(ContentValues cv){
		return db.insert(tableName, null, cv);
	}
	/**
	 * Returns the number of rows changed, or 0 when the selection matches none.
	 */
	public int update(ContentValues cv,String selection, String[] selectionArgs){
		return db.update(tableName, cv, selection, selectionArgs);
	}
}
