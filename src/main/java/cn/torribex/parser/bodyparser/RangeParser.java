/*
 * Reads a chunk descriptor (total, position and length), then fills a buffer of exactly that
 * length with raw bytes stored under Binary.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RangeParser extends BiBodyParser {
	 
	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		res.put("Total", readInt32(conn));
		res.put("POS", readInt32(conn));
		int len = readInt16(conn);
		res.put("Len", len);
		byte[] buf = new byte[len];
		readBinaryResp(conn, buf);
		res.put("Binary", buf);
		return res;
	}
	
}
