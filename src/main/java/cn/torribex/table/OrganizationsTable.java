/*
 * Copies one person's organization entries from the old android.provider.Contacts API into a local
 * table. getByPersonId reads the provider and turns each row into ContentValues keyed by the
 * provider's column constants. insertByPersonId then writes those rows straight into the local
 * table, so the keys must match its columns. loadTable must run first to set db and tableName and
 * create the table.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Contacts.Organizations;

import java.util.ArrayList;

public class OrganizationsTable extends AbstractTable {

	public static String[] projection = { "_id", "last_update_time", "is_pack",
			"priority", "flag" };

	protected OrganizationsTable(Context ct) {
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
				+ "company TEXT, "
				+ "title TEXT, "
				+ "isprimary INTEGER NOT NULL DEFAULT 0, "
				+ "type INTEGER NOT NULL, "
				+ "label TEXT, "
				+ "person INTEGER NOT NULL DEFAULT 0"
				+ ");"
				;
		
		db.execSQL(sql);
	}

	/**
	 * Returns one ContentValues per organization row of the person, and an empty list when there
	 * is none. Each entry keeps the provider's _ID and gets the person id added, because the
	 * projection does not read it back.
	 */
	public ArrayList<ContentValues> getByPersonId(long personId) {
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		// project
		String[] projection = {
				Organizations._ID,
				Organizations.COMPANY,
				Organizations.TITLE,
				Organizations.TYPE,
				Organizations.LABEL,
			};
		// where
		String where = Organizations.PERSON_ID + " = " + Long.toString(personId);
		Cursor cur = mService.getContentResolver().query(
				Organizations.CONTENT_URI,
				projection,
				where,
				null,
				null
		);
		
		// do
		if( cur.moveToFirst() ) {
			do {
				ContentValues cv = new ContentValues();
				cv.put(Organizations._ID, getLong(cur,Organizations._ID));
				cv.put(Organizations.PERSON_ID, personId);
				cv.put(Organizations.COMPANY, getString(cur,Organizations.COMPANY));
				cv.put(Organizations.TITLE, getString(cur,Organizations.TITLE));
				cv.put(Organizations.TYPE, getString(cur,Organizations.TYPE));
				cv.put(Organizations.LABEL, getString(cur,Organizations.LABEL));

				cvs.add(cv);
			} while( cur.moveToNext() );
		}
		// close 
		cur.close();
		
		return cvs;
	}

	/**
	 * Provider ids are inserted as _id, so a row that is already copied makes that single insert
	 * fail without stopping the others.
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
