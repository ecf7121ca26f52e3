/*
 * Reads no bytes and always returns RespCode 1, leaving the stream where it was.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class EmptyBodyParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues cv = new ContentValues();
		cv.put("RespCode", 1);
		return cv;
	}

}
