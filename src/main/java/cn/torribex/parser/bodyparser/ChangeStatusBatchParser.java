/*
 * Reads a count, then that many entries of id, status byte and status text, storing each under
 * keys suffixed with its index.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

//0x14
public class ChangeStatusBatchParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		
		int len = readInt16(conn);
		res.put("Count", len);
		// A zero count stores only Count; entry 2 lands in FavoritesNumber_2, UserStatus_2 and
		// UserStatusText_2.
		for(int i=0; i<len; i++){
			int jidlen = readInt16(conn);
			String jid = readString(conn, jidlen);
			res.put("FavoritesNumber_" + i, jid);
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			int statustextlen = readInt16(conn);
			String statustext = readString(conn, statustextlen);
			res.put("UserStatusText_" + i, statustext);
		}
		
		return res;
	}

}
