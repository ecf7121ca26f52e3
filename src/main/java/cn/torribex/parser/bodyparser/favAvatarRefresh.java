/*
 * Reads an avatar refresh for one favorite: number, avatar id and nickname. The avatar id's length
 * comes from readInt16, while the other two use readInt8.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class favAvatarRefresh extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int jidlen = readInt8(conn);
    	String jid = readString(conn, jidlen);
		res.put("FavoritesNumber", jid);
		int urllen = readInt16(conn);
    	String url = readString(conn, urllen);
    	res.put("UserAvatarId", url);
    	int nicklen = readInt8(conn);
    	String nick = readString(conn, nicklen);
		res.put("UserNick", nick);
		return res;
	}

}
