/*
 * Decodes a pushed list of favorites entries into one ContentValues. It stores the entry count,
 * then each entry's fields under keys that end in the entry's index.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class NewPushFavoritesParser extends BiBodyParser{

	@Override
	public ContentValues parseBody(BufferedInputStream conn) 
	{
		ContentValues res = new ContentValues();
		int buddyCount = readInt16(conn);
		res.put("FavoritesCount", buddyCount);
		
		// Fields are read strictly in stream order, because each length prefix tells the next read
		// how far to go. With a count of 2 the keys are FavoritesId_0 and FavoritesId_1, and the
		// same pattern holds for the other fields.
		for ( int i = 0; i < buddyCount; i++ ) {
			long favoritesId = readInt32(conn);
			res.put("FavoritesId_"+i, favoritesId);
			
			int jidlen = readInt8(conn);
	    	String jid = readString(conn, jidlen);
			res.put("UserGlobalContactId_"+i, jid);
			
			int nicklen = readInt8(conn);
	    	String nick = readString(conn, nicklen);
			res.put("UserNick_"+i, nick);
			
			int avatarurllen = readInt8(conn);
	    	String avatarurl = readString(conn, avatarurllen);
			res.put("UserAvatarId_"+i, avatarurl);
			
			int signlen = readInt16(conn);
	    	String sign = readString(conn, signlen);
			res.put("UserSignature_"+i, sign);
		}
		
		return res;
	}
	
}
