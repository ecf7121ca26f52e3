/*
 * Builds a body holding only the UserGlobalContactId string. The value is logged at debug level,
 * then written as a packInt32To8Bit prefix of twice its character count, followed by the
 * packString output.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SearchFavsByGIdBuilder extends BodyBuilder {

	private static final String TAG = "SearchFavsByGIdBuilder";

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String gid = par.getAsString("UserGlobalContactId");

		Log.d(TAG, "User gid: " + gid);

		arros.write(packInt32To8Bit(gid.length() * 2));
		arros.write(packString(gid));
		return arros.toByteArray();
	}

}
