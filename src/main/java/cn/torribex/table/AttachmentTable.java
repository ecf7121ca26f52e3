/*
 * Wraps one attachment table: loadTable creates it with an autoincrement _id, transfer columns
 * (address, offsets, total, checksum, file name, message text) and flag, pack and priority fields,
 * and insert and update write through the handle set there.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class AttachmentTable extends AbstractTable{
	protected AttachmentTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase db, String tbName) {
		tableName = tbName;
		this.db = db;
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "address TEXT,protocol INTEGER,attachment_id INTEGER,offset_first INTEGER,offset_last INTEGER," 
				+ "total INTEGER,duration INTEGER,checksum TEXT,file_name TEXT,subject TEXT,body TEXT,flag INTEGER,"
				+ "is_pack INTEGER,priority INTEGER"
				+ ");");
	}

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert.
	 */
	public long insert(ContentValues pkt){
		return db.insert(tableName, null, pkt);
	}
	public int update(ContentValues cv,String selection, String[] selectionArgs){
		return db.update(tableName, cv, selection, selectionArgs);
	}

}
