/*
 * Builds the online-status change body: the UserStatus code through packInt32To8Bit, then
 * UserStatusText as a packInt32To16Bit length prefix of twice its character count, followed by the
 * packString output.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 用户更改在线状态包内容
 */
public class StatusChangeBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		int status = par.getAsInteger("UserStatus");
		String statusText = par.getAsString("UserStatusText");
		arros.write(packInt32To8Bit(status));
		arros.write(packInt32To16Bit(statusText.length() * 2));
		arros.write(packString(statusText));
		return arros.toByteArray();
	}

}
