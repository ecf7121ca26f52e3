/*
 * Reads a single response code and returns it under RespCode; nothing else is consumed.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RespCodeParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) {
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(cpoll));
		return res;
	}

}
