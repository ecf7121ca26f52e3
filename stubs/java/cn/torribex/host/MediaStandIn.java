/*
 * Host stand-in for the device's media store (the `media` authority), for running the app under
 * Robolectric, which has none. It keeps the pictures that the gallery shows as rows of _id and
 * _data (the file's path) in an in-memory SQLite database: a picture is added by insert or by the
 * media scanner's scan_file call (a file scanned again takes a new row), which answers the
 * picture's content Uri, and a query of
 * .../images/media/# gives its row, as the album's pick result is read; the camera writes a photo
 * through the content Uri that the system gives it for the app's file.
 */
package cn.torribex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public class MediaStandIn extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaStandIn register() {
		return Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE)");
		return true;
	}

	/** The media scanner's call: the scanned file joins the gallery, and its Uri is answered. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String id = uri.getLastPathSegment();
		if (id.matches("\\d+")) {
			selection = "_id=?";
			args = new String[] { id };
		}
		return db.query("images", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
