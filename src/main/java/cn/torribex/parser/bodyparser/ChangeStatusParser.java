/*
 * Reads one presence change, an id, a status byte and status text, in that wire order into fixed
 * keys; each is laid out as one entry of the batch form.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

// 0x33
public class ChangeStatusParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int jidlen = readInt16(conn);
		String jid = readString(conn,jidlen);
		res.put("FavoritesNumber", jid);
		
		res.put("UserStatus", readInt8(conn));
		int statusTextLen = readInt16(conn);
		String statusText = readString(conn,statusTextLen);
		res.put("UserStatusText", statusText);
		
		
		return res;
	}

}
