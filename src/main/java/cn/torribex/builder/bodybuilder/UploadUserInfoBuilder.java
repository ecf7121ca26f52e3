/*
 * Builds the user-profile update body from eight entries in a fixed order: the email, nickname and
 * signature strings, then gender and age, then the city and note strings, and finally the avatar
 * id through packLong32To32Bit. Each string is preceded by a length of twice its character count.
 * That length is packed with packInt32To16Bit, except for city, which uses packInt32To8Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功   能: 更新用户信息包内容
 */
public class UploadUserInfoBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		String email = par.getAsString("UserEmail");
		String nick = par.getAsString("UserNick");
		String sign = par.getAsString("UserSignature");
		int gender = par.getAsInteger("UserGender");
		int age = par.getAsInteger("UserAge");
		String city = par.getAsString("UserCity");
		String note = par.getAsString("UserNote");
		long avatarid = par.getAsLong("UserAvatarId");

		arros.write(packInt32To16Bit(email.length() * 2));
		arros.write(packString(email));
		arros.write(packInt32To16Bit(nick.length() * 2));
		arros.write(packString(nick));
		arros.write(packInt32To16Bit(sign.length() * 2));
		arros.write(packString(sign));
		arros.write(packInt32To8Bit(gender));
		// Age is packed with packInt32To16Bit, while gender just above uses packInt32To8Bit.
		arros.write(packInt32To16Bit(age));
		arros.write(packInt32To8Bit(city.length() * 2));
		arros.write(packString(city));
		arros.write(packInt32To16Bit(note.length() * 2));
		arros.write(packString(note));
		arros.write(packLong32To32Bit(avatarid));
		return arros.toByteArray();
	}

}
