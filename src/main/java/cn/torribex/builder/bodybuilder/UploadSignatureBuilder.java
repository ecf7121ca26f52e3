/*
 * Builds the signature-change body: UserSignature as a packInt32To16Bit length prefix of twice its
 * character count (10 for five characters), followed by the packString output.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功   能:  更改签名
 */
public class UploadSignatureBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String signature = par.getAsString("UserSignature");
		arros.write(packInt32To16Bit(signature.length() * 2));
		arros.write(packString(signature));
		return arros.toByteArray();
	}

}
