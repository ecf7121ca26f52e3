/*
 * Builds the body for syncing local SMS history, in one of two shapes chosen by IfSingleSms. A
 * single message is written as id, timestamp, flag, text, sender and an address list that
 * decodeAddress splits on commas. A batch is written as Count and Remainder, followed by Count
 * byte arrays taken as they are from SmsItem0, SmsItem1 and so on.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @功    能: 将本地的历史短信同步到远程的包内容
 */
public class SmsSyncBuilder extends BodyBuilder {

	// 按逗号拆分地址列表
	private String[] decodeAddress(String address) {
		String[] addr;
		// An empty address gives a zero-length array, so the body then carries an address count of
		// 0 and no entries.
		if (address.length() != 0) {
			// The array size is the number of commas plus one. "a,b" gives two entries, and "a,"
			// also gives two, with an empty last entry.
			int addrCount = 1;
			for (int i = 0; i < address.length(); i++) {
				if (address.toCharArray()[i] == ',') {
					addrCount++;
				}
			}
			addr = new String[addrCount];
			int beginPos = 0;
			for (int i = 0; i < addrCount; i++) {
				int endPos = address.indexOf(",", beginPos);
				// When no comma is left, this piece is the last one and takes the rest of the
				// string.
				if (endPos == -1) {
					addr[i] = address.substring(beginPos);
					break;
				}
				addr[i] = address.substring(beginPos, endPos);
				beginPos = endPos + 1;
			}
		} else {
			addr = new String[0];
		}
		return addr;
	}

	@Override
	public byte[] buildBodyArray(ContentValues par) throws IOException {
		ByteArrayOutputStream arros = new ByteArrayOutputStream();
		arros.reset();
		if (par.getAsBoolean("IfSingleSms")) {
			long id = par.getAsLong("SmsId");
			long timeStamp = par.getAsLong("TimeStamp");
			String smsTxt = par.getAsString("SmsBody");
			String sender = par.getAsString("SmsSender");
			String address = par.getAsString("SmsAddress");
			String[] addr = decodeAddress(address);
			int flag = par.getAsInteger("SmsFlag");

			arros.write(packLong32To32Bit(id));
			arros.write(packLong32To32Bit(timeStamp));
			arros.write(packInt32To16Bit(flag));
			arros.write(packInt32To16Bit(smsTxt.length() * 2));
			arros.write(packString(smsTxt));
			arros.write(packInt32To16Bit(sender.length() * 2));
			arros.write(packString(sender));
			// The address count is the number of entries, not a doubled length like the string
			// prefixes.
			arros.write(packInt32To16Bit(addr.length));

			for (int i = 0; i < addr.length; i++) {
				arros.write(packInt32To16Bit(addr[i].length() * 2));
				arros.write(packString(addr[i]));
			}
		} else {
			int smsCount = par.getAsInteger("Count");
			int remainder = par.getAsInteger("Remainder");

			arros.write(packInt32To16Bit(smsCount));
			arros.write(packInt32To16Bit(remainder));

			for (int i = 0; i < smsCount; i++) {
				// Each item is appended with no prefix of its own. A missing SmsItem key gives
				// null, which write rejects.
				arros.write(par.getAsByteArray("SmsItem" + i));
			}
		}
		return arros.toByteArray();
	}

}
