/*
 * Builds the acknowledgement body for a received SMS: GlobalId followed by TimeStamp, each written
 * with packLong32To32Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 接收到了短信之后的ack
 */
public class SendSmsAckBuilder extends BodyBuilder {

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		long globalId = par.getAsLong("GlobalId");
		// TimeStamp is divided by 1000 with integer division, so 1234567 becomes 1234.
		long timeStamp = par.getAsLong("TimeStamp") / 1000;
		arros.write(packLong32To32Bit(globalId));
		arros.write(packLong32To32Bit(timeStamp));
		return arros.toByteArray();
	}

}
