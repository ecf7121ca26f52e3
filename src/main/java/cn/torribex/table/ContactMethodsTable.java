/*
 * Copies one person's contact methods from the platform's Contacts provider into a local table
 * that uses the same column names. loadTable creates the table and must run first.
 * insertByPersonId then reads the provider rows through getByPersonId and inserts each one
 * locally, so local _id values equal the provider's ids.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Contacts;

import java.util.ArrayList;

public class ContactMethodsTable extends AbstractTable{
	/**
	 * Static projection for callers; getByPersonId declares its own local projection, which hides
	 * this one inside that method.
	 */
	public static String[] projection = new String[]{Contacts.ContactMethods._ID,DBConst.COLUMN_LAST_UPDATE_TIME,
		DBConst.COLUMN_ISPACK
		,DBConst.COLUMN_PRIORITY
		,DBConst.COLUMN_FLAG};

	protected ContactMethodsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		db = sdb;
		tableName = tbName;
		String sql = "CREATE TABLE IF NOT EXISTS " + tableName
        + " ("
        + Contacts.ContactMethods._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + Contacts.ContactMethods.PERSON_ID + " INTEGER NOT NULL DEFAULT 0, "
        + Contacts.ContactMethods.KIND + " INTEGER NOT NULL, "
        + Contacts.ContactMethods.DATA + " TEXT, "
        + Contacts.ContactMethods.AUX_DATA + " TEXT, "
        + Contacts.ContactMethods.TYPE + " INTEGER NOT NULL, "
        + Contacts.ContactMethods.LABEL + " TEXT, "
        + Contacts.ContactMethods.ISPRIMARY + " INTEGER NOT NULL DEFAULT 0"
        + ");";
		db.execSQL(sql);
	}
	
	public ArrayList<ContentValues> getByPersonId(long personId)
	{
		ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
		String[] projection = new String[]{Contacts.ContactMethods._ID,
				Contacts.ContactMethods.KIND,Contacts.ContactMethods.DATA,
				Contacts.ContactMethods.AUX_DATA,Contacts.ContactMethods.TYPE,
				Contacts.ContactMethods.LABEL};
		// The id is a long, so concatenating it gives a plain numeric filter; for example, person
		// 42 gives PERSON_ID = 42.
		String where = Contacts.ContactMethods.PERSON_ID + " = " + Long.toString(personId);
		Cursor cur = mService.getContentResolver().query(Contacts.ContactMethods.CONTENT_URI, projection, 
				where, null, null);
		
		// An empty result skips the loop and returns an empty list; the cursor is closed in both
		// cases.
		if(cur.moveToFirst()){
			do {
				ContentValues cv = new ContentValues();
				cv.put(Contacts.ContactMethods._ID, getLong(cur,Contacts.ContactMethods._ID));
				// PERSON_ID is taken from the argument, not the cursor, because the projection
				// does not fetch that column.
				cv.put(Contacts.ContactMethods.PERSON_ID, personId);
				cv.put(Contacts.ContactMethods.KIND, getInt(cur,Contacts.ContactMethods.KIND));
				cv.put(Contacts.ContactMethods.DATA, getString(cur,Contacts.ContactMethods.DATA));
				cv.put(Contacts.ContactMethods.AUX_DATA, getString(cur,Contacts.ContactMethods.AUX_DATA));
				cv.put(Contacts.ContactMethods.TYPE, getString(cur,Contacts.ContactMethods.TYPE));
				cvs.add(cv);
			} while (cur.moveToNext());
		}
		cur.close();
		return cvs;
	}
	
	public void insertByPersonId(long personId)
	{
		// Combines the provider read with local inserts; db and tableName must already be set by
		// loadTable.
		ArrayList<ContentValues> cvs = getByPersonId(personId);
		for(ContentValues cv:cvs){
			this.insert(cv);
		}
	}
	
	public void insert(ContentValues cv){
		db.insert(tableName, null, cv);
	}
	/**
	 * Inserts one row per element in list order; an empty list writes nothing.
	 */
	public void insert(ArrayList<ContentValues> cvs){
		for(ContentValues cv:cvs){
			insert(cv);
		}
	}

}
