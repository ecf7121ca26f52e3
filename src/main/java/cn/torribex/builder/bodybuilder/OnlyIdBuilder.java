/*
 * Builds a message body that holds only the FavoritesId value, passed through packLong32To32Bit. A
 * missing key makes getAsLong return null, which fails on unboxing.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功   能: 消息体只有一个32位的ID
 */
public class OnlyIdBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long id = par.getAsLong("FavoritesId");
		arros.write(packLong32To32Bit(id));
		return arros.toByteArray();
	}

}
