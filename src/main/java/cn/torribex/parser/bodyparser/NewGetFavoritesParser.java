/*
 * Reads a count, then per favorite an account id, contact id, nick, number, signature, avatar,
 * short id, status and status text, each under its key with suffix _i.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

//0x1060
public class NewGetFavoritesParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		
		int count = readInt16(conn);
		res.put("FavoritesCount",count);
		// Each entry's strings are length-prefixed, so the loop must read them in exactly this
		// order to stay aligned; a zero count leaves only FavoritesCount.
		for ( int i=0 ;i<count; i++){
			//帐号ID
			long accountid = readInt32(conn);
			res.put("FavoritesId_" + i, accountid);
			long contactid = readInt32(conn);
			res.put("UserGlobalContactId_" + i, contactid);
			
			int nicklen = readInt16(conn);
			String nick = readString(conn,nicklen );
			res.put("UserNick_" + i, nick);
			int jidlen = readInt16(conn);
			String jid = readString(conn,jidlen);
			res.put("FavoritesNumber_" + i, jid);
			int signlen = readInt16(conn);
			String sign = readString(conn,signlen);
			res.put("UserSignature_" + i, sign);
			int avatarurllen = readInt16(conn);
			String avatarurl = readString(conn,avatarurllen);
			res.put("UserAvatarId_" + i, avatarurl);
			// This length prefix is one byte; the surrounding strings use two.
			int weiboidlen = readInt8(conn);
			String weiboid = readString(conn,weiboidlen);
			res.put("UserWeiboId_" + i, weiboid);
			int status = readInt8(conn);
			res.put("UserStatus_" + i, status);
			int statustextlen = readInt16(conn);
			String statusText = readString(conn,statustextlen);
			res.put("UserStatusText_" + i, statusText);
		
		}//end for
		
		return res;
	}

}
