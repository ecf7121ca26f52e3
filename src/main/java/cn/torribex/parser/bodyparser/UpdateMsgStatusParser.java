/*
 * Reads a status update for one address: a progress value, then a count, then that many local
 * message ids stored as SmsId_0 through SmsId_(count-1).
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class UpdateMsgStatusParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int phoneLen = readInt8(conn);
		String phoneNumber = readString(conn, phoneLen);
		res.put("SmsAddress", phoneNumber);
		res.put("SmsProgress", readInt8(conn));
		int count = readInt16(conn);
		res.put("Count",  count);
		// A count of zero leaves only the address, progress and Count keys.
		for (int i = 0; i < count; ++i) {
			long lid = readInt32(conn);
			res.put("SmsId_"+i,  lid);
		}
		
		return res;
	}

}
