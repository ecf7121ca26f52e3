/*
 * Reads a count and that many ids into ItemCount and GlobalId0, GlobalId1 and so on, with no
 * separator before the index.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class IdListParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		
		int count = readInt16(conn);
		res.put("ItemCount", count);
		for (int i=0;i<count;i++){
			long gId = readInt32(conn);
			res.put("GlobalId"+i, gId);
		}

		return res;
	}
}
