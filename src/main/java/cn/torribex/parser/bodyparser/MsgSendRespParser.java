/*
 * Reads a send response: code, message id, progress, content size, source byte and send time,
 * stored in that order.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class MsgSendRespParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
        ContentValues res = new ContentValues();
        
		res.put("RespCode", readInt8(conn));
		
		Long smsid = readInt32(conn);
		res.put("SmsId", smsid);
		// 发送进度
		res.put("SmsProgress", readInt32(conn));
		res.put("ContentSize", readInt32(conn));
		// 消息来源
		res.put("SmsSource", readInt8(conn));
		// 发送时间
		long iTime = readInt32(conn);
		res.put("SmsDate", iTime*1000L);

		return res;
	}

}
