/*
 * Base for the SQLite table wrappers: a subclass's loadTable creates its table if absent and
 * stores the database handle and table name, and the shared query, delete and column-read helpers
 * then act on that table. loadTable must run before any other method, since db and tableName stay
 * null until then.
 */
package cn.torribex.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.torribex.service.TorribexService;

public abstract class AbstractTable {
	protected SQLiteDatabase db;
	protected String tableName;
	protected TorribexService mService;
	protected AbstractTable(Context ct){
		// The context must be a TorribexService, or this cast throws ClassCastException; subclasses
		// use it for the content resolver.
		mService = (TorribexService)ct;
	}
	public SQLiteDatabase getAdapter(){
		return db;
	}
	public abstract void loadTable(SQLiteDatabase sdb,String tbName);
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}
	/**
	 * The limit is passed as text, the form SQLiteDatabase.query takes for its LIMIT clause; for
	 * example, 20 becomes "20".
	 */
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy, int limit) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy,String.valueOf(limit));
	}
	public int delete(String whereClause, String[] whereArgs){
		return db.delete(tableName, whereClause, whereArgs);
	}
	/**
	 * Looks the column up by name in the cursor and reads it at the current row, so the column
	 * must be in the cursor's projection; getColumnIndex gives -1 otherwise.
	 */
	public String getString(Cursor cur,String columnName){
		return cur.getString(cur.getColumnIndex(columnName));
	}
	public long getLong(Cursor cur,String columnName){
		return cur.getLong(cur.getColumnIndex(columnName));
	}
	public int getInt(Cursor cur,String columnName){
		return cur.getInt(cur.getColumnIndex(columnName));
	}
}
