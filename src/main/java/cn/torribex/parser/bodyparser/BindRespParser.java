/*
 * Reads a bind response: a one-byte code, then a body whose layout depends on that code.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import cn.torribex.builder.Xms;

import java.io.BufferedInputStream;

public class BindRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) {
		ContentValues res = new ContentValues();
		
		int code = readInt8(cpoll);
		res.put("RespCode", code);
		// HRC_OK adds a two-byte value, and HRC_NEW_VERSION adds host, port, path and a fixed
		// 16-byte MD5; any other code stores only RespCode and reads nothing more.
		switch (code) {
		case Xms.HRC_OK:
			int value = readInt16(cpoll);
			res.put("RespValue", value);
			break;
		case Xms.HRC_NEW_VERSION: {
			int hostLen = readInt8(cpoll);
			String host = readString(cpoll, hostLen);
			res.put("Host", host);
			int port = readInt16(cpoll);
			res.put("Port", port);

			int pathLen = readInt8(cpoll);
			String path = readString(cpoll, pathLen);
			res.put("PATH", path);

			byte[] md5 = new byte[16];
			readBinaryResp(cpoll, md5);
			res.put("MD5", md5);
			break;
		}
		}
		
		return res;
	}

}
