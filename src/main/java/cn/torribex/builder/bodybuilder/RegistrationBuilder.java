/*
 * Builds the registration body: a LoginType value, then seven strings (UserText, PassText, Imsi,
 * Imei, Model, UserNick, SHA). Each string is written as a length prefix followed by the
 * packString output. The prefix is twice the string's character count. Imsi and Imei pack it with
 * packInt32To8Bit and the rest use packInt32To16Bit. If a string key is missing, getAsString
 * returns null and the length() call on it throws.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 注册包消息体
 */
public class RegistrationBuilder extends BodyBuilder {
	private static final String TAG = "RegistrationBuilder";

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();

		String userText = par.getAsString("UserText");
		String passText = par.getAsString("PassText");
		String imsi = par.getAsString("Imsi");
		String imei = par.getAsString("Imei");
		String model = par.getAsString("Model");
		int loginType = par.getAsInteger("LoginType");
		String nick = par.getAsString("UserNick");
		String shaStr = par.getAsString("SHA");

		arros.write(packInt32To8Bit(loginType));
		// For example, a user text of "abc" gives a prefix of 6 ahead of its packed characters.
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
		arros.write(packInt32To16Bit(nick.length() * 2));
		arros.write(packString(nick));
		arros.write(packInt32To16Bit(shaStr.length() * 2));
		arros.write(packString(shaStr));

		return arros.toByteArray();
	}

}
