/*
 * Decodes an incoming image message. Header fields and length-prefixed strings are read in order,
 * then readThumb pulls the thumbnail bytes, and everything goes under Sms* keys with SmsProtocol
 * set to 1.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReceiveImageParser extends BiBodyParser{
	private static final String TAG = "ReceiveImageParser";
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) 
	{
		ContentValues res = new ContentValues();
		
		long rawid = readInt32(conn);
		res.put("SmsRawId", rawid);
		
		int fromlen = readInt16(conn);
    	String from = readString(conn, fromlen);
    	res.put("SmsAddress", from);
    	
    	int typelen = readInt8(conn);
    	String type = readString(conn, typelen);
    	res.put("ContentType", type);
    	
    	long size = readInt32(conn);
		res.put("ContentSize", size);
		
		int urllen = readInt16(conn);
    	String url = readString(conn, urllen);
    	res.put("SmsBody", url);
    	
		long thumblen = readInt32(conn);
		byte[] thumb = readThumb(conn, thumblen);
		res.put("SmsSubject", thumb);
		
		long date = readInt32(conn);
		// The raw date is multiplied by 1000 in long arithmetic, so 42 is stored as 42000.
		res.put("SmsDate", date * 1000);
		
		Long gid = readInt64(conn);
		res.put("GlobalId",  gid);
    	
    	int midlen = readInt8(conn);
    	String mid = readString(conn, midlen);
    	res.put("MID", mid);
		
		res.put("SmsProtocol", 1);
		
		Log.d(TAG, "rawid "+rawid+" from "+from+" body "+url+" length "+size+" date "+date);
		
		return res;
	}

	/**
	 * Loops because read may return fewer bytes than asked for. Each request is capped at the
	 * smaller of the remaining count and the chunk size, which keeps the int cast in range. End of
	 * stream or an IOException stops the loop early and returns only the bytes gathered so far,
	 * and a length of zero or less gives an empty array.
	 */
	private byte[] readThumb(BufferedInputStream in, long len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[DEFAULT_BUFFER_SIZE];
		long remaining = len;
		try {
			while (remaining > 0) {
				int n = in.read(chunk, 0, (int)Math.min(remaining, chunk.length));
				if (n < 0) {
					break;
				}
				out.write(chunk, 0, n);
				remaining -= n;
			}
		} catch (IOException e) {
			Log.e(TAG, "read thumb failed", e);
		}
		return out.toByteArray();
	}

}
