/*
 * Reads a response code, then a text whose length comes from readInt16, then a weibo id whose
 * length comes from readInt8, in that order.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class RespTxtParser extends BiBodyParser {
	
	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) {
		ContentValues result = new ContentValues();
		result.put("RespCode", readInt8(cpoll));
    	int txtLen = readInt16(cpoll);
		String txt = readString(cpoll, txtLen);
		result.put("RespTxt",  txt);
		int weiboidlen = readInt8(cpoll);
		String weiboid = readString(cpoll, weiboidlen);
		result.put("UserWeiboId", weiboid);
		return result;
	}
	
}
