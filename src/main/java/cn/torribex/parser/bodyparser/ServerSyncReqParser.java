/*
 * Reads the sync type the server requests, stores it under SyncType and consumes nothing further.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ServerSyncReqParser extends BiBodyParser 
{
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) 
	{
		ContentValues res = new ContentValues();
		res.put("SyncType", readInt8(cpoll));
		return res;
	}
}
