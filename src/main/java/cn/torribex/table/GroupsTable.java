/*
 * Creates and fills a small table of named groups, each with an integer flag; loadTable must run
 * before insert.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class GroupsTable extends AbstractTable {

	protected GroupsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName=tbName;
		db=sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
				",groupname TEXT" +
				",flag INTEGER" +
				");");
	}
	
	public long insert(ContentValues cv) {
		return db.insert(tableName, null, cv);
	}
}
