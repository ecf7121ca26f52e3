package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row per conversation: the peer's number (a weibo id) and the id of its last message in sms.
 */
public class ThreadsTable extends AbstractTable {

	protected ThreadsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		tableName = tbName;
		db = sdb;
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ DBConst.COLUMN_NUMBER + " TEXT,"
				+ "last_sms_id INTEGER,"
				+ DBConst.COLUMN_FLAG + " INTEGER DEFAULT 0"
				+ ");");
	}

	public long insert(ContentValues cv) {
		return db.insert(tableName, null, cv);
	}

	public int update(ContentValues cv, String selection, String[] selectionArgs) {
		return db.update(tableName, cv, selection, selectionArgs);
	}
}
