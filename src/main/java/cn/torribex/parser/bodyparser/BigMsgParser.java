/*
 * Reads a large-message body field by field in wire order, storing message id, sender, protocol,
 * subject, file name, size, duration, checksum, offsets, raw data and date under fixed keys.
 */
package cn.torribex.parser.bodyparser;

import android.content.ContentValues;

import java.io.BufferedInputStream;

public class BigMsgParser extends BiBodyParser {

	@Override
	public ContentValues parseBody(BufferedInputStream conn) {
		ContentValues res = new ContentValues();
		
		Long smsid = readInt32(conn);
		res.put("SmsRawId", smsid);
		// 发信号码
		int jidlen = readInt16(conn);
		String number = readString(conn,jidlen);
		res.put("SmsAddress", number);
		int protocol = readInt8(conn);
		res.put("SmsProtocol", protocol);
		// 消息内容
		int msglen = readInt16(conn);
		String msg = readString(conn,msglen);
		res.put("SmsSubject", msg);
		// 文件名
		int filenamelen = readInt8(conn);
		String filename = readString(conn,filenamelen);
		res.put("SmsFileName", filename);
		
		Long ContentSize = readInt32(conn);
		res.put("ContentSize", ContentSize);
		
		int Duration = readInt16(conn);
		res.put("Duration", Duration);
		// The checksum is always 16 bytes with no length prefix before it, so readBinaryResp fills
		// this fixed array.
		byte  CheckSum[] = new byte[16];
		readBinaryResp(conn,CheckSum);
		res.put("CheckSum", CheckSum);
		
		Long offset_first = readInt32(conn);
		res.put("OffsetFirst", offset_first);
		
		Long offset_last = readInt32(conn);
		res.put("OffsetLast", offset_last);
		
		// The raw payload length is a two-byte prefix, and the bytes are stored unconverted under
		// SmsBody.
		int datalen = readInt16(conn);
		byte data[] = new byte[datalen];
		readBinaryResp(conn, data);
		res.put("SmsBody", data);
		// 发信时间
		Long iTime = readInt32(conn);
		res.put("SmsDate", iTime * 1000L);
		
		return res;
	}

}
