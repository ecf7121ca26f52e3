/*
 * Reads the removed buddy's id string and two one-byte relation flags, then stores the relation
 * combined by Unpack.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;
import android.util.Log;

import cn.torribex.parser.Unpack;

import java.io.BufferedInputStream;

public class BuddyRemovedParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		
		int jidlen = readInt8(conn);
		String jid = readString(conn,jidlen);
		res.put("GlobalId", jid);
		int followby = readInt8(conn);
		int following = readInt8(conn);
		Log.d("BuddyRemovedParser", "followby " + followby + " following " + following);
		// Only a flag of exactly 1 counts as set; following goes first, the reverse of read order.
		res.put("UserRelation", Unpack.getRelation(following==1, followby==1));
		
		return res;
	}

}
