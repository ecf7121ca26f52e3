/*
 * Builds the body that updates SMS status for one address. It writes SmsAddress with a
 * packInt32To8Bit prefix of twice its character count, then SmsProgress and Count, and then Count
 * ids.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 更新短信状态的消息体
 */
public class UpdateMsgStatusBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String phone = par.getAsString("SmsAddress");
		int status = par.getAsInteger("SmsProgress");
		int count = par.getAsInteger("Count");
		arros.write(packInt32To8Bit(phone.length() * 2));
		arros.write(packString(phone));
		arros.write(packInt32To8Bit(status));
		arros.write(packInt32To16Bit(count));

		for (int i = 0; i < count; i++) {
			// Ids are read from SmsRawId_0 up to SmsRawId_(Count-1). A missing key fails on
			// unboxing with a NullPointerException.
			arros.write(packLong32To32Bit(par.getAsLong("SmsRawId_" + i)));
		}
		return arros.toByteArray();
	}

}
