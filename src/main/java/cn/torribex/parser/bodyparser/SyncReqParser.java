/*
 * Reads a packet size from the stream and pairs it with a priority fixed at 6, which is not read
 * from the stream.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SyncReqParser extends BiBodyParser 
{
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) 
	{
		ContentValues res = new ContentValues();
		res.put("packetSize", readInt16(cpoll));
		res.put("priority", 6);
		return res;
	}
}
