/*
 * Reads a registration reply in a fixed order: response code, session id, token and favorites id.
 * Each string is read with the length from the readInt16 call just before it.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RegistrationParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		res.put("RespCode", readInt8(conn));	// 1 字节
    	int sidLen = readInt16(conn);
    	String sessionId = readString(conn, sidLen);
		res.put("RespSessId", sessionId);	//  2+sidLen
		int tokenLen = readInt16(conn);
		String token = readString(conn, tokenLen);
		res.put("RespToken", token);	//  2+tokenLen
		// Read last, so it lines up only if every earlier field consumed exactly its own length.
		long favoritesid = readInt32(conn);
		res.put("FavoritesId", favoritesid);
		return res;
	}
	
	
}
