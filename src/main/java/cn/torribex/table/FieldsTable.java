/*
 * Keeps a local copy of contact data rows in a table whose columns follow the contacts data
 * layout: mimetype, raw_contact_id, primary flags, data1 to data15 and four sync columns.
 * loadTable must run first, because it sets db and tableName for every other method and creates
 * the table if it is absent. copyRow copies one row from a source cursor. insertFields drives
 * copyRow across the run of rows that belong to one raw contact, so a cursor grouped by
 * raw_contact_id can be consumed one contact at a time. deleteFieldsFromContactsId removes a
 * contact's rows again.
 */
package cn.torribex.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.torribex.contacts.ContactNew;

public class FieldsTable extends AbstractTable {

	public static final String TAG = "FieldsTable";

	protected FieldsTable(Context ct) {
		super(ct);
	}

	@Override
	public void loadTable(SQLiteDatabase sdb, String tbName) {
		db = sdb;
		tableName = tbName;
		// IF NOT EXISTS lets loadTable run on every open; an existing table keeps the columns it
		// already has even if this statement changes.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +
				" (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"package_id INTEGER REFERENCES package(_id)," +
				"mimetype TEXT," +
				"raw_contact_id INTEGER NOT NULL," +
				"is_primary INTEGER NOT NULL DEFAULT 0," +
				"is_super_primary INTEGER NOT NULL DEFAULT 0," +
				"data_version INTEGER NOT NULL DEFAULT 0," +
				"data1 TEXT," +
				"data2 TEXT," +
				"data3 TEXT," +
				"data4 TEXT," +
				"data5 TEXT," +
				"data6 TEXT," +
				"data7 TEXT," +
				"data8 TEXT," +
				"data9 TEXT," +
				"data10 TEXT," +
				"data11 TEXT," +
				"data12 TEXT," +
				"data13 TEXT," +
				"data14 TEXT," +
				"data15 TEXT," +
				"data_sync1 TEXT, " +
				"data_sync2 TEXT, " +
				"data_sync3 TEXT, " +
				"data_sync4 TEXT " +
				");");
	}

	@Override
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		return db.query(tableName, projection, selection, selectionArgs, null,
				null, orderBy);
	}

	/**
	 * Inserts the cursor's current row and returns the new row id, or -1 when reading or inserting
	 * fails.
	 */
	public long copyRow(Cursor cur) {
		try {
			ContentValues cv = new ContentValues();
			String mimeType2 = cur.getString(cur.getColumnIndex("mimetype"));
			// The mimetype that gets stored is the one from ContactNew.getMIMETypeString, not the
			// cursor's own column. A mismatch between the two is only logged.
			String mimeType = ContactNew.getMIMETypeString(cur, mService);
			if(!mimeType.equals(mimeType2)){
				Log.d(TAG, "mime type : " + mimeType + " mime type2: " + mimeType2);
			}
			// The source _id is kept, so copying a row whose _id is already in the table makes
			// db.insert fail and return -1.
			cv.put("_id", cur.getInt(cur.getColumnIndex("_id")));
			cv.put("raw_contact_id", cur.getInt(cur.getColumnIndex("raw_contact_id")));
			cv.put("mimetype", mimeType);
			// How many data columns are copied depends on the mimetype. Phone, email, note, event
			// and relation copy data1 to data3, organization copies data1 to data10, and every
			// other type copies data1 to data14. data15 and the sync columns are never copied.
			if(mimeType.equals("vnd.android.cursor.item/phone_v2") ||
				mimeType.equals("vnd.android.cursor.item/email_v2") ||
				mimeType.equals("vnd.android.cursor.item/note") ||
				mimeType.equals("vnd.android.cursor.item/contact_event") ||
				mimeType.equals("vnd.android.cursor.item/relation")
			){
				cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
				cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
				cv.put("data3", cur.getString(cur.getColumnIndex("data3")));
			}else if(mimeType.equals("vnd.android.cursor.item/organization")){
				cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
				cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
				cv.put("data3", cur.getString(cur.getColumnIndex("data3")));
				cv.put("data4", cur.getString(cur.getColumnIndex("data4")));
				cv.put("data5", cur.getString(cur.getColumnIndex("data5")));
				cv.put("data6", cur.getString(cur.getColumnIndex("data6")));
				cv.put("data7", cur.getString(cur.getColumnIndex("data7")));
				cv.put("data8", cur.getString(cur.getColumnIndex("data8")));
				cv.put("data9", cur.getString(cur.getColumnIndex("data9")));
				cv.put("data10", cur.getString(cur.getColumnIndex("data10")));
			}else{
				cv.put("data1", cur.getString(cur.getColumnIndex("data1")));
				cv.put("data2", cur.getString(cur.getColumnIndex("data2")));
				cv.put("data3", cur.getString(cur.getColumnIndex("data3")));
				cv.put("data4", cur.getString(cur.getColumnIndex("data4")));
				cv.put("data5", cur.getString(cur.getColumnIndex("data5")));
				cv.put("data6", cur.getString(cur.getColumnIndex("data6")));
				cv.put("data7", cur.getString(cur.getColumnIndex("data7")));
				cv.put("data8", cur.getString(cur.getColumnIndex("data8")));
				cv.put("data9", cur.getString(cur.getColumnIndex("data9")));
				cv.put("data10", cur.getString(cur.getColumnIndex("data10")));
				cv.put("data11", cur.getString(cur.getColumnIndex("data11")));
				cv.put("data12", cur.getString(cur.getColumnIndex("data12")));
				cv.put("data13", cur.getString(cur.getColumnIndex("data13")));
				cv.put("data14", cur.getString(cur.getColumnIndex("data14")));
			}

			return db.insert(tableName, null, cv);
		} catch (Throwable t) {
			Log.e(TAG, "copyRows() ", t);
		}

		return -1;
	}

	/**
	 * Removes every field row of one raw contact and returns how many rows were deleted; the
	 * result is 0 when none match.
	 */
	public int deleteFieldsFromContactsId(long cid) {
		return db.delete(tableName, "raw_contact_id=?", new String[] { Long
				.toString(cid) });
	}

	/**
	 * The cursor must be sorted or grouped by raw_contact_id and sit on the first row of contact
	 * lid. For raw ids 5,5,7, insertFields(5) copies two rows and leaves the cursor on the row
	 * with id 7, ready for the next contact's call.
	 */
	public void insertFields(long lid, Cursor fldCur){
		try {
			if(!fldCur.isAfterLast()) {
				long cid = fldCur.getLong(fldCur.getColumnIndex("raw_contact_id"));
				// If the current row belongs to another contact, nothing is copied and the cursor
				// does not move. The loop also ends when moveToNext reaches the end.
				while (cid == lid) {
					copyRow(fldCur);
					if(fldCur.moveToNext() == false)
						break;
					cid = fldCur.getLong(fldCur.getColumnIndex("raw_contact_id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long insert(ContentValues cv) {
		return db.insert(tableName, null, cv);
	}
}
