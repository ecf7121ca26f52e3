/*
 * Reads a count, then for each recent buddy an id, jid, nick, avatar and signature under
 * index-suffixed keys.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

// response
// 4194
public class GetRecentBuddiesParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();

		int buddyCount = readInt16(conn);
		res.put("FavoritesCount", buddyCount);
		for (int i = 0; i < buddyCount; i++) {
			// ID
			long id = readInt32(conn);
			res.put("FavoritesId_" + i, id);
			// jid
			int jidlen = readInt8(conn);
			String jid = readString(conn, jidlen);
			res.put("UserGlobalContactId_" + i, jid);
			// nick
			int nicklen = readInt8(conn);
			String nick = readString(conn, nicklen);
			res.put("UserNick_" + i, nick);
			// avatar
			int avatarurllen = readInt8(conn);
			String avatarurl = readString(conn, avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			// signature
			int signlen = readInt16(conn);
			String sign = readString(conn, signlen);
			res.put("UserSignature_" + i, sign);
		}

		return res;
	}

}
