/*
 * Decodes an incoming text message into Sms* keys. It reads raw id, sender, body, date, global id
 * and MID in stream order, and tags the result with SmsProtocol 0.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class ReceivedMsgParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream cpoll) {
		ContentValues result = new ContentValues();
    	
    	long rawid = readInt32(cpoll);
    	result.put("SmsRawId",  rawid);
    	
    	int JidLen = readInt16 (cpoll);
    	String jid = readString(cpoll, JidLen);
    	result.put("SmsAddress", jid);
    	
    	int msgLen = readInt16(cpoll);
    	String msgTxt = readString(cpoll, msgLen);
    	result.put("SmsBody",  msgTxt);
    	
    	// Long.valueOf makes the multiply by 1000 run in long arithmetic, so 42 becomes 42000
    	// without int overflow.
    	result.put("SmsDate", Long.valueOf(readInt32(cpoll)) * 1000);
    	
    	Long gid = readInt64(cpoll);
    	result.put("GlobalId",  gid);
    	
    	int midlen = readInt8(cpoll);
    	String mid = readString(cpoll, midlen);
    	result.put("MID", mid);
		
    	result.put("SmsProtocol", 0);
    	
		return result;
	}

}
