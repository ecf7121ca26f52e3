/*
 * Keeps buddy-to-group pairings in a two-column table that loadTable creates; insert adds a row
 * through the handle set there.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BuddyGroupRelationTable extends AbstractTable{

	protected BuddyGroupRelationTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase db, String tbName) {
		tableName = tbName;
		this.db = db;
		// Because of the UNIQUE pair constraint, inserting the same buddy and group twice fails,
		// and insert then returns -1 instead of adding a duplicate.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + DBConst.COLUMN_BUDDY_ID + " INTEGER, " 
				+ DBConst.COLUMN_GROUP_ID + " INTEGER, UNIQUE(" + DBConst.COLUMN_BUDDY_ID + "," + DBConst.COLUMN_GROUP_ID+ ")"
				+ ");");
		
	}
	public long insert(ContentValues cv){
		return db.insert(tableName, null, cv);
	}
}
