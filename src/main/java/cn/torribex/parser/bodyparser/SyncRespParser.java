/*
 * Reads a response code and a count, then that many global and local id pairs, stored as
 * GlobalId0, LocalId0, GlobalId1 and so on.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class SyncRespParser extends BiBodyParser 
{
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) 
	{
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(cpoll));
		
		int idPairCount = readInt16(cpoll);
		res.put("IdPairCount",  idPairCount);

		for (int i = 0; i < idPairCount; ++i) 
		{
			long gId = readInt32(cpoll);
			long lId = readInt32(cpoll);
			// These keys have no underscore before the index, unlike the other list parsers here.
			res.put("GlobalId"+i,  gId);
			res.put("LocalId"+i,  lId);
		}
		
		return res;
	}
}
