/*
 * Reads a sync type, then a count of name/value string pairs, each stored with the name as the
 * key.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

// response: 0x100A
public class DoSyncRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues result = new ContentValues();
		result.put("SyncType", readInt8(conn));
		int count = readInt16(conn);
		for (int i = 0; i < count; i++) {
			int len = readInt8(conn);
			String name = readString(conn, len);
			len = readInt16(conn);
			String value = readString(conn, len);
			// A repeated name overwrites the earlier value; the count itself is not stored.
			result.put(name, value);
		}
		return result;
	}

}
