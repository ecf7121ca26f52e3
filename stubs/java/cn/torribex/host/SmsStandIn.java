/*
 * Host stand-in for the device's SMS store (the `sms` authority, content://sms), for running the
 * app under Robolectric, which has none. It keeps the messages in an in-memory SQLite table with
 * the columns that the app reads and writes (_id, address, date in ms, read, type, body) and
 * serves content://sms and content://sms/#. Every call that changes rows notifies observers of
 * content://sms, as a device does.
 */
package cn.torribex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class SmsStandIn extends ContentProvider {
	public static final String AUTHORITY = "sms";
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
	private static final int ALL = 1, ONE = 2;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(AUTHORITY, null, ALL);
		URIS.addURI(AUTHORITY, "#", ONE);
	}

	private SQLiteDatabase db;

	/** Registers the provider for the sms authority, as the host's part. */
	public static SmsStandIn register() {
		return Robolectric.buildContentProvider(SmsStandIn.class).create(AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER,"
				+ " read INTEGER NOT NULL DEFAULT 0, type INTEGER, body TEXT)");
		return true;
	}

	private static int match(Uri uri) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown sms URI " + uri);
		}
		return match;
	}

	private static String where(int match, String selection) {
		return match == ONE ? DatabaseUtils.concatenateWhere("_id=?", selection) : selection;
	}

	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match != ONE) {
			return selectionArgs;
		}
		String[] id = { uri.getLastPathSegment() };
		return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		return db.query("sms", projection, where(match, selection), args(uri, match, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return match(uri) == ONE ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != ALL) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insertOrThrow("sms", null, values);
		changed();
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db.update("sms", values, where(match, selection), args(uri, match, selectionArgs));
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = db.delete("sms", where(match, selection), args(uri, match, selectionArgs));
		if (count > 0) {
			changed();
		}
		return count;
	}

	private void changed() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}

	/**
	 * Puts a message into the store as the phone's messaging app does: type 1 received (unread),
	 * 2 sent (read), dated now. Returns its id.
	 */
	public long addSms(String address, String body, int type) {
		ContentValues cv = new ContentValues();
		cv.put("address", address);
		cv.put("body", body);
		cv.put("type", type);
		cv.put("read", type == 1 ? 0 : 1);
		cv.put("date", System.currentTimeMillis());
		return ContentUris.parseId(getContext().getContentResolver().insert(CONTENT_URI, cv));
	}
}
