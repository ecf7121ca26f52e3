/*
 * Reads a poll-response body of one byte, stored under PCStatus; nothing else is read.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class BroadcastParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) {
		ContentValues res = new ContentValues();
		
		int status = readInt8(cpoll);
		res.put("PCStatus", status);
		
		return res;
	}

}
