/*
 * Builds the verification message body, which holds only Imsi. It is written as a packInt32To8Bit
 * length prefix of twice its character count, followed by the packString output.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 发送验证码的消息体
 */
public class VerificationMsgBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String imsi = par.getAsString("Imsi");
		arros.write(packInt32To8Bit(imsi.length() * 2));
		arros.write(packString(imsi));
		return arros.toByteArray();
	}

}
