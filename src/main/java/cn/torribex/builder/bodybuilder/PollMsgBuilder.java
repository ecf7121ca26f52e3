/*
 * Builds the poll message body from six ContentValues entries and logs them at debug level first.
 * It writes them in a fixed order: AckTransId and POS through packLong32To32Bit, Len through
 * packInt32To16Bit, BatteryInfo and SignalInfo through packInt32To8Bit, and TimeOut through
 * packInt32To16Bit.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: poll消息construct
 */
public class PollMsgBuilder extends BodyBuilder {
	private static final String TAG = "PollMsgBuilder";

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {

		ByteArrayOutputStream arros = new ByteArrayOutputStream();

		long ackTransId = par.getAsLong("AckTransId");
		long pos = par.getAsLong("POS");
		int len = par.getAsInteger("Len");
		int batteryInfo = par.getAsInteger("BatteryInfo");
		int signalInfo = par.getAsInteger("SignalInfo");
		int timeout = par.getAsInteger("TimeOut");

		// The log arguments follow a different order from the body. CmdNum is only logged, and
		// SignalInfo is written but never logged.
		Log.d(TAG,
				String.format("Poll: cmd: %1$#04x "
						+ "ack transid: %2$d " + "timeout: %3$d " + "pos: %4$d "
						+ "len: %5$d " + "batteryinfo: %6$d", par
						.getAsInteger("CmdNum"), ackTransId, timeout, pos,
						len, batteryInfo));

		arros.write(packLong32To32Bit(ackTransId));
		arros.write(packLong32To32Bit(pos));
		arros.write(packInt32To16Bit(len));
		// The battery value is reduced modulo 256 before packing, so 300 becomes 44.
		arros.write(packInt32To8Bit(batteryInfo % 256));
		arros.write(packInt32To8Bit(signalInfo));
		arros.write(packInt32To16Bit(timeout));

		return arros.toByteArray();
	}

}
