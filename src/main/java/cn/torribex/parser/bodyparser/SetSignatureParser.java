/*
 * Reads a signature change: a user id whose length comes from readInt8, then the signature text
 * whose length comes from readInt16.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SetSignatureParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
    	int fromLen = readInt8(conn);
    	String from = readString(conn, fromLen);
		res.put("UserWeiboId", from);
		int signLen = readInt16(conn);
    	String sign = readString(conn, signLen);
		res.put("UserSignature", sign);
		return res;
	}

}
