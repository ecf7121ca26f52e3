/*
 * Copies one person's phone entries from the old android.provider.Contacts API into a local table
 * that holds person, type, number, number_key, label and isprimary. getByPersonId builds
 * ContentValues from the provider rows, and insertByPersonId or insert(list) writes them to the
 * local table. loadTable must be called first so that db and tableName are set.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Contacts.Phones;

import java.util.ArrayList;

public class PhonesTable extends AbstractTable {

	public static String[] projection = { "_id", "last_update_time", "is_pack",
			"priority", "flag" };

	protected PhonesTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		db = sdb;

		tableName = tbName;
		String sql = 
			"CREATE TABLE IF NOT EXISTS "
				+ tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "person INTEGER NOT NULL DEFAULT 0, "
				+ "type INTEGER NOT NULL, "
				+ "number TEXT, "
				+ "number_key TEXT, "
				+ "label TEXT, "
				+ "isprimary INTEGER NOT NULL DEFAULT 0"
				+ ");"
				;
		
		db.execSQL(sql);
	}

	/**
	 * Gives an empty list when the person has no phones. TYPE is read as an int, and the person id
	 * comes from the argument, not from the cursor.
	 */
	public ArrayList<ContentValues> getByPersonId(long personId) {
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		// project
		String[] projection = {
				Phones._ID,
				Phones.TYPE,
				Phones.NUMBER,
				Phones.NUMBER_KEY,
				Phones.LABEL,
			};
		// where
		String where = Phones.PERSON_ID + " = " + Long.toString(personId);
		Cursor cur = mService.getContentResolver().query(Phones.CONTENT_URI,
				projection, where, null, null);
		// do
		if( cur.moveToFirst() ) {
			do {
				ContentValues cv = new ContentValues();
				
				cv.put(Phones._ID, getLong(cur,Phones._ID));
				cv.put(Phones.PERSON_ID, personId);
				cv.put(Phones.TYPE, getInt(cur,Phones.TYPE));
				cv.put(Phones.NUMBER, getString(cur,Phones.NUMBER));
				cv.put(Phones.NUMBER_KEY, getString(cur,Phones.NUMBER_KEY));
				cv.put(Phones.LABEL, getString(cur,Phones.LABEL));
				
				cvs.add(cv);
			} while( cur.moveToNext() );
		}
		// close 
		cur.close();
		
		return cvs;
	}
	
	/**
	 * Each phone keeps its provider _ID as the local _id.
	 */
	public void insertByPersonId(long personId) {
		// get
		ArrayList<ContentValues> cvs = getByPersonId(personId);
		// for each
		for (ContentValues cv : cvs) {
			// insert
			insert(cv);
		}
	}
	
	public void insert(ContentValues cv) {
		db.insert(tableName, null, cv);
	}
	
	public void insert(ArrayList<ContentValues> cvs) {
		for (ContentValues cv : cvs) {
			insert(cv);
		}
	}

}
