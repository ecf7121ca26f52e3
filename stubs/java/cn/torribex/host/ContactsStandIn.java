/*
 * Host stand-in for the device's contacts provider (the `com.android.contacts` authority), for
 * running the app under Robolectric, which has none. It keeps the RawContacts and Data rows in an
 * in-memory SQLite database and serves the URIs that the app uses: raw_contacts, raw_contacts/#,
 * data and data/# (the getType of a data row is its mimetype). As on a device, a raw contact
 * deleted without caller_is_syncadapter is only marked deleted=1, and every call or batch that
 * changes rows notifies observers once.
 */
package cn.torribex.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.robolectric.Robolectric;

public class ContactsStandIn extends ContentProvider {
	private static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_ID);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
	}

	private SQLiteDatabase db;
	private boolean batching;
	private boolean changedInBatch;

	/** Registers the provider for the contacts authority, as the host's part. */
	public static ContactsStandIn register() {
		return Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
				+ " account_type TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
				+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
				+ " starred INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
				+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		db.execSQL(data.append(", data15 BLOB)").toString());
		// A raw contact removed for good takes its data rows with it.
		db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts"
				+ " BEGIN DELETE FROM data WHERE raw_contact_id=OLD._id; END");
		// Raw contacts are read with the contact_id and display_name columns of the device's view.
		db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, r._id AS contact_id, (SELECT d.data1 FROM data d"
				+ " WHERE d.raw_contact_id=r._id AND d.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'"
				+ " ORDER BY d._id LIMIT 1) AS display_name FROM raw_contacts r");
		return true;
	}

	private static int match(Uri uri) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown contacts URI " + uri);
		}
		return match;
	}

	private static String where(int match, String selection) {
		return match == RAW_ID || match == DATA_ID ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
	}

	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match != RAW_ID && match != DATA_ID) {
			return selectionArgs;
		}
		String[] id = { uri.getLastPathSegment() };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	private static String table(int match) {
		return match == RAW || match == RAW_ID ? "raw_contacts" : "data";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		String table = match == RAW || match == RAW_ID ? "view_raw_contacts" : "data";
		return db.query(table, projection, where(match, selection), args(uri, match, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case RAW:
			return RawContacts.CONTENT_TYPE;
		case RAW_ID:
			return RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		default:
			Cursor cur = db.rawQuery("SELECT mimetype FROM data WHERE _id=?", new String[] { uri.getLastPathSegment() });
			try {
				return cur.moveToFirst() ? cur.getString(0) : null;
			} finally {
				cur.close();
			}
		}
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match != RAW && match != DATA) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insertOrThrow(table(match), RawContacts.ACCOUNT_NAME, values);
		changed();
		return ContentUris.withAppendedId(match == RAW ? RawContacts.CONTENT_URI : Data.CONTENT_URI, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db.update(table(match), values, where(match, selection), args(uri, match, selectionArgs));
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		String where = where(match, selection);
		String[] args = args(uri, match, selectionArgs);
		int count;
		if (match == DATA || match == DATA_ID
				|| uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
			count = db.delete(table(match), where, args);
		} else {
			// An app's delete leaves the raw contact for its sync adapter, marked deleted.
			ContentValues cv = new ContentValues();
			cv.put(RawContacts.DELETED, 1);
			cv.put(RawContacts.DIRTY, 1);
			count = db.update("raw_contacts", cv, where, args);
		}
		if (count > 0) {
			changed();
		}
		return count;
	}

	/** Applies the operations in one transaction and notifies once at its end, as a device does. */
	@Override
	public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		boolean done = false;
		batching = true;
		changedInBatch = false;
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			done = true;
			return results;
		} finally {
			db.endTransaction();
			batching = false;
			if (done && changedInBatch) {
				changed();
			}
		}
	}

	/**
	 * Any change to the contacts is a change of a raw contact, so observers of RawContacts.CONTENT_URI
	 * (or of the authority with descendants) hear it, once per call.
	 */
	private void changed() {
		if (batching) {
			changedInBatch = true;
		} else {
			getContext().getContentResolver().notifyChange(RawContacts.CONTENT_URI, null);
		}
	}

	/**
	 * Puts a contact on the phone as the Contacts app saves one: a raw contact of no account with a
	 * name row and a mobile number row, in one batch. Returns the raw contact's id.
	 */
	public long addContact(String name, String phone) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_NAME, null).withValue(RawContacts.ACCOUNT_TYPE, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		try {
			return ContentUris.parseId(getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
