/*
 * Decodes a favorites lookup result. The response code always comes first, and profile fields
 * follow only when it equals Xms.HRC_OK.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import cn.torribex.builder.Xms;

import java.io.BufferedInputStream;

public class SearchFavsByIdParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int code = readInt8(conn);
		res.put("RespCode", code);
		// On any other code, reading stops right after the code and the result holds RespCode
		// alone, so callers must check it before using the user keys.
		if ( code == Xms.HRC_OK ) {
			int nicklen = readInt16(conn);
	    	String nick = readString(conn, nicklen);
			res.put("UserNick", nick);
			int signlen = readInt16(conn);
	    	String sign = readString(conn, signlen);
			res.put("UserSignature", sign);
			int citylen = readInt16(conn);
	    	String city = readString(conn, citylen);
			res.put("UserCity", city);
			// Gender has no length prefix and sits between city and note.
			int gender = readInt8(conn);
			res.put("UserGender", gender);
			int notelen = readInt16(conn);
	    	String note = readString(conn, notelen);
			res.put("UserNote", note);
			int avatarlen = readInt16(conn);
	    	String avatarurl = readString(conn, avatarlen);
			res.put("UserAvatarId", avatarurl);
			long favoritesId = readInt32(conn);
			res.put("FavoritesId", favoritesId);
		}
		return res;
	}
}
