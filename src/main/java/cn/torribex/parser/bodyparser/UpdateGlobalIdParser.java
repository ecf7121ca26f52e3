/*
 * Reads the id mapping for one message: address, local message id and assigned global id, then a
 * MID string, in that fixed stream order.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class UpdateGlobalIdParser extends BiBodyParser{

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int jidlen = readInt8(conn);
    	String jid = readString(conn, jidlen);
		res.put("SmsAddress", jid);
		res.put("SmsId", readInt64(conn));
		res.put("GlobalId", readInt64(conn));
		int midlen = readInt8(conn);
    	String mid = readString(conn, midlen);
    	res.put("MID", mid);
		return res;
	}

}
