/*
 * Reads an update notice: response code, download URL, a checksum of sender-given length, then
 * version parts and content size.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class CheckUpdateParser extends BiBodyParser {
	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(conn));
		
		int urllen = readInt16(conn);
		String url = readString(conn,urllen);
		res.put("URL",url);
		// Unlike the bind response's fixed 16-byte MD5, this checksum has a one-byte length
		// prefix, so zero gives an empty array.
		int checksumlen = readInt8(conn);
		byte[] array = new byte[checksumlen];
		readBinaryResp(conn,array);
		res.put("MD5",array);
		res.put("VersMajor", readInt8(conn));
		res.put("VersMinor", readInt8(conn));
		res.put("VersBuild", readInt16(conn));
		res.put("ContentSize", readInt32(conn));
		return res;
	}

}
