/*
 * Builds the sign-in body from five strings in order: UserText, PassText, Imsi, Imei and Model.
 * Each is written as a length prefix of twice its character count, followed by the packString
 * output. The Imsi and Imei prefixes go through packInt32To8Bit and the others through
 * packInt32To16Bit. The layout matches the first five strings of RegistrationBuilder, without its
 * leading login type.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 登录包body
 */
public class SigninBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String userText = par.getAsString("UserText");
		String passText = par.getAsString("PassText");
		String imsi = par.getAsString("Imsi");
		String imei = par.getAsString("Imei");
		String model = par.getAsString("Model");

		arros.write(packInt32To16Bit(userText.length() * 2));
		arros.write(packString(userText));
		arros.write(packInt32To16Bit(passText.length() * 2));
		arros.write(packString(passText));
		arros.write(packInt32To8Bit(imsi.length() * 2));
		arros.write(packString(imsi));
		arros.write(packInt32To8Bit(imei.length() * 2));
		arros.write(packString(imei));
		arros.write(packInt32To16Bit(model.length() * 2));
		arros.write(packString(model));
		return arros.toByteArray();
	}

}
