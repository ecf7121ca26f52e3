/*
 * Decodes a profile reply laid out like the favorites search result but without the trailing
 * favorites id. Profile fields are read only when the code is Xms.HRC_OK.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import cn.torribex.builder.Xms;

import java.io.BufferedInputStream;

public class getProfileParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		int code = readInt8(conn);
		res.put("RespCode", code);
		// Otherwise only RespCode is set and nothing more is consumed from the stream.
		if ( code == Xms.HRC_OK ) {
			int nicklen = readInt16(conn);
	    	String nick = readString(conn, nicklen);
			res.put("UserNick", nick);
			int signlen = readInt16(conn);
	    	String sign = readString(conn, signlen);
			res.put("UserSignature", sign);
			int addrlen = readInt16(conn);
	    	String city = readString(conn, addrlen);
			res.put("UserCity", city);
			// Gender is a bare value between city and note, with no length prefix.
			int gender = readInt8(conn);
			res.put("UserGender", gender);
			int desclen = readInt16(conn);
	    	String desc = readString(conn, desclen);
			res.put("UserNote", desc);
			int avatarlen = readInt16(conn);
	    	String avatarurl = readString(conn, avatarlen);
			res.put("UserAvatarId", avatarurl);
		}
		return res;
	}
	
}
