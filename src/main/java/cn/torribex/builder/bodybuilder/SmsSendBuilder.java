/*
 * Builds the outgoing SMS body. SmsId goes through packLong32To32Bit first. Then SmsAddress and
 * SmsBody follow, each as a packInt32To16Bit length prefix of twice its character count plus the
 * packString output.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: sms send body
 */
public class SmsSendBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long lid = par.getAsLong("SmsId");
		String Jid = par.getAsString("SmsAddress");
		String msg = par.getAsString("SmsBody");

		arros.write(packLong32To32Bit(lid));
		arros.write(packInt32To16Bit(Jid.length() * 2));
		arros.write(packString(Jid));
		arros.write(packInt32To16Bit(msg.length() * 2));
		arros.write(packString(msg));
		return arros.toByteArray();
	}

}
